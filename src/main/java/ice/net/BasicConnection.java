/*
 * Carries one HTTP exchange over a socket: it sends the request, parses the status line and
 * headers out of one byte buffer, and hands the body to a CachedInputStream. getInputStream must
 * run first; it leaves pos at the first body byte and detects chunked transfer encoding. moreData
 * then supplies further data to that stream, either as raw socket bytes or as one decoded chunk at
 * a time. The chunk helpers all work on the startindex..lastreadindex window of buf. Each instance
 * is counted in ConnectionManager and released at most once, by close or finalization.
 */
package ice.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

class  BasicConnection implements Connection {
	private Socket socket;
	private InputStream in;
	private OutputStream out;
	private boolean opened;
	private byte[] buf = new byte[8192];
	private int pos;
	private int numRead;
	private int startTokenPos;
	/**
	 * Parser state: 0 expects the status line, 1 expects header lines, and 2 means the headers are
	 * complete.
	 */
	private int mode;
	/**
	 * Set after a line is consumed, so the CR and LF that follow are skipped before the next line
	 * is parsed.
	 */
	private boolean skipCRLFs = false;
	private HttpURLConnection curCon;
	private CachedInputStream curStream;
	private CacheManager cacheMgr;
	private int curBodyLength;
	private int curBodyPos;
	private byte[] curBody;
	private boolean chunked;
	private int chunkSize;
	private boolean moreBuffered = true;
	/**
	 * In chunked mode the undecoded bytes are buf[startindex..lastreadindex); pos and numRead are
	 * used only while reading headers.
	 */
	private int startindex;
	private int lastreadindex;
	private boolean error;
	private boolean chunkFinished = false;
	private boolean streamFinished = false;
	private boolean isallocated=false;
	BasicConnection(CacheManager cm, Socket s) throws IOException{
		ConnectionManager.allocateInstance();
		isallocated=true;
		cacheMgr = cm;
		socket = s;
		in = socket.getInputStream();
		out = socket.getOutputStream();
		opened = true;
	}


	public synchronized void close() throws IOException{
		if (isallocated)ConnectionManager.freeInstance();
		isallocated=false;
		 socket.close();
		opened = false;
	}

	public void finalize(){
		if (isallocated) {
			isallocated=false;
			ConnectionManager.freeInstance();
		}
	}

	synchronized void disconnect(HttpURLConnection con) throws IOException{
		 // Closes only the socket; the ConnectionManager count is released by close or finalize.
		 socket.close();
		opened = false;
	}

	public synchronized boolean moreData() throws IOException{
		if (!chunked){
			// Without chunking, up to 4096 raw bytes are pushed as they arrive; in both modes a
			// false result means end of stream.
			byte[] tmpBuffer = new byte[4096];
			int byteCount = in.read(tmpBuffer, 0, 4096);
			if (byteCount != -1){
				curStream.pushData(tmpBuffer, 0, byteCount);
				return true;
			}
			return false;
		}else {
			byte[] tmp = getChunk();
			if ( tmp!=null) {
				curStream.pushData(tmp,0,tmp.length);
				return true;
			}
			return false;
		}




	}
	synchronized InputStream getInputStream(HttpURLConnection con) throws IOException{
		curCon = con;
		// Later calls reuse the same stream, so the request is written only once per connection.
		if (curStream != null){
			return curStream;
		}

		con.writeHTTPRequest(out);
		while (mode != 2){
			// When the buffer is full, the unparsed bytes from startTokenPos move to the front.
			// For example, with 8192 bytes and startTokenPos 8000, 192 bytes remain and reading
			// resumes at index 192.
			if (pos == buf.length){
				System.arraycopy(buf, startTokenPos, buf, 0, pos - startTokenPos);
				pos = buf.length - startTokenPos;
				startTokenPos = 0;
				numRead = pos;
			}

			int n=0;
			try{
					if (opened) n = in.read(buf, numRead, buf.length - numRead);
			}
			catch (IOException e){
				n=-1;
			}
			// End of stream, a read error or a closed socket before the headers end all yield null
			// instead of a stream.
			if (n <= 0)return null;
			numRead += n;
			while (pos < numRead && mode != 2){
				// Consumes one optional CR and one optional LF; the flag is cleared only once a
				// later byte is already buffered.
				if (skipCRLFs == true){
					if (buf[pos] == '\r') pos++;
					if (pos < numRead && buf[pos] == '\n') pos++;
					if (pos < numRead) skipCRLFs = false;
					continue;
				}

				if (mode == 0){
					parseStatusLine();
					continue;
				}

				if (mode == 1)
					parseHeaderLine();
			}
		}
		String key="";
		int ind = 0;
		byte[] temp = null;

		// Scans header keys by index until none remain or chunking is found; chunk decoding starts
		// at the first body byte.
		while ( key != null && !chunked){
			key = con.getHeaderFieldKey(ind);
			if (key != null && key.equalsIgnoreCase("Transfer-Encoding")){
				String val = con.getHeaderField(ind);
				if (val != null && val.equalsIgnoreCase("chunked")){
					chunked = true;
					startindex = pos;
					lastreadindex = numRead;
					temp = getChunk();
				}

			}
			ind++;
		}
		// Without chunking, the body bytes already buffered after the headers are passed on; with
		// chunking, only the first decoded chunk is passed on.
		if (!chunked)curStream= new CachedInputStream(con, cacheMgr, this, buf, pos, numRead - pos);
		else {
			int chunkLength=0;
			if (temp != null)chunkLength = temp.length;
			curStream = new CachedInputStream(con,cacheMgr,this,temp,0,chunkLength);
		}
		return curStream;

	}


	private void printAStream(InputStream stream,byte[] alreadyread,int length){
		int status = 0;
		byte[] someData = null;
		Vector alltheData = new Vector();
		while (status !=-1){
			try{
			 // Reads the stream to its end in blocks of 1,000,000 bytes and prints each block
			 // trimmed.
			 someData = new byte[1000000];
			 status = stream.read(someData,0,1000000);
			 if (status != -1) alltheData.addElement(new String(someData).trim());
			}catch (IOException e){
			}
		}

		System.out.println("String dump starts");
		for (int i = 0 ; i< alltheData.size() ; i++){
			System.out.print((String)alltheData.elementAt(i));
		}
		System.out.println("String dump ends");
	}


	private synchronized byte[] getChunk(){
		if (!chunked) return null;
		if (streamFinished) return null;
		error = false;
		chunkFinished = false;
		int [] results= new int[2];
		while (!chunkFinished && !error ){
			int val = detectChunk(startindex,lastreadindex,results);
			if (streamFinished) return null;
			if (val > 0 || (val == 0 && chunkFinished)){
				//this is when we actually get a chunk
				byte[] ret = new byte[results[1]-results[0]];
				System.arraycopy(buf,results[0], ret, 0, results[1]-results[0]);
				startindex=results[1];
				// Tops up the buffer when fewer than 100 bytes follow the payload, so the trailing
				// CRLF and the next size line are likely buffered.
				if (lastreadindex - startindex < 100){
					readMore(16000);
				}
				startindex+=2;//move past the CRLF
				return ret;
			}
			if (val == 0 && !error && !chunkFinished){
				//we have to read more data.
				if (startindex != lastreadindex ){
					//there's still a chunk but we need more
					increaseBuffer();
					int bt = readMore(500);
					if (bt == -1)return null;
				}else{
					buf = new byte[4096];
					int byteCount = -1;
					try{
					byteCount = in.read(buf, 0, 4096);
					lastreadindex = byteCount;
					startindex = 0;
					}catch(IOException e){
					}
					if (byteCount == -1) return null;
				}
			}
			if (val < 0){
				//read a certain amount of more bytes
				if (lastreadindex - val > buf.length){
					increaseBuffer();
				}
				int byteCount = readMore(- val);
				if (byteCount == -1) return null;

			}
		}
		return null;
	}

	private synchronized int readMore(int howMany){
		//read more data into a buffer and return the number of read bytes.
		int byteCount=-1;
		// Grows the buffer once if the request exceeds the free tail, then clamps it, so fewer
		// bytes than asked may be read. The result -1 covers both end of stream and IOException.
		if (howMany > (buf.length - lastreadindex)){
			increaseBuffer();
		}
		if (howMany > (buf.length - lastreadindex)){
			howMany = buf.length - lastreadindex;
		}
		try{
			byteCount = in.read(buf, lastreadindex, howMany);
			if (byteCount != -1) {
				lastreadindex+=byteCount;
				}
		}catch (IOException e ){

			}
		return byteCount;

	}

	private synchronized void increaseBuffer(){
		// Doubles the capacity and moves the live window to the front: a 4096-byte buffer with
		// window 1000..4000 becomes 8192 bytes with window 0..3000.
		byte[] tmp = new byte[buf.length * 2];
		System.arraycopy(buf, startindex, tmp, 0, lastreadindex - startindex);
		buf = tmp;
		lastreadindex -=startindex;
		startindex = 0;
	}

	private synchronized int detectChunk (int startIndex, int endindex, int[]ch){
//returns 0 when no chunk size line is buffered yet, otherwise the number of
//buffered bytes beyond the chunk (negative when bytes are still missing)

		int i = startIndex;
		boolean found = false;
		if (startIndex == endindex - 1) return 0;//no more data
		if ( endindex > buf.length){
			//illegal state, wrong use of this method
			error = true;
			return 0;
		}
		while (!found && i< buf.length -1 && i < endindex -1) {
			if (buf[i] == '\r' && buf[i+1] == '\n') found = true;
			else i++;
		}
		if (!found) {
			// Eight or more bytes without a CRLF are treated as an invalid size line.
			if (endindex - startIndex >= 8){
				error = true;
			}
			return 0;
		}
		int bytesInNumber = i+2-startIndex; //should usually be < 8, the +2 is for CRLF
		ch[0] = i+2; //the start index of our chunk
		String theNumber = new String(buf,startIndex,i-startIndex);
		// A chunk extension (";name=value") may follow the size.
		if (theNumber.indexOf(';') >= 0) theNumber = theNumber.substring(0, theNumber.indexOf(';'));
		theNumber = theNumber.trim();
		int t=0;
		try {
			t = Integer.valueOf(theNumber,16).intValue();
	}catch (Exception e){
	}
	// Rejects sizes whose payload end index would overflow an int.
	if (t < 0 || t > Integer.MAX_VALUE - (i+2)){
		error = true;
		return 0;
	}
	// A zero size marks the last chunk, after which getChunk returns no more data.
	if (t== 0 ) streamFinished = true;
		ch[1]=i+2+t;
		// This is the number of bytes after the size line minus the payload size. With "5\r\nhel"
		// buffered, bytesInNumber is 3 and the result is (5-3)*-1 = -2, so two bytes are missing.
		// A result of exactly zero means the chunk is complete.
		int bytesBeyondChunk = (t-(endindex-(startIndex+bytesInNumber))) * -1;
		if (bytesBeyondChunk==0)chunkFinished = true;
		if (t+i > startindex-endindex)  return bytesBeyondChunk;
		return startIndex+t+bytesInNumber;
	}

	private void parseStatusLine(){
		while (pos < numRead && (buf[pos] != '\n' && buf[pos] != '\r'))pos++;

		if (pos < numRead){
			try{
				curCon.parseStatusLine(new String(buf, startTokenPos, pos - startTokenPos));
			}catch (Exception ex){
				ex.printStackTrace();
			}
			startTokenPos = pos;
			skipCRLFs = true;
			mode = 1;
		}
	}

	private void parseHeaderLine(){
		boolean lineEnded = false;
		while (pos < numRead){
			byte c = buf[pos];

			if (lineEnded){
				// After an LF, a space or tab continues a folded header, and a CR or LF marks the
				// blank line that ends the headers. Any other byte steps pos back onto the LF, so
				// the header text stops before it.
				if (c == ' ' || c == '\t'){
					lineEnded = false;
				}else{
					if (c == '\r'){
						pos += 2;
						mode = 2;
						break;
					}

					if (c == '\n'){
						pos++;
						mode = 2;
						break;
					}

					pos--;
					break;
				}
			}

			if (c == '\n')
				lineEnded = true;

			pos++;

			// When the scan reaches the second-to-last buffered byte, more data is appended so the
			// byte after an LF can be inspected.
			if (pos == numRead - 1){
				int byteCount = -1;
				try{
					byteCount = in.read(buf, numRead, buf.length - numRead);
				}catch (IOException e){

				}
				if (byteCount > 0)numRead += byteCount;
			}
		}

		if (pos <= numRead){
			curCon.parseHeaderLine(new String(buf, startTokenPos, pos - startTokenPos));
			startTokenPos = pos;

			// After the blank line, pos already points at the body, so no CRLF skipping follows.
			if (mode == 2)
				skipCRLFs = false;
			else
				skipCRLFs = true;
		}
	}

}
