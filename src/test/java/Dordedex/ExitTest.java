/*
 * Goes left from PLAY to EXIT on the main menu and fires, then expects the game stopped with its
 * font and menu images set to null.
 */
package Dordedex;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ExitTest
{
  @Test
  public void exitEndsTheMidletAndReleasesWhatItLoaded() throws Exception
  {
    Game game = Host.start();
    Host.toMenu();
    Host.press(Canvas.KEY_NUM4);
    Host.step(10);
    assertEquals("EXIT", game.titleText);
    Host.press(Host.FIRE);
    assertFalse(game.running);
    assertNull(game.canvas.fontImage);
    assertNull(game.canvas.menuImage);
  }
}
