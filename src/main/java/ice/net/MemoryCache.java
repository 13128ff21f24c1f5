package ice.net;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Size-bounded cache keyed by URL; entries are evicted least recently added first once the byte
 * total passes the limit.
 */
public class MemoryCache implements Cache {
	//
	private String name="default memory cache";
	private long maxBytes=1000000;
	/**
	 * Running total kept by addEntry and removeEntry using calculateSize, so it stays equal to the
	 * sum over theData only while both use the same measure.
	 */
	private long currentBytes;
	private Hashtable theData=new Hashtable();
	//
	private CacheManager theManager;
	//
	public MemoryCache(){}
	/**
	 *a method to set a manager for the cache manager aggregation
	 */
	public void setManager(CacheManager manager){
	 theManager=manager;
	}
	public void setExpires(String url, Date date) {
	 CachedObject cached = (CachedObject)theData.get(url);
	 if (cached != null)
	  if (date != null)
	 	cached.expires = date.getTime();
	}
	/**
	 *takes an CachedObject and adds it to the cache
	 */
  public void submit(CachedObject object){
		if (object!=null)
		 if (calculateSize(object)<maxBytes){
		 	// An entry already present is replaced only when it has expired or the new one has a
		 	// later Last-Modified header; otherwise the submitted object is dropped.
		 	if (has(object.url))
		 	 if (isExpired(get(object.url))){
           removeEntry(object.url);
		 				addEntry(object);
		 		}
					else if (suppliedIsNewer(object)){
        			removeEntry(object.url);
		 				addEntry(object);
					}
		 	 else{/*doNothing*/}
		 	else
		 	 addEntry(object);
		 }
	}
	/**
	 *used to delete an entry from the cache
	 */
	public void delete(String url, boolean propFlag) {
	 if (has(url)){
			CachedObject c=get(url);
			removeEntry(url);
			// The manager is told only when propFlag is set, so a deletion it started is not
			// echoed back to it.
			if (theManager!=null && propFlag)
			 theManager.wasDeleted(c,this);
			}
	}
	private boolean suppliedIsNewer(CachedObject object){
		CachedObject incache=(CachedObject)theData.get(object.url);
		// If either Last-Modified header is missing or unparseable, the cached copy wins.
		Date oneInCache=Util.parseDate(incache.findHeader("Last-Modified"));
		Date newOne=Util.parseDate(object.findHeader("Last-Modified"));
		if ((oneInCache!=null)&&(newOne!=null)){
			if (oneInCache.before(newOne))
			 return true;
			else
			 return false;
		}
		else
		 return false;
	}
  /*
   *removes an object from the cache and makes is unavailable
   */
  private void removeEntry(String url){
  	CachedObject cached=(CachedObject)theData.get(url);
  	if (cached!=null){
  	 theData.remove(url);
  	 // Size is recomputed here, so the headers and data must not change while the object is cached
  	 // or the total drifts.
  	 currentBytes-=calculateSize(cached);
  	 cached=null;
  	}
  }
    /*
     *adds a cached object to the map
     */
	private void addEntry(CachedObject cached){
		cached.lastAccessed=System.currentTimeMillis();
		// The total is raised before cull runs and before the put, so the new object itself is not
		// a candidate for eviction during this cull.
		currentBytes+=calculateSize(cached);
		if (currentBytes>maxBytes)
		 cull();
		theData.put(cached.url,cached);
	}
	int calculateSize(CachedObject cached){
	 int ret=0;
	 // Data counts one unit per byte and each header two per char, e.g. 100 bytes plus headers of
	 // 10 and 20 chars gives 160.
	 ret=cached.data.length;
	 for (int i=0;i<cached.headers.length;i++){
	  ret+=cached.headers[i].length()*2;
	 }
	return ret;
	}
	/**
	 *a method to a rough measure of the current size of all the cached data 
	 */
	public long getCurrentSize(){
	 return currentBytes;
	}
 /**
  *removes all cached objects from the cache and makes them unavailable
  */
 public void clear(){
  theData.clear();
  currentBytes=0;
 }
    /*
     *removes the oldest cached objects until the cache fits its maximum size
     */
    private void cull(){
        // Each pass removes the entry with the smallest lastAccessed; if theData is empty,
        // getOldest returns null and the loop cannot shrink the total.
        while (currentBytes>maxBytes){
        	 String theOldest=getOldest();
           CachedObject cached=(CachedObject)theData.get(theOldest);
           removeEntry(theOldest);
           if (theManager!=null)
            	theManager.wasDeleted(cached,this);
        }
    }
        /**
         *a method to set the maximum number of bytes allowed in the cache
         */
        public void setMaxSize(long sizeInBytes){
			 maxBytes=sizeInBytes;
			 if (currentBytes>maxBytes)
			 	cull();
  		 }
        /**
         *a method to get maximum number of bytes allowed in the cache
         */
        public long getMaxSize(){return maxBytes;}
    /**
     *removes all expired cached objects from the cache
     */
  public void clearExpired(){
   Enumeration e=theData.elements();
   while (e.hasMoreElements()){
    CachedObject tmp=(CachedObject)e.nextElement();
    // Removing from the Hashtable while walking its elements Enumeration can skip or repeat
    // entries.
    if (isExpired(tmp))
     removeEntry(tmp.url);
   }
  }
    /**
     *returns a cached URL object
     */
    public CachedObject get(String url){
    	CachedObject result= (CachedObject)theData.get(url);
    	if (result!=null)
    	 if (isExpired(result)){
        		removeEntry(url);
        		result=null;
    	 }
    	return result;
    }
      /**
       *returns true if we have the URL in the cache
       */
      public boolean  has(String url){
      	if (theData.containsKey(url))
    	 return true;
    	else
    	 return false;        	
    }
      /**
       *returns the name of this cache
       */
      public String getName(){
        return name;
      }
      boolean isExpired(CachedObject cached){
      	// Requires a manager to be set first, otherwise this throws NullPointerException.
      	return theManager.isExpired(cached);
      }
      String getOldest(){
       Enumeration e=theData.elements();
       String oldestName=null;
       long oldesttime=Long.MAX_VALUE;
       while (e.hasMoreElements()){
        CachedObject tmp=(CachedObject)e.nextElement();
        // lastAccessed is set only in addEntry, so this picks the entry stored earliest, not the
        // one read least recently.
        if (tmp.lastAccessed<oldesttime){
         oldesttime=tmp.lastAccessed;
         oldestName=tmp.url;
        }
       }
       return oldestName;
      }
    }
