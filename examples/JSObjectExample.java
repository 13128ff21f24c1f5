import java.applet.Applet;

import netscape.javascript.JSObject;

/**
 * Runs JavaScript in an applet's window through LiveConnect. Needs a display (xvfb-run -a).
 */
public class JSObjectExample {
    public static void main(String[] args) {
        JSObject window = JSObject.getWindow(new Applet());
        System.out.println("6 * 7 = " + window.eval("6 * 7"));

        window.setMember("greeting", "hello");
        System.out.println("greeting = " + window.getMember("greeting"));

        window.eval("function shout(s) { return s.toUpperCase() + '!'; }");
        // call takes its arguments as an array; with greeting set to "hello", shout returns
        // "HELLO!".
        Object[] args1 = {window.getMember("greeting")};
        System.out.println("shout(greeting) = " + window.call("shout", args1));
    }
}
