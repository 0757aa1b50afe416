/*
 * Drives the game from the tests, the way a phone would. start waits once for the MIDlet's canvas,
 * takes over its frame loop, and then resets the static progress, the saved store and the random
 * seed. frames paints into a throwaway image, and tap and hold send key presses and releases
 * around those frames. toMenu, play, walkTo, runTo and beatEnemy chain these calls into longer
 * routes through the game. All game state lives in static fields of GameCanvas and Entity, so each
 * test must begin with start, directly or through toMenu or play.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Plays the running game as a phone does: its own frame loop is stopped once, then every frame
 * is one GameCanvas.paint, and keys go through the canvas's key handlers.
 */
final class Game
{
  /**
   * Digit keys are character codes, so '2' is 50; these codes go straight to keyPressed and
   * keyReleased.
   */
  static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, YES = -6, NO = -7;

  /**
   * This image only receives the painted frames; pixel reads GameCanvas.offscreen instead.
   */
  static final Image screen = Image.createImage(128, 160);

  static GameCanvas canvas;

  /** A fresh start: no saved progress, the MIDlet's first frame. */
  static void start() throws Exception
  {
    // Only the first call waits for the canvas; later calls reuse it, because the MIDlet's loop
    // has already been stopped.
    if (canvas == null) {
      while (TS.canvas == null) {
        Thread.sleep(10);
      }
      canvas = TS.canvas;

      // the tests take over the frames from the MIDlet's thread
      GameCanvas.running = false;
      // The pause lets the MIDlet's thread see running go false before the tests start painting,
      // so two threads never step the game at once.
      Thread.sleep(500);
    }
    try {
      // A missing store throws, and that is ignored, so a fresh start works with or without saved
      // progress.
      RecordStore.deleteRecordStore("TS");
    }
    catch (Exception noStore) {
    }
    GameCanvas.maxStage = 0;
    GameCanvas.stage = 0;
    GameCanvas.state = 0;
    GameCanvas.stateTimer = 0;
    GameCanvas.menuIndexSaved = 0;
    GameCanvas.menuIndexReturn = 0;
    // The fixed seed makes the entities' random choices the same in every test.
    Entity.rng.setSeed(1);
    GameCanvas.savedState = 0;
  }

  static void frames(int count)
  {
    Graphics g = screen.getGraphics();

    for (int i = 0; i < count; ++i) {
      canvas.paint(g);
    }
  }

  /** Runs frames until the game is in state, at most limit of them. */
  static boolean until(int state, int limit)
  {
    // If the game is already in state, no frame runs; a limit of 0 only reports the current state.
    for (int i = 0; i < limit && GameCanvas.state != state; ++i) {
      frames(1);
    }
    return GameCanvas.state == state;
  }

  static void tap(int key)
  {
    // Press and release both come before the single frame, whereas hold keeps the key down across
    // all of its frames.
    canvas.keyPressed(key);
    canvas.keyReleased(key);
    frames(1);
  }

  static void hold(int key, int count)
  {
    canvas.keyPressed(key);
    frames(count);
    canvas.keyReleased(key);
  }

  /** From the MIDlet's start to the main menu, answering the sound prompt. */
  static void toMenu(boolean sound) throws Exception
  {
    start();
    until(29, 200);
    tap(sound ? YES : NO);
    until(5, 50);
  }

  /** The unlock keys 1, 9, 7, 3 at the main menu. */
  static void unlock()
  {
    tap(49);
    tap(57);
    tap(55);
    tap(51);
  }

  /** From the MIDlet's start into play at stage with character: New game for stage 0, else the
   * unlock keys and Stage select. */
  static void play(int stage, int character) throws Exception
  {
    toMenu(false);
    // Stage 0 starts from New game, entry 0. Other stages first unlock stage select (entry 1),
    // open its list (state 17) and step DOWN once per stage.
    if (stage > 0) {
      unlock();
      tap(RIGHT);
      tap(FIRE);
      until(17, 5);
      for (int i = 0; i < stage; ++i) {
        tap(DOWN);
      }
    }
    tap(FIRE);
    until(3, 5);
    for (int i = 0; i < character; ++i) {
      tap(RIGHT);
    }
    tap(FIRE);
    until(11, 20);
    frames(1);
  }

  static Entity hero()
  {
    return Entity.player;
  }

  /** The first entity in state, or null. */
  static Entity find(int state)
  {
    for (int i = 0; i < GameCanvas.entityCount; ++i) {
      if (GameCanvas.entities[i].state == state) {
        return GameCanvas.entities[i];
      }
    }
    return null;
  }

  /** Holds right until the hero's x reaches x, at most limit frames. */
  static void walkTo(int x, int limit)
  {
    canvas.keyPressed(RIGHT);
    // posX has 8 fraction bits, so >> 8 gives pixels: 25600 >> 8 is 100. The loop also stops as
    // soon as play (state 11) ends.
    for (int i = 0; i < limit && GameCanvas.state == 11 && (hero().posX >> 8) < x; ++i) {
      frames(1);
    }
    canvas.keyReleased(RIGHT);
  }

  /** Walks right, jumping where a wall stops the hero, until its x reaches x or play ends. */
  static void runTo(int x, int limit)
  {
    int last = -1;

    for (int i = 0; i < limit && GameCanvas.state == 11 && (hero().posX >> 8) < x; ++i) {
      // A hero in mode 0 whose posX has not changed since the last frame is taken to be blocked,
      // so this step jumps instead. On the first pass last is -1, so that step never jumps.
      boolean stopped = (hero().mode == 0) && (hero().posX == last);

      last = hero().posX;
      hold(stopped ? UP : RIGHT, 1);
    }
  }

  /** Walks up to the stage's enemy and fires one attack at a time until it is beaten. */
  static Entity beatEnemy()
  {
    walkTo(150, 100);
    // The enemy's state depends on the stage: stages 0 to 2 give 6, stages 3 to 5 give 4, and
    // later stages give 5. For example, stage 4 gives 4.
    Entity enemy = find(GameCanvas.stage < 3 ? 6 : GameCanvas.stage < 6 ? 4 : 5);

    for (int i = 0; i < 60 && !enemy.dead; ++i) {
      // The loop waits up to 10 frames for the hero to return to mode 0, so each tap starts a new
      // attack.
      for (int wait = 0; wait < 10 && hero().mode != 0; ++wait) {
        frames(1);
      }
      tap(FIRE);
    }
    return enemy;
  }

  static int pixel(int x, int y)
  {
    int[] rgb = new int[1];

    GameCanvas.offscreen.getRGB(rgb, 0, 1, x, y, 1, 1);

    // The mask drops the alpha byte, so results compare against plain 0xRRGGBB values.
    return rgb[0] & 0xFFFFFF;
  }
}
