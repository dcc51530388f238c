/*
 * Stand-in for the phone's media player: a Player on an MP3 file that plays no sound. Its length
 * comes from the first frame header (JLayer), and while started its media time follows the clock
 * up to the end. Times are in microseconds, as MMAPI has them.
 */
package javax.microedition.media;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

public final class FilePlayer implements Player {

	private final String url;
	private int state = UNREALIZED;
	private long duration = TIME_UNKNOWN;
	private long mediaTime;
	private long startedAt;

	FilePlayer(String locator) {
		// "file:/" + path and "file://" + path name the same file.
		String path = locator.substring("file:".length());
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		url = "file:///" + path;
	}

	public synchronized void realize() throws MediaException {
		if (state != UNREALIZED) {
			return;
		}
		try {
			FileConnection fc = (FileConnection) Connector.open(url, Connector.READ);
			long size = fc.fileSize();
			InputStream is = fc.openInputStream();
			Bitstream bitstream = new Bitstream(is);
			Header header = bitstream.readFrame();
			if (header == null) {
				throw new MediaException("no MP3 frame in " + url);
			}
			duration = (long) (header.total_ms((int) (size - bitstream.header_pos())) * 1000);
			bitstream.close();
			fc.close();
		} catch (MediaException e) {
			throw e;
		} catch (Exception e) {
			throw new MediaException(e.toString());
		}
		state = REALIZED;
	}

	public synchronized void prefetch() throws MediaException {
		realize();
		if (state == REALIZED) {
			state = PREFETCHED;
		}
	}

	public synchronized void start() throws MediaException {
		prefetch();
		if (state == PREFETCHED) {
			startedAt = System.currentTimeMillis();
			state = STARTED;
		}
	}

	public synchronized void stop() {
		if (state == STARTED) {
			mediaTime = getMediaTime();
			state = PREFETCHED;
		}
	}

	public synchronized void deallocate() {
		if (state == CLOSED) {
			// As MMAPI's Player: a closed player can't be used.
			throw new IllegalStateException("closed");
		}
		stop();
	}

	public synchronized void close() {
		stop();
		state = CLOSED;
	}

	public synchronized long setMediaTime(long time) {
		mediaTime = Math.max(0, Math.min(time, duration));
		startedAt = System.currentTimeMillis();
		return mediaTime;
	}

	public synchronized long getMediaTime() {
		if (state != STARTED) {
			return mediaTime;
		}
		long now = mediaTime + (System.currentTimeMillis() - startedAt) * 1000;
		if (now >= duration) {
			// At the end the player stops by itself.
			mediaTime = duration;
			state = PREFETCHED;
			return duration;
		}
		return now;
	}

	public synchronized int getState() {
		return state;
	}

	public long getDuration() {
		return duration;
	}

	public String getContentType() {
		return null;
	}

	public void setLoopCount(int count) {
	}

	/**
	 * Listeners are dropped, so no END_OF_MEDIA or other events arrive, unlike MMAPI's Player.
	 */
	public void addPlayerListener(PlayerListener listener) {
	}

	public void removePlayerListener(PlayerListener listener) {
	}

	public Control[] getControls() {
		// Null here; MMAPI's Player gives a zero-length array when it has no controls.
		return null;
	}

	public Control getControl(String type) {
		return null;
	}
}
