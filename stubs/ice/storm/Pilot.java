// Stand-in for the browser engine: the outside code is not available, this plain version takes its place.
package ice.storm;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.ScrollPane;
import java.awt.image.BufferedImage;
import java.util.Vector;

/**
 * The plain text pilot: shows its content as lines of a monospaced font in a scrollable view.
 * Pilots for other content types extend it and replace the protected parts.
 */
public class Pilot
{
	/** Space around the content, in pixels. */
	protected static final int MARGIN = 8;

	private static Graphics measure;

	private int zoom = 256;
	private String[] lines = new String[0];
	private StormBase base;
	private Viewport viewport;
	private Component view;
	/** The view: the canvas in this scroll pane, once made. */
	protected ScrollPane scroll;
	protected Canvas canvas;

	protected Pilot()
	{
	}

	/**
	 * The zoom, 256 being 100%.
	 */
	public int getZoom()
	{
		return zoom;
	}

	/**
	 * Sets the zoom (256 = 100%) and shows the content again at that size.
	 */
	public void setZoom(int zoom)
	{
		if (zoom < 16) zoom = 16;
		this.zoom = zoom;
		zoomChanged();
	}

	public StormPrinter createPrinter()
	{
		return new StormPrinter(this);
	}

	/**
	 * Takes the loaded text; location is where it came from.
	 */
	protected void setContent(String text, String location)
	{
		Vector v = new Vector();
		int start = 0;
		int len = text.length();
		for (int i = 0; i <= len; i++) {
			char c = i < len ? text.charAt(i) : '\n';
			if (c == '\n' || c == '\r') {
				if (i < len || start < len) v.addElement(text.substring(start, i).replace('\t', ' '));
				if (c == '\r' && i + 1 < len && text.charAt(i + 1) == '\n') i++;
				start = i + 1;
			}
		}
		String[] l = new String[v.size()];
		v.copyInto(l);
		lines = l;
		zoomChanged();
	}

	/**
	 * The component that shows this pilot, made once.
	 */
	Component getView()
	{
		if (view == null) view = createView();
		return view;
	}

	/**
	 * Makes the component showing the content: the canvas in a scroll pane.
	 */
	protected Component createView()
	{
		scroll = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
		canvas = createCanvas();
		canvas.setBackground(Color.white);
		scroll.add(canvas);
		return scroll;
	}

	/**
	 * Makes the canvas painting the content.
	 */
	protected Canvas createCanvas()
	{
		return new TextView();
	}

	/**
	 * Called when the zoom or the content changed: lays out and paints again.
	 */
	protected void zoomChanged()
	{
		if (canvas != null) {
			canvas.invalidate();
			scroll.validate();
			canvas.repaint();
		}
	}

	/**
	 * The font of the content at the current zoom.
	 */
	protected Font viewFont()
	{
		return new Font("Monospaced", Font.PLAIN, Math.max(1, Math.round(12 * zoom / 256f)));
	}

	/**
	 * The content as lines of text (Strings) fitting the given width, for printing.
	 */
	protected Vector layoutLines(int width)
	{
		Vector v = new Vector();
		for (int i = 0; i < lines.length; i++) v.addElement(lines[i]);
		return v;
	}

	/**
	 * Metrics of a font, also before anything is shown.
	 */
	protected static synchronized FontMetrics metrics(Font f)
	{
		if (measure == null) measure = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics();
		return measure.getFontMetrics(f);
	}

	/**
	 * Sends a property change event of this pilot's viewport to the listeners.
	 */
	protected void fire(String name, Object value)
	{
		if (base != null) base.fire(viewport, name, null, value);
	}

	/**
	 * Renders a location; a null target means this pilot's own viewport.
	 */
	protected void openLink(String location, String referrer, String target)
	{
		if (base == null) return;
		if (target == null || target.length() == 0) target = viewport.getId();
		base.renderContent(location, referrer, target);
	}

	void attach(StormBase base, Viewport viewport)
	{
		this.base = base;
		this.viewport = viewport;
	}

	/**
	 * Paints the lines; only those inside the clip are drawn (X11 coordinates are 16 bits, so
	 * lines far below would wrap round onto the visible ones).
	 */
	private class TextView extends Canvas
	{
		public Dimension getPreferredSize()
		{
			FontMetrics fm = metrics(viewFont());
			String[] l = lines;
			int w = 0;
			for (int i = 0; i < l.length; i++) w = Math.max(w, fm.stringWidth(l[i]));
			return new Dimension(w + 2 * MARGIN, l.length * fm.getHeight() + 2 * MARGIN);
		}

		public void paint(Graphics g)
		{
			Font f = viewFont();
			g.setFont(f);
			g.setColor(Color.black);
			FontMetrics fm = g.getFontMetrics(f);
			int h = fm.getHeight();
			String[] l = lines;
			Rectangle clip = g.getClipBounds();
			int first = 0;
			int last = l.length - 1;
			if (clip != null) {
				first = Math.max(0, (clip.y - MARGIN) / h);
				last = Math.min(last, (clip.y + clip.height - MARGIN) / h);
			}
			for (int i = first; i <= last; i++) {
				g.drawString(l[i], MARGIN, MARGIN + i * h + fm.getAscent());
			}
		}
	}
}
