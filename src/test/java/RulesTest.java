/*
 * Checks the rules that play depends on. Walls and ledges on the 8 px cell map stop and hold the
 * hero, and a hurt hero cannot be hit again. Respawning on stage 7 restores its level data, and
 * stage 6 respawns on the ground. Progress is written only when maxStage grows.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules the play jobs rest on: collision on the 8 px map, damage, respawn and progress. */
@RunWith(Emulator.class)
public class RulesTest
{
  @Test
  public void wallsStopTheHeroAtTheCellEdgeAndLedgesHoldItOnTheCellTop() throws Exception
  {
    Game.play(0, 0);
    Game.beatEnemy();
    Game.walkTo(239, 100);
    Game.hold(Game.RIGHT, 10);
    // The hero's box reaches 5 px right of posX, and the block starts at x 240, so the hero stops
    // at 240 - 5 - 1 = 234.
    assertEquals("the block's left edge is x 240, the hero's box reaches 5 px right", 234, Game.hero().posX >> 8);
    assertEquals(128, Game.hero().posY >> 8);

    Game.tap(Game.UP);
    // After the jump, RIGHT is held until the hero has landed at x 245 or beyond.
    for (int i = 0; i < 40 && (Game.hero().mode != 0 || Game.hero().posX >> 8 < 245); ++i) {
      Game.hold(Game.RIGHT, 1);
    }
    assertEquals(0, Game.hero().mode);
    // The floor is at 128, and the block is three cells tall, so its top is 128 - 3 * 8 = 104.
    assertEquals("standing on the block, three 8 px cells up", 104, Game.hero().posY >> 8);
  }

  @Test
  public void aHurtHeroTakesNoSecondHitUntilItRecovers() throws Exception
  {
    Game.play(0, 0);
    Game.canvas.keyPressed(Game.RIGHT);
    for (int i = 0; i < 100 && Game.hero().lives == 4; ++i) {
      Game.frames(1);
    }
    Game.canvas.keyReleased(Game.RIGHT);
    // For as long as the hero stays hurt (mode 4), lives stay at 3, even though it keeps touching
    // the enemy.
    while (Game.hero().mode == 4) {
      assertEquals(3, Game.hero().lives);
      Game.frames(1);
    }
  }

  @Test
  public void respawnOnStage7RestoresItsLevelDataAndStage6RespawnsOnTheGround() throws Exception
  {
    Game.play(7, 0);
    byte[] copy = GameCanvas.levelDataCopy;
    assertNotNull(copy);
    Game.frames(10);
    // One byte of the live level data is changed, so the respawn must copy levelDataCopy back over
    // it.
    GameCanvas.levelData[GameCanvas.levelOffsets[1] + 4] = 0;
    Game.hero().lives = 1;
    for (int i = 0; i < 100 && Game.hero().lives > 0; ++i) {
      Game.frames(1);
    }
    for (int i = 0; i < 100 && Game.hero().lives == 0; ++i) {
      Game.frames(1);
    }
    assertEquals(4, Game.hero().lives);
    assertEquals("the stage 7 hero respawns running", 8, Game.hero().mode);
    assertArrayEquals(copy, GameCanvas.levelData);

    Game.play(6, 0);
    // NO closes the speaker's dialog that opens at the start of stage 6.
    Game.tap(Game.NO);
    Game.walkTo(100, 60);
    Game.hero().respawn();
    assertEquals(4, Game.hero().lives);
    assertEquals(0, Game.hero().mode);
    assertEquals(128, Game.hero().posY >> 8);
  }

  @Test
  public void progressIsSavedOnlyWhenItGrows() throws Exception
  {
    Game.toMenu(false);
    Game.unlock();
    // Because maxStage is above 0, FIRE on New game asks first; YES then starts from stage 0.
    GameCanvas.maxStage = 5;
    Game.tap(Game.FIRE);
    Game.tap(Game.YES);
    Game.tap(Game.FIRE);
    Game.until(11, 20);
    Game.frames(1);
    Game.beatEnemy();
    Game.runTo(600, 400);
    assertTrue(Game.until(10, 40));
    assertEquals(1, GameCanvas.stage);
    assertEquals(5, GameCanvas.maxStage);
    // Opening with create set to true turns a missing store into an empty one, so the record count
    // can be read.
    RecordStore store = RecordStore.openRecordStore("TS", true);
    assertEquals("nothing was written", 0, store.getNumRecords());
    store.closeRecordStore();
  }
}
