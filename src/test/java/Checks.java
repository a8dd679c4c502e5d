import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The checks, loaded by the emulator's MIDlet class loader so that they see the game's state.
 */
public class Checks {
	private static final Graphics screen = Image.createImage(176, 176).getGraphics();

	private static void expect(boolean condition, String what) {
		if (!condition) {
			throw new AssertionError(what);
		}
	}

	/**
	 * Waits for loading, then stops the frame loop so that the checks drive the frames.
	 */
	private static GameCanvas canvas() throws InterruptedException {
		for (int i = 0; i < 200 && (GameCanvas.loadStep < 100 || GameCanvas.screenId != GameCanvas.SCREEN_MENU); i++) {
			Thread.sleep(50);
		}
		if (GameCanvas.running) {
			GameCanvas.running = false;
			Thread.sleep(200);
		}
		return Game.canvas;
	}

	/**
	 * One frame as the loop runs it, with the keys held and the clock moved on by a frame.
	 */
	private static void frame(GameCanvas canvas, int keys) {
		GameCanvas.keys = keys;
		GameCanvas.nowMs += GameCanvas.frameMs;
		canvas.update();
		canvas.paint(screen);
	}

	/**
	 * Keys that drive the player to the next gate, as a person would.
	 */
	private static int autopilot() {
		Ball car = GameCanvas.player;
		int diff = (Ball.targetHeading(car) - car.frame + 36) % 24 - 12;
		return GameCanvas.KEY_UP | (diff < 0 ? GameCanvas.KEY_LEFT : diff > 0 ? GameCanvas.KEY_RIGHT : 0);
	}

	/**
	 * Races the track from the menu's start until the race leaves the race view.
	 */
	private static int race(GameCanvas canvas, int track, int maxFrames) {
		GameCanvas.selectedTrack = (byte) track;
		GameCanvas.championRace = false;
		canvas.startRace((byte) track);
		int frames = 0;
		while (GameCanvas.raceRunning && frames++ < maxFrames) {
			frame(canvas, GameCanvas.state == GameCanvas.STATE_RACING ? autopilot() : 0);
		}
		return frames;
	}

	public static void loadingReachesTheMenu() throws Exception {
		canvas();
		expect(GameCanvas.loadStep == 100 && GameCanvas.screenId == GameCanvas.SCREEN_MENU, "loading ends in the menu");
		expect("SINGLE RACE".equals(ResourceManager.getString(GameCanvas.T_SINGLE)), "menu texts from lang.dat");
		expect("MARCO".equals(ResourceManager.getString((short) -111)), "default driver names");
		expect(ResourceManager.loadingImages[0] != null && ResourceManager.gameImages[2] != null
				&& ResourceManager.gameImages[3] != null, "pack images");
		expect(Car.trackData[0].length == 24 && Car.trackData[11].length == 18, "track data");
		expect(Ball.stepSize == 2304, "contact distance from the car frames");
	}

	public static void experiment() throws Exception {
		GameCanvas canvas = canvas();
		for (int t = 1; t <= 18; t++) {
		Track.laps = 2;
		int frames = race(canvas, t, 20000);
		StringBuffer b = new StringBuffer("track " + t + " frames " + frames + " screen " + GameCanvas.screenId + " time " + GameCanvas.raceTime + " pos " + GameCanvas.position + " score " + GameCanvas.score + " gates " + Track.polygonCount + ":");
		for (int i = 0; i < 6; i++) { Ball c = Track.cars[i]; b.append(" [" + c.lapCount + "/" + c.rank + " f" + c.fuel + " a" + c.active + "]"); }
		System.out.println(b);
		}
	}
}
