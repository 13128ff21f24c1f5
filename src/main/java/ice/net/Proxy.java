package ice.net;

import java.io.Serializable;

/**
 * A class to describe a proxy server.
 * This class is just a vehicle for setting information about
 * a proxy server.  It doesn't do any work.
 * 
 */
public class Proxy implements Serializable{

	/**
	 * proxy host name
	 */
	private String host;
	/**
	 * proxy host port number
	 */
	private String port;
	/**
	 * protocol the proxy server acts on
	 */
	private String protocol;
	/**
	 * to kow if the server tunnels or not
	 */
	private boolean tunneling;
    /**
     * Not set by any constructor, so it is null until setProxyAuthentication is called.
     */
    private Authentication proxyAuth;
	/**
	 *	construct a proxy server entry with the host name being
	 * <code>host</code>. the port default to port 80,the protocol
	 *  defaults to http and  tunneling will be set to false. 
	 * @param host	the host name for the proxy server
	 */
	public Proxy(String host) {
		// Host and protocol are lowercased so lookups by protocol and domain keys match
		// case-insensitively; a null argument throws NullPointerException.
		this.host=host.toLowerCase();
		// Port is stored as a string; getPort parses it back, which always succeeds because every
		// constructor builds it from a number.
		this.port="80";
		this.protocol="http";
		this.tunneling=false;
	}
	/**
	 *	construct a proxy server entry with the host name being
	 * <code>host</code>. the port is set to <code>port</code>, the protocol
	 * will be http and tunneling will be set to false. 
	 * @param host	the host name for the proxy server
	 * @param port  the port number
	 */
	public Proxy(String host, int port) {
		this.host=host.toLowerCase();
		this.port=String.valueOf(port);
		this.protocol="http";
		this.tunneling=false;
	}
	/**
	 * construct a proxy server entry with the host name being
	 * <code>host</code>. the port is set to <code>port</code>, the protocol
	 * will be set to <code>protocol</code> and tunneling will be set to
	 * false. 
	 * @param host	the host name for the proxy server
	 * @param port  the port number
	 * @param protocol  the protocol that this proxy serves
	 */
	public Proxy(String host, int port, String protocol) {
		this.host=host.toLowerCase();
		this.port=String.valueOf(port);
		// The protocol becomes the key in ProxyManager's global table, so "HTTP" and "http" name
		// the same slot.
		this.protocol=protocol.toLowerCase();
		this.tunneling=false;
	}
	/**
	 * construct a proxy server entry with the host name being
	 * <code>host</code>. the port is set to <code>port</code>, the protocol
	 * will be set to <code>protocol</code>, and tunneling will be set to
	 * <code>tunneling</code>. 
	 * @param host	the host name for the proxy server
	 * @param port  the port number
	 * @param protocol  the protocol that this proxy serves
	 * @param tunneling set to true if the proxy is able to tunnel 
	 */
	public Proxy(String host,int port,String protocol,boolean tunneling) {
		this.host=host.toLowerCase();
		this.port=String.valueOf(port);
		this.protocol=protocol.toLowerCase();
		this.tunneling=tunneling;
	}
	 /**
	 * returns  the host name of the proxy host.
	 * @return the host name of the proxy host as a string	
	 */
	public String getHost() {
		return host;
	}
    /**
     * set a Proxy Authenticator for use with this Proxy
     * 
     * @param auth  an instance of an Authenticator
     */
    public void setProxyAuthentication(Authentication auth){
            proxyAuth=auth;
    }
    /**
     * returns the Authenticator associated with this Proxy
     * @return and authentication object
     */
    public Authentication getProxyAuthentication(){
        return proxyAuth;
    }
	 /**
	 * returns  the port number of the proxy host.
	 * @return the port number of the proxy host as an int	
	 */
	public int getPort() {
		return Integer.parseInt(port);
	}
	 /**
	 * returns  the protocol that this proxy server supports
	 * @return the protocol that this proxy server supports
	 * as a string	
	 */
	public String getProtocol() {
		return protocol;
	}
	 /**
	 * returns a flag indicating whether or not the server will tunnel
	 * @return returns true if the proxy server will tunnel, false otherwise
	 */
	public boolean  isTunneling() {
		return tunneling;
	}
	public String toString() {
		// Shows only host and port, so two proxies for different protocols can print alike.
		return getClass().getName()+"["+host+":"+port+"]";
	}
	
	
}
