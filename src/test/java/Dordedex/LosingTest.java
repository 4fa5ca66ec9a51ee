/*
 * Covers losing, pausing, saving and the cheat code on one shared MIDlet. Each test starts on map
 * 1 of a new game after 5 frames, with immunity and cheat mode cleared first, since
 * cheatModeOpensTheFullPauseMenu turns both on and JUnit fixes no test order. destroy runs the
 * vehicle into the walker at one energy point. pause opens the pause menu with soft key 1 and
 * moves right slot times.
 */
package Dordedex;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class LosingTest
{
  static Game game;

  @BeforeClass
  public static void start() throws Exception
  {
    game = Host.start();
    Host.toMenu();
  }

  @Before
  public void newGame()
  {
    game.immune = 0;
    game.cheatMode = false;
    game.newGame();
    game.startMap(1);
    Host.step(5);
  }

  /** Runs the vehicle into the walker with the energy at one. */
  static void destroy()
  {
    // At 1 energy, a single touch from the walker destroys the vehicle.
    game.counter = 1;
    game.playerX = game.actors[game.actorQueue[2]].originX;
    Host.step(1);
  }

  static void pause(int slot)
  {
    Host.press(com.nokia.mid.ui.FullCanvas.KEY_SOFTKEY1);
    Host.step(10);
    for (int i = 0; i < slot; i++)
    {
      // Each move is followed by 10 frames so the menu's slide ends before the next press.
      Host.press(Canvas.KEY_NUM6);
      Host.step(10);
    }
  }

  @Test
  public void aLifeIsLostThenTheGameThroughTheCountdown()
  {
    destroy();
    // playerState is 90 right after the loss; 42 frames later it is 0 again, with one life fewer
    // and full energy.
    assertEquals(90, game.playerState);
    assertSame(GameText.missionObjectives[2], game.canvas.textLines);
    Host.step(2);
    // Both camera offsets are nonzero two frames after the blow.
    assertTrue(game.cameraOffsetX != 0 && game.cameraOffsetY != 0);
    Host.step(40);
    assertEquals(2, game.lives);
    assertEquals(0, game.playerState);
    assertEquals(Game.ENERGY, game.counter);

    game.lives = 1;
    destroy();
    Host.step(40);
    assertEquals(Game.PAGE, game.screen);
    assertEquals("CREDITS: 9", game.canvas.bubbleLines[6]);
    assertEquals("SI", game.titleText);
    Host.typePage(3000);
    // Each wait is bounded, so a hang fails an assertion instead of running forever: first the
    // inform screen, then the failure report, then TITLE.
    for (int i = 0; i < 2000 && game.canvas.bubbleLines[0] == GameText.informScreen[0]; i++)
    {
      Host.step(1);
    }
    assertSame(GameText.failureReport, game.canvas.bubbleLines);
    for (int i = 0; i < 3000 && game.screen == Game.PAGE; i++)
    {
      Host.step(1);
    }
    assertEquals(Game.TITLE, game.screen);
  }

  @Test
  public void siContinuesWithOneCreditFewerAndZeroAnswersNo()
  {
    game.lives = 1;
    destroy();
    Host.step(50);
    // Fire on SI continues with 3 lives and credits down from 9 to 8, and the next loss shows
    // CREDITS: 8.
    Host.press(Host.FIRE);
    assertEquals(Game.PLAY, game.screen);
    assertEquals(3, game.lives);
    assertEquals(8, game.credits);

    game.lives = 1;
    destroy();
    Host.step(50);
    assertEquals("CREDITS: 8", game.canvas.bubbleLines[6]);
    // KEY_NUM0 answers no and goes straight to the failure report.
    Host.press(Canvas.KEY_NUM0);
    assertSame(GameText.failureReport, game.canvas.bubbleLines);
  }

  @Test
  public void pauseFreezesPlayAndContinueResumes()
  {
    pause(0);
    assertEquals(Game.MENU, game.screen);
    assertEquals("CONTINUE", game.titleText);
    // playRedraw is 0 while paused and -1 after resuming.
    assertEquals(0, game.playRedraw);
    int x = game.playerX;
    // Holding right for 5 frames moves the menu, not the vehicle: playerX is unchanged and
    // menuIndex is 1.
    Host.hold(Canvas.KEY_NUM6, 5);
    Host.step(10);
    assertEquals(x, game.playerX);
    assertEquals(1, game.menuIndex);

    // The next slot opens a PAGE, and fire after it is typed returns to the pause menu.
    Host.press(Canvas.KEY_NUM6);
    Host.step(10);
    Host.press(Host.FIRE);
    assertEquals(Game.PAGE, game.screen);
    Host.typePage(3000);
    Host.press(Host.FIRE);
    assertEquals(Game.PAUSE_MENU, game.menu);

    Host.step(10);
    Host.press(com.nokia.mid.ui.FullCanvas.KEY_SOFTKEY1);
    assertEquals(Game.PLAY, game.screen);
    assertEquals(-1, game.playRedraw);
  }

  @Test
  public void aSavedGameContinuesFromTheMapChosenInTheSelector()
  {
    game.startMap(4);
    // Slot 6 is held before saving so that its return after loading can be checked.
    game.items[6][0] = 1;
    // Slot 4 of the pause menu is SAVE GAME.
    pause(4);
    assertEquals("SAVE GAME", game.titleText);
    Host.press(Host.FIRE);
    assertEquals(Game.PLAY, game.screen);

    game.newGame();
    game.openMenu(Game.MAIN_MENU, GameText.mainMenuItems);
    Host.step(10);
    Host.press(Host.FIRE);
    assertEquals(Game.CONTINUE_MENU, game.menu);
    Host.step(10);
    Host.press(Host.FIRE);
    assertEquals(Game.MAP_SELECTOR, game.menu);
    // The selector has 5 entries and reaches state 3 after 10 frames; one move right selects
    // mission 1.
    assertEquals(5, game.maps.length);
    Host.step(10);
    assertEquals(3, game.state);
    Host.press(Canvas.KEY_NUM6);
    assertEquals(GameText.missionNames[1], game.titleText);
    Host.press(Host.FIRE);
    assertSame(GameText.missionReports[1], game.canvas.bubbleLines);
    Host.typePage(3000);
    Host.press(Host.FIRE);
    assertEquals(1, game.currentMap);
    assertEquals(1, game.items[6][0]);
  }

  @Test
  public void cheatModeOpensTheFullPauseMenu()
  {
    pause(0);
    assertSame(GameText.pauseMenuItems, game.menuItems);
    Host.press(com.nokia.mid.ui.FullCanvas.KEY_SOFTKEY1);

    // Star, star, zero leaves cheat mode off, while four stars in a row turn it on and show the
    // cheat text.
    Host.press(Canvas.KEY_STAR);
    Host.press(Canvas.KEY_STAR);
    Host.press(Canvas.KEY_NUM0);
    assertFalse(game.cheatMode);
    for (int i = 0; i < 4; i++)
    {
      Host.press(Canvas.KEY_STAR);
    }
    assertSame(GameText.cheatModeText, game.canvas.textLines);

    pause(5);
    assertSame(GameText.fullPauseMenuItems, game.menuItems);
    // Slot 5 of the full pause menu toggles immunity, and the slot after it sets items[2][0] to 1.
    assertEquals("INMUNITY OFF", game.titleText);
    Host.press(Host.FIRE);
    assertEquals("INMUNITY ON", game.titleText);
    Host.press(Canvas.KEY_NUM6);
    Host.step(10);
    Host.press(Host.FIRE);
    assertEquals(1, game.items[2][0]);

    game.counter = 1;
    game.playerX = game.actors[game.actorQueue[2]].originX;
    Host.step(5);
    // With immunity on, the walker's touch leaves energy at 1.
    assertEquals(1, game.counter);

    // Slot 7 moves on from map 1 to map 2.
    pause(7);
    Host.press(Host.FIRE);
    assertEquals(2, game.currentMap);
  }
}
