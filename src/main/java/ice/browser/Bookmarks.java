package ice.browser;

import ice.storm.StormBase;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.List;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

/**
 * A dialog listing the bookmarks of a browser frame; choosing one (double click or enter)
 * renders its location in the frame's viewport.
 */
class Bookmarks extends Dialog implements ActionListener {
	private StormBase base;
	private String viewportId;
	List list = new List(12);
	/**
	 * Locations in the same order as the list's titles, so a list index picks its location;
	 * addBookmark keeps both in step.
	 */
	private Vector urls = new Vector();

	Bookmarks(Frame f, StormBase base, String viewportId) {
		// Not modal, so the frame stays usable; closing only hides the dialog, and its bookmarks
		// remain for the next showing.
		super(f, "Bookmarks", false);
		this.base = base;
		this.viewportId = viewportId;
		list.addActionListener(this);
		setLayout(new BorderLayout());
		add(list, BorderLayout.CENTER);
		setSize(300, 250);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				setVisible(false);
			}
		});
	}

	/**
	 * Adds a bookmark shown under its title.
	 */
	void addBookmark(String title, String url) {
		list.add(title);
		urls.addElement(url);
	}

	public void actionPerformed(ActionEvent e) {
		int i = list.getSelectedIndex();
		// -1 when nothing is selected; then nothing is rendered.
		if (i >= 0) {
			base.renderContent((String)urls.elementAt(i), null, viewportId);
		}
	}
}
