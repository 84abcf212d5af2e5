/*
 * Checks %XX decoding as UTF-8, the trimming of blank tag values to null, and media URL escaping,
 * including a round trip through decodeName.
 */
package TeldeFen;

import static org.junit.Assert.*;

import org.junit.Test;

public class TextUtilTest {

	@Test
	public void namesAndTextAreDecodedAsUtf8(){
		assertEquals("My Music", TextUtil.decodeName("My%20Music"));
		assertEquals("Café", TextUtil.decodeName("Caf%C3%A9"));
		// A '%' not followed by two hex digits stays as it is.
		assertEquals("100% Hits", TextUtil.decodeName("100% Hits"));
		assertEquals("Café/", TextUtil.decodeText("Café%2F"));
	}

	@Test
	public void blankTagsBecomeNull(){
		assertNull(TextUtil.cleanTag(null));
		assertNull(TextUtil.cleanTag("   "));
		assertEquals("Title", TextUtil.cleanTag(" Title "));
	}

	@Test
	public void mediaUrlsEscapeSpacePercentAndNonAscii(){
		assertEquals("file:///c/My%20Music/100%25%20Caf%C3%A9.mp3", TextUtil.toMediaUrl("file:///c/My Music/100% Café.mp3"));
		assertEquals("file:///c/My Music/100% Café.mp3", TextUtil.decodeName(TextUtil.toMediaUrl("file:///c/My Music/100% Café.mp3")));
	}
}
