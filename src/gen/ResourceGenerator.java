// Generates the placeholder resources of the game: image packs, track data, texts and sounds.
import java.awt.*;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import javax.imageio.ImageIO;

public class ResourceGenerator {
	/**
	 * main writes track entries 1 to TRACKS after the layout entry, and layout lists one rectangle
	 * per track, so both follow this count.
	 */
	static final int TRACKS = 18;
	/**
	 * One colour per team, used for the car strips in gfx2 and the marker squares in gfx1. The
	 * value 0 gets a white front and rim in gfx2.
	 */
	static final int[] TEAM = {0xff0000, 0x2188de, 0x312ed1, 0xff7f00, 0x000000, 0xffe900};
	/**
	 * BORDER, ROAD and GRASS are parallel palettes; gfx2 builds one set of backgrounds and one
	 * tile sheet from each index.
	 */
	static final int[] BORDER = {0x2e6b2e, 0xb08850, 0xa0b0c0};
	static final int[] ROAD = {0x606060, 0x6a5e50, 0x707888};
	static final int[] GRASS = {0x3c9a3c, 0xd8b870, 0xe8eef4};
	/**
	 * Written to lang.dat slots 17 to 22; every other slot below 128 is left blank.
	 */
	static final String[] DRIVERS = {"MARCO", "LENA", "IVAN", "KOJI", "PABLO", "SVEN"};
	/**
	 * Written after the 128 fixed slots in this order, so each text's slot is 128 plus its
	 * position here.
	 */
	static final String[] TEXTS = {"SINGLE RACE", "CHAMPIONSHIP", "OPTIONS", "RECORDS", "EXIT", "LOADING",
		"TRACK", "TEAM", "POWER", "LOW", "MEDIUM", "HIGH", "START", "BACK", "NEW", "CONTINUE", "LEVEL",
		"LAPS", "HINTS", "MUSIC", "SOUND FX", "ON", "OFF", "BEST TIMES", "TOP SCORES", "LAP", "POS", "TIME",
		"SCORE", "RESULT", "RETRY", "MENU", "ENTER NAME", "STANDINGS", "ROUND", "CHAMPION", "FINAL STANDINGS",
		"RAIN", "NEW RECORD", "RETIRED", "PTS", "LEFT/RIGHT STEER", "UP FASTER DOWN BRAKE",
		"STOP IN PIT TO REPAIR", "GO!", "NEXT RACE"};
	/**
	 * Each name becomes a file SFX_-_<name>.amr, all with the same content.
	 */
	static final String[] SFX = {"Pits_Tyre", "Pits_Go", "Beep_1", "Beep_2", "Crash_1", "Crash_2", "Explosion"};

	/**
	 * Big-endian writer over an in-memory buffer. b and s return this so that writes chain.
	 */
	static class Out extends DataOutputStream {
		Out() {
			super(new ByteArrayOutputStream());
		}

		/**
		 * Writes only the low 8 bits of each value, so 0xff and -1 give the same byte.
		 */
		Out b(int... v) throws IOException {
			for (int x : v)
				writeByte(x);
			return this;
		}

		/**
		 * Writes the low 16 bits of each value; -14 becomes the two-byte two's complement.
		 */
		Out s(int... v) throws IOException {
			for (int x : v)
				writeShort(x);
			return this;
		}

		/**
		 * The cast works because the constructor wraps a ByteArrayOutputStream.
		 */
		byte[] bytes() {
			return ((ByteArrayOutputStream) out).toByteArray();
		}
	}

	public static void main(String[] args) throws IOException {
		// Headless mode lets the AWT drawing run without a display.
		System.setProperty("java.awt.headless", "true");
		// args[0] is the output directory; missing parents are created too.
		Path dir = Files.createDirectories(Path.of(args[0]));
		// Entry 0 is the layout table and entry t is track t.
		List<byte[]> data = new ArrayList<>(List.of(layout()));
		for (int t = 1; t <= TRACKS; t++)
			data.add(track(t));
		Files.write(dir.resolve("d.pak"), pack(data));
		Files.write(dir.resolve("g1.pak"), imagePack(gfx1()));
		Files.write(dir.resolve("g2.pak"), imagePack(gfx2()));
		Out lang = new Out();
		// Count of the strings that follow: the 128 fixed slots plus the texts, each written by
		// writeUTF with a two-byte length prefix.
		lang.writeInt(128 + TEXTS.length);
		for (int i = 0; i < 128; i++)
			lang.writeUTF(i >= 17 && i < 23 ? DRIVERS[i - 17] : "");
		for (String s : TEXTS)
			lang.writeUTF(s);
		Files.write(dir.resolve("lang.dat"), lang.bytes());
		Files.write(dir.resolve("MobileGP2_-_Music_Theme.mid"), midi());
		// A six-byte magic plus ten 32-byte blocks, 326 bytes in all; only the first byte of each
		// block is set.
		byte[] amr = new byte[6 + 10 * 32];
		System.arraycopy("#!AMR\n".getBytes("US-ASCII"), 0, amr, 0, 6);
		for (int i = 0; i < 10; i++)
			amr[6 + i * 32] = 0x3c;
		for (String s : SFX)
			Files.write(dir.resolve("SFX_-_" + s + ".amr"), amr);
	}

	/**
	 * The header is a zero byte, a short entry count and five bytes per entry: an int end offset,
	 * counted from the start of the pack, and a zero byte. The entry data follows in order. With
	 * entries of 10 and 20 bytes the header is 13 bytes and the offsets are 23 and 43.
	 */
	static byte[] pack(List<byte[]> entries) throws IOException {
		Out o = new Out().b(0).s(entries.size());
		int end = 3 + 5 * entries.size();
		for (byte[] e : entries) {
			// end is advanced before it is written, so each offset is where its entry stops; the
			// entry starts at the previous offset, or at the header end for the first.
			o.writeInt(end += e.length);
			o.b(0);
		}
		for (byte[] e : entries)
			o.write(e);
		return o.bytes();
	}

	/**
	 * Produces 2m entries: first m three-byte records, then the m images. Record i is byte 1
	 * followed by short m + i, the index of the entry holding image i.
	 */
	static byte[] imagePack(BufferedImage[] images) throws IOException {
		int m = images.length;
		List<byte[]> entries = new ArrayList<>();
		for (int i = 0; i < m; i++)
			entries.add(new Out().b(1).s(m + i).bytes());
		for (BufferedImage im : images) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(im, "png", png);
			// Drops the eight-byte PNG signature, so each entry starts at the first chunk.
			entries.add(Arrays.copyOfRange(png.toByteArray(), 8, png.size()));
		}
		return pack(entries);
	}

	/**
	 * (t * 5) % 13 is added to 22, giving widths 22 to 34 tiles: track 1 is 27 wide and track 2 is
	 * 32.
	 */
	static int trackW(int t) {
		return 22 + t * 5 % 13;
	}

	/**
	 * (t * 3) % 9 is only 0, 3 or 6, so heights are 14, 17 or 20: track 1 is 17 and track 3 is 14.
	 */
	static int trackH(int t) {
		return 14 + t * 3 % 9;
	}

	/**
	 * The first byte, 17, is the number of groups written below. Each group is a short rectangle
	 * count followed by x, y, width and height shorts per rectangle.
	 */
	static byte[] layout() throws IOException {
		Out o = new Out().b(17).s(24);
		// Group 0 is 24 cells of 16x16 along a 384-pixel row, the size of each car strip in gfx2.
		for (int i = 0; i < 24; i++)
			o.s(i * 16, 0, 16, 16);
		o.s(1, 0, 0, 16, 16);
		for (int g = 2; g <= 10; g++)
			o.s(0);
		// Group 11 has one rectangle per track, twice its width and height in tiles.
		o.s(TRACKS);
		for (int t = 1; t <= TRACKS; t++)
			o.s(0, 0, trackW(t) * 2, trackH(t) * 2);
		// Groups 12 to 16 are the five 16-pixel cells of one strip, at x 0, 16, 32, 48 and 64.
		for (int g = 12; g <= 16; g++)
			o.s(1, (g - 12) * 16, 0, 16, 16);
		o.write(new byte[24 * 18]);
		o.write(new byte[8]);
		o.write(new byte[10]);
		return o.bytes();
	}

	/**
	 * The map is w by h tile bytes in row order, with cell (c, r) at m[r * w + c]. Everything is
	 * filler 1 except a closed ring two tiles wide, one tile in from the edge.
	 */
	static byte[] track(int t) throws IOException {
		int w = trackW(t), h = trackH(t);
		byte[] m = new byte[w * h];
		Arrays.fill(m, (byte) 1);
		for (int c = 1; c <= w - 2; c++) {
			// Top band on rows 1 and 2, bottom band on rows h - 3 and h - 2.
			m[w + c] = m[(h - 3) * w + c] = 22;
			m[2 * w + c] = m[(h - 2) * w + c] = 23;
		}
		for (int r = 1; r <= h - 2; r++) {
			// Left band on columns 1 and 2, right band on columns w - 3 and w - 2. These overwrite
			// the row codes where the bands cross.
			m[r * w + 1] = m[r * w + w - 3] = 20;
			m[r * w + 2] = m[r * w + w - 2] = 21;
		}
		// At each corner a 2x2 block gets 12, then the outermost cell gets its own code. The min
		// calls pull the block inward at the right and bottom, so {w - 2, 1} fills columns w - 3
		// and w - 2 of rows 1 and 2.
		for (int[] k : new int[][] {{1, 1, 16}, {w - 2, 1, 19}, {1, h - 2, 18}, {w - 2, h - 2, 17}}) {
			int c0 = Math.min(k[0], w - 3), r0 = Math.min(k[1], h - 3);
			for (int i = 0; i < 4; i++)
				m[(r0 + i / 2) * w + c0 + i % 2] = 12;
			m[k[1] * w + k[0]] = (byte) k[2];
		}
		// A strip on row 3 from column 4 to w - 6, marked at its ends and middle. For track 1 (w
		// 27) code 29 goes at columns 4 and 12 and code 32 at column 21.
		for (int c = 4; c <= w - 6; c++)
			m[3 * w + c] = 25;
		m[3 * w + 4] = m[3 * w + (4 + w - 6) / 2] = 29;
		m[3 * w + w - 6] = 32;

		// Gates are cross-lines of the ring, listed clockwise: top left to right, right side down,
		// bottom right to left, left side up, then a closing gate. For track 1 (27 by 17) the
		// columns are 7 to 23 by 4, the rows 3, 7, 11 and the added 13, the bottom columns 23 down
		// to 3, the left rows 13, 9, 5 and the added 3, and finally column 3: 20 gates.
		List<int[]> gates = new ArrayList<>();
		int last = 0;
		for (int c = 7; c <= w - 4; c += 4)
			gates.add(new int[] {last = c, 1, c, 2});
		// Guarantees a gate at the last column of each side even when the step of 4 misses it; the
		// later ifs do the same for the other sides.
		if (last != w - 4)
			gates.add(new int[] {w - 4, 1, w - 4, 2});
		for (int r = 3; r <= h - 4; r += 4)
			gates.add(new int[] {w - 3, last = r, w - 2, r});
		if (last != h - 4)
			gates.add(new int[] {w - 3, h - 4, w - 2, h - 4});
		for (int c = w - 4; c >= 3; c -= 4)
			gates.add(new int[] {last = c, h - 3, c, h - 2});
		if (last != 3)
			gates.add(new int[] {3, h - 3, 3, h - 2});
		for (int r = h - 4; r >= 3; r -= 4)
			gates.add(new int[] {1, last = r, 2, r});
		if (last != 3)
			gates.add(new int[] {1, 3, 2, 3});
		// The closing gate at column 3 of the top band lies just before gate 0 at column 7.
		gates.add(new int[] {3, 1, 3, 2});

		// objects is 3 to 5, so only the first three to five spots are used and the index never
		// passes the array.
		int[][] spots = {{4, 5}, {w - 5, h - 5}, {w / 2, h / 2}, {w - 5, 5}, {4, h - 5}};
		int objects = 3 + t % 3;
		// Header: the tile count, the map size in pixels at 32 per tile, then the bytes 32 and 0.
		Out o = new Out().s(w * h, w * 32, h * 32).b(32, 0);
		o.write(m);
		// Record count first: 6 car records, the objects and two records per gate.
		o.s(6 + objects + 2 * gates.size());
		// Each car record is the byte j + 1, a value 6, 6, 5, 5, 4, 4, a value alternating 1 and
		// 2, the short -14 or 14 by parity, and (j + 1 + t) % 3. For j = 3 on track 1 that gives
		// 4, 5, 2, 14, 2.
		for (int j = 0; j < 6; j++)
			o.b(j + 1, 6 - j / 2, 1 + j % 2).s(j % 2 == 0 ? -14 : 14).b((j + 1 + t) % 3);
		for (int k = 0; k < objects; k++)
			o.b(81 + (t + k) % 5, spots[k][0], spots[k][1]);
		for (int id = 0; id < gates.size(); id++) {
			int[] g = gates.get(id);
			// Each gate gives two five-byte records, codes 21 and 22 for its two end cells,
			// sharing the gate's index.
			o.b(21, g[0], g[1], id, 0, 22, g[2], g[3], id, 0);
		}
		return o.bytes();
	}

	/**
	 * ARGB, so unpainted pixels stay transparent.
	 */
	static BufferedImage image(int w, int h) {
		return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
	}

	static Graphics2D graphics(BufferedImage im) {
		Graphics2D g = im.createGraphics();
		// With antialiasing off, edges stay hard and no blended colours appear.
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		return g;
	}

	static Graphics2D rect(Graphics2D g, int rgb, int x, int y, int w, int h) {
		g.setColor(new Color(rgb));
		g.fillRect(x, y, w, h);
		return g;
	}

	static BufferedImage flat(int w, int h, int rgb) {
		BufferedImage im = image(w, h);
		rect(graphics(im), rgb, 0, 0, w, h).dispose();
		return im;
	}

	/**
	 * Adds delta to each of the three 8-bit channels, clamped to 0 to 255; alpha bits are not
	 * kept. shade(0x3c9a3c, -12) is 0x308e30.
	 */
	static int shade(int rgb, int delta) {
		int r = 0;
		for (int s = 0; s <= 16; s += 8)
			r |= Math.max(0, Math.min(255, (rgb >> s & 255) + delta)) << s;
		return r;
	}

	static BufferedImage[] gfx1() {
		BufferedImage[] im = new BufferedImage[21];
		Graphics2D g = graphics(im[0] = flat(176, 40, 0x102a6a));
		for (int x = 0; x < 176; x += 4)
			for (int y = 0; y < 8; y += 4)
				rect(g, (x + y) % 8 == 0 ? 0xff0000 : 0xffffff, x, 16 + y, 4, 4);
		g = graphics(im[1] = flat(176, 176, 0x2a3448));
		for (int y = 24; y < 176; y += 40)
			rect(g, 0x3c4a64, 0, y, 176, 3);
		g = graphics(im[2] = image(8, 8));
		g.setColor(Color.YELLOW);
		g.fillPolygon(new int[] {1, 1, 7}, new int[] {0, 8, 4}, 3);
		rect(graphics(im[3] = flat(176, 14, 0)), 0x808080, 0, 13, 176, 1);
		for (int i = 4; i <= 5; i++) {
			im[i] = image(12, 12);
			// Pixel centres are tested in doubled coordinates, with the centre at 11, so the test
			// keeps pixels whose centre lies within 6 pixels of the middle. The corner pixel gives
			// 242 and stays transparent.
			for (int p = 0; p < 144; p++)
				if ((p % 12 * 2 - 11) * (p % 12 * 2 - 11) + (p / 12 * 2 - 11) * (p / 12 * 2 - 11) <= 144)
					im[i].setRGB(p % 12, p / 12, i == 4 ? 0xffff0000 : 0xff00e000);
		}
		// Blank 1x1 images fill the slots with no drawing, so every one of the 21 slots holds an
		// image.
		for (int i : new int[] {6, 7, 8, 9, 10, 11, 13, 14})
			im[i] = image(1, 1);
		String glyphs = "0123456789:./";
		g = graphics(im[12] = image(7 * glyphs.length(), 10));
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 11));
		FontMetrics fm = g.getFontMetrics();
		for (int i = 0; i < glyphs.length(); i++) {
			String ch = glyphs.substring(i, i + 1);
			// Each glyph is clipped to its own 7-pixel cell so it cannot spill into a neighbour,
			// then centred in the cell by its width on baseline 9.
			g.setClip(i * 7, 0, 7, 10);
			g.drawString(ch, i * 7 + (7 - fm.stringWidth(ch)) / 2, 9);
		}
		for (int i = 15; i <= 20; i++) {
			g = graphics(im[i] = flat(16, 16, TEAM[i - 15]));
			g.setColor(Color.BLACK);
			g.drawRect(0, 0, 15, 15);
		}
		return im;
	}

	static BufferedImage[] gfx2() {
		BufferedImage[] im = new BufferedImage[20];
		for (int t = 0; t < 6; t++) {
			im[t] = image(384, 16);
			// A black team gets a white front and a white rim drawn under the body; other teams'
			// fronts are their colour darkened twice.
			Color body = new Color(TEAM[t]), front = TEAM[t] == 0 ? Color.WHITE : body.darker().darker();
			for (int f = 0; f < 24; f++) {
				// A new Graphics per frame starts without transforms; reusing one would add each
				// rotation onto the last.
				Graphics2D g = graphics(im[t]);
				g.setClip(f * 16, 0, 16, 16);
				g.translate(f * 16 + 8, 8);
				// With y growing downward a positive rotation turns clockwise, so with the front
				// at +x, frame 0 faces right and each frame turns 15 degrees further.
				g.rotate(Math.toRadians(f * 15));
				if (TEAM[t] == 0) {
					g.setColor(Color.WHITE);
					g.fill(new Rectangle2D.Double(-7.5, -4.5, 15, 9));
				}
				g.setColor(body);
				g.fill(new Rectangle2D.Double(-6.5, -3.5, 13, 7));
				g.setColor(front);
				g.fill(new Rectangle2D.Double(3.5, -3.5, 3, 7));
				g.dispose();
			}
		}
		Graphics2D g = graphics(im[6] = image(16, 16));
		int[] fire = {0xd02010, 0xff7f00, 0xffe040};
		for (int i = 0; i < 3; i++) {
			g.setColor(new Color(fire[i]));
			g.fillOval(1 + i * 3, 1 + i * 3, 14 - i * 6, 14 - i * 6);
		}
		g.setColor(new Color(fire[1]));
		// An eight-point star over the rings.
		g.fillPolygon(new int[] {8, 10, 15, 10, 8, 6, 1, 6}, new int[] {0, 6, 8, 10, 16, 10, 8, 6}, 8);
		g.setColor(new Color(fire[2]));
		g.fillOval(6, 6, 4, 4);
		g = graphics(im[7] = image(80, 16));
		// Five 16-pixel cells: four dark discs in a 2x2 cluster, an orange triangle, a striped
		// yellow square, a blue disc and a white square with a red cross.
		for (int i = 0; i < 4; i++) {
			g.setColor(Color.BLACK);
			g.fillOval(1 + i % 2 * 7, 1 + i / 2 * 7, 7, 7);
			rect(g, 0x404040, 4 + i % 2 * 7, 4 + i / 2 * 7, 1, 1);
		}
		g.setColor(new Color(0xff7f00));
		g.fillPolygon(new int[] {24, 30, 18}, new int[] {1, 14, 14}, 3);
		rect(g, 0xe8c840, 34, 2, 12, 12);
		rect(g, 0xb09020, 34, 6, 12, 1).fillRect(34, 10, 12, 1);
		g.setColor(new Color(0x2050c0));
		g.fillOval(50, 2, 12, 12);
		rect(g, 0xffffff, 66, 2, 12, 12);
		rect(g, 0xff0000, 71, 4, 2, 8).fillRect(68, 7, 8, 2);
		rect(graphics(im[8] = flat(48, 48, 0xb4b4b4)), 0xffffff, 0, 0, 48, 2);
		rect(graphics(im[9] = flat(48, 12, 0x909090)), 0x505050, 0, 5, 48, 2);
		for (int p = 0; p < 3; p++) {
			im[10 + p] = flat(96, 96, BORDER[p]);
			im[13 + p] = flat(48, 48, shade(BORDER[p], -12));
			g = graphics(im[16 + p] = image(192, 192));
			for (int n = 0; n < 16; n++) {
				int x = n % 4 * 48, y = n / 4 * 48;
				boolean road = n == 0 || n >= 12;
				// Tile n sits at column n % 4, row n / 4. Tiles 0 and 12 to 15 are road. Tile 1 is
				// plain grass, tiles 2 to 6 darken by 3 per step to -15, and tiles 7 to 11 lighten
				// from +3 to +15.
				rect(g, road ? ROAD[p] : shade(GRASS[p], n == 1 ? 0 : n <= 6 ? -(n - 1) * 3 : (n - 6) * 3), x, y, 48, 48);
				// Eight fixed specks per road tile: k = 0 at (5, 11) and k = 1 at (22, 40).
				for (int k = 0; road && k < 8; k++)
					rect(g, shade(ROAD[p], -20), x + (k * 17 + 5) % 48, y + (k * 29 + 11) % 48, 1, 1);
			}
		}
		g = graphics(im[19] = image(176, 176));
		// The alpha comes from the top byte because hasalpha is true.
		g.setColor(new Color(0xc0a8c8ff, true));
		int seed = 12345;
		for (int i = 0; i < 60; i++) {
			int[] v = new int[3];
			// A linear congruential step with a fixed seed, masked to 31 bits, so the rain image
			// is the same on every run. The shift keeps the values non-negative for the modulo
			// below.
			for (int k = 0; k < 3; k++)
				v[k] = (seed = seed * 1103515245 + 12345 & 0x7fffffff) >> 8;
			int x = v[0] % 176, y = v[1] % 176, len = 1 + v[2] % 3;
			// Each streak runs down and to the left by 1 to 3 pixels.
			g.drawLine(x, y, x - len, y + len);
		}
		return im;
	}

	static byte[] midi() throws IOException {
		// Pairs of note number and length in ticks; the header sets 96 ticks per quarter note, so
		// 48 is an eighth and 192 a half.
		int[] notes = {60, 96, 64, 96, 67, 96, 72, 96, 71, 48, 72, 48, 71, 96, 67, 192,
			65, 96, 69, 96, 72, 96, 69, 96, 67, 96, 62, 48, 64, 48, 60, 192};
		// Starts with a tempo meta event and a program change, each at delta time 0.
		Out trk = new Out().b(0, 0xff, 0x51, 3, 0x07, 0xa1, 0x20, 0, 0xc0, 80);
		for (int i = 0; i < notes.length; i += 2) {
			trk.b(0, 0x90, notes[i], 100);
			// Lengths of 128 or more take a two-byte variable-length delta: 192 gives 0x81 and
			// then 64.
			if (notes[i + 1] >= 128)
				trk.b(0x80 | notes[i + 1] >> 7);
			trk.b(notes[i + 1] & 127, 0x80, notes[i], 0);
		}
		// End-of-track meta event.
		byte[] events = trk.b(0, 0xff, 0x2f, 0).bytes();
		Out o = new Out();
		o.writeBytes("MThd");
		o.writeInt(6);
		// Header chunk of length 6: format 0, one track, 96 ticks per quarter note.
		o.s(0, 1, 96).writeBytes("MTrk");
		o.writeInt(events.length);
		o.write(events);
		return o.bytes();
	}
}
