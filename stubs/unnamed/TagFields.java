/*
 * Stand-in for the ID3 tag library the MIDlet was built with, which can't be had here: the tag
 * bytes go to the mp3agic library. The text fields of a tag, as mp3agic gives them; the player
 * turns blank ones into null with TextUtil.cleanTag.
 */
package unnamed;

public class TagFields {

	private String title;
	private String artist;
	private String album;

	TagFields(String title, String artist, String album){
		this.title = title;
		this.artist = artist;
		this.album = album;
	}

	public String getTitle(){
		return title;
	}

	public String getArtist(){
		return artist;
	}

	public String getAlbum(){
		return album;
	}
}
