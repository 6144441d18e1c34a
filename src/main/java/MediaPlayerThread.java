/*
 * Runs one media session on a worker thread. It creates and shows a PlayerCanvas, loads an origin
 * logo when one is set, opens a source chosen by mode (a live stream over Bluetooth or HTTP, a
 * stored record, or an imported file) and wraps it in a DownloadStream. Mode 4 then drains the
 * stream for saving, image types go to an ImageDecoderThread, and anything else is played by an
 * MMAPI Player with this object as listener. The canvas, video control and image thread stay in
 * fields for toggleFullScreen, the stop and close methods and playerUpdate.
 */
import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class MediaPlayerThread extends Thread implements PlayerListener {
	
	public Mutoview app;
	public Player player;
	public PlayerCanvas canvas;
	public RecordStore recordStore = null;
	public LogoFetcher loader = null;
	public DownloadStream stream = null;
	public int responseCode = 0;
	public ImageDecoderThread imageThread;
	public VolumeControl volumeControl;
	public String videoSize = "";
	public int mode = -1;
	/* playing modes:
	 * 0 - local playing (app.entryList.getSelectedIndex)
	 * 2 - local playing (recordIndex)
	 * 1 - live stream (app.selector list)
	 * 4 - stream saving
	 * 5 - imported local stream (filePath)
	 */
	public boolean saveRequested = false;
	/**
	 * Set when the store has room for the whole download, as judged by hasSpaceFor; mode 4 refuses
	 * to save without it.
	 */
	public boolean cached = false;
	public String mediaType, url, title;
	public String length = null;
	public int recordIndex = 0;
	public MediaItem entry = null;
	public HttpConnection httpConnection = null;
	public StreamDrainThread saver = null;
	public VideoControl videoControl = null;
	public boolean fullScreen = false;
	public String filePath = null;

	public MediaPlayerThread(Mutoview app, int mode, MediaItem entry) {
		this.app = app;
		this.mode = mode;
		this.entry = entry;
	}
	
	public final void run() {
			// Progress markers appended step by step; if setup throws, the ConstPLError form shows
			// how far it got.
			String trace = "";
		try {
      if ((mode == 1) || (mode == 4)) {
          if (entry==null) {
              try
              {
                  // If no entry was passed, the current list selection is used; a failed lookup is
                  // ignored and leaves entry null.
                  entry = app.selector.getSelectedItem();
              }
                catch (Exception ex) {};
          }
      }
      
      trace = trace + "1.";
      canvas = new PlayerCanvas(this);
      trace = trace + "2.";
			Display.getDisplay(app).setCurrent(canvas);
      trace = trace + "3.";
			new Thread(canvas).start();
      trace = trace + "4.";
			canvas.setStatus("Initialising...");
      trace = trace + "5.";
			// Blocks in 100 ms steps, with no time limit, until the display reports a Canvas as
			// current.
			while (!(Display.getDisplay(app).getCurrent() instanceof Canvas)) {
				try {
					Thread.sleep(100);
				} catch (Exception e){}
			}
      trace = trace + "6.";

			//loading the logo			
      if ((mode == 1) || (mode == 4)) {
          trace = trace + "7.";
          try {
              // A logo is fetched only when the origin is not "0" and longer than four characters;
              // logo errors are printed and playback setup continues.
              if (!entry.origin.equals("0") ) {
                  trace = trace + "8.";
                  if (entry.origin.length()>4) {
                      trace = trace + "9.";
                      loader = new LogoFetcher(entry.origin, canvas);
                      trace = trace + "10.";
                      loader.load();
                      trace = trace + "11.";
                  }
              }
          }
          catch (Exception ex) {
              ex.printStackTrace();
          }
      }
      else if (mode == 0){
			  StoreEntry q = (StoreEntry) app.storeEntries.get(app.entryList.getSelectedIndex()+"");
			  if (q.origin != null  &&  !q.origin.equals("0") ) {
				  loader = new LogoFetcher(q.origin, canvas);
				  loader.load();
			  }
      }

			//open the media stream and start playback
			try {
        if ((mode == 1) || (mode == 4)) {
            // Entry details are copied only when no url was set beforehand, so a caller can preset
            // url, title, type and length.
            if (url == null) {
                mediaType = entry.mediaType;
                url = entry.url;
                title = entry.title;
                length = entry.length;
            }

            if (app.bluetooth != null && mode == 1) {
				// Bluetooth exchange: one UTF request line, then two UTF replies, a status code
				// and a byte count, both as text.
				app.bluetooth.output.writeUTF("GET "+url);
				app.bluetooth.output.flush();
				String statusCode = app.bluetooth.input.readUTF();
				String byteCount =  app.bluetooth.input.readUTF();
				if (statusCode.equals("200")) {
					if (hasSpaceFor(Integer.parseInt(byteCount))) {
						cached = true;
					}
					stream = new DownloadStream(new DataInputStream(app.bluetooth.input), canvas,
												Integer.parseInt(byteCount), cached, this, mediaType, title);
				}
				else {
					// Any status other than "200" ends the session here with the code on screen,
					// setting mediaActive as the other error paths do.
					canvas.setStatus(statusCode+" Error");
					canvas.mediaActive = true;
					return;
				}
			} else {
				httpConnection = Mutoview.openConnection(url);
				if (httpConnection != null) {
					responseCode = httpConnection.getResponseCode();
					// getLength gives -1 when the server sends no length, and hasSpaceFor then
					// only needs at least 5000 bytes free.
					int byteCount = (int)httpConnection.getLength();
					if (hasSpaceFor(byteCount)) {
						cached = true;
					}
					stream = new DownloadStream(new DataInputStream(httpConnection.openInputStream()),
												canvas, byteCount, cached, this, mediaType, title);
				}
			}
        }
        else if ((mode==0) || (mode==2)) {
            RecordStore playStore = RecordStore.openRecordStore("store00meta", true);
            String record = "";
            if (mode==0) {
                StoreEntry q = (StoreEntry) app.storeEntries.get(app.entryList.getSelectedIndex() + "");
                record = new String(playStore.getRecord(q.id));
            }
            else
                record = new String(playStore.getRecord(recordIndex));
            
            url = record.substring(0, record.indexOf(">"));

            title = record.substring(record.indexOf("*")+1, record.indexOf("\u001C") );
            String streamType = record.substring(record.indexOf("\u001D") + 1, record.indexOf("\u001E"));
            // The stream type is split at its first '-'. "FC" before it means the rest is a file
            // URL; any other value reads the media from the record itself through
            // RecordStreamReader.
            String streamType1 = streamType.substring(0, streamType.indexOf("-"));
            String streamType2 = streamType.substring(streamType.indexOf("-") + 1, streamType.length());
            String fMediaType = record.substring(record.indexOf("\u001C") + 1, record.indexOf("\u001D") );
            String szmediatype;
            szmediatype = fMediaType.substring(0, fMediaType.indexOf("~"));
            int byteCount = Integer.parseInt(record.substring(record.indexOf("\u001E") + 1,record.indexOf("\u001F")));
            playStore.closeRecordStore();

            mediaType = szmediatype;
            
            if (streamType1.equals("FC")) { //file connection
                FileConnection fcconn = (FileConnection) Connector.open(streamType2, Connector.READ);
                stream = new DownloadStream(fcconn.openDataInputStream(), canvas, byteCount, false, this, szmediatype, title);
                fcconn.close(); // the stream stays open until it is closed itself
            }
            else {
                RecordStreamReader rs  = new RecordStreamReader(record, canvas);
                stream = new DownloadStream(new DataInputStream(rs), canvas, byteCount, false, this, szmediatype, title);
            }
        }
        else if (mode==5) {
            // Mode 5 relies on filePath, length, mediaType and title being set by the caller;
            // length must parse as a whole number of bytes.
            FileConnection conn = (FileConnection) Connector.open(filePath, Connector.READ);
            stream = new DownloadStream(conn.openDataInputStream(), canvas, 
					Integer.parseInt(length), false, this, mediaType, title);
            conn.close();
        }

				if (mode==4) { //stream saving
					saveRequested = true;
                    // Saving without space closes the stream and starts nothing; otherwise
                    // StreamDrainThread consumes the stream in the background.
                    if (cached==false) { //not enough storage
                        canvas.setStatus("Not enough disk space");
						try {
							stream.close();
						} catch (Exception e){}
                    } else {
					    saver = new StreamDrainThread(stream);
					    saver.start();
                    }
				}
				else {
					if (mediaType.startsWith("image")) {
						//image
						imageThread = new ImageDecoderThread(stream, canvas);
						imageThread.start();
					}
					else {
						//video
                        String realType = app.mediaResolver.resolveMimeType( mediaType, url );
                        System.out.println(mediaType+"="+realType);
						player = Manager.createPlayer(stream, realType );
						player.realize();

						canvas.showVolume();
						try {
							videoControl = (VideoControl) player.getControl("VideoControl");
							videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, canvas);
							
							// Windowed layout: width less 2 pixels each side, height three
							// quarters of it, centred vertically but never above the top text
							// line. Example: a 240x320 canvas with a 14-pixel font gives vw 236,
							// vh 177 (236/4 truncates to 59 first) and vy 71.
							int vw = canvas.getWidth() - 4;
							int vh  = vw/4*3; //4:3
							int vx = 2; //always align left
							int vy = (canvas.getHeight() - vh)/2; //always align center
							if (vy<(canvas.font.getHeight()+2)) vy = canvas.font.getHeight()+2; //never crop top
							
							videoControl.setDisplaySize(vw, vh);
							videoControl.setDisplayLocation(vx, vy);
							videoControl.setVisible(true);
							videoSize = videoControl.getSourceWidth()+"x"+videoControl.getSourceHeight();
						}
						catch (Exception e) {
							// A null or unusable VideoControl ends here, and the canvas shows its
							// overlay in place of video.
							canvas.loadOverlay();
						}

						try {
							Control[] controls = player.getControls();
							// Every VolumeControl found gets the saved level; the field keeps the
							// last one.
							for (int c = 0; c < controls.length; c++) {
								if (controls[c] instanceof VolumeControl) {
									volumeControl = (VolumeControl) controls[c];
									volumeControl.setLevel(Mutoview.volumeLevel);
								}
							}
						} catch (Exception e) {e.printStackTrace();}

						player.addPlayerListener(this);
						player.start();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				String errMsg = e +"";
				// Status text is chosen from the HTTP response code, which stays 0 for non-HTTP
				// sources. 200 means the data arrived but could not be decoded, and 800 is a
				// maintenance reply. Otherwise the exception text after its first ": " is shown,
				// so "java.io.IOException: timeout" shows "timeout".
				if (responseCode==HttpConnection.HTTP_OK) {
					canvas.setStatus(responseCode+": Error decoding");
				}
				else if (responseCode==800) {
					canvas.setStatus("Server maintenance. Back soon");
				}
				else {
					if (errMsg.indexOf(": ")==-1) {
					    canvas.setStatus(errMsg);
					}
					else {
					    errMsg = errMsg.substring(errMsg.indexOf(": ")+2, errMsg.length());
					    canvas.setStatus(errMsg);
					}
				}
				canvas.mediaActive = true;
				return;
			}
		} catch (Exception e) {
			Form errorForm = new Form("ConstPLError");
			errorForm.append(e+"\n"+"[" + trace + "]");
			errorForm.addCommand(app.errorCommand);
			errorForm.setCommandListener(app);
			Display.getDisplay(app).setCurrent(errorForm);
		}
	}

    /**
     * Opens or creates the "store00" record store to read its free space, keeping 5000 bytes
     * spare. With 100000 available, 94999 bytes fit but 95000 do not. Any store error answers
     * false.
     */
    private boolean hasSpaceFor(int byteCount) {
        try {
            recordStore = RecordStore.openRecordStore("store00", true);
            int spaceLeft = recordStore.getSizeAvailable();
            recordStore.closeRecordStore();
            
            if ((spaceLeft - 5000) > byteCount)
                return true;
            else
                return false;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
	
	public final void toggleSave() {
		if (saveRequested == true) {
			saveRequested = false;
			canvas.setSaveMarked(false);
		}
		else {
			//pause
			saveRequested = true;
			canvas.setSaveMarked(true);
		}
	}
	
	/**
	 * Both swallow every exception, including the one from the null player of image and save
	 * modes.
	 */
	public final void stopPlayer () {
		try {  player.stop();  }  catch (Exception e){}
	}
	public final void closePlayer () {
		try {  player.close();  }  catch (Exception e){}
	}
	
	/**
	 * For video, switches between the windowed layout used at start-up and the whole canvas. For
	 * images, switches between the aspect-kept image and the canvas-filling preview. Other media
	 * types are left alone. fullScreen starts false, so the first toggle of an image shows the
	 * preview.
	 */
	public final void toggleFullScreen () {
        if (mediaType.startsWith("video")) {
            if (fullScreen) {
                int vw = canvas.getWidth() - 4;
                int vh  = vw/4*3; //4:3
				int vx = 2; //always align left
				int vy = (canvas.getHeight() - vh)/2; //always align center
				if (vy<(canvas.font.getHeight()+2)) vy = canvas.font.getHeight()+2; //never crop top
				try {
					videoControl.setDisplaySize(vw, vh);
					videoControl.setDisplayLocation(vx, vy);
				}  catch (Exception ex) {}
                fullScreen = false;
            }
            else {
                fullScreen = true;
                try {
                    videoControl.setDisplaySize(canvas.getWidth(), canvas.getHeight() );
                    videoControl.setDisplayLocation(0, 0);
                }
                catch (Exception ex) {}
            }
        }
        else if (mediaType.startsWith("image")) {
            if (fullScreen) {
                fullScreen = false;
                canvas.frame = imageThread.image;
            }
            else {
                fullScreen = true;
                canvas.frame = imageThread.previewImage;
            }
        }
	}
	// Implementation for the PlayerListener interface
    public final void playerUpdate(Player player2, String event, Object eventData) {
        
		if (event == null) return;
		if (event == PlayerListener.STARTED ) {
			// Two toggles leave the full-screen state as it was, while applying that layout to the
			// video control again once playback has started.
			toggleFullScreen();
			toggleFullScreen();

			// getDuration is in microseconds; an unknown duration of -1 divides to 0 seconds.
			if (mode == 5)
				canvas.setStatus("0=Cancel 8=Save");
			else
				canvas.setStatus("Playing "+(player.getDuration()/1000000)+" secs");
			canvas.streaming = true;
		}
		
		else if (event == PlayerListener.END_OF_MEDIA) {
			// "Press 8 to save" appears only when the stream was saving to the store and that did
			// not fail.
			canvas.mediaActive = true;
            //handle stream saving, or just "Stopped"
			if (!stream.saveToStore || stream.storeFailed) {
                canvas.setStatus("Stopped");
            }
			else {
				canvas.setStatus("Press 8 to save");
			}
        }
			

		else if (event.equals("com.sun.midi.lyrics")) {
			// Lyrics events are only printed to the console, one character per byte.
			byte[] lyrics = (byte[]) eventData;
			for (int i=0; i<lyrics.length; i++) {
				System.out.print((char) lyrics[i]+",");
			}
		}
    }
}
