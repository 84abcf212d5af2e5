package TeldeFen;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws single lines in a fixed-width font. Any font name gives the system monospace font.
 */
public final class TextRenderer {

	private Font font;

	public TextRenderer(String fontName){
		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	}

	/**
	 * Draws in the Graphics' current colour.
	 */
	public void draw(Graphics g, String text, int x, int y, int anchor){
		g.setFont(font);
		g.drawString(text, x, y, anchor);
	}

	public int getLineHeight(){
		return font.getHeight();
	}
}
