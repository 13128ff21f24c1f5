// Stand-in for the browser engine (its HTML pilot): the outside code is not available, this plain version takes its place.
package ice.pilots.html4;

import org.apache.xerces.dom.TextImpl;

/**
 * A run of text in the HTML pilot's document.
 */
public class DTextNode extends TextImpl implements DNode
{
	DTextNode(DDocument doc, String text)
	{
		super(doc, text);
	}

	/**
	 * The text itself.
	 */
	public String toString()
	{
		return getData();
	}
}
