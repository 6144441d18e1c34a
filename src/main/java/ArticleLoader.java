/*
 * Runs on its own thread to build the detail screen for the episode picked in the controller's
 * list. It first shows a wait form with a spinning gauge and parses the chosen FeedParser. It then
 * fills the controller's returnForm with the date, a body text, any enclosure details and a popup
 * of pictures, each fetched by its own ImageLoaderThread. The body and picture URLs come from one
 * Vector in the parsed entries: element 0 is the text and later elements are image URLs. Which
 * entry supplies that Vector depends on feedKind and on which entries exist.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public final class ArticleLoader extends Thread {
	
	/**
	 * Supplies the episode list, the midlet, the commands and the returnForm that this thread
	 * fills; it is also the command listener for both forms.
	 */
	public FeedLoader controller;
	/**
	 * This field and imageConnection hold only the last stream and connection opened, because each
	 * loop pass overwrites them.
	 */
	public InputStream imageStream = null;
	public HttpConnection imageConnection = null;
	/**
	 * Stays null when no body Vector has more than one element, which keeps the picture commands
	 * off the form.
	 */
	public ChoiceGroup picGroup = null;
	/**
	 * Maps a choice index, written as a decimal string, to the MediaItem for that picture.
	 */
	public Hashtable picMap = null;
	public ImageLoaderThread imageLoader;
	
	public ArticleLoader(FeedLoader controller) {
		this.controller = controller;
	}

	public final void run() {
		try {
			// The list index is mirrored against the Vector: with 5 episodes, selection 0 reads
			// element 4 and selection 4 reads element 0.
			FeedParser fp = (FeedParser)controller.episodes.elementAt(controller.episodes.size() - controller.episodeList.getSelectedIndex() - 1);
			
			// The title is read before parse() runs, so it must already be in entries; if it is
			// missing, toString throws and the catch at the end leaves this wait form on screen.
			Form waitForm = new Form(fp.entries.get("title").toString());
			Gauge gauge = new Gauge("Please Wait...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
			waitForm.append(gauge);
			waitForm.addCommand(controller.mainMenuCommand);
			waitForm.setCommandListener(controller);

			Display.getDisplay(controller.midlet).setCurrent(waitForm);
			// The gauge stays up for the whole parse; returnForm is only built afterwards.
			fp.parse();
			
			// Concatenating with "" turns a missing title into the text "null" instead of
			// throwing.
			String formTitle = decodeApostrophes(fp.entries.get("title") + "");
			
			controller.returnForm = new Form(formTitle);
			controller.returnForm.addCommand(controller.backToEpisodesCommand);
			controller.returnForm.setCommandListener(controller);
			// The form is shown empty and filled in place, so items appear as they are appended.
			Display.getDisplay(controller.midlet).setCurrent(controller.returnForm);
			
			// Records whether any body text was shown; if none was, the link command and the
			// enclosure are still added at the end.
			boolean foundBody = false;
			StringItem body = null;
			
			if(fp.entries.get("pubDate") != null) {
				StringItem pubDate = new StringItem("Date", fp.entries.get("pubDate") + "");
				pubDate.setLayout(Item.LAYOUT_NEWLINE_AFTER);
				controller.returnForm.append(pubDate);
			}
			
			// feedKind 0 tries content:encoded, then description, then itunes:summary; any other
			// kind tries description and then summary. Each branch appends the body, adds the link
			// command when a link exists, shows the enclosure and builds the picture popup from
			// elements 1 and up.
			if(fp.feedKind == 0) {
				
				Vector contentEncoded = (Vector)fp.entries.get("content:encoded");
				Vector description = (Vector)fp.entries.get("description");
				
				// When content:encoded has more elements than description, its extra elements are
				// the image URLs while the text still comes from description element 0; 4 against
				// 1 gives three pictures and the description text.
				if(contentEncoded != null && description != null && contentEncoded.size() > description.size()) {
					// ']' and '>' become spaces before trimming, then "&apos;" is decoded; the
					// other branches clean their text the same way.
					String toAppend = decodeApostrophes(description.elementAt(0).toString().replace(']', ' ').replace('>', ' ').trim());
					body = new StringItem(" ", toAppend);
					body.setLayout(Item.LAYOUT_NEWLINE_AFTER);
					controller.returnForm.append(body);
					foundBody = true;
				
					if(fp.entries.get("link") != null) {
						controller.returnForm.addCommand(controller.openLinkCommand);
					}
					showEnclosure(fp);
					
					if(contentEncoded.size() > 1) {
							
						picGroup = new ChoiceGroup("Pics",
                                ChoiceGroup.POPUP);
						picMap = new Hashtable();
						
						// Starts at 1 because element 0 was the body text; a URL that fails to
						// open is logged and skipped.
						for(int i = 1; i < contentEncoded.size(); i++) {
							try {
								// The placeholder goes in first, so returnForm.size() passed below
								// is its index plus one: with three items already on the form, it
								// lands at index 3 and 4 is passed.
								controller.returnForm.append(new StringItem("", ""));
								imageConnection = Mutoview.openConnection((String)contentEncoded.elementAt(i));

								imageStream = imageConnection.openInputStream();

								imageLoader = new ImageLoaderThread(imageStream, this, controller.returnForm.size(), i + ".");

								imageLoader.start();
								// The choice is added only after the loader has started, so a URL
								// that throws earlier gets neither a choice nor a map entry.
								picGroup.append("Select #" + i, null);
								MediaItem thisImage = new MediaItem((String)contentEncoded.elementAt(i), fp.entries.get("title") + " #" + i, "0", "nofilespecified", "image", fp.entries.get("orig") + "");
								// The key is the choice's index, so keys stay in step with the
								// choices when an image fails to open.
								picMap.put((picGroup.size() - 1) + "", thisImage);
							}
							catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						
						// The popup is appended after all the placeholders, so it sits below them.
						controller.returnForm.append(picGroup);
					}
					
				}
				else if(description != null) {
					// Here description supplies both the text and, in elements after 0, the
					// picture URLs.
					String toAppend = decodeApostrophes(description.elementAt(0).toString().replace(']', ' ').replace('>', ' ').trim());
					body = new StringItem(" ", toAppend);
					body.setLayout(Item.LAYOUT_NEWLINE_AFTER);
					controller.returnForm.append(body);
					foundBody = true;
					
					if(fp.entries.get("link") != null) {
						controller.returnForm.addCommand(controller.openLinkCommand);
					}
					showEnclosure(fp);

					if(description.size() > 1) {
							
						picGroup = new ChoiceGroup("Pics",
                                ChoiceGroup.POPUP);
						picMap = new Hashtable();
						
						for(int i = 1; i < description.size(); i++) {
							try {
								controller.returnForm.append(new StringItem("", ""));
								imageConnection = Mutoview.openConnection((String)description.elementAt(i));

								imageStream = imageConnection.openInputStream();

								imageLoader = new ImageLoaderThread(imageStream, this, controller.returnForm.size(), i + ".");

								imageLoader.start();
								picGroup.append("Select #" + i, null);
								MediaItem thisImage = new MediaItem((String)description.elementAt(i), fp.entries.get("title") + " #" + i, "0", "nofilespecified", "image", fp.entries.get("orig") + "");
								picMap.put((picGroup.size() - 1) + "", thisImage);
							}
							catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						
						controller.returnForm.append(picGroup);
					}
				}
				else if(fp.entries.get("itunes:summary") != null) {
					
					// Reached only when description is absent; this Vector has the same layout,
					// with text at 0 and image URLs after it.
					Vector itunes = (Vector)fp.entries.get("itunes:summary");
					String toAppend = decodeApostrophes(itunes.elementAt(0).toString().replace(']', ' ').replace('>', ' ').trim());
					body = new StringItem(" ", toAppend);
					body.setLayout(Item.LAYOUT_NEWLINE_AFTER);
					controller.returnForm.append(body);
					foundBody = true;
					
					if(fp.entries.get("link") != null) {
						controller.returnForm.addCommand(controller.openLinkCommand);
					}
					showEnclosure(fp);
					
					if(itunes.size() > 1) {
							
						picGroup = new ChoiceGroup("Pics",
                                ChoiceGroup.POPUP);
						picMap = new Hashtable();
						
						for(int i = 1; i < itunes.size(); i++) {
							try {
								controller.returnForm.append(new StringItem("", ""));
								imageConnection = Mutoview.openConnection((String)itunes.elementAt(i));

								imageStream = imageConnection.openInputStream();

								imageLoader = new ImageLoaderThread(imageStream, this, controller.returnForm.size(), i + ".");

								imageLoader.start();
								picGroup.append("Select #" + i, null);
								MediaItem thisImage = new MediaItem((String)itunes.elementAt(i), fp.entries.get("title") + " #" + i, "0", "nofilespecified", "image", fp.entries.get("orig") + "");
								picMap.put((picGroup.size() - 1) + "", thisImage);
							}
							catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						
						controller.returnForm.append(picGroup);
					}
				}
			}
			else {
				// Any other feedKind uses description first and falls back to summary, building
				// the same layout as above.
				if(fp.entries.get("description") != null) {
					Vector description = (Vector)fp.entries.get("description");
					String toAppend = decodeApostrophes(description.elementAt(0).toString().replace(']', ' ').replace('>', ' ').trim());
					body = new StringItem(" ", toAppend);
					body.setLayout(Item.LAYOUT_NEWLINE_AFTER);
					controller.returnForm.append(body);
					foundBody = true;
					if(fp.entries.get("link") != null) {
						controller.returnForm.addCommand(controller.openLinkCommand);}
					showEnclosure(fp);
					
					if(description.size() > 1) {
							
						picGroup = new ChoiceGroup("Pics",
                                ChoiceGroup.POPUP);
						picMap = new Hashtable();
						
						for(int i = 1; i < description.size(); i++) {
							try {
								controller.returnForm.append(new StringItem("", ""));
								imageConnection = Mutoview.openConnection((String)description.elementAt(i));

								imageStream = imageConnection.openInputStream();

								imageLoader = new ImageLoaderThread(imageStream, this, controller.returnForm.size(), i + ".");

								imageLoader.start();
								picGroup.append("Select #" + i, null);
								MediaItem thisImage = new MediaItem((String)description.elementAt(i), fp.entries.get("title") + " #" + i, "0", "nofilespecified", "image", fp.entries.get("orig") + "");
								picMap.put((picGroup.size() - 1) + "", thisImage);
							}
							catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						
						controller.returnForm.append(picGroup);
					}
				}
				else if(fp.entries.get("summary") != null) {
					Vector description = (Vector)fp.entries.get("summary");
					String toAppend = decodeApostrophes(description.elementAt(0).toString().replace(']', ' ').replace('>', ' ').trim());
					body = new StringItem(" ", toAppend);
					body.setLayout(Item.LAYOUT_NEWLINE_AFTER);
					controller.returnForm.append(body);
					foundBody = true;
					if(fp.entries.get("link") != null) {
						controller.returnForm.addCommand(controller.openLinkCommand);}
					showEnclosure(fp);
					
					if(description.size() > 1) {
							
						picGroup = new ChoiceGroup("Pics",
                                ChoiceGroup.POPUP);
						picMap = new Hashtable();
						
						for(int i = 1; i < description.size(); i++) {
							try {
								controller.returnForm.append(new StringItem("", ""));
								imageConnection = Mutoview.openConnection((String)description.elementAt(i));

								imageStream = imageConnection.openInputStream();

								imageLoader = new ImageLoaderThread(imageStream, this, controller.returnForm.size(), i + ".");

								imageLoader.start();
								picGroup.append("Select #" + i, null);
								MediaItem thisImage = new MediaItem((String)description.elementAt(i), fp.entries.get("title") + " #" + i, "0", "nofilespecified", "image", fp.entries.get("orig") + "");
								picMap.put((picGroup.size() - 1) + "", thisImage);
							}
							catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						
						controller.returnForm.append(picGroup);
					}
				}
			}
			
			// With no body text, the link command is added even if the entry has no link.
			if(!foundBody) {
				controller.returnForm.addCommand(controller.openLinkCommand);
				showEnclosure(fp);
			}
			
			// picGroup is set before its loop runs, so if every picture failed to open the popup
			// is empty but these commands are still added.
			if(picGroup != null) {
				controller.returnForm.addCommand(controller.downloadPicCommand);
				controller.returnForm.addCommand(controller.playPicCommand);
			}
		}
		catch(Exception ex) {
			// Any failure, such as a cast to the wrong type, is only logged and leaves whichever
			// screen was last set.
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Replaces every "&apos;" (6 characters) with "'", so "it&apos;s" becomes "it's". The search
	 * resumes at i, which now holds the inserted "'", so each match is handled once. Null input
	 * throws.
	 */
	public static String decodeApostrophes(String in) {
		int i = 0;
		StringBuffer b = null;
		String news= null;
		
		while ((i = in.indexOf("&apos;", i)) != -1) {
			b = new StringBuffer();
			news = in.substring(0, i);
			b.append(news + "'");
			b.append(in.substring(i+6, in.length()));

			in = b.toString();
		}
		
		return in;
	}
	
	/**
	 * Appends the enclosure's link, type and size between spacer items and adds the play, download
	 * and similar commands; does nothing when the entry has no enclosure.
	 */
	private void showEnclosure(FeedParser fp) {
		Object enclosure = fp.entries.get("enclosure");
		if(enclosure != null) {

			StringItem blank = new StringItem("", "");
			blank.setLayout(Item.LAYOUT_NEWLINE_AFTER);
			controller.returnForm.append(blank);

			// The enclosure must be a Hashtable of attributes; anything else throws
			// ClassCastException, which reaches the catch in run.
			Hashtable enc = (Hashtable)enclosure;

			// href is used when present, otherwise url; a missing url shows as the text "null".
			if(enc.get("href") == null) {
				StringItem link = new StringItem("Link", enc.get("url") + "");
				link.setLayout(Item.LAYOUT_NEWLINE_AFTER);
				controller.returnForm.append(link);
			}
			else {
				StringItem link = new StringItem("Link", enc.get("href") + "");
				link.setLayout(Item.LAYOUT_NEWLINE_AFTER);
				controller.returnForm.append(link);
			}
			
			StringItem type = new StringItem("Type", enc.get("type") + "");
			type.setLayout(Item.LAYOUT_NEWLINE_AFTER);
			controller.returnForm.append(type);

			// length is shown as stored with " bytes" appended, not converted.
			StringItem size = new StringItem("Size", enc.get("length") + " bytes");
			size.setLayout(Item.LAYOUT_NEWLINE_AFTER);
			controller.returnForm.append(size);

			StringItem spacer = new StringItem(" ", "");
			spacer.setLayout(Item.LAYOUT_NEWLINE_AFTER);
			controller.returnForm.append(spacer);

			controller.returnForm.addCommand(controller.playCommand);
			controller.returnForm.addCommand(controller.downloadCommand);
			controller.returnForm.addCommand(controller.similarCommand);
		}
	}

}
