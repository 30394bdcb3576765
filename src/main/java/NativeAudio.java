/**
 * Drives a native audio engine for recording and playback, polling it from a background thread
 * that the constructor starts. The synchronized j* methods set the sample rate and start, pause or
 * stop the engine, and they set the rec, play, streamplay and pause flags that the poll loop
 * reads. While recording, the loop drains encoded chunks from the native side into recBuffer and
 * pushes timer and level updates to the applet. While playing, it hands blocks read from
 * playBuffer to the native player one at a time, keeping one block read ahead. Native error or end
 * reports clear the flags and update the applet's status; new16k creates the native codec, and
 * delete16k ends the loop and releases the codec.
 */
public class NativeAudio implements Runnable 
{
  Thread nativeThread;
  RPApplet protocol;
  DataLine recBuffer;
  DataLine playBuffer;
  byte encBuffer[];
  byte encBuffer1[];
  byte encBufferPlayer[];
  int countEnc = 0;
  int countEnc1 = 0;
  /**
   * Marks the block handed to SetBuffer as the final one of the stream.
   */
  boolean lastBlock = false;
  /**
   * True until the read-ahead buffer encBuffer1 has been filled for the current playback.
   */
  boolean firsttime = true;
  /**
   * The native error text is written here as a zero-terminated string, and the poll loop cuts it
   * at the first zero byte.
   */
  byte errBuffer[] = new byte[300];
  String errStr;
  /**
   * These one-element arrays act as out-parameters: the native time functions write their value
   * into element 0.
   */
  double fRecTime[] = new double[1];
  double fPlayTime[] = new double[1];
  double curRecTime[] = new double[1];
  double curPlayTime[] = new double[1];
  boolean rec;
  boolean pause;
  boolean play;
  boolean stop;
  boolean streamplay;
  /**
   * Mirrors FunGetIsBuffering during stream play; while it is true, a native stop report is not
   * treated as the end of playback.
   */
  boolean buffering;
  /**
   * True when the last SetBuffer call accepted its block, so the next block may be prepared; it
   * starts true so that the first submission goes ahead.
   */
  boolean written = true;
  boolean res;
  int cycle = 0;
  /**
   * Keeps the unsupported-frequency or bitrate message to a single report for each instance.
   */
  boolean frequencyErrorReported = false;
  /**
   * Cleared by delete16k to end the runNew loop.
   */
  private boolean running = true; 


  public native boolean NewJavaClass4800();
  public native boolean DeleteJavaClass4800();
  public native boolean Record();
  public native short GetBufferRecord(byte[] buffer);
  public native boolean SetSamplesPerSec(int samplesPerSec);
  public native boolean SetBuffer(byte data[], int offset, boolean lastBlock);
  public native boolean Play();
  public native boolean PlayBuffer();
  public native boolean RecordBuffer();
  public native boolean SetFormatTag(int formatTag);
  public native int FunGetMaxSample();
  public native boolean Stop();
  public native boolean Pause();
  public native boolean NewNativeCodec();
  public native boolean DeleteNativeCodec();
  public native boolean NewJavaMpeg();
  public native boolean DeleteJavaMpeg();
  public native void SetBitRateRecord(int bitRate);
  public native void SetNumChannelsRecord(int  numChannels);
  public native void SetFrequencyRecord(int samplePerSec);
  public native boolean FunIsStopPlaying(double[] timePlay);
  public native boolean FunIsStopRecording(double[] timePlay);
  public native boolean FunGetTimePlaying(double[] timePlay);
  public native boolean FunGetTimeRecording(double[] timePlay);
  public native boolean FunGetError(byte[] mess);
  public native short GetFrequencyDiapasonRecord(int freqs[]);
  public native short GetBitRateDiapasonRecord(int freq, short bitRates[]);
  public native static int GetVersion();
  public native boolean FunGetIsBuffering(); 
  
  public DataLine getRecBuffer()
  {
    return recBuffer;
  }
  
  public boolean new16k()
  {
    synchronized (this) {
    res = NewNativeCodec();
    // An unsupported recording frequency returns false before the format tag is set, though the
    // codec created just above stays in place.
    if( !acceptRecModeWave(Messages.WaveRecorderingSamplingFrequency) ) {
           return false;
    }

    // For example, a 320-byte frame at 16000 Hz with a block align of 2 gives 0.01 s per frame and
    // 100 frames per second; pow(x, -1) is 1/x, and the cast truncates it.
    Messages.SecPerFrame = (double)Messages.EncFrameSize/
                     (Messages.WaveRecorderingSamplingFrequency * Messages.AudioBlockAlign);
    Messages.FramesPerSec = (int)Math.pow(Messages.SecPerFrame,-1.0);
    
    res = SetFormatTag(Messages.CurrentAudioFormat);
    } 
    return res;
  }
  
  public boolean delete16k()
  {
    synchronized (this) {
    // The poll thread sees this flag at its next loop test and leaves runNew; clearing
    // nativeThread alone does not stop the thread.
    running = false;
    nativeThread = null;
    res = DeleteNativeCodec();    
    } 
    System.runFinalization();
    
    return res;
  }
  
  /**
   * Status and timer are refreshed only when the native side reports a playing time; the status
   * chosen depends on plain play, streaming, or streaming while buffering.
   */
  private void setTimePlaying()
  {
    if(FunGetTimePlaying(curPlayTime)) 
    {
      if(play)protocol.setStatus(Messages.msg5, Messages.Playing);
      if(streamplay && !buffering)protocol.setStatus(Messages.msg10, Messages.Streaming);
      if(streamplay && buffering)protocol.setStatus(Messages.msg9, Messages.Buffering);
      protocol.setJsTimer(curPlayTime);
	}
  }  
  
  public synchronized boolean jPlay()
  {
    if(!SetSamplesPerSec(Messages.WaveCurrentSamplingFrequency))
    {
      protocol.report(Messages.err12, Messages.CannotSetSampleRate);
      return false;
    }
    
    lastBlock = false;
    firsttime = true;
    // Plays back the recording: playBuffer becomes the same object as recBuffer and is rewound,
    // and the read-ahead state is reset so that the poll loop fills encBuffer1 again.
    playBuffer = recBuffer;
    playBuffer.restart();
    written = true;
    res = PlayBuffer();
    play = res;
    return res;
    
  }
  
  public boolean jStreamPlay(DataLine playBufferKey)
  {
    if(!SetSamplesPerSec(Messages.WaveCurrentSamplingFrequency)){
      protocol.report(Messages.err12, Messages.CannotSetSampleRate);
      return false;
    }
    // The read-ahead fields are reset before the lock is taken; only the native start runs under
    // it.
    playBuffer =playBufferKey;
    firsttime = true;
    lastBlock = false;
    written = true;
    synchronized (this) {
    streamplay = PlayBuffer();
    }
    
    return streamplay;
  }
  
  public boolean isStreamplay() 
  {
    return streamplay;
  }
  
  public void reInitBuffers()
  {
  }
  
  private boolean acceptRecModeWave(int frequency) {
    // Linear scan of Messages.freq; the first match accepts the frequency.
    for(int i=0; i<(Messages.freq).length; i++) {
      if(frequency == Messages.freq[i]) {
        return true;
      }
    }
    // if pass here -> frequency is not acceptable
    if( !frequencyErrorReported ) {
      System.out.println("Frequency "+String.valueOf(frequency)+" is not supported");
      protocol.report(0, "Frequency "+String.valueOf(frequency)+" is not supported");
      frequencyErrorReported = true;
    }
    
    return false;
  }
  
  private boolean acceptRecModeMpeg(int frequency, int bitRate) {
    int frequencies[] = new int[20];
    // The native side fills up to 20 supported frequencies and returns how many it wrote. A miss
    // reports the problem and returns false only while frequencyErrorReported is still false, and
    // the bitrate check below follows the same rule.
    short n = GetFrequencyDiapasonRecord(frequencies);
    boolean frequencyExists = false;
    int k=0;
    do {
      if( frequencies[k] == frequency ) {
        frequencyExists = true;
      }
      k++;
    } while (frequencyExists == false && k<n);
    if( !frequencyExists && !frequencyErrorReported ) {
          System.out.println("Frequency "+String.valueOf(frequency)+" is not supported");
          protocol.report(0, "Frequency "+String.valueOf(frequency)+" is not supported");
          frequencyErrorReported = true;
          return false;
    }
    
    short bitRates[] = new short[20];
    n = GetBitRateDiapasonRecord(frequency, bitRates);
    boolean bitRateExists = false;
    k=0;
    
    do {
      if( bitRates[k] == bitRate ) {
        bitRateExists = true;
      }
      k++;
    } while (bitRateExists == false && k<n);
    if( !bitRateExists && !frequencyErrorReported ) {
              System.out.println("Bitrate "+String.valueOf(bitRate)+" is not supported for frequency "+String.valueOf(frequency));
              protocol.report(0, "Bitrate "+String.valueOf(bitRate)+" is not supported for frequency "+String.valueOf(frequency));
              frequencyErrorReported = true;
              return false;
    }
    
    return true;
  }
  
  public synchronized boolean jRecord()
  {
    // The recording rate becomes the current rate, so a later jPlay of this recording uses the
    // same rate.
    Messages.WaveCurrentSamplingFrequency = Messages.WaveRecorderingSamplingFrequency;
    if(!SetSamplesPerSec(Messages.WaveCurrentSamplingFrequency))
    {
      protocol.report(Messages.err12,Messages.CannotSetSampleRate);
      
      return false;
    }else
    {
      lastBlock = false;
      // Resetting recBuffer means a new recording replaces the previous data.
      if(recBuffer != null)
        recBuffer.reset();
      
      res = RecordBuffer();
      rec = res;
      return res;
    }
  }
  
  public synchronized boolean jStop()
  {
    // Only the native side and the pause flag change here; rec and play stay set until the poll
    // loop sees the native stop report.
    res = Stop();
    pause = false;
    return res;
  }
  
  public synchronized boolean jPause()
  {
    res = Pause();
    // pause mirrors whether the native Pause succeeded, and the level meter is zeroed.
    pause = res;
    if(Messages.useLevelApplet)protocol.setRecordLevel(0);
    
    return res;
  }
  
  public native short GetBuffer(byte[] buffer);
  
  public boolean isRec()
  {
    return rec;
  }
  
  public boolean isPlay()
  {
    return play;
  }
  
  public boolean isPause()
  {
    return pause;
  }
  
  public NativeAudio(RPApplet protocol)
  {
    this.protocol = protocol;
    // Buffer sizes come from Messages, so Messages must be set up before construction.
    encBuffer = new byte[Messages.BufferSize];
    encBuffer1 = new byte[Messages.BufferSize];
    encBufferPlayer = new byte[Messages.MpegSendToDllBufferSize];
    recBuffer = new FileDataLine(Messages.AudioBlockAlign);
    if (Messages.DEBUG)
    {
      System.out.println("recBuffer: "+ Messages.TimeLimit *Messages.FramesPerSec*Messages.EncFrameSize);
    }
    
    nativeThread = new Thread(this);
    // Polling begins at once, even before new16k has created the codec.
    nativeThread.start();
  }
  
  private void setTimeRecording()
  {
    // The timer is updated only when the native side reports a recording time.
    if(FunGetTimeRecording(curRecTime))
      protocol.setJsTimer(curRecTime);
  }  
  
  /**
   * An earlier poll loop: it sleeps 10 ms, ignores running, and feeds playback without a
   * read-ahead, so each accepted SetBuffer triggers the next read and a short read marks the last
   * block.
   */
  private void runOld()
  {
    while(true)
    {
      try
      {
        Thread.sleep(10);
      }catch(Exception e)
      {
      }
      
      if(rec)
        if(pause)
        {
          continue;
        }else
        {
          if(FunGetError(errBuffer))
          {
            if(FunIsStopRecording(fRecTime))protocol.setJsTimer(fRecTime);
            rec = false;
            pause = false;
            protocol.STOP_RP("From Applet 1");
            errStr = new String(errBuffer);
            int j = errStr.indexOf(0);
            errStr = errStr.substring(0, j);
            protocol.report(0,errStr);
          }else
          if(FunIsStopRecording(fRecTime))
          {
            rec = false;
            pause = false;
            protocol.setJsTimer(fRecTime);
            protocol.STOP_RP("From Applet 2");
          }else
          {
            short len = 0;
            do
            {
              if(!rec)
                break;
              len = GetBuffer(encBuffer);
              if(len <= 0 || len == -1)
                break;
              recBuffer.write(encBuffer, Messages.RecBufferGetSize);
              setTimeRecording();
              if(!pause)
              {
                protocol.setRecordLevel(FunGetMaxSample());
              } else
              {
                protocol.setRecordLevel(0);
              }
            } while(true);
          }
        }
      if(play || streamplay){
        if(!pause)
        {
          if(FunGetError(errBuffer))
          {
            if(FunIsStopPlaying(fPlayTime)) protocol.setJsTimer(fPlayTime);
            play = false;
            pause = false;
            streamplay = false;
            lastBlock = false;
            protocol.STOP_RP("From Applet 3");
            errStr = new String(errBuffer);
            int i = errStr.indexOf(0);
            errStr = errStr.substring(0, i);
            protocol.setStatus(Messages.err1, Messages.UnknownErr); 
          }else
          if(FunIsStopPlaying(fPlayTime))
          {
            play = false;
            streamplay = false;
            pause = false;
            lastBlock = false;
            setTimePlaying();
            protocol.STOP_RP("From Applet 4");
          }else
          {
            if(streamplay){
              if(FunGetIsBuffering()){
                protocol.setStatus(Messages.msg9,Messages.Buffering);
                buffering = true;
              } else {
                buffering = false;
              }
            }
            
            while((play || streamplay) && SetBuffer(encBuffer, countEnc, lastBlock))
            {
              setTimePlaying();
              if(!play && !streamplay || lastBlock)
                continue;
              try{
                countEnc = playBuffer.read(encBuffer, 0, Messages.EncBufferSize);
              }catch(Exception e){}
              if(countEnc == Messages.EncBufferSize){
                lastBlock = false;
              } else {
                lastBlock = true;
              }
            }
            setTimePlaying();
          }
        }
      }
    }
  }
  
  private void runNew()
  {

    short len = 0;
    
    // One pass runs about every 15 ms until running is cleared; System.gc is called every 5000
    // passes.
    while(running)
    {
      try
      {
        cycle++;
        if( cycle ==5000 ) {
          System.gc();
          cycle = 0;
        }
        Thread.sleep(15);
      }catch(Exception e)
      {
      }
      
      if(rec)
        if(pause)
        {
          // A paused recording skips the rest of the pass, including the playback handling below.
          continue;
        }else
        {
          // An error report takes priority over a stop report; in both cases recBuffer is marked
          // at EOF so readers see the end of the recorded data.
          if(FunGetError(errBuffer))
          {
            if(FunIsStopRecording(fRecTime))protocol.setJsTimer(fRecTime);
            rec = false;
            pause = false;
            recBuffer.setEOF();
            protocol.setStatus(Messages.msg4, Messages.Stopped);
            if(Messages.useLevelApplet)protocol.setRecordLevel(0);
            
            errStr = new String(errBuffer);
            int j = errStr.indexOf(0);
            errStr = errStr.substring(0, j);
            protocol.report(0,errStr);
            
          }else
          if(FunIsStopRecording(fRecTime))
          {
            rec = false;
            play = false;
            streamplay = false;
            pause = false;
            setTimeRecording();
            protocol.setJsTimer(fRecTime);
            recBuffer.setEOF();
            protocol.setStatus(Messages.msg4, Messages.Stopped);
            if(Messages.useLevelApplet)protocol.setRecordLevel(0);
            
          }else
          {
            // Chunks are drained until GetBuffer returns 0 or -1. Outside macOS, exactly len bytes
            // are written, while the macOS branch writes Messages.RecBufferGetSize bytes for each
            // chunk.
            if(!Messages.macOS){
              
              do
              {
                len = GetBuffer(encBuffer);
                if(len == 0 || len == -1)
                  break;
                if(len >0){
                  recBuffer.write(encBuffer, len); 
                }
                
                if(!pause)
                {
                  protocol.setRecordLevel(FunGetMaxSample());
                } else
                {
                  protocol.setRecordLevel(0);
                }
                setTimeRecording();
              } while(true);
              
            } else {
              
              do
              {
                len = GetBuffer(encBuffer);
                if(len <= 0 || len == -1)
                  break;
                recBuffer.write(encBuffer, Messages.RecBufferGetSize);
                if(!pause)
                {
                  protocol.setRecordLevel(FunGetMaxSample());
                } else
                {
                  protocol.setRecordLevel(0);
                }
                setTimeRecording();
              } while(true);
            }
          }
        }
      if(play || streamplay){
        // now playing
        if(!pause)
        {
          if(FunGetError(errBuffer))
          {
            if(FunIsStopPlaying(fPlayTime)) protocol.setJsTimer(fPlayTime);
            play = false;
            pause = false;
            streamplay = false;
            lastBlock = false;
            protocol.setStatus(Messages.msg4, Messages.Stopped);
            protocol.stopVimasPlayer();
            
            errStr = new String(errBuffer);
            int i = errStr.indexOf(0);
            errStr = errStr.substring(0, i);
            System.out.println("error="+errStr);
            protocol.setStatus(Messages.err1, Messages.UnknownErr);
          }else
          if(FunIsStopPlaying(fPlayTime)&&!buffering)// no more sound in buffer
          {
            play = false;
            streamplay = false;
            pause = false;
            lastBlock = false;
            setTimePlaying();
            protocol.setStatus(Messages.msg4, Messages.Stopped);    
            protocol.stopVimasPlayer();
            
          }else
          {
            // playing now, not paused, no error in playing
            setTimePlaying();
            if(streamplay){
              if(FunGetIsBuffering()){
                protocol.setStatus(Messages.msg9,Messages.Buffering);
                buffering = true;
              } else {
                buffering = false;
              }
            }
            
            // encBuffer1 holds the block read ahead while encBuffer is handed to the native player
            do
            {
              setTimePlaying();
              // Nothing is submitted once the last block has been accepted, which is when
              // lastBlock and written are both true.
              if((play || streamplay) && (!lastBlock || !written)){
                try
                {
                  if(firsttime){
                    // This primes the lookahead only. continue in a do-while jumps to the loop
                    // test, and written is still true, so the loop runs again. An empty buffer
                    // (-1) primes an empty block, which is then submitted as the final one.
                    countEnc1 = Math.max(playBuffer.read(encBuffer1, 0, Messages.EncBufferSize), 0);
                    firsttime = false; 
                    continue;
                  } else {
                    if(written){
                      // The read-ahead block moves into encBuffer only after the previous block
                      // was accepted; if SetBuffer refuses, the loop exits and the next pass
                      // resubmits the same encBuffer. For 2.5 blocks of data, priming reads A;
                      // then A is submitted as B is read, B as half-block C is read, and C is
                      // submitted with lastBlock true once the next read returns -1.
                      System.arraycopy(encBuffer1,0,encBuffer,0,countEnc1);
                      countEnc = countEnc1;
                      countEnc1 = playBuffer.read(encBuffer1, 0, Messages.EncBufferSize);
                      // A -1 from read means no data is left after the block just moved, so that
                      // block is flagged as the final one.
                      if(countEnc1 == -1) {
                        lastBlock = true; 
                      } else{
                        lastBlock = false;
                      }
                    }
                    written = SetBuffer(encBuffer,countEnc,lastBlock);
                  }
                }
                catch(Exception e)
                {
                  System.out.println("Error "+e);
                  e.printStackTrace();
                }
              }
              
              if(written && lastBlock)
                break;
              
            }while((play||streamplay) && written);
          }
        }
      }
    }
    
    
  }
  
  /**
   * Thread body started by the constructor.
   */
  public void run()
  {
    
    runNew();
    
  }
  
  
}
