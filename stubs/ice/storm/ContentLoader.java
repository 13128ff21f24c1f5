// Stand-in for the browser engine: the outside code is not available, this plain version takes its place.
package ice.storm;

/**
 * One load of a location into a viewport.
 */
public class ContentLoader
{
	String location;
	Exception exception;
	volatile boolean stopped;

	ContentLoader(String location)
	{
		this.location = location;
	}

	/**
	 * The absolute location being loaded.
	 */
	public String getLocation()
	{
		return location;
	}

	/**
	 * What made the load fail, or null.
	 */
	public Exception getException()
	{
		return exception;
	}
}
