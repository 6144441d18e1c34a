/*
 * Passes bytes through from a source stream while counting them, updating the canvas status and
 * progress, and, when saveToStore is set, copying them into the "store00" record store in chunks
 * of just over 100 KB. Both read methods share the buffer and counters. Each calls finish when the
 * source reports end of stream or the count equals the declared length. finish writes the
 * remaining buffer as a last record, restores the title and, in mode 4, reports whether saving
 * worked; the finished flag keeps this wrap-up to a single run.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

public final class DownloadStream extends InputStream
{
	public int bytesRead = 0;
	public PlayerCanvas view = null;
	public int totalLength = 0;
	public boolean saveToStore = false;
	public RecordStore store;
	public ByteArrayOutputStream buffer;
	public int recordCount = 0;
	public int firstRecordId = 0;
	public int lastRecordId = 0;
	public int totalBytes = 0;
	public boolean storeFailed = false;
	public int readCalls = 0;
	public MediaPlayerThread request;
	public long flushThreshold = 0;
	public String title;

	public boolean finished = false;

	public volatile InputStream source;

	public DownloadStream(InputStream source, PlayerCanvas view, int contentLength, boolean saveToStore, MediaPlayerThread request, String key, String name)
	{
		this.source = source;
		this.view = view;
		this.totalLength = contentLength;
		this.saveToStore = saveToStore;
		this.request = request;
		this.title = name;
		if (saveToStore)
		{
			try
			{
				// If opening fails, store stays null, so the first addRecord throws and
				// storeFailed becomes true.
				store = RecordStore.openRecordStore("store00", true);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// buffer up to 100 KB before writing a record
		flushThreshold = 1024 * 100;
		buffer = new ByteArrayOutputStream();
		// Mode 5 shows the key hints for the whole transfer, since reads only rewrite the status
		// when mode is not 5.
		if (request.mode == 5)
			view.setStatus("0=Cancel 8=Save");
		else
			view.setStatus("Downloading..");
	}

	public final int read() throws IOException
	{
		int bite;
		if ((bite = source.read()) == -1)
		{
			finish();
		}
		else
		{
			if (saveToStore)
			{
				buffer.write(bite);
				buffer.flush();
				// see if it needs to be flushed
				if (buffer.size() > flushThreshold)
				{
					flushToStore(buffer.toByteArray());
				}
			}
			bytesRead++;
			if (request.mode != 5)
				view.setStatus("Downloading...");
			// finish once the declared content length is reached
			if (bytesRead == totalLength)
			{
				finish();
			}
		}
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
		if ((read = source.read(b, off, len)) == -1)
		{
			finish();
		}
		else
		{
			if (saveToStore)
			{
				buffer.write(b, off, read);
				buffer.flush();
				// see if it needs to be flushed
				if (buffer.size() > flushThreshold)
				{
					// The test is strictly greater than, so every record but the last holds over
					// 102400 bytes; with 1024-byte reads the 101st read brings the buffer to
					// 103424 and triggers the write.
					flushToStore(buffer.toByteArray());
				}
			}
			bytesRead += read;
			if (request.mode != 5)
				view.setStatus("Downloading...");
			// finish once the declared content length is reached
			if (bytesRead == totalLength)
			{
				finish();
			}
		}
		// Progress is reported only from the array form, on every call including the end-of-stream
		// one.
		view.setProgress(bytesRead, totalLength);
		return read;
	}

	private int flushToStore(byte[] bytes)
	{
		// -1 comes back when saving is off or the add fails, and finish stores it in lastRecordId.
		int id = -1;
		if (saveToStore)
		{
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
				storeFailed = true;
			}
			// clean up the byte array and make a new one
			try { buffer.close(); } catch (Exception e) { }
			buffer = new ByteArrayOutputStream();
		}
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
			// When saving, the remainder is written even if empty, giving a zero-byte last record.
			lastRecordId = flushToStore(buffer.toByteArray());
			view.setMediaActive(true);
			try { close(); } catch (Exception e) { e.printStackTrace(); }
			finished = true;
			view.setTitle(title);
			if (request.mode == 4)
			{
				if (!storeFailed)
					view.setStatus("Saved. Press 0 to exit");
				else
					view.setStatus("Error downloading");
			}
		}
	}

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
