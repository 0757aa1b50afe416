/*
 * Checks a speaker's dialog and a trap's cutscene. The dialog turns its pages with FIRE, changes
 * portrait with the speaker and closes with NO. The trap holds the hero while bars close and the
 * camera pans, and NO skips to the end. It also checks that a trap which leaves the view during
 * the pan still finishes.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A speaker's dialog and a trap's cutscene. */
@RunWith(Emulator.class)
public class StoryTest
{
  @Test
  public void speakerTalksPageByPageWithItsPortraitThenPlayResumes() throws Exception
  {
    Game.play(6, 0);
    assertEquals(19, GameCanvas.state);
    Entity speaker = Entity.speaker;
    assertEquals(36, speaker.dialogIndex);

    Game.frames(8);
    // rangeBottom reaching 3 after 8 frames marks the panel as fully open.
    assertEquals("the panel has opened", 3, speaker.rangeBottom);
    // While the dialog runs, progress holds the portrait number.
    assertEquals("'C' and 'H' pick portrait 13", 13, GameCanvas.progress);
    int page = GameCanvas.textEnd;
    assertTrue("two lines a page", page > 2 && page < GameCanvas.texts[36].length());

    // FIRE on a page that is not the last moves textPos to that page's end. FIRE on the last page
    // moves on to text 37 and then closes.
    Game.tap(Game.FIRE);
    assertEquals(page, GameCanvas.textPos);
    assertEquals(-1, GameCanvas.textEnd);
    Game.tap(Game.FIRE);
    assertEquals(37, speaker.dialogIndex);
    assertEquals("'S' and 'A' pick portrait 32", 32, GameCanvas.progress);
    Game.tap(Game.FIRE);
    assertEquals("it closes after its last text", 11, GameCanvas.state);
    assertNull(Entity.speaker);

    Game.play(6, 0);
    Game.frames(8);
    Game.tap(Game.NO);
    assertEquals("back closes at once", 11, GameCanvas.state);
    assertNull(Entity.speaker);
  }

  @Test
  public void trapRunsItsCutsceneAndBackFastForwards() throws Exception
  {
    Game.play(1, 0);
    Game.walkTo(100, 100);
    assertEquals(20, GameCanvas.state);
    assertEquals("the hero is held", 22, Game.hero().mode);

    // After 6 frames the bars have closed, and progress holds 5.
    Game.frames(6);
    assertEquals("the bars have closed", 5, GameCanvas.progress);
    int cam = GameCanvas.cameraX;
    Game.frames(4);
    assertTrue("the camera moves", GameCanvas.cameraX > cam);
    assertEquals("the hero takes its animation", 1, Game.hero().action);

    // NO skips the rest of the cutscene: play resumes with the hero on the ground and no
    // interactTarget.
    Game.tap(Game.NO);
    assertEquals(11, GameCanvas.state);
    assertEquals("play resumes with the hero on the ground", 0, Game.hero().mode);
    assertEquals(128, Game.hero().posY >> 8);
    assertNull(GameCanvas.interactTarget);

    Game.play(1, 0);
    Game.walkTo(100, 100);
    // the trap leaves the view as soon as the camera pans, and is not in the last pool slot
    Entity trap = GameCanvas.interactTarget;
    // tempX is set to 0 before the pan starts, and the extra actor fills a pool slot, as the
    // comment above describes.
    trap.tempX = 0;
    Game.frames(2);
    GameCanvas.spawnActor(21, false).alwaysActive = true;
    Game.frames(10);
    Game.tap(Game.NO);
    assertTrue("a pan that leaves the trap off screen still finishes the trap", trap.dead && trap.state == 22);
  }
}
