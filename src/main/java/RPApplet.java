/*
 * Applet that reads its settings from page parameters into Messages, builds four labels, and loads
 * the native library before creating NativeAudio. The page's calls go straight to NativeAudio,
 * VimasPlayer or a new UploadFile. Those objects report back through the public methods at the
 * end, which only set label texts, and setStatus also prints them. Only one VimasPlayer is held at
 * a time, in vimasPlayer, and stopVimasPlayer clears that field.
 */
import java.applet.Applet;
import java.awt.GridLayout;
import java.awt.Label;

/**
 * The applet that the page embeds. The page's JavaScript calls the *_RP methods; NativeAudio,
 * VimasPlayer and UploadFile call back with status, time, level and upload progress, which it shows.
 */
public class RPApplet extends Applet {
  NativeAudio nAudio;
  VimasPlayer vimasPlayer;
  Label status = new Label();
  Label time = new Label();
  Label level = new Label();
  Label progress = new Label();
  
  public void init() {
    // parseInt throws NumberFormatException if the parameter is not a whole number, so init fails.
    Messages.WaveRecorderingSamplingFrequency = Integer.parseInt(parameter("WaveRecorderingSamplingFrequency", "16000"));
    // Playback starts at the recording rate, and Loader later overwrites this with the rate from a
    // streamed WAV header.
    Messages.WaveCurrentSamplingFrequency = Messages.WaveRecorderingSamplingFrequency;
    Messages.ScriptUrl = parameter("ScriptUrl", Messages.ScriptUrl);
    Messages.UserServerFolder = parameter("UserServerFolder", Messages.UserServerFolder);
    Messages.VoiceUrlSpec = parameter("VoiceUrlSpec", Messages.VoiceUrlSpec);
    setLayout(new GridLayout(4, 1));
    add(status);
    add(time);
    add(level);
    add(progress);
    // The library must be loaded before NativeAudio is created and new16k is called.
    System.loadLibrary("nativeaudio");
    nAudio = new NativeAudio(this);
    nAudio.new16k();
  }
  
  public void destroy() {
    nAudio.delete16k();
  }
  
  private String parameter(String name, String value) {
    String p = getParameter(name);
    // getParameter gives null for a parameter the page does not set, so the default is used.
    return p == null ? value : p;
  }
  
  // called by the page's JavaScript
  
  public void RECORD_RP() {
    nAudio.jRecord();
  }
  
  public void PAUSE_RP() {
    nAudio.jPause();
  }
  
  /** Stops recording or playing; the end of a stream reaches stopVimasPlayer through NativeAudio. */
  public void STOP_RP(String from) {
    nAudio.jStop();
  }
  
  public void PLAY_RP() {
    nAudio.jPlay();
  }
  
  public void UPLOAD_RP() {
    // Each upload gets a new UploadFile over the same recording buffer.
    new UploadFile(this, nAudio.getRecBuffer());
  }
  
  public void POST_RP(String name, String value) {
    Messages.post.put(name, value);
  }
  
  public void STREAM_RP(String file) {
    vimasPlayer = new VimasPlayer(this);
    vimasPlayer.startPlay(getCodeBase().toString(), file);
  }
  
  // called back
  
  public void setStatus(int code, String text) {
    // A status identical to the one shown is dropped, so repeated calls neither print nor repaint;
    // report itself always does both.
    if (!text.equals(status.getText())) report(code, text);
  }
  
  public void report(int code, String text) {
    System.out.println(text);
    status.setText(text);
  }
  
  public void setJsTimer(double[] t) {
    // Rounds to one decimal, for example 3.14159 becomes round(31.4159) = 31, then 3.1.
    String text = "Time " + Math.round(t[0] * 10) / 10.0 + " s";
    // The total is appended only while a stream player is held; with PHOUR 0, PMIN 5 and PSEC 7 it
    // reads "0:05:07".
    if (vimasPlayer != null) text += " of " + Messages.PHOUR + ":" + twoDigits(Messages.PMIN) + ":" + twoDigits(Messages.PSEC);
    time.setText(text);
  }
  
  private String twoDigits(int n) {
    return (n < 10 ? "0" : "") + n;
  }
  
  public void setRecordLevel(int value) {
    level.setText("Level " + value);
  }
  
  public void setProgressIndicator(int percent) {
    progress.setText("Upload " + percent + "%");
  }
  
  public void stopVimasPlayer() {
    // The field is cleared before stopPlay, so a callback or a second call made while stopPlay
    // runs finds null and does not stop the player again.
    VimasPlayer player = vimasPlayer;
    vimasPlayer = null;
    if (player != null) player.stopPlay();
  }
  
  public void successSession() {
    // Success forces the indicator to 100% whatever the last reported percentage was.
    setProgressIndicator(100);
    report(0, "Upload succeeded");
  }
  
  public void errorSession() {
    report(0, "Upload failed");
  }
}
