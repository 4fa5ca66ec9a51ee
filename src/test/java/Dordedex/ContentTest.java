/*
 * Checks map content on one MIDlet shared by the whole class. It is started once, and each test
 * gets its starting state from the @Before call to newGame. A test loads a map with startMap and
 * places the vehicle by writing playerX and playerY directly. It then steps frames or presses keys
 * and checks counters, flags and the text shown. Positions are pixels at 8 per tile, so column 15
 * is x 120.
 */
package Dordedex;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ContentTest
{
  /**
   * Shared by every test, because Host.start launches the emulator once and leaves a single
   * running MIDlet.
   */
  static Game game;

  /**
   * Runs once for the class, because starting the host is slow; toMenu then passes from the title
   * to the main menu.
   */
  @BeforeClass
  public static void start() throws Exception
  {
    game = Host.start();
    Host.toMenu();
  }

  @Before
  public void newGame()
  {
    game.newGame();
  }

  /** Puts the vehicle on the floor of a 24-row map with its left edge at x. */
  static void standAt(int x)
  {
    game.playerX = x;
    game.playerY = 17 * 8;
  }

  @Test
  public void hostagesAreFreedWithDownAndABeamThenTheExitOpens()
  {
    game.startMap(4);
    assertEquals(2, game.captainCount);
    // Column 15 is x 120, and minus 16 puts the left edge at 104; one frame there is enough for
    // objective 3 to show.
    standAt(15 * 8 - 16);
    Host.step(1);
    assertSame(GameText.missionObjectives[3], game.canvas.textLines);
    // KEY_NUM8 is down: one press gives one beam and one goal, and 20 frames later the beam is
    // gone with one captain fewer.
    Host.press(Canvas.KEY_NUM8);
    assertEquals(1, game.beamCount);
    assertEquals(1, game.goals);
    Host.step(20);
    assertEquals(0, game.beamCount);
    assertEquals(1, game.captainCount);

    // Column 60 is x 480, and minus 16 gives 464; KEY_NUM7 there is expected to open the exit and
    // show objective 4.
    standAt(60 * 8 - 16);
    Host.press(Canvas.KEY_NUM7);
    assertTrue(game.exitOpen);
    assertSame(GameText.missionObjectives[4], game.canvas.textLines);
  }

  @Test
  public void itemsAreTakenWithTheirNameSlotLifeAndEnergy()
  {
    game.startMap(2);
    // Read before the pickup so that exactly one removed animation can be checked.
    int animations = game.animationCount;
    game.counter = 50;
    standAt(66 * 8 - 8);
    game.playerY = 14 * 8;
    Host.step(1);
    assertEquals(animations - 1, game.animationCount);
    assertEquals(4, game.lives);
    // Item objective texts start at index 12, offset by the item's slot.
    assertSame(GameText.missionObjectives[12 + Game.ITEM_EXTRA_LIFE], game.canvas.textLines);

    game.startMap(1);
    // Energy is set below full so the energy item's refill to Game.ENERGY shows.
    game.counter = 50;
    standAt(80 * 8 - 8);
    Host.step(1);
    assertEquals(Game.ENERGY, game.counter);
    // The ball is this map's goal.
    standAt(64 * 8 - 8);
    game.playerY = 13 * 8;
    Host.step(1);
    // A held item has items[slot][0] set to 1.
    assertEquals(1, game.items[Game.ITEM_BALL][0]);
    assertTrue(game.exitOpen);
  }

  @Test
  public void enemyFireAndTouchCostEnergy()
  {
    game.startMap(1);
    standAt(200);
    // Waits at most 60 frames for the first enemy shot, then at most 60 more until it is gone; the
    // expected cost is 5 energy.
    for (int i = 0; i < 60 && game.enemyShotCount == 0; i++)
    {
      Host.step(1);
    }
    assertEquals(1, game.enemyShotCount);
    for (int i = 0; i < 60 && game.enemyShotCount > 0; i++)
    {
      Host.step(1);
    }
    assertEquals(Game.ENERGY - 5, game.counter);

    // A top missile from the base's ceiling.
    game.startMap(4);
    // Column 28 less 8 is x 216, under the ceiling missile; after 40 frames energy is 10 lower.
    standAt(28 * 8 - 8);
    Host.step(40);
    assertEquals(Game.ENERGY - 10, game.counter);

    game.startMap(1);
    // Queue index 2 is taken as the walker; standing at its originX makes contact within one
    // frame.
    Oscillator walker = game.actors[game.actorQueue[2]];
    standAt(walker.originX);
    Host.step(1);
    assertTrue(game.counter < Game.ENERGY);
  }

  @Test
  public void aShotDestroysAWormWithExplosionParticlesAndFlash()
  {
    game.startMap(2);
    assertEquals(4, game.goals);
    // Fire is held rather than pressed, so shots keep coming until a worm falls or 100 frames
    // pass.
    standAt(16 * 8);
    game.canvas.keyPressed(Host.FIRE);
    for (int i = 0; i < 100 && game.goals == 4; i++)
    {
      Host.step(1);
    }
    game.canvas.keyReleased(Host.FIRE);
    assertEquals(3, game.goals);
    assertEquals(1, game.explosionCount);
    // The explosion has mode 1 and comes with 4 particles and 1 flash, and all three counts are
    // back to 0 within 30 frames.
    assertEquals(1, game.explosions[game.explosionQueue[0]].mode);
    assertEquals(4, game.particleCount);
    assertEquals(1, game.flashCount);
    Host.step(30);
    assertEquals(0, game.explosionCount + game.particleCount + game.flashCount);
  }

  @Test
  public void theGuardiansBarShowsItsEnergyUntilItFalls()
  {
    game.startMap(3);
    standAt(250);
    Host.step(10);
    // Ten frames near x 250 bring up the guardian's bar, 8 high and 110 wide at full energy, with
    // cameraMode 1.
    assertEquals(1, game.barActive);
    assertEquals(8, game.barHeight);
    assertEquals(110, game.barWidth);
    assertEquals(1, game.cameraMode);
    game.canvas.keyPressed(Host.FIRE);
    Host.step(60);
    // Width scales with bossEnergy; at half of GUARDIAN_ENERGY it is 110 / 2 = 55, and integer
    // division rounds odd cases down.
    assertTrue(game.barWidth < 110 && game.barWidth == game.bossEnergy * 110 / Game.GUARDIAN_ENERGY);
    for (int i = 0; i < 400 && game.guardianCount > 0; i++)
    {
      Host.step(1);
    }
    game.canvas.keyReleased(Host.FIRE);
    // One frame after release lets the bar close and objective 7 show.
    Host.step(1);
    assertEquals(0, game.barActive);
    assertTrue(game.exitOpen);
    assertSame(GameText.missionObjectives[7], game.canvas.textLines);
  }

  @Test
  public void theShipFleesAndDestroyedEndsTheLastMap()
  {
    game.startMap(8);
    // The ship is both game.boss and actorQueue[2], with actor type Game.SHIP.
    Oscillator ship = game.boss;
    assertEquals(Game.SHIP, game.actorType[game.actorQueue[2]]);
    int y = ship.originY;
    // Within 30 frames its originY falls, so it rises, and the camera targets that originY.
    Host.step(30);
    assertTrue(ship.originY < y);
    assertEquals(1, game.cameraMode);
    assertEquals(ship.originY, game.cameraTargetY);

    // MAGMA and PLASMA make each shot worth three.
    game.items[0][0] = 1;
    game.items[1][0] = 1;
    game.canvas.keyPressed(Host.FIRE);
    for (int i = 0; i < 100 && game.goals > 0; i++)
    {
      Host.step(1);
    }
    game.canvas.keyReleased(Host.FIRE);
    // Objective 9 shows once goals reach 0, and 50 frames later the screen is Game.ENDING.
    assertSame(GameText.missionObjectives[9], game.canvas.textLines);
    Host.step(50);
    assertEquals(Game.ENDING, game.screen);
  }

  @Test
  public void theDescentScrollsAtHalfRateToTheSurface()
  {
    game.startMap(0);
    // With scrollHalf 1, the target is twice playerY + 16; playerY 100 gives 232.
    assertEquals(1, game.scrollHalf);
    Host.step(10);
    assertEquals((game.playerY + 16) * 2, game.scrollTargetY);
    // Bounded at 400 frames so that a hang fails the assertions; map 1 then shows mission report
    // 1.
    for (int i = 0; i < 400 && game.screen == Game.PLAY; i++)
    {
      Host.step(1);
    }
    assertEquals(1, game.currentMap);
    assertSame(GameText.missionReports[1], game.canvas.bubbleLines);
  }
}
