// Stand-in for the browser engine (its HTML pilot): the outside code is not available, this plain version takes its place.
package ice.pilots.html4;

import org.apache.xerces.dom.ElementImpl;

/**
 * An element of the HTML pilot's document (lower-case tag name).
 */
public class DElement extends ElementImpl implements DNode
{
	DElement(DDocument doc, String name)
	{
		super(doc, name);
	}
}
