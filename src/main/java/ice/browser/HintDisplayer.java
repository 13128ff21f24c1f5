package ice.browser;

import ice.storm.Hint;
import ice.storm.StormBase;
import ice.storm.Viewport;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Shows a hint of the engine, such as content no pilot can show, to the user.
 */
class HintDisplayer {
	static void display(Hint hint, StormBase base, Viewport viewport) {
		// Owned by BrowserFrame.theFrame and not modal, so display returns at once; only the OK
		// button disposes the dialog.
		final Dialog d = new Dialog(BrowserFrame.theFrame, "Hint - " + viewport.getName(), false);
		Button ok = new Button("OK");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				d.dispose();
			}
		});
		d.setLayout(new BorderLayout());
		d.add(new Label(hint.getMessage()), BorderLayout.CENTER);
		d.add(ok, BorderLayout.SOUTH);
		d.pack();
		d.setVisible(true);
	}
}
