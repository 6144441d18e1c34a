/*
 * Shows a feed's logo as a canvas overlay, with an on-device cache keyed by feed URL. load first
 * looks in "logocacheindex" for an entry "url recordId" that points into "logocache"; on a hit the
 * cached bytes are drawn. Otherwise the feed is read as text and a logo address is taken from an
 * itunes:image tag or an RSS url element. The logo is then fetched, scaled to fit between two text
 * lines of the canvas, and stored with a new index entry.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class LogoFetcher
{
	public String url;
	public PlayerCanvas target;
	public HttpConnection hc = null;
	public InputStream input = null;
	public InputStreamReader isr = null;

	public LogoFetcher(String url, PlayerCanvas target)
	{
		this.url = url;
		this.target = target;
	}

	public final void load()
	{
		fetchFeed(url);
	}

	private boolean isCached(String url)
	{
		System.out.println("checkIfCached(" + url + ")");

		// system vars
		RecordStore indexStore = null;
		RecordStore cacheStore = null;
		RecordEnumeration ren = null;

		byte[] indexRecord = null;
		byte[] data = null;

		try
		{
			// need to iterate through every record, compare URL, and if there is a match
			// display that cached record
			indexStore = RecordStore.openRecordStore("logocacheindex", false);
			ren = indexStore.enumerateRecords(null, null, false);

			for (int i = 0; i < ren.numRecords(); i++)
			{
				try
				{
					int nextId = ren.nextRecordId();
					indexRecord = indexStore.getRecord(nextId);
					String recordString = new String(indexRecord);
					// Entries split at the first space: URL before, decimal record ID after.
					String recordUrl = recordString.substring(0, recordString.indexOf(" "));
					String recordId = recordString.substring(recordString.indexOf(" ") + 1, recordString.length());

					// get the cache and load the record
					if (url.equals(recordUrl))
					{
						try
						{
							cacheStore = RecordStore.openRecordStore("logocache", false);
							data = cacheStore.getRecord(Integer.parseInt(recordId));
							break;
						}
						catch (Exception e) { e.printStackTrace(); }
					}
				}
				catch (Exception e) { }
			}
		}
		catch (Exception e)
		{
			// Failing to open the index, which is opened without create, counts as a miss.
			try { ren.destroy(); } catch (Exception e2) { }
			try { indexStore.closeRecordStore(); } catch (Exception e2) { }
			return false;
		}
		try { ren.destroy(); } catch (Exception e2) { }
		try { indexStore.closeRecordStore(); } catch (Exception e2) { }
		try { cacheStore.closeRecordStore(); } catch (Exception e2) { }

		if (data != null)
		{
			// A null URL is passed so a cached logo is not cached again.
			showLogo(null, null, data);
			return true;
		}
		return false;
	}

	private void fetchFeed(String url)
	{
		if (!isCached(url))
		{
			try
			{
				hc = Mutoview.openConnection(url);
				input = hc.openInputStream();

				char buffer[] = new char[1024];
				StringBuffer sb = new StringBuffer();
				isr = new InputStreamReader(input);

				int count;
				while ((count = isr.read(buffer, 0, buffer.length)) != -1)
				{
					sb.append(buffer, 0, count);
				}
				if (hc != null) { try { hc.close(); } catch (Exception hce) { } }
				if (input != null) { try { input.close(); } catch (Exception ice) { } }
				String body = sb.toString();

				String logoHref = null;
				// standard:  assume this is on a channel or item
				if (body.indexOf("<itunes:image href=") != -1)
				{
					// Skips the 19-character marker plus one more character, dropping an opening
					// quote; text up to "/>" then has remaining quotes turned into spaces and
					// trimmed.
					logoHref = body.substring(body.indexOf("<itunes:image href=") + 20, body.length());
					logoHref = logoHref.substring(0, logoHref.indexOf("/>"));
					logoHref = logoHref.replace('\"', ' ');
					logoHref = logoHref.trim();
				}
				// assume this is an RSS channel with an <image> element
				else if (body.indexOf("<image>") != -1 && body.indexOf("<url>") != -1)
				{
					// Starting one past "<url>" leaves "url>abc</url>...", so the next line takes
					// the text between the first ">" and "<", giving "abc".
					logoHref = body.substring(body.indexOf("<url>") + 1, body.length());
					logoHref = logoHref.substring(logoHref.indexOf(">") + 1, logoHref.indexOf("<"));
				}
				showLogo(url, logoHref, null);
			}
			catch (Exception e) { e.printStackTrace(); }
			if (hc != null) { try { hc.close(); } catch (Exception hce) { } }
			if (input != null) { try { input.close(); } catch (Exception ice) { } }
		}
	}

	private void showLogo(String url, String logoUrl, byte[] logoCache)
	{
		// network vars
		HttpConnection hc = null;
		InputStream input = null;

		// make the logo
		byte[] logo = null;
		try
		{
			Image image = null;
			if (logoCache == null)
			{
				hc = Mutoview.openConnection(logoUrl);
				input = hc.openInputStream();
				int cntRead;
				byte[] buffer = new byte[1024];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				while ((cntRead = input.read(buffer, 0, buffer.length)) != -1)
				{
					baos.write(buffer, 0, cntRead);
				}
				logo = baos.toByteArray();
				try { baos.close(); } catch (Exception e) { }
				try { input.close(); } catch (Exception e) { }
				try { hc.close(); } catch (Exception e) { }

				image = Image.createImage(logo, 0, logo.length);
			}
			else
			{
				image = Image.createImage(logoCache, 0, logoCache.length);
			}
			Image scaledImage = scaleImage(image);
			target.setOverlay(scaledImage);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// cache it
		if (logoCache == null)
		{
			try { input.close(); } catch (Exception e) { };
			try { hc.close(); } catch (Exception e) { };
			if (logo == null)
			{
				// If fetching failed before any bytes were collected, a one-byte placeholder is
				// cached, so the feed URL gets an index entry and isCached reports a hit next time
				// instead of refetching.
				logo = new byte[1];
				logo[0] = (byte)0xBB;
			}
			// The key is the feed URL given to showLogo, not the logo address.
			cacheLogo(logo, url);
		}
	}

	private static void cacheLogo(byte[] logo, String url)
	{
		RecordStore thumbnailStore = null;
		RecordStore indexStore = null;
		try
		{
			// cache new record
			thumbnailStore = RecordStore.openRecordStore("logocache", true);
			// The logo record is added first so its ID can go into the index entry.
			int recordId = thumbnailStore.addRecord(logo, 0, logo.length);
			thumbnailStore.closeRecordStore();
			// record new record link
			indexStore = RecordStore.openRecordStore("logocacheindex", true);
			String indexRecord = url + " " + recordId;
			byte[] indexArray = indexRecord.getBytes();
			indexStore.addRecord(indexArray, 0, indexArray.length);
			indexStore.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		try { thumbnailStore.closeRecordStore(); } catch (Exception e) { }
		try { indexStore.closeRecordStore(); } catch (Exception e) { }
	}

	private Image scaleImage(Image sourceImage)
	{
		int dstBit = 0;
		int srcRows = sourceImage.getHeight();
		int srcCols = sourceImage.getWidth();
		int dstRows = sourceImage.getHeight();
		int dstCols = sourceImage.getWidth();

		if (srcCols >= srcRows)
		{
			// image width at least its height and greater than screen width
			if (srcCols > target.getWidth())
			{
				// fit to the screen width, then shrink until it fits between the text lines
				dstCols = target.getWidth();
				// Example: 400x300 on a 240-wide canvas gives 240*100/400 = 60, then 60*300/100 =
				// 180 rows.
				dstBit = dstCols * 100;
				dstRows = dstBit / srcCols;
				dstRows = dstRows * srcRows / 100;
				// Space left is the canvas height less two font lines padded by 6 each; with
				// height 320 and a 14-pixel font that is 280, so 180 rows skip the loop, while
				// taller results shrink the width by 10 per pass.
				while (dstRows > target.getHeight() - ((target.font.getHeight() + 6) * 2))
				{
					dstCols -= 10;
					dstBit = dstCols * 100;
					dstRows = dstBit / srcCols;
					dstRows = dstRows * srcRows / 100;
				}
			}
		}
		// height greater than width
		else
		{
			// greater than vertical view
			if (srcRows > target.getHeight())
			{
				// fit to the space between the text lines
				dstRows = target.getHeight() - ((target.font.getHeight() + 6) * 2);
				// Example: a 300x600 image with 280 rows free gives 28000/600 = 46, then
				// 46*300/100 = 138 columns.
				dstBit = dstRows * 100;
				dstCols = dstBit / srcRows;
				dstCols = dstCols * srcCols / 100;
			}
		}

		// make the new image
		Image tempImage = Image.createImage(dstCols, dstRows);

		// set the gfx
		Graphics g = tempImage.getGraphics();
		int des = Graphics.LEFT|Graphics.TOP;
		for (int y = 0; y < dstRows; y++)
		{
			for (int x = 0; x < dstCols; x++)
			{
				g.setClip(x, y, 1, 1);
				// Each 1x1 clip shows source pixel x*srcCols/dstCols at x, a nearest-neighbour
				// sample.
				g.drawImage(sourceImage, x - (x * srcCols / dstCols), y - (y * srcRows / dstRows), des);
			}
		}
		return tempImage;
	}
}
