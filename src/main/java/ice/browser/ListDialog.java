/*
 * A non-modal text list with one line per viewport of a StormBase, giving its name, its id, its
 * current location from the history manager and the class of its pilot.
 */
package ice.browser;

import ice.storm.Pilot;
import ice.storm.StormBase;
import ice.storm.Viewport;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Lists each viewport of the Storm base with its location and pilot.
 */
class ListDialog extends Dialog {
	TextArea text = new TextArea(10, 60);

	ListDialog(Frame f, StormBase base) {
		super(f, "Pilot List", false);
		text.setEditable(false);
		Viewport[] vps = base.getViewports();
		for (int i = 0; i < vps.length; i++) {
			// A viewport without a pilot prints "no pilot" in place of a class name.
			Pilot p = vps[i].getPilot();
			text.append(vps[i].getName() + " (" + vps[i].getId() + "): "
				+ base.getHistoryManager().getCurrentLocation(vps[i].getId())
				+ " - " + (p == null ? "no pilot" : p.getClass().getName()) + "\n");
		}
		add(text);
		pack();
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});
	}
}
