/*
 * MIDlet entry point: on first start it fetches the Display once, builds a single GameScreen and
 * makes it current, forwards pause to that screen, and ends itself on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

// Application class
public class DDApp extends MIDlet
{
    private Display display = null;
    public GameScreen gameScreen = null;

    public void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
        this.exitApp();
    }

    public void exitApp() {
        notifyDestroyed();
    }
    
    public void createGame() {
        this.gameScreen = new GameScreen(this.display, this);
        this.display.setCurrent(this.gameScreen);
    }

    public void pauseApp() {
    	// pauseApp can arrive before startApp has created the screen.
    	if (this.gameScreen == null) {
			return;
		}
    	
    	this.gameScreen.pause();
    }

    public void startApp() throws MIDletStateChangeException {
        if (this.display == null) {
            this.display = Display.getDisplay(this);
        }
        
        // A later startApp after a pause keeps the existing screen instead of building a new one.
        if (this.gameScreen == null) {
            createGame();
        }
    }
}
