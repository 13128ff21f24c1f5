// Stand-in for the browser engine: the outside code is not available, this plain version takes its place.
package ice.storm;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Vector;

/**
 * Cuts a pilot's lines into pages and draws them one page at a time.
 */
public class StormPrinter
{
	private Pilot pilot;
	private int width = 570;
	private int height = 750;
	private Vector lines;
	private Font font;
	private int perPage;
	private int lineHeight;
	private int ascent;
	private int first = -1;

	StormPrinter(Pilot pilot)
	{
		this.pilot = pilot;
	}

	/**
	 * Sets the page size in pixels and starts again before the first page.
	 */
	public void setPageSize(int w, int h)
	{
		width = w;
		height = h;
		lines = null;
		first = -1;
	}

	/**
	 * Moves to the next page; the first call gives page 1. False when no page is left.
	 */
	public boolean layoutNextPage()
	{
		if (pilot == null) return false;
		if (lines == null) {
			font = pilot.viewFont();
			lines = pilot.layoutLines(width);
			FontMetrics fm = Pilot.metrics(font);
			lineHeight = fm.getHeight();
			ascent = fm.getAscent();
			perPage = Math.max(1, height / lineHeight);
		}
		if (first < 0) {
			first = 0;
			return true;
		}
		if (first + perPage >= lines.size()) return false;
		first += perPage;
		return true;
	}

	/**
	 * Draws the current page's lines.
	 */
	public void printPage(Graphics g)
	{
		if (lines == null || first < 0) return;
		g.setColor(Color.black);
		g.setFont(font);
		int end = Math.min(lines.size(), first + perPage);
		for (int i = first; i < end; i++) {
			g.drawString((String)lines.elementAt(i), 0, (i - first) * lineHeight + ascent);
		}
	}

	public void dispose()
	{
		lines = null;
		pilot = null;
	}
}
