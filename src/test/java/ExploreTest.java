import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class ExploreTest
{
  static void p(String tag) {
    Entity h = Entity.player;
    System.out.println(tag + " st=" + GameCanvas.state + " n=" + GameCanvas.entityCount + (h == null ? " nohero" : " x=" + (h.posX >> 8) + " y=" + (h.posY >> 8) + " mode=" + h.mode + " act=" + h.action + " vx=" + h.velX + " vy=" + h.velY+ " lives=" + h.lives) + " cam=" + GameCanvas.cameraX + "," + GameCanvas.cameraY + " score=" + Entity.score);
    for (int i = 0; i < GameCanvas.entityCount; i++) { Entity e = GameCanvas.entities[i]; System.out.print("  [" + e.state + "/" + e.action + " " + (e.posX>>8) + "," + (e.posY>>8) + " lv=" + e.lives + " ac=" + e.actionCode + "]"); }
    System.out.println();
  }
  @Test
  public void explore() throws Exception
  {
    Game.play(Integer.getInteger("stage", 0), 0);
    Game.frames(1); p("start");
    Game.frames(10); p("f10");
    for (int i = 0; i < 12; i++) { Game.hold(Game.RIGHT, 5); p("right"); }
    Game.tap(Game.UP); for (int i = 0; i < 10; i++) { Game.frames(2); p("jump"); }
    for (int i = 0; i < 10; i++) { Game.hold(Game.RIGHT, 5); p("right"); }
    for (int i = 0; i < 6; i++) { Game.tap(Game.FIRE); Game.frames(3); p("fire"); }
  }
}
