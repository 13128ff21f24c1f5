// Stand-in for the browser engine: the outside code is not available, this plain version takes its place.
package ice.storm;

import java.awt.Container;

/**
 * Gives the engine a container for each new viewport, and takes it back when the viewport closes.
 */
public interface StormCallback
{
	Container createTopLevelContainer(Viewport vp);

	void disposeTopLevelContainer(Viewport vp);
}
