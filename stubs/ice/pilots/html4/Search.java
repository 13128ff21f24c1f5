// Stand-in for the browser engine (its HTML pilot): the outside code is not available, this plain version takes its place.
package ice.pilots.html4;

/**
 * Finds text in the HTML pilot's page; each match found is highlighted and scrolled into view.
 */
public class Search
{
	private ThePilot pilot;
	private boolean matchCase;
	private String text = "";
	private int last = -1;

	Search(ThePilot pilot)
	{
		this.pilot = pilot;
	}

	public void setMatchCase(boolean matchCase)
	{
		this.matchCase = matchCase;
	}

	public void setSearchText(String text)
	{
		this.text = text;
		last = -1;
	}

	/**
	 * Finds the next match after the last one, starting again at the top after the last match.
	 */
	public void findNext()
	{
		last = pilot.find(text, matchCase, last + 1);
	}
}
