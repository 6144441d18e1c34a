/*
 * Draws the media player screen and turns keypad presses into playback actions for a
 * MediaPlayerThread controller. The screen is made of a background, top and bottom bars, a header,
 * a status line, a volume bar, download progress or a title, an overlay image and the current
 * video frame. The controller and the key handlers store state in public fields, and most setters
 * call repaint, so paint always draws the latest values. Keys 4 and 6 seek, 5 pauses or resumes, 2
 * toggles full screen, # and * change the shared volume, 8 saves, and 0 leaves the screen through
 * whichever owner started the controller.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class PlayerCanvas extends Canvas implements CommandListener, Runnable  {
	/**
	 * Read in the constructor after full screen mode is requested; paint uses them only for the
	 * plain background fill.
	 */
	public int screenWidth=0;
	public int screenHeight=0;
	/**
	 * Size of the overlay image, stored whenever the overlay is set so paint can centre it.
	 */
	public int imageWidth=0;
	public int imageHeight=0;
	public String statusText;
	public String header;
	public Image volumeIcon;
	public Image overlay;
	public Image frame;
	public MediaPlayerThread controller;
	public Font font;
	public int fontHeight;
	/**
	 * Gates the seek, pause and full screen keys; while it is false, key 0 is refused if a save is
	 * pending outside mode 4.
	 */
	public boolean mediaActive=false; 
	public int statusY;
	public int fullWidth;
	/**
	 * When true in controller modes 1 or 4, the status line is prefixed with "[S]".
	 */
	public boolean saveMarked=false;
	/**
	 * Once it reaches 100 it stays there, because paint only overwrites it while it is below 100
	 * and not streaming.
	 */
	public int percent=0;
	public String title=null;
	public boolean volumeVisible=false;
	public boolean streaming=false;
	public int progress;
	public int total;
	/**
	 * -1 means not yet computed; the first progress paint sets it to total/100 and later paints
	 * reuse it, e.g. total 250000 gives 2500, so progress 50000 shows 20%.
	 */
	public int bytesPerPercent=-1;
	
	/**
	 * Does nothing; loadOverlay passes this object to callSerially, which queues this empty run on
	 * the event thread.
	 */
	public final void run() {
		
	}
	
	/**
	 * Sets the title 
	 * @param title
	 */
	public final void setTitle(String title) {
		this.title=title;
		try {
		// Video clears the overlay so it is not drawn over frames; any failure here is ignored and
		// the title stays set.
		if(controller.mediaType!=null) {
			if(controller.mediaType.startsWith("video")) {
				overlay=null;
			}
		}
		}catch(Exception ex) {}
	}
	
	/**
	 * the constructor sets up the UI
	 * @param controller
	 */
	public PlayerCanvas(MediaPlayerThread controller) {
		
		this.controller=controller;
		// fontHeight positions the bars: the top separator sits at fontHeight+4 and the bottom bar
		// starts at height-(fontHeight+4).
		font=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontHeight=font.getHeight();
		try {
			//attempt at showing media full screen
			try {setFullScreenMode(true);}catch(Exception ex) {}
			screenWidth = getWidth();
			screenHeight = getHeight();
			getWidth();
			// If the icon fails to load, the status, statusY and fullWidth setup after it is
			// skipped, though font and size are already set.
			volumeIcon=Image.createImage("/vol.png");
			setStatus("Connecting...");
			statusY=getHeight()-((fontHeight+6)*2);
			
			fullWidth=getWidth();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public final void paint(Graphics g) {
		g.setFont(font);
		if(Mutoview.backgroundImage==null) {
			g.setColor(50,50,50);
			g.fillRect(0,0,screenWidth,screenHeight+100);
		} else {
			g.drawImage(Mutoview.backgroundImage,0,0,Graphics.TOP|Graphics.LEFT);	
		}
		g.drawImage(Mutoview.topBar,0,0,Graphics.TOP|Graphics.LEFT);
		
        // Two one-pixel lines, dark then light, under the top bar; the bottom bar gets the same
        // pair in reverse order.
        g.setColor(64, 64, 64);
        g.drawLine(0, fontHeight+4, getWidth(),fontHeight+4);
        g.setColor(170, 170, 170);
        g.drawLine(0, fontHeight+5, getWidth(),fontHeight+5);
        
        g.drawImage(Mutoview.bottomBar,0,getHeight()-(fontHeight+4),Graphics.TOP|Graphics.LEFT);
        g.setColor(170, 170, 170);
        g.drawLine(0, getHeight()-(fontHeight+5), getWidth()-0,  getHeight()-(fontHeight+5));
        g.setColor(64, 64, 64);
        g.drawLine(0, getHeight()-(fontHeight+4), getWidth()-0,  getHeight()-(fontHeight+4));
        
		
		if(header!=null){
			g.setColor(255, 255, 0);
			g.drawString(header, 2,2, Graphics.TOP|Graphics.LEFT);
		}
		if(statusText!=null) {
			g.setColor(255, 255, 0);
	        String msg=statusText;
	        if(saveMarked && ((controller.mode==1) || (controller.mode==4))) {
	        	msg ="[S] "+ statusText;
	        }
			g.drawString(msg, 2, getHeight()-g.getFont().getHeight()-2, Graphics.TOP|Graphics.LEFT);
		}
		
		if(volumeVisible) {
			if(controller.volumeControl!=null) {
				// The level is 0 to 100, so dividing by 5 gives a bar 0 to 20 px wide; e.g. 65
				// gives 13 px, drawn 10 px tall to the right of the icon.
				int vb=controller.volumeControl.getLevel()/5;
				int vbs=10;
				int xp=getWidth()-22;
				int yp=getHeight()-16;
				// Holds when fontHeight is below 14, moving the icon and bar 4 px lower.
				if(yp-2<getHeight()-(fontHeight+4)) {
					yp+=4;
				}
				g.drawImage(volumeIcon,xp-14,yp,Graphics.TOP|Graphics.LEFT);
				g.setColor(192, 192, 192);
		        g.fillRect(xp,yp,(vb),vbs);
			}
		}
        // Progress is shown only when no title is set, because the title is drawn at the same
        // spot.
        if(progress!=0 || streaming) {
        	if(title==null) {
	    		//check size
	    		if(bytesPerPercent==-1) {bytesPerPercent=total/100;}
	    		// an unknown or very small total gives a zero divisor
	    		int x=bytesPerPercent!=0 ? progress/bytesPerPercent : 0;
	    		if(percent==100 || streaming) {
	    			percent=100;
	    		} else {
	    			percent=x;
	    		}
	    		
	    		if(percent>-1) {
		        	g.setColor(255, 255, 0);
		        	String p;
		        	// A zero total shows "Unknown KB" instead of a percentage.
		        	if(total==0) {
		        		p="Unknown KB";
		        	} else {
		        		p=percent+"% of "+total+" bytes";
		        	}
		            
					g.drawString(p, 2,2, Graphics.TOP|Graphics.LEFT);
					// The bar grows in 5% steps of width/20 px plus 4; e.g. x=47 on a 176 px
					// screen gives 9*8+4 = 76 px.
					int o=x/5;
					g.setColor(252, 208, 23);
					g.fillRect(0, g.getFont().getHeight()+4, (o*(getWidth()/20))+4, 1);
					g.setColor(212,160,23);
					g.fillRect(0,g.getFont().getHeight()+5,(o*(getWidth()/20))+4, 2);
	    		}
        	}
        	
        }
        // Drawn last among the texts at (2,2), in light grey instead of yellow.
        if(title!=null) {
            g.setColor(230, 230, 230);
			g.drawString(title, 2,2, Graphics.TOP|Graphics.LEFT);
        }
		
		
		if(overlay!=null) {
			try {
				g.drawImage(overlay,(getWidth()/2)-(imageWidth/2),(getHeight()/2)-(imageHeight/2),Graphics.TOP|Graphics.LEFT);
			}catch(Exception ex) {}
		}
		
		if(frame!=null) {
			// Outside full screen the frame is centred on the controller's canvas, unless its top
			// would reach the top bar; then it is anchored 8 px below the font height.
			if(controller.fullScreen) {
				g.drawImage(frame,0,0,Graphics.TOP|Graphics.LEFT);
			} else {
				try {
					
					int x=controller.canvas.getWidth()/2;
					int y=controller.canvas.getHeight()/2;
					
					if((y-(frame.getHeight()/2))<(g.getFont().getHeight()+4)) {
						y=g.getFont().getHeight()+4;
						y+=4;
						g.drawImage(frame,x,y,Graphics.TOP|Graphics.HCENTER);
					} else {
						g.drawImage(frame,x,y,Graphics.VCENTER|Graphics.HCENTER);
					}
					
							
				} catch(Exception t) {}
			}
			
			
		}
	}
	
	/**
	 * Called with bytes received and total bytes; a non-zero progress turns on the progress
	 * display.
	 */
	public final void setProgress(int p,int t) {
		progress=p;
		total=t;
		repaint();
	}
	
	
	/**
	 * Repeats the 4 and 6 seeks so holding a key scans; media time is in microseconds, so
	 * 2*1000000 is two seconds, and the status reads the time back after the seek.
	 */
	public final void keyRepeated(int keyCode) {
		if(keyCode==Canvas.KEY_NUM4) {
			if(mediaActive) {
				try {
			    	long t=controller.player.getMediaTime();
					t=t-(2*1000000);
			    	controller.player.setMediaTime(t);
					setStatus("Scan "+controller.player.getMediaTime()/1000000L+" secs");
				} catch(Exception ex) {ex.printStackTrace();}
			}
		} else if(keyCode==Canvas.KEY_NUM6) {
			if(mediaActive) {
				try {
			    	long t=controller.player.getMediaTime();
					t=t+(2*1000000);
			    	controller.player.setMediaTime(t);
					setStatus("Scan "+controller.player.getMediaTime()/1000000L+" secs");
				} catch(Exception ex) {ex.printStackTrace();}
			}
		}
	}
	
	public final void keyPressed(int keyCode) {
		
		
		if(keyCode==Canvas.KEY_NUM0) {
			//back on playlist screen
			if(controller.mode==0) {
				controller.app.handleBack(controller);
				return;
			}
			//back on stream screen
			if(controller.mode==5) {
				//clean the buffer before leaving
				try{
					controller.stream.source.close();
				}catch(Exception t) {t.printStackTrace();}
				try {
					controller.stopPlayer();
				}catch(Exception t) {t.printStackTrace();}
				try {
					controller.closePlayer();
				}catch(Exception t) {t.printStackTrace();}
				//back to the folder the file was picked from, as the browser's Back does
				controller.app.fileBrowser.commandAction(controller.app.fileBrowser.backCommand, this);
				return;
			}
			

			// While marked for saving and inactive, the key is refused in every mode except 4.
			if((mediaActive==false) && controller.saveRequested && (controller.mode!=4)) {
				setStatus("Please wait");
				return;
			}
			// Leaving mode 4 while inactive drops the pending save request.
			if(controller.mode==4 && mediaActive==false) {
				controller.saveRequested=false;
			}

			// The player's owner ends it: the RSS loader, a message, or the MIDlet for search.
			if(controller.app.feedLoader!=null && controller.app.feedLoader.mediaTask==controller) {
				controller.app.feedLoader.releaseAndReturn();
			} else if(controller.app.messageThread!=null && controller.app.messageThread.transfer==controller) {
				controller.app.messageThread.finishTransfer();
			} else {
				controller.app.handleBack(controller);
			}
			return;
		} else if(keyCode==Canvas.KEY_NUM8) {
			//save an imported file, or mark the stream for saving
			if(controller.mode==5) {
				//clean the buffer before leaving
				try{
					controller.stream.source.close();
				}catch(Exception t) {t.printStackTrace();}
				try {
					controller.stopPlayer();
				}catch(Exception t) {t.printStackTrace();}
				try {
					controller.closePlayer();
				}catch(Exception t) {t.printStackTrace();}
				controller.app.fileBrowser.importer.showTitleForm();
				return;
			}
			controller.toggleSave();
			return;
		} else if(keyCode==Canvas.KEY_POUND) {
			try{
				// Steps by 5 and stops only at exactly 100; the level is applied even when it is
				// unchanged, and a missing volume control ends in the catch.
				if(Mutoview.volumeLevel!=100) {Mutoview.volumeLevel+=5;}
				controller.volumeControl.setLevel(Mutoview.volumeLevel);
				repaint();
			}catch(Exception ex) {ex.printStackTrace();}
			return;
		} else if(keyCode==Canvas.KEY_STAR) {
			try{
				if(Mutoview.volumeLevel!=0) {Mutoview.volumeLevel-=5;}
				controller.volumeControl.setLevel(Mutoview.volumeLevel);
				repaint();
			}catch(Exception ex) {ex.printStackTrace();}
			return;
		} else if(keyCode==Canvas.KEY_NUM4) {
			if(mediaActive) {
				try {
			    	long t=controller.player.getMediaTime();
					t=t-(2*1000000);
			    	controller.player.setMediaTime(t);
					setStatus("Scan "+controller.player.getMediaTime()/1000000L+" secs");
				} catch(Exception ex) {ex.printStackTrace();}
			}
		} else if(keyCode==Canvas.KEY_NUM6) {
			if(mediaActive) {
				try {
			    	long t=controller.player.getMediaTime();
					t=t+(2*1000000);
			    	controller.player.setMediaTime(t);
					setStatus("Scan "+controller.player.getMediaTime()/1000000L+" secs");
				} catch(Exception ex) {ex.printStackTrace();}
			}
		} else if(keyCode==Canvas.KEY_NUM5) {
			if(mediaActive) {
				try {
					// Chooses between pause and resume from the player state; the resume status
					// shows the total duration in seconds.
					if(controller.player.getState()==Player.STARTED) {
						controller.player.stop();
						setStatus("Paused");
					} else {
						controller.player.start();
						setStatus("Playing "+(controller.player.getDuration()/1000000L)+" secs");
					}
					repaint();
				} catch(Exception ex) {ex.printStackTrace();}
			}
		} else if(keyCode==Canvas.KEY_NUM2) {
			if(mediaActive) {
				try {
					controller.toggleFullScreen();
					repaint();
				} catch(Exception ex) {ex.printStackTrace();}
			}
		}
	}
	
	public final void commandAction(Command c, Displayable d) {
		


	}
	
	public final void showVolume() {
		volumeVisible=true;
	}
	
	public final void setMediaActive(boolean b) {
		mediaActive=b;
		repaint();
	}
	
	
	public final void loadOverlay() {
		try {
			// Keeps an overlay that is already set; if the app has none, reading its width throws,
			// the catch swallows it, and the serial call still runs.
			if(overlay==null) {
				overlay=controller.app.overlayImage;
				imageWidth=overlay.getWidth();
				imageHeight=overlay.getHeight();
			}
		}catch(Exception ex) {}
		Display.getDisplay(controller.app).callSerially(this);

	}
	
	/**
	 * Does not repaint, so the new overlay appears on the next paint.
	 */
	public final void setOverlay(Image i) {
		overlay=i;
		imageWidth=i.getWidth();
		imageHeight=i.getHeight();
	}
	
	public final void setFrame(Image img) {
		frame=img;
		repaint();
	}
	
	public final void setSaveMarked(boolean b) {
		saveMarked=b;
		repaint();
	}
	
	public final void setStatus(String status) {
		statusText=status;
		repaint();
	}
	

}
