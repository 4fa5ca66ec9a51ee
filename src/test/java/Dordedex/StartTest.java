/*
 * Starts its own MIDlet and checks the first screens: 200 frames take the intro to stage 4, frame
 * 8. Over 20 frames the prompt must be seen both lit while blinkTimer is below 10 and dark from 10
 * on, and then fire opens the menu on PLAY.
 */
package Dordedex;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
  @Test
  public void theMidletStartsOnTheLoadingPictureThenShowsTheBlinkingTitle() throws Exception
  {
    Game game = Host.start();
    assertNull("the loading picture was drawn once and dropped", game.canvas.loadingImage);
    assertEquals(Game.TITLE, game.screen);
    Host.step(200);
    assertEquals(4, game.introStage);
    assertEquals(8, game.introFrame);

    boolean shown = false;
    boolean hidden = false;
    for (int i = 0; i < 20; i++)
    {
      Host.step(1);
      // PRESS 5 TO PLAY sits at y 130, left of the mother ship.
      boolean lit = false;
      for (int x = 0; x < 80; x++)
      {
        // Row 136 crosses the prompt, and any non-black pixel in the first 80 columns counts as
        // lit.
        lit |= Host.pixel(x, 136) != 0;
      }
      shown |= lit && game.blinkTimer < 10;
      hidden |= !lit && game.blinkTimer >= 10;
    }
    assertTrue(shown && hidden);

    Host.press(Host.FIRE);
    assertEquals(Game.MENU, game.screen);
    assertEquals("PLAY", game.titleText);
  }
}
