package TeldeFen;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class BrowserCanvas extends Canvas {

	private int selectedIndex = 0;
	private int parentIndex = 0;
	public Display display;	
	private Enumeration rootEnum;
	/**
	 * Loop counter kept as a field and reused by renderList, openDirectory and getCurrentPath, so
	 * each of them overwrites it.
	 */
	private int itemIndex;	
	private Vector names;
	/**
	 * Runs parallel to names: a Long 0 marks a root or directory, a Long 1 an mp3 file.
	 */
	private Vector isFile;
	/**
	 * Segments are joined with no separator, so each one has to carry its own trailing slash, as
	 * directory entries from openDirectory do.
	 */
	private Vector pathStack; 
	private int rows;
	private int rowHeight;
	/**
	 * Index of the entry in the top row; selectedIndex is absolute, so drawing positions use
	 * selectedIndex - frameIndex.
	 */
	private int frameIndex = 0;
	private int width;
	private int height;
	/**
	 * slideDone is set by drawSlide when the offset reaches 0; slideScreen asks the next fresh
	 * render to slide rather than draw directly.
	 */
	private boolean slideDone = false;
	private boolean slideScreen = false;
	/**
	 * Only ever assigned string literals, which is what lets drawSlide compare it with ==.
	 */
	private String slideDirection = "right";
	private String errorMessage = "";	
	private int slideOffset = 0;
	private Image currentImage;
	private Image previousImage;

	public BrowserCanvas(){
		pathStack = new Vector();		
	}

	/**
	 * While slideOffset is non-zero it advances the slide; otherwise, unless a slide just
	 * finished, it re-renders the list and either starts a slide or draws it at once; the repaint
	 * after the last slide step only clears both flags.
	 */
	public final void paint(Graphics g){
		// --- complete slide animation first: ---
		if (slideOffset != 0){
			// With width 240 the slide shows offsets 240, 200, 160 ... 0; with width 250 the last
			// step reaches -10, which drawSlide treats as 0 and which is then stored as 0.
			slideOffset -= 40;
			drawSlide(currentImage, previousImage, g, slideOffset);	
			if (slideOffset<0)
				slideOffset=0;
		}
		// --- do flip animation here: ---
		else if (!slideDone){
			// renderList replaces currentImage itself, so the old image has to be saved first for
			// the slide.
			if (currentImage != null)
				previousImage = currentImage;		
			currentImage = renderList();		
			// start looping animation:
			if (this.slideScreen){
				// At offset = width drawSlide shows the old image whole in both directions, so the
				// slide starts from what was on screen.
				slideOffset = width;
				drawSlide(currentImage, previousImage, g, slideOffset);
			}else{
				g.drawImage(currentImage, 0, 0, Graphics.TOP | Graphics.LEFT);				
			}
		}else{
			slideDone = false;	
			slideScreen = false;	
		}
	}

	/**
	 * Also loads the roots when no directory is open, which is how names is first filled before
	 * any key is pressed.
	 */
	private Image renderList() {
		if (pathStack.size() == 0)
			listRoots();
		try {
			width = this.getWidth();
			height = this.getHeight(); 
			Font listFont =  Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			int fontHeight = listFont.getHeight();
			currentImage = Image.createImage(width, height);
			Graphics g = currentImage.getGraphics();	

			// fill background:
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, width, height);
			// rows:
			rows = (int)Math.floor(height/((double)(fontHeight+8)));
			// Example: height 320 and font height 16 give floor(320/24) = 13 rows of 24 px; with
			// only 5 entries rows becomes 5 and each row 64 px tall.
			if (rows > names.size())
				rows = names.size();
			// calculate row height:
			if (rows != 0)
				rowHeight = height / rows; 
			else
				rowHeight = 0;
			// keep the selection in view, also after going up:
			if (rows > 0 && (selectedIndex < frameIndex || selectedIndex >= frameIndex + rows))
				frameIndex = Math.max(0, selectedIndex - rows + 1);
			g.setFont(listFont);
			// draw rows lines:
			itemIndex = frameIndex;
			// Row k of the frame has its divider at (k+1)*rowHeight and its text top at
			// (k+1)*rowHeight - rowHeight/2 - 4; with rowHeight 24 the first text starts at y 8.
			while (itemIndex < names.size() && itemIndex - frameIndex <= rows){				
				g.setColor(0xEEEEEE);
				g.drawLine(0, (itemIndex-frameIndex+1)*rowHeight, width, (itemIndex-frameIndex+1)*rowHeight);			
				g.setColor(0);
				g.drawString(TextUtil.decodeText((String)names.elementAt(itemIndex)), 9, (itemIndex-frameIndex+1)*rowHeight-rowHeight/2 - 4, Graphics.TOP | Graphics.LEFT);
				itemIndex++;
			}
			// draw selection:
			if (names.size() > 0){
				// fill:
				g.setColor(0x6666FF);
				// The position is relative to frameIndex. The check above keeps selectedIndex
				// within frameIndex..frameIndex+rows-1.
				g.fillRect(0, (selectedIndex-frameIndex)*rowHeight, width, rowHeight);
				// text:
				g.setColor(0xFFFFFF);				
				// The band drawn above covers the black text from the loop, so the selected name
				// is redrawn in white.
				g.drawString(TextUtil.decodeText((String)names.elementAt(selectedIndex)), 9, (selectedIndex-frameIndex+1)*rowHeight-rowHeight/2 - 4, Graphics.TOP | Graphics.LEFT);
				// arrow, if directory:
				if (((Long)isFile.elementAt(selectedIndex)).longValue() == 0)
					g.drawString(">", width - 9, (selectedIndex-frameIndex+1)*rowHeight-rowHeight/2 - 4, Graphics.TOP | Graphics.LEFT);
			}else{
				// display [empty] message:
				g.setColor(0x888888);
				g.drawString("[empty]", width/2, height/2, Graphics.BASELINE | Graphics.HCENTER);
			}
		} catch (Exception err){
			// On any failure the alert is shown and whatever currentImage holds, possibly a partly
			// drawn image, is returned.
			errorMessage = "formImage: " + err.getMessage();
			display.setCurrent(new Alert(errorMessage), this);
		}	
		return currentImage;
	}
	
	/**
	 * Replaces both vectors with one directory entry per root; selectedIndex and frameIndex are
	 * left as they are.
	 */
	private void listRoots(){
		rootEnum = FileSystemRegistry.listRoots();
		names = new Vector();
		isFile = new Vector();
		while (rootEnum.hasMoreElements()) {
			names.addElement(rootEnum.nextElement().toString());
			isFile.addElement(new Long(0));
		}
	}
	
	/**
	 * For "left" (entering a directory) the new image comes in from the right while the old leaves
	 * to the left; otherwise the reverse. Example, width 240, offset 200, "left": new at x 200,
	 * old at -40.
	 */
	private void drawSlide(Image imageNew, Image imageOld, Graphics g, int slideOffset){		
		if (slideOffset < 0)
			slideOffset = 0;		
		try{	
			if (slideDirection == "left"){
				g.drawImage(imageNew, slideOffset, 0, Graphics.TOP | Graphics.LEFT);	
				g.drawImage(imageOld, slideOffset-width, 0, Graphics.TOP | Graphics.LEFT);
			}else{				
				g.drawImage(imageNew, slideOffset*-1, 0, Graphics.TOP | Graphics.LEFT);	
				g.drawImage(imageOld, width-slideOffset, 0, Graphics.TOP | Graphics.LEFT);
			}
		} catch (Exception err){
			errorMessage = "animation: " + err.getMessage();
			display.setCurrent(new Alert(errorMessage), this);
		}										
		// The repaint below is what drives the next step; once slideDone is set, the next paint
		// only resets the flags.
		if (slideOffset == 0)
			slideDone = true;
		this.repaint();
	}

	protected final void keyPressed(final int keyCode){		
		int gameAction = this.getGameAction(keyCode);		
		switch (gameAction) {
		// Example with 20 entries and 13 rows: UP on entry 0 wraps to entry 19 with frame 7, so
		// the last 13 entries show.
		case BrowserCanvas.UP:
			// case I: basic
			if (selectedIndex > frameIndex){
				selectedIndex--;
			}
			// case II: frameIndex is 0 and so it the selectedIndex: shift cursor to the last item
			else if (selectedIndex == 0 && frameIndex == 0){
				selectedIndex = names.size()-1;
				if (names.size() > rows)
					frameIndex = names.size()-rows;				
			}
			// case III: selectedIndex is at top location and we have to scroll up
			else if (frameIndex > 0 && selectedIndex == frameIndex){
				frameIndex--;
				selectedIndex--;
			}
			break;
		// Cases are tried in order, so case II applies only on the last entry. With 20 entries and
		// 13 rows, selection 12 in frame 0 is the bottom row, so DOWN gives frame 1 and selection
		// 13.
		case BrowserCanvas.DOWN:
			// case I: basic selection 
			if (selectedIndex <frameIndex + rows - 1 && selectedIndex < names.size()-1){
				selectedIndex++;
			}
			// case II: selectedIndex is at the end => go back to first item: 
			else if (selectedIndex == names.size()-1){
				selectedIndex=0;
				frameIndex=0;
			}
			// case III: selectedIndex is at the bottom, so we scroll down 1 item:
			else if (selectedIndex == frameIndex + rows - 1){
				frameIndex++;
				selectedIndex++;
			}
			break;
		case BrowserCanvas.FIRE:
			// Only directories and roots open; parentIndex is taken before openDirectory resets
			// the selection to 0.
			if (names.size()>0 && ((Long)isFile.elementAt(selectedIndex)).longValue() == 0){				
				parentIndex = selectedIndex;
				openDirectory((String)names.elementAt(selectedIndex));
				this.slideScreen = true;
				slideDirection = "left";
			}
			break;
		case BrowserCanvas.LEFT:
			// Only one parentIndex is kept, so going up restores the selection of the most recent
			// descent only. At the roots nothing changes.
			if (pathStack.size() > 0){
				// The selection is clamped to 0..size-1 since the parent list may be shorter; at
				// the roots frameIndex is not reset, and renderList brings the selection back into
				// view.
				openDirectory("..");
				this.slideScreen = true;
				slideDirection = "right";
				if (parentIndex > names.size()-1)
					selectedIndex = names.size()-1;
				else
					selectedIndex = parentIndex;
				if (selectedIndex<0)
					selectedIndex=0;
			}
			break;
		}
		this.repaint();
	}
	
	/**
	 * ".." pops a segment. Reaching the root lists the roots and returns early. The joined path
	 * is saved as record 1 of "FPLastOpenedDir". Directories are listed first, then mp3 files, in
	 * two passes over the listing.
	 */
	private void openDirectory (String dirName){		
		FileConnection currDirFC = null;
		Enumeration dirFileList = null;
		// Compared by reference, so only the literal ".." passed from the LEFT branch pops a
		// segment.
		if (dirName != "..")
			pathStack.addElement(dirName);
		else
			pathStack.removeElementAt(pathStack.size()-1);
		// concatenate path:
		String dirPath = "file:///";
		itemIndex = 0;
		while (itemIndex < pathStack.size()){
			dirPath += (String)pathStack.elementAt(itemIndex);
			itemIndex++;
		}
		if (pathStack.size() == 0){
			listRoots();
			return;
		}
		try {
			// If this fails, dirFileList stays null, so no directory is added below.
			currDirFC = (FileConnection)Connector.open(dirPath, Connector.READ);
			dirFileList = currDirFC.list("*", false);
		} catch (Exception e) {
			display.setCurrent(new Alert("Error reading parent dir"), this);
		}
		// store folder name:
		try{
			RecordStore rs = RecordStore.openRecordStore("FPLastOpenedDir", true);
			byte[] record = dirPath.getBytes();
			// In a new store the first added record gets ID 1, so later saves overwrite that same
			// record.
			if (rs.getNumRecords() == 0)
				rs.addRecord(record, 0, record.length);
			else
				rs.setRecord(1, record, 0, record.length);
			rs.closeRecordStore();
		}catch(Exception err){
			err.printStackTrace();
		}
		names = new Vector();
		isFile = new Vector();
		try {
			if (dirFileList != null){
				while (dirFileList.hasMoreElements()) {
					String item = (String) dirFileList.nextElement();
					boolean isDirectory = false;
					// Directories are listed with a trailing slash; it is stripped before
					// decodeName and put back after it.
					if (item.endsWith("/")){
						item = item.substring(0, item.length()-1);
						isDirectory = true;
					}
					item = TextUtil.decodeName(item);
					if (isDirectory)
						item += "/";
					if (isDirectory){
						names.addElement(item);
						isFile.addElement(new Long(0));
					}
				}
			}
			// get tracks:
			try{
				// Second listing for files; entries holding a slash are skipped, so mp3 files
				// follow all directories, and their names are stored undecoded.
				Enumeration mp3EnumFileList = currDirFC.list("*", false);						
				while (mp3EnumFileList.hasMoreElements()) {
					String item = (String) mp3EnumFileList.nextElement();
					boolean noDirectory = (item.indexOf("/") < 0);
					if (noDirectory & (item.endsWith(".mp3") || item.endsWith(".MP3"))){
						names.addElement(item);
						isFile.addElement(new Long(1));
					}
				}
			}catch (Exception e) {
			}
			currDirFC.close();
			// The selection is reset only when the listing finished without an exception.
			selectedIndex=0;
			frameIndex=0;
		} catch (Exception e) {
			errorMessage = "chdir: " + e.getMessage();
			display.setCurrent(new Alert(errorMessage), this);
		}	
	}
	
	public final String getCurrentPath(){
		String dirPath = "file:///";
		itemIndex = 0;
		while (itemIndex < pathStack.size()){
			dirPath += (String)pathStack.elementAt(itemIndex);
			itemIndex++;
		}
		String name = (String)names.elementAt(selectedIndex);
		return dirPath + name;
	}
}
