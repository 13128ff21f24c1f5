package netscape.javascript;

import ice.pilots.applet.ECMAScriptDriver;

import java.applet.Applet;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.NotAFunctionException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

/**
A JSObject is a reference to a JS object.  A JSObject may be
passed as an argument to a LiveConnect call, returned as the result
from a LiveConnect call, or used as a method of communication
between Java and JavaScript.  For example, you can fetch and
call functions and manipulate properties from a JSObject using
the following methods:

<UL>
<LI>getSlot()
<LI>getMember()
<LI>setSlot()
<LI>setMember()
<LI>call()
<LI>eval()
</UL>

Because JavaScript is a weakly typed language, a JSObject is 
often used to convert from some JavaScript data to a Java type.
If you want to be able to handle a JS string either as a Java
String, or as a native JS string, you can expect that a 
LiveConnect call could call your Java method with either a
Java String or a JSObject.  You should be ready to handle
both.

**/

public class
JSObject
{

    /** get a handle for the initial window of an applet */
    public static
    JSObject getWindow(Applet applet)
    {
        // Returns null when the driver has no window for this applet.
        Scriptable obj = ECMAScriptDriver.appletWindow(applet);
        if (obj != null) {
            return new JSObject(obj);
        }
        return null;
    }

    /** create a JSObject from a JS object. internal use only */
    public
    JSObject(Scriptable obj) 
    { 
        this.object = obj; 
    }

    /**
    Get the value of a named field or method of the JavaScript object.
    */
    public
    Object getMember(String name) 
    { 
        // Every public entry enters a Rhino context and exits it in finally, so the enter count
        // stays balanced even when a lookup or call throws.
        Context.enter();
        try {
            Scriptable base = this.object;
            // Scriptable.get sees own properties only, so the prototype chain is walked by hand,
            // with this.object kept as the start object throughout. A member found nowhere reads
            // as null.
            do{
                Object result = base.get(name, this.object);
                if (result != Scriptable.NOT_FOUND) {
                    return wrapResult(result);
                }
                base = base.getPrototype();
            }while(base != null);
            return null;
        }finally{
            Context.exit();
        }
    }
    
    /**
    Get the value of a indexed field of the JavaScript object.
    */
    public
    Object getSlot(int indexer)
    {
        Context.enter();
        try {
            Scriptable base = this.object;
            do{
                Object result = base.get(indexer, this.object);
                if (result != Scriptable.NOT_FOUND) {
                    return wrapResult(result);
                }
                base = base.getPrototype();
            }while(base != null);
            return null;
        }finally{
            Context.exit();
        }
    }
    
    /**
    Set an named property of a JS object.  If the property already exists,
    modify its value.
    */
    public
    void setMember(String name, Object value)
    { 
        Context.enter();
        try {
            // A JSObject is stored as its underlying Scriptable, so scripts see the JS object, not
            // a Java wrapper.
            if (value instanceof JSObject) {
                value = ((JSObject)value).object;
            }
            // The value goes to whichever object in the chain already holds the name. A new name
            // is created on this object itself.
            Scriptable base = getBase(name);
            if (base == null) {
                base = object;
            }
            base.put(name, this.object, value);
        }finally{
            Context.exit();
        }
    }

    /**
    Set an indexed property of a JavaScript object.
    */
    public
    void setSlot(int indexer, Object value) 
    { 
        Context.enter();
        try {
            if (value instanceof JSObject) {
                value = ((JSObject)value).object;
            }
            Scriptable base = getBase(indexer);
            if (base == null) {
                base = object;
            }
            base.put(indexer, this.object, value);
        }finally{
            Context.exit();
        }
    }
    
    /**
    remove a named property of a JavaScript object.
    */
    public
    void removeMember(String name)
    {
        Context.enter();
        try {
            // Only the nearest holder in the prototype chain loses the name. If no object has it,
            // nothing happens.
            Scriptable base = getBase(name);
            if (base != null) {
                base.delete(name);
            }
        }finally{
            Context.exit();
        }
    }
    
    /**
    This method lets you call a named method of a JavaScript
    object.
    */
    public
    Object call(String methodName, Object args[])
    {
        Context cx = Context.enter();
        try {
            if (args != null) {
                // The caller's array is copied once, at the first JSObject found, and is left
                // unchanged. Arrays without a JSObject are passed as given.
                boolean cloned = false;
                int c = args.length;
                while(c-- != 0){
                    if (args[c] instanceof JSObject) {
                        if (!cloned) {
                            cloned = true;
                            args = args.clone();
                        }
                        args[c] = ((JSObject)args[c]).object;
                    }
                }
            }
            Object method = getMember(methodName);
            // getMember hands functions out wrapped as JSObject; the call needs the Function.
            if (method instanceof JSObject) method = ((JSObject)method).object;
            if (!(method instanceof Function)) {
                throw new JSException(new NotAFunctionException("'" + methodName + "' not found or not a function"));
            }
            Function fobj = (Function)method;
            try {
                return wrapResult(ScriptRuntime.call(cx, fobj, this.object, args, fobj));
            }catch(JavaScriptException e){
                throw new JSException(e);
            }
        }finally{
            Context.exit();
        }
    }
    
    /**
    The eval method lets you eval expressions in the context of this
    JavaScript object.
    */
    public
    Object eval(String expression)
    {
        Context cx = Context.enter();
        try {
            try{
                // The expression runs with this object as scope. Errors report the source
                // "JSObject" at line 0.
                return wrapResult(cx.evaluateString(this.object, expression, "JSObject", 0, null));
            }catch(JavaScriptException e){
                throw new JSException(e);
            }
        }finally{
            Context.exit();
        }
    }
    
    public
    String toString()
    { 
        return object.toString(); 
    }

    protected
    void finalize()
    { 
    }

    /**
     * Returns the first object in the prototype chain that has the property, or null when none
     * does.
     */
    private
    Scriptable getBase(String name)
    {
        Scriptable base = this.object;
        while(base != null && !base.has(name, this.object)){
            base = base.getPrototype();
        }
        return base;
    }
    
    private
    Scriptable getBase(int index)
    {
        Scriptable base = this.object;
        while(base != null && !base.has(index, this.object)){
            base = base.getPrototype();
        }
        return base;
    }

    private
    Object wrapResult(Object result)
    {
        // JS objects come back as JSObject, except a Java-wrapped Applet, which is returned
        // unwrapped. Non-Scriptable values pass through unchanged.
        if (result instanceof Scriptable) {
            boolean unwrapped = false;
            if (result instanceof NativeJavaObject) {
                Object wrapped = ((NativeJavaObject)result).unwrap();
                if (wrapped instanceof Applet) {
                    result = wrapped;
                    unwrapped = true;
                }
            }
            if (!unwrapped) {
                result = new JSObject((Scriptable)result);
            }
        }
        return result;
    }
    
    Scriptable object;
}
