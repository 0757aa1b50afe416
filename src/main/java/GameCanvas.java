/*
 * Runs a small game on a 128x160 screen. A thread repaints every 80 ms, and paint dispatches on a
 * numeric state: splash, menus, loading steps, gameplay, talk dialogs and scripted cutscenes. Each
 * state draws into one offscreen image, which paint then copies to the screen. Key events set bit
 * masks, and updateInput turns them into per-frame presses. Each stage's tile layers, sprite
 * records, spawn boxes and scripts come from indexed resource files and live in shared static
 * fields, next to a fixed pool of 60 entities. setState resets the frame timer and runs each
 * state's setup, and the map is drawn through a wrapping back buffer that only redraws tiles
 * scrolling into view.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas
  implements Runnable
{
  /**
   * Height of the small bold system font; the credits and help screens size their text windows in
   * multiples of it, and footers reserve one such row at the bottom.
   */
  static final int fontHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight();

  /**
   * Vertical offset for the dialog panel frame in drawTargetPanel; for example a 12 px font gives
   * 20, so the frame is drawn at -38 relative to the panel origin.
   */
  static final int bottomPad = 32 - fontHeight;
  /**
   * Two tile kit images: index 0 draws tile layer 0 and index 1 draws layer 1, chosen per stage
   * group in loadTileKit.
   */
  static Image[] tileImages;
  /**
   * Tiles per row of each kit image, set in loadTileKit as the image width divided by the 8 px
   * tile size, so drawTiles can turn a tile number into a source position.
   */
  static byte[] tileSizes = new byte[2];

  /**
   * Three mapCols x mapRows layers in row-major order: layers 0 and 1 are drawn by drawTiles, and
   * layer 2 holds cell types that getTileAt and readCellRow read and registerActor writes.
   */
  public static byte[][] tileLayers;

  static int mapCols;

  static int mapRows;

  public static int stage;

  /**
   * Raw sprite records of the current stage: a 2-byte count, then per sprite a 2-byte length
   * followed by that many bytes. Byte 4 of a record holds spawn flags, bytes 10 to 17 the spawn
   * box, and removeActor writes entity state back into the record.
   */
  static byte[] levelData;

  /**
   * Filled only for stage 7, as a byte-for-byte copy of levelData taken right after loading.
   */
  static byte[] levelDataCopy;

  /**
   * Start offset in levelData of each sprite record, indexed by sprite number; filled by
   * loadSpawnBoxes.
   */
  static int[] levelOffsets;

  static boolean needsRedraw = true;

  static boolean soundOn;

  /**
   * Selected entry of whichever menu is on screen; menuIndexSaved and menuIndexReturn keep the
   * main menu and pause menu positions so setState can restore them.
   */
  static int menuIndex;

  static int menuIndexSaved;

  static int menuIndexReturn;

  public static int progress;

  public static int maxStage;

  /**
   * Position reached in the dirMasks key sequence on the main menu; any other key press sets it
   * back to 0.
   */
  public static int dirIndex;

  /**
   * Masks that keyToMask returns for the 1, 9, 7 and 3 number keys, in the order they must be
   * pressed.
   */
  public static final int[] dirMasks = { 32, 8192, 2048, 128 };

  /**
   * Tile cache of 144x152 px that drawMap treats as wrapping on both axes. The 128x142 view covers
   * at most 17 columns and 19 rows of 8 px tiles (136 and 152 px), so every visible tile has its
   * own place in the buffer.
   */
  public static Image backBuffer;

  public static int bufWidth;

  public static int bufHeight;

  public static Graphics backGraphics;

  static Entity flashSprite;

  static Entity hudSpriteB;

  static byte[] sortIndex;

  /**
   * Current screen of the state machine run by paint; setState updates prevState, stateTimer and
   * the per-state setup along with it.
   */
  static int state;

  static int prevState;

  /**
   * Frames spent in the current state; setState zeroes it and the end of paint adds one only when
   * the state did not change during that frame.
   */
  static int stateTimer;

  /**
   * Has two uses: the credits screen adds to it per page, and hideNotify stores stateTimer in it
   * so the pause menu can restore the interrupted state.
   */
  static int savedTimer;

  public static Graphics screenGraphics;

  public static boolean inCutscene;

  /**
   * Character chosen on the selection screen; state 10 copies it back into Entity.character on
   * every loading frame, and drawTargetPanel uses it to pick portraits.
   */
  static byte savedStage;

  /**
   * Text index of the yes/no question in state 29; that state also uses it to decide what "yes"
   * does.
   */
  static int dialogId;

  /**
   * While true, state 11 runs the death fade; enterLevel and the end of the fade clear it.
   */
  static boolean fadeOut;

  public static Image splashImage;

  /**
   * Full 128x160 frame that states draw into through screenGraphics; paint copies it to the real
   * screen at the end of each frame.
   */
  static Image offscreen = Image.createImage(128, 160);

  static Graphics mainGraphics;

  /**
   * Resource names of the seven SpriteBank slots; loadActor uses the slot number as the index.
   */
  static final String[] actorNames = { "/spy", "/hair", "/combo", "/weapon", "/mummy", "/ninja", "/spider" };

  /**
   * Slots 0 to 2 are loaded at boot by loadItemImages and only released between stages; slots 3 to
   * 6 are loaded per stage group and disposed by unloadLevel.
   */
  static SpriteBank[] actors = new SpriteBank[7];

  /**
   * Animation sets read from "/a"; thirteen shared indices stay allocated for the session, while
   * the others are loaded per stage group and set to null again by unloadLevel.
   */
  static Animation[] levelSets;

  /**
   * All strings from "/s", referenced by number throughout menus, dialogs and footers.
   */
  public static String[] texts;

  public static Image miscImage;

  public static Image itemImage;

  public static Image interfaceImage;

  public static Image shadowImage;

  public static Image treeImage;

  public static Image coverImage;

  public static Image sandImage;

  public static Image snowImage;

  public static Image ringImage;

  public static Image helpImage;

  public static Image backActorImage;

  public static Image spaceImage;

  public static Image doorImage;

  public static Image shelfImage;

  /**
   * The run loop ends when this turns false, which the exit dialog does, and then destroys the
   * application.
   */
  static boolean running = true;

  public static long frameStartTime;

  /**
   * Set when a stage finishes loading so the first gameplay frame starts the stage group's music.
   */
  static boolean pendingSound = false;

  /**
   * Key bit masks: keysHeld follows press and release events, keysPrevHeld is its value at the
   * start of the frame, keysPressed has the keys that went down this frame, and keysDownMask and
   * keysUpMask hold the last key pressed and released since the previous frame.
   */
  public static int keysHeld;

  public static int keysPrevHeld;

  public static int keysPressed;

  public static int keysDownMask;

  public static int keysUpMask;

  /**
   * lastKeys and keyHoldFrames remember the last press and the frames since it, for the repeat
   * check in updateInput.
   */
  private static int lastKeys;

  private static int keyHoldFrames;

  /**
   * Offset table of the most recently opened indexed resource: indexCount 4-byte end offsets.
   * levelSize reads it, so it must run before closeStream clears it.
   */
  static byte[] indexData;

  static int indexCount;

  static Image splashImageAlt;

  /**
   * Per main-menu entry, how far the two arrows move inward (outward when negative) around the
   * entry's label.
   */
  static final byte[] menuOffsets = { 0, 0, -2, 0, 10, 10, 0 };

  /**
   * hudSprite draws the HUD, portraits, dialog frame and character select; itemSprite the held
   * item icon; flashSprite the effect in state 31.
   */
  static Entity hudSprite;

  static Entity itemSprite;

  static boolean redrawHud = false;

  /**
   * When set, the next drawHud starts animation 34 plus the character number on hudSprite and
   * clears the flag.
   */
  public static boolean hudIconFlag = false;

  /**
   * Step counter of the dialog panel's open and close phases, driven in drawTargetPanel by the
   * speaker's rangeBottom.
   */
  public static int hudAnim;

  /**
   * Paging state of drawWrappedText: textPos is where the current page starts and textEnd where
   * the next one starts, or -1 once the text has been drawn to its end.
   */
  public static int textPos;

  public static int textEnd;

  /**
   * Nonzero values make drawWrappedText resume at textPos and record textEnd; the bits in 0x11
   * also limit a page to two lines and skip the first two characters, while 256 pages only at '$'.
   */
  static int textFlags;

  /**
   * Set by setState and by key presses in the talk dialog so drawTargetPanel redraws scene and
   * text once rather than every frame.
   */
  static boolean dirty;

  public static Image loadingImage1;

  public static Image loadingImage2;

  /**
   * Small plain font used for all wrapped text; lineHeight is the step between lines.
   */
  static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  static int lineHeight = font.getHeight();

  /**
   * drawWrappedText stores stateTimer here the first time it runs while textWaiting is positive
   * and startTimer is 0; state 19 zeroes it on each key press.
   */
  public static int startTimer;

  public static int textWaiting;

  /**
   * Set once the help screen has drawn its text to the end, which switches its footer labels.
   */
  public static boolean clipTextEnd = false;

  /**
   * Top-left corner of the 128x142 view in map pixels.
   */
  public static int cameraX = -1;

  public static int cameraY = -1;

  public static int respawnCameraX;

  public static int respawnCameraY;

  /**
   * Entity the camera aims at; when null the camera aims at 0,0 and canSpawn lets only sprites
   * flagged 0x4 spawn.
   */
  static Entity target;

  /**
   * Largest camera position that keeps the view inside the map, set by enterLevel.
   */
  static int mapMaxX;

  static int mapMaxY;

  /**
   * camFollow makes the camera scroll right by itself, cameraLocked freezes updateCamera, and
   * cameraFixed centres the target horizontally; enterLevel clears all three.
   */
  static boolean camFollow;

  static boolean cameraLocked;

  static boolean cameraFixed;

  /**
   * Auto-scroll step in px per frame; cameraSpeedCurrent copies it when a level starts.
   */
  public static int cameraSpeed;

  public static int cameraSpeedCurrent;

  /**
   * Largest distance the camera may move on each axis per frame in updateCamera.
   */
  static int cameraMargin;

  /**
   * Four shorts per level sprite (minX, minY, maxX, maxY), read by canSpawn.
   */
  static short[] spawnBoxes;

  /**
   * Fixed pool of 60 entities; the first entityCount are active, and removeActor keeps that range
   * without gaps.
   */
  static Entity[] entities;

  /**
   * Number of sprite records in levelData.
   */
  static int spriteCount;

  /**
   * Maps a sprite number to its pool slot, or -1: numbers 0 to 179 are level sprites and 180 to
   * 199 entities created by spawnActor(type, false).
   */
  static short[] entityIndex;

  public static short entityCount;

  /**
   * Set by removeActor when it moves another entity into the removed one's slot, so updateEntities
   * visits that slot again.
   */
  public static boolean entityRemoved;

  /**
   * Reused buffer returned by readCellRow; with 10 entries, callers can ask for lengths up to 9.
   */
  public static byte[] cellRow = new byte[10];

  /**
   * One-byte record holding maxStage in the "TS" record store.
   */
  public static byte[] recordBuf = new byte[1];

  /**
   * Sound players: slots 0 to 2 hold the effects, slot 3 the current music.
   */
  static Player[] players = null;

  /**
   * musicId is the music slot loaded into players[3] (-1 when none) and sfxId the last effect
   * started (-1 at first).
   */
  static int musicId = -1;

  static int sfxId = -1;

  /**
   * State, previous state and timer saved by hideNotify; pause entry 0 restores them while
   * savedState is nonzero.
   */
  static int savedState;

  static int savedPrevState;

  /**
   * Entity whose script runs in state 20; runScript uses its script number dialogIndex - 1.
   */
  public static Entity interactTarget;

  private static short scriptCount;

  /**
   * Scripts from slot 8 of "/c"; runScript changes their bytes while it runs them.
   */
  private static byte[][] scripts;

  private static byte[] scriptCur;

  private static int scriptPos;

  /**
   * Destination, per-frame step and frames left of the current script camera command.
   */
  static int camDestX;

  static int camDestY;

  static int camDx;

  static int camDy;

  static int camSteps;

  /**
   * Inclusive tile rectangle currently drawn into backBuffer, so drawMap can draw only tiles that
   * scroll into view.
   */
  private static int visMinX;

  private static int visMinY;

  private static int visMaxX;

  private static int visMaxY;

  /**
   * Makes the next drawMap redraw the whole visible tile range, for example after a level loads or
   * a script ends.
   */
  static boolean tileDirty = true;

  /**
   * Allocates the entity pool, the 200-entry index table and the back buffer once; stages reuse
   * them, and resetEntities clears them between stages.
   */
  public GameCanvas()
  {
    super.setFullScreenMode(true);

    entityIndex = new short[200];
    entities = new Entity[60];
    sortIndex = new byte[60];

    for (int index = 0; index < 60; ++index) {
      entities[index] = new Entity();
    }

    hudSprite = new Entity();
    itemSprite = new Entity();

    flashSprite = new Entity();
    hudSpriteB = new Entity();

    bufWidth = 144;
    bufHeight = 152;

    backBuffer = Image.createImage(bufWidth, bufHeight);
    backGraphics = backBuffer.getGraphics();

    screenGraphics = offscreen.getGraphics();
  }

  /**
   * Opens the yes/no screen; setState stores the current state in prevState, which is where "no"
   * returns.
   */
  private static void showDialog(int id)
  {
    dialogId = id;
    setState(29);
  }

  /**
   * Clears the stage's entity references, disposes actors 3 to 6 and only releases 0 to 2, drops
   * stage images and level bytes, then trims levelSets to the shared indices and frees the tiles.
   */
  private static void unloadLevel()
  {
    spawnBoxes = null;

    levelOffsets = null;

    target = null;

    inCutscene = false;

    Entity.pendingEvent = 0;

    Entity.player = null;

    interactTarget = null;

    scriptCur = null;

    for (int index = 0; index <= 6; ++index) {
      if (actors[index] == null) {
        continue;
      }

      if (index > 2)
      {
        actors[index].dispose();

        actors[index] = null;
      }
      else
      {
        actors[index].release();
      }

    }

    sandImage = null;

    shelfImage = null;

    miscImage = null;

    snowImage = null;

    backActorImage = null;

    spaceImage = null;

    doorImage = null;

    treeImage = null;

    levelData = null;

    levelDataCopy = null;

    System.gc();

    // Even the kept sets lose image and frameSet here. enterLevel and setState(5) call
    // prepare() on sets before they are used again.
    for (int index = 0; index < levelSets.length; ++index) {
      if (levelSets[index] != null) {
        levelSets[index].image = null;

        levelSets[index].frameSet = null;
      }

      // these sets are shared by every stage and stay loaded
      if ((index == 0) || (index == 1) || (index == 3) || (index == 7) || (index == 26) || (index == 15) || (index == 20) || (index == 23) || (index == 24) || (index == 25) || (index == 12) || (index == 13) || (index == 21)) {
        continue;
      }

      levelSets[index] = null;
    }

    unloadTiles();

    System.gc();
  }

  private static void loadStageAssets()
  {
    System.gc();

    // One loading step runs per frame, so the loading bar is redrawn between steps. The order
    // matters: tiles give the map size used by enterLevel, and levelData must exist before
    // loadSpawnBoxes parses it.
    if (stateTimer == 0) {
      // The main menu's splash image is dropped before the stage data is unloaded.
      splashImageAlt = null;

      resetEntities();
      unloadLevel();

      progress = 5;
    }
    if (stateTimer == 1) {
      loadTiles();

      progress = 20;
    }
    if (stateTimer == 2) {
      loadLevelSetsForStage();
      loadStageImages();

      progress = 50;
    }
    if (stateTimer == 3) {
      loadTileKit();

      progress = 60;
    }
    if (stateTimer == 4) {
      loadLevelData();

      progress = 75;
    }
    if (stateTimer == 5) {
      loadSpawnBoxes();

      progress = 85;
    }
    if (stateTimer == 6) {
      // enterLevel relies on the tiles from step 1 for the map bounds; loadScripts reads slot 8 of
      // the same "/c" file that holds levelData.
      enterLevel();
      loadScripts();

      progress = 100;

      pendingSound = true;

      setState(11);
    }

    clearBackground();
    drawLoadingBar();

    // Stage title under the bar, text 49 plus the stage number, so stage 3 shows text 52.
    drawOutlinedText(texts[(49 + stage)], 0, 40, 128, 17, 16777215, 6820727);

    System.gc();
  }

  /**
   * Creates and loads a slot only when it is empty, so calls for slots 0 to 2 on later stages
   * reuse the banks kept by unloadLevel.
   */
  private static void loadActor(byte type)
  {
    if (actors[type] == null) {
      actors[type] = new SpriteBank();

      actors[type].load(actorNames[type]);
    }
  }

  /**
   * Reads the stage's slot of "/p": one skipped byte, then three layers, each with column and row
   * counts, two skipped bytes and the tile bytes. mapCols and mapRows end with the values of the
   * last layer. A read error is swallowed and leaves the layers read so far.
   */
  private static void loadTiles()
  {
    try
    {
      DataInputStream stream = openStream("/p", stage);
      stream.readByte();

      tileLayers = new byte[3][];

      for (int index = 0; index < 3; ++index) {
        mapCols = stream.readUnsignedShort();
        mapRows = stream.readUnsignedShort();

        stream.readByte();
        stream.readByte();

        tileLayers[index] = new byte[mapCols * mapRows];

        stream.readFully(tileLayers[index], 0, mapCols * mapRows);
      }

      closeStream(stream);
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * "/a" holds a set count and then size-prefixed animation sets; this pass parses only the shared
   * sets and skips the bodies of the others by their size.
   */
  private static void loadLevelSets()
  {
    try {
      DataInputStream stream = new DataInputStream("/a".getClass().getResourceAsStream("/a"));

      levelSets = new Animation[stream.readUnsignedShort()];

      for (int index = 0; index < levelSets.length; ++index) {
        int size = stream.readUnsignedShort();

        if ((index == 0) || (index == 1) || (index == 3) || (index == 7) || (index == 26) || (index == 15) || (index == 20) || (index == 23) || (index == 24) || (index == 25) || (index == 12) || (index == 13) || (index == 21))
        {
          Animation set = new Animation();
          levelSets[index] = set;
          set.read(stream);
        }
        else
        {
          stream.skip(size);
        }
      }
      stream.close();
    }
    catch (Exception localException) {
    }
  }

  /**
   * Second pass over "/a" that adds the sets of the current stage group: stages 0 to 2, 3 to 5,
   * and 6 on. Entries already allocated, such as shared indices 12, 13 and 21, are skipped, so
   * none is read twice.
   */
  private static void loadLevelSetsForStage()
  {
    try {
      DataInputStream stream = new DataInputStream("/a".getClass().getResourceAsStream("/a"));

      int count = stream.readUnsignedShort();

      for (int index = 0; index < count; ++index) {
        int size = stream.readUnsignedShort();

        if (stage < 3)
        {
          if ((levelSets[index] == null) && ((index == 6) || (index == 18) || (index == 11) || (index == 21) || (index == 10) || (index == 2) || (index == 19) || (index == 8) || (index == 9) || (index == 16) || (index == 22)))
          {
            Animation set = new Animation();
            levelSets[index] = set;
            set.read(stream);
          }
          else
          {
            stream.skip(size);
          }
        }
        else if (stage < 6)
        {
          if ((levelSets[index] == null) && ((index == 4) || (index == 12)))
          {
            Animation set = new Animation();
            levelSets[index] = set;
            set.read(stream);
          }
          else
          {
            stream.skip(size);
          }
        }
        else if ((levelSets[index] == null) && ((index == 13) || (index == 5) || (index == 17) || (index == 14)))
        {
          Animation set = new Animation();
          levelSets[index] = set;
          set.read(stream);
        }
        else
        {
          stream.skip(size);
        }
      }
      stream.close();
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * Reads the string count, then that many modified-UTF-8 strings. If text 0 has no '|', substring
   * throws, the catch ends the method, and text 0 stays without the version.
   */
  private static void loadTexts() {
    try {
      DataInputStream stream = new DataInputStream("/s".getClass().getResourceAsStream("/s"));

      texts = new String[stream.readUnsignedShort()];

      for (int index = 0; index < texts.length; ++index) {
        texts[index] = stream.readUTF();
      }

      stream.close();

      // the first text holds a '|' placeholder for the version number
      int vIndex = texts[0].indexOf("|");

      texts[0] = new StringBuffer().append(texts[0].substring(0, vIndex)).append(TS.instance.getAppProperty("MIDlet-Version")).append(texts[0].substring(vIndex + 1)).toString(); } catch (Exception localException) {
    }
  }

  /**
   * Walks the records by their length prefix: a first record at offset 2 with length 30 puts the
   * next at 34. Box values are unsigned 16-bit reads narrowed to short.
   */
  private static void loadSpawnBoxes() {
    spriteCount = readBigEndian(levelData, 0, 2);

    levelOffsets = new int[spriteCount];

    int offset = 2;

    spawnBoxes = new short[spriteCount * 4];

    for (int index = 0; index < spriteCount; ++index) {
      levelOffsets[index] = offset;

      spawnBoxes[(index << 2)] = (short)readBigEndian(levelData, offset + 10, 2);
      spawnBoxes[((index << 2) + 1)] = (short)readBigEndian(levelData, offset + 12, 2);
      spawnBoxes[((index << 2) + 2)] = (short)readBigEndian(levelData, offset + 14, 2);
      spawnBoxes[((index << 2) + 3)] = (short)readBigEndian(levelData, offset + 16, 2);

      offset += 2 + readBigEndian(levelData, offset, 2);
    }
  }

  /**
   * Selects the starting animation of each loaded actor, actor 0 by the chosen character, rebuilds
   * each loaded animation set with prepare, and resets camera and level flags.
   */
  private static void enterLevel() {
    try {
      actors[0].select(Entity.character, 11);

      for (int index = 1; index < 7; ++index) {
        if (actors[index] == null)
        {
        }
        else if ((stage == 7) && (index == 6))
        {
          actors[index].select(0, 0);
        }
        else actors[index].select(0, 11);

      }

      for (int index = 0; index < levelSets.length; ++index) {
        if (levelSets[index] != null) {
          levelSets[index].prepare();
        }
      }

      // The view is 128x142 px over 8 px tiles; a 64-column map gives 64*8 - 128 = 384.
      mapMaxX = mapCols * 8 - 128;
      mapMaxY = mapRows * 8 - 142;

      cameraX = 0;
      cameraY = 0;

      redrawHud = true;

      camFollow = false;
      cameraLocked = false;
      cameraFixed = false;

      // Only stages 3 and 7 set cameraSpeed. Every other stage keeps whatever value cameraSpeed already
      // had.
      switch (stage) {
      case 3:
        cameraSpeed = 4;

        break;
      case 7:
        cameraSpeed = 4;
      }

      cameraSpeedCurrent = cameraSpeed;

      tileDirty = true;

      Entity.fireAttacks = true;

      Entity.cloneCount = 0;

      fadeOut = false;
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * Boot-time load of actors 0 to 2 and the shared HUD images; an exception skips the images that
   * follow it.
   */
  private static void loadItemImages()
  {
    try
    {
      for (byte index = 0; index < 3; ++index) {
        loadActor(index);
      }

      itemImage = Image.createImage("/item.png");

      interfaceImage = Image.createImage("/interface.png");

      shadowImage = Image.createImage("/shadow.png");

      coverImage = Image.createImage("/cover.png");

      ringImage = Image.createImage("/ring.png");

      helpImage = Image.createImage("/help.png");
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * Loads the actors and images of the stage group, plus one extra image for stages 0 and 2; a
   * failing image skips the ones after it.
   */
  private static void loadStageImages()
  {
    try {
      if (stage < 3) {
        loadActor((byte) 4); loadActor((byte) 3);

        if (stage == 2) {
          sandImage = Image.createImage("/sand.png");
        }

        if (stage == 0) {
          shelfImage = Image.createImage("/shelf.png");
        }

        miscImage = Image.createImage("/misc.png");

        backActorImage = Image.createImage("/backactor.png");

        treeImage = Image.createImage("/tree.png");
      }
      else if (stage < 6) {
        loadActor((byte) 5);

        snowImage = Image.createImage("/snow.png");
      }
      else if (stage == 6) {
        loadActor((byte) 6);

        spaceImage = Image.createImage("/space.png");

        doorImage = Image.createImage("/door.png");
      }
      else {
        loadActor((byte) 6);

        doorImage = Image.createImage("/door.png");
      }
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * Acts only while tile layers exist; the kit images go with them, so loadTileKit loads the right
   * kit for the next stage.
   */
  private static void unloadTiles()
  {
    if (tileLayers != null) {
      for (int index = 0; index < 3; ++index) {
        tileLayers[index] = null;
      }
      tileLayers = null;

      for (int index = 0; index < 2; ++index) {
        tileImages[index] = null;
      }
      tileImages = null;
    }
  }

  /**
   * stage / 3 picks the kit: stages 0 to 2 use kit 1, 3 to 5 kit 2, 6 and 7 kit 3. Loaded images
   * are kept and only tileSizes is recomputed.
   */
  private static void loadTileKit() {
    try {
      if (tileImages == null) {
        tileImages = new Image[2];
      }

      if (tileImages[0] == null)
      {
        if (stage / 3 < 1) {
          tileImages[0] = Image.createImage("/tilekit1_b.png");

          tileImages[1] = Image.createImage("/tilekit1_f.png"); } else {
          if (stage / 3 < 2) {
            tileImages[0] = Image.createImage("/tilekit2_b.png");

            tileImages[1] = Image.createImage("/tilekit2_f.png"); } else {
            tileImages[0] = Image.createImage("/tilekit3_b.png");

            tileImages[1] = Image.createImage("/tilekit3_f.png");
          }
        }
      }
      tileSizes[0] = (byte)(tileImages[0].getWidth() / 8);

      tileSizes[1] = (byte)(tileImages[1].getWidth() / 8);
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * Reads the stage's slot of "/c"; its length comes from levelSize, which must run before
   * closeStream clears the offset table.
   */
  private static void loadLevelData()
  {
    try
    {
      DataInputStream stream = openStream("/c", stage);

      levelData = new byte[levelSize(stage)];

      stream.readFully(levelData, 0, levelData.length);

      closeStream(stream);

      if (stage == 7) {
        levelDataCopy = new byte[levelData.length];

        System.arraycopy(levelData, 0, levelDataCopy, 0, levelData.length);
      }
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * repaint followed by serviceRepaints runs paint before the wait, so each frame takes at least
   * 80 ms of wall time.
   */
  public final void run() {
    while (running) {
      frameStartTime = System.currentTimeMillis();

      repaint();
      serviceRepaints();
      // wait out the rest of the 80 ms frame, unless the clock jumps back
      do
      {
        Thread.yield();
      }
      while (System.currentTimeMillis() < frameStartTime + 80L && System.currentTimeMillis() >= frameStartTime);
    }

    TS.instance.destroyApp(true);
  }

  /**
   * Runs one frame: reads input, executes the current state, then the tail advances the timer and
   * draws footers. State 0 draws straight on the screen graphics and returns before the tail.
   */
  public final void paint(Graphics graphics) {
    mainGraphics = graphics;
    updateInput();

    // lastState lets the tail tell whether this frame changed the state.
    int lastState = state;

    switch (state) {
    case 0:
      // drawSplash advances stateTimer itself, because this return skips the tail.
      if (drawSplash(stateTimer)) {
        setState(1);
      }
      return;
    case 6:
      // Music starts on the first credits frame only, while progress and savedTimer are still 0
      // from setState.
      if ((progress == 0) && (savedTimer == 0)) {
        playSound(5);
      }

      screenGraphics.setClip(0, 0, 128, 160);
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 128, 160);

      // progress counts the frames of one credits page: dim text on frame 1, bright on 2 to 19,
      // dim on 20 and 21, nothing on 22 and 23, and frame 24 turns the page.
      ++progress;

      if (progress >= 24) {
        // Moves to the page recorded by the previous drawWrappedText; -1 means the last page has
        // been shown, so the main menu opens.
        textPos = textEnd;

        if (textPos == -1) {
          setState(5);

          savedTimer = 0;

          textEnd = 0;

          textPos = 0;

          break;
        }

        savedTimer += 22 * fontHeight;

        progress = 0;
      }
      else if (progress <= 1)
      {
        setDrawColor(7761152);
      }
      else if (progress <= 19)
      {
        setDrawColor(16181259);
      }
      else
      {
        if (progress > 21) break;
        setDrawColor(7761152);
      }

      screenGraphics.setClip(0, 10, 128, 22 * fontHeight);

      // 256 makes drawWrappedText resume at textPos and page only at '$'.
      textFlags = 256;

      drawWrappedText(texts[0], 0, 10, 128, 17);

      textFlags = 0;

      if (isKeyPressed(65536)) {
        setState(5);

        textEnd = 0;

        textPos = 0;

        savedTimer = 0;
      }
      break;
    case 15:
      clearBackground();

      setDrawColor(16181259);

      screenGraphics.setClip(0, 10, 128, 11 * fontHeight);

      textFlags = 256;

      drawOutlinedText(texts[4], 0, 10, 128, 17, 16777215, 6820727);

      textFlags = 0;

      // The star key (131072) turns the page; once the previous draw reached the end, it closes
      // back to prevState.
      if (isKeyPressed(131072)) {
        textPos = textEnd;

        if (textPos == -1) {
          setState(prevState);

          textEnd = 0;

          textPos = 0;

          clipTextEnd = false;

          break;
        }
      }

      if (isKeyPressed(65536)) {
        textEnd = 0;

        textPos = 0;

        clipTextEnd = false;

        textFlags = 0;

        setState(prevState);
      }

      break;
    case 3:
      if (isKeyPressed(4)) {
        --Entity.character;

        needsRedraw = true;
      }
      else if (isKeyPressed(8)) {
        ++Entity.character;

        needsRedraw = true;
      }
      else {
        // 1179648 matches either confirm key.
        if (isKeyPressed(1179648)) {
          savedStage = Entity.character;

          playSound(6);

          setState(10);

          break;
        }
        if (isKeyPressed(65536)) {
          if (prevState == 17)
            setState(prevState);
          else {
            setState(5);
          }
        }
      }
      // Wraps the choice into 0..2: -1 becomes 2 and 3 becomes 0.
      Entity.character += 3;

      Entity.character %= 3;

      // The full screen is drawn once after setState; later frames only animate the selected
      // portrait at x -22 - 30 * character.
      if (needsRedraw) {
        clearBackground();

        drawOutlinedText(texts[35], 26, 40, 76, 17, 16777215, 6820727);

        hudSprite.setAnimation(4, true);
        hudSprite.draw(-22, -80);

        hudSprite.setAnimation(5, true);
        hudSprite.draw(-52, -80);

        hudSprite.setAnimation(6, true);
        hudSprite.draw(-82, -80);

        graphics.setClip(0, 0, 128, 160);

        drawOutlinedText(texts[32], 12, 85, 40, 20, 16777215, 6820727);

        drawOutlinedText(texts[33], 52, 85, 30, 20, 16777215, 6820727);

        drawOutlinedText(texts[34], 79, 85, 60, 20, 16777215, 6820727);

        needsRedraw = false;
      }
      else {
        hudSprite.setAnimation(7 + Entity.character, false);

        hudSprite.draw(-22 - Entity.character * 30, -80);
      }

      screenGraphics.setClip(0, 0, 128, 160);
      screenGraphics.setColor(16777215);

      // Highlight box x is 18 + 30 * character, e.g. 48 for character 1.
      screenGraphics.drawRect(22 + Entity.character * 30 - 4, 55, 30, 25);

      break;
    case 14:
    {
      // The frozen level stays drawn behind the stage-clear banner.
      drawMap(screenGraphics, cameraX, cameraY);

      drawEntities();

      drawHud();

      screenGraphics.setClip(0, 0, 128, 160);

      screenGraphics.setColor(15654635);
      screenGraphics.fillRect(0, 60, 128, 40);

      screenGraphics.setColor(10510770);
      screenGraphics.fillRect(0, 62, 128, 36);

      // The banner slides 12 px per frame from -100, so stateTimer 9 gives 8, clamped to 0. Once
      // in place it shakes 1 px on odd frames for seven frames (progress 0 to 6).
      int slide = stateTimer * 12 - 100;

      int shake = 0;

      if (slide >= 0) {
        slide = 0;

        shake = stateTimer % 2;

        if (progress++ > 6) {
          shake = 0;
        }
      }

      setDrawColor(16181259);

      drawOutlinedText(texts[65], slide + shake, 67, 128, 17, 16777215, 16711680);

      drawOutlinedText(texts[66], -slide - shake, 67 + fontHeight, 128, 17, 16777215, 16711680);

      // After 26 frames the stage ends: stage 8 leads to the credits; otherwise a new best stage
      // is saved and the next stage loads.
      if (stateTimer > 26) {
        unloadLevel();

        ++stage;

        if (stage >= 8) {
          setState(6);

          menuIndex = 0; break;
        }

        if (maxStage < stage)
        {
          maxStage = stage;
          saveProgress();
        }

        setState(10);

        ++menuIndex;
      }
      break;
    }
    case 17:
      // Lists maxStage + 1 stages, capped at 8; maxStage 2 offers three.
      drawMenu(20, maxStage + (maxStage >= 8 ? 0 : 1), 6, 128);

      if (isKeyPressed(65536)) {
        setState(5);

        break;
      }if (isKeyPressed(1179648)) {
        setState(3);

        stage = menuIndex;

        playSound(6);

        clearBackground();

        break;
      }updateMenuSelection(maxStage + (maxStage >= 8 ? 0 : 1));

      break;
    case 1:
      clearBackground();

      // Asks about sound (dialog 27) on the first boot frame.
      if (stateTimer >= -1) {
        showDialog(27);
      }
      break;
    case 20:
      // The back key sets inCutscene, which makes runScript loop here without drawing until the
      // script ends and clears it.
      if (isKeyPressed(65536)) {
        inCutscene = true;
      }

      do
      {
        runScript();
      }while (inCutscene);

      redrawHud = true;

      break;
    case 10:
      setDrawColor(16181259);

      // Restored each frame because loadStageAssets spreads over seven frames.
      Entity.character = savedStage;

      loadStageAssets();

      break;
    case 11:
      // Pause opens only after the first two gameplay frames.
      if ((stateTimer > 1) && (isKeyPressed(131072))) {
        setState(12);
      }
      updateEntities();

      updateCamera();

      drawMap(screenGraphics, cameraX, cameraY);

      drawEntities();

      drawHud();

      if (pendingSound) {
        if (stage < 3)
          playSound(8);
        else if (stage < 6)
          playSound(9);
        else {
          playSound(10);
        }
        pendingSound = false;
      }

      // Death fade: black bars grow 6 px per step from top and bottom, holding stateTimer at 0
      // until 6 * progress reaches 26 (progress 5, 30 px). Twenty frames later the bars keep
      // growing, text 67 appears after frame 38 and the player respawns after 68.
      if (fadeOut) {
        Entity.player.velX = 0;

        screenGraphics.setColor(0);
        screenGraphics.setClip(0, 0, 128, 160);

        screenGraphics.fillRect(0, 0, 128, 6 * progress);

        screenGraphics.fillRect(0, 160 - 6 * progress, 128, 6 * progress);

        if (6 * progress < 26) {
          ++progress;

          stateTimer = 0;
        } else {
          ++stateTimer;

          if (stateTimer > 20) {
            ++progress;

            if (stateTimer > 38) {
              drawOutlinedText(texts[67], 0, 51, 128, 17, 16777215, 16711680);
            }

            if (stateTimer > 68) {
              fadeOut = false;

              Entity.player.respawn();
            }
          }
        }
      }
      break;
    case 12:
      drawMenu(20, 6, 19, 128);

      // Back jumps to entry 0 and fakes a confirm press, so the same frame resumes play.
      if (isKeyPressed(65536)) {
        menuIndex = menuIndexReturn = 0;

        keysPressed = 1048576;
      }

      if (isKeyPressed(1179648)) {
        if (menuIndex == 0) {
          // Resuming after hideNotify assigns state directly rather than calling setState, so the
          // interrupted state keeps its timer and skips its setup again.
          if (savedState != 0) {
            stateTimer = savedTimer;

            prevState = savedPrevState;

            state = savedState;

            savedState = 0;
          } else {
            setState(11);
          }
          redrawHud = true;
        }
        else if (menuIndex == 1)
        {
          soundOn = (!soundOn);
        }
        else if (menuIndex == 2)
        {
          setState(15);
        }
        else if (menuIndex == 3) {
          prevState = state;

          showDialog(30);
        } else if (menuIndex == 4)
        {
          showDialog(31);
        } else if (menuIndex == 5) {
          showDialog(29);
        }

        playSound(6); break;
      }updateMenuSelection(6);

      menuIndexReturn = menuIndex;

      break;
    case 5:
      drawMenu(36, 6, 57, 80);

      // entering the key sequence unlocks every stage
      if (isKeyPressed(dirMasks[dirIndex])) {
        if (++dirIndex >= 4) {
          dirIndex = 0;

          maxStage = 8;
        }
      }
      else if (anyKeyPressed()) {
        dirIndex = 0;
      }

      // Any choice closes the menu music first; entry 0 asks dialog 28 only when some progress is
      // saved.
      if (isKeyPressed(1179648)) {
        stopSound(musicId, false);

        switch (menuIndex) {
        case 0:
          if (maxStage > 0)
            showDialog(28);
          else {
            setState(3);
          }
          break;
        case 1:
          setState(17);

          break;
        case 2:
          soundOn = (!soundOn);

          if (!soundOn) {
            stopSound(musicId, false);
          }
          break;
        case 3:
          setState(15);

          break;
        case 4:
          setState(6);

          progress = 0;

          break;
        case 5:
          showDialog(29);
        }

        // Entries other than sound play the confirm effect and reset the menu position; the sound
        // entry requests the menu music, which playSound skips when sound was just turned off.
        if (menuIndex != 2) {
          playSound(6);

          menuIndex = 0;

          break;
        }
        playSound(5);

        break;
      }updateMenuSelection(6);

      menuIndexSaved = menuIndex;

      break;
    case 29:
      clearBackground();

      setDrawColor(16181259);

      drawOutlinedText(texts[dialogId], 0, 53, 128, 17, 16777215, 6820727);

      // 196608 covers both the back and star keys; the star key means yes.
      if (isKeyPressed(196608)) {
        boolean yes = isKeyPressed(131072);

        // Dialog 27 only sets sound and starts boot loading in state 2.
        if (dialogId == 27) {
          clearBackground();

          setState(2);

          soundOn = yes; break;
        }if (!yes) {
          setState(prevState);

          redrawHud = true;

          break;
        }Entity.score = 0;

        // Each accepted dialog other than 27 resets the score first; 28 starts a new game at stage
        // 0, 30 replays the current stage from character select, 31 returns to the main menu, and
        // 29 ends the run loop.
        if (dialogId == 28) {
          stage = 0;

          setState(3); break;
        }if (dialogId == 30) {
          setState(3); break;
        }if (dialogId == 31) {
          setState(5); break;
        }if (dialogId == 29) {
          running = false;
        }
      }

      break;
    case 19:
      setDrawColor(16777215);

      // Back closes the talk dialog at once: the speaker is deactivated and released, and play
      // returns to prevState.
      if (isKeyPressed(65536)) {
        progress = 4;

        setState(prevState);

        Entity.speaker.deactivate(true);

        Entity.speaker = null;

        redrawHud = true;

        break;
      }if (Entity.speaker.rangeBottom == 3) {
        if (anyKeyPressed()) {
          startTimer = 0;

          if (textEnd == -1) {
            ++Entity.speaker.dialogIndex;

            textEnd = 0;

            textPos = 0;
          }

          dirty = true;

          textPos = textEnd;
        }

      }

      // The dialog closes after its last text, rangeRight.
      if (Entity.speaker.dialogIndex > Entity.speaker.rangeRight) {
        progress = 4;

        setState(prevState);

        Entity.speaker.deactivate(true);

        Entity.speaker = null;

        redrawHud = true;

        break;
      }drawTargetPanel();

      break;
    case 31:
      // Flash frame: blacks out the map, draws only entities in state 0 or in states 4, 5 and 6
      // with params[9] set, then the flash sprite on the player, and returns to play after 8
      // frames.
      screenGraphics.setClip(0, 0, 128, 160);
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 128, 160);

      for (byte index = 0; index < entityCount; ++index) {
        sortIndex[index] = index;
      }
      sortEntities(0, entityCount - 1, sortIndex);

      for (int index = 0; index < entityCount; ++index) {
        Entity entity = entities[sortIndex[index]];

        if ((entity.state == 0) || (((entity.state == 6) || (entity.state == 4) || (entity.state == 5)) && (entity.params[9] == 1))) {
          entity.animation.draw(entity.frame, (entity.posX >> 8) - cameraX, (entity.posY >> 8) - cameraY, entity.facingLeft, entity.flipped);
        }
      }
      if (Entity.player.variant == 1) {
        levelSets[1].draw(Entity.player.frame, (Entity.player.posX >> 8) - cameraX, (Entity.player.posY >> 8) - cameraY, Entity.player.facingLeft, Entity.player.flipped);
      }

      flashSprite.posX = Entity.player.posX;
      flashSprite.posY = Entity.player.posY;

      flashSprite.setAnimation(0, false);
      flashSprite.draw(cameraX, cameraY);

      if (stateTimer > 8) {
        setState(11);
      }

      redrawHud = true;

      drawHud();

      break;
    default:
      break;
    case 2:
      // Boot loading runs one step per frame like loadStageAssets; effects are loaded at step 2,
      // before the main menu requests music.
      clearBackground();

      System.gc();

      if (stateTimer == 0) {
        progress = 0;
      }
      if (stateTimer == 1) {
        loadLevelSets();

        progress = 30;
      }
      if (stateTimer == 2) {
        loadSounds(0);
        loadProgress();

        progress = 50;
      }
      if (stateTimer == 3) {
        loadItemImages();

        progress = 80;
      }
      if (stateTimer == 4) {
        hudSprite.init(20);
        itemSprite.init(15);

        flashSprite.init(3);
        hudSpriteB.init(23);

        progress = 100;
      }

      if (stateTimer == 5) {
        levelSets[20].prepare();
        levelSets[15].prepare();
        levelSets[3].prepare();

        setState(5);
      }

      drawLoadingBar();
    }

    // When the state changed this frame, stateTimer stays 0 and the new state's footer waits for
    // its own first frame.
    if (lastState == state) {
      ++stateTimer;

      setDrawColor(16181259);

      drawFooterForState();
    }

    mainGraphics.drawImage(offscreen, 0, 0, 20);
  }

  private static void updateInput() {
    // Adds to the keys held now but not last frame any key that went down and up since then, so a
    // tap shorter than a frame still counts.
    keysPressed = (~keysPrevHeld & keysHeld | keysDownMask & keysUpMask);
    keysPrevHeld = keysHeld;

    keysUpMask = (keysDownMask = 0);

    ++keyHoldFrames;

    // ignore the same key repeated within a few frames
    if (keysPressed != 0) {
      // The same key pressed again within 6 frames only clears lastKeys and does not restart the
      // hold counter.
      if ((lastKeys != 0) && (keyHoldFrames < 6) && (lastKeys == keysPressed)) {
        lastKeys = 0;

        return;
      }

      keyHoldFrames = 0;

      lastKeys = keysPressed;
    }
  }

  protected final void keyPressed(int keyCode)
  {
    // keysDownMask keeps only the most recent key pressed since the last frame.
    keysDownMask = keyToMask(keyCode);

    keysHeld |= keysDownMask;
  }

  protected final void keyRepeated(int keyCode)
  {
    keysHeld |= keyToMask(keyCode);
  }

  protected final void keyReleased(int keyCode) {
    keysUpMask = keyToMask(keyCode);

    keysHeld &= ~keysUpMask;
  }

  private static boolean anyKeyPressed() {
    if (keysPressed != 0) return true;
    return false;
  }

  static boolean isKeyHeld(int mask) {
    // keysPrevHeld holds, after updateInput, the keys down at the start of this frame.
    if ((keysPrevHeld & mask) != 0) return true;
    return false;
  }

  static boolean isKeyPressed(int mask) {
    if ((keysPressed & mask) != 0) return true;
    return false;
  }

  private static void resetInput() {
    // Clears held, pressed and repeat-check state; called on entering gameplay, in each script
    // frame and when the canvas is shown or hidden.
    keyHoldFrames = (lastKeys = keysPressed = keysHeld = keysPrevHeld = 0);
  }

  private static int keyToMask(int keyCode)
  {
    // Masks 1|4 (5) step menus back and 2|8 (10) step them forward. 1048576 and 131072 both
    // confirm (together 1179648), and 65536 goes back.
    switch (keyCode) {
    case KEY_NUM2:
    case -1:
    case 1:
      return 1;
    case KEY_NUM0:
      return 16;
    case KEY_NUM4:
    case -3:
    case 2:
      return 4;
    case KEY_NUM1:
      return 32;
    case KEY_NUM5:
    case -5:
    case 20:
      return 1048576;
    case KEY_NUM6:
    case -4:
    case 5:
      return 8;
    case KEY_NUM7:
      return 2048;
    case KEY_NUM8:
    case -2:
    case 6:
      return 2;
    case KEY_NUM9:
      return 8192;
    case KEY_NUM3:
      return 128;
    case -7:
    case 22:
    case KEY_POUND:
      return 65536;
    case -6:
    case 21:
    case KEY_STAR:
      return 131072;
    case 23:
      return 262144;
    // Any other code gives 0, which matches no mask.
    default:
      return 0;
    }
  }

  private static void updateMenuSelection(int count)
  {
    // n stays -1 unless moving down, so stepping up onto the locked entry 1 lands on 0 and
    // stepping down lands on 2. Adding count before % keeps the index positive: with 6 entries, -1
    // becomes 5.
    int n = -1;

    if (isKeyPressed(5))
      --menuIndex;
    else if (isKeyPressed(10)) {
      ++menuIndex;

      n = 1;
    }
    // skip the stage selection entry while no stage is unlocked
    if ((state == 5) && (maxStage == 0) && (menuIndex == 1)) {
      menuIndex += n;
    }
    menuIndex += count;

    menuIndex %= count;
  }

  private static DataInputStream openStream(String path, int slot) throws Exception
  {
    // Indexed resources start with a 2-byte count and count 4-byte end offsets measured from the
    // end of that table. Slot k starts where slot k-1 ends, so slot 3 skips the value in table
    // bytes 8 to 11.
    DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
    indexCount = stream.readUnsignedShort();

    indexData = new byte[indexCount * 4];
    stream.readFully(indexData, 0, indexCount * 4);

    int skip = 0;

    if (slot > 0) {
      skip = readBigEndian(indexData, (slot - 1) * 4, 4);
    }

    stream.skip(skip);

    return stream;
  }

  private static int levelSize(int slot) {
    int start = 0;

    if (slot > 0) {
      start = readBigEndian(indexData, (slot - 1) * 4, 4);
    }

    // Slot length is its end offset minus its start, 0 for slot 0.
    int end = readBigEndian(indexData, slot * 4, 4);

    return end - start;
  }

  private static void closeStream(DataInputStream stream) throws Exception
  {
    stream.close();
    indexData = null;

    System.gc();
  }

  static int readBigEndian(byte[] data, int offset, int count)
  {
    // Combines count bytes, most significant first: 0x01 0x2C gives 300. More than 4 bytes would
    // shift the first ones out of the int.
    int value = 0;

    for (int index = 0; index < count; ++index) {
      value <<= 8;
      value |= (data[(offset + index)] & 0xFF);
    }

    return value;
  }

  public static void setState(int newState)
  {
    // Records the previous state, zeroes stateTimer, sets both redraw flags and runs the setup of
    // the new state. Entity.lastBonusTime becomes the old stateTimer minus its previous value.
    prevState = state;

    state = newState;

    Entity.lastBonusTime = (stateTimer - Entity.lastBonusTime);

    stateTimer = 0;

    dirty = true;

    needsRedraw = true;

    switch (state) {
    case 3:
      Entity.character = 0;

      break;
    case 1:
      loadTexts();

      break;
    case 11:
      resetInput();

      break;
    case 14:
      // Stage clear: the player takes animation 65, the banner counter restarts and the
      // stage-clear effect plays.
      Entity.player.setAnimation(65, false);

      progress = 0;

      playSound(11);

      break;
    case 19:
      Entity.speaker.busy = true;
      // the dialog starts with an empty text window like the help screen
    case 15:
      // With both at -1, drawWrappedText starts at 0, or at 2 in two-line mode.
      textEnd = -1;

      textPos = -1;

      break;
    case 5:
      // Entering the main menu unloads the current stage; set 20 is rebuilt because unloadLevel
      // cleared its image.
      unloadLevel();

      playSound(5);

      menuIndex = menuIndexSaved;

      levelSets[20].prepare();
      try
      {
        if (splashImageAlt == null) {
          splashImageAlt = Image.createImage("/splash.png");
        }
      }
      catch (Exception localException) {
      }
      break;
    case 6:
      progress = 0;

      savedTimer = 0;

      textEnd = 0;

      textPos = 0;

      break;
    case 12:
      menuIndex = menuIndexReturn;

      break;
    default:
      break;
    }
  }

  private static void drawEntities()
  {
    for (int index = 0; index < entityCount; ++index) {
      sortIndex[index] = (byte)index;
    }
    sortEntities(0, entityCount - 1, sortIndex);

    for (int index = 0; index < entityCount; ++index)
      entities[sortIndex[index]].draw(cameraX, cameraY);
  }

  // quicksort of entity slots by depth
  private static void sortEntities(int low, int high, byte[] arr)
  {
    if (high <= low) {
      return;
    }
    int i = low - 1;
    int j = high;
    // The last slot is the pivot; the i scan stops at the pivot itself at the latest, and the j
    // scan stops at low. Equal depths may end on either side, so their draw order is not fixed.
    int pivot = entities[arr[high]].depth;
    while (true) {
      while ((entities[arr[(++i)]].depth < pivot))
      {
      }
      do {
        j--; } while ((pivot < entities[arr[j]].depth) && (j != low)
        );

      if (i >= j) {
        break;
      }
      byte temp = arr[i];
      arr[i] = arr[j];
      arr[j] = temp;
    }

    byte temp = arr[i];
    arr[i] = arr[high];
    arr[high] = temp;

    sortEntities(low, i - 1, arr);
    sortEntities(i + 1, high, arr);
  }

  // draws the visible part of the wrapping tile buffer, split where it wraps
  private static void drawMap(Graphics g, int x, int y)
  {
    // Tile ranges are inclusive; x = 20 gives columns 2 to 18.
    int startCol = x / 8;

    int endCol = (x + 128) / 8;

    int startRow = y / 8;

    int endRow = (y + 142) / 8;

    if (tileDirty) {
      tileDirty = false;

      drawTiles(startCol, startRow, endCol, endRow);

      visMinX = startCol;

      visMinY = startRow;

      visMaxX = endCol;

      visMaxY = endRow;
    }

    // Only columns that entered the view are drawn, over the full new row range; columns that left
    // stay in the buffer until their position is reused.
    if ((startCol != visMinX) || (endCol != visMaxX)) {
      if (endCol > visMaxX) {
        drawTiles(visMaxX + 1, startRow, endCol, endRow);
      }
      else if (startCol < visMinX) {
        drawTiles(startCol, startRow, visMinX - 1, endRow);
      }

      visMinX = startCol;

      visMaxX = endCol;
    }

    // Rows work the same way, using the column range already updated above.
    if ((startRow != visMinY) || (endRow != visMaxY)) {
      if (endRow > visMaxY) {
        drawTiles(startCol, visMaxY + 1, endCol, endRow);
      }
      else if (startRow < visMinY) {
        drawTiles(startCol, startRow, endCol, visMinY - 1);
      }

      visMinY = startRow;

      visMaxY = endRow;
    }

    // Positions in the wrapping buffer. For x = 100, srcX is 100 and dstX is 228 % 144 = 84, so
    // the view wraps: 44 px come from buffer x 100 and the next 84 px from x 0. dstX cannot equal
    // srcX because 128 is not a multiple of 144.
    int srcX = x % bufWidth;

    int srcY = y % bufHeight;

    int dstX = (x + 128) % bufWidth;

    int dstY = (y + 142) % bufHeight;

    if (dstX > srcX) {
      if (dstY > srcY) {
        drawTileRegion(g, srcX, srcY, 128, 142, 0, 0);
      }
      else {
        drawTileRegion(g, srcX, srcY, 128, 142 - dstY, 0, 0);

        drawTileRegion(g, srcX, 0, 128, dstY, 0, 142 - dstY);
      }

    }
    else if (dstY > srcY) {
      drawTileRegion(g, srcX, srcY, 128 - dstX, 142, 0, 0);

      drawTileRegion(g, 0, srcY, dstX, 142, 128 - dstX, 0);
    }
    else {
      drawTileRegion(g, srcX, srcY, 128 - dstX, 142 - dstY, 0, 0);

      drawTileRegion(g, srcX, 0, 128 - dstX, dstY, 0, 142 - dstY);

      drawTileRegion(g, 0, srcY, dstX, 142 - dstY, 128 - dstX, 0);

      drawTileRegion(g, 0, 0, dstX, dstY, 128 - dstX, 142 - dstY);
    }
  }

  /**
   * Draws both drawn layers of every tile in the inclusive range, with buffer positions wrapping
   * at bufWidth and bufHeight.
   */
  private static void drawTiles(int startCol, int startRow, int endCol, int endRow) {
    int startX = startCol * 8 % bufWidth;

    int startY = startRow * 8 % bufHeight;

    for (int row = startRow; row <= endRow; ++row) {
      int posX = startX;

      for (int col = startCol; col <= endCol; ++col) {
        for (int layer = 0; layer < 2; ++layer) {
          int tile = tileIndex(col, row);

          if (tile < 0)
            continue;
          int tileValue = tileLayers[layer][tile] & 0xFF;

          // 255 marks an empty cell on that layer, which draws nothing.
          if (tileValue != 255) {
            int index = tileValue & 0x7F;

            int kitWidth = tileSizes[layer];

            // The low 7 bits number the tile row by row in the kit; with 16 tiles per row, 37 is
            // at row 2, column 5, so source (40, 16).
            int regionY = index / kitWidth * 8;

            int regionX = index % kitWidth * 8;

            int transform = 0;

            // the high bit mirrors the tile
            if ((tileLayers[layer][tile] & 0x80) != 0) {
              // 2 is the MIDP mirror transform, flipping the tile horizontally.
              transform = 2;
            }
            // Anchor 20 is TOP | LEFT.
            backGraphics.drawRegion(tileImages[layer], regionX, regionY, 8, 8, transform, posX, startY, 20);
          }
        }

        posX += 8;

        if (posX >= bufWidth)
          posX -= bufWidth;
      }

      startY += 8;

      if (startY >= bufHeight)
        startY -= bufHeight;
    }
  }

  private static void drawTileRegion(Graphics g, int srcX, int srcY, int width, int height, int dstX, int dstY)
  {
    // Clipping to the destination and drawing the whole buffer shifted by dst - src puts buffer
    // point (srcX, srcY) at (dstX, dstY).
    g.setClip(dstX, dstY, width, height);
    g.drawImage(backBuffer, dstX - srcX, dstY - srcY, 20);
  }

  public static int getTileAt(int col, int row)
  {
    int tile = tileIndex(col, row);

    // Cells outside the map read as type 1, the same value readCellRow returns for them.
    if (tile < 0) {
      return 1;
    }
    return tileLayers[2][tile];
  }

  public static int getTileId(int x, int y)
  {
    // Positions are fixed point with 8 fraction bits: x 0x2800 is pixel 40, column 5.
    return getTileAt((x >> 8) / 8, (y >> 8) / 8);
  }

  private static int tileIndex(int col, int row) {
    // -1 marks a cell outside the map for callers.
    if ((col < 0) || (col >= mapCols) || (row < 0) || (row >= mapRows)) {
      return -1;
    }
    return row * mapCols + col;
  }

  public static void registerActor(Entity entity, int type)
  {
    // Writes type into layer 2 over every cell the hitbox covers; hitBox holds the left, top,
    // right and bottom offsets from the pixel position. Cells outside the map are skipped.
    int startCol = ((entity.posX >> 8) + entity.hitBox[0]) / 8;

    int endCol = ((entity.posX >> 8) + entity.hitBox[2]) / 8;

    int startRow = ((entity.posY >> 8) + entity.hitBox[1]) / 8;

    int endRow = ((entity.posY >> 8) + entity.hitBox[3]) / 8;

    for (int col = startCol; col <= endCol; ++col) {
      for (int row = startRow; row <= endRow; ++row) {
        int tile = tileIndex(col, row);

        if (tile >= 0)
          tileLayers[2][tile] = (byte)type;
      }
    }
  }

  public static byte[] readCellRow(int x, int y, int length)
  {
    // Fills length + 1 entries from the cell at (x, y) upward: entry k is the cell k rows above.
    // Negative coordinates and cells outside the map give 1.
    int col = x < 0 ? -1 : (x >> 8) / 8;

    int row = y < 0 ? -1 : (y >> 8) / 8;

    for (int index = 0; index <= length; ++index) {
      int tile = tileIndex(col, row - index);

      if (tile >= 0) {
        cellRow[index] = tileLayers[2][tile];
      }
      else {
        cellRow[index] = 1;
      }
    }

    return cellRow;
  }

  private static void loadProgress()
  {
    try
    {
      // Opens or creates the store; with no records maxStage keeps its value. Record 1 holds
      // maxStage.
      RecordStore store = RecordStore.openRecordStore("TS", true);

      if (store.getNumRecords() == 0) {
        store.closeRecordStore();
        return;
      }
      store.getRecord(1, recordBuf, 0);

      maxStage = recordBuf[0];

      store.closeRecordStore();
    }
    catch (Exception localException)
    {
    }
  }

  private static void saveProgress() {
    try {
      RecordStore store = RecordStore.openRecordStore("TS", true);

      recordBuf[0] = (byte)maxStage;

      // The first save adds record 1 and later saves overwrite it; errors are swallowed.
      if (store.getNumRecords() == 0)
        store.addRecord(recordBuf, 0, 1);
      else {
        store.setRecord(1, recordBuf, 0, 1);
      }
      store.closeRecordStore();
    }
    catch (Exception localException)
    {
    }
  }

  // slots 0..2 are wav effects, higher slots are midi music played on player 3
  private static void loadSounds(int index)
  {
    DataInputStream stream = null;
    try
    {
      stream = openStream("/sound.bin", index);
      if (players == null) {
        players = new Player[4];
      }
      // For slots 0 to 2 this reads every effect up to 2 in one pass, so the boot call with 0
      // loads 0, 1 and 2; a music slot loads only itself. Slots are read in order because they
      // follow each other in the file.
      int endIndex = index > 2 ? index : 2;
      do
      {
        byte[] data = new byte[levelSize(index)];
        stream.readFully(data);

        ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
        if (index > 2) {
          players[3] = Manager.createPlayer(inputStream, "audio/midi");

          players[3].realize();

          musicId = index;
        }
        else {
          players[index] = Manager.createPlayer(inputStream, "audio/x-wav");

          players[index].realize();
        }
      }while (++index <= endIndex);

      closeStream(stream);

      System.gc();
    }
    catch (Exception ex) {
      ex.printStackTrace();
      try {
        closeStream(stream);
      }
      catch (Exception closeFailed) {
      }
    }
  }

  static void playSound(int id)
  {
    // Effects 0 to 2 use their own players; higher ids are music loaded on demand into player 3.
    if (!soundOn) return;

    // A request for the sound already playing is ignored rather than restarted.
    if (((id <= 2) && (id == sfxId) && (players[id].getState() == Player.STARTED)) || ((id > 2) && (id == musicId) && (players[3].getState() == Player.STARTED)))
    {
      return;
    }
    if (id > 2) {
      // Different music closes the current player and loads the new one; the same music, not
      // playing, restarts on player 3 without reloading.
      if ((id != musicId) && (players[3] != null)) {
        stopSound(3, false);
      }
      if (id != musicId) {
        loadSounds(id);
      }
      id = 3;
    }
    else {
      // Any effect closes the music player and resets musicId, so the next music request reloads
      // it.
      stopSound(3, false);

      // a lower effect does not interrupt a higher one that is still playing
      if ((id <= sfxId) && ((id >= sfxId) || (players[sfxId].getState() == Player.STARTED)))
      {
        // Reached when id equals sfxId, or is lower while sfxId still plays; only the lower case
        // returns, so the same effect restarts. A higher id, or a lower one after the previous
        // effect ended, stops the previous effect and takes over sfxId; with sfxId -1 any effect
        // takes over and stopSound(-1) does nothing.
        if (id < sfxId) {
          return;
        }
      }
      else
      {
        stopSound(sfxId, false);

        sfxId = id;
      }
    }
    try
    {
      // A prefetched effect is deallocated back to REALIZED before start.
      if ((id <= 2) && (players[id].getState() == Player.PREFETCHED)) {
        players[id].deallocate();
      }
      players[id].start();
    }
    catch (Exception localException) {
    }
  }

  private static void stopSound(int id, boolean stopOnly) {
    try {
      // Negative ids, such as musicId -1, do nothing. For music, stopOnly only stops player 3;
      // otherwise the player is closed and musicId reset. Effects are deallocated.
      if (id < 0) {
        return;
      }
      if (id > 2) {
        if (stopOnly) {
          if (players[3] != null)
            players[3].stop();
        }
        else {
          if (players[3] != null)
            players[3].close();

          players[3] = null;

          musicId = -1;
        }
      }
      else {
        players[id].deallocate();
      }
    }
    catch (Exception localException)
    {
    }
  }

  public final void showNotify()
  {
    // Clears input and forces every redraw flag; the pause menu reopens at its first entry.
    resetInput();

    if (state == 12) {
      menuIndex = 0;
    }
    dirty = true;

    needsRedraw = true;

    redrawHud = true;
  }

  public final void hideNotify()
  {
    resetInput();

    // Closes the music; gameplay, flash, cutscene and talk states are saved and replaced by the
    // pause menu, whose entry 0 restores them.
    stopSound(musicId, false);

    if ((state == 11) || (state == 31) || (state == 20) || (state == 19))
    {
      savedTimer = stateTimer;
      savedPrevState = prevState;
      savedState = state;

      setState(12);
    }
  }

  private static void loadScripts()
  {
    try
    {
      // Slot 8 of "/c" holds a script count and then size-prefixed script bytes; script n belongs
      // to a dialogIndex of n + 1.
      DataInputStream stream = openStream("/c", 8);
      scriptCount = stream.readShort();
      scripts = new byte[scriptCount][];
      for (int index = 0; index < scriptCount; ++index) {
        short size = stream.readShort();
        scripts[index] = new byte[size];
        stream.read(scripts[index], 0, size);
      }
      closeStream(stream);
    }
    catch (Exception localException)
    {
    }
  }

  // script commands are 8 bytes each: kind, group, duration, target or camera x, animation or camera y, facing
  private static void runScript() {
    // Runs one frame of interactTarget's script, starting it on the first call.
    resetInput();

    if (scriptCur == null) {
      if ((scripts == null) || (interactTarget == null))
      {
        return;
      }
      scriptCur = scripts[(interactTarget.dialogIndex - 1)];
      scriptPos = 0;
      progress = 0;
    }

    int pos;
    // Commands whose duration byte reached 0 are finished; scriptPos moves past them so later
    // frames start at the first unfinished one.
    for (pos = scriptPos * 8; (pos < scriptCur.length) && (scriptCur[(pos + 2)] == 0); pos += 8) {
      ++scriptPos;
    }
    if (pos >= scriptCur.length) {
      inCutscene = false;
      scriptCur = null;

      // A flipped script target hands control to the first other type-0 entity: it becomes hero
      // and camera target, and one type-26 entity other than Entity.shadow is removed.
      if (interactTarget.facingLeft) {
        for (int index = 0; index < entityCount; ++index) {
          Entity entity = entities[index];
          if ((entity.state != 0) || (entity == Entity.player))
            continue;
          Entity.player.deactivate(true);
          Entity.player = entity;
          target = entity;
          Entity.player.depth = 60;
          Entity.player.lives = 4;
          entityRemoved = false;
          Entity.character = entity.variant;
          break;
        }

        for (int index = 0; index < entityCount; ++index) {
          Entity entity = entities[index];
          if ((entity.state != 26) || (entity == Entity.shadow)) continue;
          entity.deactivate(true);
          break;
        }

      }

      state = 11;

      Entity.player.snapToGrid();

      if (Entity.player.prevMode == 19) {
        Entity.player.target.setAnimation(8, false);

        Entity.player.target.lives = 10;

        Entity.player.mode = 19;
      }
      else {
        Entity.player.mode = 0;
      }

      tileDirty = true;

      target.prevFacing = target.facingLeft;

      interactTarget.busy = false;

      interactTarget.dead = true;

      interactTarget = null;

      return;
    }

    int moveCount = 0;

    // Commands run only once the bars cover 26 px (progress 5). The first unfinished command runs
    // when its group byte is 0 or negative, and after it only negative groups join in the same
    // frame. A started command is marked -2 and from then on counts its duration down each frame,
    // a camera command also recomputing its step from the remaining distance.
    while ((pos < scriptCur.length) && ((scriptCur[(pos + 1)] == moveCount) || (scriptCur[(pos + 1)] <= -1)) && (6 * progress >= 26)) {
      if (scriptCur[(pos + 0)] == 0) {
        if (scriptCur[(pos + 3)] == -1) {
          camDx = (camDy = 0);
        } else {
          // Camera destinations are in 16 px units: byte 10 means 160. From camera 0 with duration
          // 8 the step is 20 px per frame, and recomputing with 7 frames left from 20 px still
          // gives 20.
          camDestX = ((scriptCur[(pos + 3)] & 0xFF) * 16);
          camDestY = ((scriptCur[(pos + 4)] & 0xFF) * 16);

          if (scriptCur[(pos + 2)] != 0) {
            camDx = ((camDestX - cameraX) / scriptCur[(pos + 2)]);
            camDy = ((camDestY - cameraY) / scriptCur[(pos + 2)]);
          }
          else {
            camDx = (camDestX - cameraX);
            camDy = (camDestY - cameraY);
          }
          camSteps = scriptCur[(pos + 2)];
        }
      }
      else {
        byte targetId = scriptCur[(pos + 3)];
        // Entity commands act on the sprite number in byte 3 only while that sprite is active, and
        // only on their first frame (group above -2).
        if ((scriptCur[(pos + 1)] > -2) && (entityIndex[targetId] != -1)) {
          if (scriptCur[(pos + 5)] == 1) {
            entities[entityIndex[targetId]].facingLeft = true;
            // A state-20 entity turned by a script opens the talk dialog (state 19).
            if (entities[entityIndex[targetId]].state == 20) {
              setState(19);
            }
          } else {
            entities[entityIndex[targetId]].facingLeft = false;
          }
          entities[entityIndex[targetId]].setAnimation(scriptCur[(pos + 4)], true);
          if (entities[entityIndex[targetId]].state == 20) {
            entities[entityIndex[targetId]].setAnimation(40, true);
          }
          if ((entities[entityIndex[targetId]].flags & 0x6) != 0) {
            entities[entityIndex[targetId]].reapplyAction();
          }
          entities[entityIndex[targetId]].pendingCommands -= 1;
        }
      }

      // These writes change the loaded script, so a finished script keeps its 0 durations and -2
      // marks until loadScripts reads the file again.
      scriptCur[(pos + 2)] -= 1;

      scriptCur[(pos + 1)] = -2;

      pos += 8;

      moveCount = -1;
    }

    updateEntities();

    // The camera moves only while camSteps lasts; after that the step is cleared.
    if (((camDx != 0) || (camDy != 0)) && (camSteps > 0)) {
      cameraX += camDx;
      cameraY += camDy;
      --camSteps;
    } else if (camSteps <= 0) {
      camDx = (camDy = 0);
    }
    // In skip mode nothing is drawn; entities only advance their frames.
    if (!inCutscene) {
      drawMap(screenGraphics, cameraX, cameraY);

      drawEntities();
    }
    else {
      for (int i = 0; i < entityCount; ++i) {
        entities[i].nextFrame();
      }
    }

    drawHud();

    screenGraphics.setColor(0);
    screenGraphics.setClip(0, 0, 128, 160);

    // Letterbox bars of 6 px per progress step from top and bottom.
    screenGraphics.fillRect(0, 0, 128, 6 * progress);
    screenGraphics.fillRect(0, 160 - 6 * progress, 128, 6 * progress);

    drawFooterForState();

    // While the bars close, scriptPos restarts at 0 each frame.
    if (6 * progress < 26) {
      ++progress;

      scriptPos = 0;
    }
  }

  private static boolean drawSplash(int timer)
  {
    // Draws directly on the screen graphics; loads a new logo at frames 0, 22 and 44, dropping the
    // previous one, and changes the background colour from frame 44. Returns true once the timer
    // passed 60, so the splash lasts 62 frames.
    mainGraphics.setClip(0, 0, 128, 160);

    mainGraphics.setColor(stateTimer < 44 ? 16777215 : 0);
    mainGraphics.fillRect(0, 0, 128, 160);

    if (stateTimer % 22 == 0) {
      splashImage = null;
      try {
        if (stateTimer == 0) {
          splashImage = Image.createImage("/net.png");
        }
        else if (stateTimer == 22) {
          splashImage = Image.createImage("/sina.png");
        }
        else
          splashImage = Image.createImage("/gameloft.png");
      }
      catch (Exception localException)
      {
      }
    }

    if (splashImage != null) {
      mainGraphics.drawImage(splashImage, 64, 80, 3);
    }

    ++stateTimer;

    if (timer > 60) {
      return true;
    }
    return false;
  }

  private static void drawHud()
  {
    // The HUD is the 18 px strip below the 142 px view, translated so its top is y 0. Background,
    // score and life icons are redrawn only with redrawHud; item icon and portrait are drawn every
    // frame.
    screenGraphics.translate(0, 142);
    screenGraphics.setClip(0, 0, 128, 18);

    if (redrawHud) {
      screenGraphics.setColor(16711833);
      screenGraphics.fillRect(0, 0, 128, 18);

      hudSprite.setAnimation(0, true);
      hudSprite.draw(0, -18);

      hudSprite.setAnimation(41, false);
      hudSprite.draw(-72, -5);

      screenGraphics.setClip(0, 0, 128, 18);
      screenGraphics.setColor(0);

      screenGraphics.drawString(String.valueOf(Entity.score), 85, 1, 20);

      if (Entity.player.lives > 0) {
        hudSprite.setAnimation(37, false);

        // One icon per remaining life, 8 px apart.
        for (int i = 0; i < Entity.player.lives; ++i)
          hudSprite.draw(-34 - i * 8, -6);
      }
    }
    if (Entity.pendingEvent != 0) {
      // pendingEvent picks the item icon: 9 gives animation 10, 11 or 23 give 8, 15 gives 6; other
      // values keep the last animation.
      switch (Entity.pendingEvent) {
      case 9:
        itemSprite.setAnimation(10, false);

        break;
      case 23:
      case 11:
        itemSprite.setAnimation(8, false);

        break;
      case 15:
        itemSprite.setAnimation(6, false);

        break;
      default:
        break;
      }
      itemSprite.draw(-110, -13);
    }

    // Portrait animations are offset by Entity.character (0 to 2); a new one starts only after the
    // current one finished, unless hudIconFlag forces one.
    if (hudIconFlag) {
      hudSprite.setAnimation(34 + Entity.character, true);

      hudIconFlag = false;
    }
    else if (hudSprite.frameDone)
      switch (Entity.player.mode) {
      case 4:
        hudSprite.setAnimation(19 + Entity.character, true);

        break;
      case 5:
        hudSprite.setAnimation(31 + Entity.character, true);

        break;
      case 6:
        hudSprite.setAnimation(28 + Entity.character, true);

        break;
      case 8:
        if (Entity.player.rangeRight > 0)
          hudSprite.setAnimation(19 + Entity.character, true);
        else
          hudSprite.setAnimation(10 + Entity.character, true);
        break;
      default:
        hudSprite.setAnimation(10 + Entity.character, true);
      }
    hudSprite.draw(-6, -18);

    screenGraphics.translate(0, -142);

    redrawHud = false;
  }

  private static void drawTargetPanel() {
    // Redraws the scene behind the panel once, when coming from play or a cutscene and dirty is
    // set; the panel itself is drawn 110 px down.
    if (((prevState == 20) || (prevState == 11)) && (dirty)) {
      drawMap(screenGraphics, cameraX, cameraY);

      for (byte index = 0; index < entityCount; ++index)
        sortIndex[index] = index;
      sortEntities(0, entityCount - 1, sortIndex);

      for (int i = 0; i < entityCount; ++i) {
        Entity e = entities[sortIndex[i]];

        if ((e.animation.frameSet != null) && (e.state == 0)) {
          e.animation.frameSet.setVariant(e.variant);
        }
        e.animation.draw(e.frame, (e.posX >> 8) - cameraX, (e.posY >> 8) - cameraY, e.facingLeft, e.flipped);
      }
      if (Entity.player.variant == 1) {
        levelSets[1].draw(Entity.player.frame, (Entity.player.posX >> 8) - cameraX, (Entity.player.posY >> 8) - cameraY, Entity.player.facingLeft, Entity.player.flipped);
      }
    }

    screenGraphics.translate(0, 110);

    if (dirty) {
      dirty = false;

      hudSprite.setAnimation(39, true);
      hudSprite.draw(0, -18 - bottomPad);

      // the first letters of the text pick the speaker's portrait
      if (textPos == textEnd) {
        if (texts[Entity.speaker.dialogIndex].charAt(0) == 'J') {
          progress = 38;
        } else if (texts[Entity.speaker.dialogIndex].charAt(0) == 'C') {
          progress = 0;
        } else if (texts[Entity.speaker.dialogIndex].charAt(0) == 'S') {
          progress = 1;
        } else if (texts[Entity.speaker.dialogIndex].charAt(0) == 'A') {
          progress = 2;
        } else if (texts[Entity.speaker.dialogIndex].charAt(0) == 'N')
          progress = savedStage;
        else if (texts[Entity.speaker.dialogIndex].charAt(0) == 'R') {
          if (savedStage != 2)
            progress = (1 + savedStage);
          else progress = 0;
        }
        // The second letter adds an offset, so "SH" gives 1 + 13 = 14. 'J' gives 38 with no
        // offset, and an unknown first letter keeps the previous progress.
        if (progress != 38) {
          if (texts[Entity.speaker.dialogIndex].charAt(1) == 'H')
            progress += 13;
          else if (texts[Entity.speaker.dialogIndex].charAt(1) == 'S')
            progress += 16;
          else if (texts[Entity.speaker.dialogIndex].charAt(1) == 'T')
            progress += 22;
          else if (texts[Entity.speaker.dialogIndex].charAt(1) == 'E')
            progress += 25;
          else if (texts[Entity.speaker.dialogIndex].charAt(1) == 'L')
            progress += 28;
          else if (texts[Entity.speaker.dialogIndex].charAt(1) == 'A')
            progress += 31;
          else if (texts[Entity.speaker.dialogIndex].charAt(1) == 'F')
            progress += 42;
        }
      }
      screenGraphics.setClip(0, 0, 128, 50);

      textFlags = 16;

      setDrawColor(6820727);
      // Four passes one pixel off draw the outline, then the centre pass; all draw the same page,
      // so the last call leaves textEnd for it.
      drawWrappedText(texts[Entity.speaker.dialogIndex], 32, 6, 91, 20);
      drawWrappedText(texts[Entity.speaker.dialogIndex], 30, 6, 91, 20);
      drawWrappedText(texts[Entity.speaker.dialogIndex], 31, 7, 91, 20);
      drawWrappedText(texts[Entity.speaker.dialogIndex], 31, 5, 91, 20);

      textFlags = 1;

      setDrawColor(16777215);
      drawWrappedText(texts[Entity.speaker.dialogIndex], 31, 6, 91, 20);

      textFlags = 0;
    }

    hudSprite.setAnimation(progress, false);
    hudSprite.draw(-4, -30);

    screenGraphics.translate(0, -110);

    // rangeBottom 0..2 counts hudAnim up and turns 3 (waiting for keys) at 5. State 4 counts down
    // and frees the speaker at 0.
    if (Entity.speaker.rangeBottom <= 2) {
      if (hudAnim == 5) {
        Entity.speaker.rangeBottom = 3;
      }
      ++hudAnim;
    }

    if (Entity.speaker.rangeBottom == 4) {
      if (hudAnim == 0) {
        Entity.speaker.busy = false;
      }
      --hudAnim;
    }

    screenGraphics.setClip(0, 160 - fontHeight, 128, fontHeight);

    screenGraphics.setColor(5915292);
    screenGraphics.fillRect(0, 160 - fontHeight, 128, fontHeight);

    setDrawColor(16181259);

    // On the last page of the last text the footer shows text 12 instead of 16.
    if ((textEnd == -1) && (Entity.speaker.dialogIndex == Entity.speaker.rangeRight))
      drawFooter(texts[15], texts[12]);
    else
      drawFooter(texts[15], texts[16]);
  }

  private static void clearBackground()
  {
    screenGraphics.setClip(0, 0, 128, 160);

    // Vertical gradient from the bottom row up; components carry 8 fraction bits, so red rises by
    // 140/256 per row, from 167 at the bottom to about 254 at the top.
    int r = 167 << 8; int g = 0 << 8; int b = 157 << 8;
    for (int y = 160; y-- > 0; )
    {
      screenGraphics.setColor(r >> 8, g >> 8, b >> 8);
      screenGraphics.fillRect(0, y, 128, 1);

      r += 140; g += 139; b += 140;
    }
  }

  private static void drawLoadingBar()
  {
    int r = 167 << 8; int g = 0 << 8; int b = 157 << 8;
    for (int y = 160; y-- > 0; )
    {
      screenGraphics.setColor(r >> 8, g >> 8, b >> 8);
      screenGraphics.fillRect(0, y, 128, 1);

      r += 140; g += 139; b += 140;
    }

    if (loadingImage2 == null) {
      try {
        loadingImage1 = Image.createImage("/loading_1.png");
        loadingImage2 = Image.createImage("/loading_2.png");
      }
      catch (Exception localException) {
      }
    }
    screenGraphics.drawImage(loadingImage2, 12, 130, 20);

    screenGraphics.setColor(16765696);
    // Bar width is 103 * progress / 100, so progress 50 gives 51 px; the images are released at
    // 100 and reloaded by the next loading screen.
    screenGraphics.fillRect(16, 133, 103 * progress / 100, 3);

    screenGraphics.drawImage(loadingImage1, 12 + 103 * progress / 100, 130, 3);

    if (progress == 100) {
      loadingImage1 = null;
      loadingImage2 = null;
    }
  }

  // '^' forces a line break and '$' ends a page in texts that use them
  private static int drawWrappedText(String text, int x, int y, int width, int anchor)
  {
    // Lines fill character by character until the width is reached, not at word breaks; nothing is
    // drawn while inCutscene.
    if ((text == null) || (inCutscene)) {
      return y;
    }
    if (startTimer == 0) {
      if (textWaiting > 0) {
        startTimer = stateTimer;
      }
    }

    boolean markup = text.indexOf('^') != -1;

    int len = text.length();

    int lines = 0;

    int start = 0;

    int pos = 0;

    if (textFlags != 0) {
      // Paged drawing resumes at textPos; in two-line mode a start of 0 becomes 2, skipping the
      // two-letter portrait code that drawTargetPanel reads from dialog texts.
      start = textPos >= 0 ? textPos : 0;

      if ((start == 0) && ((textFlags & 0x11) != 0)) {
        start = 2;
      }
      pos = start;
    }
    // Outside two-line mode and the menu and character screens, lines may use the full 128 px
    // width.
    if (((textFlags & 0x11) == 0) && (state != 5) && (state != 12) && (state != 3))
    {
      width = 128;
    }

    while (pos < len) {
      int lineWidth = 0;

      if (markup) {
        while ((pos < len) && (text.charAt(pos) != '^') && (lineWidth + font.charWidth(text.charAt(pos)) < width) && (text.charAt(pos) != '$'))
        {
          lineWidth += font.charWidth(text.charAt(pos));
          ++pos;
        }
      }
      else {
        while ((pos < len) && (lineWidth + font.charWidth(text.charAt(pos)) < width))
        {
          lineWidth += font.charWidth(text.charAt(pos));
          ++pos;
        }

        // Without markup, the break moves back one character when the character after the break
        // position appears in text 2.
        if ((pos < len - 2) && (texts[2].indexOf(text.charAt(pos + 1)) != -1))
        {
          --pos;
        }

      }

      int drawX = x;

      // Anchors 24 (TOP | RIGHT) and 17 (TOP | HCENTER); outside two-line mode and menus the x
      // becomes 128 or 64, the right edge or centre of the screen.
      if (anchor == 24) {
        drawX = x + (width - pos + start);
        if (((textFlags & 0x11) == 0) && (state != 5) && (state != 12))
        {
          drawX = 128;
        }
      }
      else if (anchor == 17) {
        drawX = x + (width - pos + start) / 2;

        if (((textFlags & 0x11) == 0) && (state != 5) && (state != 12))
        {
          drawX = 64;
        }

      }

      screenGraphics.setFont(font);

      screenGraphics.drawSubstring(text, start, pos - start, drawX, y, anchor);

      if ((markup) && (pos < len) && (text.charAt(pos) == '^')) {
        ++pos;
      }
      start = pos;

      if (pos < len) {
        ++lines;
      }
      // Two-line mode stops after the second line, leaving textEnd where the next page starts.
      if ((lines > 1) && ((textFlags & 0x11) != 0)) {
        textEnd = start;

        return y;
      }
      // '$' ends a page; textEnd points just after it.
      if ((pos < len) && (text.charAt(pos) == '$')) {
        ++pos;

        textEnd = pos;

        return y;
      }
      y += lineHeight;
    }

    // Reaching the end of the text in paged mode sets textEnd to -1, and on the help screen marks
    // it finished.
    if (textFlags != 0) {
      textEnd = -1;
    }
    if ((textFlags != 0) && (state == 15)) {
      clipTextEnd = true;
    }
    return y;
  }

  private static int drawOutlinedText(String text, int x, int y, int width, int anchor, int color, int outline)
  {
    // Replaces any clip the caller set with the full screen, draws four one-pixel offset copies in
    // the outline colour and then the text in colour; returns 0.
    screenGraphics.setClip(0, 0, 128, 160);

    setDrawColor(outline);
    drawWrappedText(text, x - 1, y, width, anchor);

    setDrawColor(outline);
    drawWrappedText(text, x + 1, y, width, anchor);

    setDrawColor(outline);
    drawWrappedText(text, x, y + 1, width, anchor);

    setDrawColor(outline);
    drawWrappedText(text, x, y - 1, width, anchor);

    setDrawColor(color);
    drawWrappedText(text, x, y, width, anchor);

    return 0;
  }

  private static void drawMenu(int posY, int count, int textIndex, int clipWidth)
  {
    // The main menu shows only the selected entry between two arrows over the splash image; other
    // menus list count entries fontHeight + 3 apart from posY, highlighting the selected one.
    if (state == 5)
    {
      clearBackground();

      if (splashImageAlt != null) {
        screenGraphics.drawImage(splashImageAlt, 0, 0, 0);
      }

      setDrawColor(15537243);

      // -(stateTimer & 2) alternates 0 and -2 every two frames, so the arrows bob.
      int aniOffset = -(stateTimer & 0x2);

      drawOutlinedText("<", 18 + menuOffsets[menuIndex] + aniOffset, 135, 10, 20, 15537243, 16777215);

      drawOutlinedText(">", 110 - menuOffsets[menuIndex] - aniOffset, 135, 10, 20, 15537243, 16777215);

      setDrawColor(15537243);

      if (menuIndex == 2) {
        drawOutlinedText(texts[(textIndex + menuIndex)], 10, 135, 88, 17, 15537243, 16777215);

        // With main-menu textIndex 57, the sound entry shows its label followed by text 63 or 64.
        drawOutlinedText(texts[(textIndex + (soundOn ? 6 : 7))], 52, 135, 88, 17, 15537243, 16777215);
      }
      else {
        drawOutlinedText(texts[(textIndex + menuIndex)], 22, 135, 88, 17, 15537243, 16777215);
      }
    }
    else {
      clearBackground();

      for (int i = 0; i < count; ++i)
        if (i == menuIndex) {
          setDrawColor(16181259);

          drawMenuItem(posY + i * (fontHeight + 3), textIndex, i, clipWidth, 16181259, 6820727);
        }
        else {
          setDrawColor(16777215);

          drawMenuItem(posY + i * (fontHeight + 3), textIndex, i, clipWidth, 16777215, 6820727);
        }
    }
  }

  private static int drawMenuItem(int y, int textIndex, int index, int width, int color, int outline)
  {
    // Stage labels are text 6 plus the entry number counted from 1; pause entry 1 is shifted 10 px
    // left with the sound state (text 7 or 8) beside it.
    if (state == 17) {
      String levelLabel = new StringBuffer().append(texts[6]).append(index + 1).toString();
      return drawOutlinedText(levelLabel, 0, y, 128, 17, color, outline);
    }

    String menuText = texts[(textIndex + index)];

    if ((state == 12) && (index == 1)) {
      drawOutlinedText(menuText, -10, y, width, 17, color, outline);
    }
    else {
      drawOutlinedText(menuText, 0, y, width, 17, color, outline);
    }
    if ((state == 12) && (index == 1)) {
      String soundLabel = texts[(soundOn ? 7 : 8)];

      drawOutlinedText(soundLabel, 15, y, width, 17, color, outline);
    }

    return 0;
  }

  private static void drawFooter(String leftText, String rightText)
  {
    setDrawColor(16181259);

    // Labels sit in the bottom fontHeight + 2 px; leftText uses anchor 24 (right edge) and
    // rightText anchor 20 (left edge), and null skips one.
    screenGraphics.setClip(0, 160 - (fontHeight + 2), 128, fontHeight + 2);

    if (leftText != null) {
      drawOutlinedText(leftText, 0, 160 - fontHeight, 128, 24, 16777215, 6820727);
    }

    if (rightText != null)
      drawOutlinedText(rightText, 0, 160 - fontHeight, 128, 20, 16777215, 6820727);
  }

  private static void drawFooterForState()
  {
    // Soft-key labels per state; 11 and 19 draw none here, and 19 draws its own in
    // drawTargetPanel.
    switch (state) {
    case 11:
    case 19:
      break;
    case 5:
      drawFooter("", texts[12]);

      break;
    case 12:
    case 17:
    case 3:
      drawFooter(texts[11], texts[12]);

      break;
    case 13:
      drawFooter(texts[17], texts[18]);

      break;
    case 6:
      drawFooter(texts[13], "");

      break;
    case 9:
    case 29:
      drawFooter(texts[9], texts[10]);

      break;
    case 15:
      if ((clipTextEnd) && (state == 15))
        drawFooter(texts[13], texts[14]);
      else {
        drawFooter(texts[13], texts[16]);
      }
      break;
    case 20:
      drawFooter(texts[15], "");
    }
  }

  /**
   * Moves the camera toward a point derived from target, limited to cameraMargin per frame and then
   * to the map bounds. The map bounds are applied last, so they take priority.
   */
  private static void updateCamera()
  {
    if (cameraLocked) {
      return;
    }
    // The camera may move at most cameraMargin from its current position on each axis this frame.
    int maxX = cameraX + cameraMargin;
    int minX = cameraX - cameraMargin;
    int maxY = cameraY + cameraMargin;
    int minY = cameraY - cameraMargin;

    int targetX = 0; int targetY = 0;

    if (target == null) {
      targetX = (targetY = 0);
    }
    else if (target.state == 0) {
      // Mode 11 centres the target 64 px from the left and 94 from the top.
      if (target.mode == 11) {
        targetX = (target.posX >> 8) - 64;
        targetY = (target.posY >> 8) - 94;
      } else {
        if (cameraFixed) {
          targetX = (target.posX >> 8) - 64;
        }
        else if (target.prevFacing == target.facingLeft) {
          // Facing right keeps the target 42 px from the left edge, facing left 85 px; right after
          // a turn (prevFacing differs) the camera holds its x.
          if (target.facingLeft)
            targetX = (target.posX >> 8) - 85;
          else {
            targetX = (target.posX >> 8) - 42;
          }
        }
        else targetX = cameraX;

        // Mode 2 puts the target on the bottom edge of the 142 px view; otherwise it sits 98 px
        // below the top before stage 6 and 114 px from stage 6 on.
        if (target.mode == 2) {
          targetY = (target.posY >> 8) - 142;
        }
        else if (stage >= 6)
          targetY = (target.posY >> 8) - 106 - 8;
        else {
          targetY = (target.posY >> 8) - 106 + 8;
        }
      }

      // Mode 24 leads the view 20 px in the facing direction.
      if (target.mode == 24)
        targetX += (target.facingLeft ? -20 : 20);
    }
    else {
      // A target outside state 0 gets the facing-right framing with the 114 px height.
      targetX = (target.posX >> 8) - 42;

      targetY = (target.posY >> 8) - 106 - 8;
    }
    if (targetX > maxX) {
      targetX = maxX;
    }
    else if (targetX < minX) {
      targetX = minX;
    }
    if (targetY > maxY) {
      targetY = maxY;
    }
    else if (targetY < minY) {
      targetY = minY;
    }
    if (targetX < 0) {
      targetX = 0;
    }
    else if (targetX > mapMaxX) {
      targetX = mapMaxX;
    }
    if (targetY < 0) {
      targetY = 0;
    }
    else if (targetY > mapMaxY) {
      targetY = mapMaxY;
    }
    // Auto-scroll ignores the target's x and advances cameraSpeed px per frame, except during the
    // death fade. cameraY still follows the target.
    if (camFollow) {
      if (!fadeOut) {
        cameraX += cameraSpeed;
      }
    }
    else {
      cameraX = targetX;
    }
    cameraY = targetY;
  }

  private static void updateEntities()
  {
    int i;
    // First spawns level sprites that are inactive and pass canSpawn, then updates active entities
    // and removes off-screen ones.
    for (i = 0; i < spriteCount; ++i) {
      if ((entityIndex[i] != -1) || (!canSpawn(levelData[(levelOffsets[i] + 4)], i << 2))) continue;
      spawnActor(i, true);
    }

    for (i = 0; i < entityCount; ++i) {
      Entity entity = entities[i];
      // An entity that is not alwaysActive and is off screen is removed, except the trap whose
      // script is running.
      if ((entity.alwaysActive) || (isOnScreen(entity)) || (entity == interactTarget))
      {
        entity.update();
      } else {
        entity.deactivate(false);
      }

      // a removal moved the last entity into this slot, so visit it again
      if (!entityRemoved) continue;

      --i;

      entityRemoved = false;
    }
  }

  private static boolean canSpawn(int flags, int index)
  {
    if ((flags & 0x8) == 0) {
      return false;
    }
    if ((flags & 0x4) != 0) {
      return true;
    }
    if (target == null)
    {
      return false;
    }
    // spawnBoxes holds minX, minY, maxX, maxY per sprite at index, index+1, index+2, index+3. The
    // sprite spawns when that box overlaps the 128x142 view.
    int minX = spawnBoxes[(index++)];
    int minY = spawnBoxes[(index++)];

    if ((cameraX + 128 < minX) || (cameraY + 142 < minY))
    {
      return false;
    }
    int maxX = spawnBoxes[(index++)];
    int maxY = spawnBoxes[index];

    if ((cameraX > maxX) || (cameraY > maxY))
    {
      return false;
    }
    return true;
  }

  static boolean isOnScreen(Entity entity)
  {
    // tempX is the margin in px; a margin of 16 keeps an entity active up to 16 px outside the
    // view.
    int x = entity.posX >> 8;

    int y = entity.posY >> 8;

    int margin = entity.tempX;

    if ((y >= cameraY + 142 + margin) || (y < cameraY - margin) || (x >= cameraX + 128 + margin) || (x < cameraX - margin))
    {
      return false;
    }
    return true;
  }

  public static Entity spawnActor(int type, boolean fromLevel)
  {
    // Returns null while all 60 slots are active. Level sprites use their sprite number as index
    // and load state from their record, marking flag 0x8; dynamic ones take the first free index
    // from 180 to 199 and init by type.
    if (entityCount >= 60) {
      return null;
    }
    Entity entity = entities[entityCount];

    entity.tag = entityCount;
    if (!fromLevel) {
      // dynamic entities use index slots 180..199
      for (int index = 180; index < 200; ++index) {
        if (entityIndex[index] != -1) continue;
        entity.index = index;
        entityIndex[index] = entityCount;
        break;
      }

      entity.init(type);
    }
    else {
      entity.index = type;
      entityIndex[type] = entityCount;
      entity.loadState(levelData, levelOffsets[type]);
      levelData[(levelOffsets[type] + 4)] = (byte)(levelData[(levelOffsets[type] + 4)] | 0x8);
    }

    // The count is raised before onStart, so the new entity is already inside the active range.
    ++entityCount;

    entity.onStart();

    return entity;
  }

  public static void removeActor(Entity entity, boolean fromLevel) {
    int spriteIndex = entity.index;
    entityIndex[spriteIndex] = -1;
    // Level sprites removed with fromLevel save their state into their record for a later respawn.
    if ((fromLevel) && (spriteIndex < 180)) {
      entity.saveState(levelData, levelOffsets[spriteIndex]);
    }

    --entityCount;

    // move the last entity into the freed slot
    if (entity.tag != entityCount) {
      entityRemoved = true;

      short slot = entity.tag;
      if (entities[entityCount].index >= 0) {
        entityIndex[entities[entityCount].index] = slot;
      }
      if (interactTarget == entity) {
        interactTarget = entities[entityCount];
      }
      entities[slot] = entities[entityCount];

      entities[slot].tag = slot;

      // The removed Entity object moves to the freed end slot, so the pool keeps all 60 objects.
      entities[entityCount] = entity;
    }

    entity.reset();
  }

  private static void resetEntities()
  {
    // Resets all 60 pool entities and marks all 200 sprite numbers inactive.
    for (int index = 0; index < 60; ++index)
      entities[index].reset();
    for (int index = 0; index < 200; ++index) {
      entityIndex[index] = -1;
    }
    entityCount = 0;
  }

  static Entity getActor(int index)
  {
    // Returns the active entity of a sprite number, or null for negative or inactive numbers.
    if ((index < 0) || (entityIndex[index] < 0)) {
      return null;
    }
    return entities[entityIndex[index]];
  }

  static boolean hasFlag(int id)
  {
    // Tests bit 0x10 of the sprite record's flag byte.
    if ((levelData[(levelOffsets[id] + 4)] & 0x10) != 0) return true;
    return false;
  }

  public static final void setDrawColor(int color)
  {
    screenGraphics.setColor(color);
  }
}
