/*
 * Draws every screen of the game on a Nokia full-screen canvas and plays its tone sounds. paint
 * stores the Graphics and calls renderFrame, which checks the Game's redraw counters and runs the
 * intro, menu panel, play scene or ending routine for each counter that is non-zero. The play
 * scene eases a scrolling camera toward a target chosen from player state. It redraws a
 * ring-buffer tile cache (built by initMap, filled by setMap, moved by scrollMap, copied to screen
 * by drawMap), then draws sprite layers, the bottom status panel and typewriter text over it.
 * Images come in load/release pairs with System.gc calls between steps to keep heap use low, and
 * every draw helper needs graphics, which is set only inside paint.
 */
package Dordedex;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PlayfieldCanvas
  extends FullCanvas
{
  /**
   * Game whose state fields decide what each frame draws and where.
   */
  Game game;
  /**
   * Set on every paint call; all draw helpers write through it, so they only work during or after
   * a paint.
   */
  Graphics graphics;
  /**
   * Wrapper for graphics that drawClipped uses for flipped and rotated drawing.
   */
  DirectGraphics directGraphics;
  
  /**
   * 1 after a key press, 2 after a release; nothing in this class resets it.
   */
  int keyState;
  int keyCode;
  
  /**
   * Canvas size captured in the constructor; fillScreen uses these, while the other helpers clip
   * to game.screenWidth and game.screenHeight.
   */
  int screenWidth;
  int screenHeight;
  /**
   * While fadeTimer is non-zero, renderFrame fills the screen with fillColor first; a positive
   * value counts down one per frame, so 1 clears exactly one frame.
   */
  int fillColor;
  int fadeTimer;
  
  /**
   * Splash drawn on the first frame only, then dropped so it can be collected.
   */
  Image loadingImage;
  
  Image tilesImage;
  Image sprites16Image;
  Image sprites32Image;
  Image guardianImage;
  Image panelImage;
  /**
   * Frame tables of six signed bytes per frame (x offset, y offset, width, height, source x,
   * source y), so 1152 bytes hold 192 frames, 2208 hold 368 and 252 hold 42.
   */
  byte[] sprites16Data;
  byte[] sprites32Data;
  byte[] guardianData;
  
  Image introImage;
  Image nodrizaImage;
  int introState;
  int introTimer;
  Image introBuffer;
  
  Image menuImage;
  Image fontImage;
  /**
   * Bit set chosen in drawPanel: 1 full menu background, 2 or 4 the bottom frame, 4 the status
   * texts, 8 the map selector arrows.
   */
  int panelMode;
  int textState;
  int textCharIndex;
  int textLineIndex;
  int textY;
  String[] textLines;
  int bubbleState;
  int bubbleCharIndex;
  int bubbleLineIndex;
  int bubbleScrollY;
  /**
   * Shared by updateText and updateBubble as both the cursor blink phase and, in the ending bubble
   * states, a frame counter; startBubble resets it but startText does not.
   */
  int blinkFlag;
  String[] bubbleLines;
  Image bubbleImage;
  /**
   * Cursor position relative to the bubble area and glyph height, recorded by drawText whenever it
   * draws glyph 13 in bubble style, so the cursor can later be erased or blinked in place.
   */
  int bubbleX;
  int bubbleTextY;
  int bubbleCharHeight;
  /**
   * Source row in the font image: 0 for the large font, 16 for the small one.
   */
  int fontRowOffset;
  int[] activeFontWidths;
  /**
   * Glyph widths indexed by character code minus 48, 45 entries, so codes 48 to 92 are drawable;
   * drawText adds one pixel of spacing after each glyph.
   */
  int[] fontWidthsLarge = {8, 5, 8, 8, 8, 8, 8, 8, 8, 8, 8, 3, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 2, 5, 8, 6, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 4, 5};
  int[] fontWidthsSmall = {7, 3, 7, 7, 7, 7, 7, 6, 7, 7, 7, 3, 3, 7, 3, 7, 8, 7, 7, 7, 7, 7, 7, 7, 7, 1, 6, 7, 5, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 3, 4};
  
  /**
   * When 1, scrollY is halved before it becomes a tile row and pixel offset, so the map moves
   * vertically at half speed.
   */
  int mapYOffset;
  byte[] mapData;
  int mapWidth;
  int mapHeight;
  int tileX;
  int tileY;
  Image mapImage;
  Graphics mapGraphics;
  /**
   * One byte per cache cell holding the tile id last painted there; renderMapTiles repaints only
   * cells whose id differs from the map, and setMap fills it with -1 to force a full repaint.
   */
  byte[] tileCache;
  /**
   * Cache size in tiles, one or two more than the view needs so a view starting mid-tile is still
   * covered; for example width 176 gives 176/8 + 1 = 23 columns and height 167 gives 20 + 2 = 22
   * rows.
   */
  int cacheCols;
  int cacheRows;
  /**
   * Ring-buffer start: the cache column and row that currently hold the view's first tile, equal
   * to tileX and tileY modulo the cache size.
   */
  int offsetX;
  int offsetY;
  Image tileset;
  int tilesPerRow;
  /**
   * Top-left of the view in map pixels, eased toward the target by scrollMap.
   */
  int scrollX;
  int scrollY;
  int viewWidth;
  int viewHeight;
  
  // Tone sequences in hex
  String[] toneSequences ={
	//01
    "024A3A6985B5A5B9BD858DA591BC0401F728A22C22C2CC4966288B0B312598A22C2CC49"+
    "66288B0B30D308B1645892CC591628E30D30C309B0C312618A26C30C4986289B0C31261"+
    "8A26C30C20C22C22C2CC4966288B0B312598A22C2CC4966288B0B30D308B164504D8458"+
    "A38C30C26C30C4986289B0C312618A26C30C4986289B0C20D30C30D312698A2AC34C49A"+
    "628AB0D312698A2AC34C38C2AC591610628B30AB09B124D8698A26C49361A6289B124D8"+
    "698A26C49361A6289A12598A30C591624AB14618B22C491628C316458922C51862C8B12"+
    "458A30C591424C31461871892AC51861C6249B14618718926C51861C6249B1461871092"+
    "CC51862C8B12558A30C5936248B14618B2AC491628C316558922C51862CAA12618A30C3"+
    "8C49A628C30E312718A30C38C49C628C30E312718A30C38800",
	
	//02
	"024A3A5535BDC9A5C804000EB2B423451AA16A13A000",
	
	//03
	"024A3A6941A5B1B185C925D195B4040006B274274000",
	
	//04
	"024A3A7115B995B5A59DBD35D595C99404000E8394493A13A20E5000",
	
	//05
	"024A3A7D15B995B5A59DBD19A5B985B135D594040010A274274498A15A18A1580000",
	
	//06
	"024A3A7531A58995C99585C94995A195B8040012A2B42142B42142B42142B4214000",
	
	//07
	"024A3A655195B195D1C985B9CC040028A2742D4354591A15A10A15A10A15A10A15A10A15A11A28D50B509D0000",
	
	//08
	"024A3A751195CDC1B185E9853595B9D5CC040006A2B4234000",
	
	//09
	"024A3A7D4D95B1958D8DA5BDB985C93DC18DA4040006B2B4274000",
  };

  /**
   * One Sound per tone string, at the same index, filled by loadSounds.
   */
  Sound[] sounds;
  /**
   * Index of the playing sound, or -1 once stopSound has run; it starts at the field default 0.
   */
  int currentSound;
  
  /**
   * Records the canvas size, loads the menu background and loading splash, and allocates the
   * sprite frame tables; a failed image load is swallowed and leaves that image null.
   */
  public PlayfieldCanvas(Game g)
  {
    super();
    keyState = 0;
    
    screenWidth = getWidth();
    screenHeight = getHeight();
    
    panelMode = 0;
    
    mapYOffset = 0;
    
    game = g;
    
    fillColor = 0x000000;
    fadeTimer = 1;
    
    try
    {
      System.gc();
      menuImage = Image.createImage("/Gfx/Menu.png");
      System.gc();
      loadingImage = Image.createImage("/Gfx/Loading.png");
      System.gc();
    }
    catch (IOException e) { }
    
    // Sized to hold the matching .cor files, six bytes per frame.
    sprites16Data = new byte[1152];
    sprites32Data = new byte[2208];
    guardianData = new byte[252];
  }
  
  /**
   * Refreshes graphics and directGraphics before drawing because the Graphics object passed in can
   * differ between paint calls.
   */
  public void paint(Graphics g)
  {
    graphics = g;
    directGraphics = DirectUtils.getDirectGraphics(g);

    renderFrame();
  }
  
  public void keyPressed(int keyCode)
  {
    this.keyCode = keyCode;
    keyState = 1;
  }
  
  /**
   * Ignored, so holding a key reports a single press.
   */
  public void keyRepeated(int keyCode)
  {
  }
  
  public void keyReleased(int keyCode)
  {
    this.keyCode = keyCode;
    keyState = 2;
  }
  
  /**
   * Draws the sw by sh source region at (sx, sy) so it lands at (dx, dy): the clip is first reset
   * to the screen, then narrowed to the target rectangle, and the whole image is positioned so
   * only that region shows.
   */
  public void drawClipped(Image img,
                          int sx,
                          int sy,
                          int sw,
                          int sh,
                          int dx,
                          int dy,
                          int transform)
  {
	  // Set clipping area
	  
	  graphics.setClip(0,
	                   0,
	                   game.screenWidth,
	                   game.screenHeight);
	  graphics.clipRect(dx,
	                    dy,
	                    sw,
	                    sh);
	  
	  // 0 draws plainly, 1 flips horizontally, 2 vertically, 3 rotates 180 degrees; any other
	  // value draws nothing. In a flipped image the region starts at width minus sx minus sw,
	  // hence dx + sx - width + sw: with width 72, sx 0 and sw 72 the image sits exactly at dx.
	  switch(transform)
	  {
	    case 0:
	      graphics.drawImage(img,
	                         dx - sx,
	                         dy - sy,
	                         Graphics.TOP | Graphics.LEFT);
	      break;
	      
	    case 1:
		  directGraphics.drawImage(img,
		                           dx + sx - img.getWidth() + sw,
		                           dy - sy,
		                           Graphics.TOP | Graphics.LEFT,
		                           DirectGraphics.FLIP_HORIZONTAL);
	      break;
	      
	    case 2:
		  directGraphics.drawImage(img,
		                           dx - sx,
		                           dy + sy - img.getHeight() + sh,
		                           Graphics.TOP | Graphics.LEFT,
		                           DirectGraphics.FLIP_VERTICAL);
	      break;
	      
	    case 3:
		  directGraphics.drawImage(img,
		                           dx + sx - img.getWidth() + sw,
		                           dy + sy - img.getHeight() + sh,
		                           Graphics.TOP | Graphics.LEFT,
		                           DirectGraphics.ROTATE_180);
	      break;
	      
	    default:
	      break;
	  }
  }
  
  /**
   * Same as transform 0 of drawClipped; the region is clipped to the screen and placed at (dx, dy)
   * in screen coordinates.
   */
  public void drawClippedSimple(Image img,
                                int sx,
                                int sy,
                                int sw,
                                int sh,
                                int dx,
                                int dy)
  {
	  // Set clipping area
	  
	  graphics.setClip(0,
	                   0,
	                   game.screenWidth,
	                   game.screenHeight);
	  graphics.clipRect(dx,
	                    dy,
	                    sw,
	                    sh);
	  
	  graphics.drawImage(img,
	                     dx - sx,
	                     dy - sy,
	                     Graphics.TOP | Graphics.LEFT);
  }
  
  /**
   * Like drawClippedSimple but clipped to the container rectangle (cx, cy, cw, ch) as well, with
   * (dx, dy) relative to its corner; the text bubble uses the container 4, 17, 168, 136.
   */
  public void drawClippedOffset(Image img,
                                int sx,
                                int sy,
                                int sw,
                                int sh,
                                int dx,
                                int dy,
                                int cx,
                                int cy,
                                int cw,
                                int ch)
  {
	  // Set clipping area
	  
	  graphics.setClip(cx,
					   cy,
	                   cw,
	                   ch);
	  graphics.clipRect(cx + dx,
			            cy + dy,
	                    sw,
	                    sh);
	  
	  graphics.drawImage(img,
	                     cx + dx - sx,
	                     cy + dy - sy,
	                     Graphics.TOP | Graphics.LEFT);
  }
  
  /**
   * Looks up frame spriteOffset in the six-byte table and draws it in screen coordinates; a zero
   * width marks an empty frame and draws nothing.
   */
  public void drawSpriteFrame(Image img,
                              int dx,
                              int dy,
                              int spriteOffset,
                              byte[] spritesData)
  {
    int dataOffset = 6 * spriteOffset;
	  byte ox = spritesData[dataOffset++];
	  byte oy = spritesData[dataOffset++];
	  byte w = spritesData[dataOffset++];
	  if (w == 0)
	  {
		  return;
	  }
	  byte h = spritesData[dataOffset++];
	  byte sx = spritesData[dataOffset++];
	  byte sy = spritesData[dataOffset++];
	  
	  // Source coordinates are stored as signed bytes, so adding 128 maps -128 to 0 and 127 to
	  // 255, covering a 256-pixel sheet.
	  drawClippedSimple(img,
	                    sx + 128,
	                    sy + 128,
	                    w,
	                    h,
	                    dx + ox,
	                    dy + oy);
  }
  
  /**
   * Same frame decoding as drawSpriteFrame, but drawing goes through drawImageClipped, so (dx, dy)
   * are map pixel coordinates and the scroll position is subtracted.
   */
  public void drawSpriteFrameToScreen(Image img,
		  							  int dx,
		  							  int dy,
		  							  int spriteOffset,
		  							  byte[] spritesData)
  {
    int dataOffset = 6 * spriteOffset;
	  byte ox = spritesData[dataOffset++];
	  byte oy = spritesData[dataOffset++];
	  byte w = spritesData[dataOffset++];
	  if (w == 0)
	  {
		  return;
	  }
	  byte h = spritesData[dataOffset++];
	  byte sx = spritesData[dataOffset++];
	  byte sy = spritesData[dataOffset++];
	  
	  drawImageClipped(img,
	                    sx + 128,
	                    sy + 128,
	                    w,
	                    h,
	                    graphics,
	                    dx + ox,
	                    dy + oy);
  }
  
  public void fillScreen(int color)
  {
    graphics.setClip(0,
                     0,
                     screenWidth,
                     screenHeight);
    graphics.setColor(color);
    graphics.fillRect(0,
                      0,
                      screenWidth,
                      screenHeight);
  }
  
  /**
   * Each enabled section paints over the previous one, so the fade fill must come first. A redraw
   * counter of zero skips its routine, a positive value runs it that many frames, and a negative
   * value runs it every frame.
   */
  public void renderFrame()
  {
    if (fadeTimer != 0)
    {
      fillScreen(fillColor);
      if (fadeTimer > 0)
      {
        fadeTimer--;
      }
    }
    
    // Splash pass runs once: the menu background and then the loading image centred on it, for
    // example a 100-pixel-wide image on a 176-pixel screen lands at x 38. Clearing loadingImage
    // afterwards stops it from running again.
    if (loadingImage != null)
    {
      drawClippedOffset(menuImage,
                        0,
                        0,
                        176,
                        208,
                        0,
                        0,
                        0,
                        0,
                        screenWidth,
                        screenHeight);
      
      drawClippedOffset(loadingImage,
                        0,
                        0,
                        loadingImage.getWidth(),
                        loadingImage.getHeight(),
                        (screenWidth - loadingImage.getWidth()) / 2,
                        (screenHeight - loadingImage.getHeight()) / 2,
                        0,
                        0,
                        screenWidth,
                        screenHeight);
      
      loadingImage = null;
      System.gc();
    }
    
    if (game.introRedraw != 0)
    {
      drawIntro();
      if (game.introRedraw > 0)
      {
        game.introRedraw--;
      }
    }
    
    if (game.menuRedraw != 0)
    {
      drawPanel();
      if (game.menuRedraw > 0)
      {
        game.menuRedraw--;
      }
    }
    
    if (game.playRedraw != 0)
    {
      drawPlayerScene();
      if (game.playRedraw > 0)
      {
        game.playRedraw--;
      }
    }
    
    // The ending screen is driven by updateIntro, the state machine started by initIntroBuffer.
    if (game.endingRedraw != 0)
    {
      updateIntro();
      if (game.endingRedraw > 0)
      {
        game.endingRedraw--;
      }
    }
  }
  
  /**
   * Loads the play-scene sheets, then builds the map cache for a view 40 pixels shorter than the
   * screen, leaving room for the bottom panel, then passes each frame table to game.loadData with
   * its .cor path.
   */
  public void loadSpriteSheets()
  {
    try
    {
      System.gc();
      sprites16Image = Image.createImage("/Gfx/Spr16.png");
      System.gc();
      sprites32Image = Image.createImage("/Gfx/Spr32.png");
      System.gc();
      guardianImage = Image.createImage("/Gfx/SprGuardian.png");
      System.gc();
      panelImage = Image.createImage("/Gfx/Panel.png");
      System.gc();
      tilesImage = Image.createImage("/Gfx/Tiles.png");
      System.gc();
    }
    catch(IOException e) { }
    initMap(game.screenWidth, game.screenHeight - 40);
    System.gc();
    game.loadData(sprites16Data, "/Gfx/Spr16.cor");
    game.loadData(sprites32Data, "/Gfx/Spr32.cor");
    game.loadData(guardianData, "/Gfx/SprGuardian.cor");
    System.gc();
  }
  
  /**
   * Binds the current level to the map cache and paints every cache cell; needs the tiles image
   * and cache from loadSpriteSheets, and uses a tileset 16 tiles wide.
   */
  public void drawTiles()
  {
    System.gc();
    setMap(Game.levelData, Game.levelWidth, Game.levelHeight, tilesImage, 16);
    System.gc();
  }
  
  /**
   * After this, tileCache and mapImage are null, so setMap, scrollMap and drawMap fail until
   * loadSpriteSheets runs again.
   */
  public void releaseSpriteSheets()
  {
    System.gc();
    tilesImage = null;
    sprites16Image = null;
    sprites32Image = null;
    guardianImage = null;
    panelImage = null;
    releaseMap();
    System.gc();
  }
  
  /**
   * queue holds indices into group and only the first count are drawn, in queue order, so later
   * entries appear on top; the frame drawn is firstFrame plus position.
   */
  public void drawSprites(Oscillator[] group, int[] queue, int count)
  {
    for (int index = 0; index < count; index++)
    {
      int spriteIndex = queue[index];
      drawSpriteFrameToScreen(sprites16Image,
					          group[spriteIndex].originX,
					          group[spriteIndex].originY,
                              group[spriteIndex].firstFrame + group[spriteIndex].position,
                              sprites16Data);
    }
  }
  
  public void drawGuardians(Oscillator[] group, int[] queue, int count)
  {
    for (int index = 0; index < count; index++)
    {
      int spriteIndex = queue[index];
      // Only mode 0 guardians are drawn; any other mode is skipped.
      switch(group[spriteIndex].mode)
      {
        case 0:
          drawSpriteFrameToScreen(guardianImage,
						          group[spriteIndex].originX,
						          group[spriteIndex].originY,
                                  group[spriteIndex].firstFrame + group[spriteIndex].position,
                                  guardianData);
          break;
      }
    }
  }
  
  /**
   * Picks a camera target from player and camera state, lets scrollMap ease toward it, draws the
   * map, then the sprite layers in fixed back-to-front order, then the bottom panel parts and
   * finally any dialogue text.
   */
  public void drawPlayerScene()
  {
    // Half-speed vertical mode: the target y is halved here and mapYOffset halves scrollY again
    // when tiles are chosen.
    if (game.scrollHalf == 1)
    {
    	mapYOffset = 1;
    	scrollMap(game.playerX + 16, game.scrollTargetY >> 1);
    }
    else
    {
    	mapYOffset = 0;
        // In player state 90 the camera offsets are added to the usual target point 16 pixels
        // right of and below the player position.
        if (game.playerState == 90)
        {
          scrollMap(game.playerX + 16 + game.cameraOffsetX, game.playerY + 16 + game.cameraOffsetY);
        }
        else
        {
          if (game.cameraMode == 1)
          {
            // scrollMap subtracts half the view height again, so this puts the bottom edge of the
            // view 64 pixels below playerY, before clamping.
            if (game.cameraPhase != 2)
            {
              scrollMap(game.playerX + 16, game.playerY + 64 - (viewHeight / 2));
            }
            else
            {
              // Targets the midpoint between the player point and cameraTargetY + 110: with player
              // point 200 and cameraTargetY 150, 200 + (260 - 200) / 2 = 230.
              scrollMap(game.playerX + 16, game.playerY + 16 + ((game.cameraTargetY + 110 - (game.playerY + 16)) / 2));
            }
          }
          else
          {
            scrollMap(game.playerX + 16, game.playerY + 16);
          }
        }
    }
    
    // Draw map
    
    drawMap(graphics);
    
    // Draw guardians
    
    drawGuardians(game.guardians, game.guardianQueue, game.guardianCount);
    
    for (int index = 0; index < game.actorCount; index++)
    {
      int spriteIndex = game.actorQueue[index];
      // Mode 0 actors use the 32-pixel sheet and mode 1 the 16-pixel sheet; other modes are not
      // drawn.
      switch(game.actors[spriteIndex].mode)
      {
        case 0:
          drawSpriteFrameToScreen(sprites32Image,
						                    game.actors[spriteIndex].originX,
						                    game.actors[spriteIndex].originY,
                                          game.actors[spriteIndex].firstFrame + game.actors[spriteIndex].position,
                                          sprites32Data);
          break;
        case 1:
          drawSpriteFrameToScreen(sprites16Image,
        		  				                game.actors[spriteIndex].originX,
                                          game.actors[spriteIndex].originY,
                                          game.actors[spriteIndex].firstFrame + game.actors[spriteIndex].position,
                                          sprites16Data);
          break;
      }
    }
    
    drawSprites(game.beams, game.beamQueue, game.beamCount);
    
    drawSprites(game.lights, game.lightQueue, game.lightCount);
    drawSprites(game.topMissiles, game.topMissileQueue, game.topMissileCount);
    
    drawSprites(game.captains, game.captainQueue, game.captainCount);
    
    drawSprites(game.playerMissiles, game.playerMissileQueue, game.playerMissileCount);
    
    drawSprites(game.enemyShots, game.enemyShotQueue, game.enemyShotCount);
    drawSprites(game.enemyBombs, game.enemyBombQueue, game.enemyBombCount);
    drawSprites(game.enemyRockets, game.enemyRocketQueue, game.enemyRocketCount);
    
    drawSprites(game.particles, game.particleQueue, game.particleCount);
    drawSprites(game.animations, game.animationQueue, game.animationCount);
	  for (int index = 0; index < game.explosionCount; index++)
	  {
	    int spriteIndex = game.explosionQueue[index];
	    // Unlike actors, any non-zero explosion mode falls back to the 16-pixel sheet.
	    if (game.explosions[spriteIndex].mode == 0)
	    {
	        drawSpriteFrameToScreen(sprites32Image,
					                          game.explosions[spriteIndex].originX,
					                          game.explosions[spriteIndex].originY,
	                                          game.explosions[spriteIndex].firstFrame + game.explosions[spriteIndex].position,
	                                          sprites32Data);
	    }
	    else
	    {
	        drawSpriteFrameToScreen(sprites16Image,
					                          game.explosions[spriteIndex].originX,
				                             game.explosions[spriteIndex].originY,
	                                          game.explosions[spriteIndex].firstFrame + game.explosions[spriteIndex].position,
	                                          sprites16Data);
	    }
	  }
    
    drawSprites(game.flashes, game.flashQueue, game.flashCount);
    
    // Draw bottom panel
    
    if (game.barActive != 0)
    {
      // Bar sits directly above the panel and rises with barHeight: the background strip from row
      // 50 is at most 8 rows tall, and the fill from row 58 is barWidth wide starting at x 33, one
      // row lower. With barHeight 5 the background starts at screenHeight - 45.
      drawClippedSimple(panelImage,
                        0, 50,
                        176, game.barHeight < 8 ? game.barHeight : 8,
                        0, game.screenHeight - 40 - game.barHeight);

      drawClippedSimple(panelImage,
                        0, 58,
                        game.barWidth, game.barHeight < 8 ? game.barHeight : 8,
                        33, game.screenHeight - 39 - game.barHeight);
    }
    
    // Repaints the whole 176 by 40 panel once; this covers the digits and icons, so they only
    // reappear in this frame if their own dirty flags are also set, since they are drawn after it.
    if (game.panelDirty != 0)
    {
      game.panelDirty = 0;
      drawClippedSimple(panelImage,
                        0, 0,
                        176, 40,
                        0, game.screenHeight - 40);
    }
    
    if (game.counterDirty != 0)
    {
	  // counterDirty stays set while the counter is hidden, so the digits are drawn as soon as it
	  // becomes visible.
	  if (game.counterVisible != 0)
	  {
		  game.counterDirty = 0;
	      // Digits come from a strip at row 42 with one 4 by 7 glyph every 5 pixels; counter 247
	      // gives source x 11, 21 and 36. Only the last three digits are shown.
	      int hundreds = (game.counter / 100) % 10;
	      int tens = (game.counter / 10) % 10;
	      int units = game.counter % 10;
	
	      drawClippedSimple(panelImage,
	                        1 + (hundreds * 5), 42,
	                        4, 7,
	                        36, game.screenHeight - 40 + 11);
	      drawClippedSimple(panelImage,
		                    1 + (tens * 5), 42,
	                        4, 7,
	                        41, game.screenHeight - 40 + 11);
	      drawClippedSimple(panelImage,
		                    1 + (units * 5), 42,
	                        4, 7,
	                        46, game.screenHeight - 40 + 11);
	      drawClippedSimple(panelImage,
                            1 + (game.lives * 5), 42,
	                        4, 7,
	                        41, game.screenHeight - 40 + 19);
	  }
    }

    if (game.itemsDirty != 0)
    {
      game.itemsDirty = 0;
      
      // Slots 9, 6, 5, 4, 3 and 2 are shown left to right 17 pixels apart from x 71, using frames
      // 157, 154, 153, 152, 151 and 150; an empty slot copies back the panel background, and
      // drawSpriteFrame is used because the panel is in screen coordinates.
      if (game.items[9][0] != 0)
      {
        drawSpriteFrame(sprites16Image,
	                      71, game.screenHeight - 40 + 15,
	                      157,
	                      sprites16Data);
      }
      else
      {
        drawClippedSimple(panelImage,
	                        71, 15,
	                        16, 16,
	                        71, game.screenHeight - 40 + 15);
      }
      if (game.items[6][0] != 0)
      {
        drawSpriteFrame(sprites16Image,
	                      88, game.screenHeight - 40 + 15,
	                      154,
	                      sprites16Data);
	  }
      else
      {
        drawClippedSimple(panelImage,
	                        88, 15,
	                        16, 16,
	                        88, game.screenHeight - 40 + 15);
      }
      if (game.items[5][0] != 0)
      {
        drawSpriteFrame(sprites16Image,
	                      105, game.screenHeight - 40 + 15,
	                      153,
	                      sprites16Data);
      }
      else
      {
        drawClippedSimple(panelImage,
	                        105, 15,
	                        16, 16,
	                        105, game.screenHeight - 40 + 15);
      }
      if (game.items[4][0] != 0)
      {
        drawSpriteFrame(sprites16Image,
	                      122, game.screenHeight - 40 + 15,
	                      152,
	                      sprites16Data);
      }
      else
      {
        drawClippedSimple(panelImage,
	                        122, 15,
	                        16, 16,
	                        122, game.screenHeight - 40 + 15);
      }
      if (game.items[3][0] != 0)
      {
        drawSpriteFrame(sprites16Image,
	                      139, game.screenHeight - 40 + 15,
	                      151,
	                      sprites16Data);
      }
      else
      {
        drawClippedSimple(panelImage,
	                        139, 15,
	                        16, 16,
	                        139, game.screenHeight - 40 + 15);
      }
      if (game.items[2][0] != 0)
      {
        drawSpriteFrame(sprites16Image,
	                      156, game.screenHeight - 40 + 15,
	                      150,
	                      sprites16Data);
      }
      else
      {
        drawClippedSimple(panelImage,
	                        156, 15,
	                        16, 16,
	                        156, game.screenHeight - 40 + 15);
      }
      
      if (game.selectedItem != 0)
      {
	      // Clears the 64 by 3 marker row, then draws the 5 by 3 marker at 77 + 17 * selectedItem,
	      // for example x 94 for item 1.
	      drawClippedSimple(panelImage,
	                        90, 12,
	                        64, 3,
	                        90, game.screenHeight - 40 + 12);
	      drawClippedSimple(panelImage,
	                        51, 42,
	                        5, 3,
	                        77 + (game.selectedItem * 17), game.screenHeight - 40 + 12);
      }
    }
    
    // Draw dialogue text
    
    if (textState != 0)
    {
      // Called last so the typewriter text sits above the map, sprites and panel.
      updateText();
    }
    
  }
  
  public void loadIntroImages()
  {
    try
    {
      System.gc();
      introImage = Image.createImage("/Gfx/Intro.png");
      System.gc();
      nodrizaImage = Image.createImage("/Gfx/Nodriza.png");
      System.gc();
    }
    catch(IOException e) { }
  }
  
  public void releaseIntroImages()
  {
    System.gc();
    introImage = null;
    nodrizaImage = null;
    System.gc();
  }
  
  /**
   * Draws the intro background at ceilingY, the ship frame from a strip at row 189 with one
   * 14-pixel frame per introFrame, and the mother ship assembled from six pieces of one
   * 72-pixel-wide image.
   */
  public void drawIntro()
  {
    drawClippedSimple(introImage,
                      0, 0,
                      128, 128,
                      0, game.ceilingY);
    
    drawClippedSimple(introImage,
			          game.introFrame * 14, 189,
			          14, 14,
			          game.shipX, game.shipY);

    // Draw nodriza
    
    drawClipped(nodrizaImage,
                0, 0,
                72, 206,
                80, game.motherShipY,
                0);
    // Right half at x 152 is the left half mirrored; the middle pieces reuse rows 38 to 205
    // flipped vertically below the top, and rows 206 to 236 form the bottom.
    drawClipped(nodrizaImage,
                0, 0,
                72, 206,
                152, game.motherShipY,
                1);
    drawClipped(nodrizaImage,
                0, 38,
                72, 168,
                80, game.motherShipY + 206,
                2);
    drawClipped(nodrizaImage,
                0, 38,
                72, 168,
                152, game.motherShipY + 206,
                3);
    drawClipped(nodrizaImage,
                0, 206,
                72, 31,
                80, game.motherShipY + 374,
                0);
    drawClipped(nodrizaImage,
                0, 206,
                72, 31,
                152, game.motherShipY + 374,
                1);
    
    // Frame 8 also shows the 122 by 61 block from row 128 of the intro image.
    if (game.introFrame == 8)
    {
      drawClippedSimple(introImage,
                        0, 128,
                        122, 61,
                        27, 32);
    }
    
    // Draw menu text
    
    switch(game.introStage)
    {
      case 4:
    	// Style 17 (0x11) selects the large font centred on the screen; the first text shows only
    	// while blinkTimer is below 10, so it blinks.
    	if (game.blinkTimer < 10)
    	{
	        drawText(GameText.pressStartText,
	                 0,
	                 130,
	                 17,
	                 1);
      	}
        drawText(GameText.copyrightText,
                 0,
                 180,
                 16,
                 1);
        break;
    }
    
  }
  
  /**
   * Builds a screen-sized black buffer with the 128 by 128 intro picture in its corner and makes
   * it the bubble background, so erasing a cursor or scrolling copies pixels back from it. Then it
   * starts the success report, clears one frame and sets a 100-frame wait.
   */
  public void initIntroBuffer()
  {
    try
    {
      System.gc();
      introImage = Image.createImage("/Gfx/Intro.png");
      System.gc();
    }
    catch(IOException e) { }
    
    introBuffer = Image.createImage(screenWidth, screenHeight);
    Graphics g = introBuffer.getGraphics();
    
    g.setClip(0,
    		  0,
    		  screenWidth,
    		  screenHeight);
    g.setColor(0);
    g.fillRect(0,
    		   0,
    		   screenWidth,
    		   screenHeight);

    g.setClip(0,
              0,
              128,
              128);
    g.drawImage(introImage,
                0,
                0,
                Graphics.TOP | Graphics.LEFT);
    
    setBubbleImage(introBuffer);
    startBubble(GameText.successReport);
    
    fillColor = 0x000000;
    fadeTimer = 1;
    
    introTimer = 100;
    introState = 0;
  }
  
  public void releaseIntroBuffer()
  {
    System.gc();
    introImage = null;
    introBuffer = null;
    System.gc();
  }
  
  /**
   * State 0 draws the background once. State 1 runs the bubble, and once it reaches state 10 moves
   * on after 100 frames or on a new press of key bit 4, meaning set now and clear in lastKeys.
   * State 2 redraws a second picture every frame until another press, after which state 3 draws
   * nothing here.
   */
  public void updateIntro()
  {
    switch(introState)
    {
      case 0:
        
        drawClippedSimple(introImage,
                          0, 0,
                          128, 128,
                          0, 0);
        introState++;
      break;
      
      case 1:
        
        if (bubbleState != 0)
        {
          updateBubble();
        }
        
        // Continue after some time 
        
        if ((bubbleState == 10) && (introTimer > 0))
        {
          // Counts only in frames where the bubble has finished, so the 100 frames start when the
          // last character is shown.
          if (--introTimer == 0)
          {
            // Remove background image
            
            setBubbleImage(null);
            
            introState++;
          }
        }
        
        // Skip on key press
        
        if (bubbleState == 10)
        {
          // When the timer ran out, setBubbleImage(null) already reset bubbleState to 0, so this
          // check cannot add a second increment in the same frame.
          if (((game.keys & 4) == 4) &&
              ((game.lastKeys & 4) != 4))
          {
            introState++;
          }
        }
      break;

      case 2:
        
        // Clear to black
        
        fillScreen(0x00000000);
        
        // Skip on key press
        
        if (((game.keys & 4) == 4) &&
                ((game.lastKeys & 4) != 4))
        {
          introState++;
        }
        else
        {
          drawClippedSimple(introImage,
                            0, 0,
                            128, 128,
                            0, 0);
          
          drawClippedSimple(introImage,
                            128, 0,
                            78, 170,
                            50, 16);
        }
      break;
    }
  }
  
  public void loadFont()
  {
    try
    {
      System.gc();
      fontImage = Image.createImage("/Gfx/Font.png");
      System.gc();
    }
    catch(IOException e) { }
  }
  
  /**
   * Also drops menuImage, so drawPanel and the splash need it loaded again before use.
   */
  public void releaseFont()
  {
    System.gc();
    menuImage = null;
    fontImage = null;
    System.gc();
  }
  
  /**
   * Maps game.state to panel bits: states 0 and 5 draw the background and frame, 2 the frame with
   * status texts, 3 the map arrows; other states leave panelMode at 0, because it is cleared at
   * the end of every call, and draw nothing.
   */
  public void drawPanel()
  {
    switch(game.state)
    {
      case 0:
      case 5:
        panelMode = 3;
        break;
        
      case 2:
    	panelMode = 4;
        break;
        
      case 3:
    	panelMode = 8;
        break;
    }
    
    if ((panelMode & 1) != 0)
    {
      drawClippedSimple(menuImage,
                        0, 0,
                        176, 208,
                        0, 0);
    }
    
    // Draw frame
    
    if ((panelMode & 6) != 0)
    {
      // Draw left side
      
      drawClippedSimple(menuImage,
                        0, 209,
                        23, 41,
                        6,
                        208 - 52);
      
      // Draw horizontal bar
      
      drawClippedSimple(menuImage,
                        23, 212,
                        game.frameWidth, 35,
                        6 + 23, 208 - 52 + 3);
      
      // Draw right side
      
      drawClippedSimple(menuImage,
                        151, 209,
                        24, 41,
                        22 + game.frameWidth, 208 - 52);
      
    }
    
    if ((panelMode & 4) != 0)
    {
      // Draw status text
    	
      drawText(game.titleText,
               game.titleOffset + 2,
               2,
               529,
               1);
      drawText(game.subtitleText,
    		   game.subtitleOffset + 2,
    		   2,
    		   529,
               1);
    }
    
    
    if ((panelMode & 8) != 0)
    {
      // Arrows only appear when there is more than one map; style 513 (0x201) draws them uncentred
      // in the frame area, and arrowOffset moves both outward.
      if (game.maps.length > 1)
      {
        // Draw left side
        
        drawClippedSimple(menuImage,
                          0, 209,
                          23, 41,
                          6,
                          208 - 52);
        
        drawClippedSimple(menuImage,
                          23, 212,
                          10, 27,
                          6 + 23, 208 - 52 + 3);
        
        drawClippedSimple(menuImage,
                          135, 212,
                          16, 27,
                          135, 208 - 52 + 3);
        
        drawText("<",
        		 6 - game.arrowOffset,
        		 2,
        		 513,
        		 1);
        drawText(">",
        		 112 + game.arrowOffset,
        		 2,
        		 513,
        		 1);
      }
    }
    
    panelMode = 0;
    
    // The bubble is not advanced while the game is in state 0.
    if (bubbleState != 0)
    {
      if (game.state != 0)
      {
        updateBubble();
      }
    }
  }
  
  public void stopText()
  {
    textState = 0;
  }
  
  /**
   * Starts with one character shown, 60 pixels above the screen bottom, or 70 when the bar is
   * active so the text clears it.
   */
  public void startText(String[] lines)
  {
    textLines = lines;
    textCharIndex = 1;
    textLineIndex = 0;
    textY = game.barActive == 0 ? game.screenHeight - 60 : game.screenHeight - 70;
    textState = 1;
  }
  
  /**
   * State 1 reveals the current line one character every two frames, redrawing the finished lines
   * each frame because the scene below is redrawn; a 5-character line takes 10 frames. State 2
   * holds the full text, then clears textState.
   */
  public void updateText()
  {
    switch(textState)
    {
      case 1:
      {
        int y = textY;

        // Draw finished lines

        for (int i = 0; i < textLineIndex; i++)
        {
          y += drawText(textLines[i],
                        3,
                        y,
                        0,
                        1);
        }

        // Draw current character

        drawText(textLines[textLineIndex].substring(0, textCharIndex),
            3,
            y,
            0,
            blinkFlag);


        // Go to next character and check if we are at the end of the line

        if (blinkFlag == 0)
        {
          // Advancing only happens when blinkFlag is 0, so the frame before shows the cursor glyph
          // that drawText appends when blinkMode is 0.
          if (textCharIndex++ == textLines[textLineIndex].length())
          {
            // Go to next line and check if we are at the end of the text

            textCharIndex = 1;
            if (++textLineIndex == textLines.length)
            {
              // The break skips the toggle, so state 2 begins with blinkFlag at 0 and lasts 61
              // frames.
              textState++;
              break;
            }
          }
        }
        
        blinkFlag++;
        blinkFlag &= 1;
      }
      break;
    
      case 2:
      {
        int y = textY;
        
        // Draw finished lines

        for (int i = 0; i < textLines.length; i++)
        {
          y += drawText(textLines[i],
                        3,
                        y,
                        0,
                        1);
        }

        // Wait some time and then stop.
        
        if (++blinkFlag > 60)
        {
          textState = 0;
          break;
        }
      }
      break;
    }
  }
  
  /**
   * Also stops any running bubble, so startBubble must follow to show new text.
   */
  public void setBubbleImage(Image backgroundImage)
  {
    bubbleImage = backgroundImage;
    bubbleState = 0;
  }
  
  public void startBubble(String[] lines)
  {
    bubbleLines = lines;
    bubbleCharIndex = 1;
    bubbleLineIndex = 0;
    bubbleScrollY = 30;
    blinkFlag = 0;
    bubbleState = 1;
  }
  
  /**
   * State 1 paints the background, 2 types characters, 3 scrolls up one line, 10 blinks the
   * cursor, 11 shows a countdown and 12 waits silently; states 11 and 12 end at 0.
   */
  public void updateBubble()
  {
    switch(bubbleState)
    {
      case 1:
        // Draw background image
      
        drawClippedOffset(bubbleImage,
    		              4, 17,
    		              168, 136,
    		              0, 0,
    		              4, 17,
    		              168, 136);
      
        bubbleState++;
      break;
      
      case 2:
      {
        // Finished lines are already on screen, so they are passed y -64, where drawText only
        // returns their heights to find the current line's y.
        int y = bubbleScrollY;
        
        // Measure finished lines, they are already on screen

        for (int i = 0; i < bubbleLineIndex; i++)
        {
          y += drawText(bubbleLines[i],
                        2,
                        -64,
                        256,
                        1);
        }
        
        // Erase cursor
        
        drawClippedOffset(bubbleImage,
        		          bubbleX + 4, bubbleTextY + 17,
        		          8, 16,
        		          bubbleX, bubbleTextY,
        		          4, 17, 168, 136);

        // Draw current character

        drawText(bubbleLines[bubbleLineIndex].substring(0,
        		 bubbleCharIndex),
            2,
            y,
            256,
            blinkFlag);

        // Go to next character and check if we are at the end of the line

        if (blinkFlag == 1)
        {
          // Unlike updateText, this advances when blinkFlag is 1.
          if (bubbleCharIndex++ == bubbleLines[bubbleLineIndex].length())
          {
            // Go to next line and check if we are at the end of the text

            bubbleCharIndex = 1;
            if (++bubbleLineIndex == bubbleLines.length)
            {
              // messageMode 4 starts a 297-frame countdown and 5 an 80-frame silent wait;
              // otherwise the cursor blinks until the bubble is reset.
              if (game.messageMode == 4)
              {
                blinkFlag = 297;
                bubbleState = 11;
                break;
              }
              if (game.messageMode == 5)
              {
                blinkFlag = 80;
                bubbleState = 12;
                break;
              }
              bubbleState = 10;
              break;
            }
            
            // Scroll up when the text gets too low
            
            if (y > 100)
            {
              bubbleCharIndex = 4;
              bubbleState++;
            }
          }
        }
        
        blinkFlag++;
        blinkFlag &= 1;
      }
      break;

      case 3:
      {
        drawClippedOffset(bubbleImage,
  		                  4, 17,
  		                  168, 136,
  		                  0, 0,
  		                  4, 17,
  		                  168, 136);
      
        bubbleScrollY -= 5;
      
        // Draw finished lines

        int y = bubbleScrollY;
        
        for (int i = 0; i < bubbleLineIndex; i++)
        {
          y += drawText(bubbleLines[i],
                        2,
                        y,
                        256,
                        1);
        }
        
        if (--bubbleCharIndex < 1)
        {
          // Leaves bubbleCharIndex at 0, so the next line starts from an empty prefix and grows
          // from there.
          bubbleState = 2;
        }
      }
      break;
    
      // Blink cursor
      
      case 10:
        // Period of 21 frames: hidden for blinkFlag 0 to 9, then the glyph at font x 104 (glyph
        // 13) is shown for 10 to 20.
        if (blinkFlag < 10)
        {
          drawClippedOffset(bubbleImage,
                            bubbleX + 4, bubbleTextY + 17,
                            8, 16,
                            bubbleX, bubbleTextY,
                            4, 17, 168, 136);
        }
        else
        {
          drawClippedOffset(fontImage,
                            104, 0,
                            8, bubbleCharHeight,
                            bubbleX, bubbleTextY,
                            4, 17, 168, 136);
        }
      
        if (++blinkFlag > 20)
        {
          blinkFlag = 0;
        }
      break;
    
      // Show countdown
      
      case 11:
        // Remove cursor
        
        drawClippedOffset(bubbleImage,
    		              bubbleX + 4, bubbleTextY + 17,
    		              8, 16,
    		              bubbleX, bubbleTextY,
    		              4, 17,
    		              168,
    		              136);
        
      
        // Erasing the 8-pixel cursor cell first removes the previous digit; 297 / 30 starts the
        // display at 9 and counts down to 0 over 297 frames. Style 257 (0x101) is the large font
        // in the bubble area.
        drawText(Integer.toString(blinkFlag / 30),
                 bubbleX,
                 bubbleTextY,
                 257,
                 1);
      
        // Finish countdown
        
        if (--blinkFlag < 1)
        {
          bubbleState = 0;
        }
      break;
      
      case 12:
    	if (--blinkFlag < 1)
    	{
    	  bubbleState = 0;
    	}
      break;
    }
  }
  
  /**
   * Style bits: low nibble 0 selects the small font and a 10-pixel line, otherwise the large font
   * and 20; 0x10 in the middle nibble centres; the high nibble picks the screen (0), the bubble
   * area (0x100) or the frame area. Returns the line height so callers can step y.
   */
  public int drawText(String str, int x, int y, int style, int blinkMode)
  {
    byte[] chars;

    if (blinkMode == 0)
    {
      // blinkMode 0 appends the cursor glyph '='; its index is 13, which drawText watches for.
      str = str.concat("=");
    }
    chars = str.getBytes();

    // A leading 'a'..'d' changes the style
    
    if (chars.length > 0)
    {
      boolean update = false;
      // a keeps only the area bits (small font, uncentred), b gives the large font uncentred, c
      // the small font centred, d the large font centred; the area bits are kept in every case, so
      // "cTEXT" draws TEXT small and centred.
      switch (chars[0])
      {
        case 'a':
          style &= 0xf00;
          update = true;
          break;
          
        case 'b':
          style = (style & 0xf0f) | 0xf;
          update = true;
          break;
          
        case 'c':
          style = (style & 0xf00) | 0x10;
          update = true;
          break;
          
        case 'd':
          style |= 0x1f;
          update = true;
          break;
      }
      if (update)
      {
        chars = str.substring(1).getBytes();
      }
    }

    // Lines above the screen only report their height
    
    if (y < -15)
    {
      // Measuring callers rely on this: nothing is drawn, but the height is still returned.
      return (style & 0xf) == 0 ? 10 : 20;
    }

    if ((style & 0xf) == 0)
    {
      fontRowOffset = 16;
      activeFontWidths = fontWidthsSmall;
    }
    else
    {
      fontRowOffset = 0;
      activeFontWidths = fontWidthsLarge;
    }

    int i;
    int length = 0;

    // Centring measures the glyph widths plus 1 each, 4 for other codes, then centres on the
    // screen for area 0 or within 124 pixels otherwise. Large "10" measures 6 + 9 = 15, so on a
    // 176-pixel screen x moves by 80.
    if ((style & 0xf0) == 16)
    {
      for (i = 0; i < chars.length; i++)
      {
          int charIndex = chars[i] - 48;
          if ((charIndex >= 0) && (charIndex < activeFontWidths.length))
          {
            length += activeFontWidths[charIndex] + 1;
          }
          else
            {
              length += 4;
            }
      }
      x += ((style & 0xf00) == 0) ?
        (game.screenWidth - length) / 2 :
        (124 - length) / 2;
    }

    for (i = 0; i < chars.length; i++)
    {
      int charIndex = chars[i] - 48;
      // Codes below 48, such as a space, draw nothing but advance 4 pixels.
      if (charIndex < 0)
        {
          x += 4;
        }
        else if ((charIndex >= 0) && (charIndex < activeFontWidths.length))
        {
          // Remember where the cursor glyph goes
          if ((charIndex == 13) && ((style & 0xf00) == 256))
          {
            bubbleX = x;
            bubbleTextY = y;
            bubbleCharHeight = ((style & 0xf) == 0) ? 8 : 16;
          }
          if ((style & 0xf00) == 0)
          {
            // Glyphs sit 8 pixels apart in the font image, so the source x is charIndex * 8; only
            // the table width is copied.
            drawClippedSimple(fontImage,
                              charIndex * 8, fontRowOffset,
                              activeFontWidths[charIndex], 16,
                              x,
                              y);
          }
          else if ((style & 0xf00) == 256)
          {
            drawClippedOffset(fontImage,
                              charIndex * 8, fontRowOffset,
                              activeFontWidths[charIndex], 16,
                              x,
                              y,
                              4, 17, 168, 136);
          }
          else
          {
            // Frame area clip: x 25, y 167, frameWidth wide and 20 tall.
            drawClippedOffset(fontImage,
                              charIndex * 8, fontRowOffset,
                              activeFontWidths[charIndex], 16,
                              x,
                              y,
                              25,
                              167,
                              game.frameWidth, 20);

          }
          x += activeFontWidths[charIndex] + 1;
        }
    }
    return (style & 0xf) == 0 ? 10 : 20;
  }

  
  /**
   * Sizes the ring buffer for a view of width by height pixels and creates the matching
   * 8-pixel-per-tile offscreen image; it must run before setMap.
   */
  public void initMap(int width, int height)
  {
    scrollX = 0;
    scrollY = 0;
    
    viewWidth = width;
    viewHeight = height;
    
    cacheCols = (width / 8) + ((width % 8 == 0) ? 1 : 2);
    cacheRows = (height / 8) + ((height % 8 == 0) ? 1 : 2);
    tileCache = new byte[cacheCols * cacheRows];
    
    mapImage = Image.createImage(cacheCols * 8, cacheRows * 8);
    mapGraphics = mapImage.getGraphics();
  }
  
  /**
   * Resets scroll and ring offsets and marks every cache cell stale with -1, so renderMapTiles
   * paints the whole cache from the new map.
   */
  public void setMap(byte[] data, int width, int height, Image tiles, int tilesX)
  {
    scrollX = 0;
    scrollY = 0;
    
    mapData = data;
    mapWidth = width;
    mapHeight = height;
    
    tileset = tiles;
    tilesPerRow = tilesX;
    
    tileX = 0;
    tileY = 0;
    offsetX = 0;
    offsetY = 0;
    
    for (int i = 0; i < tileCache.length; i++)
    {
      tileCache[i] = -1;
    }
    
    renderMapTiles();
  }
  
  /**
   * Converts a point to centre on into a top-left, clamps it to the map, then eases scrollX and
   * scrollY toward it and updates tile and ring positions before repainting the changed cache
   * cells.
   */
  public void scrollMap(int x, int y)
  {
    
    x -= viewWidth / 2;
    y -= viewHeight / 2;
    
    if (x < 0)
    {
      x = 0;
    }
    else if (x >= (mapWidth * 8 - viewWidth))
    {
      x = mapWidth * 8 - viewWidth;
    }
    
    if (y < 0)
    {
      y = 0;
    }
    else if (y >= (mapHeight * 8 - viewHeight))
    {
      y = (mapHeight * 8 - viewHeight);
    }
    
    // Clamping yields a negative value when the map is smaller than the view; these loops wrap
    // such values back into the map range.
    while (x < 0)
    {
      x += (mapWidth * 8);
    }
    while (y < 0)
    {
      y += (mapHeight * 8);
    }
    while (x >= (mapWidth * 8))
    {
      x -= (mapWidth * 8);
    }
    while (y >= (mapHeight * 8))
    {
      y -= (mapHeight * 8);
    }
    
    // A target more than one view away snaps straight there instead of easing.
    if ((scrollX - x < -viewWidth) || (scrollX - x > viewWidth))
    {
      scrollX = x;
    }
    if ((scrollY - y < -viewHeight) || (scrollY - y > viewHeight))
    {
      scrollY = y;
    }
    
    // Each frame moves a quarter of the distance plus one pixel, which never overshoots: from 0
    // toward 100 gives 26, then 26 + 18 + 1 = 45.
    if (x > scrollX)
    {
      scrollX += ((x - scrollX) >> 2) + 1;
    }
    if (x < scrollX)
    {
      scrollX -= ((scrollX - x) >> 2) + 1;
    }
    if (y > scrollY)
    {
      scrollY += ((y - scrollY) >> 2) + 1;
    }
    if (y < scrollY)
    {
      scrollY -= ((scrollY - y) >> 2) + 1;
    }
    
    tileX = scrollX >> 3;
    tileY = scrollY >> (3 + mapYOffset);
    
    offsetX = tileX % cacheCols;
    offsetY = tileY % cacheRows;
    
    renderMapTiles();
  }
  
  /**
   * Walks the cache in row-major order. Cache columns from offsetX onward hold map columns from
   * tileX, and columns before offsetX hold the ones following the window's end; rows follow the
   * same rule around offsetY, and map indices wrap at the map edges.
   */
  public void renderMapTiles()
  {
    int pos = 0;
    
    // Starts at the map column for cache column 0, tileX + cacheCols - offsetX; subtracting
    // cacheCols after the first pass brings x back to tileX for column offsetX.
    int x = tileX + (cacheCols - offsetX);
    int y = tileY + (cacheRows - offsetY);
    
    if (y < 0)
    {
      y += mapHeight;
    }
    if (y >= mapHeight)
    {
      y -= mapHeight;
    }
    
    if (x < 0)
    {
      x += mapWidth;
    }
    if (x >= mapWidth)
    {
      x -= mapWidth;
    }
    
    for (int cy = 0; cy < cacheRows; cy++)
    {
      // From row offsetY on, cache rows hold tiles from tileY, so y jumps back by cacheRows.
      if (cy == offsetY)
      {
        y -= cacheRows;
        if (y < 0)
        {
          y += mapHeight;
        }
      }
      
      int xa = 0;
      int xb = offsetX;
      
      // The cache is a ring buffer: columns before offsetX, then the rest
      for (int xt = 0; xt < 2; xt++)
      {
        for (int cx = xa; cx < xb; cx++)
        {
          int tilePos = (y * mapWidth) + x;
          
          if (++x >= mapWidth)
          {
            x = x - mapWidth;
          }
          
          // pos matches cy * cacheCols + cx because the two passes together visit columns 0 to
          // cacheCols - 1 in order; only changed cells are repainted, so a one-tile scroll
          // repaints a single column or row.
          if (tileCache[pos++] != mapData[tilePos])
          {
            int t = mapData[tilePos];
            tileCache[pos - 1] = (byte)t;
            // Tile ids are stored as signed bytes; adding 256 gives 0 to 255.
            if (t < 0)
            {
              t += 256;
            }
            
            mapGraphics.setClip(cx * 8,
        		                cy * 8,
        		                8,
        		                8);
            // Each cell gets a background colour before its tile: for map rows below 22 green is
            // (31 - row) * 8, 248 at row 0 and 80 at row 21, then a fixed 0x48.
            if (y < 22)
            {
                mapGraphics.setColor(0xFF, (31 - y) * 8, 0);
            }
            else
            {
                mapGraphics.setColor(0xFF, 0x48, 0);
            }
            mapGraphics.fillRect(cx * 8,
            		             cy * 8,
        		                 8,
        		                 8);
            // Offsets the tileset so tile t, at column t % 16 and row t / 16 for a 16-wide set,
            // lands in the clipped cell.
            mapGraphics.drawImage(tileset,
            		              cx * 8 - ((t % tilesPerRow) * 8), cy * 8 - ((t / tilesPerRow) * 8),
            		              Graphics.TOP | Graphics.LEFT);
          }
        }
        
        if (xt == 0)
        {
          x -= cacheCols;
          if (x < 0)
          {
            x += mapWidth;
          }
          xa = offsetX;
          xb = cacheCols;
        }
        else
        {
          y++;
          if (y >= mapHeight)
          {
            y -= mapHeight;
          }
        }
      }
    }
  }
  
  /**
   * Unrolls the ring buffer onto the screen in up to four clipped copies of mapImage. x and y put
   * cache column offsetX and row offsetY at the sub-tile offset, and px and py mark where the
   * wrapped columns and rows begin. For example, with 23 columns, offsetX 5 and mx 3, x is -43 and
   * px is 141.
   */
  public void drawMap(Graphics g)
  {
    int mx = scrollX % 8;
    int my = (scrollY >> mapYOffset) % 8;
    
    int px = (cacheCols - offsetX) * 8 - mx;
    int py = (cacheRows - offsetY) * 8 - my;
    
    int pw = viewWidth - px;
    int ph = viewHeight - py;
    
    int x = -(offsetX * 8) - mx;
    int y = -(offsetY * 8) - my;
    
    if (offsetY == 0)
    {
      if (offsetX == 0)
      {
        g.setClip(0,
        		  0,
        		  viewWidth,
        		  viewHeight);
        g.drawImage(mapImage, x, y, Graphics.TOP | Graphics.LEFT);
      }
      else
      {
        g.setClip(0,
        		  0,
        		  px,
        		  viewHeight);
        g.drawImage(mapImage, x, y, Graphics.TOP | Graphics.LEFT);
  
        g.setClip(px,
        		  0,
        		  pw,
        		  viewHeight);
        g.drawImage(mapImage, px, y, Graphics.TOP | Graphics.LEFT);
      }
    }
    else
    {
      if (offsetX == 0)
      {
        g.setClip(0,
        		  0,
        		  viewWidth,
        		  py);
        g.drawImage(mapImage, x, y, Graphics.TOP | Graphics.LEFT);
  
        g.setClip(0,
        		  py,
        		  viewWidth,
        		  ph);
        g.drawImage(mapImage, x, py, Graphics.TOP | Graphics.LEFT);
      }
      else
      {
        g.setClip(0,
        		  0,
        		  px,
        		  py);
        g.drawImage(mapImage, x, y, Graphics.TOP | Graphics.LEFT);
  
        g.setClip(px,
        		  0,
        		  pw,
        		  py);
        g.drawImage(mapImage, px, y, Graphics.TOP | Graphics.LEFT);
  
        g.setClip(0,
        		  py,
        		  px,
        		  ph);
        g.drawImage(mapImage, x, py, Graphics.TOP | Graphics.LEFT);
  
        g.setClip(px,
        		  py,
        		  pw,
        		  ph);
        g.drawImage(mapImage, px, py, Graphics.TOP | Graphics.LEFT);
      }
    }
  }
  
  public void releaseMap()
  {
    mapData = null;
    tileCache = null;
    tileset = null;
    mapGraphics = null;
    mapImage = null;
  }
  
  /**
   * Converts map coordinates to screen coordinates by subtracting the scroll position, skips the
   * draw when the rectangle lies outside the view, and clips to the view and then the sprite
   * rectangle; dx 300 with scrollX 250 draws at x 50.
   */
  public void drawImageClipped(Image img,
          int sx,
          int sy,
          int sw,
          int sh,
          Graphics g,
          int dx,
          int dy)
	{
		if ((dx <= scrollX + viewWidth) &&
		(dx + sw >= scrollX) &&
		(dy <= scrollY + viewHeight) &&
		(dy + sh >= scrollY))
		{
			g.setClip(0,
                 0,
                 viewWidth,
                 viewHeight);
			g.clipRect(dx - scrollX,
		                dy - scrollY,
			            sw,
			            sh);
		g.drawImage(img,
			      dx - sx - scrollX, dy - sy - scrollY,
			      Graphics.TOP | Graphics.LEFT);
		}
	}
  
  /**
   * Each tone string is decoded into a Nokia tone-format Sound. An exception stops the loop,
   * leaving the remaining entries null. toneSequences is null afterwards, so the tone data lives
   * only in sounds.
   */
  public void loadSounds()
  {
    try
    {
      sounds = new Sound[toneSequences.length];
      for (int i = 0; i < toneSequences.length; i++)
      {
		  sounds[i] = new Sound(decodeHex(toneSequences[i]), Sound.FORMAT_TONE);
		  sounds[i].init(decodeHex(toneSequences[i]), Sound.FORMAT_TONE);
      }
    }
    catch (Exception e) {}
    toneSequences = null;
    
  }
  
  /**
   * Stops the current sound first so only one plays at a time; any exception, such as a null entry
   * left by loadSounds, is swallowed, and currentSound is set either way.
   */
  public void playSound(int index, int loop)
  {
    if (game.soundEnabled != 0)
    {
      stopSound();
	  try
	  {
	    sounds[index].play(loop);
	  }
	  catch (Exception e) {}
	  currentSound = index;
    }
  }
  
  public void stopSound()
  {
    if (currentSound != -1)
    {
      try
      {
    	sounds[currentSound].stop();
      }
      catch (Exception e) {}
      currentSound = -1;
    }
  }

  /**
   * Turns each pair of characters into one byte, the first as the high nibble; digits and
   * uppercase A to F are handled, so "C8" gives 12 * 16 + 8 = 200, stored as the signed byte -56.
   */
  private static byte[] decodeHex(String hex)
  {
    byte[] buff = new byte[hex.length()/2];

    int lo=-1, hi=-1;
    for(int ii=0, bi=0; ii<hex.length(); ii=ii+2, bi++)
    {
      lo = (hex.charAt(ii+1) >= '0' && hex.charAt(ii+1) <= '9')?(hex.charAt(ii+1)-48):(hex.charAt(ii+1)-65+10);
      hi = (hex.charAt(ii) >= '0' && hex.charAt(ii) <= '9')?(hex.charAt(ii)-48):(hex.charAt(ii)-65+10);
      buff[bi] = (byte) (lo + hi * 16);
    }
    return buff;
  }
}
