package TeldeFen;

import java.util.TimerTask;

/**
 * Repaints the player canvas so that its progress bar moves.
 */
public final class ProgressTask extends TimerTask {

	public PlaybackCanvas canvas;

	public void run(){
		canvas.repaint();
	}
}
