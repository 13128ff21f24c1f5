/*
 * Shows one viewport of a StormBase in an AWT window, with a toolbar, location bar, status line
 * and menu bar. The constructor shows or hides each of these according to the viewport's "_win_"
 * properties. Buttons, menu items and the location field all report to actionPerformed, which
 * turns them into StormBase calls keyed by viewportId. Property-change events from the base drive
 * the title, location text, status text and the back/forward enabling. prevLoc is shared between
 * the two handlers, and a low-priority thread refreshes the memory and thread counts every two
 * seconds while the frame is displayable.
 */
package ice.browser;

import ice.pilots.html4.DDocument;
import ice.pilots.html4.ThePilot;
import ice.storm.ContentLoader;
import ice.storm.Hint;
import ice.storm.Pilot;
import ice.storm.StormBase;
import ice.storm.Viewport;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 *	A frame containing one viewport to a ICE Storm base.
 */
class BrowserFrame extends Frame implements Runnable, ActionListener, WindowListener,  PropertyChangeListener 
{
	private StormBase base;
	private String viewportId;	
	private TextField loc;
	private Label status;
	private Label stats;
	private Button back, forward, info, gc, pp, stop, home, reload; 
	private Button bookmarks, addbm, viewSource, zoomIn, zoomOut, zoomNormal;
	private Panel panel;
	/**
	 * Holds the newest updater thread; run compares itself against this field, so an older thread
	 * that wakes after a re-add stops looping.
	 */
	private volatile Thread statusUpdater;

	/**
	 * The last location reported for this viewport. It is put back into the bar when typed input
	 * targets another viewport, and it is used as the bookmark URL.
	 */
	private String prevLoc = "";
	/**
	 * Written by addNotify and removeNotify on the event thread and read by the updater thread,
	 * hence volatile.
	 */
	private volatile boolean doStats = false;

	private MenuItem mnew, mprint, mclose, mexit, mcopy, mfind, maddbookmark;
	private MenuItem mbookmarks, mzoomin, mzoomout, mzoom100, msource, mlist, mencoding;
	private MenuItem mviewdom;
	private MenuItem mgc;

	private Bookmarks bookmarksDialog;
	private Tooltip tooltip;

	/**
	 * Creates a new browser frame connected to a given viewport.
	 */
	public BrowserFrame (StormBase base, Viewport viewport) {
		super("ICE Storm - " + viewport.getName());
		setLayout(new BorderLayout());

		this.base = base;
		this.viewportId = viewport.getId();

		addWindowListener(this);
		// propertyChange still checks the event's source id, because status events from any source
		// viewport are shown here.
		base.addPropertyChangeListener(this, viewportId);

		Font smallfont = new Font("SansSerif", Font.PLAIN,11);
		Font bigfont = new Font("SansSerif", Font.PLAIN,12);

		back = createButton("<<", smallfont); 
		back.setEnabled(false);
		forward = createButton(">>", smallfont);
		forward.setEnabled(false);
		stop = createButton("stop", smallfont); 
		reload = createButton("reload", smallfont); 
		home = createButton("home", smallfont); 

		addbm   = createButton("add", smallfont); 
		bookmarks = createButton("bookmarks", smallfont); 
		viewSource = createButton("source", smallfont);
		info = createButton("info", smallfont);
		pp = createButton("print", smallfont);
		gc = createButton("gc", smallfont); 
		zoomIn     = createButton("zoom in", smallfont); 
		zoomOut    = createButton("zoom out", smallfont); 
		zoomNormal = createButton("100%", smallfont); 

		loc = new TextField("", 30); 
		loc.setFont(smallfont);
		loc.setBackground(Color.white);
		loc.setForeground(Color.blue);
		loc.addActionListener(this);

		status = new Label("",Label.LEFT); 
		status.setFont(smallfont); 
		status.setForeground(Color.white);
		status.setBackground(Color.black);

		stats = new Label("",Label.RIGHT); 
		stats.setFont(smallfont); 
		stats.setForeground(Color.white);
		stats.setBackground(Color.black);

		// When the ice.browser.pjava system property is true, the gc button is added, but tooltip,
		// bookmarksDialog and the menu bar are never created and stay null.
		boolean pjava = Boolean.getBoolean("ice.browser.pjava");

		// Configure for special characteristics of viewport?
		boolean showLocation = true;
		boolean showMenubar = true;
		boolean showStatus = true;
		boolean showToolbar = true;
		
		String param;

		param = (String)viewport.getProperty("_win_location");
		if (param != null && param.equals("no")) showLocation = false;

		param = (String)viewport.getProperty("_win_menubar");
		if (param != null && param.equals("no")) showMenubar = false;

		param = (String)viewport.getProperty("_win_status");
		if (param != null && param.equals("no")) showStatus = false;

		param = (String)viewport.getProperty("_win_toolbar");
		if (param != null && param.equals("no")) showToolbar = false;

		Container down1 = new Panel();
		GridBagLayout g11 = new GridBagLayout();
		GridBagConstraints       n11 = new GridBagConstraints();
		down1.setLayout(g11);

		if (showToolbar) {
			n11.fill = GridBagConstraints.NONE;
			g11.setConstraints(back,  n11); down1.add(back);  
			g11.setConstraints(forward,  n11); down1.add(forward); 
			g11.setConstraints(stop,  n11); down1.add(stop);
			g11.setConstraints(reload,  n11); down1.add(reload); 

			if (pjava) {
				g11.setConstraints(gc,  n11); down1.add(gc);
			}
		}

		if (showLocation) {
			// REMAINDER with weightx 1 lets the location field end the row and stretch across the
			// width left by the buttons.
			n11.fill = GridBagConstraints.HORIZONTAL;
			n11.gridwidth = GridBagConstraints.REMAINDER;
			n11.weightx = 1;
			g11.setConstraints(loc,   n11); down1.add(loc);  
		}

		Container down3 = new Panel();
		GridBagLayout g13 = new GridBagLayout();
		GridBagConstraints       n13 = new GridBagConstraints();
		down3.setLayout(g13);

		if (showStatus) {
			// The status label takes all spare width, while stats keeps its natural width at the
			// right end of the row.
			n13.fill = GridBagConstraints.HORIZONTAL; n13.weightx = 1;
			g13.setConstraints(status, n13); down3.add(status);
			n13.fill = GridBagConstraints.NONE;       n13.weightx = 0;  n13.gridwidth = GridBagConstraints.REMAINDER;
			g13.setConstraints(stats, n13);  down3.add(stats);
		}

		Container down = new Panel();
		down.setLayout(new BorderLayout());
		// The toolbar row goes below the status row, and the bottom strip is added only if at
		// least one of them is shown.
		if (showLocation || showToolbar) {
			down.add(down1, BorderLayout.SOUTH);
		}
		if (showStatus) {
			down.add(down3, BorderLayout.NORTH);
		}
		if (showLocation || showToolbar || showStatus) {
			add(down, BorderLayout.SOUTH);
		}

		panel = new Panel();
		panel.setLayout(new BorderLayout(0,0));
		add(panel, BorderLayout.CENTER);
		// Fills the stats label once so it has text before the updater thread's first pass.
		updateStats();

		// Only the first constructed frame is stored; later frames leave theFrame unchanged.
		if (theFrame == null) theFrame = this; // The first frame created becomes the shared frame.

		if (!pjava) {
			tooltip = new Tooltip(this);
			bookmarksDialog = new Bookmarks(this, base, viewportId);

			if (showMenubar) buildMenu();
		}

		// Configure the size and location of the frame
		int width=Main.reqWidth, height=Main.reqHeight;
		param = (String)viewport.getProperty("_win_width");
		if (param != null) try { width = Integer.parseInt(param) + 4; } catch (Exception ignore) {}

		param = (String)viewport.getProperty("_win_height");
		if (param != null) try { height = Integer.parseInt(param) + 28; } catch (Exception ignore) {}

		setSize(width, height);

		int left=0, top=0;

		param = (String)viewport.getProperty("_win_left");
		if (param != null) try { left = Integer.parseInt(param); } catch (Exception ignore) {}

		param = (String)viewport.getProperty("_win_top");
		if (param != null) try { top = Integer.parseInt(param); } catch (Exception ignore) {}

		setLocation(left, top);

		param = (String)viewport.getProperty("_win_resizable");
		if (param != null && param.equals("no")) setResizable(false);
	}

	/**
	 *	Builds up the menu structure to this window.
	 */
	private void buildMenu ()
	{
		// Called only when pjava is off and the menubar is not hidden, so the menu item fields may
		// stay null; actionPerformed only compares them by identity.
		MenuBar menu = new MenuBar();
		setMenuBar(menu);

		Menu file = new Menu("File");
		Menu edit = new Menu("Edit");
		Menu view = new Menu("View");
		Menu debug = new Menu("Debug");

		menu.add(file);
		menu.add(edit);
		menu.add(view);
		menu.add(debug);

		// File
		mnew   = createMenuItem("New Window");
		mprint = createMenuItem("Print...");
		mclose = createMenuItem("Close");
		mexit  =  createMenuItem("Exit");

		file.add(mnew);
		// An AWT MenuItem labelled "-" is drawn as a separator line.
		file.add(new MenuItem("-"));
		file.add(mprint);
		file.add(new MenuItem("-"));
		file.add(mclose);
		file.add(mexit);

		// Edit
		mcopy = createMenuItem("Copy");
		mfind = createMenuItem("Find...");
		edit.add(mcopy);
		edit.add(new MenuItem("-"));
		edit.add(mfind);

		// View
		maddbookmark = createMenuItem("Add Bookmark");
		mbookmarks   = createMenuItem("Bookmarks...");

		mzoomin = createMenuItem("Zoom In");
		mzoomout = createMenuItem("Zoom Out");
		mzoom100 = createMenuItem("Zoom 100%");

		mencoding = createMenuItem("Encoding");
		msource = createMenuItem("Page Source");

		view.add(maddbookmark);
		view.add(mbookmarks);
		view.add(new MenuItem("-"));
		view.add(mzoomin);
		view.add(mzoomout);
		view.add(mzoom100);
		view.add(new MenuItem("-"));
		view.add(mencoding);
		view.add(new MenuItem("-"));
		view.add(msource);

		// Debug
		mlist = createMenuItem("Pilot List");
		mviewdom = createMenuItem("View DOM");
		mgc   = createMenuItem("Force GC");

		debug.add(mlist);
		debug.add(mviewdom);
		debug.add(mgc);
	}

	/**
	 *	Creates a new button.
	 */
	private Button createButton (String label, Font font)
	{
		// Every button reports to this frame, and actionPerformed tells buttons apart by object
		// identity.
		Button b = new Button(label);
		b.setFont(font);
		b.setBackground(Color.lightGray);
		b.addActionListener(this);
		return b;
	}

	private MenuItem createMenuItem (String label)
	{
		MenuItem item = new MenuItem(label);
		item.addActionListener(this);
		return item;
	}

	/**
	 * The first frame created that contains a browser viewport.
	 */
	static Frame theFrame = null;


	/**
	 *	Returns the internal drawing panel.
	 */
	Panel getPanel ()
	{
		return panel;
	}

	/**
	 * Starts the status updater thread.
	 */
	public void addNotify() 
	{
		// The peer is created first, then the flag is set before the thread starts so the thread's
		// loop runs at once.
		super.addNotify();
		// The flag is set before the thread starts so run's loop is entered at once; each add
		// starts a new thread, and an older one still asleep ends when it wakes.
		doStats =true;
		statusUpdater = new Thread(this, "Status Updater");
		// Priority 2 is below Thread.NORM_PRIORITY (5), so the stats refresh yields to UI and
		// loading work.
		statusUpdater.setPriority(2);
		statusUpdater.start();
	}

	/**
	 * Stops the status updater thread.
	 */
	public void removeNotify ()
	{
		// The updater thread notices this only when it next wakes, so it can live up to two
		// seconds after removal.
		doStats = false;
		super.removeNotify();
	}

	/**
	 * Updates the status value periodially.
	 */
	public void run ()
	{
		while (doStats && statusUpdater == Thread.currentThread()) {
			updateStats();
			// An interrupted sleep is ignored, and the loop condition is then checked again.
			try { Thread.sleep(2000); } catch (Exception e) { }
		}
	}

	/**
	 * Calculates the current state of this jvm.
	 */
	private void updateStats ()
	{
		// Shifting by 10 turns bytes into kilobytes: a total of 67108864 bytes shows as 65536k.
		// The shown "used" figure is total minus free.
		int free = (int) (Runtime.getRuntime().freeMemory() >> 10);
		int total = (int) (Runtime.getRuntime().totalMemory() >> 10);
		int active = Thread.activeCount();
		String info = " mem: " + (total - free) + "k/" + total + "k, threads: " + active + "  ";
		stats.setText(info);
	}

	/**
	 * Shows the loading progress in the status line.
	 */
	private void updateProgress (String msg, int curr, int total) 
	{
		// The percentage is computed in long, because curr * 100 overflows int once curr passes
		// about 21 million. For example, 512 of 2048 gives 25%. A total of zero or less means the
		// size is unknown, so a raw byte count is shown instead.
		if (total > 0) 
			status.setText("loading " + msg + " (" + (int) (((long) curr * 100) / total) + "%)");
		else
			status.setText("loading " + msg  + " (" + curr + " bytes)");
	}

	/**
	 * Handles the location bar, the buttons and the menu items.
	 */
	public void actionPerformed(ActionEvent evt) 
	{
		Object source = evt.getSource();

		if (source == loc) {
			String viewport = viewportId;
			String location = loc.getText();

			// a leading "|name|" selects the target viewport
			if (location.indexOf('|') == 0) {
				int vp = location.indexOf('|', 1);
				if (vp >= 1) {
					viewport = location.substring(1, vp);
					location = location.substring(vp+1);
				}
			}

			// let the location bar guess on www without http:// prefix
			if (location.startsWith("www.")) {
				location = "http://" + location;
			}

			base.renderContent(location, null, viewport);  
			if (!viewport.equals(viewportId)) {
				// dont transfer the rogue location into this bar
				loc.setText(prevLoc);
			} 

		} else if (source == reload) {
			base.reload(viewportId);
		} else if (source == gc || source == mgc) {
			System.gc();
			updateStats();
		} else if (source == back) {
			base.goBack(viewportId);
		} else if (source == forward) {
			base.goForward(viewportId);
		} else if (source == info || source == mlist) {
			new ListDialog(this, base).setVisible(true);
		} else if (source == pp || source == mprint) {
			PrintPreview pv =  new PrintPreview(this, base, viewportId);
			pv.setVisible(true);
		} else if (source == stop) {
			base.stopLoading(viewportId);
		} else if (source == home) {
			base.renderContent("http://www.home.example", null, viewportId);

		} else if (source == zoomNormal || source == mzoom100) {
			// The 100% controls set zoom to 256, and the in/out controls add or subtract 16 from
			// the current value (256 becomes 272). No limit is applied here, and nothing happens
			// if the viewport has no pilot.
			ice.storm.Viewport v = base.findViewportByName(viewportId);
			ice.storm.Pilot p = v.getPilot();
			if (p != null) { p.setZoom(256); }
		} else if (source == zoomIn || source == mzoomin) {
			ice.storm.Viewport v = base.findViewportByName(viewportId);
			ice.storm.Pilot p = v.getPilot();
			if (p != null) { p.setZoom(p.getZoom() + 16); }
		} else if (source == zoomOut || source == mzoomout) {
			ice.storm.Viewport v = base.findViewportByName(viewportId);
			ice.storm.Pilot p = v.getPilot();
			if (p != null) { p.setZoom(p.getZoom() - 16); }
		} else if (source == addbm || source == maddbookmark) {
			// bookmarksDialog is null in pjava mode, so both bookmark actions then do nothing.
			if (bookmarksDialog != null) {
				Viewport viewport  = base.findViewportByName(viewportId);
				Pilot pilot = viewport.getPilot();
				if (pilot != null) {
					// The URL is the last reported location. For an HTML pilot the label is the
					// document title, falling back to the URL when the title is null or empty.
					String url = prevLoc;
					String ref = prevLoc;
					if (pilot instanceof ThePilot) {
						ref = ((DDocument)((ThePilot)pilot).getDocument()).getTitle();
						if (ref == null || ref.length() == 0) ref = prevLoc;
					}

					bookmarksDialog.addBookmark(ref, url);
				}
			}
		} else if (source == bookmarks || source == mbookmarks) {
			if (bookmarksDialog != null) {
				bookmarksDialog.setVisible(!bookmarksDialog.isVisible());
			}
		} else if (source == viewSource || source == msource) {
			// The source window is opened on the history manager's current location for this
			// viewport, not on the text in the location bar.
			new SourceFrame(this, base.getHistoryManager().getCurrentLocation(viewportId));
		} else if (source == mnew) {
			// Clears content into the "_blank" target, which is how the menu opens a new window.
			base.clearContent ("text/html", "_blank");
		} else if (source == mviewdom) {
			// The DOM view is requested as "dom:" plus this viewport's id and rendered into the
			// viewport named "dom".
			base.renderContent("dom:" + viewportId, null, "dom");
		} else if (source == mclose) {
			base.closeViewport(viewportId);
		} else if (source == mexit) {
			// Ends the whole JVM, closing every frame, not just this one.
			System.exit(0);
		} else if (source == mfind) {
			ice.storm.Viewport v = base.findViewportByName(viewportId);
			ice.storm.Pilot p = v.getPilot();
			// Find is only offered for the HTML pilot, whose search object the dialog drives.
			if (p instanceof ice.pilots.html4.ThePilot) {
				ice.pilots.html4.ThePilot tp = (ice.pilots.html4.ThePilot)p;
				new SearchDialog(this, tp.getSearch());
			}
		}
	}

	//is from PropertyChangeListener interface
	public void propertyChange (PropertyChangeEvent ve) 
	{
		ice.storm.Viewport vp = (ice.storm.Viewport)ve.getSource();

		boolean forMe = vp.getId().equals(viewportId);

		String name  = ve.getPropertyName();
		// Stays "" for hint events, whose new value is a Hint rather than a String, so the string
		// checks below still work for them.
		String value = ""; 

		if (name.equals("hint")) {
			ice.storm.Hint hint = (ice.storm.Hint)ve.getNewValue();
			HintDisplayer.display(hint, base, vp);
		} else {
			value = (String)ve.getNewValue();
		}

		// At the start of each load, back and forward are re-enabled from the base's history for
		// this viewport.
		if (name.equals("contentLoading") && value.equals("begin")) {
			back.setEnabled(base.canGoBack(viewportId));
			forward.setEnabled(base.canGoForward(viewportId));
		}

		if (name.equals("contentLoading") && value.equals("end")) {
			ice.storm.Pilot p = vp.getPilot();
			if (p instanceof ice.pilots.html4.ThePilot) {
				ice.pilots.html4.ThePilot piloti = (ice.pilots.html4.ThePilot)p;

				// if a ptree property is set, dump the parse tree to this file now.
				String ptree = System.getProperty("ice.browser.parseTreeOutput");
				// When the system property is set, each finished HTML load writes its parse tree
				// on its own thread, keeping the event thread free.
				if (ptree != null) {
					// dump the parse tree in a separate thread
					ice.pilots.html4.DDocument doc = (ice.pilots.html4.DDocument)piloti.getDocument();
					ParseTreePrinter ptp = new ParseTreePrinter(ptree, doc); 
					Thread ptrt = new Thread(ptp);
					ptrt.start();
				}
			}
		}

		/* if from viewport and set to new title, then set window title */
		if (forMe && name.equals("title")) {
			this.setTitle("ICE Storm - " +vp.getName() + " - " + value);
		} else if (forMe && name.equals("location")) {
			loc.setText(value);
			prevLoc = loc.getText();
		} else if (name.equals("statusLine")) {
			status.setText(value);
		} else if (name.equals("contentLoadingProgress")) {
			// The expected value is "name curr total". For example, "page.html 512 2048" shows
			// "loading page.html (25%)". A value that does not fit this form is dropped by the
			// catch.
			try {
				int sp = value.indexOf(' ');
				int sp2 = value.indexOf(' ', sp+1);

				int curr  = Integer.parseInt(value.substring(sp + 1, sp2));
				int total = Integer.parseInt(value.substring(sp2 +1));

				updateProgress(value.substring(0, sp), curr, total);
			} catch (Exception e) {}
		} else if (name.equals("outstandingImages")) {
			// The value is the count of images still loading, and "0" means the image phase is
			// finished.
			if (value.equals("0")) {
				status.setText("loading images: done");
			} else {
				status.setText("loading images: " + value + " left");
			}
		} else if (name.equals("contentLoading") && value.equals("error")) {
			// On error, the old value carries the ContentLoader, whose exception is shown. A null
			// loader gives a generic message.
			ice.storm.ContentLoader cl = (ice.storm.ContentLoader)ve.getOldValue();
			if (cl != null) {
				status.setText(vp.getName() + ": " + cl.getException());
			} else {
				status.setText(vp.getName() + ": loading error");
			}
		} else if (name.equals("contentRendering")) {
			// not shown in the status line
		} else {
			// Any other event, hint events included, is shown as viewport name, property name and
			// value.
			status.setText(vp.getName() +": " + name + " " + value);
		}

		// Once an HTML pilot has loaded, mouseover and mouseout listeners are added so the tooltip
		// can follow the pointer. This is skipped in pjava mode, where tooltip is null.
		if (name.equals("pilotLoading") && value.equals("end")) {
			if (tooltip != null) {
				ice.storm.Pilot p = vp.getPilot();
				if (p instanceof ice.pilots.html4.ThePilot) {
					ice.pilots.html4.ThePilot piloti = (ice.pilots.html4.ThePilot)p;
					piloti.addPersistentDOMEventListener("mouseover", tooltip, true);
					piloti.addPersistentDOMEventListener("mouseout", tooltip, true);
				}
			}
		}
	}

	/**
	 * Closing the window asks the base to close the viewport; this handler does not dispose of the
	 * frame itself.
	 */
	public void windowClosing(WindowEvent e) 
	{ 
		base.closeViewport(viewportId);
	}

	/**
	 * The remaining window events need no handling.
	 */
	public void windowClosed(WindowEvent e) {}
	public void windowOpened(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowActivated(WindowEvent e) {}
	public void windowDeactivated(WindowEvent e) {}
}
