/**
 * One playable item: a search result, an enclosure or picture of a feed item, a message's media
 * or an imported file. filePath is its file type, name or URL, origin the feed it came from.
 */
public final class MediaItem {
	public String url;

	public String title;

	public String length;

	public String filePath;

	public String mediaType;

	public String origin;

	public MediaItem(String _url, String _title, String _length, String _filePath, String _mediaType,
			String _origin) {
		url = _url;
		title = _title;
		length = _length;
		filePath = _filePath;
		mediaType = _mediaType;
		origin = _origin;
	}
}
