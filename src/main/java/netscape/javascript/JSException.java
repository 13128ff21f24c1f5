/*
 * An unchecked exception that either carries its own message or wraps another exception. When it
 * wraps one, the message and string come from that exception, and stack-trace printing shows the
 * wrapped trace before this one.
 */
package netscape.javascript;

import java.io.PrintStream;
import java.io.PrintWriter;

public class
JSException extends RuntimeException
{

    private
    Exception wrapped;

    public
    JSException() 
    { 
    }

    public
    JSException(String s)
    { 
        super(s); 
    }
    
    public
    JSException(String message, String filename, int lineno, String text, int columnno)
    { 
        // Builds the message from the location, so ("bad", "page.js", 12, ...) gives "page.js:12:
        // bad"; text and columnno are dropped.
        super(filename + ":" + lineno + ": " + message);
    }
    
    public
    JSException(Exception exception)
    {
        // No message is passed to super here, so getMessage depends on wrapped.
        wrapped = exception;
    }

    public
    Object getWrappedException() 
    {  
        return wrapped; 
    }
    
    public String
    getMessage()
    {
        if (wrapped != null) {
            return wrapped.getMessage();
        }else{
            return super.getMessage();
        }
    }

    public String
    toString() 
    {
        if (wrapped != null) {
            return wrapped.toString();
        }else{
            return super.toString();
        }
        
    }

    public void
    printStackTrace(PrintStream s)
    {
        // Both traces go to the same stream, the wrapped one first.
        if (wrapped != null) {
            wrapped.printStackTrace(s);
        }
        super.printStackTrace(s);
    }

    public void
    printStackTrace(PrintWriter s)
    {
        if (wrapped != null) {
            wrapped.printStackTrace(s);
        }
        super.printStackTrace(s);
    }

    public void
    printStackTrace()
    {
        if (wrapped != null) {
            wrapped.printStackTrace();
        }
        super.printStackTrace();
    }

}
