import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Plays the running game as a phone does: its own frame loop is stopped once, then every frame
 * is one GameCanvas.paint, and keys go through the canvas's key handlers.
 */
final class Game
{
  static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, YES = -6, NO = -7;

  static final Image screen = Image.createImage(128, 160);

  static GameCanvas canvas;

  /** A fresh start: no saved progress, the MIDlet's first frame. */
  static void start() throws Exception
  {
    if (canvas == null) {
      while (TS.canvas == null) {
        Thread.sleep(10);
      }
      canvas = TS.canvas;

      // the tests take over the frames from the MIDlet's thread
      GameCanvas.running = false;
      Thread.sleep(500);
    }
    try {
      RecordStore.deleteRecordStore("TS");
    }
    catch (Exception noStore) {
    }
    GameCanvas.maxStage = 0;
    GameCanvas.state = 0;
    GameCanvas.stateTimer = 0;
    GameCanvas.menuIndexSaved = 0;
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
    for (int i = 0; i < limit && GameCanvas.state != state; ++i) {
      frames(1);
    }
    return GameCanvas.state == state;
  }

  static void tap(int key)
  {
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

  /** From the main menu through New game and the character select into play at stage. */
  static void play(int stage, int character) throws Exception
  {
    toMenu(false);
    tap(FIRE);
    until(3, 5);
    for (int i = 0; i < character; ++i) {
      tap(RIGHT);
    }
    GameCanvas.stage = stage;
    tap(FIRE);
    until(11, 20);
  }
}
