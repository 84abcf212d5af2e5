/*
 * Stand-in for the phone's media player (see Manager): plays nothing, but its media clock runs
 * for the duration of the track's MP3 frames, read with JLayer, and it sends listener events on
 * its own thread.
 */
package javax.microedition.media;

import java.io.InputStream;
import java.util.Vector;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

final class SilentPlayer implements Player, Runnable {

	private final long duration;
	private final Vector listeners = new Vector();
	private final Vector events = new Vector();
	private int state = UNREALIZED;
	private long heldMicros = 0;
	private long startedAt;

	SilentPlayer(InputStream stream) throws MediaException {
		double millis = 0;
		try {
			Bitstream frames = new Bitstream(stream);
			for (Header frame = frames.readFrame(); frame != null; frame = frames.readFrame()){
				millis += frame.ms_per_frame();
				frames.closeFrame();
			}
		} catch (Exception err){
			throw new MediaException("Not an MP3 stream: " + err.getMessage());
		}
		duration = (long) (millis * 1000);
		Thread thread = new Thread(this, "SilentPlayer");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Delivers queued events, and END_OF_MEDIA once the clock reaches the duration, outside the
	 * lock, so a listener may close this player or start another.
	 */
	public void run(){
		while (true){
			String event;
			synchronized (this){
				if (events.isEmpty() && state == CLOSED)
					return;
				if (events.isEmpty() && state == STARTED && elapsedMicros() >= duration){
					heldMicros = duration;
					state = PREFETCHED;
					events.addElement(PlayerListener.END_OF_MEDIA);
				}
				if (events.isEmpty()){
					try {
						wait(state == STARTED ? (duration - elapsedMicros()) / 1000 + 1 : 0);
					} catch (InterruptedException err){
						return;
					}
					continue;
				}
				event = (String) events.elementAt(0);
				events.removeElementAt(0);
			}
			Long time = new Long(getMediaTime());
			for (int i = 0; i < listeners.size(); i++)
				((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, time);
		}
	}

	private long elapsedMicros(){
		return heldMicros + (state == STARTED ? (System.currentTimeMillis() - startedAt) * 1000 : 0);
	}

	private void post(String event){
		events.addElement(event);
		notifyAll();
	}

	public synchronized void realize(){
		if (state == UNREALIZED)
			state = REALIZED;
	}

	public synchronized void prefetch(){
		if (state < PREFETCHED)
			state = PREFETCHED;
	}

	public synchronized void start(){
		if (state == CLOSED)
			throw new IllegalStateException("closed");
		if (state == STARTED)
			return;
		if (heldMicros >= duration)
			heldMicros = 0;
		startedAt = System.currentTimeMillis();
		state = STARTED;
		post(PlayerListener.STARTED);
	}

	public synchronized void stop(){
		if (state != STARTED)
			return;
		heldMicros = elapsedMicros();
		state = PREFETCHED;
		post(PlayerListener.STOPPED);
	}

	public synchronized void close(){
		if (state == CLOSED)
			return;
		state = CLOSED;
		post(PlayerListener.CLOSED);
	}

	public void deallocate(){
	}

	/**
	 * Counts in whole seconds, as a phone's media clock does, and stops at the duration.
	 */
	public synchronized long getMediaTime(){
		long micros = elapsedMicros();
		return micros >= duration ? duration : micros / 1000000 * 1000000;
	}

	public long setMediaTime(long now) throws MediaException {
		throw new MediaException("not supported");
	}

	public synchronized int getState(){
		return state;
	}

	public long getDuration(){
		return duration;
	}

	public String getContentType(){
		return "audio/mpeg";
	}

	public void setLoopCount(int count){
	}

	public void addPlayerListener(PlayerListener listener){
		listeners.addElement(listener);
	}

	public void removePlayerListener(PlayerListener listener){
		listeners.removeElement(listener);
	}

	public Control[] getControls(){
		return new Control[0];
	}

	public Control getControl(String type){
		return null;
	}
}
