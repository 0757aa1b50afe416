/*
 * Starts the game the first time the platform calls startApp. pauseApp does nothing, and
 * destroyApp ends the MIDlet without stopping the canvas thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the GameCanvas, shows it and runs its frame loop on a thread of its own.
 */
public final class TS extends MIDlet
{
  /**
   * Set by the constructor, so other code can reach the MIDlet without a reference being passed.
   */
  static TS instance;

  static GameCanvas canvas;

  public TS()
  {
    instance = this;
  }

  protected final void startApp()
  {
    // startApp runs again after every pauseApp, so the canvas and its thread are made only once.
    if (canvas == null) {
      canvas = new GameCanvas();

      Display.getDisplay(this).setCurrent(canvas);

      new Thread(canvas).start();
    }
  }

  protected final void pauseApp()
  {
  }

  public final void destroyApp(boolean unconditional)
  {
    // Reports the end to the platform with no cleanup first.
    notifyDestroyed();
  }
}
