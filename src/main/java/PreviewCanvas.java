/*
 * Full-screen canvas that paints a dark background, centres the owner's mic image for media types
 * starting with "Mic", and starts the upload when FIRE is pressed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class PreviewCanvas extends Canvas {
	
	private VideoRecorder host;
	private String mediaType;

	public PreviewCanvas(VideoRecorder host, String mediaType) {
		this.host = host;
		this.mediaType = mediaType;
	}
	
	public final void paint(Graphics g) {
		int w = getWidth();
		int h = getHeight();
		
		g.setColor(50, 50, 50);
		g.fillRect(0, 0, w, h + 100);

		if(mediaType.startsWith("Mic")) {
			g.drawImage(host.owner.micImage, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	public final void keyPressed(int keyCode) {

		// getGameAction maps the raw key code, so any key the device binds to FIRE triggers the
		// upload.
		int key = getGameAction(keyCode);

        if (key == Canvas.FIRE) {
		   host.startUpload();
		
        }
	}
	
}
