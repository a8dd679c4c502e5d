/*
 * Drives the game's static state directly, frame by frame, to check loading, menus, racing rules,
 * records and the championship. canvas() waits for the menu and halts the game's own loop once;
 * after that, frame() and press() are the only things that advance the game. frame() sets the held
 * keys, moves the clock by one frame, updates and paints, while press() hands one action to a
 * single update. Every check shares the same static game state, so each one starts its own race or
 * menu before setting the fields it tests. Each also overwrites tables such as rankTable rather
 * than relying on what an earlier check left.
 */
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The checks, loaded by the emulator's MIDlet class loader so that they see the game's state.
 */
public class Checks {
	/**
	 * Off-screen 176 by 176 target for paint calls, so drawing code runs as in a real frame
	 * without a display.
	 */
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
		// Only the first call finds the loop running. It waits up to 200 × 50 ms = 10 s for the
		// menu, clears running, then sleeps 200 ms so the loop thread can see the flag before the
		// checks start calling update themselves. Later calls return the canvas at once.
		if (GameCanvas.running) {
			for (int i = 0; i < 200 && GameCanvas.screenId != GameCanvas.SCREEN_MENU; i++) {
				Thread.sleep(50);
			}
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
		// The clock moves before update, so code that measures time by nowMs sees exactly one
		// frame length per call, whatever the wall time.
		GameCanvas.nowMs += GameCanvas.frameMs;
		canvas.update();
		canvas.paint(screen);
	}

	/**
	 * A key press as the host hands it on, taken by the next frame.
	 */
	private static void press(GameCanvas canvas, int action) {
		// Unlike frame(), there is no paint and no clock change; only the action handling inside
		// update matters for menu navigation.
		GameCanvas.pressedAction = action;
		canvas.update();
	}

	/**
	 * Puts the car's centre on the point.
	 */
	private static void placeAt(Car car, int x, int y) {
		// Converts the centre to the top-left corner: with a width of 20, x = 500 gives posX =
		// 490. The fixed coordinates are set from the same values shifted left by 15, so both
		// coordinate pairs agree.
		car.posX = x - car.width / 2;
		car.posY = y - car.height / 2;
		car.fixedX = car.posX << 15;
		car.fixedY = car.posY << 15;
	}

	/**
	 * Centres the car on the midpoint between the slot start and end points stored in the gate's
	 * polygon.
	 */
	private static void placeAtGate(Ball car, int gate) {
		short[] points = Track.primaryPolygons[gate];
		placeAt(car, (points[Track.slotStartX] + points[Track.slotEndX]) / 2, (points[Track.slotStartY] + points[Track.slotEndY]) / 2);
	}

	/**
	 * The six cars in the order of the teams given.
	 */
	private static Ball[] inOrder(int[] teams) {
		// Entry i is the car of team teams[i], so the array is a finishing order for scoreRound,
		// first place first.
		Ball[] order = new Ball[6];
		for (int i = 0; i < 6; i++) {
			order[i] = Track.cars[teams[i]];
		}
		return order;
	}

	/**
	 * Each row holds {points, driver name id}. Row i gets zero points and id -111 + i, so team 0
	 * is -111 and team 5 is -106, the ids the standings expectations compare against.
	 */
	private static void resetStandings() {
		for (int i = 0; i < 6; i++) {
			GameCanvas.rankTable[i] = new int[] { 0, -111 + i };
		}
	}

	/**
	 * Keys that drive the player to the next gate, as a person would.
	 */
	private static int autopilot() {
		// diff is the heading error wrapped into -12..11 over 24 frames. Target 1 with frame 23
		// gives (1 - 23 + 36) % 24 - 12 = 14 - 12 = 2, so it steers right; equal headings give 36
		// % 24 - 12 = 0 and no turn. The +36 keeps the left operand of % non-negative for frames
		// 0..23, since Java's % keeps the sign.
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
		expect(Car.frameRects[0].length == 24 && Car.frameRects[11].length == 18, "frame groups");
		expect(Ball.stepSize == 2304, "contact distance from the car frames");
		// Reference copy: the first 1000 bytes of pack 0, taken with readFully.
		byte[] whole = new byte[1000];
		new DataInputStream(ResourceManager.openPack((byte) 0)).readFully(whole);
		// The wrapper hands back at most 64 bytes per read, so 1000 bytes take at least 16 calls
		// (15 × 64 = 960, then 40). The expectation holds only if readBytesAt keeps reading until
		// the whole length has arrived.
		InputStream slow = new FilterInputStream(ResourceManager.openPack((byte) 0)) {
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 64));
			}
		};
		byte[] read = ResourceManager.readBytesAt(slow, 0, whole.length);
		slow.close();
		expect(Arrays.equals(whole, read), "an entry whole from a stream that reads in parts");
	}

	public static void raceEndsAfterTheLapsOfTheSetting() throws Exception {
		GameCanvas canvas = canvas();
		GameCanvas.showMenu();
		press(canvas, GameCanvas.KEY_DOWN);
		press(canvas, GameCanvas.KEY_DOWN);
		press(canvas, GameCanvas.KEY_FIRE);
		expect(GameCanvas.screenId == GameCanvas.SCREEN_OPTIONS, "options from the menu");
		// levelSpeed is stepped down one press at a time until it is 1; leaving the options must
		// then turn it into one lap.
		while (GameCanvas.levelSpeed != 1) {
			press(canvas, GameCanvas.KEY_LEFT);
		}
		press(canvas, GameCanvas.KEY_UP);
		press(canvas, GameCanvas.KEY_FIRE);
		expect(Track.laps == 1 && GameCanvas.screenId == GameCanvas.SCREEN_MENU, "leaving the options sets the laps");
		// Track 1 is chosen through the field rather than by keys; the key sequence that follows
		// is judged only by its end state, a race on track 1 with six cars.
		GameCanvas.selectedTrack = 1;
		press(canvas, GameCanvas.KEY_FIRE);
		for (int i = 0; i < 3; i++) {
			press(canvas, GameCanvas.KEY_DOWN);
		}
		press(canvas, GameCanvas.KEY_FIRE);
		expect(GameCanvas.screenId == GameCanvas.SCREEN_RACE && Track.trackNumber == 1 && Track.carCount == 6, "race on track 1");
		int frames = 0;
		// Runs up to 5000 frames, driving with the autopilot while racing and holding no keys in
		// the other states; the loop ends early once raceRunning drops.
		while (GameCanvas.raceRunning && frames++ < 5000) {
			frame(canvas, GameCanvas.state == GameCanvas.STATE_RACING ? autopilot() : 0);
		}
		expect(Track.raceFinished && GameCanvas.player.lapCount == 1, "the race ends after the one lap set");
		expect(GameCanvas.screenId == GameCanvas.SCREEN_RESULT || GameCanvas.screenId == GameCanvas.SCREEN_NAME, "result screen");
		expect(GameCanvas.position >= 1 && GameCanvas.raceTime > 10000L && GameCanvas.score > 0, "position, time and score");
		expect(GameCanvas.currentMenu == GameCanvas.confirmMenu, "the two-item menu after the race");
	}

	public static void gatesCountInOrderAndLapsTakeTheFlag() throws Exception {
		GameCanvas canvas = canvas();
		GameCanvas.championRace = false;
		canvas.startRace((byte) 1);
		// Set after startRace, so the race under check runs two laps whatever the stored setting
		// is.
		Track.laps = 2;
		Ball car = Track.cars[1];
		// From rank 0 the next gate is 1, so passing gate 2 first must leave rank unchanged.
		placeAtGate(car, 2);
		Ball.passGates(car);
		expect(car.rank == 0, "a gate out of order does not count");
		placeAtGate(car, 1);
		Ball.passGates(car);
		expect(car.rank == 1, "the next gate counts");
		// A two-point outline at (400, 170) is installed as gate 2's secondary outline, and the
		// car is centred on it. The outline is cleared right after passGates so later steps see
		// the track without it.
		Track.secondaryOutlines[2] = Track.buildOutline(new short[] { 400, 170, 0, 400, 170, 0 }, (short) 0);
		placeAt(car, 400, 170);
		Ball.passGates(car);
		Track.secondaryOutlines[2] = null;
		expect(car.rank == 2, "the secondary outline counts too");
		for (int lap = 1; lap <= 2; lap++) {
			// Rank polygonCount - 1 marks the last gate as passed, so gate 0 is next; crossing it
			// wraps rank to 0 and adds a lap, twice for the two laps set above.
			car.rank = (byte) (Track.polygonCount - 1);
			placeAtGate(car, 0);
			Ball.passGates(car);
			expect(car.rank == 0 && car.lapCount == lap, "gate 0 after the last completes a lap");
		}
		expect(car.active && GameCanvas.places[0] == car, "the last lap takes the flag");
	}

	public static void contactCostsFuelAndExplosionEndsThePlayersRace() throws Exception {
		GameCanvas canvas = canvas();
		GameCanvas.championRace = false;
		canvas.startRace((byte) 1);
		Ball a = GameCanvas.player;
		// Any car other than the player: focusIndex + 1 wrapped into 0..5.
		Ball b = Track.cars[(GameCanvas.focusIndex + 1) % 6];
		// Centres 10 apart with both cars moving at negative speeds; after contact, a must have
		// turned positive and b must be at -100.
		placeAt(a, 500, 80);
		placeAt(b, 510, 80);
		a.speed = -400;
		b.speed = -200;
		expect(Ball.contact(a), "cars that touch are in contact");
		expect(a.fuel < a.startFuel && b.fuel < b.startFuel && a.speed > 0 && b.speed == -100, "both slow and lose fuel");
		placeAt(b, 700, 80);
		expect(!Ball.contact(a), "cars apart are not");
		Car object = (Car) Track.objects.elementAt(0);
		// Puts the player's centre 4 px right of and below the first track object's corner.
		placeAt(a, object.posX + 4, object.posY + 4);
		a.speed = -400;
		short fuel = a.fuel;
		expect(Ball.contact(a) && a.fuel < fuel, "an object is hit too");
		// The countdown is run out first, so the explosion is tested in the racing state.
		state(canvas);
		a.fuel = 1;
		// b's centre is set 6 px right of a's centre, close enough for one more hit that takes the
		// last unit of fuel.
		placeAt(b, a.posX + a.width / 2 + 6, a.posY + a.height / 2);
		a.speed = -400;
		Ball.contact(a);
		expect(a.fuel == 0 && !a.moving && GameCanvas.finishing, "at fuel 0 the player's car explodes");
		frame(canvas, 0);
		expect(GameCanvas.state == GameCanvas.STATE_RETIRED, "the player retires");
		// Sixty empty frames let the retirement run its course back to the menu.
		for (int i = 0; i < 60; i++) {
			frame(canvas, 0);
		}
		expect(GameCanvas.screenId == GameCanvas.SCREEN_MENU && !GameCanvas.raceRunning && !Track.raceFinished, "back to the menu with no result");
		canvas.startRace((byte) 1);
		// pressedCode carries the raw key code KEY_NUM0, not an action, and is taken by the next
		// frame.
		GameCanvas.pressedCode = Canvas.KEY_NUM0;
		frame(canvas, 0);
		expect(GameCanvas.screenId == GameCanvas.SCREEN_MENU && !GameCanvas.raceRunning, "the quit key leaves the race");
	}

	/**
	 * Moves the race on to the racing state.
	 */
	private static void state(GameCanvas canvas) {
		// Frames with no keys until the countdown ends; there is no frame limit.
		while (GameCanvas.state == GameCanvas.STATE_COUNTDOWN) {
			frame(canvas, 0);
		}
	}

	public static void pitStopRepairs() throws Exception {
		GameCanvas canvas = canvas();
		canvas.startRace((byte) 1);
		// Finds the first tile index whose value is 29; the loop has no bound. The expectation
		// below calls it a road tile giving way to the pit entry.
		short tile = 0;
		while (Track.tileMap[tile] != 29) {
			tile++;
		}
		Ball car = Track.cars[2];
		// The car starts 24 above the tile's point, then moves 48 down, with updateState called
		// before and after so it sees the crossing.
		car.posX = Track.tileIndexToX(tile) + 4;
		car.posY = Track.tileIndexToY(tile) - 24;
		Car.updateState(car);
		car.posY += 48;
		Car.updateState(car);
		expect(car.phase == 1 && car.hasEvent, "a road tile giving way to the pit entry starts phase 1");
		// Puts the player on the same spot and moves the camera, so paint draws the pit area; the
		// track's min and max bounds must then be in order.
		placeAt(GameCanvas.player, car.posX, car.posY);
		GameCanvas.moveCamera();
		canvas.paint(screen);
		expect(Track.minX <= Track.maxX && Track.minY <= Track.maxY, "the track's drawing finds the pit box");
		// With fuel 10 at speed 0 in the pit, the car must be refilled to startFuel and paused. At
		// speed -30 it unpauses, and a second call at fuel 10 while moving must leave the fuel
		// alone.
		car.fuel = 10;
		car.speed = 0;
		Ball.passGates(car);
		expect(car.fuel == car.startFuel && car.paused, "stopped in the pit, the car is repaired");
		car.speed = -30;
		Ball.passGates(car);
		expect(!car.paused, "and leaves");
		car.fuel = 10;
		Ball.passGates(car);
		expect(car.fuel == 10, "a moving car is not repaired");
	}

	public static void recordsSurviveAFreshLoad() throws Exception {
		GameCanvas canvas = canvas();
		GameCanvas.championRace = false;
		// playerRow 1 pairs the player with driver name id -110 (-111 + 1), the id checked after
		// the reload.
		GameCanvas.playerRow = 1;
		canvas.startRace((byte) 3);
		// Index 2 holds track 3's best time. The old best is 180000 and the scores are {1000,
		// 800}: 61000 beats the time and 900 falls between the two, so both count as records.
		GameCanvas.bestTimes[2] = 180000L;
		GameCanvas.topScores = new int[] { 1000, 800, 0, 0, 0 };
		finish(61000L, 900);
		expect(GameCanvas.screenId == GameCanvas.SCREEN_NAME, "a record asks for the name");
		// Up then fire confirm the name entry; the reload below expects the stored name to be
		// "MENA".
		press(canvas, GameCanvas.KEY_UP);
		press(canvas, GameCanvas.KEY_FIRE);
		expect(GameCanvas.screenId == GameCanvas.SCREEN_RESULT, "then the result");
		// Blanks the in-memory tables and the player's name, so only initStorage("Records") can
		// bring the values back.
		GameCanvas.bestTimes = new long[18];
		GameCanvas.bestNames = new String[18];
		GameCanvas.topNames = new String[5];
		GameCanvas.topScores = new int[5];
		ResourceManager.setString((byte) -110, "X");
		ResourceManager.initStorage("Records");
		expect(GameCanvas.bestTimes[2] == 61000L && "MENA".equals(GameCanvas.bestNames[2]), "the best time and its holder");
		// 900 goes in at index 1, pushing 800 down to index 2.
		expect(GameCanvas.topScores[1] == 900 && "MENA".equals(GameCanvas.topNames[1]) && GameCanvas.topScores[2] == 800,
				"the score in order");
		expect("MENA".equals(ResourceManager.getString((short) -110)), "the player's driver name");
		canvas.startRace((byte) 3);
		// 70000 is slower than 61000 and 0 is below all five scores, so no name is asked and
		// neither table may change.
		finish(70000L, 0);
		expect(GameCanvas.screenId == GameCanvas.SCREEN_RESULT && GameCanvas.bestTimes[2] == 61000L
				&& GameCanvas.topScores[4] == 0 && GameCanvas.topScores[1] == 900, "a slower time and a lower score change nothing");
	}

	/**
	 * The player takes the flag with this time and score, as drawTrack and the next frame see it.
	 */
	private static void finish(long time, int score) {
		GameCanvas.player.active = true;
		GameCanvas.finished(GameCanvas.player);
		GameCanvas.screenId = GameCanvas.SCREEN_RESULT;
		// Jumps to stateTarget and sets startTime so that startTime - raceStartMs equals time;
		// finish(61000L, 900) gives exactly 61000.
		GameCanvas.state = GameCanvas.stateTarget;
		GameCanvas.startTime = GameCanvas.raceStartMs + time;
		GameCanvas.score = score;
		Game.canvas.update();
	}

	public static void roundScoresSortsAndResumes() throws Exception {
		GameCanvas canvas = canvas();
		resetStandings();
		GameCanvas.championRace = true;
		GameCanvas.raceStarted = true;
		canvas.startRace((byte) 1);
		// Team 5 wins and team 0 is last. The sorted rows put team 5 (id -106) first with 10
		// points and team 0 (id -111) last with 1.
		GameCanvas.scoreRound(inOrder(new int[] { 5, 4, 3, 2, 1, 0 }));
		expect(GameCanvas.rankTable[0][0] == 10 && GameCanvas.rankTable[0][1] == -106 && GameCanvas.rankTable[5][0] == 1
				&& GameCanvas.rankTable[5][1] == -111, "points by finishing order, sorted");
		expect(Track.trackNumber == 2 && GameCanvas.raceStarted, "on to track 2");
		resetStandings();
		// Scrambles trackNumber and raceStarted, so only loadChampSettings can restore the saved
		// track 2 and the running flag.
		Track.trackNumber = 9;
		GameCanvas.raceStarted = false;
		ResourceManager.loadChampSettings();
		expect(GameCanvas.rankTable[0][0] == 10 && GameCanvas.rankTable[0][1] == -106 && Track.trackNumber == 2
				&& GameCanvas.raceStarted, "the saved championship resumes");
		canvas.startRace(Track.trackNumber);
		// In the reversed order team 0 wins and reaches 1 + 10 = 11, while team 5 gets 1 for 10 +
		// 1 = 11; in the tie, -106 stays ahead of -111.
		GameCanvas.scoreRound(inOrder(new int[] { 0, 1, 2, 3, 4, 5 }));
		expect(GameCanvas.rankTable[0][1] == -106 && GameCanvas.rankTable[1][1] == -111 && GameCanvas.rankTable[1][0] == 11
				&& GameCanvas.rankTable[2][0] == 8, "totals over the rounds, ties keep their order");
	}

	public static void gridFollowsStandings() throws Exception {
		GameCanvas canvas = canvas();
		resetStandings();
		// Swapping ids -108 and -111 between rows 0 and 3 puts team 3 in the lead and team 0 in
		// row 3.
		GameCanvas.rankTable[0] = new int[] { 5, -108 };
		GameCanvas.rankTable[3] = new int[] { 0, -111 };
		canvas.startRace((byte) 2);
		// Slot 0 is x = 6 × 48 + 24 = 312, y = 48 + 24 = 72; slot 3 is x = 264, y = 120. startY is
		// read through the Car cast.
		expect(Track.cars[3].startX == 6 * 48 + 24 && ((Car) Track.cars[3]).startY == 48 + 24, "the leader starts in slot 0");
		expect(Track.cars[0].startX == 5 * 48 + 24 && ((Car) Track.cars[0]).startY == 2 * 48 + 24, "row 3 starts in slot 3");
		expect(Track.cars[3].posX == Track.cars[3].startX, "and the car stands there");
	}

	public static void championshipEndsAfterTrack18() throws Exception {
		GameCanvas canvas = canvas();
		resetStandings();
		GameCanvas.championRace = true;
		GameCanvas.raceStarted = true;
		// Track 18 is the last round, so scoring it must end the championship.
		canvas.startRace((byte) 18);
		// Team 2 wins, so the sorted first row holds its id, -109.
		GameCanvas.scoreRound(inOrder(new int[] { 2, 0, 1, 3, 4, 5 }));
		expect(!GameCanvas.raceStarted, "the championship ends");
		// Set back to true so that only the stored state can clear it again.
		GameCanvas.raceStarted = true;
		ResourceManager.loadChampSettings();
		expect(!GameCanvas.raceStarted && GameCanvas.rankTable[0][1] == -109, "saved as ended");
		GameCanvas.screenId = GameCanvas.SCREEN_STANDINGS;
		press(canvas, GameCanvas.KEY_FIRE);
		expect(GameCanvas.screenId == GameCanvas.SCREEN_MENU, "the final standings lead to the menu");
	}

	public static void settingsSurviveAFreshLoad() throws Exception {
		GameCanvas canvas = canvas();
		GameCanvas.showMenu();
		// Cursor 2 is the options entry. Right is pressed until levelSpeed is 2, then down and
		// right change the next setting, which is read back as hintsEnabled.
		GameCanvas.cursor = 2;
		press(canvas, GameCanvas.KEY_FIRE);
		while (GameCanvas.levelSpeed != 2) {
			press(canvas, GameCanvas.KEY_RIGHT);
		}
		press(canvas, GameCanvas.KEY_DOWN);
		press(canvas, GameCanvas.KEY_RIGHT);
		// Captured after the toggle, so it is the value that must have been saved.
		boolean hints = ResourceManager.hintsEnabled;
		// Cursor 4 then fire leave the options; the settings must be stored by then for
		// loadSettings to find them.
		GameCanvas.cursor = 4;
		press(canvas, GameCanvas.KEY_FIRE);
		// Scrambled values, including the opposite hints flag, that loadSettings must overwrite;
		// levelSpeed 2 must come back with 2 laps.
		GameCanvas.levelSpeed = 7;
		Track.laps = 7;
		ResourceManager.hintsEnabled = !hints;
		ResourceManager.loadSettings();
		expect(GameCanvas.levelSpeed == 2 && Track.laps == 2 && ResourceManager.hintsEnabled == hints, "laps and hints kept");
	}
}
