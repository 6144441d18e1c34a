/**
 * One stored item. DeleteThread uses id as the record id in "store00meta".
 */
public final class StoreEntry {
	public int id;

	public String label;

	public String description;

	public String kind;

	public String date;

	public String subject;

	public String sender;

	public String url;

	public StoreEntry(int _id, String _label, String _kind, String _description, String _date, String _sender,
			String _subject, String _url) {
		id = _id;

		label = _label;
		kind = _kind;

		description = _description;
		date = _date;

		subject = _subject;

		sender = _sender;
		url = _url;

	}

}
