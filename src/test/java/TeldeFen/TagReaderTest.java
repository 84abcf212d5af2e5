/*
 * Feeds byte arrays to TagReader through a proxy FileConnection, where fileSize gives the array
 * length and every other method a new DataInputStream from byte 0. This checks an ID3v2 tag at the
 * start, an ID3v1 tag at the end, no tag, reading turned off, and a damaged tag.
 */
package TeldeFen;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.microedition.io.file.FileConnection;

import org.junit.Test;

import unnamed.TagException;
import unnamed.TagFields;
import unnamed.TagReader;

public class TagReaderTest {

	/**
	 * Four hundred zero bytes, with no ID3 header and at least 128 bytes, so the ID3v1 check runs
	 * and finds no "TAG".
	 */
	private static final byte[] AUDIO = new byte[400];

	private static TagFields read(byte[] file, boolean readTags) throws Exception {
		FileConnection fc = (FileConnection) Proxy.newProxyInstance(FileConnection.class.getClassLoader(),
				new Class[] {FileConnection.class}, (proxy, method, args) -> method.getName().equals("fileSize")
						? (Object) (long) file.length : new DataInputStream(new ByteArrayInputStream(file)));
		return new TagReader().read(fc, readTags).getFields();
	}

	private static byte[] join(byte[] a, byte[] b){
		byte[] both = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, both, a.length, b.length);
		return both;
	}

	@Test
	public void id3v2TagAtTheStart() throws Exception {
		TagFields fields = read(join(Phone.id3v2("Song"), AUDIO), true);
		assertEquals("Song", fields.getTitle());
		assertNull(fields.getArtist());
		assertNull(fields.getAlbum());
	}

	@Test
	public void id3v1TagInTheLast128Bytes() throws Exception {
		byte[] tag = new byte[128];
		// ID3v1 fields sit at fixed offsets: "TAG" at 0, the title at 3, the artist at 33 and the
		// album at 63.
		System.arraycopy("TAGOld".getBytes(), 0, tag, 0, 6);
		System.arraycopy("Band".getBytes(), 0, tag, 33, 4);
		System.arraycopy("LP".getBytes(), 0, tag, 63, 2);
		TagFields fields = read(join(AUDIO, tag), true);
		assertEquals("Old", fields.getTitle());
		assertEquals("Band", fields.getArtist());
		assertEquals("LP", fields.getAlbum());
	}

	@Test
	public void noTagOrNoReadingGivesNoFields() throws Exception {
		TagFields fields = read(AUDIO, true);
		assertNull(fields.getTitle());
		assertNull(fields.getArtist());
		assertNull(fields.getAlbum());
		assertNull(read(join(Phone.id3v2("Song"), AUDIO), false).getTitle());
	}

	@Test(expected = TagException.class)
	public void damagedTagThrows() throws Exception {
		byte[] tag = Phone.id3v2("Song");
		// Byte 9 is the last byte of the size; 100 declares 100 bytes after the header where only
		// 15 follow, so readFully fails and TagReader throws TagException.
		tag[9] = 100;
		read(tag, true);
	}
}
