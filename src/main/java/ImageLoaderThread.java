/*
 * Decodes an image from a stream on its own thread and scales it down when it is wider than the
 * current screen. It then replaces the controller's form item at imageNum - 1, so imageNum counts
 * from 1. If anything fails, a text notice is appended instead. The stream is closed on both
 * paths.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

public final class ImageLoaderThread extends Thread
{
	public InputStream input = null;
	public ArticleLoader controller = null;
	public int imageNum = 0;
	public String imageId = "";

	public ImageLoaderThread(InputStream input, ArticleLoader controller, int imageNum, String imageId)
	{
		this.input = input;
		this.controller = controller;
		this.imageNum = imageNum;
		this.imageId = imageId;
	}

	public final void run()
	{
		try
		{
			Image im = scaleImage(Image.createImage(input));
			controller.controller.returnForm.set(imageNum - 1, new ImageItem(imageId, im, ImageItem.LAYOUT_DEFAULT, ""));
			// cleanup
			try { input.close(); } catch (Exception e) { }
		}
		catch (Exception e)
		{
			e.printStackTrace();
			try { input.close(); } catch (Exception x) { }
			controller.controller.returnForm.append("Couldn't get image");
		}
	}

	private Image scaleImage(Image sourceImage)
	{
		int srcRows = sourceImage.getHeight();
		int srcCols = sourceImage.getWidth();
		int dstRows = sourceImage.getHeight();
		int dstCols = sourceImage.getWidth();

		// scale down to the screen width if the image is wider than the screen
		if ((srcCols >= srcRows || srcCols > Display.getDisplay(controller.controller.midlet).getCurrent().getWidth())
				&& srcCols > Display.getDisplay(controller.controller.midlet).getCurrent().getWidth())
		{
			// The condition reduces to the width exceeding the screen; e.g. 400x300 on a 200-wide
			// screen gives 200*100/400 = 50, then 50*300/100 = 150 rows.
			dstCols = Display.getDisplay(controller.controller.midlet).getCurrent().getWidth();
			dstRows = dstCols * 100 / srcCols;
			dstRows = dstRows * srcRows / 100;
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
