/*
 * Modal dialog that previews a viewport's content one page at a time and can send it to a printer.
 * The constructor asks the viewport's pilot for a StormPrinter sized to a fixed preview page, lays
 * out the first page and hands that printer to PrintComponent for drawing. The buttons then move
 * its layout forward or back and repaint. Printing uses a second StormPrinter on a separate
 * thread, sized to the printer's page, so the preview printer's position is left as it was.
 */
package ice.browser;

import ice.storm.Pilot;
import ice.storm.StormBase;
import ice.storm.StormPrinter;
import ice.storm.Viewport;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Point;
import java.awt.PrintJob;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Properties;

/**
 * Show preview and run printer thread.
 */
public class PrintPreview extends Dialog 
    implements WindowListener, ActionListener, Runnable {

    private PrintComponent component;
    private Button done;
    
    private Button nextPage;
    private Button prevPage;
    private Button printButton;
    
    private Pilot pilot; 
    private StormPrinter printer;
    private Thread printerThread;
    private Frame frame;
    /**
     * Passed empty to getPrintJob, so the print dialog starts from its defaults.
     */
    private Properties props = new Properties();
    // the page shown, counted from 1
    private int page = 1;

    /**
     * Preview page size in pixels, used both when the dialog opens and when laying out again for
     * prev page.
     */
    private int PAGE_WIDTH = 570;
    private int PAGE_HEIGHT = 750;

    public PrintPreview(Frame f, StormBase base, String name) {
        super(f, "Print preview - "+name, true);
        
        frame = f;
        addWindowListener(this);
        
        done = new Button("done");
        done.addActionListener(this);
        
        nextPage = new Button("next page");
        nextPage.addActionListener(this);
        
        prevPage = new Button("prev page");
        prevPage.addActionListener(this);
        
        printButton = new Button("print");
        printButton.addActionListener(this);

        Viewport viewport = base.findViewportByName(name);        
        pilot = viewport.getPilot();
        // This printer belongs to the preview and is released in dispose.
        printer = pilot.createPrinter();
        printer.setPageSize(PAGE_WIDTH, PAGE_HEIGHT);
        // Lays out page 1 before the component first paints, matching page's starting value.
        printer.layoutNextPage();
        
        component = new PrintComponent(printer, PAGE_WIDTH, PAGE_HEIGHT);
        
        Panel buttonPanel = new Panel();
        buttonPanel.add(printButton);
        buttonPanel.add(prevPage);
        buttonPanel.add(nextPage);
        buttonPanel.add(done);
        
        setLayout(new BorderLayout());
        add(buttonPanel, "South");       
        add(component, "Center");
        
        setSize(620, 850);
        
        // place the dialog slightly offset from the parent frame
        Point pt = f.getLocation();
        setLocation(pt.x+10, pt.y+10);
    }

    public void dispose() {
        printer.dispose();
        super.dispose();
    }
    
    /**
     * Runs on printer-thread. A job page of, say, 612 by 792 gives a layout area of 602 by 782.
     * Each laid out page gets a fresh Graphics from the job, which is disposed after printing, and
     * job.end finishes the job once layoutNextPage reports no further page.
     */
    public void run() {
        System.out.println("START PRINTING");

        StormPrinter printer = pilot.createPrinter();
        Toolkit tk = Toolkit.getDefaultToolkit();
        PrintJob job = tk.getPrintJob(frame, "ib5", props);
        if (job == null) {
            // the print dialog was cancelled
            printer.dispose();
            return;
        }
        Dimension dim = job.getPageDimension();
        
        int W = dim.width-10;
        int H = dim.height-10;
        
        printer.setPageSize(W, H);
        
        int count = 1;
        while ( printer.layoutNextPage() ) {
            Graphics g = job.getGraphics();
            System.out.println("printing page "+count);
            printer.printPage(g);
            g.dispose();
            count++;
        }
                   
        job.end();
        printer.dispose();
        System.out.println("END PRINTING");
    }

    public void actionPerformed(ActionEvent e) {
        if ( e.getSource() == done ) {
            setVisible(false);
            dispose();
        }
        else if ( e.getSource() == nextPage ) {
            // page advances only when another page exists, so on the last page the counter stays
            // put.
            if ( printer.layoutNextPage() ) {
                page++;
            }
            component.repaint();
        }
        else if ( e.getSource() == prevPage ) {
            // setPageSize starts again before the first page, so the pages up to the previous
            // one are laid out again.
            if ( page > 1 ) {
                page--;
                printer.setPageSize(PAGE_WIDTH, PAGE_HEIGHT);
                // From page 3, page becomes 2 and the loop lays out two pages, leaving page 2
                // ready to draw.
                for (int i = 0; i < page; i++) {
                    printer.layoutNextPage();
                }
                component.repaint();
            }
        }
        else if ( e.getSource() == printButton ) {
            // Because printerThread is never cleared, print starts at most one print run per
            // dialog.
            if ( printerThread == null ) {
                printerThread = new Thread(this,"printer-thread");
                printerThread.start();
            }
        }
    }
        
    // window listener methods
    public void windowClosing(WindowEvent evt) {
        // Closing the window acts like the done button, which also releases the preview printer.
        setVisible(false);
        dispose();
    }
    public void windowClosed(WindowEvent e) {}
    public void windowOpened(WindowEvent e) {}
    public void windowIconified(WindowEvent e) {}
    public void windowDeiconified(WindowEvent e) {}
    public void windowActivated(WindowEvent e) {}
    public void windowDeactivated(WindowEvent e) {}
}
