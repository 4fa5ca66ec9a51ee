/*
 * Tests the vehicle and map flow on one MIDlet that is started and given a new game once. There is
 * no per-test reset, so each test calls startMap itself and puts back what it changes, such as
 * items[3]. Movement is measured in pixels at 8 per tile.
 */
package Dordedex;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest
{
  static Game game;

  @BeforeClass
  public static void start() throws Exception
  {
    game = Host.start();
    Host.toMenu();
    game.newGame();
  }

  @Test
  public void theVehicleDrivesJumpsAndLands()
  {
    game.startMap(1);
    Host.step(5);
    int x = game.playerX;
    int y = game.playerY;
    Host.hold(Canvas.KEY_NUM6, 10);
    // Holding right for 10 frames moves 20 px, and actors[0].originX moves along with playerX.
    assertEquals(x + 20, game.playerX);
    assertEquals(x + 20, game.actors[0].originX);
    Host.press(Canvas.KEY_NUM2);
    // A jump lifts the vehicle more than 10 px, and 30 frames bring it back to the same y.
    assertTrue(game.playerY < y - 10);
    Host.step(30);
    assertEquals(y, game.playerY);

    // Up-right lands further right; a wall stops it.
    Host.press(Canvas.KEY_NUM3);
    Host.step(30);
    assertEquals(y, game.playerY);
    assertTrue(game.playerX > x + 40);
    Host.hold(Canvas.KEY_NUM4, 60);
    // Sixty frames of left end at x 8, held there by a wall.
    assertEquals(8, game.playerX);
  }

  @Test
  public void itClingsToTheCeilingAndDrops()
  {
    game.startMap(4);
    Host.step(5);
    int y = game.playerY;
    Host.press(Canvas.KEY_NUM2);
    Host.step(10);
    // On map 4 up makes it cling at y 104 (row 13) with playerState 1; moving right keeps that y,
    // and KEY_NUM9 drops it back to the floor.
    assertEquals(1, game.playerState);
    assertEquals(13 * 8, game.playerY);
    Host.hold(Canvas.KEY_NUM6, 5);
    assertEquals(13 * 8, game.playerY);
    Host.press(Canvas.KEY_NUM9);
    Host.step(20);
    assertEquals(0, game.playerState);
    assertEquals(y, game.playerY);
  }

  @Test
  public void aShotLeavesAndDiesAtAWallAndWeaponsChange()
  {
    game.startMap(1);
    Host.step(5);
    Host.press(Host.FIRE);
    assertEquals(1, game.playerMissileCount);
    int x = 0;
    // x keeps the last position read before the shot disappears, so after the loop it is the
    // shot's final x.
    for (int i = 0; i < 40 && game.playerMissileCount > 0; i++)
    {
      x = game.playerMissiles[game.playerMissileQueue[0]].originX;
      Host.step(1);
    }
    assertEquals(0, game.playerMissileCount);
    // The hill starts at x 160.
    assertTrue(x + 8 + 6 >= 160 && x < 160);

    // 0 steps to the next weapon held, and back to the basic gun.
    game.items[3][0] = 1;
    // With items[3] held, KEY_NUM0 selects item 4, and fire then sends 3 shots whose firstFrame is
    // 20 + 3.
    Host.press(Canvas.KEY_NUM0);
    assertEquals(4, game.selectedItem);
    Host.step(10);
    Host.press(Host.FIRE);
    assertEquals(3, game.playerMissileCount);
    assertEquals(20 + 3, game.playerMissiles[game.playerMissileQueue[0]].firstFrame);
    // Soft key 2 returns to weapon 0, and items[3] is cleared so later tests start without it.
    Host.press(com.nokia.mid.ui.FullCanvas.KEY_SOFTKEY2);
    assertEquals(0, game.selectedItem);
    game.items[3][0] = 0;
  }

  @Test
  public void aMapDoneLoadsTheNextAndANewMissionShowsItsReport()
  {
    game.startMap(1);
    // The exit is opened by hand and the vehicle put at column 93 (x 744), so one frame finishes
    // map 1.
    game.exitOpen = true;
    game.playerX = 93 * 8;
    Host.step(1);
    assertEquals(2, game.currentMap);
    assertEquals(Game.PLAY, game.screen);
    assertSame(GameText.missionObjectives[6], game.canvas.textLines);

    game.startMap(3);
    game.exitOpen = true;
    game.playerX = 58 * 8;
    game.playerY = 13 * 8;
    Host.step(1);
    // Leaving map 3 ends a mission, so report 2 shows before map 4, which is 80 tiles wide.
    assertEquals(Game.PAGE, game.screen);
    assertSame(GameText.missionReports[2], game.canvas.bubbleLines);
    Host.typePage(3000);
    Host.press(Host.FIRE);
    assertEquals(Game.PLAY, game.screen);
    assertEquals(4, game.currentMap);
    assertEquals(80, Game.levelWidth);
  }

  @Test
  public void theLastMapLeadsToTheEndingThenTheTitle()
  {
    game.startMap(8);
    // mapDone on map 8 goes to ENDING and releases the tiles image; the success report follows,
    // then two fires reach TITLE with introBuffer released.
    game.mapDone();
    assertEquals(Game.ENDING, game.screen);
    assertNull(game.canvas.tilesImage);
    Host.typePage(3000);
    assertSame(GameText.successReport, game.canvas.bubbleLines);
    Host.press(Host.FIRE);
    assertEquals(2, game.canvas.introState);
    Host.press(Host.FIRE);
    assertEquals(Game.TITLE, game.screen);
    assertNull(game.canvas.introBuffer);
  }
}
