/*
 * Plays stages frame by frame through Game and checks the results. These cover stage loading,
 * walking, turning and jumping with the camera and HUD, pickups and combos, fighting, hurt and
 * death, checkpoints, the stage exit with its save, and auto-scrolling. Positions are fixed-point
 * with 8 fraction bits, so the checks shift them right by 8 to get pixels.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Loading a stage and playing it to its clear. */
@RunWith(Emulator.class)
public class PlayTest
{
  @Test
  public void stageLoadsStepByStepIntoPlay() throws Exception
  {
    Game.toMenu(false);
    // The first FIRE picks New game and opens character select; the second picks a character and
    // starts loading (state 10).
    Game.tap(Game.FIRE);
    Game.tap(Game.FIRE);
    assertEquals(10, GameCanvas.state);

    int last = -1;
    int steps = 0;
    // Loading takes one step per frame, and each step raises progress, until state 11 begins after
    // 7 frames with progress at 100.
    while (GameCanvas.state == 10) {
      Game.frames(1);
      assertTrue("the loading bar only grows", GameCanvas.progress >= last);
      last = GameCanvas.progress;
      ++steps;
    }
    assertEquals(11, GameCanvas.state);
    assertEquals(100, last);
    assertEquals(7, steps);
    assertNotNull(GameCanvas.levelData);
    // Layer 2 has one entry per map cell: 64 columns by 20 rows is 1280.
    assertEquals(64 * 20, GameCanvas.tileLayers[2].length);
  }

  @Test
  public void heroWalksTurnsJumpsAndLandsWithTheCameraAndHud() throws Exception
  {
    Game.play(0, 0);
    Entity hero = Game.hero();
    assertEquals(128, hero.posY >> 8);
    assertEquals("the HUD band is drawn", 0x7878C8, Game.pixel(64, 150));
    // Painting into a second image checks that each frame is copied to whatever Graphics paint
    // receives, not only drawn into offscreen.
    Image other = Image.createImage(128, 160);
    Game.canvas.paint(other.getGraphics());
    int[] rgb = new int[1];
    other.getRGB(rgb, 0, 1, 64, 150, 1, 1);
    assertEquals("the frame goes to the Graphics it is painted with", 0x7878C8, rgb[0] & 0xFFFFFF);

    Game.walkTo(100, 60);
    // walkTo stops on the first frame at or past 100, so a tolerance of 2 px allows for that
    // overshoot.
    assertEquals(100, hero.posX >> 8, 2);
    assertFalse(hero.facingLeft);
    assertTrue("the camera follows", GameCanvas.cameraX > 20);

    Game.hold(Game.LEFT, 4);
    assertTrue(hero.facingLeft);
    int x = hero.posX;
    assertTrue(x < 100 << 8);

    // smaller posY means higher up, so the minimum over the jump is its peak; the loop ends on
    // landing (mode 0) or after 40 frames.
    Game.tap(Game.UP);
    int top = hero.posY;
    for (int i = 0; i < 40 && hero.mode != 0; ++i) {
      Game.frames(1);
      top = Math.min(top, hero.posY);
    }
    assertTrue("the jump rises", (top >> 8) < 100);
    assertEquals(0, hero.mode);
    assertEquals("it lands on the floor cell's top", 128 << 8, hero.posY);
  }

  @Test
  public void pickupsScoreWithAComboAndHealUpToFour() throws Exception
  {
    Game.play(0, 0);
    Entity.score = 0;
    // Lives are lowered to 2 so that the heal before x 96 can be seen raising them to 3.
    Game.hero().lives = 2;

    Game.walkTo(52, 60);
    assertEquals(1, Entity.score);
    int combo = Entity.bonusCombo;
    Game.walkTo(64, 60);
    assertEquals(2, Entity.score);
    assertEquals("the second pickup in a row raises the combo", combo + 1, Entity.bonusCombo);
    assertTrue(Entity.bannerTimer > 0);

    Game.walkTo(96, 30);
    assertEquals(3, Game.hero().lives);
  }

  @Test
  public void fireBeatsAnEnemyAndItsTouchCostsAHeart() throws Exception
  {
    Game.play(0, 0);
    Game.walkTo(150, 100);
    Entity enemy = Game.find(6);
    Game.tap(Game.FIRE);
    Game.frames(1);
    assertEquals("a hit enemy reacts", 5, enemy.action);
    // One hit leaves the enemy with 5 lives and action 5.
    assertEquals(5, enemy.lives);

    assertSame(enemy, Game.beatEnemy());
    assertTrue(enemy.dead);
    assertNotNull("a beaten enemy leaves its drop", Game.find(13));

    Game.play(0, 0);
    Game.walkTo(150, 100);
    Entity full;
    // spawnActor returns null once no slot is free, so this loop fills the pool and leaves no room
    // for the enemy's drop.
    while ((full = GameCanvas.spawnActor(21, false)) != null) {
      full.alwaysActive = true;
    }
    assertTrue("with the pool full it is beaten without a drop", Game.beatEnemy().dead);

    Game.play(0, 1);
    Game.canvas.keyPressed(Game.RIGHT);
    // Character 1 walks right into the enemy until a heart is lost; mode 4 is the hurt state.
    for (int i = 0; i < 100 && Game.hero().lives == 4; ++i) {
      Game.frames(1);
    }
    Game.canvas.keyReleased(Game.RIGHT);
    assertEquals(3, Game.hero().lives);
    assertEquals(4, Game.hero().mode);
    // One more frame lets the HUD sprite pick up the hurt face.
    Game.frames(1);
    assertEquals("the second character's hurt face", 20, GameCanvas.hudSprite.action);

    boolean flash = false;
    for (int i = 0; i < 30 && !flash; ++i) {
      Game.tap(Game.FIRE);
      flash = GameCanvas.state == 31;
    }
    assertTrue("a follow-up attack on a hit enemy flashes", flash);
    assertTrue(Game.until(11, 10));
  }

  @Test
  public void losingTheLastHeartFadesAndRespawnsWithFour() throws Exception
  {
    Game.play(0, 0);
    Game.walkTo(150, 100);
    // With one life left, the next touch from the enemy is fatal, and mode 6 follows.
    Game.hero().lives = 1;
    Game.walkTo(200, 40);
    assertEquals(6, Game.hero().mode);

    boolean text = false;
    for (int i = 0; i < 120 && Game.hero().lives == 0; ++i) {
      Game.frames(1);
      text |= GameCanvas.fadeOut && GameCanvas.stateTimer > 38;
    }
    assertTrue("the death text shows", text);
    assertEquals(4, Game.hero().lives);
    // No checkpoint was reached, so the hero returns to the stage start at x 24.
    assertEquals("back at the stage start", 24, Game.hero().posX >> 8);
    assertEquals(128, Game.hero().posY >> 8);
  }

  @Test
  public void checkpointMovesTheRespawnPoint() throws Exception
  {
    Game.play(0, 0);
    Game.beatEnemy();
    // runTo jumps the walls on the way; passing the checkpoint stores savedX at x 390 and the
    // matching camera position.
    Game.runTo(400, 300);
    assertEquals(390, Entity.savedX >> 8);
    assertTrue(GameCanvas.respawnCameraX > 200);

    // Calling respawn directly with lives at 0 uses the stored checkpoint.
    Game.hero().lives = 0;
    Game.hero().respawn();
    assertEquals(390, Game.hero().posX >> 8);
    assertEquals(GameCanvas.respawnCameraX, GameCanvas.cameraX);
  }

  @Test
  public void theExitClearsTheStageSavesProgressAndLoadsTheNext() throws Exception
  {
    Game.play(0, 0);
    Game.beatEnemy();
    Game.runTo(600, 400);
    assertEquals(14, GameCanvas.state);
    assertEquals("the hero walks off", 20, Game.hero().mode);
    // The hero has walked past cameraX + 110, close to the right edge of the 128 px wide view.
    assertTrue(Game.hero().posX >> 8 > GameCanvas.cameraX + 110);

    assertTrue(Game.until(10, 40));
    assertEquals(1, GameCanvas.stage);
    assertEquals(1, GameCanvas.maxStage);
    RecordStore store = RecordStore.openRecordStore("TS", false);
    // Record 1 keeps maxStage in its first byte.
    assertEquals(1, store.getRecord(1)[0]);
    store.closeRecordStore();
    assertTrue(Game.until(11, 10));

    // Stage 7 is the last one, so clearing it leads to the credits (state 6).
    Game.play(7, 0);
    for (int i = 0; i < 400 && GameCanvas.state != 6; ++i) {
      Game.frames(1);
    }
    assertEquals("after the last stage the credits", 6, GameCanvas.state);
  }

  @Test
  public void autoScrollCarriesTheHeroAndAWallCostsAHeart() throws Exception
  {
    Game.play(3, 0);
    Entity hero = Game.hero();
    // On stage 3 the camera scrolls on its own, and the hero starts in mode 8.
    assertTrue(GameCanvas.camFollow);
    assertEquals(8, hero.mode);
    int cam = GameCanvas.cameraX;
    Game.frames(10);
    assertTrue("the camera scrolls by itself", GameCanvas.cameraX > cam + 20);
    assertTrue("the hero runs with it", hero.posX >> 8 > GameCanvas.cameraX);

    int y = hero.posY;
    Game.hold(Game.UP, 3);
    assertTrue("up steers", hero.posY < y);
    Game.hold(Game.DOWN, 3);

    // The hero is left to run on until it hits a wall and loses a heart.
    for (int i = 0; i < 60 && hero.lives == 4; ++i) {
      Game.frames(1);
    }
    assertEquals(3, hero.lives);
    assertTrue("a hit starts the blink", hero.rangeRight > 0);
  }
}
