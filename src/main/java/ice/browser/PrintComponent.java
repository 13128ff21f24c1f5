/*
 * A white canvas of fixed page size whose painting is handed entirely to a StormPrinter, which
 * draws its current page.
 */
package ice.browser;

import ice.storm.StormPrinter;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

/**
 * Shows the current page of a printer at page size.
 */
class PrintComponent extends Canvas {
	private StormPrinter printer;
	private Dimension size;

	PrintComponent(StormPrinter printer, int width, int height) {
		this.printer = printer;
		size = new Dimension(width, height);
		setBackground(Color.white);
	}

	public Dimension getPreferredSize() {
		return size;
	}

	public void paint(Graphics g) {
		printer.printPage(g);
	}
}
