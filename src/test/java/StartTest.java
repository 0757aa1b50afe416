/*
 * Checks the start sequence: more than 60 splash frames, the sound prompt (dialog 27), at least
 * five loading frames, then the main menu. It also checks that a saved one-byte record is read
 * back into maxStage at the next start.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The start and the saved progress. */
@RunWith(Emulator.class)
public class StartTest
{
  @Test
  public void startShowsSplashSoundPromptLoadingThenMenu() throws Exception
  {
    Game.start();

    int splash = 0;
    while (GameCanvas.state == 0 && splash < 100) {
      Game.frames(1);
      ++splash;
    }
    assertTrue("splash frames " + splash, splash > 60);
    assertTrue(Game.until(29, 5));
    assertEquals(27, GameCanvas.dialogId);
    assertEquals("Enable sound?", GameCanvas.texts[27]);

    Game.tap(Game.NO);
    assertEquals(2, GameCanvas.state);
    assertFalse(GameCanvas.soundOn);

    int loading = 0;
    while (GameCanvas.state == 2) {
      Game.frames(1);
      ++loading;
    }
    assertEquals(5, GameCanvas.state);
    assertTrue(loading >= 5);
    assertNotNull(GameCanvas.levelSets[20].image);
  }

  @Test
  public void progressIsReadBackAtTheNextStart() throws Exception
  {
    Game.start();
    RecordStore store = RecordStore.openRecordStore("TS", true);
    // The record is written after start has deleted the store and before the loading frames read
    // it back.
    store.addRecord(new byte[] { 3 }, 0, 1);
    store.closeRecordStore();

    Game.until(29, 200);
    Game.tap(Game.NO);
    Game.until(5, 50);

    assertEquals(3, GameCanvas.maxStage);
  }
}
