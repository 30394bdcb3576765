import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

class VimasPlayer {
	private final boolean DEBUG = true;
	RPApplet protocol;

	Loader loader;
	DataLine encStream;
	NativeAudio nativePlayer;
	private URL url;
	private URLConnection urlConn;
	InputStream is;

       public synchronized void startPlay(String urlRoot, String inputfile) {
	boolean failed = false;
	String file = urlRoot + inputfile;

	try {

	 System.gc();

		if(DEBUG) System.out.println("Start downloading file " + file);
		url = new URL(file);

	} catch (MalformedURLException e) {
		if(DEBUG) System.out.println("URL Expression error");
		failed = true;
	}

	// no usable URL, nothing to open
	if(failed) return;

	try {

		// Where this class is absent, forName throws, and only the permission asserts are skipped.
		try {
		Class.forName("com.ms.security.PolicyEngine");
		com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.SYSSTREAMS);
		com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.USERFILEIO);
		com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.SECURITY);
		} catch (ClassNotFoundException e) {}

		urlConn = url.openConnection();
		urlConn.setUseCaches(false);
		is = urlConn.getInputStream();
		Messages.VoiceUrlLength = urlConn.getContentLength();

		if(DEBUG){
			if(Messages.VoiceUrlLength<0) System.out.println("ERROR! Messages.VoiceUrlLength="+Messages.VoiceUrlLength);
		}

		// Frame count is content length over frame size, truncated; a length of 3300 with a frame
		// size of 33 gives 100 frames. A length of -1 gives 0.
		Messages.TotalFrames = Messages.VoiceUrlLength/Messages.EncFrameSize;
		Messages.TotalTime=Messages.TotalFrames*Messages.SecPerFrame;
		// The total time is split into clock fields; 3725 seconds gives PHOUR 1, PMIN 2, PSEC 5.
		Messages.PSEC=(int)Messages.TotalTime%60;
		Messages.PMIN=((int)(Messages.TotalTime/60.0))%60;
		Messages.PHOUR=(int)(Messages.TotalTime/3600.0);


		if(!failed){
			// send is to NativeAudioPlayer for playing
			encStream = new ConcreteDataLine(this, 0, Messages.VoiceUrlLength);
			encStream.reset();
			// Initialize data line to fill up
			// the input parameter is file length
			loader = new Loader(this, is, encStream, inputfile.endsWith("wav"));

			protocol.setStatus(Messages.msg8, Messages.Connect);

			// wait until the loader has read the header or failed
			do {
				// Polls every 100 ms; wait lets stopPlay take this player's lock meanwhile. It
				// returns once the loader sets errorNum or headerOK, or stopPlay drops the loader.
				wait(100);
			} while (loader != null && loader.errorNum == 0 && !loader.headerOK);

			// stopped while waiting: no more updates
			if(loader == null) return;

			if( loader.errorNum != 0 || !loader.headerOK) {
				protocol.STOP_RP("From Applet 10");
				protocol.report(Messages.err13, Messages.CannotReadWavHeader);
				protocol.setStatus(Messages.err14, Messages.FileHasUnsupportedFormat);
				failed = true;
			} else {
			if(DEBUG) System.out.println("StartPlay");
        		protocol.nAudio.jStreamPlay(encStream);
			}
		}

		} catch (IOException e) {
			System.out.print("IO Error in URL stream");
			failed = true;
		} catch (InterruptedException e) {
			System.out.print("Interrupted exception");
			failed = true;
	}

    }

    public synchronized void stopPlay() {
	if(loader != null) {
	    try {
		// Closing the stream ends the loader's reads; close errors are ignored.
		if (loader.inputStream != null) {
		    loader.inputStream.close();
		    loader.inputStream = null;
		}
	    } catch (Exception ex){}

	    loader = null;
	    }

	shutdown();  /* No more updates */
    }

    public VimasPlayer(RPApplet applet){
		protocol = applet;
        loader = null;
    }

    public DataLine getDataLine(){
        return encStream;
    }

    public void setDataLine(DataLine dl){
        encStream = dl;
    }

    public void shutdown(){
		is = null;
        loader = null;
        nativePlayer = null;
		// Clears protocol, so startPlay must not run after shutdown.
		protocol = null;
		urlConn = null;
    }
}
