// Stand-in for the browser engine: the outside code is not available, this plain version takes its place.
package ice.storm;

import ice.pilots.html4.DDocument;
import ice.pilots.html4.ThePilot;

import java.awt.BorderLayout;
import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Vector;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The engine: keeps the viewports, loads locations into them on threads of their own and tells
 * the listeners what happens through property change events.
 */
public class StormBase
{
	private StormCallback callback;
	private Vector viewports = new Vector();
	/** Entries are { PropertyChangeListener, viewport id or null }. */
	private Vector listeners = new Vector();
	private HistoryManager history = new HistoryManager();
	private int count;

	public void setCallback(StormCallback cb)
	{
		callback = cb;
	}

	/**
	 * Adds a listener for the events of one viewport, or of every viewport when viewportId is null.
	 */
	public void addPropertyChangeListener(PropertyChangeListener l, String viewportId)
	{
		listeners.addElement(new Object[] { l, viewportId });
	}

	/**
	 * Loads a location into the viewport named target (by name or id); a new viewport is opened
	 * when there is none, or when target is null or "_blank".
	 */
	public void renderContent(String location, String referrer, String target)
	{
		Viewport vp = target(target);
		if (referrer == null) referrer = history.getCurrentLocation(vp.getId());
		load(vp, resolve(location, referrer), true, 0);
	}

	public void reload(String id)
	{
		Viewport vp = findViewportByName(id);
		if (vp == null) return;
		String location = history.getCurrentLocation(vp.getId());
		if (location != null) load(vp, location, false, 0);
	}

	public void goBack(String id)
	{
		move(id, -1);
	}

	public void goForward(String id)
	{
		move(id, 1);
	}

	private void move(String id, int step)
	{
		Viewport vp = findViewportByName(id);
		if (vp == null) return;
		String location = history.at(vp.getId(), step);
		if (location != null) load(vp, location, false, step);
	}

	public boolean canGoBack(String id)
	{
		Viewport vp = findViewportByName(id);
		return vp != null && history.at(vp.getId(), -1) != null;
	}

	public boolean canGoForward(String id)
	{
		Viewport vp = findViewportByName(id);
		return vp != null && history.at(vp.getId(), 1) != null;
	}

	/**
	 * Stops the viewport's running load: it sends no more events, and "stopped" is sent.
	 */
	public void stopLoading(String id)
	{
		Viewport vp = findViewportByName(id);
		if (vp != null && vp.loader != null) {
			stop(vp);
			fire(vp, "contentLoading", null, "stopped");
		}
	}

	public Viewport findViewportByName(String nameOrId)
	{
		if (nameOrId == null) return null;
		Viewport[] all = getViewports();
		for (int i = 0; i < all.length; i++) {
			if (nameOrId.equals(all[i].getId()) || nameOrId.equals(all[i].getName())) return all[i];
		}
		return null;
	}

	public HistoryManager getHistoryManager()
	{
		return history;
	}

	/**
	 * Shows an empty pilot of the content type in the target viewport (opened when needed).
	 */
	public void clearContent(String contentType, String target)
	{
		Viewport vp = target(target);
		stop(vp);
		Pilot p = "text/html".equalsIgnoreCase(contentType) ? new ThePilot() : new Pilot();
		p.setContent("", null);
		fire(vp, "pilotLoading", null, "begin");
		setPilot(vp, p);
		fire(vp, "pilotLoading", null, "end");
	}

	/**
	 * Stops and removes a viewport, and gives its container back to the callback.
	 */
	public void closeViewport(String id)
	{
		Viewport vp = findViewportByName(id);
		if (vp == null) return;
		stop(vp);
		viewports.removeElement(vp);
		history.remove(vp.getId());
		synchronized (listeners) {
			for (int i = listeners.size() - 1; i >= 0; i--) {
				if (vp.getId().equals(((Object[])listeners.elementAt(i))[1])) listeners.removeElementAt(i);
			}
		}
		if (callback != null) callback.disposeTopLevelContainer(vp);
	}

	public Viewport[] getViewports()
	{
		synchronized (viewports) {
			Viewport[] all = new Viewport[viewports.size()];
			viewports.copyInto(all);
			return all;
		}
	}

	/**
	 * Sends an event of a viewport to its listeners and to those of every viewport.
	 */
	void fire(Viewport vp, String name, Object oldValue, Object newValue)
	{
		Object[] all = listeners.toArray();
		PropertyChangeEvent e = new PropertyChangeEvent(vp, name, oldValue, newValue);
		for (int i = 0; i < all.length; i++) {
			Object[] entry = (Object[])all[i];
			String id = (String)entry[1];
			if (id == null || id.equals(vp.getId()) || id.equals(vp.getName())) {
				try {
					((PropertyChangeListener)entry[0]).propertyChange(e);
				} catch (RuntimeException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Fires for a loader, unless it was stopped; false when it was.
	 */
	private boolean fire(ContentLoader cl, Viewport vp, String name, Object oldValue, Object newValue)
	{
		if (cl.stopped) return false;
		fire(vp, name, oldValue, newValue);
		return !cl.stopped;
	}

	private Viewport target(String target)
	{
		Viewport vp = null;
		if (target != null && !target.equals("_blank")) vp = findViewportByName(target);
		if (vp != null) return vp;
		String id;
		synchronized (this) {
			id = "vp" + (++count);
		}
		vp = new Viewport(id, target == null || target.equals("_blank") ? id : target);
		viewports.addElement(vp);
		if (callback != null) vp.container = callback.createTopLevelContainer(vp);
		return vp;
	}

	private void stop(Viewport vp)
	{
		ContentLoader cl = vp.loader;
		if (cl != null) cl.stopped = true;
		vp.loader = null;
	}

	private static String resolve(String location, String base)
	{
		if (location.startsWith("dom:")) return location;
		try {
			return new URL(location).toString();
		} catch (MalformedURLException e) {
		}
		if (base != null) {
			try {
				return new URL(new URL(base), location).toString();
			} catch (MalformedURLException e) {
			}
		}
		return location;
	}

	private void load(final Viewport vp, String location, final boolean push, final int step)
	{
		stop(vp);
		final ContentLoader cl = new ContentLoader(location);
		vp.loader = cl;
		new Thread("Content loader " + vp.getId()) {
			public void run()
			{
				try {
					load(vp, cl, push, step);
				} finally {
					if (vp.loader == cl) vp.loader = null;
				}
			}
		}.start();
	}

	/**
	 * The work of one load, on the loader's thread. The history takes the location (push) or
	 * moves by step only once the page is going to be shown.
	 */
	private void load(Viewport vp, ContentLoader cl, boolean push, int step)
	{
		String location = cl.location;
		if (!fire(cl, vp, "contentLoading", cl, "request")) return;
		try {
			String text = null;
			String type = "text/plain";
			String full = null;
			URLConnection c = null;
			if (location.startsWith("dom:")) {
				text = domTree(location.substring(4));
			} else {
				c = new URL(location).openConnection();
				c.getInputStream();
				full = c.getContentType();
				if (full == null || full.startsWith("content/unknown")) {
					full = URLConnection.guessContentTypeFromName(new URL(location).getPath());
				}
				if (full == null) full = "content/unknown";
				type = full.toLowerCase();
				if (type.indexOf(';') >= 0) type = type.substring(0, type.indexOf(';'));
				type = type.trim();
				if (!type.startsWith("text/")) {
					try {
						c.getInputStream().close();
					} catch (IOException e) {
					}
					if (!fire(cl, vp, "hint", null, new Hint("No pilot for " + type + ": " + location))) return;
					fire(cl, vp, "contentLoading", null, "end");
					return;
				}
			}
			if (cl.stopped) return;
			if (push) history.push(vp.getId(), location);
			else history.move(vp.getId(), step);
			if (!fire(cl, vp, "contentLoading", null, "begin")) return;
			if (c == null) {
				String n = String.valueOf(text.length());
				if (!fire(cl, vp, "contentLoadingProgress", null, location + " " + n + " " + n)) return;
			} else {
				text = read(c, cl, vp, charset(full));
				if (text == null) return;
			}
			if (!fire(cl, vp, "location", null, location)) return;
			if (!fire(cl, vp, "pilotLoading", null, "begin")) return;
			Pilot p = type.equals("text/html") ? new ThePilot() : new Pilot();
			p.setContent(text, location);
			if (cl.stopped) return;
			setPilot(vp, p);
			if (!fire(cl, vp, "pilotLoading", null, "end")) return;
			String title = null;
			if (p instanceof ThePilot) title = ((DDocument)((ThePilot)p).getDocument()).getTitle();
			if (title == null || title.length() == 0) title = location;
			if (!fire(cl, vp, "title", null, title)) return;
			fire(cl, vp, "contentLoading", null, "end");
		} catch (Exception e) {
			cl.exception = e;
			fire(cl, vp, "contentLoading", cl, "error");
		}
	}

	/**
	 * Reads the body, sending progress events; null when the load was stopped.
	 */
	private String read(URLConnection c, ContentLoader cl, Viewport vp, String charset) throws IOException
	{
		int length = c.getContentLength();
		InputStream in = c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[4096];
			int next = 16384;
			int n;
			while ((n = in.read(buf)) >= 0) {
				if (cl.stopped) return null;
				out.write(buf, 0, n);
				if (out.size() >= next) {
					next = out.size() + 16384;
					if (!fire(cl, vp, "contentLoadingProgress", null, cl.location + " " + out.size() + " " + length)) return null;
				}
			}
		} finally {
			in.close();
		}
		if (!fire(cl, vp, "contentLoadingProgress", null, cl.location + " " + out.size() + " " + length)) return null;
		return new String(out.toByteArray(), charset);
	}

	private static String charset(String type)
	{
		int i = type.toLowerCase().indexOf("charset=");
		if (i >= 0) {
			String cs = type.substring(i + 8).trim();
			if (cs.indexOf(';') >= 0) cs = cs.substring(0, cs.indexOf(';')).trim();
			if (cs.startsWith("\"") && cs.endsWith("\"") && cs.length() > 1) cs = cs.substring(1, cs.length() - 1);
			try {
				if (Charset.isSupported(cs)) return cs;
			} catch (IllegalArgumentException e) {
			}
		}
		return "ISO-8859-1";
	}

	private void setPilot(Viewport vp, Pilot p)
	{
		p.attach(this, vp);
		Container c = vp.container;
		if (c != null) {
			if (vp.pilot != null) c.remove(vp.pilot.getView());
			c.setLayout(new BorderLayout());
			c.add(p.getView(), BorderLayout.CENTER);
			c.validate();
			c.repaint();
		}
		vp.pilot = p;
	}

	/**
	 * The DOM tree of a viewport's HTML document as indented text.
	 */
	private String domTree(String name) throws IOException
	{
		Viewport vp = findViewportByName(name);
		if (vp == null || !(vp.getPilot() instanceof ThePilot)) {
			throw new IOException("No HTML document in viewport " + name);
		}
		StringBuffer b = new StringBuffer();
		tree(((ThePilot)vp.getPilot()).getDocument().getDocumentElement(), "", b);
		return b.toString();
	}

	private static void tree(Node n, String indent, StringBuffer b)
	{
		if (n == null) return;
		if (n.getNodeType() == Node.ELEMENT_NODE) {
			b.append(indent).append('<').append(n.getNodeName());
			NamedNodeMap at = n.getAttributes();
			for (int i = 0; i < at.getLength(); i++) {
				b.append(' ').append(at.item(i).getNodeName()).append("=\"").append(at.item(i).getNodeValue()).append('"');
			}
			b.append(">\n");
			for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) tree(c, indent + "  ", b);
		} else if (n.getNodeType() == Node.TEXT_NODE) {
			String t = n.getNodeValue().trim().replace('\n', ' ');
			if (t.length() > 0) b.append(indent).append(t).append('\n');
		}
	}
}
