package ice.browser;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.MouseEvent;

/**
 * Tooltip window showing an element's alt or title text.
 */
public class Tooltip extends Window 
    implements EventListener {

    private MultiLabel myLabel;
    private Ticker myTicker;

    /**
     * Polls every 100 ms and shows the window when counter reaches tick, so set(5) shows it after
     * about 500 ms. After reset, tick is 0, and counter is incremented before the comparison, so
     * the window stays hidden.
     */
    static class Ticker extends Thread {
        private Tooltip owner;
        private Window myWindow;
        private int tick;
        private int counter;
        private volatile boolean keepRunning;
        public Ticker(Tooltip tt, Window w) {
            owner = tt;
            keepRunning = false;
            myWindow = w;
        }
        public void stopIt() {
            keepRunning = false;
        }
        public void start() {
            keepRunning = true;
            super.start();
        }
        public void run() {
            while (keepRunning) {
                boolean show;
                // set and reset run on the event thread; the lock keeps their reset from being lost
                // in this increment.
                synchronized (this) {
                    counter++;
                    // Wraps to 1, not 0, so a tick of 0 is never reached while the counter keeps
                    // running.
                    if (counter > 100000) {
                        counter = 1;
                    }
                    show = (counter == tick);
                }
                if (show) {
                    if (myWindow != null) {
                        myWindow.setVisible(true);
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                }
            }
        }
        synchronized void set(int t) {
            tick = t;
            counter = 0;
        }
        synchronized void reset() {
            tick = 0;
            counter = 0;
        }       
    }

    public Tooltip(Frame f) {
        super(f);
        this.setSize(200,30);
        this.setBackground(new Color(255, 255, 225));
        enableEvents(0);

        // create ui
        myLabel = new MultiLabel();
        myLabel.setFont( new Font("SansSerif", Font.PLAIN, 12));
        add(myLabel);
        // The ticker thread lives as long as the window and is stopped only in dispose.
        myTicker = new Ticker(this,this);
        myTicker.start();
    }

    public void dispose() {
        myTicker.stopIt();
        myTicker = null;
        super.dispose();
    }

    public void handleEvent(Event evt) {
        MouseEvent me = (MouseEvent) evt;
        String text;

       // Walks from the target up through its ancestors. The first element with a non-blank alt
       // supplies the text; title is used only when that same element has no or an empty alt.
       if (me.getType().equals("mouseover")) {
            text = null;
            Node n = (Node) me.getTarget();
            while ((n != null) && (text == null)) {
                if (n instanceof Element) {
                    Element ele = (Element) n;
                    // See if we can get an attribute from this element
                    text = ele.getAttribute("alt");
                    // The DOM gives an empty string for an absent attribute.
                    if (text == null || text.length() == 0) {
                        text = ele.getAttribute("title");
                    }
                    // A value that is blank after trimming counts as absent, so the walk goes on
                    // to the parent.
                    if (text != null) {
                        text = text.trim();
                        if (text.length() == 0) {
                            text = null;
                        }
                    }
                }
                n = n.getParentNode();
            }
            if (text != null) {
                myLabel.setText(text, true);
                myLabel.invalidate();
                this.invalidate();
                // Packs to fit the new text, then arms the ticker and places the window 5 px below
                // and right of the pointer in screen coordinates.
                this.pack();                
                myTicker.set(5);
                this.setLocation(me.getScreenX() + 5, me.getScreenY() + 5);
            }
        }
        // Hiding also resets the ticker, so a pending show does not fire after the pointer has
        // left.
        if (me.getType().equals("mouseout")) {
            this.setVisible(false);
            myTicker.reset();
        }
    }
}
