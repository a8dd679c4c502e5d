/*
 * Loads and keeps the game's resources and saved data. Strings come from a language resource,
 * images and data blobs from three pack files indexed by loadPackHeaders, and three record stores
 * each hold a single record that is read into, and written from, static fields of GameCanvas,
 * Track and Ball. loadLangStrings must run before initStorage, because default names are taken
 * from the string table. loadPackHeaders must run before any pack read. loadSounds fills the eight
 * players that playSound, stopSounds and applyVolumes drive, with music at index 0 and effects at
 * 1 to 7.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

final class ResourceManager {
	/**
	 * 37 characters: an underscore, then A to Z, then 0 to 9.
	 */
	public static final char[] alphabet = new char[] { '_', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L',
			'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9' };
	private static RecordStore saveStore;
	private static RecordStore champStore;
	private static RecordStore settingsStore;
	public static Image[] gameImages;
	public static Image[] loadingImages;
	public static Image logoImage;
	public static Image titleImage;
	public static Image backgroundImage;
	public static Image frameImage;
	public static Image menuImage;
	public static Image hudImage;
	public static Image fontImage;
	public static Image bannerImage;
	public static Image cursorImage;
	public static String version = "1.0.7";
	private static String[] langStrings;
	/**
	 * Six colours in 0xRRGGBB form.
	 */
	public static final int[] teamColors = new int[] { 0xff0000, 0x2188de, 0x312ed1, 0xff7f00, 0x0, 0xffe900 };
	public static String[] names;
	private static String storeName;
	/**
	 * The array index is the packNum used below: pack 0 is read raw by loadDataEntry, pack 1 by
	 * loadImage and pack 2 by loadOverlayImage.
	 */
	private static final String[] packFiles = new String[] { "/d.pak", "/g1.pak", "/g2.pak" };
	private static InputStream packStream = null;
	private static int[] packEntryCounts;
	/**
	 * Per pack, the end offset of each entry; an entry runs from the previous entry's end, or from
	 * packDataStarts for entry 0, up to its own end.
	 */
	private static int[][] packOffsets;
	private static int[] packDataStarts;
	public static boolean musicEnabled = true;
	public static boolean sfxEnabled = true;
	public static boolean hintsEnabled = true;
	/**
	 * -1 when no sound has been started since the last stopSounds.
	 */
	private static byte playingIndex = -1;
	private static Player[] players;
	/**
	 * Pairs per player index i: [2*i] is the volume level set on player i, and [2*i+1] is compared
	 * in playSound to decide whether a farther sound may cut off the one playing.
	 */
	private static byte[] volumeLevels = new byte[] { 100, 3, 100, 10, 100, 10, 100, 12,
			100, 13, 100, 14, 100, 15, 100, 16 };
	private static int playingDistance = 0;
	private static String[] soundFiles;
	public static long lastPlayTime = 0L;

	/**
	 * Loads images in three batches and sets loadStep to 55, 65 and then 70, forcing a repaint
	 * after each batch so the loading screen advances. Slots 8 to 10 of loadingImages stay null,
	 * and gameImages is only allocated here.
	 */
	public static final void loadGameImages(GameCanvas canvas) throws IOException {
		loadingImages = new Image[12];
		loadingImages[0] = loadImage(0);
		loadingImages[1] = loadImage(1);
		loadingImages[2] = loadImage(2);
		GameCanvas.loadStep = 55;
		canvas.repaint();
		canvas.serviceRepaints();
		loadingImages[3] = loadImage(3);
		loadingImages[4] = loadImage(4);
		loadingImages[5] = loadImage(5);
		GameCanvas.loadStep = 65;
		canvas.repaint();
		canvas.serviceRepaints();
		loadingImages[6] = loadOverlayImage(7);
		loadingImages[7] = loadOverlayImage(6);
		loadingImages[11] = loadOverlayImage(19);
		GameCanvas.loadStep = 70;
		canvas.repaint();
		canvas.serviceRepaints();
		gameImages = new Image[11];
	}

	/**
	 * The resource holds an int count followed by that many UTF strings. The version is then taken
	 * from the application property, with a fixed string kept if the lookup throws.
	 */
	public static final void loadLangStrings() throws Exception {
		InputStream resourceAsStream = new Object().getClass().getResourceAsStream("/lang.dat");
		DataInputStream stream;
		int count;
		langStrings = new String[count = (stream = new DataInputStream(resourceAsStream)).readInt()];
		for (short s = 0; s < count; s++) {
			langStrings[s] = stream.readUTF();
		}
		stream.close();
		try {
			version = Game.instance.getAppProperty("MIDlet-Version");
		} catch (Exception ex) {
			version = "1.0.3";
		}
	}

	/**
	 * Indices are shifted by 128, so negative arguments reach the first 128 strings; for example,
	 * -111 reads slot 17.
	 */
	public static final String getString(short index) {
		return langStrings[128 + index];
	}

	/**
	 * Uses the same shift as getString, and changes only the in-memory table.
	 */
	public static final void setString(byte index, String value) {
		langStrings[128 + index] = value;
	}

	/**
	 * Needs loadLangStrings to have run first, since loadSaveData reads default names from strings
	 * -111 to -106.
	 */
	public static final void initStorage(String name) {
		storeName = name;
		names = new String[6];
		loadSaveData();
		loadSettings();
	}

	/**
	 * Record 1 holds 6 UTF names, then 18 pairs of long time and UTF name, then 5 pairs of UTF
	 * name and int score. An empty store is first given a default record with 180000 for each time
	 * and "/-/" for each name. The names read back are also copied into strings -111 to -106,
	 * which is where saveProgress takes them from. Any exception ends the load silently, leaving
	 * whatever fields were already read.
	 */
	private static final void loadSaveData() {
		try {
			saveStore = RecordStore.openRecordStore(storeName, true);
			if (saveStore.getNumRecords() == 0) {
				String[] defaults = new String[] { getString((short) -111), getString((short) -110),
						getString((short) -109), getString((short) -108), getString((short) -107),
						getString((short) -106) };
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				DataOutputStream dataStream = new DataOutputStream(byteStream);
				for (int i = 0; i < 6; i++) {
					dataStream.writeUTF(defaults[i]);
				}
				for (int i = 0; i < 18; i++) {
					dataStream.writeLong(180000L);
					dataStream.writeUTF("/-/");
				}
				for (int i = 0; i < 5; i++) {
					dataStream.writeUTF("/-/");
					dataStream.writeInt(0);
				}
				byte[] bs = byteStream.toByteArray();
				saveStore.addRecord(bs, 0, bs.length);
			}
			byte[] record = saveStore.getRecord(1);
			ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
			DataInputStream dataStream = new DataInputStream(byteStream);
			for (byte index = 0; index < 6; index += 1) {
				names[index] = dataStream.readUTF();
			}
			for (int i = 0; i < 18; i += 1) {
				GameCanvas.bestTimes[i] = dataStream.readLong();
				GameCanvas.bestNames[i] = dataStream.readUTF();
			}
			for (int i = 0; i < 5; i += 1) {
				GameCanvas.topNames[i] = dataStream.readUTF();
				GameCanvas.topScores[i] = dataStream.readInt();
			}
			for (byte index = 0; index < 6; index += 1) {
				setString((byte) (-111 + index), names[index]);
			}
			dataStream.close();
			byteStream.close();
			saveStore.closeRecordStore();
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Writes the same layout as loadSaveData, taking the six names from strings -111 to -106
	 * rather than from names, so edits made with setString are what get stored. setRecord replaces
	 * record 1 in place.
	 */
	public static final void saveProgress() {
		try {
			saveStore = RecordStore.openRecordStore(storeName, true);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(byteStream);
			String[] defaults = new String[] { getString((short) -111), getString((short) -110),
					getString((short) -109), getString((short) -108), getString((short) -107), getString((short) -106) };
			for (byte index = 0; index < 6; index += 1) {
				dataStream.writeUTF(defaults[index]);
			}
			for (byte index = 0; index < 18; index += 1) {
				dataStream.writeLong(GameCanvas.bestTimes[index]);
				dataStream.writeUTF(GameCanvas.bestNames[index]);
			}
			for (int i = 0; i < 5; i++) {
				dataStream.writeUTF(GameCanvas.topNames[i]);
				dataStream.writeInt(GameCanvas.topScores[i]);
			}
			byte[] bs = byteStream.toByteArray();
			saveStore.setRecord(1, bs, 0, bs.length);
			saveStore.closeRecordStore();
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Record layout: a boolean, four bytes read into trackNumber, trackIndex, selectedLevel and
	 * playerRow, then six pairs of ints for rankTable. The default record writes 1 for trackNumber
	 * and selectedLevel and resets each rankTable row to 0 with a string index of -111 + i. That
	 * default is then read back like any stored record.
	 */
	public static final void loadChampSettings() {
		try {
			champStore = RecordStore.openRecordStore("champSettings", true);
			if (champStore.getNumRecords() == 0) {
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				DataOutputStream dataStream;
				(dataStream = new DataOutputStream(byteStream)).writeBoolean(GameCanvas.raceStarted);
				dataStream.writeByte(1);
				dataStream.writeByte(Track.trackIndex);
				dataStream.writeByte(1);
				dataStream.writeByte(GameCanvas.playerRow);
				for (int i = 0; i < 6; i++) {
					GameCanvas.rankTable[i][0] = 0;
					GameCanvas.rankTable[i][1] = -111 + i;
					dataStream.writeInt(GameCanvas.rankTable[i][0]);
					dataStream.writeInt(GameCanvas.rankTable[i][1]);
				}
				byte[] bs = byteStream.toByteArray();
				champStore.addRecord(bs, 0, bs.length);
			}
			byte[] record = champStore.getRecord(1);
			ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
			DataInputStream dataStream;
			GameCanvas.raceStarted = (dataStream = new DataInputStream(byteStream)).readBoolean();
			Track.trackNumber = dataStream.readByte();
			Track.trackIndex = dataStream.readByte();
			GameCanvas.selectedLevel = dataStream.readByte();
			GameCanvas.playerRow = dataStream.readByte();
			for (int i = 0; i < 6; i += 1) {
				GameCanvas.rankTable[i][0] = dataStream.readInt();
				GameCanvas.rankTable[i][1] = dataStream.readInt();
			}
			dataStream.close();
			byteStream.close();
			champStore.closeRecordStore();
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Uses the same field order as loadChampSettings, which must stay in step with it.
	 */
	public static final void saveChampSettings() {
		try {
			champStore = RecordStore.openRecordStore("champSettings", true);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream;
			(dataStream = new DataOutputStream(byteStream)).writeBoolean(GameCanvas.raceStarted);
			dataStream.writeByte(Track.trackNumber);
			dataStream.writeByte(Track.trackIndex);
			dataStream.writeByte(GameCanvas.selectedLevel);
			dataStream.writeByte(GameCanvas.playerRow);
			for (int i = 0; i < 6; i += 1) {
				dataStream.writeInt(GameCanvas.rankTable[i][0]);
				dataStream.writeInt(GameCanvas.rankTable[i][1]);
			}
			byte[] bs = byteStream.toByteArray();
			champStore.setRecord(1, bs, 0, bs.length);
			champStore.closeRecordStore();
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Record layout: a byte levelSpeed, then the hints flag, then Ball.optionsLocked; the default
	 * record is 4, false, true. Track.laps is set to the same value as levelSpeed.
	 */
	public static final void loadSettings() {
		try {
			settingsStore = RecordStore.openRecordStore("Settings", true);
			if (settingsStore.getNumRecords() == 0) {
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				DataOutputStream dataStream;
				(dataStream = new DataOutputStream(byteStream)).writeByte(4);
				dataStream.writeBoolean(false);
				dataStream.writeBoolean(true);
				byte[] bs = byteStream.toByteArray();
				settingsStore.addRecord(bs, 0, bs.length);
			}
			byte[] record = settingsStore.getRecord(1);
			ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
			DataInputStream dataStream;
			GameCanvas.levelSpeed = (dataStream = new DataInputStream(byteStream)).readByte();
			hintsEnabled = dataStream.readBoolean();
			Ball.optionsLocked = dataStream.readBoolean();
			Track.laps = GameCanvas.levelSpeed;
			dataStream.close();
			byteStream.close();
			settingsStore.closeRecordStore();
			return;
		} catch (Exception ex) {
			return;
		}
	}

	public static final void saveSettings() {
		try {
			settingsStore = RecordStore.openRecordStore("Settings", true);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream;
			(dataStream = new DataOutputStream(byteStream)).writeByte(GameCanvas.levelSpeed);
			dataStream.writeBoolean(hintsEnabled);
			dataStream.writeBoolean(Ball.optionsLocked);
			byte[] bs = byteStream.toByteArray();
			settingsStore.setRecord(1, bs, 0, bs.length);
			settingsStore.closeRecordStore();
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Each pack header is one skipped byte, a big-endian two-byte entry count, then five bytes per
	 * entry: a big-endian four-byte end offset and one skipped byte. Data therefore starts at 3 +
	 * 5 * count, so 10 entries give 53. The finally block closes and drops the stream even when a
	 * read throws.
	 */
	protected static final void loadPackHeaders() throws IOException {
		try {
			packEntryCounts = new int[3];
			packOffsets = new int[3][];
			packDataStarts = new int[3];

			for (byte packNum = 0; packNum < 3; packNum++) {
				packStream = openPack(packNum);
				packStream.read();

				// Java evaluates the left read first, so the high byte is the first byte in the
				// file.
				packEntryCounts[packNum] = (short) ((((packStream.read()) & 0xff) << 8) | (packStream.read() & 0xff));
				packOffsets[packNum] = new int[packEntryCounts[packNum]];

				for (int entryNum = 0; entryNum < packEntryCounts[packNum]; entryNum++) {
					packOffsets[packNum][entryNum] = (packStream.read() & 0xff) << 24
							| (packStream.read() & 0xff) << 16 | (packStream.read() & 0xff) << 8
							| packStream.read() & 0xff;
					packStream.read();
				}
				packStream.close();

				packDataStarts[packNum] = 3 + packEntryCounts[packNum] + (packEntryCounts[packNum] << 2);
			}
		} finally {
			packStream.close();
			packStream = null;
			System.gc();
		}
		return;
	}

	/**
	 * A fresh stream is opened on each call and also kept in packStream, so the caller can close
	 * it through that field.
	 */
	protected static final InputStream openPack(byte packNum) throws IOException {
		packStream = new Object().getClass().getResourceAsStream(packFiles[packNum]);
		return packStream;
	}

	/**
	 * The entry's bounds come from packOffsets. Packs 1 and 2 store an index instead of image
	 * bytes: a count byte, then that many big-endian two-byte entry numbers, each of which must be
	 * at least 1 because the entry before it is read. The listed entries are appended after a PNG
	 * signature. They are read in list order from the same forward-only stream, so each must lie
	 * after the bytes already consumed.
	 */
	protected static final byte[] readPackEntry(byte packNum, int entryIndex) throws IOException {
		byte[] result;
		InputStream input = openPack(packNum);
		int startOffset = entryIndex > 0 ? packOffsets[packNum][entryIndex - 1] : packDataStarts[packNum];
		int dataLength = packOffsets[packNum][entryIndex] - startOffset;
		byte[] raw = readBytesAt(input, startOffset, dataLength);
		if (packNum == 1 || packNum == 2) {
			short[] linkedEntries = new short[raw[0]];
			int count = 0;
			int pos = 1;
			while (count < linkedEntries.length) {
				linkedEntries[count] = (short) (((raw[pos] & 0xff) << 8) | (raw[pos + 1] & 0xff));
				count++;
				pos += 2;
			}

			// rebuild the image: PNG signature followed by the listed entries
			int offset = startOffset + dataLength;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 });
			for (int i = 0; i < linkedEntries.length; i++) {
				short frame = linkedEntries[i];
				int gap = packOffsets[packNum][frame - 1] - offset;
				int size = packOffsets[packNum][frame] - packOffsets[packNum][frame - 1];
				out.write(readBytesAt(input, gap, size));
				offset += gap + size;
			}

			result = out.toByteArray();
			out.close();
			System.gc();
		} else {
			result = raw;
		}
		packStream.close();
		packStream = null;
		System.gc();
		return result;
	}

	/**
	 * offset is counted from the stream's current position, not from the start. skip may move
	 * fewer bytes than asked, so it is repeated until the full offset is covered.
	 */
	protected static final byte[] readBytesAt(InputStream input, int offset, int length) throws IOException {
		int skipped = 0;
		while ((skipped = (int) (skipped + input.skip(offset - skipped))) < offset) {
		}
		byte[] data = new byte[length];
		// read may also stop short, so it is repeated until the data is in or the stream ends.
		int read = 0;
		for (int n; read < length && (n = input.read(data, read, length - read)) > 0; read += n) {
		}
		return data;
	}

	/**
	 * Returns null if the pack entry cannot be read or decoded.
	 */
	public static final Image loadImage(int index) {
		Image image = null;
		try {
			byte[] data;
			image = Image.createImage(data = readPackEntry((byte) 1, index), 0, data.length);
		} catch (Exception ex) {
		}
		return image;
	}

	public static final Image loadOverlayImage(int index) {
		Image image = null;
		try {
			byte[] data;
			image = Image.createImage(data = readPackEntry((byte) 2, index), 0, data.length);
		} catch (Exception ex) {
		}
		return image;
	}

	/**
	 * Returns null on any read failure, so callers must check before reading.
	 */
	public static final DataInputStream loadDataEntry(int index) {
		DataInputStream dataStream = null;
		try {
			byte[] bs = readPackEntry((byte) 0, index);
			ByteArrayInputStream byteStream = new ByteArrayInputStream(bs);
			dataStream = new DataInputStream(byteStream);
		} catch (Exception ex) {
		}
		return dataStream;
	}

	/**
	 * Index positions match the players array and the volumeLevels pairs: 0 is the MIDI theme and
	 * 1 to 7 are AMR effects.
	 */
	private static final void initSoundFiles() {
		soundFiles = new String[8];
		soundFiles[0] = "MobileGP2_-_Music_Theme.mid";
		soundFiles[1] = "SFX_-_Pits_Tyre.amr";
		soundFiles[2] = "SFX_-_Pits_Go.amr";
		soundFiles[3] = "SFX_-_Beep_1.amr";
		soundFiles[4] = "SFX_-_Beep_2.amr";
		soundFiles[5] = "SFX_-_Crash_1.amr";
		soundFiles[6] = "SFX_-_Crash_2.amr";
		soundFiles[7] = "SFX_-_Explosion.amr";
	}

	/**
	 * loadStep moves from 10 toward 45 (i = 7 gives 10 + 280 / 8 = 45), with repaints only at i =
	 * 0, 1 and 5. Each player is realized and prefetched up front and set to play once. Only the
	 * music player reports events to the canvas. A failure partway leaves later slots null, which
	 * playSound checks for.
	 */
	public static final void loadSounds(GameCanvas canvas) {
		System.out.println("Sounds start Loaded");
		try {
			initSoundFiles();
			Object owner = new Object();
			String[] mimeTypes = new String[] { "audio/midi", "audio/amr" };
			players = new Player[8];
			for (int i = 0; i < 8; i++) {
				GameCanvas.loadStep = (byte) (10 + i * 40 / 8);
				if (i == 0 || i == 1 || i % 5 == 0) {
					canvas.repaint();
					canvas.serviceRepaints();
				}
				int mimeIndex;
				InputStream resourceAsStream;
				if (i == 0) {
					mimeIndex = 0;
					resourceAsStream = owner.getClass()
							.getResourceAsStream(new StringBuffer().append("/").append(soundFiles[i]).toString());
				} else {
					mimeIndex = 1;
					resourceAsStream = owner.getClass()
							.getResourceAsStream(new StringBuffer().append("/").append(soundFiles[i]).toString());
				}
				players[i] = Manager.createPlayer(resourceAsStream, mimeTypes[mimeIndex]);
				players[i].realize();
				players[i].prefetch();
				players[i].setLoopCount(1);
				if (i == 0) {
					players[i].addPlayerListener(canvas);
				}
			}
			applyVolumes();
			return;
		} catch (Exception ex) {
			System.out.println("Sounds not Loaded");
			ex.printStackTrace();
			return;
		}
	}

	/**
	 * When a ball is given and its fuel is spent, only sounds 5, 6 and 7 still play. Any sound at
	 * squared distance 2304 or more is dropped. Music and sounds 3 and 4 play at volumeLevels[0];
	 * other effects are scaled by distance.
	 */
	public static final void playSound(Ball ball, byte soundIndex) {
		if (players[soundIndex] == null) {
			return;
		}
		int isMusic = 0;
		if (soundIndex == 0) {
			isMusic = 1;
		}
		int distance = 0;
		if (ball != null) {
			if (ball.fuel <= 0 && soundIndex != 7 && soundIndex != 6 && soundIndex != 5) {
				return;
			}
			distance = ball.distanceSq;
		}
		int level = volumeLevels[0];
		VolumeControl control = (VolumeControl) players[soundIndex]
				.getControl("javax.microedition.media.control.VolumeControl");
		try {
			if ((isMusic != 0 && musicEnabled || isMusic == 0 && sfxEnabled) && distance < 2304) {
				// effects fade with distance from the player
				if (isMusic == 0 && soundIndex != 3 && soundIndex != 4) {
					int headroom;
					if ((headroom = 2304 - distance) < 1) {
						return;
					}
					// Linear fade with a floor of 10: volume 100 at distance 1152 gives 100 * 1152
					// / 2304 = 50, and at distance 2200 gives 4, which is raised to 10.
					if ((level = volumeLevels[2 * soundIndex] * headroom / 2304) < 10) {
						level = 10;
					}
				}
				// Clearing lastPlayTime lets sound 7 skip the one-second window checked below.
				if (soundIndex == 7) {
					lastPlayTime = 0L;
				}
				long now = System.currentTimeMillis();
				if (playingIndex != -1 && players[playingIndex].getState() == Player.STARTED) {
					// The new sound is dropped if it is farther than the playing one and ranks
					// lower in its pair value (sound 7 excepted), or if it comes within 1000 ms of
					// the last start.
					if ((distance > playingDistance
							&& volumeLevels[2 * playingIndex + 1] > volumeLevels[2 * soundIndex + 1]
							&& soundIndex != 7) || now <= lastPlayTime + 1000L) {
						return;
					}
					players[playingIndex].stop();
					// MMAPI clamps a negative media time to zero, so this rewinds the interrupted
					// player for its next start.
					players[playingIndex].setMediaTime(-1L);
					control.setLevel(level);
					players[soundIndex].start();
					playingIndex = soundIndex;
					playingDistance = distance;
					lastPlayTime = now;
					return;
				}
				control.setLevel(level);
				players[soundIndex].start();
				playingIndex = soundIndex;
				playingDistance = distance;
				lastPlayTime = now;
			}
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Only players in the STARTED state are touched. The music is faded down one level every 10
	 * ms, about a second from 100, then stopped, rewound and restored to its stored level so the
	 * next start is not silent. Effects are stopped and rewound at once.
	 */
	public static final void stopSounds() {
		try {
			lastPlayTime = 0L;
			for (int i = 0; i < 8; i++) {
				if (players[i] != null && players[i].getState() == Player.STARTED) {
					if (i < 1) {
						VolumeControl control = (VolumeControl) players[i]
								.getControl("javax.microedition.media.control.VolumeControl");
						while (control.getLevel() > 0) {
							control.setLevel(control.getLevel() - 1);
							Thread.sleep(10L);
						}
						players[i].stop();
						players[i].setMediaTime(-1L);
						control.setLevel(volumeLevels[2 * i]);
					} else {
						players[i].stop();
						players[i].setMediaTime(-1L);
					}
				}
			}
			playingIndex = -1;
			playingDistance = 0;
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * A null player or missing volume control throws and ends the loop, so later players keep
	 * their previous levels.
	 */
	public static final void applyVolumes() {
		try {
			for (int i = 0; i < 8; i++) {
				VolumeControl control;
				(control = (VolumeControl) players[i]
						.getControl("javax.microedition.media.control.VolumeControl")).setLevel(volumeLevels[2 * i]);
			}
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
	}
}
