package ice.browser;

import ice.pilots.html4.Search;
import ice.storm.StormBase;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Modal Find dialog that drives a Search object: each Find Next, or Enter in the text field,
 * applies the Match case setting and asks for the next match. The constructor shows the dialog,
 * and for a modal dialog that call returns only after it is hidden.
 */
class SearchDialog extends Dialog implements ActionListener {
    private Search search;
    private StormBase base;
    private String viewportId;
    private TextField text;
    private Checkbox matchCase;
    private Button ok;
    private Button cancel;
    /**
     * Last text sent to search; it starts empty, so an empty first query is never passed to
     * setSearchText.
     */
    private String prevSearch = "";

    SearchDialog(Frame f, Search s) {
	super(f, "Find", true);
	search = s;
	text = new TextField(20);
	text.addActionListener(this);
	matchCase = new Checkbox("Match case");
	ok = new Button("Find Next");
	ok.addActionListener(this);
	cancel = new Button("Cancel");
	cancel.addActionListener(this);
	setLayout(new FlowLayout());
	add(text);
	add(ok);
	add(cancel);
	add(matchCase);
	// the window's close button does what Cancel does
	addWindowListener(new WindowAdapter() {
	    public void windowClosing(WindowEvent e) {
		setVisible(false);
		dispose();
	    }
	});
	pack();
	show();
    }
    
    public void actionPerformed(ActionEvent ev) {
	Object source = ev.getSource();
    
	if (source == cancel) {
	    setVisible(false);
	    dispose();
	} else if ((source == ok) || (source == text)) {
	    search.setMatchCase(matchCase.getState());
	    // The text is passed on only when it changed, so repeated Find Next presses with the same
	    // text call only findNext.
	    if (!text.getText().equals(prevSearch)) {
		prevSearch = text.getText();
		search.setSearchText(prevSearch);
	    }
	    search.findNext();
	}
    }
}
