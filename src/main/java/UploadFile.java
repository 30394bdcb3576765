/*
 * Uploads recorded audio from a DataLine to Messages.ScriptUrl on a background thread, then tells
 * the applet whether the session succeeded. When VoiceUrlContext is null, the data goes out as a
 * series of multipart/form-data POSTs of at most Messages.BlockSize bytes each. The first POST is
 * marked CREATE and may be prefixed with a WAV header, later ones are marked APPEND, and the last
 * one also carries ENDING=true. Each response's first line must read ACCEPTED before any ';' for
 * the next block to be sent. The outcome sets Messages.statusUpload and calls errorSession or
 * successSession.
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.StringTokenizer;

class UploadFile implements Runnable {
  
  Thread uploadThread;
  RPApplet protocol;
  DataLine voiceBuffer;
  
  public void run() {
    uploading();
  }
  
  /**
   * StringTokenizer merges adjacent delimiters, so "ACCEPTED;;abc" yields two tokens, not three.
   */
  private String[] split(String text, String delimiters) {
  	StringTokenizer st = new StringTokenizer(text, delimiters);
  	String [] str = new String[st.countTokens()];
  	int tmpn=0;
  	while(st.hasMoreTokens()){
  	  str[tmpn]=st.nextToken();
  	  tmpn++;
  	}
  	return str;
  }
  
  private InputStream oldGetPostedDataInputStream() {
  	return null;
  } 
  
  /**
   * The request body is the prebuilt form-field text, then the optional header, then blocksize
   * bytes of voice data starting at offset, then the closing boundary. If the connection fails,
   * null is returned.
   */
  private InputStream newGetPostedDataInputStream(String strUpload,int offset, int blocksize, byte[] header, boolean addVoice) {
    InputStream is = null;
    URLConnection servletConnection = null;
    try {   
      URL servletPath;
      servletPath = new URL(Messages.ScriptUrl);
      
      servletConnection = servletPath.openConnection();     
      
      // inform the connection that we will send output and accept input              
      
      servletConnection.setDoInput(true);              
      servletConnection.setDoOutput(true);
      servletConnection.setUseCaches(false);
    
      // The boundary must match the one used in strUpload and strEnd, or the server cannot split
      // the parts.
      servletConnection.setRequestProperty(
    		"Content-Type","multipart/form-data; boundary=" + Messages.Boundary);

      try{ 
        // write string
    	String strEnd = Messages.CRLF + "--" + Messages.Boundary + "--" + Messages.CRLF;
    	OutputStream fileData = servletConnection.getOutputStream();
        fileData.write(strUpload.getBytes());
        if (header!=null) fileData.write(header,0,header.length);
        if (addVoice) fileData.write(voiceBuffer.getBuffer(offset, blocksize));
        fileData.write(strEnd.getBytes());
        fileData.flush();
        fileData.close();
        fileData = null;
      }catch (IOException e) {
    	e.printStackTrace();
      }
     
  
      is = servletConnection.getInputStream();
    } 
    catch (MalformedURLException ex) 
    {
      System.out.println( "MalformedURLException");
    }
    catch (IOException ex) 
    {
      System.out.println( "IOException");
    }
    catch (IndexOutOfBoundsException ex) 
    {
      System.out.println( "IndexOutOfBoundsException: ");
      ex.printStackTrace(System.out);
    }
    return is;
  }
  
  
  public UploadFile(RPApplet protocol, DataLine buff) {
    this.protocol = protocol;
    this.voiceBuffer = buff;
    // The upload starts as soon as the object is constructed.
    uploadThread = new Thread(this);
    uploadThread.start();
  }
  
  private InputStream getPostedDataInputStream(String strUpload,int offset, int blocksize, byte[] header, boolean addVoice) {
    // A null VoiceUrlContext selects the block-by-block multipart upload.
    if (Messages.VoiceUrlContext==null) {
      return newGetPostedDataInputStream(strUpload,offset,blocksize,header,addVoice);
    } else {    
    	return oldGetPostedDataInputStream();
    }
  }    
  
  private boolean newUploadVoiceMsg()
  {
    boolean fail = false;
    String answer = "";
    BufferedReader rd = null;
    
    try{
      int index = 0;
      int percent = 0;
      // An empty buffer skips the loop entirely, so nothing is sent and the upload counts as a
      // success.
      int count = voiceBuffer.size();
      System.out.println("uploadVoiceMsg: voiceBuffer size = "+count);
      int currRecBlock = 0;
      
      System.out.println("count of block is "+count/Messages.BlockSize);
      

      while(index<count)
      {
        // The long multiplier keeps 100*index from overflowing int for large recordings.
        percent = (int)(100L*index/count);
        protocol.setStatus(Messages.msg6,Messages.Uploading);
        protocol.setProgressIndicator(percent);
        String action = "CREATE";
        
        if (index != 0) action = "APPEND";

        String strUpload = "--" + Messages.Boundary + Messages.CRLF +
    	"Content-Disposition: form-data; name=\"ACTION\"" + Messages.CRLF + Messages.CRLF +
    	action + Messages.CRLF;
    	
    	strUpload+= "--" + Messages.Boundary + Messages.CRLF +
    	"Content-Disposition: form-data; name=\"USERDIR\"" + Messages.CRLF + Messages.CRLF +
    	Messages.UserServerFolder + Messages.CRLF;
    	
    	// is this last block?
    	if (index + Messages.BlockSize >= count) {
    	  System.out.println("sending ended block ");
          strUpload += "--" + Messages.Boundary + Messages.CRLF +
          "Content-Disposition: form-data; name=\"ENDING\"" + Messages.CRLF + Messages.CRLF +
          "true" + Messages.CRLF;
        } else {
          System.out.println("sending block is "+currRecBlock);
        } 
        // Every entry of Messages.post becomes an extra form field, in the order the Enumeration
        // gives them.
        Enumeration keys = Messages.post.keys();
        // Ask the keys
        while (keys.hasMoreElements()) {
          
          // Get the key
          String key =  (String) keys.nextElement() ;
          // Get its value
          String value = (String) Messages.post.get(key);
          strUpload += "--" + Messages.Boundary + Messages.CRLF +
          "Content-Disposition: form-data; name=\"" + key + "\"" + Messages.CRLF + Messages.CRLF +
          value + Messages.CRLF;

        }
   	
    	
        // This file-part header ends the text; the raw audio bytes follow it in the body.
        strUpload += "--" + Messages.Boundary + Messages.CRLF +
    	"Content-Disposition: form-data; name=\"USERFILE\"; filename=" + "\"" + Messages.VoiceUrlSpec + "\"" + Messages.CRLF +
    	"Content-Type: application/octet-stream" + Messages.CRLF + Messages.CRLF;
        DataInputStream dis;
        int blocksize = 0;
        dis = null;
        // The WAV header is sent only with the first block, sized for the whole buffer so that it
        // describes the complete file.
        if (index==0 && Messages.SaveWaveWithHeader){
          WavHeader hdr = new WavHeader(voiceBuffer.size(),Messages.WaveCurrentSamplingFrequency);
          blocksize = Math.min(count-index, Messages.BlockSize);
          dis = new DataInputStream(getPostedDataInputStream(strUpload,index, blocksize, hdr.getHeader(),true));
        } else {
          blocksize = Math.min(count-index, Messages.BlockSize);
          dis = new DataInputStream(getPostedDataInputStream(strUpload,index, blocksize, null,true));
        }
        rd = new BufferedReader(new InputStreamReader(dis));
              
        currRecBlock++;
        index += blocksize;
        
        // Read the response lines and print them to StdOut   
        answer = dis.readLine();
        if (answer!=null) answer = answer.trim(); else answer="";
        
        System.out.println("ANSWER = \"" + answer+"\"");
        while (dis.available()>0) {
          System.out.println(dis.readLine());
        }
        
        String status = "";
        String userkey = "";
            
        // A reply with fewer than two tokens throws here and is ignored, leaving status or userkey
        // at ""; an empty status then fails the check below.
        try {
          String[] arrStr = split(answer,";"); 
          if (arrStr[0]!=null) status = arrStr[0].trim();
          if (arrStr[1]!=null) userkey = arrStr[1].trim();
        }catch(Throwable t){}
            
        // A reply that is not ACCEPTED stops the upload at once and returns true, meaning failure.
        if (!status.equals("ACCEPTED")) {
          dis.close();
          dis = null;
          return true;
        } else {
          dis.close();
          dis = null;
          if (userkey!=null) protocol.setStatus(Messages.msg20,userkey);
        }
      }
    }catch(Exception e)
    {
      System.out.println("Exception at uploading "+e);
      e.printStackTrace();
      fail = true;
      // rd reads the last block's response, so closing it closes that stream too
      try {
        if (rd != null) rd.close();
      } catch (Exception x) {}
    }
      
    // true means failure, both from an exception here and from a rejected block above.
    return fail;
  }
  
  
  private boolean oldUploadVoiceMsg() {
    boolean fail = false;
    
    DataInputStream dis = null;
    
    try{
      
      // Sends everything in one request with no form text, and succeeds only if the first reply
      // line is exactly ACCEPTED.
      dis = new DataInputStream(getPostedDataInputStream("",0, 0, null,true));
      
      // Read the first response line and print it to StdOut   
      BufferedReader rd = new BufferedReader(new InputStreamReader(dis));
      String answer;
      answer = rd.readLine();
      System.out.println(answer); 
      
      if (!answer.equals("ACCEPTED")) {
        dis.close();
        dis = null;
        return true;
      }
      dis.close();
      dis = null;
    }catch(Exception e)
    {
      System.out.println("Exception at uploadVoiceMsg");
      e.printStackTrace();
      fail = true;
    }
    return fail;
  }
  
  private boolean uploadVoiceMsg() {
    boolean fail = false;
    if(Messages.VoiceUrlContext == null) {
      fail = newUploadVoiceMsg();
    } else {
      fail = oldUploadVoiceMsg();
    }
    return fail;
  }
  
  private void uploading() {
    // uploadVoiceMsg returns true on failure, so this branch order maps true to errorSession.
    boolean fail = uploadVoiceMsg();
    if(fail) {
      Messages.statusUpload = "Error";
      protocol.errorSession();
    } else {
      Messages.statusUpload = "Ok";
      protocol.successSession();
    }
  }
}
