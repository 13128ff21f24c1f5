package ice.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ice.net.Authentication;
import ice.net.LocalServer;
import ice.pilots.html4.DDocument;
import ice.pilots.html4.ThePilot;
import ice.storm.ContentLoader;
import ice.storm.Pilot;

import java.awt.Button;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JInternalFrame;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.events.DocumentEvent;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MouseEvent;

/**
 * The browser's jobs, run as the program joins them: Main's callback, the real frames and the
 * engine stand-in, against pages served on 127.0.0.1.
 */
public class BrowserTest {
	/**
	 * Maps a path to {content type, body}; it is filled once before any test and read by the
	 * server's answer.
	 */
	static Hashtable pages = new Hashtable();
	static LocalServer server;

	@BeforeClass
	public static void serve() throws Exception {
		LocalServer.installFactory();
		page("/a.html", "text/html", "<html><head><title>Page A</title></head><body><p>Hello <a href=\"b.html\">to B</a>"
			+ " needle <a name=\"n\">n</a></p><p><img src=\"x.png\" alt=\"Logo\"> <span title=\"Tip\">tipped</span></p></body></html>");
		page("/b.html", "text/html", "<html><head><title>Page B</title></head><body><p>Second page</p></body></html>");
		page("/untitled.html", "text/html", "<html><body>nothing here</body></html>");
		page("/img.png", "image/png", "\u0089PNG\r\n");
		StringBuffer text = new StringBuffer();
		// 150 lines of text, enough for the reload test and for the print preview to turn pages.
		for (int i = 1; i <= 150; i++) text.append("line " + i + "\n");
		page("/long.txt", "text/plain", text.toString());
		server = new LocalServer() {
			protected String answer(String request) {
				// Takes the path between the method and the version: "GET /a.html HTTP/1.0" gives
				// "/a.html".
				String path = request.substring(request.indexOf(' ') + 1, request.indexOf(" HTTP/"));
				// /secret.html gets a 401 with a Basic challenge for realm r until the request
				// text holds the expected authorization header; the authentication test relies on
				// this.
				if (path.equals("/secret.html") && request.indexOf("authorization: Basic dTpw") < 0) {
					return "HTTP/1.0 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"r\"\r\nContent-Length: 0\r\n\r\n";
				}
				// Once authorised, /secret.html is served with the body of /b.html, so success
				// shows up as a frame titled Page B.
				String[] p = (String[])pages.get(path.equals("/secret.html") ? "/b.html" : path);
				if (p == null) return "HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n";
				return "HTTP/1.0 200 OK\r\nContent-Type: " + p[0] + "\r\nContent-Length: " + p[1].length() + "\r\n\r\n" + p[1];
			}
		};
	}

	static void page(String path, String type, String body) {
		pages.put(path, new String[] { type, body });
	}

	static String url(String path) {
		return server.url(path);
	}

	@After
	public void closeWindows() {
		Window[] w = Window.getWindows();
		// Tooltip windows are left alone; every other showing window is disposed, so the next
		// test's window lookups see only its own frames.
		for (int i = 0; i < w.length; i++) if (w[i].isShowing() && !(w[i] instanceof Tooltip)) w[i].dispose();
		// Clearing the property keeps parse-tree output limited to parseTreeWritten.
		System.clearProperty("ice.browser.parseTreeOutput");
		LocalServer.reset();
	}

	/** Waits for a shown window of the type whose title contains the text. */
	static Window window(Class type, String title) throws InterruptedException {
		// Polls up to 100 times at 100 ms (about 10 s) before failing; a window that is neither a
		// Frame nor a Dialog gets an empty title.
		for (int n = 0; n < 100; n++) {
			Window[] w = Window.getWindows();
			for (int i = 0; i < w.length; i++) {
				String t = w[i] instanceof Frame ? ((Frame)w[i]).getTitle() : w[i] instanceof Dialog ? ((Dialog)w[i]).getTitle() : "";
				if (type.isInstance(w[i]) && w[i].isShowing() && t.indexOf(title) >= 0) return w[i];
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getName() + " titled " + title);
	}

	static BrowserFrame frame(String title) throws InterruptedException {
		// Frame titles end in " - " plus the page title or location, as the title asserts below
		// expect.
		return (BrowserFrame)window(BrowserFrame.class, " - " + title);
	}

	static BrowserFrame open(Main main, String path, String title) throws InterruptedException {
		main.open(url(path));
		return frame(title);
	}

	/** The first component of the type (and with that label, for buttons) under c. */
	static Component find(Container c, Class type, String label) {
		Component[] all = c.getComponents();
		for (int i = 0; i < all.length; i++) {
			// A non-null label works only with Button types, since the label is read through a
			// Button cast; the search is depth-first and returns the first hit.
			if (type.isInstance(all[i]) && (label == null || label.equals(((Button)all[i]).getLabel()))) return all[i];
			if (all[i] instanceof Container) {
				Component f = find((Container)all[i], type, label);
				if (f != null) return f;
			}
		}
		return null;
	}

	static MenuItem menu(Frame f, String label) {
		MenuBar bar = f.getMenuBar();
		for (int i = 0; i < bar.getMenuCount(); i++) {
			Menu m = bar.getMenu(i);
			for (int j = 0; j < m.getItemCount(); j++) {
				// Searches every menu of the bar for an exact label match and returns null if none
				// matches.
				if (m.getItem(j).getLabel().equals(label)) return m.getItem(j);
			}
		}
		return null;
	}

	static void act(ActionListener l, Object source) {
		// Calls the listener directly on the test thread, so the action runs without going through
		// the AWT event queue.
		l.actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, ""));
	}

	static void press(BrowserFrame f, String button) {
		act(f, find(f, Button.class, button));
	}

	static void enter(BrowserFrame f, String location) {
		// The first TextField found in the frame is taken as its location bar.
		TextField loc = (TextField)find(f, TextField.class, null);
		loc.setText(location);
		act(f, loc);
	}

	static String id(Main main, Object frame) {
		// A reverse lookup by identity in Main.frames; it returns null once the frame has been
		// removed.
		java.util.Enumeration e = main.frames.keys();
		while (e.hasMoreElements()) {
			Object k = e.nextElement();
			if (main.frames.get(k) == frame) return (String)k;
		}
		return null;
	}

	static Pilot pilot(Main main, BrowserFrame f) {
		// The viewport id is passed as the name to findViewportByName, and the helper relies on
		// that finding the viewport.
		return main.base.findViewportByName(id(main, f)).getPilot();
	}

	/** Paints the page view of a frame and counts its pixels of the colour. */
	static int pixels(BrowserFrame f, Color color) {
		// The first Canvas of the panel is taken as the page view; it must already have a non-zero
		// size, since BufferedImage rejects zero dimensions.
		Canvas view = (Canvas)find(f.getPanel(), Canvas.class, null);
		BufferedImage img = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
		view.paint(img.getGraphics());
		int n = 0;
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++)
				if (img.getRGB(x, y) == color.getRGB()) n++;
		return n;
	}

	static void waitText(TextArea t, String text) throws InterruptedException {
		// Polls for about 10 s, then asserts with the area's text as the failure message.
		for (int n = 0; n < 100 && t.getText().indexOf(text) < 0; n++) Thread.sleep(100);
		assertTrue(t.getText(), t.getText().indexOf(text) >= 0);
	}

	@Test
	public void startShowsTitleAndLocation() throws Exception {
		Main main = new Main(false);
		BrowserFrame f = open(main, "/a.html", "Page A");
		assertTrue(f.getTitle().endsWith(" - Page A"));
		assertEquals(url("/a.html"), ((TextField)find(f, TextField.class, null)).getText());
	}

	@Test
	public void locationBarAddsHttpAndTargetsOtherViewports() throws Exception {
		Main main = new Main(false);
		BrowserFrame f = open(main, "/a.html", "Page A");
		final Vector requested = new Vector();
		main.base.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				if ("request".equals(e.getNewValue())) requested.addElement(((ContentLoader)e.getOldValue()).getLocation());
			}
		}, null);
		enter(f, "www.nohost.invalid/x");
		// A leading |name| sends the location to the viewport of that name, so Page B opens in a
		// frame whose title holds "side" while f keeps a.html.
		enter(f, "|side|" + url("/b.html"));
		assertTrue(frame("Page B").getTitle().indexOf("side") > 0);
		assertEquals("http://www.nohost.invalid/x", requested.elementAt(0));
		assertEquals(url("/a.html"), ((TextField)find(f, TextField.class, null)).getText());
	}

	@Test
	public void backAndForward() throws Exception {
		Main main = new Main(false);
		BrowserFrame f = open(main, "/a.html", "Page A");
		enter(f, url("/b.html"));
		frame("Page B");
		press(f, "<<");
		assertEquals(f, frame("Page A"));
		press(f, ">>");
		assertEquals(f, frame("Page B"));
	}

	@Test
	public void reloadFetchesAgain() throws Exception {
		Main main = new Main(false);
		BrowserFrame f = open(main, "/long.txt", url("/long.txt"));
		// Counts the requests so far; the loop then waits up to about 10 s for the reload's
		// request.
		int before = server.requests.size();
		press(f, "reload");
		for (int n = 0; n < 100 && server.requests.size() == before; n++) Thread.sleep(100);
		assertTrue(server.request(before).startsWith("GET /long.txt "));
	}

	@Test
	public void zoomInOutAndNormal() throws Exception {
		Main main = new Main(false);
		BrowserFrame f = open(main, "/a.html", "Page A");
		act(f, menu(f, "Zoom In"));
		// After one Zoom In the pilot reports 272; two Zoom Out steps from there give 240, so each
		// step is 16, and Zoom 100% returns to 256.
		assertEquals(272, pilot(main, f).getZoom());
		act(f, menu(f, "Zoom Out"));
		act(f, menu(f, "Zoom Out"));
		assertEquals(240, pilot(main, f).getZoom());
		act(f, menu(f, "Zoom 100%"));
		assertEquals(256, pilot(main, f).getZoom());
	}

	@Test
	public void bookmarksAddedAndOpened() throws Exception {
		Main main = new Main(false);
		BrowserFrame f = open(main, "/a.html", "Page A");
		act(f, menu(f, "Add Bookmark"));
		enter(f, url("/untitled.html"));
		// untitled.html has no title, so its frame title and bookmark go by the location.
		frame(url("/untitled.html"));
		act(f, menu(f, "Add Bookmark"));
		act(f, menu(f, "Bookmarks..."));
		Bookmarks b = (Bookmarks)window(Bookmarks.class, "Bookmarks");
		assertEquals("Page A", b.list.getItem(0));
		assertEquals(url("/untitled.html"), b.list.getItem(1));
		b.list.select(0);
		// Selecting item 0 and firing the list's action renders Page A in f's viewport.
		act(b, b.list);
		assertEquals(f, frame("Page A"));
	}

	@Test
	public void findMarksTheMatch() throws Exception {
		Main main = new Main(false);
		final BrowserFrame f = open(main, "/a.html", "Page A");
		assertEquals(0, pixels(f, Color.yellow));
		// The Find menu action runs on its own thread so the test thread can go on and fill in the
		// dialog even if showing it blocks.
		new Thread() {
			public void run() {
				act(f, menu(f, "Find..."));
			}
		}.start();
		SearchDialog d = (SearchDialog)window(SearchDialog.class, "Find");
		((TextField)find(d, TextField.class, null)).setText("NEEDLE");
		act(d, find(d, Button.class, "Find Next"));
		assertTrue(pixels(f, Color.yellow) > 0);
		act(d, find(d, Button.class, "Cancel"));
	}

	@Test
	public void viewSourceShowsTheText() throws Exception {
		Main main = new Main(false);
		BrowserFrame f = open(main, "/a.html", "Page A");
		act(f, menu(f, "Page Source"));
		SourceFrame s = (SourceFrame)window(SourceFrame.class, url("/a.html"));
		waitText((TextArea)find(s, TextArea.class, null), "<title>Page A</title>");
	}

	@Test
	public void pilotListNamesLocationAndPilot() throws Exception {
		Main main = new Main(false);
		BrowserFrame f = open(main, "/a.html", "Page A");
		act(f, menu(f, "Pilot List"));
		ListDialog d = (ListDialog)window(ListDialog.class, "Pilot List");
		// Matches ListDialog's "location - pilot class" text.
		assertTrue(d.text.getText(), d.text.getText().indexOf(url("/a.html") + " - " + ThePilot.class.getName()) >= 0);
	}

	static BufferedImage page(PrintComponent pc) {
		// Filling the image first gives every snapshot the same background before the printer
		// draws on it.
		BufferedImage img = new BufferedImage(570, 750, BufferedImage.TYPE_INT_RGB);
		img.getGraphics().fillRect(0, 0, 570, 750);
		pc.paint(img.getGraphics());
		return img;
	}

	static boolean differ(BufferedImage a, BufferedImage b) {
		for (int y = 0; y < 750; y++)
			for (int x = 0; x < 570; x++)
				if (a.getRGB(x, y) != b.getRGB(x, y)) return true;
		return false;
	}

	@Test
	public void printPreviewShowsPageAfterPage() throws Exception {
		Main main = new Main(false);
		BrowserFrame f = open(main, "/long.txt", url("/long.txt"));
		// The preview is built directly from the frame, the base and the viewport id rather than
		// through a menu.
		PrintPreview pv = new PrintPreview(f, main.base, id(main, f));
		PrintComponent pc = (PrintComponent)find(pv, PrintComponent.class, null);
		BufferedImage first = page(pc);
		act(pv, find(pv, Button.class, "next page"));
		// Next followed by prev must give back the identical page; after nine more next pages,
		// prev must change the image again.
		assertTrue(differ(first, page(pc)));
		act(pv, find(pv, Button.class, "prev page"));
		assertFalse(differ(first, page(pc)));
		for (int i = 0; i < 9; i++) act(pv, find(pv, Button.class, "next page"));
		BufferedImage last = page(pc);
		act(pv, find(pv, Button.class, "prev page"));
		assertTrue(differ(last, page(pc)));
		act(pv, find(pv, Button.class, "done"));
	}

	@Test
	public void newWindowOpensAnEmptyFrame() throws Exception {
		Main main = new Main(false);
		BrowserFrame f = open(main, "/a.html", "Page A");
		act(f, menu(f, "New Window"));
		assertEquals(2, main.frames.size());
		// The second viewport's frame is the one the New Window item opened.
		Object other = main.frames.get(main.base.getViewports()[1].getId());
		assertTrue(((Frame)other).isShowing());
	}

	@Test
	public void viewDomOpensTheTree() throws Exception {
		Main main = new Main(false);
		BrowserFrame f = open(main, "/a.html", "Page A");
		act(f, menu(f, "View DOM"));
		// The DOM view opens in a viewport named "dom:" plus the source viewport's id.
		BrowserFrame dom = frame("dom:" + id(main, f));
		assertTrue(dom.getTitle().indexOf(" - dom - ") >= 0);
		// Reads the private lines field of the DOM view's pilot by reflection to get the tree
		// text.
		Field lines = Pilot.class.getDeclaredField("lines");
		lines.setAccessible(true);
		String tree = String.join("\n", (String[])lines.get(pilot(main, dom)));
		assertTrue(tree, tree.indexOf("<a href=\"b.html\">") >= 0);
	}

	@Test
	public void tooltipShowsAltText() throws Exception {
		Main main = new Main(false);
		BrowserFrame f = open(main, "/a.html", "Page A");
		DDocument doc = (DDocument)((ThePilot)pilot(main, f)).getDocument();
		MouseEvent e = (MouseEvent)((DocumentEvent)doc).createEvent("MouseEvents");
		// The event carries screen position (100, 120) and client position (10, 20); the tooltip
		// is expected at x 105, five pixels right of the screen x.
		e.initMouseEvent("mouseover", true, true, null, 0, 100, 120, 10, 20, false, false, false, false, (short)0, null);
		((EventTarget)doc.getElementsByTagName("img").item(0)).dispatchEvent(e);
		// The tooltip is taken as the frame's first owned window.
		Tooltip t = (Tooltip)f.getOwnedWindows()[0];
		for (int n = 0; n < 50 && !t.isShowing(); n++) Thread.sleep(100);
		assertTrue(t.isShowing());
		assertEquals("Logo", ((MultiLabel)t.getComponent(0)).lines.elementAt(0));
		assertEquals(105, t.getLocation().x);
		((EventTarget)doc.getElementsByTagName("span").item(0)).dispatchEvent(e);
		assertEquals("Tip", ((MultiLabel)t.getComponent(0)).lines.elementAt(0));
	}

	@Test
	public void hintForContentNoPilotShows() throws Exception {
		Main main = new Main(false);
		BrowserFrame f = open(main, "/a.html", "Page A");
		// No pilot handles the PNG, so a hint dialog appears naming the content type.
		enter(f, url("/img.png"));
		Dialog d = (Dialog)window(Dialog.class, "Hint - ");
		assertTrue(((Label)find(d, Label.class, null)).getText().indexOf("image/png") >= 0);
	}

	@Test
	public void visitedLinksAreMarked() throws Exception {
		Main main = new Main(false);
		BrowserFrame f = open(main, "/a.html", "Page A");
		// Visited-link purple is absent on the first load; after visiting b.html and going back,
		// the test waits for it to appear.
		assertEquals(0, pixels(f, new Color(128, 0, 128)));
		enter(f, url("/b.html"));
		frame("Page B");
		press(f, "<<");
		frame("Page A");
		for (int n = 0; n < 50 && pixels(f, new Color(128, 0, 128)) == 0; n++) Thread.sleep(100);
		assertTrue(pixels(f, new Color(128, 0, 128)) > 0);
	}

	@Test
	public void parseTreeWritten() throws Exception {
		File out = File.createTempFile("tree", ".txt");
		out.deleteOnExit();
		// The property names the file the parse tree is written to; the loop re-reads the file
		// until the closing </HTML> shows up.
		System.setProperty("ice.browser.parseTreeOutput", out.getPath());
		open(new Main(false), "/a.html", "Page A");
		String tree = "";
		for (int n = 0; n < 50 && tree.indexOf("</HTML>") < 0; n++) {
			Thread.sleep(100);
			tree = new String(Files.readAllBytes(out.toPath()));
		}
		assertTrue(tree, tree.indexOf("Document source is " + url("/a.html")) >= 0);
		// Tags and attribute values come out upper-case.
		assertTrue(tree, tree.indexOf("<A HREF=\"B.HTML\">") >= 0);
		assertTrue(tree, tree.indexOf("<A>") >= 0);
	}

	@Test
	public void authDialogFillsTheAuthentication() throws Exception {
		// Runs the same Runnable that Main's -http flag loads.
		new http().run();
		new Main(false).open(url("/secret.html"));
		AuthDialog d = (AuthDialog)window(AuthDialog.class, "Authentication");
		d.user.setText("u");
		d.password.setText("p");
		act(d, d.ok);
		// A frame titled Page B confirms that the credentials got through.
		frame("Page B");

		Authentication auth = new Authentication(new URL(url("/")));
		// This dialog is never shown: pressing Cancel alone must mark the authentication as given
		// up.
		AuthDialog cancelled = new AuthDialog(null, auth);
		act(cancelled, cancelled.cancel);
		assertTrue(auth.giveUp());
	}

	@Test
	public void closeDisposesTheFrame() throws Exception {
		Main main = new Main(false);
		BrowserFrame f = open(main, "/a.html", "Page A");
		// A second frame stays open because Main exits the program when its last frame closes.
		open(main, "/b.html", "Page B");
		String id = id(main, f);
		act(f, menu(f, "Close"));
		assertFalse(f.isDisplayable());
		assertEquals(1, main.frames.size());
		// Closing the frame also drops its viewport from the base.
		assertEquals(null, main.base.findViewportByName(id));
	}

	@Test
	public void swingLocationBarTargetsViewportByName() throws Exception {
		Main main = new Main(true);
		main.open(url("/a.html"));
		// The only frame open at this point.
		BrowserFrame_swing f = (BrowserFrame_swing)main.frames.elements().nextElement();
		for (int n = 0; n < 100 && f.getTitle().indexOf("Page A") < 0; n++) Thread.sleep(100);
		JTextField loc = (JTextField)find(f.getContentPane(), JTextField.class, null);
		// Without a leading bar, "name|location" targets the viewport of that name, which
		// findViewportByName finds afterwards.
		loc.setText("other|" + url("/b.html"));
		act(f, loc);
		JInternalFrame other = (JInternalFrame)main.frames.get(main.base.findViewportByName("other").getId());
		for (int n = 0; n < 100 && other.getTitle().indexOf("Page B") < 0; n++) Thread.sleep(100);
		assertEquals("Storm - other - Page B", other.getTitle());
		// Confirms the internal frame sits in a desktop pane.
		assertNotNull(f.getDesktopPane());
	}
}
