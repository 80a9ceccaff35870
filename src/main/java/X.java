/*
 * Entry point that builds the game screen, runs a launch-count billing check on the first startApp
 * and exits if it fails, then forwards lifecycle calls to the screen.
 */
import com.sincetimes.billing.midp.TrialOnLaunches;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class X extends MIDlet {
    /**
     * Static, so a startApp after pauseApp skips the check.
     */
    private static boolean isMasTrialStarted = false;
    public SudokuGame screen;	// экран

    public X() {
        this.screen = new SudokuGame();
    }

    protected void startApp() throws MIDletStateChangeException {
		if(!isMasTrialStarted) {
			if(!TrialOnLaunches.checkOnLaunchesBilling(this)) {
				notifyDestroyed();
				return;
			}
			isMasTrialStarted = true;
		}
        startGame();
    }

    public final void destroyApp(boolean unconditional) {
    	
        screen.stop();
    }


    public final void pauseApp() {
        screen.pause();
    }


    public final void startGame() {
        screen.start(this);
    }
}
