/*
 * Loads a track's tile map, cars, scenery objects and numbered segments from resource data
 * entries, builds the track's composed tile images in its palette, and each frame draws the part
 * of the map under the camera. All state lives in static fields that Car, Ball, GameCanvas and
 * ResourceManager also read and write. loadTrack relies on loadTrackData having filled
 * Car.frameRects, since it reads group 11 at its end. loadTrack calls buildTileImages, reads the
 * object records, turns each segment into an outline, then seats and resets the cars. drawTrack
 * records the pit bounds and wall flags that drawPitFloor and drawRail read afterwards. Map cells
 * are 48-pixel squares stored row-major, mapWidth cells per row.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and method is static, so one track is loaded at a time and a new load overwrites the
 * last one.
 */
public final class Track
{
    /**
     * drawTrack sets this when it ends the race for the player, and its player branch is skipped
     * from then on.
     */
    public static boolean raceFinished;
    public static boolean loaded;
    /**
     * One-based; loadTrack rejects values above 18, matching the 18 entries of paletteMap.
     */
    public static byte trackNumber;
    /**
     * Taken from paletteMap; it indexes the six-entry colour arrays, speedDeltas and the overlay
     * image numbers in buildTileImages.
     */
    public static byte paletteIndex;
    public static byte trackIndex;
    /**
     * Number of 48-pixel rows in tile sheet image 1; drawTrack folds any higher row back to row 0.
     */
    public static byte rowCount;
    /**
     * Index into the five-entry tables aiLaneTable, aiOrderTable and baseSpeeds.
     */
    public static byte difficulty;
    public static byte[] aiLaneTable = {0, 0, 1, 2, 2};
    public static byte[] aiOrderTable = {4, 3, 2, 1, 0};
    /**
     * Start fuel per car slot, indexed by the car code minus one, 0 to 5.
     */
    public static final short[] startFuels = {1000, 1000, 1000, 1000, 1000, 1000};
    /**
     * Indexed by a car's powerIndex, so powerIndex must stay within 0 to 2.
     */
    public static byte[] powerLevels;
    /**
     * Used for the car speed when no race is running; each entry is multiplied by -456 and divided
     * by 100.
     */
    public static final byte[] baseSpeeds = {104, 100, 96, 92, 88};
    public static byte laps;
    /**
     * One code byte per cell; drawTrack skips negative codes and chooses the source image and cell
     * from the rest.
     */
    public static byte[] tileMap;
    /**
     * Cells per map row, from the file's pixel width divided by 32.
     */
    public static short mapWidth;
    public static short mapSize;
    /**
     * After loadTrack these are rescaled to 48-pixel cells.
     */
    public static short mapPixelWidth;
    public static short mapPixelHeight;
    /**
     * Whole-number ratio of map pixel size to the size of the frame rect
     * Car.frameRects[11][trackIndex].
     */
    public static int scaleX;
    public static int scaleY;
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Cleared at the start of each drawTrack call, so the start line is drawn at most once per
     * frame.
     */
    public static boolean startLineDrawn;
    /**
     * Top-left pixel of the cell holding segment 0's start point; finishX and finishY hold the
     * same for its end point.
     */
    public static int startX;
    public static int startY;
    public static int finishX;
    public static int finishY;
    /**
     * Reset to 6 on every load, and it sizes the cars array; single-car mode cuts it to 1 after
     * loading.
     */
    public static byte maxCars;
    public static boolean singleCar;
    public static byte carCount;
    /**
     * carCount minus one, so -1 when no car was read.
     */
    public static byte lastCarIndex;
    public static Ball[] cars;
    /**
     * Indexes into the six-slot point arrays of primaryPolygons and secondaryPolygons.
     */
    public static byte slotStartX;
    public static byte slotStartY;
    public static byte slotStartValue;
    public static byte slotEndX;
    public static byte slotEndY;
    public static byte slotEndValue;
    /**
     * Length of each array in primaryPolygons and secondaryPolygons.
     */
    public static byte slotCount;
    public static byte maxPoints;
    /**
     * Polygon ids at or above this go to secondaryPolygons at id - 64.
     */
    public static byte secondaryBase;
    /**
     * Indexed by segment id below secondaryBase; each entry holds the start point and value in
     * slots 0-2 and the end point and value in slots 3-5.
     */
    public static short[][] primaryPolygons;
    public static short[][] secondaryPolygons;
    /**
     * One outline per segment index below polygonCount: four corner x, y pairs followed by the
     * slope angle at index 8.
     */
    public static int[][] primaryOutlines;
    public static int[][] secondaryOutlines;
    /**
     * Counts only newly created primary segments. Outlines are built for indices 0 to polygonCount
     * - 1, so primary ids must run from 0 with no gaps, or a null array reaches getSlopeAngle and
     * the load fails.
     */
    public static byte polygonCount;
    public static byte maxPolygons;
    /**
     * Reused across loads; it holds the scenery objects made from codes 81 to 99.
     */
    public static Vector objects;
    public static byte objectCount;
    /**
     * Indexed by paletteIndex, whose values are 0 to 2; loadTrack uses it to set Ball.delayBase
     * and Ball.delayFactor.
     */
    public static final byte[] speedDeltas = {0, -3, -3};
    /**
     * Maps trackIndex to paletteIndex, one entry per track from 1 to 18.
     */
    public static final byte[] paletteMap = {1, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final int[] grayColors = {8421504, 8421504, 8421504, 8421504, 8421504, 8421504};
    public static final int[] trackColors = {5583633, 7811857, 10066346, 11180407, 7829265, 0};
    /**
     * These three tables are RGB ints for Graphics.setColor, indexed by paletteIndex;
     * buildTileImages copies them into lineColor, lightColor and darkColor.
     */
    public static final int[] shadowColors = {0, 0, 0, 0, 0, 11184810};
    public static final int[] highlightColors = {16777215, 16777215, 16777215, 16777215, 16777215, 16777215};
    public static final int[] accentColors = {13369344, 13369344, 13369344, 13369344, 13369344, 13369344};
    /**
     * lightColor and darkColor take turns on curb stripes and border frames.
     */
    public static int lightColor;
    public static int darkColor;
    public static int lineColor;
    /**
     * buildTileImages sets this to white; the horizontal start line uses it.
     */
    public static int checkColor;
    /**
     * Offset tables for drawBorderFrame; each value rises by one every second entry, and only the
     * first eight entries are used.
     */
    public static final byte[] laneOffsetsA;
    public static final byte[] laneOffsetsB;
    /**
     * Screen corners of pit cells (codes 25-33) seen in this frame's drawTrack pass. Each pair is
     * replaced as a whole, so each pair is one cell's corner rather than separate extremes.
     */
    public static int minX;
    public static int minY;
    public static int maxX;
    public static int maxY;
    /**
     * Span kept for drawRail while hasBottomRail is set.
     */
    public static int prevMinX;
    public static int prevMaxX;
    public static int prevBottomY;
    /**
     * drawPitFloor draws a border strip above or below the pit when these are set; drawTrack
     * clears both each frame.
     */
    public static boolean drawTopBorder;
    public static boolean drawBottomBorder;
    /**
     * Set by codes 28 and 30 (left) and 31 and 33 (right); each narrows the pit floor and rail by
     * one cell on that side.
     */
    public static boolean hasLeftWall;
    public static boolean hasRightWall;
    /**
     * When set, drawRail keeps the stored prev span instead of copying the current pit bounds.
     */
    public static boolean hasBottomRail;
    
    static {
        Track.raceFinished = false;
        Track.loaded = false;
        // Placeholder until buildTileImages measures the sheet.
        Track.rowCount = 4;
        Track.difficulty = 2;
        Track.powerLevels = new byte[] { 76, 86, 96 };
        Track.laps = 3;
        Track.maxCars = 6;
        Track.singleCar = false;
        // Start point and value use slots 0-2 and end point and value use slots 3-5, for six slots
        // per segment.
        Track.slotStartX = 0;
        Track.slotStartY = 1;
        Track.slotStartValue = 2;
        Track.slotEndX = 3;
        Track.slotEndY = 4;
        Track.slotEndValue = 5;
        Track.slotCount = 6;
        Track.maxPoints = 100;
        Track.secondaryBase = 64;
        Track.maxPolygons = 100;
        laneOffsetsA = new byte[] { 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7 };
        laneOffsetsB = new byte[] { 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7 };
    }
    
    /**
     * Road codes run 12 to 24 inclusive.
     */
    public static final boolean isRoadTile(final byte b) {
        return b >= 12 && b <= 24;
    }
    
    public static final boolean isWallTile(final byte b) {
        // Wall codes run 25 to 33; isSpecialTile covers the top six, which isBarrierTile and
        // isHazardTile split into 28-30 and 31-33.
        return b >= 25 && b <= 33;
    }
    
    public static final boolean isSpecialTile(final byte b) {
        return b >= 28 && b <= 33;
    }
    
    public static final boolean isBarrierTile(final byte b) {
        return b >= 28 && b <= 30;
    }
    
    public static final boolean isHazardTile(final byte b) {
        return b >= 31 && b <= 33;
    }
    
    /**
     * Row-major cell index of a pixel. Example: with mapWidth 20, pixel (100, 50) gives 2 + 1 * 20
     * = 22. Java division rounds toward zero, so a pixel in -47..-1 maps to column 0, and the
     * short cast wraps for indices above 32767.
     */
    public static final short pixelToTileIndex(final int n, final int n2) {
        return (short)(n / 48 + n2 / 48 * Track.mapWidth);
    }
    
    /**
     * Left pixel of a cell. With mapWidth 20, index 22 gives 22 % 20 * 48 = 96; tileIndexToY gives
     * 22 / 20 * 48 = 48, so the two snap a pixel to its cell's top-left corner.
     */
    public static final short tileIndexToX(final short n) {
        return (short)(n % Track.mapWidth * 48);
    }
    
    public static final short tileIndexToY(final short n) {
        return (short)(n / Track.mapWidth * 48);
    }
    
    /**
     * Reads data entry 0 in a fixed order: a group count, the frame rect groups, 24 records of 18
     * bytes into Car.tileData, then 8 bytes into rawData and 10 into scratch. Then it builds four
     * fixed rect groups and the Ball step sizes. Any short read throws to the caller.
     */
    public static final void loadTrackData() throws Exception {
        final DataInputStream loadDataEntry = ResourceManager.loadDataEntry(0);
        final DataInputStream dataInputStream = new DataInputStream(loadDataEntry);
        // Four slots are added past the groups in the file. They are filled below at indices 17 to
        // 20, which match the added slots when the count byte is 17.
        Car.frameRects = new short[dataInputStream.readByte() + 4][][];
        for (short n = 0; n < Car.frameRects.length - 4; ++n) {
            // Rect count is stored as a short but cast to a byte, so a count above 127 wraps.
            final byte b = (byte)dataInputStream.readShort();
            Car.frameRects[n] = new short[b][];
            for (int i = 0; i < b; ++i) {
                Car.frameRects[n][i] = new short[4];
                Car.frameRects[n][i][0] = dataInputStream.readShort();
                Car.frameRects[n][i][1] = dataInputStream.readShort();
                Car.frameRects[n][i][2] = dataInputStream.readShort();
                Car.frameRects[n][i][3] = dataInputStream.readShort();
            }
        }
        Car.tileData = new byte[24][];
        for (int j = 0; j < 24; ++j) {
            Car.tileData[j] = new byte[18];
            // Nine pairs make the 18 bytes of each record.
            for (int k = 0; k < 9; ++k) {
                Car.tileData[j][0 + k * 2] = dataInputStream.readByte();
                Car.tileData[j][1 + k * 2] = dataInputStream.readByte();
            }
        }
        Car.rawData = new byte[8];
        for (int l = 0; l < 4; ++l) {
            Car.rawData[0 + l * 2] = dataInputStream.readByte();
            Car.rawData[1 + l * 2] = dataInputStream.readByte();
        }
        Car.scratch = new byte[10];
        for (int n3 = 0; n3 < 5; ++n3) {
            Car.scratch[0 + n3 * 2] = dataInputStream.readByte();
            Car.scratch[1 + n3 * 2] = dataInputStream.readByte();
        }
        dataInputStream.close();
        // Created only once, so later loads keep the first template.
        if (Ball.template == null) {
            Ball.template = new Car((byte)6, (byte)1, (byte)7, 0, 0, (short)0);
        }
        // Builds one rect per group from d = n4 - 17. d = 0 gives (0, 0, 18, 36), d = 1 gives (0,
        // 0, 36, 18), d = 2 gives (18, 0, 18, 36) and d = 3 gives (0, 18, 36, 18), so width and
        // height swap between 18 and 36.
        for (int n4 = 17; n4 <= 20; ++n4) {
            Car.frameRects[n4] = new short[1][];
            Car.frameRects[n4][0] = new short[4];
            Car.frameRects[n4][0][0] = (short)((n4 - 17) / 2 - (n4 - 17) / 3);
            Car.frameRects[n4][0][0] = (short)(Car.frameRects[n4][0][0] * 18);
            Car.frameRects[n4][0][1] = (short)((n4 - 17) / 3);
            Car.frameRects[n4][0][1] = (short)(Car.frameRects[n4][0][1] * 18);
            Car.frameRects[n4][0][2] = (short)((n4 - 17) % 2 + 1);
            Car.frameRects[n4][0][2] = (short)(Car.frameRects[n4][0][2] * 18);
            Car.frameRects[n4][0][3] = (short)(((n4 - 17 + 1) % 2 + 1) * 18);
        }
        // Square of three times the height of rect 6 in group 0, so that group must hold at least
        // seven rects. Height 6 gives 18 * 18 = 324, then 162, 81 and 40.
        Ball.stepSize = 3 * Car.frameRects[0][6][3] * (3 * Car.frameRects[0][6][3]);
        Ball.halfStep = Ball.stepSize >> 1;
        Ball.quarterStep = Ball.stepSize >> 2;
        Ball.eighthStep = Ball.quarterStep >> 1;
    }
    
    /**
     * Draws a diagonal band across a 2*n3 by 2*n4 box from (n, n2) as 16 lines: eight in one
     * colour for the first half and eight in the other colour for the second half. The flag b
     * chooses whether x or y steps by i at the fixed end, which together with the sign of n4 sets
     * the band's direction. The flag b2 puts light first when true and dark first when false. The
     * lane offsets move the far end one pixel for every two lines.
     */
    public static final void drawBorderFrame(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final boolean b, final boolean b2) {
        if (b2) {
            graphics.setColor(Track.lightColor);
        }
        else {
            graphics.setColor(Track.darkColor);
        }
        for (int i = 0; i < 8; ++i) {
            if (!b && !b2) {
                graphics.drawLine(n + i, n2 - 1, n + n3 - 1 + Track.laneOffsetsA[i], n2 + n4 + Track.laneOffsetsB[i]);
            }
            if (!b && b2) {
                graphics.drawLine(n + i, n2, n + n3 - 1 + Track.laneOffsetsA[i], n2 + n4 - Track.laneOffsetsB[i] - 1);
            }
            if (b && !b2) {
                graphics.drawLine(n, n2 + i, n + n3 - 1 - Track.laneOffsetsA[i], n2 + n4 + Track.laneOffsetsB[i] - 1);
            }
            if (b && b2) {
                graphics.drawLine(n, n2 - 1 - i, n + n3 - 1 - Track.laneOffsetsA[i], n2 + n4 - Track.laneOffsetsB[i]);
            }
        }
        if (b2) {
            graphics.setColor(Track.darkColor);
        }
        else {
            graphics.setColor(Track.lightColor);
        }
        for (int j = 0; j < 8; ++j) {
            if (!b && !b2) {
                graphics.drawLine(n + n3 + Track.laneOffsetsA[j], n2 + n4 + Track.laneOffsetsB[j] - 1, n + n3 * 2 - 1, n2 + n4 * 2 + j);
            }
            if (!b && b2) {
                graphics.drawLine(n + n3 + Track.laneOffsetsA[j], n2 + n4 - Track.laneOffsetsB[j], n + n3 * 2 - 1, n2 + n4 * 2 - 1 - j);
            }
            if (b && !b2) {
                graphics.drawLine(n + n3 - Track.laneOffsetsA[j], n2 + n4 + Track.laneOffsetsB[j], n + n3 * 2 - 1 - j, n2 + n4 * 2 - 1);
            }
            if (b && b2) {
                graphics.drawLine(n + n3 - Track.laneOffsetsA[j], n2 + n4 - Track.laneOffsetsB[j] - 1, n + n3 * 2 - 1 - j, n2 + n4 * 2);
            }
        }
    }
    
    /**
     * Slots are used as loadTrack fills them. Slots slotStartX and slotStartY hold the start point's x and
     * y, and slots slotEndX and slotEndY hold the end point's x and y. Equal y gives 0 and equal x
     * gives 90. Otherwise x rising from start to end gives 45, else 135. The direction of y is not
     * checked.
     */
    public static final short getSlopeAngle(final short[] array) {
        if (array[Track.slotStartY] == array[Track.slotEndY]) {
            return 0;
        }
        if (array[Track.slotStartX] == array[Track.slotEndX]) {
            return 90;
        }
        if (array[Track.slotStartX] < array[Track.slotEndX]) {
            return 45;
        }
        return 135;
    }
    
    /**
     * Returns nine ints: corner pairs at indices 0-7 and the angle at 8. Straight segments are
     * widened 24 px to each side and stretched 72 px past both ends. Example: start (100, 200) and
     * end (300, 200) at angle 0 give (28, 224), (28, 176), (372, 176), (372, 224). Diagonals
     * become parallelograms offset by 24 and 48. An angle outside the four handled ones leaves all
     * corners at 0.
     */
    public static final int[] buildOutline(final short[] array, final short n) {
        final int[] array2 = new int[9];
        array2[8] = n;
        if (n == 0) {
            array2[0] = array[Track.slotStartX] - 72;
            array2[1] = array[Track.slotStartY] + 24;
            array2[2] = array[Track.slotStartX] - 72;
            array2[3] = array[Track.slotStartY] - 24;
            array2[4] = array[Track.slotEndX] + 72;
            array2[5] = array[Track.slotEndY] - 24;
            array2[6] = array[Track.slotEndX] + 72;
            array2[7] = array[Track.slotEndY] + 24;
        }
        else if (n == 90) {
            array2[0] = array[Track.slotStartX] - 24;
            array2[1] = array[Track.slotStartY] - 72;
            array2[2] = array[Track.slotStartX] + 24;
            array2[3] = array[Track.slotStartY] - 72;
            array2[4] = array[Track.slotEndX] + 24;
            array2[5] = array[Track.slotEndY] + 72;
            array2[6] = array[Track.slotEndX] - 24;
            array2[7] = array[Track.slotEndY] + 72;
        }
        else if (n == 45) {
            array2[0] = array[Track.slotStartX] - 48;
            array2[1] = array[Track.slotStartY] - 24;
            array2[2] = array[Track.slotStartX] - 24;
            array2[3] = array[Track.slotStartY] - 48;
            array2[4] = array[Track.slotEndX] + 48;
            array2[5] = array[Track.slotEndY] + 24;
            array2[6] = array[Track.slotEndX] + 24;
            array2[7] = array[Track.slotEndY] + 48;
        }
        else if (n == 135) {
            array2[0] = array[Track.slotEndX] - 48;
            array2[1] = array[Track.slotEndY] + 24;
            array2[2] = array[Track.slotStartX] + 24;
            array2[3] = array[Track.slotStartY] - 48;
            array2[4] = array[Track.slotStartX] + 48;
            array2[5] = array[Track.slotStartY] - 24;
            array2[6] = array[Track.slotEndX] - 24;
            array2[7] = array[Track.slotEndY] + 48;
        }
        return array2;
    }
    
    // Picks the palette of the current track and composes the tile images used to draw it.
    public static final void buildTileImages() throws IOException {
        // trackIndex must already be set, so loadTrack calls this only after storing the track
        // number.
        Track.paletteIndex = Track.paletteMap[Track.trackIndex];
        Track.lightColor = Track.highlightColors[Track.paletteIndex];
        Track.darkColor = Track.accentColors[Track.paletteIndex];
        Track.lineColor = Track.shadowColors[Track.paletteIndex];
        Track.checkColor = 16777215;
        // Image 1 is the track's tile sheet; rowCount is its height in whole 48-px rows.
        ResourceManager.gameImages[1] = ResourceManager.loadOverlayImage(16 + Track.paletteIndex);
        Track.rowCount = (byte)(ResourceManager.gameImages[1].getHeight() / 48);
        ResourceManager.gameImages[9] = ResourceManager.loadOverlayImage(10 + Track.paletteIndex);
        ResourceManager.gameImages[10] = ResourceManager.loadOverlayImage(13 + Track.paletteIndex);
        // Releases the previous track's composed images before the font image and the new buffers
        // are created.
        ResourceManager.gameImages[0] = null;
        ResourceManager.gameImages[6] = null;
        ResourceManager.gameImages[7] = null;
        ResourceManager.gameImages[8] = null;
        // The font image holds 13 glyphs in a row. Example: 130x15 gives glyphs 10 wide, a gap of
        // 2, a line gap of 3 and a line height of 18.
        ResourceManager.loadingImages[8] = ResourceManager.loadImage(12);
        GameCanvas.fontCharWidth = (byte)(ResourceManager.loadingImages[8].getWidth() / 13);
        GameCanvas.fontCharHeight = (byte)ResourceManager.loadingImages[8].getHeight();
        GameCanvas.fontCharGap = (byte)(GameCanvas.fontCharWidth / 5);
        GameCanvas.fontLineGap = (byte)(GameCanvas.fontCharHeight / 5);
        GameCanvas.fontLineHeight = (byte)(GameCanvas.fontCharHeight + GameCanvas.fontLineGap);
        // Image 0 holds four cells in one row; images 6, 7 and 8 hold eight cells in two rows of
        // four. drawTrack selects these by code range.
        ResourceManager.gameImages[0] = Image.createImage(192, 48);
        ResourceManager.gameImages[6] = Image.createImage(192, 96);
        ResourceManager.gameImages[7] = Image.createImage(192, 96);
        ResourceManager.gameImages[8] = Image.createImage(192, 96);
        final Graphics graphics0 = ResourceManager.gameImages[0].getGraphics();
        final Graphics graphics6 = ResourceManager.gameImages[6].getGraphics();
        final Graphics graphics7 = ResourceManager.gameImages[7].getGraphics();
        final Graphics graphics8 = ResourceManager.gameImages[8].getGraphics();
        // Anchor 20 is TOP|LEFT. Drawing the sheet 48 px to the left fills every cell of image 0
        // with sheet cell (1, 0); the diagonal loops below then cover part of each cell.
        for (int i = 0; i < 4; ++i) {
            final int x = i * 48;
            graphics0.setClip(x, 0, 48, 48);
            graphics0.drawImage(ResourceManager.gameImages[1], x - 48, 0, 20);
        }
        graphics7.setClip(0, 0, 192, 96);
        graphics8.setClip(0, 0, 192, 96);
        // Each cell first gets a base tile: image 6 uses sheet cell (1, 0) everywhere, image 7
        // uses cell (0, 0), and image 8 uses (1, 0) on its top row and (0, 0) on its bottom row.
        // The switch then draws a piece of overlay 9 (images 6 and 7) or overlay 10 (image 8),
        // with a different offset and clip for each cell. Example: cell 0 of image 6 gets overlay
        // 9 drawn 24 px down, so the overlay's top half covers the cell's lower half.
        for (int j = 0; j < 8; ++j) {
            int x;
            int y;
            if (j < 4) {
                x = j * 48;
                y = 0;
                graphics8.setClip(x, 0, 48, 48);
                graphics8.drawImage(ResourceManager.gameImages[1], x - 48, 0, 20);
            }
            else {
                x = (j - 4) * 48;
                y = 48;
                graphics8.setClip(x, 48, 48, 48);
                graphics8.drawImage(ResourceManager.gameImages[1], x, 48, 20);
            }
            graphics6.setClip(x, y, 48, 48);
            graphics7.setClip(x, y, 48, 48);
            graphics6.drawImage(ResourceManager.gameImages[1], x - 48, y, 20);
            graphics7.drawImage(ResourceManager.gameImages[1], x, y, 20);
            switch (j) {
                case 0: {
                    graphics6.drawImage(ResourceManager.gameImages[9], x, y + 24, 20);
                    graphics7.setClip(x, y, 48, 24);
                    graphics7.drawImage(ResourceManager.gameImages[9], x, y, 20);
                    graphics8.setClip(x, y, 48, 48);
                    graphics8.drawImage(ResourceManager.gameImages[10], x + 24, y + 24, 20);
                    break;
                }
                case 1: {
                    graphics6.drawImage(ResourceManager.gameImages[9], x - 48, y - 72, 20);
                    graphics7.setClip(x, y + 24, 48, 24);
                    graphics7.drawImage(ResourceManager.gameImages[9], x - 48, y - 48, 20);
                    graphics8.setClip(x, y, 48, 48);
                    graphics8.drawImage(ResourceManager.gameImages[10], x - 24, y - 24, 20);
                    break;
                }
                case 2: {
                    graphics6.setClip(x, y, 48, 24);
                    graphics6.drawImage(ResourceManager.gameImages[9], x, y - 24, 20);
                    graphics7.setClip(x, y + 24, 48, 24);
                    graphics7.drawImage(ResourceManager.gameImages[9], x, y, 20);
                    graphics8.setClip(x, y, 48, 48);
                    graphics8.drawImage(ResourceManager.gameImages[10], x + 24, y - 24, 20);
                    break;
                }
                case 3: {
                    graphics6.setClip(x, y + 24, 48, 24);
                    graphics6.drawImage(ResourceManager.gameImages[9], x - 48, y - 24, 20);
                    graphics7.setClip(x, y, 48, 24);
                    graphics7.drawImage(ResourceManager.gameImages[9], x - 48, y - 48, 20);
                    graphics8.setClip(x, y, 48, 48);
                    graphics8.drawImage(ResourceManager.gameImages[10], x - 24, y + 24, 20);
                    break;
                }
                case 4: {
                    graphics6.setClip(x + 24, y, 24, 48);
                    graphics6.drawImage(ResourceManager.gameImages[9], x - 24, y, 20);
                    graphics7.setClip(x, y, 24, 48);
                    graphics7.drawImage(ResourceManager.gameImages[9], x - 48, y, 20);
                    graphics8.setClip(x, y, 24, 24);
                    graphics8.drawImage(ResourceManager.gameImages[10], x, y, 20);
                    break;
                }
                case 5: {
                    graphics6.setClip(x, y, 24, 48);
                    graphics6.drawImage(ResourceManager.gameImages[9], x - 24, y - 48, 20);
                    graphics7.setClip(x + 24, y, 24, 48);
                    graphics7.drawImage(ResourceManager.gameImages[9], x, y - 48, 20);
                    graphics8.setClip(x + 24, y + 24, 24, 24);
                    graphics8.drawImage(ResourceManager.gameImages[10], x, y, 20);
                    break;
                }
                case 6: {
                    graphics6.drawImage(ResourceManager.gameImages[9], x + 24, y - 48, 20);
                    graphics7.setClip(x, y, 24, 48);
                    graphics7.drawImage(ResourceManager.gameImages[9], x, y - 48, 20);
                    graphics8.setClip(x, y + 24, 24, 24);
                    graphics8.drawImage(ResourceManager.gameImages[10], x, y, 20);
                    break;
                }
                case 7: {
                    graphics6.drawImage(ResourceManager.gameImages[9], x - 72, y, 20);
                    graphics7.setClip(x + 24, y, 24, 48);
                    graphics7.drawImage(ResourceManager.gameImages[9], x - 48, y, 20);
                    graphics8.setClip(x + 24, y, 24, 24);
                    graphics8.drawImage(ResourceManager.gameImages[10], x, y, 20);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        graphics0.setClip(0, 0, 192, 48);
        // Diagonal tiles are built one scan line at a time.
        for (int k = 1; k < 48; ++k) {
            graphics0.setClip(k, 48 - k, 47, 1);
            graphics0.drawImage(ResourceManager.gameImages[1], 0, 0, 20);
        }
        for (int k = 1; k < 48; ++k) {
            graphics0.setClip(48, k - 1, 48 - k, 1);
            graphics0.drawImage(ResourceManager.gameImages[1], 48, 0, 20);
        }
        for (int k = 1; k < 48; ++k) {
            graphics0.setClip(k + 96, k - 1, 47, 1);
            graphics0.drawImage(ResourceManager.gameImages[1], 96, 0, 20);
        }
        for (int k = 1; k < 48; ++k) {
            graphics0.setClip(144, k, k, 1);
            graphics0.drawImage(ResourceManager.gameImages[1], 144, 0, 20);
        }
        graphics0.setClip(0, 0, 192, 48);
        // Two frames of 24 px run along each cell's diagonal. Cells 0 and 1 rise from the
        // bottom-left corner (n4 = -12), and cells 2 and 3 fall from the top-left corner.
        drawBorderFrame(graphics0, 0, 48, 12, -12, false, false);
        drawBorderFrame(graphics0, 24, 24, 12, -12, false, false);
        drawBorderFrame(graphics0, 48, 48, 12, -12, true, true);
        drawBorderFrame(graphics0, 72, 24, 12, -12, true, true);
        drawBorderFrame(graphics0, 96, 0, 12, 12, false, true);
        drawBorderFrame(graphics0, 120, 24, 12, 12, false, true);
        drawBorderFrame(graphics0, 144, 0, 12, 12, true, false);
        drawBorderFrame(graphics0, 168, 24, 12, 12, true, false);
    }
    
    /**
     * Loads track b and returns true only if every read and build step succeeds. Any exception is
     * swallowed, but the code after the try still runs on whatever was built, and a failure there
     * is not caught. A track number above 18 returns false before anything is read.
     */
    public static final boolean loadTrack(byte b, final GameCanvas gameCanvas) {
        Track.maxCars = 6;
        // serviceRepaints blocks until the pending paint finishes, so the loading screen shows its
        // progress before each blocking read.
        GameCanvas.loadStep = 0;
        gameCanvas.repaint();
        gameCanvas.serviceRepaints();
        Track.trackNumber = b;
        Track.trackIndex = (byte)(Track.trackNumber - 1);
        boolean b2 = false;
        if (Track.trackNumber > 18) {
            return false;
        }
        try {
            final InputStream loadDataEntry = ResourceManager.loadDataEntry(1 + Track.trackIndex);
            final DataInputStream dataInputStream = new DataInputStream(loadDataEntry);
            // The header holds the cell count, pixel width and height in the file's cell size,
            // that cell size, and one unused byte. Example: width 640 with cell size 32 gives
            // mapWidth 20 and mapPixelWidth 960. A cell size of 0 throws and the load fails.
            Track.mapSize = dataInputStream.readShort();
            Track.mapPixelWidth = dataInputStream.readShort();
            Track.mapPixelHeight = dataInputStream.readShort();
            Track.mapWidth = (short)(Track.mapPixelWidth / 32);
            b = dataInputStream.readByte();
            dataInputStream.readByte();
            Track.mapPixelWidth = (short)(Track.mapPixelWidth * 48 / b);
            Track.mapPixelHeight = (short)(Track.mapPixelHeight * 48 / b);
            Track.tileMap = new byte[Track.mapSize];
            int n = 0;
            int read;
            // InputStream.read may return fewer bytes than asked for, so the loop repeats until
            // the map is full or the stream ends.
            do {
                read = dataInputStream.read(Track.tileMap, n, Track.mapSize - n);
                n += read;
            } while (read != -1 && n < Track.mapSize);
            buildTileImages();
            GameCanvas.loadStep = 40;
            gameCanvas.repaint();
            gameCanvas.serviceRepaints();
            if (Track.objects == null) {
                Track.objects = new Vector();
            }
            else {
                Track.objects.removeAllElements();
            }
            Track.objectCount = 0;
            Track.carCount = 0;
            // A new six-slot array on every load, so more than six car records throw and the load
            // fails.
            Track.cars = new Ball[Track.maxCars];
            Track.primaryPolygons = new short[Track.maxPolygons][];
            Track.secondaryPolygons = new short[Track.maxPolygons][];
            Track.polygonCount = 0;
            GameCanvas.loadStep = 39;
            gameCanvas.repaint();
            gameCanvas.serviceRepaints();
            // Each object record is a code byte plus a column and row byte, scaled here to the
            // cell's top-left pixel. Car and segment codes carry extra bytes after that.
            final short n2 = dataInputStream.readShort();
            for (short n3 = 0; n3 < n2; ++n3) {
                System.out.print(new StringBuffer().append("spritecount\t\t\t\t\t\t").append(n2).toString());
                // Progress moves from 40 to 89 over the records. Example: record 10 of 20 gives 40
                // + 10 * 50 / 20 = 65.
                GameCanvas.loadStep = (byte)(40 + n3 * 50 / n2);
                b = dataInputStream.readByte();
                final short n4 = (short)(dataInputStream.readByte() * 48);
                final short n5 = (short)(dataInputStream.readByte() * 48);
                // Codes 1 to 6 are cars, built at the cell centre with the start fuel of slot code
                // - 1.
                if (b - 1 >= 0 && b - 1 <= 5) {
                    System.out.print(new StringBuffer().append(" carscount\t\t\t\t\t\t\t\t\t ").append(Track.carCount).toString());
                    final short n6 = dataInputStream.readShort();
                    final byte tierValue = dataInputStream.readByte();
                    final Ball ball = new Ball(gameCanvas, (byte)(b - 1), (byte)0, (byte)(b - 1), n4 + 24, n5 + 24, Track.startFuels[b - 1], n6);
                    Track.cars[Track.carCount++] = ball;
                    ball.tier = tierValue;
                    if (Track.carCount - 1 == GameCanvas.playerRow) {
                        // spriteIdx gets the same two table values whether or not this is the
                        // player's car.
                        ball.spriteIdx[0] = Track.aiLaneTable[Track.difficulty];
                        ball.spriteIdx[1] = Track.aiOrderTable[2];
                    }
                    else {
                        ball.spriteIdx[0] = Track.aiLaneTable[Track.difficulty];
                        ball.spriteIdx[1] = Track.aiOrderTable[2];
                    }
                    // Here the player's car is the one whose record order matches playerRow; it
                    // takes its power level from the last pressed key.
                    if (Track.carCount - 1 == GameCanvas.playerRow) {
                        ball.powerIndex = GameCanvas.lastPressed;
                    }
                    else {
                        GameCanvas.chooseDelay(ball);
                    }
                    // Speeds are negative and rounded toward zero. Not racing at difficulty 2: 96
                    // * -456 / 100 = -437. Racing with powerIndex 1: the player gets (86 + 2 * 2)
                    // * -456 / 100 = -410, others (86 + 0) * -456 / 100 = -392.
                    if (!GameCanvas.raceRunning) {
                        ball.speed = (short)(Track.baseSpeeds[Track.difficulty] * -456 / 100);
                    }
                    else if (Track.carCount - 1 == GameCanvas.playerRow) {
                        ball.speed = (short)((Track.powerLevels[ball.powerIndex] + 2 * Track.aiOrderTable[Track.difficulty]) * -456 / 100);
                    }
                    else {
                        ball.speed = (short)((Track.powerLevels[ball.powerIndex] + 2 * Track.aiOrderTable[4]) * -456 / 100);
                    }
                    // Here the player is chosen by car code, not record order: code playerRow + 1
                    // in a running race, otherwise code 1. That car's two images are loaded.
                    if (b - 1 == GameCanvas.playerRow && GameCanvas.raceRunning || (b - 1 == 0 && !GameCanvas.raceRunning)) {
                        GameCanvas.player = ball;
                        ResourceManager.loadingImages[10] = ResourceManager.loadOverlayImage(0 + GameCanvas.playerRow);
                        ResourceManager.loadingImages[9] = ResourceManager.loadImage(15 + GameCanvas.playerRow);
                    }
                    ball.startY = ball.speed;
                    ball.altitude = (short)(ball.speed - 120);
                    ball.shift = 0;
                    ball.baseSpeed = ball.speed;
                    ball.rank = 0;
                    ball.nextDir = ball.rank;
                    ball.type = b;
                    ball.index = 0;
                    // Recomputed for every car, with the same result each time. Example: delta -3
                    // gives delayBase 6750 and delayFactor 3.
                    Ball.delayBase = (short)(9000 + Track.speedDeltas[Track.paletteIndex] * 750);
                    Ball.delayFactor = (byte)(15 + Track.speedDeltas[Track.paletteIndex] * 4);
                    Ball.initBall(ball, (byte)1);
                }
                else {
                    // Codes 81 to 99 become scenery at the cell's top-left, with kinds 13 to 31;
                    // the second argument is kind - 1.
                    if (b > 80 && b < 100) {
                        final byte kind = (byte)(13 + b - 81);
                        Track.objects.addElement(new Car(kind, (byte)(kind - 13 + 12), (byte)7, n4, n5, (short)0));
                    }
                    else if (b > 20 && b < 30) {
                        final short id = dataInputStream.readByte();
                        final short value = dataInputStream.readByte();
                        final short n13 = (short)(n4 + 24);
                        final short n14 = (short)(n5 + 24);
                        if (id >= Track.secondaryBase) {
                            if (Track.secondaryPolygons[id - Track.secondaryBase] == null) {
                                Track.secondaryPolygons[id - Track.secondaryBase] = new short[Track.slotCount];
                            }
                        }
                        else if (Track.primaryPolygons[id] == null) {
                            ++Track.polygonCount;
                            Track.primaryPolygons[id] = new short[Track.slotCount];
                        }
                        // Codes 21, 23, 26 and 27 set the start slots; codes 22, 24, 25 and 28 set
                        // the end slots; code 29 only creates the array. Segment 0 also gives the
                        // start-line corners, using the cell's top-left rather than its centre.
                        if (b == 21 || b == 23 || b == 27 || b == 26) {
                            if (id >= Track.secondaryBase) {
                                Track.secondaryPolygons[id - Track.secondaryBase][Track.slotStartX] = n13;
                                Track.secondaryPolygons[id - Track.secondaryBase][Track.slotStartY] = n14;
                                Track.secondaryPolygons[id - Track.secondaryBase][Track.slotStartValue] = value;
                            }
                            else {
                                Track.primaryPolygons[id][Track.slotStartX] = n13;
                                Track.primaryPolygons[id][Track.slotStartY] = n14;
                                Track.primaryPolygons[id][Track.slotStartValue] = value;
                            }
                            if (id == 0) {
                                Track.startX = n4;
                                Track.startY = n5;
                            }
                        }
                        if (b == 22 || b == 24 || b == 25 || b == 28) {
                            if (id >= Track.secondaryBase) {
                                Track.secondaryPolygons[id - Track.secondaryBase][Track.slotEndX] = n13;
                                Track.secondaryPolygons[id - Track.secondaryBase][Track.slotEndY] = n14;
                                Track.secondaryPolygons[id - Track.secondaryBase][Track.slotEndValue] = value;
                            }
                            else {
                                Track.primaryPolygons[id][Track.slotEndX] = n13;
                                Track.primaryPolygons[id][Track.slotEndY] = n14;
                                Track.primaryPolygons[id][Track.slotEndValue] = value;
                            }
                            if (id == 0) {
                                Track.finishX = n4;
                                Track.finishY = n5;
                            }
                        }
                    }
                }
            }
            // Secondary outlines exist only for ids secondaryBase + k with k below polygonCount.
            Track.primaryOutlines = new int[Track.polygonCount][];
            Track.secondaryOutlines = new int[Track.polygonCount][];
            for (byte b10 = 0; b10 < Track.polygonCount; ++b10) {
                Track.primaryOutlines[b10] = buildOutline(Track.primaryPolygons[b10], getSlopeAngle(Track.primaryPolygons[b10]));
                if (Track.secondaryPolygons[b10] != null) {
                    Track.secondaryOutlines[b10] = buildOutline(Track.secondaryPolygons[b10], getSlopeAngle(Track.secondaryPolygons[b10]));
                }
            }
            Track.objectCount = (byte)Track.objects.size();
            loadDataEntry.close();
            b2 = true;
            if (!Track.singleCar) {
                // The six cars' seat fields are copied first, because a move below can overwrite a
                // car whose own values have not been read yet.
                final int[] array3 = new int[6];
                final int[] array4 = new int[6];
                final byte[] array5 = new byte[6];
                final byte[] array6 = new byte[6];
                final short[] array7 = new short[6];
                for (int i = 0; i < 6; ++i) {
                    array3[i] = Track.cars[i].startX;
                    array4[i] = ((Car)Track.cars[i]).startY;
                    array5[i] = Track.cars[i].rank;
                    array6[i] = Track.cars[i].nextDir;
                    array7[i] = Track.cars[i].offsetX;
                }
                // The team of standings row j (name slot -111 + team in rankTable[j][1]) takes the
                // start slot the file gave car j, so the standings set the grid. sortKey runs 18
                // for j=0 down to 3 for j=5. Exactly six cars must have been built, or a null car
                // throws and the load returns false.
                for (int j = 0; j < 6; ++j) {
                    b = (byte)(GameCanvas.rankTable[j][1] + 111);
                    Track.cars[b].startX = array3[j];
                    ((Car)Track.cars[b]).startY = array4[j];
                    Track.cars[b].offsetX = array7[j];
                    Track.cars[b].rank = array5[j];
                    Track.cars[b].nextDir = array6[j];
                    Track.cars[b].sortKey = (short)((6 - j) * 3);
                }
            }
            // Reset after the grid is rearranged, so each car starts from its new seat.
            for (byte b11 = 0; b11 < Track.carCount; ++b11) {
                Ball.resetBall(Track.cars[b11]);
            }
            Ball.playerOffset = GameCanvas.player.offsetX;
            GameCanvas.loadStep = 100;
            gameCanvas.repaint();
            gameCanvas.serviceRepaints();
            // After the reset, the car whose team equals playerRow becomes player and focus,
            // overriding the choice made while reading.
            for (byte b12 = 0; b12 < Track.carCount; ++b12) {
                if (Track.cars[b12].team == GameCanvas.playerRow) {
                    GameCanvas.player = Track.cars[b12];
                    GameCanvas.focusIndex = b12;
                    break;
                }
            }
            // Later loops see only car 0, which becomes the player with playerRow as its team,
            // even though the array still holds every car read.
            if (Track.singleCar) {
                Track.maxCars = 1;
                Track.carCount = 1;
                GameCanvas.player = Track.cars[0];
                Track.cars[0].team = GameCanvas.playerRow;
                GameCanvas.focusIndex = 0;
            }
            if (GameCanvas.raceRunning) {
                GameCanvas.rollRain();
            }
        }
        catch (Exception ex) {}
        // Runs even after a failed load, on the cars read so far.
        Track.lastCarIndex = (byte)(Track.carCount - 1);
        for (byte b13 = 0; b13 < Track.carCount; ++b13) {
            Ball.finishBall(Track.cars[b13]);
        }
        // trackIndex must be within group 11 of Car.frameRects. A zero width or height throws
        // here, outside the try. Example: a map 960 px wide over a rect 80 wide gives scaleX 12.
        Track.viewWidth = Car.frameRects[11][Track.trackIndex][2];
        Track.viewHeight = Car.frameRects[11][Track.trackIndex][3];
        Track.scaleX = Track.mapPixelWidth / Track.viewWidth;
        Track.scaleY = Track.mapPixelHeight / Track.viewHeight;
        return b2;
    }
    
    /**
     * First checks each car for end-of-race conditions, then draws every cell under the camera.
     * Along the way it records the pit bounds and wall flags, and finally draws the rail 12 px
     * below the pit.
     */
    public static final void drawTrack(final Graphics clip) {
        for (byte b = 0; b < Track.carCount; ++b) {
            final Ball ball = Track.cars[b];
            if (ball == GameCanvas.player && ball.active && !Track.raceFinished) {
                // Every frame that reaches this point stops the player's car. The race ends here
                // only while fuel is positive and GameCanvas is not already finishing, and fuel is
                // then restored to the start amount.
                if (GameCanvas.raceRunning) {
                    GameCanvas.score = ball.fuel;
                    if (ball.fuel > 0 && !GameCanvas.finishing) {
                        ball.fuel = ball.startFuel;
                        GameCanvas.state = GameCanvas.stateTarget;
                        GameCanvas.startTime = GameCanvas.nowMs;
                        Track.raceFinished = true;
                        GameCanvas.currentMenu = GameCanvas.confirmMenu;
                        GameCanvas.screenId = 11;
                    }
                    if (GameCanvas.rainMode) {
                        GameCanvas.cursor = 0;
                    }
                    else {
                        GameCanvas.cursor = 1;
                    }
                    GameCanvas.player.moving = false;
                }
            }
            else if (ball.active && ball != GameCanvas.player && ball.rank == Track.polygonCount - 1) {
                if (Track.laps > 4) {
                    ball.timer = 4L * GameCanvas.baseDelay * (Track.laps / 2) / 3L;
                }
                else {
                    ball.timer = 4L * GameCanvas.baseDelay / 3L;
                }
                Ball.initBall(ball, (byte)2);
                ball.fuel = ball.startFuel;
                ball.moving = false;
            }
        }
        Track.startLineDrawn = false;
        // Sentinels let the first pit cell replace them. If no pit cell is seen, min stays above
        // max and drawPitFloor's loops never run.
        Track.minX = 999999999;
        Track.minY = 999999999;
        Track.maxX = -999999999;
        Track.maxY = -999999999;
        Track.prevMinX = 999999999;
        Track.prevMaxX = -999999999;
        Track.prevBottomY = -999999999;
        Track.drawTopBorder = false;
        Track.drawBottomBorder = false;
        Track.hasLeftWall = false;
        Track.hasRightWall = false;
        Track.hasBottomRail = false;
        // The scan starts at the cell holding the camera's top-left corner. It does not check the
        // map edges, so the camera must keep every scanned cell inside tileMap and inside one row.
        final short pixelToTileIndex = pixelToTileIndex(GameCanvas.cameraX, GameCanvas.cameraY);
        final short tileIndexToX = tileIndexToX(pixelToTileIndex);
        short tileIndexToY = tileIndexToY(pixelToTileIndex);
        int n6 = tileIndexToX / 48;
        int n7 = tileIndexToY / 48;
        while (tileIndexToY < GameCanvas.cameraBottom) {
            short n8 = tileIndexToX;
            short n9 = (short)(n6 + n7 * Track.mapWidth);
            while (n8 < GameCanvas.cameraRight) {
                byte b2;
                if ((b2 = Track.tileMap[n9]) < 0) {
                    n8 += 48;
                    ++n9;
                }
                else {
                    // Image 1 is the default, with the code used as the cell number. Codes 16-24,
                    // 34-37 and 62-67 use image 0 at code - 16; 38-45, 46-53 and 54-61 use cells
                    // 0-7 of images 6, 7 and 8.
                    int n10 = 1;
                    int n11 = b2;
                    if ((b2 >= 16 && b2 <= 24) || (b2 >= 34 && b2 <= 37) || (b2 >= 62 && b2 <= 67)) {
                        n10 = 0;
                        n11 -= 16;
                    }
                    else if (b2 >= 38 && b2 <= 45) {
                        n10 = 6;
                        n11 -= 38;
                    }
                    else if (b2 >= 46 && b2 <= 53) {
                        n10 = 7;
                        n11 -= 46;
                    }
                    else if (b2 >= 54 && b2 <= 61) {
                        n10 = 8;
                        n11 -= 54;
                    }
                    // Cell number splits into row n11 >> 2 and column n11 & 3, four cells per
                    // 192-px row. Example: code 45 gives image 6 cell 7, so row 1, column 3.
                    byte b3 = (byte)(n11 >> 2);
                    byte b4 = (byte)(n11 - (b3 << 2));
                    // Rows at or past rowCount fold to row 0 and shift the column by two, for
                    // every source image. Example: with rowCount 3, cell 13 (row 3, column 1)
                    // becomes row 0, column 3.
                    if (b3 >= Track.rowCount) {
                        b3 = 0;
                        if (b4 >= 2) {
                            b4 -= 2;
                        }
                        else {
                            b4 += 2;
                        }
                    }
                    final short n12;
                    // n12 and n14 are the cell's true screen position; n13 and n15 are the clipped
                    // copies, also used by the start-line test.
                    short n13 = (short)(n12 = (short)(n8 - GameCanvas.cameraX));
                    final short n14;
                    short n15 = (short)(n14 = (short)(tileIndexToY - GameCanvas.cameraY));
                    short clip2 = 48;
                    short clip3 = 48;
                    // These tiles are straight cell copies; image 1 serves codes 0-15 so, and
                    // the pit codes 25-33 reach the switch below. Tiles cut by the view's top or
                    // left edge get their clip trimmed. For example, x = -20 gives clip x 0, width 28.
                    if ((n10 == 1 && b2 < 16) || (n10 == 0 && n11 < 4) || n10 == 6 || n10 == 7 || n10 == 8) {
                        if (n12 < 0) {
                            n13 = 0;
                            clip2 = (short)(48 + n12);
                        }
                        if (n14 < 0) {
                            n15 = 0;
                            clip3 = (short)(48 + n14);
                        }
                        clip.setClip(n13, n15, clip2, clip3);
                        // Offsetting the whole image by the cell's column and row puts that one
                        // cell under the clip. Example: column 2, row 1 draws the image at (x -
                        // 96, y - 48).
                        clip.drawImage(ResourceManager.gameImages[n10], (short)(n12 - b4 * 48), (short)(n14 - b3 * 48), 20);
                        clip.setClip(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
                    }
                    else if (b2 != 24) {
                        switch (b2) {
                            // Codes 20 to 23 draw sheet cell (0, 0) with four 12-px stripes along
                            // one edge: left, right, top or bottom.
                            case 20: {
                                clip.setClip(n12, n14, 48, 48);
                                clip.drawImage(ResourceManager.gameImages[1], n12, n14, 20);
                                clip.setColor(Track.lightColor);
                                clip.fillRect(n12, n14, 5, 12);
                                clip.fillRect(n12, n14 + 24, 5, 12);
                                clip.setColor(Track.darkColor);
                                clip.fillRect(n12, n14 + 12, 5, 12);
                                clip.fillRect(n12, n14 + 36, 5, 12);
                                break;
                            }
                            case 21: {
                                clip.setClip(n12, n14, 48, 48);
                                clip.drawImage(ResourceManager.gameImages[1], n12, n14, 20);
                                clip.setColor(Track.darkColor);
                                clip.fillRect(n12 + 48 - 6 + 1, n14, 6, 12);
                                clip.fillRect(n12 + 48 - 6 + 1, n14 + 24, 6, 12);
                                clip.setColor(Track.lightColor);
                                clip.fillRect(n12 + 48 - 6 + 1, n14 + 12, 6, 12);
                                clip.fillRect(n12 + 48 - 6 + 1, n14 + 36, 6, 12);
                                break;
                            }
                            case 22: {
                                clip.setClip(n12, n14, 48, 48);
                                clip.drawImage(ResourceManager.gameImages[1], n12, n14, 20);
                                clip.setColor(Track.darkColor);
                                clip.fillRect(n12, n14, 12, 5);
                                clip.fillRect(n12 + 24, n14, 12, 5);
                                clip.setColor(Track.lightColor);
                                clip.fillRect(n12 + 12, n14, 12, 5);
                                clip.fillRect(n12 + 36, n14, 12, 5);
                                break;
                            }
                            case 23: {
                                clip.setClip(n12, n14, 48, 48);
                                clip.drawImage(ResourceManager.gameImages[1], n12, n14, 20);
                                clip.setColor(Track.lightColor);
                                clip.fillRect(n12, n14 + 48 - 6 + 1, 12, 6);
                                clip.fillRect(n12 + 24, n14 + 48 - 6 + 1, 12, 6);
                                clip.setColor(Track.darkColor);
                                clip.fillRect(n12 + 12, n14 + 48 - 6 + 1, 12, 6);
                                clip.fillRect(n12 + 36, n14 + 48 - 6 + 1, 12, 6);
                                break;
                            }
                            // Pit cells are not drawn here; drawPitFloor paints them. Example: a
                            // 2x2 pit whose top-left cell is at (96, 48) ends the scan with min
                            // (96, 48) and max (144, 96).
                            case 25:
                            case 26:
                            case 27:
                            case 28:
                            case 29:
                            case 30:
                            case 31:
                            case 32:
                            case 33: {
                                if (Track.minX > n12 || Track.minY > n14) {
                                    Track.minX = n12;
                                    Track.minY = n14;
                                }
                                if (Track.maxX >= n12 && Track.maxY >= n14) {
                                    break;
                                }
                                Track.maxX = n12;
                                Track.maxY = n14;
                                break;
                            }
                            // Codes 34 to 37 join halves of sheet cells (1, 0) and (0, 0) with a
                            // striped line down the middle. The mirrored codes swap both the
                            // halves and the stripe colours.
                            case 34: {
                                clip.setClip(n12, n14, 24, 48);
                                clip.drawImage(ResourceManager.gameImages[1], n12 - 48, n14, 20);
                                clip.setClip(n12 + 24, n14, 24, 48);
                                clip.drawImage(ResourceManager.gameImages[1], n12, n14, 20);
                                clip.setClip(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
                                clip.setColor(Track.lightColor);
                                clip.fillRect(n12 + 24 - 3, n14, 5, 12);
                                clip.fillRect(n12 + 24 - 3, n14 + 24, 5, 12);
                                clip.setColor(Track.darkColor);
                                clip.fillRect(n12 + 24 - 3, n14 + 12, 5, 12);
                                clip.fillRect(n12 + 24 - 3, n14 + 36, 5, 12);
                                break;
                            }
                            case 35: {
                                clip.setClip(n12, n14, 24, 48);
                                clip.drawImage(ResourceManager.gameImages[1], n12, n14, 20);
                                clip.setClip(n12 + 24, n14, 24, 48);
                                clip.drawImage(ResourceManager.gameImages[1], n12 - 48, n14, 20);
                                clip.setClip(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
                                clip.setColor(Track.darkColor);
                                clip.fillRect(n12 + 24 - 3 + 1, n14, 5, 12);
                                clip.fillRect(n12 + 24 - 3 + 1, n14 + 24, 5, 12);
                                clip.setColor(Track.lightColor);
                                clip.fillRect(n12 + 24 - 3 + 1, n14 + 12, 5, 12);
                                clip.fillRect(n12 + 24 - 3 + 1, n14 + 36, 5, 12);
                                break;
                            }
                            case 36: {
                                clip.setClip(n12, n14 + 24, 48, 24);
                                clip.drawImage(ResourceManager.gameImages[1], n12, n14, 20);
                                clip.setClip(n12, n14, 48, 24);
                                clip.drawImage(ResourceManager.gameImages[1], n12 - 48, n14, 20);
                                clip.setClip(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
                                clip.setColor(Track.darkColor);
                                clip.fillRect(n12, n14 + 24 - 3, 12, 5);
                                clip.fillRect(n12 + 24, n14 + 24 - 3, 12, 5);
                                clip.setColor(Track.lightColor);
                                clip.fillRect(n12 + 12, n14 + 24 - 3, 12, 5);
                                clip.fillRect(n12 + 36, n14 + 24 - 3, 12, 5);
                                break;
                            }
                            case 37: {
                                clip.setClip(n12, n14, 48, 24);
                                clip.drawImage(ResourceManager.gameImages[1], n12, n14, 20);
                                clip.setClip(n12, n14 + 24, 48, 24);
                                clip.drawImage(ResourceManager.gameImages[1], n12 - 48, n14, 20);
                                clip.setClip(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
                                clip.setColor(Track.lightColor);
                                clip.fillRect(n12, n14 + 24 - 3 + 1, 12, 5);
                                clip.fillRect(n12 + 24, n14 + 24 - 3 + 1, 12, 5);
                                clip.setColor(Track.darkColor);
                                clip.fillRect(n12 + 12, n14 + 24 - 3 + 1, 12, 5);
                                clip.fillRect(n12 + 36, n14 + 24 - 3 + 1, 12, 5);
                                break;
                            }
                            // Codes 62 to 69 use a single solid light line instead of stripes: 62
                            // to 65 on one edge of cell (0, 0), and 66 to 69 along the middle of a
                            // split cell.
                            case 62: {
                                clip.setClip(n12, n14, 48, 48);
                                clip.drawImage(ResourceManager.gameImages[1], n12, n14, 20);
                                clip.setColor(Track.lightColor);
                                clip.fillRect(n12, n14, 5, 48);
                                break;
                            }
                            case 63: {
                                clip.setClip(n12, n14, 48, 48);
                                clip.drawImage(ResourceManager.gameImages[1], n12, n14, 20);
                                clip.setColor(Track.lightColor);
                                clip.fillRect(n12 + 48 - 6 + 1, n14, 6, 48);
                                break;
                            }
                            case 64: {
                                clip.setClip(n12, n14, 48, 48);
                                clip.drawImage(ResourceManager.gameImages[1], n12, n14, 20);
                                clip.setColor(Track.lightColor);
                                clip.fillRect(n12, n14, 48, 5);
                                break;
                            }
                            case 65: {
                                clip.setClip(n12, n14, 48, 48);
                                clip.drawImage(ResourceManager.gameImages[1], n12, n14, 20);
                                clip.setColor(Track.lightColor);
                                clip.fillRect(n12, n14 + 48 - 6 + 1, 48, 6);
                                break;
                            }
                            case 66: {
                                clip.setClip(n12, n14, 24, 48);
                                clip.drawImage(ResourceManager.gameImages[1], n12 - 48, n14, 20);
                                clip.setClip(n12 + 24, n14, 24, 48);
                                clip.drawImage(ResourceManager.gameImages[1], n12, n14, 20);
                                clip.setClip(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
                                clip.setColor(Track.lightColor);
                                clip.fillRect(n12 + 24 - 3, n14, 5, 48);
                                break;
                            }
                            case 67: {
                                clip.setClip(n12, n14, 24, 48);
                                clip.drawImage(ResourceManager.gameImages[1], n12, n14, 20);
                                clip.setClip(n12 + 24, n14, 24, 48);
                                clip.drawImage(ResourceManager.gameImages[1], n12 - 48, n14, 20);
                                clip.setClip(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
                                clip.setColor(Track.lightColor);
                                clip.fillRect(n12 + 24 - 3 + 1, n14, 5, 48);
                                break;
                            }
                            case 68: {
                                clip.setClip(n12, n14 + 24, 48, 24);
                                clip.drawImage(ResourceManager.gameImages[1], n12, n14, 20);
                                clip.setClip(n12, n14, 48, 24);
                                clip.drawImage(ResourceManager.gameImages[1], n12 - 48, n14, 20);
                                clip.setClip(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
                                clip.setColor(Track.lightColor);
                                clip.fillRect(n12, n14 + 24 - 3, 48, 5);
                                break;
                            }
                            case 69: {
                                clip.setClip(n12, n14, 48, 24);
                                clip.drawImage(ResourceManager.gameImages[1], n12, n14, 20);
                                clip.setClip(n12, n14 + 24, 48, 24);
                                clip.drawImage(ResourceManager.gameImages[1], n12 - 48, n14, 20);
                                clip.setClip(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
                                clip.setColor(Track.lightColor);
                                clip.fillRect(n12, n14 + 24 - 3 + 1, 48, 5);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        if (b2 == 28 || b2 == 30) {
                            Track.hasLeftWall = true;
                        }
                        if (b2 == 31 || b2 == 33) {
                            Track.hasRightWall = true;
                        }
                    }
                    // The start line is drawn from the first cell whose clipped corner lies in the
                    // box from start to finish, which assumes finish is right of or below start.
                    // Example of a horizontal line from 96 to 192: squares start at x 102, 114,
                    // ... 222, eleven steps of five 6-px squares each.
                    if (!Track.startLineDrawn) {
                        clip.setClip(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
                        final int n20 = Track.startX - GameCanvas.cameraX;
                        final int n21 = Track.startY - GameCanvas.cameraY;
                        final int n22 = Track.finishX - GameCanvas.cameraX;
                        final int n23 = Track.finishY - GameCanvas.cameraY;
                        if (n13 >= n20 && n13 <= n22 && n15 >= n21 && n15 <= n23) {
                            Track.startLineDrawn = true;
                            if (n21 == n23) {
                                clip.setColor(Track.checkColor);
                                for (int n24 = n20 + 6; n24 < n22 + 48 - 12; n24 += 12) {
                                    clip.fillRect(n24 + 12, n21 - 6, 6, 6);
                                    clip.fillRect(n24, n21 - 6, 6, 6);
                                    clip.fillRect(n24 + 12, n21 - 18, 6, 6);
                                    clip.fillRect(n24, n21 - 18, 6, 6);
                                    clip.fillRect(n24 + 6, n21 - 12, 6, 6);
                                }
                            }
                            else if (n20 == n22) {
                                clip.setColor(0);
                                for (int n25 = n21 + 6; n25 < n23 + 48 - 12; n25 += 12) {
                                    clip.fillRect(n20 - 6, n25, 6, 6);
                                    clip.fillRect(n20, n25 + 6, 6, 6);
                                    clip.fillRect(n20 + 6, n25, 6, 6);
                                }
                            }
                        }
                    }
                    n8 += 48;
                    ++n9;
                }
            }
            tileIndexToY += 48;
            ++n7;
        }
        // Here the rail sits 12 px below the stored bottom; drawPitFloor passes 0.
        drawRail(clip, (byte)12);
        clip.setClip(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
    }
    
    /**
     * Tiles image 2 over the pit bounds recorded by the last drawTrack call, one cell narrower on
     * each side that has a wall, then adds any border strips and the rail.
     */
    public static final void drawPitFloor(final Graphics graphics) {
        int minX = Track.minX;
        int maxX = Track.maxX;
        final int minY = Track.minY;
        if (Track.hasLeftWall) {
            minX += 48;
        }
        if (Track.hasRightWall) {
            maxX -= 48;
        }
        for (int i = minY; i <= Track.maxY; i += 48) {
            for (int j = minX; j <= maxX; j += 48) {
                graphics.setClip(j, i, 48, 48);
                graphics.drawImage(ResourceManager.gameImages[2], j, i, 20);
            }
        }
        graphics.setClip(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
        // The border spans the unnarrowed bounds. It has a dark 6-px strip along the pit's top and
        // lineColor lines at minY - 10 and minY - 6, with side posts from minY - 10 down to minY +
        // 2.
        if (Track.drawTopBorder) {
            int n = Track.minX;
            int n2 = Track.maxX;
            final int minY2 = Track.minY;
            while (n <= n2) {
                graphics.setColor(Track.darkColor);
                graphics.fillRect(n, minY2, 48, 6);
                final int n3 = n + 48 - 1;
                final int n4 = minY2 - 12 + 3;
                graphics.setColor(Track.lineColor);
                graphics.drawLine(n, n4 - 1, n3, n4 - 1);
                graphics.drawLine(n, n4 + 3, n3, n4 + 3);
                graphics.drawLine(n, n4 - 1, n, minY2 + 2);
                graphics.drawLine(n3, n4 - 1, n3, minY2 + 2);
                n += 48;
            }
        }
        if (Track.drawBottomBorder) {
            // Dark strip in the last 6 rows of the pit's bottom row of cells.
            for (int k = Track.minX, maxY = Track.maxY; k <= Track.maxX; k += 48) {
                graphics.setColor(Track.darkColor);
                graphics.fillRect(k, maxY + 48 - 6, 48, 6);
            }
        }
        drawRail(graphics, (byte)0);
    }
    
    /**
     * Draws 48x12 strips of image 3 across the span, b px below its stored bottom. Unless
     * hasBottomRail holds, the span is first copied from the current pit bounds, with the bottom
     * one cell below maxY.
     */
    public static final void drawRail(final Graphics graphics, final byte b) {
        if (Track.drawBottomBorder || Track.hasBottomRail) {
            if (!Track.hasBottomRail) {
                Track.prevMinX = Track.minX;
                Track.prevMaxX = Track.maxX;
                Track.prevBottomY = Track.maxY + 48;
            }
            int i = Track.prevMinX;
            int n = Track.prevMaxX;
            if (Track.hasLeftWall) {
                i += 48;
            }
            if (Track.hasRightWall) {
                n -= 48;
            }
            final int prevBottomY = Track.prevBottomY;
            while (i <= n) {
                graphics.setClip(i, prevBottomY + b, 48, 12);
                graphics.drawImage(ResourceManager.gameImages[3], i, prevBottomY + b, 20);
                i += 48;
            }
        }
    }
}
