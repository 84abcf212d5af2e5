/*
 * Stand-in for the ID3 tag library the MIDlet was built with, which can't be had here: the tag
 * bytes go to the mp3agic library. A damaged tag.
 */
package unnamed;

public class TagException extends Exception {

	public TagException(String message){
		super(message);
	}
}
