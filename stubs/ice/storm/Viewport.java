// Stand-in for the browser engine: the outside code is not available, this plain version takes its place.
package ice.storm;

import java.awt.Container;

/**
 * A named place showing one pilot in a container given by the StormCallback.
 */
public class Viewport
{
	private String id;
	private String name;
	Pilot pilot;
	Container container;
	volatile ContentLoader loader;

	Viewport(String id, String name)
	{
		this.id = id;
		this.name = name;
	}

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * This engine sets no viewport properties.
	 */
	public Object getProperty(String key)
	{
		return null;
	}

	public Pilot getPilot()
	{
		return pilot;
	}
}
