// Stand-in for the browser engine (its HTML pilot): the outside code is not available, this plain version takes its place.
package ice.pilots.html4;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * An a element: a link when it has an href.
 */
public class DAnchorElement extends DElement
{
	private boolean visited;

	DAnchorElement(DDocument doc, String name)
	{
		super(doc, name);
	}

	/**
	 * The href made absolute against the document's URL; null without href.
	 */
	public String getHref()
	{
		if (!hasAttribute("href")) return null;
		String href = getAttribute("href").trim();
		String base = ((DDocument)getOwnerDocument()).getURL();
		try {
			if (base != null) return new URL(new URL(base), href).toString();
			return new URL(href).toString();
		} catch (MalformedURLException e) {
			return href;
		}
	}

	/**
	 * Marks the link visited (shown in the visited colour) or not.
	 */
	public void setVisited(boolean v)
	{
		visited = v;
		ThePilot p = ((DDocument)getOwnerDocument()).pilot;
		if (p != null) p.repaintView();
	}

	boolean isVisited()
	{
		return visited;
	}
}
