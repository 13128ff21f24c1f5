/*
 * Keeps the authentications a client knows about in two tables: one maps a location string to a
 * realm, and the other maps a realm to its Authentication. Through these tables a request URL
 * leads to stored credentials, and several locations can share one realm. extractAuthentication
 * reads a WWW-Authenticate or proxy-authenticate challenge and parses its scheme, realm and nonce.
 * It then creates an Authentication, lets registered listeners see it and stores it, and
 * applyAuthentication later finds it again from the URL. The tables can be saved and restored as
 * two serialized objects in a fixed order.
 */
package ice.net;

import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AuthenticationManager {
	/**
	 * Keys are location strings: they come from Authentication.getLocation when stored and from
	 * stripLoc when looked up. Values are realm names.
	 */
	private Hashtable locToRealmMap = new Hashtable();
	private Hashtable authByRealm = new Hashtable();
	private Vector authListeners = new Vector();
	/**
	 * Set only by the static probe below; while it is false, Digest challenges are not passed to
	 * listeners.
	 */
	private static boolean digestEnabled = false;
	
	static{
		// Digest support is turned on only if MyMessageDigest can be loaded, instantiated and
		// asked for an MD5 instance; any Throwable leaves it off.
		try{
			Class testClass = Class.forName("ice.net.MyMessageDigest");
			((MyDigest)testClass.newInstance()).getInstance("MD5");
			digestEnabled=true;
		}catch(Throwable e){
		}
	}
	
	
	public void removeAllAuthentications (){
		locToRealmMap.clear();
		authByRealm.clear();
	}
	
	public Enumeration elements(){
		return authByRealm.elements();
	}
	
	/**
	 * Copies the current values into an array sized from the table, so callers can iterate it
	 * without holding the lock.
	 */
	public synchronized Authentication [] getAllAuthentications(){
		int size = authByRealm.size();
		Authentication [] tmpArray = new Authentication [size];
		int i =0;
		 Enumeration e = authByRealm.elements();
		 while (e.hasMoreElements()){
		 	tmpArray[i] = (Authentication) e.nextElement();
		 	i++;
		 }
		 return tmpArray;
	}
	
	public synchronized void setAuthentication (Authentication auth){
		// Entries without a location or realm are ignored, because Hashtable rejects null keys and
		// values.
		if (auth.getLocation()!=null && auth.getRealm()!=null){
			locToRealmMap.put(auth.getLocation(), auth.getRealm());
		authByRealm.put(auth.getRealm(), auth);
		}
	}
	
	
	public synchronized void removeAuthentication(Authentication auth){
		authByRealm.remove(auth.getRealm());
		locToRealmMap.remove(auth.getLocation());
	}
	
	public void removeAuthentication(String realm){
		authByRealm.remove(realm);
		// Every location mapped to this realm is dropped, because removing through the values view
		// deletes all matching entries from the table.
		locToRealmMap.values().removeAll(java.util.Collections.singleton(realm));
	}
	
	public Authentication getAuthentication(String realm){
		return (Authentication)authByRealm.get(realm);
	}
	
	public synchronized Authentication applyAuthentication (URL url, URLConnection aConnection){
		Authentication a = null;
		String realm=(String)locToRealmMap.get(stripLoc(url));
		if (realm != null) {
		a = (Authentication)authByRealm.get(realm);
		}
		return a;
	}
	
	
	public synchronized Authentication extractAuthentication (URL url, URLConnection aConnection){
		Authentication auth = null;
		boolean isProxyAuth = false;
		// Only a location not seen before has its challenge parsed; otherwise the else branch
		// returns what the realm table holds for it.
		if (!locToRealmMap.containsKey(stripLoc(url))){
		int authType=0;
		String authChallenge = aConnection.getHeaderField("WWW-Authenticate");
		// The server challenge header is tried first and the proxy header second; only the proxy
		// header marks the result as proxy authentication.
		if (authChallenge == null){ 
			authChallenge = aConnection.getHeaderField("proxy-authenticate");
			if (authChallenge != null){
				isProxyAuth = true;
			}
		}
		if (authChallenge == null) return null;
		
		String nonce = null;
		String teststring = authChallenge.toLowerCase();
		// Any occurrence of "basic", in any letter case, selects Basic; everything else is treated
		// as Digest.
		int tStart = teststring.indexOf("basic");
		int nEnd=0;
		if (tStart == -1){
			//type is Digest
			authType=1;
			// The nonce is the first quoted value after "nonce", so nonce="abc" gives abc; a
			// malformed header leaves it null.
			int nStart = authChallenge.indexOf("nonce");
			if (nStart>0){
				nStart=authChallenge.indexOf("\"",nStart);
				nEnd = authChallenge.indexOf("\"",nStart +1);
				try{
			nonce = new String(authChallenge.substring(nStart+1, nEnd));
				}catch(Throwable e){
					
				}
				
			}
		}else {
			authType = 0;
		}
		
		//parse authChallenge for realm
		int rStart = authChallenge.indexOf("realm",0);
		if (rStart != -1){
			rStart+="realm".length();
		}
		rStart=authChallenge.indexOf("\"", rStart);
		int rStop=authChallenge.indexOf("\"", rStart +1);
		String realm = authChallenge.substring(rStart+1, rStop);
		//check for same realm
		//TO DO:realm checking doesn't consider path as it should.
		auth = (Authentication)authByRealm.get(realm);
		if (auth != null){
			return auth;
		}
		auth = new Authentication(url);
		auth.setIsProxyAuth(isProxyAuth);
		auth.setDigestEnabled(digestEnabled);
		auth.setRealm(realm);
		auth.setType(authType);
		// Listeners receive event type 1 with the new object before it is stored. The exception is
		// a Digest challenge while Digest is unavailable, which is marked as given up instead.
		if (authType != 1 || digestEnabled){
		AuthenticationEvent e = new AuthenticationEvent(1, auth, this);
		int count=authListeners.size();
		for (int i =0; i< count; i++){
			((AuthenticationListener)authListeners.elementAt(i)).onAuthenticationEvent(e);
		}
		}
		if (authType==1 && !digestEnabled){
			auth.setGiveUp(true);
		}
		if (authType == 1){
		auth.setNonce(nonce);
		// Digest needs the request method; the cast expects the connection to be a
		// java.net.HttpURLConnection.
		auth.setMethod(((java.net.HttpURLConnection)aConnection).getRequestMethod());
		}
		locToRealmMap.put(auth.getLocation(), auth.getRealm());
		authByRealm.put(auth.getRealm(), auth);
		}else{
			String realm = (String)locToRealmMap.get(stripLoc(url));
			auth=(Authentication)authByRealm.get(realm);
		}
		return auth;
	}
	
	public synchronized void acknowledgeAuthentication(Authentication auth){
		locToRealmMap.put(auth.getLocation(), auth.getRealm());
		authByRealm.put(auth.getRealm(), auth);
	}
	
	public void removeBadAuthentication(Authentication auth){
		if (auth == null) return;
		// A given-up entry stays registered, so later challenges for the same location return it
		// without notifying listeners again.
		if (auth.giveUp()){
			return;
		}
		if (authByRealm.containsKey(auth.getRealm())) {
			authByRealm.remove(auth.getRealm());
		}
		if (locToRealmMap.containsKey(auth.getLocation())){
			locToRealmMap.remove(auth.getLocation());
		}
	}
		
	
	
	public synchronized void writeAuthentications (ObjectOutput out){
		try{
		// The location table is written before the realm table, and readAuthentications reads them
		// back in that order.
		out.writeObject(locToRealmMap);
		out.writeObject(authByRealm);
		}catch (Exception e ){
		}
	}
	
	public synchronized void readAuthentications(ObjectInput in){
		try{
		// Both fields are replaced only after both objects have been read and cast; any exception
		// leaves the current tables untouched.
		Hashtable locations = (Hashtable)in.readObject();
		authByRealm = (Hashtable)in.readObject();
		locToRealmMap = locations;
		}catch(Exception e){
		}
	}
	
	private static String stripLoc (URL url){
		String loc=url.toExternalForm();
		int i = loc.indexOf('?');
		if (i > 0){
			loc = loc.substring(0,i);
		}
		i = loc.indexOf('#');
		if (i > 0){
			loc = loc.substring(0,i);
		}
		return loc;
	}
	
	public void addAuthenticationListener(AuthenticationListener listener){
		if (listener != null){
			authListeners.addElement(listener);
		}
	}

	public void removeAuthenticationListener(AuthenticationListener listener){
		if (listener != null){
			authListeners.removeElement(listener);
		}
	}
	
	public void removeAllAuthenticationListeners(){
		authListeners.removeAllElements();
	}

}
