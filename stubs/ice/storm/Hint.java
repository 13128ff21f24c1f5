// Stand-in for the browser engine: the outside code is not available, this plain version takes its place.
package ice.storm;

/**
 * A message for the user, e.g. that no pilot can show some content.
 */
public class Hint
{
	private String message;

	Hint(String message)
	{
		this.message = message;
	}

	public String getMessage()
	{
		return message;
	}
}
