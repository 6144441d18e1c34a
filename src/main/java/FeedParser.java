/*
 * Pulls fields out of one feed item's markup in feedXml by plain string searches, storing the
 * results in entries under tag-like keys. A caller sets feedXml and feedKind, then calls parse.
 * Kind 0 reads RSS-style tags such as link, description, pubDate and enclosure; any other kind
 * reads Atom-style tags such as published, link rel/href, and content or summary with a type. Tag
 * attributes go through parseAttributes into a Hashtable. Marked-up bodies go through htmlToText,
 * which returns a Vector holding the plain text first and any image URLs after it.
 */
import java.util.Hashtable;
import java.util.Vector;

public final class FeedParser{
	/**
	 * Results of parse: link and pubDate hold Strings, enclosure holds an attribute Hashtable, and
	 * body keys hold Vectors. parse never clears this table, so keys from an earlier parse stay
	 * unless they are overwritten.
	 */
	public Hashtable entries = new Hashtable();
	/**
	 * Must be set before parse: a null value throws NullPointerException from the first check that
	 * sits outside a try block.
	 */
	public String feedXml = null;
	/**
	 * Zero selects the RSS-style branch of parse; every other value selects the Atom-style branch.
	 */
	public int feedKind = 0;

	public final void parse(){
		if(this.feedKind == 0){
			try{
				// The slice runs from the start of the opening tag to the closing tag, so the
				// opening tag's text reaches cleanText too. A missing tag gives index -1,
				// substring throws, and the key is left unset.
				String link = this.feedXml.substring(this.feedXml.indexOf("<link"), this.feedXml.indexOf("</link>"));
				link = StringUtil.cleanText(link);
				this.entries.put("link", link);
			}catch(Exception ex){
				ex.printStackTrace();
			}
			try{
				String description = this.feedXml.substring(this.feedXml.indexOf("<description"), this.feedXml.indexOf("</description>"));
				Vector contentObjects = htmlToText(description);
				this.entries.put("description", contentObjects);
			}catch(Exception ex){
				ex.printStackTrace();
			}
			try{
				// '<content' also matches '<content:encoded', hence the key name.
				String description = this.feedXml.substring(this.feedXml.indexOf("<content"), this.feedXml.indexOf("</content"));
				Vector contentObjects = htmlToText(description);
				this.entries.put("content:encoded", contentObjects);
			}catch(Exception ex){
				ex.printStackTrace();
			}
			// An opening tag with no closing tag leaves the key unset, as above.
			if(this.feedXml.indexOf("<itunes:summary") != -1){
				try{
					String description = this.feedXml.substring(this.feedXml.indexOf("<itunes:summary"), this.feedXml.indexOf("</itunes:summary>"));
					Vector contentObjects = htmlToText(description);
					this.entries.put("itunes:summary", contentObjects);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			if(this.feedXml.indexOf("<pubDate") != -1){
				try{
					String pubDate = this.feedXml.substring(this.feedXml.indexOf("<pubDate"), this.feedXml.indexOf("</pubDate>"));
					pubDate = StringUtil.cleanText(pubDate);
					this.entries.put("pubDate", pubDate);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}else if(this.feedXml.indexOf("<dc:date>") != -1){
				try{
					String pubDate = this.feedXml.substring(this.feedXml.indexOf("<dc:date>"), this.feedXml.indexOf("</dc:date>"));
					pubDate = StringUtil.cleanText(pubDate);
					this.entries.put("pubDate", pubDate);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			try{
				if(this.feedXml.indexOf("<enclosure") != -1){
					int pos = 0;
					int startAt = 0;
					int lastPos = 0;
					// The loop has no normal exit. Once no further '<enclosure' exists, pos is -1,
					// substring throws, and the catch returns from parse, so any step added after
					// this loop would be skipped. Each tag found overwrites the previous one, so
					// the last enclosure wins.
					while(pos > -1){
						try{
							pos = feedXml.indexOf("<enclosure", startAt);
							lastPos = feedXml.indexOf(">", pos) + 1;
							String enclosure = feedXml.substring(pos, lastPos);
							startAt = lastPos;
							this.entries.put("enclosure", parseAttributes(enclosure));
						}catch(Exception ex){
							ex.printStackTrace();
							return;
						}
					}
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}else{
			if(this.feedXml.indexOf("<published") != -1){
				try{
					String pubDate = this.feedXml.substring(this.feedXml.indexOf("<published"), this.feedXml.indexOf("</published>"));
					pubDate = StringUtil.cleanText(pubDate);
					this.entries.put("pubDate", pubDate);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			// An alternate link, or one without rel, stores its href; later matches overwrite earlier
			// ones.
			if(this.feedXml.indexOf("<link") != -1){
				int pos = 0;
				int startAt = 0;
				int lastPos = 0;
				// As with enclosures, the loop ends when a search fails and substring throws;
				// break then carries on to the content checks. A link with neither rel nor href
				// also throws at the href lookup and ends the scan early.
				while(pos > -1){
					try{
						pos = feedXml.indexOf("<link", startAt);
						lastPos = feedXml.indexOf(">", pos) + 1;
						String link = feedXml.substring(pos, lastPos);
						startAt = lastPos;
						Hashtable linkAttributes = parseAttributes(link);
						if(linkAttributes.get("rel") == null || linkAttributes.get("rel").toString().equals("alternate")){
							this.entries.put("link", linkAttributes.get("href").toString());
						}else if(linkAttributes.get("rel").toString().equals("enclosure")){
							this.entries.put("enclosure", parseAttributes(link));
						}
					}catch(Exception ex){
						ex.printStackTrace();
						break;
					}
				}
			}
			// Only the first content tag is examined, and nothing is stored when it has no type.
			// Any type containing "html", such as "text/html", goes through htmlToText.
			if(this.feedXml.indexOf("<content") != -1){
				// The content and summary blocks have no try, so a missing closing tag makes
				// substring throw out of parse and skips the later steps. This branch stores the
				// content body under description, the key the RSS branch uses. A plain "text" body
				// is stored raw, and a non-text type such as a video type stores the tag's
				// attributes as the enclosure.
				int pos = feedXml.indexOf("<content", 0);
				int lastPos = feedXml.indexOf(">", pos) + 1;
				String content = feedXml.substring(pos, lastPos);
				Hashtable contentProperties = parseAttributes(content);
				if(contentProperties.get("type") != null){
					if(contentProperties.get("type").toString().indexOf("html") != -1 || contentProperties.get("type").toString().indexOf("xml") != -1){
						String description = this.feedXml.substring(lastPos, this.feedXml.indexOf("</content", lastPos));
						Vector contentObjects = htmlToText(description);
						this.entries.put("description", contentObjects);
					}else if(contentProperties.get("type").toString().indexOf("text") != -1){
						String description = this.feedXml.substring(lastPos, this.feedXml.indexOf("</content", lastPos));
						Vector contentObjects = new Vector();
						contentObjects.addElement(description);
						this.entries.put("description", contentObjects);
					}else{
						this.entries.put("enclosure", parseAttributes(content));
					}
				}
			}
			if(this.feedXml.indexOf("<summary") != -1){
				int pos = feedXml.indexOf("<summary", 0);
				int lastPos = feedXml.indexOf(">", pos) + 1;
				String content = feedXml.substring(pos, lastPos);
				Hashtable contentProperties = parseAttributes(content);
				if(contentProperties.get("type") != null){
					// As with content, "text/html" goes through htmlToText.
					if(contentProperties.get("type").toString().indexOf("html") != -1 || contentProperties.get("type").toString().indexOf("xml") != -1){
						String description = this.feedXml.substring(lastPos, this.feedXml.indexOf("</summary", lastPos));
						Vector contentObjects = htmlToText(description);
						this.entries.put("summary", contentObjects);
					}else if(contentProperties.get("type").toString().indexOf("text") != -1){
						String description = this.feedXml.substring(lastPos, this.feedXml.indexOf("</summary", lastPos));
						Vector contentObjects = new Vector();
						contentObjects.addElement(description);
						this.entries.put("summary", contentObjects);
					}else{
						this.entries.put("enclosure", parseAttributes(content));
					}
				}
			}
			// Read after published, so when both exist this value replaces the published date.
			if(this.feedXml.indexOf("<created") != -1){
				try{
					String pubDate = this.feedXml.substring(this.feedXml.indexOf("<created"), this.feedXml.indexOf("</created>"));
					pubDate = StringUtil.cleanText(pubDate);
					this.entries.put("pubDate", pubDate);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reads name="value" pairs from one tag by growing scanned one character at a time. When
	 * scanned holds =" or =', the name is cut from it and scanned restarts; later characters go to
	 * value until a quote appears, and then the pair is stored. Scanning stops at '/>'. Example:
	 * '<link rel="alternate" href="u"/>' first gives scanned '<link rel="', hence name rel with
	 * value alternate, and then ' href="' gives href with value u.
	 */
	private static Hashtable parseAttributes(String input){
		Hashtable list = new Hashtable();
		String scanned = "";
		String value = "";
		String name = "";
		boolean inData = false; // True while an attribute value is being read
		for(int index = 0; index < input.length(); index++){
			char chr = input.charAt(index);
			scanned += chr;
			if(scanned.indexOf("/>") != -1){
				break;
			}else{
				if(inData){
					value += chr;
				}
				if(scanned.indexOf("=\"") != -1 || scanned.indexOf("'") != -1){
					if(!inData){
						// The name lies between the first space and the two-character =" or ='
						// opener. scanned was reset after the previous value, so the space comes from
						// the separator before the name.
						name = scanned.substring(scanned.indexOf(" ") + 1, scanned.length() - 2);
						inData = true;
						scanned = "";
						continue;
					}
				}
				if(scanned.indexOf("\"") != -1|| scanned.indexOf("'") != -1){
					if(inData){
						// Drops the closing quote that was appended to value.
						value = value.substring(0, value.length() - 1);
						name = name.trim();
						if(name.equals("type")){
							// A type with parameters keeps only the media type, so 'text/html;
							// charset=utf-8' becomes 'text/html'.
							if(value.indexOf(";") != -1){
								value = value.substring(0, value.indexOf(";"));
							}
						}
						list.put(name, value);
						value = "";
						scanned = "";
						inData = false;
					}
				}
			}
		}
		return list;
	}

	/**
	 * Returns a Vector whose element 0 is the text with tags removed, followed by each img src in
	 * order. state is 0 in text and 1 inside a tag, and tag characters gather in collect until
	 * '>'. Example: '<p>Hi<br>there<img src="a.jpg">' yields 'Hi', a newline, 'there' as element 0
	 * (the leading paragraph break is trimmed), then 'a.jpg'.
	 */
	public static Vector htmlToText(String input){
		// Decoding runs before the scan, so any '<' it produces is treated as a tag start.
		input = StringUtil.decodeEntities(input);
		StringBuffer buf = new StringBuffer();
		Vector returnValues = new Vector(2);
		returnValues.addElement("0");
		int state = 0;
		String text = "";
		String collect = "";
		for(int i = 0; i < input.length(); i++){
			char chr = input.charAt(i);
			if(chr == '<' && state == 0){
				state = 1;
			}else if(chr == '>' && state != 0){
				state = 0;
				text = "<" + collect;
				// Only lowercase or all-uppercase img is matched; src is read from after src=" or
				// src=' up to the next quote of either kind.
				if(text.indexOf("<img") != -1 || text.indexOf("<IMG") != -1){
					String scanned = "";
					StringBuffer src = new StringBuffer();
					boolean inSrc = false;
					for(int n = 0; n < text.length(); n++){
						char c = text.charAt(n);
						scanned = scanned + c;
						if(inSrc){
							if(c == '"' || c == '\''){
								break;
							}else{
								src.append(c);
							}
						}else{
							if(scanned.indexOf("src=\"") != -1 || scanned.indexOf("src='") != -1){
								inSrc = true;
							}

						}
					}
					returnValues.addElement(src.toString());
				}else if(text.equals("<p")){
					buf.append("\n\n");
				}else if(text.equals("<br")){
					buf.append("\n");
				}
				text = "";
				collect = "";
			}else if(state == 0){
				buf.append(chr);
				text += chr;
			}else if(state != 0){
				collect += chr;
				// Reaching '<![CDATA[' drops back to text mode, so the CDATA body becomes text and
				// its closing ']]>' lands in buf as ordinary characters.
				if(collect.indexOf("![CDATA[") != -1){
					state = 0;
					collect = "";
				}
			}
		}
		String returned = buf.toString();
		// Every ']' and '>' becomes a space, which blanks the ']]>' left by CDATA handling; trim
		// then removes it at the ends.
		returned = returned.replace(']', ' ');
		returned = returned.replace('>', ' ');
		returned = returned.trim();
		returnValues.setElementAt(returned, 0);
		return returnValues;
	}
}
