/*
 * Reads a whole image stream into memory, decodes it and builds two versions for the canvas, each
 * made by copying one pixel at a time through a one-pixel clip. The first is stretched to fill the
 * canvas, turned a quarter turn when its orientation differs from the canvas. The second is shrunk
 * to fit between two text bars with its aspect ratio kept. The aspect-kept image becomes the
 * canvas frame, and the stretched one stays in previewImage for the player's full-screen toggle.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageDecoderThread extends Thread {
	
	public InputStream input = null; 
    public Image image;
	/**
	 * Canvas-sized copy shown when the player switches an image to full screen; it stays null
	 * until run reaches the resize step.
	 */
	public Image previewImage = null;
	public PlayerCanvas canvas = null;
	
	public ImageDecoderThread(InputStream input, PlayerCanvas canvas) {
		this.input = input;
		this.canvas = canvas;
	}
	
	public final void run() {
      try {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int b;
		byte data[] = new byte[4096];
		// read returns -1 only at end of stream, so every byte is collected before decoding. A
		// read error jumps to the outer catch, which puts the exception text in the status.
		while ((b = input.read(data, 0, data.length)) != -1) {
			 bos.write(data, 0, b);
		}
		try {
			input.close();
		}
		catch (Exception e) {}

		data = bos.toByteArray();
		image = Image.createImage(data, 0, data.length);

		canvas.setStatus("Processing...");
		canvas.repaint();

		// rotate when the image and the canvas differ in orientation
		if (image.getHeight()>image.getWidth() && canvas.getHeight()<canvas.getWidth()
			||image.getHeight()<image.getWidth() && canvas.getHeight()>canvas.getWidth()) {
			// Sprite.TRANS_ROT90 turns the image 90 degrees clockwise, so a portrait photo is laid
			// on its side before being stretched over a landscape canvas.
			previewImage = fitToCanvas( Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_ROT90) );
		} else {
			previewImage = fitToCanvas(image);
		}

		// This second rotation test compares canvas.statusY with canvas.fullWidth rather than the
		// canvas's getWidth and getHeight, so it can decide differently from the test above.
		if (image.getHeight()>image.getWidth() && canvas.statusY<canvas.fullWidth
			||image.getHeight()<image.getWidth() && canvas.statusY>canvas.fullWidth) {
			image = scaleKeepAspect( Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_ROT90) );
		} else {
			image = scaleKeepAspect(image);
		}
		
		String title = canvas.title == null ? "Preview Mode" : canvas.title;
		canvas.setTitle(title);
		canvas.overlay = null;
		canvas.setFrame( image );
		if (canvas.controller.mode == 5)
			canvas.setStatus("0=Cancel 8=Save");
		else
			canvas.setStatus("");
		canvas.repaint();

		try {
			bos.close();
		}
		catch (Exception u) {}
      }catch (Exception e){e.printStackTrace();
		try { input.close(); } catch (Exception x) {}
		canvas.setStatus(e + "");
      }
	}

	/**
	 * Stretches orig to exactly the canvas size, ignoring aspect ratio. For each target pixel the
	 * image is shifted so that source column x*olenW/width lands on x. With olenW 200 and width
	 * 100, x 10 draws at offset -10 and shows source column 20.
	 */
	private Image fitToCanvas(Image orig) {
		int olenW = orig.getWidth();
		int olenH = orig.getHeight();
		int nlenW = orig.getWidth();
		int nlenH = orig.getHeight();

		int origX = 0;
		int origY = 0;

		int width = canvas.getWidth();
		int height = canvas.getHeight();
		Image modifiedImage = Image.createImage(width, height);

		Graphics g = modifiedImage.getGraphics();

		for (int y = 0 ; y < height ; ++y)
		{
			for (int x = 0 ; x < width ; ++x)
			{
				g.setClip(x, y, 1, 1);
				g.drawImage(orig, x - x*olenW/width  + origX, y - y*olenH/height + origY, Graphics.TOP | Graphics.LEFT);
			}
		}
		return modifiedImage;
	}

	private Image scaleKeepAspect(Image orig) {
		int olenW = orig.getWidth();
		int olenH = orig.getHeight();
		int nlenW = orig.getWidth();
		int nlenH = orig.getHeight();

		int origX = 0;
		int origY = 0;
		
		int percent;

		// Landscape or square images wider than the canvas take the canvas width. The height
		// follows from a whole-number percentage and must leave room for two bars of font height
		// plus 6, narrowing 10 pixels at a time until it fits. Example: 400x300 into a 240x320
		// canvas with a 14-pixel font gives percent 60 and 240x180, under the 280 limit. Smaller
		// images keep their size.
		if (olenW >= olenH) {
			if (olenW > canvas.getWidth()) {
				nlenW = canvas.getWidth();
				percent = nlenW*100/olenW;
				nlenH = percent*olenH/100;
				
				if (nlenH > (canvas.getHeight()-(canvas.font.getHeight()+6)*2) ) {
					nlenW -= 10;
					percent = nlenW*100/olenW;
					nlenH = percent*olenH/100;
			
					while (nlenH > (canvas.getHeight()-(canvas.font.getHeight()+6)*2) ) {
						nlenW -= 10;
						percent = nlenW*100/olenW;
						nlenH = percent*olenH/100;
					}
				}
			}
		}
		else {
			if (olenH > canvas.getHeight()) {
				nlenH = canvas.getHeight()-(canvas.font.getHeight()+6)*2;
				percent = nlenH*100/olenH;
				nlenW = percent*olenW/100;
			}
		}
    
		int width = nlenW;
		int height = nlenH;
		Image modifiedImage = Image.createImage(width, height);

		Graphics g = modifiedImage.getGraphics();

		for (int y = 0 ; y < height ; ++y)
		{
			for (int x = 0 ; x < width ; ++x)
			{
				g.setClip(x, y, 1, 1);
				g.drawImage(orig, x - x*olenW/width  + origX, y - y*olenH/height + origY, Graphics.TOP | Graphics.LEFT);
			}
		}
		return modifiedImage;
	}
}
