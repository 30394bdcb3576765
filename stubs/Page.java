/*
 * Stand-in for the browser page that hosts the applet. It shows the applet in a window with the
 * parameters given on the command line as NAME=VALUE (codebase=URL sets its code base, by default
 * this folder), calls init and start, and turns typed commands into the page's JavaScript calls.
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Properties;

public class Page implements AppletStub {
  Properties parameters = new Properties();
  URL codeBase;
  
  public static void main(String[] args) throws IOException {
    RPApplet applet = open(args);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    String line;
    while ((line = in.readLine()) != null && command(applet, line)) {
    }
    applet.stop();
    applet.destroy();
    System.exit(0);
  }
  
  static RPApplet open(String[] args) throws IOException {
    Page page = new Page();
    for (String arg : args) {
      int eq = arg.indexOf('=');
      page.parameters.setProperty(arg.substring(0, eq), arg.substring(eq + 1));
    }
    page.codeBase = new URL(page.parameters.getProperty("codebase", new File(".").toURI().toString()));
    RPApplet applet = new RPApplet();
    applet.setStub(page);
    Frame frame = new Frame("RPApplet");
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        System.exit(0);
      }
    });
    frame.add(applet);
    applet.init();
    applet.start();
    frame.setSize(320, 160);
    frame.setVisible(true);
    return applet;
  }
  
  /** Returns false for quit. */
  static boolean command(RPApplet applet, String line) {
    String[] words = line.trim().split("\\s+");
    try {
      switch (words[0]) {
        case "record": applet.RECORD_RP(); break;
        case "pause": applet.PAUSE_RP(); break;
        case "stop": applet.STOP_RP("page"); break;
        case "play": applet.PLAY_RP(); break;
        case "upload": applet.UPLOAD_RP(); break;
        case "post": applet.POST_RP(words[1], words[2]); break;
        case "stream": applet.STREAM_RP(words[1]); break;
        case "quit": return false;
        default: throw new ArrayIndexOutOfBoundsException();
      }
    } catch (ArrayIndexOutOfBoundsException e) {
      System.out.println("commands: record, pause, stop, play, upload, post NAME VALUE, stream FILE, quit");
    }
    return true;
  }
  
  /**
   * Always true here; in a browser isActive is true only between start and stop.
   */
  public boolean isActive() {
    return true;
  }
  
  public URL getDocumentBase() {
    return codeBase;
  }
  
  public URL getCodeBase() {
    return codeBase;
  }
  
  public String getParameter(String name) {
    return parameters.getProperty(name);
  }
  
  /**
   * A browser supplies an AppletContext; here it is null, so calls through getAppletContext()
   * throw NullPointerException.
   */
  public AppletContext getAppletContext() {
    return null;
  }
  
  public void appletResize(int width, int height) {
  }
}
