/*
 * An AWT canvas that draws text as separate lines inside a 4-pixel margin; setText splits the text
 * on newlines, and both sizing and painting walk the same line list.
 */
package ice.browser;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A label of several lines, one for each line of its text.
 */
class MultiLabel extends Canvas {
	private static final int MARGIN = 4;
	Vector lines = new Vector();

	void setText(String text, boolean repaint) {
		lines.removeAllElements();
		// StringTokenizer drops empty tokens, so blank lines vanish: "a", two newlines, then "b"
		// gives two lines.
		StringTokenizer st = new StringTokenizer(text, "\n");
		while (st.hasMoreTokens()) {
			lines.addElement(st.nextToken());
		}
		if (repaint) {
			repaint();
		}
	}

	public Dimension getPreferredSize() {
		FontMetrics fm = getFontMetrics(getFont());
		int w = 0;
		for (int i = 0; i < lines.size(); i++) {
			w = Math.max(w, fm.stringWidth((String)lines.elementAt(i)));
		}
		return new Dimension(w + 2 * MARGIN, lines.size() * fm.getHeight() + 2 * MARGIN);
	}

	public void paint(Graphics g) {
		FontMetrics fm = g.getFontMetrics();
		for (int i = 0; i < lines.size(); i++) {
			g.drawString((String)lines.elementAt(i), MARGIN, MARGIN + i * fm.getHeight() + fm.getAscent());
		}
	}
}
