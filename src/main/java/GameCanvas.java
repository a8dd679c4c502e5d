/*
 * Runs the whole game on one thread: run loads texts, records, sounds, images and track data while
 * the loading bar advances, then loops every frame calling update, repaint and serviceRepaints.
 * Key events arrive on the system thread and only set keys, pressedAction and pressedCode under
 * the canvas lock, and update takes and clears the last press once per frame. update routes that
 * press by screenId to the race logic, name entry or menu selection, and paint draws the matching
 * screen from the same static fields. A race goes from countdown to racing; when finishing is set
 * it shows the retired state for two seconds, then returns to the menu. Whenever state equals
 * stateTarget during a race, update builds the result instead, and championship rounds add points
 * to rankTable and move Track to the next track.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The game's one screen: loading, menus, the race view and its results, records, the
 * championship and the options. Its thread loads everything, then runs the frame loop.
 */
public class GameCanvas extends Canvas implements Runnable, PlayerListener {
	/**
	 * Bits in keys and the values of pressedAction. Each game action maps to one bit, so several
	 * held keys can be combined in keys.
	 */
	public static final int KEY_UP = 1;
	public static final int KEY_DOWN = 2;
	public static final int KEY_LEFT = 4;
	public static final int KEY_RIGHT = 8;
	public static final int KEY_FIRE = 16;
	/**
	 * Target frame length: run sleeps whatever remains of it, at least 5 ms, and driveBall counts
	 * parked cars' timers down by it.
	 */
	public static final int frameMs = 40;
	/**
	 * Text slots of lang.dat, read with ResourceManager.getString.
	 */
	public static final short T_SINGLE = 0, T_CHAMP = 1, T_OPTIONS = 2, T_RECORDS = 3, T_EXIT = 4, T_LOADING = 5,
			T_TRACK = 6, T_TEAM = 7, T_POWER = 8, T_LOW = 9, T_START = 12, T_BACK = 13, T_NEW = 14,
			T_CONTINUE = 15, T_LEVEL = 16, T_LAPS = 17, T_HINTS = 18, T_MUSIC = 19, T_SFX = 20, T_ON = 21,
			T_OFF = 22, T_BEST = 23, T_TOP = 24, T_LAP = 25, T_POS = 26, T_TIME = 27, T_SCORE = 28,
			T_RESULT = 29, T_RETRY = 30, T_MENU = 31, T_NAME = 32, T_STANDINGS = 33, T_ROUND = 34,
			T_WINNER = 35, T_FINAL = 36, T_RAIN = 37, T_RECORD = 38, T_RETIRED = 39, T_PTS = 40, T_HINT = 41,
			T_GO = 44, T_NEXT = 45;
	/**
	 * Values of screenId; update, select and paint branch on it. On SCREEN_LOADING update ignores
	 * menu keys.
	 */
	public static final byte SCREEN_LOADING = 0, SCREEN_MENU = 1, SCREEN_SINGLE = 2, SCREEN_CHAMP = 3,
			SCREEN_NEW_CHAMP = 4, SCREEN_OPTIONS = 5, SCREEN_RECORDS = 6, SCREEN_RACE = 7, SCREEN_NAME = 8,
			SCREEN_STANDINGS = 9, SCREEN_RESULT = 11;
	/**
	 * Values of state during a race. update and paintRace also compare state with stateTarget.
	 */
	public static final byte STATE_COUNTDOWN = 1, STATE_RACING = 2, STATE_RETIRED = 4;
	/**
	 * Each menu is a list of text slots, and select acts on the slot under the cursor, so a slot
	 * does the same thing in every menu it appears in. T_START is the exception: it starts a
	 * championship on SCREEN_NEW_CHAMP and a single race elsewhere.
	 */
	public static final short[] mainMenu = { T_SINGLE, T_CHAMP, T_OPTIONS, T_RECORDS, T_EXIT };
	public static final short[] singleMenu = { T_TRACK, T_TEAM, T_POWER, T_START, T_BACK };
	public static final short[] champMenu = { T_NEW, T_CONTINUE, T_BACK };
	public static final short[] newChampMenu = { T_TEAM, T_LEVEL, T_START, T_BACK };
	public static final short[] optionsMenu = { T_LAPS, T_HINTS, T_MUSIC, T_SFX, T_BACK };
	/**
	 * Used by the records and standings screens, which have no items. select returns before it
	 * takes a modulo by the item count on those screens, so the zero length is never used as a
	 * divisor.
	 */
	public static final short[] emptyMenu = {};
	/**
	 * Championship points by finishing order.
	 */
	public static final int[] points = { 10, 6, 4, 3, 2, 1 };
	/**
	 * The same characters, in the same order, as the digit strip that ResourceGenerator draws.
	 * drawDigits finds each character's cell by its index here.
	 */
	public static final String glyphs = "0123456789:./";
	/**
	 * Percentage shown by the loading bar; run sets it to 80 and then 100.
	 */
	public static byte loadStep;
	/**
	 * Best time and name per track, indexed by the 0-based raceTrack.
	 */
	public static long[] bestTimes = new long[18];
	public static String[] bestNames = new String[18];
	/**
	 * Top five scores, highest first; saveRecord shifts lower entries down to make room and drops
	 * the fifth.
	 */
	public static String[] topNames = new String[5];
	public static int[] topScores = new int[5];
	/**
	 * True while a championship is under way. It is set by starting a new one and cleared by
	 * scoreRound after track 18, and it gates Continue and the fire key on the standings screen.
	 */
	public static boolean raceStarted;
	/**
	 * Team the player picks, 0 to 5. Text slot -111 + playerRow holds that team's driver name,
	 * which name entry edits.
	 */
	public static byte playerRow;
	/**
	 * One row per team: {points, text slot of the team name, -111 + team}. scoreRound re-sorts the
	 * rows by points, descending, after each round.
	 */
	public static int[][] rankTable = new int[6][2];
	/**
	 * Championship level 0 to 4, shown as 1 to 5, and used as Track.difficulty in championship
	 * races; single races use 2.
	 */
	public static byte selectedLevel = 1;
	/**
	 * Holds the lap count chosen under T_LAPS, 1 to 9. It is copied to Track.laps when the options
	 * screen is left with Back.
	 */
	public static byte levelSpeed = 4;
	/**
	 * drawDigits uses the character width and height to cut glyphs from the digit image, and the
	 * width plus the gap to space them.
	 */
	public static byte fontCharWidth;
	public static byte fontCharHeight;
	public static byte fontLineHeight;
	public static byte fontCharGap;
	public static byte fontLineGap;
	/**
	 * The car the keys drive. finishBall measures every car's distance to it, and the race view
	 * shows its lap and position.
	 */
	public static Ball player;
	/**
	 * Index into Track.cars of the car the camera follows.
	 */
	public static byte focusIndex;
	/**
	 * Power setting 0 to 2 under T_POWER; T_LOW + lastPressed picks the LOW, MEDIUM or HIGH text.
	 */
	public static byte lastPressed = 1;
	public static boolean raceRunning;
	public static boolean rainMode;
	public static int baseDelay = 1500;
	/**
	 * Top-left corner of the view in map pixels, clamped by moveCamera. cameraRight and
	 * cameraBottom lie one view width or height beyond it.
	 */
	public static int cameraX;
	public static int cameraY;
	public static int cameraRight;
	public static int cameraBottom;
	public static int viewWidth;
	public static int viewHeight;
	/**
	 * Compared with topScores[4] by showResult and entered into the table by saveRecord.
	 */
	public static int score;
	/**
	 * Set when the player's car runs out of fuel or the 0 key ends the race. updateRace then
	 * switches to STATE_RETIRED.
	 */
	public static boolean finishing;
	public static byte state;
	public static byte stateTarget = 3;
	/**
	 * Start of the countdown, then reset to the moment the race is retired, for the two-second
	 * wait.
	 */
	public static long startTime;
	/**
	 * Clock read once at the start of each frame, so update and paint see the same time.
	 */
	public static long nowMs;
	public static short[] currentMenu = emptyMenu;
	/**
	 * Rebuilt by startRace: T_STANDINGS in a championship, T_RETRY otherwise, then T_MENU.
	 */
	public static short[] confirmMenu = { T_RETRY, T_MENU };
	public static byte screenId;
	/**
	 * Row under the cursor in menus, first row shown in the tables, or letter position in name
	 * entry.
	 */
	public static int cursor;
	public static boolean running = true;
	/**
	 * Held game keys (KEY_ bits) and the last key pressed, taken by the frame loop.
	 */
	public static int keys;
	/**
	 * Only the last press between two frames is kept; update reads it and clears it.
	 */
	public static int pressedAction;
	public static int pressedCode;
	/**
	 * Single-race track, 1 to 18 (1-based, unlike raceTrack).
	 */
	public static byte selectedTrack = 1;
	/**
	 * Whether this race is a round of the championship, the track it runs on, the finishing
	 * order so far, the race clock, the countdown beeps sounded and the player's result.
	 */
	public static boolean championRace;
	public static byte raceTrack;
	/**
	 * Filled by finished in finishing order; startRace resets finishedCount so old entries are
	 * overwritten.
	 */
	public static Ball[] places = new Ball[6];
	public static byte finishedCount;
	public static long raceStartMs;
	public static int beeps;
	public static long raceTime;
	public static int position;
	public static boolean newTime;
	public static boolean newScore;
	/**
	 * Six letters of the name being entered; '_' marks an empty position.
	 */
	public static char[] nameChars = new char[6];
	/**
	 * One car strip per team, loaded as overlay images 0 to 5 and drawn by frame.
	 */
	public static Image[] carImages = new Image[6];
	public static Image minimap;
	private static final Random random = new Random();
	private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

	public GameCanvas() {
		viewWidth = getWidth();
		viewHeight = getHeight();
	}

	public void run() {
		try {
			// Texts load first. paint draws the loading text only once ResourceManager.names is
			// set, and the bar shows before it.
			ResourceManager.loadLangStrings();
			ResourceManager.initStorage("Records");
			ResourceManager.loadPackHeaders();
			ResourceManager.loadSounds(this);
			ResourceManager.loadGameImages(this);
			Track.loadTrackData();
			// Each repaint plus serviceRepaints pair draws the bar before loading goes on, because
			// loading blocks this thread.
			loadStep = 80;
			repaint();
			serviceRepaints();
			ResourceManager.loadChampSettings();
			ResourceManager.gameImages[2] = ResourceManager.loadOverlayImage(8);
			ResourceManager.gameImages[3] = ResourceManager.loadOverlayImage(9);
			for (int i = 0; i < 6; i++) {
				carImages[i] = ResourceManager.loadOverlayImage(i);
			}
			loadStep = 100;
			repaint();
			serviceRepaints();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		showMenu();
		while (running) {
			nowMs = System.currentTimeMillis();
			update();
			repaint();
			serviceRepaints();
			// Sleeps whatever the frame has left, but at least 5 ms: an update and paint that took
			// 30 ms leave 10 ms, one that took 38 ms still sleeps 5.
			long wait = frameMs - (System.currentTimeMillis() - nowMs);
			try {
				Thread.sleep(wait > 5 ? wait : 5);
			} catch (InterruptedException ex) {
			}
		}
	}

	public final void update() {
		int action;
		int code;
		// Taking and clearing the press under the same lock keyPressed uses means a press is seen
		// by exactly one frame.
		synchronized (this) {
			action = pressedAction;
			code = pressedCode;
			pressedAction = 0;
			pressedCode = 0;
		}
		// Checked before the screen, so the result is built as soon as state equals stateTarget
		// while a race runs.
		if (state == stateTarget && raceRunning) {
			showResult();
		} else if (screenId == SCREEN_RACE) {
			updateRace(code);
		} else if (screenId == SCREEN_NAME) {
			if (action != 0) {
				editName(action);
			}
		} else if (action != 0 && screenId != SCREEN_LOADING) {
			select(action);
		}
	}

	protected void keyPressed(int keyCode) {
		int action = 0;
		try {
			// getGameAction may throw for codes the device does not map; action then stays 0.
			// pressedCode still records the raw code, which lets updateRace see the 0 key.
			action = getGameAction(keyCode);
		} catch (Exception ex) {
		}
		int bit = action == UP ? KEY_UP : action == DOWN ? KEY_DOWN : action == LEFT ? KEY_LEFT
				: action == RIGHT ? KEY_RIGHT : action == FIRE ? KEY_FIRE : 0;
		synchronized (this) {
			// keys collects held bits until keyReleased clears them, while pressedAction holds
			// only the latest press.
			keys |= bit;
			pressedAction = bit;
			pressedCode = keyCode;
		}
	}

	protected void keyRepeated(int keyCode) {
		// A held key repeats as presses, so menus keep scrolling and name letters keep changing.
		keyPressed(keyCode);
	}

	protected void keyReleased(int keyCode) {
		try {
			int action = getGameAction(keyCode);
			// Clears only the released action's bit, so other held keys stay set.
			keys &= ~(action == UP ? KEY_UP : action == DOWN ? KEY_DOWN : action == LEFT ? KEY_LEFT
					: action == RIGHT ? KEY_RIGHT : action == FIRE ? KEY_FIRE : 0);
		} catch (Exception ex) {
		}
	}

	public void playerUpdate(Player p, String event, Object data) {
		// Restarting at end of media makes the music loop while music is enabled.
		if (event == PlayerListener.END_OF_MEDIA && ResourceManager.musicEnabled) {
			try {
				p.start();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * The main menu with the theme, after loading and after a race.
	 */
	public static final void showMenu() {
		open(SCREEN_MENU, mainMenu);
		// Sound 0 is the same one the music option starts when switched on.
		ResourceManager.playSound(null, (byte) 0);
	}

	public static final void chooseDelay(Ball ball) {
		// Clamps tier into 0 to 2: tier 5 gives 2, and tier -1 gives 0.
		ball.powerIndex = (byte) Math.min(2, Math.max(0, ball.tier));
	}

	public static final void rollRain() {
		// Rain in one race out of four on average.
		rainMode = random.nextInt(4) == 0;
	}

	/**
	 * A car took the flag: it gets the next finishing place.
	 */
	public static final void finished(Ball ball) {
		// Called once per car, because passGates sets active before calling it.
		places[finishedCount++] = ball;
	}

	/**
	 * The cars in race order: those that took the flag in finishing order, then the others by
	 * progress.
	 */
	public static final Ball[] raceOrder() {
		Ball[] order = new Ball[Track.carCount];
		// The first finishedCount entries keep their finishing order. The other cars are
		// insertion-sorted behind them by Ball.progress, highest first, and ties keep Track.cars
		// order.
		System.arraycopy(places, 0, order, 0, finishedCount);
		int n = finishedCount;
		for (int i = 0; i < Track.carCount; i++) {
			Ball ball = Track.cars[i];
			if (ball.active) {
				continue;
			}
			// j starts at the first free slot and moves left past every unfinished car with less
			// progress.
			int j = n++;
			while (j > finishedCount && Ball.progress(order[j - 1]) < Ball.progress(ball)) {
				order[j] = order[j - 1];
				j--;
			}
			order[j] = ball;
		}
		return order;
	}

	public final void startRace(byte number) {
		// screenId switches to loading first, so paint shows the loading screen and update ignores
		// menu keys while the track loads.
		ResourceManager.stopSounds();
		screenId = SCREEN_LOADING;
		raceRunning = true;
		Track.raceFinished = false;
		finishing = false;
		finishedCount = 0;
		// Single races always run at difficulty 2.
		Track.difficulty = championRace ? selectedLevel : 2;
		confirmMenu = new short[] { championRace ? T_STANDINGS : T_RETRY, T_MENU };
		// If the track cannot be loaded, the race is dropped and the main menu is shown.
		if (!Track.loadTrack(number, this)) {
			raceRunning = false;
			showMenu();
			return;
		}
		raceTrack = Track.trackIndex;
		minimap = Image.createImage(Track.viewWidth, Track.viewHeight);
		Graphics g = minimap.getGraphics();
		// Each tile becomes a block of 48 / scale + 1 pixels, the extra pixel covering rounding
		// gaps: with scaleX 6 a block is 9 pixels wide.
		int w = 48 / Track.scaleX + 1;
		int h = 48 / Track.scaleY + 1;
		for (int i = 0; i < Track.mapSize; i++) {
			byte tile = Track.tileMap[i];
			g.setColor(Track.isRoadTile(tile) ? 0x808080 : Track.isWallTile(tile) ? 0xd0d0d0 : 0x205020);
			g.fillRect(Track.tileIndexToX((short) i) / Track.scaleX, Track.tileIndexToY((short) i) / Track.scaleY, w, h);
		}
		// The countdown clock starts from this frame's nowMs.
		state = STATE_COUNTDOWN;
		beeps = 0;
		startTime = nowMs;
		screenId = SCREEN_RACE;
		moveCamera();
	}

	public static final void moveCamera() {
		Ball ball = Track.cars[focusIndex];
		// Centres the focused car, then clamps so the view stays inside the map. With a 176-pixel
		// view and an 864-pixel map, a car centre at 500 gives cameraX 412, and a centre at 20
		// gives 0.
		cameraX = Math.max(0, Math.min(ball.posX + ball.width / 2 - viewWidth / 2, Track.mapPixelWidth - viewWidth));
		cameraY = Math.max(0, Math.min(ball.posY + ball.height / 2 - viewHeight / 2, Track.mapPixelHeight - viewHeight));
		cameraRight = cameraX + viewWidth;
		cameraBottom = cameraY + viewHeight;
	}

	private final void updateRace(int code) {
		// Key 0 quits the race from any state except stateTarget.
		if (code == KEY_NUM0 && state != stateTarget) {
			finishing = true;
			endRace();
			return;
		}
		if (state == STATE_COUNTDOWN) {
			long elapsed = nowMs - startTime;
			// One beep each at 0, 1 and 2 seconds, since beeps counts how many whole seconds have
			// begun. At 3 seconds the start sound plays and every car is released.
			if (elapsed >= 3000L) {
				ResourceManager.playSound(null, (byte) 4);
				for (int i = 0; i < Track.carCount; i++) {
					Track.cars[i].moving = true;
				}
				state = STATE_RACING;
				raceStartMs = nowMs;
			} else if (elapsed / 1000 >= beeps) {
				beeps++;
				ResourceManager.playSound(null, (byte) 3);
			}
		} else if (state == STATE_RACING) {
			// Per car, in order: driving, Car.updateState, then passGates, which relies on the
			// state updateState leaves.
			for (int i = 0; i < Track.carCount; i++) {
				Ball ball = Track.cars[i];
				Ball.driveBall(ball, keys);
				Car.updateState(ball);
				Ball.passGates(ball);
			}
			// Retiring restarts startTime, so the race ends two seconds later.
			if (finishing) {
				state = STATE_RETIRED;
				startTime = nowMs;
			}
		} else if (state == STATE_RETIRED && nowMs - startTime > 2000L) {
			endRace();
			return;
		}
		// The camera follows the focused car after it has moved this frame.
		moveCamera();
	}

	public static final void endRace() {
		raceRunning = false;
		ResourceManager.stopSounds();
		showMenu();
	}

	/**
	 * The player took the flag: position and time, records to enter, championship points.
	 */
	public static final void showResult() {
		ResourceManager.stopSounds();
		// The race time runs from the green light to startTime.
		raceTime = startTime - raceStartMs;
		Ball[] order = raceOrder();
		// position is 1-based, found in the same order the race view shows.
		for (int i = 0; i < order.length; i++) {
			if (order[i] == player) {
				position = i + 1;
			}
		}
		// A time is a record only if it is strictly lower than the stored one for this track.
		newTime = raceTime < bestTimes[raceTrack];
		// A score is a record if it beats the fifth entry.
		newScore = score > topScores[4];
		if (championRace) {
			scoreRound(order);
		}
		raceRunning = false;
		if (newTime || newScore) {
			// The name starts as the team's driver name, cut to six letters and padded with '_'.
			String name = ResourceManager.getString((short) (-111 + playerRow));
			for (int i = 0; i < nameChars.length; i++) {
				nameChars[i] = i < name.length() ? name.charAt(i) : '_';
			}
			cursor = 0;
			screenId = SCREEN_NAME;
		}
	}

	/**
	 * Points by finishing order, standings sorted by points, then the next track; the
	 * championship ends after track 18.
	 */
	public static final void scoreRound(Ball[] order) {
		for (int i = 0; i < order.length; i++) {
			for (int row = 0; row < 6; row++) {
				// Rows are matched by team name slot, so points go to the right team even after
				// the rows have been re-sorted.
				if (rankTable[row][1] == -111 + order[i].team) {
					rankTable[row][0] += points[i];
				}
			}
		}
		// Insertion sort, descending. The strict < keeps teams with equal points in their previous
		// order.
		for (int i = 1; i < 6; i++) {
			int[] row = rankTable[i];
			int j = i;
			while (j > 0 && rankTable[j - 1][0] < row[0]) {
				rankTable[j] = rankTable[j - 1];
				j--;
			}
			rankTable[j] = row;
		}
		// raceTrack is a 0-based index, so after index 4 (track 5) the next number is 6 and the
		// next index 5.
		Track.trackNumber = (byte) (raceTrack + 2);
		Track.trackIndex = (byte) (raceTrack + 1);
		// After raceTrack 17 the next number is 19, which ends the championship.
		if (Track.trackNumber > 18) {
			raceStarted = false;
		}
		ResourceManager.saveChampSettings();
	}

	/**
	 * Name entry: up and down change the letter, left and right move, fire confirms.
	 */
	private static final void editName(int action) {
		int letter = 0;
		// Finds the current letter in the alphabet; a character not in it counts as the last
		// letter.
		while (ResourceManager.alphabet[letter] != nameChars[cursor] && letter < ResourceManager.alphabet.length - 1) {
			letter++;
		}
		if (action == KEY_UP || action == KEY_DOWN) {
			int n = ResourceManager.alphabet.length;
			// Up steps forward and down steps back, both wrapping around the alphabet.
			nameChars[cursor] = ResourceManager.alphabet[(letter + (action == KEY_UP ? 1 : n - 1)) % n];
		} else if (action == KEY_LEFT || action == KEY_RIGHT) {
			// Left and right wrap the cursor around the six positions.
			cursor = (cursor + (action == KEY_LEFT ? nameChars.length - 1 : 1)) % nameChars.length;
		} else if (action == KEY_FIRE) {
			// Trims empty positions from both ends but keeps inner ones as '_': "_AB_C_" becomes
			// "AB_C". An all-empty name becomes "_".
			String name = new String(nameChars).replace('_', ' ').trim().replace(' ', '_');
			if (name.length() == 0) {
				name = "_";
			}
			saveRecord(name);
			cursor = 0;
			screenId = SCREEN_RESULT;
		}
	}

	/**
	 * Enters the player's time and score where they beat the records, makes the name the
	 * player's driver name and saves.
	 */
	public static final void saveRecord(String name) {
		if (newTime) {
			bestTimes[raceTrack] = raceTime;
			bestNames[raceTrack] = name;
		}
		// Finds the first lower score, shifts the entries below it down one and inserts. From
		// {900, 700, 500, 300, 100}, a score of 600 gives {900, 700, 600, 500, 300}.
		for (int i = 0; i < 5 && newScore; i++) {
			if (score > topScores[i]) {
				for (int j = 4; j > i; j--) {
					topScores[j] = topScores[j - 1];
					topNames[j] = topNames[j - 1];
				}
				topScores[i] = score;
				topNames[i] = name;
				break;
			}
		}
		// The name becomes the team's driver name too, so the next name entry starts from it.
		ResourceManager.setString((byte) (-111 + playerRow), name);
		ResourceManager.saveProgress();
	}

	/**
	 * Menu keys: up and down move the cursor, left and right change a value, fire selects.
	 */
	private final void select(int action) {
		int items = currentMenu.length;
		// Tables only scroll, between rows 0 and 12. On standings, fire starts the next round
		// while a championship runs and otherwise returns to the menu with the theme.
		if (screenId == SCREEN_RECORDS || screenId == SCREEN_STANDINGS) {
			if (action == KEY_UP || action == KEY_DOWN) {
				cursor = Math.max(0, Math.min(cursor + (action == KEY_UP ? -1 : 1), 12));
			} else if (screenId == SCREEN_STANDINGS && action == KEY_FIRE && raceStarted) {
				startRace(Track.trackNumber);
			} else if (screenId == SCREEN_STANDINGS && action == KEY_FIRE) {
				showMenu();
			} else if (action == KEY_FIRE || action == KEY_LEFT) {
				open(SCREEN_MENU, mainMenu);
			}
			return;
		}
		if (action == KEY_UP || action == KEY_DOWN) {
			// Up adds items - 1, so it wraps from the first item to the last.
			cursor = (cursor + (action == KEY_UP ? items - 1 : 1)) % items;
			return;
		}
		short item = currentMenu[cursor];
		if (action == KEY_LEFT || action == KEY_RIGHT) {
			int step = action == KEY_LEFT ? -1 : 1;
			if (item == T_TRACK) {
				// Wraps across 1 to 18: track 1 stepped left gives (1 + 17 - 1) % 18 + 1 = 18, and
				// 18 stepped right gives 1.
				selectedTrack = (byte) ((selectedTrack + 17 + step) % 18 + 1);
			} else if (item == T_TEAM) {
				// Team, power and level wrap in the same way over 0 to 5, 0 to 2 and 0 to 4.
				playerRow = (byte) ((playerRow + 6 + step) % 6);
			} else if (item == T_POWER) {
				lastPressed = (byte) ((lastPressed + 3 + step) % 3);
			} else if (item == T_LEVEL) {
				selectedLevel = (byte) ((selectedLevel + 5 + step) % 5);
			} else if (item == T_LAPS) {
				// Laps wrap over 1 to 9: 9 stepped right gives 18 % 9 + 1 = 1.
				levelSpeed = (byte) ((levelSpeed + 8 + step) % 9 + 1);
			} else if (item == T_HINTS) {
				ResourceManager.hintsEnabled = !ResourceManager.hintsEnabled;
			} else if (item == T_MUSIC) {
				ResourceManager.musicEnabled = !ResourceManager.musicEnabled;
				if (ResourceManager.musicEnabled) {
					ResourceManager.playSound(null, (byte) 0);
				} else {
					ResourceManager.stopSounds();
				}
			} else if (item == T_SFX) {
				ResourceManager.sfxEnabled = !ResourceManager.sfxEnabled;
			}
			return;
		}
		if (action != KEY_FIRE) {
			return;
		}
		// Leaving the options saves them and applies the lap count to the next race.
		if (screenId == SCREEN_OPTIONS && item == T_BACK) {
			ResourceManager.saveSettings();
			Track.laps = levelSpeed;
		}
		cursor = 0;
		if (item == T_BACK) {
			open(SCREEN_MENU, mainMenu);
		} else if (item == T_MENU) {
			showMenu();
		} else if (item == T_SINGLE) {
			open(SCREEN_SINGLE, singleMenu);
		} else if (item == T_CHAMP) {
			open(SCREEN_CHAMP, champMenu);
		} else if (item == T_OPTIONS) {
			open(SCREEN_OPTIONS, optionsMenu);
		} else if (item == T_RECORDS) {
			open(SCREEN_RECORDS, emptyMenu);
		} else if (item == T_EXIT) {
			running = false;
			Game.exit();
		} else if (item == T_NEW) {
			open(SCREEN_NEW_CHAMP, newChampMenu);
		} else if (item == T_CONTINUE) {
			// Continue only works while a championship runs. Otherwise the cursor goes back to
			// Continue, index 1 of champMenu, after the reset above.
			if (raceStarted) {
				ResourceManager.loadChampSettings();
				championRace = true;
				startRace(Track.trackNumber);
			} else {
				cursor = 1;
			}
		} else if (item == T_START && screenId == SCREEN_NEW_CHAMP) {
			// A new championship gives every team zero points and its own name slot, then starts
			// at track 1, index 0.
			for (int i = 0; i < 6; i++) {
				rankTable[i][0] = 0;
				rankTable[i][1] = -111 + i;
			}
			raceStarted = true;
			Track.trackNumber = 1;
			Track.trackIndex = 0;
			ResourceManager.saveChampSettings();
			championRace = true;
			startRace((byte) 1);
		} else if (item == T_START || item == T_RETRY) {
			// Retry runs raceTrack + 1, the 1-based number of the race just run.
			championRace = false;
			startRace(item == T_START ? selectedTrack : (byte) (raceTrack + 1));
		} else if (item == T_STANDINGS) {
			open(SCREEN_STANDINGS, emptyMenu);
		}
	}

	private static final void open(byte screen, short[] menu) {
		screenId = screen;
		currentMenu = menu;
		cursor = 0;
	}

	protected void paint(Graphics g) {
		// The clip is reset every paint, because race drawing narrows it.
		g.setClip(0, 0, viewWidth, viewHeight);
		g.setFont(font);
		if (screenId == SCREEN_LOADING) {
			g.setColor(0);
			g.fillRect(0, 0, viewWidth, viewHeight);
			g.setColor(0xffffff);
			if (ResourceManager.names != null) {
				g.drawString(ResourceManager.getString(T_LOADING), viewWidth / 2, viewHeight / 2 - 20, Graphics.TOP | Graphics.HCENTER);
			}
			g.drawRect(20, viewHeight / 2, viewWidth - 41, 10);
			// The bar's width scales with loadStep: with a 176-pixel screen at 80 it is 132 * 80 /
			// 100 = 105 pixels.
			g.fillRect(22, viewHeight / 2 + 2, (viewWidth - 44) * loadStep / 100, 7);
		} else if (screenId == SCREEN_RACE) {
			paintRace(g);
		} else {
			paintMenu(g);
		}
	}

	private static final void paintRace(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, viewWidth, viewHeight);
		Track.drawTrack(g);
		Track.drawPitFloor(g);
		// Track drawing may leave a narrower clip, so it is widened again before sprites are
		// drawn.
		g.setClip(0, 0, viewWidth, viewHeight);
		for (int i = 0; i < Track.objectCount; i++) {
			drawSprite(g, ResourceManager.loadingImages[6], (Car) Track.objects.elementAt(i));
		}
		for (int i = 0; i < Track.carCount; i++) {
			Ball ball = Track.cars[i];
			if (ball.fuel <= 0) {
				g.drawImage(ResourceManager.loadingImages[7], ball.posX - cameraX, ball.posY - cameraY, Graphics.TOP | Graphics.LEFT);
			} else {
				drawSprite(g, carImages[ball.team], ball);
			}
		}
		if (rainMode) {
			// Two copies one view height apart scroll down one pixel per 20 ms and wrap, so the
			// rain never shows a gap.
			int shift = (int) (nowMs / 20 % viewHeight);
			g.drawImage(ResourceManager.loadingImages[11], 0, shift - viewHeight, Graphics.TOP | Graphics.LEFT);
			g.drawImage(ResourceManager.loadingImages[11], 0, shift, Graphics.TOP | Graphics.LEFT);
		}
		g.drawImage(ResourceManager.loadingImages[3], 0, 0, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xffffff);
		// The lap shown is capped at Track.laps, because lapCount reaches it at the flag.
		int lap = Math.min(player.lapCount + 1, Track.laps);
		g.drawString(ResourceManager.getString(T_LAP), 2, 1, Graphics.TOP | Graphics.LEFT);
		drawDigits(g, lap + "/" + Track.laps, 26, 2);
		// The clock reads 0 during the countdown, stays fixed once state equals stateTarget, and
		// otherwise runs.
		long time = state == STATE_COUNTDOWN ? 0L : state == stateTarget ? startTime - raceStartMs : nowMs - raceStartMs;
		drawDigits(g, formatTime(time), 66, 2);
		Ball[] order = raceOrder();
		int pos = 0;
		while (order[pos] != player) {
			pos++;
		}
		g.drawString(ResourceManager.getString(T_POS), 124, 1, Graphics.TOP | Graphics.LEFT);
		drawDigits(g, (pos + 1) + "/" + Track.carCount, 150, 2);
		// The minimap sits in the bottom-right corner with a 2-pixel margin, and each car is a 3x3
		// dot centred on its scaled position.
		int mx = viewWidth - Track.viewWidth - 2;
		int my = viewHeight - Track.viewHeight - 2;
		g.drawImage(minimap, mx, my, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < Track.carCount; i++) {
			Ball ball = Track.cars[i];
			g.setColor(ResourceManager.teamColors[ball.team]);
			g.fillRect(mx + ball.posX / Track.scaleX - 1, my + ball.posY / Track.scaleY - 1, 3, 3);
		}
		g.setColor(0xffffff);
		if (rainMode) {
			g.drawString(ResourceManager.getString(T_RAIN), 2, 16, Graphics.TOP | Graphics.LEFT);
		}
		if (state == STATE_COUNTDOWN) {
			// lit counts whole seconds of countdown; light i switches to image 5 once i < lit.
			int lit = (int) ((nowMs - startTime) / 1000);
			for (int i = 0; i < 3; i++) {
				g.drawImage(ResourceManager.loadingImages[i < lit ? 5 : 4], viewWidth / 2 - 24 + i * 18, 30, Graphics.TOP | Graphics.LEFT);
			}
			for (int i = 0; ResourceManager.hintsEnabled && i < 3; i++) {
				g.drawString(ResourceManager.getString((short) (T_HINT + i)), viewWidth / 2, 60 + i * 14, Graphics.TOP | Graphics.HCENTER);
			}
		} else if (state == STATE_RACING && nowMs - raceStartMs < 1000L) {
			g.drawString(ResourceManager.getString(T_GO), viewWidth / 2, 40, Graphics.TOP | Graphics.HCENTER);
		} else if (state == STATE_RETIRED) {
			g.drawString(ResourceManager.getString(T_RETIRED), viewWidth / 2, 40, Graphics.TOP | Graphics.HCENTER);
		}
	}

	private static final void drawSprite(Graphics g, Image image, Car car) {
		// The source rectangle is the car's frame within its frame group, drawn at its map
		// position relative to the camera.
		short[] frame = Car.frameRects[car.frameGroup][car.frame];
		g.drawRegion(image, frame[0], frame[1], frame[2], frame[3], 0, car.posX - cameraX, car.posY - cameraY,
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Numbers in the 13-glyph bitmap font.
	 */
	public static final void drawDigits(Graphics g, String text, int x, int y) {
		for (int i = 0; i < text.length(); i++) {
			// A character missing from glyphs draws nothing but still advances x, leaving a blank
			// cell.
			int glyph = glyphs.indexOf(text.charAt(i));
			if (glyph >= 0) {
				g.drawRegion(ResourceManager.loadingImages[8], glyph * fontCharWidth, 0, fontCharWidth, fontCharHeight, 0, x, y,
						Graphics.TOP | Graphics.LEFT);
			}
			x += fontCharWidth + fontCharGap;
		}
	}

	public static final String formatTime(long ms) {
		// 83456 ms gives 83 seconds and 45 hundredths, written "1:23.45"; 5070 ms gives "0:05.07".
		long seconds = ms / 1000;
		long hundredths = ms / 10 % 100;
		return new StringBuffer().append(seconds / 60).append(seconds % 60 < 10 ? ":0" : ":").append(seconds % 60)
				.append(hundredths < 10 ? ".0" : ".").append(hundredths).toString();
	}

	private static final String onOff(boolean value) {
		return ResourceManager.getString(value ? T_ON : T_OFF);
	}

	/**
	 * The value a menu item shows beside its text.
	 */
	private static final String valueOf(short item) {
		switch (item) {
		case T_TRACK:
			return String.valueOf(selectedTrack);
		case T_TEAM:
			return ResourceManager.getString((short) (-111 + playerRow));
		case T_POWER:
			return ResourceManager.getString((short) (T_LOW + lastPressed));
		case T_LEVEL:
			// The level is shown 1-based.
			return String.valueOf(selectedLevel + 1);
		case T_LAPS:
			return String.valueOf(levelSpeed);
		case T_HINTS:
			return onOff(ResourceManager.hintsEnabled);
		case T_MUSIC:
			return onOff(ResourceManager.musicEnabled);
		case T_SFX:
			return onOff(ResourceManager.sfxEnabled);
		default:
			return "";
		}
	}

	private static final void paintMenu(Graphics g) {
		// Background first, then the title image over it.
		g.drawImage(ResourceManager.loadingImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(ResourceManager.loadingImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
		int y = 46;
		int line = font.getHeight() + 2;
		g.setColor(0xffff00);
		if (screenId == SCREEN_RESULT) {
			g.drawString(ResourceManager.getString(T_RESULT), viewWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
			String[] labels = { ResourceManager.getString(T_POS), ResourceManager.getString(T_TIME), ResourceManager.getString(T_SCORE) };
			String[] values = { position + "/" + Track.carCount, formatTime(raceTime), String.valueOf(score) };
			g.setColor(0xffffff);
			for (int i = 0; i < 3; i++) {
				y += line;
				g.drawString(labels[i], 30, y, Graphics.TOP | Graphics.LEFT);
				drawDigits(g, values[i], 90, y + 2);
			}
			y += line + 6;
		} else if (screenId == SCREEN_NAME) {
			g.drawString(ResourceManager.getString(T_RECORD), viewWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
			g.drawString(ResourceManager.getString(T_NAME), viewWidth / 2, y + line, Graphics.TOP | Graphics.HCENTER);
			g.setColor(0xffffff);
			for (int i = 0; i < nameChars.length; i++) {
				// Letters sit 14 pixels apart, centred on the screen, with a bar under the one at
				// the cursor.
				int x = viewWidth / 2 - nameChars.length * 7 + i * 14;
				g.drawChar(nameChars[i], x + 7, y + 3 * line, Graphics.TOP | Graphics.HCENTER);
				if (i == cursor) {
					g.fillRect(x + 1, y + 4 * line, 12, 2);
				}
			}
			return;
		} else if (screenId == SCREEN_RECORDS || screenId == SCREEN_STANDINGS) {
			paintTable(g, y, line);
			return;
		}
		for (int i = 0; i < currentMenu.length; i++) {
			// Continue is greyed out while no championship runs.
			boolean locked = currentMenu[i] == T_CONTINUE && !raceStarted;
			g.setColor(locked ? 0x808080 : i == cursor ? 0xffff00 : 0xffffff);
			String value = valueOf(currentMenu[i]);
			g.drawString(ResourceManager.getString(currentMenu[i]) + (value.length() > 0 ? ": " + value : ""), 24, y,
					Graphics.TOP | Graphics.LEFT);
			if (currentMenu[i] == T_TEAM) {
				g.setColor(ResourceManager.teamColors[playerRow]);
				g.fillRect(viewWidth - 20, y + 2, 10, 8);
			}
			if (i == cursor) {
				g.drawImage(ResourceManager.loadingImages[2], 12, y + 2, Graphics.TOP | Graphics.LEFT);
			}
			y += line;
		}
	}

	/**
	 * Records (best time per track, then the top five scores) or the championship standings,
	 * scrolled by the cursor.
	 */
	private static final void paintTable(Graphics g, int y, int line) {
		String[] rows;
		if (screenId == SCREEN_RECORDS) {
			// 25 rows: a title, 18 track times, a title and 5 scores.
			rows = new String[25];
			rows[0] = ResourceManager.getString(T_BEST);
			for (int i = 0; i < 18; i++) {
				rows[1 + i] = (i + 1) + ". " + formatTime(bestTimes[i]) + " " + bestNames[i];
			}
			rows[19] = ResourceManager.getString(T_TOP);
			for (int i = 0; i < 5; i++) {
				rows[20 + i] = (i + 1) + ". " + topScores[i] + " " + topNames[i];
			}
		} else {
			// 8 rows: a title, six teams and a line naming the next round or the champion.
			rows = new String[8];
			rows[0] = ResourceManager.getString(raceStarted ? T_STANDINGS : T_FINAL);
			for (int i = 0; i < 6; i++) {
				rows[1 + i] = (i + 1) + ". " + ResourceManager.getString((short) rankTable[i][1]) + " " + rankTable[i][0] + " "
						+ ResourceManager.getString(T_PTS);
			}
			rows[7] = raceStarted ? ResourceManager.getString(T_ROUND) + " " + Track.trackNumber + ": " + ResourceManager.getString(T_NEXT)
					: ResourceManager.getString(T_WINNER) + ": " + ResourceManager.getString((short) rankTable[0][1]);
		}
		int first = Math.min(cursor, Math.max(0, rows.length - (viewHeight - y) / line));
		for (int i = first; i < rows.length && y < viewHeight; i++) {
			boolean title = i == 0 || (screenId == SCREEN_RECORDS && i == 19);
			g.setColor(title ? 0xffff00 : 0xffffff);
			if (screenId == SCREEN_STANDINGS && i >= 1 && i <= 6) {
				// Adding 111 turns a name slot back into its team index for the colour.
				g.setColor(ResourceManager.teamColors[rankTable[i - 1][1] + 111]);
				g.fillRect(4, y + 2, 8, 8);
				g.setColor(0xffffff);
			}
			g.drawString(rows[i], 16, y, Graphics.TOP | Graphics.LEFT);
			y += line;
		}
	}
}
