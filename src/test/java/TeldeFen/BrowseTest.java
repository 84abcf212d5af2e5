/*
 * Builds a file tree under the emulator's c/ root once for the class, launches the MIDlet, and
 * drives its browser with keys and commands, checking the listing, the selected path, the scroll
 * position and the last opened folder kept in a record store. Both tests share the one launched
 * MIDlet, so each key press acts on whatever selection the earlier steps left.
 */
package TeldeFen;

import static TeldeFen.Phone.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class BrowseTest {

	@BeforeClass
	public static void launchOnTree() throws Exception {
		start();
		mp3("Music/Sub/x.MP3", 0.1, null);
		mp3("Music/01.My.Song.mp3", 0.1, null);
		mp3("Music/b c.mp3", 0.1, null);
		mp3("top.mp3", 0.1, null);
		new File(root, "Music/notes.txt").createNewFile();
		dir("Empty");
		// Twelve folders, d10 to d21, so that nine Down presses scroll the listing and frameIndex
		// rises above 0.
		for (int i = 10; i < 22; i++)
			dir("Many/d" + i);
		launch();
	}

	@Test
	public void startShowsTheRootsWithTheArrow() throws Exception {
		assertEquals("TeldeFen.BrowserCanvas", screen().getClass().getName());
		assertEquals("[c/]", get(screen(), "names").toString());
		assertEquals("file:///c/", call(screen(), "getCurrentPath"));
		// the canvas is 176x176 at y=22 of the display; its one row is selected
		BufferedImage shot = shot();
		boolean arrow = false;
		// The arrow counts as drawn when any pixel in the canvas's rightmost nine columns has a
		// red channel above 0xC0.
		for (int x = 167; x < 176; x++)
			for (int y = 22; y < 198; y++)
				arrow |= (shot.getRGB(x, y) >> 16 & 0xFF) > 0xC0;
		assertTrue(arrow);
	}

	@Test
	public void browse() throws Exception {
		// At the roots Left changes nothing; Fire on c/ opens it and stores its URL as record 1 of
		// FPLastOpenedDir.
		key(LEFT);
		assertEquals("file:///c/", call(screen(), "getCurrentPath"));
		key(FIRE);
		assertEquals("file:///c/", lastOpenedDir());
		Vector names = (Vector) get(screen(), "names");
		// Music/, Empty/, Many/ and top.mp3, with the file last, so Up from the first row wraps to
		// top.mp3.
		assertEquals(4, names.size());
		assertEquals("top.mp3", names.lastElement());
		key(UP);
		assertEquals("file:///c/top.mp3", call(screen(), "getCurrentPath"));
		key(FIRE);
		assertEquals("file:///c/top.mp3", call(screen(), "getCurrentPath"));
		open("Music/");
		assertEquals("file:///c/Music/", lastOpenedDir());
		names = (Vector) get(screen(), "names");
		assertEquals("Sub/", names.firstElement());
		// notes.txt is not listed, leaving Sub/ and the two MP3 files.
		assertTrue(names.contains("01.My.Song.mp3") && names.contains("b c.mp3") && names.size() == 3);
		key(LEFT);
		assertEquals("file:///c/Music/", call(screen(), "getCurrentPath"));

		open("Empty/");
		assertEquals(0, ((Vector) get(screen(), "names")).size());
		command("Back");
		assertEquals("file:///c/Empty/", call(screen(), "getCurrentPath"));

		open("Many/");
		// Nine presses select index 9; opening it and going back restores that selection, and one
		// more Down selects index 10.
		for (int i = 0; i < 9; i++)
			key(DOWN);
		String ninth = (String) call(screen(), "getCurrentPath");
		assertTrue((Integer) get(screen(), "frameIndex") > 0);
		key(FIRE);
		key(LEFT);
		assertEquals(ninth, call(screen(), "getCurrentPath"));
		key(DOWN);
		assertEquals("file:///c/Many/" + ((Vector) get(screen(), "names")).elementAt(10), call(screen(), "getCurrentPath"));
		// The first Left returns to c/'s listing, the second to the roots, where c/ is selected
		// again.
		key(LEFT);
		key(LEFT);
		assertEquals("file:///c/", call(screen(), "getCurrentPath"));
	}

	private static void open(String name) throws Exception {
		select(name);
		key(FIRE);
	}

	private static String lastOpenedDir() throws Exception {
		// Opened with create false, so this throws if no folder was ever opened.
		RecordStore rs = RecordStore.openRecordStore("FPLastOpenedDir", false);
		try {
			return new String(rs.getRecord(1));
		} finally {
			rs.closeRecordStore();
		}
	}
}
