package TeldeFen;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Conversions between file names as FileConnection lists them, text to draw, tag values and media
 * URLs. %XX escapes stand for UTF-8 bytes.
 */
public final class TextUtil {

	private final static String HEX = "0123456789ABCDEF";

	/**
	 * Undoes %XX escapes, for example "Caf%C3%A9" becomes "Café". Other characters stay.
	 */
	public static String decodeName(String name){
		if (name == null || name.indexOf('%') < 0)
			return name;
		try {
			byte[] in = name.getBytes("UTF-8");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int i=0;i<in.length;i++){
				int high = -1;
				int low = -1;
				if (in[i] == '%' && i+2 < in.length){
					high = Character.digit((char)in[i+1], 16);
					low = Character.digit((char)in[i+2], 16);
				}
				if (high >= 0 && low >= 0){
					out.write(high*16 + low);
					i += 2;
				} else
					out.write(in[i]);
			}
			return new String(out.toByteArray(), "UTF-8");
		} catch (UnsupportedEncodingException err){
			return name;
		}
	}

	public static String decodeText(String text){
		return decodeName(text);
	}

	/**
	 * Gives null for a missing or blank tag value, else the value trimmed.
	 */
	public static String cleanTag(String value){
		if (value == null || value.trim().length() == 0)
			return null;
		return value.trim();
	}

	/**
	 * Escapes space, '%' and non-ASCII characters as %XX of their UTF-8 bytes.
	 */
	public static String toMediaUrl(String url){
		StringBuffer out = new StringBuffer();
		try {
			byte[] in = url.getBytes("UTF-8");
			for (int i=0;i<in.length;i++){
				int b = in[i] & 0xFF;
				if (b == ' ' || b == '%' || b > 127)
					out.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 15));
				else
					out.append((char)b);
			}
		} catch (UnsupportedEncodingException err){
			return url;
		}
		return out.toString();
	}
}
