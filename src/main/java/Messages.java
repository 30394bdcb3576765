import java.util.Hashtable;

/**
 * Settings, state and texts shared by the applet's classes. RPApplet sets the parameters from the
 * page; NativeAudio and VimasPlayer fill in the frame and stream figures.
 */
class Messages {
  // audio: PCM, 16-bit mono
  static int CurrentAudioFormat = 1;
  static int AudioBlockAlign = 2;
  static int EncFrameSize = 320;
  static int WaveRecorderingSamplingFrequency = 16000;
  static int WaveCurrentSamplingFrequency = 16000;
  static int freq[] = {8000, 11025, 16000, 22050, 32000, 44100, 48000};
  static double SecPerFrame;
  static int FramesPerSec;
  static int TimeLimit = 600;
  
  // buffers: GetBuffer returns a short, so BufferSize stays at most 32767
  static int BufferSize = 32000;
  static int EncBufferSize = 3200;
  static int RecBufferGetSize = 3200;
  static int MpegSendToDllBufferSize = 32000;
  
  static boolean DEBUG = false;
  static boolean macOS = System.getProperty("os.name").startsWith("Mac");
  static boolean useLevelApplet = true;
  
  // stream
  static int VoiceUrlLength;
  static int TotalFrames;
  static double TotalTime;
  static int PHOUR, PMIN, PSEC;
  
  // upload
  static String ScriptUrl = "";
  static String UserServerFolder = "voice";
  static String VoiceUrlSpec = "voice.wav";
  static String VoiceUrlContext = null;
  static String Boundary = "RPAppletBoundary4f2a9c";
  static String CRLF = "\r\n";
  static int BlockSize = 32768;
  static boolean SaveWaveWithHeader = true;
  static Hashtable post = new Hashtable();
  static String statusUpload = "";
  
  // status codes and their texts
  static int msg4 = 4;
  static String Stopped = "Stopped";
  static int msg5 = 5;
  static String Playing = "Playing";
  static int msg6 = 6;
  static String Uploading = "Uploading";
  static int msg8 = 8;
  static String Connect = "Connect";
  static int msg9 = 9;
  static String Buffering = "Buffering";
  static int msg10 = 10;
  static String Streaming = "Streaming";
  static int msg20 = 20;
  static int err1 = -1;
  static String UnknownErr = "Unknown error";
  static int err12 = -12;
  static String CannotSetSampleRate = "Cannot set sample rate";
  static int err13 = -13;
  static String CannotReadWavHeader = "Cannot read WAV header";
  static int err14 = -14;
  static String FileHasUnsupportedFormat = "File has unsupported format";
}
