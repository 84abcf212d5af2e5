/*
 * Runs the app as a MIDlet that shows a folder browser canvas and, on Play, a playback canvas
 * built from the browser's current path. One listener handles the commands of both screens and
 * switches between them on the shared Display. When it leaves playback, it stops that screen's
 * timer and player.
 */
package TeldeFen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class spark extends MIDlet implements CommandListener {
    private Display display;
    private BrowserCanvas browser;
    private PlaybackCanvas player;
    
    private Command playCommand = new Command("Play", Command.SCREEN, 1);
    private Command backCommand = new Command("Back", Command.BACK, 1);
    /**
     * This is kept apart from backCommand, with the same label, so commandAction can tell the two
     * screens' Back apart by identity.
     */
    private Command playerBackCommand = new Command("Back", Command.BACK, 1);
    private Command exitCommand = new Command("Exit", Command.EXIT, 2);

    protected void startApp() {
        
        try {
            // Passing true creates the store if it does not exist yet, and every record store
            // error is swallowed below.
            RecordStore rs = RecordStore.openRecordStore("FPLastOpenedDir", true);
            if (rs.getNumRecords() > 0) {
                byte[] data = rs.getRecord(1);
                if (data != null) {
                    String lastDir = new String(data);
                }
            }
            rs.closeRecordStore();
        } catch (RecordStoreFullException e) {
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
        } catch (Exception e) {
        }

        browser = new BrowserCanvas();
        display = Display.getDisplay(this);
        
        browser.addCommand(playCommand);
        browser.addCommand(backCommand);
        browser.setCommandListener(this);
        
        display.setCurrent(browser);
        // Give the browser access to the display
        browser.display = display;
    }

    public void commandAction(Command c, Displayable d) {
        String label = c.getLabel();
        
        // Play is matched by label, but the two Back commands share a label, so the checks below
        // compare identity instead.
        if (label.equals("Play")) {
            String folderUrl = browser.getCurrentPath();
            // Each Play builds a fresh playback canvas, replacing any earlier one held in player.
            player = new PlaybackCanvas(folderUrl);
            player.addCommand(playerBackCommand);
            player.addCommand(exitCommand);
            player.setCommandListener(this);
            display.setCurrent(player);
            player.display = display;
        }
        
        if (c == playerBackCommand) {
            if (player != null) {
                player.timer.cancel();
                if (player.player != null) {
                    player.player.close();
                }
            }
            display.setCurrent(browser);
        }
        
        if (c == backCommand) {
            // Back on the browser reaches it as a key press with code -3, so the browser's own key
            // handling decides what happens.
            browser.keyPressed(-3);
        }

        if (c == exitCommand) {
            try {
                // destroyApp is empty here, so the catch exists only for its declared exception.
                destroyApp(false);
                notifyDestroyed();
            } catch (MIDletStateChangeException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    protected void pauseApp() {}
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {}
}
