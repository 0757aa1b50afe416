/*
 * Each Entity is one level actor, and update() runs it once per tick. It dispatches on state to a
 * behaviour routine, then adds velocity to position and acceleration and gravity to velocity, in
 * fixed point with 8 fractional bits. The player (state 0) runs a mode machine in updateMovement
 * and changeMode, with contacts against other actors and collision against map tiles. Scripted
 * actors pick reactions from per-state tables through tryAction and applyCode, and move with
 * moveWithCollision, whose flags flushPendingInput reads on the next tick. Static fields share the
 * player, shadow, effect, swing and respawn data across actors. draw() paints a frame, then
 * advances it.
 */
import java.util.Random;

public final class Entity
{
	// positions and speeds are fixed point with 8 fractional bits
	int posX;
	int posY;
	/**
	 * isHazard counts an actor with depth 21..69 as a contact for the player and for
	 * moveWithCollision's actor tests, so changing depth also changes collisions.
	 */
	int depth;
	/**
	 * update() adds velX and velY to the position before adding accelX and gravity to them, so a
	 * new velocity moves the actor on the same tick.
	 */
	int velX;
	int velY;
	int accelX;
	int gravity;
	/**
	 * Taken from GameCanvas.levelSets[state] by init and loadState. It supplies the frames, boxes
	 * and speed entries for every action.
	 */
	Animation animation;

	/**
	 * state selects the behaviour routine in update(). action indexes the animation's actions and
	 * also acts as the sub-state that most routines switch on.
	 */
	int state, action;

	/**
	 * frame is the frame number shown and frameIndex the step within the action. frameTick counts
	 * the ticks spent on that step against frameLength, and frameDone latches once the action has
	 * run through.
	 */
	int frame;
	int frameLength;
	int frameIndex;
	int frameTick;
	boolean frameDone;
	/**
	 * Every real animation change resets it to 0, and update() raises it by one first thing, so it
	 * counts the ticks spent in the current action.
	 */
	int stateTime;

	/**
	 * mode drives the player's switch in updateMovement. prevMode is the mode before the last
	 * changeMode, and modeTime counts ticks since then; negative values pause updatePhysics. State
	 * 5 and scripted actors reuse mode and modeTime as counters.
	 */
	int mode, prevMode, modeTime;
	/**
	 * Slot number used with GameCanvas.getActor and GameCanvas.levelOffsets.
	 */
	int index;
	short tag;
	/**
	 * Ten values supplied by the level record or by onStart; reset() fills them with -1.
	 */
	short[] params;
	public boolean facingLeft, flipped, alwaysActive, active, prevFacing, dead;
	// busy holds a speaker or trap while its panel or script runs; pendingCommands counts the
	// script commands applied to this entity
	boolean busy;
	int pendingCommands;

	/**
	 * Pixel offsets from the position in left, top, right, bottom order, reloaded from frame data
	 * by applyFrameDims.
	 */
	short[] hitBox = new short[4];
	short[] drawBox = new short[4];

	/**
	 * Scratch fixed-point coordinates. In mode 2 they hold the ledge corner set by landOn. Mode 1
	 * and updateSurface use them to keep a value across a call that overwrites it.
	 */
	int tempX, tempY;

	/**
	 * Hit points for the player and fighters. Other actors reuse it for something else, such as a
	 * belt speed, a checkpoint kind, a bar width or the shadow's visibility.
	 */
	int lives = 2;
	/**
	 * draw() passes it to the sprite bank. The player's variant comes from character; clones step
	 * it through 0, 3 and 4.
	 */
	byte variant = 0;

	/**
	 * Set by onStart for a state-17 actor.
	 */
	static Entity speaker;
	/**
	 * Read by the player's fire handling in mode 0. When false, updatePhysics has the fire key
	 * lift the actor at hand instead of attacking.
	 */
	static boolean fireAttacks;
	/**
	 * Created with the first player in onStart and placed by updateShadow every tick; its lives
	 * field doubles as a visibility flag.
	 */
	static Entity shadow;
	/**
	 * The actor this one stands on, pushes, hangs from or carries. Several player modes
	 * dereference it without a null check, so they rely on it having been set before the mode was
	 * entered.
	 */
	Entity target;

	/**
	 * score counts small pickups up to 999; bannerTimer counts down the combo display in draw().
	 */
	static int score, bannerTimer;
	static final Random rng = new Random();

	/**
	 * 1 when the last updateMovement ended with the player falling faster than 30 px per tick.
	 */
	private static byte fastFall;

	/**
	 * Follow-up state of the current attack: 0 means none, while 1 and 2 pick the next attack
	 * animation when the current one ends.
	 */
	public static byte attackPhase;

	/**
	 * Copied into the player's variant when the player is created.
	 */
	public static byte character;
	/**
	 * Set once an attack touches something. This stops further hit scans and lets a later press
	 * count as a follow-up.
	 */
	private static boolean attackPending;
	/**
	 * Respawn point in fixed point: first the player's start, then the last checkpoint touched.
	 */
	public static int savedX, savedY;
	private static boolean savedFacing;

	/**
	 * Mode the player enters on the next fire press in mode 0 or 18; values 9 and 15 get their own
	 * handling. The end of every updateMovement clears it.
	 */
	public static byte pendingEvent;
	/**
	 * End of the aim line for mode 15, in world pixels; draw() draws it once and then zeroes it.
	 * In mode 18, aimX holds a sideways drift speed instead.
	 */
	public static int aimX, aimY;

	/**
	 * The swing anchor for mode 9, chosen by findFocusTarget or taken from the player's params[0].
	 */
	public static Entity focusTarget;

	/**
	 * Swing state for mode 9. arcPhase counts set-up ticks 1 to 3, is 4 while swinging and 5 after
	 * release. targetX/Y is the anchor, startX/Y the arc origin and spanX/Y the arc size, all in
	 * fixed point.
	 */
	public static boolean swinging;
	public static byte arcPhase;
	public static int targetX, targetY;
	public static int spanX, spanY;
	public static int startX, startY;
	public static int arcIndexX, arcIndexY;
	/**
	 * Swing easing curves in 32nds. ARC_X goes out and back over 16 steps and ARC_Y over 8, so the
	 * body dips twice per horizontal cycle.
	 */
	public static int[] ARC_X = { 0, 1, 4, 9, 16, 23, 28, 31, 32, 31, 28, 23, 16, 9, 4, 1 };
	public static int[] ARC_Y = { 0, 2, 8, 18, 32, 18, 8, 2 };

	/**
	 * The single hit-effect actor, or null. triggerNearbyEvents and takeDamage spawn a new one
	 * only while it is null.
	 */
	public static Entity effect = null;
	/**
	 * Number of live clones made by spawnClone, capped at three.
	 */
	public static byte cloneCount;

	/**
	 * Script tables bound by loadTables or setupAction. opTable holds (start, count) ranges,
	 * argTable (key, code) pairs, jumpTable rows of codes, and codeTable (code, animation, flags)
	 * triples.
	 */
	private byte[] opTable;
	private short[] argTable;
	private short[][] jumpTable;
	private short[] codeTable;

	/**
	 * flags is the flag word of the last applied triple. actionCode selects the case in
	 * updateFrameMove or updateIdle and also the lookup row. category marks contact roles that
	 * updatePhysics and others test; bit 2 is set by the script set-up routines.
	 */
	public int flags, actionCode, subKind, category;
	/**
	 * While true, canReach always succeeds. The subKind-1 ride in updateIdle also uses it to
	 * remember that the player is on board.
	 */
	public boolean hooked;

	/**
	 * The first state-0 actor started by onStart; most routines read it directly.
	 */
	public static Entity player;

	/**
	 * Index of a linked actor, such as a timed marker, a spawned child or a marker's owner; -1
	 * when there is none.
	 */
	public int linkedIndex;
	/**
	 * These fields are reused per state. For the player, rangeRight counts invulnerability,
	 * rangeMax marks the release direction in mode 8, and rangeMin holds the scroll offset from
	 * the camera.
	 */
	public int rangeMin, rangeMax, dialogIndex, rangeRight, rangeTop, rangeBottom;

	/**
	 * Result of the last applyCode: tempCode is the code, tempArg the animation (-1 when nothing
	 * matched) and tempExtra the flags.
	 */
	private int tempCode, tempArg, tempExtra;

	/**
	 * Facing to apply along with the match; applyCode flips it for type 0x2000.
	 */
	private boolean tempFacing;

	/**
	 * High byte of the last matched code. tryInteract subtracts it from lives, and case 8 of
	 * updateFrameMove uses it as a repeat count.
	 */
	private int resultCode;

	/**
	 * The ANIM tables script state 6, the MOVE tables state 4, the ALT tables state 5, and the
	 * BOUNCE tables the states that setupAction prepares. Each op table keeps a role's range pair
	 * at index role * 2.
	 */
	public static final byte[] ANIM_OPS = { 0, 0, 0, 0, 0, 7, 38, 3, 0, 0, 0, 0, 7, 4, 11, 5, 16, 6, 22, 16, 0, 0, 0, 0, 41, 2, 43, 4, 47,
			21 };
	public static final short[] ANIM_ARGS = { -9, 0, 21, 1, 33, 33, 32, 2, 0, 1, -11, 3, 29, 1, 1, 1, 0, 8196, 17, 8196, -2, 12288, -3, 1,
			-4, 5, 17, 4098, 0, 12289, 2, 22, 3, 7, 4, 7, 23, 8, 24, 7, 27, 12290, 31, 6, 5, 7, 7, 7, 12, 9, 11, 10, 6, 9, 8, 11, 9, 10, 10,
			26, 13, 12, 14, 13, 15, 7, 18, 14, 19, 13, -10, 15, -12, 16, -13, 17, 5, 16, 16, 18, 20, 18, 6400, 22, 14080, 21, 3150, 7, 3150,
			5, 4410, 19, 1890, 20, -12, 16, -18, 31, -16, 26, 22, 24, 41, 24, 45, 24, 23, 25, 27, 26, 43, 27, 44, 28, 47, 29, 48, 30, 15,
			17, 30, 27, 31, 27, 32, 27, 40, 30, 8, 32, 16, 32, 34, 32, -19, 27 };
	/**
	 * Jump rows are chosen by subKind for code type 0x3000, or by facing relative to the player
	 * for type 0x4000.
	 */
	public static final short[][] ANIM_JUMPS = { { 19, 4098, -1 }, { 19, 4098, -1 }, { 6, 6, 23 }, { 6, 6, 8215 } };
	public static final short[] ANIM_CODES = { 2, 21, 0, 6, 0, 0, 2, 30, 136, 2, 29, 0, 6, 1, 1, 7, 17, 0, 776, 27, 0, 7, 0, 0, 8, 24, 32,
			9, 13, 4224, 9, 12, 16520, 9, 10, 4232, 9, 14, 0, 9, 15, 0, 9, 19, 512, 9, 25, 0, 3, 16, 386, 3, 5, 0, 4, -2, 384, 7, 1, 1, 7,
			2, 0, 8, 23, 0, 8, 3, 0, 8, 31, 0, 265, 5, 8192, 2057, 8, 136, 1289, 11, 16524, 1545, 6, 128, 265, 7, 8192, 1545, 9, 128, 1545,
			18, 16512, 3, 20, 386, 265, 25, 0, 6, 30, 1, 2, 22, 384, 2, 16, 384, 2, 20, 384 };
	public static final byte[] MOVE_OPS = { 0, 0, 0, 0, 0, 1, 1, 4, 0, 0, 0, 0, 5, 4, 9, 6, 15, 4, 19, 19, 0, 0, 0, 0, 38, 3, 41, 10, 51,
			24 };
	public static final short[] MOVE_ARGS = { 0, 0, 15, 1, 7, 1, 18, 2, 22, 2, -2, 3, 0, 8196, 1, 8196, 2, 4096, -3, 0, -4, 6, -7, 7, -7, 7,
			1, 8, 0, 8, 6, 7, 3, 9, -14, 8202, 5, 7, 7, 7, 9, 7, 14, 21, 13, 22, 8, 21, 10, 23, 11, 22, 12, 33, 15, 24, 16, 25, 17, 7, 19,
			26, 21, 25, -10, 27, -12, 1, -13, 28, -15, 29, -17, 30, 20, 7, 6400, 12290, 14080, 12289, 25600, 12288, 3150, 0, 3150, 5, 5040,
			-1, 1260, 38, 5040, 39, 1260, 38, 5040, -1, 1260, 40, 5040, 39, 1260, 40, -12, 1, -18, 29, -16, 33, 22, 31, 41, 31, 45, 31, 23,
			32, 27, 33, 43, 34, 44, 35, 47, 36, 48, 37, 15, 16387, 30, 16387, 31, 16387, 32, 16387, 40, 37, 8, 42, 16, 42, 34, 42, 3083, 1,
			3087, 37, 3073, 37, -19, 34 };
	public static final short[][] MOVE_JUMPS = { { 4098, 4098, 4100, 37 }, { -1, 4102, 4104, 28 } };
	public static final short[] MOVE_CODES = { 6, 0, 0, 3, 18, 386, 4, -2, 384, 7, 2, 1, 6, 2, 1, 6, 1, 0, 7, 1, 0, 7, 0, 0, 7, 2, 1, 8, 4,
			4097, 8, 5, 256, 8, -2, 2048, 8, -2, 2048, 8, -2, 2048, 8, -2, 2048, 7, -2, 0, 8, -2, 0, 8, -2, 0, 8, -2, 0, 8, -2, 0, 7, -2, 0,
			9, 15, 128, 9, 14, 16520, 9, 12, 4232, 9, 16, 0, 9, 17, 0, 9, 21, 512, 9, -2, 0, 3, 7, 0, 3, 22, 386, 3, 15, 4096, 265, 7, 8192,
			521, 10, 136, 1289, 13, 16524, 1545, 8, 128, 265, 9, 8192, 1545, 11, 128, 1545, 19, 16512, 8, 3, 0, 8, 6, 0, 8, -2, 0, 8, -2, 0,
			265, 20, 0, 2, 18, 384, 2, 22, 384 };

	public static final byte[] ALT_OPS = { 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 14, 0, 0, 0, 0, 0, 0, 0, 0 };
	public static final short[] ALT_ARGS = { 7, 5, 6, 1, 1, 2, 2, 3, 0, 4, -20, 6, -21, 7, -22, 9, 8, 10, 9, 12288, 10, 4, -23, 12, 11, 13,
			13, 14, 12, 12288, -24, 11 };
	public static final short[][] ALT_JUMPS = { { 11 }, { 6 } };
	public static final short[] ALT_CODES = { 2, 6, 389, 10, 1, 453, 10, 2, 200, 10, 0, 384, 4, -4, 389, 10, 3, 453, 10, 5, 205, 10, 4,
			205, 2, 7, 389, 10, 8, 200, 10, 9, 1240, 10, 10, 384, 10, 11, 453, 10, 13, 200, 10, 12, 1245 };

	public static final byte[] BOUNCE_OPS = { 0, 0, 0, 0, 5, 6, 0, 0, 0, 0, 18, 6, 11, 7, 0, 0, 0, 5, 0, 0, 24, 3, 0, 0, 0, 0, 27, 18, 0,
			0 };
	public static final short[] BOUNCE_ARGS = { 0, 12288, 1, 3, 4, 4, 2, 5, 5, 5, 5, 6, 8, 9, -7, 0, -7, 0, -7, 0, -7, 0, 11, 11, -2, 11,
			-3, 11, 9, 13, 7, 13, 10, 14, 8, 9, 0, 17, 1, 18, -30, 19, 3, 16, 4, 21, 5, 22, 0, 31, 4, 31, 3, 5 };
	public static final short[][] BOUNCE_JUMPS = { { 1 }, { 1 }, { 1 }, { 2 } };
	public static final short[] BOUNCE_CODES = { 8, 0, 136, 8, 1, 137, 8, 4, 137, 8, 2, 384, 8, 5, 384, 4, -3, 0, 2, 6, 389, 2, 5, 389, 2,
			8, 389, 6, 11, 389, 6, -1, 389, 6, 9, 384, 6, 7, 389, 6, 10, 389, 6, 8, 384, 2, 0, 389, 5, 0, 389, 5, 1, 384, 5, 2, 389, 5, 3,
			384, 5, 4, 389, 5, 5, 384, 5, 6, 389, 2, -1, 0, 2, -1, 0, 10, 0, 133, 10, 4, 133, 10, 2, 389, 10, 6, 389, 10, 1, 389, 10, 5,
			389, 10, 3, 384, 2, -1, 0, 2, -1, 0 };
	/**
	 * Player y as seen on the previous tick by an actionCode-10 actor in action 4 or 5; the sign
	 * of the change shows which way the player moved.
	 */
	static int lastDiff;
	/**
	 * Index of the actor blocked against in the last moveWithCollision. For the player it is
	 * instead the link set by startTimedAction and handlePickup. -1 when there is none.
	 */
	private int targetIndex;
	/**
	 * Clipped movement in whole pixels from moveWithCollision; setupAction reads deltaY after
	 * moveBy.
	 */
	private int deltaX, deltaY;
	/**
	 * Contact bits from the last moveWithCollision, kept until flushPendingInput handles them on
	 * the next tick.
	 */
	private int moveFlags;
	/**
	 * Shared by all actors; the contents are only meaningful within one moveWithCollision call.
	 * startBox holds the hit box edges before the move and sweptBox the edges moved by it.
	 */
	private static int[] sweptBox = new int[4];
	private static int[] startBox = new int[4];
	/**
	 * velX as loaded by loadSpeeds. It is used to resume walking after a contact and as the base
	 * for belt pushes.
	 */
	int baseSpeed;
	/**
	 * Kind of the last hit the player took; changeMode(4) picks animation 19 for -10.
	 */
	byte lastHitCode;
	/**
	 * The combo count, and the stateTimer value of the previous small pickup.
	 */
	static int bonusCombo, lastBonusTime;

	/**
	 * Only params needs allocating; reset() and the spawn routines set the other fields.
	 */
	Entity()
	{
		params = new short[10];
	}

	final void setAnimation(final int action, final boolean force)
	{
		// Re-selecting the running action without force keeps its frame timing. Otherwise the
		// frame, the boxes and the speeds reload. loadSpeeds overwrites velY, accelX, gravity and
		// (except while scrolling) velX, so callers needing old values save them first.
		if (action == -1)
			System.out.println("Unnnnnnnnnnnnnndefinedddddddddddddd");
		if (action == this.action && !force)
			return;
		// stateTime restarts with every real change, so timers built on it count from the new
		// action. These include marker lifetimes, attack timing and ride steps.
		stateTime = 0;
		frameDone = false;
		this.action = action;
		frameIndex = 0;
		frameTick = 0;
		loadFrame();
		loadSpeeds();
	}

	private void setFacing(final boolean facingLeft)
	{
		// prevFacing records the facing from before the call even when nothing changes. Turning
		// mirrors velocity and acceleration and reloads the mirrored boxes; the tile snap is
		// skipped only for state 0 in mode 18.
		prevFacing = this.facingLeft;
		if (this.facingLeft == facingLeft)
			return;

		this.facingLeft = facingLeft;
		velX = -velX;
		accelX = -accelX;
		applyFrameDims();

		if (state != 0 || mode != 18)
			snapTile(false, true);
	}

	private static void showBanner(final String str)
	{
		// Only restarts the 11-tick display timer; the text is not stored, and draw() shows
		// bonusCombo instead.
		bannerTimer = 11;
	}

	/**
	 * Leaves its result in the static focusTarget, which is null when no state-7 actor qualifies.
	 * Mode 1 and the release branch of mode 9 read it right after the call.
	 */
	private void findFocusTarget()
	{
		focusTarget = null;
		for (int i = 0; i < GameCanvas.entityCount; i++)
		{
			final Entity other = GameCanvas.entities[i];
			int dx;
			// Picks the first state-7 actor that is directly above or up to 70 px ahead, and more
			// than 30 px higher. dx > 0 binds before ^, so ahead means right when facing right.
			if (other.state == 7 && ((dx = other.posX - posX) == 0 || Math.abs(dx) < 17920 && dx > 0 ^ facingLeft)
					&& posY - other.posY > 7680)
			{
				focusTarget = other;
				return;
			}
		}
	}

	/**
	 * dead is set before removeActor runs, and doDeactivate is passed through unchanged.
	 */
	final void deactivate(final boolean doDeactivate)
	{
		dead = true;
		active = false;
		GameCanvas.removeActor(this, doDeactivate);
	}

	// cheap approximation of the vector length
	private static int combineMagnitude(int a, int b)
	{
		if (a < 0)
			a = -a;
		if (b < 0)
			b = -b;
		final int min = a < b ? a : b;
		// Returns max + 3/8 of min (min - min/2 - min/4 + min/8). Example: 3 and 4 px in fixed
		// point (768 and 1024) give 1312, about 5.1 px against the exact 5.
		return a + b - (min >> 1) - (min >> 2) + (min >> 3);
	}

	public final void snapToGrid()
	{
		// Scans down one tile (8 px) at a time from the hit box bottom until a solid tile, so the
		// column needs one below. posY then goes to that tile's top (pixel y 100 gives 96), or
		// down to the surface on tiles 8..13.
		int y = posY + (hitBox[3] << 8);
		int tile = GameCanvas.getTileId(posX, y);
		while (!isSolidTile(tile))
		{
			y += 2048;
			tile = GameCanvas.getTileId(posX, y);
		}
		// Integer division truncates toward zero, so this rounds down to a tile top only for
		// non-negative y.
		posY = (y >> 8) / 8 * 8 << 8;
		if (tileBand(tile) != 0)
			posY += 8 - calcHeight((posX >> 8) % 8, tile) << 8;
	}

	/**
	 * Unlike snapToGrid, it tests the position itself and moves posY as it goes. updateShadow uses
	 * it to drop the shadow onto the floor below the player.
	 */
	private void settleOnGround()
	{
		int tile = GameCanvas.getTileId(posX, posY);
		while (!isSolidTile(tile))
		{
			posY += 2048;
			tile = GameCanvas.getTileId(posX, posY);
		}
		// Reaching the map's bottom row switches to animation 3 instead of aligning; tiles 8..13
		// add 6 px (1536).
		if (posY >> 8 >= GameCanvas.mapRows * 8)
		{
			setAnimation(3, false);
		} else
		{
			posY = (posY >> 8) / 8 * 8 << 8;
			if (tile >= 8 && tile <= 13)
				posY += 1536;
		}
	}

	private boolean tryClimb(final boolean downward)
	{
		// Probes every 4 px of the horizontal step and every 4 px of the vertical speed. Division
		// truncates toward zero, so small negative x would give column 0; any negative column is
		// forced to -1.
		final int offset = facingLeft ? hitBox[0] << 8 : hitBox[2] << 8;
		final int dist = facingLeft ? -velX >> 8 : velX >> 8;
		// start is 4, or dist if that is smaller, so the loop always runs at least once. A dist of
		// 10 probes steps 4 and 8.
		final int start = dist > 4 ? 4 : dist;
		for (int step = start; step <= dist; step += 4)
		{
			int column;
			if (facingLeft)
			{
				column = ((posX >> 8) + (offset >> 8) - step) / 8;
				if (column < 0)
					column = -1;
			} else
				column = ((posX >> 8) + (offset >> 8) + step) / 8;
			for (int rise = 0; rise <= Math.abs(velY >> 8); rise += 4)
			{
				int row;
				if (downward)
				{
					row = ((posY >> 8) + hitBox[1] + 4 - rise) / 8;
				} else
					row = ((posY >> 8) + hitBox[3] + 4 + rise) / 8;
				if (isSolidTile(GameCanvas.getTileAt(column, row)))
				{
					if (downward)
					{
						// Shift binds looser than minus, so this moves by (rise - 4) px: rise 0
						// moves down 4 px and rise 8 moves up 4 px.
						posY -= rise - 4 << 8;
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Tile 1 and the slope tiles 8..13 are solid; every other id, including -1, 0 and 14, is not.
	 */
	private static boolean isSolidTile(final int tile)
	{
		if (tile != 1 && (tile < 8 || tile > 13))
			return false;
		return true;
	}

	/**
	 * Only -1 counts as open, so tile 0 is neither open nor solid.
	 */
	private static boolean isOpenTile(final int tile)
	{
		if (tile == -1)
			return true;
		return false;
	}

	/**
	 * Returns the stored facing bit (value 1 of the byte at +4), the same bit loadState reads into
	 * facingLeft.
	 */
	private static boolean readSavedFacing(final int index)
	{
		final int offset = GameCanvas.levelOffsets[index] + 4;
		if ((GameCanvas.levelData[offset] & 1) != 0)
			return true;
		return false;
	}

	private static int readSavedX(final int index)
	{
		// Reads the x that saveState writes, so after a save it returns the saved position, not
		// necessarily the starting one.
		int offset = GameCanvas.levelOffsets[index] + 4;
		// Two steps from +4 reach +6, the x field of the record.
		offset++;
		offset++;
		return GameCanvas.readBigEndian(GameCanvas.levelData, offset, 2) << 8;
	}

	private static int readSavedY(final int index)
	{
		int offset = GameCanvas.levelOffsets[index] + 4;
		offset++;
		offset++;
		// Reaches +8, the y field. Like readSavedX, it returns fixed point.
		offset += 2;
		return GameCanvas.readBigEndian(GameCanvas.levelData, offset, 2) << 8;
	}

	private static void writeSavedAction(final int index, final int action)
	{
		// Writes only the action byte (+3) of the actor's level record, the field loadState reads
		// and saveState writes.
		final int offset = GameCanvas.levelOffsets[index] + 3;
		GameCanvas.levelData[offset] = (byte) action;
	}

	private boolean isHazard()
	{
		// True for every actor whose depth is 21..69, plus the listed state and action pairs.
		// Effects started with depth 70 stay outside.
		if ((depth < 70 && depth > 20) || (state == 12 && (action == 8 || action == 4))
				|| (state == 11 && (action == 19 || action == 20 || action == 22 || action == 6)))
		{
			return true;
		}
		return false;
	}

	private static int randomRange(final int min, final int max)
	{
		// Both ends are included: randomRange(0, 4) yields 0..4.
		return Math.abs(rng.nextInt()) % (max - min + 1) + min;
	}

	/**
	 * Prepares a freshly spawned slot. It binds the state's animation, selects action 0 and puts
	 * the actor, alive and active, at the origin. Facing and params keep whatever reset left.
	 */
	final void init(final int state)
	{
		this.state = state;
		animation = GameCanvas.levelSets[this.state];
		action = 0;
		dead = false;
		active = true;
		posY = 0;
		posX = 0;
	}

	public final void loadState(final byte[] level, int offset)
	{
		// Record layout: +2 state, +3 action, +4 flag bits, +5 doubled param count, +6 and +8
		// big-endian pixel x and y, 8 skipped bytes, then params from +18.
		offset += 2;
		state = level[offset++];
		animation = GameCanvas.levelSets[state];
		action = level[offset++];
		final byte bits = level[offset++];
		facingLeft = (bits & 1) != 0;
		flipped = (bits & 2) != 0;
		alwaysActive = (bits & 4) != 0;
		active = (bits & 8) != 0;
		dead = (bits & 16) != 0;

		// The stored count is doubled, so it is halved here; params has 10 slots.
		final int paramCount = level[offset++] >> 1;
		posX = GameCanvas.readBigEndian(level, offset, 2) << 8;
		offset += 2;
		posY = GameCanvas.readBigEndian(level, offset, 2) << 8;
		offset += 2;
		offset += 8;
		if (paramCount > 0)
		{
			for (int i = 0; i < paramCount; i++)
			{
				params[i] = (short) GameCanvas.readBigEndian(level, offset, 2);
				offset += 2;
			}
		}
	}

	public final void update()
	{
		// Both counters advance before any behaviour runs, so the code below sees this tick
		// already counted.
		stateTime++;
		modeTime++;
		// Category 768 actors skip state logic and are removed once their animation ends after
		// takeDamage set params[0] to 1.
		if (category == 768)
		{
			if (frameDone && params[0] == 1)
				deactivate(true);
		} else
		{
			switch (state)
			{
			case 0:
				updateMovement();
				break;
			case 2:
			case 7:
			case 10:
			case 14:
				updateIdle();
				break;
			case 3:
				// Actions 3 and up follow the player each tick. They choose 3 when the player runs
				// at 13 px per tick (3328) or more, else 4. Lower actions remove the shared effect
				// actor once its animation ends.
				if (action >= 3)
				{
					posX = player.posX;
					posY = player.posY;

					if (player.velX >= 3328)
					{
						setAnimation(3, false);
						depth = 61;
					} else
					{
						setAnimation(4, false);
					}
				} else if (effect.frameDone)
				{
					effect.deactivate(false);
				}
				break;
			case 4:
			case 5:
			case 6:
				updateFrameMove();
				break;
			case 8:
				if (frameDone && (action & 1) == 1)
					setAnimation(action - 1, false);
				break;
			case 9:
				if (action == 2)
				{
					Entity carried;
					if ((carried = GameCanvas.getActor(params[0])) != null)
						carried.prevFacing = params[1] == 1;
					boolean pushed = false;

					// The carrier stops unless its load is at action 6 and the player, in mode 19
					// or 22, targets that load.
					if (carried == null || carried.action != 6 || (player.mode != 19 && player.mode != 22) || player.target != carried)
					{
						velX = 0;
						break;
					}

					for (int i = 0; i < GameCanvas.entityCount; i++)
					{
						final Entity other = GameCanvas.entities[i];
						// The first overlapping belt (state 15, action below 6) pushes at 4 px per
						// tick, rightward when the belt faces left. Any other overlapping actor
						// stops the carrier.
						if (!pushed && other.state == 15 && other.action < 6 && other.overlapsHitbox(this))
						{
							velX = other.facingLeft ? 1024 : -1024;
							pushed = true;
						} else if (other != this && other.state != 15 && other != carried && other.overlapsHitbox(this))
							velX = 0;
					}
					posX += velX;

					// Drops at 12 px per tick (3072) while its position reads tile -1; otherwise
					// it stays level.
					if (GameCanvas.getTileId(posX, posY) == -1)
					{
						velY = 3072;
					} else
						velY = 0;

					posY += velY;
					// lives on the carried actor reads 0 while still and 9 while moving.
					carried.lives = velX == 0 && velY == 0 ? 0 : 9;
					carried.posX = posX;
					carried.posY = posY;
					// Velocities are cleared after this manual move, so the common motion at the
					// end of update() does not move it again.
					velY = 0;
					velX = 0;
					break;
				}
				if (frameDone)
				{
					Entity linked;
					// Action 4 returns to action 0 or 1 depending on the stage, lifts the linked
					// actor into the hazard window (depth 40) and sends it key -9. Action 0 waits
					// for the linked actor to reach action 21, then starts marker 9 and saves
					// action 1.
					if (action == 4)
					{
						depth = 10;
						if (GameCanvas.stage == 0)
							setAnimation(0, true);
						else
						{
							setAnimation(1, true);
						}
						linked = GameCanvas.getActor(params[0]);
						linked.depth = 40;
						linked.tryAction(-9, linked.actionCode, true);
					} else if (action == 0)
					{
						if ((linked = GameCanvas.getActor(params[0])) != null && linked.action == 21)
						{
							linked.startTimedAction(9);
							setAnimation(1, true);
							writeSavedAction(index, 1);
						}
					}
				}
				break;
			case 11:
				handleEvent();
				break;
			case 12:
				// Actions up to 8 move along the ground through updateSurface; higher actions are
				// timers and loose pieces.
				if (action <= 8)
				{
					updateSurface();
					if (action == 8)
					{
						// Checks the tile at the leading edge after this tick's move. Action 8
						// ends in 7 there. Action 5 also uses the next y; it ends in 6 and drops a
						// player riding it into mode 3.
						if (1 == GameCanvas.getTileId(posX + velX + (hitBox[velX > 0 ? 2 : 0] << 8), posY))
							setAnimation(7, false);
					} else if (action == 5)
					{
						if (1 == GameCanvas.getTileId(posX + velX + (hitBox[velX > 0 ? 2 : 0] << 8), posY + velY))
						{
							setAnimation(6, false);
							if (player.target == this)
								player.changeMode(3);
						}
					} else if (frameDone && (action == 6 || action == 7))
						deactivate(lives > 0);
				} else
				{
					switch (action)
					{
					// params[0] is the delay in ticks before action 11 starts.
					case 10:
						if (stateTime >= params[0])
							setAnimation(11, true);
						break;
					case 11:
					case 15:
						// 196670 is 0x3003E: walls (2), floors (4) and actor tests (8) with both
						// velocity write-backs, but no resting probe.
						flushPendingInput();
						moveWithCollision(196670);
						break;
					case 16:
						if (frameDone)
							deactivate(true);
						break;
					case 18:
					case 20:
					case 22:
						if (frameDone)
							setAnimation(action - 1, false);
						break;
					case 24:
						if (frameDone)
						{
							deactivate(true);
						}
						break;
					default:
						break;
					}
				}
				break;
			case 13:
				if (targetIndex == player.index && action == 15)
				{
					if (!overlapsHitbox(player))
					{
						targetIndex = -1;
						if (player.linkedIndex != -1 && GameCanvas.getActor(player.linkedIndex).state == 20)
							GameCanvas.getActor(player.linkedIndex).deactivate(true);

						player.targetIndex = -1;
						player.linkedIndex = -1;
						pendingEvent = 0;
					}
					// This return also skips the shared motion and the state-0 clamp at the end of
					// update().
					return;
				}
				if (frameDone)
				{
					// Action 1 runs into 2. Actions 2 and 19 end the actor, first clearing the
					// player's link to it.
					if (action == 1)
						setAnimation(2, true);
					else if (action == 2 || action == 19)
					{
						if (player.linkedIndex == index)
							player.linkedIndex = -1;
						deactivate(true);
					}
				}
				break;
			case 16:
				updateDoor();
				break;
			case 20:
				updateFollow();
				break;
			case 22:
				updateTrap();
				break;
			case 23:
				updateNearby();
				break;
			default:
				break;
			}
		}

		// The position moves by the velocity from before this tick's acceleration; vertical speed
		// is then capped at 32 px per tick (8192).
		posX += velX;
		posY += velY;
		velX += accelX;
		velY += gravity;
		if (velY > 8192)
			velY = 8192;

		// With camFollow, the player cannot go behind cameraX + cameraSpeed - hitBox[0] or past
		// cameraX + 128. For example, cameraX 100, cameraSpeed 2 and a left edge of -6 give a
		// minimum of 108 px.
		if (state == 0)
		{
			if (GameCanvas.camFollow)
			{
				if (posX >> 8 < GameCanvas.cameraX + GameCanvas.cameraSpeed - hitBox[0])
					posX = GameCanvas.cameraX + GameCanvas.cameraSpeed - hitBox[0] << 8;
				else if (posX >> 8 > GameCanvas.cameraX + 128)
					posX = GameCanvas.cameraX + 128 << 8;
				if (posY >> 8 < -hitBox[1])
					posY = -hitBox[1] << 8;
				else if (posY >> 8 > GameCanvas.mapMaxY + 142)
					posY = GameCanvas.mapMaxY + 142 << 8;
			}

			// Runs for every state-0 actor after its motion. updateShadow copies the player's
			// position but picks the shadow animation from this actor's action.
			if (shadow != null)
				updateShadow();
		}
	}

	/**
	 * x and y are the camera position in pixels, subtracted from world pixels. Overlays are drawn
	 * first, then the frame; nextFrame then advances the animation by one tick for each draw call.
	 */
	public final void draw(int x, int y)
	{
		if (state == 0)
		{
			if (animation.frameSet != null)
				animation.frameSet.setVariant(variant);
			// The swing rope runs from the top-left corner of the draw box to the anchor. It is in
			// world pixels until the camera is subtracted below.
			if (mode == 9)
			{
				if (focusTarget != null)
				{
					targetX = focusTarget.posX;
					targetY = focusTarget.posY;
				}
				int fromX = (posX >> 8) + drawBox[0];
				int fromY = (posY >> 8) + drawBox[1];
				int toX = targetX >> 8;
				int toY = targetY >> 8;

				// From arcPhase 2 on, the rope ends at the bottom edge of the anchor's hit box
				// instead.
				if (arcPhase == 1)
				{
					// While arcPhase is 1 the rope is drawn only half way to the target.
					toX = toX + fromX >> 1;
					toY = toY + fromY >> 1;
				} else
					toY += focusTarget.hitBox[3];

				fromX -= x;
				toX -= x;
				fromY -= y;
				toY -= y;
				GameCanvas.screenGraphics.setClip(0, 0, 176, 176);
				GameCanvas.screenGraphics.setColor(16777215);
				GameCanvas.screenGraphics.drawLine(fromX, fromY, toX, toY);
				// A second line one pixel lower makes the rope 2 px thick.
				GameCanvas.screenGraphics.drawLine(fromX, fromY + 1, toX, toY + 1);
			} else if (mode == 15 && (action == 40 && frameIndex > 0 || action == 29) && aimX != 0 && aimY != 0)
			{
				// The aim line is drawn only while aimX and aimY are both non-zero, and both are
				// zeroed afterwards, so mode 15 must set them again each tick.
				final int fromX = (posX >> 8) + drawBox[0];
				final int fromY = (posY >> 8) + drawBox[1];
				int toX = aimX;
				int toY = aimY;
				final int lineX = fromX - x;
				toX -= x;
				final int lineY = fromY - y;
				toY -= y;
				GameCanvas.screenGraphics.setClip(0, 0, 176, 176);
				GameCanvas.screenGraphics.setColor(action == 40 ? 16711680 : 16777215);
				GameCanvas.screenGraphics.drawLine(lineX, lineY, toX, toY);
				aimX = 0;
				aimY = 0;
			}
			if (bannerTimer > 0 && player == this)
			{
				bannerTimer--;
				GameCanvas.screenGraphics.setClip(0, 0, 176, 176);
				if (bonusCombo > 0 && GameCanvas.stateTimer % 11 != 0)
				{
					GameCanvas.setDrawColor(16711680);
					GameCanvas.screenGraphics.drawChar('X', 77, 118 + bannerTimer, 20);
					// Draws two digits, so combos above 99 wrap; the digits are hidden on every
					// 11th stateTimer tick.
					GameCanvas.screenGraphics.drawString(String.valueOf(bonusCombo % 100 / 10), 85, 118 + bannerTimer, 20);
					GameCanvas.screenGraphics.drawString(String.valueOf(bonusCombo % 10), 93, 118 + bannerTimer, 20);
				}
			}
			// blink while invulnerable
			if (rangeRight > 0 && (rangeRight & 1) == 0)
				return;
		} else if (state == 5 && (flags & 1024) != 0)
		{
			// State-5 actors with flag 1024 get an overlay. subKind 3 gets a 25x4 frame filled
			// lives px wide, placed 1.5 times the hit box's top offset from posY. Other subKinds
			// get a five-line band.
			GameCanvas.screenGraphics.setClip(0, 0, 176, 176);
			int screenX = (posX >> 8) - x;
			final int screenY = (posY >> 8) - y;
			if (subKind == 3)
			{
				screenX -= 12;
				final int barY = screenY + hitBox[1] * 3 / 2;
				GameCanvas.screenGraphics.setColor(16772608);
				GameCanvas.screenGraphics.drawRect(screenX, barY, 25, 4);
				GameCanvas.screenGraphics.setColor(16734737);
				// The fill width equals lives, so 24 lives fills the frame's inside.
				GameCanvas.screenGraphics.fillRect(screenX + 1, barY + 1, lives, 3);
			} else
			{
				// The band runs from the edge the actor faces to screen x 0 or 128. It is drawn on
				// rows 0 and 4, then 3 and 1, then 2 below the draw box top, so the three colours
				// nest from the outside in.
				int fromX;
				int toX;
				if (facingLeft)
				{
					fromX = screenX + drawBox[2];
					toX = 0;
				} else
				{
					fromX = screenX + drawBox[0];
					toX = 128;
				}
				int lineY = screenY + drawBox[1];
				GameCanvas.screenGraphics.setColor(16711680);
				GameCanvas.screenGraphics.drawLine(fromX, lineY, toX, lineY);
				lineY += 4;
				GameCanvas.screenGraphics.drawLine(fromX, lineY, toX, lineY);
				GameCanvas.screenGraphics.setColor(16749202);
				lineY--;
				GameCanvas.screenGraphics.drawLine(fromX, lineY, toX, lineY);
				lineY -= 2;
				GameCanvas.screenGraphics.drawLine(fromX, lineY, toX, lineY);
				GameCanvas.screenGraphics.setColor(16770019);
				lineY++;
				GameCanvas.screenGraphics.drawLine(fromX, lineY, toX, lineY);
			}
		}

		// For state 0 with variant 1, the same frame number from levelSets[1] is drawn on top.
		animation.draw(frame, (posX >> 8) - x, (posY >> 8) - y, facingLeft, flipped);
		if (state == 0 && variant == 1)
			GameCanvas.levelSets[1].draw(frame, (posX >> 8) - x, (posY >> 8) - y, facingLeft, flipped);
		nextFrame();
	}

	/**
	 * Tests this actor's hit box against the other actor's draw box.
	 */
	private boolean overlapsTarget(final Entity target)
	{
		return intersectsBox(target.posX, target.posY, target.drawBox);
	}

	/**
	 * Tests this actor's hit box against the other actor's hit box. Callers that write
	 * other.overlapsHitbox(this) compare the same two boxes.
	 */
	private boolean overlapsHitbox(final Entity other)
	{
		return intersectsBox(other.posX, other.posY, other.hitBox);
	}

	private boolean intersectsBox(final int targetX, final int targetY, final short[] box)
	{
		// A box whose left equals its right never overlaps. Boxes are pixel offsets from their
		// actor, and touching edges count as overlap here, unlike in overlapsRect.
		if (box[0] == box[2])
			return false;
		if (hitBox[0] == hitBox[2])
			return false;
		// Subtracts in fixed point and then drops the fraction, so the offsets are compared in
		// whole pixels.
		final int xDiff = targetX - posX >> 8;
		final int yDiff = targetY - posY >> 8;
		if (xDiff + box[0] > hitBox[2] || yDiff + box[1] > hitBox[3] || xDiff + box[2] < hitBox[0] || yDiff + box[3] < hitBox[1])
			return false;
		return true;
	}

	private boolean updatePhysics()
	{
		// A negative modeTime suspends these contact checks. update() raises modeTime by one each
		// tick, so -2 skips one tick and -20 skips nineteen.
		if (modeTime < 0)
			return false;
		// The hit box is stretched by this tick's vertical movement so overlap tests cover the
		// swept span. Every hit box change in this method is temporary: when frame data exists,
		// applyFrameDims at the end reloads the box from the current frame.
		final int yMove = velY >> 8;
		if (velY != 0)
			hitBox[velY > 0 ? 3 : 1] += yMove;
		boolean justLanded = false;
		// Falling faster than 27 px per tick (6912) also raises the top edge by the fall distance,
		// widening the box upwards. The first tick back in mode 0 after mode 7 or 3 instead raises
		// it 32 px once and sets justLanded for the catches below.
		if (velY > 6912)
		{
			hitBox[1] -= velY >> 8;
		} else if ((prevMode == 7 || prevMode == 3) && mode == 0)
		{
			prevMode = 0;
			hitBox[1] -= 32;
			justLanded = true;
		}

		boolean onBelt = false;
		boolean blockedRight = false;
		boolean blockedLeft = false;
		for (int i = 0; i < GameCanvas.entityCount; i++)
		{
			final Entity other = GameCanvas.entities[i];
			if (other.category == 1024 && !onBelt && mode == 0 && other.overlapsHitbox(this))
			{
				if (action == 50)
					velX = 0;
				else
				{
					// For belt actors (category 1024), lives holds a signed speed set in onStart
					// (1024 or -1024, 4 px per tick), added to the walker's own speed. Only the
					// first overlapping belt counts.
					velX = baseSpeed + other.lives;
					// A belt push towards a side already blocked earlier in this scan is
					// cancelled, so the order of actors matters.
					if (blockedRight && velX > 0 || blockedLeft && velX < 0)
						velX = 0;
				}

				onBelt = true;
				prevFacing = facingLeft;
			}
			if (other.state == 11 && other.action == 6 && overlapsTarget(other))
			{
				target = other;
				// Fire lifts the other actor instead of attacking only while standing level with it
				// and facing it.
				if (posY == other.posY && (facingLeft && posX > other.posX || !facingLeft && posX < other.posX))
					fireAttacks = false;
				else
				{
					fireAttacks = true;
					targetIndex = -1;
				}

				if (mode == 0 && !fireAttacks)
				{
					// Starts marker 9 when the other actor still sits at its saved x, otherwise
					// marker 6.
					startTimedAction(other.posX == readSavedX(other.index) ? 9 : 6);

					// Key mask 1048576 here starts mode 19 and sets the other actor to action 7.
					if (GameCanvas.isKeyPressed(1048576))
					{
						changeMode(19);
						setAnimation(0, false);
						other.setAnimation(7, false);
					}
				} else if ((mode == 3 || action == 8) && other.overlapsHitbox(this))
				{
					// Falling (mode 3) or action 8 into it makes the player stand on it in mode
					// 18.
					changeMode(18);
				}
			}
			if (other != this && other.isHazard() && other.overlapsHitbox(this))
			{
				if (other.category == 256 && lives > 0 && velY > 0 && mode != 5)
				{
					// Retests without the downward sweep. The catch only happens if the
					// unstretched box overlaps; otherwise the sweep is put back.
					hitBox[3] -= yMove;
					if (other.overlapsHitbox(this))
					{
						posX = other.posX;
						posY = other.posY;
						if (other.state == 8)
							posY += 5632;
						// The catcher's params drive the player. params[0] is the animation taken,
						// and the sign of params[1] sets facing (0 copies the catcher's facing).
						// params[2] > 0 later allows steering in mode 7.
						params[2] = other.params[2];
						facingLeft = other.params[1] < 0;
						if (other.params[1] == 0)
							facingLeft = other.facingLeft;
						if (other.params[2] > 0 && action == 56 && (velX > 0 && !other.facingLeft || velX < 0 && other.facingLeft))
							setAnimation(55, false);
						else
							setAnimation(other.params[0], false);
						other.setAnimation(other.action + 1, false);
						changeMode(7);
						GameCanvas.playSound(2);
					} else
						hitBox[3] += yMove;
				} else if (other.category == 512)
				{
					// Category 512 catches the player in mode 7 with action 51 in these cases:
					// jumping towards it or falling in mode 1, modes 7, 3 and 9, or right after
					// landing. The player hangs at its top edge. For state-11 actions 13 and 31
					// the player hangs 10 px lower (2560), and those actions advance.
					if (mode == 1 && (facingLeft && posX > other.posX || !facingLeft && posX < other.posX || velY > 0) || mode == 7 || mode == 3
							|| mode == 9 || justLanded)
					{
						setAnimation(51, false);
						changeMode(7);
						posX = other.posX;
						if (other.state == 11 && (other.action == 13 || other.action == 31))
						{
							posY = other.posY + (other.hitBox[1] << 8) + 2560;
							other.facingLeft = facingLeft;
							other.setAnimation(other.action + 1, false);
						} else
							posY = other.posY + (other.hitBox[1] << 8);
						if (other.state == 11 && (other.action == 9 || other.action == 11))
						{
							other.facingLeft = facingLeft;
							other.setAnimation(other.action + 1, false);
						}
					}
				} else if (other.category == 1280 && other.action == other.params[0])
				{
					// A category-1280 block counts only in its rest action params[0]. Contact in
					// the air goes to handleSteepHit or tryCollideSide. On the ground, holding
					// towards it within 8 px (2048) vertically starts a push in mode 16.
					target = other;
					if (mode != 0 && mode != 16)
					{
						if (velY > 0)
							handleSteepHit(other);
						else if (mode == 1 && posY + (hitBox[1] << 8) - 2048 < other.posY + (other.hitBox[1] << 8)
								&& (posX > other.posX && facingLeft || posX < other.posX && !facingLeft))
							tryCollideSide(other);
						else if (mode == 17 && frameDone && action == 15)
							changeMode(18);
					} else if ((posY - other.posY < 2048 && other.posY - posY < 2048)
							&& (GameCanvas.isKeyHeld(4) && posX > other.posX && facingLeft || GameCanvas.isKeyHeld(8)
									&& posX < other.posX && !facingLeft))
					{
						changeMode(16);
						setAnimation(59, false);

						// The player's near edge overlaps the block by 2 px, and the block then
						// copies the player's speed.
						if (facingLeft)
							posX = other.posX + (other.hitBox[2] - hitBox[0] - 2 << 8);
						else
							posX = other.posX + (other.hitBox[0] - hitBox[2] + 2 << 8);
						other.facingLeft = facingLeft;
						other.setAnimation(other.params[0] + 1, false);
						other.velX = velX;
						other.velY = velY;
						// Skips the obstacle test below, so the block being pushed is not treated
						// as a wall.
						continue;
					}
				} else if (other.state == 12 && (other.action == 8 || other.action == 4) && (velY > 0 || justLanded))
				{
					target = other;
					// Landing on an action-4 actor sets it moving as action 8, at three quarters
					// speed in stage 4. It also takes the actor out of the hazard window (depth 0)
					// and centres the player on it.
					if (handleSteepHit(other) && other.action == 4)
					{
						other.setAnimation(8, false);
						if (GameCanvas.stage == 4)
							other.velX = other.velX * 3 / 4;
						other.depth = 0;
						posX = other.posX;
					}
				}

				// The player switches to action 9 in mode 7 when all of these hold: a floating
				// actor's origin is more than 30 px below the player's feet (the feet include this
				// tick's sweep), the player's action is not 27, and tryInteract reports a match.
				if (other.isFloating() && other.state != 5 && other.posY - posY - (hitBox[3] << 8) > 7680 && action != 27 && other.tryInteract(this))
				{
					setAnimation(9, false);
					changeMode(7);
					fireAttacks = true;
				} else if (mode != 1 || posY != other.posY + (other.hitBox[1] << 8))
				{
					// This branch skips a mode-1 player resting exactly on the other actor's top
					// edge. Pickups (state 13) go to handlePickup. The long test after it lists
					// which state and action pairs block in which modes. It applies only when the
					// player moves towards the other actor or stands still, and not to the current
					// target after a hurt that began while riding it.
					if (other.state == 13)
						handlePickup(other);
					else if ((other.state == 11 && other.action != 22 && (other.action != 9 && other.action != 11 || action != 52)
							&& (other.action != 24 || mode == 5 || mode == 1 || mode == 3 || mode == 4 || mode == 0) && (other.action != 25 || mode == 5)
							&& other.action != 13 && other.action != 15 && other.action != 31 && other.action != 33 && (other.action != 6 || mode != 18)
							&& other.action != 18 || other.state == 6 && other.action != 16 && other.action != 20
							|| other.state == 4 && other.action != 18 && other.action != 22 && other.action != 4 && mode != 18
							|| other.state == 9 && other.action != 2 && other.action != 3
							|| other.state == 12 && (other.action == 12 || other.action == 13 || other.action == 15 || other.action < 8 && (mode == 0 || mode == 5) || other.action == 0)
							|| other.state == 5 || other.state == 14 && other.action >= 7 && mode != 18)
							&& (velX >= 0 || other.posX <= posX) && (velX <= 0 || other.posX >= posX) && (target != other || mode != 4 || prevMode != 18))
					{
						// accelX briefly keeps the velocity from before the block to decide which
						// side to stand on. velX briefly keeps the old posX so it can be restored
						// when the new spot is inside a wall. Both are overwritten before the loop
						// continues.
						accelX = velX;
						velX = 0;
						if (baseSpeed != 0 && velX == 0)
						{
							// Walking towards the other actor places the player flush against its
							// near side. If the trailing edge then reads tile 1 2 px above posY,
							// the old x comes back, and a state-4 or state-6 actor is pushed flush
							// instead. Walking away keeps baseSpeed.
							if ((baseSpeed > 0 && posX < other.posX || baseSpeed < 0 && posX > other.posX) && (mode != 18 || target != other))
							{
								velX = posX;
								if (accelX >= 0 && (accelX != 0 || posX <= other.posX))
									posX = other.posX + (other.hitBox[0] - hitBox[2] << 8);
								else
									posX = other.posX + (other.hitBox[2] - hitBox[0] << 8);
								if (1 == GameCanvas.getTileId(posX + (hitBox[facingLeft ? 2 : 0] << 8), posY - 512))
								{
									posX = velX;
									if (other.state == 6 || other.state == 4)
									{
										if (posX > other.posX)
											other.posX = posX + (hitBox[0] - other.hitBox[2] << 8);
										else
											other.posX = posX + (hitBox[2] - other.hitBox[0] << 8);
									}
								}
								velX = 0;
							} else
								velX = baseSpeed;
						}
						accelX = 0;
						// These side flags let a later belt in the scan refuse to push into this
						// obstacle.
						if (posX < other.posX)
							blockedRight = true;
						else
							blockedLeft = true;
					}
				}
			}
		}
		applyFrameDims();
		return false;
	}

	/**
	 * Resolves contact while falling onto another actor, and only when the top edge was above the
	 * other's top before this tick's move. A 1280 block beside the player whose top stays more
	 * than 16 px lower gives a side grab. Feet that were above its top, with open tiles 24 px
	 * above it, give a landing (mode 18). Otherwise, actors other than state 12 try the side.
	 * Returns whether anything was resolved.
	 */
	private boolean handleSteepHit(final Entity other)
	{
		final int left = other.posX + (other.hitBox[0] << 8);
		final int right = other.posX + (other.hitBox[2] << 8);

		if (posY + (hitBox[1] << 8) - velY < other.posY + (other.hitBox[1] << 8))
		{
			if (other.category == 1280 && (posX < left || posX > right) && posY + (hitBox[1] << 8) + velY + 4096 < other.posY + (other.hitBox[1] << 8))
				return tryCollideSide(other);
			if (posY + (hitBox[3] << 8) - velY < other.posY + (other.hitBox[1] << 8)
					&& -1 == GameCanvas.getTileId(other.posX, other.posY + (other.hitBox[1] - 24 << 8))
					&& -1 == GameCanvas.getTileId(other.posX + (other.hitBox[posX < other.posX ? 0 : 2] << 8), other.posY + (other.hitBox[1] - 24 << 8)))
			{
				changeMode(18);
				return true;
			}
			if (other.state != 12)
				return tryCollideSide(other);
		}
		return false;
	}

	/**
	 * Returns false when facing away from the other actor. With lives left, and the other's top
	 * above the player's top after this tick's fall, the player grabs its edge (mode 17, action
	 * 12). Otherwise a faller whose previous position was above the top lands in mode 18. The y
	 * placement reads target, which every caller has already set to other.
	 */
	private boolean tryCollideSide(final Entity other)
	{
		if (facingLeft && posX < other.posX || !facingLeft && posX > other.posX)
			return false;
		if (lives > 0 && (other.posY >> 8) + other.hitBox[1] < (posY >> 8) + hitBox[1] + (velY >> 8))
		{
			changeMode(17);
			setAnimation(12, false);
			this.posY = target.posY + (target.hitBox[1] - hitBox[1] << 8);
			posX = other.posX + (other.hitBox[facingLeft ? 2 : 0] << 8);
			return true;
		} else if (velY > 0 && posY - velY < other.posY + (other.hitBox[1] << 8))
		{
			changeMode(18);
			return true;
		}
		return false;
	}

	private void spawnClone()
	{
		// There are at most three clones, and only while alive. Each is frozen in mode 14, which
		// changeMode cannot leave, and removes itself on its third update.
		if (cloneCount < 3 && lives > 0)
		{
			Entity clone;
			// The clone is a state-0 slot, so it also takes update's state-0 path; mode 14 keeps
			// changeMode from touching it.
			if ((clone = GameCanvas.spawnActor(0, false)) != null)
			{
				cloneCount++;
				clone.posX = posX;
				clone.posY = posY;
				clone.facingLeft = facingLeft;
				clone.gravity = 0;
				clone.accelX = 0;
				clone.velY = 0;
				clone.velX = 0;
				clone.variant = 0;
				clone.action = action;
				clone.frame = frame;
				clone.mode = 14;
				clone.depth = 30;
				clone.alwaysActive = true;
			}
		}
	}

	private void startTimedAction(final int action)
	{
		// There is at most one marker per actor: an existing one is kept and only its stateTime
		// restarts.
		if (linkedIndex == -1)
		{
			Entity marker;
			if ((marker = GameCanvas.spawnActor(20, false)) != null)
			{
				linkedIndex = marker.index;
				marker.setAnimation(action, true);
				marker.posX = posX;
				marker.linkedIndex = index;
				// 60 px above the owner, the same height updateFollow keeps it at.
				marker.posY = posY - 15360;
				if (this == player)
					targetIndex = index;
			}
		} else
		{
			GameCanvas.getActor(linkedIndex).stateTime = 0;
		}
	}

	/**
	 * Player logic for state 0, in two parts. The switch handles input and animation for the
	 * current mode. Nearly every case breaks, so the tail then runs actor contacts, tile
	 * collision, scroll-mode speed, ceiling grabs and camera locks. Only modes 14 and 22 return
	 * before the tail.
	 */
	private void updateMovement()
	{
		// rangeRight is the player's invulnerability countdown. tryHitTarget ignores the player
		// while it is non-zero, and draw skips even values, so the player blinks every other
		// frame.
		if (rangeRight > 0)
			rangeRight--;
		switch (mode)
		{
		case 0:
			// Standing on tile 1 with empty tiles 12 px ahead, at foot level and one tile lower:
			// step to the edge and start the edge animation 66.
			if (action == 0 && GameCanvas.getTileId(posX, posY) == 1 && GameCanvas.getTileId(posX + (facingLeft ? -3072 : 3072), posY) == -1
					&& GameCanvas.getTileId(posX + (facingLeft ? -3072 : 3072), posY + 2048) == -1)
			{
				// Puts x on the edge. Facing right, that is the left boundary of the tile 12 px
				// ahead minus 4 px; facing left, that boundary plus 5 px. x 100 facing right gives
				// 108, and facing left gives 93.
				posX = (posX + (facingLeft ? -3072 : 3072) >> 8) / 8 * 8 + (facingLeft ? 5 : -4) << 8;
				setAnimation(66, false);
				break;
			}
			// 12 combines the 4 and 8 key bits that are tested separately below.
			if (GameCanvas.isKeyHeld(12))
			{
				// At the edge (actions 66 and 67), pressing away from the facing direction plays
				// turn animation 68. Otherwise the held key sets facing and the player walks.
				if (action != 66 && action != 67 || (!facingLeft || !GameCanvas.isKeyHeld(8)) && (facingLeft || !GameCanvas.isKeyHeld(4)))
				{
					setFacing(GameCanvas.isKeyHeld(4));
					// force is true only on a turn, which restarts the walk; velX is 0 for that
					// tick.
					setAnimation(1, prevFacing ^ facingLeft);
					velX = prevFacing ^ facingLeft ? 0 : baseSpeed;
					break;
				}
				setAnimation(68, false);
				break;
			}
			if (action == 66 && frameDone)
			{
				setAnimation(67, false);
				break;
			}
			if (action == 68 && frameDone)
			{
				// Facing flips directly, without setFacing, and setAnimation(1) then reloads the
				// boxes and speeds for the new facing.
				facingLeft = !facingLeft;
				setAnimation(1, false);
				break;
			}
			// Key mask 161 enters mode 1; prevFacing is set again after changeMode.
			if (GameCanvas.isKeyPressed(161))
			{
				changeMode(1);
				prevFacing = facingLeft;
				break;
			}
			if (GameCanvas.isKeyPressed(1048576))
			{
				if (pendingEvent != 0)
				{
					// pendingEvent 9 uses the actor named by the player's params[0]. Its actions
					// up to 3 start a swing, action 4 starts aiming (mode 15), and others do
					// nothing. With no such actor the press attacks instead.
					if (pendingEvent == 9)
					{
						focusTarget = GameCanvas.getActor(player.params[0]);
						if (focusTarget != null)
						{
							if (focusTarget.action <= 3)
							{
								setAnimation(29, true);
								changeMode(9);
								break;
							}
							if (focusTarget.action == 4)
								changeMode(15);
							break;
						}
						changeMode(5);
						break;
					}
					changeMode(pendingEvent);
					break;
				}
				if (fireAttacks)
					changeMode(5);
				break;
			}
			// Idle: stand still in animation 0, unless an edge animation (66 and up) is playing.
			if (action < 66)
			{
				setAnimation(0, false);
				velX = 0;
			}
			break;
		case 1:
			if (GameCanvas.isKeyPressed(1048576) && pendingEvent != 0 && pendingEvent == 9)
			{
				findFocusTarget();
				if (focusTarget != null)
				{
					setAnimation(29, true);
					changeMode(9);
				}
			}
			if (action == 6)
			{
				// setAnimation reloads speeds and overwrites velY. The old vertical speed is kept
				// in tempX and added back, carrying momentum into action 7.
				tempX = velY;
				setAnimation(7, false);
				velY += tempX;
			} else if (action == 7 && frameDone)
				setAnimation(8, false);
			// In mode 1 horizontal speed always comes from the current animation's speed entry,
			// mirrored for facing, never from input.
			velX = animation.speedIndex[action];
			velX = animation.speeds[velX << 2];
			if (facingLeft)
				velX = -velX;
			break;
		case 2:
			if (frameDone)
			{
				// The ledge climb runs 12, then 13 or 14, then 15, each step on frameDone. tempX
				// and tempY hold the ledge corner from landOn.
				if (action == 12)
				{
					if (isOpenTile(GameCanvas.getTileAt((tempX >> 8) / 8 + (facingLeft ? -1 : 0), (tempY >> 8) / 8 + 1)))
						setAnimation(13, false);
					else
						setAnimation(14, false);
				} else if (action == 15)
				{
					// The player ends at the ledge's height: placed from the corner by the leading
					// hit box edge plus 1 px, then 12 px further in, and returns to mode 0.
					if (facingLeft)
						posX = tempX + (hitBox[0] - 1 << 8);
					else
						posX = tempX + (hitBox[2] + 1 << 8);
					posY = tempY;
					posX += facingLeft ? -3072 : 3072;
					changeMode(0);
				} else
					setAnimation(15, false);
			}
			// The climb can still hit actors through the attack scan.
			triggerNearbyEvents();
			break;
		case 4:
			// After the hurt animation, a player with lives left goes back to riding if the hurt
			// began there, or else to mode 0 with a tile fix-up. Without lives it goes to mode 6.
			if (frameDone)
			{
				if (lives > 0)
				{
					if (prevMode == 18)
					{
						changeMode(18);
						break;
					}
					changeMode(0);
					resolveTileCollision();
					break;
				}
				changeMode(6);
			}
			break;
		case 5:
			if (action == 27 || action == 28 || action == 43 || action == 47)
				spawnClone();
			if (GameCanvas.isKeyPressed(1048576) && attackPhase == 0 && attackPending)
			{
				// For actions 22 and 44 a follow-up press is taken only when stateTime mod 6 is 0,
				// 2, 3 or 4, which is two ticks in three.
				if (action != 22 && action != 44)
				{
					if (action == 23 || action == 41 || action == 45)
						attackPhase = 2;
				} else if (stateTime % 2 == 0 || stateTime % 3 == 0)
					attackPhase = 1;
			}
			// The first touch of an attack sets attackPending. This ends the hit scans for this
			// attack and lets a later press count as a follow-up.
			if (!attackPending)
				attackPending = triggerNearbyEvents();
			if (frameDone)
			{
				attackPending = false;
				if (attackPhase == 1)
				{
					if (action == 22)
					{
						// randomRange is inclusive, so 0..4 below 2 picks action 23 two times in
						// five.
						if (randomRange(0, 4) < 2)
							setAnimation(23, false);
						else
							setAnimation(41, false);
					} else if (action == 44)
						setAnimation(45, false);
				} else if (attackPhase == 2)
				{
					if (action == 23)
						setAnimation(24, false);
					else if (action == 41)
					{
						GameCanvas.setState(31);
						setAnimation(42, false);
					} else if (action == 45)
					{
						GameCanvas.setState(31);
						setAnimation(46, false);
					}
				} else if (action >= 24 && action < 28)
				{
					if (action == 25)
						GameCanvas.setState(31);
					// ++action updates the field before the call, so setAnimation sees an
					// unchanged action; only force makes it restart and reload.
					setAnimation(++action, true);
				} else if (action == 42)
				{
					if (frameDone)
						setAnimation(43, false);
				} else if (action == 46)
					setAnimation(47, false);
				else if (action == 28)
					changeMode(3);
				else
					changeMode(0);
				if (facingLeft)
					accelX = -accelX;
				attackPhase = 0;
			}
			break;
		case 6:
			// Action 21 waits until the position reads a solid tile, then plays 20. Either way the
			// fade starts only once, with progress reset.
			if (action == 21)
			{
				if (!isSolidTile(GameCanvas.getTileId(posX, posY)))
					break;
				setAnimation(20, false);
				GameCanvas.fadeOut = true;
				GameCanvas.progress = 0;
			}
			if (!GameCanvas.fadeOut)
			{
				GameCanvas.fadeOut = true;
				GameCanvas.progress = 0;
			}
			break;
		case 7:
			if (action == 51)
			{
				if (frameDone)
					setAnimation(52, false);
				break;
			}
			// Actions 52 and 9 fall into action 8 when they end, resetting cameraMargin; action 51
			// runs into 52.
			if (action != 52 && action != 9)
			{
				// Actions 54, 55 and 57 switch to 57 once velY is not negative. Actions 53, 56 and
				// 63 allow steering and starting a swing.
				if (action != 53 && action != 56 && action != 63)
				{
					if (action != 54 && action != 55 && action != 57 || velY < 0)
						break;
					setAnimation(57, false);
					break;
				}
				if (GameCanvas.isKeyPressed(1048576))
				{
					if (pendingEvent == 9)
					{
						focusTarget = GameCanvas.getActor(player.params[0]);
						if (focusTarget != null)
						{
							setAnimation(29, true);
							changeMode(9);
						}
					}
					break;
				}
				if (velY >= 0)
					setAnimation(56, false);
				if (GameCanvas.isKeyHeld(8))
				{
					setFacing(false);
					// params[2] > 0, copied from the catcher, allows a sideways drift of 3 px per
					// tick (768).
					if (params[2] > 0)
						velX = 768;
					break;
				}
				if (GameCanvas.isKeyHeld(4))
				{
					setFacing(true);
					if (params[2] > 0)
						velX = -768;
				}
				break;
			}
			if (frameDone)
			{
				GameCanvas.cameraMargin = 30;
				setAnimation(8, false);
			}
			break;
		case 8:
			if (action == 38)
			{
				// Action 38 is the stumble set by the scroll bounce. It returns to 35 and then
				// tries to pass through a wall ahead.
				GameCanvas.redrawHud = true;
				setAnimation(35, false);
				// Passing through needs a solid tile at the leading edge followed by four more
				// solid tiles to the right in the same row. This is tried per 8 px row across the
				// box height.
				final int wallX = (posX >> 8) + hitBox[2] - 1;
				boolean wallFound = false;
				for (int rowY = (posY >> 8) + hitBox[1]; rowY < (posY >> 8) + hitBox[3] + 8; rowY += 8)
				{
					wallFound = false;
					if (isSolidTile(GameCanvas.getTileId(wallX << 8, rowY << 8)))
					{
						wallFound = true;
						for (int step = 1; step < 5; step++)
						{
							if (!isSolidTile(GameCanvas.getTileId(wallX + 8 * step << 8, rowY << 8)))
							{
								wallFound = false;
								break;
							}
						}
						if (wallFound)
							break;
					}
				}
				if (!wallFound)
					break;
				boolean searchUp = true;
				int downY;
				// Looks for the first free row below the box top, bounded by the map height. If
				// there is none, it searches upwards from the box bottom instead.
				for (downY = (posY >> 8) + hitBox[1]; isSolidTile(GameCanvas.getTileId(wallX << 8, downY << 8)) && downY < GameCanvas.mapRows * 8; downY += 8)
				{
				}
				if (downY < GameCanvas.mapRows * 8 && !isSolidTile(GameCanvas.getTileId(wallX << 8, downY << 8)))
				{
					// The top edge lands 1 px below the top of the first free row.
					posY = downY - downY % 8 + 1 - hitBox[1] << 8;
					searchUp = false;
				}
				if (searchUp)
				{
					int upY;
					for (upY = (posY >> 8) + hitBox[3]; isSolidTile(GameCanvas.getTileId(wallX << 8, upY << 8)) && upY >= 0; upY -= 8)
					{
					}
					// The bottom edge lands on the last pixel of the free row.
					posY = upY - upY % 8 + 8 - 1 - hitBox[3] << 8;
				}
				break;
			}
			if (GameCanvas.isKeyHeld(1))
			{
				// setAnimation resets velY and gravity through loadSpeeds, so they are saved and
				// restored. The new animation's speeds load anyway unless rangeMax shows easing
				// still running the other way.
				final int savedVelY = velY;
				final int savedGravity = gravity;
				setAnimation(36, false);
				velY = savedVelY;
				gravity = savedGravity;
				if (rangeMax >= 0)
					loadSpeeds();
			} else if (GameCanvas.isKeyHeld(2))
			{
				final int savedVelY = velY;
				final int savedGravity = gravity;
				setAnimation(37, false);
				velY = savedVelY;
				gravity = savedGravity;
				if (rangeMax <= 0)
					loadSpeeds();
			} else if (action == 36 || action == 37)
			{
				final int savedVelY = velY;
				final int oldAction = action;
				setAnimation(35, false);
				if (oldAction == 36)
					rangeMax = 1;
				else
					rangeMax = -1;
				velY = savedVelY;
			}
			// rangeMax marks the release direction (+1 after 36, -1 after 37). Gravity is off, and
			// velY loses a quarter per tick until it is under 1 px: -1536, -1152, -864, -648,
			// -486, -365, -274, -206 stops after seven ticks.
			if (rangeMax != 0)
			{
				gravity = 0;
				velY -= velY / 4;
				if (rangeMax > 0 && velY >= -256 || rangeMax < 0 && velY <= 256)
				{
					rangeMax = 0;
					velY = 0;
					if (action != 35)
						loadSpeeds();
				}
			}
			break;
		case 9:
		{
			GameCanvas.redrawHud = true;
			// During set-up, arcPhase climbs from 1 to 3 over two ticks, and the pull runs on the
			// tick it reaches 3.
			if (arcPhase < 3)
			{
				if (++arcPhase == 3)
				{
					// pull towards the target before swinging
					final int ropeY = posY - 6400;
					// 3932160 is 60 px in fixed point shifted 8 more bits, so ratio is 60 px
					// divided by the approximate distance, with 8 fractional bits. The
					// interpolation puts the rope point (25 px above posY) 60 px from the target:
					// at 120 px the ratio is 128, the midpoint. Closer than 60 px the ratio
					// exceeds 256 and the point moves outwards.
					final int ratio = 3932160 / combineMagnitude(targetX - posX, targetY - ropeY);
					posX = posX * ratio + targetX * (256 - ratio) >> 8;
					final int newY = ropeY * ratio + targetY * (256 - ratio) >> 8;
					posY = newY + 6400;
					startX = posX;
					startY = posY;
					// spanX is twice the horizontal offset, so the swing runs symmetrically past
					// the target. For a target on the left the span is made positive and arcIndexX
					// starts at 8, the far end of ARC_X, so the swing begins at the current
					// position heading back.
					spanX = targetX - posX << 1;
					if (spanX < 0)
					{
						spanX = -spanX;
						startX -= spanX;
						arcIndexX = 8;
					} else
						arcIndexX = 0;
					spanY = targetY + 15360 - newY >> 1;
					arcIndexY = 0;
					arcPhase = 4;
					swinging = false;
				}
			} else if (arcPhase != 5)
			{
				// Any key in mask 1048579 releases the swing. Key 32 while left of the anchor, or
				// key 128 while right of it, also releases it, except at the centre (action 31).
				if (!GameCanvas.isKeyPressed(1048579) && (action == 31 || (!GameCanvas.isKeyPressed(32) || posX >= focusTarget.posX)
						&& (!GameCanvas.isKeyPressed(128) || posX <= focusTarget.posX)))
				{
					// arcIndexX 4 is half way along ARC_X's rising part. There, once, a 120 px
					// span with a 5 px dip replaces the entry span.
					if (!swinging && arcIndexX == 4)
					{
						startX = targetX - 15360;
						startY = targetY + 12800 + 6400;
						spanX = 30720;
						spanY = 1280;
						swinging = true;
					}
					if (spanX != 0 || spanY != 0)
					{
						startX = targetX - (spanX >> 1);
						startY = targetY + 15360 + 6400 - spanY;
						// Offsets are 32nds of the span. Example: spanX 30720 (120 px) at ARC_X[4]
						// = 16 puts posX 60 px past startX.
						posX = startX + (spanX * ARC_X[arcIndexX] >> 5);
						posY = startY + (spanY * ARC_Y[arcIndexY] >> 5);
						if (++arcIndexX >= ARC_X.length)
							arcIndexX = 0;
						if (++arcIndexY >= ARC_Y.length)
							arcIndexY = 0;
					}
					int dx;
					// Within 30 px of the target horizontally counts as the centre (action 31).
					if (Math.abs(dx = posX - targetX >> 8) < 30)
					{
						setAnimation(31, true);
						targetIndex = -1;
					} else if (dx > 0)
					{
						// Right of the anchor, facing left shows 30, and facing right shows 32 and
						// renews marker 9. Left of the anchor the choice is mirrored.
						if (facingLeft)
						{
							setAnimation(30, true);
							targetIndex = -1;
						} else
						{
							setAnimation(32, true);
							startTimedAction(9);
						}
					} else if (facingLeft)
					{
						setAnimation(32, true);
						startTimedAction(9);
					} else
					{
						setAnimation(30, true);
						targetIndex = -1;
					}
					// A moving anchor (rangeMax > rangeMin) adds its velX to the player's.
					if (focusTarget != null && focusTarget.rangeMax > focusTarget.rangeMin)
						velX += focusTarget.velX;
				} else
				{
					// On release, the anchor's script gets key -30. From the centre the player
					// falls in mode 3. Elsewhere, an anchor ahead chains a new swing from action
					// 32; otherwise the player leaves in mode 1, turned round after action 30.
					targetIndex = -1;
					focusTarget.tryAction(-30, focusTarget.actionCode, true);
					if (action == 31)
						changeMode(3);
					else
					{
						findFocusTarget();
						if (focusTarget != null && action == 32)
						{
							setAnimation(30, true);
							changeMode(9);
							break;
						}
						if (action == 30)
							facingLeft = !facingLeft;
						changeMode(1);
						setAnimation(7, false);
						arcPhase = 5;
					}
					GameCanvas.redrawHud = true;
				}
			}
			triggerNearbyEvents();
			break;
		}
		case 11:
			// Action 33 plays first; the actor then rises 50 px (12800) and continues in 34.
			if (action == 33)
			{
				if (frameDone)
				{
					posY -= 12800;
					setAnimation(34, false);
				}
				break;
			}
			// After that, gravity is 2 px per tick per tick (512), a side key accelerates that
			// way, and key mask 1048577 reverses gravity. Both speeds stop at 6 px per tick
			// (1536).
			gravity = 512;
			accelX = 0;
			if (GameCanvas.isKeyHeld(4))
			{
				facingLeft = true;
				accelX = -512;
			} else if (GameCanvas.isKeyHeld(8))
			{
				facingLeft = false;
				accelX = 512;
			} else if (GameCanvas.isKeyHeld(1048577))
			{
				gravity = -512;
				if (velY < 0)
					velY = 512;
			}
			if (Math.abs(velX) > 1536)
				velX = velX < 0 ? -1536 : 1536;
			if (Math.abs(velY) > 1536)
				velY = velY < 0 ? -1536 : 1536;
			break;
		case 14:
			// variant steps 0, 3, 4 over two updates, and draw passes it to the sprite bank. Then
			// the clone goes and frees its count.
			if (variant < 3)
			{
				variant = 3;
				return;
			}
			if (variant == 3)
			{
				variant = 4;
				return;
			}
			deactivate(false);
			cloneCount--;
			return;
		case 15:
		{
			// Looks for the first on-screen actor of four state and action pairs that lies ahead
			// of the player. For that actor it picks the aiming animation and sets the end of the
			// aim line, and once the animation ends it acts on the actor.
			int i = 0;
			while (i < GameCanvas.entityCount)
			{
				final Entity other = GameCanvas.entities[i];
				if ((other.state != 11 || other.action != 16) && (other.state != 6 || other.action != 0)
						&& (other.state != 12 || other.action != 13) && (other.state != 7 || other.action != 4) || !GameCanvas.isOnScreen(other)
						|| (posX >= other.posX || facingLeft) && (posX <= other.posX || !facingLeft))
				{
					i++;
					continue;
				}
				setAnimation(other.state == 7 ? 29 : 40, false);
				if (target != null)
					velX = target.velX;
				aimX = (other.posX >> 8) + other.drawBox[0];
				aimY = (other.posY >> 8) + other.drawBox[1];
				if (frameDone)
				{
					if (other.state == 11)
						other.setAnimation(17, false);
					else if (other.state == 7)
						other.applyFocusRange();
					else if (other.state == 12)
						other.setAnimation(15, false);
					else if (other.state == 6)
					{
						aimX = (other.posX >> 8) + other.hitBox[facingLeft ? 2 : 0];
						aimY = (other.posY >> 8) + other.hitBox[1] + 3;
						other.tryInteract(this);
					}
				}
				break;
			}
			// Returns to mode 0, or to the previous mode when standing on something, matching that
			// target's speed if the mode is 18.
			if (frameDone)
			{
				changeMode(target == null ? 0 : prevMode);
				if (mode == 18)
					velX = target.velX;
			}
			break;
		}
		case 16:
			// The push goes on while a direction key is held and it is not the one opposite the
			// facing. On release the block returns to its rest action, which is 0 for state 12.
			if (GameCanvas.isKeyHeld(12) && (!GameCanvas.isKeyHeld(4) || facingLeft) && (!GameCanvas.isKeyHeld(8) || !facingLeft))
				break;
			if (target.state == 12)
				target.setAnimation(0, false);
			else
				target.setAnimation(target.params[0], false);
			changeMode(0);
			break;
		case 17:
			// Edge-grab sequence 12, 14, 15. During 15 the head row is probed every 8 px across
			// the box, and a solid tile drops the player beside the target in mode 3.
			if (frameDone)
			{
				if (action == 12)
				{
					setAnimation(14, false);
					break;
				}
				if (action == 14)
					setAnimation(15, false);
				break;
			}
			if (action == 15)
			{
				final int headY = posY + (hitBox[1] << 8);
				for (int probeX = posX + (hitBox[0] << 8); probeX < posX + (hitBox[2] << 8); probeX += 2048)
				{
					if (isSolidTile(GameCanvas.getTileId(probeX, headY)))
					{
						if (facingLeft)
							posX = target.posX + (target.hitBox[2] - hitBox[0] + 1 << 8);
						else
							posX = target.posX + (target.hitBox[0] - hitBox[2] - 1 << 8);
						posY = target.posY;
						target = null;
						changeMode(3);
						velX = 0;
						break;
					}
				}
			}
			break;
		case 18:
			prevFacing = facingLeft;
			if (target.state == 12 && target.action == 1)
			{
				if (target.state == 12 && target.action == 2)
					break;
				// On a state-12 ride at action 1, aimX is a drift of 2 px per tick whose side
				// follows the parity of stateTimer. Holding key 4 against a rightward drift, or
				// key 8 against a leftward one, recentres the player on the target and pauses for
				// 8 ticks (stateTime -8). Otherwise marker 7 or 8 is shown.
				if (aimX == 0)
				{
					aimX = 512;
					if ((GameCanvas.stateTimer & 1) == 0)
						aimX = -aimX;
				} else if (aimX > 0 && stateTime > 0)
				{
					if (GameCanvas.isKeyHeld(4))
					{
						aimX = 0;
						posX = target.posX;
						stateTime = -8;
					} else
						startTimedAction(7);
				} else if (aimX < 0 && stateTime > 0)
				{
					if (GameCanvas.isKeyHeld(8))
					{
						aimX = 0;
						posX = target.posX;
						stateTime = -8;
					} else
						startTimedAction(8);
				}
				// While stateTime is positive, the player drifts by aimX and sinks stateTime px
				// below the surface.
				player.velX = target.velX + (player.stateTime > 0 ? aimX : 0);
				player.posY = target.posY + target.velY + (target.hitBox[1] << 8);
				if (player.stateTime > 0)
					player.posY += player.stateTime << 8;
				if (GameCanvas.isKeyPressed(161))
				{
					changeMode(1);
					target = null;
				}
				break;
			}
			if (action == 22 && !frameDone)
			{
				triggerNearbyEvents();
				break;
			}
			// At an edge of the target, while the target is not moving away from that edge, the
			// player snaps to the edge at the target's next position and starts edge animation 66.
			if (action == 0 && target.state != 14
					&& (facingLeft && posX < target.posX + (target.hitBox[0] << 8) && target.velX >= 0
							|| !facingLeft && posX > target.posX + (target.hitBox[2] << 8) && target.velX <= 0))
			{
				posX = target.posX + target.velX + (target.hitBox[facingLeft ? 0 : 2] << 8);
				setAnimation(66, false);
				break;
			}
			if (action == 66 && frameDone)
			{
				setAnimation(67, false);
				break;
			}
			if (action == 68 && frameDone)
			{
				facingLeft = !facingLeft;
				setAnimation(1, false);
				break;
			}
			if (GameCanvas.isKeyHeld(12))
			{
				if (action != 66 && action != 67 || (!facingLeft || !GameCanvas.isKeyHeld(8)) && (facingLeft || !GameCanvas.isKeyHeld(4)))
				{
					setFacing(GameCanvas.isKeyHeld(4));
					setAnimation(1, prevFacing ^ facingLeft);
					// Walking on the target adds its speed to the player's.
					velX = baseSpeed;
				} else
				{
					posX = target.posX + target.velX + (target.hitBox[facingLeft ? 0 : 2] << 8);
					setAnimation(68, false);
				}
				velX += target.velX;
				break;
			}
			// Leaving the target in mode 1 adds its speeds to the player's.
			if (GameCanvas.isKeyPressed(161))
			{
				changeMode(1);
				velY += target.velY;
				velX += target.velX;
				target = null;
				break;
			}
			if (GameCanvas.isKeyPressed(1048576))
			{
				if (pendingEvent == 15)
				{
					changeMode(15);
					break;
				}
				if (pendingEvent == 9)
				{
					focusTarget = GameCanvas.getActor(player.params[0]);
					if (focusTarget != null)
					{
						setAnimation(29, true);
						changeMode(9);
						break;
					}
					changeMode(5);
					break;
				}
				setAnimation(22, false);
				velX = target.velX;
				break;
			}
			// Standing still moves the player with the target.
			if (action < 66)
			{
				setAnimation(0, false);
				velX = target.velX;
			}
			break;
		case 19:
			// While at action 64, the player follows the lifted actor. The end of 50 starts 64 and
			// sends the actor to 8. Key mask 1048577, with the actor's lives at 0, sends it to 7
			// with lives 10. The end of 49 puts the player beside it in mode 0.
			if (player.action == 64)
			{
				posX = target.posX;
				posY = target.posY;
			}
			if (frameDone && action == 50)
			{
				setAnimation(64, false);
				target.setAnimation(8, false);
				break;
			}
			if (action == 64 && target.lives == 0 && stateTime > 1 && GameCanvas.isKeyPressed(1048577))
			{
				target.setAnimation(7, false);
				target.lives = 10;
				break;
			}
			if (frameDone && action == 49)
			{
				if (posX > target.posX)
					posX = target.posX + (target.hitBox[2] - hitBox[0] << 8);
				else
					posX = target.posX + (target.hitBox[0] - hitBox[2] << 8);
				target.setAnimation(8, false);
				target = null;
				fireAttacks = true;
				depth = 60;
				changeMode(0);
			}
			break;
		case 20:
			// rangeMin, when positive, is the action that changeMode(20) saved, restarted once
			// here.
			if (rangeMin > 0)
			{
				setAnimation(rangeMin, false);
				rangeMin = 0;
			}
			break;
		case 22:
			// Returns before the tail, so no contacts, tile collision or camera checks run in mode
			// 22.
			return;
		case 23:
			if (action == 33)
			{
				if (frameDone)
				{
					posY -= 12800;
					setAnimation(39, false);
					accelX = facingLeft ? -512 : 512;
				}
				break;
			}
			// rangeMin and rangeMax keep the speeds from before this tick. After setAnimation
			// reloads speeds, an axis left at 0 takes its old speed back. Held keys set 6 px per
			// tick (1536).
			rangeMin = velX;
			rangeMax = velY;
			if (GameCanvas.isKeyHeld(4))
			{
				prevFacing = true;
				facingLeft = true;
				setAnimation(35, false);
				velX = -1536;
			} else if (GameCanvas.isKeyHeld(8))
			{
				prevFacing = false;
				facingLeft = false;
				setAnimation(35, false);
				velX = 1536;
			} else if (GameCanvas.isKeyHeld(1048577))
			{
				setAnimation(36, false);
				velY = -1536;
			} else if (GameCanvas.isKeyHeld(2))
			{
				setAnimation(37, false);
				velY = 1536;
			} else
			{
				setAnimation(39, false);
			}
			if (velX == 0)
				velX = rangeMin;
			if (velY == 0)
				velY = rangeMax;
			if (velX < -1536)
				velX = -1536;
			break;
		default:
			break;
		}
		// Set when falling faster than 30 px per tick (7680); changeMode(0) uses it to pick
		// animation 11 instead of 10.
		if (velY >> 8 > 30)
			fastFall = 1;
		else
			fastFall = 0;
		// The switch above reads pendingEvent, and it is cleared here. handlePickup, reached from
		// updatePhysics, may set it again for the next tick's switch.
		pendingEvent = 0;
		updatePhysics();
		final boolean scrolling = mode == 8;
		// Keeps the velX from before tile collision for the bounce below.
		rangeBottom = velX;
		if (scrolling && tryTeleport())
			velY = 0;
		// Tile collision is skipped when the player is still, in modes 20 and 6, and in scroll
		// mode during invulnerability.
		if ((velX != 0 || velY != 0) && mode != 20 && mode != 6 && (mode != 8 || rangeRight <= 0))
			resolveTileCollision();
		if (scrolling)
		{
			if (GameCanvas.stage == 3)
			{
				// cameraSpeedCurrent ramps from 8 at the map's left edge towards 12 near its
				// middle, and is 13 for the right half. mapCols * 8 << 7 is half the map width
				// in fixed point, so a quarter of the way across gives 5 * 0.5 + 8, truncated to
				// 10.
				if (posX >= GameCanvas.mapCols * 8 << 7)
					GameCanvas.cameraSpeedCurrent = 13;
				else
					GameCanvas.cameraSpeedCurrent = 5 * posX / (GameCanvas.mapCols * 8 << 7) + 8;
			}
			if (lives <= 0)
				changeMode(6);
			if (velX != 0)
			{
				if (GameCanvas.cameraSpeed < GameCanvas.cameraSpeedCurrent && GameCanvas.stateTimer % 3 == 0)
				{
					GameCanvas.cameraSpeed++;
					velX += 256;
				}
				// Speed converges on the camera speed. It snaps when within 1 px; otherwise it
				// closes a fifth of the gap per tick (1536 towards 2560 becomes 1740). When
				// already further ahead than rangeMin, it runs 1 px per tick slower to drift back.
				if (Math.abs(velX - (GameCanvas.cameraSpeed << 8)) < 256)
					velX = GameCanvas.cameraSpeed << 8;
				if (velX != GameCanvas.cameraSpeed << 8)
					velX += ((GameCanvas.cameraSpeed << 8) - velX) / 5;
				if (posX - (GameCanvas.cameraX << 8) > rangeMin && velX == GameCanvas.cameraSpeed << 8)
					velX = GameCanvas.cameraSpeed - 1 << 8;
			} else
			{
				// In scroll mode a zero velX after collision means the runner was stopped. It
				// bounces back at half its earlier speed, the camera speed halves, 10 ticks of
				// invulnerability start and a life is lost.
				setAnimation(38, false);
				velX = rangeBottom / 2;
				GameCanvas.cameraSpeed /= 2;
				rangeRight = 10;
				lives--;
				if (lives <= 0)
					changeMode(6);
			}
		}
		// Rising into tryClimb's probe stops vertical motion and gravity.
		if (velY < 0 && tryClimb(true))
		{
			velY = 0;
			gravity = 0;
		}
		if (GameCanvas.cameraLocked)
		{
			// With the camera locked, the player stays inside the 128 px view. In mode 20,
			// reaching either side calls GameCanvas.setState(14) instead.
			if (posX + velX < GameCanvas.cameraX << 8)
			{
				if (mode == 20)
					GameCanvas.setState(14);
				else
				{
					velX = 0;
					posX = GameCanvas.cameraX << 8;
				}
			} else if (posX + velX >= GameCanvas.cameraX + 128 << 8)
			{
				if (mode == 20)
					GameCanvas.setState(14);
				else
				{
					velX = 0;
					posX = GameCanvas.cameraX + 128 << 8;
				}
			}
		}
		// deltaX and deltaY end the tick holding the position, not a difference.
		deltaX = posX;
		deltaY = posY;
	}

	final void respawn()
	{
		// Stage 7 restores the whole level data from its backup and removes state-5 actors. Stages
		// 3 and 7 restart in scroll mode 8; others snap to the ground in mode 0.
		posX = savedX;
		posY = savedY;
		lives = 4;
		facingLeft = savedFacing;
		prevFacing = facingLeft;
		GameCanvas.target = this;
		pendingEvent = 0;
		focusTarget = null;
		for (int i = 0; i < GameCanvas.entityCount; i++)
		{
			final Entity other = GameCanvas.entities[i];
			if (other.state == 5)
			{
				if (GameCanvas.stage == 7)
				{
					other.deactivate(false);
				} else
				{
					// Other state-5 actors get 24 lives and go back to their saved positions.
					other.lives = 24;
					other.posX = readSavedX(other.index);
					other.posY = readSavedY(other.index);
				}
			}
		}
		linkedIndex = -1;
		GameCanvas.redrawHud = true;
		GameCanvas.cameraX = GameCanvas.respawnCameraX;
		GameCanvas.cameraY = GameCanvas.respawnCameraY;
		GameCanvas.tileDirty = true;
		if (GameCanvas.stage != 3 && GameCanvas.stage != 7)
		{
			snapToGrid();
			changeMode(0);
			return;
		}
		if (GameCanvas.stage == 7)
			System.arraycopy(GameCanvas.levelDataCopy, 0, GameCanvas.levelData, 0, GameCanvas.levelData.length);
		facingLeft = false;
		prevFacing = facingLeft;
		if (GameCanvas.cameraSpeed == 0)
			GameCanvas.cameraSpeed = 1;
		changeMode(8);
		setAnimation(35, true);
		GameCanvas.cameraLocked = false;
	}

	private void changeMode(final int mode)
	{
		// Clones in mode 14 never change mode. prevMode and modeTime are set only after the
		// switch, so cases still see the old mode in this.mode. Cases that call changeMode again
		// return, so only the inner call records prevMode.
		if (this.mode == 14)
			return;
		// Every mode change re-enables the shadow; the mode-18 case may disable it again
		// afterwards.
		if (shadow != null)
			shadow.lives = 1;
		prevFacing = facingLeft;
		attackPending = false;
		GameCanvas.cameraMargin = 30;

		switch (mode)
		{
		case 0:
			target = null;
			// After falls (actions 8, 16, 56, 57), landing animation 10 or 11 follows, chosen by
			// fastFall from the last updateMovement.
			if (action == 8 || action == 16 || action == 56 || action == 57)
			{
				if (fastFall == 0)
					setAnimation(10, false);
				else if (fastFall == 1)
					setAnimation(11, false);
				fastFall = 0;
			} else if (frameDone || action == 59)
				setAnimation(0, false);

			GameCanvas.redrawHud = true;

			// handlePickup sets category 100 while the player is in the air, which turns this
			// landing into mode 20.
			if (this.category == 100)
			{
				changeMode(20);
				return;
			}
			break;

		case 1:
			GameCanvas.target = this;
			// With key mask 160 pressed, facing follows key 32.
			if (GameCanvas.isKeyPressed(160))
				facingLeft = GameCanvas.isKeyPressed(32);
			setAnimation(6, false);
			prevFacing = facingLeft;
			break;
		case 2:
			setAnimation(12, false);
			// Hangs from the ledge corner recorded by landOn. If tile 1 is already under the feet,
			// it goes straight to standing.
			posY = tempY - (hitBox[1] << 8);

			if (facingLeft)
				posX = tempX - (hitBox[0] << 8);
			else
				posX = tempX - (hitBox[2] << 8);
			if (GameCanvas.getTileId(posX, posY + (hitBox[3] << 8)) != 1)
				break;
			changeMode(0);
			snapTile(true, true);
			return;
		case 3:
			GameCanvas.target = this;
			GameCanvas.redrawHud = true;

			// Leaving mode 23 releases cameraFixed, and a block the player was holding returns to
			// its rest action.
			if (this.mode == 23)
				GameCanvas.cameraFixed = false;
			setAnimation(16, false);

			if (target != null && target.category == 1280)
				target.setAnimation(target.params[0], false);
			break;
		case 4:
			// Leaving a push (mode 16) releases the block before the hurt animation starts.
			if (this.mode == 16)
			{
				target.setAnimation(target.params[0], false);
				target = null;
			}
			if (lastHitCode == -10)
				setAnimation(19, false);
			else
				setAnimation(17, false);
			break;
		case 5:
			for (int i = 0; i < GameCanvas.entityCount; i++)
			{
				final Entity other = GameCanvas.entities[i];
				if (other.state != 6 && other.state != 4)
					continue;
				if (other.dead)
					continue;
				if (other.actionCode == 2)
					continue;
				if (other.lives <= 0)
					continue;
				// Candidates must be alive, within 50 px (12800) on both axes and facing the same
				// way.
				if (Math.abs(other.posX - posX) >= 12800 || Math.abs(other.posY - posY) >= 12800)
					continue;
				if (other.facingLeft != facingLeft)
					continue;
				// == binds looser than <, so this tests that the other actor lies on the side
				// being faced; only then is the close-range action 48 used.
				if (facingLeft == other.posX - posX < 0)
				{
					setAnimation(48, false);
					break;
				}
			}
			if (action == 48)
				break;
			// Without a close target, randomRange(0, 2) below 2 picks action 22 two times in
			// three, otherwise 44.
			if (randomRange(0, 2) < 2)
			{
				setAnimation(22, false);
			} else
			{
				setAnimation(44, false);
			}
			break;
		case 6:
			// In the scroll actions 34..39, death uses animation 70 and locks the camera.
			// Otherwise it uses 20 on the ground and 21 in the air.
			if (action >= 34 && action <= 39)
			{
				setAnimation(70, false);
				GameCanvas.redrawHud = true;
				GameCanvas.cameraLocked = true;
			} else
			{
				if (velY == 0)
					setAnimation(20, false);
				else
					setAnimation(21, false);
			}
			break;
		case 7:
			// cameraMargin was reset to 30 above, so hanging with action 51 leaves it at 15.
			if (action == 51)
				GameCanvas.cameraMargin >>= 1;
			break;
		case 9:
			// Requires focusTarget. The swing starts in arcPhase 1 and reaches the pull step on
			// the second update.
			targetX = focusTarget.posX;
			targetY = focusTarget.posY;
			focusTarget.applyFocusRange();
			arcPhase = 1;
			target = null;
			break;
		case 11:
		case 23:
			setAnimation(33, false);
			if (this.mode == 23)
				GameCanvas.cameraFixed = true;
			break;
		case 18:
			if (action == 21)
			{
				velY = 0;
				changeMode(6);
				return;
			}
			// y goes to the target's top edge. A 1280 block outside state 11 is ridden facing
			// right with animation 65, which hides the shadow. Other targets clamp x into their
			// hit box span.
			this.posY = target.posY + (target.hitBox[1] << 8);
			if (target.state != 14)
			{
				if (this.mode == 17)
					posX += facingLeft ? -3072 : 3072;
				else
					posX = target.posX;
				if (target.category == 1280 && target.state != 11)
				{
					target.facingLeft = false;
					facingLeft = false;
					setAnimation(65, false);

					GameCanvas.target = target;
					target.setAnimation(target.params[0] + 1, false);
					aimX = 0;
					shadow.lives = 0;
					break;
				}
				if (posX > target.posX + (target.hitBox[2] << 8))
					posX = target.posX + (target.hitBox[2] << 8);
				else if (posX < target.posX + (target.hitBox[0] << 8))
				{
					posX = target.posX + (target.hitBox[0] << 8);
				}
				this.setAnimation(0, false);
			}
			break;
		case 20:
			// rangeMin is first a spawn id passed to spawnActor. In scroll mode it then keeps the
			// current action for mode 20 to restore, and vertical motion stops.
			if (rangeMin > 0)
			{
				GameCanvas.spawnActor(this.rangeMin, true);
				if (this.mode == 8)
				{
					rangeMin = action;
					gravity = 0;
					velY = 0;
				} else
				{
					this.setAnimation(0, false);
					rangeMin = 1;
				}
			} else if (this.mode == 8)
			{
				gravity = 0;
				velY = 0;
			} else
				this.setAnimation(1, false);
			break;
		default:
			break;
		}
		prevMode = this.mode;
		this.mode = mode;
		modeTime = 0;
	}

	private boolean tryTeleport()
	{
		if (velY == 0)
			return false;
		// Returns true when the vertical move must stop. Either the leading edge left the map
		// rows, or it entered tile 1 and the box was moved to the first free row back the way it
		// came (below when rising, above when falling).
		final int nextY = (posY + velY) >> 8;
		int edgeY;
		if (velY > 0)
			edgeY = nextY + (hitBox[3] + 2);
		else
			edgeY = nextY + hitBox[1];

		if (edgeY >= 0 && edgeY < GameCanvas.mapRows * 8)
		{
			if (GameCanvas.getTileId(posX, edgeY << 8) == 1)
			{
				// Starts just past the hit row, back along the motion. Falling with the edge at y
				// 50 (row 48..55) gives 47, and if 47 is free the bottom edge plus 2 is placed
				// there.
				int freeY = edgeY - edgeY % 8;
				if (velY < 0)
					freeY += 8;
				else
					freeY--;
				while (freeY > 0 && freeY < GameCanvas.mapRows * 8 && GameCanvas.getTileId(posX, freeY << 8) == 1)
				{
					if (velY < 0)
						freeY += 8;
					else
						freeY -= 8;
				}
				if (velY < 0)
					freeY = freeY - hitBox[1];
				else
					freeY = freeY - (hitBox[3] + 2);
				posY = freeY << 8;
				return true;
			}
			return false;
		} else
			return true;
	}

	/**
	 * Player collision against the tile map. After the tile-0 check, it blocks horizontal motion
	 * by the columns the box would enter. Then it either probes up or down for ceilings, ledges
	 * and landings, or, on the ground, follows slopes and detects walking off.
	 */
	private void resolveTileCollision()
	{
		// Tile 0 at the position, outside mode 18, spawns actor 12 at action 24, switches to mode
		// 22 and starts a fade. Nothing changes if the spawn fails.
		if (GameCanvas.getTileId(posX, posY) == 0 && mode != 18)
		{
			Entity splash;
			if ((splash = GameCanvas.spawnActor(12, false)) != null)
			{
				splash.posX = posX;
				splash.posY = posY;
				splash.setAnimation(24, false);
				splash.depth = 61;
				setAnimation(64, false);
				changeMode(22);
				posY -= 4096;
				GameCanvas.fadeOut = true;
				GameCanvas.progress = 0;
			}
			return;
		}
		if (mode != 18)
			snapTile(false, true);
		int edgeX;
		if (velX != 0)
		{
			edgeX = posX + ((velX < 0 ? hitBox[0] : hitBox[2]) << 8);
		} else
			edgeX = posX + ((facingLeft ? hitBox[0] : hitBox[2]) << 8);
		// footY is 2 px below the bottom of the hit box.
		final int footY = posY + (hitBox[3] << 8) + 512;
		int nextX = edgeX + velX;
		// For vertical moves over one tile per tick, the probe looks only 4 px down or 8 px up
		// (1024, -2048) instead of the full step.
		final boolean bigStep = Math.abs(velY >> 8) > 8;
		int nextFootY;
		if (!bigStep)
			nextFootY = footY + velY;
		else
			nextFootY = footY + (velY > 0 ? 1024 : -2048);
		if (mode == 8 && nextFootY >= GameCanvas.mapRows * 8 << 8)
			nextFootY = GameCanvas.mapRows * 8 - 1 << 8;
		// Gives the extra tile rows the box spans. A box from -16 to 0 gives (0 + 2 + 16) / 8 =
		// 2, so rows 0..2 of the column are checked.
		final int rows = (hitBox[3] + 2 - hitBox[1]) / 8;
		final byte[] column = GameCanvas.readCellRow(nextX, nextFootY, rows);
		for (int row = 0; row <= rows; row++)
		{
			// Tile 14 blocks sideways except in modes 23 and 11; touching tile 2 in mode 23 ends
			// that mode.
			if (column[row] != 1 && (column[row] != 14 || mode == 23 || mode == 11))
			{
				if (column[row] == 2 && mode == 23)
					changeMode(3);
			} else if ((row != 0 || !isSolidTile(GameCanvas.getTileId(posX, footY)) && mode != 18) && mode != 20)
			{
				// Reaching here, the foot row blocks only when the ground under the feet is not
				// solid and the player is not riding; mode 20 is never blocked. Mode 16 keeps x
				// and only loses speed.
				if (mode != 16)
				{
					if (velX < 0)
					{
						// Moving left puts the left edge 1 px inside the column it reached, so a
						// left edge at 37 px gives 33. Moving right puts the right edge on the
						// last pixel of that column.
						posX = (edgeX >> 8) / 8 * 8 - hitBox[0] + 1 << 8;
						edgeX = posX + (hitBox[0] << 8);
					} else if (velX > 0)
					{
						posX = ((edgeX >> 8) / 8 + 1) * 8 - hitBox[2] - 1 << 8;
						edgeX = posX + (hitBox[2] << 8);
					}
				}
				velX = 0;
				nextX = edgeX;
				break;
			}
		}
		// Only airborne modes probe vertically here. Modes 0, 4 and 16 and most attack frames in
		// mode 5 use the ground check in the else branch.
		if (mode != 0 && mode != 4 && mode != 16 && (mode != 5 || action >= 24 && (action < 41 || action > 47)))
		{
			if (velY < 0)
			{
				// Probes the column at nextX one row per 4 px of rise, stepping down from the
				// head. Tile 1 ends the rise: the player bumps under it when the tile above or
				// behind it is filled, and otherwise grabs it as a ledge. Any other tile tries the
				// next column as a ledge.
				int headY = posY + (hitBox[1] << 8) + velY;
				final int col = (nextX >> 8) / 8;
				int step = 1;
				do
				{
					final int row = ((headY >> 8) + 1) / 8;
					final int tile;
					if ((tile = GameCanvas.getTileAt(col, row)) == 1)
					{
						if (tile == 1)
						{
							velY = 0;
							gravity = 0;
							if (GameCanvas.getTileAt(col, row - 1) != -1)
							{
								posY = (row + 1) * 8 - hitBox[1] << 8;
								return;
							}
							if (GameCanvas.getTileAt(col + (facingLeft ? 1 : -1), row) != -1)
							{
								posY = (row + 1) * 8 - hitBox[1] << 8;
								return;
							}
							tryLanding(col, row);
							return;
						}
					} else
					{
						tryLanding(col + (facingLeft ? -1 : 1), row);
					}
					step++;
					headY -= 1024;
				} while (step * 8 / 2 < Math.abs(velY >> 8));
				return;
			}
			if (velY > 0)
			{
				int waterY = 0;
				if (velX == 0)
					nextX = posX;
				int probeY = posY;
				// remaining starts as lives and drops to 0 once a tile 0 is passed. At 0, the
				// first solid hit puts the actor at that tile-0 point instead of stepping forward.
				int remaining = lives;
				do
				{
					// Probes every 4 px down from posY, not from the feet, as far as the new
					// position.
					probeY += 1024;
					final int tile;
					if (isSolidTile(tile = GameCanvas.getTileId(nextX, probeY)))
					{
						final int below;
						if ((below = GameCanvas.getTileId(posX, probeY)) != -1 && (below != 14 || mode != 11))
						{
							if (remaining == 0)
							{
								posX = nextX;
								posY = waterY;
								velY = 0;
								velX = 0;
								// mode is set directly, skipping changeMode. The recursive call
								// then meets the tile-0 check first at the new position.
								mode = -1;
								resolveTileCollision();
								return;
							}
							stepForward();
							return;
						}
						// A solid tile at nextX while posX reads -1 (or 14 in mode 11) only stops
						// horizontal motion.
						velX = 0;
					} else if (tile == 0)
					{
						remaining = 0;
						waterY = probeY;
					}
				} while (probeY < posY + velY);

				final int col = (nextX >> 8) / 8;
				final int lastRow = ((posY >> 8) + hitBox[1] + (velY >> 8)) / 8;
				// Scans ledge rows around the top edge, from roughly before this tick's step to
				// after it, in this column and then the one ahead.
				for (int row = ((posY >> 8) + hitBox[1] - (velY - gravity >> 8) + 4) / 8; row <= lastRow; row++)
				{
					if (!tryLanding(col, row))
						tryLanding(col + (facingLeft ? -1 : 1), row);
				}
			}
		} else
		{
			// On the ground, one cell row is read at the next x: at the feet after a downward
			// step, and at footY otherwise.
			final byte[] ground = GameCanvas.readCellRow(posX + velX, velY > 0 ? nextFootY : footY, 1);
			if (ground[0] == 1)
			{
				// On slopes velY follows the 1:3 gradient. Tiles 8..10 rise to the right, so
				// moving right gives negative velY.
				if (ground[1] != 8 && ground[1] != 9 && ground[1] != 10)
				{
					if (ground[1] != 11 && ground[1] != 12 && ground[1] != 13)
					{
						// Rounds to the nearest tile row boundary: y 100 px gives 104.
						posY = ((posY >> 8) + 4) / 8 * 8 << 8;
						velY = 0;
						return;
					}
					velY = velX / 3;
					return;
				}
				velY = -velX / 3;
				return;
			}
			if (ground[0] != -1 && ground[0] != 0)
			{
				if (ground[0] == 8 || ground[0] == 9 || ground[0] == 10)
				{
					velY = -velX / 3;
					return;
				}
				if (ground[0] == 11 || ground[0] == 12 || ground[0] == 13)
				{
					velY = velX / 3;
					return;
				}
			} else if (mode == 16 && target != null)
			{
				// While pushing, a block whose position reads -1 ends the push. An open tile at
				// the player's trailing edge keeps y level with the block.
				if (-1 == GameCanvas.getTileId(target.posX, target.posY))
				{
					target.setAnimation(target.params[0], true);
					changeMode(0);
					return;
				}
				if (-1 == GameCanvas.getTileId(posX + (hitBox[facingLeft ? 2 : 0] << 8), posY))
				{
					posY = target.posY;
					return;
				}
			} else
			{
				if (mode != 6)
				{
					// When not walking (baseSpeed 0), facing follows the motion before the fall in
					// mode 3 begins.
					if (velX != 0 && baseSpeed == 0)
						facingLeft = velX < 0;
					// Only when facing left, or in mode 4 (entered from takeDamage), is the
					// horizontal step taken before falling.
					if (facingLeft || !facingLeft && mode == 4)
						posX += velX;
					changeMode(3);
				}
				if (prevMode == 4)
				{
					// After mode 4 turns into a fall, actor contacts are skipped for one tick.
					modeTime = -2;
					velX = 0;
					return;
				}
			}
		}
	}

	private boolean tryLanding(final int x, final int y)
	{
		// A ledge is a tile 1 with tile -1 above it and tile -1 on the near side. Ledges are never
		// taken in modes 11, 8 and 5 or during action 63.
		if (mode != 11 && mode != 8 && mode != 5 && action != 63)
		{
			final int dir = facingLeft ? -1 : 1;
			if (GameCanvas.getTileAt(x, y) == 1 && GameCanvas.getTileAt(x, y - 1) == -1 && GameCanvas.getTileAt(x - dir, y) == -1)
			{
				landOn(x, y);
				return true;
			}
			return false;
		}
		return false;
	}

	private void landOn(final int tileX, final int tileY)
	{
		// Grabs only when the tile three rows below, on the near side, is -1. tempX/tempY record
		// the ledge corner in fixed point for mode 2, 8 px further right when facing left.
		final int behindX = facingLeft ? tileX + 1 : tileX - 1;
		final int tile;
		if ((tile = GameCanvas.getTileAt(behindX, tileY + 3)) == -1 && tile != 0)
		{
			tempY = tileY * 8 << 8;
			tempX = tileX * 8 << 8;
			if (facingLeft)
				tempX += 2048;

			changeMode(2);
		}
	}

	private boolean isBlockedAhead(final boolean left)
	{
		// True only when the position, the side edge and a point two thirds of the box width back
		// from that edge all read tile -1.
		if (!isOpenTile(GameCanvas.getTileId(posX, posY)))
			return false;

		final int sideX = posX + (hitBox[left ? 0 : 2] << 8);
		if (!isOpenTile(GameCanvas.getTileId(sideX, posY)))
			return false;

		// For the left edge the offset is added, so farX moves back into the box.
		final int farX = sideX + (left ? 1 : -1) * (hitBox[2] - hitBox[0] << 8) * 2 / 3;
		return isOpenTile(GameCanvas.getTileId(farX, posY));
	}

	/**
	 * Ends a descent on ground. It stops vertical motion, takes the horizontal step, drops to the
	 * ground and snaps to slopes and walls. It then enters mode 0 with lives left, or mode 6
	 * without. Scroll mode skips all of it, and mode 23 only stops falling.
	 */
	private void stepForward()
	{
		if (mode == 8)
			return;
		if (mode == 23)
		{
			velY = 0;
			gravity = 0;
			return;
		}
		gravity = 0;
		velY = 0;
		posX += velX;
		velX = 0;
		snapToGrid();
		snapTile(true, true);
		if (lives > 0)
		{
			changeMode(0);
			// Facing right with tile 1 at the left edge, 2 px up, nudges the player 3 px (768)
			// right.
			if (!facingLeft && 1 == GameCanvas.getTileId(posX + (hitBox[0] << 8), posY - 512))
				posX += 768;
		} else
			changeMode(6);
	}

	/**
	 * Attack hit scan used by modes 2, 5, 9 and 18. Floating actors, category-768 actors with
	 * negative params[0], and state-10 actors react when touched. Returns whether any was touched.
	 */
	private boolean triggerNearbyEvents()
	{
		boolean hit = false;
		for (int i = 0; i < GameCanvas.entityCount; i++)
		{
			final Entity other = GameCanvas.entities[i];
			if (!(other.isFloating() || other.category == 768 && other.params[0] < 0 || other.state == 10))
				continue;
			// params[9] on a target is cleared whenever this actor is outside actions 23..28, and
			// set to 1 on a hit.
			if (other.isFloating() && (action < 23 || action > 28))
				other.params[9] = 0;

			// During a swing (mode 9) this actor's hit box is tested; otherwise its draw box is.
			final boolean touching = mode == 9 ? other.overlapsHitbox(this) : other.overlapsTarget(this);

			if (touching)
			{
				hit = true;
				// Only one effect actor exists at a time; reset() clears the static when that
				// actor is recycled.
				if (effect == null)
				{
					if ((effect = GameCanvas.spawnActor(3, false)) != null)
					{
						effect.depth = 70;
						if (action == 43 || action == 28 || action == 47)
							effect.setAnimation(1, false);
						else if (action == 22 || action == 23 || action == 41 || action == 44 || action == 45 || action == 8 || action == 16
								|| action == 34 || action == 15)
							effect.setAnimation(2, false);
						effect.posX = other.posX;
						// hitBox[1] << 7 is half the top offset in fixed point, so the effect sits
						// half way up.
						effect.posY = other.posY + (other.hitBox[1] << 7);
					}
				}
				// Actions 27, 43 and 47 play sound 3; every other action plays sound 0.
				if (action == 22)
					GameCanvas.playSound(0);
				else if (action != 27 && action != 43 && action != 47)
					GameCanvas.playSound(0);
				else
					GameCanvas.playSound(3);
				// Category 768 takes damage and state 10 re-runs its script. Others are marked as
				// hit and react through tryInteract.
				if (other.category == 768)
				{
					other.takeDamage(this, 5, -4);
				} else if (other.state == 10)
				{
					other.applyFocusRange();
				} else
				{
					other.params[9] = 1;
					other.tryInteract(this);
				}
			}
		}
		return hit;
	}

	/**
	 * Re-runs the lookup in the current table with the current action as key, applying any match.
	 */
	private boolean applyFocusRange()
	{
		return tryAction(action, actionCode, true);
	}

	// looks up a script entry in the given table and applies it
	private boolean tryAction(final int key, final int table, final boolean apply)
	{
		// tempArg doubles as the found marker. It stays -1 when no entry matched; then nothing is
		// applied and false is returned.
		tempArg = -1;
		// table is actionCode at most call sites. 13 uses random groups, 12 thresholds, 14 exact
		// keys, and values below 12 the role's key list; other values find nothing.
		if (table == 13)
			applyRandomCode(key);
		else if (table < 12)
			actionByKey(key, table);
		else if (table == 12)
			actionRange(key);
		else if (table == 14)
			actionExact(key);
		if (tempArg != -1)
		{
			// A matched code packs the new actionCode in its low byte and an amount in its high
			// byte; tryInteract subtracts that amount from lives. Example: code 776 gives
			// actionCode 8 and resultCode 3.
			resultCode = tempCode >> 8;
			tempCode = tempCode & 255;
			if (apply)
			{
				facingLeft = tempFacing;
				flags = tempExtra;
				if (tempCode != actionCode)
					actionCode = tempCode;
				// If tempArg is 0 or more, that animation starts. -3 and -4 remove the actor,
				// without or with the deactivate flag. Other negative values except -1 keep the
				// current animation but still count as a match.
				if (tempArg >= 0)
				{
					setAnimation(tempArg, true);
					onEncounter();
					// An entry that leaves lives at 0 or below chains to key -12, or to -18 with
					// flag 512, unless flag 128 is set.
					if (lives <= 0 && (flags & 128) == 0)
						tryAction((flags & 512) == 0 ? -12 : -18, 14, true);
				} else if (tempArg == -3)
					deactivate(false);
				else if (tempArg == -4)
					deactivate(true);
			}
			return true;
		}
		return false;
	}

	private void actionByKey(final int key, final int role)
	{
		// opTable holds a (start, count) pair per role at index role * 2. argTable holds (key,
		// code) pairs, so both are doubled again to index shorts. Roles 12, 13 and 14 have their
		// own lookups at opTable slots 24, 26 and 28.
		final int first = role * 2;
		final int count = first + 1;
		final byte start = opTable[first];
		final int end = opTable[count] + start;
		final int from = start * 2;
		final int to = end * 2;
		for (int i = from; i < to; i += 2)
		{
			if (key == argTable[i])
			{
				applyCode(argTable[i + 1]);
				return;
			}
		}
	}

	private void applyRandomCode(final int index)
	{
		// Each random group is a run of (weight, code) pairs whose weights add up to 6300. The
		// roll takes the first entry whose running total exceeds it, so weights 4410 and 1890 give
		// 70 and 30 percent. The roll is 0..6299, so it always falls below the last total.
		final int entry = index + opTable[26];
		int pos = entry * 2;
		int total = 0;
		final int roll = randomRange(0, 6299);
		while (total < 6300)
		{
			total += argTable[pos];
			if (roll < total)
			{
				applyCode(argTable[pos + 1]);
				return;
			}
			pos += 2;
		}
	}

	private void actionRange(final int condition)
	{
		final byte start = opTable[24];
		final int end = (opTable[25] + start) * 2;
		// Entries are scanned in table order and the first threshold greater than the condition
		// wins.
		for (int i = start * 2; i < end; i += 2)
		{
			if (condition < argTable[i])
			{
				applyCode(argTable[i + 1]);
				return;
			}
		}
	}

	private void actionExact(final int condition)
	{
		final byte start = opTable[28];
		final int end = (opTable[29] + start) * 2;
		for (int i = start * 2; i < end; i += 2)
		{
			if (condition == argTable[i])
			{
				applyCode(argTable[i + 1]);
				return;
			}
		}
	}

	private void applyCode(int code)
	{
		if (code == -1)
		{
			tempArg = -1;
			return;
		}

		// Bits 0x7000 choose how the low 12 bits are used. 0x3000 jumps through row subKind of
		// jumpTable. 0x1000 picks from a random group. 0x4000 jumps through row 0 when facing the
		// same way as the player, row 1 otherwise. 0x2000 is a direct entry that flips facing, and
		// 0 is a plain direct entry. Jumps recurse until a direct entry or -1 is reached.
		final int type = code & 0x7000;
		code = code & 0xFFF;

		if (type == 0x3000)
		{
			applyCode(jumpTable[subKind][code]);
			return;
		}

		if (type == 0x1000)
		{
			applyRandomCode(code);
			return;
		}

		if (type == 0x4000)
		{
			applyCode(jumpTable[facingLeft == player.facingLeft ? 0 : 1][code]);
			return;
		}
		// Direct entries are (code, animation, flags) triples in codeTable.
		code *= 3;
		tempCode = codeTable[code];
		tempArg = codeTable[code + 1];
		tempExtra = codeTable[code + 2];

		// == binds tighter than ^, so facing flips only for type 0x2000.
		tempFacing = facingLeft ^ type == 0x2000;
	}

	private void findAction(final int action, final int actionId, final boolean place)
	{
		final int length = codeTable.length;
		int i = 0;
		while (i < length)
		{
			// Looks for the first triple whose low code byte is actionId and whose animation is
			// action. A match sets resultCode and, with place, flags. With no match, actors
			// without category bit 2 fall back to flags 389.
			if ((codeTable[i] & 0xFF) != actionId || codeTable[i + 1] != action)
			{
				i += 3;
				continue;
			}
			tempExtra = codeTable[i + 2];
			resultCode = codeTable[i] >> 8;
			if (place)
				flags = tempExtra;
			break;
		}
		if (i >= length && (category & 2) == 0)
			flags = 389;
	}

	/**
	 * Reloads flags for the current action from codeTable without changing the animation or
	 * facing.
	 */
	public final void reapplyAction()
	{
		findAction(action, actionCode, true);
	}

	/**
	 * Runs after each animation that a script entry starts. State 7 stops at action 0 when its
	 * range is empty. State 6 at action 29 saves action 0. State 4 at action 13 or 14 loses 100
	 * lives. State 5 with flag 0x40 adds the camera speed. Flag 2 then spawns a drop.
	 */
	private void onEncounter()
	{
		if (state == 7)
		{
			if (action == 0 && rangeMax <= rangeMin)
				velX = 0;
		} else if (state == 6)
		{
			if (action == 29)
				writeSavedAction(index, 0);
		} else if (state == 4)
		{
			if (action == 13 || action == 14)
				lives -= 100;
		} else if (state == 5 && (flags & 0x40) != 0)
		{
			// rangeMin keeps the speed without the camera part, which actionCode 10 adds again
			// each tick.
			rangeMin = velX;
			velX += GameCanvas.cameraSpeed << 8;
			if (action == 9)
			{
				if (posY < player.posY)
				{
					velY = -velY;
				}
			} else if (action == 12)
			{
				// mode holds a signed count here. A negative one is stored positive in modeTime
				// and reverses velY.
				modeTime = mode;
				if (modeTime < 0)
				{
					modeTime = -modeTime;
					velY = -velY;
				}
			}
		}
		final Entity drop;
		if ((flags & 0x2) != 0 && (drop = GameCanvas.spawnActor(13, false)) != null)
		{
			drop.posX = posX + (hitBox[0] << 8);
			drop.posY = posY + (hitBox[1] << 8);

			// The drop gets animation 18, the one handlePickup turns into an extra life, while the
			// player has fewer than 4 lives; otherwise it gets animation 0.
			if (player.lives < 4)
			{
				drop.setAnimation(18, true);
				return;
			}
			drop.setAnimation(0, true);
		}
	}

	/**
	 * Per-tick logic for the scripted states 4, 5 and 6. A finished animation re-runs the script
	 * with the current action, unless flag 1 or 4 holds it. Each actionCode case may change the
	 * key or cancel the re-run, and the mask built at the end drives moveWithCollision.
	 */
	private void updateFrameMove()
	{
		boolean reapply = false;
		int nextAction = action;
		if (frameDone && (flags & 0x5) == 0)
			reapply = true;
		flushPendingInput();
		switch (actionCode)
		{
		case 0:
			// Set-up on the first update. params 0..2 and 4 become x bounds and params 3 and 5 y
			// bounds, relative to the start position; params[6] becomes subKind.
			rangeMin = posX + (params[0] << 8);
			rangeMax = posX + (params[1] << 8);
			dialogIndex = posX + (params[2] << 8);
			rangeBottom = posY + (params[3] << 8);
			rangeRight = posX + (params[4] << 8);
			rangeTop = posY + (params[5] << 8);
			subKind = params[6];
			category = 2;
			lives = 6;
			linkedIndex = -1;
			flags = 0;
			// depth 40 + index stays inside isHazard's 21..69 window while index is below 30.
			depth = 40 + index;
			hooked = false;
			loadTables();
			actionCode = 2;
			setAnimation(action, true);
			findAction(action, actionCode, true);
			// 131204 is 0x20084: cast 1000 px down, stop at floors, and move there at once. It is
			// skipped when flag 8 or 256 is set.
			if ((flags & 264) == 0)
				moveBy(131204);
			reapply = false;
			break;
		case 2:
			// State 6 at action 34 carries overlapping actors sideways by its own velX: state 11
			// at action 6, state 9, and state 0.
			if (state == 6 && action == 34)
			{
				for (int i = 0; i < GameCanvas.entityCount; i++)
				{
					final Entity other = GameCanvas.entities[i];
					final boolean carried = other.state == 11 && other.action == 6 || other.state == 9 || other.state == 0;
					if (carried && other.overlapsTarget(this))
						other.posX += velX;
				}
				reapply = false;
			}
			break;
		case 4:
			// Saves itself as dead with its current action, so loadState reads it back as dead.
			dead = true;
			writeSavedAction(index, action);
			saveState(GameCanvas.levelData, GameCanvas.levelOffsets[index]);
			reapply = false;
			break;
		case 6:
			// Patrol: reaching either end of rangeMin..rangeMax while moving outwards re-runs the
			// script. With an empty range it stops within 10 px of rangeMax and takes its saved
			// facing. A reachable player overrides both with key -2.
			if (posX >= rangeMax && velX > 0 || posX <= rangeMin && velX < 0)
			{
				reapply = true;
			} else if (reapply && rangeMax <= rangeMin && inRange(rangeMax, 2560))
			{
				// Restores the facing bit stored in the level record.
				facingLeft = readSavedFacing(index);
				reapply = false;
			}
			if (canReach())
			{
				nextAction = -2;
				reapply = true;
			}
			break;
		case 7:
			// With flag 1 or 4 it faces the player while reachable, and uses key -4 otherwise.
			// Without them, at the end of the animation it faces the player, turning round first
			// if needed. It uses key -3 when the player cannot be reached either way.
			if ((flags & 0x5) != 0)
			{
				if (canReach())
				{
					faceTarget();
				} else
				{
					nextAction = -4;
					reapply = true;
				}
			} else if (reapply)
			{
				if (canReach())
				{
					faceTarget();
				} else
				{
					facingLeft = !facingLeft;
					if (!canReach())
					{
						facingLeft = !facingLeft;
						nextAction = -3;
					} else
						faceTarget();
				}
			}
			break;
		case 8:
			// A hit with flag 32 re-runs the script. State 6 at action 27 spawns actor 2 on its
			// fourth tick and repeats resultCode times. State 4 at action 4 gives up with key -14
			// when it is more than 20 px past the player or the player is out of reach.
			if (tryHitTarget() && (flags & 32) != 0)
				reapply = true;
			if (state == 6 && action == 27)
			{
				if (stateTime == 4)
					spawnAt(2);
				if (frameDone && --resultCode > 0)
				{
					reapply = false;
					setAnimation(27, true);
				}
			} else if (state == 4 && action == 4)
			{
				if (facingLeft && posX < player.posX - 5120 || !facingLeft && posX > player.posX + 5120 || !canReach())
				{
					reapply = true;
					nextAction = -14;
				}
			}
			break;
		case 10:
			// Camera-relative actors: with flag 64, velX is rangeMin plus the camera speed.
			if ((flags & 64) != 0 && action != 2)
				velX = rangeMin + (GameCanvas.cameraSpeed << 8);
			if (action == 1)
			{
				if (posX >> 8 >= GameCanvas.cameraX + 10)
					reapply = true;
			} else if (action == 2)
			{
				tryHitTarget();
			} else if (action == 9)
			{
				// Stretches the right edge of the draw box to the view's right side at cameraX +
				// 128.
				drawBox[2] = (short) (GameCanvas.cameraX - (posX >> 8) + 128);
				tryHitTarget();
			} else if (action == 3)
			{
				if (posX >> 8 >= GameCanvas.cameraX)
				{
					nextAction = posY < player.posY ? -20 : -21;
					reapply = true;
				}
			} else if (action == 11)
			{
				// update() already added 1 to modeTime this tick, so subtracting 2 counts down by
				// one per tick.
				modeTime -= 2;
				if (modeTime <= 0)
				{
					posX = GameCanvas.cameraX << 8;
					reapply = true;
				}
			} else if (action == 12)
			{
				drawBox[2] = (short) (GameCanvas.cameraX - (posX >> 8) + 128);
				tryHitTarget();
				modeTime -= 2;
				if (modeTime <= 0)
				{
					posX = GameCanvas.cameraX << 8;
					reapply = true;
				}
			} else if (action == 4 || action == 5)
			{
				// A vertical player move towards this actor re-runs the script with -20 when the
				// actor rises and -21 otherwise. Being more than 30 px (7680) past the player in
				// its direction of travel does the same. More than 30 px behind the view's left
				// edge removes it.
				final int playerMove = player.posY - lastDiff;
				lastDiff = player.posY;
				if (playerMove != 0 && (posY < player.posY ^ playerMove > 0))
				{
					nextAction = velY < 0 ? -20 : -21;
					reapply = true;
				} else if (posY - player.posY > 7680 && velY > 0)
				{
					nextAction = -21;
					reapply = true;
				} else if (posY - player.posY < -7680 && velY < 0)
				{
					nextAction = -20;
					reapply = true;
				}
				if (posX >> 8 < GameCanvas.cameraX - 30)
				{
					reapply = false;
					deactivate(true);
				}
			}
			break;
		default:
			break;
		}
		if (reapply)
			tryAction(nextAction, actionCode, true);

		if ((flags & 256) != 0)
			return;

		// 62 sets bits 2, 4, 8, 16 and 32. A clear flag 8 adds the resting probe (63), and flag
		// 16384 removes actor tests. actionCode 10 moves without write-back, so walls are reported
		// but do not stop it. Others add the 0x30000 write-back and, with flag 2048, the 20 px
		// ledge stop.
		int moveMask = 62;
		if ((flags & 8) == 0)
			moveMask = 63;
		if ((flags & 16384) != 0)
			moveMask &= ~8;
		if (actionCode == 10)
		{
			moveWithCollision(moveMask);
			return;
		}
		if ((flags & 2048) != 0)
			moveMask |= 32768;
		moveWithCollision(moveMask | 196608);
	}

	private void loadTables()
	{
		switch (state)
		{
		case 4:
			opTable = MOVE_OPS;
			argTable = MOVE_ARGS;
			jumpTable = MOVE_JUMPS;
			codeTable = MOVE_CODES;
			return;
		case 5:
			opTable = ALT_OPS;
			argTable = ALT_ARGS;
			jumpTable = ALT_JUMPS;
			codeTable = ALT_CODES;
			// State 5 keeps a value in mode (24, copied from lives), which onEncounter later reads
			// as a signed count.
			lives = 24;
			mode = lives;
			prevMode = 1;
			break;

		case 6:
			opTable = ANIM_OPS;
			argTable = ANIM_ARGS;
			jumpTable = ANIM_JUMPS;
			codeTable = ANIM_CODES;
			// Action 22 starts at depth 20, outside isHazard's window.
			if (action == 22)
				depth = 20;
			// subKind 2 and 3 start hooked, so canReach always succeeds for them.
			if (subKind != 2 && subKind != 3)
				break;
			hooked = true;
			return;
		default:
			break;
		}
	}

	private boolean inRange(final int destX, final int rangeX)
	{
		final int diff = posX - destX;
		// Strict on both sides: |posX - destX| < rangeX, where 2560 is 10 px.
		if (diff >= 0 && diff < rangeX || diff < 0 && diff > -rangeX)
			return true;
		return false;
	}

	private boolean canReach()
	{
		if (player.action == 64 || player.lives <= 0)
			return false;

		if (hooked)
			return true;

		// The vertical window rangeBottom..rangeTop is inclusive; horizontally the window runs
		// from the actor to dialogIndex or rangeRight, depending on facing. A hooked actor always
		// reaches. A player at action 64 or without lives never can be reached.
		if (player.posY > rangeTop || player.posY < rangeBottom)
			return false;

		if (facingLeft)
		{
			if (player.posX < dialogIndex || player.posX > posX)
				return false;
		} else if (player.posX > rangeRight || player.posX < posX)
			return false;

		return true;
	}

	private boolean tryInteract(final Entity source)
	{
		// With flag 0x4000 the actor reacts only while the player is at action 27, and never in
		// state 5.
		if ((flags & 0x4000) != 0 && (player.action != 27 || state == 5))
			return false;
		if (state == 5)
		{
			if (subKind == 2)
			{
				// For subKind 2, hits count from the player only when actionCode is 9, and from
				// anyone else only when it is not.
				if ((actionCode == 9) ^ (source == player))
					return false;
				if (source == player)
					prevMode = 0;
			} else if (subKind < 2)
			{
				return false;
			}
		}
		// The lookup key is the source's state in the high byte and its action in the low byte:
		// state 12, action 8 gives 3080.
		tryAction(source.state << 8 | source.action, 14, true);
		lives -= resultCode;

		if (lives <= 0 && (flags & 8192) != 0)
			tryAction(-19, 14, true);
		if (tempArg != -1)
			return true;
		return false;
	}

	private void faceTarget()
	{
		// When flipped differs from the player's, entry -25 of role 11 is used. Otherwise the
		// horizontal distance in fixed point picks a range entry.
		if (player.flipped != flipped)
		{
			tryAction(-25, 11, true);
			return;
		}
		tryAction(Math.abs(posX - player.posX), 12, true);
	}

	private boolean tryHitTarget()
	{
		// The player cannot be hit in modes 4 and 19, or while the invulnerability count
		// rangeRight runs.
		if (player.mode != 4 && player.mode != 19 && player.rangeRight == 0 && player.overlapsTarget(this))
		{
			player.takeDamage(this, 1, -1);
			return true;
		}
		return false;
	}

	/**
	 * Scripted actors (category bit 2) at actionCode 5 or above, without flag 4096. Attacks and
	 * the action-9 catch in updatePhysics look for these.
	 */
	private boolean isFloating()
	{
		if ((category & 2) != 0 && actionCode >= 5 && (flags & 4096) == 0)
			return true;
		return false;
	}

	private void spawnAt(final int kind)
	{
		Entity spawned;
		if ((spawned = GameCanvas.spawnActor(kind, false)) != null)
		{
			// Links both ways and runs one update at once; with actionCode 0, that update goes
			// through the initialisation case.
			linkedIndex = spawned.index;
			spawned.linkedIndex = index;
			spawned.actionCode = 0;
			spawned.update();
		}
	}

	/**
	 * Per-tick logic for states 2, 7, 10 and 14. The first update runs setupAction. Later ones
	 * handle the actionCode case, re-run the script when asked, and move unless flag 0x100 is set.
	 */
	private void updateIdle()
	{
		boolean reapply = false;
		int nextAction = action;

		if (frameDone && (flags & 0x5) == 0)
			reapply = true;
		flushPendingInput();
		switch (actionCode)
		{
		case 0:
			setupAction();
			findAction(action, actionCode, true);
			reapply = false;
			break;

		case 2:
			if (subKind == 2)
			{
				// subKind 2 at action 5: touching the linked actor re-runs the script, sends
				// params[1]'s actor to action 20 and saves action 6.
				if (action == 5 && linkedIndex != -1 && overlapsHitbox(GameCanvas.getActor(linkedIndex)))
				{
					reapply = true;
					Entity linked;
					if ((linked = GameCanvas.getActor(params[1])) != null)
						linked.setAnimation(20, true);
					writeSavedAction(index, 6);
				}
				break;
			}
			if (subKind == 1)
			{
				// subKind 1 carries the player. Touching it puts the player in mode 24. Its
				// actions then step on frameDone (action 2 steps after 11 ticks), moving the
				// player through animations 60 to 63.
				if (hooked)
				{
					if (frameDone && action == 4)
					{
						hooked = false;
						setAnimation(0, true);
						player.changeMode(7);
						player.setAnimation(63, true);
					}
				} else if (overlapsHitbox(player))
				{
					setAnimation(0, true);
					player.changeMode(24);
					player.setAnimation(60, true);
					hooked = true;
				}
				if (hooked)
				{
					if (frameDone && this.action != 2 || this.action == 2 && stateTime > 11)
					{
						setAnimation(action + 1, true);
						if (this.action == 2)
						{
							player.setAnimation(61, true);
						} else if (this.action == 3)
						{
							player.setAnimation(62, true);
						}
					}

					// slope of the ride, 8 fractional bits
					if (facingLeft)
						rangeMin = (hitBox[3] << 8) / hitBox[2];
					else
						rangeMin = (hitBox[1] << 8) / hitBox[0];
					// The player's y follows the slope line: slope 128 at 40 px right of posX puts
					// the player 20 px below posY.
					player.posY = ((player.posX - posX) * rangeMin >> 8) + posY;
					player.posX -= player.velX;
					player.velX = 0;
					player.velY = 0;
					if (player.action == 61 && player.frameDone)
						player.setAnimation(0, true);
					if (this.action == 2 && stateTime > 2)
					{
						// From stateTime 3 the linked actor moves (stateTime - 7) * 10 px per
						// tick: upwards before stateTime 7, downwards after.
						GameCanvas.getActor(linkedIndex).posY += (stateTime - 7) * 10 << 8;
						break;
					}
					GameCanvas.getActor(linkedIndex).posY = posY + ((facingLeft ? drawBox[3] : drawBox[1]) << 8);
				}
			}
			break;
		case 5:
			// Removed once something marks it dead.
			if (dead)
				deactivate(true);
			break;
		case 6:
			// Moves between rangeBottom and rangeTop. The last step is cut short so it stops
			// exactly on the bound, and the script re-runs there.
			if (velY > 0 && posY + velY > rangeTop)
			{
				velY = rangeTop - posY;
				reapply = true;
			} else if (velY < 0 && posY + velY < rangeBottom)
			{
				velY = rangeBottom - posY;
				reapply = true;
			} else if (this.action == 7 && player.overlapsTarget(this) && player.action == 0)
			{
				reapply = true;
			}
			// At action 11 the linked actor decides the outcome. If it cannot reach the player and
			// the player is at action 64, it ends with key -3 and sends params[1]'s actor to
			// action 20. Otherwise the key is -2.
			if (this.action == 11 && reapply)
			{
				if (linkedIndex != -1)
				{
					final Entity linked = GameCanvas.getActor(linkedIndex);
					if (!linked.canReach() && player.action == 64)
					{
						linked.setAnimation(33, true);
						nextAction = -3;
						Entity switched;
						if ((switched = GameCanvas.getActor(params[1])) != null)
							switched.setAnimation(20, true);
						linkedIndex = -1;
					} else
					{
						linked.setAnimation(32, true);
						nextAction = -2;
					}
				}
			} else if (this.action == 9 && linkedIndex == -1)
			{
				if (player.overlapsTarget(this) && player.action == 0)
					reapply = true;
				else
					reapply = false;
			}
			// The player rides it while overlapping its draw box from above, not at action 6, and
			// not rising in mode 1. The player is kept on top and inside its span.
			if (player.overlapsTarget(this) && player.posY < posY && player.action != 6 && (player.mode != 1 || player.velY >= 0))
			{
				player.target = this;
				if (player.mode != 18)
					player.changeMode(18);
				player.posY = posY + velY + (hitBox[1] << 8);
				player.updateShadow();
				if (player.action != 1)
				{
					if (posX > player.posX && posX + (hitBox[0] << 8) > player.posX)
						player.posX = posX + (hitBox[0] - 2 << 8);
					else if (posX < player.posX && posX + (hitBox[2] << 8) < player.posX)
						player.posX = posX + (hitBox[2] + 2 << 8);
				}
			} else if (player.target == this)
			{
				player.changeMode(3);
				player.target = null;
			}
			// A player under it, with an origin more than 24 px (6144) below this one, takes 10
			// damage.
			if (player.overlapsHitbox(this) && player.posX < posX + (hitBox[2] << 8) && player.posY > posY + 6144)
				player.takeDamage(this, 10, -1);
			if (linkedIndex != -1 && GameCanvas.getActor(linkedIndex).overlapsTarget(this))
				GameCanvas.getActor(linkedIndex).posY = posY + velY + (hitBox[1] << 8);
			break;
		case 10:
			// subKind 0 and 1 spawn actor 10 when marked dead. subKind 2 and 3 spawn one every 40
			// ticks of modeTime.
			if (subKind < 2)
			{
				if (dead)
				{
					spawnAt(10);
					deactivate(true);
				}
				break;
			}
			if (subKind < 4 && modeTime % 40 == 0)
				spawnAt(10);
			break;
		default:
			break;
		}
		if (reapply)
			tryAction(nextAction, actionCode, true);
		if ((flags & 0x100) == 0)
		{
			int moveMask;
			if (this.state == 10)
			{
				// 196671 is 0x3003F. 458814 (0x7003E) adds proportional clipping but leaves out
				// the probe. Without flag 8 only the resting probe runs.
				moveMask = 196671;
			} else
			{
				moveMask = 458814;
				if ((flags & 8) == 0)
					moveMask = 1;
			}
			moveWithCollision(moveMask);
		}
	}

	/**
	 * First-update set-up for the states that updateIdle runs. It binds the BOUNCE tables and
	 * then, per state, places the actor and picks its actionCode and depth.
	 */
	private void setupAction()
	{
		category = 4;
		opTable = BOUNCE_OPS;
		argTable = BOUNCE_ARGS;
		jumpTable = BOUNCE_JUMPS;
		codeTable = BOUNCE_CODES;

		switch (state)
		{
		case 2:
		{
			// State 2 starts at its owner's leading draw-box corner and takes the owner's facing
			// and subKind.
			final Entity owner = GameCanvas.getActor(linkedIndex);
			facingLeft = owner.facingLeft;
			posX = owner.posX + ((facingLeft ? owner.drawBox[0] : owner.drawBox[2]) << 8);
			posY = owner.posY + (owner.drawBox[1] << 8);
			subKind = owner.subKind;
			linkedIndex = -1;
			actionCode = 8;
			setAnimation(0, true);
			depth = 41;
			return;
		}
		case 7:
		{
			// State 7 takes its range from params 0 and 1; action 7 enters the hazard window at
			// depth 30.
			rangeMin = params[0];
			rangeMax = params[1];
			Entity linked;
			if ((linked = GameCanvas.getActor(params[2])) != null)
				linkedIndex = linked.index;
			actionCode = 5;
			if (action == 7)
			{
				depth = 30;
				return;
			}
			depth = 20;
			return;
		}
		case 10:
			// Indexes from 250 up are spawned copies of a source actor. Lower, level-placed ones
			// take subKind from their action: 2 gives 0, 6 gives 1, 1 gives 2, and others 3.
			if (index >= 250)
			{
				final Entity source = GameCanvas.getActor(linkedIndex);
				posX = source.posX;
				posY = source.posY;
				params[0] = source.params[0];
				alwaysActive = true;
				if (source.subKind % 2 == 0)
				{
					setAnimation(0, true);
					velX = -params[0];
					subKind = 4;
				} else
				{
					setAnimation(4, true);
					velX = params[0];
					subKind = 5;
				}
				// params[0] is in pixels per tick; the shift converts it, so 4 becomes 1024.
				velX <<= 8;
				linkedIndex = -1;
			} else if (action == 2)
				subKind = 0;
			else if (action == 6)
				subKind = 1;
			else if (action == 1)
				subKind = 2;
			else
				subKind = 3;
			actionCode = 10;
			depth = 25;
			return;
		case 14:
		{
			Entity linked;
			if ((linked = GameCanvas.getActor(params[0])) != null)
			{
				linkedIndex = linked.index;
			} else
				linkedIndex = -1;
			if (action == 8)
			{
				subKind = 0;
				rangeBottom = posY;
				// This is a probe-only cast without 0x20000: posY stays, and deltaY is the
				// distance to the floor below, giving the lower bound rangeTop.
				moveBy(132);
				rangeTop = posY + (deltaY << 8);
				depth = 33;
			} else
			{
				depth = 20;
				if (action == 0)
				{
					final Entity attached = GameCanvas.getActor(linkedIndex);
					subKind = 1;
					attached.posX = posX + ((facingLeft ? drawBox[2] : drawBox[0]) << 8);
					attached.posY = posY + ((facingLeft ? drawBox[3] : drawBox[1]) << 8);
					hooked = false;
				} else if (action == 5 || action == 6)
				{
					subKind = 2;
				}
			}
			actionCode = 2;
			break;
		}
		default:
			break;
		}
	}

	private void flushPendingInput()
	{
		// Acts on the moveFlags left by the previous moveWithCollision. It must run before this
		// tick's move, because the move clears moveFlags. A slope band (0x30) stops vertical speed
		// first. 0x100000 from notifyTarget reruns the current script entry instead of the usual
		// handling.
		if (moveFlags == 0)
			return;

		if ((moveFlags & 0x30) != 0)
			velY = 0;

		if ((moveFlags & 0x100000) != 0)
			applyFocusRange();
		else
			applyPendingInput();
		moveFlags = 0;
	}

	private void applyPendingInput()
	{
		if ((category & 2) != 0)
		{
			// Flag 1 with velY still at 5120 or more means the resting probe found no ground
			// within 20 px.
			if ((moveFlags & 0x1) != 0 && velY >= 5120)
			{
				final int oldVelX = velX;
				if (tryAction(-16, 14, true) && oldVelX > 0)
				{
					facingLeft = true;
					setAnimation(action, true);
					return;
				}
			} else if (actionCode == 10)
			{
				if (targetIndex != -1)
				{
					final Entity marker = GameCanvas.getActor(targetIndex);
					final short destX = marker.params[0];
					if (destX == -1)
					{
						tryAction(-24, 10, true);
					} else if (destX == -2)
					{
						tryAction(-22, 10, true);
					} else if (destX > 0)
					{
						tryAction(-23, 10, true);
						// Computes the ticks needed to reach the marker's x, then a vertical speed
						// that reaches its y at the same time. Example: 100 px ahead at 4 px per
						// tick gives 25 ticks. The marker's third param is stored in mode.
						modeTime = ((destX << 8) - posX) / velX;
						if (modeTime == 0)
							velY = 0;
						else
							velY = ((marker.params[1] << 8) - posY) / modeTime;
						mode = marker.params[2];
					}
					marker.dead = true;
					return;
				}
			} else
			{
				// A resting probe that found no floor drops the vertical and actor contact bits
				// (0x404).
				if ((moveFlags & 0x1) != 0)
					moveFlags &= ~0x404;
				// 0x606 is any wall, floor or actor contact. Off slopes it re-runs the script, but
				// only for a vertical contact (0x404) or when vertical speed is 0.
				if ((moveFlags & 0x606) != 0 && (moveFlags & 0x30) == 0)
				{
					int nextAction = action;
					if (state == 4 && action == 4)
						nextAction = -14;
					if ((moveFlags & 0x404) != 0 || velY == 0)
					{
						tryAction(nextAction, actionCode, true);
						return;
					}
				}
			}
		} else
		{
			// Actors without category bit 2: state 2 re-runs its script after any contact.
			if (state == 2)
			{
				tryAction(action, actionCode, true);
				return;
			}
			if (state == 10)
			{
				if (targetIndex == -1)
				{
					// A falling projectile with no floor within 20 px drops at its horizontal
					// speed, with half of that as gravity.
					if ((moveFlags & 0x1) != 0 && velY >= 5120)
					{
						velY = Math.abs(velX);
						gravity = velY >> 1;
						return;
					}
					if (gravity > 0 && (moveFlags & 0x80004) != 0)
					{
						// The first wall or floor contact (0x80004) ends the fall, and the
						// projectile turns round at 4 px per tick; an even subKind goes left.
						gravity = 0;
						subKind++;
						if (subKind % 2 == 0)
						{
							setAnimation(0, true);
							velX = -4;
							subKind = 4;
						} else
						{
							setAnimation(4, true);
							velX = 4;
							subKind = 5;
						}
						velX <<= 8;
						return;
					}
					if ((moveFlags & 0x2) != 0)
					{
						tryAction(action, actionCode, true);
						return;
					}
				}
			} else if (state == 12)
			{
				// State 12 at action 11 settles as action 12, is saved to the level record and
				// becomes grabbable (category 512). Other actions switch to 16.
				if (action == 11)
				{
					setAnimation(12, true);
					writeSavedAction(index, 12);
					saveState(GameCanvas.levelData, GameCanvas.levelOffsets[index]);
					category = 512;
					return;
				}

				setAnimation(16, true);
			}
		}
	}

	private boolean overlapsRect(final int[] rect)
	{
		// rect holds absolute pixels in left, top, right, bottom order; touching edges do not
		// count.
		if (rect[0] == rect[2])
			return false;
		final int x = posX >> 8;
		final int y = posY >> 8;
		if (x + hitBox[0] < rect[2] && y + hitBox[1] < rect[3] && x + hitBox[2] > rect[0] && y + hitBox[3] > rect[1])
			return true;
		return false;
	}

	// sweeps the hit box along the velocity against tiles and other actors
	private void moveWithCollision(int mask)
	{
		// Positions are not changed here, apart from the slope alignment below. The clipped
		// movement ends up in deltaX/deltaY in whole pixels. It is written back into velX/velY
		// only under mask bits 0x10000 and 0x20000, and update() then adds those velocities to the
		// position. moveFlags is cleared first and afterwards reports what was hit;
		// flushPendingInput reads it on the next update. Mask bits: 1 probes down when at rest, 2
		// stops at walls, 4 stops at floors and ceilings, 8 tests other actors, 0x8000 refuses
		// drops of 20 px or more, 0x40000 shortens both axes together.
		moveFlags = 0;
		targetIndex = -1;
		// A zero-width or zero-height box neither moves nor reports anything.
		if (hitBox[0] == hitBox[2] || hitBox[1] == hitBox[3])
			return;
		if (velY == 0)
		{
			// Resting probe: a downward speed of 20 px (5120), or upward when flipped, is cast to
			// find the floor. It stays in velY unless bit 0x20000 writes back the clipped value,
			// and applyPendingInput relies on that.
			if ((mask & 0x1) != 0)
			{
				moveFlags |= 0x1;
				velY = 5120;
				if (flipped)
					velY = -velY;
				mask &= ~0x40000;
			} else if (velX == 0)
			{
				return;
			}
		}
		boolean onSlope;
		if (tileBand(GameCanvas.getTileId(posX, posY - 256)) != 0)
		{
			// For non-negative posY this moves the position to the top of its tile row; 2048 is
			// one 8 px tile in fixed point.
			posY -= posY % 2048;
			onSlope = true;
		} else
			onSlope = false;
		final int px = posX >> 8;
		final int py = posY >> 8;
		final int dx = velX >> 8;
		final int dy = velY >> 8;
		// sideX and sideY index the leading edges in hitBox order (left, top, right, bottom); 2 -
		// sideX and 4 - sideY are the trailing edges. A zero speed counts as moving right or down.
		final int sideX = dx >= 0 ? 2 : 0;
		final int sideY = dy >= 0 ? 3 : 1;

		// startBox holds the current box in pixels, with the leading edges written first.
		startBox[sideX] = px + hitBox[sideX];
		startBox[sideY] = py + hitBox[sideY];
		startBox[2 - sideX] = px + hitBox[2 - sideX];
		startBox[4 - sideY] = py + hitBox[4 - sideY];
		System.arraycopy(startBox, 0, sweptBox, 0, 4);
		sweptBox[sideX] += dx;
		sweptBox[sideY] += dy;
		// Right and bottom edges are exclusive, so one pixel is taken off before dividing: a right
		// edge at x 16 belongs to column 1, not column 2.
		final int startCol = (startBox[sideX] - (sideX >> 1)) / 8;
		final int startRow = (startBox[sideY] - (sideY >> 1)) / 8;
		int col = (sweptBox[2 - sideX] - (2 - sideX >> 1)) / 8;
		final int firstRow = (sweptBox[4 - sideY] - (4 - sideY >> 1)) / 8;
		final int endCol = (sweptBox[sideX] - (sideX >> 1)) / 8;
		final int endRow = (sweptBox[sideY] - (sideY >> 1)) / 8;

		int hitX = -1;
		int hitY = -1;
		// stepX and stepY are +1 or -1 along the motion. The limits lie one past the end, so the
		// do-while loops include endCol and endRow and always run at least once.
		final int stepX = sideX - 1;
		final int stepY = sideY - 2;
		final int colLimit = endCol + stepX;
		int rowLimit = endRow + stepY;

		do
		{
			int row = firstRow;
			do
			{
				final int tile;
				if ((tile = GameCanvas.getTileAt(col, row)) == 1 || tile == 14)
				{
					// Only columns strictly ahead of the starting leading column, in rows not past
					// startRow, count as a wall. hitX is the near face of that tile: column 3 hit
					// while moving right gives x 24, while moving left gives 32.
					if (hitX < 0 && (col - startCol) * stepX > 0 && row <= startRow)
					{
						hitX = (col + (2 - sideX >> 1)) * 8;
					}
					// The first blocking row ahead ends the vertical search. rowLimit shrinks to
					// it, so later columns only scan rows before that floor or ceiling.
					if ((row - startRow) * stepY > 0)
					{
						hitY = (row + (4 - sideY >> 1)) * 8;
						rowLimit = row;
						break;
					}
				}
			} while ((row += stepY) != rowLimit);
		} while ((col += stepX) != colLimit);

		// Walls are ignored while on a slope tile, so the box can climb it.
		if (hitX >= 0 && (mask & 2) != 0 && !onSlope)
		{
			moveFlags |= 2;
			sweptBox[sideX] = hitX;
		}

		if (hitY > 0 && (mask & 4) != 0)
		{
			moveFlags |= 4;
			sweptBox[sideY] = hitY;
		}

		if ((mask & 8) != 0)
		{
			int edgeX = sweptBox[sideX];
			int edgeY = sweptBox[sideY];
			final int fromX = startBox[sideX];
			final int fromY = startBox[sideY];
			for (int i = 0; i < GameCanvas.entityCount; ++i)
			{
				final Entity other = GameCanvas.entities[i];
				final int collide;
				// Only actors that pickTileCollide gives a collide code, and that overlap the
				// swept box, are tested.
				if ((collide = pickTileCollide(other)) != 0 && other.overlapsRect(sweptBox))
				{
					final int otherX = other.hitBox[2 - sideX] + (other.posX >> 8);
					final int otherY = other.hitBox[4 - sideY] + (other.posY >> 8);
					// The sign-bit tests accept the other actor's facing edge only if it lies
					// between the starting edge and the current end edge along the step. With a
					// leftward step, an edge exactly on either bound is rejected, because a zero
					// difference has a clear sign bit.
					if (((edgeX - otherX ^ stepX) & 0x80000000) == 0 && ((otherX - fromX ^ stepX) & 0x80000000) == 0
							&& ((collide & 512) != 0 || notifyTarget(other)))
					{
						edgeX = otherX;
						targetIndex = other.index;
						moveFlags |= 512;
					}
					if (((edgeY - otherY ^ stepY) & 0x80000000) == 0 && ((otherY - fromY ^ stepY) & 0x80000000) == 0
							&& ((collide & 1024) != 0 || notifyTarget(other)))
					{
						edgeY = otherY;
						targetIndex = other.index;
						moveFlags |= 1024;
					}
					// Collide bit 2048 also counts an overlap that already existed before the
					// move, reporting it on both axes (1536).
					if (targetIndex != other.index && (collide & 2048) != 0 && other.overlapsRect(startBox) && ((collide & 1536) != 0 || notifyTarget(other)))
					{
						targetIndex = other.index;
						moveFlags |= 1536;
					}
				}
			}
			if (targetIndex != -1)
			{
				sweptBox[sideX] = edgeX;
				sweptBox[sideY] = edgeY;
			}
		}
		if ((mask & 0x40000) != 0 && (moveFlags & 0x606) != 0)
		{
			int moveX = sweptBox[sideX] - startBox[sideX];
			int moveY = sweptBox[sideY] - startBox[sideY];
			// With 0x40000 the axis that was cut shorter decides how far both go, which keeps the
			// direction. Example: dx 10 and dy 20 clipped to moveX 5 and moveY 20 give ratioX 512
			// and ratioY 256, so moveY becomes 5120 / 512 = 10. A ratio under 256 (a move longer
			// than requested) cancels both axes. If either axis did not move, the other is zeroed
			// too.
			if (moveX == 0)
				moveY = 0;
			else if (moveY == 0)
				moveX = 0;
			else
			{
				final int fullX = dx << 8;
				final int fullY = dy << 8;
				final int ratioX = fullX / moveX;
				final int ratioY = fullY / moveY;
				if (ratioX >= 256 && ratioY >= 256)
				{
					if (ratioX < ratioY)
						moveX = fullX / ratioY;
					else if (ratioX > ratioY)
						moveY = fullY / ratioX;
				} else
				{
					moveX = 0;
					moveY = 0;
				}
			}
			sweptBox[sideX] = moveX + startBox[sideX];
			sweptBox[sideY] = moveY + startBox[sideY];
		}
		// The origin the box would have after the move, 1 px higher, picks the tile under the
		// feet.
		final int footX = sweptBox[sideX] - hitBox[sideX];
		final int footY = sweptBox[sideY] - hitBox[sideY] - 1;
		final int tileCol = footX / 8;
		int tileRow = footY / 8;
		int tile;
		int band;
		// If the foot tile is not a slope but the vertical edge sits exactly on a row boundary,
		// the row below is checked as well, so a box resting on a slope top still snaps to it.
		if ((band = tileBand(tile = GameCanvas.getTileAt(tileCol, tileRow))) == 0 && sweptBox[sideY] % 8 == 0)
		{
			tileRow++;
			band = tileBand(tile = GameCanvas.getTileAt(tileCol, tileRow));
		}
		if (band != 0)
		{
			// On a slope tile the vertical edge goes to the surface height from calcHeight, the
			// probe flag 1 is dropped and the band (16 or 32) is reported. 0x80000 marks moving
			// uphill: rightwards on band 32 tiles, leftwards on band 16 tiles.
			sweptBox[sideY] = (tileRow + 1) * 8 - calcHeight(footX % 8, tile) + hitBox[sideY];
			moveFlags &= ~1;
			moveFlags |= band;
			if (((band == 32) ^ (velX < 0)) && velX != 0)
				moveFlags |= 524288;
		}
		deltaX = sweptBox[sideX] - startBox[sideX];
		deltaY = sweptBox[sideY] - startBox[sideY];
		// With 0x8000, a resting probe that would drop 20 px or more cancels the whole move and
		// reports 32768 instead of flag 1.
		if ((mask & 32768) != 0 && (moveFlags & 0x1) != 0 && deltaY >= 20)
		{
			deltaX = 0;
			deltaY = 0;
			moveFlags &= ~1;
			moveFlags |= 32768;
		}
		// Write-back turns the clipped pixels into speed for update() to apply.
		if ((mask & 65536) != 0)
		{
			velX = deltaX << 8;
		}
		if ((mask & 131072) != 0)
		{
			velY = deltaY << 8;
		}
	}

	/**
	 * Returns the contact code for another actor in the hazard window; 0 means ignore it. 1536
	 * blocks both axes silently, for scripted actors meeting floating, state-14 and some state 7
	 * and 11 actors. 4096 (state 12 against the player and floating actors) and 6144 (states 2 and
	 * 10 against the player and state 11) go through notifyTarget.
	 */
	private int pickTileCollide(final Entity other)
	{
		if (other != this && !other.dead && other.isHazard())
		{
			if ((category & 2) != 0)
			{
				if (other.isFloating() || other.state == 14 || other.state == 7 && other.action == 7
						|| other.state == 11 && (other.action == 19 || other.action == 24))
				{
					return 1536;
				}
			} else if (state != 2 && state != 10)
			{
				if (state == 12 && (other.state == 0 || other.isFloating()))
					return 4096;
			} else if (other.state == 0 || other.state == 11)
				return 6144;
			return 0;
		}
		return 0;
	}

	/**
	 * Handles a contact whose code lacks the blocking bit, and returns whether it blocks. State 12
	 * hurts the player or triggers others, but never blocks. States 2 and 10 hurt the player;
	 * state 10 instead puts a player in mode 3, or at action 8 or 10, on top of it in mode 7. Both
	 * set 0x100000 so their script reruns on the next tick.
	 */
	private boolean notifyTarget(final Entity other)
	{
		if (state != 2 && state != 10)
		{
			if (state == 12)
			{
				if (other == player)
					other.takeDamage(this, 1, -1);
				else
					other.tryInteract(this);
			}
			return false;
		}
		if (other == player)
		{
			if (state == 10 && (player.mode == 3 || player.action == 8 || player.action == 10))
			{
				player.posX = posX;
				player.posY = posY + (hitBox[1] << 8);
				player.setAnimation(51, false);
				player.changeMode(7);
			} else
				player.takeDamage(this, 1, -1);
		}
		moveFlags |= 1048576;
		return true;
	}

	private static int calcHeight(final int x, final int tile)
	{
		// Gives the surface height in pixels above the tile bottom, at x (0..7) inside the tile.
		// Tiles 8..10 form one ramp rising over 24 px to the right, and tiles 11..13 one falling;
		// the height is a third of the distance along the ramp. Example: tile 9 at x 6 gives (8 +
		// 6) / 3 = 4, and tile 12 at x 6 gives (16 - 6) / 3 = 3.
		final int mask = 1 << tile;
		if ((mask & 0x700) != 0)
			return ((tile - 8) * 8 + x) / 3;
		return ((13 - tile + 1) * 8 - x) / 3;
	}

	private static int tileBand(final int tile)
	{
		// Tiles 8..10 give band 32 and 11..13 give band 16. Every other tile, including 14, is
		// flat (0).
		if (tile > 7 && tile < 14)
		{
			final int mask = 1 << tile;
			if ((mask & 0x7c0) != 0)
				return 32;
			return 16;
		}
		return 0;
	}

	private void moveBy(final int mask)
	{
		// Casts the box 1000 px down (bit 128) or up (bit 64) to the nearest floor or ceiling.
		// With 0x20000 the actor is moved there at once. velY is restored afterwards, so no speed
		// is left behind.
		final int oldVelY = velY;
		if ((mask & 128) != 0)
		{
			velY = 1000 * 256;
		} else if ((mask & 64) != 0)
		{
			velY = -1000 * 256;
		}
		moveWithCollision(mask);
		if ((mask & 131072) != 0)
			posY += deltaY << 8;
		velY = oldVelY;
	}

	/**
	 * State 23 triggers. Facing left and not flipped, it fires once each actor listed in params
	 * 1..3 has a flag or is in its ready state. Facing left and flipped, it fires when the player
	 * touches it. Firing resolves params 4..6 and removes the trigger. Facing right, it acts on
	 * touch according to lives.
	 */
	private void updateNearby()
	{
		if (facingLeft)
		{
			boolean ready = true;
			if (!flipped)
			{
				int id;
				// Ids sit in the low byte of params 1..3, and a zero ends the list. Each listed
				// actor must be flagged or in its ready state before params 4..6 are triggered.
				for (int i = 1; i <= 3 && (id = params[i] & 255) != 0; i++)
				{
					if (GameCanvas.hasFlag(id))
						continue;

					final Entity other;
					if ((other = GameCanvas.getActor(id)) == null)
					{
						ready = false;
						break;
					}
					if (other.state == 6)
					{
						if (!GameCanvas.hasFlag(id) && other.action != 33)
						{
							ready = false;
							break;
						}
					} else if (other.state == 7)
					{
						if (other.action != 6)
						{
							ready = false;
							break;
						}
					} else if (other.state == 9)
					{
						if (player.mode != 19 || player.action != 64)
						{
							ready = false;
							break;
						}
					} else
					{
						if (other.state != 11)
						{
							ready = false;
							break;
						}
						if (other.action != 19 && !GameCanvas.hasFlag(id))
						{
							ready = false;
							break;
						}
					}
				}
				if (ready)
				{
					for (int i = 4; i <= 6 && params[i] != 0; i++)
						resolveNeighbor(params[i] & 255);
					deactivate(true);
				}
				return;
			}
			if (!overlapsHitbox(player))
				ready = false;
			if (ready)
			{
				for (int i = 4; i <= 6 && params[i] != 0; i++)
					resolveNeighbor(params[i] & 255);
				deactivate(true);
				return;
			}
			return;
		}
		if (overlapsHitbox(player))
		{
			// lives 1 marks a checkpoint: the player's respawn point, facing and camera are stored
			// here.
			if (lives == 1)
			{
				savedX = posX;
				savedY = posY;
				GameCanvas.respawnCameraX = GameCanvas.cameraX;
				GameCanvas.respawnCameraY = GameCanvas.cameraY;
				savedFacing = player.facingLeft;
				deactivate(true);
				return;
			}
			if (lives == 0)
			{
				// params[0] 0 does nothing and the trigger stays, 1 toggles cameraFixed, and any
				// other value just removes the trigger.
				if (params[0] == 0)
					return;

				if (params[0] == 1)
				{
					GameCanvas.cameraFixed = !GameCanvas.cameraFixed;
					deactivate(true);
					return;
				}
				deactivate(true);
			}
		}
	}

	/**
	 * Missing actors are spawned. A spawned state-22 actor arms with params[1] set to 1, and a
	 * state-0 one takes the variant after the player's and mode 22. Actors already present are
	 * poked according to their state, mostly with a script key or an animation change.
	 */
	private static Entity resolveNeighbor(final int tag)
	{
		Entity other;
		if ((other = GameCanvas.getActor(tag)) == null)
		{
			if ((other = GameCanvas.spawnActor(tag, true)) != null && other.state == 22)
			{
				other.params[1] = 1;
			} else if (other != null && other.state == 0)
			{
				// Picks the next of three variants after the player's: (variant + 1 + 3) % 3, so 2
				// gives 0.
				other.variant = (byte) (player.variant + 1);
				other.variant += 3;
				other.variant %= 3;
				other.mode = 22;
			}
		} else if (other.state == 6)
		{
			if (other.action == 28)
				other.tryAction(-11, other.actionCode, true);
			else
				other.tryAction(-8, other.actionCode, true);
		} else if (other.state == 9)
		{
			other.setAnimation(4, true);
			if (GameCanvas.stage == 0)
				writeSavedAction(other.index, 0);
			else
				writeSavedAction(other.index, 1);
			// The actor named by params[0] is also saved back at action 0.
			final Entity linked = GameCanvas.getActor(other.params[0]);
			writeSavedAction(linked.index, 0);
		} else if (other.state == 11)
		{
			if (other.action == 22)
			{
				other.setAnimation(21, true);
			} else if (other.action == 19)
			{
				other.setAnimation(20, true);
			} else if (other.action == 28)
			{
				other.setAnimation(29, true);
			}
		} else if (other.state == 12)
		{
			if (other.action == 9)
			{
				other.setAnimation(10, true);
			}
		} else if (other.state == 10)
		{
			other.dead = true;
		} else if (other.state == 14 && other.action == 8)
		{
			other.tryAction(other.action, other.actionCode, true);
		} else if (other.state == 5)
		{
			other.applyFocusRange();
		} else if (other.state == 22)
		{
			other.dead = true;
		} else if (other.state == 20)
		{
			other.dead = true;
		}
		return other;
	}

	/**
	 * State 11 logic, one case per action. Many cases step to the next action on frameDone and
	 * save it, so a reload resumes there.
	 */
	private void handleEvent()
	{
		switch (action)
		{
		case 14:
		case 32:
		{
			if (frameDone)
			{
				// Spawns three pieces 27 px apart starting 55 px ahead, each 10 px higher than the
				// last, starting 2 px above posY.
				final int spacing = (facingLeft ? -27 : 27) << 8;
				final int offset = (facingLeft ? -55 : 55) << 8;

				for (int i = 0; i < 3; i++)
				{
					Entity piece;
					if ((piece = GameCanvas.spawnActor(13, false)) != null)
					{
						piece.setAnimation(1, true);
						piece.depth = 30;
						piece.posX = posX + spacing * i + offset;
						piece.posY = posY + -2560 * i - 512;
					}
				}
				setAnimation(action + 1, true);
				writeSavedAction(index, action);
			}
			break;
		}
		case 17:
		{
			if (frameDone)
			{
				setAnimation(18, true);
				writeSavedAction(index, 18);
				// Action 18 registers with GameCanvas after saving itself.
				GameCanvas.registerActor(this, 1);
			}
			break;
		}
		case 20:
		{
			if (frameDone)
			{
				setAnimation(22, true);
				writeSavedAction(index, action);
			}
			break;
		}
		case 21:
		{
			if (frameDone)
				setAnimation(19, true);
			break;
		}
		case 12:
		{
			if (frameDone)
				setAnimation(action - 1, false);
			break;
		}
		case 10:
		{
			if (frameDone)
				setAnimation(action - 1, false);
			break;
		}
		case 26:
		case 25:
		case 24:
			updateSurface();
			break;
		case 5:
		{
			// Action 5 holds the lifted player. While the player stands at action 0, the player is
			// centred and starts 50. Once lives is 10, set in mode 19, the player is released 8 px
			// to the saved facing side with animation 49, and lives returns to 0.
			if (player.target == this)
			{
				if (player.action == 0)
				{
					player.posX = posX;
					player.setAnimation(50, false);

					player.depth = 10;
				} else if (lives == 10)
				{
					player.setFacing(prevFacing);
					player.posX = posX + ((prevFacing ? -8 : 8) << 8);
					player.posY = posY;
					player.setAnimation(49, false);

					lives = 0;
				}
			}
			break;
		}
		case 6:
		{
			// Action 6 ends the player's ride when they no longer overlap. It re-enables attacks
			// once a player standing beside it stops touching it.
			if (player.target == this)
			{
				if (player.mode == 18 && !overlapsHitbox(player))
				{
					player.changeMode(3);
					player.target = null;
					return;
				}

				if (player.mode == 0 && !player.overlapsTarget(this))
				{
					fireAttacks = true;
					player.target = null;
				}
			}
			break;
		}
		case 7:
		{
			if (frameDone)
				setAnimation(5, false);
			break;
		}
		case 8:
		{
			if (frameDone)
				setAnimation(6, false);
			break;
		}
		case 29:
		{
			if (frameDone)
			{
				setAnimation(30, true);
				writeSavedAction(index, action);
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Ground movement for state 12 actions up to 8 and state 11 actions 24..26, with the player
	 * possibly riding or pushing the actor.
	 */
	private void updateSurface()
	{
		// Action 1 triggers the floating actors it touches, except those with flag 0x4000.
		if (state == 12 && action == 1)
		{
			for (int i = 0; i < GameCanvas.entityCount; i++)
			{
				final Entity other;
				if ((other = GameCanvas.entities[i]).isFloating() && other.overlapsHitbox(this) && (other.flags & 0x4000) == 0)
					other.tryInteract(this);
			}
		}

		// The falling forms (state 12 at action 2, state 11 at action 26) land on a solid tile and
		// step back two actions. State 11 then saves itself, and a state 12 carrying a riding
		// player goes to action 1 instead.
		if (state == 12 && action == 2 || state == 11 && action == 26)
		{
			if (isSolidTile(GameCanvas.getTileId(posX, posY)))
			{
				snapTile(false, true);
				if (state == 12 && player.mode == 18)
				{
					setAnimation(1, false);
					return;
				}
				setAnimation(action - 2, false);
				if (state == 11)
				{
					saveState(GameCanvas.levelData, GameCanvas.levelOffsets[index]);
					return;
				}
			} else if (player.mode == 18 && player.target == this && state == 12 && action <= 2)
			{
				player.posY = posY + (hitBox[1] << 8) + velY;
			}
			return;
		}
		if (frameDone && state == 12 && action == 3)
		{
			deactivate(true);
		}
		if (player.target == this && player.mode == 16)
			velX = player.velX;
		final int tile = GameCanvas.getTileId(posX, posY);

		// On a slope, actions 0 and 1 speed up to 1.5 times baseSpeed and action 8 turns into 5.
		// Off slopes, vertical speed is dropped.
		if (tile >= 8 && tile <= 13)
		{
			if (state == 12)
			{
				if (action <= 1)
				{
					velX = baseSpeed * 3 / 2;
				} else if (action == 8)
				{
					setAnimation(5, false);
				}
			}
		} else
		{
			velY = 0;
		}

		if (player.target != this && velX == 0 && velY == 0)
			return;

		// tempY keeps the old y, so a riding player moves by the same amount.
		tempY = posY;
		snapTile(false, true);
		if (player.target == this && player.mode == 18)
			player.posY += posY - tempY;
		// Slope speed is a third of velX, negated on tiles 8..10.
		if (tile >= 8)
		{
			velY = velX / 3;
			if (tile < 11)
				velY = -velY;
		}

		if (isBlockedAhead(velX < 0))
		{
			// Snaps x to the tile boundary the actor came from.
			posX = ((posX >> 8) / 8 + (velX >= 0 ? 0 : 1)) * 8 - hitBox[facingLeft ? 2 : 0] << 8;
			if (state == 12 && action >= 5)
			{
				if (player.target == this)
				{
					player.changeMode(3);
					player.velX = velX;
				}
				deactivate(false);
			} else
				setAnimation(params[0] + 2, false);
			snapTile(true, false);
			if (player.mode == 16)
			{
				player.target = null;
				player.changeMode(0);
			}
		}

		// Tile 1 at the leading edge, 8 px above the next position, stops the actor, except for
		// state 12 at action 5 and up.
		if (velX > 0 && 1 == GameCanvas.getTileId(posX + velX + (hitBox[2] << 8), posY + velY - 2048)
				|| velX < 0 && 1 == GameCanvas.getTileId(posX + velX + (hitBox[0] << 8), posY + velY - 2048))
		{
			if (state == 12 && action >= 5)
				return;
			if (player.target == this && player.mode == 16 && velX != 0)
			{
				player.velX = 0;
				player.velY = 0;
			}
			velX = 0;
			velY = 0;
			if (state == 12 && action == 1)
			{
				setAnimation(3, false);
				if (player.target == this)
				{
					player.target = null;
					if (player.mode == 16)
					{
						player.changeMode(0);
						return;
					}
					player.changeMode(3);
					return;
				}
			} else if (state == 11 && action == 25)
				setAnimation(24, false);
		}
		// A riding player that stops overlapping falls with this actor's speed added, and
		// params[1] 1 suspends its contact checks for 20 ticks.
		if (player.target == this && player.mode == 18)
		{
			if (!overlapsHitbox(player))
			{
				player.changeMode(3);
				player.target = null;
				player.velX += velX;
				if (params[1] == 1)
				{
					player.modeTime = -20;
					return;
				}
			} else if (state == 12 && (action == 8 || action == 5))
			{
				player.posY += velY;
				return;
			}
		} else if (player.target == this && !overlapsHitbox(player))
		{
			player.target = null;
			if (player.mode == 16)
			{
				player.changeMode(0);
				setAnimation(params[0], false);
			}
			if (player.mode == 15)
			{
				player.changeMode(3);
			}
		}
	}

	/**
	 * State 22 behaviour, with dialogIndex holding the spawn action. At 1 or more, it takes the
	 * camera once no other trap holds it and freezes the player in mode 22. At 0, it keeps the
	 * camera locked on itself until marked dead.
	 */
	private void updateTrap()
	{
		if (dialogIndex >= 1)
		{
			if (dead)
			{
				deactivate(true);
				return;
			}

			// params[1] 1 waits until the player is in mode 0, 5, 4 or 19 before arming.
			if (params[1] == 1)
			{
				if (player.mode == 0 || player.mode == 5 || player.mode == 4 || player.mode == 19)
					params[1] = 0;
				return;
			}

			// Only one trap at a time can hold GameCanvas.interactTarget and take over the camera.
			if (GameCanvas.interactTarget == null)
			{
				GameCanvas.cameraX = posX >> 8;
				GameCanvas.cameraY = posY >> 8;
				GameCanvas.interactTarget = this;
				GameCanvas.state = 20;
				if (player.velX != 0 || player.velY != 0)
					player.setAnimation(0, true);
				player.changeMode(22);
				return;
			}
		} else
		{
			if (facingLeft)
				GameCanvas.cameraX = (posX >> 8) - 128;
			else
				GameCanvas.cameraX = posX >> 8;
			GameCanvas.cameraY = posY >> 8;
			player.linkedIndex = index;
			GameCanvas.cameraLocked = true;
			if (dead)
			{
				player.linkedIndex = -1;
				GameCanvas.cameraLocked = false;
				deactivate(true);
			}
		}
	}

	/**
	 * State 20: timed markers above an owner and cues placed relative to the camera.
	 */
	private void updateFollow()
	{
		if (linkedIndex != -1)
		{
			// Markers ride 60 px (15360) above their owner. They end on the matching key, when the
			// player leaves mode 18, or for action 9 after 20 ticks; startTimedAction restarts
			// stateTime to keep one alive.
			final Entity owner = GameCanvas.getActor(linkedIndex);
			posX = owner.posX;
			posY = owner.posY - 15360;
			if (action == 7)
			{
				if (GameCanvas.isKeyPressed(4) || player.mode != 18)
				{
					owner.linkedIndex = -1;
					this.deactivate(false);
				}
			} else if (action == 8)
			{
				if (GameCanvas.isKeyPressed(8) || player.mode != 18)
				{
					owner.linkedIndex = -1;
					this.deactivate(false);
				}
			} else if (action == 9 && (GameCanvas.isKeyPressed(1048576) || player.targetIndex == -1 && linkedIndex == player.index || stateTime > 20))
			{
				owner.linkedIndex = -1;
				this.deactivate(false);
			}
			if (action == 6 && GameCanvas.isKeyPressed(161))
			{
				owner.linkedIndex = -1;
				this.deactivate(false);
			}
			return;
		}
		if (action == 11)
		{
			if (!overlapsHitbox(player))
				return;
			setAnimation(dialogIndex, false);
		}

		switch (action)
		{
		case 0:
		case 3:
		case 4:
		case 5:
		case 13:
			// These stay at a fixed spot in the view, 84 px plus cameraSpeed right of cameraX, at
			// the top of the view or 142 px below it depending on flipped. They end after
			// params[0] ticks.
			posX = GameCanvas.cameraX + 84 + GameCanvas.cameraSpeed << 8;
			if (flipped)
				posY = GameCanvas.cameraY - hitBox[1] << 8;
			else
				posY = GameCanvas.cameraY + 142 + hitBox[1] << 8;
			if (action != 13 && action != 0)
			{
				// the arrow follows the player's height without resetting its timer
				rangeTop = stateTime;
				posY = GameCanvas.cameraY + 71 << 8;
				// rangeRight holds the y recorded at spawn. A player 50 px (12800) above or below
				// it selects animation 5 or 4, otherwise 3.
				if (rangeRight - player.posY >= 12800)
					setAnimation(5, false);
				else if (player.posY - rangeRight >= 12800)
					setAnimation(4, false);
				else
					setAnimation(3, false);
				stateTime = rangeTop;
			}
			if (stateTime > params[0])
			{
				deactivate(false);
				return;
			}
			break;
		case 1:
		case 2:
			posX = GameCanvas.cameraX + 64 << 8;
			posY = GameCanvas.cameraY + 142 - 11 << 8;
			if (action == 2)
			{
				// params[0] is applied once, on the first tick, as a push to the player and the
				// camera speeds; the actor then lasts params[0] ticks.
				if (stateTime == 0)
				{
					player.posX += params[0] << 8;
					player.velX += params[0] << 8;
					GameCanvas.cameraSpeed += params[0];
					GameCanvas.cameraSpeedCurrent += params[0];
				}
				if (stateTime >= params[0])
				{
					deactivate(false);
					return;
				}
			}
			break;
		case 6:
			if (!GameCanvas.isKeyPressed(1) && !dead)
				break;
			deactivate(true);
			return;
		case 7:
		case 14:
			if (GameCanvas.isKeyPressed(4))
			{
				deactivate(true);
				return;
			}
			break;
		case 8:
		case 15:
			if (GameCanvas.isKeyPressed(8))
			{
				deactivate(true);
				return;
			}
			break;
		case 9:
			if (GameCanvas.isKeyPressed(1048576))
			{
				deactivate(true);
				return;
			}
			break;
		case 10:
			if (!overlapsHitbox(player))
			{
				setAnimation(12, false);
			}
			if (GameCanvas.isKeyPressed(1048576))
			{
				deactivate(true);
				return;
			}
			break;
		case 12:
			if (overlapsHitbox(player))
			{
				setAnimation(10, false);
				return;
			}
			break;
		case 16:
		case 17:
			if (action == 17)
				posY = GameCanvas.cameraY - hitBox[1] << 8;
			else
				posY = GameCanvas.cameraY + 142 + hitBox[1] << 8;
			posX = GameCanvas.cameraX + 84 + GameCanvas.cameraSpeed << 8;
			if (stateTime > params[0])
			{
				deactivate(false);
				return;
			}
			break;
		default:
			// Other actions end with their animation unless GameCanvas.hasFlag(index) is set.
			if (!GameCanvas.hasFlag(index) && frameDone)
				deactivate(true);
			break;
		}
	}

	/**
	 * State 16 watches the tile 2 px left of and 2 px below it. Tile -1 switches to action 1 and
	 * calls registerActor with -1. Tile 1 restores action 0, registers with 1 and saves the
	 * record.
	 */
	private void updateDoor()
	{
		switch (action)
		{
		case 0:
		{
			// Tests the tile 2 px left of and 2 px below the position.
			if (GameCanvas.getTileAt(((posX >> 8) - 2) / 8, ((posY >> 8) + 2) / 8) == -1)
			{
				setAnimation(1, true);
				GameCanvas.registerActor(this, -1);
				return;
			}
			break;
		}
		case 1:
		{
			if (GameCanvas.getTileAt(((posX >> 8) - 2) / 8, ((posY >> 8) + 2) / 8) == 1)
			{
				setAnimation(0, true);
				GameCanvas.registerActor(this, 1);
				saveState(GameCanvas.levelData, GameCanvas.levelOffsets[index]);
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Puts the shadow at the player and picks its animation from this actor's action. It uses 3
	 * when hidden or at action 64, 4 mirrored for edge actions 66..68, 1 for the listed groups and
	 * 0 otherwise. Off the ground, the shadow drops to the floor.
	 */
	private void updateShadow()
	{
		shadow.posX = player.posX;
		shadow.posY = player.posY;
		if (shadow.lives == 0)
		{
			shadow.setAnimation(3, false);
			return;
		}
		switch (action)
		{
		case 7:
		case 8:
		case 9:
		case 16:
		case 25:
		case 26:
		case 27:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
			shadow.setAnimation(1, false);
			break;
		case 12:
		case 13:
		case 14:
		case 15:
			shadow.setAnimation(1, false);
			break;
		case 64:
			shadow.setAnimation(3, false);
			break;
		case 66:
		case 67:
		case 68:
			shadow.facingLeft = facingLeft;
			shadow.setAnimation(4, false);
			break;
		default:
			shadow.setAnimation(0, false);
			break;
		}
		if (mode != 0 && mode != 18)
			shadow.settleOnGround();
	}

	/**
	 * One-time set-up when a loaded actor starts. It plays the actor's action, then sets depth,
	 * category, params and camera according to state. Category-768 actors register with GameCanvas
	 * at the end.
	 */
	public final void onStart()
	{
		// The default depth of 20 sits just below isHazard's 21..69 window; several states below
		// raise it into that window.
		depth = 20;
		setAnimation(action, true);

		tempX = 50;

		switch (state)
		{
		case 0:
			// Action 35 starts the player in scroll mode at the camera speed.
			if (action == 35)
			{
				this.changeMode(8);
				GameCanvas.camFollow = true;
				velX = GameCanvas.cameraSpeed << 8;
			} else
				this.changeMode(0);
			if (player == null)
			{
				player = this;
				GameCanvas.target = this;

				// The player starts 85 px into the 128 px view when facing left and 42 px when
				// facing right, leaving about 85 px ahead either way. The view top sits 106 px
				// above.
				if (facingLeft)
					GameCanvas.cameraX = (posX >> 8) - 85;
				else
					GameCanvas.cameraX = (posX >> 8) - 42;

				if (GameCanvas.stage == 3)
					GameCanvas.cameraX = (posX >> 8) - 42;
				if (GameCanvas.stage == 7)
					GameCanvas.cameraX = (posX >> 8) - 80;
				if (action == 35)
					rangeMin = posX - (GameCanvas.cameraX << 8);
				GameCanvas.cameraY = (posY >> 8) - 106;
				// respawn() returns to this camera and position until a checkpoint replaces them.
				GameCanvas.respawnCameraX = GameCanvas.cameraX;
				GameCanvas.respawnCameraY = GameCanvas.cameraY;
				depth = 60;
				savedX = posX;
				savedY = posY;

				// The player starts with 4 lives, the same cap that pickups respect.
				lives = 4;
				variant = character;

				// The shadow is created once, with the first player.
				shadow = GameCanvas.spawnActor(21, false);
				shadow.lives = 1;
				shadow.alwaysActive = true;
				shadow.depth = 59;
			}
			break;
		case 4:
		case 5:
		case 6:
		case 7:
		case 10:
		case 14:
			tempX = 130;
			// These states start at actionCode 0, so their first update runs the set-up case.
			actionCode = 0;
			break;
		case 8:
		case 13:
			tempX = 30;
			if (action != 0 && action != 18)
				depth = 30;
			else
				depth = 41;
			if (state == 8)
			{
				// State 8 catchers set params for the caught player: the animation, the facing
				// sign and, for action 4, a positive params[2] that enables steering.
				category = 256;

				if (action == 0)
				{
					params[0] = 54;
					params[1] = -1;
				} else if (action == 2)
				{
					params[0] = 54;
					params[1] = 1;
				} else if (action == 4 || action == 6)
				{
					params[0] = 53;
					params[1] = 0;
					if (action == 4)
						params[2] = 55;
				}
			}
			break;
		case 9:
			tempX = 130;
			if (action == 2)
			{
				snapToGrid();
				depth = 11;
			} else if (params[0] != -1)
				depth = 30;
			else
				depth = 10;
			break;
		case 11:
			if (action != 0 && action != 16 && action != 9 && action != 11 && action != 2 && action != 24 && action != 13 && action != 31
					&& action != 28)
			{
				if (action != 4 && action != 6)
				{
					if (action == 18)
					{
						tempX = 130;
						depth = 9;
					} else if (action >= 19 && action <= 22)
					{
						tempX = 130;
						depth = 9;
					}
				} else
				{
					tempX = 130;
					depth = 9;
				}
			} else
			{
				tempX = 130;
				depth = 30;
			}
			// Action 24 becomes a pushable block resting at action 24. Actions 9, 11, 13 and 31
			// are grabbable (512), and 0 and 2 take hits (768).
			if (action == 24)
			{
				snapToGrid();
				params[0] = 24;
				category = 1280;
			}
			if (action == 6)
				snapToGrid();
			if (action != 2 && action != 0)
			{
				if (action == 9 || action == 11 || action == 13 || action == 31)
					category = 512;
				break;
			}
			category = 768;
			break;
		case 12:
			tempX = 130;
			// Action 0 is a block on the ground that the player can ride. Actions 17, 19 and 21
			// are catchers with their own params. Action 4 drops to the ground and lifts an
			// overlapping player on top. Action 12 is grabbable.
			if (action == 0)
			{
				snapToGrid();
				snapTile(false, true);
				params[0] = 0;
				params[1] = 1;
				category = 1280;
			} else if (action == 17)
			{
				category = 256;
				params[0] = 53;
				params[1] = 0;
			} else if (action == 19)
			{
				category = 256;
				params[0] = 54;
				params[1] = -1;
			} else if (action == 21)
			{
				category = 256;
				params[0] = 54;
				params[1] = 1;
			} else if (action == 4)
			{
				int tile = GameCanvas.getTileId(posX, posY);
				while (-1 == tile)
				{
					posY += 2048;
					tile = GameCanvas.getTileId(posX, posY);
				}
				snapTile(false, true);
				if (player.overlapsHitbox(this))
				{
					player.changeMode(3);
					player.posY = posY + (hitBox[1] - 1 << 8);
				}
			} else if (action == 12)
			{
				category = 512;
			}
			depth = 30;
			if (action == 14)
				depth = 29;
			else if (action == 23)
				depth = 31;
			break;
		case 15:
		case 18:
			depth = 5;
			tempX = 130;
			// Only state 15 below action 6 acts as a belt.
			if (state == 15 && action < 6)
			{
				category = 1024;
				// The belt speed is kept in lives: 4 px per tick, rightward when facing left.
				this.lives = facingLeft ? 1024 : -1024;
			}
			break;
		case 16:
			if (action == 7)
				depth = 25;
			else
				depth = 31;
			if (action == 0)
				GameCanvas.registerActor(this, 1);
			break;
		case 17:
			// The state-17 speaker takes dialogIndex and rangeRight from params; only one facing
			// right calls setState(19).
			setAnimation(40, true);
			speaker = this;
			dialogIndex = params[0];
			rangeRight = params[1];
			rangeBottom = 2;
			GameCanvas.hudAnim = -1;
			if (!facingLeft)
				GameCanvas.setState(19);
			break;
		case 20:
			dialogIndex = action;
			// rangeRight keeps the spawn y, which updateFollow uses to choose the arrow animation.
			rangeRight = posY;
			if (action == 10)
			{
				setAnimation(12, true);
			} else
			{
				setAnimation(11, true);
			}
			depth = 32;
			break;
		case 22:
			tempX = 130;
			dialogIndex = action;
			setAnimation(12, true);
			break;
		case 23:
			// lives 1 makes a checkpoint and lives 0 a camera trigger.
			if (action == 0 || action == 3)
				lives = 1;
			else if (action == 1)
				lives = 0;
			if (action == 3)
			{
				setAnimation(4, true);
			} else
				setAnimation(2, true);
			break;
		default:
			break;
		}

		if (category == 768)
			GameCanvas.registerActor(this, 1);
	}

	public final void saveState(final byte[] data, int offset)
	{
		// Follows loadState's layout: action at +3, flag bits at +4, +5 left untouched, then x and
		// y as 16-bit big-endian pixels with higher bits dropped.
		offset += 3;
		data[offset++] = (byte) action;

		byte bits = 0;
		if (facingLeft)
			bits = 1;
		if (flipped)
			bits += 2;
		if (alwaysActive)
			bits += 4;
		if (active)
			bits += 8;
		if (dead)
			bits += 16;
		data[offset++] = bits;
		offset += 1;

		// Pixel x 300 writes the bytes 1 and 44.
		final int x = posX >> 8;
		data[offset++] = (byte) (x >> 8);
		data[offset++] = (byte) x;

		final int y = posY >> 8;
		data[offset++] = (byte) (y >> 8);
		data[offset] = (byte) y;
	}

	public final int nextFrame()
	{
		// draw() advances the frame after painting it. A negative frameTick holds the frame.
		// frameDone becomes true at the first wrap and stays true until setAnimation clears it.
		if (frameTick >= 0)
			frameTick++;
		if (frameTick < frameLength)
			return frame;

		frameIndex++;

		// Past the last step, the action loops from step 0.
		if (frameIndex >= animation.actionLengths[action])
		{
			frameIndex = 0;
			frameDone = true;
		}
		frameTick = 0;
		loadFrame();
		return frame;
	}

	private void loadFrame()
	{
		// blocks[action] holds (frame, duration) byte pairs. A negative byte is read as unsigned,
		// so frames 0..255 are reachable.
		frame = animation.actionFrames[action][frameIndex << 1];
		if (frame < 0)
			frame += 256;
		// A duration of 1 or less changes the frame on every call.
		frameLength = animation.actionFrames[action][(frameIndex << 1) + 1];
		applyFrameDims();
	}

	private void applyFrameDims()
	{
		if (frame < 0 || animation.frameBoxes == null)
			return;

		// pixels holds 8 bytes per frame: the hit box (left, top, right, bottom), then the draw
		// box. Mirroring swaps and negates edges: flipped uses -bottom and -top, facing left uses
		// -right and -left. The byte cast keeps negated values in byte range.
		final int i = frame << 3;

		if (flipped)
		{
			hitBox[1] = (short) ((byte) -animation.frameBoxes[i + 3]);
			hitBox[3] = (short) ((byte) -animation.frameBoxes[i + 1]);
			drawBox[1] = (short) ((byte) -animation.frameBoxes[i + 3 + 4]);
			drawBox[3] = (short) ((byte) -animation.frameBoxes[i + 1 + 4]);
		} else
		{
			hitBox[1] = animation.frameBoxes[i + 1];
			hitBox[3] = animation.frameBoxes[i + 3];
			drawBox[1] = animation.frameBoxes[i + 1 + 4];
			drawBox[3] = animation.frameBoxes[i + 3 + 4];
		}
		if (facingLeft)
		{
			hitBox[0] = (short) ((byte) -animation.frameBoxes[i + 2]);
			hitBox[2] = (short) ((byte) -animation.frameBoxes[i]);
			drawBox[0] = (short) ((byte) -animation.frameBoxes[i + 2 + 4]);
			drawBox[2] = (short) ((byte) -animation.frameBoxes[i + 4]);
		} else
		{
			hitBox[0] = animation.frameBoxes[i];
			hitBox[2] = animation.frameBoxes[i + 2];
			drawBox[0] = animation.frameBoxes[i + 4];
			drawBox[2] = animation.frameBoxes[i + 2 + 4];
		}
	}

	private boolean takeDamage(final Entity source, final int damage, final int kind)
	{
		// The player cannot be hurt in mode 4 or during action 38.
		if (state == 0 && (mode == 4 || action == 38))
			return false;

		if (category == 768)
		{
			// Breakable actors unregister, play their next action and set params[0] to 1, so
			// update() removes them once the animation ends.
			GameCanvas.registerActor(this, -1);
			setAnimation(action + 1, false);
			params[0] = 1;
			return false;
		}

		// The player's lives never go below 0. While scrolling, a hit adds 10 px per tick and 10
		// ticks of invulnerability. kind -7 only starts invulnerability. Otherwise mode 4 starts,
		// facing against the source's travel, or towards a source that is standing still.
		lives -= damage;
		if (state == 0)
		{
			if (lives < 0)
				lives = 0;

			// A living player hit by a floating actor, without flag 16, spawns the hit effect half
			// way up the box.
			if (lives > 0 && source.isFloating() && (flags & 16) == 0 && effect == null)
			{
				effect = GameCanvas.spawnActor(3, false);
				if (effect != null)
				{
					effect.depth = 70;
					effect.setAnimation(2, true);
					effect.posX = posX;
					effect.posY = posY + (hitBox[1] << 8) / 2;
				}
			}
			lastHitCode = (byte) kind;
			GameCanvas.redrawHud = true;

			if (mode == 8)
			{
				setAnimation(38, false);
				velX += 2560;
				rangeRight = 10;
			} else if (lives == 0)
			{
				changeMode(6);
			} else if (kind == -7)
			{
				rangeRight = 10;
			} else
			{
				facingLeft = source.velX > 0;
				if (source.velX == 0)
					facingLeft = posX > source.posX;
				changeMode(4);
			}
		}
		return true;
	}

	/**
	 * Places the actor on a slope surface (snapY) and pushes it out of wall tiles at its leading
	 * and trailing edges (pushX), probing 2 px above posY.
	 */
	private void snapTile(final boolean pushX, final boolean snapY)
	{
		final int tile;
		if (snapY && (tile = GameCanvas.getTileId(posX, posY)) >= 8 && tile <= 13)
		{
			// Places y on the slope surface: on tile 9, 6 px into the tile, y ends 4 px below the
			// tile top.
			final int inTile = (posX >> 8) % 8;
			if (tile < 11)
				posY = (posY >> 8) / 8 * 8 + 8 - ((tile - 8) * 8 + inTile) / 3 << 8;
			else
				posY = (posY >> 8) / 8 * 8 + ((tile - 11) * 8 + inTile) / 3 << 8;
		}

		if (pushX)
		{
			final int frontX = posX + (hitBox[facingLeft ? 0 : 2] << 8);
			// The probe is 2 px above posY, so a box resting exactly on a floor tile does not read
			// that floor as a wall.
			final int probeY = posY - 512;

			if (1 == GameCanvas.getTileId(frontX, probeY))
			{
				if (facingLeft)
				{
					int x;
					// Puts the left edge 1 px past the left boundary of the wall column, or 8 px
					// further right when that would move the actor left.
					if ((x = (frontX >> 8) / 8 * 8 - hitBox[0] + 1 << 8) < posX)
						posX = x + 2048;
					else
					{
						posX = x;
					}
				} else
				{
					int x;
					if ((x = ((frontX >> 8) / 8 + 1) * 8 - hitBox[2] - 1 << 8) > posX)
						posX = x - 2048;
					else
					{
						posX = x;
					}
				}
			}
			final int backX = posX + (hitBox[facingLeft ? 2 : 0] << 8);
			// A wall at the trailing edge, while the position itself is open, moves the actor
			// forward clear of it.
			if ((1 == GameCanvas.getTileId(backX, probeY) || 14 == GameCanvas.getTileId(backX, probeY)) && -1 == GameCanvas.getTileId(posX, probeY))
			{
				if (facingLeft)
				{
					posX = (backX >> 8) / 8 * 8 - hitBox[2] - 1 << 8;
					return;
				}
				posX = (backX >> 8) / 8 * 8 - hitBox[0] + 8 + 1 << 8;
			}
		}
	}

	/**
	 * Pickups (state 13) touched by the player. Actions 0 and 1 score and raise the combo. Action
	 * 3 locks the camera and starts mode 20, deferred through category 100 while in the air.
	 * Actions 15 and 16 offer a pendingEvent, and 18 gives a life.
	 */
	private void handlePickup(final Entity item)
	{
		if (item.action != 0 && item.action != 1)
		{
			if (item.action == 3)
			{
				if (!GameCanvas.cameraLocked && (mode == 0 || mode == 8 || mode == 1))
				{
					GameCanvas.cameraLocked = true;
					if (action == 1)
					{
						velX = baseSpeed;
						setFacing(item.facingLeft);
					}
					rangeMin = item.params[1];
					if (mode != 1 && mode != 7)
					{
						changeMode(20);
						return;
					}
					category = 100;
					return;
				}
			} else
			{
				if (item.action == 15 || item.action == 16)
				{
					// params[0] 3 or more offers mode 11, or mode 23 for 4, while standing. Lower
					// values need the linked actor ahead: 0 offers aiming at certain actors, 1 a
					// swing when not already swinging, and 2 a swing at an actor at action 4.
					params[0] = item.params[1];
					final short kind;
					if ((kind = item.params[0]) >= 3)
					{
						if (mode == 0)
						{
							pendingEvent = 11;
							if (kind == 4)
								pendingEvent = 23;
							startTimedAction(9);
							item.targetIndex = player.index;
						}
					} else
					{
						Entity linked;
						if ((linked = GameCanvas.getActor(params[0])) != null)
						{
							if ((facingLeft && posX > linked.posX || !facingLeft && posX < linked.posX) && mode != 1 && mode != 3)
							{
								prevFacing = facingLeft;
								item.targetIndex = player.index;
								if (kind == 0)
								{
									if (linked.state == 11 && linked.action == 16 || linked.state == 6 && linked.action == 0
											|| linked.state == 12 && linked.action == 13)
									{
										pendingEvent = 15;
										startTimedAction(9);
									}
								} else if (kind == 1)
								{
									if (mode != 9)
									{
										pendingEvent = 9;
										startTimedAction(9);
									}
								} else if (kind == 2 && linked.action == 4)
								{
									pendingEvent = 9;
									startTimedAction(9);
								}
							} else
							{
								item.targetIndex = -1;
								targetIndex = -1;
							}
						}
					}
					GameCanvas.redrawHud = true;
					return;
				}
				if (item.action == 18)
				{
					if (player.lives < 4)
					{
						player.lives++;
						GameCanvas.playSound(1);
					}
					item.setAnimation(19, true);
					GameCanvas.redrawHud = true;
				}
			}
			return;
		}
		GameCanvas.hudIconFlag = true;
		// A pickup within 13 ticks of the previous one raises the combo; otherwise it restarts at
		// 1. Score stops at 999.
		bonusCombo = GameCanvas.stateTimer - lastBonusTime > 13 ? 1 : bonusCombo + 1;
		lastBonusTime = GameCanvas.stateTimer;
		showBanner("Bonus x " + bonusCombo);
		if (score < 999)
			score++;
		item.setAnimation(2, true);
		item.alwaysActive = true;
		GameCanvas.redrawHud = true;
	}

	/**
	 * Clears a slot for reuse. Position, state, index, actionCode, flags and the frame fields keep
	 * their old values.
	 */
	final void reset()
	{
		facingLeft = false;
		flipped = false;
		active = false;
		alwaysActive = false;
		dead = false;
		// After reset, params and the id fields read -1; effect is cleared when this actor was it.
		for (int i = 0; i < 10; i++)
			params[i] = -1;
		velX = 0;
		velY = 0;
		accelX = 0;
		gravity = 0;
		modeTime = 0;
		action = -1;
		stateTime = 0;
		tag = -1;
		mode = -1;
		prevMode = -1;
		target = null;
		linkedIndex = -1;
		animation = null;
		lives = 0;
		variant = 0;
		subKind = 0;
		category = 0;
		dialogIndex = 0;
		rangeRight = 0;
		moveFlags = 0;
		if (this == effect)
			effect = null;
	}

	private void loadSpeeds()
	{
		// rects holds four shorts per speed entry: velX, velY, accelX, gravity. X values are
		// mirrored for facing left. While scrolling, velX is kept, or set to the camera speed when
		// zero. baseSpeed records the resulting velX.
		final byte index = animation.speedIndex[action];

		gravity = 0;
		accelX = 0;
		velY = 0;
		if (state == 0 && mode == 8)
		{
			if (velX == 0)
				velX = GameCanvas.cameraSpeed << 8;
		} else
		{
			velX = animation.speeds[(index << 2)];
			if (facingLeft)
				velX = -velX;
		}
		baseSpeed = velX;
		velY = animation.speeds[(index << 2) + 1];
		accelX = animation.speeds[(index << 2) + 2];
		gravity = animation.speeds[(index << 2) + 3];
		if (facingLeft)
			accelX = -accelX;
	}
}
