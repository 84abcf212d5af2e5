/*
 * Stand-in for the ID3 tag library the MIDlet was built with, which can't be had here: the tag
 * bytes go to the mp3agic library. Reads the ID3v2 tag at the start of a file, else the ID3v1 tag
 * in its last 128 bytes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.file.FileConnection;

import com.mpatric.mp3agic.BufferTools;
import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v2TagFactory;

public class TagReader {

	private final static int HEADER = 10;
	private final static int V1_LENGTH = 128;

	/**
	 * A file with no tag, or readTags false, gives all fields null.
	 */
	public TagInfo read(FileConnection fc, boolean readTags) throws TagException, IOException {
		ID3v1 tag = null;
		if (readTags){
			DataInputStream in = fc.openDataInputStream();
			try {
				tag = readV2(in);
			} finally {
				in.close();
			}
			long size = fc.fileSize();
			if (tag == null && size >= V1_LENGTH){
				in = fc.openDataInputStream();
				try {
					in.skip(size - V1_LENGTH);
					byte[] bytes = new byte[V1_LENGTH];
					in.readFully(bytes);
					if (bytes[0] == 'T' && bytes[1] == 'A' && bytes[2] == 'G')
						tag = new ID3v1Tag(bytes);
				} catch (Exception err){
					throw new TagException("ID3v1: " + err.getMessage());
				} finally {
					in.close();
				}
			}
		}
		if (tag == null)
			return new TagInfo(new TagFields(null, null, null));
		return new TagInfo(new TagFields(tag.getTitle(), tag.getArtist(), tag.getAlbum()));
	}

	private static ID3v1 readV2(DataInputStream in) throws TagException, IOException {
		byte[] header = new byte[HEADER];
		int read = in.read(header);
		if (read < 3 || header[0] != 'I' || header[1] != 'D' || header[2] != '3')
			return null;
		try {
			int length = HEADER + BufferTools.unpackSynchsafeInteger(header[6], header[7], header[8], header[9]);
			if ((header[5] & 0x10) != 0)
				length += HEADER;
			byte[] bytes = new byte[length];
			System.arraycopy(header, 0, bytes, 0, HEADER);
			in.readFully(bytes, HEADER, length - HEADER);
			return ID3v2TagFactory.createTag(bytes);
		} catch (Exception err){
			throw new TagException("ID3v2: " + err.getMessage());
		}
	}
}
