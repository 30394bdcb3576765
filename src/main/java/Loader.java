import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream into a DataLine on its own thread. For a wav it first reads the header: headerOK
 * once the data chunk is found, errorNum (non-zero) if the header is wrong or the player can't play
 * it (16-bit mono PCM only). The DataLine gets setEOF at the end, on an error or a close.
 */
class Loader implements Runnable {
  InputStream inputStream;
  volatile int errorNum = 0;
  volatile boolean headerOK = false;
  DataLine dataLine;
  boolean wav;
  Thread loaderThread;
  
  public Loader(VimasPlayer player, InputStream inputStream, DataLine dataLine, boolean wav) {
    this.inputStream = inputStream;
    this.dataLine = dataLine;
    this.wav = wav;
    loaderThread = new Thread(this);
    loaderThread.start();
  }
  
  public void run() {
    byte[] buffer = new byte[Messages.BufferSize];
    try {
      DataInputStream in = new DataInputStream(inputStream);
      if (wav) readHeader(in);
      headerOK = true;
      int len;
      while ((len = in.read(buffer)) > 0) {
        dataLine.write(buffer, len);
      }
    } catch (Exception e) {
      // a closed stream ends here too
      if (!headerOK) errorNum = 1;
    }
    dataLine.setEOF();
  }
  
  private void readHeader(DataInputStream in) throws IOException {
    if (!tag(in).equals("RIFF")) throw new IOException("no RIFF");
    le(in, 4);
    if (!tag(in).equals("WAVE")) throw new IOException("no WAVE");
    boolean fmt = false;
    String id;
    while (!(id = tag(in)).equals("data")) {
      int size = le(in, 4);
      if (id.equals("fmt ")) {
        int format = le(in, 2), channels = le(in, 2), rate = le(in, 4);
        le(in, 6);
        int bits = le(in, 2);
        if (format != Messages.CurrentAudioFormat || channels != 1 || bits != 8 * Messages.AudioBlockAlign)
          throw new IOException("unsupported format");
        Messages.WaveCurrentSamplingFrequency = rate;
        fmt = true;
        size -= 16;
      }
      in.skipBytes(size + (size & 1));
    }
    if (!fmt) throw new IOException("no fmt chunk");
    le(in, 4);
  }
  
  private String tag(DataInputStream in) throws IOException {
    byte[] b = new byte[4];
    in.readFully(b);
    return new String(b, "ISO-8859-1");
  }
  
  /** Reads an unsigned little-endian number of n bytes. */
  private int le(DataInputStream in, int n) throws IOException {
    int value = 0;
    for (int i = 0; i < n; i++) value |= in.readUnsignedByte() << (8 * i);
    return value;
  }
}
