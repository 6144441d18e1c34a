/*
 * Finishes a capture on a worker thread: it shows an indefinite progress gauge, then prepares the
 * title form with the controller's title field. For video it commits the recording, stops and
 * closes the player and output stream, and waits for the stream to report flushed. For a photo it
 * takes a snapshot if none is held and shows a scaled preview. The title form then gets save and
 * retake commands and becomes current, while failures show an error form with a back command
 * instead.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;

public final class ImageLoadThread extends Thread {
	
	public VideoRecorder controller;
	public Form processingForm;
	public Gauge progressGauge;
	public Image resultImage;
	
	public ImageLoadThread(VideoRecorder controller) {
		this.controller = controller;
	}
	
	public final void run() {
		try {
		processingForm = new Form("Processing");
		progressGauge = new Gauge("Please wait...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
		processingForm.append(progressGauge);
		Display.getDisplay(controller.owner).setCurrent(processingForm);
		
		controller.titleForm = new Form("Set a Title");
		controller.titleForm.append(controller.titleField);
		if (!controller.photo) { //video
			controller.recordingCancelled = true;
			try {
				controller.recordControl.commit(); //commit to the store
			} catch (Exception e) {
				// A failed commit is shown as text on the title form rather than aborting, so the
				// user still reaches save and retake.
				controller.titleForm.append(e + "");
			}
			try {
				controller.player.stop();
			} catch (Exception e) {}
				try {
				controller.player.close();
			} catch (Exception e) {}
			try {
				controller.outputStream.close();
			} catch (Exception e) {}
			int count = 0;			
			// Polls every 500 ms and gives up after the 20th wait, about ten seconds, then shows
			// the stream's status text either way.
			while (true) {
				if (controller.outputStream.flushed) {
					break;
				} else { 
					count++;
					try {
						Thread.sleep(500);
					} catch (Exception e){}
					if (count == 20) {
						break;
					}
				}
			}
			
			controller.titleForm.append(controller.outputStream.status);
		} else { 
			//image
			if (controller.imageBytes==null) {
				// The snapshot encoding is looked up in Mutoview.formatCodes by the text of the
				// selected capture option. If no bytes come back, the title form is shown without
				// an image.
				controller.imageBytes = controller.videoControl.getSnapshot( 
				Mutoview.formatCodes.get(controller.owner.captureList.getString(controller.owner.captureList.getSelectedIndex()))+"");
			}
			//try to show it
			if (controller.imageBytes != null) {
				try {
					resultImage = controller.scaleImage(controller.imageBytes);
					controller.titleForm.append(resultImage);
					try {
						controller.player.stop();
					}
					catch (Exception e) {}
					try {
						controller.player.close();
					}
					catch (Exception e) {}
				}
				catch (Exception e){
					//failed to show it
					e.printStackTrace();
					Form p = new Form("PicError");
					p.append("pic stop():" + e+"");
					p.addCommand(controller.owner.backCommand);
					p.setCommandListener(controller.owner);
					Display.getDisplay(controller.owner).setCurrent(p);
					e.printStackTrace();
					// Returns without showing the title form, leaving the PicError form current.
					return;
				}
			}
		}
		controller.titleForm.addCommand(controller.owner.saveCommand);			
		controller.titleForm.addCommand(controller.owner.retakeCommand);
		controller.titleForm.setCommandListener(controller.owner);
		Display.getDisplay(controller.owner).setCurrent(controller.titleForm);

		}
		catch (Exception e) {
			Form q = new Form("StopError");
			q.append("stop():" + e+"");
			q.addCommand(controller.owner.backCommand);
			q.setCommandListener(controller.owner);
			Display.getDisplay(controller.owner).setCurrent(q);
			e.printStackTrace();
		}
	}
}
