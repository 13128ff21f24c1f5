/*
 * Wraps a java.security.MessageDigest chosen by getInstance, which must run first: until then
 * update does nothing and digest returns null, and digest keeps its result for toString.
 */
package ice.net;

import java.security.MessageDigest;

class MyMessageDigest implements MyDigest{

 	MessageDigest theDigest;
 	byte[] lastDigest;
 	public MyDigest getInstance(String algorithm)throws Throwable{
  		theDigest=MessageDigest.getInstance(algorithm);
  		return this;
 	}
 	public void update(byte[] input){
  	if (theDigest!=null)
   	theDigest.update(input);
 	}
 	public byte[] digest(){
  	if (theDigest!=null)
   	return lastDigest=theDigest.digest();
  	else
   	return null;
 	}
 	public String toString(){
  	// The last digest as "<hex>", which Authentication reads between the brackets.
  	if (lastDigest!=null)
   	return "<"+java.util.HexFormat.of().formatHex(lastDigest)+">";
  	else
   	return "";
 	}
}
