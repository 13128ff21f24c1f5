/*
 * Keeps cookies in a vector in arrival order, fills it from Set-Cookie response headers and turns
 * matching entries into one Cookie request header. Every insertion goes through addCookie, which
 * first fires a vetoable "Cookie" change so registered listeners can refuse it, then either
 * replaces an entry with the same domain, path and name or appends one. The enabled flag gates
 * extraction, sending and both persistence calls. currentNumberOfCookies follows the vector size
 * through adds and removals. Persistence writes unexpired cookies as one Vector, and reading feeds
 * them back through addCookie.
 */
package ice.net;

import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class CookieManager extends VetoableChangeSupport{
   public CookieManager(){
	// The string becomes the source object of every event the listeners receive.
	super("Dummy");
   }
   private Vector cookies = new Vector();
    private int maxCookieSize = 1024;
	private int maxNumberOfCookies = 64;
	private int currentNumberOfCookies;

	boolean enabled = true;
	
	public void setMaxCookieSize(int newSize){ maxCookieSize = newSize; }
	public int getMaxCookieSize() { return maxCookieSize;}
	public void setMaxNumberOfCookies(int maxCount){ maxNumberOfCookies = maxCount; }
	public int getMaxNumberOfCookies() { return maxNumberOfCookies; }

	public void setEnabled(boolean enable) {
		enabled = enable;
	}

	public boolean isEnabled() { return enabled; }


	public Enumeration elements(){
        return cookies.elements();
    }

    public Cookie[] getAllCookies() {
        int n = cookies.size();
        if(n == 0) return null;
        Cookie[] tmpArray = new Cookie[n];
        for(int i = 0; i < n; i++)
            tmpArray[i] = (Cookie)cookies.elementAt(i);
        return tmpArray;
    }

    protected boolean extractAllCookies(URL url, URLConnection uc) {
        if(!enabled)return false;
        boolean flag = false; // return false if there is no Set-Cookie field
        String str = "";
        int i = 1;
        // The walk starts at index 1 and stops at the first index whose key is null.
        while(str != null){
            str = uc.getHeaderFieldKey(i);
            String val = uc.getHeaderField(i);
            if(str != null && val != null && "set-cookie".equalsIgnoreCase(str)){
                // An oversized header ends the method with false at once; cookies added from
                // earlier headers stay stored.
                if(val.length() > maxCookieSize) return false;
                Cookie c = Cookie.parseFromString(url, val);
                if(c != null) {
                    addCookie(c);
                    flag = true;
                }
            }
            i++;
        }
        return flag;
    }

    public void removeAllCookies() {
        cookies.removeAllElements();
		currentNumberOfCookies = 0;
    }

    public void removeAllSessionCookies() {
        // After a removal the next cookie shifts into slot i, so i-- makes the loop test that slot
        // again.
        for(int i = 0; i < cookies.size(); i++) {
           Cookie cookie = (Cookie) cookies.elementAt(i);
           if(cookie.isSessionCookie()) {
                cookies.removeElementAt(i);
                currentNumberOfCookies--;
                i--;
            }
        }
    }

    public void removeAllExpiredCookies() {
        for(int i = 0; i < cookies.size(); i++) {
           Cookie cookie = (Cookie) cookies.elementAt(i);
           if(cookie.isExpired()) {
                cookies.removeElementAt(i);
                currentNumberOfCookies--;
                i--;
            }
        }
    }

    synchronized void addCookie(Cookie c) {
        int n = cookies.size();
        for(int i = 0; i < n; i++){
            Cookie cc = (Cookie)cookies.elementAt(i);
            // The match is exact and case-sensitive on all three fields; the replacement happens
            // only if no listener vetoes, with the stored cookie passed as the old value.
            if(c.domain.equals(cc.domain) && c.path.equals(cc.path) && c.name.equals(cc.name)){
                // The cookie exists in the web site repository.
				if(checkAccept(cc, c))	cookies.setElementAt(c, i);
               
                return;
            }
        }
        if(checkAccept(null, c)) {
			// The count rises only after listeners accept. At the limit the oldest cookie (slot 0)
			// makes room, so the vector does not grow past it.
			//check for capacity here
			if(currentNumberOfCookies >= maxNumberOfCookies){
				cookies.removeElementAt(0); //nuke the oldest
				--currentNumberOfCookies;
			}
			currentNumberOfCookies++;
			cookies.addElement(c);
        }

        return;
    }

    private boolean checkAccept(Cookie oldCookie, Cookie newCookie) {
        try {
            fireVetoableChange("Cookie", oldCookie, newCookie);
            return true;
        } catch (PropertyVetoException e) { return false; }
    }

    protected void applyAllCookies(URL url, URLConnection uc) {
        if(!enabled)return;
        String host = url.getHost();
        if(host == null) return;
        String proto = url.getProtocol();
        if(!(proto.equals("http") || proto.equals("https"))) return;

        Vector v = new Vector();
        int n = cookies.size();
        for(int i = 0; i < n; i++){
            Cookie c = (Cookie)cookies.elementAt(i);
            // Cookies without an expiry date are sent; only the host-to-domain test selects the
            // rest.
            if(c.expires != null && c.expires.before(new Date())) continue;
            if(domainMatches(host, c.domain)) {
                v.addElement(c);
            }
        }
        if(v.size() < 1) return;

        String str = "";
        n = v.size();
        for(int i = 0; i < n; i++){
            Cookie c = (Cookie)v.elementAt(i);
            // Two matches with names a and b and values 1 and 2 give "a=1; b=2".
            if(i != 0) str += "; ";
            str += c.name + "=" + c.value;
		c.use();
        }

	if(((HttpURLConnection)uc).isConnected()) ((HttpURLConnection)uc).disconnect();
        uc.setRequestProperty("Cookie", str);
    }

    private static boolean domainMatches(String host, String domain) {
        if(domain == null) return false;
        String d = domain.startsWith(".") ? domain.substring(1) : domain;
        if(d.length() == 0) return false;
        if(host.equalsIgnoreCase(d)) return true;
        int start = host.length() - d.length();
        return start > 0 && host.charAt(start - 1) == '.'
            && host.regionMatches(true, start, d, 0, d.length());
    }

    public synchronized void writeCookies(ObjectOutput out){
    	if(!enabled)return;
        try{
            Vector v = new Vector();
            // Session cookies and cookies not yet expired are written; any exception is swallowed
            // and nothing is reported.
            for(int i=0;i<cookies.size();i++){
                Cookie c = (Cookie)cookies.elementAt(i);
                if(c.expires == null) v.addElement(c);
                if(c.expires != null && c.expires.after(new Date())) v.addElement(c);
            }
            out.writeObject(v);
        }catch(Exception e){}
    }


    public synchronized void readCookies(ObjectInput in){
        if(!enabled)return;
        try{
            // Going through addCookie means listeners can veto restored cookies and the count
            // limit still applies.
            Vector v = (Vector)in.readObject();
            for(int i=0;i<v.size();i++){
                addCookie((Cookie)v.elementAt(i));
            }
        }catch(Exception e){}
    }

    public void addVetoableChangeListener(VetoableChangeListener vc) {
        super.addVetoableChangeListener(vc);
    }
}
