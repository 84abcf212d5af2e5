/*
 * Plays a two-second track, then checks that the Exit command ends the MIDlet, so the emulator's
 * current MIDlet is no longer TeldeFen.spark.
 */
package TeldeFen;

import static TeldeFen.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void exitEndsTheMidlet() throws Exception {
		start();
		mp3("a.mp3", 2, null);
		launch();
		play("a.mp3");
		assertEquals("TeldeFen.spark", MIDletBridge.getCurrentMIDlet().getClass().getName());
		command("Exit");
		assertNotEquals("TeldeFen.spark", MIDletBridge.getCurrentMIDlet().getClass().getName());
	}
}
