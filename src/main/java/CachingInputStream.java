import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Gauge;
import javax.microedition.rms.RecordStore;

/**
 * Pass-through stream that also stores every byte read in "store00". Records run from
 * firstRecordId to lastRecordId, with recordCount and totalBytes describing what was written. The
 * gauge, which must be non-null, tracks bytesRead.
 */
public final class CachingInputStream extends InputStream
{
	public int bytesRead = 0;
	public int totalLength = 0;
	public RecordStore store;
	public String key;
	public String name;
	public ByteArrayOutputStream buffer;
	public int recordCount = 0;
	public int firstRecordId = 0;
	public int lastRecordId = 0;
	public int totalBytes = 0;
	public int readCalls = 0;
	public boolean finished = false;
	public long flushThreshold = 0;
	public Gauge progress = null;
	public volatile InputStream source;

	public CachingInputStream(InputStream source, int contentLength, Gauge gauge)
	{
		progress = gauge;
		this.source = source;
		totalLength = contentLength;

		try
		{
			store = RecordStore.openRecordStore("store00", true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// buffer up to 100 KB before writing a record
		flushThreshold = 1024 * 100;
		buffer = new ByteArrayOutputStream();
	}

	public final int read() throws IOException
	{
		int bite;
		// the declared content length was reached on an earlier call
		if (bytesRead == totalLength)
		{
			return -1;
		}
		if ((bite = source.read()) == -1)
		{
			finish();
		}
		else
		{
			buffer.write(bite);
			buffer.flush();
			// see if it needs to be flushed
			if (buffer.size() > flushThreshold)
			{
				flushToStore(buffer.toByteArray());
			}
			bytesRead++;
			progress.setValue(bytesRead);
			// stop at the declared content length
			if (bytesRead == totalLength)
			{
				finish();
			}
		}
		// The call that reads the final byte returns it; the next call returns -1. A totalLength
		// that is never hit leaves the end to the source.
		return bite;
	}

	public final int read(byte[] b) throws IOException
	{
		return read(b, 0, b.length);
	}

	public final int read(byte[] b, int off, int len) throws IOException
	{
		int read;
		readCalls++;
		Mutoview.logEvent(1, 9);
		if (bytesRead == totalLength)
		{
			return -1;
		}
		if ((read = source.read(b, off, len)) == -1)
		{
			finish();
		}
		else
		{
			buffer.write(b, off, read);
			buffer.flush();
			// see if it needs to be flushed
			if (buffer.size() > flushThreshold)
			{
				flushToStore(buffer.toByteArray());
			}
			bytesRead += read;
			progress.setValue(bytesRead);
			// stop at the declared content length
			if (bytesRead == totalLength)
			{
				finish();
			}
		}
		return read;
	}

	private int flushToStore(byte[] bytes)
	{
		// On a failed add, id stays -1 and the buffered bytes are discarded anyway.
		int id = -1;
		try
		{
			id = store.addRecord(bytes, 0, bytes.length);
			recordCount++;
			lastRecordId = id;
			totalBytes += bytes.length;
			if (recordCount == 1)
			{
				firstRecordId = id;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// clean up the byte array and make a new one
		try { buffer.close(); } catch (Exception e) { }
		buffer = new ByteArrayOutputStream();
		return id;
	}

	public final long skip(long n) throws IOException
	{
		return source.skip(n);
	}

	public final int available() throws IOException
	{
		return source.available();
	}

	private void finish()
	{
		if (!finished)
		{
			// Called both at source end and at totalLength; finished makes it run once. The
			// remainder is stored even when empty.
			flushToStore(buffer.toByteArray());
			try { close(); } catch (Exception e) { e.printStackTrace(); }
			try { store.closeRecordStore(); } catch (Exception e) { }
			finished = true;
		}
	}

	/**
	 * No-op, so the source stays open.
	 */
	public final void close() throws IOException
	{
	}

	public final synchronized void mark(int readlimit)
	{
		source.mark(readlimit);
	}

	public final synchronized void reset() throws IOException
	{
		source.reset();
	}

	public final boolean markSupported()
	{
		return source.markSupported();
	}
}
