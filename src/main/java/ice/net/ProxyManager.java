package ice.net;

import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Chooses a proxy per domain and protocol: no-proxy list first, then a domain entry, then the
 * global proxy for that protocol.
 */
public class ProxyManager {
	/**
	 * a variable to tell us whhether or not to utilize proxies if we have
	 * them registered
	 */
	private boolean useProxies;
	/**
	 * table to hold proxy servers.
	 * they are keyed by protocol field only. i.e. http,https...
	 */
	private Hashtable globalProxies= new Hashtable();
	/**
	 * a table to hold proxy domains,
	 * they are keyed by domain+protocol i.e. 
	 * domain + http, 
	 * domain + https
	 */
	private Hashtable proxyDomains= new Hashtable();
	/**
	 * a vector of String'd hosts/domains that can't go through a proxy.
	 */
	private Vector noProxyList= new Vector();
	/**
	 * a default global proxy server
	 */
	private static Proxy defaultGlobalProxy;
	private static Hashtable defaultProxyDomains = new Hashtable();
	/**
	 * a constructor for the proxy manager
	 */
	public ProxyManager(){
		super();
		// An empty property counts as unset; the port defaults to 80 even for https.
		String proxyHost = System.getProperty("http.proxyHost");
        if ("".equals(proxyHost)) {
            proxyHost=null;
        }
        int proxyPort = Integer.getInteger("http.proxyPort", 80).intValue();
        if ( proxyHost!=null ) {
			// Setting either system proxy switches proxy use on.
			setGlobalProxy(new Proxy(proxyHost,proxyPort,"http"));
            setProxyUse(true);
        }
        String sProxyHost = System.getProperty("https.proxyHost");
        if ("".equals(sProxyHost)) {
            sProxyHost=null;
        }
        int sProxyPort = Integer.getInteger("https.proxyPort", 80).intValue();
        if ( sProxyHost!=null ) {
            setGlobalProxy(new Proxy(sProxyHost,sProxyPort,"https",true));
            setProxyUse(true);
        }
		String noProxyString = System.getProperty("http.nonProxyHosts");
        if ( noProxyString!=null ) {
			// Entries are split on "|" and matched later by exact lowercase equality, so wildcard
			// patterns in the property match only that literal text.
			StringTokenizer st = new StringTokenizer(noProxyString, "|");
			while (st.hasMoreTokens()) {
				setNoProxy(st.nextToken());
			}
		} 
    }
	/**
	 * a method to indicate whether or not we intend to utilize proxies
	 * if we have including their definitions
	 */
	public boolean getProxyUse(){return useProxies;}
	/**
	 * a method to set whether or not to use a proxy or not
	 */
	public void setProxyUse(boolean useproxies){useProxies=useproxies;}
	/**
	 * a method to remove all proxies from the proxy list
	 */
	public void removeAllProxies(){
	 proxyDomains.clear();
	  globalProxies.clear();
	}
	/**
	 * set the global proxy to be used for all protocols that aren't specifically
	 * set.
	 */
	public void setGlobalProxy(Proxy proxy){
		if (proxy!=null)
		 globalProxies.put(proxy.getProtocol(),proxy);
	}
	/**
	 * returns the global proxy that is set in case there isn't a domain specific
	 * proxy.
	 * one having had been set
	 * Assumes the http protocol.
	 * @return Proxy the proxy that has been set else null
	 */
	public Proxy getGlobalProxy(){return getGlobalProxy("http");}
	/**
	 * returns the global proxy that is set in case there isn't a domain specific
	 * proxy.
	 * one having had been set
	 * @return Proxy the proxy that has been set else null
	 */
	public Proxy getGlobalProxy(String protocol){
	 return (Proxy) globalProxies.get(protocol);
	}
	public Proxy[] getAllGlobalProxies(){
	 Proxy [] p=new Proxy[globalProxies.size()];
	 Enumeration e=globalProxies.elements();
	 int i=0;
	 while (e.hasMoreElements()){
	 	p[i]=(Proxy)e.nextElement();
	 	i++;
	 }
	 return p;
	}
	/**
	 * adds a Proxy Server that will be used for the name passed
	 * @param domain the domain name to be used if the protocol is HTTP
	 * @param proxy the proxy server that will be used
	 */
	public void setProxyDomain(String domain,Proxy proxy){
	 // The key is the lowercased domain followed directly by the protocol, e.g. "example.com" and
	 // "http" give "example.comhttp".
	 proxyDomains.put((domain.toLowerCase())+proxy.getProtocol(),proxy);
	}
	/**
	 * remove a proxy server entry for an specified protocol
	 * the default protocol is http
	 * @param domain the domain name to be used if the protocol is HTTP
	 */
	public void removeProxy(String domain){
	 removeProxy(domain,"http");
	}
	/**
	 * remove a proxy server entry for an specified protocol
	 * the default protocol is http
	 * @param domain the domain name tied to the proxy 
	 * @param protocol the protocol to be dealt with
	 */
	public void removeProxy(String domain,String protocol){
	 // The protocol is not lowercased here, unlike in getProxyForDomain, so it must be passed in
	 // lower case to match.
	 proxyDomains.remove((domain.toLowerCase())+protocol);
	}
	/**
	 * retrieve a proxy Server that has been set for a
	 * specific domain, assuming the http protocol
	 */
	public Proxy getProxyForDomain(String domain){
	 return getProxyForDomain(domain,"http");
	}
	/**
	 * retrieve a proxy Server that has been set for a
	 * specific domain and protocol
	 */
	public Proxy getProxyForDomain(String domain,String protocol){
	 return (Proxy)proxyDomains.get((domain.toLowerCase())+(protocol.toLowerCase()));
	}
	/**
	 * retrieves the http proxy server set for the domain
	 */
	public Proxy getProxy(String domain){
	 return(getProxyForDomain(domain));
	}
	public Proxy[] getAllProxies(){
	 Proxy []tmp;
	 Enumeration enumeration;
	 int size=proxyDomains.size();
	 int i;
	 // Returns null rather than an empty array when no domain proxies exist.
	 if (size==0)
	  return null;
	 tmp=new Proxy[size];
	 enumeration=proxyDomains.keys();
	 for (i=0;i<size;i++)
	   tmp[i]=(Proxy)proxyDomains.get(enumeration.nextElement());
	 return tmp;
	}
	public String []getAllProxyDomainsByProtocol(String protocol){
	 String tmp[];
	 Vector v;
	 Enumeration enumeration;
	 int size=proxyDomains.size();
	 int i;
	 if (size==0)
	  return null;
	 v=new Vector();
	 enumeration=proxyDomains.keys();
	 for (i=0;i<size;i++){
	  String t=(String)enumeration.nextElement();
	  // The domain is recovered by stripping the protocol suffix; with "http" this also matches
	  // keys ending in other text that ends with "http".
	  if (t.endsWith(protocol)){
	  	String s=t.substring(0,t.length()-protocol.length());
	   v.addElement(s);
	  }
	 }
	 tmp=new String[v.size()];
	 v.copyInto(tmp);
	 return tmp;
	}
	/**
	 * retrieves an enumeration of the proxy domain keys
	 */
	public Enumeration elements(){
	 if (proxyDomains!=null)
  	return proxyDomains.keys();
	 else
  	return null;
	}
	
	/**
	 * add a host/domain name to the list of those that should
	 * not be proxied
	 */
	public void setNoProxy(String domain) {
		if (!noProxyList.contains(domain.toLowerCase()))
		 noProxyList.addElement(domain.toLowerCase());
	}
	/**
	 * set the list of no proxy hosts/domains
	 */
	synchronized public void setNoProxy(String[] domains) {
		// Replaces the whole list, unlike the single-domain overload, which appends without
		// duplicates.
		noProxyList= new Vector(domains.length);
		for (int i=0; i<domains.length ;i++){
	 		noProxyList.addElement(domains[i].toLowerCase());
		}
	}
	/**
	 * returns the list of domains that shouldn't use proxies
	 */
	 public String[] getNoProxy(){
   String[] toReturn=new String[noProxyList.size()];
   noProxyList.copyInto(toReturn);
   return toReturn;
	 }	
	/**
	 * is this a url that shouldn't be proxied?
	 */
	public boolean isNoProxy(String domain) {
		// Exact match only; a subdomain of a listed domain is still proxied.
		return noProxyList.contains(domain.toLowerCase());
	}
	synchronized public void writeProxies(ObjectOutput out){
	 try{
	  // Written and read in the same order; any failure is ignored. On read the tables are
	  // replaced only once all three were read.
	  out.writeObject(proxyDomains);
	  out.writeObject(noProxyList);
	  out.writeObject(globalProxies);
	 }catch (Exception e){}
	}
	synchronized public void readProxies(ObjectInput in){
	 try{
	 	Hashtable domains=(Hashtable)in.readObject();
	 	Vector noProxy=(Vector)in.readObject();
	 	globalProxies=(Hashtable)in.readObject();
	 	proxyDomains=domains;
	 	noProxyList=noProxy;
	 }catch (Exception e){}
	}
	/**
	 * returns the http proxy for the given domain.
	 * if a specific proxy has not been set for that
	 * domain then the global default is returned to the caller
	 * @param domain the domain name to search for
	 */
	public Proxy whatProxy(String domain){
		if (useProxies){
			if (!isNoProxy(domain)){
				// Same checks as the two-argument form, which repeats them.
				return whatProxy(domain,"http");
			}
		}
		return null;
	}
	/**
	 * returns the proxy for the given protocol,
	 * given the domain specified.
	 * if a specific proxy has not been set for that
	 * domain then the global default is returned to the caller
	 * @param domain the domain name to search for
	 * @param protocol http, https etc..
	 */
	public Proxy whatProxy(String domain,String protocol){
		if (useProxies){
			if (!isNoProxy(domain)){
					Proxy toReturn=getProxyForDomain(domain,protocol);
					if (toReturn==null){
						// Falls back to the global proxy for the same protocol only, never across
						// protocols.
						toReturn=(Proxy) globalProxies.get(protocol);
					}
				return toReturn;
			}
		}
		return null;
	}
}
