// Stand-in for the browser engine: the outside code is not available, this plain version takes its place.
package ice.storm;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The locations each viewport has shown, with its place among them.
 */
public class HistoryManager
{
	private Hashtable entries = new Hashtable();

	private static class Entry
	{
		Vector locations = new Vector();
		int index = -1;
	}

	HistoryManager()
	{
	}

	private synchronized Entry entry(String id)
	{
		Entry e = (Entry)entries.get(id);
		if (e == null) {
			e = new Entry();
			entries.put(id, e);
		}
		return e;
	}

	/**
	 * The location the viewport shows now, or null.
	 */
	public synchronized String getCurrentLocation(String viewportId)
	{
		Entry e = (Entry)entries.get(viewportId);
		if (e == null || e.index < 0) return null;
		return (String)e.locations.elementAt(e.index);
	}

	/**
	 * Adds a location after the current one, dropping the forward entries.
	 */
	synchronized void push(String id, String location)
	{
		Entry e = entry(id);
		e.locations.setSize(e.index + 1);
		e.locations.addElement(location);
		e.index++;
	}

	/**
	 * Moves by step (-1 back, 1 forward); gives the new current location or null when it can't.
	 */
	synchronized String move(String id, int step)
	{
		Entry e = entry(id);
		int i = e.index + step;
		if (i < 0 || i >= e.locations.size()) return null;
		e.index = i;
		return (String)e.locations.elementAt(i);
	}

	synchronized boolean canMove(String id, int step)
	{
		Entry e = entry(id);
		int i = e.index + step;
		return i >= 0 && i < e.locations.size();
	}

	/**
	 * A copy of a viewport's history, to be put back by restore.
	 */
	synchronized Object save(String id)
	{
		Entry e = entry(id);
		Entry copy = new Entry();
		copy.locations = (Vector)e.locations.clone();
		copy.index = e.index;
		return copy;
	}

	synchronized void restore(String id, Object saved)
	{
		entries.put(id, saved);
	}

	synchronized void remove(String id)
	{
		entries.remove(id);
	}
}
