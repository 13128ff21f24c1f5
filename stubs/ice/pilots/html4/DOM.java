// Stand-in for the browser engine (its HTML pilot): the outside code is not available, this plain version takes its place.
package ice.pilots.html4;

import org.w3c.dom.DOMImplementation;

/**
 * Holds the DOM implementation the pilot's documents give out.
 */
public class DOM
{
	static DOMImplementation instance;

	private DOM()
	{
	}

	public static void setInstance(DOMImplementation impl)
	{
		instance = impl;
	}
}
