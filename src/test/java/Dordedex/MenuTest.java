/*
 * Checks the main menu on one shared MIDlet. Before each test openMenu returns to the main menu,
 * and 10 frames let it settle. A move slides the items, so the offsets are mid-slide one frame
 * after a press and the new text is in place 10 frames later.
 */
package Dordedex;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest
{
  static Game game;

  @BeforeClass
  public static void start() throws Exception
  {
    game = Host.start();
    Host.toMenu();
  }

  @Before
  public void toMainMenu()
  {
    game.openMenu(Game.MAIN_MENU, GameText.mainMenuItems);
    Host.step(10);
  }

  @Test
  public void itemsSlideAndTheSoundSlotToggles()
  {
    assertEquals(128, game.frameWidth);
    Host.press(Canvas.KEY_NUM6);
    // One frame after the press, the subtitle is 112 px along and the title is at -16 px, in a
    // frame 128 wide.
    assertEquals(112, game.subtitleOffset);
    assertEquals(-16, game.titleOffset);
    Host.step(10);
    assertEquals("SOUND ON", game.titleText);
    assertEquals("", game.subtitleText);

    // A sound is started first, so switching sound off can be seen to stop it: currentSound goes
    // to -1.
    game.canvas.playSound(0, 1);
    Host.press(Host.FIRE);
    assertEquals("SOUND OFF", game.titleText);
    assertEquals(0, game.soundEnabled);
    assertEquals(-1, game.canvas.currentSound);
    Host.press(Host.FIRE);
    assertEquals("SOUND ON", game.titleText);

    // Left from PLAY wraps to EXIT.
    Host.press(Canvas.KEY_NUM4);
    Host.step(10);
    assertEquals("PLAY", game.titleText);
    Host.press(Canvas.KEY_NUM4);
    Host.step(10);
    assertEquals("EXIT", game.titleText);
  }

  @Test
  public void controlsAreTypedInTheBubbleAndAKeyReturns()
  {
    // Two moves right reach the controls item, which soft key 2 opens.
    Host.press(Canvas.KEY_NUM6);
    Host.step(10);
    Host.press(Canvas.KEY_NUM6);
    Host.step(10);
    Host.press(com.nokia.mid.ui.FullCanvas.KEY_SOFTKEY2);
    assertEquals(Game.PAGE, game.screen);
    assertSame(GameText.controlsText, game.canvas.bubbleLines);
    Host.step(5);
    // state is 1 five frames in; once the page is typed, bubbleLineIndex equals the number of
    // lines and KEY_NUM1 returns to PLAY.
    assertEquals(1, game.state);
    Host.typePage(3000);
    assertEquals(GameText.controlsText.length, game.canvas.bubbleLineIndex);
    Host.press(Canvas.KEY_NUM1);
    assertEquals(Game.MENU, game.screen);
    assertEquals("PLAY", game.titleText);
  }

  @Test
  public void playWithNoSaveTypesTheStoryThenTheFirstReportThenPlays()
  {
    // With no save, PLAY types the story, then report 0, then starts map 0, 24 wide, with 3 lives.
    Host.press(Host.FIRE);
    assertSame(GameText.storyText, game.canvas.bubbleLines);
    Host.typePage(6000);
    Host.press(Host.FIRE);
    assertSame(GameText.missionReports[0], game.canvas.bubbleLines);
    Host.typePage(2000);
    Host.press(Host.FIRE);
    assertEquals(Game.PLAY, game.screen);
    assertEquals(0, game.currentMap);
    assertEquals(24, Game.levelWidth);
    assertEquals(3, game.lives);
  }
}
