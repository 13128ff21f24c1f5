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
	 * The location step entries away from the current one (-1 back, 1 forward), or null.
	 */
	synchronized String at(String id, int step)
	{
		Entry e = entry(id);
		int i = e.index + step;
		return i >= 0 && i < e.locations.size() ? (String)e.locations.elementAt(i) : null;
	}

	synchronized void move(String id, int step)
	{
		entry(id).index += step;
	}

	synchronized void remove(String id)
	{
		entries.remove(id);
	}
}
