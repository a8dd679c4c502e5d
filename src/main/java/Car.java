/**
 * Holds one racer's position, size, fuel and tile state, plus static frame and tile tables that
 * every car shares. frameRects must be filled before any car is built, because the constructor and
 * containsPoint both read it. updateState turns the tile under the car into a two-phase flag, and
 * containsPoint hit-tests a point against the car's current frame.
 */
public class Car {
	public static short[][][] frameRects = null;
	public static byte[][] tileData = null;
	public static byte[] rawData = null;
	public static byte[] scratch = null;
	public int[] tempBuffer;
	public byte kind;
	public byte frameGroup;
	public byte width;
	public byte height;
	public short fuel;
	public short startFuel;
	public int posX;
	public int posY;
	public int fixedX;
	public int fixedY;
	public int startX;
	public int startY;
	public boolean active;
	public byte frame;
	public byte team;
	public byte tileType;
	public boolean hasEvent;
	public byte phase;
	boolean paused = false;
	public byte turnCount = 0;
	public byte nextDir;
	public byte rank;
	public byte lapCount;
	public short bonus;

	public Car(byte kind, byte frameGroup, byte team, int x, int y, short startFuel) {
		this.team = team;
		this.kind = kind;
		this.frameGroup = frameGroup;
		// Size comes from frame 0 of the frame group, padded by 2 horizontally and 1 vertically.
		this.width = (byte) (frameRects[this.frameGroup][0][2] + 2);
		this.height = (byte) (frameRects[this.frameGroup][0][3] + 1);
		this.posX = x;
		this.startX = x;
		this.posY = y;
		this.startY = y;
		// Fixed-point copies of the position with 15 fraction bits, so x = 10 gives 327680.
		this.fixedX = x << 15;
		this.fixedY = y << 15;
		this.active = true;
		this.tileType = -99;
		this.phase = 0;
		this.tempBuffer = new int[9];
		this.startFuel = startFuel;
		this.fuel = this.startFuel;
	}

	/**
	 * Does nothing while the car is off the map. In phase 0, moving from a road tile onto a
	 * special tile switches to phase 1 and raises hasEvent. In phase 1, stepping from a special
	 * tile onto a non-wall tile returns to phase 0. Otherwise hasEvent is raised on a barrier tile
	 * when the car is left of the tile x + 24, or on a hazard tile when it is right of that point.
	 * hasEvent is cleared on every in-bounds call, so it lasts for one update.
	 */
	public static final void updateState(Car car) {
		if (car.posX >= 0 && car.posX < Track.mapPixelWidth && car.posY >= 0 && car.posY < Track.mapPixelHeight) {
			byte prevType = car.tileType;
			short tileIndex = Track.pixelToTileIndex(car.posX, car.posY);
			car.tileType = Track.tileMap[tileIndex];
			car.hasEvent = false;
			if (car.phase == 0 && Track.isRoadTile(prevType) && Track.isSpecialTile(car.tileType)) {
				car.phase = 1;
				car.hasEvent = true;
				return;
			}
			if (car.phase == 1) {
				if (!Track.isWallTile(car.tileType) && Track.isSpecialTile(prevType)) {
					car.phase = 0;
					return;
				}
				if (Track.isBarrierTile(car.tileType) && Track.tileIndexToX(tileIndex) + 24 > car.posX) {
					car.hasEvent = true;
				}
				if (Track.isHazardTile(car.tileType) && Track.tileIndexToX(tileIndex) + 24 < car.posX) {
					car.hasEvent = true;
				}
			}
		}
	}

	/**
	 * Rounds to the nearest multiple of 15 and wraps at 24: s = 352 gives 359 / 15 = 23, and s =
	 * 360 gives 24 % 24 = 0.
	 */
	public static final byte toSegment(short s) {
		return (byte) (((s + 7) / 15) % 24);
	}

	/**
	 * The box is the current frame's width and height placed at posX, posY and grown by dx and dy
	 * on every side; points on its edges count as inside.
	 */
	public static final boolean containsPoint(Car car, int x, int y, byte dx, byte dy) {
		int left = car.posX - dx;
		int top = car.posY - dy;
		int right = car.posX + frameRects[car.frameGroup][car.frame][2] + dx;
		int bottom = car.posY + frameRects[car.frameGroup][car.frame][3] + dy;
		if (x < left || x > right || y > bottom || y < top) {
			return false;
		}
		return true;
	}
}
