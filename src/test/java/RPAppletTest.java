import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;

/** Drives RPApplet as the page stand-in does, with the native audio stand-in's files. */
public class RPAppletTest {
  static final File MIC = new File(System.getenv("NATIVEAUDIO_MIC"));
  static final File SPEAKER = new File(System.getenv("NATIVEAUDIO_SPEAKER"));
  RPApplet applet;
  
  RPApplet open(String... parameters) throws Exception {
    applet = Page.open(parameters);
    return applet;
  }
  
  @After
  public void close() {
    applet.destroy();
    ((Window) applet.getParent()).dispose();
  }
  
  static byte[] sound(int bytes) throws Exception {
    byte[] sound = new byte[bytes];
    new Random(bytes).nextBytes(sound);
    return sound;
  }
  
  static void waitFor(BooleanSupplier condition) throws Exception {
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue(condition.getAsBoolean());
  }
  
  @Test
  public void recordStopPlay() throws Exception {
    byte[] mic = sound(160000);
    Files.write(MIC.toPath(), mic);
    open();
    Page.command(applet, "record");
    Thread.sleep(1000);
    Page.command(applet, "stop");
    waitFor(() -> !applet.nAudio.isRec() && applet.status.getText().equals("Stopped"));
    int recorded = applet.nAudio.getRecBuffer().size();
    assertTrue(recorded > 16000 && recorded < 80000);
    Page.command(applet, "play");
    waitFor(() -> applet.status.getText().equals("Playing"));
    waitFor(() -> !applet.nAudio.isPlay() && applet.status.getText().equals("Stopped"));
    assertArrayEquals(Arrays.copyOf(mic, recorded), Files.readAllBytes(SPEAKER.toPath()));
  }
  
  @Test
  public void unsupportedRateIsReported() throws Exception {
    open("WaveRecorderingSamplingFrequency=12345");
    assertEquals("Frequency 12345 is not supported", applet.status.getText());
  }
  
  @Test
  public void missingMicrophoneShowsTheFault() throws Exception {
    MIC.delete();
    open();
    Page.command(applet, "record");
    waitFor(() -> !applet.nAudio.isRec() && applet.status.getText().startsWith("Cannot open the microphone"));
  }
  
  @Test
  public void playBeforeRecordingStartsNothing() throws Exception {
    open();
    Page.command(applet, "play");
    assertFalse(applet.nAudio.isPlay());
  }
}
