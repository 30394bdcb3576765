/*
 * Keeps the recording in a temporary file that is deleted when the JVM exits: each write goes at
 * the current size, read goes forward from position, and getBuffer reads any range without moving
 * position. Unlike a line that waits for data, read never blocks: it returns -1 as soon as
 * position reaches size, and setEOF does nothing. Every I/O failure is rethrown unchecked as a
 * RuntimeException.
 */
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The recording, kept in a temporary file. A read ends at the end of what was recorded.
 */
class FileDataLine implements DataLine {
  RandomAccessFile file;
  int size = 0;
  int position = 0;
  
  /** blockAlign is the size of one sample in bytes. */
  public FileDataLine(int blockAlign) {
    try {
      File temp = File.createTempFile("record", ".pcm");
      temp.deleteOnExit();
      file = new RandomAccessFile(temp, "rw");
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Only the counters go back to zero: the file keeps its old bytes, and later writes overwrite
   * them from the start.
   */
  public synchronized void reset() {
    size = 0;
    position = 0;
  }
  
  public synchronized void restart() {
    position = 0;
  }
  
  public synchronized int read(byte[] buffer, int offset, int len) {
    if (position >= size) return -1;
    len = Math.min(len, size - position);
    readAt(position, buffer, offset, len);
    position += len;
    return len;
  }
  
  public synchronized void write(byte[] buffer, int len) {
    try {
      // The seek is needed because readAt moves the file pointer, so without it a write after a
      // read would land in the middle of the data.
      file.seek(size);
      file.write(buffer, 0, len);
      size += len;
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
  
  public void setEOF() {
  }
  
  /**
   * The range is not checked against size, and a range past the file's end makes readFully throw
   * an EOFException, wrapped here.
   */
  public synchronized byte[] getBuffer(int offset, int len) {
    byte[] buffer = new byte[len];
    readAt(offset, buffer, 0, len);
    return buffer;
  }
  
  public synchronized int size() {
    return size;
  }
  
  private void readAt(int at, byte[] buffer, int offset, int len) {
    try {
      file.seek(at);
      file.readFully(buffer, offset, len);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
