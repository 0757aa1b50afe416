/*
 * Checks the main menu's wrapping and skipped entries, turning sound on and off, help and about
 * paging, the exit and new-game confirmations, character select, the pause menu, stage select and
 * the 1-9-7-3 unlock. Each test rebuilds its starting point with Game.toMenu or Game.play, then
 * asserts on static GameCanvas and Entity fields after each tap.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The menus, prompts, help, about and pause. */
@RunWith(Emulator.class)
public class MenuTest
{
  @Test
  public void mainMenuWrapsAndSkipsStageSelectUntilUnlocked() throws Exception
  {
    Game.toMenu(false);
    assertEquals(0, GameCanvas.menuIndex);

    // With maxStage 0, entry 1 cannot be chosen, so RIGHT jumps from 0 to 2 and LEFT comes back to
    // 0.
    Game.tap(Game.RIGHT);
    assertEquals("Stage select is skipped with no stage cleared", 2, GameCanvas.menuIndex);
    Game.tap(Game.LEFT);
    assertEquals(0, GameCanvas.menuIndex);
    Game.tap(Game.LEFT);
    assertEquals("left from the first entry wraps to Exit", 5, GameCanvas.menuIndex);
    Game.tap(Game.RIGHT);
    assertEquals(0, GameCanvas.menuIndex);

    // Setting maxStage directly is enough to make entry 1 reachable; nothing needs to be saved.
    GameCanvas.maxStage = 1;
    Game.tap(Game.RIGHT);
    assertEquals(1, GameCanvas.menuIndex);
  }

  @Test
  public void soundTurnsOnAndOffAndPlaysInTheMenuAndInPlay() throws Exception
  {
    Game.toMenu(false);
    // RIGHT reaches entry 2, the sound toggle; toMenu(false) left sound off, so FIRE turns it on.
    Game.tap(Game.RIGHT);
    Game.tap(Game.FIRE);
    assertTrue(GameCanvas.soundOn);
    // players[3] holds the music player, and players[0] the effect player checked below.
    assertEquals("the menu music is loaded from /sound.bin", 5, GameCanvas.musicId);
    assertNotNull(GameCanvas.players[3]);

    Game.tap(Game.FIRE);
    assertFalse(GameCanvas.soundOn);
    assertEquals("turning sound off stops the music", -1, GameCanvas.musicId);
    assertNull(GameCanvas.players[3]);

    // FIRE turns sound back on. LEFT returns to entry 0, skipping 1 again, and then two FIREs take
    // New game and the first character.
    Game.tap(Game.FIRE);
    Game.tap(Game.LEFT);
    Game.tap(Game.FIRE);
    Game.tap(Game.FIRE);
    assertTrue(Game.until(11, 20));
    Game.frames(1);
    assertEquals("the stage music plays", 8, GameCanvas.musicId);
    assertEquals(Player.STARTED, GameCanvas.players[3].getState());

    Entity enemy = Game.beatEnemy();
    assertEquals("a hit plays effect 0", 0, GameCanvas.sfxId);
    assertNotNull(GameCanvas.players[0]);
    assertTrue(enemy.dead);
    // stateTimer rising over the next three frames shows that playing the effect does not stall
    // the loop.
    int timer = GameCanvas.stateTimer;
    Game.frames(3);
    assertTrue("frames go on after the effect", GameCanvas.stateTimer > timer);

    Game.tap(Game.YES);
    assertEquals(12, GameCanvas.state);
    // YES has paused the game (state 12); in the pause menu, one DOWN and FIRE toggles sound.
    Game.tap(Game.DOWN);
    Game.tap(Game.FIRE);
    assertFalse(GameCanvas.soundOn);
    Game.tap(Game.FIRE);
    assertTrue(GameCanvas.soundOn);
  }

  @Test
  public void helpPagesToItsEndAndBackReturns() throws Exception
  {
    Game.toMenu(false);
    // From entry 0, three LEFTs wrap 0 to 5 to 4 to 3, which is help.
    Game.tap(Game.LEFT);
    Game.tap(Game.LEFT);
    Game.tap(Game.LEFT);
    assertEquals(3, GameCanvas.menuIndex);
    Game.tap(Game.FIRE);
    assertEquals(15, GameCanvas.state);
    // textEnd is set while painting, so one frame has to run before it can be read.
    Game.frames(1);
    int first = GameCanvas.textEnd;
    assertTrue("the first page ends at the '$'", first > 0);

    Game.tap(Game.YES);
    assertEquals(15, GameCanvas.state);
    // YES moves textPos to where the page ended; a textEnd of -1 then marks the last page, and a
    // further YES leaves help.
    assertEquals(first, GameCanvas.textPos);
    Game.frames(1);
    assertEquals("the second page is the last", -1, GameCanvas.textEnd);
    Game.tap(Game.YES);
    assertEquals(5, GameCanvas.state);

    Game.play(0, 0);
    Game.frames(2);
    Game.tap(Game.YES);
    // Two DOWNs and FIRE in the pause menu open help; NO then goes back to the pause menu, not the
    // main menu.
    Game.tap(Game.DOWN);
    Game.tap(Game.DOWN);
    Game.tap(Game.FIRE);
    assertEquals(15, GameCanvas.state);
    Game.tap(Game.NO);
    assertEquals("back returns to the pause menu", 12, GameCanvas.state);
  }

  @Test
  public void aboutShowsTheVersionPageByPage() throws Exception
  {
    Game.toMenu(false);
    // The check uses > 0 rather than >= 0, so it also requires that the version does not open the
    // text.
    assertTrue(GameCanvas.texts[0].indexOf("Version 1.0.0") > 0);
    assertEquals(-1, GameCanvas.texts[0].indexOf('|'));

    // Two LEFTs from 0 wrap to entry 4, which is about (state 6).
    Game.tap(Game.LEFT);
    Game.tap(Game.LEFT);
    Game.tap(Game.FIRE);
    assertEquals(6, GameCanvas.state);
    // About turns its pages on a timer: after 24 frames textPos has moved past 0, and within 30
    // more frames the menu returns with no key pressed.
    Game.frames(24);
    assertTrue("the second page starts after 24 frames", GameCanvas.textPos > 0);
    assertTrue(Game.until(5, 30));

    Game.tap(Game.LEFT);
    Game.tap(Game.LEFT);
    Game.tap(Game.FIRE);
    Game.frames(3);
    // NO leaves about before its pages run out.
    Game.tap(Game.NO);
    assertEquals(5, GameCanvas.state);
  }

  @Test
  public void exitAsksThenEndsTheLoop() throws Exception
  {
    Game.toMenu(false);
    // LEFT from entry 0 wraps to Exit, entry 5, which opens confirmation dialog 29.
    Game.tap(Game.LEFT);
    Game.tap(Game.FIRE);
    assertEquals(29, GameCanvas.state);
    assertEquals(29, GameCanvas.dialogId);
    Game.tap(Game.NO);
    assertEquals(5, GameCanvas.state);

    assertEquals("no returns to the entry it came from", 5, GameCanvas.menuIndex);
    // Game.start cleared running, so it is set here to show that YES clears it.
    GameCanvas.running = true;
    Game.tap(Game.FIRE);
    Game.tap(Game.YES);
    assertFalse(GameCanvas.running);
  }

  @Test
  public void newGameAsksBeforeStartingOverOnceThereIsProgress() throws Exception
  {
    Game.toMenu(false);
    Game.tap(Game.FIRE);
    assertEquals("no progress: straight to the character select", 3, GameCanvas.state);

    Game.toMenu(false);
    GameCanvas.maxStage = 2;
    // stage is set to 2 alongside maxStage so that confirming with YES can be seen resetting it to
    // 0.
    GameCanvas.stage = 2;
    Game.tap(Game.FIRE);
    assertEquals(29, GameCanvas.state);
    assertEquals(28, GameCanvas.dialogId);
    Game.tap(Game.NO);
    assertEquals(5, GameCanvas.state);
    Game.tap(Game.FIRE);
    Game.tap(Game.YES);
    assertEquals(3, GameCanvas.state);
    assertEquals("starting over goes back to stage 0", 0, GameCanvas.stage);
  }

  @Test
  public void characterSelectColoursTheHero() throws Exception
  {
    Game.toMenu(false);
    Game.tap(Game.FIRE);
    Game.tap(Game.LEFT);
    // There are three characters, 0 to 2, so LEFT from the first lands on index 2.
    assertEquals("left from the first wraps to the third", 2, Entity.character);
    Game.tap(Game.NO);
    assertEquals(5, GameCanvas.state);

    Game.play(0, 2);
    assertEquals(2, Entity.character);
    assertEquals(2, Game.hero().variant);
    // actors[0] is the hero's sprite bank; its variant follows the chosen character.
    assertEquals("the hero's sprite bank shows the third colours", 2, GameCanvas.actors[0].variant);
  }

  @Test
  public void pauseResumesWhatItInterruptedAndAsksBeforeLeaving() throws Exception
  {
    Game.play(0, 0);
    Game.frames(2);
    Game.tap(Game.YES);
    assertEquals(12, GameCanvas.state);
    Game.tap(Game.FIRE);
    assertEquals(11, GameCanvas.state);

    // hideNotify, which is called when the canvas is hidden, pauses play just as YES does.
    Game.canvas.hideNotify();
    assertEquals(12, GameCanvas.state);
    Game.tap(Game.NO);
    assertEquals("back resumes play", 11, GameCanvas.state);

    Game.frames(2);
    Game.tap(Game.YES);
    // Three UPs reach the restart entry, index 3, as the later check on menuIndex confirms; it
    // asks with dialog 30.
    Game.tap(Game.UP);
    Game.tap(Game.UP);
    Game.tap(Game.UP);
    Game.tap(Game.FIRE);
    assertEquals(30, GameCanvas.dialogId);
    Game.tap(Game.NO);
    assertEquals(12, GameCanvas.state);
    Game.tap(Game.FIRE);
    Game.tap(Game.YES);
    assertEquals("restart goes to the character select", 3, GameCanvas.state);

    Game.tap(Game.FIRE);
    Game.until(11, 20);
    Game.frames(2);
    Game.tap(Game.YES);
    assertEquals("the pause menu opens on the entry used last", 3, GameCanvas.menuIndex);
    // DOWN from restart, the entry remembered from last time, reaches quit to menu, which asks
    // with dialog 31.
    Game.tap(Game.DOWN);
    Game.tap(Game.FIRE);
    assertEquals(31, GameCanvas.dialogId);
    Game.tap(Game.YES);
    assertEquals(5, GameCanvas.state);
  }

  @Test
  public void stageSelectListsClearedStagesAndStartsTheChosenOne() throws Exception
  {
    Game.toMenu(false);
    GameCanvas.maxStage = 2;
    // RIGHT now stops at entry 1, because maxStage is above 0.
    Game.tap(Game.RIGHT);
    Game.tap(Game.FIRE);
    assertEquals(17, GameCanvas.state);
    Game.tap(Game.UP);
    // A maxStage of 2 lists stages 0 to 2, so UP from the first wraps to index 2.
    assertEquals("three stages listed: up from the first wraps to the third", 2, GameCanvas.menuIndex);
    Game.tap(Game.FIRE);
    assertEquals(3, GameCanvas.state);
    assertEquals(2, GameCanvas.stage);
    Game.tap(Game.FIRE);
    assertTrue(Game.until(11, 20));
    assertEquals(2, GameCanvas.stage);
  }

  @Test
  public void keys1973UnlockEveryStage() throws Exception
  {
    Game.toMenu(false);
    Game.tap(49);
    Game.tap(57);
    // LEFT breaks the sequence after 1 and 9, so the following 7 and 3 do not unlock anything.
    Game.tap(Game.LEFT);
    Game.tap(55);
    Game.tap(51);
    assertEquals("a wrong key starts the sequence over", 0, GameCanvas.maxStage);

    Game.unlock();
    // The full sequence raises maxStage to 8, which unlocks every stage.
    assertEquals(8, GameCanvas.maxStage);
  }
}
