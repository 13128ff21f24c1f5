package ice.browser;

import ice.net.URLStreamHandlerFactory;
import ice.storm.StormBase;
import ice.storm.StormCallback;
import ice.storm.Viewport;

import java.awt.Container;
import java.awt.Window;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;

/**
 * The browser's start: java ice.browser.Main [-http] [-https] [-dom2] [location]
 * Each -name runs the Runnable ice.browser.name. Every viewport of the Storm base gets a
 * BrowserFrame, or with -Dice.browser.swing=true a BrowserFrame_swing in one desktop frame.
 */
public class Main implements StormCallback {
	/**
	 * Size of the desktop frame in Swing mode.
	 */
	static int reqWidth = 800;
	static int reqHeight = 600;

	StormBase base;
	/** The open frames by viewport id; the last one closing ends the program. */
	Hashtable frames = new Hashtable();
	private JDesktopPane desktop;
	private Tooltip tooltip;

	public static void main(String[] args) throws Exception {
		URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory());
		String location = null;
		for (int i = 0; i < args.length; i++) {
			// Each option must name a public Runnable in ice.browser with a no-argument
			// constructor, or main fails before any window opens; options run in order.
			if (args[i].startsWith("-")) {
				((Runnable)Class.forName("ice.browser." + args[i].substring(1)).newInstance()).run();
			} else {
				// Only the last plain argument is kept as the location.
				location = args[i];
			}
		}
		// Boolean.getBoolean reads the system property; anything but "true" (any case) keeps the
		// AWT frames.
		new Main(Boolean.getBoolean("ice.browser.swing")).open(location);
	}

	Main(boolean swing) {
		if (swing) {
			JFrame frame = new JFrame("Browser");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			desktop = new JDesktopPane();
			frame.setContentPane(desktop);
			frame.setSize(reqWidth, reqHeight);
			frame.setVisible(true);
			tooltip = new Tooltip(frame);
		}
		base = new StormBase();
		base.setCallback(this);
		base.addPropertyChangeListener(new VisitedLinks(), null);
	}

	/**
	 * Renders the location in a new window, or opens an empty one when there is none.
	 */
	void open(String location) {
		if (location == null) {
			base.clearContent("text/html", "_blank");
		} else {
			base.renderContent(location, null, "_blank");
		}
	}

	public Container createTopLevelContainer(Viewport viewport) {
		if (desktop != null) {
			BrowserFrame_swing f = new BrowserFrame_swing(base, viewport);
			f.setTooltip(tooltip);
			// Index 0 puts the new internal frame on top of those already in the desktop.
			desktop.add(f, 0);
			// Registered by viewport id, so disposeTopLevelContainer can find it again.
			frames.put(viewport.getId(), f);
			return f.getPanel();
		}
		BrowserFrame f = new BrowserFrame(base, viewport);
		frames.put(viewport.getId(), f);
		f.setVisible(true);
		return f.getPanel();
	}

	public void disposeTopLevelContainer(Viewport viewport) {
		Object f = frames.remove(viewport.getId());
		// Swing internal frames are not Windows, hence the cast below; f is null for an id never
		// registered or already removed.
		if (f instanceof Window) {
			((Window)f).dispose();
		} else if (f != null) {
			((BrowserFrame_swing)f).dispose();
		}
		// The last frame gone ends the program, in Swing mode too, although the desktop frame is
		// still open.
		if (frames.isEmpty()) {
			System.exit(0);
		}
	}
}
