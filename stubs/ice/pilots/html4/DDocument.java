// Stand-in for the browser engine (its HTML pilot): the outside code is not available, this plain version takes its place.
package ice.pilots.html4;

import java.util.Vector;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLCollection;

/**
 * The document the HTML pilot builds from a page.
 */
public class DDocument extends DocumentImpl
{
	private String url;
	/** The pilot showing this document. */
	ThePilot pilot;

	DDocument(String url)
	{
		this.url = url;
	}

	/**
	 * The text of the title element, "" when there is none.
	 */
	public String getTitle()
	{
		NodeList l = getElementsByTagName("title");
		if (l.getLength() == 0) return "";
		return l.item(0).getTextContent().trim();
	}

	/**
	 * The location the document was loaded from.
	 */
	public String getURL()
	{
		return url;
	}

	/**
	 * The a elements that have an href, in document order.
	 */
	public HTMLCollection getLinks()
	{
		Vector v = new Vector();
		collectLinks(getDocumentElement(), v);
		return new Links(v);
	}

	private static void collectLinks(Node n, Vector v)
	{
		for (; n != null; n = n.getNextSibling()) {
			if (n instanceof DAnchorElement && ((DAnchorElement)n).hasAttribute("href")) v.addElement(n);
			collectLinks(n.getFirstChild(), v);
		}
	}

	/**
	 * The implementation given to DOM.setInstance, else the parser's own.
	 */
	public DOMImplementation getImplementation()
	{
		DOMImplementation impl = DOM.instance;
		return impl != null ? impl : super.getImplementation();
	}

	private static class Links implements HTMLCollection
	{
		private Vector v;

		Links(Vector v)
		{
			this.v = v;
		}

		public int getLength()
		{
			return v.size();
		}

		public Node item(int index)
		{
			return index >= 0 && index < v.size() ? (Node)v.elementAt(index) : null;
		}

		public Node namedItem(String name)
		{
			for (int i = 0; i < v.size(); i++) {
				DElement e = (DElement)v.elementAt(i);
				if (name.equals(e.getAttribute("id")) || name.equals(e.getAttribute("name"))) return e;
			}
			return null;
		}
	}
}
