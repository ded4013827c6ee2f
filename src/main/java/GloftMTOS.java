import java.util.Random;

import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

// The MIDlet: starts the canvas once; the canvas loop ends it

public final class GloftMTOS extends MIDlet {

	// the canvas, registered with every player that playSound starts
	public static PlayerListener listener;

	protected void startApp() {
		// startApp runs again after a pause; the null check keeps one canvas and one Random.
		if (listener == null) {
			GameCanvas.random = new Random();
			listener = new GameCanvas(this);
		}
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
