/*
 * Runs a walkable venue. loadLevel reads a tile map and dialogue files, and loadLevelTables finds
 * the tables and character slots; loadGraphics then loads the tileset and sets tileScale, which
 * table replays need. Each frame, updateGame rebuilds conversation menus when flagged, replays
 * recorded matches on on-screen tables through the shared pool scene, and steps every character
 * through a numbered state machine for walking, talking, waiting and playing. render then draws
 * the map, balls, characters, prompts and pause menu. Nearly all state is static and indexed by
 * character slot or table number: characterTypes maps slots to types and tableActors pairs slots
 * with tables. Conversation directives and finishTable move characters between states, and
 * writeState and readState save and restore the same fields in the same order.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class VenueScreen extends GameScreen
  implements Controller
{
  /**
   * Per-slot state codes that drive the switch in updateGame: 0 idle (the player reads input), 1
   * walking to a destination, 2 object message shown, 3 in a conversation, 4 playing at a table, 5
   * walking up to the player, 6 waiting at a table, 7 heading to a scripted match, 8 ready to
   * start it, 9 following another character.
   */
  public static int[] characterStates;
  /**
   * False until loadLevel has placed the characters and run the opening scripts; endGame clears it
   * so the next load places characters again.
   */
  public static boolean levelLoaded = false;
  /**
   * While true, updateGame returns at once, render paints activeScreen, and keys go to
   * activeScreen instead of the venue.
   */
  public static boolean menuOpen = false;
  /**
   * -1 means no level is loaded; loadLevel compares against it to decide whether the dialogue
   * files must be read again.
   */
  public static int levelIndex = -1;
  /**
   * Set by directive 18 after the best score is recorded; loadLevel clears it.
   */
  public static boolean dialoguePending = false;
  /**
   * The panel that receives keys and is painted while menuOpen is set; pauseGame points it at
   * gameMenu, the stats item switches it to statsScreen, and resumeGame sets it to null.
   */
  public static Screen activeScreen;
  public static Screen statsScreen;
  public static Menu gameMenu = new Menu();
  /**
   * Holds the menu title label rather than an action; attach(Screen, ClipPanel) reacts only to the
   * other three items.
   */
  public static ClipPanel menuItemContinue = new ClipPanel(false);
  public static ClipPanel menuItemMain = new ClipPanel(true);
  public static ClipPanel menuItemStats = new ClipPanel(true);
  public static ClipPanel menuItemQuit = new ClipPanel(true);
  public static final String[] objectNames = { "MONEY", "CUE" };
  /**
   * Indexed by GameProgress.difficulty in the stats panel, so difficulty must stay within 0 to 3.
   */
  public static final String[] statusNames = { "STANDARD", "2 PIECE", "BOSS N7", "BATABUSHKA" };
  /**
   * One name mask per level; loadLevelTables ORs into GameProgress.score every entry through the current
   * level.
   */
  public static final int[] characterMasks = { 3, 263056, 1, 131104, 655424, 2048, 1024 };
  /**
   * One row per level, giving the character type seated in each slot. loadLevelTables makes the
   * row characterTypes, so every row starts with type 0 in slot 0, the player, which reads input,
   * and type 1 in slot 1, which other code treats specially.
   */
  public static final int[][] tableSeatLayouts = { {0, 1, 4, 9, 8, 7, 19, 18, 17}, {0, 1, 4, 9, 8, 7, 19, 18, 17},
    {0, 1, 4, 9, 8, 7, 5, 3, 19, 18, 17}, {0, 1, 4, 9, 8, 7, 5, 6, 19, 18, 17},
    {0, 1, 4, 9, 8, 7, 5, 11, 3, 19, 18, 17}, {0, 1, 4, 9, 8, 7, 5, 10, 19, 18, 17},
    {0, 1, 4, 9, 8, 7, 5, 10, 11, 6, 19, 18, 17} };
  /**
   * Indices 0 to 3 match the walking directions in characterDirs (up, right, down, left); 4 is
   * standing and 5 the shot pose. characterAnimStates indexes characterSprites[0] with these
   * values.
   */
  public static final String[] walkAnimNames =
  {
    "walk-up", "walk-right", "walk-down", "walk-left", "stand", "shoot"
  };
  /**
   * Three animation files that loadGraphics loads and unloadGraphics releases; the constructor
   * keeps the Animation objects taken from them in the static fields below.
   */
  public static AnimFile characterAnims;
  public static AnimFile portraitAnims;
  public static AnimFile ballAnims;
  public static Animation[][] characterSprites = new Animation[1][walkAnimNames.length];
  public static Animation portraitSprite;
  public static Animation ballSprite;
  public static Animation bubbleSprite;
  /**
   * Camera offset in screen pixels, added to every drawn position; updateGame keeps it between 0
   * and the negative of the map size less the screen size.
   */
  public int cameraX = 0;
  public int cameraY = 0;
  /**
   * Layer A holds tileset indices plus one for drawing, and a value of 0 or less is painted as
   * flat colour. Layer B is the object layer, with the kind in bits 4 to 7 and the detail in bits
   * 0 to 3.
   */
  private static short[] levelTilesA, levelTilesB;
  public static int mapWidth;
  public static int mapHeight;
  /**
   * Size of one map cell in world units, the units of characterPositions; tilePixelWidth is the
   * same cell on screen.
   */
  public static int tileWidth, tileHeight;
  /**
   * World-unit size of the map, used to clamp tap and collision points.
   */
  public static int mapPixelWidth;
  public static int mapPixelHeight;
  private static int imageWidth, imageHeight;
  public static String levelMapPath;
  private static Image levelImage;
  private static int characterCount = 1;
  /**
   * characterTargets is each character's home point, the one idle logic sends it back to.
   */
  private static int[][] characterPositions, characterTargets;
  /**
   * characterSeatIds holds a conversation index that state 5 starts once the character reaches the
   * player; 0 means none.
   */
  private static int[] characterAnimStates, characterFrames, characterTimers, characterTypes, characterSeatIds;
  /**
   * Speaker index passed to the left prompt for the current line.
   */
  private static int lastConversationTable = -1;
  private static int tableCount = 0;
  /**
   * Table whose replay is being played through the shared pool scene, or -1; advanceActiveTable
   * moves it round-robin over the tables on screen.
   */
  private static int tableOfActorIndex = 0;
  /**
   * Top-left map cell of each table.
   */
  private static int[][] tableCells;
  /**
   * A bit per table, set when the table is two cells wide and three tall rather than three wide
   * and two tall.
   */
  private static int tableFlipMask = 0;
  /**
   * World-unit insets from a table's cell edge to its playing area.
   */
  private static int tableMargin = 24;
  private static int tableMarginY = 24;
  /**
   * Per table: 1 idle layout, 2 replay running, 3 waiting for its shooter to reach the spot, 4 the
   * player's own match; drawTableShots skips tables left at 0.
   */
  private static int[] tableStates;
  /**
   * Screen-pixel ball positions, 16 slots per table at tableIndex * 16 + ball, filled by
   * buildTableShots.
   */
  private static int[][] tableSeatPoints;
  /**
   * Only saved and restored along with the table.
   */
  private static int[] tableFlags;
  /**
   * Passed to PoolGame.mapTurnCode to choose ball frames; it comes from the replay's currentPlayer
   * or is a random 1 or 2.
   */
  private static int[] tableGameIds;
  /**
   * A bit per ball slot to draw, copied from PoolGame.activeBalls.
   */
  private static int[] tableSpriteMasks;
  private static Vector[] tableReplayQueues;
  private static byte[][] tableReplayData;
  /**
   * Index of the next replay frame for each table, wrapped at the queue size in
   * advanceActiveTable.
   */
  private static int[] shotTargetIndex;
  /**
   * Replay path per table, null or empty when the table shows a random layout; writeState saves it
   * so readState can load the replay again.
   */
  private static String[] tableSeatNames;
  /**
   * Where a table's first actor stands to shoot; it starts at the left seat and updateTableShot
   * moves it to follow the replayed cue position.
   */
  public static int[][] tableDestinations;
  /**
   * Element [0] is the first actor (the shooter) and [1] the second, both as character slots; -1
   * means empty.
   */
  private static int[][] tableActors;
  /**
   * Span of columns holding kind 0 detail 9 tiles in the bottom four rows, narrowed by one on each
   * side; idle points and slot 1's pacing use it.
   */
  public static int leftmostTableCol = 0;
  public static int rightmostTableCol = 0;
  /**
   * These five event fields describe a match started by directive 4: opponent type, mode, kind,
   * table and countdown. States 7 and 8 read them.
   */
  private static int eventTableA;
  private static int eventKind;
  private static int eventTableB;
  private static int eventTable;
  private static int eventTimer;
  /**
   * Passed as the last argument of enterTable, which hands it to GameFlow.setTurnCount; directive
   * 24 sets it and finishTable resets it to 1.
   */
  private static int pendingSound;
  private static int eventDelay = 1000;
  /**
   * One conversation per index from the dialogue files; getConversation reads null entries on
   * demand, and releaseConversation can set them back to null.
   */
  private static Vector conversations = new Vector();
  /**
   * A bit per conversation. A set bit keeps the conversation from being offered or read; directive
   * 11 sets bits, directive 10 clears them, and an auto-started conversation sets its own bit.
   */
  private FlagSet openingFlags = null;
  /**
   * A set bit marks a conversation as pending for its character even when its priority is 0.
   */
  private FlagSet responseFlags = null;
  /**
   * A set bit makes an available conversation start on its own instead of being listed as a
   * choice.
   */
  private FlagSet eventFlags = null;
  /**
   * Per character slot, a generated conversation whose choices jump to every conversation
   * currently available to that character; tapCharacter opens it.
   */
  private LevelData[] conversationStates = null;
  /**
   * Per slot, the pending conversations found by the last refresh; saved and restored from slot 1
   * up.
   */
  private static FlagSet[] conversationProgress = null;
  /**
   * Conversation indices that loadLevel runs; -1 when the dialogue file has none.
   */
  private static int openingConversation;
  private static int autoStartConversation;
  private static int conversationDataLength;
  private static short[] conversationOffsets;
  /**
   * conversationOffsets gives each conversation's start in conversationData, so conversations are
   * parsed lazily from this one buffer.
   */
  private static byte[] conversationData;
  /**
   * A bit per character type that may hold each conversation; 0 means no character holds it.
   */
  private static int[] conversationMasks;
  /**
   * Makes the next updateGame rebuild the conversation menus, so code elsewhere that changes state
   * only needs to set it.
   */
  public static boolean dialogueDirty = true;
  /**
   * A bit per slot; drawCharacters draws a pulsing marker over each set slot.
   */
  public static int seenCharacters = 0;
  /**
   * A bit per slot, set by setDestination and cleared by clearDestination or a failed route; many
   * checks use it to tell whether a character is still walking.
   */
  private static int destinationMask = 0;
  private static int[][] characterDestinations = null;
  private static int[] characterDestinationTable = null;
  /**
   * The direction a character was blocked in while side-stepping, or -1 when not blocked.
   */
  private static int[] characterBlockedDir = null;
  /**
   * Entry point taken from the map; reaching it puts a character into state 6 and, for the player,
   * leaves the venue.
   */
  private static int[] playerPosition = new int[2];
  /**
   * Slot followed in state 9, or -1 when none.
   */
  private static int[] characterTargetTable;
  /**
   * A 16.16 phase kept within 0 to 65536, which drawFlash turns into the marker size.
   */
  public static int shakePhase = 0;
  private int blinkTimer = 0;
  private int blinkInterval = 500;
  private boolean blinkOn = false;
  /**
   * Set by directive 16 and reset to 100 on every command run.
   */
  public static int pendingWait = 100;
  private static Vector replayNames = new Vector();
  /**
   * Screen pixels per world unit in 16.16, set by loadGraphics; 65536 means 1:1 until then.
   */
  public static int tileScale = 65536;
  public static int tilePixelWidth = 0;
  public static int tilePixelHeight = 0;
  /**
   * Set when tables were built before the level image was loaded, so loadGraphics loads the
   * replays once tileScale is known.
   */
  private static boolean needsTableInit = false;
  /**
   * -999999999 means not started. The first call to updatePlayerInput sets 600, and reaching 0
   * starts a conversation chosen from slot 1's menu.
   */
  private static int timeoutTimer = -999999999;
  /**
   * Scratch set reused by refreshConversationStates, which sizes it to the conversation count.
   */
  private static FlagSet dialogueQueue = null;
  /**
   * Shared static scratch buffers; the next call that uses one overwrites its contents.
   */
  private static int[] tmpPointA = new int[2];
  private static int[] shotBuf = new int[2];
  private static int[] tmpPointC = new int[2];
  /**
   * Countdown for retrying advanceActiveTable while no replay is running.
   */
  private static int objectTimer = 1000;
  /**
   * Table of the player's own match, or -1 outside one.
   */
  public static int activeTableIndex = -1;
  public static LevelData activeConversation = null;
  /**
   * Last index passed to startConversationAt, saved so readState can restore the conversation.
   */
  public static int conversationIndex = -1;
  public static int conversationChoice = 0;
  public static int conversationActor = -1;
  public static int conversationLine = 0;
  /**
   * -1 means no stake has been set yet, in which case enterTable picks a default; finishTable pays
   * out or charges the stake.
   */
  public static int winStake = -1;
  /**
   * 0 pays on a win and charges on a loss, 1 only charges on a loss, and 2 only shows messages.
   */
  public static int winMode = 0;
  public static int winLow = 0;
  public static int winHigh = 0;
  /**
   * Conversation index that finishTable starts after a win (nextTableOnLose after a loss), or -1
   * for none; set by directive 12.
   */
  public static int nextTableOnWin = -1;
  public static int nextTableOnLose = -1;
  public static String objectMessage;
  public static boolean savedDirty = true;
  /**
   * Current facing per slot: 0 up, 1 right, 2 down, 3 left.
   */
  private int[] characterDirs = null;
  private int[] hitBoxA = new int[4];
  private int[] tmpVector = new int[2];
  private int[] tmpVectorB = new int[2];
  /**
   * Time per walking frame; moveCharacter advances the frame once per elapsed period.
   */
  private int walkFrameTime = 200;
  private int[] characterFrameTimers = null;
  /**
   * walkPhase accumulates 16.16 time, and walkStep is the whole number of world units to move this
   * frame.
   */
  public int walkPhase = 0;
  public int walkStep = 1;
  private static int[] shotTargetBuf = new int[2];
  /**
   * Fade passed for labels marked dirty; drawMenuLabels sets it to 0.
   */
  private static int labelFade = 65536;
  public static String menuLabelLeft;
  public static String menuLabelRight;
  public static int menuLeftColor;
  public static int menuRightColor;
  /**
   * Set when updateLabels changes a label's text; a dirty label is drawn with labelFade instead of
   * the full 65536.
   */
  public static boolean leftLabelDirty = true;
  public static boolean rightLabelDirty = true;

  /**
   * Linear search for the slot holding a character type; returns -1 when that type is not in this
   * level's layout.
   */
  private static int characterIndexOf(int characterType)
  {
    for (int i = 0; i < characterTypes.length; i++) {
      if (characterTypes[i] == characterType) {
        return i;
      }
    }

    return -1;
  }

  /**
   * Returns 18 for any slot outside characterTypes instead of failing.
   */
  private static int characterTypeOf(int characterIndex)
  {
    if ((characterIndex >= 0) && (characterIndex < characterTypes.length)) {
      return characterTypes[characterIndex];
    }

    return 18;
  }

  private static int characterCount() {
    return characterTypes.length;
  }

  /**
   * Builds a resource path from the dialogue's replay names; for example, a name "x" becomes
   * "/x.replay". The index must be below the number of names read.
   */
  public static final String replayPath(int tableIndex) {
    return new String("/" + (String)replayNames.elementAt(tableIndex) + ".replay");
  }

  /**
   * The reason text is not stored; only the flag changes.
   */
  public static final void markDialogueDirty(String reason) {
    dialogueDirty = true;
  }

  /**
   * Writes the state directly with no checks; the reason argument is not used.
   */
  public static final void setCharacterState(int character, int state, String reason) {
    characterStates[character] = state;
  }

  /**
   * Loads the three animation files and takes one character sprite per walkAnimNames entry plus
   * the portrait, ball and bubble sprites. It then builds the game menu, the labels and the stats
   * panel, and sets ready last.
   */
  public VenueScreen()
  {
    super(false);
    characterAnims = new AnimFile("/character.is.anim", false, false, false);
    for (int i = 0; i < 1; i++)
      for (int j = 0; j < walkAnimNames.length; j++)
        characterSprites[i][j] = characterAnims.getAnim("ronnie-" + walkAnimNames[j]);

    portraitAnims = new AnimFile("/portraits.is.anim", false, false, false);
    portraitSprite = portraitAnims.getAnim("portrait");

    ballAnims = new AnimFile("/smallballs.is.anim", false, false, false);
    ballSprite = ballAnims.getAnim("ball");
    bubbleSprite = ballAnims.getAnim("bubble");

    initMenu();
    updateLabels();

    // Stats panel shown over the venue: money and difficulty rows, then six match statistics.
    statsScreen = new Screen()
      {
        public final void show() {
          short fontHeight = BaseScreen.smallFont.getHeight();
          bounds.left = 10;
          // The panel is twelve small-font rows high, centred vertically, with a 10-pixel side
          // margin.
          bounds.top = (short)((GameScreen.screenHeight - 12 * fontHeight) / 2);
          bounds.width = (short)(GameScreen.screenWidth - 20);
          bounds.height = (short)(12 * fontHeight);
        }

        public final void hide() {
        }

        public final void update() {
        }

        private void drawPanelFrame(Graphics graphics) {
          if (Animation.clipDirty) {
            // Resets the clip to the whole screen once other drawing has changed it.
            graphics.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
            Animation.clipDirty = false;
          }
          graphics.setColor(3293555);
          // The fill and its outline share one colour; a second outline is drawn one pixel
          // outside.
          graphics.drawRect(bounds.left, bounds.top, bounds.width, bounds.height);
          graphics.fillRect(bounds.left, bounds.top, bounds.width, bounds.height);
          graphics.setColor(16777215);
          graphics.drawRect(bounds.left - 1, bounds.top - 1, bounds.width + 2, bounds.height + 2);
        }

        public final void paint(Graphics graphics) {
          short fontHeight = BaseScreen.smallFont.getHeight();
          drawPanelFrame(graphics);
          VenueScreen.drawCentered(graphics, GameFlow.font, "PLAYER STATS", GameScreen.screenWidth >> 1, bounds.top + fontHeight / 2);
          int labelX = bounds.left + 4;
          int valueX = bounds.left + bounds.width / 2;
          int rowY = bounds.top + GameFlow.font.getHeight() + 4;
          // Two rows: money with a dollar sign, then the difficulty name.
          for (int i = 0; i < 2; i++)
          {
            BaseScreen.hintFont.drawString(graphics, VenueScreen.objectNames[i], labelX, rowY + fontHeight * i, bounds);
            String value;
            switch (i)
            {
            case 0:
              value = "$" + GameProgress.getMoney();
              break;
            case 1:
              value = VenueScreen.statusNames[GameProgress.difficulty];
              break;
            default:
              value = "?";
            }

            BaseScreen.hintFont.drawString(graphics, value, valueX, rowY + fontHeight * i, bounds);
          }

          // Leaves one blank row after the two summary rows.
          int statsY = rowY + fontHeight * 3;
          int valueRight = bounds.left + bounds.width / 5 * 4;
          for (int i = 0; i < 6; i++)
          {
            int statValue = GameFlow.getStat(2, i);
            int isPercent = 0;
            // Rows 1 and 3 are shown as percentages of rows 0 and 2; for example, 10 over 40 gives
            // 25%, and a total of 0 gives 0% instead of dividing by zero.
            if ((i == 3) || (i == 1)) {
              int total = GameFlow.getStat(2, i == 3 ? 2 : 0);
              if (total > 0) statValue = statValue * 100 / total; else
                statValue = 0;
              isPercent = 1;
            }

            BaseScreen.hintFont.drawString(graphics, GameFlow.statLabels[i], labelX, statsY + fontHeight * i, bounds);
            BaseScreen.hintFont.drawString(graphics, "" + statValue + (isPercent != 0 ? "%" : ""), valueRight, statsY + fontHeight * i, bounds);
          }
        }

        public final boolean handleKeys(int keys, int keyCode) {
          // Bit 0x10 is the fire/select key, which closes the panel.
          if ((keys & 0x10) != 0) { VenueScreen.this.resumeGame();
            return true; }
          return false;
        }
      };
    // The panel reports to this screen, so a fire press can return to the game.
    statsScreen.controller = this;
    statsScreen.show();
    ready = true;
  }

  /**
   * Channel 0 plays only while the menu is closed and sound is on. The stop always comes
   * first so a resume restarts the track rather than stacking it.
   */
  public final void updateMusic()
  {
    Options.setFlag(0, true);
    Options.setFlag(1, false);

    if (PoolStarScreen.soundEnabled) Options.reset(0);

    if ((!menuOpen) && (PoolStarScreen.soundEnabled))
      Options.play(0, 2, true, 0);
  }

  /**
   * Creates fresh labels on each call; gameMenu.update then lays the items out again.
   */
  public final void buildMenus() {
    menuItemContinue.child = new TextLabel(GameFlow.font, "GAME MENU");
    menuItemMain.child = new TextLabel(BaseScreen.smallFont, "CONTINUE");
    menuItemStats.child = new TextLabel(BaseScreen.smallFont, "PLAYER STATS");
    menuItemQuit.child = new TextLabel(BaseScreen.smallFont, "MAIN MENU");
    gameMenu.update();
  }

  private void initMenu() {
    buildMenus();
    // Full screen width, four menu-bar heights tall, centred vertically.
    gameMenu.bounds.width = (short)GameScreen.screenWidth;
    gameMenu.bounds.left = 0;
    gameMenu.bounds.height = (short)(4 * PoolStarScreen.barImage.frameHeight(0));
    gameMenu.bounds.top = (short)((GameScreen.screenHeight - gameMenu.bounds.height) / 2);
    gameMenu.add(menuItemContinue);
    gameMenu.add(menuItemMain);
    gameMenu.add(menuItemStats);
    gameMenu.add(menuItemQuit);
    gameMenu.controller = this;
    gameMenu.show();
  }

  public final void attach(Screen paramScreen) {
    activeScreen = paramScreen;
  }

  public final void pauseGame() {
    // menuOpen changes first because updateLabels and updateMusic both read it.
    menuOpen = true;
    updateLabels();
    updateMusic();
    attach(gameMenu);
  }

  public final void resumeGame() {
    menuOpen = false;
    // Clearing activeScreen stops render and key handling from using the panel.
    activeScreen = null;
    updateMusic();
    updateLabels();
  }

  /**
   * Handles a chosen item of gameMenu. CONTINUE resumes and PLAYER STATS swaps in the stats panel.
   * MAIN MENU saves progress, marks the next game as new and shows the main menu, then clears the
   * pause so the venue is not left paused.
   */
  public final void attach(Screen paramScreen, ClipPanel paramClipPanel)
  {
    if (paramScreen == gameMenu) {
      if (paramClipPanel == menuItemMain)
        resumeGame();
      if (paramClipPanel == menuItemStats)
        attach(statsScreen);
      if (paramClipPanel == menuItemQuit)
      {
        GameApp.saveProgress();
        GameProgress.isNewGame = true;
        GameApp.showMenu();
        resumeGame();
      }
    }
  }

  // Scales a world coordinate by tileScale (16.16 fixed point) into screen pixels.
  public static final int tilesToPixels(int value)
  {
    // Builds the 16.16 value from the magnitude so that shifting a negative number keeps its size.
    int fixedValue = value < 0 ? -(-value << 16) : value << 16;
    // Multiplies two 16.16 values in 64 bits and shifts back by 16; for example, tileScale 32768
    // and value 40 give 20.
    int result = ((tileScale ^ fixedValue) & 0x8000000) != 0
      ? -(int)((long)-tileScale * fixedValue >> 16)
      : (int)((long)tileScale * fixedValue >> 16);
    // Drops the fraction toward zero for both signs.
    if (result < 0)
      return -(-result >> 16);
    return result >> 16;
  }

  // Inverse of tilesToPixels.
  public static final int pixelsToTiles(int value) {
    int fixedValue = value < 0 ? -(-value << 16) : value << 16;
    // Divides by tileScale in 16.16; with tileScale 32768, a value of 20 gives 40.
    int result = (int)(((long)fixedValue << 16) / tileScale);
    if (result < 0)
      return -(-result >> 16);
    return result >> 16;
  }

  public final void loadGraphics() {
    try {
      // Tileset image for this level; its width fixes the on-screen tile size.
      levelImage = Image.createImage(levelMapPath);
      imageWidth = levelImage.getWidth();
      imageHeight = levelImage.getHeight();
      // The tileset is five tiles across and tiles are square; for example, a 160-pixel-wide image
      // gives 32-pixel tiles.
      tilePixelWidth = imageWidth / 5;
      tilePixelHeight = tilePixelWidth;
      // Screen pixels per world unit in 16.16: a 32-pixel tile over a 64-unit tileWidth gives
      // 32768.
      tileScale = (int)(((long)(tilePixelWidth << 16) << 16) / (tileWidth << 16));
      // Replays can only be placed once tileScale is known, because buildTableShots converts
      // through tilesToPixels.
      if (needsTableInit) {
        loadReplays();
        needsTableInit = false;
      }
    } catch (IOException localIOException) {
    }
    // The animations load even when the image failed to load.
    characterAnims.load();
    portraitAnims.load();
    ballAnims.load();
  }

  public final void unloadGraphics() {
    levelImage = null;
    characterAnims.unload();
    portraitAnims.unload();
    ballAnims.unload();
  }

  /**
   * Forces loadLevel to treat the next index as a new level and place the characters again.
   */
  public final void resetLevel() {
    levelLoaded = false;
    levelIndex = -1;
  }

  public final void loadLevel(int paramInt)
  {
    // A different level index means a new day: the dialogue state is rebuilt and the opening
    // conversation runs.
    boolean day = paramInt != levelIndex;
    dialoguePending = false;

    if (day)
    {
      resetDialogueState();
      String eventsFile = "/day" + (paramInt + 1) + ".dialog";
      // The language file and the events file are read, in that order, into the same dialogue
      // state.
      loadDialogue("/day" + (paramInt + 1) + "_" + "en" + ".dialog");
      loadDialogue(eventsFile);
      timeoutTimer = -999999999;
      // Per-slot menus are dropped so that refreshConversationStates below creates them again for
      // the new layout.
      conversationStates = null;
      dialogueQueue = new FlagSet(32);
    }
    // Map format: UTF tileset path, width, height, tile width and tile height, then two layers of
    // shorts with run-length coding.
    InputStream localInputStream = Application.instance.getClass().getResourceAsStream("/all_levels2_1.bin");
    DataInputStream binStream = new DataInputStream(localInputStream);
    // levelIndex is set before reading, so later calls compare against this level even if reading
    // fails.
    levelIndex = paramInt;
    System.out.println("VenueScreen.loadLevel: Reading Map...");
    Application.keepAlive();
    try
    {
      levelMapPath = binStream.readUTF();
      mapWidth = binStream.readInt();
      mapHeight = binStream.readInt();
      tileWidth = binStream.readInt();
      tileHeight = binStream.readInt();
      mapPixelWidth = (mapWidth * tileWidth);
      mapPixelHeight = (mapHeight * tileHeight);
      levelTilesA = new short[mapHeight * mapWidth];
      for (int i = 0; i < mapHeight; i++)
        for (int j = 0; j < mapWidth; j++) {
          levelTilesA[(i * mapWidth + j)] = binStream.readShort();
          // -275 marks a run: count followed by the repeated tile
          if (levelTilesA[(i * mapWidth + j)] == -275)
          {
            // Example: the shorts -275, 5, 7 fill five cells with 7; j then moves on by four, so
            // the loop's increment lands just after the run.
            short k = binStream.readShort();
            short s3 = binStream.readShort();
            for (int m = 0; m < k; m++)
              levelTilesA[(i * mapWidth + j + m)] = s3;
            j += k - 1;
          } }
      // Object layer, with the same encoding.
      levelTilesB = new short[mapHeight * mapWidth];
      for (int i = 0; i < mapHeight; i++)
        for (int j = 0; j < mapWidth; j++) {
          levelTilesB[(i * mapWidth + j)] = binStream.readShort();
          if (levelTilesB[(i * mapWidth + j)] == -275)
          {
            short n = binStream.readShort();
            short s4 = binStream.readShort();
            for (int i1 = 0; i1 < n; i1++)
              levelTilesB[(i * mapWidth + j + i1)] = s4;
            j += n - 1;
          } }
      binStream.close();
      System.out.println("VenueScreen.loadLevel: Processing...");
      Application.keepAlive();
      loadLevelTables(paramInt);
    } catch (IOException localIOException2) {
    }
    System.out.println("VenueScreen.loadLevel: Finishing...");
    Application.keepAlive();
    // The per-slot conversation arrays are sized from the layout that loadLevelTables just read.
    int count = characterCount();
    conversationStates = new LevelData[count];
    conversationProgress = new FlagSet[count];
    refreshConversationStates();
    seenCharacters = 0;
    // Only the first load of this level places characters and runs the scripts; loading the same
    // level again skips them.
    if (!levelLoaded) {
      placeCharacters(levelIndex);
      int opening = openingConversation;
      // The opening conversation runs only on a new day; the auto-start conversation runs on every
      // first load.
      if ((day) && (opening != -1))
        runConversationCommands(getConversation(opening), 0);
      int autoStart = autoStartConversation;
      if (autoStart != -1)
        runConversationCommands(getConversation(autoStart), 0);
      levelLoaded = true;
    }
  }

  /**
   * True when bit characterType is set in the conversation's mask; for example, mask 6 and type 2
   * give true.
   */
  public final boolean isSeatFlagSet(int conversationIndex, int characterType)
  {
    if ((conversationMasks[conversationIndex] & 1 << characterType) != 0) {
      return true;
    }
    return false;
  }

  /**
   * Rebuilds each non-player character's choice menu from the conversations that pass three tests:
   * the mask includes its type, the opening bit is clear, and the conditions pass on score and
   * money. Event conversations are started directly instead of being listed.
   */
  private void refreshConversationStates()
  {
    // Grows the scratch set to hold one bit per conversation.
    if (conversations.size() > dialogueQueue.capacity)
    {
      dialogueQueue.resize(conversations.size());
      dialogueQueue.clear();
    }
    int k = characterCount();
    // Slot 0 is the player, so menus start at slot 1; characters still walking keep their old
    // menu.
    for (int i = 1; i < k; i++)
    {
      int j = characterTypeOf(i);
      if ((destinationMask & 1 << i) == 0)
      {
        if (conversationStates[i] == null)
        {
          conversationStates[i] = LevelData.create();
          conversationProgress[i] = new FlagSet(conversations.size());
        }
        else {
          // On later passes, the previous pending set is kept in dialogueQueue for the comparison
          // below.
          dialogueQueue.copyFrom(conversationProgress[i].bits);
        }
        LevelData conversation = conversationStates[i];
        conversation.clearCounters();
        conversationProgress[i].clear();
        for (int c = 0; c < conversations.size(); c++) {
          // A conversation with no holder, or whose opening bit is set, is released so its parsed
          // form is freed.
          if (conversationMasks[c] == 0)
            releaseConversation(c);
          else if (isSeatFlagSet(c, j)) {
            if (openingFlags.get(c))
              releaseConversation(c);
            else {
              LevelData conversation2 = getConversation(c);
              // -1 means the conditions pass.
              int result = conversation2.checkConditions(GameProgress.getScore(), GameProgress.getMoney());
              if (result == -1) {
                if (!eventFlags.get(c))
                {
                  // add this conversation as a response option that jumps to it
                  conversation.flagNames[conversation.flagCount] = new String(conversation2.name);
                  // Builds a choice directive: command 3 in the top byte and the target
                  // conversation in bits 16 to 23, with the low 16 bits kept. Conversation 5 gives
                  // 0x0305 in the top two bytes.
                  conversation.flagParams[conversation.flagCount][0] &= 0xffffff;
                  conversation.flagParams[conversation.flagCount][0] |= 0x3000000;
                  conversation.flagParams[conversation.flagCount][0] &= ~0xff0000;
                  conversation.flagParams[conversation.flagCount][0] |= c << 16;
                  conversation.flagCount++;
                }
                // Conversations with a priority or a response bit count as pending for this
                // character.
                if ((conversation2.priority > 0) || (responseFlags.get(c))) {
                  conversationProgress[i].set(c);
                }
              }
            }
          }
        }
        // What remains of the previous pending set after removing the new one decides whether the
        // slot's marker is set.
        dialogueQueue.subtract(conversationProgress[i]);
        if (dialogueQueue.any()) {
          seenCharacters |= 1 << i;
        }
        // Auto-start waits while the player is in a conversation or reading an object message.
        if ((characterStates[0] != 3) && (characterStates[0] != 2)) {
          dialogueQueue.copyFrom(conversationProgress[i].bits);
          dialogueQueue.retain(eventFlags);
          if (dialogueQueue.any()) {
            // The lowest-numbered pending event conversation wins; setting its opening bit keeps
            // it from starting again.
            int next = dialogueQueue.nextSetBit(0);
            openingFlags.set(next);
            setActiveConversationPick(i, next);
          }
        }
      }
    }
  }

  /**
   * True when both axis distances are within one tileWidth, for example 50 and 60 with tileWidth
   * 64; tileWidth is used for the vertical test too.
   */
  private boolean isCloseTo(int characterA, int characterB) {
    int distX = characterPositions[characterA][0] - characterPositions[characterB][0] < 0 ? -(characterPositions[characterA][0] - characterPositions[characterB][0]) : characterPositions[characterA][0] - characterPositions[characterB][0];
    int dist = characterPositions[characterA][1] - characterPositions[characterB][1] < 0 ? -(characterPositions[characterA][1] - characterPositions[characterB][1]) : characterPositions[characterA][1] - characterPositions[characterB][1];
    if ((distX <= tileWidth) && (dist <= tileWidth))
      return true;
    return false;
  }

  private boolean isNearPlayer(int character) {
    return isCloseTo(0, character);
  }

  /**
   * A character other than slot 1 who is away from the player leaves any table, remembers the
   * conversation and walks over in state 5. Otherwise the conversation starts now if the player is
   * idle or walking; in any other player state nothing happens.
   */
  public final void setActiveConversationPick(int characterIndex, int conversationIndex)
  {
    if ((characterIndex != 1) && (!isNearPlayer(characterIndex))) {
      freeTableOfActor(characterIndex);
      characterSeatIds[characterIndex] = conversationIndex;
      setDestination(characterIndex, characterPositions[0]);
      // Comes after setDestination, because setDestination sets state 1.
      setCharacterState(characterIndex, 5, "doAutoStart");
    }
    else if ((characterStates[0] == 0) || (characterStates[0] == 1))
    {
      startConversationAt(conversationIndex, characterTypeOf(characterIndex), false);
    }
  }

  /**
   * The sets start at 32 bits; the reads in loadDialogue fill them.
   */
  public final void resetDialogueState()
  {
    openingFlags = new FlagSet(32);
    openingFlags.clear();
    responseFlags = new FlagSet(32);
    responseFlags.clear();
    eventFlags = new FlagSet(32);
    eventFlags.clear();
    // Both lists are cleared, so the files loaded next fill them from index 0.
    replayNames.removeAllElements();
    conversations.removeAllElements();
  }

  public final void loadDialogue(String path)
  {
    System.out.println("loadBinaryDialogue " + path);
    Application.keepAlive();
    InputStream localInputStream = getClass().getResourceAsStream(path);
    // A missing dialogue file is skipped silently, keeping the earlier state.
    if (localInputStream == null) return;
    DataInputStream paramInputStream = new DataInputStream(localInputStream);
    try {
      // Format: conversation count, three flag sets, opening and auto-start indices, replay names,
      // one mask per conversation, data length, one offset per conversation, then the data bytes.
      int totalCommands = paramInputStream.readInt();
      openingFlags.read(paramInputStream);
      responseFlags.read(paramInputStream);
      eventFlags.read(paramInputStream);
      openingConversation = paramInputStream.readInt();
      autoStartConversation = paramInputStream.readInt();
      int replayCount = paramInputStream.readInt();
      for (int i = 0; i < replayCount; i++) {
        replayNames.addElement(paramInputStream.readUTF());
      }
      System.out.println("read " + replayCount + " replay file names");
      conversationMasks = new int[totalCommands];
      for (int i = 0; i < totalCommands; i++) {
        conversationMasks[i] = paramInputStream.readInt();
      }
      System.out.println("read " + totalCommands + " characterMasks");
      conversationDataLength = paramInputStream.readInt();
      conversationOffsets = new short[totalCommands];
      for (int i = 0; i < totalCommands; i++) {
        conversationOffsets[i] = paramInputStream.readShort();
      }
      System.out.println("read " + totalCommands + " conversation offsets");
      conversationData = new byte[conversationDataLength];
      paramInputStream.readFully(conversationData);
      System.out.println("read " + conversationDataLength + " bytes conversation data");
      paramInputStream.close();
      // Conversations that are disabled or have no holder are left null and parsed only when
      // requested.
      for (int i = 0; i < totalCommands; i++) {
        LevelData paramNPC = null;
        if ((!openingFlags.get(i)) && (conversationMasks[i] != 0)) {
          paramNPC = readConversation(i);
        }
        conversations.addElement(paramNPC);
      }
    }
    catch (IOException localIOException)
    {
    }
    Application.keepAlive();
  }

  /**
   * Parses a conversation on first use and caches it in conversations.
   */
  public static final LevelData getConversation(int index)
  {
    LevelData conversation = (LevelData)conversations.elementAt(index);
    if (conversation == null)
    {
      conversation = readConversation(index);
      conversations.setElementAt(conversation, index);
    }
    return conversation;
  }

  public static final LevelData readConversation(int conversationIndex)
  {
    LevelData conversation = LevelData.newInstance();
    // Streams from the conversation's offset to the end of the shared data.
    ByteArrayInputStream stream = new ByteArrayInputStream(conversationData, conversationOffsets[conversationIndex], conversationDataLength - conversationOffsets[conversationIndex]);
    conversation.read(new DataInputStream(stream));
    // Marking the opening and auto-start conversations as loaded makes runConversationCommands
    // skip its closing clean-up for them.
    if ((conversationIndex == openingConversation) || (conversationIndex == autoStartConversation))
      conversation.loaded = true;
    return conversation;
  }

  /**
   * The conversation being shown is never freed.
   */
  public static final void releaseConversation(int index)
  {
    LevelData npc = (LevelData)conversations.elementAt(index);
    if ((npc != null) && (npc != activeConversation))
    {
      npc.release();
      conversations.setElementAt(null, index);
    }
  }

  /**
   * Centre of the table's playing area. For example, an unflipped table at cell (2,3) with 64-unit
   * tiles and 24-unit margins spans x 152 to 296 and y 216 to 296, giving (224, 256).
   */
  public final void getStartPoint(int[] point, int tableIndex)
  {
    int x = tableCells[tableIndex][0] * tileWidth + tableMargin;
    int y = tableCells[tableIndex][1] * tileHeight + tableMarginY;
    int w = (tableFlipMask & 1 << tableIndex) != 0 ? 2 * tileWidth - 2 * tableMargin : 3 * tileWidth - 2 * tableMarginY;
    int h = (tableFlipMask & 1 << tableIndex) != 0 ? 3 * tileHeight - 2 * tableMarginY : 2 * tileHeight - 2 * tableMargin;
    point[0] = (x + w / 2);
    point[1] = (y + h / 2);
  }

  /**
   * A flipped table gives a point 12 units above its top edge at the horizontal centre; other
   * tables give a point 12 units left of the left edge at mid height.
   */
  public final void getTableSeatLeft(int[] point, int tableIndex)
  {
    int x = tableCells[tableIndex][0] * tileWidth + tableMargin;
    int y = tableCells[tableIndex][1] * tileHeight + tableMarginY;
    int w = (tableFlipMask & 1 << tableIndex) != 0 ? 2 * tileWidth - 2 * tableMargin : 3 * tileWidth - 2 * tableMarginY;
    int h = (tableFlipMask & 1 << tableIndex) != 0 ? 3 * tileHeight - 2 * tableMarginY : 2 * tileHeight - 2 * tableMargin;
    point[0] = ((tableFlipMask & 1 << tableIndex) != 0 ? x + w / 2 : x - 12);
    point[1] = ((tableFlipMask & 1 << tableIndex) != 0 ? y - 12 : y + h / 2);
  }

  /**
   * A flipped table gives a point 24 units right of its right edge at mid height; other tables
   * give a point 24 units above the top edge at the horizontal centre.
   */
  public final void getTableSeatRight(int[] point, int tableIndex)
  {
    int x = tableCells[tableIndex][0] * tileWidth + tableMargin;
    int y = tableCells[tableIndex][1] * tileHeight + tableMarginY;
    int w = (tableFlipMask & 1 << tableIndex) != 0 ? 2 * tileWidth - 2 * tableMargin : 3 * tileWidth - 2 * tableMarginY;
    int h = (tableFlipMask & 1 << tableIndex) != 0 ? 3 * tileHeight - 2 * tableMarginY : 2 * tileHeight - 2 * tableMargin;
    point[0] = ((tableFlipMask & 1 << tableIndex) != 0 ? x + w + 24 : x + w / 2);
    point[1] = ((tableFlipMask & 1 << tableIndex) != 0 ? y + h / 2 : y - 24);
  }

  /**
   * Both branches give the point 12 units up and left of the inset corner.
   */
  public final void getTableSeatTop(int[] point, int tableIndex)
  {
    int x = tableCells[tableIndex][0] * tileWidth + tableMargin;
    int y = tableCells[tableIndex][1] * tileHeight + tableMarginY;
    point[0] = ((tableFlipMask & 1 << tableIndex) != 0 ? x - 12 : x - 12);
    point[1] = ((tableFlipMask & 1 << tableIndex) != 0 ? y - 12 : y - 12);
  }

  public final void loadLevelTables(int level)
  {
    // First pass: tables are numbered by the detail of kind-1 tiles, so the count is the highest
    // number plus one; details 0 and 3 give four tables.
    tableCount = 0;
    for (int y = 0; y < mapHeight; y++)
    {
      for (int x = 0; x < mapWidth; x++)
      {
        int tile = (levelTilesB[(y * mapWidth + x)] & 0xF0) >> 4;
        if (tile == 1)
          tableCount = (tableCount > (levelTilesB[(y * mapWidth + x)] & 0xF) + 1 ? tableCount : (levelTilesB[(y * mapWidth + x)] & 0xF) + 1);
      }
    }
    tableCells = new int[tableCount][2];
    tableDestinations = new int[tableCount][2];

    // characterTypes is the layout row itself, so slot n holds type tableSeatLayouts[level][n].
    characterTypes = tableSeatLayouts[level];
    characterCount = characterTypes.length;
    characterPositions = new int[characterCount][2];
    characterTargets = new int[characterCount][2];
    characterAnimStates = new int[characterCount];
    characterFrames = new int[characterCount];
    characterStates = new int[characterCount];
    characterTimers = new int[characterCount];
    characterSeatIds = new int[characterCount];
    characterTargetTable = new int[characterCount];
    for (int n = 0; n < characterCount; n++)
    {
      // Idle countdown before a character next looks for a table or heads home.
      characterTimers[n] = PoolGame.randomInRange(20000, 60000);
      characterTargetTable[n] = -1;
    }
    // A bit per table already located, so only the first tile met in row order fixes the table's
    // cell.
    int setFlag = 0;
    leftmostTableCol = mapWidth;
    rightmostTableCol = 0;
    tableFlipMask = 0;
    seenCharacters = 0;
    destinationMask = 0;
    for (int layer = 0; layer < mapHeight; layer++)
      for (int col = 0; col < mapWidth; col++)
      {
        int tileId = (levelTilesB[(layer * mapWidth + col)] & 0xF0) >> 4;
        int detail = levelTilesB[(layer * mapWidth + col)] & 0xF;
        switch (tileId)
        {
        case 0:
          // Detail 1 marks the entry point: the cell centre horizontally, two tiles below the cell
          // top.
          if (detail == 1) {
            playerPosition[0] = (col * tileWidth);
            playerPosition[1] = (layer * tileHeight);
            playerPosition[0] += tileWidth / 2;
            playerPosition[1] += tileHeight * 2;
          }
          if ((detail == 9) && (layer > mapHeight - 5)) {
            if (col < leftmostTableCol)
              leftmostTableCol = col;
            if (col > rightmostTableCol)
              rightmostTableCol = col;
          }
          break;
        case 1:
          if ((setFlag & 1 << detail) != 0) {
            break;
          }
          tableCells[detail][0] = col;
          tableCells[detail][1] = layer;
          // A table three cells wide has the same tile two columns to the right; a different tile
          // marks a two-wide, flipped table.
          if (levelTilesB[(layer * mapWidth + col + 2)] != levelTilesB[(layer * mapWidth + col)]) {
            tableFlipMask |= 1 << detail;
          }
          setFlag |= 1 << detail;
          break;
        case 2:
          // Kind 2 places the character whose slot equals the detail, at the bottom centre of the
          // cell.
          characterPositions[detail][0] = (col * tileWidth + tileWidth / 2);
          characterPositions[detail][1] = ((layer + 1) * tileWidth);
          break;
        default:
          break;
        }
      }

    leftmostTableCol++;
    rightmostTableCol--;
    characterDestinations = new int[characterCount][2];
    characterFrameTimers = new int[characterCount];
    characterDirs = new int[characterCount];
    characterBlockedDir = new int[characterCount];
    characterDestinationTable = new int[characterCount];
    // -1 means no blocked direction is remembered.
    for (int i = 0; i < characterCount; i++)
      characterBlockedDir[i] = -1;
    // Each table's shooting spot starts at its left seat until a replay moves it.
    for (int i = 0; i < tableCount; i++) {
      getTableSeatLeft(tableDestinations[i], i);
    }
    tableStates = new int[tableCount];
    tableSeatPoints = new int[tableCount * 16][2];
    tableFlags = new int[tableCount];
    tableGameIds = new int[tableCount];
    tableSpriteMasks = new int[tableCount];
    tableSeatNames = new String[tableCount];
    tableReplayQueues = new Vector[tableCount];
    tableReplayData = new byte[tableCount][];
    shotTargetIndex = new int[tableCount];
    tableActors = new int[tableCount][2];
    for (int i = 0; i < tableCount; i++)
    {
      tableActors[i][0] = -1;
      tableActors[i][1] = -1;
    }
    // Without the image, tileScale is not known yet, so the replays wait for loadGraphics.
    if (levelImage == null) {
      needsTableInit = true;
    }

    for (int i = 0; i <= level; i++)
      GameProgress.score |= characterMasks[i];
  }

  /**
   * Tables with a first actor and a stored replay path load that replay again; the others get a
   * random layout. Right after loadLevelTables every actor entry is -1, so every table gets a
   * random layout.
   */
  public final void loadReplays()
  {
    for (int n = 0; n < tableCount; n++)
    {
      if ((tableActors[n][0] != -1) && (tableSeatNames[n] != null) && (tableSeatNames[n].length() > 0))
        loadTableReplay(n, tableSeatNames[n]);
      else
        setTableRandomShot(n);
    }
  }

  /**
   * Characters not placed by a kind-2 tile are still near the origin; they are moved to their idle
   * point or walked in from the entry point.
   */
  private void placeCharacters(int level)
  {
    for (int n = 0; n < characterCount; n++)
    {
      int t = characterTypeOf(n);
      // A position within 16 units of (0,0) means the map gave no position.
      if ((characterPositions[n][0] > -16) && (characterPositions[n][0] < 16) && (characterPositions[n][1] > -16) && (characterPositions[n][1] < 16))
      {
        // The player, and type 4 except on levels 0 and 6, walk in from the entry; everyone else
        // appears at the idle point.
        if ((t != 0) && ((t != 4) || (level == 0) || (level == 6)))
        {
          if (t == 1)
          {
            getIdlePoint(n, characterPositions[n]);
            characterAnimStates[1] = 4;
            characterFrames[1] = 0;
          }
          else
          {
            getIdlePoint(n, characterPositions[n]);
            characterAnimStates[n] = 4;
            characterFrames[n] = 2;
          }
        }
        else
        {
          characterPositions[n][0] = (playerPosition[0]);
          // Type 4 starts one tile lower and aims one tile further left than the player, so the
          // two do not overlap.
          characterPositions[n][1] = (playerPosition[1] + (t == 4 ? tileHeight : 0));
          tmpPointA[0] = (playerPosition[0] - (t == 4 ? tileWidth : 0));
          tmpPointA[1] = (playerPosition[1] - 2 * tileHeight);
          setDestination(n, tmpPointA);
        }
        // The idle point becomes the home that idle logic returns to.
        getIdlePoint(n, characterTargets[n]);
      }
      else
      {
        characterTargets[n][0] = characterPositions[n][0];
        characterTargets[n][1] = characterPositions[n][1];
      }
    }
  }

  /**
   * Type 1 stands centred between the table columns near the bottom row. Others line up half a
   * tile apart by slot: with leftmost column 2, slot 4 and 64-unit tiles, x = 96.
   */
  public final void getIdlePoint(int character, int[] point)
  {
    int t = characterTypeOf(character);
    if (t == 1) {
      point[0] = (leftmostTableCol + rightmostTableCol) * tileWidth / 2;
      point[1] = (mapHeight - 1) * tileHeight + 16;
      return;
    }

    point[0] = (leftmostTableCol - 3 + character) * tileWidth / 2;
    point[1] = (mapHeight - 2) * tileHeight - tileHeight / 2;
  }

  public static final int tableOfActor(int character)
  {
    for (int n = 0; n < tableCount; n++)
      if ((tableActors[n][0] == character) || (tableActors[n][1] == character)) {
        return n;
      }
    return -1;
  }

  public static final int tableOfFirstActor(int character)
  {
    for (int n = 0; n < tableCount; n++)
      if (tableActors[n][0] == character) {
        return n;
      }
    return -1;
  }

  /**
   * A first actor frees the whole table; a second actor only leaves it and goes idle. The timer is
   * zeroed so idle logic acts on the next frame.
   */
  public static final void freeTableOfActor(int character)
  {
    for (int n = 0; n < tableCount; n++)
    {
      if (tableActors[n][0] == character)
      {
        freeTable(n);
        return;
      }
      if (tableActors[n][1] == character)
      {
        tableActors[n][1] = -1;
        setCharacterState(character, 0, "freeTableByActor");
        characterTimers[character] = 0;
        return;
      }
    }
  }

  /**
   * The other actor at the character's table, or -1 when the character is unseated or alone.
   */
  public static final int partnerOfActor(int character) {
    for (int n = 0; n < tableCount; n++) {
      if (tableActors[n][0] == character)
        return tableActors[n][1];
      if (tableActors[n][1] == character) {
        return tableActors[n][0];
      }
    }
    return -1;
  }

  public static final boolean isActorSeated(int character)
  {
    for (int n = 0; n < tableCount; n++) {
      if ((tableActors[n][0] == character) || (tableActors[n][1] == character)) return true;
    }
    return false;
  }

  /**
   * Both actors go idle with expired timers; the table drops to state 1 but keeps its last drawn
   * balls.
   */
  public static final void freeTable(int tableIndex)
  {
    if (tableActors[tableIndex][0] != -1)
    {
      setCharacterState(tableActors[tableIndex][0], 0, "freeTable");
      characterTimers[tableActors[tableIndex][0]] = 0;
    }
    if (tableActors[tableIndex][1] != -1)
    {
      setCharacterState(tableActors[tableIndex][1], 0, "freeTable");
      characterTimers[tableActors[tableIndex][1]] = 0;
    }
    tableActors[tableIndex][0] = -1;
    tableActors[tableIndex][1] = -1;
    tableStates[tableIndex] = 1;
  }

  public static final void setTableActors(int tableIndex, int firstActor, int secondActor) {
    tableActors[tableIndex][0] = firstActor;
    tableActors[tableIndex][1] = secondActor;
  }

  /**
   * Swaps GameFlow.currentBreaks for a fresh list while loading and restores it afterwards, so a
   * match in progress keeps its own frames. Only on success is the table set to state 2
   * (replaying) with the first frame's balls; a failed load leaves the table as it was.
   */
  public static final void loadTableReplay(int tableIndex, String path)
  {
    Vector savedFrames = GameFlow.currentBreaks;
    GameFlow.currentBreaks = new Vector();
    if (GameApp.loadReplayFile(path))
    {
      tableSeatNames[tableIndex] = new String(path);
      tableStates[tableIndex] = 2;
      tableReplayQueues[tableIndex] = GameFlow.currentBreaks;
      // The first frame is loaded into the shared scene so that buildTableShots can read its ball
      // positions.
      GameFlow.scene.loadState((byte[])tableReplayQueues[tableIndex].elementAt(0));
      tableReplayData[tableIndex] = GameFlow.scene.saveState();
      buildTableShots(tableIndex);
      // The replay's player number decides which ball frames are drawn.
      tableGameIds[tableIndex] = GameFlow.currentPlayer;
    }
    // Resets the round-robin, so the next advanceActiveTable starts from table 0.
    tableOfActorIndex = -1;
    GameFlow.currentBreaks = savedFrames;
  }

  public final void setTableRandomShot(int tableIndex)
  {
    // A fresh rack from resetTurn is drawn with a random ball-set id of 1 or 2.
    tableStates[tableIndex] = 1;
    tableGameIds[tableIndex] = PoolGame.randomInRange(1, 2);
    GameFlow.scene.resetTurn();
    buildTableShots(tableIndex);
    tableOfActorIndex = -1;
  }

  // Maps the current ball positions of the pool game onto the table's area on the venue map.
  public static final void buildTableShots(int tableIndex)
  {
    int x = tilesToPixels(tableCells[tableIndex][0] * tileWidth + tableMargin);
    int y = tilesToPixels(tableCells[tableIndex][1] * tileHeight + tableMarginY);
    boolean isY = (tableFlipMask & 1 << tableIndex) != 0;
    // Playing area in screen pixels; flipped tables swap width and height.
    int w = isY ? 2 * tilePixelWidth - tilesToPixels(2 * tableMargin) : 3 * tilePixelWidth - tilesToPixels(2 * tableMarginY);
    int h = isY ? 3 * tilePixelHeight - tilesToPixels(2 * tableMarginY) : 2 * tilePixelHeight - tilesToPixels(2 * tableMargin);

    for (int i = 0; i < PoolGame.ballCount; i++)
      if ((PoolGame.activeBalls & 1 << i) != 0)
      {
        // Each axis becomes a 16.16 fraction centred on 32768; flipped tables mirror x and swap
        // the axes. For example, a centred ball on a table 100 pixels wide lands 50 pixels in.
        shotBuf[0] = (int)(((long)PoolGame.ballPos[i][0] << 16) / 3374769L);
        if (isY)
          shotBuf[0] = (-shotBuf[0] + 32768);
        else {
          shotBuf[0] = (shotBuf[0] + 32768);
        }
        shotBuf[1] = ((int)(((long)PoolGame.ballPos[i][1] << 16) / 6341884L) + 32768);
        int dir = (tableFlipMask & 1 << tableIndex) != 0 ? 0 : 1;
        shotBuf[dir] *= w;
        shotBuf[dir] = ((shotBuf[dir] < 0 ? -(-shotBuf[dir] >> 16) : shotBuf[dir] >> 16) + x);
        shotBuf[(1 - dir)] *= h;
        shotBuf[(1 - dir)] = ((shotBuf[(1 - dir)] < 0 ? -(-shotBuf[(1 - dir)] >> 16) : shotBuf[(1 - dir)] >> 16) + y);
        tableSeatPoints[(tableIndex * 16 + i)][0] = shotBuf[dir];
        tableSeatPoints[(tableIndex * 16 + i)][1] = shotBuf[(1 - dir)];
      }
    tableSpriteMasks[tableIndex] = PoolGame.activeBalls;
  }

  /**
   * Applies the same mapping as buildTableShots to tmpPointC and stores the result as the table's
   * shooting spot.
   */
  public final void updateTableShot(int tableIndex)
  {
    int x = tableCells[tableIndex][0] * tileWidth + tableMargin;
    int y = tableCells[tableIndex][1] * tileHeight + tableMarginY;
    boolean isY = (tableFlipMask & 1 << tableIndex) != 0;
    int w = isY ? 2 * tileWidth - tilesToPixels(2 * tableMargin) : 3 * tileWidth - tilesToPixels(2 * tableMarginY);
    int h = isY ? 3 * tileHeight - tilesToPixels(2 * tableMarginY) : 2 * tileHeight - tilesToPixels(2 * tableMargin);

    shotBuf[0] = (int)(((long)tmpPointC[0] << 16) / 3374769L);
    if (isY)
      shotBuf[0] = (-shotBuf[0] + 32768);
    else {
      shotBuf[0] = (shotBuf[0] + 32768);
    }
    shotBuf[1] = ((int)(((long)tmpPointC[1] << 16) / 6341884L) + 32768);
    int dir = (tableFlipMask & 1 << tableIndex) != 0 ? 0 : 1;
    shotBuf[dir] *= w;
    shotBuf[dir] = ((shotBuf[dir] < 0 ? -(-shotBuf[dir] >> 16) : shotBuf[dir] >> 16) + x);
    shotBuf[(1 - dir)] *= h;
    shotBuf[(1 - dir)] = ((shotBuf[(1 - dir)] < 0 ? -(-shotBuf[(1 - dir)] >> 16) : shotBuf[(1 - dir)] >> 16) + y);
    tableDestinations[tableIndex][0] = shotBuf[dir];
    tableDestinations[tableIndex][1] = shotBuf[(1 - dir)];
  }

  /**
   * True when the character is within 1 unit of the spot on both axes.
   */
  private boolean isAtTableSpot(int character, int tableIndex)
  {
    int dx = characterPositions[character][0] - tableDestinations[tableIndex][0] < 0 ? -(characterPositions[character][0] - tableDestinations[tableIndex][0]) : characterPositions[character][0] - tableDestinations[tableIndex][0];
    int dy = characterPositions[character][1] - tableDestinations[tableIndex][1] < 0 ? -(characterPositions[character][1] - tableDestinations[tableIndex][1]) : characterPositions[character][1] - tableDestinations[tableIndex][1];
    if ((dx > dy ? dx : dy) <= 1)
      return true;
    return false;
  }

  /**
   * Copies the table's replay into the match's frame list and plays from the table's frame index;
   * tableOfActorIndex must already name the table.
   */
  private void setTableMotion()
  {
    PoolGame.gameMode = 5;
    GameFlow.copyVector(tableReplayQueues[tableOfActorIndex], GameFlow.currentBreaks);
    GameFlow.playFrom(shotTargetIndex[tableOfActorIndex]);
    Geometry.sub(tmpPointC, PoolGame.ballPos[0], GameFlow.aimPoint);
    updateTableShot(tableOfActorIndex);
  }

  /**
   * Tests the table's rectangle, shifted by the camera, against the screen.
   */
  private boolean isTableOnScreen(int tableIndex)
  {
    int x = tableCells[tableIndex][0] * tileWidth;
    int y = tableCells[tableIndex][1] * tileHeight;
    int r = x + ((tableFlipMask & 1 << tableIndex) != 0 ? 2 * tileWidth : 3 * tileWidth);
    int b = y + ((tableFlipMask & 1 << tableIndex) != 0 ? 3 * tileHeight : 2 * tileHeight);
    if ((r + cameraX > 0) && (x + cameraX < GameScreen.screenWidth) && (b + cameraY > 0) && (y + cameraY < GameScreen.screenHeight))
      return true;
    return false;
  }

  /**
   * Moves to the next on-screen table in state 2 or 3 after the current one; with 4 tables and
   * current table 2, it checks 3, 0 and 1. If none qualifies, the current table stays.
   */
  public final void advanceActiveTable(int pass)
  {
    for (int n = 1; n < tableCount; n++) {
      int s = (n + tableOfActorIndex) % tableCount;
      if (((tableStates[s] == 2) || (tableStates[s] == 3)) &&
        (isTableOnScreen(s))) {
        tableOfActorIndex = s;
        break;
      }
    }

    if (tableOfActorIndex == -1) {
      return;
    }

    if (tableStates[tableOfActorIndex] == 2) {
      setTableMotion();
    }

    int c1 = tableActors[tableOfActorIndex][0];
    int c2 = tableActors[tableOfActorIndex][1];
    // A table is ready when it has no first actor or the first actor stands on the spot, but never
    // while the player is one of its actors.
    boolean tableReady = (c1 == -1) || (isAtTableSpot(c1, tableOfActorIndex));
    if ((c1 == 0) || (c2 == 0)) {
      tableReady = false;
    }
    if (!tableReady) {
      tableStates[tableOfActorIndex] = 3;
      // Sends the shooter to its spot unless it is walking or is the player, then tries another
      // table, at most tableCount more times.
      if (((destinationMask & 1 << c1) == 0) && (c1 != 0))
      {
        setDestination(c1, tableDestinations[tableOfActorIndex]);
        setCharacterState(c1, 4, "nextTableShot");
      }

      if (pass < tableCount)
        advanceActiveTable(pass + 1);
    }
    else
    {
      if (tableStates[tableOfActorIndex] != 2) {
        tableStates[tableOfActorIndex] = 2;
        setTableMotion();
      }
      // When ready, moves to the next replay frame, wrapping at the end of the queue.
      shotTargetIndex[tableOfActorIndex] = ((shotTargetIndex[tableOfActorIndex] + 1) % tableReplayQueues[tableOfActorIndex].size());
    }
  }

  public final void updateShot()
  {
    // While a replay runs, physics advance each frame and the balls are redrawn; once scene.state
    // is no longer 6, the next table is chosen.
    if ((tableOfActorIndex != -1) && (tableStates[tableOfActorIndex] == 2)) {
      PoolGame.waiting = false;
      GameFlow.scene.tickPhysics();
      if (GameFlow.scene.state != 6) {
        advanceActiveTable(0);
        return;
      }
      buildTableShots(tableOfActorIndex);
      tableSpriteMasks[tableOfActorIndex] = PoolGame.activeBalls;
      return;
    }

    // With no replay running, tries again once per 1000 units of frame time.
    objectTimer -= Application.frameTime;
    if (objectTimer < 0) {
      objectTimer = 1000;
      advanceActiveTable(0);
    }
  }

  public final void enterTable(int tableIndex, int opponentCharacter, int startPlayer, int gameType, int difficulty) {
    // Mode 4 plays without a stake. Otherwise, with no stake or mode set, the stake defaults to
    // the middle of 50 to 100, rounded down to a multiple of 5, here 75.
    tableStates[tableIndex] = 4;
    PoolGame.gameMode = startPlayer;
    activeTableIndex = tableIndex;
    if (startPlayer == 4) {
      LevelTable.wagerEnabled = false;
      winStake = 0;
    }
    else if ((winStake == -1) && (winMode == 0))
    {
      LevelTable.wagerEnabled = true;
      winLow = 50;
      winHigh = 100;
      winStake = (winLow + winHigh) / 2;
      winStake -= winStake % 5;
    }
    else {
      LevelTable.wagerEnabled = false;
    }
    GameFlow.venueMatch = true;
    GameFlow.pauseRequested = false;
    GameFlow.currentPlayer = gameType;
    PoolStarScreen.careerSelect.setMode(opponentCharacter);
    GameFlow.setTurnCount(difficulty);

    // Modes 1 and 5, and unknown modes, give playerMode 0; the rest give 1.
    switch (startPlayer)
    {
    case 0:
      PoolGame.playerMode = 1;
      break;
    case 1:
      PoolGame.playerMode = 0;
      break;
    case 2:
    case 3:
    case 4:
      PoolGame.playerMode = 1;
      break;
    case 5:
      PoolGame.playerMode = 0;
      break;
    default:
      PoolGame.playerMode = 0;
    }

    // Player and opponent enter state 4 so idle logic leaves them alone.
    setCharacterState(0, 4, "enterTable");
    setCharacterState(characterIndexOf(opponentCharacter), 4, "enterTable");
    // Modes other than 1 and 4 show the career select dialog first, except on level index 1;
    // otherwise the choice is committed at once.
    if ((startPlayer != 1) && (startPlayer != 4) && (levelIndex != 1)) {
      GameApp.showDialog(PoolStarScreen.careerSelect);
      return;
    }
    LevelTable.commitChoice();
  }

  /**
   * Called when the player's match ends, with 0 meaning the player won and 1 that they lost. It
   * redraws and frees the match table, settles the stake unless the mode is 4, and starts the win
   * or loss follow-up if one is set.
   */
  public static final void finishTable(int finishedTable)
  {
    int finished = 0;
    if (activeTableIndex != -1)
    {
      buildTableShots(activeTableIndex);
      freeTable(activeTableIndex);
    }
    activeTableIndex = -1;
    GameFlow.message = "";
    characterAnimStates[0] = 4;
    characterFrames[0] = 0;
    // The opponent comes from PoolGame.level; gameMode 1 skips settlement and follow-ups.
    conversationActor = PoolGame.level;
    if ((PoolGame.gameMode != 1) && (conversationActor != -1))
    {
      int index = characterIndexOf(conversationActor);
      if (finishedTable == 0)
      {
        if (PoolGame.gameMode != 4)
        {
          if ((winStake > 0) && (winMode == 0)) {
            GameProgress.addMoney(winStake);
            GameFlow.message = ("YOU WON $" + winStake);
          }
          else if (winMode == 2)
          {
            GameFlow.message = ("DOUBLED TO $" + winStake);
          }
        }
        if ((nextTableOnWin != -1) && (conversationActor != -1))
        {
          setCharacterState(index, 3, "gameover()");
          startConversationAt(nextTableOnWin, conversationActor, false);
          finished = 1;
        }
      }
      else if (finishedTable == 1)
      {
        if (PoolGame.gameMode != 4)
        {
          if ((winStake > 0) && ((winMode == 0) || (winMode == 1))) {
            GameProgress.addMoney(-winStake);
            GameFlow.message = ("YOU LOST $" + winStake);
          }
          else if (winMode == 2)
          {
            GameFlow.message = ("OPPONENT KEEPS $" + winStake);
          }
        }
        if ((nextTableOnLose != -1) && (conversationActor != -1))
        {
          setCharacterState(index, 3, "gameover()");
          startConversationAt(nextTableOnLose, conversationActor, false);
          finished = 1;
        }
      }
    }
    // Without a follow-up, opponent and player go idle or keep walking, and the menus are rebuilt.
    if (finished == 0)
    {
      int index = characterIndexOf(conversationActor);
      setCharacterState(index, (destinationMask & 1 << index) != 0 ? 1 : 0, "gameOver");
      characterTimers[index] = 1000;
      conversationActor = -1;
      setCharacterState(0, (destinationMask & 0x1) != 0 ? 1 : 0, "gameOver");
      markDialogueDirty("Game Finished");
    }
    // Stake and mode are reset so the next match starts without them.
    winStake = -1;
    winMode = 0;
    pendingSound = 1;
  }

  public final void tapCharacter(int index)
  {
    // Opens the slot's generated menu; a character with no choices does nothing.
    startConversation(conversationStates[index], characterTypeOf(index), true);
  }

  public static final void startConversationAt(int index, int actorType, boolean event)
  {
    conversationIndex = index;
    // The index is stored even when out of range, in which case nothing starts.
    if ((index >= 0) && (index < conversations.size()))
      startConversation(getConversation(index), actorType, event);
  }

  public static final void startConversation(LevelData conversation, int actorType, boolean shotMode)
  {
    // Nothing starts for a conversation without choices.
    if (conversation.flagCount <= 0) {
      return;
    }
    GameFlow.initMatch(conversation, portraitSprite, bubbleSprite, actorType, actorType, 0, 0);
    activeConversation = conversation;
    conversationActor = actorType;
    int n = characterIndexOf(actorType);
    // A character at a table (state 4) keeps playing; otherwise it leaves any table and enters
    // state 3 with the player.
    if (characterStates[n] != 4) {
      int seatedTable = tableOfActor(n);
      if (seatedTable != -1) {
        freeTableOfActor(n);
      }
      setCharacterState(n, 3, "doConversation");
    }
    setCharacterState(0, 3, "doConversation");
    winStake = -1;
    winMode = 0;
    if (activeConversation.eventCount > 0) {
      showConversationLine(activeConversation, 0);
      return;
    }
    setConversationActor(activeConversation, 0);
    if (activeConversation.flagCount > 0)
      showConversationChoice(activeConversation, 0);
  }

  /**
   * Any character whose short name appears in the text gets its bit in GameProgress.score, which shows its name
   * label above it.
   */
  public static final void setFlagsFromText(String paramString)
  {
    // The caller passes upper-case text; a line containing a character's short name sets that
    // type's bit.
    int n = characterCount();
    for (int i = 0; i < n; i++)
    {
      int type = characterTypeOf(i);
      if (paramString.indexOf(LevelTable.shortNames[type]) != -1)
        GameProgress.score |= 1 << type;
    }
  }

  public static final void showConversationChoice(LevelData conversation, int choice)
  {
    conversationChoice = choice;
    GameFlow.showRightPrompt(conversation.flagNames[choice], 0, 0);
  }

  public static final void setConversationActor(LevelData conversation, int lineNum) {
    // eventValues gives the speaker of each line; -1, or a conversation with no lines, falls back
    // to conversationActor.
    lastConversationTable = conversation.eventCount > 0 ? (int)conversation.eventValues[lineNum] : -1;
    if (lastConversationTable == -1) lastConversationTable = conversationActor;
  }

  public static final void showConversationLine(LevelData conversation, int lineNum) {
    conversationLine = lineNum;
    setConversationActor(conversation, lineNum);
    GameFlow.showLeftPrompt(conversation.eventNames[conversationLine], lastConversationTable, lastConversationTable);
    setFlagsFromText(conversation.eventNames[conversationLine].toUpperCase());
    // On the last line, the first choice appears alongside the text.
    if (conversationLine == conversation.eventCount - 1)
      showConversationChoice(activeConversation, 0);
  }

  // Executes the packed directives of the chosen response; the command is in the top byte.
  public final void runConversationCommands(LevelData conversation, int directivesIndex) {
    // Every run starts from these defaults, so directives only need to change what differs.
    winStake = -1;
    winMode = 0;
    pendingWait = 100;
    PoolGame.handicap = 5;
    PoolGame.playerBreaks = true;
    PoolGame.skillLevel = 20;
    GameFlow.opponentId = 2;
    GameFlow.firstPlayerId = 1;
    boolean advancedConversation = false;

    boolean stopConversation = conversation.loaded;
    if (conversation.flagParams[directivesIndex] != null)
    for (int p = 0; p < conversation.flagParams[directivesIndex].length; p++)
    {
      int directive = conversation.flagParams[directivesIndex][p];
      // The top byte is the command and the lower three bytes are arguments; for example,
      // 0x01000032 adds 50 money and 0x02000032 takes 50 away.
      int command = (directive & ~0xFFFFFF) >> 24;
      switch (command)
      {
      case 1:
      case 2:
      {
        int paramScore = command == 1 ? directive & 0xFFFF : -(directive & 0xFFFF);
        GameProgress.addMoney(paramScore);
        break;
      }
      case 3:
      {
        // Jumps to the conversation in bits 16 to 23, which skips the closing clean-up below.
        int next = (directive & 0xFF0000) >> 16;
        startConversationAt(next, conversationActor, false);
        advancedConversation = true;
        break;
      }
      case 4:
      {
        // Starts a scripted match against the type in the low byte. The table is the player's, the
        // opponent's or the nearest usable one; bits 16 to 23 become eventTableB and bits 8 to 15
        // eventKind.
        int targetIndex = directive & 0xFF;
        int targetActor = characterIndexOf(targetIndex);
        int k = tableOfActor(0);
        if (k == -1)
          k = tableOfActor(targetActor);
        if (k == -1)
          k = findTableFor(0, targetActor);
        if (k != -1)
        {
          int reward = (directive & 0xFF0000) >> 16;
          int mode = (directive & 0xFF00) >> 8;
          // Any previous actors are sent idle before the two are seated.
          freeTable(k);
          setTableActors(k, 0, targetActor);
          eventTableA = targetIndex;
          eventKind = mode;
          eventTableB = reward;
          eventTable = k;
          setCharacterState(0, 7, "process - StartGameEvent");
          setCharacterState(targetActor, 7, "process - StartGameEvent");
        }
        break;
      }
      case 10:
      {
        // Takes up to three conversation indices; the second and third only count when nonzero.
        openingFlags.unset((directive & 0xFF0000) >> 16);
        int t;
        if ((t = (directive & 0xFF00) >> 8) > 0)
          openingFlags.unset(t);
        if ((t = directive & 0xFF) > 0)
          openingFlags.unset(t);
        break;
      }
      case 11:
      {
        openingFlags.set((directive & 0xFF0000) >> 16);
        int t;
        if ((t = (directive & 0xFF00) >> 8) > 0)
          openingFlags.set(t);
        if ((t = directive & 0xFF) > 0)
          openingFlags.set(t);
        break;
      }
      case 12:
      {
        nextTableOnWin = (directive & 0xFF0000) >> 16;
        nextTableOnLose = (directive & 0xFF00) >> 8;
        int t;
        if ((t = directive & 0xFF) > 0) {
          // The commentator is stored plus one so 0 means "leave as is"; for example 4 sets
          // opponentId 3.
          t--;
          GameFlow.opponentId = t;
          GameFlow.firstPlayerId = 1;
        }
        break;
      }
      case 13:
        // The low 16 bits are the stake and bits 16 to 23 the mode.
        winStake = (directive & 0xFFFF);
        winMode = (directive & 0xFF0000) >> 16;
        break;
      case 14:
      {
        // Slot 0 picks one of the numbered replays 1 to 3 at random; any other slot uses the named
        // replay from the dialogue file.
        int slot = (directive & 0xFF0000) >> 16;
        String path;
        if (slot != 0)
          path = replayPath(slot);
        else {
          int roll = PoolGame.randomInRange(1, 3);
          path = new String("/" + roll + ".replay");
        }
        // Character types are stored plus one; a second type of 0 means a single player.
        int characterTypeIndex = ((directive & 0xFF00) >> 8) - 1;
        int n = characterIndexOf(characterTypeIndex);
        int secondType = directive & 0xFF;
        int m = -1;
        if (secondType > 0)
          m = characterIndexOf(secondType - 1);
        // Reuses a table already led by either character, sending any other actors idle; otherwise
        // takes the nearest usable table.
        int nn = tableOfFirstActor(n);
        if ((nn == -1) && (m != -1))
          nn = tableOfFirstActor(m);
        if (nn != -1) {
          int first = tableActors[nn][0];
          if ((first != -1) && (first != n) && (first != m)) {
            setCharacterState(first, 0, "cGototTableEvent");
            characterTimers[first] = 0;
          }
          int second = tableActors[nn][1];
          if ((second != -1) && (second != n) && (second != m)) {
            setCharacterState(second, 0, "cGototTableEvent");
            characterTimers[second] = 0;
          }
        }
        else {
          nn = findTableFor(n, m);
        }
        if (nn != -1) {
          setTableActors(nn, n, m);
          if (path != null)
            loadTableReplay(nn, path);
          // The first character walks to the top seat and the second to the right seat.
          getTableSeatTop(characterDestinations[n], nn);
          setDestination(n, characterDestinations[n]);
          if (m != -1) {
            getTableSeatRight(characterDestinations[m], nn);
            setDestination(m, characterDestinations[m]);
          }
        }
        break;
      }
      case 16:
        pendingWait = (directive & 0xFF0000) >> 16;
        break;
      case 17:
      {
        // The character leaves its table and walks to the entry point.
        int characterTypeIndex = (directive & 0xFF0000) >> 16;
        int n = characterIndexOf(characterTypeIndex);
        freeTableOfActor(n);
        setDestination(n, playerPosition);
        break;
      }
      case 18:
        KnockoutCompetition.nextStageUnlocked = PoolStarScreen.updateBestScore(1, levelIndex + 1);
        dialoguePending = true;
        break;
      case 19:
      {
        int typeIndex = characterIndexOf(conversationActor);
        int b5;
        if ((b5 = directive & 0xFF) > 0)
          typeIndex = characterIndexOf(b5 - 1);
        int[] targetPoint = new int[2];
        // Slots 0 and 1 move relative to their own position, other slots relative to the entry
        // point. Bits 16 to 23 and 8 to 15 are offsets biased by 128, so 138 and 112 move by +10
        // and -16.
        targetPoint[0] = (typeIndex != 0) && (typeIndex != 1) ? playerPosition[0] : characterPositions[typeIndex][0];
        targetPoint[1] = (typeIndex != 0) && (typeIndex != 1) ? playerPosition[1] : characterPositions[typeIndex][1];
        targetPoint[0] += ((directive & 0xFF0000) >> 16) - 128;
        targetPoint[1] += ((directive & 0xFF00) >> 8) - 128;
        setDestination(typeIndex, targetPoint);
        break;
      }
      case 20:
        // Difficulty only ever rises.
        GameProgress.difficulty = (directive & 0xFF0000) >> 16 > GameProgress.difficulty ? (directive & 0xFF0000) >> 16 : GameProgress.difficulty;
        break;
      case 21:
      {
        int targetId = (directive & 0xFF0000) >> 16;
        int n = characterIndexOf((directive & 0xFF00) >> 8);
        // Conversation started when the character next waits at its table in state 6.
        characterDestinationTable[n] = targetId;
        break;
      }
      case 22:
      {
        // Tops money up to at least the cost: with 30 money and a cost of 100, 70 is added.
        int cost = directive & 0xFFFF;
        if (GameProgress.getMoney() < cost)
          GameProgress.addMoney(cost - GameProgress.getMoney());
        break;
      }
      case 23:
        GameFlow.opponentId = (directive & 0xFF0000) >> 16;
        // A nonzero value in bits 8 to 15 makes player 2 go first.
        if (((directive & 0xFF00) >> 8) > 0)
          GameFlow.firstPlayerId = 2;
        else
          GameFlow.firstPlayerId = 1;
        break;
      case 24:
        pendingSound = ((directive & 0xFF0000) >> 16);
        break;
      case 25:
        PoolGame.handicap = ((directive & 0xFF0000) >> 16);
        PoolGame.playerBreaks = ((directive & 0xFF00) >> 8 > 0);
        break;
      case 26:
      {
        int b1 = (directive & 0xFF0000) >> 16;
        int z = (directive & 0xFF00) >> 8;
        int n1 = characterIndexOf(b1);
        int m1 = characterIndexOf(z);
        // The character in bits 16 to 23 follows the type in bits 8 to 15, in state 9.
        setCharacterState(n1, 9, "doResponse");
        characterTargetTable[n1] = m1;
        break;
      }
      case 27:
      {
        int b1 = (directive & 0xFF0000) >> 16;
        int n1 = characterIndexOf(b1);
        // Stops following: the character stands still and goes idle.
        clearDestination(n1);
        setCharacterState(n1, 0, "doResponse");
        characterTargetTable[n1] = -1;
        break;
      }
      case 28:
        PoolGame.skillLevel = ((directive & 0xFF0000) >> 16);
        break;
      default:
        break;
      }
    }

    // Clean-up when the conversation ended here. Unless the player is heading to a scripted match,
    // the speaker returns to walking, waiting at its table or idle (state 9 is kept), the player
    // returns to walking or idle, and the menus are rebuilt.
    if ((!advancedConversation) && (!stopConversation))
    {
      int waitState = 0;
      int index = characterIndexOf(conversationActor);
      if (characterStates[0] != 7) {
        if (isActorSeated(index))
          waitState = 6;
        if (characterStates[index] != 9) {
          setCharacterState(index, (destinationMask & 1 << index) != 0 ? 1 : waitState, "doResponse");
        }

        setCharacterState(0, (destinationMask & 0x1) != 0 ? 1 : 0, "doResponse");
        markDialogueDirty("Conversation Finished");
      }
      // The speaker's marker is cleared and its idle timer set to 1000.
      seenCharacters &= ~(1 << index);
      characterTimers[index] = 1000;
      conversationActor = -1;
      activeConversation = null;
    }
  }

  /**
   * Nearest table with a first actor and a free second seat, measured as the larger axis distance
   * to the table's top-left corner; -1 if none.
   */
  public final int nearestFreeTable(int character)
  {
    int bestIndex = -1;
    int bestDist = 9999999;
    for (int n = 0; n < tableCount; n++)
    {
      if ((tableActors[n][0] == -1) || (tableActors[n][1] != -1))
        continue;
      int dx = characterPositions[character][0] - tableCells[n][0] * tileWidth < 0 ? -(characterPositions[character][0] - tableCells[n][0] * tileWidth) : characterPositions[character][0] - tableCells[n][0] * tileWidth;
      int dy = characterPositions[character][1] - tableCells[n][1] * tileHeight < 0 ? -(characterPositions[character][1] - tableCells[n][1] * tileHeight) : characterPositions[character][1] - tableCells[n][1] * tileHeight;
      int dist = dx > dy ? dx : dy;
      if (dist < bestDist)
      {
        bestDist = dist;
        bestIndex = n;
      }
    }
    return bestIndex;
  }

  public final int findTableFor(int characterA, int characterB) {
    int bestTable = -1;
    int bestDist = 9999999;
    for (int n = 0; n < tableCount; n++) {
      // Usable tables are empty or led by one of the two characters, and in state 0 or 1; the one
      // nearest characterA wins.
      if ((tableActors[n][0] != -1) && (tableActors[n][0] != characterA) && (tableActors[n][0] != characterB)) continue;
      if ((tableStates[n] != 1) && (tableStates[n] != 0)) continue;
      int dx = characterPositions[characterA][0] - tableCells[n][0] * tileWidth < 0 ? -(characterPositions[characterA][0] - tableCells[n][0] * tileWidth) : characterPositions[characterA][0] - tableCells[n][0] * tileWidth;
      int dy = characterPositions[characterA][1] - tableCells[n][1] * tileHeight < 0 ? -(characterPositions[characterA][1] - tableCells[n][1] * tileHeight) : characterPositions[characterA][1] - tableCells[n][1] * tileHeight;
      int dist = dx > dy ? dx : dy;
      if (dist < bestDist) {
        bestDist = dist; bestTable = n;
      }
    }
    return bestTable;
  }

  /**
   * Leaves the venue: the next load places characters again, round stats are recorded and the
   * hustle screen is shown.
   */
  public final void endGame()
  {
    levelLoaded = false;
    KnockoutCompetition.recordRoundStats();
    GameApp.showDialog(PoolStarScreen.hustleScreen);
  }

  public final void onTap(int x, int y)
  {
    // Clamps the tap to the map so the tile lookup stays inside it.
    int px = x < 0 ? 0 : x > mapPixelWidth - 1 ? mapPixelWidth - 1 : x;
    int py = y < 0 ? 0 : y > mapPixelHeight - 1 ? mapPixelHeight - 1 : y;
    // The player and walking characters cannot be tapped; a tap within 12 units on both axes opens
    // the character's menu.
    for (int n = 1; n < characterCount; n++) {
      if (((px - characterPositions[n][0] < 0 ? -(px - characterPositions[n][0]) : px - characterPositions[n][0]) < 12)
        && ((py - characterPositions[n][1] < 0 ? -(py - characterPositions[n][1]) : py - characterPositions[n][1]) < 12)
        && ((destinationMask & 1 << n) == 0)) {
        tapCharacter(n);
        return;
      }
    }

    int col = px / tileWidth;
    int row = py / tileHeight;
    // Otherwise the tile under the point decides: kind 0 detail 9 opens slot 1's menu, a table
    // opens its first actor's menu, and scenery shows a message.
    int tile = (levelTilesB[(row * mapWidth + col)] & 0xF0) >> 4;
    int tileType = levelTilesB[(row * mapWidth + col)] & 0xF;
    objectMessage = null;
    switch (tile)
    {
    case 0:
      switch (tileType)
      {
      case 8:
        objectMessage = "NICE WALL";
        break;
      case 9:
        tapCharacter(1);
        return;
      case 10:
        objectMessage = "I'LL HAVE A NICE SIT DOWN";
        break;
      default:
        break;
      }
      break;
    case 1:
      if (tableActors[tileType][0] != -1)
        tapCharacter(tableActors[tileType][0]);
      break;
    case 3:
      switch (tileType)
      {
      case 1:
        objectMessage = "PLAY US A NICE TUNE";
        break;
      case 2:
        objectMessage = "I'VE ALREADY GOT A CUE";
        break;
      case 3:
        objectMessage = "I'LL JUST PUT A FEW COINS IN THE FRUITY";
        break;
      default:
        break;
      }
      break;
    default:
      break;
    }
    // A message puts the player in state 2 until fire dismisses it.
    if (objectMessage != null) {
      setCharacterState(0, 2, "doObjectInteraction");
      GameFlow.initMatch(null, portraitSprite, bubbleSprite, 0, 0, -1, -1);
      GameFlow.showLeftPrompt(objectMessage, 0, 0);
    }
  }

  // Returns the raw collision tile at the point if it blocks movement, otherwise -1.
  public final int hitTestTile(int x, int y)
  {
    int px = x < 0 ? 0 : x > mapPixelWidth - 1 ? mapPixelWidth - 1 : x;
    int py = y < 0 ? 0 : y > mapPixelHeight - 1 ? mapPixelHeight - 1 : y;
    int col = px / tileWidth;
    int row = py / tileHeight;
    int onTileX = px % tileWidth;
    int onTileY = py % tileHeight;
    short tileRaw = levelTilesB[(row * mapWidth + col)];
    int tile = (levelTilesB[(row * mapWidth + col)] & 0xF0) >> 4;
    int tileType = levelTilesB[(row * mapWidth + col)] & 0xF;

    switch (tile)
    {
    case 0:
      switch (tileType) {
      case 8:
      {
        // Detail 8 blocks a 14-unit band at the map edges, and on level index 2 also along inner
        // walls at columns 2 and 9 and rows 6 and 7.
        boolean leftEdge = (col == 0) || ((levelIndex == 2) && (row < 7) && (row > 0) && (col == 2));
        boolean rightEdge = (col == mapWidth - 1) || ((levelIndex == 2) && (row < 7) && (row > 0) && (col == 9));
        if (leftEdge && (onTileX < 14))
          return tileRaw;
        boolean topEdge = (row == 0) || ((levelIndex == 2) && (row == 7));
        if (topEdge && (onTileY < 14))
          return tileRaw;
        if (rightEdge && (onTileX > tileWidth - 14))
          return tileRaw;
        boolean bottomEdge = (row == mapHeight - 1) || ((levelIndex == 2) && (row == 6));
        if (bottomEdge && (onTileY > tileHeight - 14))
          return tileRaw;
        break;
      }
      case 9:
        // Detail 9 blocks only the bottom 32 units when the tile above is not also raw 9; the
        // lower tiles of such a run block fully.
        if (levelTilesB[((row - 1) * mapWidth + col)] != 9) {
          if (onTileY > tileHeight - 32)
            return tileRaw;
          break;
        }
        return tileRaw;
      case 10:
      {
        boolean leftEdge = (col == 0) || ((levelIndex == 2) && (row < 7) && (row > 0) && (col == 2));
        boolean rightEdge = (col == mapWidth - 1) || ((levelIndex == 2) && (row < 7) && (row > 0) && (col == 9));
        // Detail 10 blocks a wider 38-unit band at the edges, with the top edge only at row 0.
        if (leftEdge && (onTileX < 38))
          return tileRaw;
        if ((row == 0) && (onTileY < 38))
          return tileRaw;
        if (rightEdge && (onTileX > tileWidth - 38))
          return tileRaw;
        boolean bottomEdge = (row == mapHeight - 1) || ((levelIndex == 2) && (row == 6));
        if (bottomEdge && (onTileY > tileHeight - 38))
          return tileRaw;
        break;
      }
      default:
        break;
      }
      break;
    case 1:
    {
      int seatIndex = tileType;
      // A table blocks its cell rectangle inset by 20 units.
      int left = tableCells[seatIndex][0] * tileWidth + 20;
      int top = tableCells[seatIndex][1] * tileHeight + 20;
      int width = (tableFlipMask & 1 << seatIndex) != 0 ? 2 * tileWidth - 40 : 3 * tileWidth - 40;
      int height = (tableFlipMask & 1 << seatIndex) != 0 ? 3 * tileHeight - 40 : 2 * tileHeight - 40;
      if ((px > left) && (px < left + width) && (py > top) && (py < top + height))
        return tileRaw;
      break;
    }
    case 3:
      switch (tileType) {
      // Kind 3 objects block the bottom 32 units (details 1 and 3) or the top 20 units (detail 2).
      case 1:
        if (tileHeight - onTileY < 32)
          return tileRaw;
        break;
      case 2:
        if (onTileY < 20)
          return tileRaw;
        break;
      case 3:
        if (tileHeight - onTileY < 32)
          return tileRaw;
        break;
      default:
        break;
      }
      break;
    default:
      break;
    }
    return -1;
  }

  public final boolean canWalkTo(int character, int direction) {
    // Slot 1 is never blocked.
    if (character == 1) return true;
    // Both probe points ahead must hit nothing.
    getWalkBounds(hitBoxA, characterPositions[character], direction);
    if ((hitTestTile(hitBoxA[0], hitBoxA[1]) == -1) && (hitTestTile(hitBoxA[2], hitBoxA[3]) == -1)) {
      return true;
    }
    return false;
  }

  /**
   * Two probe points 12 units ahead and 6 to each side, for 0 up, 1 right, 2 down and 3 left;
   * other values leave bounds unchanged.
   */
  public final void getWalkBounds(int[] bounds, int[] position, int direction)
  {
    switch (direction)
    {
    case 0:
      bounds[0] = (position[0] - 6);
      bounds[1] = (position[1] - 12);
      bounds[2] = (position[0] + 6);
      bounds[3] = (position[1] - 12);
      return;
    case 1:
      bounds[0] = (position[0] + 12);
      bounds[1] = (position[1] - 6);
      bounds[2] = (position[0] + 12);
      bounds[3] = (position[1] + 6);
      return;
    case 2:
      bounds[0] = (position[0] - 6);
      bounds[1] = (position[1] + 12);
      bounds[2] = (position[0] + 6);
      bounds[3] = (position[1] + 12);
      break;
    case 3:
      bounds[0] = (position[0] - 12);
      bounds[1] = (position[1] - 6);
      bounds[2] = (position[0] - 12);
      bounds[3] = (position[1] + 6);
      return;
    default:
      break;
    }
  }

  /**
   * The point 16 units ahead in the given direction.
   */
  public final void getSideBounds(int[] bounds, int[] position, int side)
  {
    bounds[0] = position[0];
    bounds[1] = position[1];
    switch (side)
    {
    case 0:
      bounds[1] -= 16;
      return;
    case 1:
      bounds[0] += 16;
      return;
    case 2:
      bounds[1] += 16;
      break;
    case 3:
      bounds[0] -= 16;
      return;
    default:
      break;
    }
  }

  public final boolean updatePlayerInput()
  {
    boolean moved = true;
    // When several keys are held, later checks win: down over up, over right, over left.
    if ((GameScreen.keyState & 0x2) != 0)
    {
      characterAnimStates[0] = 3; characterDirs[0] = 3;
    }
    if ((GameScreen.keyState & 0x4) != 0)
    {
      characterAnimStates[0] = 1; characterDirs[0] = 1;
    }
    if ((GameScreen.keyState & 0x1) != 0)
    {
      characterAnimStates[0] = 0; characterDirs[0] = 0;
    }
    if ((GameScreen.keyState & 0x8) != 0)
    {
      characterAnimStates[0] = 2; characterDirs[0] = 2;
    }
    if ((GameScreen.keyState & 0x800) != 0)
    {
      // The drag vector from press to current point, in 16.16, normalised before a direction is
      // chosen; it overrides the key bits.
      tmpVector[0] = (GameScreen.dragX - GameScreen.pressX < 0 ? -(-(GameScreen.dragX - GameScreen.pressX) << 16) : GameScreen.dragX - GameScreen.pressX << 16);
      tmpVector[1] = (GameScreen.dragY - GameScreen.pressY < 0 ? -(-(GameScreen.dragY - GameScreen.pressY) << 16) : GameScreen.dragY - GameScreen.pressY << 16);
      Vec2Math.normalize(tmpVector, tmpVector);
      // 46341 is about 0.7071 in 16.16 fixed point
      if (tmpVector[0] < -46341)
      {
        // Horizontal is tested first, and anything not clearly left, right or down counts as up.
        characterAnimStates[0] = 3; characterDirs[0] = 3;
      }
      else if (tmpVector[0] > 46341)
      {
        characterAnimStates[0] = 1; characterDirs[0] = 1;
      }
      else if (tmpVector[1] > 46341)
      {
        characterAnimStates[0] = 2; characterDirs[0] = 2;
      }
      else {
        characterAnimStates[0] = 0; characterDirs[0] = 0;
      }
    }
    // Fire interacts with the point 16 units in front of the player and is consumed, so no step is
    // taken.
    if ((GameScreen.keyState & 0x10) != 0) {
      getSideBounds(tmpVectorB, characterPositions[0], characterDirs[0]);
      onTap(tmpVectorB[0], tmpVectorB[1]);
      GameScreen.keyState = 0;
      moved = false;
    }
    // The player moves only while a direction key or drag is held.
    if ((GameScreen.keyState & 0x81F) == 0)
      moved = false;
    // The first input after a load starts the timeout.
    if (timeoutTimer == -999999999)
      timeoutTimer = 600;
    return moved;
  }

  private void moveCharacter(int character)
  {
    int animate = 0;
    // Frame timer: once it runs out, the frame advances by one however many periods have passed.
    characterFrameTimers[character] -= Application.frameTime;
    while (characterFrameTimers[character] < 0) {
      characterFrameTimers[character] += walkFrameTime;
      animate = 1;
    }
    tmpVector[0] = (characterPositions[character][0]);
    tmpVector[1] = (characterPositions[character][1]);
    if (animate != 0) characterFrames[character] = ((characterFrames[character] + 1) % 4);
    switch (characterDirs[character]) {
    case 0:
      tmpVector[1] -= walkStep;
      break;
    case 1:
      tmpVector[0] += walkStep;
      break;
    case 2:
      tmpVector[1] += walkStep;
      break;
    case 3:
      tmpVector[0] -= walkStep;
      break;
    default:
      break;
    }

    // Only walking animations (0 to 3) move. The player's step is collision-checked here; other
    // characters rely on chooseStep.
    if (characterAnimStates[character] < 4)
      if (character != 0)
      {
        characterPositions[character][0] = (tmpVector[0]);
        characterPositions[character][1] = (tmpVector[1]);
      } else if (canWalkTo(character, characterDirs[character]))
      {
        characterPositions[character][0] = (tmpVector[0]);
        characterPositions[character][1] = (tmpVector[1]);
      }
  }

  public final void stepCharacter(int character)
  {
    // The direction is chosen first so that moveCharacter steps along it.
    chooseStep(character);
    moveCharacter(character);
  }

  public final void setDestination(int character, int[] destination)
  {
    // Always switches to state 1, so callers needing another state set it afterwards.
    destinationMask |= 1 << character;
    characterDestinations[character][0] = (destination[0]);
    characterDestinations[character][1] = (destination[1]);
    characterFrames[character] = 0;
    setCharacterState(character, 1, "setDestination");
  }

  /**
   * Eight-way direction from the first point toward the second: 0 up, then clockwise to 7 up-left.
   * Thresholds of 16 in 16.16 make almost any off-axis vector diagonal; (10, 0) gives 2 and (10,
   * 1) gives 3.
   */
  public static final int directionBetween(int[] currentPosition, int[] playerPosition)
  {
    int direction = 0;
    int[] vectorAway = new int[2];
    vectorAway[0] = (playerPosition[0] - currentPosition[0] < 0 ? -(-(playerPosition[0] - currentPosition[0]) << 16) : playerPosition[0] - currentPosition[0] << 16);
    vectorAway[1] = (playerPosition[1] - currentPosition[1] < 0 ? -(-(playerPosition[1] - currentPosition[1]) << 16) : playerPosition[1] - currentPosition[1] << 16);
    Vec2Math.normalize(vectorAway, vectorAway);
    if (vectorAway[1] < -16)
    {
      if (vectorAway[0] < -16)
        direction = 7;
      else if (vectorAway[0] > 16)
        direction = 1;
      else direction = 0;
    }
    else if (vectorAway[1] > 16)
    {
      if (vectorAway[0] < -16)
        direction = 5;
      else if (vectorAway[0] > 16)
        direction = 3;
      else direction = 4;
    }
    else {
      if (vectorAway[0] < -16)
        direction = 6;
      else if (vectorAway[0] > 16)
        direction = 2;
    }
    return direction;
  }

  /**
   * Returns 3 when x dominates and is positive, 1 when x dominates and is negative, 0 when y is
   * positive and 2 otherwise, with ties going to y; callers use the result as a frame number.
   */
  public static final int dominantDirection(int[] from, int[] towards)
  {
    int[] delta = new int[2];
    delta[0] = (towards[0] - from[0]);
    delta[1] = (towards[1] - from[1]);
    if ((delta[0] < 0 ? -delta[0] : delta[0]) > (delta[1] < 0 ? -delta[1] : delta[1]))
    {
      if (delta[0] > 0) {
        return 3;
      }
      return 1;
    }

    if (delta[1] > 0) {
      return 0;
    }
    return 2;
  }

  /**
   * Stops walking: clears the mask bit and shows the first standing frame, leaving the state to
   * the caller.
   */
  public final void clearDestination(int character)
  {
    destinationMask &= ~(1 << character);
    characterAnimStates[character] = 4;
    characterFrames[character] = 0;
  }

  /**
   * Bits of the two perpendicular directions: up or down gives right and left (10), right or left
   * gives up and down (5).
   */
  public final int animForDirection(int direction)
  {
    int mask = 0;
    switch (direction)
    {
    case 0:
    case 2:
      mask = 10;
      break;
    case 1:
    case 3:
      mask = 5;
      break;
    default:
      break;
    }

    return mask;
  }

  private int pickDirection(int mask, int current, boolean next)
  {
    if (next)
      return BitUtil.nextSetBit(mask, current);
    return BitUtil.previousSetBit(mask, current);
  }

  public final void chooseStep(int character)
  {
    int[] destination = characterDestinations[character];
    int[] position = characterPositions[character];
    // Wanted directions as bits 1 up, 2 right, 4 down and 8 left, with a dead zone of 1 unit; a
    // delta of (5, -3) gives 3.
    int deltaX = destination[0] - position[0];
    int deltaY = destination[1] - position[1];
    int desired = 0;

    if (deltaX > 1)
      desired = 2;
    else if (deltaX < -1) {
      desired = 8;
    }
    if (deltaY > 1)
      desired |= 4;
    else if (deltaY < -1) {
      desired |= 1;
    }
    // Arrived: within 1 unit on both axes.
    if (desired == 0) {
      clearDestination(character);
      return;
    }

    // After a side-step, tries the remembered blocked direction again, and keeps going the current
    // way until it opens.
    if (characterBlockedDir[character] != -1)
    {
      if (canWalkTo(character, characterBlockedDir[character])) {
        desired = 1 << characterBlockedDir[character];
        characterBlockedDir[character] = -1;
      }
      else {
        desired = 1 << characterDirs[character];
      }
    }

    int n = -1;
    int allowed = 0;
    while ((n = BitUtil.nextSetBit(desired, n)) != -1) {
      if (canWalkTo(character, n))
        allowed |= 1 << n;
    }
    int chosen;
    // When every wanted direction is blocked, tries the perpendicular directions of each blocked
    // one, starting from a random end; with no opening, the walk is dropped.
    if (allowed == 0)
    {
      // every wanted direction is blocked: try to side-step around the obstacle
      int blockedDir = -1;
      int sideStep = -1;
      boolean next = PoolGame.randomInRange(0, 100) < 50;
      while ((blockedDir = pickDirection(desired, blockedDir, next)) != -1)
      {
        int sides = animForDirection(blockedDir);
        sideStep = -1;
        while (((sideStep = BitUtil.nextSetBit(sides, sideStep)) != -1) && (!canWalkTo(character, sideStep))) {
        }
        if (sideStep != -1) break;
      }

      if ((blockedDir == -1) || (sideStep == -1)) {
        // Clearing the bit lets the state handlers treat the walk as over.
        destinationMask &= ~(1 << character);
        return;
      }
      characterBlockedDir[character] = blockedDir;
      chosen = sideStep;
    }
    else if ((allowed & 1 << characterDirs[character]) != 0)
      chosen = characterDirs[character];
    else {
      // Keeps the current facing if it is allowed; otherwise picks either end of the allowed set
      // at random.
      chosen = pickDirection(allowed, -1, PoolGame.randomInRange(0, 100) < 50);
    }
    characterAnimStates[character] = chosen;
    characterDirs[character] = chosen;
  }

  /**
   * The table's ball slot 0 in world units, returned in a shared buffer that the next call
   * overwrites.
   */
  public final int[] shotTargetPoint(int tableIndex)
  {
    shotTargetBuf[0] = pixelsToTiles(tableSeatPoints[(tableIndex * 16)][0]);
    shotTargetBuf[1] = pixelsToTiles(tableSeatPoints[(tableIndex * 16)][1]);
    return shotTargetBuf;
  }

  /**
   * Per frame: rebuilds menus if dirty, advances timers and the walk step, runs the timeout,
   * advances table replays, runs each character's state, then moves the camera.
   */
  public final void updateGame()
  {
    if (menuOpen) return;
    if (dialogueDirty)
    {
      try
      {
        // A failure during the rebuild is ignored so the frame goes on; the flag clears either
        // way.
        refreshConversationStates();
      }
      catch (Exception localException) {
      }
      dialogueDirty = false;
    }
    blinkTimer += Application.frameTime;
    if (blinkTimer > blinkInterval) {
      blinkOn = !blinkOn;
      blinkTimer -= blinkInterval;
    }
    walkPhase += Application.frameDelta;
    // walkPhase times 36 gives the whole units to move, and the used part is taken back out so the
    // fraction carries over; walkPhase 6554 gives a step of 3 and leaves 1093.
    int sine = ((walkPhase ^ 0x240000) & 0x8000000) != 0 ? -(int)(-walkPhase * 2359296L >> 16) : (int)(walkPhase * 2359296L >> 16);
    walkStep = (sine < 0 ? -(-sine >> 16) : sine >> 16);
    walkPhase -= (int)(((long)(walkStep < 0 ? -(-walkStep << 16) : walkStep << 16) << 16) / 2359296L);
    shakePhase += Application.frameDelta;
    // Wraps the phase into the range 0 to 65536.
    while (shakePhase < 0) {
      shakePhase += 65537;
    }
    while (shakePhase > 65536) {
      shakePhase -= 65537;
    }
    if (timeoutTimer > 0)
    {
      timeoutTimer -= Application.frameTime;
      if (timeoutTimer <= 0) {
        // Starts the conversation named by the first choice of slot 1's menu; after firing, the
        // timer stays at or below 0 and does not fire again.
        int k1 = characterIndexOf(1);
        LevelData npc2 = conversationStates[k1];
        int seg = npc2.flagParams[0][0];
        int convIndex = (seg & 0xFF0000) >> 16;
        startConversationAt(convIndex, 1, false);
      }
    }
    updateShot();
    for (int n = 0; n < characterCount; n++)
    {
      switch (characterStates[n]) {
      case 0:
      {
        if (n == 0)
        {
          if (updatePlayerInput()) {
            moveCharacter(0);
          }
          break;
        }
        // Idle characters other than the player count down to their next move.
        characterTimers[n] -= Application.frameTime;
        int[] tableTarget = characterTargets[n];
        int[] point = characterPositions[n];
        if (characterTimers[n] <= 0) {
          // Slot 1 paces to a random table column every 600 units.
          if (n == 1)
          {
            characterTimers[n] = 600;
            int c = PoolGame.randomInRange(leftmostTableCol, rightmostTableCol);
            int[] pos = new int[2];
            pos[0] = (c * tileWidth + tileWidth / 2); pos[1] = characterPositions[n][1];
            setDestination(n, pos);
            break;
          }
          characterTimers[n] = PoolGame.randomInRange(20000, 60000);
          // At home, a character joins a table that has a free second seat, or else takes an
          // unused table with a random replay 1 to 4. Away from home, it gives up any second seat
          // and walks home.
          if (distanceMetric(tableTarget, point) <= 2) {
            int seat;
            if ((seat = nearestFreeTable(n)) != -1) {
              tableActors[seat][1] = n;
              getTableSeatRight(characterDestinations[n], seat);
              setDestination(n, characterDestinations[n]);
              break;
            }
            if ((seat = findTableFor(n, n)) != -1) {
              setTableActors(seat, n, -1);
              int roll = PoolGame.randomInRange(1, 4);
              loadTableReplay(seat, new String("/" + roll + ".replay"));
              getTableSeatTop(characterDestinations[n], seat);
              setDestination(n, characterDestinations[n]);
            }
            break;
          }
          int seat;
          if ((seat = tableOfActor(n)) != -1) tableActors[seat][1] = -1;
          setDestination(n, tableTarget);
          break;
        }
        // While waiting, the character faces something. Slot 1 faces the player; at home, a
        // character faces the player or type 8 if within 50 units, else slot 1; away, it faces its
        // table's cue ball.
        boolean doPeek = distanceMetric(tableTarget, point) <= 2;
        int k1 = characterIndexOf(8);
        int[] peekPoint = null;
        if (n == 1) {
          peekPoint = characterPositions[0];
        } else if (doPeek) {
          if (distanceMetric(characterPositions[0], point) < 50)
            peekPoint = characterPositions[0];
          else if ((n != k1) && (k1 != -1) && (distanceMetric(characterPositions[k1], point) < 50))
            peekPoint = characterPositions[k1];
          else
            peekPoint = characterPositions[1];
        }
        else {
          int seat;
          if ((seat = tableOfActor(n)) != -1) {
            peekPoint = shotTargetPoint(seat);
          }
        }
        if (peekPoint != null)
        {
          int dir = dominantDirection(point, peekPoint);
          characterFrames[n] = dir;
        }
        break;
      }
      case 1:
      {
        // Walks; once the mask bit clears, the character is idle and the menus are rebuilt.
        stepCharacter(n);
        if ((destinationMask & 1 << n) != 0) {
          break;
        }
        setCharacterState(n, 0, "clearDestination");
        if (n < characterCount())
          markDialogueDirty(n + " reached their destination");
        // Reaching the entry point puts the character in state 6, and for the player it leaves the
        // venue.
        if (distanceMetric(playerPosition, characterPositions[n]) < 2) {
          setCharacterState(n, 6, "clearDestination - exit");
          if (n == 0)
            endGame();
        }
        // Seated characters wait at their table.
        if ((n != 0) && (isActorSeated(n)))
          setCharacterState(n, 6, "clearDestination - hasTable");
        break;
      }
      case 2:
        // Fire dismisses the object message.
        if ((GameScreen.keyState & 0x10) != 0) {
          setCharacterState(0, 0, "process stateInteraction");
          GameScreen.keyState = 0;
        }
        break;
      case 3:
      {
        // Only the player's slot handles conversation keys.
        if (n != 0) break;
        boolean hasSub = conversationLine < activeConversation.eventCount - 1;
        // Fire shows the next line, or after the last line runs the chosen choice's directives.
        if ((GameScreen.keyState & 0x10) != 0)
        {
          if (hasSub) {
            showConversationLine(activeConversation, conversationLine + 1);
          }
          else {
            runConversationCommands(activeConversation, conversationChoice);
          }
          GameScreen.keyState = 0;
        }
        // Up and down cycle through the choices when there is more than one; with 3 choices, up
        // from 0 gives 2.
        if ((activeConversation != null) && (!hasSub) && (activeConversation.flagCount > 1))
        {
          if ((GameScreen.keyState & 0x1) != 0) {
            conversationChoice = ((conversationChoice + activeConversation.flagCount - 1) % activeConversation.flagCount);
            showConversationChoice(activeConversation, conversationChoice);
            GameScreen.keyState = 0;
          }
          if ((GameScreen.keyState & 0x8) != 0) {
            conversationChoice = ((conversationChoice + 1) % activeConversation.flagCount);
            showConversationChoice(activeConversation, conversationChoice);
            GameScreen.keyState = 0;
          }
        }
        break;
      }
      case 4:
        // The character first reaches its seat, then takes its pose once.
        if ((destinationMask & 1 << n) != 0) {
          stepCharacter(n);
          break;
        }
        if (characterAnimStates[n] != 5) {
          int seat = tableOfActor(n);
          if (seat == -1) {
            setCharacterState(n, 0, "statePlayingSnooker");
            break;
          }
          // The shooter takes the eight-way shot pose toward the cue ball; the second actor only
          // turns to face it.
          if ((seat != -1) && (tableActors[seat][0] == n)) {
            int dir = directionBetween(characterPositions[n], shotTargetPoint(seat));
            characterAnimStates[n] = 5;
            characterFrames[n] = dir;
          }
          if ((seat != -1) && (tableActors[seat][1] == n)) {
            int dir = dominantDirection(characterPositions[n], shotTargetPoint(seat));
            characterFrames[n] = dir;
          }
        }
        break;
      case 5:
        // Once the character is close and the player idle, the stored conversation starts and is
        // cleared; otherwise the character keeps heading to the player's current position.
        if (isNearPlayer(n))
        {
          if ((characterStates[0] == 0) && (characterSeatIds[n] != 0)) {
            destinationMask &= ~(1 << n);
            startConversationAt(characterSeatIds[n], characterTypeOf(n), false);
            characterSeatIds[n] = 0;
          }
          break;
        }
        characterDestinations[n][0] = characterPositions[0][0];
        characterDestinations[n][1] = characterPositions[0][1];
        stepCharacter(n);
        break;
      case 6:
      {
        // A queued conversation starts once the player is idle, and is then cleared.
        if ((characterDestinationTable[n] > 0) && (characterStates[0] == 0)) {
          startConversationAt(characterDestinationTable[n], characterTypeOf(n), false);
          characterDestinationTable[n] = 0;
        }
        int h1;
        // When both partners are waiting, both start playing.
        if (((h1 = partnerOfActor(n)) != -1) && (characterStates[h1] == 6)) {
          setCharacterState(n, 4, "process stateWaiting");
          setCharacterState(h1, 4, "process stateWaiting");
        }
        break;
      }
      case 7:
      {
        int[] centerPoint = new int[2];
        int[] anchorPoint = new int[2];
        getTableSeatLeft(centerPoint, eventTable);
        getTableSeatTop(anchorPoint, eventTable);
        boolean atPlayerPos = false;

        // Which seat each side takes depends on eventTableB and on who breaks: one side goes to
        // the left seat, the other to the top seat.
        if (((eventTableB == 3) && (PoolGame.playerBreaks)) || (eventTableB == 4)) {
          if (n != 0) atPlayerPos = true;
        } else if (eventTableB == 2) {
          if (n == 0) atPlayerPos = true;
        } else {
          if ((n == 0) && (GameFlow.scene.startPlayer == 1)) {
            atPlayerPos = true;
          }
          if ((n != 0) && (GameFlow.scene.startPlayer == 0)) {
            atPlayerPos = true;
          }
        }
        // While walking, the character steps; at the goal, the layout is loaded and it waits in
        // state 8; otherwise the goal is set and walking starts.
        int[] goal = atPlayerPos ? centerPoint : anchorPoint;
        if ((destinationMask & 1 << n) != 0) {
          stepCharacter(n);
          break;
        }
        if (distanceMetric(goal, characterPositions[n]) <= 1) {
          // Kinds 2, 3 and 4 load a replay chosen by GameFlow.getReplayPath; other kinds get a
          // random layout.
          if ((eventTableB != 3) && (eventTableB != 4) && (eventTableB != 2))
            setTableRandomShot(eventTable);
          else
            loadTableReplay(eventTable, GameFlow.getReplayPath(eventTableB, eventKind));
          setCharacterState(n, 8, "process - stateStartGame");
          eventTimer = eventDelay;
          if (atPlayerPos) {
            int step = (tableFlipMask & 1 << eventTable) != 0 ? 4 : 2;
            characterAnimStates[n] = 5;
            characterFrames[n] = step;
            break;
          }
          int step = dominantDirection(characterPositions[n], centerPoint);
          characterFrames[n] = step;
          break;
        }
        // Sets the goal directly instead of through setDestination, so the state stays 7.
        characterDestinations[n][0] = (goal[0]);
        characterDestinations[n][1] = (goal[1]);
        destinationMask |= 1 << n;
        characterFrames[n] = 0;
        break;
      }
      case 8:
      {
        // The player waits on the opponent's slot and the opponent on the player's; once both are
        // in state 8, each counts down the shared eventTimer.
        int idx = n == 0 ? characterIndexOf(eventTableA) : 0;
        if (characterStates[idx] == 8) {
          eventTimer -= Application.frameTime;
          if (eventTimer < 0)
            enterTable(eventTable, eventTableA, eventTableB, eventKind, pendingSound);
        }
        break;
      }
      case 9:
      {
        int target = characterTargetTable[n];
        // Near the target, the character faces the target's table centre or the target itself;
        // otherwise it keeps walking after it.
        if (isCloseTo(n, target)) {
          int[] point = new int[2];
          int seat;
          if ((seat = tableOfActor(target)) != -1)
            getStartPoint(point, seat);
          else {
            point[0] = (characterPositions[target][0]);
            point[1] = (characterPositions[target][1]);
          }
          int step = dominantDirection(characterPositions[n], point);
          characterFrames[n] = step;
          break;
        }
        characterDestinations[n][0] = (characterPositions[target][0]);
        characterDestinations[n][1] = (characterPositions[target][1]);
        stepCharacter(n);
        break;
      }
      default:
        break;
      }
    }

    // Centres the camera on the player, clamped so that no space beyond the map shows; a 240-pixel
    // screen over a 320-pixel map allows offsets from 0 to -80.
    int minScrollX = -mapWidth * tilePixelWidth + GameScreen.screenWidth;
    int minScrollY = -mapHeight * tilePixelHeight + GameScreen.screenHeight;
    int targetX = -tilesToPixels(characterPositions[0][0]) + (GameScreen.screenWidth >> 1);
    int targetY = -tilesToPixels(characterPositions[0][1]) + (GameScreen.screenHeight >> 1);
    cameraX = targetX < minScrollX ? minScrollX : targetX > 0 ? 0 : targetX;
    cameraY = targetY < minScrollY ? minScrollY : targetY > 0 ? 0 : targetY;
  }

  /**
   * The larger of the two axis distances.
   */
  private int distanceMetric(int[] a, int[] b) {
    int dx = a[0] - b[0] < 0 ? -(a[0] - b[0]) : a[0] - b[0];
    int dy = a[1] - b[1] < 0 ? -(a[1] - b[1]) : a[1] - b[1];
    return dx > dy ? dx : dy;
  }

  public final void drawMap(Graphics graphics)
  {
    // First visible row and its screen y; rows run to one past the screen height plus one, capped
    // at the map height.
    int startTileY = cameraY < 0 ? cameraY * -1 / tilePixelHeight : 0;
    int startY = cameraY + startTileY * tilePixelHeight;
    int endTileY = startTileY + GameScreen.screenHeight / tilePixelHeight + 2;
    endTileY = endTileY <= mapHeight ? endTileY : mapHeight;
    // Columns start one early and wrap around the map width, so the map repeats sideways.
    int startTileX = -cameraX / tilePixelWidth;
    startTileX--;
    int startX = cameraX + startTileX * tilePixelWidth;
    while (startTileX < 0)
      startTileX += mapWidth;
    int endTileX = startTileX + GameScreen.screenWidth / tilePixelWidth + 3;
    int tilesX = imageWidth / tilePixelWidth;
    int tilesY = imageHeight / tilePixelHeight;
    int x = startX;
    int y = startY;
    int maxTileId = tilesX * tilesY;
    for (int tileY = startTileY; tileY < endTileY; tileY++) {
      for (int tileX = startTileX; tileX < endTileX; tileX++) {
        int normalizedX = tileX;
        while (normalizedX < 0) {
          normalizedX += mapWidth;
        }
        while (normalizedX > mapWidth - 1) {
          normalizedX -= mapWidth;
        }
        int tileIndex = levelTilesA[(tileY * mapWidth + normalizedX)];
        if (tileIndex > 0) {
          // Stored values are the tileset index plus one; value 8 with 5 tiles across is tileset
          // row 1, column 2.
          if (--tileIndex < maxTileId) {
            int srcRow = tileIndex / tilesX;
            int srcCol = tileIndex % tilesX;
            try {
              graphics.drawRegion(levelImage, srcCol * tilePixelWidth, srcRow * tilePixelHeight, tilePixelWidth, tilePixelHeight, 0, x, y, 0);
            }
            catch (Exception localException)
            {
            }
          }
        } else {
          // Cells with no tile are filled with flat colour.
          if (Animation.clipDirty) {
            graphics.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
            Animation.clipDirty = false;
          }
          graphics.setColor(9010802);
          graphics.fillRect(x, y, tilePixelWidth, tilePixelHeight);
        }
        x += tilePixelWidth;
      }
      y += tilePixelHeight;
      x = startX;
    }

    // Leaves the clip reset for later drawing.
    if (Animation.clipDirty) {
      graphics.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
      Animation.clipDirty = false;
    }
  }

  /**
   * Draws each table's balls from the stored pixel positions, with frames chosen by ball and table
   * id.
   */
  public final void drawTableShots(Graphics graphics) {
    for (int n = 0; n < tableCount; n++)
      if (tableStates[n] != 0)
      {
        for (int i = 0; i < 16; i++)
          if ((tableSpriteMasks[n] & 1 << i) != 0) {
            int turn = PoolGame.mapTurnCode(i, tableGameIds[n]);
            ballSprite.draw(graphics, turn, tableSeatPoints[(n * 16 + i)][0] + cameraX, tableSeatPoints[(n * 16 + i)][1] + cameraY);
          }
      }
  }

  public final void drawCharacters(Graphics graphics)
  {
    for (int n = 0; n < characterCount; n++)
      try
      {
        // Draws the marker first, then the sprite centred on the position; an error for one
        // character is printed and the rest are still drawn.
        if ((seenCharacters & 1 << n) != 0) {
          drawFlash(graphics, tilesToPixels(characterPositions[n][0]), tilesToPixels(characterPositions[n][1]), 65280);
        }
        short w = characterSprites[0][characterAnimStates[n]].frameWidth(characterFrames[n]);
        short h = characterSprites[0][characterAnimStates[n]].frameHeight(characterFrames[n]);
        characterSprites[0][characterAnimStates[n]].draw(graphics, characterFrames[n], tilesToPixels(characterPositions[n][0]) + cameraX - w / 2, tilesToPixels(characterPositions[n][1]) + cameraY - h / 2);
      }
      catch (Exception localException) {
        localException.printStackTrace();
      }
    // Names are drawn in a second pass so they stay above every sprite; a type's bit in
    // GameProgress.score shows its name.
    for (int n = 0; n < characterCount; n++)
    {
      int t = characterTypeOf(n);
      if ((GameProgress.score & 1 << t) != 0)
      {
        short h = characterSprites[0][characterAnimStates[n]].frameHeight(characterFrames[n]);
        short tw = BaseScreen.hintFont.stringWidth(LevelTable.shortNames[t]);
        short th = BaseScreen.hintFont.getHeight();
        BaseScreen.hintFont.drawString(graphics, LevelTable.shortNames[t], tilesToPixels(characterPositions[n][0]) + cameraX - tw / 2, tilesToPixels(characterPositions[n][1]) + cameraY - th - h / 2, GameScreen.viewport);
      }
    }
  }

  /**
   * Drawing order: map, balls, characters, money, the prompt for the player's state, the open
   * menu, then the button labels.
   */
  public final void render(Graphics graphics) {
    drawMap(graphics);
    drawTableShots(graphics);
    drawCharacters(graphics);
    drawMoney(graphics);
    if (characterStates[0] == 2)
    {
      GameFlow.paintLeftPrompt(graphics);
    }
    if (characterStates[0] == 3)
      GameFlow.paintPrompts(graphics);
    if (menuOpen) {
      if (activeScreen == gameMenu) {
        PoolStarScreen.instance.paintMenuItems(graphics, gameMenu);
      }
      activeScreen.paint(graphics);
    }
    drawMenuLabels(graphics);
  }

  private void drawMoney(Graphics graphics) {
    String moneyText = "$" + GameProgress.getMoney();
    short moneyWidth = BaseScreen.smallFont.stringWidth(moneyText);
    BaseScreen.smallFont.drawString(graphics, moneyText, GameScreen.screenWidth - moneyWidth, 0, GameScreen.viewport);
  }

  // Linear interpolation between from and to with a 16.16 fraction clamped to [0, 1].
  private int interpolate(int fraction, int from, int to) {
    // For example, fraction 32768 from 4 to 12 gives 8; fractions outside 0 to 65536 are clamped.
    int clamped = fraction < 0 ? 0 : fraction > 65536 ? 65536 : fraction;
    int range = to - from;
    return (((range ^ clamped) & 0x8000000) != 0 ? -(int)((long)-range * clamped >> 16) : (int)((long)range * clamped >> 16)) + from;
  }

  /**
   * Draws the pulsing marker at a world-pixel point shifted by the camera, its size swinging
   * between 4 and 12 screen-scaled units with shakePhase.
   */
  public final void drawFlash(Graphics graphics, int x, int y, int col)
  {
    int screenX = x + cameraX;
    int screenY = y + cameraY;
    if (Animation.clipDirty) {
      graphics.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
      Animation.clipDirty = false;
    }
    graphics.setColor(col);
    GraphicsUtil.drawSine(graphics, screenX, screenY, interpolate(shakePhase, GameScreen.toScreenX(4), GameScreen.toScreenX(12)), 10);
  }

  /**
   * The left label is INTERACT outside the menu and absent inside it; the right label toggles
   * between MENU and CLOSE.
   */
  public static final void updateLabels() {
    String s = null;
    String o;
    if (menuOpen) {
      menuLeftColor = 0;
      o = "CLOSE";
      menuRightColor = 1;
    }
    else {
      s = "INTERACT";
      menuLeftColor = 0;
      o = "MENU";
      menuRightColor = 4;
    }

    if ((s != null) && (!s.equals(menuLabelLeft)))
      leftLabelDirty = true;
    if (!o.equals(menuLabelRight))
      rightLabelDirty = true;
    menuLabelLeft = s;
    menuLabelRight = o;
  }

  public final void drawMenuLabels(Graphics graphics)
  {
    int y = GameScreen.screenHeight - BaseScreen.buttonAnim.frameHeight(0);
    PoolStarScreen.barImage.draw(graphics, 0, 0, PoolStarScreen.barY);
    // Dirty labels are drawn with fade 0 every frame.
    labelFade = 0;

    if (menuLabelLeft != null) {
      PoolStarScreen.instance.drawButton(graphics, 0, menuLabelLeft, y, leftLabelDirty ? labelFade : 65536, menuLeftColor);
    }
    if (menuLabelRight != null)
      PoolStarScreen.instance.drawButton(graphics, 1, menuLabelRight, y, rightLabelDirty ? labelFade : 65536, menuRightColor);
  }

  public final void onKeyPressed(int keyCode)
  {
    super.onKeyPressed(keyCode);
    // While the menu is open, keys go to the active panel and are consumed, and the -7 key closes
    // the menu.
    if (menuOpen)
    {
      activeScreen.handleKeys(GameScreen.keyState, -1);
      GameScreen.keyState = 0;
      if (keyCode == -7)
        resumeGame();
      return;
    }
    // Outside the menu, -7 opens the menu and -6 acts as the fire key.
    if (keyCode == -7)
    {
      pauseGame();
    }
    if (keyCode == -6)
    {
      GameScreen.keyState |= 0x10;
    }
  }

  public static final void drawCentered(Graphics g, BitmapFont font, String text, int centerX, int y)
  {
    // Centres the text horizontally on centerX.
    font.drawString(g, text, centerX - (font.stringWidth(text) >> 1), y, GameScreen.viewport);
  }

  /**
   * Mirror of writeState, field for field; loadLevel runs first so the arrays have the saved
   * level's sizes.
   */
  public final void readState(DataInputStream paramDataInputStream)
  {
    try
    {
      loadLevel(paramDataInputStream.readInt());
      for (int i = 0; i < characterCount; i++)
      {
        characterStates[i] = paramDataInputStream.readInt();
        characterPositions[i][0] = paramDataInputStream.readInt();
        characterPositions[i][1] = paramDataInputStream.readInt();
        characterTargets[i][0] = paramDataInputStream.readInt();
        characterTargets[i][1] = paramDataInputStream.readInt();

        characterAnimStates[i] = paramDataInputStream.readInt();
        characterFrames[i] = paramDataInputStream.readInt();
        characterTimers[i] = paramDataInputStream.readInt();
        characterSeatIds[i] = paramDataInputStream.readInt();

        characterDestinations[i][0] = paramDataInputStream.readInt();
        characterDestinations[i][1] = paramDataInputStream.readInt();

        characterDestinationTable[i] = paramDataInputStream.readInt();
        characterBlockedDir[i] = paramDataInputStream.readInt();
        characterTargetTable[i] = paramDataInputStream.readInt();
      }

      for (int i = 1; i < characterCount(); i++)
        conversationProgress[i].read(paramDataInputStream);
      openingFlags.read(paramDataInputStream);

      dialogueDirty = paramDataInputStream.readBoolean();
      savedDirty = paramDataInputStream.readBoolean();
      seenCharacters = paramDataInputStream.readInt();
      destinationMask = paramDataInputStream.readInt();
      lastConversationTable = paramDataInputStream.readInt();
      tableOfActorIndex = paramDataInputStream.readInt();
      eventTableA = paramDataInputStream.readInt();
      eventKind = paramDataInputStream.readInt();
      eventTableB = paramDataInputStream.readInt();
      eventTable = paramDataInputStream.readInt();
      eventTimer = paramDataInputStream.readInt();
      pendingSound = paramDataInputStream.readInt();
      timeoutTimer = paramDataInputStream.readInt();
      activeTableIndex = paramDataInputStream.readInt();
      pendingWait = paramDataInputStream.readInt();

      for (int i = 0; i < tableCount; i++)
      {
        int length = paramDataInputStream.readInt();
        char[] name = new char[length];
        for (int j = 0; j < length; j++)
          name[j] = paramDataInputStream.readChar();
        String p = new String(name);
        tableSeatNames[i] = p;
        tableStates[i] = paramDataInputStream.readInt();
        tableFlags[i] = paramDataInputStream.readInt();
        tableGameIds[i] = paramDataInputStream.readInt();
        tableActors[i][0] = paramDataInputStream.readInt();
        tableActors[i][1] = paramDataInputStream.readInt();
        // Tables with a saved path replay it, and the rest get a random layout.
        if (p.length() > 0) {
          loadTableReplay(i, p);
        } else {
          setTableRandomShot(i);
        }
      }

      conversationIndex = paramDataInputStream.readInt();
      conversationChoice = paramDataInputStream.readInt();
      conversationActor = paramDataInputStream.readInt();
      conversationLine = paramDataInputStream.readInt();
      winStake = paramDataInputStream.readInt();
      winMode = paramDataInputStream.readInt();
      nextTableOnWin = paramDataInputStream.readInt();
      nextTableOnLose = paramDataInputStream.readInt();
      // The last two booleans decide whether the current line and choice are shown again.
      boolean lockLine = paramDataInputStream.readBoolean();
      boolean lockChoice = paramDataInputStream.readBoolean();

      // A saved object message is not restored, so the player goes idle; a conversation in
      // progress is rebuilt.
      if (characterStates[0] != 4) {
        if (characterStates[0] == 2)
        {
          characterStates[0] = 0;
        } else if ((conversationIndex != -1) && (conversationActor != -1)) {
          activeConversation = getConversation(conversationIndex);
          GameFlow.initMatch(activeConversation, portraitSprite, bubbleSprite, conversationActor, conversationActor, 0, 0);
          if (lockLine)
            showConversationLine(activeConversation, conversationLine);
          if (lockChoice)
          {
            showConversationChoice(activeConversation, conversationChoice);
          }
        }
      }
    } catch (Exception localException) {
      localException.printStackTrace();
    }
  }

  /**
   * The order must match readState exactly, so a new field needs the same place in both.
   */
  public final void writeState(DataOutputStream paramDataOutputStream) {
    try {
      paramDataOutputStream.writeInt(levelIndex);
      for (int i = 0; i < characterCount; i++) {
        paramDataOutputStream.writeInt(characterStates[i]);
        paramDataOutputStream.writeInt(characterPositions[i][0]);
        paramDataOutputStream.writeInt(characterPositions[i][1]);
        paramDataOutputStream.writeInt(characterTargets[i][0]);
        paramDataOutputStream.writeInt(characterTargets[i][1]);

        paramDataOutputStream.writeInt(characterAnimStates[i]);
        paramDataOutputStream.writeInt(characterFrames[i]);
        paramDataOutputStream.writeInt(characterTimers[i]);
        paramDataOutputStream.writeInt(characterSeatIds[i]);

        paramDataOutputStream.writeInt(characterDestinations[i][0]);
        paramDataOutputStream.writeInt(characterDestinations[i][1]);

        paramDataOutputStream.writeInt(characterDestinationTable[i]);
        paramDataOutputStream.writeInt(characterBlockedDir[i]);
        paramDataOutputStream.writeInt(characterTargetTable[i]);
      }

      for (int i = 1; i < characterCount(); i++)
        conversationProgress[i].write(paramDataOutputStream);
      openingFlags.write(paramDataOutputStream);

      paramDataOutputStream.writeBoolean(dialogueDirty);
      paramDataOutputStream.writeBoolean(savedDirty);
      paramDataOutputStream.writeInt(seenCharacters);
      paramDataOutputStream.writeInt(destinationMask);
      paramDataOutputStream.writeInt(lastConversationTable);
      paramDataOutputStream.writeInt(tableOfActorIndex);
      paramDataOutputStream.writeInt(eventTableA);
      paramDataOutputStream.writeInt(eventKind);
      paramDataOutputStream.writeInt(eventTableB);
      paramDataOutputStream.writeInt(eventTable);
      paramDataOutputStream.writeInt(eventTimer);
      paramDataOutputStream.writeInt(pendingSound);
      paramDataOutputStream.writeInt(timeoutTimer);
      paramDataOutputStream.writeInt(activeTableIndex);
      paramDataOutputStream.writeInt(pendingWait);

      for (int i = 0; i < tableCount; i++) {
        // Names are written as a length followed by UTF-16 chars, with a length of 0 for no
        // replay.
        if (tableSeatNames[i] != null)
        {
          paramDataOutputStream.writeInt(tableSeatNames[i].length());
          paramDataOutputStream.writeChars(tableSeatNames[i]);
        } else {
          paramDataOutputStream.writeInt(0);
        }
        paramDataOutputStream.writeInt(tableStates[i]);
        paramDataOutputStream.writeInt(tableFlags[i]);
        paramDataOutputStream.writeInt(tableGameIds[i]);
        paramDataOutputStream.writeInt(tableActors[i][0]);
        paramDataOutputStream.writeInt(tableActors[i][1]);
      }

      paramDataOutputStream.writeInt(conversationIndex);
      paramDataOutputStream.writeInt(conversationChoice);
      paramDataOutputStream.writeInt(conversationActor);
      paramDataOutputStream.writeInt(conversationLine);
      paramDataOutputStream.writeInt(winStake);
      paramDataOutputStream.writeInt(winMode);
      paramDataOutputStream.writeInt(nextTableOnWin);
      paramDataOutputStream.writeInt(nextTableOnLose);
      paramDataOutputStream.writeBoolean(GameFlow.isDemo);
      paramDataOutputStream.writeBoolean(GameFlow.isStarted);
    }
    catch (Exception localException) {
      localException.printStackTrace();
    }
  }
}
