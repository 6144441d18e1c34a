/**
 * Holds one stored item's fields, each set once by the constructor; note the constructor takes
 * kind before title. DeleteThread uses id as the meta record id.
 */
public final class StoreEntry {
	public int id;

	public String label;

	public String title;

	public String kind;

	public String uniqueId;

	public String mediaUrl;

	public String description;

	public String origin;

	public StoreEntry(int _id, String _label, String _kind, String _title, String _uniqueId, String _description,
			String _mediaUrl, String _origin) {
		id = _id;

		label = _label;
		kind = _kind;

		title = _title;
		uniqueId = _uniqueId;

		mediaUrl = _mediaUrl;

		description = _description;
		origin = _origin;

	}

}
