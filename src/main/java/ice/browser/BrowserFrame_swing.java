package ice.browser;

import ice.pilots.html4.ThePilot;
import ice.storm.Pilot;
import ice.storm.StormBase;
import ice.storm.Viewport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

/**
 * An internal frame containing one viewport of a Storm base.
 */
class BrowserFrame_swing 
extends JInternalFrame
implements ActionListener,
  	       PropertyChangeListener,
		   InternalFrameListener
{
	private StormBase base;
	private String viewportId;	
	private JTextField loc; 
	private JPanel panel;

	/**
	 * Starts as null, so until a location event arrives, a render into another viewport puts
	 * "null" handling in JTextField's hands.
	 */
	private String prevLoc;

	private Tooltip tooltip;


	BrowserFrame_swing (StormBase base, Viewport viewport) 
	{
		super(viewport.getName(),
			  true, //resizable
			  true, //closable
			  true, //maximizable
			  true  //iconifiable
			  );

		this.base = base;
		this.viewportId = viewport.getId();
		addInternalFrameListener(this);

		getContentPane().setLayout(new BorderLayout());

		base.addPropertyChangeListener(this, viewportId);

		loc = new JTextField("", 30); 
		loc.setBackground(Color.white);
		loc.setForeground(Color.black);
		loc.addActionListener(this);
		panel = new JPanel();
		getContentPane().add(loc,   BorderLayout.SOUTH);
		getContentPane().add(panel, BorderLayout.CENTER);

		setSize(300, 300);
		// The internal frame shows itself; it still has to be added to a desktop pane to appear.
		setVisible(true);
	}

	/**
	 * Sets the tooltip this browser frame should recieve.
	 */
	void setTooltip (Tooltip t) 
	{
		tooltip = t;
	}

	JPanel getPanel ()
	{
		return panel;
	}

	/**
	 * Loads the location entered in the location bar.
	 */
	public void actionPerformed(ActionEvent evt) 
	{
		Object source = evt.getSource();
		if (source == loc) {
			String viewport = viewportId;
			String location = loc.getText();

			// a "name|" prefix selects the target viewport
			int vp = location.indexOf('|');
			if (vp >= 0) {
				viewport = location.substring(0, vp);
				location = location.substring(vp+1);
			}

			base.renderContent(location, null, viewport);  
			if (!viewport.equals(viewportId)) {
				// dont transfer the rogue location into this bar
				loc.setText(prevLoc);
			} 
		}
	}

	//is from PropertyChangeListener interface
	public void propertyChange (PropertyChangeEvent ve) 
	{
		ice.storm.Viewport vp = (ice.storm.Viewport)ve.getSource();
		boolean forMe = vp.getId().equals(viewportId);

		String name  = ve.getPropertyName();
		// Every new value is cast to String, so a property that carries another type would throw
		// here.
		String value = (String)ve.getNewValue();

		/* if from viewport and set to new title, then set window title */
		if (forMe && name.equals("title")) {
			this.setTitle("Storm - " +vp.getName() + " - " + value);
		} else if (forMe && name.equals("location")) {
			loc.setText(value);
			prevLoc = loc.getText();
		} else if (name.equals("statusLine")) {
			// this frame has no status line
		} else if (name.equals("contentLoadingProgress")) {
			// progress is not shown in this frame
		} 

		// The tooltip must be set through setTooltip before the pilot finishes loading, or no DOM
		// listeners are added.
		if (name.equals("pilotLoading") && value.equals("end") && tooltip != null) {
			ice.storm.Pilot p = vp.getPilot();
			if (p instanceof ice.pilots.html4.ThePilot) {
				ice.pilots.html4.ThePilot piloti = (ice.pilots.html4.ThePilot)p;

				piloti.addPersistentDOMEventListener("mouseover", tooltip, true);
				piloti.addPersistentDOMEventListener("mouseout", tooltip, true);
			}
		}
	}


	/**
	 * Closing this will close the viewport
	 */
	public void internalFrameClosing(InternalFrameEvent e) 
	{ 
		// Closing the internal frame also closes its viewport in the base.
		base.closeViewport(viewportId);
	}

	public void internalFrameClosed(InternalFrameEvent e) {

	}
	public void internalFrameOpened(InternalFrameEvent e) {}
	public void internalFrameIconified(InternalFrameEvent e) {}
	public void internalFrameDeiconified(InternalFrameEvent e) {}
	public void internalFrameActivated(InternalFrameEvent e) {
	}
	public void internalFrameDeactivated(InternalFrameEvent e) {}
}
