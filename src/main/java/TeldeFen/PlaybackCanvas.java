/*
 * Plays the mp3 files found at a start path on one canvas whose state field picks what each paint
 * does. The first paint collects the tracks, either the single file named or every file ending in
 * .mp3 or .MP3 found by a recursive scan, shows their count, draws the first track's screen and
 * starts it. playTrack builds a player and caches the track's screen in screenImage, which paint
 * overlays with a progress strip computed from the player's media time. playerUpdate moves to the
 * next track at the end of each one and, on every start, schedules a ProgressTask on the shared
 * timer every 1000 ms. keyPressed skips tracks or toggles pause, setting the state for the icon to
 * draw, and alerts go through the display field, which has to be set first.
 */
package TeldeFen;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import unnamed.TagException;
import unnamed.TagFields;
import unnamed.TagInfo;
import unnamed.TagReader;

public final class PlaybackCanvas extends Canvas implements PlayerListener {		      
   
	/**
	 * Values of state; DETECTLAYOUT is set inside paint and replaced by the saved state in the
	 * same call.
	 */
	private final static int SHOWCOUNT = 0;
	private final static int COLLECTFILES = 1;
	private final static int PAINTNEW = 2;
	private final static int PAINTPAUSED = 3;
	private final static int PAINTRESUME = 4;
	private final static int DETECTLAYOUT = 5;
	
	public Display display;	
	
	private int width = 0;
	private int height = 0;
	private String startPath = "";	
	/**
	 * Full file URLs in scan order; trackIndex points at the one playing.
	 */
	private Vector tracks;
	private int state = 0;  
	/**
	 * Starts true, but playTrack clears it, so FIRE pauses first once a track plays.
	 */
	private boolean paused = true;   
	/**
	 * A tenth of the width; it sets the strip's side margins and how far strip and buttons sit
	 * from the bottom.
	 */
	private int leftMargin;
	private int trackIndex = 0;
	private Image thumbImage;
	private Image trackImage;
	
	private Graphics bufferGraphics;
	public Player player;
	
	public Timer timer = new Timer();
	private ProgressTask progressTask;
	/**
	 * Cached screen with background, buttons and tags; drawScreen replaces it, and the count box
	 * is drawn straight into it.
	 */
	private Image screenImage;	
	private TextRenderer textRenderer;	
	
	public PlaybackCanvas(String _startPath){ 
	    startPath = _startPath;
	    state = COLLECTFILES;
	    tracks = new Vector();
	    textRenderer = new TextRenderer("fixedsys");
	}
		
	/**
	 * A width change is treated as a rotation, but only after the first paint, when width is still
	 * 0. DETECTLAYOUT redraws the first track's screen, or the plain screen when there are no
	 * tracks, and then restores the saved state.
	 */
	protected final void paint(Graphics g) {
			try{							
				// Reset on every call, which works because DETECTLAYOUT is handled in the same
				// call that sets it.
				int oldState = 0;
				
				// detect screen rotation:
				if (width != this.getWidth() && width != 0){					
					oldState = state;
					state = DETECTLAYOUT;
				}				
				
				// detect screen width and height:
				width = this.getWidth();
				height = this.getHeight(); 
				// Example: width 240 gives a 24 px margin, so the progress strip is 192 px wide.
				leftMargin = width/10;
				
				// load presentation:
				if (screenImage == null)
					screenImage = drawScreen(null);
				
				switch (state){
				
				// --- show number of files found ---
				case PlaybackCanvas.SHOWCOUNT:
					// Example for 240x320: the box is 120x72 at (60, 124), with its shadow 5 px
					// lower right; drawn into screenImage, it stays until drawScreen rebuilds the
					// image.
					bufferGraphics = screenImage.getGraphics();
					// shadow:
					bufferGraphics.setColor(0);
					bufferGraphics.fillRoundRect((int)((width - width*0.5)/2.0) + 5, (int)((height - width*0.3)/2.0) + 5, 
							(int)(width*0.5), (int)(width*0.3), 15, 15);
					// box:
					bufferGraphics.setColor(0x3333AA);
					bufferGraphics.fillRoundRect((int)((width - width*0.5)/2.0), (int)((height - width*0.3)/2.0), 
							(int)(width*0.5), (int)(width*0.3), 15, 15);
					bufferGraphics.setColor(0xAAAA66);
					bufferGraphics.drawRoundRect((int)((width - width*0.5)/2.0), (int)((height - width*0.3)/2.0), 
							(int)(width*0.5), (int)(width*0.3), 15, 15);
					// text:
					bufferGraphics.setColor(0);
					Font countFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
					bufferGraphics.setFont(countFont);
					bufferGraphics.drawString("Found:", width/2, height/2-3, Graphics.BOTTOM | Graphics.HCENTER);
					bufferGraphics.drawString(tracks.size() + " files", width/2, height/2+3, Graphics.TOP | Graphics.HCENTER);
					g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
					break;
				
				// --- detect layout ---
				case PlaybackCanvas.DETECTLAYOUT:
					// Rebuilds screenImage at the new size for the first track, then restores the
					// saved state and asks for a repaint in it.
					g.drawImage(drawScreen(tracks.size() > 0 ? (String)tracks.elementAt(0) : null), 0, 0, Graphics.TOP | Graphics.LEFT);	
					state = oldState;
					this.repaint();
					break;
				
				// --- file collection (initial) --- 	
				case PlaybackCanvas.COLLECTFILES:										
					// A start path ending in "mp3" or "MP3" is played as a single track. Anything
					// else is scanned as a directory URL. Repaints from here on show the count, so
					// that none of them collects again.
					state = SHOWCOUNT;
					if (startPath.endsWith("mp3") || startPath.endsWith("MP3"))
						tracks.addElement(startPath);
					else
						collectTracks(startPath);	
					if (tracks.size() > 0){
						serviceRepaints();
						this.repaint();
					}
					// Replaces the count box with the first track's screen, or the plain screen
					// when nothing was found.
					if (tracks.size() > 0)
						screenImage = drawScreen((String)tracks.elementAt(0));
					else
						screenImage = drawScreen(null);
					g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);				
					// PAINTNEW is set before playback starts, so later repaints draw the progress
					// strip.
					state = PAINTNEW;	
					if (tracks.size() > 0)
					playTrack((String)tracks.elementAt(0));		
					serviceRepaints();
					this.repaint();	
					break;
					
				// --- paint progress ---
				case PlaybackCanvas.PAINTNEW:						
					// The full screen is redrawn only while the media time is 0; later repaints
					// draw the strip alone.
					if (player != null && player.getMediaTime() == 0)
						g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
					if (player != null){
						// prepare progress bar:
						trackImage = getTrackImage();
						Image img = getThumbImage();
						
						long position = player.getMediaTime();
						long duration = player.getDuration();				
										
						// The thumb centre runs from 20 to strip width - 20, keeping the 40 px
						// thumb inside; with a 192 px strip, halfway gives 20 + 152/2 = 96. The
						// 40L keeps the product in long, as media time is in microseconds.
						int positionX = 20+(int)((trackImage.getWidth()-40L)*position/duration);			
						// The strip sits leftMargin + 20 px above the bottom, y 276 on a 240x320
						// screen.
						Image stripImage = Image.createImage(width-(leftMargin<<1), trackImage.getHeight());
						Graphics sg = stripImage.getGraphics();				
						sg.drawImage(trackImage, 0, 0, Graphics.TOP | Graphics.LEFT);
						sg.drawImage(img, positionX, 4, Graphics.VCENTER | Graphics.HCENTER);
						
						// draw progress bar:
						g.drawImage(stripImage, leftMargin, height-leftMargin-20, Graphics.TOP | Graphics.LEFT);
					}
					break;
						
				// --- paint paused --- 
				case PlaybackCanvas.PAINTPAUSED:
					// The play icon is drawn on the pause button's spot; the state then returns to
					// PAINTNEW and a repaint follows.
					try{
						// fill:
						g.drawString("", 10, 10, Graphics.TOP | Graphics.LEFT);										
						// icons:
						g.drawImage(Image.createImage("/b_play.png"), width/2, height-leftMargin-32-16, 
								Graphics.VCENTER | Graphics.HCENTER);		
					}catch(IOException err){}
					state = PAINTNEW;
					this.repaint();
					break;
				
				// --- paint playing --- 
				case PlaybackCanvas.PAINTRESUME: 						
					// Draws the pause icon back but, unlike the paused case, requests no repaint
					// here.
					try{		
						// fill:
						g.drawString("", 10, 10, Graphics.TOP | Graphics.LEFT);	
						// icons:
						g.drawImage(Image.createImage("/b_pause.png"), width/2, 
								height-leftMargin-32-16, Graphics.VCENTER | Graphics.HCENTER);
					}catch(IOException err){}
					state = PAINTNEW;
					break;
					
				}
				
			} catch (Exception err){
				// painting errors are ignored
			}
	}
		   
	private void collectTracks(String dir) {		
		state = SHOWCOUNT;
		// Each call marks SHOWCOUNT and, once tracks exist, asks for a repaint so the count can
		// update during a long scan.
		if (tracks.size() > 0){
			serviceRepaints();
			this.repaint();
		}	
	    FileConnection currDirFC = null;
	    Enumeration dirFileList = null;
		try {
			currDirFC = (FileConnection)Connector.open(dir, Connector.READ);
			dirFileList = currDirFC.list("*", false);
			while (dirFileList.hasMoreElements()) {
			    String item = (String) dirFileList.nextElement();
			    boolean isDirectory = false;
			    if (item.endsWith("/")){
			         item = item.substring(0, item.length()-1);
			         isDirectory = true;
			    }
			    // Names are decoded before the path is built, so the stored track URLs hold
			    // decoded names.
			    item = TextUtil.decodeName(item);
			    if (isDirectory && !item.endsWith("/"))
			    	item += "/";
			    String fullItem = dir + item;
			    if (!isDirectory && (item.endsWith(".MP3") || item.endsWith(".mp3"))){
			    	tracks.addElement(fullItem);
			    } else {
			    	if (isDirectory){
			    		collectTracks(fullItem);
			    	}
			    }
			}
		} catch (Exception e) {
			// An error ends the scan of this directory only; the caller's loop carries on with its
			// next entry.
			showError("gFID: for dir " + dir + " : " + e.getMessage());
		}
		try {
			// If the open failed, currDirFC is null and this close throws, which the empty catch
			// absorbs.
			currDirFC.close();
		}catch (Exception e) {
		}
	}	
	

	
	/**
	 * Rebuilds screenImage as a side effect and returns it. With a null path, only the background
	 * and buttons are drawn. A track whose tags can't be read is drawn like one without tags.
	 */
	private Image drawScreen(String trackPath){		
		screenImage = Image.createImage(width, height);
		Graphics g = screenImage.getGraphics();	
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, width, height);
		try{
			// The background's top-left sits 128 px left of and 160 px above the centre; the
			// buttons share the row height - leftMargin - 48, at the centre and 48 px either side,
			// x 72, 120 and 168 at width 240.
			g.drawImage(Image.createImage("/background.240x320.jpg"), width/2-128, height/2-160, 
					Graphics.TOP | Graphics.LEFT);		
			g.drawImage(Image.createImage("/b_left.png"), width/2-32 - 16, height-leftMargin-32-16, 
					Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(Image.createImage("/b_right.png"), width/2+32 + 16, height-leftMargin-32-16, 
					Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(Image.createImage("/b_pause.png"), width/2, height-leftMargin-32-16, 
					Graphics.VCENTER | Graphics.HCENTER);
		} catch (IOException err){
			showError("gBI1: " + err.getMessage());
		}
			
		// show track info:
		if (trackPath != null){
			FileConnection fc = null;
			try {
				// open file:					
				fc = (FileConnection)Connector.open(trackPath, Connector.READ);
			}catch(IOException e){
				e.printStackTrace();
			}			
			TagInfo tags = null;
			try {
				// A failed read leaves tags null, so the title is then derived from the path.
				tags = (new TagReader()).read(fc, AppInfo.readTags);
			} catch (TagException e) {
				e.printStackTrace();
			}catch (IOException e) {
				e.printStackTrace();
			}
			try {
				fc.close();
			}catch (Exception e) {
			}
			// read tags:
			String artist = null, title = null, album = null;
			if (tags != null){
				TagFields tagFields = tags.getFields();	
				artist = TextUtil.cleanTag(tagFields.getArtist());
				title = TextUtil.cleanTag(tagFields.getTitle());
				album = TextUtil.cleanTag(tagFields.getAlbum());
			}
			// draw tags:
			g.setColor(255, 255, 0);	
			if (title != null){					
				// Title is centred at y 20, artist at lineHeight + 34, album at 2*(lineHeight + 4)
				// + 30 and the rule at lineHeight + 27; a 12 px line gives 46, 62 and 39.
				textRenderer.draw(g, title, width/2, 20, Graphics.TOP | Graphics.HCENTER);
			}
			if (artist != null){					
				textRenderer.draw(g, artist, 10, 
						(textRenderer.getLineHeight() + 4) + 30, Graphics.TOP | Graphics.LEFT);
			}
			if (album != null && album != ""){					
				textRenderer.draw(g, "(" + album + ")", 10, 
						(textRenderer.getLineHeight() + 4) * 2 + 30, Graphics.TOP | Graphics.LEFT);
			}				
			// derive title from path if necessary:
			if (title == null && artist == null && album == null)
				textRenderer.draw(g, titleFromPath(trackPath), width/2, 20, Graphics.TOP | Graphics.HCENTER);
			// information delimiter:
			g.setColor(0x9999CC);
			if (title != null)
				g.drawLine(0, 
						(textRenderer.getLineHeight() + 4) + 30 - 7, 
						width, 
						(textRenderer.getLineHeight() + 4) + 30 - 7);
			
			Font smallFont =  Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			g.setFont(smallFont);
			// The version footer is drawn only when a track is given, as it sits inside this
			// branch.
			g.drawString("audioapp.example " + AppInfo.version, width/2, height-smallFont.getHeight(), 
					Graphics.HCENTER | Graphics.BASELINE);
		}
		return screenImage;
	}
	
	private Image getTrackImage(){
		// create track image, if necessary:
		if (trackImage == null || (trackImage != null && trackImage.getWidth() != width-(leftMargin<<1))){
			trackImage = Image.createImage(width-(leftMargin<<1), 9);
			Graphics ti = trackImage.getGraphics();	
			for (int i=0;i<9;i++){
				// draw gradient:
				int shade = 50+i*200/9;
				// Rows shade from 50 at the top to 227 at the bottom (50 + 8*200/9 with integer
				// division).
				ti.setColor(shade, shade, shade);
				ti.drawLine(0, i, width-(leftMargin<<1), i);
			}
		}
		return trackImage;
	}
	
	private Image getThumbImage(){
		// create thumb image, if necessary:
		if (thumbImage == null){		
			// Built once at a fixed 40x9: a solid yellow fill with a blue border.
			thumbImage = Image.createImage(40, 9);
			Graphics ti = thumbImage.getGraphics();	
			for (int i=0;i<9;i++){
				// draw gradient:
				ti.setColor(195, 195, 00);					
				ti.drawLine(0, 9-i-1, width-(leftMargin<<1), (9-1)-i);					
			}
			ti.setColor(0x8888FF);
			ti.drawRect(0,0,39,8);		
		}
		return thumbImage;
	}
	
	private void playTrack(String trackPath) {
		String url = null;
		try {
			// cleanup:	
			int doubleSlash = trackPath.indexOf("//", 8);
			if (doubleSlash >= 0)
				trackPath = trackPath.substring(0, doubleSlash) + trackPath.substring(doubleSlash+1);
			
			// cleanup:
			if (player != null)
				player.close();
			
			// get default MIDP player:
			try{
				// Three tries in turn: the converted URL, the raw path, then a stream opened from
				// the converted URL with the "audio/mpeg" type.
				url = TextUtil.toMediaUrl(trackPath);
				player = Manager.createPlayer(url);
			}catch(Exception err){								
				try{
					player = Manager.createPlayer(trackPath);
				}catch(Exception err2){
					FileConnection fc = (FileConnection)Connector.open(url , Connector.READ);
					player = Manager.createPlayer(fc.openDataInputStream(), "audio/mpeg");
				}
			}			
			
			
			// The listener is added before start so the STARTED event reaches playerUpdate, and
			// realize and prefetch finish before the screen is drawn.
			player.addPlayerListener(this);
			player.realize();
			player.prefetch();
						
			paused = false;
			this.screenImage = drawScreen(trackPath);
			player.start(); // this will call 'playerUpdate' with 'started' status
			serviceRepaints();
			this.repaint();
		} catch (Exception err) {
			if (err.getMessage()!=null)
				showError("pA: " + err.getMessage()); 
			else
				showError("pA: " + err);
		}
	}	   

	/**
	 * At END_OF_MEDIA, moves to the next track, or cancels the progress task after the last one.
	 * Each STARTED event cancels the previous progress task and schedules a new one that runs every
	 * 1000 ms.
	 */
	public final void playerUpdate(Player thePlayer, String eventType, Object eventData) {				
		// check if we reached the end of the media:
		if (eventType == PlayerListener.END_OF_MEDIA){			
			try{
				// playTrack closes the ended player before making the next one; after the last
				// track only the progress task stops and the index stays on that track.
				if (tracks.size() > this.trackIndex+1){					
					trackIndex++;
					playTrack((String)tracks.elementAt(trackIndex));
				}else{
					progressTask.cancel();
				}
			}catch(Exception e){
				
			}
		}
		// check if we started playing:
		if (eventType == PlayerListener.STARTED){			
			// STARTED also follows a resume, so each resume replaces the progress task with a
			// fresh one.
			try{					
				if (progressTask != null)
					progressTask.cancel();
				progressTask = new ProgressTask();
				progressTask.canvas = this;				
				timer.schedule(progressTask, 0, 1000);					
			}catch(Exception e){
				
			}
		}
	}
	
	protected final void keyPressed(final int keyCode){		
	int gameAction = this.getGameAction(keyCode);		
	switch (gameAction) {
		case PlaybackCanvas.RIGHT:
			// At the last track RIGHT only stops the progress task and playback carries on;
			// otherwise playTrack closes the current player itself.
			if (tracks.size() > trackIndex+1){
				trackIndex++;				
				playTrack((String)tracks.elementAt(trackIndex));
			}else if (progressTask != null){
				progressTask.cancel();
			}
			break;
		case PlaybackCanvas.LEFT:
			// LEFT stops the current player first; at the first track it stays stopped and only
			// the progress task is cancelled.
			try{
				if (player != null)
					player.stop();
			}catch (MediaException err){
				showError("kP1:" + err.getMessage());
			}
			if (trackIndex > 0){
				trackIndex--;
				playTrack((String)tracks.elementAt(trackIndex));
			}else if (progressTask != null){
				progressTask.cancel();
			}
			break;			
		case PlaybackCanvas.FIRE:
			try {					
				// Pausing cancels the progress task and sets PAINTPAUSED for the play icon;
				// resuming sets PAINTRESUME, and the STARTED event then schedules a new task.
				if (!paused) {
					player.stop();
					paused = true;
					progressTask.cancel();		
					state = PlaybackCanvas.PAINTPAUSED;
				} else {
					if ((player != null) && (paused)) {
						player.start();
						paused = false;
						state = PlaybackCanvas.PAINTRESUME;
					}
				}
			}catch (MediaException err){
				showError("kP:" + err.getMessage());
			}
			break;
		}
	this.repaint();
	}
		
	private void showError(String message){		
		// The alert stays until dismissed and then returns to this canvas.
		Alert alert = new Alert("Error", message, null, AlertType.ERROR);		
		alert.setTimeout(Alert.FOREVER);
	    display.setCurrent(alert, this);
	}
	
	private static String titleFromPath(String path){
		// Drops the directory part and the last four characters, the extension; leading digits are
		// skipped up to the first other character, dots become spaces, and the result is trimmed
		// and decoded. "01.Some.Song.mp3" gives "01.Some.Song", the first dot starts the title,
		// and " Some Song" trims to "Some Song"; later digits are kept.
		String fileName = path.substring(path.lastIndexOf('/')+1, path.length()-4);
		StringBuffer title = new StringBuffer("");
		char[] chars = fileName.toCharArray();		
		boolean skip = false;
		for (int i=0;i<chars.length;i++){
			char item = chars[i];
			if (!skip && 
					item != '1' &&
					item != '2' &&
					item != '3' &&
					item != '4' &&
					item != '5' &&
					item != '6' &&
					item != '7' &&
					item != '8' &&
					item != '9' &&
					item != '0'){
				skip = true;
			}
			if (item == '.')
				item = ' ';
			if (skip)
				title.append(item);
		}
		return TextUtil.decodeText(title.toString().trim());
	}
}
