/**
 * A stream held in memory. The Loader writes it while NativeAudio's thread reads it: a read waits
 * for data until setEOF.
 */
class ConcreteDataLine implements DataLine {
  byte[] data;
  int size = 0;
  int position = 0;
  boolean eof = false;
  
  /** length is the stream's length if known (else negative); player and offset are not needed. */
  public ConcreteDataLine(VimasPlayer player, int offset, int length) {
    data = new byte[Math.max(length, Messages.BufferSize)];
  }
  
  public synchronized void reset() {
    size = 0;
    position = 0;
    eof = false;
  }
  
  public synchronized void restart() {
    position = 0;
  }
  
  public synchronized int read(byte[] buffer, int offset, int len) {
    while (position >= size && !eof) {
      try {
        wait();
      } catch (InterruptedException e) {
        return -1;
      }
    }
    if (position >= size) return -1;
    len = Math.min(len, size - position);
    System.arraycopy(data, position, buffer, offset, len);
    position += len;
    return len;
  }
  
  public synchronized void write(byte[] buffer, int len) {
    if (size + len > data.length) {
      byte[] larger = new byte[Math.max(2 * data.length, size + len)];
      System.arraycopy(data, 0, larger, 0, size);
      data = larger;
    }
    System.arraycopy(buffer, 0, data, size, len);
    size += len;
    notifyAll();
  }
  
  public synchronized void setEOF() {
    eof = true;
    notifyAll();
  }
  
  public synchronized byte[] getBuffer(int offset, int len) {
    byte[] buffer = new byte[len];
    System.arraycopy(data, offset, buffer, 0, len);
    return buffer;
  }
  
  public synchronized int size() {
    return size;
  }
}
