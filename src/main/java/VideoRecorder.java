/*
 * Runs one capture session for the owning MIDlet. startCapture reads stored credentials, picks
 * photo or recording mode from the capture list, opens a capture player with fallbacks and shows a
 * viewfinder canvas. When recording, it streams the record control's output through
 * RecordStoreOutputStream into byteStream. The object listens to its own player, and a
 * recordStopped event that was not cancelled starts an ImageLoadThread upload that is handed this
 * object. scaleImage and showDescriptionBox serve later screens through owner.
 */
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.rms.RecordStore;

public final class VideoRecorder implements PlayerListener{
	public String authToken = null;
	public Player player;
	public byte[] imageBytes = null;
	public String userName = null;
	public RecordStoreOutputStream outputStream;
	public Form errorForm;
	public ByteArrayOutputStream byteStream;
	public VideoControl videoControl;
	public Mutoview owner;
	public Form titleForm = null;
	/**
	 * Exception texts gather here with prefixes such as e1:, e2: and dimerr: instead of being
	 * shown.
	 */
	public String errorLog = "";
	public String eventLog = "--";
	public RecordControl recordControl;
	public ImageLoadThread uploadThread;
	public TextBox descriptionBox = null;
	/**
	 * Must be set before recording stops to keep playerUpdate from starting an upload.
	 */
	public boolean recordingCancelled = false;
	public boolean photo = false;
	public String dimensions = "";
	public String selectedFormat = null;
	public String contentType = null;
	public TextField titleField = new TextField("Title", "", 50, TextField.ANY);

	public VideoRecorder(Mutoview owner){
		this.owner = owner;
	}

	public final void startCapture(){
		Display display = Display.getDisplay(owner);
		try{
			String[] credentials = Mutoview.loadCredentials();
			userName = credentials[0];
			authToken = credentials[1];
			// Choice entries from photoFrom onward are photo (snapshot) types. This method sets the flag
			// but never clears it.
			if(owner.captureList.getSelectedIndex() >= owner.photoFrom){
				photo = true;
			}
			Form form;
			if(authToken == null || userName == null){
				form = new Form("Error");
				form.append("Auth is null");
				form.addCommand(owner.dismissCommand);
				form.setCommandListener(owner);
				display.setCurrent(form);
			}else{
				selectedFormat = owner.captureList.getString(owner.captureList.getSelectedIndex());
				PreviewCanvas canvas = new PreviewCanvas(this, this.selectedFormat);
				canvas.addCommand(owner.stopCommand);
				canvas.setCommandListener(owner);
				display.setCurrent(canvas);
				try{
					if(photo){
						this.player = Manager.createPlayer("capture://video");
						this.player.realize();
						this.player.prefetch();
					}else{
						// Check to load selected player....
						try{
							// The selected label is mapped through formatMap to the first locator
							// tried. If creation, realize or prefetch fails, the player is closed
							// and a generic locator is tried: audio or video when the label
							// contains that word, otherwise image.
							this.player = Manager.createPlayer("capture://" + Mutoview.formatMap.get(this.selectedFormat));
							player.realize();
							player.prefetch();
							new StringBuffer().append("capture://").append(this.selectedFormat);
						}catch(Exception ex){
							try{
								this.player.stop();
							}catch(Exception ee){
							}
							try{
								this.player.close();
							}catch(Exception ex2){
							}
							this.player = null;
							System.gc();
							// Loading compatible player....
							try{
								if(this.selectedFormat.indexOf("audio") != -1){
									this.player = Manager.createPlayer("capture://audio");
								}else if(this.selectedFormat.indexOf("video") != -1){
									this.player = Manager.createPlayer("capture://video");
								}else{
									this.player = Manager.createPlayer("capture://image");
								}
								player.realize();
								player.prefetch();
							}catch(Exception ex2){
								try{
									this.player.close();
								}catch(Exception ex3){
								}
								// A last attempt with audio_video is made only for labels starting
								// with 'video'; any other failure is rethrown to the outer
								// handler, which shows a RecError form.
								if(this.selectedFormat.startsWith("video")){
									try{
										this.player = Manager.createPlayer("capture://audio_video");
										player.realize();
										player.prefetch();
									}catch(Exception e2){
										errorLog += "e2:" + e2;
										errorForm = new Form("PLENCError");
										errorForm.append("Couldn't load a suitable player. [" + ex2 + "]");
										errorForm.addCommand(owner.dismissCommand);
										errorForm.setCommandListener(owner);
										display.setCurrent(errorForm);
										return;
									}
								}else{
									throw ex2;
								}
							}
						}
					}
					try{
						// The VideoCanvas replaces the preview canvas; a failure here is only
						// logged, and capture carries on without it.
						videoControl = (VideoControl)this.player.getControl("VideoControl");
						Canvas videoCanvas = new VideoCanvas(this, videoControl);
						videoCanvas.addCommand(owner.stopCommand);
						videoCanvas.setCommandListener(owner);
						display.setCurrent(videoCanvas);
					}catch(Exception ex){
						errorLog += "e1:" + ex;
					}
					if(photo){
					}else{
						this.recordControl = (RecordControl)this.player.getControl("RecordControl");
					}
					// Photo mode only starts the viewfinder player; nothing in this method takes a
					// picture or records.
					if(photo == false){
						RecordStore recordStore = RecordStore.openRecordStore("store00", true);
						int spaceAvailable = recordStore.getSizeAvailable();
						recordStore.closeRecordStore();
						// A free-space figure under 50000 bytes only warns; recording continues. The
						// alert stays until dismissed.
						if(spaceAvailable < 50000){
							Alert a = new Alert("Warning", "Low disk space, please delete some data", null, AlertType.WARNING);
							a.setTimeout(Alert.FOREVER);
							display.setCurrent(a);
						}
						RecordStore recordStoreMetadata = RecordStore.openRecordStore("store00meta", true);
						int spaceAvailableMetadata = recordStoreMetadata.getSizeAvailable();
						recordStoreMetadata.closeRecordStore();
						int MAX_SIZE = Integer.MAX_VALUE;
						// The size limit is raised where the control allows it; a refusal is
						// ignored and the device's limit stays.
						try{
							this.recordControl.setRecordSizeLimit(MAX_SIZE);
						}catch(Exception e){
						}
						contentType = this.recordControl.getContentType();
						// Recorded bytes pass through outputStream into byteStream, and
						// RecordCleaner later deletes the record range that outputStream reports.
						byteStream = new ByteArrayOutputStream();
						outputStream = new RecordStoreOutputStream(this.byteStream);
						this.recordControl.setRecordStream(outputStream);
						recordControl.startRecord();
						// The listener is attached before start, so the later recordStopped event
						// reaches playerUpdate.
						player.addPlayerListener(this);
						player.start();
						try{
							// Gives a form such as '176x144'; without a VideoControl this throws
							// and is only logged.
							dimensions = this.videoControl.getSourceWidth() + "x" + this.videoControl.getSourceHeight();
						}catch(Exception ex){
							errorLog += "dimerr:" + ex + "";
						}
					}else{
						player.addPlayerListener(this);
						player.start();
					}
				}catch(Exception ex){
					ex.printStackTrace();
					throw ex;
				}
			}
		}catch(Exception ex){
			Form errorForm = new Form("RecError");
			errorForm.append(ex+"");
			errorForm.addCommand(owner.dismissCommand);
			errorForm.setCommandListener(owner);
			display.setCurrent(errorForm);
			ex.printStackTrace();
		}
	}

	public final void startUpload(){
		this.uploadThread = new ImageLoadThread(this);
		this.uploadThread.start();
	}
	/**
	 * Called by the player for every event; only an uncancelled recordStopped starts the upload.
	 */
	public final void playerUpdate(Player player, String event, Object eventData){
		this.eventLog += event + "~" + eventData + ",";
		if(event.equals("recordStopped") && !recordingCancelled){
			startUpload();
		}
	}

	/**
	 * Shrinks a landscape image wider than the current screen to the screen width, keeping
	 * proportion through an integer percentage; other images keep their size. Example: 640x480 on
	 * a 240-wide screen gives scaleFactor 24000/640 = 37 and height 480*37/100 = 177. A
	 * displayable must be current, since its width is read.
	 */
	public final Image scaleImage(byte[] rawImage){
		Image image = Image.createImage(rawImage, 0, rawImage.length);
		int sourceWidth = image.getWidth();
		int sourceHeight = image.getHeight();
		int targetWidth = image.getWidth();
		int targetHeight = image.getHeight();
		if(sourceWidth >= sourceHeight){
			if(sourceWidth > Display.getDisplay(this.owner).getCurrent().getWidth()){
				int scaleFactor = (Display.getDisplay(this.owner).getCurrent().getWidth() * 100) / sourceWidth;
				targetWidth = Display.getDisplay(this.owner).getCurrent().getWidth();
				targetHeight = (sourceHeight * scaleFactor) / 100;
			}
		}
		Image scaled = Image.createImage(targetWidth,targetHeight);
		Graphics graphics = scaled.getGraphics();
		// Nearest-neighbour copy: each target pixel is clipped to 1x1, and the whole source is
		// drawn offset so that source pixel sourceWidth*x/targetWidth lands at x. In the example,
		// x = 100 reads source pixel 266, so the image is drawn at dX = -166.
		for(int y = 0; y < targetHeight; y++){
			for(int x = 0; x < targetWidth; x++){
				graphics.setClip(x, y, 1, 1);
				int dX = x - (sourceWidth * x) / targetWidth;
				int dY = y - (sourceHeight * y) / targetHeight;
				graphics.drawImage(image, dX, dY, Graphics.TOP | Graphics.LEFT);
			}
		}
		return scaled;
	}

	public final void showDescriptionBox(){
		// The description is limited to 200 characters, and owner handles the submit command.
		this.descriptionBox = new TextBox("Description", "", 200, TextField.ANY);
		this.descriptionBox.addCommand(this.owner.submitCommand);
		this.descriptionBox.setCommandListener(owner);
		Display.getDisplay(this.owner).setCurrent(this.descriptionBox);
	}
}
