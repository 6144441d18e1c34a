/*
 * Blank full-screen canvas: paint draws nothing, and the constructor records in fullScreenEnabled
 * whether full-screen mode could be set.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SplashCanvas extends Canvas {

    public boolean fullScreenEnabled = false;

    public Font font;
	
    public SplashCanvas() {
        
			// A failure to enter full-screen mode is caught and leaves the flag false.
			try {
				 setFullScreenMode(true);
				 fullScreenEnabled = true;
			}
			catch (Exception e) {
				 fullScreenEnabled = false;
			}
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }
	
    public final void paint(Graphics g)
    {
		//draw nothing
    }
}
