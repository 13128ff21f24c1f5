/*
 * Tests JSObject on the window scope that JSObject.getWindow gives for a new Applet. eval runs
 * script in that scope, members are read, set and removed on script objects, and call invokes a
 * named function. Script numbers come back as a Number, which number() widens to double.
 */
package netscape.javascript;

import static org.junit.Assert.*;

import java.applet.Applet;

import org.junit.Before;
import org.junit.Test;

/** Needs a display (xvfb-run -a) for the Applet. */
public class JSObjectTest {
    private JSObject window;

    @Before
    public void setUp() {
        window = JSObject.getWindow(new Applet());
    }

    static double number(Object o) {
        return ((Number) o).doubleValue();
    }

    @Test
    public void evalRunsInTheWindow() {
        window.eval("var seen = 'yes'; function twice(x) { return 2 * x; }");
        assertEquals("yes", window.getMember("seen"));
        assertEquals(14.0, number(window.eval("twice(7)")), 0);
    }

    @Test
    public void membersThroughThePrototypeChain() {
        JSObject o = (JSObject) window.eval("function P() {} P.prototype.x = 1; new P()");
        assertEquals(1.0, number(o.getMember("x")), 0);
        // A member missing on the object and its prototypes reads as null.
        assertNull(o.getMember("none"));
        o.setMember("x", Double.valueOf(2));
        assertEquals(2.0, number(o.getMember("x")), 0);
        // setMember wrote an own property on o, so the prototype still holds 1, and removing the
        // own property shows the inherited 1 again.
        assertEquals(1.0, number(window.eval("P.prototype.x")), 0);
        o.removeMember("x");
        assertEquals(1.0, number(o.getMember("x")), 0);
        o.setMember("self", o);
        // A JSObject passed in is seen by script as the same object, so self and this compare
        // identical.
        assertEquals(Boolean.TRUE, o.eval("self === this"));
    }

    @Test
    public void callPassesJSObjectArguments() {
        window.eval("function add(a, b) { return a.v + b; }");
        JSObject arg = (JSObject) window.eval("({v: 40})");
        assertEquals(42.0, number(window.call("add", new Object[] {arg, Double.valueOf(2)})), 0);
    }

    @Test
    public void callOfNonFunctionThrowsJSException() {
        window.eval("var n = 5;");
        try {
            // n holds 5 and not a function, so the call must throw JSException.
            window.call("n", null);
            fail("n");
        } catch (JSException expected) {
        }
    }
}
