package TeldeFen;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the MIDlet in MicroEmulator's headless launcher, as a user starts it, and drives it with
 * keys and commands. The MIDlet's classes come from MicroEmulator's class loader, so their members
 * are reached by name.
 */
final class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	/** The file system root c/ of a fresh emulator home. */
	static File root;

	static void start() throws Exception {
		File home = Files.createTempDirectory("phone").toFile();
		root = new File(home, ".microemulator/filesystem/c");
		root.mkdirs();
		System.setProperty("user.home", home.getPath());
	}

	static void launch() throws Exception {
		Headless.main(new String[] {"--logCallLocation", "false", "--impl", "org.microemu.cldc.file.FileSystem", "TeldeFen.spark"});
		for (int i = 0; i < 100 && display() == null; i++)
			Thread.sleep(50);
		sync();
	}

	static void dir(String path){
		new File(root, path).mkdirs();
	}

	/**
	 * Writes silent MPEG-1 Layer III frames (32 kbit/s, 32 kHz, 36 ms each) for about the given
	 * seconds, behind an ID3v2.3 title frame when a title is given.
	 */
	static void mp3(String path, double seconds, String title) throws IOException {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			if (title != null)
				out.write(id3v2(title));
			for (int i = 0; i < seconds / 0.036; i++){
				out.write(new byte[] {(byte) 0xFF, (byte) 0xFB, 0x18, (byte) 0xC0});
				out.write(new byte[140]);
			}
		}
	}

	/** An ID3v2.3 tag with one title frame. */
	static byte[] id3v2(String text){
		int size = 10 + 1 + text.length();
		byte[] tag = new byte[10 + size];
		System.arraycopy(("ID3\3\0\0\0\0\0" + (char) size + "TIT2").getBytes(), 0, tag, 0, 14);
		tag[17] = (byte) (1 + text.length());
		System.arraycopy(text.getBytes(), 0, tag, 21, text.length());
		return tag;
	}

	static DisplayAccess display(){
		return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable screen(){
		return display().getCurrent();
	}

	/** Waits until the events queued so far, and the chain of repaints of a slide, are done. */
	static void sync() throws Exception {
		for (int i = 0; i < 8; i++){
			CountDownLatch done = new CountDownLatch(1);
			display().getDisplay().callSerially(done::countDown);
			done.await(5, TimeUnit.SECONDS);
			Thread.sleep(10);
		}
	}

	static void key(int keyCode) throws Exception {
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
		sync();
	}

	static void command(String label) throws Exception {
		Displayable screen = screen();
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object c : (Vector) commands.invoke(screen))
			if (((Command) c).getLabel().equals(label))
				display().commandAction((Command) c, screen);
		sync();
	}

	/** Moves the selection to an entry of the current listing. */
	static void select(String name) throws Exception {
		String wanted = "file:///" + String.join("", (Vector<String>) get(screen(), "pathStack")) + name;
		for (int i = 0; i < 50 && !call(screen(), "getCurrentPath").equals(wanted); i++)
			key(DOWN);
	}

	static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++)
			Thread.sleep(50);
	}

	/** Opens c/ and the given folders from the roots, selects the last part and chooses Play. */
	static void play(String... path) throws Exception {
		if (!screen().getClass().getName().equals("TeldeFen.BrowserCanvas"))
			command("Back");
		while (((Vector) get(screen(), "pathStack")).size() > 0)
			key(LEFT);
		select("c/");
		for (String part : path){
			key(FIRE);
			select(part);
		}
		command("Play");
		await(() -> !(screen() instanceof Alert) && player() != null && player().getState() == Player.STARTED);
	}

	static Player player() throws Exception {
		return (Player) get(screen(), "player");
	}

	static Object get(Object target, String name) throws Exception {
		for (Class c = target.getClass(); c != null; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (f.getName().equals(name)){
					f.setAccessible(true);
					return f.get(target);
				}
		throw new NoSuchFieldException(name);
	}

	static Object call(Object target, String name) throws Exception {
		return target.getClass().getMethod(name).invoke(target);
	}

	/** The emulator's screen as last painted. */
	static BufferedImage shot(){
		return (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
	}
}
