/**
 * The 44-byte header of a PCM WAV file (mono, Messages.AudioBlockAlign bytes a sample).
 */
class WavHeader {
  byte[] header = new byte[44];
  int position = 0;
  
  public WavHeader(int dataBytes, int sampleRate) {
    int align = Messages.AudioBlockAlign;
    // The RIFF size is 36 + dataBytes, the 44-byte header minus the 8 bytes of the RIFF tag and
    // this field.
    tag("RIFF"); le(36 + dataBytes, 4); tag("WAVE");
    tag("fmt "); le(16, 4); le(Messages.CurrentAudioFormat, 2); le(1, 2);
    // The byte rate is the rate times the block align, for example 16000 × 2 = 32000, and the bit
    // depth is 8 × 2 = 16.
    le(sampleRate, 4); le(sampleRate * align, 4); le(align, 2); le(8 * align, 2);
    tag("data"); le(dataBytes, 4);
  }
  
  public byte[] getHeader() {
    return header;
  }
  
  private void tag(String s) {
    for (int i = 0; i < 4; i++) header[position++] = (byte) s.charAt(i);
  }
  
  /**
   * Writes low byte first, and the cast keeps only the low 8 bits of each shift.
   */
  private void le(int value, int n) {
    for (int i = 0; i < n; i++) header[position++] = (byte) (value >> (8 * i));
  }
}
