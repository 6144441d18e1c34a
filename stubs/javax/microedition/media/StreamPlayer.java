/*
 * Stand-in for the phone's media engine: a player that reads its stream to the end when it is
 * realized and then plays it at Manager's rate, sending STARTED, STOPPED and END_OF_MEDIA. It has
 * a volume control, and a video display for video types (nothing is drawn).
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

class StreamPlayer implements Player, VolumeControl, Runnable {
	static final int BYTES_PER_SECOND = 64000;

	final String type;
	InputStream in;
	long duration = TIME_UNKNOWN, position = 0;
	int state = UNREALIZED, level = 100;
	boolean muted = false;
	final Vector listeners = new Vector();

	StreamPlayer(InputStream in, String type) {
		this.in = in;
		this.type = type;
	}

	public void realize() throws MediaException {
		if (state == UNREALIZED) {
			try {
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				byte[] b = new byte[4096];
				for (int n; (n = in.read(b, 0, b.length)) != -1;) {
					data.write(b, 0, n);
				}
				duration = data.size() * 1000000L / BYTES_PER_SECOND;
			} catch (IOException e) {
				throw new MediaException(e.toString());
			}
			state = REALIZED;
		}
	}

	public void prefetch() throws MediaException {
		realize();
		if (state == REALIZED) {
			state = PREFETCHED;
		}
	}

	public synchronized void start() throws MediaException {
		prefetch();
		if (state == PREFETCHED) {
			if (position >= duration) {
				position = 0;
			}
			state = STARTED;
			new Thread(this).start();
			send(PlayerListener.STARTED, new Long(position));
		}
	}

	/** Plays: the media time runs with the clock until the end of the media or a stop. */
	public void run() {
		while (true) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
			synchronized (this) {
				if (state != STARTED) {
					return;
				}
				position = Math.min(duration, position + 50000);
				if (position == duration) {
					state = PREFETCHED;
					send(PlayerListener.END_OF_MEDIA, new Long(position));
					return;
				}
			}
		}
	}

	public synchronized void stop() {
		if (state == STARTED) {
			state = PREFETCHED;
			send(PlayerListener.STOPPED, new Long(position));
		}
	}

	public void deallocate() {
		stop();
	}

	public synchronized void close() {
		if (state != CLOSED) {
			state = CLOSED;
			send(PlayerListener.CLOSED, null);
		}
	}

	public synchronized long setMediaTime(long time) {
		position = Math.max(0, Math.min(duration, time));
		return position;
	}

	public long getMediaTime() {
		return position;
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		return duration;
	}

	public String getContentType() {
		return type;
	}

	public void setLoopCount(int count) {
	}

	public void addPlayerListener(PlayerListener l) {
		listeners.addElement(l);
	}

	public void removePlayerListener(PlayerListener l) {
		listeners.removeElement(l);
	}

	void send(String event, Object data) {
		for (int i = 0; i < listeners.size(); i++) {
			((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
		}
	}

	public Control[] getControls() {
		Control video = getControl("VideoControl");
		return video == null ? new Control[] { this } : new Control[] { this, video };
	}

	public Control getControl(String name) {
		if (name.endsWith("VolumeControl")) {
			return this;
		}
		if (name.endsWith("VideoControl") && type.startsWith("video")) {
			return new VideoDisplay(176, 144);
		}
		return null;
	}

	public void setMute(boolean mute) {
		muted = mute;
	}

	public boolean isMuted() {
		return muted;
	}

	public int setLevel(int l) {
		level = Math.max(0, Math.min(100, l));
		return level;
	}

	public int getLevel() {
		return level;
	}

	/** The video display of a player: it keeps its place and size; nothing is drawn. */
	static class VideoDisplay implements VideoControl {
		final int width, height;
		int x, y, w, h;
		boolean visible;

		VideoDisplay(int width, int height) {
			this.width = width;
			this.height = height;
		}

		public Object initDisplayMode(int mode, Object arg) {
			return null;
		}

		public void setDisplayLocation(int x, int y) {
			this.x = x;
			this.y = y;
		}

		public void setDisplaySize(int w, int h) {
			this.w = w;
			this.h = h;
		}

		public void setDisplayFullScreen(boolean full) {
		}

		public void setVisible(boolean visible) {
			this.visible = visible;
		}

		public int getSourceWidth() {
			return width;
		}

		public int getSourceHeight() {
			return height;
		}

		public byte[] getSnapshot(String imageType) throws MediaException {
			throw new MediaException("No snapshot from a stream");
		}
	}
}
