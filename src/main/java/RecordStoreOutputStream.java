import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Buffers written bytes and stores them in "store00" as records of just over 100 KB. close stores
 * the remainder once.
 */
public final class RecordStoreOutputStream extends OutputStream
{
	public RecordStore store;
	public ByteArrayOutputStream buffer;
	public int recordCount = 0;
	public int firstRecordId = 0;
	public int lastRecordId = 0;
	public int totalBytes = 0;
	public long flushThreshold = 0;
	public String status = "none";
	public boolean flushed = false;

	public boolean enabled = true;

	public RecordStoreOutputStream(ByteArrayOutputStream dataIn)
	{
		// Existing contents of dataIn become part of the first record. After the first record,
		// dataIn is no longer written to.
		buffer = dataIn;
		if (enabled)
		{
			try
			{
				store = RecordStore.openRecordStore("store00", true);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// buffer up to 100 KB before writing a record
		flushThreshold = 1024 * 100;
	}

	public final void write(int dataIn)
		throws IOException
	{
		if (enabled)
		{
			buffer.write(dataIn);
			// see if it needs to be flushed
			if (buffer.size() > flushThreshold)
			{
				writeRecord(buffer.toByteArray());
			}
		}
	}

	public final void write(byte[] dataIn)
		throws IOException
	{
		write(dataIn, 0, dataIn.length);
	}

	public final void write(byte[] dataIn, int startIn, int lenIn)
		throws IOException
	{
		if (enabled)
		{
			buffer.write(dataIn, startIn, lenIn);
			// see if it needs to be flushed
			if (buffer.size() > flushThreshold)
			{
				writeRecord(buffer.toByteArray());
			}
		}
	}

	private void finishWrite()
	{
		// Stores the remainder even when empty. A failed add, here or before, is reported.
		writeRecord(buffer.toByteArray());
		status = enabled ? "" + totalBytes + " bytes saved." : "Error saving the recording";
		flushed = true;
	}

	private int writeRecord(byte[] bytes)
	{
		int id = -1;
		try
		{
			// store is null if opening failed, so this throws, the bytes are dropped and writing
			// stops.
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
			enabled = false;
		}
		// make a new byte array
		buffer = new ByteArrayOutputStream();
		return id;
	}

	public final void flush()
		throws IOException
	{
		buffer.flush();
	}

	public final void close()
		throws IOException
	{
		try
		{
			// flushed keeps a second close from adding another record.
			if (!flushed)
			{
				flush();
				finishWrite();
				try { store.closeRecordStore(); } catch (Exception e) { }
			}
		}
		catch (IOException ioe) { }
		// After finishWrite this is always a fresh buffer, never dataIn.
		buffer.close();
	}
}
