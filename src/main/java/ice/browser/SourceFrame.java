package ice.browser;

import java.awt.Font;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Window that shows the raw text fetched from a URL in a read-only monospaced area. The
 * constructor shows the frame and starts a thread that reads the URL line by line and appends each
 * line. Closing the window sets a volatile flag that stops the reading loop before the next line.
 */
public class SourceFrame extends Frame 
         implements WindowListener, Runnable  {

    private TextArea info; 
    private String loc; 
     private Frame parent;
    private Thread thread;
    /**
     * Written by the event thread in windowClosing and read by the loader thread, hence volatile.
     */
    private volatile boolean done = false;

    public SourceFrame(Frame f, String loc) {
          super("Source of "+loc);
	  this.loc = loc;
         this.parent = f; 

        info = new TextArea();
        info.setEditable(false);
        info.setFont(new Font("Monospaced",Font.PLAIN, 12));
        add(info);

        addWindowListener(this); 
          
        setSize(300,300);        
          
        setVisible(true);

	// load the source in the background
	thread = new Thread(this);
	thread.start();
    }


      public void run() {
	InputStream in = null;
 	try {
	    in = new URL(loc).openStream();
	    // Bytes are decoded with the platform default charset.
	    BufferedReader bin = new BufferedReader(new InputStreamReader(in));
	    String s;
	    while ( !done && (s = bin.readLine()) != null) {
		// Each line is preceded by a newline, so the text area begins with one empty line.
		info.append("\n"); 
		info.append(s);
	    }
	    bin.close();
 	} catch (Exception e) {		
	    // the error skipped bin.close()
	    try { if (in != null) in.close(); } catch (Exception ex) { }
	}
      }

      public void windowClosing(WindowEvent e) 
        {
          done = true;
          setVisible(false);  
          dispose(); 
        }
      public void windowClosed(WindowEvent e) {}
      public void windowOpened(WindowEvent e) {}
      public void windowIconified(WindowEvent e) {}
      public void windowDeiconified(WindowEvent e) {}
      public void windowActivated(WindowEvent e) {}
      public void windowDeactivated(WindowEvent e) {}
}
