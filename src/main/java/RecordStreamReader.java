/*
 * Presents a file stored across consecutive records of "store00" as one InputStream. The
 * constructor reads a first-last record range from the descriptor string and loads the first
 * record. read then serves bytes from the current record, loads the next one once it is used up,
 * and returns -1 after the last. Skip, mark and available() do nothing useful.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

public final class RecordStreamReader extends InputStream {

	public RecordStore store;
	public volatile InputStream wrappedStream;
	public int offset = 0, recordIndex = 0, lastRecord = 0;
	public String range;
	public byte[] recordData = null;
	public PlayerCanvas listener = null;
	
	public RecordStreamReader(String record, PlayerCanvas listener) {
		this.listener = listener;
		this.range = record.substring(record.indexOf("\u001D") + 1, record.indexOf("\u001E"));
		int fileSize = Integer.parseInt(record.substring(record.indexOf("\u001E") + 1, record.indexOf("\u001F")));
		
		try {
			store = RecordStore.openRecordStore("store00", true);
			recordIndex = Integer.parseInt(this.range.substring(0, this.range.indexOf("-")));
			lastRecord = Integer.parseInt(this.range.substring(this.range.indexOf("-") + 1, this.range.length()));
			recordData = store.getRecord(recordIndex);
			
			listener.setStatus("Decoding..");
		}
		catch(Exception ex) {
			ex.printStackTrace();
			return;
		}
	}
	
	public final int read() throws IOException {
		byte[] one = new byte[1];
		return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;

	}

	public final int read(byte[] b) throws IOException {
		return (read(b, 0, b.length));
	}

	public final int read(byte[] b, int off, int len) throws IOException {
		
		try {
			int end = len + offset;
			// A request past the end of the current record is cut to what is left: with 100 bytes
			// and offset 90, len 20 becomes 10.
			if(end > recordData.length) {
				len = (recordData.length - offset);
				end = recordData.length;
			}
			
			// end of the last record reached
			if(offset == end && end == recordData.length && recordIndex == lastRecord) {
				try {
					store.closeRecordStore();
					return -1;
				}
				catch(Exception ex2) {
					return -1;
				}
			}

			System.arraycopy(recordData, offset, b, off, len);
			offset += len;
			
			// current record consumed, move on to the next one
			if(end == recordData.length && recordIndex < lastRecord) {
				recordIndex++;
				recordData = store.getRecord(recordIndex);
				listener.setStatus("Decoding...");
				offset = 0;
			}

			return(len);
		}
		catch(Exception ex) {
			ex.printStackTrace();
			return -1;
		}

	}

	public final long skip(long n) throws IOException {
		return(0);
	}

	public final int available() throws IOException {
		return(0);
	}

	public final synchronized void mark(int readlimit) { }

	public final synchronized void reset() throws IOException { }

	public final boolean markSupported() {
		return(false);
	}

	public final void close() throws IOException {
		try { wrappedStream.close(); } catch(Exception ex) { }
		try { store.closeRecordStore(); } catch(Exception ex) { }
	}

}
