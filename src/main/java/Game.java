/*
 * Runs a four-seat race game on a 40-cell track: pieces leave a yard, circle the track, can
 * capture opponents and finish in four goal cells per seat, for human and computer players. All
 * state is static and shared; onKey only raises flags such as tapPending, updateGame consumes them
 * once per tick while stepping the phase machine, and paintAll then redraws either everything or
 * only the areas named in dirtyFlags. loadResources must run before newGame, because later calls
 * use the music, menu and record references it copies from Engine. newGame and resumeGame swap the
 * title images for the game images, and exitToMenu and exitStats swap them back. The options menu,
 * the multi-tap name entry and the save and load of settings and of a running game all work on the
 * same fields.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game {

    /**
     * Helpers owned by Engine, copied in by loadResources; resetRecords also sets records itself,
     * so it works before loadResources has run.
     */
    private static RecordStore records;
    private static Vibrator vibrator;
    private static Strings strings;
    private static MusicPlayer music;
    private static Menu menu;

    /**
     * One generator serves every random choice: the starting seat, computer delays, computer dice
     * and names, the slider start and the seeded record table.
     */
    private static Random random = new Random();
    /**
     * Screen size from setScreenSize; newGame and load centre the 208-pixel board with it, and
     * every layout formula in the paint methods reads it.
     */
    private static int screenW;
    private static int screenH;
    public static int fontId;
    public static int bitmapFontId;

    /**
     * Display name per seat, indexed by seat number. Option item 67 overwrites it from customNames
     * or from the computer name pool, and load restores it from a saved game.
     */
    public static String[] playerNames = new String[] { "Silvia", "Gregor", "Mike", "Paula" };
    /**
     * Seat numbers ordered by score, highest first, as rebuilt by sortPlayers; the header shows
     * entries 0 and 1, and the statistics dialog walks the list with selectIndex.
     */
    public static int[] playerOrder = new int[4];
    /**
     * Current state of the turn machine in updateGame: 0 choose first seat, 1 turn start, 2 roll
     * and evaluate, 3 slider, 4 and 5 piece leaves the yard, 6 after leaving, 7 choose piece, 8
     * piece walks, 9 after walk, 10 end of turn, 11 and 12 penalty return, 13 no move, 14 game
     * over, 15 statistics, 16 board turn intro, 17 captured piece flies home.
     */
    public static int phase;
    // Phase, zu der nach dem Zurueckschicken einer geschlagenen Figur gewechselt wird.
    public static int nextPhase;
    // Je Feld: 0 = Figurenpaar, 1 = Figur, 2 = laufende Figur, 3 bis 5 = Stufen des Schlagens.
    public static byte boardCells[][] = new byte[40][6];
    /**
     * Pieces still waiting in each seat's yard, 0 to 4; paintBoard shows a yard slot only while
     * its rank is below this count.
     */
    public static byte[] yardCounts = new byte[4];
    /**
     * Goal cells per seat, four deep; slot 1 holds a resting piece and slot 2 the piece walking
     * through, matching slots 1 and 2 of boardCells.
     */
    public static byte[][][] goalCells = new byte[4][4][3];
    // 0: kein Spieler, 1: Mensch, 2: Computer.
    public static byte[] playerTypes = new byte[] { 1, 2, 2, 2 };
    /**
     * Rule switches copied from optionValues when a game starts or loads. Index 0 grants three
     * throws while nothing can move, 1 forbids jumping over own pieces in the goal, 2 sends back a
     * piece that skipped a possible capture, 3 starts each seat with one piece on its start cell,
     * and 4 turns two own pieces on one cell into a pair that blocks any piece passing or landing
     * there.
     */
    public static byte[] ruleFlags = new byte[] { 0, 0, 0, 0, 0 };
    /**
     * When 1, the drawing is rotated so the current seat's start cell appears where seat 0's start
     * cell sits; startTurn and resumeGame copy currentPlayer into turnOffset only while this is
     * set.
     */
    public static byte turnBoard = 1;
    /**
     * When 1, every computer turn runs without delays or animation; nextPlayer and resumeGame
     * switch fastPlay on from it.
     */
    public static byte fastComputers = 0;
    // Drehung des Spielbretts in Vierteln.
    public static byte turnOffset;
    /**
     * Frame counter of the board turn intro in phase 16; it runs from 1 to 3 and picks the card
     * image drawn over the background.
     */
    public static byte introTick;
    /**
     * Is 1 while a seat still plays; checkGoalFull clears it when that seat's four pieces are
     * home, and nextPlayer skips seats set to 0.
     */
    public static byte[] playerActive = new byte[4];
    /**
     * Score per seat. Empty seats start at -Integer.MAX_VALUE so sortPlayers ranks them last,
     * while addScore never lets a seat drop below 0.
     */
    public static int[] playerScores = new int[4];
    /**
     * Number of seats that have finished; checkGoalFull uses it to pay 1500, 650 or 350 points to
     * the first, second and third finisher.
     */
    public static int bonusStage;
    /**
     * Milliseconds each seat spent in active phases, added at the end of updateGame and shown
     * through formatTime in the statistics.
     */
    public static long[] playTimes = new long[4];
    public static int[] turnCounts = new int[4];
    public static int[] sixCounts = new int[4];
    /**
     * Seat whose turn it is, 0 to 3; newGame sets -1 first and then the first seated player.
     */
    public static byte currentPlayer;
    /**
     * Throws left in this turn: 3 under the three-throw rule while no piece can move, otherwise 1.
     * Phase 2 decrements it at each throw and phase 13 checks it.
     */
    public static int diceLeft;
    public static byte threeThrows;
    /**
     * Die result 1 to 6, used by every move check; it is -1 until the first roll of a game.
     */
    public static int moveSteps;
    /**
     * Is 1 from the moment the die is thrown until phase 2 evaluates the result; the die is drawn
     * only while it is 1.
     */
    public static byte rolled;
    /**
     * Set by the first key sequence in cheatCodes; it lets up/right and down/left change the
     * resting die in phase 2.
     */
    public static byte dieSettable;
    /**
     * Slider state of phase 3: animStep is the knob position 0 to 14, animDir 1 moves it up,
     * animTarget is the start position and animCount how often the knob stood on it; animateStep
     * sets animDone when the sweep ends.
     */
    public static byte animStep;
    public static byte animDir;
    public static byte animDone;
    public static byte animTarget;
    public static byte animCount;
    /**
     * Range of the human roll chosen in phase 3: rollDice returns dieLowest plus a value from 0 to
     * dieValues - 1.
     */
    public static byte dieValues;
    public static byte dieLowest;
    /**
     * Cell under the selection pointer, or -1. Cells 0 to 39 are the shared track; 40 + seat*10 +
     * 0..3 are that seat's goal cells, so cell % 10 gives the goal depth.
     */
    public static int selectedCell;
    /**
     * Cells of up to four movable pieces, filled by collectMoves from index 0 upward; unused
     * entries are -1.
     */
    public static int[] candidateCells = new int[4];
    /**
     * Entry of candidateCells that selectedCell currently points at.
     */
    public static int candidateIndex;
    /**
     * Cell of the walking piece and the steps it still has to go. stepPiece advances the cell
     * while phase 8 counts down the steps, so movePiece can finish the move from any point of the
     * walk.
     */
    public static int movingCell;
    public static int remainingSteps;
    /**
     * Set to 1 after a six, so the turn continues with phase 2 instead of phase 10.
     */
    public static byte rollAgain;
    /**
     * Under rule index 2, collectMoves records whether a capture was possible and from which cell.
     * A move that captures clears captureDue; otherwise phase 9 starts the penalty for
     * captureDueCell.
     */
    public static byte captureDue;
    public static int captureDueCell;
    /**
     * Is 1 while a human seat moves; computer turns act on waitTicks and pauseTicks instead of key
     * flags.
     */
    public static byte humanTurn;
    /**
     * Ticks before a computer acts, 8 to 10, or 0 in fast play; tickWait counts it down only while
     * the die is not rolling.
     */
    public static int waitTicks;
    /**
     * fastPlay skips computer delays and animations. fastPlayByKey marks that the # key switched
     * it on, so nextPlayer switches it off at the next seat. noHumanLeft is set by checkGoalFull
     * once no active human remains, and it keeps fastPlay on.
     */
    public static byte fastPlay;
    public static byte fastPlayByKey;
    public static byte noHumanLeft;
    /**
     * Extra ticks a computer waits in phase 7 between choosing and starting a move: 4 normally, 0
     * in fast play.
     */
    public static int pauseTicks;
    /**
     * Time of the previous tick in an active phase, used to add the elapsed time to playTimes.
     */
    public static long lastTime = 0L;
    /**
     * One-shot key flags set by onKey and cleared by updateGame once consumed: tapPending for
     * fire, the others for direction keys in phases 7 and 15.
     */
    public static byte tapPending = 0;
    public static byte nextPressed = 0;
    public static byte previousPressed = 0;
    public static byte firePressed = 0;
    public static byte nextTap = 0;
    public static byte previousTap = 0;
    /**
     * Position in playerOrder whose statistics are shown in phase 15.
     */
    public static int selectIndex;
    /**
     * Rule settings as edited in the options menu; they become ruleFlags only when a game starts
     * or a save is loaded, so edits take effect from then on.
     */
    public static byte[] optionValues = new byte[] { 0, 0, 0, 0, 0 };
    /**
     * Names typed for the human seats, edited by the name entry and copied to playerNames at game
     * start.
     */
    public static String[] customNames = new String[] { "Silvia", "Gregor", "Mike", "Paula" };
    /**
     * Seat counts chosen in the options; setHumanCount and setCpuCount keep the sum at 4 or less
     * and, with one human, always add at least one computer.
     */
    public static byte humanCount = 1;
    public static byte cpuCount = 3;
    /**
     * editing is 1 while a name is being typed; editingIndex is the menu item 63 to 66 being
     * edited, so editingIndex - 63 is the seat, or it is -1.
     */
    public static byte editing = 0;
    public static byte editingIndex = -1;
    /**
     * When 1, the rule help appears after the rule menu has been idle; idleTicks counts frames
     * since the last key there.
     */
    public static byte hintsOn = 1;
    public static int idleTicks = 0;
    /**
     * Is 1 from game start until exitStats; save writes the full game state only while it is 1.
     */
    public static byte gameInProgress = 0;
    /**
     * Size of the first card image, used to centre the background and to decide whether black
     * borders are needed.
     */
    public static int cardWidth;
    public static int cardHeight;
    // Bits markieren die Bereiche, die beim naechsten Zeichnen erneuert werden.
    public static int dirtyFlags;
    /**
     * Positions and values drawn in the last frame, kept so the partial repaint in paintAll can
     * erase the old spot before drawing the new one.
     */
    public static int prevPlayer = 0;
    public static int prevRollTimer = 0;
    public static int prevPointer = 0;
    public static int prevX = 0;
    public static int prevY = 0;
    /**
     * Cells whose surroundings paintAll repaints: where a walk ended, where a capture mark sits,
     * and where a penalty piece starts.
     */
    public static int landingCell = 0;
    public static int capturedCell = 0;
    public static int penaltyCell = 0;
    /**
     * Bounds of the last status text box, stored by paintTextBox and erased when bit 0x4000 is
     * set.
     */
    public static int msgX = 0;
    public static int msgY = 0;
    public static int msgW = 0;
    public static int msgH = 0;
    public static int prevComeOutStep = 0;
    public static int prevPenaltyStep = 0;
    public static int prevCapturedStep = 0;
    /**
     * Horizontal scroll of the splash strip, moved one pixel left per paintSplash call.
     */
    public static int bgOffset = 0;
    /**
     * Die roll animation counter: it is 14 when a roll starts and counts to 0, where the die
     * rests; it indexes liftHeights and moves the die across the screen.
     */
    public static int rollTimer = 0;
    /**
     * Top-left of the 208 by 208 board on screen; all cell, yard and tile tables are relative to
     * it.
     */
    public static int originX;
    public static int originY;
    /**
     * Animation frames 0 to 3 for the turn marker, the selection pointer and the penalty pointer,
     * advanced on every tick.
     */
    public static int turnMarkerFrame;
    public static int pointerFrame;
    public static int penaltyPointerFrame;
    /**
     * Step within the animation of phases 5, 8, 12 and 17; its meaning depends on the phase.
     */
    public static int subStep;
    /**
     * Screen position where the animated piece started or stands, and the offset per step towards
     * its destination.
     */
    public static int drawX;
    public static int drawY;
    public static int stepDX;
    public static int stepDY;
    /**
     * Flight of a captured piece home in phase 17: its offset from the cell, the owning seat and
     * the cell's capturedDirs entry.
     */
    public static int capturedOffsetX;
    public static int capturedOffsetY;
    public static int capturedPlayer;
    public static int capturedDir;

    /**
     * Screen x of every cell relative to originX. Entries 0 to 39 are the track, followed by four
     * blocks of ten for goal cells, of which the first four are used. Paint code looks up a
     * rotated index, (cell + 40 - turnOffset*10) % 40, plus 40 for goal cells.
     */
    public static final int[] cellPosX = new int[] { 86, 86, 86, 86, 86, 68, 50, 32, 14, 14, 14, 32, 50, 68, 86, 86, 86, 86, 86, 104, 122, 122, 122, 122, 122, 140, 158, 176, 194, 194, 194, 176, 158, 140, 122, 122, 122, 122, 122, 104,
            104, 104, 104, 104, 0, 0, 0, 0, 0, 0, 32, 50, 68, 86, 0, 0, 0, 0, 0, 0, 104, 104, 104, 104, 0, 0, 0, 0, 0, 0, 176, 158, 140, 122, 0, 0, 0, 0, 0, 0 };
    /**
     * Screen y matching cellPosX entry by entry; track cell 0 is at the bottom of the board.
     */
    public static final int[] cellPosY = new int[] { 162, 151, 140, 129, 118, 118, 118, 118, 118, 107, 96, 96, 96, 96, 96, 85, 74, 63, 52, 52, 52, 63, 74, 85, 96, 96, 96, 96, 96, 107, 118, 118, 118, 118, 118, 129, 140, 151, 162, 162,
            151, 140, 129, 118, 0, 0, 0, 0, 0, 0, 107, 107, 107, 107, 0, 0, 0, 0, 0, 0, 63, 74, 85, 96, 0, 0, 0, 0, 0, 0, 107, 107, 107, 107, 0, 0, 0, 0, 0, 0 };
    /**
     * Positions of the sixteen yard slots, in four blocks of four per screen corner; yardRanks
     * gives each slot's rank.
     */
    public static final int[] yardPosX = new int[] { 14, 32, 14, 32, 14, 32, 14, 32, 176, 194, 176, 194, 176, 194, 176, 194 };
    public static final int[] yardPosY = new int[] { 151, 151, 162, 162, 52, 52, 63, 63, 52, 52, 63, 63, 151, 151, 162, 162 };
    /**
     * Positions of the four board tiles for each of the four rotations, four entries per rotation.
     */
    public static final int[] boardTileX = new int[] { 0, 104, 0, 104, 0, 104, 0, 104, 0, 104, 0, 104, 0, 104, 0, 104 };
    public static final int[] boardTileY = new int[] { 40, 40, 106, 106, 40, 40, 106, 106, 40, 40, 106, 106, 40, 40, 106, 106 };
    /**
     * Positions of the four yard images; they are drawn in the same place whatever the rotation.
     */
    public static final int[] yardImageX = new int[] { 5, 5, 167, 167 };
    public static final int[] yardImageY = new int[] { 145, 46, 46, 145 };

    /**
     * Tables read by loadResources: drawOrder lists the 56 track and goal cells in painting order,
     * fieldFrames holds the field sprite frame per cell, and capturedDirs, pairDirs and cellDirs
     * give a direction 0 to 3 per screen cell for capture poses, pairs and walking.
     */
    public static byte[] drawOrder;
    public static byte[] fieldFrames;
    public static byte[] capturedDirs;
    public static byte[] pairDirs;
    public static byte[] cellDirs;

    /**
     * Direction used when a piece steps from its last track cell into the goal, indexed by the
     * seat's rotated position.
     */
    public static final byte[] exitDirs = new byte[] { 3, 0, 2, 1 };
    /**
     * Rank 0 to 3 of each yard slot. A slot shows a piece while the yard count is greater than its
     * rank, and a piece leaving or arriving uses the slot whose rank equals the count.
     */
    public static final byte[] yardRanks = new byte[] { 0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3 };
    /**
     * Die height per rollTimer value 0 to 14; each unit lifts the die 10 pixels, so 3 gives
     * (3*20)>>1 = 30.
     */
    public static final byte[] liftHeights = new byte[] { 0, 1, 1, 0, 1, 2, 2, 1, 0, 1, 2, 3, 3, 2, 1 };
    /**
     * Hop height per animation step in units of 8 pixels: penaltyHops covers the five steps of
     * phase 12, capturedHops steps 12 to 16 of phase 17.
     */
    public static final byte[] penaltyHops = new byte[] { 1, 2, 3, 2, 1 };
    public static final byte[] capturedHops = new byte[] { 2, 3, 3, 2, 1 };

    /**
     * splashTimer delays the intro sound; the pending flags make updateGame start the intro or
     * game-over sound on its next tick.
     */
    public static int splashTimer;
    private static int introSoundId;
    private static byte introPending = 0;
    private static int gameOverSoundId;
    private static byte gameOverPending = 0;

    /**
     * Images and sprites of the title and game screens; loadGameImages and unloadGameImages create
     * and release the game set as a whole.
     */
    public static Image[] titleImages;
    public static Image[] cardImages;
    public static Sprite fieldSprite;
    public static Sprite smallFieldSprite;
    public static Sprite pieceSprite;
    public static Sprite capturedSprite;
    public static Image[][] boardTiles;
    public static Image[] yardImages;
    public static Sprite pointerSprite;
    public static Image headerImage;
    public static Image computerIcon;
    public static Sprite dieSprite;
    public static Sprite rollingDieSprite;
    public static Image dieShadowImage;
    public static Image[] buttonImages;
    public static Image[] sliderImages;

    /**
     * Pool of computer names, also used to seed the record table.
     */
    private static final String[] randomNames = new String[] { "Jule", "Florian", "Lina", "Marc", "Anna", "", "Steffi", "Lars", "Katja",
            "", "Tanja", "Lukas", "Sandra" };
    /**
     * Key sequences checked by checkCheat; the first enables setting the die, the second moves
     * every seat to just before its goal.
     */
    private static final byte[][] cheatCodes = new byte[][] { { Canvas.KEY_STAR, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3 },
            { Canvas.KEY_STAR, Canvas.KEY_NUM9, Canvas.KEY_NUM8, Canvas.KEY_NUM7 } };
    /**
     * The last eleven key codes, oldest first.
     */
    private static byte[] keyHistory = new byte[11];
    /**
     * Set once any sequence has matched; exitStats then offers no record entry.
     */
    private static byte cheatFlag;
    /**
     * lastMenuIndex skips repaints while the cursor has not moved; menuReady and menuStage make
     * paintMenu show a message for one frame and build the menu on the next call.
     */
    private static byte lastMenuIndex = -1;
    private static byte menuReady = 1;
    private static byte menuStage;

    /**
     * Multi-tap name entry: inputText is the committed text, inputChar the pending character or
     * the cursor mark, inputTimer the frames until it commits, lastKey and keyRepeat which key was
     * pressed and how often, and inputFresh clears the old name at the first key.
     */
    public static int inputTimer = 0;
    public static String inputText = "";
    public static String inputChar = "_";
    public static int lastKey = 0;
    public static int keyRepeat = 0;
    public static boolean inputFresh = true;
    /**
     * Keys 2 to 9 used for typing; keyChars holds each key's character set at the same index and
     * is filled from Strings when the name menu opens.
     */
    public static int[] inputKeys = new int[] { Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5,
            Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9 };
    public static String[] keyChars = new String[8];

    /**
     * Asks for garbage collection and sleeps 50 ms; called after large image sets are dropped and
     * at the end of loading.
     */
    private static void gcPause() {
        System.gc();
        try { Thread.sleep(50); } catch (Exception e) { };
    }

    /**
     * Must be called before newGame, load or any paint method, since they centre everything on
     * these values.
     */
    public static void setScreenSize(int w, int h) {
        screenW = w;
        screenH = h;
    }

    // Fuellt die Bestenliste mit Zufallswerten.
    public static void resetRecords() {
        // Adds one entry per randomNames name with a score from 0 to 1400 in steps of 100, then
        // saves: the remainder of nextInt by 1500 is made positive and floored to hundreds, so
        // 1234 becomes 1200.
        records = Engine.recordStore;
        for (int i = 0; i < randomNames.length; i++) {
            records.addRecord(randomNames[i], (Math.abs(random.nextInt() % 1500)/100)*100);
        }
        records.save();
    }

    /**
     * Loads the three title images used by paintSplash; unloadTitleImages drops them again before
     * the game images load.
     */
    private static void loadTitleImages() {
        titleImages = new Image[3];
        for (int i=0; i<titleImages.length; i++) {
            titleImages[i] = Gfx.loadImage("" + i);
        }
    }

    private static void unloadTitleImages() {
        titleImages = null;
        gcPause();
    }

    /**
     * Loads the game images and sprites; the frame sizes given here are those every offset in the
     * paint methods assumes, for example 8 by 15 for pieces.
     */
    private static void loadGameImages() {
        cardImages = new Image[3];
        for (int i = 0; i < cardImages.length; i++) {
            cardImages[i] = Gfx.loadImage("" + i);
        }
        yardImages = new Image[4];
        for (int i = 0; i < yardImages.length; i++) {
            yardImages[i] = Gfx.loadImage("" + i);
        }

        boardTiles = new Image[4][4];
        for (int i = 0; i < boardTiles.length; i++) {
            for (int j = 0; j < boardTiles[0].length; j++) {
                boardTiles[i][j] = Gfx.loadImage("" + i + j);
            }
        }

        buttonImages = new Image[3];
        for (int i = 0; i < buttonImages.length; i++) {
            buttonImages[i] = Gfx.loadImage("" + i);
        }
        sliderImages = new Image[2];
        for (int i = 0; i < sliderImages.length; i++) {
            sliderImages[i] = Gfx.loadImage("" + i);
        }
        headerImage = Gfx.loadImage("");
        computerIcon = Gfx.loadImage("");
        dieShadowImage = Gfx.loadImage("");

        fieldSprite = new Sprite(Gfx.loadImage(""), 12, 10);
        smallFieldSprite = new Sprite(Gfx.loadImage(""), 10, 9);
        pieceSprite = new Sprite(Gfx.loadImage(""), 8, 15);
        capturedSprite = new Sprite(Gfx.loadImage(""), 15, 20);
        pointerSprite = new Sprite(Gfx.loadImage(""), 19, 14);
        dieSprite = new Sprite(Gfx.loadImage(""), 22, 22);
        rollingDieSprite = new Sprite(Gfx.loadImage(""), 22, 22);

        // The first card image sets the card size used by paintBackground.
        cardWidth = cardImages[0].getWidth();
        cardHeight = cardImages[0].getHeight();
    }

    /**
     * Releases the game set built by loadGameImages; the sprites are disposed, the image arrays
     * only dropped for collection.
     */
    private static void unloadGameImages() {
        cardImages = null;
        boardTiles = null;
        yardImages = null;
        buttonImages = null;
        sliderImages = null;

        headerImage = null;
        computerIcon = null;
        dieShadowImage = null;

        fieldSprite.dispose();
        smallFieldSprite.dispose();
        pieceSprite.dispose();
        capturedSprite.dispose();
        pointerSprite.dispose();
        dieSprite.dispose();
        rollingDieSprite.dispose();

        gcPause();
    }

    /**
     * Copies Engine's helpers first because the sound loading below uses music, then loads the
     * direction tables, title images, bitmap font and the intro and game-over sounds while
     * reporting progress up to 100.
     */
    public static void loadResources() {
        vibrator = Engine.vibrator;
        records = Engine.recordStore;
        music = Engine.music;
        strings = Engine.strings;
        menu = Engine.menu;

        Engine.setProgress(70);

        Engine.setProgress(90);

        drawOrder = Gfx.loadData("");
        fieldFrames = Gfx.loadData("");
        capturedDirs = Gfx.loadData("");
        pairDirs = Gfx.loadData("");
        cellDirs = Gfx.loadData("");

        loadTitleImages();

        bitmapFontId = Gfx.loadFont("/f1.png");
        // Font 0 is the default font; the bitmap font is used only for the header.
        fontId = 0;
        Gfx.setFont(fontId);

        Engine.setProgress(95);

        introSoundId = music.load("/ig.mid");
        gameOverSoundId = music.load("/go.mid");

        gcPause();

        Engine.setProgress(100);
    }

    /**
     * Resets every per-game field for a new game with the seats and rules chosen in the options,
     * then swaps the title images for the game images. It ends with currentPlayer on the first
     * seated seat and phase 0, where a tap picks the real starting seat.
     */
    public static void newGame() {
        cheatFlag = 0;
        dieSettable = 0;
        phase = 0;
        turnOffset = 0;
        currentPlayer = -1;
        diceLeft = 0;
        threeThrows = 0;
        moveSteps = -1;
        rolled = 0;
        selectedCell = -1;
        candidateIndex = 0;
        rollAgain = 0;
        captureDue = 0;
        captureDueCell = -1;
        humanTurn = 1;
        waitTicks = 0;
        noHumanLeft = 0;
        fastPlay = 0;
        pauseTicks = 0;
        bonusStage = 0;

        // Centres the 208-pixel board, for example (240 - 208) >> 1 = 16 on a 240-pixel screen.
        originX = (screenW - 208) >> 1;
        originY = (screenH - 208) >> 1;

        for (int j = 0; j < 4; j++) {
            yardCounts[j] = 0;
        }

        for (int j = 0; j < 40; j++) {
            for (int k = 0; k < 6; k++) {
                boardCells[j][k] = -1;
            }
        }

        for (int j = 0; j < 4; j++) {
            for (int k = 0; k < 4; k++) {
                for (int l = 0; l < 3; l++) {
                    goalCells[j][k][l] = -1;
                }
            }
        }

        // Under rule index 3 each seated player starts with one piece on its start cell, seat*10,
        // and three in the yard.
        for (byte player = 0; player < 4; player++) {
            if (playerTypes[player] != 0) {
                if (ruleFlags[3] == (byte)1) {
                    yardCounts[player] = 3;
                    boardCells[player*10][1] = player;
                } else {
                    yardCounts[player] = 4;
                }
            }
        }

        for (byte player = 0; player < 4; player++) {
            if (playerTypes[player] != 0) {
                currentPlayer = player;
                break;
            }
        }

        for (int j = 0; j < 4; j++) {
            if (playerTypes[j] != -1) {
                playerActive[j] = 1;
            }
        }

        // Empty seats get the lowest possible score so sortPlayers puts them at the end of
        // playerOrder.
        for (int j = 0; j < 4; j++) {
            if (playerTypes[j] == 0) {
                playerScores[j] = -Integer.MAX_VALUE;
            } else {
                playerScores[j] = 0;
            }

            playTimes[j] = 0;
            sixCounts[j] = 0;
            turnCounts[j] = 0;
            playerOrder[j] = j;
        }

        sortPlayers();

        // Clears the remembered positions so the first partial repaint does not erase areas left
        // over from a previous game.
        prevPlayer = 0;
        prevRollTimer = 0;
        prevPointer = 0;
        prevX = 0;
        prevY = 0;
        landingCell = 0;
        capturedCell = 0;
        penaltyCell = 0;
        msgX = 0;
        msgY = 0;
        msgW = 0;
        msgH = 0;
        prevComeOutStep = 0;
        prevPenaltyStep = 0;
        prevCapturedStep = 0;

        unloadTitleImages();
        loadGameImages();

        // With splashTimer at 0 the intro sound starts on the first updateGame tick.
        introPending = 1;
        splashTimer = 0;

        gcPause();

        // Drops any key still held from the menu.
        Keys.keyState = 0;

    }

    /**
     * Returns to the title image set and stops the music; the -1 is handed back to the caller.
     */
    public static int exitToMenu() {
        unloadGameImages();
        loadTitleImages();
        Gfx.setFont(fontId);
        if (music != null) {
            music.stop();
        }
        return -1;
    }

    /**
     * Rebuilds the screen after the game was left or loaded, without changing the game state; the
     * rotation and the fast play flag are derived again from the settings.
     */
    public static void resumeGame() {
        unloadTitleImages();
        loadGameImages();

        if (turnBoard == 1) {
            turnOffset = currentPlayer;
        } else {
            turnOffset = 0;
        }

        if (fastComputers == 1) {
            fastPlay = 1;
        }

        // drawX, drawY and the step offsets are not saved, so an interrupted animation phase gets
        // a pending tap, which makes its next tick jump to the animation's end.
        if (phase == 8 || phase == 17 || phase == 5 || phase == 12) {
            tapPending = 1;
        } else if (phase == 15) {
            // The statistics dialog lives in the menu object, so its content is rebuilt for the
            // seat being shown.
            showPlayerStats(playerOrder[selectIndex]);
        }

        introPending = 1;
        splashTimer = 0;

        // A rolled die is shown at rest at once; prevRollTimer 13 makes the next die repaint erase
        // the die's position for timer 13.
        if (phase == 2 && rolled == 1) {
            rollTimer = 0;
            prevRollTimer = 13;
        }

        // Bit 0x200000 requests a full redraw on the next paintAll.
        dirtyFlags |= 0x200000;

        Keys.keyState = 0;

    }

    /**
     * Paints the title background: a red fill, the strip titleImages[1] tiled and scrolled along
     * the bottom, the logo centred at the top and titleImages[2] at the bottom left. It returns 0.
     */
    public static int paintSplash(Graphics g, boolean dontShowProgress) {
        Gfx.setColor(g, 0xFF0000);
        Gfx.fillRect(g, 0, 0, screenW, screenH);

        int y = screenH-titleImages[1].getHeight();
        int w = titleImages[1].getWidth();
        // screenW/w + 2 copies cover the screen even while the strip is shifted left by almost one
        // image width.
        for (int i = 0; i < screenW/w+2; i++) {
            Gfx.drawImage(g, titleImages[1], bgOffset+w*i, y, Graphics.TOP|Graphics.LEFT);
        }

        int x = (screenW - titleImages[0].getWidth()) >> 1;
        Gfx.drawImage(g, titleImages[0], x, 0, Graphics.TOP|Graphics.LEFT);

        // Scrolls one pixel left per call and wraps after one image width, so the tiling looks
        // endless.
        bgOffset--;
        if (bgOffset <= -w) {
            bgOffset = 0;
        }

        y = ((screenH - titleImages[2].getHeight()) - 2);
        Gfx.drawImage(g, titleImages[2], 2, y, Graphics.TOP|Graphics.LEFT);

        g.setClip(0, 0, screenW, screenH);
        return 0;
    }

    /**
     * Places every seated player with goal depths 1 to 3 filled and the fourth piece on cell
     * (seat*10 + 34) % 40, six cells before its goal. For seat 1 that is cell 4: a six gives 10,
     * seat 1's entry, which is goal depth 0.
     */
    private static void setPiecesBeforeGoal() {
        for (int i = 0; i < 40; i++) {
            for (int j = 0; j < 6; j++) {
                boardCells[i][j] = -1;
            }
        }

        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                for (int k = 0; k < 3; k++) {
                    goalCells[i][j][k] = -1;
                }
            }
        }

        for (int i = 0; i < 4; i++) {
            yardCounts[i] = 0;
        }

        for (byte player = 0; player < 4; player++) {
            if (playerTypes[player] != 0) {
                for (int i = 1; i < 4; i++) {
                    goalCells[player][i][1] = player;
                }
                boardCells[(player*10 + 34) % 40][1] = player;
            }
        }

        // Stops a running roll animation.
        if (phase == 2 && rolled == 1) {
            rollTimer = 0;
            prevRollTimer = 0;
        }

        // Restarts the turn in phase 2 with one throw and no penalty pending.
        captureDueCell = 0;
        captureDue = 0;
        threeThrows = 0;
        diceLeft = 1;
        selectedCell = -1;
        phase = 2;

        dirtyFlags |= 0x200000;
    }

    /**
     * Keeps the latest keys in keyHistory and compares its tail with each sequence in cheatCodes.
     */
    private static void checkCheat(int keyCode) {
        int i;
        for (i = 0; i < keyHistory.length-1; i++) {
            keyHistory[i] = keyHistory[i+1];
        }

        // After the shift loop i equals the last index, so the new key goes to the end.
        keyHistory[i] = (byte)keyCode;

        for (int j = 0; j < cheatCodes.length; j++) {
            for (i = 0; i < cheatCodes[j].length; i++) {
                // Each sequence is matched against the last cheatCodes[j].length keys, here
                // positions 7 to 10.
                if (cheatCodes[j][i] != keyHistory[keyHistory.length-cheatCodes[j].length+i]) {
                    break;
                }
            }

            // The inner loop runs to its end only when every key matched.
            if (i == cheatCodes[j].length) {
                switch (j) {
                    case 0:
                        dieSettable = 1;
                        break;

                    case 1:
                        setPiecesBeforeGoal();
                        break;

                    default:
                        break;
                }

                cheatFlag = 1;
            }
        }
    }

    /**
     * Turns a key press into the flags that updateGame reads; it changes game state directly only
     * for die setting and for skipping waits or rolls.
     */
    public static void onKey(int keyCode) {
        checkCheat(keyCode);

        // During a computer turn, outside game over and statistics, fire only speeds things up: it
        // ends the current wait, or ends a rolling die at once.
        if (humanTurn == 0 && phase != 14 && phase != 15) {
            if (Keys.isFire(keyCode)) {
                if (rollTimer == 0) {
                    waitTicks = 0;
                    pauseTicks = 0;
                } else {
                    rollTimer = 0;
                }

                // In animation phases a tap makes the next tick jump to the end of the animation.
                if (phase == 8 || phase == 17 || phase == 5 || phase == 12) {
                    tapPending = 1;
                }

                dirtyFlags |= 0x2;
                return;
            }

            // Taste # schaltet das schnelle Spiel der Computergegner ein.
            if (keyCode == Canvas.KEY_POUND && fastPlay == 0) {
                // Fast play stays on for the rest of this computer turn; nextPlayer switches it
                // off again because fastPlayByKey is set, unless the option or noHumanLeft keeps
                // it on.
                fastPlay = 1;
                fastPlayByKey = 1;

                if (rollTimer == 0) {
                    waitTicks = 0;
                    pauseTicks = 0;
                } else {
                    rollTimer = 0;
                }

                // Phase 17 is not listed, but fast play itself ends that animation on the next
                // tick.
                if (phase == 8 || phase == 5 || phase == 12) {
                    tapPending = 1;
                }

                dirtyFlags |= 0x2;
            }
            return;
        }

        // Human turn: each phase accepts only the keys it handles and ignores the rest.
        if (phase == 0) {
            if (Keys.isFire(keyCode)) {
                tapPending = 1;
            }
        } else if (phase == 1) {
            if (Keys.isFire(keyCode)) {
                tapPending = 1;
            }
        } else if (phase == 2) {
            // Fire on a resting die moves on to the next step; fire during the roll stops the
            // animation so the result shows at once.
            if (Keys.isFire(keyCode)) {
                if (rollTimer == 0) {
                    tapPending = 1;
                } else {
                    rollTimer = 0;
                }
                return;
            } else if (dieSettable == 1 && rollTimer == 0 && rolled == 1) {
                if (Keys.isUp(keyCode) || Keys.isRight(keyCode)) {
                    moveSteps++;
                    if (moveSteps == 7) {
                        moveSteps = 1;
                    }
                } else if (Keys.isDown(keyCode) || Keys.isLeft(keyCode)) {
                    moveSteps--;
                    if (moveSteps == 0) {
                        moveSteps = 6;
                    }
                }

                dirtyFlags |= 0x2;
                return;
            }
        } else if (phase == 3) {
            if (Keys.isFire(keyCode)) {
                tapPending = 1;
                return;
            }
        } else if (phase == 4) {
            if (Keys.isFire(keyCode)) {
                tapPending = 1;
            }
        } else if (phase == 5) {
            if (Keys.isFire(keyCode)) {
                tapPending = 1;
            }
        } else if (phase == 7) {
            // Phase 7 keeps separate flags for next, previous and fire because updateGame cycles
            // through the candidates.
            if (Keys.isUp(keyCode) || Keys.isRight(keyCode)) {
                nextPressed = 1;
            } else if (Keys.isDown(keyCode) || Keys.isLeft(keyCode)) {
                previousPressed = 1;
            } else if (Keys.isFire(keyCode)) {
                firePressed = 1;
            }
        } else if (phase == 8) {
            if (Keys.isFire(keyCode)) {
                tapPending = 1;
            }
        } else if (phase == 10) {
            if (Keys.isFire(keyCode)) {
                tapPending = 1;
            }
        } else if (phase == 11) {
            if (Keys.isFire(keyCode)) {
                tapPending = 1;
            }
        } else if (phase == 12) {
            if (Keys.isFire(keyCode)) {
                tapPending = 1;
            }
        } else if (phase == 13) {
            if (Keys.isFire(keyCode)) {
                tapPending = 1;
            }
        } else if (phase == 14) {
            if (Keys.isFire(keyCode)) {
                tapPending = 1;
            }
        } else if (phase == 15) {
            if (Keys.isUp(keyCode) || Keys.isRight(keyCode)) {
                nextTap = 1;
            } else if (Keys.isDown(keyCode) || Keys.isLeft(keyCode)) {
                previousTap = 1;
            } else if (Keys.isFire(keyCode)) {
                tapPending = 1;
            }
        } else if (phase == 17) {
            if (Keys.isFire(keyCode)) {
                tapPending = 1;
            }
        }
    }

    /**
     * Adds points without letting the score fall below 0 and re-ranks; a capture costs the victim
     * 50, so a score of 30 becomes 0.
     */
    private static void addScore(int player, int score) {
        playerScores[player] += score;
        if (playerScores[player] < 0) {
            playerScores[player] = 0;
        }

        sortPlayers();
    }

    /**
     * Begins a turn: with board turning the rotation changes, so phase 16 shows the intro and
     * forces a full redraw; otherwise the turn starts in phase 1 with a fresh computer delay.
     */
    private static void startTurn() {
        if (turnBoard == 1) {
            introTick = 1;
            turnOffset = currentPlayer;
            phase = 16;
            dirtyFlags |= 0x200000;
        } else {
            turnOffset = 0;
            phase = 1;
            rollWaitTicks();

            dirtyFlags |= 0x4000;
        }
    }

    // Prueft, ob der aktuelle Spieler alle Figuren im Ziel hat und ob das Spiel damit endet.
    private static byte checkGoalFull() {
        // Counts the current seat's pieces resting in goal slot 1; fewer than 4 returns 0 with
        // nothing changed. With 4 it pays the place bonus, retires the seat and recounts who still
        // plays, returning 1 to end the game when only one seated player is left.
        int full = 0;

        for (int j = 0; j < 4; j++) {
            if (goalCells[currentPlayer][j][1] != -1) {
                full++;
            }
        }

        if (full == 4) {
            if (bonusStage == 0) {
                addScore(currentPlayer, 1500);
            } else if (bonusStage == 1) {
                addScore(currentPlayer, 650);
            } else if (bonusStage == 2) {
                addScore(currentPlayer, 350);
            }

            // bonusStage now counts the finished seats, including this one.
            bonusStage++;

            playerActive[currentPlayer] = 0;

            full = 0;
            // Assumed true until the loop below finds an active human.
            noHumanLeft = 1;

            for (int j = 0; j < 4; j++) {
                if (playerActive[j] == 1 && playerTypes[j] != 0) {
                    full++;
                }
                if (playerActive[j] == 1 && playerTypes[j] == 1) {
                    noHumanLeft = 0;
                }
            }

            // The last player gets the next place's bonus: after the first of two finishers
            // bonusStage is 1 and pays 650, after the second of three it is 2 and pays 350, after
            // the third of four it is 3 and pays 150.
            if (full == 1) {
                for (int j = 0; j < 4; j++) {
                    if (playerActive[j] == 1) {
                        if (bonusStage == 1) {
                            addScore(j, 650);
                        } else if (bonusStage == 2) {
                            addScore(j, 350);
                        } else {
                            addScore(j, 150);
                        }

                        break;
                    }
                }

                return 1;
            }
        }
        return 0;
    }

    /**
     * Computer delay before acting: 8 to 10 ticks from the random remainder, or none in fast play.
     */
    private static void rollWaitTicks() {
        if (fastPlay == 1) {
            waitTicks = 0;
        } else {
            waitTicks = 8 + Math.abs(random.nextInt() % 3);
        }
    }

    private static void rollPause() {
        if (fastPlay == 1) {
            pauseTicks = 0;
        } else {
            pauseTicks = 4;
        }
    }

    /**
     * Runs once per updateGame tick; the wait stands still while the die rolls, so a computer
     * never acts before the die rests.
     */
    private static void tickWait() {
        if (waitTicks > 0 && rollTimer == 0) {
            waitTicks--;
        }
    }

    // Bewertet die moeglichen Zuege des Computers und waehlt den besten.
    private static void chooseBestMove() {
        // Scores each candidate and selects the best into selectedCell. Track pieces gain 1 for a
        // free target with no foreign piece on the way, 10 for a capture target except one time in
        // eight, 1 for a foreign piece up to seven cells behind, 2 for entering the goal, and 1
        // for standing on a start cell whose owner still has yard pieces. Goal pieces gain 3 only
        // under rule index 1.
        int values[] = new int[4];

        for (int i = 0; i < 4; i++) {
            values[i] = -1;
            if (candidateCells[i] != -1) {
                values[i] = 0;

                if (candidateCells[i] <= 39) {
                    int next = candidateCells[i] + moveSteps;
                    // Only moves that stay on the track are judged here; seat 1 at cell 12 with a
                    // 4 reaches 16, while seat 1 at cell 8 with a 4 would enter the goal and is
                    // skipped.
                    if ((candidateCells[i] >= currentPlayer*10 || next < currentPlayer*10)
                        && (currentPlayer != 0 || next <= 39)) {
                        if (boardCells[next % 40][1] == -1) {
                            int ok = 1;

                            for (int j = 1; j < moveSteps; j++) {
                                if (boardCells[(candidateCells[i] + j) % 40][1] != -1 && boardCells[(candidateCells[i] + j) % 40][1] != currentPlayer) {
                                    ok = 0;
                                    break;
                                }
                            }

                            if (ok == 1) {
                                values[i]++;
                            }
                        } else {
                            // A remainder of 5 out of 0 to 7 withholds the capture bonus, so
                            // captures win seven times in eight.
                            if (Math.abs(random.nextInt() % 8) != 5) {
                                values[i] += 10;
                            }
                        }
                    }

                    // Gegner bis zu sieben Felder hinter der Figur.
                    int start = (candidateCells[i] - 7 + 40) % 40;
                    // An opponent counts only if it would not turn into its own goal before
                    // reaching this piece; a seat 0 opponent on cells 34 to 39 is ignored unless
                    // this piece is on cell 0.
                    for (int j = 0; j < 7; j++) {
                        int index = (start + j) % 40;
                        if (boardCells[index][1] != -1 && boardCells[index][1] != currentPlayer
                            && (index >= boardCells[index][1] * 10 || candidateCells[i] <= boardCells[index][1] * 10)
                            && (boardCells[index][1] != 0 || candidateCells[i] <= 0 || index < 34)) {
                            values[i]++;
                            break;
                        }
                    }

                    // Entering the goal: seat 0 passes cell 39, every other seat passes its own
                    // start cell seat*10.
                    if ((candidateCells[i] < currentPlayer*10 && next >= currentPlayer*10)
                        || (currentPlayer == 0 && next > 39)) {
                        values[i] += 2;
                    }

                    for (int j = 0; j < 4; j++) {
                        if (candidateCells[i] == j*10 && candidateCells[i] != currentPlayer*10 && yardCounts[j] != 0) {
                            values[i]++;
                        }
                    }
                } else {
                    if (ruleFlags[1] == 1) {
                        values[i] += 3;
                    }
                }
            }
        }

        // Ties keep the earliest candidate because only a larger value replaces it; empty entries
        // score -1, and collectMoves fills index 0 first whenever a move exists, so an empty entry
        // is never chosen.
        int value = values[0];
        selectedCell = candidateCells[0];

        for (int i = 0; i < 4; i++) {
            if (values[i] > value) {
                value = values[i];
                selectedCell = candidateCells[i];
            }
        }
    }

    /**
     * Starts the die animation, unless a computer plays fast, and returns the result. Humans get
     * dieLowest up to dieLowest + dieValues - 1: with dieLowest 3 and dieValues 4, the value
     * modulo 400 divided by 100 is 0 to 3, giving 3 to 6. Computers always get 1 to 6.
     */
    private static int rollDice() {
        if (fastPlay == 1 && humanTurn == 0) {
            rollTimer = 0;
        } else {
            rollTimer = 14;
            prevRollTimer = 14;
        }

        int newValue;
        if (humanTurn == 1) {
            newValue = Math.abs(random.nextInt()) % (dieValues*100) / 100 + dieLowest;
        } else {
            newValue = Math.abs(random.nextInt()) % 600 / 100 + 1;
        }
        return newValue;
    }

    /**
     * Moves on in seat order 0, 1, 2, 3, 0 to the next seated and active seat; at least one such
     * seat must exist or the loop never ends. Then it decides fast play: forced by the option or
     * when no human is left, otherwise off.
     */
    private static void nextPlayer() {
        do {
            humanTurn = 1;

            currentPlayer++;
            currentPlayer %= 4;

        } while (playerTypes[currentPlayer] == 0 || playerActive[currentPlayer] != 1);

        if (playerTypes[currentPlayer] == 2) {
            humanTurn = 0;
        }

        if (fastComputers == 1) {
            fastPlay = 1;
        } else if (noHumanLeft == 1) {
            fastPlay = 1;
        } else if (fastPlayByKey == 1) {
            fastPlay = 0;
            fastPlayByKey = 0;
        } else {
            fastPlay = 0;
        }
    }

    /**
     * Promotes the first capture mark from slot 3 to slot 4 with a 200 ms vibration and remembers
     * the cell for repainting. Phases 6 and 9 call it until it returns 0, so captured pieces go
     * through phase 17 one at a time.
     */
    private static byte moveCapturedPiece() {
        for (int i = 0; i < 40; i++) {
            if (boardCells[i][3] != -1) {
                boardCells[i][4] = boardCells[i][3];
                boardCells[i][3] = -1;

                Vibrator.vibrate(200);
                dirtyFlags |= 0x40000;

                capturedCell = i;
                return 1;
            }
        }
        return 0;
    }

    /**
     * Hands the selected piece to the walk of phase 8 and hides the pointer.
     */
    private static void startMove() {
        remainingSteps = moveSteps;
        movingCell = selectedCell;
        selectedCell = -1;
        subStep = 0;
    }

    /**
     * Puts the walking piece on its final cell and returns the landing cell in selectedCell
     * numbering. Entering the goal pays 10: seat 2 at cell 18 with a 4 reaches 22, depth 22 - 20 =
     * 2, returned as 62; seat 0 at 38 with a 3 reaches 41, depth 41 % 40 = 1. Landing on an
     * opponent pays 10, costs the victim 50 and marks it in slot 3. A goal piece just moves
     * deeper.
     */
    private static int movePiece(int sourceCell, int steps) {
        int target = -1;

        if (sourceCell <= 39) {
            boardCells[sourceCell][2] = -1;

            int next = sourceCell + steps;
            if ((sourceCell < currentPlayer*10 && next >= currentPlayer * 10) || (currentPlayer == 0 && next > 39)) {
                addScore(currentPlayer, 10);
                int goalCell = (next - currentPlayer*10) % 40;

                goalCells[currentPlayer][goalCell][1] = currentPlayer;

                target = 40 + currentPlayer*10 + goalCell;
            } else {
                target = next % 40;

                if (boardCells[target][1] != -1 && boardCells[target][1] != currentPlayer) {
                    addScore(currentPlayer, 10);
                    addScore(boardCells[target][1], -50);

                    boardCells[target][3] = boardCells[target][1];
                    // The capture was made, so no penalty for a skipped capture follows.
                    captureDue = 0;

                    Vibrator.vibrate(200);
                }

                // Slot 1 still holds the opponent after a capture, so only an own piece here forms
                // a pair.
                if (ruleFlags[4] == 1 && boardCells[target][1] == currentPlayer) {
                    boardCells[target][1] = -1;
                    boardCells[target][0] = currentPlayer;
                } else {
                    boardCells[target][1] = currentPlayer;
                }
            }
        } else {
            goalCells[currentPlayer][(sourceCell) % 10][2] = -1;
            goalCells[currentPlayer][(sourceCell) % 10 + steps][1] = currentPlayer;

            target = 40 + currentPlayer*10 + (sourceCell) % 10 + steps;
        }

        return target;
    }

    /**
     * Moves the walking piece one cell in slot 2 and updates movingCell. Crossing the entry point
     * moves it to goal depth 0 and pays 10; a later movePiece from a goal cell pays nothing, so
     * the 10 points come once whether or not the walk is skipped.
     */
    private static void stepPiece(int sourceCell) {
        if (sourceCell <= 39) {
            boardCells[sourceCell][2] = -1;

            int cell = sourceCell + 1;
            if ((sourceCell < currentPlayer*10 && cell >= currentPlayer * 10) || (currentPlayer == 0 && cell > 39)) {
                int goalCell = (cell - currentPlayer*10) % 40;

                addScore(currentPlayer, 10);
                goalCells[currentPlayer][goalCell][2] = currentPlayer;

                movingCell = currentPlayer*10 + 40 + goalCell;
            } else {
                boardCells[cell % 40][2] = currentPlayer;

                movingCell = cell % 40;
            }
        } else {
            goalCells[currentPlayer][(sourceCell) % 10][2] = -1;
            goalCells[currentPlayer][(sourceCell) % 10 + 1][2] = currentPlayer;

            movingCell = sourceCell + 1;
        }
    }

    /**
     * A piece may come out while the start cell holds no own piece and, under rule index 4, no
     * pair; an opponent there is captured in phase 5.
     */
    private static byte canStartPiece(int player) {
        if (boardCells[player*10][1] != player) {
            if (ruleFlags[4] != 1 || boardCells[player*10][0] == -1) {
                return 1;
            }
        }

        return 0;
    }

    /**
     * Tells whether a piece of player on sourceCell may move steps cells. Under rule index 4 a
     * pair on any track cell of the path, target included, blocks it. A move into the goal must
     * end at depth 0 to 3 on a free cell, or with rule index 1 pass no own goal piece; seat 1 at
     * cell 8 with a 5 reaches depth 3, with a 6 depth 4 and fails. On the track an own piece on
     * the target blocks unless pairs are allowed.
     */
    private static byte canMove(int player, int sourceCell, int steps) {
        if (sourceCell <= 39) {
            int cell = sourceCell + steps;

            if (ruleFlags[4] == 1) {
                for (int i = 1; i <= steps; i++) {
                    if (sourceCell < player*10 && sourceCell + i >= player*10) {
                        break;
                    } else if (player == 0 && sourceCell + i > 39) {
                        break;
                    }

                    if (boardCells[(sourceCell + i) % 40][0] != -1) {
                        return 0;
                    }
                }
            }

            if ((sourceCell < player*10 && cell >= player*10) || (player == 0 && cell > 39)) {
                int goalCell = (cell - player*10) % 40;
                if (goalCell > 3) {
                    return 0;
                }

                if (ruleFlags[1] == 0) {
                    if (goalCells[player][goalCell][1] == player) {
                        return 0;
                    }
                } else {
                    // Every depth from 0 to the target must be free of own pieces, so nothing is
                    // jumped over in the goal.
                    for (int i = 0; i <= goalCell; i++) {
                        if (goalCells[player][i][1] == player) {
                            return 0;
                        }
                    }
                }
            } else {
                if (boardCells[(sourceCell + steps) % 40][1] == player && ruleFlags[4] != 1) {
                    return 0;
                }
            }
        } else {
            if (((sourceCell) % 10 + steps) > 3) {
                return 0;
            }

            if (ruleFlags[1] == 0) {
                if (goalCells[player][(sourceCell) % 10 + steps][1] == player) {
                    return 0;
                }
            } else {
                for (int i = 1; i <= steps; i++) {
                    if (goalCells[player][(sourceCell) % 10 + i][1] == player) {
                        return 0;
                    }
                }
            }
        }

        return 1;
    }

    /**
     * Returns 1 when a move from startCell would land on an opponent's single piece on the track;
     * a pair leaves slot 1 empty, and goal entries never capture.
     */
    private static byte canCapture(int startCell) {
        if (startCell <= 39) {
            int target = startCell + moveSteps;
            if ((startCell < currentPlayer*10 && target >= currentPlayer * 10) || (currentPlayer == 0 && target > 39)) {
                return 0;
            }

            if (boardCells[target % 40][1] != -1 && boardCells[target % 40][1] != currentPlayer) {
                return 1;
            }
        }
        return 0;
    }

    // Sammelt die Figuren, die mit der gewuerfelten Zahl ziehen koennen.
    private static byte collectMoves() {
        // Fills candidateCells and returns 0 when no piece can move, 1 otherwise; the pointer
        // starts on the piece farthest from the seat's start.
        for (int i = 0; i < 4; i++) {
            candidateCells[i] = -1;
        }

        candidateIndex = -1;

        // Das Startfeld muss zuerst geraeumt werden.
        if (boardCells[currentPlayer*10][1] == currentPlayer
            && canMove(currentPlayer, currentPlayer*10, moveSteps) == 1
            && yardCounts[currentPlayer] != 0) {
            // An own piece on the start cell while yard pieces remain must move first if it can;
            // it is the only candidate and no capture check is made.
            candidateCells[0] = currentPlayer*10;
            selectedCell = candidateCells[0];

            candidateIndex = 0;
            prevPointer = -1;
            return 1;
        }

        // A pair is found once, through slot 0, so four pieces give at most four candidates.
        for (int index = 0; index < 40; index++) {
            if (boardCells[index][1] == currentPlayer || boardCells[index][0] == currentPlayer) {
                if (canMove(currentPlayer, index, moveSteps) == 1) {
                    candidateIndex++;
                    candidateCells[candidateIndex] = index;
                }
            }
        }

        for (int index = 0; index < 4; index++) {
            if (goalCells[currentPlayer][index][1] == currentPlayer) {
                if (canMove(currentPlayer, 40 + currentPlayer*10 + index, moveSteps) == 1) {
                    candidateIndex++;
                    candidateCells[candidateIndex] = 40 + currentPlayer*10 + index;
                }
            }
        }

        if (candidateIndex == -1) {
            rollAgain = 0;
            return 0;
        }

        candidateIndex = 0;
        selectedCell = candidateCells[0];

        prevPointer = -1;
        for (int i = 1; i < 4; i++) {
            // Distance counts from the seat's start cell as (cell - seat*10 + 40) % 40: for seat
            // 1, cell 5 gives 35 and cell 12 gives 2. Goal cells 40 + seat*10 + depth give just
            // the depth, so track pieces far along outrank them.
            if (candidateCells[i] != -1 && ((candidateCells[i] - currentPlayer*10 + 40) % 40) > ((selectedCell - currentPlayer*10 + 40) % 40)) {
                selectedCell = candidateCells[i];
                candidateIndex = i;
            }
        }

        // Under rule index 2 the capturing candidate farthest from start is recorded; if the
        // chosen move does not capture, phase 9 sends that piece home.
        if (ruleFlags[2] == 1) {
            captureDue = 0;
            captureDueCell = -1;

            int value = -1;
            for (int i = 0; i < 4; i++) {
                if (candidateCells[i] != -1 && canCapture(candidateCells[i]) == 1) {
                    if (((candidateCells[i] - currentPlayer*10 + 40) % 40) > value) {
                        captureDue = 1;
                        captureDueCell = candidateCells[i];
                        value = ((candidateCells[i] - currentPlayer*10 + 40) % 40);
                    }
                }
            }
        }

        return 1;
    }

    /**
     * Re-ranks playerOrder by score with a bubble sort; equal scores keep seat order because only
     * a strictly larger score moves ahead. The header dirty bit is set if the old or the new order
     * differs from seat order.
     */
    private static void sortPlayers() {
        int values[] = new int[4];
        int helper;
        boolean sorted;
        int roundCount = 0;

        for (int i = 0; i < 4; i++) {
            values[i] = playerScores[i];
            if (playerOrder[i] != i) {
                dirtyFlags |= 0x2000;
            }
            playerOrder[i] = i;
        }

        do {
            sorted = true;

            // After each round the lowest remaining score has sunk to the end, so the round count
            // shortens the scan.
            for (int i = 1; i < (4-roundCount); i++) {
                if (values[i] > values[i-1]) {
                    helper = values[i];
                    values[i] = values[i-1];
                    values[i-1] = helper;

                    helper = playerOrder[i];
                    playerOrder[i] = playerOrder[i-1];
                    playerOrder[i-1] = helper;

                    sorted = false;

                    dirtyFlags |= 0x2000;
                }
            }
            roundCount++;
        } while (sorted == false);
    }

    /**
     * Moves the slider knob one position per call, bouncing between 0 and 14, and ends after one
     * full back-and-forth: starting at 5 upward the knob stands on 5 three times, at the start,
     * after 14 and after 0; starting at 0 it reaches 0 twice.
     */
    private static void animateStep() {
        if (animStep == animTarget) {
            animCount++;
        }

        if (animCount == 3 || (animCount == 2 && (animTarget == 0 || animTarget == 14))) {
            animDone = 1;
            return;
        }

        if (animStep == 0) {
            animDir = 1;
        } else if (animStep == 14) {
            animDir = 0;
        }

        if (animDir == 1) {
            animStep++;
        } else {
            animStep--;
        }
    }

    /**
     * Advances the game one tick: starts pending sounds, runs the code of the current phase, then
     * counts down the computer wait, cycles the small animations and adds play time. Each phase
     * sets dirtyFlags bits for the areas it changed.
     */
    public static void updateGame() {
        if (introPending == 1) {
            splashTimer--;
            if (splashTimer <= 0) {
                introPending = 0;

                music.stop();
                Engine.playSound(introSoundId, 0);
            }
        }

        if (gameOverPending == 1) {
            gameOverPending = 0;

            music.stop();
            Engine.playSound(gameOverSoundId, 1);
        }

        if (phase == 0) {
            if (tapPending == 1) {
                tapPending = 0;

                // Picks the starting seat by walking 3 to 6 seats from seat 0 and keeping the last
                // seated one: with all seats taken, 5 steps visit 0, 1, 2, 3, 0 and pick seat 0.
                int value = 3 + Math.abs(random.nextInt() % 4);
                for (int i = 0; i < value; i++) {
                    if (playerTypes[i % 4] != 0) {
                        currentPlayer = (byte)(i % 4);
                    }
                }

                if (playerTypes[currentPlayer] == 1) {
                    humanTurn = 1;
                } else {
                    humanTurn = 0;

                    if (fastComputers == 1) {
                        fastPlay = 1;
                    }
                }

                // Seat 0 needs no board turn because turnOffset is already 0; any other seat goes
                // through startTurn.
                if (currentPlayer == 0) {
                    phase = 1;
                } else {
                    startTurn();
                }

                rollWaitTicks();

                dirtyFlags |= 0x4000;
            }
        } else if (phase == 1) {
            if (tapPending == 1 || (humanTurn == 0 && waitTicks == 0)) {
                if (ruleFlags[0] == 1) {
                    // Drei Wuerfe, wenn keine Figur auf dem Feld ziehen kann.
                    if (yardCounts[currentPlayer] == 4
                        || (yardCounts[currentPlayer] == 3 && goalCells[currentPlayer][3][1] != -1)
                        || (yardCounts[currentPlayer] == 2 && goalCells[currentPlayer][3][1] != -1 && goalCells[currentPlayer][2][1] != -1)
                        || (yardCounts[currentPlayer] == 1 && goalCells[currentPlayer][3][1] != -1 && goalCells[currentPlayer][2][1] != -1 && goalCells[currentPlayer][1][1] != -1)) {
                        // These conditions mean every piece is in the yard or packed into the
                        // deepest goal cells, such as two in the yard with depths 3 and 2 filled;
                        // a gap below a goal piece still gives one throw.
                        diceLeft = 3;
                        threeThrows = 1;
                    } else {
                        diceLeft = 1;
                        threeThrows = 0;
                    }
                } else {
                    diceLeft = 1;
                }

                phase = 2;
                tapPending = 0;

                rollWaitTicks();
                // A turn is counted when its first throw begins.
                turnCounts[currentPlayer]++;

                dirtyFlags |= 0x4000;
            }

            dirtyFlags |= 0x8000;
        } else if (phase == 2) {
            // Two passes: the first throws the die, the next one, after a tap or once a computer's
            // wait and roll are over, evaluates moveSteps.
            if (tapPending == 1 || (humanTurn == 0 && waitTicks == 0 && rollTimer == 0)) {
                if (rolled == 0) {
                    rollAgain = 0;
                    rolled = 1;

                    diceLeft--;

                    // Humans stop a slider in phase 3 to set the die range; the slider starts at a
                    // random position and direction.
                    if (humanTurn == 1) {
                        animStep = (byte)Math.abs(random.nextInt() % 15);
                        animDir = (byte)Math.abs(random.nextInt() % 2);
                        animDone = 0;
                        animTarget = animStep;
                        animCount = 0;

                        phase = 3;
                        dirtyFlags |= 0x20000;
                        dirtyFlags |= 0x4000;
                    } else {
                        moveSteps = rollDice();
                    }
                } else {
                    // A six pays 10 and grants another throw. Bringing out a piece comes first
                    // when the yard has pieces and the start cell allows it, and it also ends the
                    // three-throw mode.
                    if (moveSteps == 6) {
                        addScore(currentPlayer, 10);
                        rollAgain = 1;

                        if (yardCounts[currentPlayer] != 0 && canStartPiece(currentPlayer) == 1) {
                            phase = 4;
                            threeThrows = 0;
                        } else if (collectMoves() == 1) {
                            phase = 7;

                            rollPause();
                        } else {
                            phase = 13;
                        }

                        sixCounts[currentPlayer]++;
                    } else if (yardCounts[currentPlayer] == 4) {
                        phase = 13;
                        rollWaitTicks();
                    } else {
                        if (collectMoves() == 1) {
                            phase = 7;

                            rollPause();
                        } else {
                            phase = 13;
                        }
                    }

                    if (humanTurn == 1) {
                        dirtyFlags |= 0x4000;
                    }
                    dirtyFlags |= 0x2;
                    // rolled returns to 0 so the next pass of phase 2 throws again.
                    rolled = 0;
                }

                tapPending = 0;
                rollWaitTicks();
            }

            if (rollTimer > 0) {
                rollTimer--;
            }

            if (rolled == 1) {
                dirtyFlags |= 0x2;
            }
            dirtyFlags |= 0x8000;
        } else if (phase == 3) {
            // Runs when the human taps or the slider has run out; it sets the die range and rolls.
            if (tapPending == 1 || animDone == 1) {
                tapPending = 0;

                // tapPending was cleared just above, so the position range applies whenever the
                // slider had not finished: an end position gives 1 to 3, the exact middle 7 gives
                // 3 to 6, any other 1 to 6. A slider that ran out also gives 1 to 6.
                if (animDone != 1 || tapPending != 0) {
                    if (animStep == 0 || animStep == 14) {
                        dieLowest = 1;
                        dieValues = 3;
                    } else if (animStep == 7) {
                        dieLowest = 3;
                        dieValues = 4;
                    } else {
                        dieLowest = 1;
                        dieValues = 6;
                    }
                } else {
                    dieLowest = 1;
                    dieValues = 6;
                }
                moveSteps = rollDice();

                // rollTimer drops to 13 here, so the roll continues in phase 2 one step in.
                rollTimer--;

                phase = 2;
                dirtyFlags |= 0x4000;
                dirtyFlags |= 0x2;
            }
            animateStep();

            dirtyFlags |= 0x20000;
            dirtyFlags |= 0x8000;
        } else if (phase == 4) {
            if (tapPending == 1 || (humanTurn == 0 && waitTicks == 0)) {
                tapPending = 0;

                subStep = 0;
                phase = 5;
                if (humanTurn == 1) {
                    dirtyFlags |= 0x4000;
                }
            }
            dirtyFlags |= 0x8000;
        } else if (phase == 5) {
            // First tick: the piece leaves the yard slot whose rank equals the count after the
            // decrement, the highest slot still drawn. The yard block is rotated as in the
            // drawing: seat 1 with turnOffset 0 uses slots 4 to 7 and, with 2 left, takes slot 6
            // of rank 2. The flight to the start cell is split into quarters.
            if (subStep == 0) {
                yardCounts[currentPlayer]--;

                int value = (currentPlayer*4 + 16 - turnOffset*4) % 16;
                for (int i = 0; i < 4; i++) {
                    if (yardRanks[value+i] == yardCounts[currentPlayer]) {
                        value += i;
                        break;
                    }
                }

                drawX = yardPosX[value] + originX;
                drawY = yardPosY[value] + originY;

                int index = (currentPlayer*10 + 40 - turnOffset*10) % 40;
                stepDX = (cellPosX[index] - yardPosX[value])/4;
                stepDY = (cellPosY[index] - yardPosY[value])/4;

                subStep = 1;
                prevComeOutStep = 1;

                dirtyFlags |= 0x8;
                dirtyFlags |= 0x4;
            }

            // The last step, a tap or fast play places the piece; an opponent on the start cell is
            // first marked captured in slot 3, and phase 6 sends it home.
            if (subStep == 3 || tapPending == 1 || (fastPlay == 1 && humanTurn == 0)) {
                tapPending = 0;

                if (boardCells[currentPlayer*10][1] != -1) {
                    boardCells[currentPlayer*10][3] = boardCells[currentPlayer*10][1];
                }

                boardCells[currentPlayer*10][1] = currentPlayer;

                phase = 6;

                dirtyFlags |= 0x10;
                dirtyFlags |= 0x4;
            } else {
                subStep++;
                dirtyFlags |= 0x4;
            }
            dirtyFlags |= 0x8000;
        } else if (phase == 6) {
            // Captured pieces go home one at a time through phase 17, which comes back here via
            // nextPhase until none is left.
            if (moveCapturedPiece() == 1) {
                nextPhase = 6;

                subStep = 0;
                phase = 17;
            } else {
                if (rollAgain == 1) {
                    phase = 2;
                } else {
                    phase = 10;
                }
            }

            rollWaitTicks();

            if (humanTurn == 1) {
                dirtyFlags |= 0x4000;
            }
            dirtyFlags |= 0x8000;
        } else if (phase == 7) {
            // Computer: chooseBestMove runs on the first tick, while pauseTicks still holds the
            // value rollPause gave it; then the count runs down and the move starts at 0 or below.
            // Normally that is 4 (choose), 3, 2, 1, 0 (start); in fast play 0 (choose) and -1
            // (start).
            if (humanTurn == 0 && waitTicks == 0) {
                if ((fastPlay == 1 && pauseTicks == 0) || (fastPlay == 0 && pauseTicks == 4)) {
                    chooseBestMove();
                    pauseTicks--;
                } else if (pauseTicks <= 0) {
                    startMove();
                    phase = 8;
                    rollWaitTicks();
                } else {
                    pauseTicks--;
                }
            } else if (humanTurn == 1) {
                if (nextPressed == 1) {
                    candidateIndex++;
                    candidateIndex %= 4;

                    while (candidateCells[candidateIndex] == -1) {
                        candidateIndex++;
                        candidateIndex %= 4;
                    }

                    selectedCell = candidateCells[candidateIndex];

                    nextPressed = 0;
                } else if (previousPressed == 1) {
                    candidateIndex--;
                    if (candidateIndex < 0) {
                        candidateIndex = 3;
                    }

                    while (candidateCells[candidateIndex] == -1) {
                        candidateIndex--;
                        if (candidateIndex < 0) {
                            candidateIndex = 3;
                        }
                    }

                    selectedCell = candidateCells[candidateIndex];

                    previousPressed = 0;
                } else if (firePressed == 1) {
                    startMove();
                    phase = 8;

                    firePressed = 0;

                    dirtyFlags |= 0x4000;
                }
            }

            // Bit 0x40 repaints the old and new pointer positions.
            dirtyFlags |= 0x40;
            dirtyFlags |= 0x8000;
        } else if (phase == 8) {
            // First tick: the piece is lifted from its resting slot into slot 2, the walking
            // layer; leaving a pair under rule index 4 keeps one piece behind in slot 1. The start
            // position is stored in prevX and prevY.
            if (subStep == 0) {
                if (movingCell <= 39) {
                    if (ruleFlags[4] == 1 && boardCells[movingCell][0] != -1) {
                        boardCells[movingCell][0] = -1;
                        boardCells[movingCell][1] = currentPlayer;
                        boardCells[movingCell][2] = currentPlayer;
                    } else {
                        boardCells[movingCell][1] = -1;
                        boardCells[movingCell][2] = currentPlayer;
                    }
                } else {
                    goalCells[currentPlayer][movingCell % 10][1] = -1;
                    goalCells[currentPlayer][movingCell % 10][2] = currentPlayer;
                }

                int index = (movingCell + 40 - turnOffset*10) % 40;
                if (movingCell > 39) {
                    index += 40;
                }

                drawX = cellPosX[index] + originX;
                drawY = cellPosY[index] + originY;

                subStep = 2;

                prevX = drawX;
                prevY = drawY;

                if (humanTurn == 1) {
                    dirtyFlags |= 0x4000;
                }

                dirtyFlags |= 0x80;
            } else {
                // The end of the walk, a tap or fast play finishes the move; movePiece starts from
                // the current movingCell with the steps left, so skipping at any point lands on
                // the same cell.
                if (subStep == 3 || tapPending == 1 || (fastPlay == 1 && humanTurn == 0)) {
                    tapPending = 0;

                    landingCell = movePiece(movingCell, remainingSteps);

                    dirtyFlags |= 0x100;
                    dirtyFlags |= 0x80;

                    phase = 9;
                } else {
                    // Odd step: stepPiece advances one cell and remainingSteps falls; at 0 the
                    // next tick places the piece, otherwise the drawing is lifted 20 pixels where
                    // that cell is occupied.
                    if (subStep == 1) {
                        stepPiece(movingCell);
                        remainingSteps--;
                        int index = (movingCell + 40 - turnOffset*10) % 40;
                        if (movingCell > 39) {
                            index += 40;
                        }

                        drawX = cellPosX[index] + originX;
                        drawY = cellPosY[index] + originY;

                        if (remainingSteps == 0) {
                            subStep = 3;
                        } else {
                            // Ueber eine besetzte Figur hinwegspringen.
                            if (movingCell <= 39) {
                                if (boardCells[movingCell % 40][1] != -1) {
                                    drawY -= 20;
                                }
                            } else {
                                if (goalCells[currentPlayer][movingCell % 10][1] != -1) {
                                    drawY -= 20;
                                }
                            }

                            subStep = 2;
                        }

                        dirtyFlags |= 0x80;
                    } else if (subStep == 2) {
                        int index = (movingCell + 40 - turnOffset*10) % 40;
                        if (movingCell > 39) {
                            index += 40;
                        }

                        drawX = cellPosX[index] + originX;
                        drawY = cellPosY[index] + originY;

                        byte dir;
                        if ((movingCell == 39 && currentPlayer == 0)
                            || (movingCell == 9 && currentPlayer == 1)
                            || (movingCell == 19 && currentPlayer == 2)
                            || (movingCell == 29 && currentPlayer == 3)) {
                            int value = (currentPlayer+4 - turnOffset) % 4;
                            dir = exitDirs[value];
                        } else {
                            dir = cellDirs[index];
                        }

                        if (dir == 0) {
                            drawX += (cellPosX[index+1] - cellPosX[index]) >> 1;
                            drawY -= 5;
                        } else if (dir == 1) {
                            drawX += (cellPosX[index+1] - cellPosX[index]) >> 1;
                            drawY -= 5;
                        } else if (dir == 2) {
                            drawY -= (cellPosY[index] - cellPosY[index+1]) >> 1;
                            drawY -= 8;
                        } else if (dir == 3) {
                            drawY -= (cellPosY[index] - cellPosY[index+1]) >> 1;
                            drawY -= 10;
                        }

                        subStep = 1;

                        dirtyFlags |= 0x80;
                    }
                }
            }
            // Renewing the wait on every tick keeps a computer waiting 8 to 10 ticks after the
            // walk ends.
            rollWaitTicks();

            dirtyFlags |= 0x8000;
        } else if (phase == 9) {
            // After a walk: first send captured pieces home, then check for game over, then apply
            // the penalty for a skipped capture, then throw again after a six if the seat still
            // plays, otherwise end the turn.
            if (moveCapturedPiece() == 1) {
                nextPhase = 9;

                subStep = 0;
                phase = 17;
            } else if (checkGoalFull() == 1) {
                phase = 14;

                dirtyFlags |= 0x2000;
                dirtyFlags |= 0x4000;

                gameOverPending = 1;
            } else if (ruleFlags[2] == 1 && captureDue == 1) {
                phase = 11;
                penaltyCell = captureDueCell;
            } else if (rollAgain == 1 && playerActive[currentPlayer] == 1) {
                phase = 2;
            } else {
                phase = 10;
            }

            if (humanTurn == 1) {
                dirtyFlags |= 0x4000;
            }
            dirtyFlags |= 0x8000;
        } else if (phase == 10) {
            if (tapPending == 1 || (humanTurn == 0 && waitTicks == 0)) {
                tapPending = 0;

                nextPlayer();

                startTurn();

                rollWaitTicks();
            }
            dirtyFlags |= 0x8000;
        } else if (phase == 11) {
            // The penalty is announced with the penalty pointer until a tap or until the computer
            // wait ends.
            if (tapPending == 1 || (humanTurn == 0 && waitTicks == 0)) {
                tapPending = 0;
                subStep = 0;
                phase = 12;

                dirtyFlags |= 0x4000;
            }
            dirtyFlags |= 0x1000;
        } else if (phase == 12) {
            // First tick: the penalised piece leaves its cell, or one piece of a pair stays. It
            // flies to the yard slot whose rank equals the current count, the slot that becomes
            // visible once the count grows: with 1 in the yard it lands in the rank 1 slot. The
            // path is split into five steps.
            if (subStep == 0) {
                if (ruleFlags[4] == 1 && boardCells[captureDueCell][0] != -1) {
                    boardCells[captureDueCell][0] = -1;
                    boardCells[captureDueCell][1] = currentPlayer;
                } else {
                    boardCells[captureDueCell][1] = -1;
                }

                int index = (captureDueCell + 40 - turnOffset*10) % 40;
                drawX = cellPosX[index] + originX;
                drawY = cellPosY[index] + originY;

                int value = (currentPlayer*4 + 16 - turnOffset*4) % 16;
                for (int i = 0; i < 4; i++) {
                    if (yardRanks[value+i] == yardCounts[currentPlayer]) {
                        value += i;
                        break;
                    }
                }
                stepDX = (yardPosX[value] - cellPosX[index])/5;
                stepDY = (yardPosY[value] - cellPosY[index])/5;

                subStep = 1;

                prevPenaltyStep = 1;

                dirtyFlags |= 0x200;
                dirtyFlags |= 0x800;
                dirtyFlags |= 0x1000;
            }

            // After five steps or a skip the piece joins the yard and the turn goes on as it would
            // have without the penalty.
            if (subStep == 5 || tapPending == 1 || (fastPlay == 1 && humanTurn == 0)) {
                tapPending = 0;
                captureDue = 0;

                yardCounts[currentPlayer]++;

                if (rollAgain == 1) {
                    phase = 2;
                } else {
                    phase = 10;
                }

                rollWaitTicks();

                dirtyFlags |= 0x200;
                dirtyFlags |= 0x400;
                dirtyFlags |= 0x4000;
            } else {
                subStep++;
                dirtyFlags |= 0x200;
            }

            dirtyFlags |= 0x8000;
        } else if (phase == 13) {
            if (tapPending == 1 || (humanTurn == 0 && waitTicks == 0)) {
                // Throws remain under the three-throw rule: throw again, otherwise end the turn.
                if (diceLeft <= 0) {
                    threeThrows = 0;
                    phase = 10;
                } else {
                    phase = 2;
                }

                tapPending = 0;
                rollWaitTicks();
                if (humanTurn == 1) {
                    dirtyFlags |= 0x4000;
                }
            }
            dirtyFlags |= 0x8000;
        } else if (phase == 14) {
            // Game over: a tap opens the statistics, starting with the leader.
            if (tapPending == 1) {
                tapPending = 0;

                showPlayerStats(playerOrder[0]);
                selectIndex = 0;

                phase = 15;

                dirtyFlags |= 0x4000;
                dirtyFlags |= 0x10000;
            }
        } else if (phase == 15) {
            // Next and previous walk playerOrder with wrap-around, skipping empty seats; a tap
            // leaves through exitStats.
            if (nextTap == 1) {
                nextTap = 0;

                do {
                    selectIndex++;
                    selectIndex %= 4;
                } while (playerTypes[playerOrder[selectIndex]] == 0);

                showPlayerStats(playerOrder[selectIndex]);

                dirtyFlags |= 0x10000;
            } else if (previousTap == 1) {
                previousTap = 0;

                do {
                    selectIndex--;
                    if (selectIndex < 0) {
                        selectIndex = 3;
                    }
                } while (playerTypes[playerOrder[selectIndex]] == 0);

                showPlayerStats(playerOrder[selectIndex]);

                dirtyFlags |= 0x10000;
            } else if (tapPending == 1) {
                tapPending = 0;

                exitStats();
            }
        } else if (phase == 16) {
            // The intro shows card frames 1 to 3, one per tick, and then the turn starts.
            if (introTick == 3) {
                introTick = 0;
                phase = 1;

                rollWaitTicks();
            } else {
                introTick++;
            }

            dirtyFlags |= 0x200000;
        } else if (phase == 17) {
            // Captured piece animation over subStep 0 to 16: until 8 the capture pose is drawn
            // from slot 4, at 9 the mark moves to slot 5 and the piece stands beside the cell, at
            // 11 the flight to the owner's yard is planned in five steps and drawn from 12, and at
            // 16 the piece joins the yard. A tap or fast play ends it at once.
            if (subStep == 16 || tapPending == 1 || (fastPlay == 1 && humanTurn == 0)) {
                tapPending = 0;

                // Skipped early, the mark is still in slot 4 or slot 5 of the first marked cell;
                // capturedPlayer is read from it and the mark is cleared.
                if (subStep != 16) {
                    for (int i = 0; i < 40; i++) {
                        if (boardCells[i][4] != -1) {
                            capturedPlayer = boardCells[i][4];
                            boardCells[i][4] = -1;

                            break;
                        } else if (boardCells[i][5] != -1) {
                            capturedPlayer = boardCells[i][5];
                            boardCells[i][5] = -1;

                            break;
                        }
                    }

                    dirtyFlags |= 0x40000;
                }
                // The owner gets the piece back whether the flight ended or was skipped.
                yardCounts[capturedPlayer]++;

                phase = nextPhase;
                rollWaitTicks();

                dirtyFlags |= 0x80000;
                dirtyFlags |= 0x100000;
            } else {
                if (subStep == 9) {
                    for (int i = 0; i < 40; i++) {
                        if (boardCells[i][4] != -1) {
                            capturedPlayer = boardCells[i][4];
                            boardCells[i][5] = boardCells[i][4];
                            boardCells[i][4] = -1;

                            break;
                        }
                    }

                    dirtyFlags |= 0x40000;
                } else if (subStep == 11) {
                    // The offsets per capturedDirs direction match the capture pose drawn by
                    // paintPieceStack, so the flight starts where the pose was.
                    int index = 0;
                    for (int i = 0; i < 40; i++) {
                        if (boardCells[i][5] != -1) {
                            boardCells[i][5] = -1;

                            index = (i + 40 - turnOffset*10) % 40;
                            capturedDir = capturedDirs[index];

                            break;
                        }
                    }

                    if (capturedDir == 0) {
                        capturedOffsetX = 7;
                        capturedOffsetY = -18;
                    } else if (capturedDir == 1) {
                        capturedOffsetX = -14;
                        capturedOffsetY = -18;
                    } else if (capturedDir == 2) {
                        capturedOffsetX = 8;
                        capturedOffsetY = -3;
                    } else if (capturedDir == 3) {
                        capturedOffsetX = -16;
                        capturedOffsetY = -3;
                    }

                    drawX = cellPosX[index] + originX;
                    drawY = cellPosY[index] + originY;

                    // Same yard slot rule as the penalty: the slot whose rank equals the owner's
                    // current count.
                    int value = (capturedPlayer*4 + 16 - turnOffset*4) % 16;
                    for (int i = 0; i < 4; i++) {
                        if (yardRanks[value+i] == yardCounts[capturedPlayer]) {
                            value += i;
                            break;
                        }
                    }

                    // The 4 and 12 pixels match the piece sprite's anchor, so after five steps the
                    // piece ends on the yard slot's piece position, up to integer division.
                    stepDX = (yardPosX[value] - 4 - (cellPosX[index]+capturedOffsetX))/5;
                    stepDY = (yardPosY[value] - 12 - (cellPosY[index]+capturedOffsetY))/5;

                    prevCapturedStep = subStep;

                    dirtyFlags |= 0x40000;
                }
            }
            subStep++;
            if (subStep >= 12) {
                dirtyFlags |= 0x80000;
            }
            dirtyFlags |= 0x8000;
        }

        tickWait();

        turnMarkerFrame++;
        if (turnMarkerFrame >= 4) {
            turnMarkerFrame = 0;
        }

        pointerFrame++;
        if (pointerFrame >= 4) {
            pointerFrame = 0;
        }

        penaltyPointerFrame++;
        if (penaltyPointerFrame >= 4) {
            penaltyPointerFrame = 0;
        }

        // Play time is charged to the current seat only in phases where it acts; gaps of 3 seconds
        // or more are not counted, so the first tick after any break, including the first of a
        // game, only resets lastTime.
        if (phase != 0 && phase != 1 && phase != 10 && phase != 14 && phase != 15 && phase != 16) {
            long current = System.currentTimeMillis();

            long time = current - lastTime;
            if ((time < 3000L) && (time > 0)) {
                playTimes[currentPlayer] += time;
            }

            lastTime = current;
        }
    }

    /**
     * Fills black first only when the card image does not cover the whole screen.
     */
    private static void paintBackground(Graphics g) {
        if (screenW > cardWidth || screenH > cardHeight) {
            g.setColor(0x000000);
            g.fillRect(0, 0, screenW, screenH);
        }

        Gfx.drawImage(g, cardImages[0], (screenW - cardWidth) >> 1, (screenH - cardHeight) >> 1, Graphics.TOP|Graphics.LEFT);
    }

    /**
     * Draws the board tiles for the current rotation, the fixed yard images and the sixteen yard
     * slots with their pieces. Each seat's block of four slots moves with the rotation: with
     * turnOffset 1, seat 1 uses slots 0 to 3.
     */
    private static void paintBoard(Graphics g) {
        for (int j = 0; j < 4; j++) {
            Gfx.drawImage(g, boardTiles[turnOffset][j], boardTileX[j+(turnOffset*4)] + originX, boardTileY[j+(turnOffset*4)] + originY, Graphics.TOP|Graphics.LEFT);
        }

        for (int j = 0; j < 4; j++) {
            Gfx.drawImage(g, yardImages[j], yardImageX[j] + originX, yardImageY[j] + originY, Graphics.TOP|Graphics.LEFT);
        }

        for (int j = 0; j < 4; j++) {
            for (int k = 0; k < 4; k++) {
                int index = ((j*4+k+16) - turnOffset*4) % 16;

                int x = yardPosX[index] + originX;
                int y = yardPosY[index] + originY;
                byte rank = yardRanks[index];

                smallFieldSprite.setFrame(j);
                smallFieldSprite.setPosition(x - 5, y - 5);
                smallFieldSprite.draw(g);

                if (yardCounts[j] > rank) {
                    pieceSprite.setFrame(j);
                    pieceSprite.setPosition(x - 4, y - 12);
                    pieceSprite.draw(g);
                }
            }
        }
    }

    /**
     * Same as paintBoard, except that yard slots and pieces are drawn only when their sprite
     * rectangle meets the clip rectangle; the tiles are drawn in full and limited by the clip.
     */
    private static void paintBoardClipped(Graphics g, int clipLeft, int clipTop, int clipRight, int clipBottom) {
        for (int j = 0; j < 4; j++) {
            Gfx.drawImage(g, boardTiles[turnOffset][j], boardTileX[j+(turnOffset*4)] + originX, boardTileY[j+(turnOffset*4)] + originY, Graphics.TOP|Graphics.LEFT);
        }

        for (int j = 0; j < 4; j++) {
            Gfx.drawImage(g, yardImages[j], yardImageX[j] + originX, yardImageY[j] + originY, Graphics.TOP|Graphics.LEFT);
        }

        for (int j = 0; j < 4; j++) {
            for (int k = 0; k < 4; k++) {
                int index = ((j*4+k+16) - turnOffset*4) % 16;

                int x = yardPosX[index] + originX;
                int y = yardPosY[index] + originY;
                byte rank = yardRanks[index];

                if (x-5+10 > clipLeft && x-5 < clipRight
                    && y-5+9 > clipTop && y-5 < clipBottom) {
                    smallFieldSprite.setFrame(j);
                    smallFieldSprite.setPosition(x - 5, y - 5);
                    smallFieldSprite.draw(g);
                }

                if (yardCounts[j] > rank
                    && x-4+8 > clipLeft && x-4 < clipRight
                    && y-12+15 > clipTop && y-12 < clipBottom) {
                    pieceSprite.setFrame(j);
                    pieceSprite.setPosition(x - 4, y - 12);
                    pieceSprite.draw(g);
                }
            }
        }
    }

    /**
     * Board turn intro: the background card plus the overlay card chosen by introTick.
     */
    private static void paintIntro(Graphics g) {
        int width = cardImages[0].getWidth();
        int height = cardImages[0].getHeight();
        Gfx.drawImage(g, cardImages[0], (screenW - width) >> 1, (screenH - height) >> 1, Graphics.TOP|Graphics.LEFT);

        width = cardImages[introTick].getWidth();
        height = cardImages[introTick].getHeight();
        Gfx.drawImage(g, cardImages[introTick], (screenW - width) >> 1, (screenH - height) >> 1, Graphics.TOP|Graphics.LEFT);
    }

    /**
     * Paints the 56 cells in drawOrder, so later entries are drawn over earlier ones.
     */
    private static void paintFields(Graphics g) {
        for (int i = 0; i < 56; i++) {
            paintField(g, drawOrder[i]);
        }
    }

    private static void paintFieldsClipped(Graphics g, int clipLeft, int clipTop, int clipRight, int clipBottom) {
        for (int i = 0; i < 56; i++) {
            paintFieldClipped(g, drawOrder[i], clipLeft, clipTop, clipRight, clipBottom);
        }
    }

    /**
     * Marks selectedCell at its rotated screen position; goal cells use the second half of the
     * position tables.
     */
    private static void paintPointer(Graphics g) {
        if (selectedCell != -1) {
            int x, y;
            if (selectedCell <= 39) {
                x = cellPosX[(selectedCell + 40 - turnOffset*10) % 40] + originX;
                y = cellPosY[(selectedCell + 40 - turnOffset*10) % 40] + originY;
            } else {
                x = cellPosX[(selectedCell + 40 - turnOffset*10) % 40 + 40] + originX;
                y = cellPosY[(selectedCell + 40 - turnOffset*10) % 40 + 40] + originY;
            }

            if (phase != 0) {
                pointerSprite.setFrame(pointerFrame);
                pointerSprite.setPosition(x - 10, y - 7);
                pointerSprite.draw(g);
            }
        }
    }

    /**
     * Uses pointer frames 4 to 7 to mark the cell of the piece that will be penalised.
     */
    private static void paintPenaltyPointer(Graphics g) {
        if (phase == 11) {
            int x = cellPosX[(captureDueCell + 40 - turnOffset*10) % 40] + originX;
            int y = cellPosY[(captureDueCell + 40 - turnOffset*10) % 40] + originY;

            pointerSprite.setFrame(4 + penaltyPointerFrame);
            pointerSprite.setPosition(x - 10, y - 7);
            pointerSprite.draw(g);
        }
    }

    /**
     * drawOrder lists screen positions, so each is turned back into a board cell by adding the
     * rotation: with turnOffset 1, screen position 5 is cell 15. paintPieceStack subtracts it
     * again for drawing.
     */
    private static void paintPieces(Graphics g) {
        for (int i = 0; i < 56; i++) {
            int index;

            if (drawOrder[i] <= 39) {
                index = (drawOrder[i] + turnOffset*10) % 40;
            } else {
                index = ((drawOrder[i] + turnOffset*10) % 40) + 40;
            }

            paintPieceStack(g, index);
        }
    }

    /**
     * Track bounds include 3 pixels for pair offsets and 20 above for hopping; goal bounds include
     * only the hop.
     */
    private static void paintPiecesClipped(Graphics g, int clipLeft, int clipTop, int clipRight, int clipBottom) {
        for (int i = 0; i < 56; i++) {
            int index;
            int x0, y0, x1, y1;

            if (drawOrder[i] <= 39) {
                index = (drawOrder[i] + turnOffset*10) % 40;
                int cell = (index + 40 - turnOffset*10) % 40;
                x0 = cellPosX[cell] + originX - 4 - 3;
                y0 = cellPosY[cell] + originY - 12 - 20;
                x1 = x0 + 8 + 6;
                y1 = y0 + 15 + 20 + 3;
            } else {
                index = ((drawOrder[i] + turnOffset*10) % 40) + 40;
                int cell = ((index + 40 - turnOffset*10) % 40) + 40;
                x0 = cellPosX[cell] + originX - 4;
                y0 = cellPosY[cell] + originY - 12 - 20;
                x1 = x0 + 8;
                y1 = y0 + 15 + 20;
            }

            if (x1 > clipLeft && x0 < clipRight
                && y1 > clipTop && y0 < clipBottom) {
                paintPieceStack(g, index);
            }
        }
    }

    /**
     * Draws the piece leaving the yard for subSteps 1 to 3, hopping 8 or 16 pixels because
     * (subStep - 1) % 2 + 1 gives 1, 2, 1.
     */
    private static void paintComingOut(Graphics g) {
        if (phase == 5 && subStep > 0 && subStep < 4) {
            pieceSprite.setFrame(currentPlayer);
            pieceSprite.setPosition(drawX + stepDX*subStep - 4, drawY + stepDY*subStep - 8 * ((subStep - 1)%2+1) - 12);
            pieceSprite.draw(g);
        }
    }

    /**
     * Draws the penalised piece for subSteps 1 to 5 with heights from penaltyHops.
     */
    private static void paintPenaltyReturn(Graphics g) {
        if (phase == 12 && subStep > 0 && subStep < 6) {
            pieceSprite.setFrame(currentPlayer);
            pieceSprite.setPosition(drawX + stepDX*subStep - 4, drawY + stepDY*subStep - 8 * penaltyHops[subStep - 1] - 12);
            pieceSprite.draw(g);
        }
    }

    /**
     * Draws the captured piece's flight for subSteps 12 to 16, which are steps 1 to 5 from the
     * planned start.
     */
    private static void paintCapturedReturn(Graphics g) {
        if (phase == 17 && subStep > 11 && subStep < 17) {
            pieceSprite.setFrame(capturedPlayer);
            pieceSprite.setPosition(drawX + stepDX*(subStep-11) + capturedOffsetX, drawY + stepDY*(subStep-11) - 8 * capturedHops[subStep-12] + capturedOffsetY);
            pieceSprite.draw(g);
        }
    }

    /**
     * The die and its shadow travel right as rollTimer falls from 14 to 0, reaching 90 percent of
     * the screen width at rest; on a 240-pixel screen, timer 7 gives 240*90*7/1400 = 108 before
     * the sprite offset.
     */
    private static void paintDieShadow(Graphics g) {
        if (phase == 2 && rolled == 1) {
            int x = (screenW * 90 * (14 - rollTimer)) / 1400 - 8 + 2;
            int y = (((screenH + (171 + originY) - 12) >> 1) + 4);
            Gfx.drawImage(g, dieShadowImage, x, y, Graphics.TOP|Graphics.LEFT);
        }
    }

    private static void paintDie(Graphics g) {
        if (phase == 2 && rolled == 1) {
            if (rollTimer == 0) {
                dieSprite.setFrame(moveSteps-1);
                dieSprite.setPosition(((screenW*90)/100) - 11, ((screenH + 171 + originY - 22) >> 1));
                dieSprite.draw(g);
                return;
            }
            // Nine rolling frames repeat while the height follows liftHeights.
            int frame = rollTimer % 9;
            int x = ((screenW * 90 * (14 - rollTimer)) / 1400) - 11;
            int y = (screenH + (171 + originY) - (liftHeights[rollTimer] * 20) - 22) >> 1;

            rollingDieSprite.setFrame(frame);
            rollingDieSprite.setPosition(x, y);
            rollingDieSprite.draw(g);
        }
    }

    /**
     * Header with a title string and the two leading seats from playerOrder, in the bitmap font.
     */
    private static void paintHeader(Graphics g) {
        Gfx.drawImage(g, headerImage, 0, 0, Graphics.TOP|Graphics.LEFT);

        Gfx.setFont(bitmapFontId);

        String text = Strings.get("");
        Gfx.drawText(g,
            text,
            (60 - Gfx.stringWidth(g.getFont(), text)) >> 1,
            1,
            Graphics.TOP|Graphics.LEFT);

        Gfx.drawText(g, "1. " + playerNames[playerOrder[0]], 5, 9, Graphics.TOP|Graphics.LEFT);
        Gfx.drawText(g, "2. " + playerNames[playerOrder[1]], 5, 17, Graphics.TOP|Graphics.LEFT);
    }

    /**
     * The turn marker plus one badge per seated player at the top right.
     */
    private static void paintPlayers(Graphics g) {
        paintTurnMarker(g);

        for (int j = 0; j < 4; j++) {
            paintPlayerBadge(g, j);
        }
    }

    private static void paintTurnMarker(Graphics g) {
        if (phase != 0 && phase != 16 && phase != 15 && phase != 14) {
            pointerSprite.setFrame(turnMarkerFrame);
            // Badges sit 16 pixels apart from the right edge, so the marker for seat s is drawn at
            // screenW - 68 + s*16.
            pointerSprite.setPosition(screenW - 20 - 48 + currentPlayer*16, 11);
            pointerSprite.draw(g);
        }
    }

    /**
     * Seated players get their piece; computers also get the computer icon.
     */
    private static void paintPlayerBadge(Graphics g, int player) {
        if (playerTypes[player] != 0) {
            pieceSprite.setFrame(player);
            pieceSprite.setPosition(screenW - 14 + (player - 3)*16, 5);
            pieceSprite.draw(g);
        }
        if (playerTypes[player] == 2) {
            Gfx.drawImage(g, computerIcon, screenW - 17 + (player - 3)*16, 10, Graphics.TOP|Graphics.LEFT);
        }
    }

    /**
     * Formats milliseconds as hh:mm:ss with two-digit fields: 3 723 000 ms gives 01:02:03. Hours
     * above 99 just get more digits.
     */
    private static String formatTime(long timeMillis) {
        String text = "";
        int hour = (int)(timeMillis / (60*60*1000));
        int minute = (int)(timeMillis / (60*1000)) % 60;
        int second = (int)(timeMillis / 1000) % 60;

        text += (hour < 10)?("0" + hour):(hour);
        text += ":";
        text += (minute < 10)?("0" + minute):(minute);
        text += ":";
        text += (second < 10)?("0" + second):(second);

        return text;
    }

    /**
     * Fills the menu with one seat's statistics and places it in the centred box of three quarters
     * of the screen: on 240 pixels, 180 wide from x 30 to 210.
     */
    private static void showPlayerStats(int player) {
        Gfx.setFont(fontId);

        menu.clear();
        menu.addItem(Strings.get("") + ": " + playerNames[player]);
        menu.addItem(Strings.get("") + ": " + playerScores[player]);
        menu.addItem(Strings.get("rtme") + ": " + formatTime(playTimes[player]));
        menu.addItem(Strings.get("") + ": " + turnCounts[player]);
        menu.addItem(Strings.get("rsix") + ": " + sixCounts[player]);

        menu.setBounds(
            (screenW - (screenW * 3 >> 2)) >> 1,
            (screenH - (screenH * 3 >> 2)) >> 1,
            (screenW * 3 >> 2) + ((screenW - (screenW * 3 >> 2)) >> 1),
            (screenH * 3 >> 2) + ((screenH - (screenH * 3 >> 2)) >> 1),
            0);
    }

    /**
     * Box background and white border around the menu filled by showPlayerStats.
     */
    private static void paintStatsDialog(Graphics g) {
        Gfx.setFont(fontId);

        Gfx.setColor(g, 0xA03D3D);
        Gfx.fillRect(g,
            ((screenW - (screenW * 3 >> 2)) >> 1) + 1,
            ((screenH - (screenH * 3 >> 2)) >> 1) + 1,
            (screenW * 3 >> 2) - 2,
            (screenH * 3 >> 2) - 2);

        Gfx.setColor(g, 0xffffff);
        Gfx.drawRect(g,
            (screenW - (screenW * 3 >> 2)) >> 1,
            (screenH - (screenH * 3 >> 2)) >> 1,
            screenW * 3 >> 2,
            screenH * 3 >> 2);

        menu.paint(g, true, false);
    }

    /**
     * Draws a centred text box at least 60 pixels wide from a left cap, repeated 14-pixel middle
     * pieces and a right cap, then records its bounds in msgX to msgH so bit 0x4000 can erase it
     * later.
     */
    private static void paintTextBox(Graphics g, String text) {
        int width = Gfx.stringWidth(g.getFont(), text);
        if (width < 60) {
            width = 60;
        }

        int x = (screenW - width)/2;
        int y = (screenH + 171 + originY - 16) >> 1;

        int count = (width - 7 - 53 + 5 + 4) / 14 + 1;
        for (int i = 0; i < count; i++) {
            Gfx.drawImage(g, buttonImages[1], x - 4 + 7 + 14*i, y-3, Graphics.TOP|Graphics.LEFT);
        }

        Gfx.drawImage(g, buttonImages[2], x+width-53+5, y-3, Graphics.TOP|Graphics.LEFT);
        Gfx.drawImage(g, buttonImages[0], x-4, y-3, Graphics.TOP|Graphics.LEFT);

        Gfx.drawText(g,
            text,
            (screenW - Gfx.stringWidth(g.getFont(), text)) / 2,
            y,
            Graphics.TOP|Graphics.LEFT);

        msgX = x-4;
        msgY = y-3;
        msgW = width + 5 + 4;
        msgH = 22;
    }

    /**
     * Track cells use the large field sprite and goal cells the small one; the frame comes from
     * fieldFrames by board cell, the position from the rotated index.
     */
    private static void paintField(Graphics g, int cell) {
        int x, y;
        if (cell <= 39) {
            x = cellPosX[(cell + 40 - turnOffset*10) % 40] + originX;
            y = cellPosY[(cell + 40 - turnOffset*10) % 40] + originY;

            fieldSprite.setFrame(fieldFrames[cell]);
            fieldSprite.setPosition(x - 6, y - 5);
            fieldSprite.draw(g);
        } else {
            x = cellPosX[(cell + 40 - turnOffset*10) % 40 + 40] + originX;
            y = cellPosY[(cell + 40 - turnOffset*10) % 40 + 40] + originY;

            smallFieldSprite.setFrame(fieldFrames[cell]);
            smallFieldSprite.setPosition(x - 5, y - 5);
            smallFieldSprite.draw(g);
        }
    }

    private static void paintFieldClipped(Graphics g, int cell, int clipLeft, int clipTop, int clipRight, int clipBottom) {
        int x, y;
        if (cell <= 39) {
            x = cellPosX[(cell + 40 - turnOffset*10) % 40] + originX - 6;
            y = cellPosY[(cell + 40 - turnOffset*10) % 40] + originY - 5;

            if (x + 12 > clipLeft && x < (clipRight)
                && y + 10 > clipTop && y < (clipBottom)) {
                fieldSprite.setFrame(fieldFrames[cell]);
                fieldSprite.setPosition(x, y);
                fieldSprite.draw(g);
            }
        } else {
            x = cellPosX[(cell + 40 - turnOffset*10) % 40 + 40] + originX - 5;
            y = cellPosY[(cell + 40 - turnOffset*10) % 40 + 40] + originY - 5;

            if (x + 10 > clipLeft && x < (clipRight)
                && y + 9 > clipTop && y < (clipBottom)) {
                smallFieldSprite.setFrame(fieldFrames[cell]);
                smallFieldSprite.setPosition(x, y);
                smallFieldSprite.draw(g);
            }
        }
    }

    // Zeichnet die Figuren eines Feldes samt Schlag-Animation.
    private static void paintPieceStack(Graphics g, int cell) {
        // Draws everything on one board cell at its rotated position: a pair as two offset pieces,
        // or else the resting and the walking piece, then at most one capture overlay. Goal cells
        // draw the resting and walking piece of their owner, cell / 10 - 4.
        int translatedCell = ((cell + 40 - turnOffset*10) % 40);

        if (cell <= 39) {
            int x = cellPosX[translatedCell] + originX;
            int y = cellPosY[translatedCell] + originY;

            if (boardCells[cell][0] != -1) {
                int x1, y1;
                int x2, y2;

                x1 = 0;
                y1 = 0;
                x2 = 0;
                y2 = 0;
                // pairDirs decides how the two pieces of a pair are offset by 3 pixels: side by
                // side, stacked, or along either diagonal.
                if (pairDirs[translatedCell] == 0) {
                    x1 = x - 4 - 3;
                    y1 = y - 12;

                    x2 = x - 4 + 3;
                    y2 = y - 12;
                } else if (pairDirs[translatedCell] == 1) {
                    x1 = x - 4;
                    y1 = y - 12 - 3;

                    x2 = x - 4;
                    y2 = y - 12 + 3;
                } else if (pairDirs[translatedCell] == 2) {
                    x1 = x - 4 - 3;
                    y1 = y - 12 - 3;

                    x2 = x - 4 + 3;
                    y2 = y - 12 + 3;
                } else if (pairDirs[translatedCell] == 3) {
                    x1 = x - 4 + 3;
                    y1 = y - 12 - 3;

                    x2 = x - 4 - 3;
                    y2 = y - 12 + 3;
                }

                pieceSprite.setFrame(boardCells[cell][0]);
                pieceSprite.setPosition(x1, y1);
                pieceSprite.draw(g);

                pieceSprite.setPosition(x2, y2);
                pieceSprite.draw(g);

            } else {
                if (boardCells[cell][1] != -1) {
                    pieceSprite.setFrame(boardCells[cell][1]);
                    pieceSprite.setPosition(x - 4, y - 12);
                    pieceSprite.draw(g);
                }

                // The walking piece is drawn at drawX, drawY rather than on the cell, so it can
                // appear between cells.
                if (boardCells[cell][2] != -1) {
                    pieceSprite.setFrame(boardCells[cell][2]);
                    pieceSprite.setPosition(drawX - 4, drawY - 12);
                    pieceSprite.draw(g);
                }
            }

            // Capture pose frames come 8 per player and 2 per direction; slot 3 uses the first and
            // slot 4 the second of each pair. For player 2 in direction 1, slot 3 gives frame 1*2
            // + 2*8 = 18.
            if (boardCells[cell][3] != -1) {
                int x1, y1;

                x1 = 0;
                y1 = 0;
                if (capturedDirs[translatedCell] == 0) {
                    x1 = x + 3;
                    y1 = y - 18;
                } else if (capturedDirs[translatedCell] == 1) {
                    x1 = x - 18;
                    y1 = y - 18;
                } else if (capturedDirs[translatedCell] == 2) {
                    x1 = x + 4;
                    y1 = y - 3;
                } else if (capturedDirs[translatedCell] == 3) {
                    x1 = x - 20;
                    y1 = y - 3;
                }

                int offset = capturedDirs[translatedCell]*2+boardCells[cell][3]*8;
                capturedSprite.setFrame(offset);
                capturedSprite.setPosition(x1, y1);
                capturedSprite.draw(g);
            } else if (boardCells[cell][4] != -1) {
                int x1, y1;

                x1 = 0;
                y1 = 0;
                if (capturedDirs[translatedCell] == 0) {
                    x1 = x + 3;
                    y1 = y - 18;
                } else if (capturedDirs[translatedCell] == 1) {
                    x1 = x - 18;
                    y1 = y - 18;
                } else if (capturedDirs[translatedCell] == 2) {
                    x1 = x + 4;
                    y1 = y - 3;
                } else if (capturedDirs[translatedCell] == 3) {
                    x1 = x - 20;
                    y1 = y - 3;
                }

                int offset = capturedDirs[translatedCell]*2+1+boardCells[cell][4]*8;
                capturedSprite.setFrame(offset);
                capturedSprite.setPosition(x1, y1);
                capturedSprite.draw(g);
            } else if (boardCells[cell][5] != -1) {
                int x1, y1;

                x1 = 0;
                y1 = 0;
                if (capturedDirs[translatedCell] == 0) {
                    x1 = x + 3 + 4;
                    y1 = y - 18;
                } else if (capturedDirs[translatedCell] == 1) {
                    x1 = x - 18 + 4;
                    y1 = y - 18;
                } else if (capturedDirs[translatedCell] == 2) {
                    x1 = x + 4 + 4;
                    y1 = y - 3;
                } else if (capturedDirs[translatedCell] == 3) {
                    x1 = x - 20 + 4;
                    y1 = y - 3;
                }

                pieceSprite.setFrame(boardCells[cell][5]);
                pieceSprite.setPosition(x1, y1);
                pieceSprite.draw(g);
            }
        } else {
            int x = cellPosX[translatedCell + 40] + originX;
            int y = cellPosY[translatedCell + 40] + originY;

            if (goalCells[cell/10-4][cell % 10][1] != -1) {
                pieceSprite.setFrame(cell/10-4);
                pieceSprite.setPosition(x - 4, y - 12);
                pieceSprite.draw(g);
            }

            if (goalCells[cell/10-4][cell % 10][2] != -1) {
                pieceSprite.setFrame(cell/10-4);
                pieceSprite.setPosition(drawX - 4, drawY - 12);
                pieceSprite.draw(g);
            }
        }
    }

    /**
     * Status line for the current phase; most messages show only on human turns.
     */
    private static void paintStatusText(Graphics g) {
        Gfx.setFont(fontId);

        if (phase == 0) {
            paintTextBox(g, Strings.get(""));
        } else if (phase == 1) {
            paintTextBox(g, playerNames[currentPlayer] + Strings.get(""));
        } else if (phase == 2 && humanTurn == 1) {
            // Before a roll, the remaining throws are added under the three-throw rule.
            if (rollAgain == 0 && rolled == 0 && rollTimer == 0) {
                if (ruleFlags[0] == 1 && threeThrows == 1) {
                    paintTextBox(g, Strings.get("") + " " + diceLeft);
                } else {
                    paintTextBox(g, Strings.get(""));
                }
            } else if (rolled == 0) {
                paintTextBox(g, Strings.get(""));
            }
        } else if ((phase == 4 || phase == 6) && humanTurn == 1) {
            paintTextBox(g, Strings.get("ggof"));
        } else if (phase == 7 && humanTurn == 1) {
            paintTextBox(g, Strings.get("") + " " + moveSteps);
        } else if (phase == 10 && humanTurn == 1) {
            paintTextBox(g, Strings.get("geot"));
        } else if (phase == 11 && humanTurn == 1) {
            paintTextBox(g, Strings.get(""));
        } else if (phase == 13 && humanTurn == 1) {
            paintTextBox(g, Strings.get("gutm"));
        } else if (phase == 14) {
            paintTextBox(g, Strings.get(""));
        }
    }

    /**
     * Slider bar with its knob moving 5 pixels per position, 0 to 70 for animStep 0 to 14.
     */
    private static void paintSlider(Graphics g) {
        if (phase == 3) {
            int x = (screenW - 77) >> 1;
            int y = (screenH + 171 + originY - 5) >> 1;
            Gfx.drawImage(g, sliderImages[0], x, y, Graphics.TOP|Graphics.LEFT);
            Gfx.drawImage(g, sliderImages[1], x + 2 + animStep*5, y-2, Graphics.TOP|Graphics.LEFT);
        }
    }

    // Zeichnet den angegebenen Ausschnitt neu.
    private static void paintClipped(Graphics g, int x0, int y0, int x1, int y1) {
        // Repaints the rectangle from x0,y0 to x1,y1 from the background up, with corners in
        // either order. Board layers are drawn only when the rectangle meets the board rows from
        // 40 to 171 below originY. The die, status text and slider are not included; callers
        // redraw them afterwards.
        if (x0 > x1) {
            int i = x0;
            x0 = x1;
            x1 = i;
        }
        if (y0 > y1) {
            int i = y0;
            y0 = y1;
            y1 = i;
        }

        g.setClip(x0, y0, x1 - x0, y1 - y0);

        paintBackground(g);
        if (y0 <= 171 + originY && y1 >= 40 + originY) {
            paintBoardClipped(g, x0, y0, x1, y1);

            paintFieldsClipped(g, x0, y0, x1, y1);

            paintPointer(g);
            paintPenaltyPointer(g);

            paintPiecesClipped(g, x0, y0, x1, y1);
        }

        paintComingOut(g);
        paintPenaltyReturn(g);
        paintCapturedReturn(g);

        // The header covers the top-left 60 by 29 pixels.
        if (x0 < 60 && y0 < 29) {
            paintHeader(g);
        }

        if (y0 < 25) {
            paintPlayers(g);
        }
    }

    /**
     * Draws everything when forceRefresh or bit 0x200000 is set, otherwise only flagged areas: 0x2
     * die, 0x4 piece leaving the yard, 0x8 and 0x400 current yard, 0x10 start cell, 0x40 pointer,
     * 0x80 walking piece, 0x100 landing cell, 0x200 penalty flight, 0x800 penalty cell, 0x1000
     * penalty pointer, 0x2000 header, 0x4000 status box, 0x8000 turn marker, 0x10000 statistics,
     * 0x20000 slider, 0x40000 capture cell, 0x80000 capture flight, 0x100000 capture owner's yard.
     */
    public static boolean paintAll(Graphics g, boolean forceRefresh) {
        if (forceRefresh || (dirtyFlags & 0x200000) == 0x200000) {
            g.setClip(0, 0, screenW, screenH);

            // Intro frames 1 and 2 replace the board; at 3 the board is drawn normally.
            if (phase == 16 && introTick != 3) {
                paintIntro(g);
            } else {
                paintBackground(g);

                paintBoard(g);

                paintFields(g);

                paintPointer(g);
                paintPenaltyPointer(g);

                paintPieces(g);

                paintComingOut(g);
                paintPenaltyReturn(g);
                paintCapturedReturn(g);

                paintSlider(g);

                paintDieShadow(g);

                paintDie(g);

                paintStatusText(g);
            }

            paintHeader(g);
            paintPlayers(g);

            if (phase == 15) {
                paintStatsDialog(g);
            }
        } else {
            // Erases the die and its shadow at their last drawn position, then draws them at the
            // current rollTimer, each clipped to its own sprite box.
            if ((dirtyFlags & 0x2) == 0x2) {
                if (prevRollTimer <= 13) {
                    int x1 = (screenW * 90 * (14 - prevRollTimer)) / 1400 - 8 + 2;
                    int y1 = (((screenH + (171 + originY) - 12) >> 1) + 4);
                    paintClipped(g, x1, y1, x1 + 17, y1 + 12);

                    x1 = ((screenW * 90 * (14 - prevRollTimer)) / 1400) - 11;
                    y1 = (screenH + (171 + originY) - (liftHeights[prevRollTimer] * 20) - 22) >> 1;
                    paintClipped(g, x1, y1, x1 + 22, y1 + 22);
                }

                g.setClip((screenW * 90 * (14 - rollTimer)) / 1400 - 8 + 2,
                    (((screenH + (171 + originY) - 12) >> 1) + 4),
                    17, 12);
                paintDieShadow(g);

                g.setClip(((screenW * 90 * (14 - rollTimer)) / 1400) - 11,
                    (screenH + (171 + originY) - (liftHeights[rollTimer] * 20) - 22) >> 1,
                    22, 22);
                paintDie(g);

                prevRollTimer = rollTimer;
            }

            // The box is erased together with the area beneath it, the die is drawn again since it
            // can lie under the box, and the text is redrawn without a clip.
            if ((dirtyFlags & 0x4000) == 0x4000) {
                paintClipped(g, msgX, msgY, msgX+msgW, msgY+msgH);

                paintDie(g);
                g.setClip(0, 0, screenW, screenH);
                paintStatusText(g);
            }

            if ((dirtyFlags & 0x20000) == 0x20000) {
                int x1 = (screenW - 77) >> 1;
                int y1 = ((screenH + 171 + originY - 5) >> 1) - 2;
                paintClipped(g, x1, y1, x1 + 77, y1 + 5 + 4);

                g.setClip(x1, y1, 77, 9);
                paintSlider(g);
            }

            // Bounding box of the current seat's four yard slots, widened by the slot and piece
            // sprite sizes.
            if ((dirtyFlags & 0x8) == 0x8) {
                int x, x2;
                int y, y2;

                if (yardPosX[(currentPlayer*4+2 + 16 - turnOffset*4) % 16] < yardPosX[(currentPlayer*4+0 + 16 - turnOffset*4) % 16]) {
                    x = yardPosX[(currentPlayer*4+2 + 16 - turnOffset*4) % 16];
                } else {
                    x = yardPosX[(currentPlayer*4+0 + 16 - turnOffset*4) % 16];
                }

                if (yardPosX[(currentPlayer*4+3 + 16 - turnOffset*4) % 16] > yardPosX[(currentPlayer*4+1 + 16 - turnOffset*4) % 16]) {
                    x2 = yardPosX[(currentPlayer*4+3 + 16 - turnOffset*4) % 16];
                } else {
                    x2 = yardPosX[(currentPlayer*4+1 + 16 - turnOffset*4) % 16];
                }

                if (yardPosY[(currentPlayer*4+0 + 16 - turnOffset*4) % 16] < yardPosY[(currentPlayer*4+1 + 16 - turnOffset*4) % 16]) {
                    y = yardPosY[(currentPlayer*4+0 + 16 - turnOffset*4) % 16];
                } else {
                    y = yardPosY[(currentPlayer*4+1 + 16 - turnOffset*4) % 16];
                }

                if (yardPosY[(currentPlayer*4+2 + 16 - turnOffset*4) % 16] > yardPosY[(currentPlayer*4+3 + 16 - turnOffset*4) % 16]) {
                    y2 = yardPosY[(currentPlayer*4+2 + 16 - turnOffset*4) % 16];
                } else {
                    y2 = yardPosY[(currentPlayer*4+3 + 16 - turnOffset*4) % 16];
                }

                paintClipped(g,
                    x + (originX - 5),
                    y + (originY - 12),
                    x2 + (originX - 5 + 10),
                    y2 + (originY - 5 + 9));
            }

            // The flying piece is erased at its previous step and drawn at the current one.
            if ((dirtyFlags & 0x4) == 0x4) {
                if (prevComeOutStep != subStep) {
                    int x1 = drawX + stepDX*prevComeOutStep - 4;
                    int y1 = drawY + stepDY*prevComeOutStep - 8 * ((prevComeOutStep - 1)%2+1) - 12;
                    paintClipped(g, x1, y1, x1 + 8, y1 + 15);
                }

                int x1 = drawX + stepDX*subStep - 4;
                int y1 = drawY + stepDY*subStep - 8 * ((subStep - 1)%2+1) - 12;
                paintClipped(g, x1, y1, x1 + 8, y1 + 15);

                prevComeOutStep = subStep;
            }

            // The start cell area is as large as a capture pose in any direction.
            if ((dirtyFlags & 0x10) == 0x10) {
                int index = ((currentPlayer*10 + 40 - turnOffset*10) % 40);
                paintClipped(g,
                    cellPosX[index] + originX - 20,
                    cellPosY[index] + originY - 18,
                    cellPosX[index] + originX + 4 + 15,
                    cellPosY[index] + originY - 3 + 20);
            }

            // Erases the old pointer spot unless it is unknown (-1) or unchanged, then the new
            // one, and remembers it.
            if ((dirtyFlags & 0x40) == 0x40) {
                if (prevPointer != -1 && prevPointer != selectedCell) {
                    int x, y;

                    if (prevPointer <= 39) {
                        x = cellPosX[(prevPointer + 40 - turnOffset*10) % 40] + originX;
                        y = cellPosY[(prevPointer + 40 - turnOffset*10) % 40] + originY;
                    } else {
                        x = cellPosX[(prevPointer + 40 - turnOffset*10) % 40 + 40] + originX;
                        y = cellPosY[(prevPointer + 40 - turnOffset*10) % 40 + 40] + originY;
                    }

                    paintClipped(g, x-10, y-7, x-10+19, y-7+14);
                }

                if (selectedCell != -1) {
                    int x, y;

                    if (selectedCell <= 39) {
                        x = cellPosX[(selectedCell + 40 - turnOffset*10) % 40] + originX;
                        y = cellPosY[(selectedCell + 40 - turnOffset*10) % 40] + originY;
                    } else {
                        x = cellPosX[(selectedCell + 40 - turnOffset*10) % 40 + 40] + originX;
                        y = cellPosY[(selectedCell + 40 - turnOffset*10) % 40 + 40] + originY;
                    }

                    paintClipped(g, x-10, y-7, x-10+19, y-7+14);
                }

                prevPointer = selectedCell;
            }

            if ((dirtyFlags & 0x1000) == 0x1000) {
                int index = ((penaltyCell + 40 - turnOffset*10) % 40);
                paintClipped(g, cellPosX[index] + originX - 10, cellPosY[index] + originY - 7,
                    cellPosX[index] + originX - 10+19, cellPosY[index] + originY - 7+14);
            }

            if ((dirtyFlags & 0x400) == 0x400) {
                int x, x2;
                int y, y2;

                if (yardPosX[(currentPlayer*4+2 + 16 - turnOffset*4) % 16] < yardPosX[(currentPlayer*4+0 + 16 - turnOffset*4) % 16]) {
                    x = yardPosX[(currentPlayer*4+2 + 16 - turnOffset*4) % 16];
                } else {
                    x = yardPosX[(currentPlayer*4+0 + 16 - turnOffset*4) % 16];
                }

                if (yardPosX[(currentPlayer*4+3 + 16 - turnOffset*4) % 16] > yardPosX[(currentPlayer*4+1 + 16 - turnOffset*4) % 16]) {
                    x2 = yardPosX[(currentPlayer*4+3 + 16 - turnOffset*4) % 16];
                } else {
                    x2 = yardPosX[(currentPlayer*4+1 + 16 - turnOffset*4) % 16];
                }

                if (yardPosY[(currentPlayer*4+0 + 16 - turnOffset*4) % 16] < yardPosY[(currentPlayer*4+1 + 16 - turnOffset*4) % 16]) {
                    y = yardPosY[(currentPlayer*4+0 + 16 - turnOffset*4) % 16];
                } else {
                    y = yardPosY[(currentPlayer*4+1 + 16 - turnOffset*4) % 16];
                }

                if (yardPosY[(currentPlayer*4+2 + 16 - turnOffset*4) % 16] > yardPosY[(currentPlayer*4+3 + 16 - turnOffset*4) % 16]) {
                    y2 = yardPosY[(currentPlayer*4+2 + 16 - turnOffset*4) % 16];
                } else {
                    y2 = yardPosY[(currentPlayer*4+3 + 16 - turnOffset*4) % 16];
                }

                paintClipped(g,
                    x + (originX - 5),
                    y + (originY - 12),
                    x2 + (originX - 5 + 10),
                    y2 + (originY - 5 + 9));
            }

            if ((dirtyFlags & 0x800) == 0x800) {
                int index = ((penaltyCell + 40 - turnOffset*10) % 40);
                paintClipped(g, cellPosX[index] + originX - 4, cellPosY[index] + originY - 12,
                    cellPosX[index] + originX - 4 + 8, cellPosY[index] + originY - 12 + 15);
            }

            if ((dirtyFlags & 0x200) == 0x200) {
                if (prevPenaltyStep != subStep) {
                    int x1 = drawX + stepDX*prevPenaltyStep - 4;
                    int y1 = drawY + stepDY*prevPenaltyStep - 8 * penaltyHops[prevPenaltyStep - 1] - 12;
                    paintClipped(g, x1, y1, x1 + 8, y1 + 15);
                }

                int x1 = drawX + stepDX*subStep - 4;
                int y1 = drawY + stepDY*subStep - 8 * penaltyHops[subStep - 1] - 12;
                paintClipped(g, x1, y1, x1 + 8, y1 + 15);

                prevPenaltyStep = subStep;
            }

            if ((dirtyFlags & 0x100000) == 0x100000) {
                int x, x2;
                int y, y2;

                if (yardPosX[(capturedPlayer*4+2 + 16 - turnOffset*4) % 16] < yardPosX[(capturedPlayer*4+0 + 16 - turnOffset*4) % 16]) {
                    x = yardPosX[(capturedPlayer*4+2 + 16 - turnOffset*4) % 16];
                } else {
                    x = yardPosX[(capturedPlayer*4+0 + 16 - turnOffset*4) % 16];
                }

                if (yardPosX[(capturedPlayer*4+3 + 16 - turnOffset*4) % 16] > yardPosX[(capturedPlayer*4+1 + 16 - turnOffset*4) % 16]) {
                    x2 = yardPosX[(capturedPlayer*4+3 + 16 - turnOffset*4) % 16];
                } else {
                    x2 = yardPosX[(capturedPlayer*4+1 + 16 - turnOffset*4) % 16];
                }

                if (yardPosY[(capturedPlayer*4+0 + 16 - turnOffset*4) % 16] < yardPosY[(capturedPlayer*4+1 + 16 - turnOffset*4) % 16]) {
                    y = yardPosY[(capturedPlayer*4+0 + 16 - turnOffset*4) % 16];
                } else {
                    y = yardPosY[(capturedPlayer*4+1 + 16 - turnOffset*4) % 16];
                }

                if (yardPosY[(capturedPlayer*4+2 + 16 - turnOffset*4) % 16] > yardPosY[(capturedPlayer*4+3 + 16 - turnOffset*4) % 16]) {
                    y2 = yardPosY[(capturedPlayer*4+2 + 16 - turnOffset*4) % 16];
                } else {
                    y2 = yardPosY[(capturedPlayer*4+3 + 16 - turnOffset*4) % 16];
                }

                paintClipped(g,
                    x + (originX - 5),
                    y + (originY - 12),
                    x2 + (originX - 5 + 10),
                    y2 + (originY - 5 + 9));
            }

            if ((dirtyFlags & 0x40000) == 0x40000) {
                int index = ((capturedCell + 40 - turnOffset*10) % 40);
                paintClipped(g,
                    cellPosX[index] + originX - 20,
                    cellPosY[index] + originY - 18,
                    cellPosX[index] + originX + 4 + 15,
                    cellPosY[index] + originY - 3 + 20);
            }

            if ((dirtyFlags & 0x80000) == 0x80000) {
                // The previous flight step is erased only once a flight step has been drawn.
                if (prevCapturedStep != subStep && prevCapturedStep > 11) {
                    int x1 = drawX + stepDX*(prevCapturedStep-11) + capturedOffsetX;
                    int y1 = drawY + stepDY*(prevCapturedStep-11) - 8 * capturedHops[prevCapturedStep-12] + capturedOffsetY;
                    paintClipped(g, x1, y1, x1 + 8, y1 + 15);
                }

                if (subStep > 11 && subStep < 17) {
                    int x1 = drawX + stepDX*(subStep-11) + capturedOffsetX;
                    int y1 = drawY + stepDY*(subStep-11) - 8 * capturedHops[subStep-12] + capturedOffsetY;
                    paintClipped(g, x1, y1, x1 + 8, y1 + 15);

                    prevCapturedStep = subStep;
                }
            }

            // The walking piece area includes a margin of 3 to 6 pixels around the piece sprite
            // for hop and pair offsets.
            if ((dirtyFlags & 0x80) == 0x80) {
                if (prevX != drawX || prevY != drawY) {
                    paintClipped(g, prevX-4-3, prevY-12-3,
                        prevX-4+8+6, prevY-12+15+6);
                }
                paintClipped(g, drawX-4-3, drawY-12-3,
                    drawX-4+8+6, drawY-12+15+6);

                prevX = drawX;
                prevY = drawY;
            }

            // Track landing cells get the capture pose area, goal cells only the piece.
            if ((dirtyFlags & 0x100) == 0x100) {
                int x1, x2;
                int y1, y2;

                if (landingCell <= 39) {
                    int x = cellPosX[(landingCell + 40 - turnOffset*10) % 40] + originX;
                    int y = cellPosY[(landingCell + 40 - turnOffset*10) % 40] + originY;

                    x1 = x-20;
                    y1 = y-18;
                    x2 = x+4+15;
                    y2 = y-3+20;
                } else {
                    int x = cellPosX[(landingCell + 40 - turnOffset*10) % 40 + 40] + originX;
                    int y = cellPosY[(landingCell + 40 - turnOffset*10) % 40 + 40] + originY;

                    x1 = x-4;
                    y1 = y-12;
                    x2 = x-4+8;
                    y2 = y-12+15;
                }

                paintClipped(g, x1, y1, x2, y2);
            }

            if ((dirtyFlags & 0x2000) == 0x2000) {
                paintClipped(g, 0, 0, 60, 29);

                g.setClip(0, 0, 60, 29);
                paintHeader(g);
            }

            // The turn marker is redrawn at the current seat and, after a change, erased at the
            // previous one.
            if ((dirtyFlags & 0x8000) == 0x8000) {
                int x1 = screenW - 20 - 48 + currentPlayer*16;

                paintClipped(g, x1, 11, x1+19, 25);

                if (prevPlayer != currentPlayer) {
                    int x2 = screenW - 20 - 48 + prevPlayer*16;

                    paintClipped(g, x2, 11, x2+19, 25);
                }
                prevPlayer = currentPlayer;
            }

            if ((dirtyFlags & 0x10000) == 0x10000) {
                g.setClip((screenW - (screenW * 3 >> 2)) >> 1,
                    (screenH - (screenH * 3 >> 2)) >> 1,
                    screenW * 3 >> 2,
                    screenH * 3 >> 2);
                paintStatsDialog(g);
            }
        }

        // Every request has been served, so all bits are cleared.
        dirtyFlags = 0;
        return true;
    }

    /**
     * Repaints a given rectangle on request from outside, then the die, status text and statistics
     * dialog, which paintClipped leaves out.
     */
    public static void paintRegion(Graphics g, int x, int y, int width, int height) {
        paintClipped(g, x, y, x+width, y+height);

        g.setClip(x, y, width, height);
        paintDieShadow(g);
        paintDie(g);

        paintStatusText(g);

        if (phase == 15) {
            paintStatsDialog(g);
        }
    }

    /**
     * The first call after menuReady is set paints a red screen with a message and returns; the
     * next call builds a one-item menu. Later calls repaint only when the cursor moved or
     * forceRepaint asks for it.
     */
    public static void paintMenu(Graphics g, boolean forceRepaint) {
        if (menuReady == 1) {
            if (menuStage == 0) {
                menuStage = 1;

                Gfx.setColor(g, 0xFF0000);
                g.fillRect(0, 0, screenW, screenH);

                Gfx.setColor(g, 0xffffff);
                String text = Strings.get("");
                Gfx.drawText(g,
                    text,
                    (screenW - Gfx.stringWidth(Gfx.getFont(g), text)) / 2,
                    (screenH - Gfx.fontHeight(Gfx.getFont(g)))/2,
                    128);

                return;
            }
            menuStage = 0;
            menuReady = 0;

            lastMenuIndex = -1;

            menu.clear();
            menu.addItem(Strings.get(""));

            Gfx.setMenuSize(menu, screenW, screenH);
        }

        Gfx.setColor(g, 0xFF0000);

        if (!forceRepaint && lastMenuIndex == menu.cursor) {
            g.fillRect(0, 0, screenW, 0);
            return;
        }

        lastMenuIndex = (byte) menu.cursor;

        g.fillRect(0, 0, screenW, screenH);
        Gfx.setColor(g, 0xffffff);
        menu.paint(g, true, true);
    }

    /**
     * Directions scroll or page the menu; any other key closes it and resets the engine, and the
     * next paintMenu starts again with the message frame.
     */
    public static void handleMenuKey(int keyCode) {
        if (Keys.isUp(keyCode)) {
            menu.scroll(-1);
            return;
        }
        if (Keys.isDown(keyCode)) {
            menu.scroll(1);
            return;
        }
        if (Keys.isLeft(keyCode)) {
            menu.pageUp();
            return;
        }
        if (Keys.isRight(keyCode)) {
            menu.pageDown();
            return;
        }

        menu.clear();

        gcPause();

        Engine.reset();

        menuReady = 1;
    }

    // Beendet die Statistikanzeige und prueft auf einen neuen Eintrag in der Bestenliste.
    private static void exitStats() {
        // Leaves the game screen for the title images. A human score that qualifies for the record
        // table leads to screen 42 for entry unless a key sequence was used; otherwise it returns
        // to the main menu with entry 2 selected.
        gameInProgress = 0;
        unloadGameImages();
        loadTitleImages();
        music.stop();

        int highscore = 0;
        for (int i = 0; i < 4; i++) {
            if (playerTypes[i] == 1 && Engine.recordStore.qualifies(playerScores[i]) != 0) {
                highscore = 1;
                break;
            }
        }

        if (highscore == 1 && cheatFlag != 1) {
            Engine.changeScreen(false, 0, (byte) 0, 42, 42);
            return;
        }

        Engine.changeScreen(false, 0, (byte) 0, 1, 1);
        Engine.menuSelection = 2;
    }

    /**
     * Reads the settings and, when flagged, a running game in exactly the order save writes them;
     * a stream with another version tag is ignored. Any exception, for example a stream that ends
     * early, stops loading silently and keeps the fields read so far.
     */
    public static final void load(DataInputStream stream) {
        try {
            if (stream.readUTF().equals("1.0.7")) {
                humanCount = stream.readByte();
                cpuCount = stream.readByte();
                for (int i = 0; i < optionValues.length; i++) {
                    optionValues[i] = stream.readByte();
                }
                for (int i = 0; i < customNames.length; i++) {
                    customNames[i] = stream.readUTF();
                }
                for (int i = 0; i < playerTypes.length; i++) {
                    playerTypes[i] = stream.readByte();
                }
                turnBoard = stream.readByte();
                hintsOn = stream.readByte();
                fastComputers = stream.readByte();
                // The rules take the saved option values, as at game start.
                for (int i = 0; i < 5; i++) {
                    ruleFlags[i] = optionValues[i];
                }

                // A saved game clears the board and goal cells, flags a saved game for the menu
                // and re-centres the board before its fields are read.
                if (stream.readByte() == 1) {
                    gameInProgress = 1;
                    for (int i = 0; i < 40; i++) {
                        for (int j = 0; j < 6; j++) {
                            boardCells[i][j] = -1;
                        }
                    }
                    for (int i = 0; i < 4; i++) {
                        for (int j = 0; j < 4; j++) {
                            for (int k = 0; k < 3; k++) {
                                goalCells[i][j][k] = -1;
                            }
                        }
                    }

                    Engine.savedGame = 1;
                    Engine.menuSelection = 1;

                    originX = (screenW - 208) >> 1;
                    originY = (screenH - 208) >> 1;

                    phase = stream.readByte();
                    nextPhase = stream.readByte();
                    currentPlayer = stream.readByte();
                    moveSteps = stream.readByte();
                    animStep = stream.readByte();
                    dieLowest = stream.readByte();
                    dieValues = stream.readByte();
                    threeThrows = stream.readByte();
                    selectedCell = stream.readByte();
                    rollAgain = stream.readByte();
                    captureDue = stream.readByte();
                    captureDueCell = stream.readByte();
                    turnOffset = stream.readByte();
                    fastPlay = stream.readByte();
                    noHumanLeft = stream.readByte();
                    fastPlayByKey = stream.readByte();
                    dieSettable = stream.readByte();
                    cheatFlag = stream.readByte();
                    bonusStage = stream.readByte();
                    diceLeft = stream.readByte();
                    rolled = stream.readByte();
                    candidateIndex = stream.readByte();
                    humanTurn = stream.readByte();
                    selectIndex = stream.readByte();
                    introTick = stream.readByte();
                    turnOffset = stream.readByte();
                    movingCell = stream.readByte();
                    remainingSteps = stream.readByte();
                    subStep = stream.readByte();
                    capturedPlayer = stream.readByte();

                    for (int i = 0; i < 4; i++) {
                        playerNames[i] = stream.readUTF();
                        candidateCells[i] = stream.readByte();
                        playerActive[i] = stream.readByte();
                        playerScores[i] = stream.readInt();
                        playTimes[i] = stream.readLong();
                        turnCounts[i] = stream.readInt();
                        sixCounts[i] = stream.readInt();
                        playerOrder[i] = stream.readByte();
                        yardCounts[i] = stream.readByte();
                    }

                    // Cells are stored sparsely: a record starting with 0 holds board cell, slot
                    // and value, one starting with 1 holds seat, goal depth, slot and value; this
                    // count says how many records are read.
                    byte count = stream.readByte();
                    for (int i = 0; i < count; i++) {
                        byte type;
                        if ((type = stream.readByte()) == 0) {
                            byte cell = stream.readByte();
                            byte slot = stream.readByte();
                            boardCells[cell][slot] = stream.readByte();
                        } else if (type == 1) {
                            byte player = stream.readByte();
                            byte cell = stream.readByte();
                            byte slot = stream.readByte();
                            goalCells[player][cell][slot] = stream.readByte();
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes the version tag, settings and game flag and, while a game runs, every state field,
     * the per-seat values and one record per occupied board or goal slot. The order must match
     * load field by field; write failures are swallowed.
     */
    public static final void save(DataOutputStream stream) {
        try {
            stream.writeUTF("1.0.7");
            stream.writeByte(humanCount);
            stream.writeByte(cpuCount);
            for (int i = 0; i < optionValues.length; i++) {
                stream.writeByte(optionValues[i]);
            }
            for (int i = 0; i < customNames.length; i++) {
                stream.writeUTF(customNames[i]);
            }
            for (int i = 0; i < playerTypes.length; i++) {
                stream.writeByte(playerTypes[i]);
            }
            stream.writeByte(turnBoard);
            stream.writeByte(hintsOn);
            stream.writeByte(fastComputers);
            stream.writeByte(gameInProgress);

            if (gameInProgress == 1) {
                stream.writeByte(phase);
                stream.writeByte(nextPhase);
                stream.writeByte(currentPlayer);
                stream.writeByte(moveSteps);
                stream.writeByte(animStep);
                stream.writeByte(dieLowest);
                stream.writeByte(dieValues);
                stream.writeByte(threeThrows);
                stream.writeByte(selectedCell);
                stream.writeByte(rollAgain);
                stream.writeByte(captureDue);
                stream.writeByte(captureDueCell);
                stream.writeByte(turnOffset);
                stream.writeByte(fastPlay);
                stream.writeByte(noHumanLeft);
                stream.writeByte(fastPlayByKey);
                stream.writeByte(dieSettable);
                stream.writeByte(cheatFlag);
                stream.writeByte(bonusStage);
                stream.writeByte(diceLeft);
                stream.writeByte(rolled);
                stream.writeByte(candidateIndex);
                stream.writeByte(humanTurn);
                stream.writeByte(selectIndex);
                stream.writeByte(introTick);
                stream.writeByte(turnOffset);
                stream.writeByte(movingCell);
                stream.writeByte(remainingSteps);
                stream.writeByte(subStep);
                stream.writeByte(capturedPlayer);

                for (int i = 0; i < 4; i++) {
                    stream.writeUTF(playerNames[i]);
                    stream.writeByte(candidateCells[i]);
                    stream.writeByte(playerActive[i]);
                    stream.writeInt(playerScores[i]);
                    stream.writeLong(playTimes[i]);
                    stream.writeInt(turnCounts[i]);
                    stream.writeInt(sixCounts[i]);
                    stream.writeByte(playerOrder[i]);
                    stream.writeByte(yardCounts[i]);
                }

                // Anzahl der Figuren ausserhalb der Startfelder.
                int count = 0;
                for (int i = 0; i < 4; i++) {
                    if (playerTypes[i] != 0) {
                        count += 4 - yardCounts[i];
                    }
                }
                stream.writeByte(count);

                // Only occupied slots are written; load sets all slots to -1 before reading them
                // back.
                for (int i = 0; i < 40; i++) {
                    for (int j = 0; j < 6; j++) {
                        if (boardCells[i][j] != -1) {
                            stream.writeByte(0);
                            stream.writeByte(i);
                            stream.writeByte(j);
                            stream.writeByte(boardCells[i][j]);
                        }
                    }
                }
                for (int i = 0; i < 4; i++) {
                    for (int j = 0; j < 4; j++) {
                        for (int k = 0; k < 3; k++) {
                            if (goalCells[i][j][k] != -1) {
                                stream.writeByte(1);
                                stream.writeByte(i);
                                stream.writeByte(j);
                                stream.writeByte(k);
                                stream.writeByte(goalCells[i][j][k]);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Installs a menu list in Engine and counts the visible entries: negative ids are skipped,
     * item 4 needs a saved game and item 12 more than one language.
     */
    private static void setMenu(byte[] items, int selection) {
        Engine.menuItems = items;
        Engine.menuItemCount = 0;
        for (int i = 0; i < Engine.menuItems.length; i++) {
            if (Engine.menuItems[i] >= 0 && (Engine.menuItems[i] != 4 || Engine.savedGame != 0) && (Engine.menuItems[i] != 12 || Strings.languageCount() > 1)) {
                Engine.menuItemCount++;
            }
        }
        Engine.menuSelection = selection;
    }

    /**
     * Handles a chosen options menu item and returns the id of the screen or menu to show next.
     */
    public static int optionsAction(int item) {
        switch (item) {
            case 42:
                // Stores each qualifying human score in the record table and saves it.
                for (int i = 0; i < 4; i++) {
                    if (playerTypes[i] == 1 && Engine.recordStore.qualifies(playerScores[i]) != 0) {
                        records.addRecord(playerNames[i], playerScores[i]);
                    }
                }
                records.save();
                Engine.menuSelection = 2;
                return 40;
            case 60:
                setMenu(new byte[] { -1, 67, 69, 70, 61, 71 }, 1);
                return 60;
            case 61: {
                // Name menu: nine entries with -1 as filler, one name item 63 to 66 per human seat
                // at positions 3 to 6, and item 68 at position 7. Coming back from an edit selects
                // the edited name again.
                byte[] items = new byte[9];
                for (int i = 0; i < 9; i++) {
                    items[i] = -1;
                }
                items[1] = 67;
                items[2] = 62;
                for (int i = 0; i < humanCount; i++) {
                    items[3 + i] = (byte) (63 + i);
                }
                items[7] = 68;

                int selection = 1;
                if (editingIndex != -1) {
                    selection = editingIndex - 63 + 3;
                }

                keyChars[0] = Strings.get("");
                keyChars[1] = Strings.get("");
                keyChars[2] = Strings.get("");
                keyChars[3] = Strings.get("");
                keyChars[4] = Strings.get("");
                keyChars[5] = Strings.get("");
                keyChars[6] = Strings.get("");
                keyChars[7] = Strings.get("");

                setMenu(items, selection);
                return 61;
            }
            case 63:
            case 64:
            case 65:
            case 66:
                // Choosing a name item starts editing with its current text, and choosing it again
                // while editing ends editing; inputFresh makes the first key replace the whole
                // name.
                if (editing == 0) {
                    editingIndex = (byte) item;
                    inputFresh = true;
                    startInput(customNames[editingIndex - 63]);
                    editing = 1;
                } else {
                    editing = 0;
                }
                return item;
            // Starts a game: copies the rules and fills seats with humans first, then computers,
            // then empty seats. Computer names are drawn from randomNames without repeats through
            // used; with at most three computers the draw always finds a free name.
            case 67: {
                byte[] used = new byte[randomNames.length];
                editingIndex = -1;
                for (int i = 0; i < 5; i++) {
                    ruleFlags[i] = optionValues[i];
                }

                int humans = humanCount;
                int cpus = cpuCount;
                for (int i = 0; i < 4; i++) {
                    if (humans > 0) {
                        humans--;
                        playerTypes[i] = 1;
                        playerNames[i] = customNames[i];
                    } else if (cpus > 0) {
                        cpus--;
                        playerTypes[i] = 2;
                        int index;
                        do {
                            index = Math.abs(random.nextInt() % randomNames.length);
                        } while (used[index] != 0);
                        used[index] = 1;
                        playerNames[i] = randomNames[index];
                    } else {
                        playerTypes[i] = 0;
                        playerNames[i] = "";
                    }
                }
                gameInProgress = 1;
                return 2;
            }
            case 68:
                editingIndex = -1;
                setMenu(new byte[] { -1, 67, 69, 70, 61, 71 }, 1);
                return 60;
            // Selecting a count item raises it; the setters wrap it within the allowed range.
            case 69:
                setHumanCount((byte) (humanCount + 1));
                return 60;
            case 70:
                setCpuCount((byte) (cpuCount + 1));
                return 60;
            case 71:
                setMenu(new byte[] { -1, 4, 60, 40, 80, Engine.HELP, Engine.EXIT }, 2);
                return 1;
            case 80:
                setMenu(new byte[] { -1, 81, 82, 83, 10, 15, 12, 84, 91 }, 1);
                return 80;
            // Settings toggle between 0 and 1.
            case 81:
                turnBoard++;
                turnBoard %= 2;
                return 80;
            case 82:
                hintsOn++;
                hintsOn %= 2;
                return 80;
            case 83:
                fastComputers++;
                fastComputers %= 2;
                return 80;
            case 84:
                setMenu(new byte[] { -1, 85, 86, 87, 88, 89, 90 }, 1);
                idleTicks = 0;
                return 84;
            // Rule switches toggle between 0 and 1 and take effect at the next game start or load.
            case 85:
                optionValues[0]++;
                optionValues[0] %= 2;
                return 84;
            case 86:
                optionValues[1]++;
                optionValues[1] %= 2;
                return 84;
            case 87:
                optionValues[2]++;
                optionValues[2] %= 2;
                return 84;
            case 88:
                optionValues[3]++;
                optionValues[3] %= 2;
                return 84;
            case 89:
                optionValues[4]++;
                optionValues[4] %= 2;
                return 84;
            case 90:
                setMenu(new byte[] { -1, 81, 82, 83, 10, 15, 12, 84, 91 }, 7);
                return 80;
            case 91:
                setMenu(new byte[] { -1, 4, 60, 40, 80, Engine.HELP, Engine.EXIT }, 4);
                return 1;
            default:
                return 1;
        }
    }

    /**
     * Sets the number of humans, keeping the seat total at 4 or less and never one human alone.
     * Going below 1 gives 4 humans and no computers. With 1 human and 3 computers, a 2 is made
     * room for by removing a computer; with 4 humans and none, 5 wraps to 1 human and 1 computer.
     */
    private static void setHumanCount(byte count) {
        if (count < 1) {
            cpuCount = 0;
            humanCount = 4;
            return;
        }
        if (count > 4 - cpuCount) {
            if (cpuCount != 0) {
                cpuCount--;
                humanCount = count;
                return;
            }
            humanCount = 1;
            cpuCount = 1;
            return;
        }
        humanCount = count;
        if (humanCount == 1 && cpuCount == 0) {
            cpuCount = 1;
        }
    }

    /**
     * Sets the number of computers within 4 minus the humans. A single human never gets 0: from 1
     * the count wraps to 3, and above the limit to 1. With more humans 0 is allowed, going below 0
     * gives the maximum and going above it gives 0.
     */
    private static void setCpuCount(byte count) {
        if (count == 0 && humanCount == 1) {
            cpuCount = 3;
            return;
        }
        if (count < 0) {
            cpuCount = (byte) (4 - humanCount);
            return;
        }
        if (count > 4 - humanCount) {
            if (humanCount == 1) {
                cpuCount = 1;
                return;
            }
            cpuCount = 0;
            return;
        }
        cpuCount = count;
    }

    /**
     * Handles keys in the options menus; returns 61 when a name edit ends and -1 otherwise.
     */
    public static int optionsKey(int keyCode, int item) {
        if (item == 84) {
            // While help is shown, fire dismisses it and up or down scroll the help text in the
            // menu object; setting idleTicks to 26 keeps it visible without rebuilding it, since
            // showHelp runs only at 25.
            if (idleTicks >= 25 && idleTicks <= 80) {
                if (Keys.isFire(keyCode)) {
                    idleTicks = 0;
                } else if (Keys.isUp(keyCode)) {
                    idleTicks = 26;
                    menu.scroll(-1);
                } else if (Keys.isDown(keyCode)) {
                    idleTicks = 26;
                    menu.scroll(1);
                }
            } else {
                Engine.navigateMenu(keyCode, Engine.menuItems, (byte) 0);
                idleTicks = 0;
            }
        } else if (item == 60) {
            // Left and right change the human count on selection 2 and the computer count on
            // selection 3.
            if (Keys.isRight(keyCode)) {
                if (Engine.menuSelection == 2) {
                    setHumanCount((byte) (humanCount + 1));
                } else if (Engine.menuSelection == 3) {
                    setCpuCount((byte) (cpuCount + 1));
                }
            } else if (Keys.isLeft(keyCode)) {
                if (Engine.menuSelection == 2) {
                    setHumanCount((byte) (humanCount - 1));
                } else if (Engine.menuSelection == 3) {
                    setCpuCount((byte) (cpuCount - 1));
                }
            } else {
                Engine.navigateMenu(keyCode, Engine.menuItems, (byte) 0);
            }
        } else if (item == 61) {
            // Up and down skip selection 2 when moving between selections 1 and 3.
            if (Engine.menuSelection == 3 && Keys.isUp(keyCode)) {
                Engine.menuSelection = 1;
            } else if (Engine.menuSelection == 1 && Keys.isDown(keyCode)) {
                Engine.menuSelection = 3;
            } else {
                Engine.navigateMenu(keyCode, Engine.menuItems, (byte) 0);
            }
        } else if (item != 63 && item != 64 && item != 65 && item != 66) {
            Engine.navigateMenu(keyCode, Engine.menuItems, (byte) 0);
        } else if (editing == 1) {
            // Feuer oder # beendet die Namenseingabe, die Taste 5 nicht.
            if ((Keys.isFire(keyCode) || keyCode == Canvas.KEY_POUND) && keyCode != Canvas.KEY_NUM5) {
                // KEY_NUM5 is one of inputKeys, so excluding it keeps 5 usable for typing; an
                // empty result keeps the old name.
                String name;
                if ((name = finishInput()).length() > 0) {
                    customNames[editingIndex - 63] = name;
                }
                editing = 0;
                return 61;
            }
            typeKey(keyCode);
        } else {
            Engine.navigateMenu(keyCode, Engine.menuItems, (byte) 0);
        }
        return -1;
    }

    /**
     * Draws the menu; in the rule menu, except on selection 6, the help for the selected entry
     * appears after 25 idle frames and stays until 80, counted only while hints are on.
     */
    public static boolean paintOptions(Graphics g, int item) {
        Engine.drawMenu(g, Engine.menuItems, 0, screenH * 40 / 100, screenW, screenH * 55 / 100, 0, 0, Engine.menuItemCount);
        if (item == 84 && Engine.menuSelection != 6) {
            if (idleTicks >= 25 && idleTicks <= 80) {
                if (idleTicks == 25) {
                    showHelp(Engine.menuSelection);
                }
                paintHelp(g);
            }
            if (hintsOn == 1) {
                idleTicks++;
            } else {
                idleTicks = 0;
            }
        }
        return true;
    }

    /**
     * Puts the help text for rule selections 1 to 5 into the menu and lays it out inside the
     * centred box, 5 pixels in from each side.
     */
    private static void showHelp(int selection) {
        menu.clear();
        String text = "";
        switch (selection) {
            case 1:
                text = Strings.get("");
                break;
            case 2:
                text = Strings.get("");
                break;
            case 3:
                text = Strings.get("");
                break;
            case 4:
                text = Strings.get("");
                break;
            case 5:
                text = Strings.get("");
                break;
            default:
                break;
        }
        menu.addItem(text);
        menu.setBounds(
            ((screenW - (screenW * 3 >> 2)) >> 1) + 5,
            ((screenH - (screenH * 3 >> 2)) >> 1) + 5,
            (screenW * 3 >> 2) + ((screenW - (screenW * 3 >> 2)) >> 1) - 10,
            (screenH * 3 >> 2) + ((screenH - (screenH * 3 >> 2)) >> 1) - 10,
            0);
        menu.layout();
    }

    /**
     * Box and a border one pixel outside it, then the help text.
     */
    private static void paintHelp(Graphics g) {
        Gfx.setColor(g, 0xA03D3D);
        Gfx.fillRect(g,
            (screenW - (screenW * 3 >> 2)) >> 1,
            (screenH - (screenH * 3 >> 2)) >> 1,
            screenW * 3 >> 2,
            screenH * 3 >> 2);

        Gfx.setColor(g, 0xffffff);
        Gfx.drawRect(g,
            ((screenW - (screenW * 3 >> 2)) >> 1) - 1,
            ((screenH - (screenH * 3 >> 2)) >> 1) - 1,
            (screenW * 3 >> 2) + 2,
            (screenH * 3 >> 2) + 2);

        menu.paint(g, true, true);
    }

    public static String optionsText(int item) {
        switch (item) {
            case 10:
                return Strings.get("") + " " + (Engine.soundOff == 1 ? Strings.get("off") : Strings.get(""));
            case 12:
                return Strings.get("");
            case 15:
                return Strings.get("") + " " + (Engine.vibrationOff == 1 ? Strings.get("off") : Strings.get(""));
            case 60:
                return Strings.get("");
            case 61:
                return Strings.get("");
            case 62:
                return Strings.get("");
            case 63:
            case 64:
            case 65:
            case 66:
                if (editing == 1 && editingIndex == item) {
                    commitInput();
                    return inputString();
                }
                return customNames[item - 63];
            case 67:
                return Strings.get("");
            case 68:
            case 71:
            case 90:
            case 91:
                return Strings.get("");
            case 69:
                return "<" + Strings.get("") + " " + humanCount + ">";
            case 70:
                return "<" + Strings.get("") + " " + cpuCount + ">";
            case 80:
                return Strings.get("");
            case 81:
                return Strings.get("") + " " + (turnBoard == 1 ? Strings.get("") : Strings.get("off"));
            case 82:
                return Strings.get("") + " " + (hintsOn == 1 ? Strings.get("") : Strings.get("off"));
            case 83:
                return Strings.get("") + " " + (fastComputers == 1 ? Strings.get("") : Strings.get("off"));
            case 84:
                return Strings.get("");
            case 85:
                return Strings.get("") + " " + (optionValues[0] == 1 ? Strings.get("") : Strings.get("off"));
            case 86:
                return Strings.get("") + " " + (optionValues[1] == 1 ? Strings.get("off") : Strings.get(""));
            case 87:
                return Strings.get("") + " " + (optionValues[2] == 1 ? Strings.get("") : Strings.get("off"));
            case 88:
                return Strings.get("") + " " + (optionValues[3] == 1 ? Strings.get("") : Strings.get("off"));
            case 89:
                return Strings.get("") + " " + (optionValues[4] == 1 ? Strings.get("") : Strings.get("off"));
            default:
                return "";
        }
    }

    // Uebernimmt das gewaehlte Zeichen, sobald die Wartezeit abgelaufen ist.
    private static String commitInput() {
        // Called on each repaint of the edited name; after 15 frames without a key the pending
        // character joins the text, at most 6 characters, and the cursor mark returns.
        if (inputTimer == 0) {
            if (inputChar != "_" && inputText.length() < 6) {
                inputText = inputText + inputChar;
                inputChar = "_";
                keyRepeat = 0;
                lastKey = -1;
            }
        } else {
            inputTimer--;
        }
        return inputText + inputChar;
    }

    /**
     * Backspace: drops the pending character first, otherwise the last committed one.
     */
    private static String deleteInputChar() {
        if (inputChar != "_") {
            inputChar = "_";
        } else {
            String text = "";
            for (int i = 0; i < inputText.length() - 1; i++) {
                text = text + String.valueOf(inputText.charAt(i));
            }
            inputText = text;
        }
        keyRepeat = 0;
        lastKey = -1;
        return inputText + inputChar;
    }

    /**
     * Returns the text with the pending character included.
     */
    private static String finishInput() {
        if (inputChar != "_") {
            inputText = inputText + inputChar;
        }
        return inputText;
    }

    /**
     * A name of 7 or more characters gets no cursor mark.
     */
    private static void startInput(String text) {
        if (text.length() < 7) {
            inputChar = "_";
        } else {
            inputChar = "";
        }
        inputText = text;
    }

    private static String inputString() {
        return inputText + inputChar;
    }

    // Texteingabe ueber die Zifferntasten 2 bis 9; andere Tasten loeschen.
    private static String typeKey(int keyCode) {
        // Multi-tap: pressing the same key again cycles through its characters, while a different
        // key first commits the pending one. If a key's string had four characters, a fifth press
        // gives the first again, as 4 % 4 = 0. Each press restarts the 15-frame commit timer.
        if (inputFresh) {
            inputText = "";
            inputChar = "_";
            inputFresh = false;
        }

        int i;
        for (i = 0; i < inputKeys.length && keyCode != inputKeys[i]; i++) {
        }

        // Any key outside 2 to 9 deletes.
        if (i == inputKeys.length) {
            deleteInputChar();
            return inputText + inputChar;
        }

        if (lastKey == keyCode) {
            keyRepeat++;
        } else {
            keyRepeat = 0;
            if (inputChar != "_" && inputText.length() < 6) {
                inputText = inputText + inputChar;
            }
        }

        inputChar = String.valueOf(keyChars[i].charAt(keyRepeat % keyChars[i].length()));
        inputTimer = 15;
        lastKey = keyCode;
        return inputText + inputChar;
    }
}
