import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Full-screen game canvas. Runs the game loop at a fixed 10 ticks per second, dispatches the game states,
// captures key input and plays the embedded tone sequences.
public final class GameScreen
        extends FullCanvas
        implements Runnable, Clips, SoundListener {

    // Game states
    private static final byte STATE_MENU = 0;
    private static final byte STATE_PROFILE = 1;
    private static final byte STATE_MENU_IN = 2;
    private static final byte STATE_STAGE_IN = 3;
    private static final byte STATE_MENU_OUT = 4;
    private static final byte STATE_PLAY = 5;
    private static final byte STATE_PAUSED = 6;
    private static final byte STATE_ALL_CLEAR = 7;
    private static final byte STATE_AWARDS = 8;
    private static final byte STATE_LEVEL_INTRO = 9;
    private static final byte STATE_LEVEL_MESSAGE = 11;
    private static final byte STATE_LOGO = 100;

    private static final int SCREEN_WIDTH_PX = 176; // Phone viewport width in pixels
    private static final int SCREEN_HEIGHT_PX = 208; // Phone viewport height in pixels

    private static final int FRAME_PERIOD_MS = 100; // Simulation step length in milliseconds (10 Hz)
    private static final int INTRO_DURATION_MS = 2000; // Logo splash lingers at least this long

    private static final int KEY_UNHELD = 0;

    private final MTMMidlet midlet;
    public static int screenHeight, screenWidth; // Cached viewport extents
    public static byte gameState; // Active state, one of the STATE_* constants; 99 ends the loop
    /**
     * Being a byte, it wraps from 127 to -128 after 12.7 s of ticks; states that time themselves
     * reset it to 0 first.
     */
    public static byte tickCounter; // Ticks since the counter was last reset

    public volatile Thread gameThread; // Game worker thread
    private static boolean painting; // true while paint body is running
    private Image logoImage; // Splash image, held only while the logo is shown
    private long now, nextTickTime; // Timestamps for the fixed-rate loop

    static int clipX, clipY;
    static int clipRight, clipBottom;
    public static int keysPressed; // Keys pressed during the current tick
    public static int keysHeld; // Keys currently held down
    public static int keysReleased; // Keys released during the current tick
    private boolean exitRequested;
    private static Sound[] sounds; // Loaded tone sequences

    private static byte soundState; // Playback state; 1 while a sound plays
    public static byte currentSound; // Index of the playing sound, -1 if none
    private static boolean soundOn; // Answer of the sound question; playSound plays only when set
    private static byte[] stageOrder = new byte[7];
    private static LevelEntity[] sprites;

    public GameScreen(MTMMidlet midlet) {
        this.midlet = midlet;
        painting = false;
        // Seven slots match the loadSound indexes 0 to 6.
        sounds = new Sound[7]; // One slot per tone sequence
    }

    // Lifecycle

    final void start() {
        if (midlet == null) return;
        Display.getDisplay(midlet).setCurrent(this);
        // Only one worker is created; a later start() while it runs only shows the canvas again.
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    final void stop() {
        // run() leaves its loop at the next self == gameThread check. Sounds are freed at once;
        // playSound and stopSound swallow errors from the emptied slots.
        gameThread = null;
        releaseSounds(); // Free the sound slots
    }

    protected final void hideNotify() {
        // Only active play pauses; the other states need no pause.
        if (gameState == STATE_PLAY) {
            gameState = STATE_PAUSED;
            MenuScreen.active = false;
        }
    }

    protected final void showNotify() {
        // Play does not resume here; it waits for event 11 from the pause screen.
        if (gameState == STATE_PAUSED) {
            clearInput(); // Drop key state tracked while hidden
            MenuScreen.resetScreen();
        }
    }

    public final void run() {
        // Captured once, so clearing or replacing gameThread stops this loop.
        Thread self = Thread.currentThread();

        // Any exception ends the thread without calling midlet.quit().
        try {

            exitRequested = false;
            screenWidth = SCREEN_WIDTH_PX;
            screenHeight = SCREEN_HEIGHT_PX;
            clipX = 0;
            clipY = 0;
            clipRight = screenWidth;
            clipBottom = screenHeight;

            // Cache the logo splash image for display
            logoImage = TextHelper.loadImage("/res/logo");
            // Taken before the loads, so load time counts toward the 2000 ms: a 1500 ms load waits
            // 500 ms more, a 2500 ms load none.
            long introStart = System.currentTimeMillis();
            gameState = STATE_LOGO;
            // serviceRepaints blocks until painted, so the logo is on screen before the blocking
            // loads start.
            repaintNow(); // Show the logo while resources load

            TextHelper.loadStrings();
            Layout.init();
            Config.init();

            loadSound((byte) 0, VS);
            loadSound((byte) 1, VC);
            loadSound((byte) 2, VM);
            loadSound((byte) 3, VF);
            loadSound((byte) 4, VL);
            loadSound((byte) 5, VO);
            loadSound((byte) 6, VI);
            soundState = 0;
            currentSound = -1;

            // Keep the logo on screen for at least two seconds
            waitFrame(introStart, INTRO_DURATION_MS);
            logoImage = null; // Drop logo image cache
            System.gc();

            TextHelper.loadRecords();

            if (MenuScreen.textLength == 0) {
                gameState = STATE_MENU;
            } else {
                gameState = STATE_PROFILE;
            }
            MenuScreen.resetScreen();

            // Fixed-rate simulation scheduler
            tickCounter = 0;
            // Starting at the current time makes the first pass run one tick at once. Ticks then
            // fall every 100 ms of wall time, however long painting takes.
            nextTickTime = System.currentTimeMillis();

            // Run loop for this game thread
            while (self == gameThread && gameState != 99) {
                now = System.currentTimeMillis(); // Sample the current timestamp

                // Dispatch the simulation steps owed to this point in real time
                while (nextTickTime <= now) {
                    // Each owed tick runs on its own, so after a 350 ms stall three or four ticks
                    // run back to back before the next paint. Pressed and released bits are
                    // cleared after every tick, so only the first of those ticks sees a press.
                    updateState(++tickCounter);
                    keysPressed = KEY_UNHELD;
                    keysReleased = KEY_UNHELD;
                    nextTickTime += FRAME_PERIOD_MS; // Advance to the next scheduled tick
                }

                repaintNow(); // Paint the current state
                try {
                    // A pass repaints about every 10 ms plus paint time, so several frames are
                    // drawn between ticks.
                    Thread.sleep(10);
                } catch (Exception ignored) {
                } // slight CPU relief
                Thread.yield();
            }
            // Reached both on state 99 and when stop() cleared gameThread.
            midlet.quit();
        } catch (Exception ignored) {
        }
    }

    public final void paint(Graphics g) {
        // The flag is static, so a second paint entering while one runs draws nothing.
        if (painting) return; // Prevent reentrant paint
        painting = true;

        if (gameState == STATE_PLAY) {
            TileMap.render(g);
        } else if (gameState == STATE_LEVEL_INTRO) {
            TileMap.render(g);
            // On 176x208 this is 88,104; the label bottom sits at 99 and the icon top at 109.
            int midX = screenWidth >> 1, midY = screenHeight >> 1;
            TextHelper.drawText(g, TileMap.message, midX, midY - 5, Graphics.BOTTOM | Graphics.HCENTER, 2);
            TextHelper.drawStringAt(g, 43, midX, midY + 5, Graphics.TOP | Graphics.HCENTER, 2);
        } else if (gameState == STATE_LOGO) {
            fillClippedRect(g, 0, 0, screenWidth, screenHeight, 0xFFFFFF);
            if (logoImage != null) g.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            MenuScreen.paintScreen(g);
        }

        painting = false;
    }

    private void repaintNow() {
        repaint();
        serviceRepaints();
    }

    // Reuse a previous clip rectangle when possible and set a new one when necessary
    public static boolean applyClip(Graphics g, int x, int y, int w, int h, boolean allowReuse) {

        // Early out for off-screen rectangle
        if (x >= screenWidth || y >= screenHeight) return false;

        // Apply defaults of full screen for non-supplied extents
        if (w == 0) w = screenWidth;
        // A zero width or height means the full screen size, before the clamping below.
        if (h == 0) h = screenHeight;

        // Clamp to the left and top
        if (x < 0) {
            // x=-10, w=30 becomes x=0, w=20; x=-10, w=10 leaves nothing and returns false.
            w += x;
            if (w <= 0) return false;
            x = 0;
        }
        if (y < 0) {
            h += y;
            if (h <= 0) return false;
            y = 0;
        }

        // Trim to the right and bottom
        if (x + w > screenWidth) w = screenWidth - x;
        // x=170, w=20 trims to w=6 on the 176-pixel screen.
        if (y + h > screenHeight) h = screenHeight - y;

        // Apply new clip only if outside the current one or reuse disabled
        if (x < clipX || (x + w) > clipRight || y < clipY || (y + h) > clipBottom || !allowReuse) {
            // With reuse on, a rectangle inside the cached clip keeps the wider clip, so drawing
            // is bounded only by the caller's coordinates. The cache starts at full screen in
            // run(), so an on-screen request never sets a clip until one with reuse off narrows
            // the cache.
            g.setClip(x, y, w, h);
            clipX = x;
            clipY = y;
            clipRight = x + w;
            clipBottom = y + h;
        }
        return true;
    }

    // Fill a rectangle clipped to the visible screen using a packed RGB color
    public static void fillClippedRect(Graphics g, int x, int y, int w, int h, int color) {
        // The fill uses the caller's unclamped values and relies on the clip to trim them.
        if (applyClip(g, x, y, w, h, true)) {
            g.setColor(color);
            g.fillRect(x, y, w, h);
        }
    }

    // Stroke a rectangle clipped to the visible screen using a packed RGB color
    public static void drawClippedRect(Graphics g, int x, int y, int w, int h, int color) {
        if (applyClip(g, x, y, w + 1, h + 1, true)) {
            g.setColor(color);
            g.drawRect(x, y, w, h);
        }
    }

    // Level loading

    // Reads level `index` from /res/levels.m2l into TileMap; false if it is missing or unreadable.
    private boolean loadLevel(int index) {
        DataInputStream in = null;

        // Seed the level's random generator from the tick counter
        TileMap.random.setSeed(tickCounter);
        // The seed depends on how many ticks passed since the last reset, and the counter then
        // restarts for the intro timing.
        tickCounter = 0;

        TileMap.phaseTimer = 0;

        try {
            TileMap.message = TextHelper.getString(19) + " " + (index + 1); // Compose display name
            in = new DataInputStream(MTMMidlet.instance.getResourceAsStream("/res/levels.m2l"));
            int levelBase = 4;
            // The file starts with a 4-byte level count, followed by one 4-byte offset per level
            // and then the level blobs.
            TileMap.levelCount = in.readInt();

            // Bounds check before loading the level row
            if (index < 0 || index >= TileMap.levelCount) {
                in.close();
                return false;
            }

            // Walk the 4-byte directory to find the level's offset
            int vecOffset = 0;
            // The loop reads index+1 entries, so levelBase ends at the bytes consumed. For index
            // 2, levelBase is 16 and the skip is offset minus 16; offsets count from the start of
            // the file.
            for (int i = 0; i <= index; i++) {
                vecOffset = in.readInt();
                levelBase += 4;
            }

            // Seek to the chosen blob
            in.skipBytes(vecOffset - levelBase);

            TileMap.timeLeft = in.readShort();
            TileMap.levelTime = TileMap.timeLeft;
            TileMap.spawnX = in.readShort();
            TileMap.spawnY = in.readShort();

            // Map dimensions
            byte tilesW = in.readByte();
            // readByte is signed, so a dimension above 127 turns negative; the array creation then
            // throws and the load returns false.
            byte tilesH = in.readByte();
            TileMap.mapWidth = tilesW * Config.tileSize;
            TileMap.mapHeight = tilesH * Config.tileSize;

            // The first index spans tilesW, so the stream holds tilesH bytes for each of the
            // tilesW columns.
            TileMap.tiles = new byte[tilesW][tilesH];
            TileMap.collectedCount = 0;
            TileMap.requiredCount = 0;

            // Read the tile grid and count the collectible tiles
            for (int cy = 0; cy < tilesW; cy++) {
                for (int cx = 0; cx < tilesH; cx++) {
                    byte raw = in.readByte();
                    TileMap.tiles[cy][cx] = raw;
                    // Even values from 24 to 106 count as collectibles.
                    if (raw < 108 && raw > 23 && ((raw & 1) == 0)) TileMap.requiredCount++;
                }
            }

            // Keep the screen updated while loading
            repaintNow();

            int count;

            // The count is a signed byte; zero or less skips the section and leaves the array as
            // it was.
            if ((count = in.readByte()) > 0) {
                sprites = new LevelEntity[count];
                for (int ai = 0; ai < count; ai++) {
                    sprites[ai] = new LevelEntity();
                    byte slot = in.readByte();
                    short ax = in.readShort();
                    short ay = in.readShort();
                    sprites[ai].load(ai, 24 + slot, ax, ay, null);
                }
            }

            repaintNow();

            if ((count = in.readByte()) > 0) {
                TileMap.entities = new LevelEntity[count];

                // LevelEntity.load reads any extra per-kind data from the stream
                for (int di = 0; di < count; di++) {
                    byte kind = in.readByte();
                    short sx = in.readShort();
                    short sy = in.readShort();
                    TileMap.entities[di] = new LevelEntity();
                    // load reads from the same stream, so it must consume exactly its kind's extra
                    // bytes or every later record is misread.
                    TileMap.entities[di].load(di, kind, sx, sy, in);
                }
            }

            repaintNow();

            if ((count = in.readByte()) > 0) {
                TileMap.mapObjects = new MapObject[count];

                for (int ei = 0; ei < count; ei++) {
                    byte cueKind = in.readByte();
                    short cx = in.readShort();
                    short cy = in.readShort();
                    switch (cueKind) {

                        // Portal; the ends of the ceiling segment above it come packed as left << 16 | right
                        case 16: {
                            int pairCoord = TileMap.findSegmentBounds(cx, cy, (byte) 1);
                            short pairX, pairY;
                            if (pairCoord != -1) {
                                // Masking and then casting back to short restores the sign: 0xFFFF
                                // becomes -1. A partner packed as (-1,-1) equals the -1 "not
                                // found" value and falls back to the own position.
                                pairX = (short) (pairCoord >> 16 & 0xffff);
                                pairY = (short) (pairCoord & 0xffff);
                            } else {
                                pairX = cx;
                                pairY = cy;
                            }
                            TileMap.mapObjects[ei] = new Portal(cx, cy, pairX, pairY);
                            break;
                        }

                        // Conveyor with a list of waypoints, each packed as x << 16 | y
                        case 17: {
                            byte wpCount = in.readByte();
                            int[] waypoints = new int[wpCount];
                            for (int wi = 0; wi < waypoints.length; wi++) {
                                // Java evaluates left to right, so the first short is x. Masking y
                                // drops its sign extension so it cannot overwrite x: x=3, y=-1
                                // packs to 0x0003FFFF.
                                waypoints[wi] = in.readShort() << 16 & ~0xffff | in.readShort() & 0xffff;
                            }
                            TileMap.mapObjects[ei] = new Conveyor(cx, cy, waypoints);
                            System.gc();
                            break;
                        }

                        // Walker; the ends of its floor segment come packed as left << 16 | right
                        case 18: {
                            int pairCoord = TileMap.findSegmentBounds(cx, cy, (byte) 0);
                            short pairX, pairY;
                            if (pairCoord != -1) {
                                pairX = (short) (pairCoord >> 16 & 0xffff);
                                pairY = (short) (pairCoord & 0xffff);
                            } else {
                                pairX = cx;
                                pairY = cy;
                            }
                            TileMap.mapObjects[ei] = new Walker(cx, cy, pairX, pairY);
                            break;
                        }

                        // Other kinds consume only their 5 header bytes and leave their mapObjects
                        // slot null.
                        default:
                            break;
                    }
                }
            }

            repaintNow();

            // Seed the camera on the decoded spawn before first paint
            TileMap.cameraX = TileMap.spawnX;
            TileMap.cameraY = TileMap.spawnY;
            Campaign.startLevel();

            TileMap.rebuildBuffer();
            return true;

        } catch (Exception ignored) {
            return false;
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception ignored) {
            }
            System.gc();
        }
    }

    // State machine

    private void updateState(byte tick) {

        switch (gameState) {
            case STATE_MENU:
                if (MenuScreen.handleInput() == 29) {
                    clearInput(); // Drop any key state tracked so far for state
                    MenuScreen.releaseImages();
                    gameState = STATE_PROFILE;
                    MenuScreen.resetScreen();
                    return;
                }
                return;

            case STATE_PROFILE:
                int answer = MenuScreen.handleInput();

                if (answer != 22 && answer != 23) return;

                clearInput(); // Drop any key state tracked so far for state
                MenuScreen.releaseImages();
                gameState = STATE_MENU_IN;
                MenuScreen.resetScreen();

                if (answer == 22) {
                    setSoundOn(true);
                    playSound((byte) 5);
                    return;
                }
                setSoundOn(false);
                return;

            case STATE_MENU_IN:
                if (MenuScreen.countdownDone()) {
                    MenuScreen.releaseImages();
                    gameState = STATE_STAGE_IN;
                    MenuScreen.resetScreen();
                    return;
                }
                return;

            case STATE_STAGE_IN:
            case STATE_PAUSED:
                int command = MenuScreen.handleInput();
                // Input is wiped on every tick in these states, whatever the event.
                clearInput();
                switch (command) {
                    // Cases 0 and 1 leave the switch and reach the shared loading code below.
                    case 0: // Start from the first level
                        break;

                    case 1: // Start from the selected level
                        Campaign.levelIndex = MenuScreen.cursor;
                        break;

                    case 8:
                        gameState = 99;
                        return;

                    case 11: // Resume play
                        MenuScreen.releaseImages();
                        gameState = STATE_PLAY;
                        return;

                    case 13:
                        // Falls into the case 12 path; the flag makes the awards screen end the
                        // loop instead of returning to the stage screen.
                        exitRequested = true;
                        // fall through
                    case 12:
                        TileMap.releaseTiles();
                        MenuScreen.releaseImages();

                        if (Campaign.score > 0) {
                            gameState = STATE_AWARDS;
                            return;
                        }

                        if (exitRequested) {
                            gameState = 99;
                            return;
                        }

                        gameState = STATE_STAGE_IN;
                        MenuScreen.resetScreen();
                        return;

                    default:
                        return;
                }

                // Only case 1 keeps the selected level; case 0 starts from the first.
                if (command != 1) {
                    Campaign.levelIndex = 0;
                }
                Campaign.prepareLevel();
                MenuScreen.releaseImages();
                TileMap.releaseBuffers();
                gameState = STATE_MENU_OUT;
                MenuScreen.resetScreen();
                // The loading screen is painted before loadLevel blocks this thread.
                repaintNow();

                if (loadLevel(Campaign.levelIndex)) {
                    tickCounter = 0;
                    gameState = STATE_LEVEL_INTRO;
                    MenuScreen.releaseImages();
                    playSound((byte) 4);
                    stageOrder[0] = 0;
                    stageOrder[1] = 3;
                    stageOrder[2] = 2;
                    stageOrder[3] = 12;
                    stageOrder[4] = 5;
                    stageOrder[5] = 10;
                    stageOrder[6] = 13;
                    return;
                }
                return;

            case STATE_PLAY:
                readInput();

                int action = TileMap.advanceFrame(tick);

                // Player lost the level
                if (action == 1 || action == 256) {

                    clearInput();

                    // A count of 0 still retries; only a negative count ends the run.
                    if (Campaign.lives >= 0) {

                        TileMap.timeLeft = TileMap.levelTime;

                        if (TileMap.entities != null) {
                            for (int mi = 0; mi < TileMap.entities.length; mi++) {
                                if (TileMap.entities[mi].type == 9 && (TileMap.entities[mi].bound == -2 || TileMap.entities[mi].bound == -1)) {
                                    TileMap.entities[mi].flipped = true;
                                }
                            }
                        }

                        // Restart at the player's saved position
                        Campaign.startLevel();
                        TileMap.cameraX = Campaign.startX;
                        TileMap.cameraY = Campaign.startY;
                        TileMap.rebuildBuffer();

                        // Reset simulation clock so the intro overlay starts at tick 0
                        tickCounter = 0;
                        gameState = STATE_LEVEL_INTRO;

                    } else {

                        TileMap.releaseTiles();

                        if (Campaign.score > 0) {
                            gameState = STATE_AWARDS;
                        } else {
                            gameState = STATE_STAGE_IN;
                            MenuScreen.resetScreen();
                        }
                    }
                }

                // Level completed
                if (action == 257) {

                    clearInput();

                    TileMap.releaseTiles();

                    Campaign.levelIndex++;

                    if (Campaign.levelIndex >= TileMap.levelCount) {
                        gameState = STATE_ALL_CLEAR;
                        MenuScreen.resetScreen();
                    } else {

                        // Unlock the next level when the highest unlocked one was completed
                        if (Campaign.levelIndex - 1 == Campaign.maxLevel) {
                            // Unlocks only when the completed level, levelIndex - 1, was the
                            // highest unlocked one.
                            Campaign.maxLevel++;
                            TextHelper.saveRecords();
                        }

                        // Load the next level
                        gameState = STATE_MENU_OUT;
                        MenuScreen.resetScreen();
                        repaintNow();

                        TileMap.releaseBuffers();

                        if (loadLevel(Campaign.levelIndex)) {
                            tickCounter = 0;
                            gameState = STATE_LEVEL_INTRO;
                        }
                    }
                }

                // Left soft key stops the sound and pauses
                if (isKeyPressed(131072)) {
                    // Checked even in a tick where the level was lost or cleared above. Mask
                    // 131072 comes from keycode -6.
                    clearInput();
                    stopSound(currentSound);
                    gameState = STATE_PAUSED;
                    MenuScreen.resetScreen();
                    return;
                }
                return;

            case STATE_ALL_CLEAR:
                if (MenuScreen.handleInput() == 29) {
                    clearInput();
                    MenuScreen.releaseImages();

                    if (Campaign.score > 0) {
                        gameState = STATE_AWARDS;
                        return;
                    }
                    gameState = STATE_STAGE_IN;
                    MenuScreen.resetScreen();
                    return;
                }
                return;

            case STATE_AWARDS:
                TextHelper.addHighScore(Campaign.score);
                // Breaking out of the switch reaches the final gameState = 99.
                if (exitRequested) break;

                clearInput();
                MenuScreen.releaseImages();
                gameState = STATE_STAGE_IN;
                MenuScreen.resetScreen();
                return;

            // Level intro, held for 20 ticks before play starts
            case STATE_LEVEL_INTRO:
                if (sprites != null) for (int i = 0; i < sprites.length; i++) sprites[i].update();
                // tickCounter is reset to 0 on entry, so 20 ticks hold the intro for 2 s at 10 Hz.
                if (tickCounter == 20) {

                    // stageOrder[0] starts at 0, so the message shows only at level index 0.
                    // Setting it to -1 means no index satisfies the test again.
                    if (canContinue() && (Campaign.levelIndex <= stageOrder[0])) {
                        stageOrder[0] = -1;
                        clearInput();
                        MenuScreen.loadTextItems(45, true);
                        gameState = STATE_LEVEL_MESSAGE;
                        MenuScreen.resetScreen();
                        return;
                    }

                    gameState = STATE_PLAY;
                    return;
                }
                return;

            case STATE_LEVEL_MESSAGE:
                if (sprites != null) for (int i = 0; i < sprites.length; i++) sprites[i].update();

                if (MenuScreen.handleInput() == 29) {
                    clearInput();
                    MenuScreen.releaseImages();
                    gameState = STATE_PLAY;
                    return;
                }
                return;

            default:
                return;
        }

        // Reached only after the awards screen when exit was requested
        gameState = 99;
    }

    private static void setSoundOn(boolean on) {
        soundOn = on;
    }

    private static boolean isSoundOn() {
        return soundOn;
    }

    private static boolean canContinue() {
        return true;
    }

    // Key input

    private static void readInput() {

        // Up or 2
        if (isKeyPressed(129) || isKeyHeld(129)) {
            // The first match wins, so Up or Down beats steering and movement, and fire acts only
            // when nothing is held.
            Campaign.moveUp();
            return;
        }
        // Down or 8
        if (isKeyPressed(8194) || isKeyHeld(8194)) {
            Campaign.moveDown();
            return;
        }
        // 1
        if (isKeyPressed(64) || isKeyHeld(64)) {
            Campaign.steer(true, false);
            return;
        }
        // 3
        if (isKeyPressed(256) || isKeyHeld(256)) {
            Campaign.steer(false, true);
            return;
        }
        // Left or 4
        if (isKeyPressed(520) || isKeyHeld(520)) {
            // Each mask joins an arrow bit and a keypad bit: 520 is 8 from keycode -3 plus 512
            // from '4'.
            Campaign.moveLeft();
            return;
        }
        // Right or 6
        if (isKeyPressed(2052) || isKeyHeld(2052)) {
            Campaign.moveRight();
            return;
        }
        // Fire or 5, only when newly pressed
        if (isKeyPressed(1040)) {
            // Tested on the press tick only, so holding fire does not repeat it.
            Campaign.fire();
            return;
        }

        Campaign.idle();
    }

    // Key capture

    public final void keyPressed(int keyCode) {
        // This assignment replaces the mask, so only the last key pressed within a tick counts as
        // pressed.
        keysPressed = keyToMask(keyCode);
        keysHeld |= keysPressed; // Set held bit
    }

    public final void keyReleased(int keyCode) {
        keysReleased = keyToMask(keyCode);
        // The release also clears the shared top bit from keysHeld while other keys stay down.
        keysHeld &= ~keysReleased; // Clear held bit
    }

    // Translate a raw phone keycode into the local key bit
    private static int keyToMask(int keyCode) {
        int mask = 0;
        switch (keyCode) {
            // Soft keys and fire
            case -7:
                mask = 262144;
                break;
            case -6:
                mask = 131072;
                break;
            case -5:
                mask = 16;
                break;

            // Directional keys
            case -4:
                mask = 4;
                break;
            case -3:
                mask = 8;
                break;
            case -2:
                mask = 2;
                break;
            case -1:
                mask = 1;
                break;

            // Keypad
            case Canvas.KEY_POUND:
                mask = 65536;
                break;
            case Canvas.KEY_STAR:
                mask = 32768;
                break;
            case Canvas.KEY_NUM0:
                mask = 32;
                break;
            case Canvas.KEY_NUM1:
                mask = 64;
                break;
            case Canvas.KEY_NUM2:
                mask = 128;
                break;
            case Canvas.KEY_NUM3:
                mask = 256;
                break;
            case Canvas.KEY_NUM4:
                mask = 512;
                break;
            case Canvas.KEY_NUM5:
                mask = 1024;
                break;
            case Canvas.KEY_NUM6:
                mask = 2048;
                break;
            case Canvas.KEY_NUM7:
                mask = 4096;
                break;
            case Canvas.KEY_NUM8:
                mask = 8192;
                break;
            case Canvas.KEY_NUM9:
                mask = 16384;
                break;

            default:
                break;
        }

        // The top bit keeps every mask non-zero, even for unmapped keys
        return mask | 0x80000000;
    }

    public static boolean isKeyHeld(int mask) {
        if ((keysHeld & mask) != KEY_UNHELD) return true;
        return false;
    }

    public static boolean isKeyPressed(int mask) {
        if ((keysPressed & mask) != KEY_UNHELD) return true;
        return false;
    }

    // Wipe key states, preventing cross-screen input
    public static void clearInput() {
        keysPressed = KEY_UNHELD; // Clear pressed mask
        keysHeld = KEY_UNHELD; // Clear held mask
        keysReleased = KEY_UNHELD; // Clear release mask
    }

    // Sound playback

    public final void soundStateChanged(Sound sound, int event) {
        // Any other event, such as the stop at the end of a sequence, frees the channel.
        if (event == 0 || soundState == 2) return; // Still playing

        soundState = 0; // clear the active channel
        currentSound = -1; // forget the sound
    }

    private void loadSound(byte index, byte[] seq) {
        // A failed Sound creation leaves the slot null.
        if (index < 0 || index >= sounds.length) return; // Drop undefined indexes
        try {
            sounds[index] = new Sound(seq, Sound.FORMAT_TONE);
            sounds[index].setSoundListener(this);
        } catch (Exception ignored) {
        }
    }

    private static void releaseSounds() {
        for (int i = 0; i < sounds.length; i++) {
            if (sounds[i] != null) {
                sounds[i].release(); // release the sequence before dropping the handle
                sounds[i] = null;
            }
        }
        System.gc(); // Collect the now unreferenced sequence buffers
    }

    public static void playSound(byte index) {
        if (!isSoundOn()) return;

        // Cut the previous sound before starting the next one
        if (soundState == 1) stopSound(currentSound);
        // Set before play(), so a missing or out-of-range slot leaves the channel marked busy
        // until the next stopSound.
        soundState = 1; // Mark the active channel
        currentSound = index; // Remember the sound for the stop path
        try {
            // A loop count of 1 plays the sequence once.
            sounds[index].play(1);
        } catch (Throwable ignored) {
        }
    }

    public static void stopSound(byte index) {
        try {
            // Cleared before the call, so a currentSound of -1 still resets the flag when
            // sounds[-1] throws.
            soundState = 0; // Clear active channel flag before the call
            sounds[index].stop();
            currentSound = -1; // Forget the sound
        } catch (Throwable ignored) {
        }
    }

    // Timing

    // Sleep until at least frameBudgetMs have passed since startTime
    private void waitFrame(long startTime, int frameBudgetMs) {
        long elapsed = System.currentTimeMillis() - startTime;

        if (elapsed < frameBudgetMs) {
            try {
                Thread.sleep(frameBudgetMs - elapsed);
            } catch (Exception ignored) { // Resume immediately if the wait is interrupted
            }
        }
    }
}
