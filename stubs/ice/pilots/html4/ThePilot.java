// Stand-in for the browser engine (its HTML pilot): the outside code is not available, this plain version takes its place.
package ice.pilots.html4;

import ice.storm.Pilot;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.events.DocumentEvent;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * The HTML pilot: parses a page into a DDocument and shows its text flowing with word wrap.
 * Pointer moves send DOM mouseover/mouseout events; a click on a link follows it.
 */
public class ThePilot extends Pilot
{
	private static final Color LINK = Color.blue;
	private static final Color VISITED = new Color(128, 0, 128);
	private static final Color HIGHLIGHT = Color.yellow;
	private static final String BLOCKS = " html body div p h1 h2 h3 h4 h5 h6 ul ol dl li dt dd pre blockquote"
		+ " table tr form center address hr caption fieldset ";
	private static final String GAPS = " p h1 h2 h3 h4 h5 h6 ul ol dl pre blockquote table ";

	private DDocument doc;
	private Search search = new Search(this);

	/** The current layout: boxes, their searchable text and size, for laidWidth. */
	private Layout laid;
	private int laidWidth = -1;
	private int hlStart = -1;
	private int hlEnd = -1;

	private DElement hover;
	private DAnchorElement hoverLink;

	public ThePilot()
	{
		setContent("", null);
	}

	/**
	 * The page's document, a DDocument.
	 */
	public Document getDocument()
	{
		return doc;
	}

	public Search getSearch()
	{
		return search;
	}

	/**
	 * Adds a DOM event listener to the document.
	 */
	public void addPersistentDOMEventListener(String type, EventListener l, boolean useCapture)
	{
		((EventTarget)doc).addEventListener(type, l, useCapture);
	}

	protected void setContent(String content, String location)
	{
		DDocument d = new DDocument(location);
		d.pilot = this;
		Builder b = new Builder(d);
		try {
			new ParserDelegator().parse(new StringReader(content), b, true);
		} catch (IOException e) {
		}
		b.root();
		synchronized (this) {
			doc = d;
			laidWidth = -1;
			hlStart = hlEnd = -1;
			hover = null;
			hoverLink = null;
		}
		zoomChanged();
	}

	protected Canvas createCanvas()
	{
		return new HtmlView();
	}

	protected void zoomChanged()
	{
		synchronized (this) {
			laidWidth = -1;
		}
		super.zoomChanged();
	}

	protected Font viewFont()
	{
		return new Font("Serif", Font.PLAIN, baseSize());
	}

	/**
	 * The laid-out text lines at the given width, for printing.
	 */
	protected Vector layoutLines(int width)
	{
		Layout l = layout(width, 0);
		Vector lines = new Vector();
		StringBuffer line = null;
		int no = -1;
		for (int i = 0; i < l.boxes.size(); i++) {
			Box b = (Box)l.boxes.elementAt(i);
			if (b.line != no) {
				if (line != null) lines.addElement(line.toString());
				line = new StringBuffer();
				no = b.line;
			} else if (b.spaceBefore) {
				line.append(' ');
			}
			if (b.text != null) line.append(b.text);
			else if (b.element.getNodeName().equals("img")) line.append('[').append(b.label).append(']');
		}
		if (line != null) lines.addElement(line.toString());
		return lines;
	}

	void repaintView()
	{
		if (canvas != null) canvas.repaint();
	}

	private int baseSize()
	{
		return Math.max(1, Math.round(14 * getZoom() / 256f));
	}

	/**
	 * Lays out for the view's current width when not done yet.
	 */
	private synchronized Layout laidOut()
	{
		int w = 600;
		if (scroll != null && scroll.getWidth() > 0) w = scroll.getWidth() - scroll.getVScrollbarWidth() - 6;
		if (w < 50) w = 50;
		if (laid == null || w != laidWidth) {
			laid = layout(w, MARGIN);
			laidWidth = w;
		}
		return laid;
	}

	private Layout layout(int width, int margin)
	{
		Layout l = new Layout();
		l.base = baseSize();
		l.left = l.x = margin;
		l.y = margin;
		l.right = Math.max(margin + 20, width - margin);
		flow(l, doc.getDocumentElement(), viewFont(), null);
		l.newLine(false);
		l.height = l.y + margin;
		l.width = Math.max(width, l.width + margin);
		return l;
	}

	/**
	 * Lays out a node and what it holds.
	 */
	private void flow(Layout l, Node n, Font f, DAnchorElement link)
	{
		if (n instanceof DTextNode) {
			words(l, ((DTextNode)n).getData(), f, (DElement)n.getParentNode(), link);
			return;
		}
		if (!(n instanceof DElement)) return;
		DElement e = (DElement)n;
		String name = e.getNodeName();
		// Style and script contents are skipped and read nowhere else here, so no style sheet is
		// applied and no script runs, which a full HTML renderer would do.
		if (name.equals("head") || name.equals("script") || name.equals("style") || name.equals("title")) return;
		String key = " " + name + " ";
		boolean block = BLOCKS.indexOf(key) >= 0;
		boolean gap = GAPS.indexOf(key) >= 0;
		// Blocks only get line breaks and gaps in this stub, with no box model; table and tr are
		// plain blocks and td is not, so a row's cells flow as words on one line instead of
		// forming a grid as an HTML renderer lays them out.
		if (block) l.newLine(gap);
		if (name.equals("a") && e.hasAttribute("href")) {
			link = (DAnchorElement)e;
		}
		if (name.equals("br")) {
			if (l.line.size() == 0) l.y += metrics(f).getHeight();
			l.newLine(false);
			return;
		}
		if (name.equals("img")) {
			// Images are never fetched in this stub: each one becomes a grey box about one line
			// high that holds its alt text, or "image" when alt is empty, in place of the picture.
			image(l, e, f, link);
			return;
		}
		// The font f is passed down unchanged, so headings, bold, italic and every other element
		// share one plain serif font at baseSize, where an HTML renderer varies size and style by
		// element.
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			flow(l, c, f, link);
		}
		if (block) l.newLine(gap);
	}

	private void words(Layout l, String text, Font f, DElement e, DAnchorElement link)
	{
		int i = 0;
		int len = text.length();
		while (i < len) {
			if (Character.isWhitespace(text.charAt(i))) {
				l.space = true;
				i++;
				continue;
			}
			int j = i;
			while (j < len && !Character.isWhitespace(text.charAt(j))) j++;
			l.place(new Box(e, link, f, text.substring(i, j)));
			i = j;
		}
	}

	private void image(Layout l, DElement e, Font f, DAnchorElement link)
	{
		Box b = new Box(e, link, f);
		b.label = e.getAttribute("alt");
		if (b.label == null || b.label.length() == 0) b.label = "image";
		FontMetrics fm = metrics(f);
		b.w = Math.min(l.right - l.left, fm.stringWidth(b.label) + 10);
		b.h = b.asc = fm.getHeight() + 6;
		l.place(b);
	}

	/**
	 * Finds s from the given place of the laid-out text (from the top when not found after it),
	 * highlights it and scrolls to it. Gives the match's place or -1.
	 */
	int find(String s, boolean matchCase, int from)
	{
		int i = -1;
		Box at = null;
		synchronized (this) {
			Layout l = laidOut();
			if (s != null && s.length() > 0) {
				String text = matchCase ? l.text.toString() : l.text.toString().toLowerCase();
				String what = matchCase ? s : s.toLowerCase();
				i = text.indexOf(what, from);
				if (i < 0) i = text.indexOf(what);
			}
			hlStart = i;
			hlEnd = i < 0 ? -1 : i + s.length();
			for (int k = 0; i >= 0 && at == null && k < l.boxes.size(); k++) {
				Box b = (Box)l.boxes.elementAt(k);
				if (b.text != null && b.start + b.text.length() > i) at = b;
			}
		}
		if (at != null && scroll != null) {
			int x = at.x + at.w < scroll.getViewportSize().width ? 0 : at.x - MARGIN;
			scroll.setScrollPosition(x, Math.max(0, at.y - 2 * at.h));
		}
		repaintView();
		return i;
	}

	private Box boxAt(int x, int y)
	{
		Layout l = laidOut();
		for (int i = 0; i < l.boxes.size(); i++) {
			Box b = (Box)l.boxes.elementAt(i);
			if (x >= b.hitX && x < b.x + b.w && y >= b.y && y < b.y + b.h) return b;
		}
		return null;
	}

	/**
	 * The pointer is at x, y of the view (sx, sy on the screen): sends mouseout/mouseover when the
	 * element under it changed, and statusLine when the link under it changed.
	 */
	private void pointer(int x, int y, int sx, int sy, boolean inside)
	{
		Box b = inside ? boxAt(x, y) : null;
		DElement e = b == null ? null : b.element;
		DAnchorElement a = b == null ? null : b.link;
		if (e != hover) {
			DElement old = hover;
			hover = e;
			if (old != null) dispatch("mouseout", old, x, y, sx, sy, e);
			if (e != null) dispatch("mouseover", e, x, y, sx, sy, old);
		}
		if (a != hoverLink) {
			hoverLink = a;
			canvas.setCursor(Cursor.getPredefinedCursor(a == null ? Cursor.DEFAULT_CURSOR : Cursor.HAND_CURSOR));
			fire("statusLine", a == null ? "" : a.getHref());
		}
	}

	private void dispatch(String type, DElement target, int x, int y, int sx, int sy, DElement related)
	{
		org.w3c.dom.events.MouseEvent e = (org.w3c.dom.events.MouseEvent)((DocumentEvent)doc).createEvent("MouseEvents");
		e.initMouseEvent(type, true, true, null, 0, sx, sy, x, y, false, false, false, false, (short)0, related);
		((EventTarget)target).dispatchEvent(e);
	}

	private void paintView(Graphics g)
	{
		Layout l = laidOut();
		int hs, he;
		synchronized (this) {
			hs = hlStart;
			he = hlEnd;
		}
		Rectangle clip = g.getClipBounds();
		Box prev = null;
		for (int i = 0; i < l.boxes.size(); i++) {
			Box b = (Box)l.boxes.elementAt(i);
			boolean joined = prev != null && prev.line == b.line && b.spaceBefore;
			prev = b;
			if (clip != null && (b.y > clip.y + clip.height || b.y + b.h < clip.y)) continue;
			g.setFont(b.font);
			FontMetrics fm = g.getFontMetrics(b.font);
			Color c = b.link == null ? Color.black : b.link.isVisited() ? VISITED : LINK;
			if (b.text != null) {
				int len = b.text.length();
				if (hs >= 0 && b.start < he && b.start + len > hs) {
					int x1 = joined && hs < b.start ? b.hitX : b.x + fm.stringWidth(b.text.substring(0, Math.max(0, hs - b.start)));
					int x2 = b.x + fm.stringWidth(b.text.substring(0, Math.min(len, he - b.start)));
					g.setColor(HIGHLIGHT);
					g.fillRect(x1, b.y, x2 - x1, b.h);
				}
				g.setColor(c);
				g.drawString(b.text, b.x, b.y + b.asc);
				if (b.link != null) {
					int x1 = joined && ((Box)l.boxes.elementAt(i - 1)).link == b.link ? b.hitX : b.x;
					g.drawLine(x1, b.y + b.asc + 1, b.x + b.w - 1, b.y + b.asc + 1);
				}
			} else {
				g.setColor(new Color(235, 235, 235));
				g.fillRect(b.x, b.y, b.w, b.h);
				g.setColor(b.link == null ? Color.gray : c);
				g.drawRect(b.x, b.y, b.w - 1, b.h - 1);
				Graphics inner = g.create(b.x + 1, b.y + 1, b.w - 2, b.h - 2);
				inner.setColor(Color.darkGray);
				inner.drawString(b.label, 4, (b.h - fm.getHeight()) / 2 + fm.getAscent() - 1);
				inner.dispose();
			}
		}
	}

	/**
	 * A laid-out piece: a word (text) or an image (label = alt).
	 */
	private static class Box
	{
		int x, y, w, h, asc, hitX, line, start;
		String text;
		String label;
		Font font;
		DElement element;
		DAnchorElement link;
		boolean spaceBefore;

		Box(DElement element, DAnchorElement link, Font font)
		{
			this.element = element;
			this.link = link;
			this.font = font;
		}

		Box(DElement element, DAnchorElement link, Font font, String text)
		{
			this(element, link, font);
			this.text = text;
			FontMetrics fm = metrics(font);
			w = fm.stringWidth(text);
			h = fm.getHeight();
			asc = fm.getAscent();
		}
	}

	/**
	 * The state of one layout and its result.
	 */
	private static class Layout
	{
		Vector boxes = new Vector();
		Vector line = new Vector();
		StringBuffer text = new StringBuffer();
		int base, left, right, x, y, width, height, lineNo;
		boolean space, gapped;

		void place(Box b)
		{
			int sw = space && line.size() > 0 ? metrics(b.font).charWidth(' ') : 0;
			if (line.size() > 0 && x + sw + b.w > right) {
				newLine(false);
				sw = 0;
			}
			b.hitX = x;
			b.x = x + sw;
			b.spaceBefore = space;
			b.line = lineNo;
			space = false;
			x = b.x + b.w;
			width = Math.max(width, x);
			line.addElement(b);
			boxes.addElement(b);
			if (b.text != null) {
				if (b.spaceBefore && text.length() > 0) text.append(' ');
				b.start = text.length();
				text.append(b.text);
			}
		}

		/**
		 * Ends the current line (when it has something), with a gap below when asked.
		 */
		void newLine(boolean gap)
		{
			if (line.size() > 0) {
				int a = 0, d = 0;
				for (int i = 0; i < line.size(); i++) {
					Box b = (Box)line.elementAt(i);
					a = Math.max(a, b.asc);
					d = Math.max(d, b.h - b.asc);
				}
				for (int i = 0; i < line.size(); i++) {
					Box b = (Box)line.elementAt(i);
					b.y = y + a - b.asc;
				}
				y += a + d;
				line.removeAllElements();
				lineNo++;
				gapped = false;
			}
			if (gap && !gapped && boxes.size() > 0) {
				y += base / 2;
				gapped = true;
			}
			x = left;
			space = true;
		}
	}

	/**
	 * The view: paints the layout, follows the pointer and clicks.
	 */
	private class HtmlView extends Canvas
	{
		HtmlView()
		{
			MouseAdapter m = new MouseAdapter() {
				public void mouseMoved(MouseEvent e)
				{
					pointer(e.getX(), e.getY(), e.getXOnScreen(), e.getYOnScreen(), true);
				}

				public void mouseDragged(MouseEvent e)
				{
					mouseMoved(e);
				}

				public void mouseExited(MouseEvent e)
				{
					pointer(e.getX(), e.getY(), e.getXOnScreen(), e.getYOnScreen(), false);
				}

				public void mouseClicked(MouseEvent e)
				{
					Box b = boxAt(e.getX(), e.getY());
					if (b != null && b.link != null && b.link.getHref() != null) {
						openLink(b.link.getHref(), doc.getURL(), b.link.getAttribute("target"));
					}
				}
			};
			addMouseListener(m);
			addMouseMotionListener(m);
		}

		public Dimension getPreferredSize()
		{
			Layout l = laidOut();
			return new Dimension(l.width, l.height);
		}

		public void paint(Graphics g)
		{
			paintView(g);
		}
	}

	/**
	 * Builds the DDocument from the parser's calls.
	 */
	private static class Builder extends HTMLEditorKit.ParserCallback
	{
		private DDocument doc;
		private Vector open = new Vector();

		Builder(DDocument doc)
		{
			this.doc = doc;
		}

		/**
		 * The html element, made (with head and body) when the page gave none.
		 */
		DElement root()
		{
			DElement r = (DElement)doc.getDocumentElement();
			if (r == null) {
				r = new DElement(doc, "html");
				doc.appendChild(r);
				r.appendChild(new DElement(doc, "head"));
				r.appendChild(new DElement(doc, "body"));
			}
			return r;
		}

		private Node parent()
		{
			if (open.size() == 0) {
				DElement r = root();
				Node last = r.getLastChild();
				return last != null && last.getNodeName().equals("body") ? last : r;
			}
			return (Node)open.lastElement();
		}

		public void handleStartTag(HTML.Tag tag, MutableAttributeSet attrs, int pos)
		{
			String name = tag.toString().toLowerCase();
			DElement e;
			if (name.equals("html")) {
				if (doc.getDocumentElement() == null) doc.appendChild(new DElement(doc, "html"));
				e = (DElement)doc.getDocumentElement();
			} else {
				e = name.equals("a") ? new DAnchorElement(doc, name) : new DElement(doc, name);
				parent().appendChild(e);
			}
			for (Enumeration en = attrs.getAttributeNames(); en.hasMoreElements();) {
				Object k = en.nextElement();
				if (k == HTML.Attribute.ENDTAG || IMPLIED.equals(k)) continue;
				if (!(k instanceof HTML.Attribute || k instanceof String)) continue;
				try {
					e.setAttribute(k.toString().toLowerCase(), String.valueOf(attrs.getAttribute(k)));
				} catch (DOMException ex) {
				}
			}
			open.addElement(e);
		}

		public void handleEndTag(HTML.Tag tag, int pos)
		{
			String name = tag.toString().toLowerCase();
			for (int i = open.size() - 1; i >= 0; i--) {
				if (((Node)open.elementAt(i)).getNodeName().equals(name)) {
					open.setSize(i);
					return;
				}
			}
		}

		public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attrs, int pos)
		{
			if (attrs.isDefined(HTML.Attribute.ENDTAG)) {
				handleEndTag(tag, pos);
				return;
			}
			handleStartTag(tag, attrs, pos);
			if (!(tag instanceof HTML.UnknownTag)) open.removeElementAt(open.size() - 1);
		}

		public void handleText(char[] data, int pos)
		{
			Node p = parent();
			if (p.getNodeType() == Node.ELEMENT_NODE) p.appendChild(new DTextNode(doc, new String(data)));
		}
	}
}
