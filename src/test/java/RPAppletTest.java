/*
 * Tests open the applet through Page and drive it with the page's text commands. The microphone is
 * the file named by NATIVEAUDIO_MIC, and played audio is compared with the file named by
 * NATIVEAUDIO_SPEAKER. Uploads and streams go to a SiteServer over a per-test temporary folder, or
 * to a raw socket when exact timing is needed. Every asynchronous result is awaited by polling
 * with waitFor, and close stops the server and then destroys the applet and its window.
 */
import static org.junit.Assert.*;

import java.awt.Window;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.After;
import org.junit.Test;

/** Drives RPApplet as the page stand-in does, with the native audio stand-in's files. */
public class RPAppletTest {
  /**
   * Both variables must be set, because new File(null) throws NullPointerException and the class
   * then fails to initialize.
   */
  static final File MIC = new File(System.getenv("NATIVEAUDIO_MIC"));
  static final File SPEAKER = new File(System.getenv("NATIVEAUDIO_SPEAKER"));
  /**
   * A new folder for each test serves as the site root for downloads and uploads.
   */
  @Rule public TemporaryFolder site = new TemporaryFolder();
  RPApplet applet;
  HttpServer server;
  
  RPApplet open(String... parameters) throws Exception {
    applet = Page.open(parameters);
    return applet;
  }
  
  @After
  public void close() {
    // The server stops with no grace delay before the applet is torn down.
    if (server != null) server.stop(0);
    applet.destroy();
    ((Window) applet.getParent()).dispose();
  }
  
  static byte[] sound(int bytes) throws Exception {
    byte[] sound = new byte[bytes];
    // Seeding with the length makes the bytes deterministic, so the same size always gives the
    // same sound.
    new Random(bytes).nextBytes(sound);
    return sound;
  }
  
  String startServer() throws Exception {
    // Port 0 lets the system pick a free port, and the trailing slash lets file names be appended
    // directly.
    server = SiteServer.start(0, site.getRoot().toPath(), "/upload");
    return "http://localhost:" + server.getAddress().getPort() + "/";
  }
  
  /** Records the whole microphone file: recording ends by itself when it runs out. */
  void recordAll(byte[] mic) throws Exception {
    Files.write(MIC.toPath(), mic);
    Page.command(applet, "record");
    // Waits until recording has stopped and the buffer holds every microphone byte.
    waitFor(() -> !applet.nAudio.isRec() && applet.nAudio.getRecBuffer().size() == mic.length);
  }
  
  static void waitFor(BooleanSupplier condition) throws Exception {
    // Up to 200 polls 50 ms apart, about 10 seconds, then a final check so that a timeout fails as
    // an assertion.
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue(condition.getAsBoolean());
  }
  
  @Test
  public void recordStopPlay() throws Exception {
    // 160000 bytes is 5 seconds at 16000 Hz with 2 bytes a sample (32000 bytes a second), more
    // than the one second recorded.
    byte[] mic = sound(160000);
    Files.write(MIC.toPath(), mic);
    open();
    Page.command(applet, "record");
    Thread.sleep(1000);
    Page.command(applet, "stop");
    waitFor(() -> !applet.nAudio.isRec() && applet.status.getText().equals("Stopped"));
    int recorded = applet.nAudio.getRecBuffer().size();
    // Bounds of 0.5 to 2.5 seconds of audio (16000 and 80000 bytes) leave slack around the
    // one-second sleep.
    assertTrue(recorded > 16000 && recorded < 80000);
    Page.command(applet, "play");
    waitFor(() -> applet.status.getText().equals("Playing"));
    waitFor(() -> !applet.nAudio.isPlay() && applet.status.getText().equals("Stopped"));
    // The speaker must receive exactly the recorded prefix of the microphone data.
    assertArrayEquals(Arrays.copyOf(mic, recorded), Files.readAllBytes(SPEAKER.toPath()));
  }
  
  @Test
  public void unsupportedRateIsReported() throws Exception {
    open("WaveRecorderingSamplingFrequency=12345");
    assertEquals("Frequency 12345 is not supported", applet.status.getText());
  }
  
  @Test
  public void missingMicrophoneShowsTheFault() throws Exception {
    // With no microphone file, recording must end and the status must name the fault.
    MIC.delete();
    open();
    Page.command(applet, "record");
    waitFor(() -> !applet.nAudio.isRec() && applet.status.getText().startsWith("Cannot open the microphone"));
  }
  
  @Test
  public void playBeforeRecordingStops() throws Exception {
    open();
    Page.command(applet, "play");
    // Play with nothing recorded is expected to end in the Stopped state.
    waitFor(() -> !applet.nAudio.isPlay() && applet.status.getText().equals("Stopped"));
  }
  
  @Test
  public void uploadInBlocks() throws Exception {
    byte[] mic = sound(40000);
    String url = startServer();
    open("ScriptUrl=" + url + "upload", "UserServerFolder=alice", "VoiceUrlSpec=note.wav");
    recordAll(mic);
    Page.command(applet, "post user alice");
    // Cleared first, so that waitFor sees the value set by this upload.
    Messages.statusUpload = "";
    Page.command(applet, "upload");
    waitFor(() -> !Messages.statusUpload.isEmpty());
    assertEquals("Ok", Messages.statusUpload);
    assertEquals("Upload succeeded", applet.status.getText());
    ByteBuffer stored = ByteBuffer.wrap(Files.readAllBytes(new File(site.getRoot(), "alice/note.wav").toPath()));
    stored.order(ByteOrder.LITTLE_ENDIAN);
    // In the stored header, offset 24 holds the sample rate and offset 40 the data size; the
    // samples start at byte 44.
    assertEquals(16000, stored.getInt(24));
    assertEquals(mic.length, stored.getInt(40));
    assertArrayEquals(mic, Arrays.copyOfRange(stored.array(), 44, stored.capacity()));
  }
  
  @Test
  public void uploadToNoServerFails() throws Exception {
    ServerSocket socket = new ServerSocket(0);
    // The port is released right away, so the upload is expected to find nothing listening and
    // fail.
    socket.close();
    open("ScriptUrl=http://localhost:" + socket.getLocalPort() + "/upload");
    recordAll(sound(1000));
    Messages.statusUpload = "";
    Page.command(applet, "upload");
    waitFor(() -> !Messages.statusUpload.isEmpty());
    assertEquals("Error", Messages.statusUpload);
    assertEquals("Upload failed", applet.status.getText());
  }
  
  static byte[] wav(byte[] data, int channels) {
    ByteBuffer wav = ByteBuffer.allocate(44 + data.length).order(ByteOrder.LITTLE_ENDIAN);
    wav.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVEfmt ".getBytes()).putInt(16);
    // The byte rate is 32000 × channels and the block align 2 × channels, for example 64000 and 4
    // for stereo.
    wav.putShort((short) 1).putShort((short) channels).putInt(16000).putInt(32000 * channels);
    wav.putShort((short) (2 * channels)).putShort((short) 16).put("data".getBytes()).putInt(data.length);
    return wav.put(data).array();
  }
  
  @Test
  public void streamAWav() throws Exception {
    byte[] data = sound(16000);
    Files.write(new File(site.getRoot(), "tone.wav").toPath(), wav(data, 1));
    open("codebase=" + startServer());
    Page.command(applet, "stream tone.wav");
    waitFor(() -> applet.nAudio.isStreamplay());
    waitFor(() -> !applet.nAudio.isStreamplay() && applet.status.getText().equals("Stopped"));
    assertArrayEquals(data, Files.readAllBytes(SPEAKER.toPath()));
  }
  
  @Test
  public void streamOfNoWavPlaysNothing() throws Exception {
    // Random bytes lack the RIFF tag, and the stereo file fails Loader's one-channel check.
    Files.write(new File(site.getRoot(), "noise.wav").toPath(), sound(5000));
    Files.write(new File(site.getRoot(), "stereo.wav").toPath(), wav(sound(16000), 2));
    open("codebase=" + startServer());
    for (String file : new String[] {"noise.wav", "stereo.wav"}) {
      // Clearing the label matters because setStatus skips a text equal to the one shown, and both
      // files give the same error.
      applet.status.setText("");
      Page.command(applet, "stream " + file);
      // Checked with no wait, so STREAM_RP must have reported the header error before returning.
      assertEquals(Messages.FileHasUnsupportedFormat, applet.status.getText());
      assertFalse(applet.nAudio.isStreamplay());
    }
  }
  
  /** The server sends the WAV's first bytes, and the rest only once the playback has ended. */
  @Test
  public void playbackEndingWhileAStreamConnects() throws Exception {
    ServerSocket socket = new ServerSocket(0);
    open("codebase=http://localhost:" + socket.getLocalPort() + "/");
    recordAll(sound(32000));
    byte[] wav = wav(sound(16000), 1);
    new Thread(() -> {
      try (Socket client = socket.accept()) {
        client.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: " + wav.length + "\r\n\r\n").getBytes());
        // Only the first 8 bytes (RIFF and its size) are sent, so the header read blocks at the
        // WAVE tag.
        client.getOutputStream().write(wav, 0, 8);
        waitFor(() -> !applet.nAudio.isPlay());
        // The rest is sent 300 ms after playback of the recording has ended.
        Thread.sleep(300);
        client.getOutputStream().write(wav, 8, wav.length - 8);
      } catch (Exception e) {
      }
    }).start();
    Page.command(applet, "play");
    Page.command(applet, "stream slow.wav");
    // Right after STREAM_RP returns, the status must read Stopped and no stream may be playing.
    assertEquals("Stopped", applet.status.getText());
    assertFalse(applet.nAudio.isStreamplay());
    socket.close();
  }
}
