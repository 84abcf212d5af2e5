/*
 * Stand-in for the ID3 tag library the MIDlet was built with, which can't be had here: the tag
 * bytes go to the mp3agic library. The text fields of a tag, each null where the tag lacks it.
 */
package unnamed;

public class TagFields {

	private String title;
	private String artist;
	private String album;

	TagFields(String title, String artist, String album){
		this.title = present(title);
		this.artist = present(artist);
		this.album = present(album);
	}

	private static String present(String value){
		return value == null || value.length() == 0 ? null : value;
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
