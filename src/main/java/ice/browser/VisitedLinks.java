/*
 * Tracks which locations a viewport has requested and flags matching links as visited. Each
 * contentLoading request event adds the loader's location to a table. When loading ends, every
 * anchor among the document's links whose href is in the table is marked visited.
 */
package ice.browser;

import ice.pilots.html4.DAnchorElement;
import ice.pilots.html4.DDocument;
import ice.pilots.html4.ThePilot;
import ice.storm.ContentLoader;
import ice.storm.Pilot;
import ice.storm.Viewport;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;

import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;

/**
 * Maintain a list of visited URLs
 */
public class VisitedLinks implements PropertyChangeListener {

    /**
     * Keys are visited locations; the stored value is never read.
     */
    private Hashtable visited = new Hashtable();

    public void propertyChange(PropertyChangeEvent evt) {
        Viewport vp = (Viewport) evt.getSource();
        if (evt.getPropertyName().equals("contentLoading")) {
            String k = (String) evt.getNewValue();
            if (k.equals("request")) {
                ContentLoader cl = (ContentLoader) evt.getOldValue();
                visited.put(cl.getLocation(),"visited");
            } else if (k.equals("end")) {
                traverseLinks(vp);
            }
        }
    }

    /**
     * Only HTML documents from ThePilot are checked. A link is marked when its href equals a
     * recorded key exactly, so a differently written URL for the same page stays unmarked.
     */
    private void traverseLinks(Viewport vp) {
        Pilot p = vp.getPilot();
        if (p instanceof ThePilot) {
            int i;
            ThePilot tp = (ThePilot)p;
            DDocument doc = (DDocument) tp.getDocument();
            HTMLCollection coll = doc.getLinks();
            for (i = 0; i < coll.getLength(); i++ ) {
                Node n = coll.item(i);
                if (n instanceof DAnchorElement) {
                    DAnchorElement de = (DAnchorElement) n;
                    String url = de.getHref();
                    if (visited.containsKey(url)) {
                        de.setVisited(true);
                    }
                }
            } 
        }
    }
}
