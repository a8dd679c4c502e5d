/**
 * One racing car: the grid, driving, gates and laps, contact, damage and the pit stop.
 */
public class Ball extends Car {
	public static Car template;
	/**
	 * Squared contact distance and its fractions, set by Track.loadTrackData.
	 */
	public static int stepSize;
	public static int halfStep;
	public static int quarterStep;
	public static int eighthStep;
	public static short delayBase;
	public static byte delayFactor;
	public static short playerOffset;
	public static boolean optionsLocked;
	/**
	 * Cosine and sine of the 24 headings (frame f points f * 15 degrees clockwise from east),
	 * scaled by 1024.
	 */
	private static final int[] cosTable = new int[24];
	private static final int[] sinTable = new int[24];
	/**
	 * Top speed on the pit tiles in phase 1, and the impact speed that costs one unit of fuel.
	 */
	private static final short pitSpeed = -120;
	private static final short fuelLoss = 16;
	/**
	 * Squared pixel distance to GameCanvas.player, refreshed by finishBall. It keeps its last
	 * value while there is no player.
	 */
	public int distanceSq;
	public byte tier;
	public byte[] spriteIdx = new byte[2];
	public byte powerIndex;
	/**
	 * Current speed; negative is forward. baseSpeed is the top speed that loadTrack gives.
	 */
	public short speed;
	public short altitude;
	public int shift;
	public short baseSpeed;
	public byte type;
	public byte index;
	public short offsetX;
	public short sortKey;
	/**
	 * Milliseconds a parked car still waits before it drives on.
	 */
	public long timer;
	/**
	 * False until updateRace releases the cars or the timer runs out. driveBall does nothing else
	 * while it is false, and damage clears it at fuel 0.
	 */
	public boolean moving;
	public short startY;

	static {
		for (int i = 0; i < 24; i++) {
			double angle = Math.toRadians(i * 15);
			// The casts truncate toward zero: heading 6 (90 degrees) gets cos 0 and sin 1024, and
			// heading 2 gets cos 886.
			cosTable[i] = (int) (Math.cos(angle) * 1024);
			sinTable[i] = (int) (Math.sin(angle) * 1024);
		}
	}

	/**
	 * offsetX shifts this car's aim sideways along every gate; see targetPoint.
	 */
	public Ball(GameCanvas canvas, byte kind, byte frameGroup, byte team, int x, int y, short startFuel, short offsetX) {
		super(kind, frameGroup, team, x, y, startFuel);
		this.offsetX = offsetX;
	}

	/**
	 * Mode 1 puts the car on the grid, unfinished. Mode 2 parks a finished car where it stands
	 * and counts its gates from the start line again.
	 */
	public static final void initBall(Ball ball, byte mode) {
		ball.speed = 0;
		ball.rank = 0;
		// Any other mode clears only speed and rank, so the lap count, flag and timer stay.
		if (mode == 1) {
			ball.active = false;
			ball.lapCount = 0;
			ball.moving = false;
			ball.timer = 0L;
		}
	}

	/**
	 * Back to the start position, repaired, facing the next gate.
	 */
	public static final void resetBall(Ball ball) {
		ball.posX = ball.startX;
		ball.posY = ((Car) ball).startY;
		// Positions are kept with 15 fractional bits: posX 100 gives fixedX 3276800.
		ball.fixedX = ball.posX << 15;
		ball.fixedY = ball.posY << 15;
		ball.fuel = ball.startFuel;
		ball.phase = 0;
		ball.tileType = -99;
		ball.paused = false;
		// Must come after the position is set, since the heading is aimed from posX and posY.
		ball.frame = targetHeading(ball);
	}

	/**
	 * Ends a step: the position from the fixed-point one and the squared distance to the player.
	 */
	public static final void finishBall(Ball ball) {
		// The shift drops the fraction; driveBall's clamp keeps the values non-negative.
		ball.posX = ball.fixedX >> 15;
		ball.posY = ball.fixedY >> 15;
		if (GameCanvas.player != null) {
			int dx = ball.posX - GameCanvas.player.posX;
			int dy = ball.posY - GameCanvas.player.posY;
			ball.distanceSq = dx * dx + dy * dy;
		}
	}

	/**
	 * The next gate's centre, moved along the gate by the car's offsetX.
	 */
	private static final int[] targetPoint(Ball ball) {
		// The next gate wraps: with 20 gates, rank 19 aims at gate 0.
		short[] gate = Track.primaryPolygons[(ball.rank + 1) % Track.polygonCount];
		int x = (gate[Track.slotStartX] + gate[Track.slotEndX]) / 2;
		int y = (gate[Track.slotStartY] + gate[Track.slotEndY]) / 2;
		short angle = Track.getSlopeAngle(gate);
		// A 0-degree gate shifts x only and a 90-degree gate y only. Diagonal gates shift both by
		// three quarters, with y reversed unless the gate is at 45: offsetX 14 moves x by 10 and y
		// by 10 or -10.
		if (angle != 90) {
			x += angle == 0 ? ball.offsetX : ball.offsetX * 3 / 4;
		}
		if (angle != 0) {
			y += angle == 90 ? ball.offsetX : (angle == 45 ? ball.offsetX : -ball.offsetX) * 3 / 4;
		}
		return new int[] { x, y };
	}

	/**
	 * How far the car has come: laps and gates passed, then nearness to the next gate.
	 */
	public static final long progress(Ball ball) {
		int[] target = targetPoint(ball);
		long dx = target[0] - ball.posX;
		long dy = target[1] - ball.posY;
		// Each gate passed is worth 100,000,000, so the squared distance only orders cars between
		// the same gates, as long as they are less than 10,000 pixels away. Lap 1, rank 3 on 20
		// gates gives 23 * 100,000,000 minus the squared distance.
		return (ball.lapCount * Track.polygonCount + ball.rank) * 100000000L - dx * dx - dy * dy;
	}

	/**
	 * The heading whose direction lies closest to the next gate's target point.
	 */
	public static final byte targetHeading(Ball ball) {
		if (Track.polygonCount == 0) {
			return ball.frame;
		}
		int[] target = targetPoint(ball);
		int dx = target[0] - ball.posX;
		int dy = target[1] - ball.posY;
		byte best = 0;
		long bestDot = Long.MIN_VALUE;
		// Picks the heading with the largest dot product with the offset to the target. The strict
		// > keeps the first heading on ties, so a car exactly on the target gets heading 0.
		for (byte i = 0; i < 24; i++) {
			long dot = (long) dx * cosTable[i] + (long) dy * sinTable[i];
			if (dot > bestDot) {
				bestDot = dot;
				best = i;
			}
		}
		return best;
	}

	/**
	 * One frame of driving. The player follows the keys (bits of GameCanvas.keys by game
	 * action); other cars steer to the next gate.
	 */
	public static final void driveBall(Ball ball, int keys) {
		if (ball.fuel <= 0) {
			return;
		}
		// A parked car counts its timer down by frameMs: 100 becomes 60, 20, then -20, when it
		// moves. A timer of 0 waits for updateRace to release it.
		if (!ball.moving) {
			if (ball.timer > 0L) {
				ball.timer -= GameCanvas.frameMs;
				ball.moving = ball.timer <= 0L;
			}
			return;
		}
		int turn = 0;
		boolean accelerate;
		boolean brake;
		if (ball == GameCanvas.player) {
			turn = (keys & GameCanvas.KEY_LEFT) != 0 ? -1 : (keys & GameCanvas.KEY_RIGHT) != 0 ? 1 : 0;
			accelerate = (keys & GameCanvas.KEY_UP) != 0;
			brake = (keys & GameCanvas.KEY_DOWN) != 0;
		} else {
			// Gives -12 to 11: target one heading clockwise gives 1, one anticlockwise gives -1,
			// and exactly behind gives -12, a left turn.
			int diff = (targetHeading(ball) - ball.frame + 36) % 24 - 12;
			turn = diff < 0 ? -1 : diff > 0 ? 1 : 0;
			// Brakes when more than 3 headings (45 degrees) off and, with forward speeds negative,
			// faster than half its top speed.
			brake = (diff < -3 || diff > 3) && ball.speed < ball.baseSpeed / 2;
			accelerate = !brake;
		}
		// One heading step every other frame.
		if (turn != 0 && ++ball.turnCount >= 2) {
			ball.turnCount = 0;
			ball.frame = (byte) ((ball.frame + turn + 24) % 24);
		}
		// All speeds are negative forward, so halving top lowers the top speed off road, and
		// pitSpeed caps it on the pit tiles in phase 1.
		int top = ball.baseSpeed;
		if (ball.phase == 1 && Track.isWallTile(ball.tileType)) {
			top = pitSpeed;
		} else if (!Track.isRoadTile(ball.tileType) && !Track.isWallTile(ball.tileType)) {
			top /= 2;
		}
		// Reversing decays by 8 per frame. Going faster than top eases back by 24 per frame:
		// leaving the road at -200 with top -100 gives -176, -152 and so on down to -100.
		// Accelerating adds 12 per frame, reaching -200 from rest on the 17th frame.
		if (ball.speed > 0) {
			ball.speed = (short) Math.max(0, ball.speed - 8);
		} else if (ball.speed < top) {
			ball.speed = (short) Math.min(top, ball.speed + 24);
		} else if (brake) {
			ball.speed = (short) Math.min(0, ball.speed + 24);
		} else if (accelerate) {
			ball.speed = (short) Math.max(top, ball.speed - 12);
		} else {
			ball.speed = (short) Math.min(0, ball.speed + 4);
		}
		int oldX = ball.fixedX;
		int oldY = ball.fixedY;
		// Speed -200 heading east moves fixedX by 102400, about 3.1 pixels a frame.
		ball.fixedX -= ball.speed * cosTable[ball.frame] / 2;
		ball.fixedY -= ball.speed * sinTable[ball.frame] / 2;
		// The top-left corner is kept so that the whole car stays inside the map.
		ball.fixedX = Math.max(0, Math.min(ball.fixedX, (Track.mapPixelWidth - ball.width) << 15));
		ball.fixedY = Math.max(0, Math.min(ball.fixedY, (Track.mapPixelHeight - ball.height) << 15));
		finishBall(ball);
		// On contact the step is undone, but the speed and fuel changes from contact stay.
		if (contact(ball)) {
			ball.fixedX = oldX;
			ball.fixedY = oldY;
			finishBall(ball);
		}
	}

	/**
	 * Contact with another car or an object within stepSize: both slow down, the car bounces
	 * back and loses fuel, and a crash sounds. At fuel 0 it explodes.
	 */
	public static final boolean contact(Ball ball) {
		// The centre of this car and its half-size are the point and margin checked against the
		// other's box.
		int x = ball.posX + ball.width / 2;
		int y = ball.posY + ball.height / 2;
		byte dx = (byte) (ball.width / 2);
		byte dy = (byte) (ball.height / 2);
		// Checks the cars first, then the track objects, as one index range.
		int count = Track.carCount + Track.objects.size();
		for (int i = 0; i < count; i++) {
			Car other = i < Track.carCount ? Track.cars[i] : (Car) Track.objects.elementAt(i - Track.carCount);
			if (other == ball) {
				continue;
			}
			int ox = other.posX - ball.posX;
			int oy = other.posY - ball.posY;
			// A cheap squared-distance test on the top-left corners comes before
			// Car.containsPoint.
			if (ox * ox + oy * oy >= stepSize || !Car.containsPoint(other, x, y, dx, dy)) {
				continue;
			}
			int impact = Math.abs(ball.speed);
			if (other instanceof Ball) {
				Ball car = (Ball) other;
				// The other car loses half its speed and takes damage from this car's impact
				// speed, not its own.
				car.speed = (short) (car.speed / 2);
				damage(car, impact);
				if (ball != GameCanvas.player) {
					// An AI car that runs into another one tries the other side of the road.
					ball.offsetX = (short) -ball.offsetX;
				}
			}
			// Bounces back at a quarter of the speed: -200 becomes 50, which driveBall then decays
			// by 8 a frame. Only the first contact found is handled.
			ball.speed = (short) (-ball.speed / 4);
			ResourceManager.playSound(ball, (byte) (i % 2 == 0 ? 5 : 6));
			damage(ball, impact);
			return true;
		}
		return false;
	}

	/**
	 * Fuel lost in a contact grows with the speed of the impact.
	 */
	private static final void damage(Ball ball, int impact) {
		if (ball.fuel <= 0) {
			return;
		}
		// Fuel drops by impact / 16: an impact at 200 costs 12, and impacts below 16 cost nothing.
		ball.fuel = (short) Math.max(0, ball.fuel - impact / fuelLoss);
		if (ball.fuel == 0) {
			ball.speed = 0;
			ball.moving = false;
			ResourceManager.playSound(ball, (byte) 7);
			// The player's explosion sets finishing, which makes updateRace retire the race.
			if (ball == GameCanvas.player) {
				GameCanvas.finishing = true;
			}
		}
	}

	/**
	 * After Car.updateState: the pit stop, then the gates. A car passes gate rank + 1 inside its
	 * primary or secondary outline; gate 0 after the last one completes a lap, and the lap
	 * count reaching Track.laps takes the flag.
	 */
	public static final void passGates(Ball ball) {
		// A car stopped on the pit in phase 1 is refuelled once; paused stays set until it moves
		// off, which plays the go sound.
		if (ball.phase == 1 && ball.hasEvent && ball.speed == 0 && !ball.paused) {
			ball.paused = true;
			ball.fuel = ball.startFuel;
			ResourceManager.playSound(ball, (byte) 1);
		} else if (ball.paused && ball.speed != 0) {
			ball.paused = false;
			ResourceManager.playSound(ball, (byte) 2);
		}
		// Throws if the track has no gates, unlike targetHeading.
		byte next = (byte) ((ball.rank + 1) % Track.polygonCount);
		int x = ball.posX + ball.width / 2;
		int y = ball.posY + ball.height / 2;
		if (inside(Track.primaryOutlines[next], x, y)
				|| (Track.secondaryOutlines[next] != null && inside(Track.secondaryOutlines[next], x, y))) {
			ball.rank = next;
			// The lap only counts when the gate passed is gate 0, and active makes the flag happen
			// once: with 3 laps, passing gate 0 for the third time finishes the car.
			if (next == 0 && ++ball.lapCount >= Track.laps && !ball.active) {
				ball.active = true;
				GameCanvas.finished(ball);
			}
		}
	}

	/**
	 * Whether the point lies inside the convex outline of four corners that buildOutline gives.
	 */
	public static final boolean inside(int[] outline, int x, int y) {
		// Every edge's cross product must have the same sign, which works for either winding. For
		// the square (0,0) (10,0) (10,10) (0,10), point (5,5) gives 50 on every edge and is
		// inside, while (15,5) gives -50 on the second edge and is outside.
		int sign = 0;
		for (int i = 0; i < 4; i++) {
			int x1 = outline[2 * i];
			int y1 = outline[2 * i + 1];
			int x2 = outline[(2 * i + 2) % 8];
			int y2 = outline[(2 * i + 3) % 8];
			long cross = (long) (x2 - x1) * (y - y1) - (long) (y2 - y1) * (x - x1);
			// A zero cross product lies on an edge's line and is skipped, so points on the border
			// count as inside.
			if (cross != 0) {
				if (sign != 0 && (cross > 0) != (sign > 0)) {
					return false;
				}
				sign = cross > 0 ? 1 : -1;
			}
		}
		return true;
	}
}
