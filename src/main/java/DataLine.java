/**
 * A buffer of audio bytes: NativeAudio records into one and plays from one, UploadFile sends one,
 * VimasPlayer's Loader fills one.
 */
interface DataLine {
  /** Empties it. */
  void reset();
  /** Reads again from the start. */
  void restart();
  /** Returns the count read, or -1 once past the end. */
  int read(byte[] buffer, int offset, int len);
  void write(byte[] buffer, int len);
  /** Nothing more will be written. */
  void setEOF();
  byte[] getBuffer(int offset, int len);
  int size();
}
