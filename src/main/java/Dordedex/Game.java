/*
 * Runs a side-scrolling action game as a MIDlet. A thread started by startApp calls frame every 60
 * ms. frame folds the latest key event into a bit set, runs the title, menu, page, play or ending
 * update chosen by screen, and then has the canvas repaint. Screens hand over to each other
 * through openMenu, startPage, startMap and mapDone, and the redraw flags, texts and sprite pools
 * are the shared state the canvas draws from. In play, map bytes become tiles and pooled sprites,
 * and a goal count opens the exit when it reaches zero. Progress is kept in a single record store
 * record.
 */
package Dordedex;

import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: owns the main loop, the flow between the screens (title, menus, pages, play and
 * ending) and every value that PlayfieldCanvas draws from.
 */
public class Game extends MIDlet implements Runnable
{
  /**
   * Milliseconds given to each frame; run sleeps only what is left after frame and the repaint, so
   * a slow frame runs late and is not made up.
   */
  static final int FRAME_TIME = 60;
  /**
   * Least time the loading picture stays up; run sleeps whatever load did not use.
   */
  static final int LOADING_TIME = 1000;

  // Key bits, folded from the canvas's keyState and keyCode. The 5 key is 4, as the canvas reads it.
  static final int KEY_LEFT = 1;
  static final int KEY_RIGHT = 2;
  static final int KEY_FIRE = 4;
  static final int KEY_UP = 8;
  static final int KEY_DOWN = 16;
  static final int KEY_JUMP_LEFT = 32;
  static final int KEY_JUMP_RIGHT = 64;
  static final int KEY_DROP_LEFT = 128;
  static final int KEY_DROP_RIGHT = 256;
  static final int KEY_WEAPON = 512;
  static final int KEY_MENU = 1024;
  static final int KEY_SELECT = 2048;
  static final int KEY_STAR = 4096;
  /**
   * Any of 1, 2, 3 or up counts as a jump, and any of 7, 8, 9 or down as a drop; the outer keys
   * also set the sideways speed.
   */
  static final int KEYS_JUMP = KEY_JUMP_LEFT | KEY_UP | KEY_JUMP_RIGHT;
  static final int KEYS_DROP = KEY_DROP_LEFT | KEY_DOWN | KEY_DROP_RIGHT;
  // Cheat mode: * pressed this many times in a row in play
  static final int CHEAT_PRESSES = 4;

  // Screens
  static final int TITLE = 0;
  static final int MENU = 1;
  static final int PAGE = 2;
  static final int PLAY = 3;
  static final int ENDING = 4;

  // Menus
  static final int MAIN_MENU = 0;
  static final int CONTINUE_MENU = 1;
  static final int PAUSE_MENU = 2;
  static final int MAP_SELECTOR = 3;
  static final int YES_NO = 4;

  // What follows a page
  static final int TO_MENU = 0;
  static final int TO_REPORT = 1;
  static final int TO_PLAY = 2;
  static final int TO_TITLE = 3;
  static final int TO_PAUSE = 4;
  static final int TO_ANSWER = 5;

  // Sprite groups
  static final int GUARDIANS = 0;
  static final int ACTORS = 1;
  static final int BEAMS = 2;
  static final int LIGHTS = 3;
  static final int TOP_MISSILES = 4;
  static final int CAPTAINS = 5;
  static final int PLAYER_MISSILES = 6;
  static final int ENEMY_SHOTS = 7;
  static final int ENEMY_BOMBS = 8;
  static final int ENEMY_ROCKETS = 9;
  static final int PARTICLES = 10;
  static final int ANIMATIONS = 11;
  static final int EXPLOSIONS = 12;
  static final int FLASHES = 13;
  static final int GROUPS = 14;
  /**
   * Slots per sprite group; once all 32 of a group are live, spawn returns -1, so callers that set
   * speeds check the index first.
   */
  static final int POOL = 32;
  // Energy an enemy projectile takes, by group
  static final int[] DAMAGE = {0, 0, 0, 0, 10, 0, 0, 5, 10, 10, 0, 0, 0, 0};

  // Enemy types: walker, worm, bomber, rocket turret, top missile launcher and the fleeing ship
  static final int WALKER = 0;
  static final int WORM = 1;
  static final int BOMBER = 2;
  static final int TURRET = 3;
  static final int LAUNCHER = 4;
  static final int SHIP = 5;
  /**
   * Indexed by enemy type; the ship's 12 goes to bossEnergy through startBoss instead of
   * actorEnergy. ENEMY_SPEED is in pixels per frame, and 0 keeps turrets and launchers in place.
   */
  static final int[] ENEMY_ENERGY = {2, 3, 2, 3, 3, 12};
  static final int[] ENEMY_SPEED = {1, 1, 2, 0, 0, 1};
  static final int GUARDIAN_ENERGY = 30;
  /**
   * A full energy counter; hurt subtracts from it and the energy item restores it.
   */
  static final int ENERGY = 100;
  static final int LIVES = 3;
  static final int CREDITS = 9;

  // Map bytes from 0x80 on place things and are cleared to sky: 0x80 the vehicle, 0x81 a
  // hostage, 0x82 + k item k, 0x90 + type an enemy, 0x96 a light, 0x97 the guardian.
  static final int TILE_EXIT = 2;

  // The panel's slots show items 9, 6, 5, 4, 3 and 2; item 9 is the basic gun, always held.
  static final int[] SLOT_ITEMS = {9, 6, 5, 4, 3, 2};
  static final int ITEM_BALL = 4;
  static final int ITEM_MULTIGUN = 3;
  static final int ITEM_EXTRA_LIFE = 7;
  static final int ITEM_ENERGY = 8;

  // By map: its mission (reports), its first objective and the one shown when its goals are done
  static final int[] MISSION = {0, 1, 1, 1, 2, 2, 2, 3, 4};
  static final int[] START_OBJECTIVE = {0, 1, 6, 11, 3, 3, 3, 10, 8};
  /**
   * A -1 means goalDone shows no text when that map's goals are done.
   */
  static final int[] DONE_OBJECTIVE = {-1, -1, -1, 7, 4, 4, 4, 5, 9};
  /**
   * On this map a destroyed boss starts finishTimer, and mapDone goes to the ending instead of a
   * next map.
   */
  static final int LAST_MAP = 8;

  /**
   * One byte per 8-pixel tile, row by row, levelWidth tiles to a row; marker bytes are stored as 0
   * (sky) once placed.
   */
  static byte[] levelData;
  static int levelWidth;
  static int levelHeight;

  PlayfieldCanvas canvas;
  boolean running;
  boolean loaded;

  int screenWidth;
  int screenHeight;

  /**
   * Each flag is set to -1 when its screen starts and to 0 when it is left, so only the current
   * screen's flag is live.
   */
  int introRedraw;
  int menuRedraw;
  int playRedraw;
  int endingRedraw;

  /**
   * keys holds this frame's held bits and lastKeys last frame's, so keys & ~lastKeys gives the
   * keys newly pressed. tappedKeys holds a key released before any frame saw it, and readKeys
   * clears it one frame later.
   */
  int keys;
  int lastKeys;
  int tappedKeys;

  // Title intro
  int ceilingY;
  int introFrame;
  int shipX;
  int shipY;
  int motherShipY;
  /**
   * Stage 0 lowers the mother ship, 1 flies the ship out, 2 drops the picture, 3 waits, and 4
   * waits for 5.
   */
  int introStage;
  int blinkTimer;

  // Menus and pages
  int screen;
  /**
   * Drawing phase of menus and pages: openMenu sets 0 or 2, updateMenu turns 0 into 2 and sets 3
   * on a fully open map selector, startPage sets 5, updatePage turns 5 into 1 or 2, and startMap
   * sets 1.
   */
  int state;
  int menu;
  String[] menuItems;
  int menuIndex;
  int frameWidth;
  String titleText = "";
  String subtitleText = "";
  int titleOffset;
  int subtitleOffset;
  int arrowOffset;
  /**
   * Map numbers offered by the map selector; it holds one entry until continueGame fills in 0 up
   * to mapsReached - 1.
   */
  int[] maps = new int[1];
  /**
   * startPage stores 4 for the inform page, 5 for the failure report and 0 otherwise; mapDone
   * resets it to 0 for the ending.
   */
  int messageMode;
  int pageNext;
  /**
   * Either 0 or 1, flipped by XOR and used to index GameText.soundOptions.
   */
  int soundEnabled = 1;

  // Progress
  int currentMap;
  int mapsReached;
  int lives;
  int credits;
  /**
   * items[k][0] is 1 while item k is held; all ten are saved one byte each, and items 0 and 1 each
   * add one to missile damage in hitEnemy.
   */
  int[][] items = new int[10][1];
  /**
   * An index into SLOT_ITEMS, not an item number; 0 is the basic gun.
   */
  int selectedItem;
  /**
   * Either 0 or 1; while it is 1, hurt takes nothing. It also indexes
   * GameText.invincibilityOptions.
   */
  int immune;
  boolean cheatMode;
  /**
   * Counts presses of * alone in a row; any other new key resets it.
   */
  int cheatProgress;

  // Play
  int playerX;
  int playerY;
  int playerSpeedX;
  int playerSpeedY;
  int facing;
  /**
   * 0 means standing or falling, 1 means clinging to a ceiling, and 90 means destroyed, shaking
   * until deathTimer runs out.
   */
  int playerState;
  int deathTimer;
  int fireDelay;
  int cameraOffsetX;
  int cameraOffsetY;
  /**
   * Both are set to 1 and 2 while a boss is awake, and back to 0 by startMap and bossDestroyed.
   */
  int cameraMode;
  int cameraPhase;
  int cameraTargetY;
  /**
   * 1 only on map 0, the descent: the vehicle falls steadily, inner tiles are not solid, and
   * reaching the bottom ends the map.
   */
  int scrollHalf;
  int scrollTargetY;
  /**
   * Hostages, worms, balls and the boss each count one; goalDone opens the exit when the count
   * reaches 0.
   */
  int goals;
  boolean exitOpen;
  boolean hintShown;
  /**
   * Frames left before the last map ends after its boss falls; 0 means not counting.
   */
  int finishTimer;
  /**
   * The sprite whose energy is bossEnergy, either the ship actor or the guardian; null when no
   * boss is left.
   */
  Oscillator boss;
  int bossEnergy;
  int bossMax;
  int bossTimer;

  /**
   * The energy bar shows while barActive is 1; updateBoss grows barHeight to 8 and scales barWidth
   * to 110 pixels.
   */
  int barActive;
  int barWidth;
  int barHeight;
  /**
   * Each is set to 1 to have that part of the panel drawn again.
   */
  int panelDirty;
  int counterDirty;
  int counterVisible;
  int counter;
  int itemsDirty;

  /**
   * queues[g] lists, in spawn order, the slot indices of group g's live sprites in its first
   * counts[g] places; speedX and speedY are per slot. actorType, actorEnergy and actorTimer apply
   * only to ACTORS.
   */
  Oscillator[][] pools = new Oscillator[GROUPS][POOL];
  int[][] queues = new int[GROUPS][POOL];
  int[] counts = new int[GROUPS];
  int[][] speedX = new int[GROUPS][POOL];
  int[][] speedY = new int[GROUPS][POOL];
  int[] actorType = new int[POOL];
  int[] actorEnergy = new int[POOL];
  int[] actorTimer = new int[POOL];

  // The canvas reads each group under its own names; counts are copied in by syncCounts.
  Oscillator[] guardians = pools[GUARDIANS];
  int[] guardianQueue = queues[GUARDIANS];
  int guardianCount;
  Oscillator[] actors = pools[ACTORS];
  int[] actorQueue = queues[ACTORS];
  int actorCount;
  Oscillator[] beams = pools[BEAMS];
  int[] beamQueue = queues[BEAMS];
  int beamCount;
  Oscillator[] lights = pools[LIGHTS];
  int[] lightQueue = queues[LIGHTS];
  int lightCount;
  Oscillator[] topMissiles = pools[TOP_MISSILES];
  int[] topMissileQueue = queues[TOP_MISSILES];
  int topMissileCount;
  Oscillator[] captains = pools[CAPTAINS];
  int[] captainQueue = queues[CAPTAINS];
  int captainCount;
  Oscillator[] playerMissiles = pools[PLAYER_MISSILES];
  int[] playerMissileQueue = queues[PLAYER_MISSILES];
  int playerMissileCount;
  Oscillator[] enemyShots = pools[ENEMY_SHOTS];
  int[] enemyShotQueue = queues[ENEMY_SHOTS];
  int enemyShotCount;
  Oscillator[] enemyBombs = pools[ENEMY_BOMBS];
  int[] enemyBombQueue = queues[ENEMY_BOMBS];
  int enemyBombCount;
  Oscillator[] enemyRockets = pools[ENEMY_ROCKETS];
  int[] enemyRocketQueue = queues[ENEMY_ROCKETS];
  int enemyRocketCount;
  Oscillator[] particles = pools[PARTICLES];
  int[] particleQueue = queues[PARTICLES];
  int particleCount;
  Oscillator[] animations = pools[ANIMATIONS];
  int[] animationQueue = queues[ANIMATIONS];
  int animationCount;
  Oscillator[] explosions = pools[EXPLOSIONS];
  int[] explosionQueue = queues[EXPLOSIONS];
  int explosionCount;
  Oscillator[] flashes = pools[FLASHES];
  int[] flashQueue = queues[FLASHES];
  int flashCount;

  /**
   * All 448 sprites are made once; spawn reuses them through setup, so play makes no new sprites.
   */
  public Game()
  {
    for (int g = 0; g < GROUPS; g++)
    {
      for (int i = 0; i < POOL; i++)
      {
        pools[g][i] = new Oscillator();
      }
    }
  }

  /**
   * The canvas is made only on the first start. Each start runs a new loop thread, because
   * pauseApp clears running and the previous loop ends after its frame.
   */
  public void startApp()
  {
    if (canvas == null)
    {
      canvas = new PlayfieldCanvas(this);
      screenWidth = canvas.screenWidth;
      screenHeight = canvas.screenHeight;
    }
    Display.getDisplay(this).setCurrent(canvas);
    running = true;
    new Thread(this).start();
  }

  public void pauseApp()
  {
    running = false;
    canvas.stopSound();
  }

  public void destroyApp(boolean unconditional)
  {
    running = false;
    introRedraw = 0;
    menuRedraw = 0;
    playRedraw = 0;
    endingRedraw = 0;
    canvas.stopSound();
    canvas.releaseFont();
  }

  public void run()
  {
    // loaded keeps a resume after a pause from loading again.
    if (!loaded)
    {
      // The first frame shows the loading picture while the rest loads, for a second at least.
      canvas.repaint();
      canvas.serviceRepaints();
      long start = System.currentTimeMillis();
      load();
      sleep(LOADING_TIME - (System.currentTimeMillis() - start));
    }
    while (running)
    {
      long start = System.currentTimeMillis();
      frame();
      canvas.repaint();
      canvas.serviceRepaints();
      sleep(FRAME_TIME - (System.currentTimeMillis() - start));
    }
  }

  /**
   * A zero or negative time skips sleeping, and an interruption just ends the sleep early.
   */
  static void sleep(long time)
  {
    if (time > 0)
    {
      try
      {
        Thread.sleep(time);
      }
      catch (InterruptedException e) { }
    }
  }

  /**
   * Runs once from the first run; the title starts only after fonts and sounds are in.
   */
  void load()
  {
    canvas.loadFont();
    canvas.loadSounds();
    loaded = true;
    startTitle();
  }

  void frame()
  {
    // Keys are read before dispatch, so every update sees this frame's presses.
    readKeys();
    switch (screen)
    {
      case TITLE:
        updateTitle();
        break;
      case MENU:
        updateMenu();
        break;
      case PAGE:
        updatePage();
        break;
      case PLAY:
        updatePlay();
        break;
      case ENDING:
        // The ending stays up until the canvas moves introState past 2; then its buffer is freed
        // and the title starts over.
        if (canvas.introState > 2)
        {
          canvas.releaseIntroBuffer();
          startTitle();
        }
        break;
    }
  }

  /**
   * Fills data with exactly data.length bytes of the resource; any failure is dropped, leaving the
   * unread bytes as they were, which is 0 for a new array.
   */
  public void loadData(byte[] data, String name)
  {
    try
    {
      DataInputStream in = new DataInputStream(getClass().getResourceAsStream(name));
      in.readFully(data);
      in.close();
    }
    catch (Exception e) { }
  }

  /**
   * A key pressed and released between two frames still counts as held for one frame.
   */
  void readKeys()
  {
    // The canvas keeps only the last event, as keyCode and keyState (1 for pressed, other values
    // for released). For example, if 5 is pressed and released between frames, the release finds
    // FIRE not held, so FIRE is set and marked as tapped; this frame sees it pressed and the next
    // call clears it.
    lastKeys = keys;
    // Drops the key tapped in the previous frame.
    keys &= ~tappedKeys;
    tappedKeys = 0;
    if (canvas.keyState != 0)
    {
      int bit = keyBit(canvas.keyCode);
      if (canvas.keyState == 1)
      {
        keys |= bit;
      }
      else if ((keys & bit) != 0)
      {
        keys &= ~bit;
      }
      else
      {
        keys |= bit;
        tappedKeys = bit;
      }
      // Clearing keyState marks the event as used, so it is not applied twice.
      canvas.keyState = 0;
    }
  }

  /**
   * Number and soft keys map directly; other codes go through game actions so the joystick works
   * too. An unknown key gives 0, which changes no bit.
   */
  int keyBit(int code)
  {
    switch (code)
    {
      case Canvas.KEY_NUM0: return KEY_WEAPON;
      case Canvas.KEY_NUM1: return KEY_JUMP_LEFT;
      case Canvas.KEY_NUM2: return KEY_UP;
      case Canvas.KEY_NUM3: return KEY_JUMP_RIGHT;
      case Canvas.KEY_NUM4: return KEY_LEFT;
      case Canvas.KEY_NUM5: return KEY_FIRE;
      case Canvas.KEY_NUM6: return KEY_RIGHT;
      case Canvas.KEY_NUM7: return KEY_DROP_LEFT;
      case Canvas.KEY_NUM8: return KEY_DOWN;
      case Canvas.KEY_NUM9: return KEY_DROP_RIGHT;
      case Canvas.KEY_STAR: return KEY_STAR;
      case FullCanvas.KEY_SOFTKEY1: return KEY_MENU;
      case FullCanvas.KEY_SOFTKEY2: return KEY_SELECT;
    }
    switch (canvas.getGameAction(code))
    {
      case Canvas.LEFT: return KEY_LEFT;
      case Canvas.RIGHT: return KEY_RIGHT;
      case Canvas.UP: return KEY_UP;
      case Canvas.DOWN: return KEY_DOWN;
      case Canvas.FIRE: return KEY_FIRE;
    }
    return 0;
  }

  // Title intro: the mother ship comes down, the ship leaves it, the picture drops in, the logo
  // shows, and PRESS 5 TO PLAY blinks.

  void startTitle()
  {
    // The intro takes about 62 frames to lower the mother ship 4 pixels at a time from -405 past
    // -160, then 30 frames to move the ship from x 120 to 30, then 16 frames to drop the picture 8
    // pixels at a time from -128 to 0.
    screen = TITLE;
    canvas.loadIntroImages();
    introRedraw = -1;
    menuRedraw = 0;
    playRedraw = 0;
    endingRedraw = 0;
    canvas.fillColor = 0x000000;
    canvas.fadeTimer = -1;
    introStage = 0;
    motherShipY = -405;
    ceilingY = -128;
    shipX = 120;
    shipY = 100;
    introFrame = 0;
    blinkTimer = 0;
    canvas.playSound(0, 1);
  }

  void updateTitle()
  {
    int pressed = keys & ~lastKeys;
    if (++blinkTimer >= 20)
    {
      blinkTimer = 0;
    }
    // Any new key before stage 4 jumps every value to its end position and skips to waiting for 5.
    if (introStage < 4 && pressed != 0)
    {
      motherShipY = -160;
      shipX = 30;
      shipY = 70;
      ceilingY = 0;
      introFrame = 8;
      introStage = 4;
      return;
    }
    switch (introStage)
    {
      case 0:
        motherShipY += 4;
        if (motherShipY >= -160)
        {
          introStage++;
        }
        break;
      case 1:
        shipX -= 3;
        shipY--;
        // Steps through frames 0 to 7 once every two frames, repeating as blinkTimer wraps at 20.
        introFrame = (blinkTimer >> 1) & 7;
        if (shipX <= 30)
        {
          introStage++;
        }
        break;
      case 2:
        ceilingY += 8;
        if (ceilingY >= 0)
        {
          introFrame = 8;
          blinkTimer = 0;
          introStage++;
        }
        break;
      case 3:
        // blinkTimer was zeroed when stage 2 ended, so this waits 19 frames before accepting 5.
        if (blinkTimer == 19)
        {
          introStage++;
        }
        break;
      case 4:
        if ((pressed & KEY_FIRE) != 0)
        {
          // Intro images are freed before the menu's background is used.
          canvas.releaseIntroImages();
          canvas.fadeTimer = 0;
          introRedraw = 0;
          openMenu(MAIN_MENU, GameText.mainMenuItems);
        }
        break;
    }
  }

  // Menus: the frame opens, left and right slide the items, 5 or the right soft key selects.

  void openMenu(int which, String[] itemsShown)
  {
    screen = MENU;
    menu = which;
    menuItems = itemsShown;
    menuIndex = 0;
    frameWidth = 0;
    titleOffset = 0;
    subtitleOffset = 0;
    subtitleText = "";
    // The map selector's title is the name of the mission of the first map on offer.
    titleText = which == MAP_SELECTOR ? GameText.missionNames[maps[0]] : itemText(0);
    // The main and continue menus draw the background first; the pause menu and the answers
    // draw only the frame.
    state = (which == PAUSE_MENU || which == YES_NO || which == MAP_SELECTOR) ? 2 : 0;
    menuRedraw = -1;
  }

  /**
   * An item written as a single space shows a current setting: index 1 shows the sound option, and
   * any other index shows the invincibility option.
   */
  String itemText(int index)
  {
    if (menuItems[index].equals(" "))
    {
      return index == 1 ? GameText.soundOptions[soundEnabled] : GameText.invincibilityOptions[immune];
    }
    return menuItems[index];
  }

  /**
   * Works in order each frame: first the frame grows 16 pixels at a time to 128, over 8 frames;
   * then a pending slide finishes; only then is a key taken, so keys pressed during either step
   * are lost.
   */
  void updateMenu()
  {
    int pressed = keys & ~lastKeys;
    if (state == 0)
    {
      state = 2;
    }
    if (menu == MAP_SELECTOR)
    {
      // arrowOffset cycles 0 to 3, changing every two frames.
      arrowOffset = (blinkTimer++ >> 1) & 3;
      if (frameWidth == 128)
      {
        state = 3;
      }
    }
    if (frameWidth < 128)
    {
      frameWidth += 16;
      return;
    }
    if (subtitleOffset != 0)
    {
      // For example, right sets subtitleOffset to 128; both texts then move 16 pixels left each
      // frame, and after 8 frames the subtitle is at 0 and becomes the title.
      int step = subtitleOffset > 0 ? -16 : 16;
      titleOffset += step;
      subtitleOffset += step;
      if (subtitleOffset == 0)
      {
        titleText = subtitleText;
        titleOffset = 0;
        subtitleText = "";
      }
      return;
    }
    if ((pressed & (KEY_LEFT | KEY_RIGHT)) != 0)
    {
      int step = (pressed & KEY_RIGHT) != 0 ? 1 : -1;
      int count = menu == MAP_SELECTOR ? maps.length : menuItems.length;
      // Wraps both ways; with five items, left from 0 gives (0 - 1 + 5) % 5 = 4.
      menuIndex = (menuIndex + step + count) % count;
      if (menu == MAP_SELECTOR)
      {
        titleText = GameText.missionNames[maps[menuIndex]];
        // The map selector changes its title at once, without a slide, and sets state 2 so the
        // frame is drawn again.
        state = 2;
      }
      else
      {
        subtitleText = itemText(menuIndex);
        subtitleOffset = step * 128;
      }
    }
    else if ((pressed & (KEY_FIRE | KEY_SELECT)) != 0)
    {
      canvas.playSound(7, 1);
      select();
    }
    else if ((pressed & KEY_MENU) != 0 && menu == PAUSE_MENU)
    {
      resumePlay();
    }
  }

  void select()
  {
    switch (menu)
    {
      case MAIN_MENU:
        switch (menuIndex)
        {
          case 0:
            // A saved record leads to the continue menu; without one the main menu starts a new
            // game.
            if (readSave() != null)
            {
              openMenu(CONTINUE_MENU, GameText.continueMenuItems);
            }
            else
            {
              newGame();
            }
            break;
          case 1:
            toggleSound();
            break;
          case 2:
            startPage(GameText.controlsText, 0, TO_MENU);
            break;
          case 3:
            startPage(GameText.creditsText, 0, TO_MENU);
            break;
          case 4:
            // destroyApp stops the loop and sound before the MIDlet reports itself ended.
            destroyApp(true);
            notifyDestroyed();
            break;
        }
        break;

      case CONTINUE_MENU:
        switch (menuIndex)
        {
          case 0:
            continueGame();
            break;
          case 1:
            newGame();
            break;
          case 2:
            openMenu(MAIN_MENU, GameText.mainMenuItems);
            break;
        }
        break;

      case MAP_SELECTOR:
        currentMap = maps[menuIndex];
        startPage(GameText.missionReports[MISSION[currentMap]], 0, TO_PLAY);
        break;

      case PAUSE_MENU:
        switch (menuIndex)
        {
          case 0:
            resumePlay();
            break;
          case 1:
            toggleSound();
            break;
          case 2:
            startPage(GameText.controlsText, 0, TO_PAUSE);
            break;
          case 3:
            // leavePlay frees the sprite sheets before startTitle loads the intro images.
            leavePlay();
            startTitle();
            break;
          case 4:
            saveGame();
            resumePlay();
            break;
          case 5:
            // The item shows the current setting, so its text is taken again after the flip.
            immune ^= 1;
            titleText = itemText(5);
            break;
          case 6:
            for (int i = 0; i < SLOT_ITEMS.length; i++)
            {
              items[SLOT_ITEMS[i]][0] = 1;
            }
            resumePlay();
            break;
          // resumePlay sets the play screen first; mapDone then replaces it with the next map, a
          // report or the ending.
          case 7:
            resumePlay();
            mapDone();
            break;
        }
        break;

      case YES_NO:
        // Choosing SI with no credits left is taken as NO.
        answer(menuIndex == 0 && credits > 0);
        break;
    }
  }

  /**
   * Both menus keep sound at index 1, so the title is refreshed from that item.
   */
  void toggleSound()
  {
    soundEnabled ^= 1;
    if (soundEnabled == 0)
    {
      canvas.stopSound();
    }
    titleText = itemText(1);
  }

  // Pages: typed in the bubble over the menu background.

  void startPage(String[] lines, int mode, int next)
  {
    // The page types over the menu background image; playRedraw is cleared so play stops drawing
    // behind it.
    screen = PAGE;
    pageNext = next;
    messageMode = mode;
    canvas.stopText();
    canvas.setBubbleImage(canvas.menuImage);
    canvas.startBubble(lines);
    state = 5;
    menuRedraw = -1;
    playRedraw = 0;
  }

  void updatePage()
  {
    if (state == 5)
    {
      // The inform page keeps the frame-only state 2 for its SI / NO frame, while other pages use
      // 1.
      state = pageNext == TO_ANSWER ? 2 : 1;
    }
    if (pageNext == TO_ANSWER)
    {
      // The inform page: SI / NO in the frame while it types and counts down; 0 or the end of
      // the count answers NO.
      if (canvas.bubbleState == 0 || ((keys & ~lastKeys) & KEY_WEAPON) != 0)
      {
        // This also ends the page when the count runs out, because bubbleState is then 0.
        answer(false);
      }
      else
      {
        // The YES_NO menu keeps sliding and answering while the text types.
        updateMenu();
      }
      return;
    }
    // Other pages end on any new key once bubbleState is 10, or by themselves once it is 0.
    if ((canvas.bubbleState == 10 && (keys & ~lastKeys) != 0) || canvas.bubbleState == 0)
    {
      // The bubble image is cleared before the next screen starts.
      canvas.setBubbleImage(null);
      switch (pageNext)
      {
        case TO_MENU:
          openMenu(MAIN_MENU, GameText.mainMenuItems);
          break;
        case TO_REPORT:
          startPage(GameText.missionReports[MISSION[currentMap]], 0, TO_PLAY);
          break;
        case TO_PLAY:
          startMap(currentMap);
          break;
        case TO_TITLE:
          leavePlay();
          startTitle();
          break;
        case TO_PAUSE:
          // The scene behind the pause menu is drawn once more.
          resumePlay();
          openPause();
          playRedraw = 1;
          break;
      }
    }
  }

  // Games: new, continued, saved.

  void newGame()
  {
    // Every item is cleared except 9, the basic gun, and play starts from map 0 after the story
    // and its mission report.
    lives = LIVES;
    credits = CREDITS;
    mapsReached = 0;
    for (int k = 0; k < items.length; k++)
    {
      items[k][0] = 0;
    }
    items[9][0] = 1;
    selectedItem = 0;
    currentMap = 0;
    startPage(GameText.storyText, 0, TO_REPORT);
  }

  void continueGame()
  {
    // This is only reached from the continue menu, which opens only when readSave found a record,
    // so save is not null here.
    byte[] save = readSave();
    lives = save[1];
    // Credits are not saved, so a continued game gets all 9 back.
    credits = CREDITS;
    mapsReached = save[0];
    for (int k = 0; k < items.length; k++)
    {
      items[k][0] = save[2 + k];
    }
    selectedItem = 0;
    currentMap = 0;
    // For example, a saved value of 3 builds maps {0, 1, 2} for the selector; 0 or 1 goes straight
    // to map 0's report.
    if (mapsReached > 1)
    {
      maps = new int[mapsReached];
      for (int i = 0; i < mapsReached; i++)
      {
        maps[i] = i;
      }
      openMenu(MAP_SELECTOR, GameText.missionNames);
      // The selector's frame stands over the menu background.
      state = 0;
    }
    else
    {
      startPage(GameText.missionReports[0], 0, TO_PLAY);
    }
  }

  /**
   * The record holds the maps reached, the lives and one byte for each item.
   */
  void saveGame()
  {
    // Twelve bytes; mapsReached is at most 9 and lives is capped at 9, so both fit in a byte.
    byte[] data = new byte[2 + items.length];
    data[0] = (byte) mapsReached;
    data[1] = (byte) lives;
    for (int k = 0; k < items.length; k++)
    {
      data[2 + k] = (byte) items[k][0];
    }
    try
    {
      // The store is created when missing; the first save adds record 1 and later saves overwrite
      // it. Failures are dropped without notice.
      RecordStore store = RecordStore.openRecordStore("Dordedex", true);
      if (store.getNumRecords() == 0)
      {
        store.addRecord(data, 0, data.length);
      }
      else
      {
        store.setRecord(1, data, 0, data.length);
      }
      store.closeRecordStore();
    }
    catch (Exception e) { }
  }

  /**
   * Returns null when the store or its record 1 is missing, which the main menu takes to mean
   * there is no game to continue.
   */
  byte[] readSave()
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore("Dordedex", false);
      byte[] data = store.getRecord(1);
      store.closeRecordStore();
      return data;
    }
    catch (Exception e)
    {
      return null;
    }
  }

  // Losing: the inform page with its count, then SI or NO.

  void lifeLost()
  {
    // While lives are left, the same map simply starts again.
    lives--;
    if (lives > 0)
    {
      startMap(currentMap);
      return;
    }
    // A copy is used, so the shared GameText.informScreen is never changed by the credits line.
    String[] lines = new String[GameText.informScreen.length];
    System.arraycopy(GameText.informScreen, 0, lines, 0, lines.length);
    lines[6] = "CREDITS: " + credits;
    startPage(lines, 4, TO_ANSWER);
    // openMenu sets up the SI / NO items but switches to the menu screen, so the screen is set
    // back to PAGE and state to 5, letting updatePage drive both.
    openMenu(YES_NO, GameText.yesNoOptions);
    screen = PAGE;
    state = 5;
  }

  void answer(boolean yes)
  {
    canvas.setBubbleImage(null);
    // Yes spends a credit and gives back all lives for the same map; no shows the failure report
    // and then the title.
    if (yes)
    {
      credits--;
      lives = LIVES;
      startMap(currentMap);
    }
    else
    {
      startPage(GameText.failureReport, 5, TO_TITLE);
    }
  }

  // Play

  void openPause()
  {
    // The longer pause menu is offered only after the cheat.
    openMenu(PAUSE_MENU, cheatMode ? GameText.fullPauseMenuItems : GameText.pauseMenuItems);
    playRedraw = 0;
  }

  void resumePlay()
  {
    screen = PLAY;
    menuRedraw = 0;
    // A play redraw of -1 and dirty panel flags make the whole play view draw again after a menu
    // or page.
    playRedraw = -1;
    redrawPanel();
  }

  void redrawPanel()
  {
    panelDirty = 1;
    counterDirty = 1;
    itemsDirty = 1;
  }

  /**
   * The sprite sheets freed here are loaded again by startMap.
   */
  void leavePlay()
  {
    canvas.stopText();
    canvas.releaseSpriteSheets();
    playRedraw = 0;
  }

  void startMap(int map)
  {
    // Sheets are loaded only when missing, that is, on the first map after the title.
    if (canvas.tilesImage == null)
    {
      canvas.loadSpriteSheets();
    }
    currentMap = map;
    if (map + 1 > mapsReached)
    {
      mapsReached = map + 1;
    }
    // A map file is a width byte and a height byte followed by width times height tile bytes. The
    // header is read first so the whole file can be read into a buffer of the right size; for
    // example, 64 by 32 tiles reads 2050 bytes.
    String name = "/Maps/Map" + map + ".bin";
    byte[] header = new byte[2];
    loadData(header, name);
    levelWidth = header[0] & 255;
    levelHeight = header[1] & 255;
    byte[] data = new byte[2 + levelWidth * levelHeight];
    loadData(data, name);
    levelData = new byte[levelWidth * levelHeight];

    // Zeroing the counts frees every sprite from the previous map.
    for (int g = 0; g < GROUPS; g++)
    {
      counts[g] = 0;
    }
    goals = 0;
    boss = null;
    barActive = 0;
    barHeight = 0;
    cameraMode = 0;
    cameraPhase = 0;
    hintShown = false;
    finishTimer = 0;
    playerState = 0;
    facing = 1;
    playerSpeedX = 0;
    playerSpeedY = 0;
    cameraOffsetX = 0;
    cameraOffsetY = 0;
    fireDelay = 0;
    counter = ENERGY;
    counterVisible = 1;
    scrollHalf = map == 0 ? 1 : 0;
    // The vehicle is always actor 0.
    spawn(ACTORS, 0, 0, 0, 2, 2, 1);

    // A marker's position comes from its index; with a width of 64, index 130 gives x 16 and y 16.
    // Markers are placed and then stored as sky.
    for (int i = 0; i < levelData.length; i++)
    {
      int t = data[2 + i] & 255;
      if (t >= 0x80)
      {
        place(t, (i % levelWidth) * 8, (i / levelWidth) * 8);
        t = 0;
      }
      levelData[i] = (byte) t;
    }
    // A map with nothing to do starts with its exit open.
    exitOpen = goals == 0;
    scrollTargetY = (playerY + 16) * 2;

    canvas.drawTiles();
    canvas.startText(GameText.missionObjectives[START_OBJECTIVE[map]]);
    canvas.fadeTimer = 1;
    state = 1;
    resumePlay();
    // Counts are copied for the first frame's drawing.
    syncCounts();
  }

  /**
   * Places what a map byte from 0x80 on stands for, its bottom on the bottom of the tile.
   */
  void place(int code, int x, int y)
  {
    int i;
    if (code == 0x80)
    {
      playerX = x;
      // The vehicle is 32 pixels tall; for a marker in tile row 10 (y 80), playerY is 56, so its
      // bottom is at 88.
      playerY = y + 8 - 32;
    }
    else if (code == 0x81)
    {
      spawn(CAPTAINS, x, y - 8, 0, 4, 3, 1);
      goals++;
    }
    else if (code < 0x90)
    {
      int k = code - 0x82;
      // The item number travels in the flags above bit 8, and updatePickups reads it back as the
      // sprite's mode.
      spawn(ANIMATIONS, x, y - 8, 128 + 2 * k, 2, 4, 1 | (k << 8));
      if (k == ITEM_BALL)
      {
        goals++;
      }
    }
    else if (code == 0x95)
    {
      i = spawn(ACTORS, x, y - 24, 16, 4, 3, 1);
      actorType[i] = SHIP;
      speedX[ACTORS][i] = 1;
      startBoss(actors[i], ENEMY_ENERGY[SHIP]);
    }
    else if (code < 0x96)
    {
      int type = code - 0x90;
      i = spawn(ACTORS, x, y - 8, 64 + 4 * type, 4, 3, 1 | (1 << 8));
      actorType[i] = type;
      actorEnergy[i] = ENEMY_ENERGY[type];
      actorTimer[i] = 0;
      speedX[ACTORS][i] = ENEMY_SPEED[type];
      if (type == WORM)
      {
        goals++;
      }
    }
    else if (code == 0x96)
    {
      spawn(LIGHTS, x, y - 8, 16, 2, 5, 1);
    }
    else if (code == 0x97)
    {
      // The guardian is 64 pixels tall, so y - 56 puts its bottom on the tile's bottom.
      i = spawn(GUARDIANS, x, y - 56, 0, 4, 3, 1);
      speedY[GUARDIANS][i] = 1;
      startBoss(guardians[i], GUARDIAN_ENERGY);
    }
  }

  /**
   * A boss counts as one goal until bossDestroyed calls goalDone.
   */
  void startBoss(Oscillator target, int energy)
  {
    boss = target;
    bossEnergy = energy;
    bossMax = energy;
    bossTimer = 0;
    goals++;
  }

  void updatePlay()
  {
    // Pause is checked first, so that frame nothing else moves.
    int pressed = keys & ~lastKeys;
    if ((pressed & KEY_MENU) != 0)
    {
      openPause();
      return;
    }
    if (pressed != 0)
    {
      // Only a press of * alone counts; four in a row give cheat mode and restart the count.
      cheatProgress = pressed == KEY_STAR ? cheatProgress + 1 : 0;
      if (cheatProgress == CHEAT_PRESSES)
      {
        cheatProgress = 0;
        cheatMode = true;
        canvas.startText(GameText.cheatModeText);
      }
    }

    if (playerState == 90)
    {
      // During the shake the view jumps 4 pixels sideways every 2 frames and 3 pixels up or down
      // every 4 frames; after 40 frames lifeLost runs and the rest of the frame is skipped.
      cameraOffsetX = (deathTimer & 2) != 0 ? 4 : -4;
      cameraOffsetY = (deathTimer & 4) != 0 ? 3 : -3;
      if (--deathTimer == 0)
      {
        lifeLost();
        return;
      }
    }
    else
    {
      updatePlayer(pressed);
    }

    updateActors();
    updateGuardians();
    updateProjectiles();
    updatePickups(pressed);

    // advance returning true ends a sprite. The queue is walked backwards because remove shifts
    // later entries down.
    for (int g = 0; g < GROUPS; g++)
    {
      for (int n = counts[g] - 1; n >= 0; n--)
      {
        if (pools[g][queues[g][n]].advance())
        {
          remove(g, queues[g][n]);
        }
      }
    }

    updateBoss();

    if (finishTimer > 0 && --finishTimer == 0)
    {
      mapDone();
      return;
    }
    // In the descent, the map ends once playerY + 40 reaches the map's height in pixels; for 100
    // rows, that is playerY 760.
    if (exitOpen && playerState != 90 && (scrollHalf == 1 ? playerY + 40 >= levelHeight * 8 : touchesExit()))
    {
      mapDone();
      return;
    }
    // Early returns skip this copy, but they lead to a menu, a page or startMap, which copies the
    // counts itself.
    syncCounts();
  }

  void updatePlayer(int pressed)
  {
    // Left and right together give 0.
    int dir = ((keys & KEY_RIGHT) != 0 ? 1 : 0) - ((keys & KEY_LEFT) != 0 ? 1 : 0);
    if (dir != 0)
    {
      facing = dir;
    }

    if (scrollHalf == 1)
    {
      // The descent: the vehicle comes down at a steady rate and only steers.
      playerX = Math.max(0, Math.min(levelWidth * 8 - 32, playerX + dir * 2));
      playerY += 2;
      scrollTargetY = (playerY + 16) * 2;
    }
    else
    {
      // The vehicle is on the ground when its box, moved 1 pixel down, hits a solid tile.
      boolean grounded = boxSolid(playerX, playerY + 1, 32, 32);
      // While clinging, the vehicle moves along the ceiling; a drop key lets go, with 7 or 9 also
      // pushing it 2 pixels a frame sideways.
      if (playerState == 1)
      {
        playerSpeedX = dir * 2;
        if ((pressed & KEYS_DROP) != 0)
        {
          playerState = 0;
          playerSpeedX = (pressed & KEY_DROP_LEFT) != 0 ? -2 : ((pressed & KEY_DROP_RIGHT) != 0 ? 2 : 0);
        }
      }
      else if (grounded)
      {
        playerSpeedX = dir * 2;
        if ((pressed & KEYS_JUMP) != 0)
        {
          // Gravity adds 1 before each move, so a jump rises 8 + 7 + ... + 1 = 36 pixels before
          // falling.
          playerSpeedY = -9;
          playerSpeedX = (pressed & KEY_JUMP_LEFT) != 0 ? -2 : ((pressed & KEY_JUMP_RIGHT) != 0 ? 2 : 0);
          canvas.playSound(2, 1);
        }
      }
      else if (dir != 0)
      {
        playerSpeedX = dir * 2;
      }

      // Moves one pixel at a time and stops at the first solid pixel, so a speed of 2 never passes
      // through a wall.
      for (int n = Math.abs(playerSpeedX); n > 0 && !boxSolid(playerX + signOf(playerSpeedX), playerY, 32, 32); n--)
      {
        playerX += signOf(playerSpeedX);
      }
      if (playerState == 1)
      {
        // The vehicle lets go once no ceiling is left just above it, for example past the
        // ceiling's edge.
        if (!boxSolid(playerX, playerY - 1, 32, 32))
        {
          playerState = 0;
        }
      }
      else
      {
        // Falling speed is capped at 6 pixels per frame.
        if (playerSpeedY < 6)
        {
          playerSpeedY++;
        }
        int step = signOf(playerSpeedY);
        for (int n = Math.abs(playerSpeedY); n > 0; n--)
        {
          if (boxSolid(playerX, playerY + step, 32, 32))
          {
            if (step < 0)
            {
              // Jumped into a ceiling: the vehicle clings to it.
              playerState = 1;
            }
            playerSpeedY = 0;
            break;
          }
          playerY += step;
        }
      }
    }

    // With 5 held, the vehicle fires every 5 frames: fire sets 5, and the count reaches 0 again
    // five updates later.
    if (fireDelay > 0)
    {
      fireDelay--;
    }
    if ((keys & KEY_FIRE) != 0 && fireDelay == 0)
    {
      fire();
    }
    if ((pressed & (KEY_WEAPON | KEY_SELECT)) != 0)
    {
      // Moves to the next held slot, wrapping round. For example, from slot 0 with only item 4
      // held, slots 1 and 2 are skipped and slot 3 is taken; with no other item held, nothing
      // changes.
      for (int i = 1; i < SLOT_ITEMS.length; i++)
      {
        int slot = (selectedItem + i) % SLOT_ITEMS.length;
        if (items[SLOT_ITEMS[slot]][0] != 0)
        {
          selectedItem = slot;
          // The whole panel is drawn again, so the old marker goes.
          redrawPanel();
          break;
        }
      }
    }

    Oscillator vehicle = actors[0];
    vehicle.originX = playerX;
    vehicle.originY = playerY;
    // Frame 0 faces right, 2 faces left and 4 clings; the sprite is set up again only when the
    // frame changes, so its animation is not restarted every frame.
    int frame = playerState == 1 ? 4 : (facing > 0 ? 0 : 2);
    if (vehicle.firstFrame != frame)
    {
      vehicle.reconfigure(frame, 2, 2, 1);
    }
  }

  static int signOf(int value)
  {
    return value > 0 ? 1 : (value < 0 ? -1 : 0);
  }

  /**
   * The selected weapon fires from the vehicle's front; MULTIGUN adds two slanted shots.
   */
  void fire()
  {
    int weapon = SLOT_ITEMS[selectedItem];
    // Missiles are 16 wide, so they start just past the front edge on either side.
    int x = facing > 0 ? playerX + 32 : playerX - 16;
    // MULTIGUN makes three missiles with vertical speeds -2, 0 and 2; other weapons make one with
    // 0.
    for (int dy = weapon == ITEM_MULTIGUN ? -2 : 0; dy <= (weapon == ITEM_MULTIGUN ? 2 : 0); dy += 2)
    {
      int i = spawn(PLAYER_MISSILES, x, playerY + 8, 20 + weapon, 1, 0, 1);
      if (i >= 0)
      {
        speedX[PLAYER_MISSILES][i] = facing * 6;
        speedY[PLAYER_MISSILES][i] = dy;
      }
    }
    fireDelay = 5;
    canvas.playSound(1, 1);
  }

  void updateActors()
  {
    // The loop stops above queue place 0, which is always the vehicle, since it is spawned first
    // and never removed.
    for (int n = counts[ACTORS] - 1; n > 0; n--)
    {
      int i = actorQueue[n];
      Oscillator a = actors[i];
      int type = actorType[i];
      int size = type == SHIP ? 32 : 16;
      // dx and dy run from the enemy's centre to the vehicle's centre; the vehicle is 32 pixels,
      // the ship 32 and other enemies 16.
      int dx = playerX + 16 - (a.originX + size / 2);
      int dy = playerY + 16 - (a.originY + size / 2);
      int vx = speedX[ACTORS][i];
      int timer = ++actorTimer[i];

      if (vx != 0)
      {
        // Walkers and worms turn at walls and ledges, flyers at walls.
        int ahead = vx > 0 ? a.originX + size : a.originX - 1;
        // A wall at mid height ahead turns any mover; walkers and worms also turn when there is no
        // floor just ahead at foot level.
        if (solid(ahead, a.originY + size / 2)
            || ((type == WALKER || type == WORM) && !solid(ahead, a.originY + size)))
        {
          speedX[ACTORS][i] = -vx;
        }
        else
        {
          a.originX += vx;
        }
      }
      switch (type)
      {
        case WALKER:
          // Every 40 frames, a walker within 120 pixels across and 40 up or down shoots 3 pixels a
          // frame toward the vehicle.
          if (timer % 40 == 0 && Math.abs(dx) < 120 && Math.abs(dy) < 40)
          {
            shoot(ENEMY_SHOTS, a.originX, a.originY, 32, signOf(dx) * 3, 0);
          }
          break;
        case BOMBER:
          // The bomber drops only when the vehicle is below it and within 16 pixels across.
          if (timer % 20 == 0 && Math.abs(dx) < 16 && dy > 0)
          {
            shoot(ENEMY_BOMBS, a.originX, a.originY + 8, 34, 0, 1);
          }
          break;
        case TURRET:
          if (timer % 50 == 0 && Math.abs(dx) < 150 && Math.abs(dy) < 48)
          {
            shoot(ENEMY_ROCKETS, a.originX, a.originY, 36, signOf(dx) * 4, 0);
          }
          break;
        case LAUNCHER:
          // Falling missiles drop 4 pixels a frame when the vehicle is within 24 pixels across and
          // below.
          if (timer % 30 == 0 && Math.abs(dx) < 24 && dy > 0)
          {
            shoot(TOP_MISSILES, a.originX, a.originY + 8, 18, 0, 4);
          }
          break;
        case SHIP:
          // It flees upwards once the vehicle comes near, bombing it on its way.
          if (Math.abs(dy) < 160)
          {
            cameraMode = 1;
            cameraPhase = 2;
            if (timer % 3 == 0)
            {
              a.originY--;
            }
            if (timer % 30 == 0)
            {
              shoot(ENEMY_BOMBS, a.originX + 8, a.originY + 24, 34, 0, 1);
            }
          }
          // Once the ship's top goes above the map, the vehicle is destroyed.
          if (a.originY < 0 && playerState != 90)
          {
            destroyVehicle();
          }
          break;
      }
      // Touching an enemy costs 1 energy each frame it lasts.
      if (playerState != 90 && overlaps(a, size, playerX, playerY, 32, 32))
      {
        hurt(1);
      }
    }
  }

  void updateGuardians()
  {
    for (int n = counts[GUARDIANS] - 1; n >= 0; n--)
    {
      int i = guardianQueue[n];
      Oscillator a = guardians[i];
      // The guardian is 64 pixels wide, so its centre is at originX + 32.
      int dx = playerX + 16 - (a.originX + 32);
      if (Math.abs(dx) < 200)
      {
        // Awake: it hovers, shoots at the vehicle and shows its bar.
        cameraMode = 1;
        cameraPhase = 2;
        barActive = 1;
        // It moves 1 pixel every 2 frames and turns every 64 frames, so it covers 32 pixels each
        // way.
        if (++bossTimer % 2 == 0)
        {
          a.originY += speedY[GUARDIANS][i];
          if (bossTimer % 64 == 0)
          {
            speedY[GUARDIANS][i] = -speedY[GUARDIANS][i];
          }
        }
        if (bossTimer % 25 == 0)
        {
          // The shot's vertical speed is only the sign of the height difference, -1, 0 or 1.
          shoot(ENEMY_SHOTS, a.originX + 24, a.originY + 24, 32, signOf(dx) * 3, signOf(playerY - a.originY - 16));
        }
      }
      if (playerState != 90 && overlaps(a, 64, playerX, playerY, 32, 32))
      {
        hurt(1);
      }
    }
  }

  void updateBoss()
  {
    if (boss != null)
    {
      cameraTargetY = boss.originY;
      if (barActive != 0 && barHeight < 8)
      {
        barHeight++;
      }
      // The bar scales to 110 pixels; for example, 20 of 30 energy gives 2200 / 30 = 73.
      barWidth = bossEnergy * 110 / bossMax;
    }
  }

  void shoot(int g, int x, int y, int frame, int vx, int vy)
  {
    // Speeds are set only when the pool had a free slot.
    int i = spawn(g, x, y, frame, 2, 2, 1);
    if (i >= 0)
    {
      speedX[g][i] = vx;
      speedY[g][i] = vy;
    }
  }

  void updateProjectiles()
  {
    // Covers top missiles, player missiles, shots, bombs, rockets and particles; captains sit
    // inside that range and are skipped.
    for (int g = TOP_MISSILES; g <= PARTICLES; g++)
    {
      if (g == CAPTAINS)
      {
        continue;
      }
      for (int n = counts[g] - 1; n >= 0; n--)
      {
        int i = queues[g][n];
        Oscillator o = pools[g][i];
        o.originX += speedX[g][i];
        o.originY += speedY[g][i];
        // Bombs gain 1 pixel a frame of falling speed, up to 5.
        if (g == ENEMY_BOMBS && speedY[g][i] < 5)
        {
          speedY[g][i]++;
        }
        if (g == PARTICLES)
        {
          // Particles only move; they leave through the advance loop in updatePlay.
          continue;
        }
        // Every shot goes at a wall or the map's edge; the vehicle's also at the view's edge.
        if (solid(o.originX + 8, o.originY + 8) || o.originY > levelHeight * 8
            || (g == PLAYER_MISSILES && (o.originX + 16 < canvas.scrollX || o.originX > canvas.scrollX + canvas.viewWidth)))
        {
          remove(g, i);
        }
        else if (g == PLAYER_MISSILES)
        {
          if (hitEnemy(o))
          {
            remove(g, i);
          }
        }
        else if (playerState != 90 && overlaps(o, 16, playerX, playerY, 32, 32))
        {
          remove(g, i);
          hurt(DAMAGE[g]);
        }
      }
    }
  }

  boolean hitEnemy(Oscillator missile)
  {
    // Items 0 and 1 each add one, so damage is 1 to 3.
    int damage = 1 + items[0][0] + items[1][0];
    // Queue place 0 is skipped so missiles never hit the vehicle.
    for (int n = counts[ACTORS] - 1; n > 0; n--)
    {
      int i = actorQueue[n];
      Oscillator a = actors[i];
      boolean ship = actorType[i] == SHIP;
      if (overlaps(missile, 16, a.originX, a.originY, ship ? 32 : 16, ship ? 32 : 16))
      {
        // The ship loses energy from bossEnergy, other enemies from their own actorEnergy.
        if ((ship ? (bossEnergy -= damage) : (actorEnergy[i] -= damage)) <= 0)
        {
          explode(a.originX, a.originY, ship);
          remove(ACTORS, i);
          if (ship)
          {
            bossDestroyed();
          }
          else if (actorType[i] == WORM)
          {
            goalDone();
          }
        }
        // A missile is spent on the first target it touches.
        return true;
      }
    }
    for (int n = counts[GUARDIANS] - 1; n >= 0; n--)
    {
      int i = guardianQueue[n];
      Oscillator a = guardians[i];
      if (overlaps(missile, 16, a.originX, a.originY, 64, 64))
      {
        if ((bossEnergy -= damage) <= 0)
        {
          // The 32-pixel explosion is moved 16 pixels in, to the middle of the 64-pixel guardian.
          explode(a.originX + 16, a.originY + 16, true);
          remove(GUARDIANS, i);
          bossDestroyed();
        }
        return true;
      }
    }
    return false;
  }

  void bossDestroyed()
  {
    bossEnergy = 0;
    boss = null;
    barActive = 0;
    barHeight = 0;
    cameraMode = 0;
    cameraPhase = 0;
    // The panel is drawn again over the bar's last line.
    redrawPanel();
    goalDone();
    // On the last map, 50 frames (3 seconds) pass before mapDone shows the ending.
    if (currentMap == LAST_MAP)
    {
      finishTimer = 50;
    }
  }

  void goalDone()
  {
    if (--goals == 0)
    {
      exitOpen = true;
      if (DONE_OBJECTIVE[currentMap] >= 0)
      {
        canvas.startText(GameText.missionObjectives[DONE_OBJECTIVE[currentMap]]);
      }
    }
  }

  /**
   * A big explosion on the 32-pixel sheet or a small one on the 16-pixel sheet, with four
   * particles and a flash.
   */
  void explode(int x, int y, boolean big)
  {
    // The small explosion passes 1 in the flags above bit 8.
    spawn(EXPLOSIONS, x, y, big ? 8 : 48, 8, 1, big ? 0 : (1 << 8));
    // The four particles fly out at -2 or 2 pixels sideways and -3 or -1 upward, one for each
    // combination.
    for (int p = 0; p < 4; p++)
    {
      int i = spawn(PARTICLES, x, y, 40, 4, 3, 0);
      if (i >= 0)
      {
        speedX[PARTICLES][i] = (p & 1) != 0 ? 2 : -2;
        speedY[PARTICLES][i] = p < 2 ? -3 : -1;
      }
    }
    spawn(FLASHES, x, y, 56, 4, 1, 0);
    canvas.playSound(5, 1);
  }

  void updatePickups(int pressed)
  {
    for (int n = counts[ANIMATIONS] - 1; n >= 0; n--)
    {
      int i = animationQueue[n];
      Oscillator o = animations[i];
      if (playerState != 90 && overlaps(o, 16, playerX, playerY, 32, 32))
      {
        // The item number comes from the mode set by place.
        int k = o.mode;
        remove(ANIMATIONS, i);
        items[k][0] = 1;
        // Extra lives stop at 9, which also keeps the saved byte small.
        if (k == ITEM_EXTRA_LIFE && lives < 9)
        {
          lives++;
        }
        if (k == ITEM_ENERGY)
        {
          counter = ENERGY;
        }
        counterDirty = 1;
        itemsDirty = 1;
        // Item k's message is objective 12 + k.
        canvas.startText(GameText.missionObjectives[12 + k]);
        canvas.playSound(3, 1);
        if (k == ITEM_BALL)
        {
          goalDone();
        }
      }
    }
    for (int n = counts[CAPTAINS] - 1; n >= 0; n--)
    {
      int i = captainQueue[n];
      Oscillator o = captains[i];
      int dx = Math.abs(playerX + 16 - (o.originX + 8));
      int dy = Math.abs(playerY + 24 - (o.originY + 8));
      // A hostage with firstFrame 0 is still waiting; once it is beamed its frame changes, so it
      // cannot be taken twice.
      if (o.firstFrame == 0 && dx < 48 && dy < 32 && playerState != 90)
      {
        // The hint shows once per map, the first time the vehicle comes within 48 by 32 pixels.
        if (!hintShown)
        {
          hintShown = true;
          canvas.startText(GameText.missionObjectives[3]);
        }
        // A drop key takes the hostage only within 24 pixels across.
        if ((pressed & KEYS_DROP) != 0 && dx < 24)
        {
          // A beam takes the hostage away; both end together.
          o.reconfigure(4, 4, 1, 0);
          spawn(BEAMS, o.originX, o.originY, 8, 8, 1, 0);
          canvas.playSound(4, 1);
          goalDone();
        }
      }
    }
  }

  void hurt(int amount)
  {
    // Immunity and an already destroyed vehicle both ignore damage.
    if (immune != 0 || playerState == 90)
    {
      return;
    }
    counter -= amount;
    counterDirty = 1;
    if (counter <= 0)
    {
      // Energy at 0 or below destroys the vehicle.
      destroyVehicle();
    }
  }

  void destroyVehicle()
  {
    counter = 0;
    counterDirty = 1;
    // 40 frames of shaking follow at 60 ms each, about 2.4 seconds, before lifeLost.
    playerState = 90;
    deathTimer = 40;
    actors[0].mode = 2;
    explode(playerX, playerY, true);
    canvas.startText(GameText.missionObjectives[2]);
    canvas.playSound(6, 1);
  }

  void mapDone()
  {
    // The last map leaves play for the ending, which frame ends once the canvas is done.
    if (currentMap == LAST_MAP)
    {
      leavePlay();
      screen = ENDING;
      menuRedraw = 0;
      messageMode = 0;
      canvas.initIntroBuffer();
      endingRedraw = -1;
      return;
    }
    int next = currentMap + 1;
    // A new mission is shown its report first; a map in the same mission starts at once. For
    // example, map 3 to 4 passes from mission 1 to 2, while 4 to 5 stays in mission 2.
    if (MISSION[next] != MISSION[currentMap])
    {
      currentMap = next;
      startPage(GameText.missionReports[MISSION[next]], 0, TO_PLAY);
    }
    else
    {
      startMap(next);
    }
  }

  boolean touchesExit()
  {
    // Tests 16 points, 8 pixels apart, from the vehicle's top left corner.
    for (int y = playerY; y < playerY + 32; y += 8)
    {
      for (int x = playerX; x < playerX + 32; x += 8)
      {
        if (tileAt(x, y) == TILE_EXIT)
        {
          return true;
        }
      }
    }
    return false;
  }

  int tileAt(int x, int y)
  {
    // The map's sides act as walls, above the map is sky, and below it is solid.
    if (x < 0 || x >= levelWidth * 8)
    {
      return 1;
    }
    if (y < 0 || y >= levelHeight * 8)
    {
      return y < 0 ? 0 : 1;
    }
    // x >> 3 and y >> 3 turn pixels into tiles.
    return levelData[(y >> 3) * levelWidth + (x >> 3)] & 255;
  }

  /**
   * Every tile but the sky and the exit is solid; the descent's map is only a backdrop, bounded
   * by the map's sides.
   */
  boolean solid(int x, int y)
  {
    int t = tileAt(x, y);
    return t != 0 && t != TILE_EXIT && (scrollHalf == 0 || x < 0 || x >= levelWidth * 8);
  }

  /**
   * Samples every 8 pixels and always the last pixel of each row and column, so no 8-pixel tile is
   * missed; a width of 32 tests x, x+8, x+16, x+24 and x+31.
   */
  boolean boxSolid(int x, int y, int w, int h)
  {
    for (int py = y; ; py += 8)
    {
      py = Math.min(py, y + h - 1);
      for (int px = x; ; px += 8)
      {
        px = Math.min(px, x + w - 1);
        if (solid(px, py))
        {
          return true;
        }
        if (px == x + w - 1)
        {
          break;
        }
      }
      if (py == y + h - 1)
      {
        return false;
      }
    }
  }

  static boolean overlaps(Oscillator o, int size, int x, int y, int w, int h)
  {
    // Strict tests, so boxes that only touch at an edge do not overlap.
    return o.originX < x + w && o.originX + size > x && o.originY < y + h && o.originY + size > y;
  }

  // Sprite pools: a slot is live while its index stands in the group's queue.

  int spawn(int g, int x, int y, int frame, int length, int period, int flags)
  {
    // Takes the lowest slot whose index is not in the queue; the new index goes at the queue's
    // end, so groups are walked in spawn order.
    for (int i = 0; i < POOL; i++)
    {
      boolean live = false;
      for (int n = 0; n < counts[g]; n++)
      {
        live |= queues[g][n] == i;
      }
      if (!live)
      {
        pools[g][i].setup(x, y, frame, length, period, flags);
        speedX[g][i] = 0;
        speedY[g][i] = 0;
        queues[g][counts[g]++] = i;
        return i;
      }
    }
    return -1;
  }

  void remove(int g, int index)
  {
    // Later entries shift down, so order is kept; an index not in the queue is ignored, so
    // removing twice does no harm.
    for (int n = 0; n < counts[g]; n++)
    {
      if (queues[g][n] == index)
      {
        System.arraycopy(queues[g], n + 1, queues[g], n, counts[g] - n - 1);
        counts[g]--;
        return;
      }
    }
  }

  /**
   * Run after each play frame and after startMap, so the canvas sees counts matching the queues.
   */
  void syncCounts()
  {
    guardianCount = counts[GUARDIANS];
    actorCount = counts[ACTORS];
    beamCount = counts[BEAMS];
    lightCount = counts[LIGHTS];
    topMissileCount = counts[TOP_MISSILES];
    captainCount = counts[CAPTAINS];
    playerMissileCount = counts[PLAYER_MISSILES];
    enemyShotCount = counts[ENEMY_SHOTS];
    enemyBombCount = counts[ENEMY_BOMBS];
    enemyRocketCount = counts[ENEMY_ROCKETS];
    particleCount = counts[PARTICLES];
    animationCount = counts[ANIMATIONS];
    explosionCount = counts[EXPLOSIONS];
    flashCount = counts[FLASHES];
  }
}
