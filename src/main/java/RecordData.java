/**
 * Pairs a record ID with that record's bytes.
 */
public final class RecordData
{
	public int id;
	public byte[] data;

	public RecordData(int id, byte[] data)
	{
		this.id = id;
		this.data = data;
	}
}
