/*
 * Stand-in for the ID3 tag library the MIDlet was built with, which can't be had here: the tag
 * bytes go to the mp3agic library. What was read of one file.
 */
package unnamed;

public class TagInfo {

	private TagFields fields;

	TagInfo(TagFields fields){
		this.fields = fields;
	}

	public TagFields getFields(){
		return fields;
	}
}
