/*
 * Shows a video control's output directly on this canvas. It places the video at the origin at
 * canvas size and falls back to full screen if that throws. paint draws nothing, and the fire key
 * starts the controller's upload.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VideoControl;

public final class VideoCanvas extends Canvas
{
	private VideoRecorder controller;

	public VideoCanvas(final VideoRecorder controller, final VideoControl vc)
	{
		int width = getWidth();
		int height = getHeight();
		this.controller = controller;

		vc.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);

		try
		{
			vc.setDisplayLocation(0, 0); // hope setting these dont fail
			vc.setDisplaySize(width, height);
		}
		catch (MediaException me)
		{
			// A full-screen failure is ignored and the video is still made visible.
			try
			{
				vc.setDisplayFullScreen(true);
			}
			catch (MediaException me2)
			{}
		}
		vc.setVisible(true);
	}

	public final void paint(Graphics g)
	{
	}

	public final void keyPressed(int keyCode)
	{
		int action = getGameAction(keyCode);


		if (action == Canvas.FIRE)
		{
			controller.startUpload();
		}
	}
}
