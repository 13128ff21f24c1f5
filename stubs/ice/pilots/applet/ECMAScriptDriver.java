// Stand-in for the applet pilot's ECMAScript driver (ice.pilots.applet), which can't be had:
// each applet gets its own Rhino top-level scope as its window.
package ice.pilots.applet;

import java.applet.Applet;
import java.util.WeakHashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class ECMAScriptDriver {
    private static WeakHashMap windows = new WeakHashMap();

    /**
     * The applet's window scope, made on the first call and the same one on each later call.
     */
    public static synchronized Scriptable appletWindow(Applet applet) {
        Scriptable window = (Scriptable) windows.get(applet);
        if (window == null) {
            Context cx = Context.enter();
            try {
                window = cx.initStandardObjects(null);
            } finally {
                Context.exit();
            }
            windows.put(applet, window);
        }
        return window;
    }
}
