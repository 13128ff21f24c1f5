// Stand-in for the browser engine (its HTML pilot): the outside code is not available, this plain version takes its place.
package ice.pilots.html4;

import org.w3c.dom.Node;

/**
 * A node of the HTML pilot's document.
 */
public interface DNode extends Node
{
}
