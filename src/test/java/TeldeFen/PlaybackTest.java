/*
 * Launches the MIDlet once on a tree of two-second silent MP3 files and drives the player screen:
 * the track list for a folder or a single file, the progress thumb, pause and resume, next and
 * previous track, the end of the last track, Back, a width change and an error alert. It reads the
 * state through the canvas's fields, pixels of the emulator's screen and the Player the canvas
 * holds.
 */
package TeldeFen;

import static TeldeFen.Phone.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.microedition.ImplFactory;

public class PlaybackTest {

	@BeforeClass
	public static void launchOnTree() throws Exception {
		start();
		mp3("Music/01.My.Song.mp3", 2, null);
		mp3("Music/b c.mp3", 2, "Bee");
		mp3("Music/Sub/x.MP3", 2, "Deep");
		mp3("bad.mp3", 2, "Bad");
		dir("Gone");
		try (RandomAccessFile bad = new RandomAccessFile(new File(root, "bad.mp3"), "rw")) {
			// an ID3 version that has no reader
			bad.seek(3);
			bad.write(5);
		}
		launch();
	}

	private static Vector tracks() throws Exception {
		return (Vector) get(screen(), "tracks");
	}

	/** The display's colour at a point of the 176x176 canvas. */
	private static int pixel(int x, int y){
		return shot().getRGB(x, 22 + y) & 0xFFFFFF;
	}

	/** The left edge of the progress thumb, drawn at y=143 of the canvas. */
	private static int thumb(){
		int x = 0;
		// Scans row 143 from the left for the thumb colour; a result of 176 means the thumb was
		// not found.
		while (x < 176 && pixel(x, 143) != 0xC3C300)
			x++;
		return x;
	}

	@Test
	public void playFolderScansDepthFirstAndMovesTheThumb() throws Exception {
		play("Music/");
		assertEquals("TeldeFen.PlaybackCanvas", screen().getClass().getName());
		assertEquals(3, tracks().size());
		assertTrue(tracks().contains("file:///c/Music/Sub/x.MP3"));
		assertEquals(0, get(screen(), "trackIndex"));
		Thread.sleep(200);
		int before = thumb();
		// The media clock counts whole seconds, so the thumb moves only after a full second; 1.1 s
		// allows one step, and the upper bound of 176 proves the thumb was found.
		Thread.sleep(1100);
		assertTrue(before + " < " + thumb(), before < thumb() && thumb() < 176);
		Method title = screen().getClass().getDeclaredMethod("titleFromPath", String.class);
		title.setAccessible(true);
		assertEquals("My Song", title.invoke(null, "file:///c/Music/01.My.Song.mp3"));
		// No file connection is left open after the folder scan.
		assertEquals(0, ((List) get(ImplFactory.getCGFImplementation("file:///c/"), "openConnection")).size());
	}

	@Test
	public void playOneFile() throws Exception {
		play("Music/", "b c.mp3");
		assertEquals("[file:///c/Music/b c.mp3]", tracks().toString());
		play("Music/", "Sub/", "x.MP3");
		assertEquals("[file:///c/Music/Sub/x.MP3]", tracks().toString());
		// The tag of bad.mp3 cannot be read, yet the track still starts.
		play("bad.mp3");
		assertEquals(Player.STARTED, player().getState());
	}

	@Test
	public void playerKeys() throws Exception {
		play("Music/");
		Thread.sleep(1100);
		// Fire pauses: the pixel at (88,111) turns 0x00A000 and the media time holds for over a
		// second; Fire again turns it 0xC08000.
		key(FIRE);
		assertEquals(0x00A000, pixel(88, 111));
		long held = player().getMediaTime();
		Thread.sleep(1100);
		assertEquals(held, player().getMediaTime());
		key(FIRE);
		assertEquals(0xC08000, pixel(88, 111));
		key(RIGHT);
		assertEquals(1, get(screen(), "trackIndex"));
		key(LEFT);
		assertEquals(0, get(screen(), "trackIndex"));
		Player first = player();
		// Every track lasts about two seconds, so the first one ends and playback moves on to
		// track 1 by itself.
		await(() -> player() != first);
		assertEquals(1, get(screen(), "trackIndex"));
		// Once the last track ends, its media time stays at the duration and the thumb stops
		// moving.
		await(() -> (Integer) get(screen(), "trackIndex") == 2 && player().getMediaTime() == player().getDuration());
		Thread.sleep(1100);
		assertEquals(player().getDuration(), player().getMediaTime());
		int end = thumb();
		Thread.sleep(1100);
		assertEquals(end, thumb());
	}

	@Test
	public void backClosesThePlayer() throws Exception {
		play("Music/");
		Player player = player();
		Object timer = get(screen(), "timer");
		command("Back");
		assertEquals("TeldeFen.BrowserCanvas", screen().getClass().getName());
		assertEquals(Player.CLOSED, player.getState());
		// Back also cancels the repaint timer, read here through the Timer's own cancelled field.
		assertEquals(true, get(timer, "cancelled"));
	}

	@Test
	public void widthChangeRedrawsTheLayout() throws Exception {
		play("Music/");
		J2SEDeviceDisplay device = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		Rectangle paintable = device.getDisplayPaintable();
		// Widens the paintable area to 200 pixels; the finally block restores it so the later
		// tests see a 176-pixel width again.
		device.setDisplayPaintable(new Rectangle(0, 22, 200, 176));
		try {
			display().sizeChanged();
			Thread.sleep(1100);
			assertEquals(200, get(screen(), "width"));
			assertEquals(160, ((Image) get(screen(), "trackImage")).getWidth());
		} finally {
			device.setDisplayPaintable(paintable);
			display().sizeChanged();
		}
	}

	@Test
	public void errorAlertReturnsToThePlayer() throws Exception {
		// a folder removed after it was listed
		play("Music/");
		command("Back");
		select("Gone/");
		// The folder is still in the listing but no longer on disk when Play scans it, and the
		// alert message names its URL.
		new File(root, "Gone").delete();
		command("Play");
		Alert alert = (Alert) screen();
		assertEquals("Error", alert.getTitle());
		assertTrue(alert.getString(), alert.getString().startsWith("gFID: for dir file:///c/Gone/ : "));
		command("OK");
		assertEquals("TeldeFen.PlaybackCanvas", screen().getClass().getName());
		// with no tracks, Right and Left change nothing and the keys go on working
		key(RIGHT);
		key(LEFT);
		command("Back");
		key(LEFT);
		assertEquals("file:///c/", call(screen(), "getCurrentPath"));
	}
}
