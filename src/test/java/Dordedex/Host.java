/*
 * Every test class goes through these static helpers, which share one Game, screen image and
 * Graphics; start must run first, because step and pixel use the image it creates. The key helpers
 * pair keyPressed with keyReleased and step a frame after each, so the game sees the key during
 * one update.
 */
package Dordedex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Dordedex.Game in MicroEmulator's headless host, as a phone would, then stops its loop so
 * that a test steps the frames itself: one update and one paint a frame, as the loop does.
 */
class Host
{
  static Game game;
  static Image screen;
  static Graphics graphics;

  static Game start() throws Exception
  {
    Headless.main(new String[] {"--appclassloader", "system", "Dordedex.Game"});
    // Polls every 50 ms, at most 200 times (10 s), until the MIDlet exists and reports loaded; the
    // cast assumes that the current MIDlet is a Game.
    for (int wait = 0; wait < 200 && (game == null || !game.loaded); wait++)
    {
      Thread.sleep(50);
      game = (Game) MIDletBridge.getCurrentMIDlet();
    }
    game.pauseApp();
    // The host paints the canvas once it shows it, which can come after the loading; that first
    // paint drops the loading picture.
    for (int wait = 0; wait < 100 && game.canvas.loadingImage != null; wait++)
    {
      Thread.sleep(50);
    }
    Thread.sleep(200);
    // Sized to the game's screen, so pixel takes the game's own coordinates.
    screen = Image.createImage(game.screenWidth, game.screenHeight);
    graphics = screen.getGraphics();
    return game;
  }

  static void step(int frames)
  {
    for (int i = 0; i < frames; i++)
    {
      game.frame();
      game.canvas.paint(graphics);
    }
  }

  static void press(int keyCode)
  {
    game.canvas.keyPressed(keyCode);
    // One frame with the key down and one after release, so a press costs two frames.
    step(1);
    game.canvas.keyReleased(keyCode);
    step(1);
  }

  static void hold(int keyCode, int frames)
  {
    game.canvas.keyPressed(keyCode);
    step(frames);
    game.canvas.keyReleased(keyCode);
    step(1);
  }

  /** From the title to the main menu. */
  static void toMenu()
  {
    press(FIRE);
    step(2);
    press(FIRE);
    step(10);
  }

  /** Steps until the bubble has typed its page, at most the given frames. */
  static void typePage(int frames)
  {
    // Stops as soon as bubbleState reaches 10, the value taken as the page being fully typed.
    for (int i = 0; i < frames && game.canvas.bubbleState != 10; i++)
    {
      step(1);
    }
  }

  static int pixel(int x, int y)
  {
    int[] rgb = new int[1];
    screen.getRGB(rgb, 0, 1, x, y, 1, 1);
    // Masks off the alpha byte, so black reads as 0 whatever its alpha.
    return rgb[0] & 0xFFFFFF;
  }

  static final int FIRE = Canvas.KEY_NUM5;
}
