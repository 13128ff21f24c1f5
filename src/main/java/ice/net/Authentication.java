/*
 * Holds the credentials and server challenge data for one protected location, and builds the
 * matching Authorization header value. The type set through setType selects the Basic form or the
 * Digest form. The Digest form also needs the realm, nonce and method to be set first, and it uses
 * the URL's file part as the request URI.
 */
package ice.net;

import java.io.Serializable;
import java.net.URL;

public class Authentication implements Serializable {
	/**
	 * 0 means Basic and 1 means Digest; setType keeps the value in that range.
	 */
	private int type; //basic or digest
	/**
	 * Transient and set by an initializer, so after deserialization it reads false until
	 * setDigestEnabled is called again.
	 */
	private transient boolean digestEnabled = true;
	private String realm;
	private URL location;
	private String nonce;
	private boolean isConfirmed;
	private String userName;
	private String password;
	/**
	 * Set when a challenge cannot be answered; removeBadAuthentication then keeps this object
	 * registered instead of dropping it.
	 */
	private boolean giveUpNow=false;
	private String method;
	private boolean isProxyAuth = false;
	
	public Authentication(URL aLocation){
		location = aLocation;
	}
	
	
	protected void setDigestEnabled(boolean isEnabled){
		digestEnabled=isEnabled;
	}
	
	public boolean isConfirmed(){
		return isConfirmed;
	}
	
	public void setConfirmed(boolean confirmed){
		isConfirmed = confirmed;
	}

	public void setIsProxyAuth(boolean proxyAuth){
		isProxyAuth = proxyAuth;
	}
	public boolean isProxyAuth(){
		return isProxyAuth;
	}
	
	public String getAuthString(){
			if (type==0){
				// Builds "Basic " followed by the Htuu encoding of user:password; a null user name
				// becomes the text "null" through String.valueOf.
				return new StringBuffer("Basic ").append(Htuu.encode(new StringBuffer(String.valueOf(userName)).append(":").append(password).toString())).toString();
			}else{
				if (!digestEnabled){
					return "Digest disabled";
				}
				// This is the HTTP digest scheme without qop: A1 is user:realm:password and A2 is
				// method:request-URI, for example GET:/docs/index.html.
				String A1 = new String(new StringBuffer(String.valueOf(userName)).append(":").append(realm).append(":").append(password).toString());
				String A2 = new String(new StringBuffer(String.valueOf(method)).append(":").append(location.getFile()).toString());
				MyDigest d1=null;
				MyDigest d2=null;
				MyDigest d3=null;
				try{
					// Each digest object comes from loading MyMessageDigest reflectively and
					// asking it for an MD5 instance; three separate objects keep the two inner
					// hashes and the final hash apart.
					Class digestClass = Class.forName("ice.net.MyMessageDigest");
					d1=(MyDigest) digestClass.newInstance();
					d2=(MyDigest) digestClass.newInstance();
					d3=(MyDigest) digestClass.newInstance();
					d1 = d1.getInstance("MD5");
					d2 = d2.getInstance("MD5");
					d3 = d3.getInstance("MD5");
					
				}catch(Throwable e){
				}
				
				d1.update(A1.getBytes());
				d2.update(A2.getBytes());
				d1.digest();
				d2.digest();
				// The hex form of each hash is taken from the digest's toString output, so the
				// response is MD5(hex(A1):nonce:hex(A2)).
				A1 = getDigestAsHex(d1.toString());
				A2 = getDigestAsHex(d2.toString());
				d3.update(new String(new StringBuffer(String.valueOf(A1)).append(":").append(nonce).append(":").append(A2).toString()).getBytes());
				d3.digest();
				String result = getDigestAsHex(d3.toString());
				return new StringBuffer("Digest realm=\"").append(realm).append("\",username=\"").append(userName).append("\",uri=\"").append(location.getFile()).append("\",nonce=\"").append(nonce).append("\",response=\"").append(result).append("\"").toString();
			}
	}
	
	
	private String getDigestAsHex(String theString){
		// Returns the text between the first '<' and the first '>', for example "x<9e1f>" gives
		// "9e1f".
		int indexA = theString.indexOf("<");
		int indexB = theString.indexOf(">");
		return theString.substring(indexA+1,indexB);
	}
	
	
	
	public String getType(){
		if (type==0){
			return "Basic";
		}
		return "Digest";
	}
	
	public String getLocation(){
		return location.toString();
	}
	
	public String getRealm(){
		return realm;
	}
	public String getUserName(){
		return userName;
	}
	public String getPassword(){
		return password;
	}
	protected String getNonce(){
		// Callers get an empty string instead of null when no nonce was parsed.
		if (nonce==null) return "";
		return nonce;
	}
	protected String getMethod(){
		return method;
	}
	public boolean giveUp(){
		return giveUpNow;
	}
	public void setGiveUp(boolean giveIn){
		giveUpNow = giveIn;
	}
	
	///set attributes. 
	
	public void setRealm(String aRealm){
		realm = aRealm;
	}
	public void setMethod(String methodName){
		method = methodName;
	}
	protected void setType(int i){
		// Out-of-range values fall back to Basic, for example setType(5) and setType(-1) both
		// store 0.
		if (i>1){
			i=0;
		}
		if (i<0){
			i=0;
		}
	
		type = i;
	}
	protected void setNonce(String nonceValue){
		nonce = nonceValue;
	}
	public void setUserName(String theName){
		userName = theName;
	}
	public void setPassword(String thePassword){
		password = thePassword;
	}
	
	public String toString(){
		return new String(new StringBuffer("Authentication ").append(realm).append(" ").append(location).append(" ").append(userName).toString());
	}
	
}
