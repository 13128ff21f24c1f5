/*
 * Writes the element tree of a parsed HTML document as indented text to a file, for testing. The
 * constructor opens the output stream, falling back to a fixed default file when given an empty
 * path. run then writes a header naming the document's URL, walks the tree from the document
 * element with printAll, and closes the stream. When the file cannot be opened the stream stays
 * null and run writes nothing.
 */
package ice.browser;

import ice.pilots.html4.DDocument;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DNode;
import ice.pilots.html4.DTextNode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 *
 * Prints a parse tree. Not pretty, is it?
 * This is just for testing purpose only.
 *
 */

public class ParseTreePrinter implements Runnable{
    /**
     * Null when the file could not be opened; run checks this before writing.
     */
    private OutputStream output;
    private DDocument doc;

    ParseTreePrinter ( String _output , DDocument _doc )  {
        try{
            if ( _output.equals("") ) {
                output = new FileOutputStream("c:\\temp\\ice_output.txt");
            }
            else {
                output = new FileOutputStream(_output);
            }
        }
        catch (Exception e){
            System.err.println("Cannot create file for parse tree output...aborting");
            output = null;
        }

        doc = _doc;
    }

    public void run() {
        if ( output != null ) {

            DElement element = ((DElement) doc.getDocumentElement());
            writeln("", false);
            writeln("******************", false);
            writeln("Document source is " + doc.getURL(), false);
            writeln("******************", false);
            writeln("", false);
            printAll(element, 0);
            try{
                output.close();
            }
            catch (Exception e){
            }
        }
    }
    
    /**
     * Appends msg and a newline using the platform default charset; write errors are ignored, so
     * later lines are simply lost.
     */
    private void writeln(String msg, boolean uppercase){
        if (uppercase) msg = msg.toUpperCase();
            
        try{
            output.write((msg+"\n").getBytes());
        }
        catch (Exception e){
            
            // output unavailable..quit writing
            
        }
    }

    /**
     * Recursive depth-first walk where each level adds two spaces of indent, so an element at
     * tabCount 2 is prefixed by four spaces. Tags are upper-cased, text nodes are printed in their
     * string form indented two spaces further, and other child node types are skipped.
     */
    private void printAll(DElement parentElement, int tabCount) {
        StringBuffer prefixBuffer = new StringBuffer();
        
        for (int i = 0; i < tabCount; ++i) {
            prefixBuffer.append("  ");
        }
        String prefix       = prefixBuffer.toString();
        String nodename     = parentElement.getNodeName();
        String linkTarget   = ""; 

	    // Only anchors show their href. A missing href (null, or the DOM's empty string) leaves
	    // the tag bare.
	    if ( nodename.equalsIgnoreCase("a") ) {
		    String href = parentElement.getAttribute("href");
            if ( href != null && href.length() > 0 ) linkTarget = " href=\"" + href + "\"";
	    }
	    
        writeln(prefix + "<" + nodename + linkTarget + ">", true);
 
        DNode n = (DNode)parentElement.getFirstChild();
        while (n != null) {
            if (n instanceof DElement) {
                printAll((DElement) n, tabCount + 1);
            }
            else if (n instanceof DTextNode) {
                writeln(prefix + "  " + n, false);
            }

            n = (DNode)n.getNextSibling();
        }
        writeln(prefix + "</" + nodename + ">", true);
    }
}
