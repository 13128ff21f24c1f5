package ice.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 *  This is a disk based cache implementation.   It keeps a dictionary and rebuilds its tables from
 *  the cache files at each start, keeping what the dictionary holds for each file's copy.
 */
public class FileCache implements Cache{
    
    private String name;
    private long maxBytes;
    private long currentBytes;
    private Hashtable theData; // key is url, value is file name
    private Hashtable fileInfos;
    private CacheManager theManager;
    private int nextFreeIndex;
    private String path = "";
    private int counter;
    private int interval = 20;

    
    /**
     *  Create a File Cache in the given directory.
     *
     *  @param path  the directory holding the cache files.
     */
    public FileCache(String path){
        setDirectory(path);
        init();
    }


    private void init(){
        name = "default file cache";
        maxBytes = 10000000;
        theData = new Hashtable();
        fileInfos = new Hashtable();
        // The dictionary names no files, so the cache directory is scanned after it is read.
        readDictionary();
        rebuild();
    }

    public void setManager(CacheManager cmIn){
        theManager = cmIn;
    }
    
    /**
     *  Submits the cached object to the FileCache.
     *
     *  @param CachedObject c  the item to cache and maintain.
     */
    public void submit(CachedObject c){
       // An expired entry is always replaced. A live one is replaced only when the supplied
       // Last-Modified header is later.
       if(has(c.url)){
           if(isExpired(getInfo(c.url))){
		removeEntry(c.url);
        	addEntry(c);
	   }
           else{
               //are we newer?  If so, replace.
               if(suppliedIsNewer(c))
		{
			removeEntry(c.url);
			addEntry(c);
		}
           }  
       }
       else{
           addEntry(c);
       }
    }

    /**
     *  Returns true if this cache thinks it has this object cached
     *
     * @param String url the url we are looking for.
     * @return boolean returns true if we have this object.
     */
    
    public boolean has(String url){
        if(theData.containsKey(url)){
	    return true;
        }
        return false;
    }

    
    /**
     *  Remove the item if it is in the cache
     *
     * @param String url the url we are looking for.
     */
    public void delete(String url, boolean propFlag){
        if(has(url)){
            CachedObject c = null;
            if(propFlag)c=get(url);
            removeEntry(url);
            if(theManager != null && propFlag){
                theManager.wasDeleted(c, this);
            }
        }
    }


    private String getNextFileName(){
        // A cache rebuilt from its folder starts at 0 again, so the names of files there are skipped.
        while(new File(path+File.separatorChar+"CacheFile"+nextFreeIndex+".ice").exists())nextFreeIndex++;
        String s = new String("CacheFile"+nextFreeIndex+".ice");
        nextFreeIndex++;
        return s;
    }

    private boolean suppliedIsNewer(CachedObject c){
        FileInfo incache = (FileInfo)fileInfos.get(c.url);
        Date oneInCache = new Date(incache.lastModified);
        // A missing or unparsable Last-Modified yields null, which counts as not newer.
        Date newOne = Util.parseDate(c.findHeader("Last-Modified"));
        if(oneInCache==null || newOne == null)return false;
        if(oneInCache.before(newOne))return true;
        return false;
    }

    private void addEntry(CachedObject c){
        // Shared with get(). The dictionary is written on every 21st call, when counter passes
        // interval 20.
        counter++;// periodically flush the dictionary
        if(counter > interval){
            writeDictionary();
            counter = 0;
        }
        FileInfo f = new FileInfo();
        f.url = new String(c.url);
        f.lastModified = c.lastModified;
        f.lastAccessed = c.lastAccessed;
        f.recieved = c.recieved;
        f.expires = c.expires;
        f.maxAge = c.maxAge;
          
        String fileName = getNextFileName();
        try(FileOutputStream out = new FileOutputStream(path+File.separatorChar+fileName)){
            // Each object is serialized to its own file. Its size is read from disk after closing,
            // so currentBytes tracks actual file lengths. An IOException drops the entry without a
            // trace.
            ObjectOutputStream s = new ObjectOutputStream(out);
            s.writeObject(c);
            s.flush();            
            s.close();
            out.close();
            theData.put(c.url, fileName);
            File ff = new File(path+File.separatorChar+fileName);
            currentBytes+=ff.length();        
            fileInfos.put(c.url, f);
            // Exceeding maxBytes evicts immediately, which also rewrites the dictionary.
            if(currentBytes > maxBytes)cull();            
        } catch(IOException e){}
    }

    public void setDirectory(String pathIn){
        File f = new File(pathIn);
        // A missing directory is ignored and the previous path stays in effect.
        if(f.exists()){
            path = pathIn;
        }
    }

    public String getDirectory(){
        return path;
    }
    private void removeEntry(String url){ 
        String o = (String)theData.get(url);
        if(o != null){
         theData.remove(url);
         fileInfos.remove(url);	
         // get the corrisponding file in file info
         File f = new File(path+File.separatorChar+o);
         // The length is read before deleting, since a deleted file reports 0.
         currentBytes-=f.length();
	 f.delete();
         o = null; 
        }
    }


    /** Return the current size of the cache in bytes
     *
     */
    public long getCurrentSize(){
        return currentBytes;
    }

    protected void finalize() {
        clear();
        try{
            super.finalize();
        }catch(Throwable e){}  
    }

    
    /**
     * Removes every data file listed in theData. The dictionary file on disk is left alone.
     */
    public void clear(){
       fileInfos.clear();
       Enumeration e = theData.elements();
       while(e.hasMoreElements()){
        String aFile = (String)e.nextElement();
        File f = new File(path+File.separatorChar+aFile);
        f.delete();
       }
       theData.clear();
       currentBytes = 0;
    }
    /*
     *  This causes some items to be evicted.
     */
    private void cull(){
        // Evicts least recently accessed entries until the total is at or under maxBytes. The
        // manager is told before removal because get() must still read the file.
        while (currentBytes > maxBytes){
            String theOldest = getOldest();
            if(theManager !=null){
                //tell the cache manager that we are about to evict this one
                CachedObject p = get(theOldest);
                theManager.wasDeleted(p,this);
            }            
            //must remove the dictionary entry for this.
            removeEntry(theOldest);
        }
        writeDictionary();
    }

    
    public void setMaxSize(long sizeInBytes){
        maxBytes = sizeInBytes;
        // Shrinking the limit evicts at once.
        if(currentBytes > maxBytes){
            cull();
        }
    }

    public long getMaxSize(){
        return maxBytes;
    }

    public void setExpires(String url, Date d){
        FileInfo f = (FileInfo)fileInfos.get(url);
        // Only the in-memory info changes. It reaches disk on the next dictionary write. A null
        // date is ignored.
        if(f != null && d !=null) f.expires = d.getTime();
    }


    public void clearExpired(){
		Enumeration e = fileInfos.elements();
		while(e.hasMoreElements()){
			FileInfo tmp = (FileInfo)e.nextElement();
			if(isExpired(tmp)){
				//remove this one.
				removeEntry(tmp.url);
			}
		}
	}


   private FileInfo getInfo(String url){
	return (FileInfo)fileInfos.get(url);
   }


    
    public CachedObject get(String url){
       if(!has(url))return null;
	counter++;
	if(counter > interval){
		writeDictionary();
		counter = 0;
	}
	//check if it is expired.  Eliminate if so
	FileInfo f = (FileInfo)fileInfos.get(url);
        // Expired entries are removed on read. A read failure returns null but leaves the entry.
        if(isExpired(f)){
		removeEntry(url);
		return null;
	}
	f.lastAccessed = System.currentTimeMillis();
	CachedObject rtn=null;
	String fileName = (String)theData.get(url);
	 try(FileInputStream iStream = new FileInputStream(path+File.separatorChar+fileName)){
		ObjectInputStream p = new ObjectInputStream(iStream);
		rtn = (CachedObject)p.readObject();
		iStream.close();
        } catch (IOException | ClassNotFoundException e){}       
       
       return rtn;
    }

    public String getName() { return name; }
       
    boolean isExpired(FileInfo o){
        // Requires setManager to have been called; expiry policy lives in the manager.
        return theManager.isExpired(o.expires, o.recieved, o.lastModified, o.maxAge);
    }

    void writeDictionary(){
        try{
         // Written to a temporary file and then renamed over dictionary.ice, so a failed write
         // leaves the old dictionary. Format: an int count, then per entry an int URL length, the
         // URL as 2-byte chars, and five longs in the order read back below.
         FileOutputStream fOut = new FileOutputStream(
            path+File.separatorChar+"dictionary.tmp"); 
         DataOutputStream dOut = new DataOutputStream(fOut);
         Enumeration e = fileInfos.elements();
         dOut.writeInt(fileInfos.size());
         while(e.hasMoreElements()){
            FileInfo f = (FileInfo)e.nextElement();
            dOut.writeInt(f.url.length());
            dOut.writeChars(f.url);
            dOut.writeLong(f.lastModified);
            dOut.writeLong(f.lastAccessed);
            dOut.writeLong(f.recieved);
            dOut.writeLong(f.expires);
            dOut.writeLong(f.maxAge);
         }
        
         dOut.close();
         fOut.close();
         File f = new File(path+File.separatorChar+"dictionary.tmp");
         File target= new File(path+File.separatorChar+"dictionary.ice");
         if(target.exists())target.delete();
         f.renameTo(target);
       
        }catch(IOException e){}
    }
    
    
    boolean readDictionary(){    
        // Entries are collected apart so a truncated file leaves fileInfos untouched. On error the
        // dictionary is deleted.
        Hashtable temp = new Hashtable();
        try(FileInputStream fIn = new FileInputStream(
            path+File.separatorChar+"dictionary.ice")){
         DataInputStream dIn = new DataInputStream(fIn);
         int length = dIn.readInt();
         for(int i = 0; i < length; i++){
            FileInfo f = new FileInfo();
            StringBuffer url = new StringBuffer();
            int urllength = dIn.readInt();
            for(int j = 0; j < urllength; j++)
             url.append(dIn.readChar());
            f.url = new String(url);
            f.lastModified = dIn.readLong();
            f.lastAccessed = dIn.readLong();
            f.recieved = dIn.readLong();        
            f.expires = dIn.readLong();        
            f.maxAge = dIn.readLong();        
            temp.put(f.url, f);
         }
         if(fileInfos != null)fileInfos.clear();
         fileInfos = temp;
         return true;    
        }catch(IOException e){
            File f = new File(path+File.separatorChar+"dictionary.ice");
            if(f.exists())f.delete();
        }
        return false;
    }
    
    
    void rebuild(){ 
       Hashtable temp = new Hashtable();
       File theDirectory = new File(path);
       if(theDirectory.isDirectory()){
            String[] theFiles = theDirectory.list();
            for(int i = 0; i < theFiles.length; i++){      
               try(FileInputStream iStream = new FileInputStream(path+File.separatorChar+theFiles[i])){
                // Every file in the directory is tried. Files that don't deserialize as
                // CachedObject, including the dictionary, are skipped.
		ObjectInputStream p = new ObjectInputStream(iStream);
                CachedObject o = (CachedObject)p.readObject();
                iStream.close();
                FileInfo f = new FileInfo();
                f.url = o.url;
                f.lastModified = o.lastModified;
                f.lastAccessed = o.lastAccessed;
                f.recieved = o.recieved;
                f.expires = o.expires;
                f.maxAge = o.maxAge;
                // The dictionary's entry for this same copy keeps its last access and changed expiry.
                FileInfo d = (FileInfo)fileInfos.get(f.url);
                if(d != null && d.recieved == f.recieved)f = d;
                temp.put(f.url, f);
                theData.put(f.url, theFiles[i]);
                currentBytes+=new File(path+File.separatorChar+theFiles[i]).length();
               } catch (IOException e){}
              catch (ClassNotFoundException c){}
              
            }
            fileInfos = temp;
        }
    }



    String getOldest(){
		Enumeration e = fileInfos.elements();
        FileInfo tmp;
		String oldestName = null;
		// Returns the smallest lastAccessed, or null when empty. Ties keep the first one
		// enumerated.
		long oldesttime = Long.MAX_VALUE;
		while(e.hasMoreElements()){
			tmp = (FileInfo)e.nextElement();
			if(tmp.lastAccessed < oldesttime){
				oldesttime = tmp.lastAccessed;
				oldestName = tmp.url;
			}
		}
		return oldestName;
	}

    String findHeader(CachedObject o, String key){
		for(int i=0; i<o.headers.length; i++){
			// Returns the matching header entry itself, not a value after it.
			if(o.headers[i].equalsIgnoreCase(key))return o.headers[i];
		}
		return null;
	}

}
