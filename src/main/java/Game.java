/*
 * Keeps one canvas and its frame thread for the app's lifetime: startApp builds and starts them
 * only on the first call and just shows the canvas again on later calls, while destroyApp ends the
 * loop by clearing GameCanvas.running.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one canvas, shows it and starts its thread.
 */
public class Game extends MIDlet {
	public static Game instance;
	public static GameCanvas canvas;

	public Game() {
		instance = this;
	}

	protected void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		} else {
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		GameCanvas.running = false;
		ResourceManager.stopSounds();
	}

	public static final void exit() {
		// destroyApp runs before notifyDestroyed, so the loop and the sounds stop first.
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
