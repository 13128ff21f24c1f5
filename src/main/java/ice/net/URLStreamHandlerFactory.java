/*
 * Keeps one static table of protocol name to handler class, shared by every factory instance,
 * filled when the class loads and changed through the static add and remove methods.
 * createURLStreamHandler looks the protocol up and builds a handler from that class, and
 * closeAllConnections walks the same table.
 */
package ice.net;

import java.lang.reflect.Method;
import java.net.URLStreamHandler;
import java.util.Enumeration;
import java.util.Hashtable;

public class URLStreamHandlerFactory implements java.net.URLStreamHandlerFactory{
    private static Hashtable handlerStorage= new Hashtable();
    /**
     * registers the built-in protocol handlers; handlers whose
     * classes can't be found are skipped.
     */
    static{
        addStreamHandler("http","ice.net.HttpURLStreamHandler");
        addStreamHandler("https","ice.net.HttpsURLStreamHandler");
        addStreamHandler("mailto", "ice.net.mailto.Handler");
        addStreamHandler("news", "ice.net.mailto.Handler");
        addStreamHandler("dom","ice.pilots.domviewer.Handler");
        addStreamHandler("sitemap","ice.pilots.sitemap.Handler");
        addStreamHandler("about","ice.net.about.Handler");
        addStreamHandler("doc","ice.net.doc.Handler");
    }
    public URLStreamHandler   createURLStreamHandler(String protocol){
        URLStreamHandler aHandler=null;
        Class handlerClass=(Class)handlerStorage.get(protocol);
        if (handlerClass!=null){
            try {
                // A new handler is built on each call; unknown protocols and the two caught
                // failures return null.
                aHandler = (URLStreamHandler)handlerClass.newInstance();
            } catch (InstantiationException eInstantiation) {
            } catch (IllegalAccessException eLegacy) {
            }
        }
        return aHandler;
    }
    public static void addStreamHandler(String protocolName, String className){
       Class handler;
       try {
            handler=Class.forName(className);
        } catch (ClassNotFoundException eClass) {
            // An unloadable class name registers nothing and leaves any earlier entry for that
            // protocol untouched.
            return;
        }
        addStreamHandler(protocolName,handler);
    }

    public  static void addStreamHandler(String protocolName,Class theClass){

        handlerStorage.put(protocolName,theClass);
    }
    public  static void removeStreamHandler(String protocol){
        handlerStorage.remove(protocol);
    }
    public static Class get(String protocol){
        return (Class)handlerStorage.get(protocol);
    }
    /**
     * send a close shot to each known handler so that we
     * can dump our open connections when we want to
     */
    public static void closeAllConnections(){
        Enumeration e=handlerStorage.elements();
        while (e.hasMoreElements()){
            try{
                Class c=(Class)e.nextElement();
                // A null parameter list finds a public no-argument closeAll, and the null target
                // means only a static one can run; classes without it are skipped by the catch.
                Method m=c.getMethod("closeAll",null);
                m.invoke(null,null);
            }catch (Exception ex){}
        }
    }
}
