/*
 * A modal dialog that collects a user name and password for an ice.net Authentication. OK copies
 * both fields into it and Cancel marks it as given up; either button closes the dialog, which ends
 * the modal wait of whoever showed it.
 */
package ice.browser;

import ice.net.Authentication;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Asks for the user name and password of an authentication realm. Cancel gives up.
 */
class AuthDialog extends Dialog implements ActionListener {
	private Authentication auth;
	TextField user = new TextField(20);
	TextField password = new TextField(20);
	Button ok = new Button("OK");
	Button cancel = new Button("Cancel");

	AuthDialog(Frame f, Authentication auth) {
		super(f, "Authentication", true);
		this.auth = auth;
		password.setEchoChar('*');
		ok.addActionListener(this);
		cancel.addActionListener(this);
		// Two columns with rows added as needed, so each label sits beside its value and OK and
		// Cancel share the last row.
		setLayout(new GridLayout(0, 2));
		add(new Label("Realm:"));
		add(new Label(auth.getRealm()));
		add(new Label("Location:"));
		add(new Label(auth.getLocation()));
		add(new Label("User name:"));
		add(user);
		add(new Label("Password:"));
		add(password);
		add(ok);
		add(cancel);
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == cancel) {
			auth.setGiveUp(true);
		} else {
			auth.setUserName(user.getText());
			auth.setPassword(password.getText());
		}
		dispose();
	}
}
