/*
 * Drives the game's menus and text screens. resetScreen picks a starting screen from
 * GameCanvas.state, and setState gives each screen its item list, soft-key labels and a mode that
 * chooses both the input branch and the paint branch. Earlier states are kept on a Vector stack so
 * that popState can return to them. handleInput turns key presses into scrolling, selection,
 * multi-tap name entry or a returned command id, and sets dirty. paintScreen redraws only while
 * active and dirty are both set, reading the same static selectedIndex, scrollOffset, visibleRows,
 * lineCount and textLines. loadTextItems reads headerHeight, so that field must be set first.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and method is static, so only one menu exists at a time; paintScreen draws nothing
 * until resetScreen has set active, and releaseImages does not clear it.
 */
public final class MenuScreen {
    private static final int SCROLL_TRACK_COLOR = 7813123;
    private static final int SCROLL_THUMB_COLOR = 15323419;
    /**
     * Each entry is a TextHelper string id that is drawn as the item label; handleInput also
     * returns it as the command when the item is chosen.
     */
    private static int[] mainMenuItems = new int[]{0, 1, 2, 3, 5, 7};
    private static int[] settingsItems = new int[]{17};
    private static int[] pauseItems = new int[]{12, 13};
    private static int[] helpItems = new int[]{4, 6};

    // Layout / rendering
    private static boolean needsLayout = true;
    /**
     * Menu box size in pixels, computed by updateLayout and used to centre the items and size the
     * selection bar.
     */
    private static int contentWidth = 0;
    private static int contentHeight = 0;
    // Navigation stack
    private static Vector stateStack = new Vector();
    private static byte currentState;
    /**
     * Null on text, grid and entry screens; the default input branch returns -1 at once while this
     * is null.
     */
    private static int[] currentItems;
    
    /**
     * Chooses the branch in both handleInput and paintScreen; releaseImages sets -1, which sends
     * input to the default branch.
     */
    public static byte mode;
    /**
     * Kept between 0 and currentItems.length - 1 by the default input branch, with no wrap-around.
     */
    private static int selectedIndex = 0;
    /**
     * Set by each handled input pass and cleared by paintScreen, so a redraw happens only after
     * input or a reset.
     */
    private static boolean dirty = true;
    public static boolean active = false;
    private static Sprite layout = new Sprite(25);
    private static Image splashImage = null;
    private static Image logoImage = null;
    private static Image titleImage = null;
    private static Image copyrightImage = null;
    public static Image backgroundTile = null;
    /**
     * Set to 40 for the state-2 splash and counted down by countdownDone.
     */
    private static int framesLeft = 0;
    private static Vector textLines = new Vector();
    /**
     * Number of logical rows; for the high-score list it is half of textLines, because each row
     * has a left and a right entry.
     */
    private static int lineCount = 0;
    private static int visibleRows = 0;
    /**
     * Index of the first row drawn; in level select it moves so that cursor stays in view.
     */
    private static int scrollOffset = 0;

    /**
     * Level chosen in level select, held between 0 and Campaign.maxLevel, and left here when
     * handleInput returns 1.
     */
    public static int cursor = 0;
    /**
     * String ids of the soft-key labels, and also the commands returned for those keys; -1 hides
     * the label and disables the key.
     */
    private static int leftAction;
    private static int rightAction;
    /**
     * Multi-tap state: the last key row, the letter index within that row, and the time of the
     * last accepted letter.
     */
    private static int lastKey;
    private static int repeatIndex;
    private static long lastKeyTime;

    /**
     * Indexed [column][row] by drawGrid: the outer index moves along x and the inner one along y.
     */
    public static byte[][] gridCells;
    public static short headerHeight;
    /**
     * Number of entered characters, kept from 0 to 10 by appendKey and the back key.
     */
    public static int textLength = 0;
    /**
     * Always padded to 10 characters by resetTextInput, so setCharAt can write any slot up to
     * index 9.
     */
    public static StringBuffer textBuffer = new StringBuffer();
    /**
     * Row i holds the letters cycled by appendKey(i); the name-entry branch maps nine key masks to
     * rows 0 to 8.
     */
    public static final char[][] keyLetters = new char[][]{{'.', '-'}, {'a', 'b', 'c'}, {'d', 'e', 'f'}, {'g', 'h', 'i'}, {'j', 'k', 'l'}, {'m', 'n', 'o'}, {'p', 'q', 'r', 's'}, {'t', 'u', 'v'}, {'w', 'x', 'y', 'z'}};

    /**
     * The fields reset at the top apply to every GameCanvas.state; states not listed below get
     * only those resets and active = true.
     */
    public static void resetScreen() {
        currentItems = null;
        dirty = true;
        selectedIndex = 0;
        needsLayout = true;
        contentWidth = 0;
        contentHeight = 0;
        mode = 0;
        // Name entry keeps the first textLength characters already typed and pads the rest, then
        // opens state 0 (mode 3).
        if (GameCanvas.state == 0) {
            resetTextInput();
            setState((byte) 0, false);
        } else if (GameCanvas.state == 3) {
            loadTitleImages(false);
            setState((byte) 1, false);
        } else if (GameCanvas.state == 4) {
            // No state is set here, so currentItems stays null and handleInput returns -1;
            // paintScreen's state-4 branch draws these lines.
            loadTextItems(28, true);
        } else if (GameCanvas.state == 6) {
            setState((byte) 3, false);
        } else if (GameCanvas.state == 7) {
            loadTextItems(33, false);
            // Uses a fixed 5-pixel top instead of headerHeight, matching the mode-6 scroll track.
            // Example: screenHeight 208 and line height 12 give (208 - 22) / 12 = 15 rows.
            visibleRows = (GameCanvas.screenHeight - 17 - 5) / TextHelper.textHeight(0);
            setState((byte) 12, false);
        } else if (GameCanvas.state == 2) {
            loadTitleImages(true);
            // countdownDone returns true on its 40th call after this point.
            framesLeft = 40;
        }

        active = true;
    }

    private static void loadTitleImages(boolean withCopyright) {
        titleImage = TextHelper.loadImage("/res/title");
        if (withCopyright) {
            copyrightImage = TextHelper.loadImage("/res/copyright");
        }

    }

    /**
     * headerHeight must be set before this call, because visibleRows depends on it. Example
     * margin: screenWidth 176 and tileSize 8 give a wrap width of 150.
     */
    public static void loadTextItems(int id, boolean withMargin) {
        // The shared list is cleared before wrapping, and scrollOffset is reset, so a new text
        // always starts at its first line.
        textLines.removeAllElements();
        if (withMargin) {
            TextHelper.wrapText(textLines, TextHelper.getString(id), 0, GameCanvas.screenWidth - (Config.tileSize << 1) - 10);
        } else {
            TextHelper.wrapText(textLines, TextHelper.getString(id), 0, GameCanvas.screenWidth - 10);
        }

        // Example: screenHeight 208, headerHeight 40 and line height 12 give (208 - 40 - 17) / 12
        // = 12 visible rows.
        lineCount = textLines.size();
        scrollOffset = 0;
        visibleRows = (GameCanvas.screenHeight - headerHeight - 17) / TextHelper.textHeight(0);
    }

    /**
     * Each case sets the item list, the two soft-key ids and the mode. A state outside 0 to 12
     * keeps the previous items, actions and mode but still resets the selection and forces a new
     * layout.
     */
    private static void setState(byte newState, boolean pushPrevious) {
        if (pushPrevious) {
            // The Vector stores objects, so the byte is wrapped in a Byte.
            stateStack.addElement(new Byte(currentState));
        }

        currentState = newState;
        selectedIndex = 0;
        needsLayout = true;
        switch (newState) {
            // State 0 is name entry: mode 3 input and drawing, with no item list.
            case 0:
                currentItems = null;
                leftAction = 29;
                rightAction = 16;
                mode = 3;
                break;
            case 1:
                currentItems = mainMenuItems;
                leftAction = 14;
                rightAction = 8;
                mode = 0;
                break;
            // State 2 is the two-column high-score list (mode 5).
            case 2:
                currentItems = null;
                leftAction = -1;
                rightAction = 15;
                mode = 5;
                break;
            case 3:
                currentItems = pauseItems;
                leftAction = 14;
                rightAction = 11;
                mode = 0;
                break;
            // State 4 is level select (mode 2), with cursor and visibleRows prepared by the
            // caller.
            case 4:
                currentItems = null;
                leftAction = 14;
                rightAction = 15;
                mode = 2;
                break;
            case 5:
                currentItems = settingsItems;
                leftAction = 14;
                rightAction = 15;
                mode = 0;
                break;
            case 6:
                currentItems = helpItems;
                leftAction = 14;
                rightAction = 15;
                mode = 0;
                break;
            // States 7 to 9 are scrolling text pages over the tile grid (mode 1), and only the
            // right soft key is shown.
            case 7:
            case 8:
            case 9:
                currentItems = null;
                leftAction = -1;
                rightAction = 15;
                mode = 1;
                break;
            // States 10 and 11 draw centred text (mode 4). In mode 4 input, rightAction 15 means
            // go back, while any other id is returned.
            case 10:
                currentItems = null;
                leftAction = 22;
                rightAction = 23;
                mode = 4;
                break;
            case 11:
                currentItems = null;
                leftAction = -1;
                rightAction = 15;
                mode = 4;
                break;
            // State 12 is the full-screen text page of mode 6, with only a left soft key.
            case 12:
                currentItems = null;
                leftAction = 29;
                rightAction = -1;
                mode = 6;
             }

    }

    /**
     * Does nothing on an empty stack. setState is called with false so that the restored state is
     * not pushed again; textLines is not restored.
     */
    private static void popState() {
        int size;
        if ((size = stateStack.size()) != 0) {
            setState(((Byte) stateStack.elementAt(size - 1)).byteValue(), false);
            selectedIndex = 0;
            stateStack.removeElementAt(size - 1);
        }

    }


   /**
    * Leaves active, currentItems and backgroundTile unchanged; System.gc only requests that the
    * dropped images be collected.
    */
   public static void releaseImages() {
        mode = -1;
        stateStack.removeAllElements();
        textLines.removeAllElements();
        splashImage = null;
        logoImage = null;
        titleImage = null;
        copyrightImage = null;
        System.gc();
    }

    /* Decrements the frame countdown.
     * @return true once the countdown has reached zero
     */
    public static boolean countdownDone() {
        // Pre-decrement: from 40 it returns true on the 40th call. Once past zero the value goes
        // negative and never reports true again.
        return --framesLeft == 0;

    }

    /**
     * Clears the multi-tap history, then grows or cuts the buffer to 10 characters and blanks each
     * slot from textLength up.
     */
    private static void resetTextInput() {
        lastKey = -1;
        repeatIndex = 0;
        lastKeyTime = 0L;
        textBuffer.setLength(10);
        for (int index = textLength; index < 10; ++index) {
            textBuffer.setCharAt(index, ' ');
        }

    }

    // Multi-tap entry: pressing the same key again within 750 ms cycles through its letters.
    private static void appendKey(int key) {
        // Example: pressing key row 1 three times within 750 ms writes 'a', then replaces it with
        // 'b', then 'c'; a fourth quick press wraps back to 'a'.
        long now = System.currentTimeMillis();
        if (key == lastKey) {
            if (now - lastKeyTime < 750L)
            {
                ++repeatIndex;
                if (repeatIndex >= keyLetters[lastKey].length) {
                    repeatIndex = 0;
                }

                // Steps back one slot so that the next letter overwrites the previous letter
                // instead of being appended.
                --textLength;
            } else {
                repeatIndex = 0;
            }
        } else {
            lastKey = key;
            repeatIndex = 0;
        }

        // With 10 characters already entered, a new key is dropped. Zeroing lastKeyTime means the
        // next press of that key cannot cycle, because now - 0 is far above 750.
        if (textLength < 10)
        {
            textBuffer.setCharAt(textLength, keyLetters[lastKey][repeatIndex]);
            ++textLength;
            lastKeyTime = now;
        } else {
            lastKeyTime = 0L;
        }

    }

    /**
     * Returns -1 when there is nothing to report, or a command id otherwise. Each branch that
     * handles keys sets dirty; early returns skip that step.
     */
    public static int handleInput() {
        int command = -1;
        switch (mode) {
            case 1:
            case 5:
            case 6:
                if (textLines != null) {
                    if (GameCanvas.isPressed(8194)) {
                        // Scrolling down stops once the last line is visible: with 20 lines and 12
                        // visible rows, scrollOffset goes no higher than 8.
                        if (scrollOffset + visibleRows < lineCount) {
                            ++scrollOffset;
                        }
                    } else if (GameCanvas.isPressed(129)) {
                        if (scrollOffset > 0) {
                            --scrollOffset;
                        }
                    } else if (GameCanvas.isPressed(132112)) {
                        // leftAction is -1 in states 2 and 7 to 9, so only state 12 returns a real
                        // command here.
                        return leftAction;
                    } else if (GameCanvas.isPressed(262144)) {
                        // State 12 is entered without a push, so the stack may be empty and
                        // popState may then do nothing.
                        popState();
                    }

                    dirty = true;
                }
                break;
            case 2:
                if (GameCanvas.isPressed(8194)) {
                    // Keeps cursor in view. Example: with 3 visible rows, scrollOffset 0 and
                    // cursor moving to 3, 0 + 3 <= 3, so scrollOffset becomes 1.
                    ++cursor;
                    if (cursor > Campaign.maxLevel) {
                        cursor = Campaign.maxLevel;
                    }

                    if (scrollOffset + visibleRows <= cursor) {
                        scrollOffset = cursor - visibleRows + 1;
                    }
                } else if (GameCanvas.isPressed(129)) {
                    --cursor;
                    if (cursor < 0) {
                        cursor = 0;
                    }

                    if (cursor < scrollOffset) {
                        scrollOffset = cursor;
                    }
                } else {
                    if (GameCanvas.isPressed(262144)) {
                        popState();
                        return -1;
                    }

                    if (GameCanvas.isPressed(132112)) {
                        // Returns 1, the id of the main-menu item that opened this list.
                        return 1;
                    }
                }

                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }

                dirty = true;
                break;
            case 3:
                // Keypad digits feed the multi-tap name entry
                if (GameCanvas.isPressed(64))
                {
                    appendKey(0);
                } else if (GameCanvas.isPressed(128)) {
                    appendKey(1);
                } else if (GameCanvas.isPressed(256)) {
                    appendKey(2);
                } else if (GameCanvas.isPressed(512)) {
                    appendKey(3);
                } else if (GameCanvas.isPressed(1024)) {
                    appendKey(4);
                } else if (GameCanvas.isPressed(2048)) {
                    appendKey(5);
                } else if (GameCanvas.isPressed(4096)) {
                    appendKey(6);
                } else if (GameCanvas.isPressed(8192)) {
                    appendKey(7);
                } else if (GameCanvas.isPressed(16384)) {
                    appendKey(8);
                } else if (GameCanvas.isPressed(131088)) {
                    // A non-empty name closes entry and saves through TextHelper.saveRecords. An
                    // empty name pushes state 11 with text 25, whose back key pops back to entry.
                    if (textLength != 0) {
                        popState();
                        TextHelper.saveRecords();
                        return 29;
                    }

                    loadTextItems(25, true);
                    setState((byte) 11, true);
                } else if (GameCanvas.isPressed(262144)) {
                    // Back deletes the last character. The multi-tap history is reset so that the
                    // next key starts a new letter, and at 0 characters it only blanks slot 0.
                    lastKeyTime = 0L;
                    repeatIndex = 0;

                    --textLength;
                    if (textLength < 0) {
                        textLength = 0;
                    }

                    textBuffer.setCharAt(textLength, ' ');
                }

                dirty = true;
                break;

            case 4:
                // A rightAction of 15 is treated as back and pops the stack; any other id goes to
                // the caller.
                if (GameCanvas.isPressed(132112)) {
                    if (leftAction != -1) {
                        return leftAction;
                    }
                } else if (GameCanvas.isPressed(262144) && rightAction != -1) {
                    if (rightAction != 15) {
                        return rightAction;
                    }

                    popState();
                }

                dirty = true;
                break;

            default:
                // Handles the item menus of mode 0, and also mode -1 after releaseImages.
                if (currentItems == null) {
                    return -1;
                }

                if (GameCanvas.isPressed(8194)) {
                    if (++selectedIndex >= currentItems.length) {
                        selectedIndex = currentItems.length - 1;
                    }
                } else if (GameCanvas.isPressed(129)) {
                    if (--selectedIndex < 0) {
                        selectedIndex = 0;
                    }
                } else {
                    if (GameCanvas.isPressed(262144)) {
                        // The main menu (8) and the pause menu (11) report back to the caller as a
                        // command, while submenus pop to the previous state.
                        if (rightAction == 11) {
                            return 11;
                        }

                        if (rightAction == 8) {
                            return 8;
                        }

                        popState();
                        return -1;
                    }

                    if (GameCanvas.isPressed(132112)) {
                        // The item id is returned after any state change below; only item 1
                        // returns -1 instead.
                        command = currentItems[selectedIndex];

                        switch (currentItems[selectedIndex]) {
                            // Opens level select at level 0, sizing visibleRows to the rows drawn
                            // in paint mode 2.
                            case 1:
                                scrollOffset = 0;
                                cursor = 0;
                                int lineHeight = TextHelper.textHeight(0);
                                int textY = (GameCanvas.screenHeight >> 1) + layout.offsetAt(0, (byte) 2);
                                int top = Layout.getHeight(112);
                                // This must match the rows drawn in paint mode 2, which start at
                                // Layout.getHeight(112) + textY + 10 and stop 17 pixels above the
                                // bottom. Example: screenHeight 208, textY 104, top 40 and
                                // lineHeight 12 give 37 / 12 = 3 rows.
                                int visibleHeight = GameCanvas.screenHeight -
                                        top - 17 - textY - 10;
                                visibleRows = visibleHeight / lineHeight;
                                setState((byte) 4, true);
                                return -1;

                            case 2:
                                // listHighScores fills textLines. lineCount is half the list
                                // because mode 5 draws the first half as the left column and the
                                // second half as the right column.
                                TextHelper.listHighScores(textLines);
                                lineCount = textLines.size() >> 1;
                                scrollOffset = 0;
                                cursor = 0;

                                // Same row formula as loadTextItems, based on headerHeight.
                                visibleRows = (GameCanvas.screenHeight - headerHeight - 17) / TextHelper.textHeight(0);
                                setState((byte) 2, true);
                                break;

                            case 3:
                                setState((byte) 5, true);
                                break;
                            case 4:
                                loadTextItems(30, true);
                                setState((byte) 7, true);
                                break;
                            case 5:
                                setState((byte) 6, true);
                                break;
                            case 6:
                                loadTextItems(31, true);
                                setState((byte) 8, true);
                                break;
                            case 7:
                                loadTextItems(32, true);
                                setState((byte) 9, true);
                                break;
                            case 17:
                                // Item 17 reopens name entry, keeping the characters already
                                // typed.
                                resetTextInput();
                                setState((byte)0, true);
                                break;  
                        }
                    }
                }

                dirty = true;
        }
        return command;
    }

    /**
     * Measures the menu box from the item label widths, wrapping labels that are too wide. The
     * result is cached until setState or resetScreen sets needsLayout again.
     */
    private static void updateLayout() {
        if (!active || currentItems == null) {
            contentHeight = 0;
            contentWidth = 0;

        }
        else if (needsLayout) {
            contentHeight = 0;
            contentWidth = 0;
            int lineHeight = TextHelper.textHeight(0);
            int length = currentItems.length;
            int maxWidth;
            // Pause (state 6) may use the full width; elsewhere the limit is 7/8 of it, so 176
            // pixels gives 154.
            if (GameCanvas.state == 6) {
                maxWidth = GameCanvas.screenWidth;
            } else {
                maxWidth = GameCanvas.screenWidth - (GameCanvas.screenWidth >> 3);
            }

            for (int index = 0; index < length; ++index) {
                contentHeight += lineHeight;
                int itemWidth;
                if ((itemWidth = TextHelper.stringWidth(currentItems[index], 0)) > maxWidth) {
                    int maxItemWidth = 0;
                    textLines.removeAllElements();
                    // Uses the shared textLines as scratch space and discards its earlier
                    // contents.
                    TextHelper.wrapText(textLines, TextHelper.getString(currentItems[index]), 0, maxWidth);
                    int size = textLines.size();
                    contentHeight += lineHeight * (size - 1);

                    for (int lineIndex = 0; lineIndex < size; ++lineIndex) {
                        int lineWidth;
                        if ((lineWidth = TextHelper.textWidth((String) textLines.elementAt(lineIndex), 0)) > maxItemWidth) {
                            maxItemWidth = lineWidth;
                        }
                    }

                    itemWidth = maxItemWidth;
                }

                if (contentWidth < itemWidth) {
                    contentWidth = itemWidth;
                }
            }

            // Padding: 8 pixels of width cover the selection bar, which starts 4 pixels left of
            // the text; the box is then limited to the screen width.
            contentHeight += 2;
            contentWidth += 8;
            if (contentWidth > GameCanvas.screenWidth) {
                contentWidth = GameCanvas.screenWidth;
            }

            needsLayout = false;
        }

    }

    /**
     * The thumb height is proportional to visibleRows / lineCount, and its offset is proportional
     * to scrollOffset over lineCount - visibleCount. Example: track 151, 12 of 20 rows,
     * scrollOffset 4 give a thumb of 90 at 61 * 4 / 8 = 30.
     */
    private static void drawScrollBar(Graphics graphics, int lineCount, int visibleCount, int trackX, int trackY, int trackRight, int barWidth, int trackHeight, boolean showTrack) {
        if (visibleRows < lineCount) {
            int barHeight = trackHeight * visibleRows / lineCount;
            int range;
            // A range of zero would divide by zero, so the thumb then stays at the top.
            int barOffset = (range = lineCount - visibleCount) != 0 ? (trackHeight - barHeight) * scrollOffset / range : 0;
            GameCanvas.fillArea(graphics, trackRight - barWidth, trackY, barWidth, trackHeight, SCROLL_TRACK_COLOR);
            GameCanvas.fillArea(graphics, trackRight - barWidth, trackY + barOffset, barWidth, barHeight, SCROLL_THUMB_COLOR);
        }

        // The outline covers trackX to trackRight whether or not a thumb is drawn.
        if (showTrack) {
            GameCanvas.drawArea(graphics, trackX, trackY, trackRight - trackX, trackHeight, 16777215);
        }

    }

    private static void drawGrid(Graphics graphics) {
        // Subtraction binds tighter than the shift, so this centres the grid. Example: width 176
        // with 20 columns of 8 gives (176 - 160) >> 1 = 8.
        int offsetX = GameCanvas.screenWidth - gridCells.length * Config.tileSize >> 1;
        int offsetY = GameCanvas.screenHeight - gridCells[0].length * Config.tileSize >> 1;
        // The whole screen is filled first only when there is a margin around the grid.
        if (offsetX > 0 || offsetY > 0) {
            GameCanvas.fillArea(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
        }

        // Resets the clip because earlier drawing, such as clipRect in mode 3, may have narrowed
        // it.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int x = offsetX;

        for (int row = 0; row < gridCells.length; ++row) {
            int y = offsetY;

            for (int col = 0; col < gridCells[0].length; ++col) {
                Config.drawCell(graphics, x, y, gridCells[row][col]);
                y += Config.tileSize;
            }

            x += Config.tileSize;
        }

    }

    // Returns the total line count shifted left by 8, combined with the number of lines shown.
    public static int drawTextLines(Graphics graphics, int x, int y, int align) {
        int count = 1;
        int shown = 0;
        if (textLines != null) {
            // shown is the smaller of lineCount and visibleRows. Example: 20 lines and 12 rows
            // pack to 20 << 8 | 12 = 5132, which callers split with >> 8 and & 255.
            shown = (count = lineCount) < visibleRows ? count : visibleRows;
            int end = scrollOffset + shown;
            int lineHeight = TextHelper.textHeight(0);

            // align reuses the Graphics anchor bits, but every line is drawn TOP anchored. The
            // vertical bits are applied below by moving y up by the whole block (BOTTOM) or by
            // half of it (VCENTER).
            int flags = Graphics.TOP;
            if ((align & Graphics.HCENTER) == Graphics.HCENTER) {
                flags = Graphics.TOP | Graphics.HCENTER;
            }

            if ((align & Graphics.LEFT) == Graphics.LEFT) {
                flags |= Graphics.LEFT;
            }

            if ((align & Graphics.RIGHT) == Graphics.RIGHT) {
                flags |= Graphics.RIGHT;
            }

            if ((align & Graphics.BOTTOM) == Graphics.BOTTOM) {
                y -= lineHeight * shown;
            }

            if ((align & Graphics.VCENTER) == Graphics.VCENTER) {
                y -= lineHeight * shown >> 1;
            }

            // The size check stops early when scrollOffset + shown passes the end of the list, as
            // can happen for mode 5's right column.
            for (int index = scrollOffset; index < end && index < textLines.size(); ++index) {
                TextHelper.drawText(graphics, (String) textLines.elementAt(index), x, y, flags, 0);
                y += lineHeight;
            }
        }

        return count << 8 | shown;
    }

    /**
     * Clears the screen and draws each loaded image at the centre plus its layout offset. Splash,
     * title and logo share the frame-0 offset, so later images draw over earlier ones.
     */
    private static void drawSplash(Graphics graphics) {

        int centerX = GameCanvas.screenWidth >> 1;
        int centerY = GameCanvas.screenHeight >> 1;

        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        if (splashImage != null) {
            short offX = layout.offsetAt(0, (byte) 1);   /* x */
            short offY = layout.offsetAt(0, (byte) 2);  /* y */
            graphics.drawImage(splashImage, centerX + offX, centerY + offY, Graphics.TOP | Graphics.LEFT);
        }

        if (titleImage != null) {
            short offX = layout.offsetAt(0, (byte) 1);   /* x */
            short offY = layout.offsetAt(0, (byte) 2);  /* y */
            graphics.drawImage(titleImage, centerX + offX, centerY + offY, Graphics.TOP | Graphics.LEFT);
        }

        if (logoImage != null) {
            short offX = layout.offsetAt(0, (byte) 1);   /* x */
            short offY = layout.offsetAt(0, (byte) 2);  /* y */
            graphics.drawImage(logoImage, centerX + offX, centerY + offY, Graphics.TOP | Graphics.LEFT);
        }

        if (copyrightImage != null) {
            short offX = layout.offsetAt(1, (byte) 1);   /* x */
            short offY = layout.offsetAt(1, (byte) 2);  /* y */
            graphics.drawImage(copyrightImage, centerX + offX, centerY + offY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Returns true when it drew. dirty is cleared before drawing, so the state-4 branch that sets
     * it again is redrawn on each call.
     */
    public static boolean paintScreen(Graphics graphics) {
        if (active && dirty) {
            dirty = false;
            updateLayout();

            // These four states use the mode switch and the soft-key labels; states 2 and 4 have
            // their own plain drawing.
            if (GameCanvas.state == 3 || GameCanvas.state == 6 || GameCanvas.state == 0 || GameCanvas.state == 7) {
                // Menu and level rows step one pixel less than the font height, while
                // drawTextLines steps by the full height.
                int lineStep = TextHelper.textHeight(0) - 1;
                switch (mode) {
                    case 0:
                    default:
                        // Pause draws the tile map and then covers the screen with backgroundTile
                        // every 16 pixels, so backgroundTile must already be loaded.
                        if (GameCanvas.state == 6) {
                            TileMap.render(graphics);
                            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                            for (int tileX = 0; tileX < GameCanvas.screenWidth; tileX += 16) {
                                for (int tileY = 0; tileY < GameCanvas.screenHeight; tileY += 16) {
                                    graphics.drawImage(backgroundTile, tileX, tileY, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        } else {
                            drawSplash(graphics);
                        }

                        if (currentItems == null)
                        {
                            break;
                        }

                        int length = currentItems.length;
                        int x = 0;
                        int y = 0;
                        int baseX;
                        int baseY;
                        if (GameCanvas.state == 6) {
                            // The menu is centred in state 6. Elsewhere it is indented by 1/8 and
                            // centred in the space below Layout.getHeight(112).
                            baseX = GameCanvas.screenWidth - contentWidth >> 1;
                            baseY = GameCanvas.screenHeight - contentHeight >> 1;
                        } else {
                            baseX = GameCanvas.screenWidth >> 3;
                            int lineTop;
                            baseY = (lineTop = Layout.getHeight(112)) + (GameCanvas.screenHeight - lineTop - contentHeight >> 1);
                        }

                        int lineTotal = 0;
                        int index = 0;

                        while (index < length) {
                            int itemLines = 1;

                            // lineTotal changes only for wrapped items, and it is read only when
                            // itemLines is above 1.
                            if (TextHelper.stringWidth(currentItems[index], 0) > GameCanvas.screenWidth - baseX) {
                                textLines.removeAllElements();
                                TextHelper.wrapText(textLines, TextHelper.getString(currentItems[index]), 0, GameCanvas.screenWidth - baseX);
                                itemLines = lineTotal = textLines.size();
                            }

                            if (index == selectedIndex) {
                                // Starts 4 pixels left of the text, matching the 8 pixels of
                                // padding added in updateLayout.
                                GameCanvas.fillArea(graphics, baseX - 4, baseY - 1, contentWidth, lineStep * itemLines + 1, 15777920); // mark selection
                            }

                            if (itemLines > 1)
                            {
                                for (int lineIndex = 0; lineIndex < lineTotal; ++lineIndex) {
                                    TextHelper.drawText(graphics, (String) textLines.elementAt(lineIndex), baseX, baseY, Graphics.TOP | Graphics.LEFT, 0);
                                    if (lineIndex != lineTotal - 1) {
                                        baseY += lineStep;
                                    }
                                }
                            } else
                            {
                                TextHelper.drawStringAt(graphics, currentItems[index], baseX, baseY, Graphics.TOP | Graphics.LEFT, 0);
                            }

                            ++index;
                            baseY += lineStep;
                        }
                        break;
                    case 1:

                        drawGrid(graphics);
                        // The list runs from headerHeight down to 17 pixels above the bottom, the
                        // row used by the soft-key labels.
                        int listHeight = GameCanvas.screenHeight - headerHeight - 17;
                        int packed = drawTextLines(graphics, Config.tileSize + 3, headerHeight + 3, Graphics.TOP | Graphics.LEFT);
                        drawScrollBar(graphics, packed >> 8, packed & 255, Config.tileSize, headerHeight, GameCanvas.screenWidth - Config.tileSize, 5, listHeight, true);
                        break;

                    case 2:
                        drawSplash(graphics);
                        int shown = 0;
                        int top = Layout.getHeight(112);
                        // Same row origin that handleInput's item-1 case used to size visibleRows.
                        int centerY = (GameCanvas.screenHeight >> 1) + layout.offsetAt(0, (byte) 2);
                        int rowY = top + centerY + 10;
                        int scrollY = GameCanvas.screenHeight - rowY - 17;
                        int row = scrollOffset;

                        // Draws up to visibleRows rows and never more than maxLevel + 1 levels,
                        // each labelled with string 19 and its 1-based number.
                        while (shown < visibleRows && shown <= Campaign.maxLevel) {
                            if (row == cursor) {
                                GameCanvas.fillArea(graphics, 9, rowY - 1, GameCanvas.screenWidth - 22, lineStep, 15777920);
                            }

                            TextHelper.drawText(graphics, TextHelper.getString(19) + " " + (row + 1), 12, rowY, Graphics.TOP | Graphics.LEFT, 0);
                            ++row;
                            ++shown;
                            rowY += lineStep;
                        }

                        // The scroll bar treats the list as maxLevel + 1 levels, of which shown
                        // are visible.
                        drawScrollBar(graphics, 1 + Campaign.maxLevel, shown, 5, top + centerY + 7, GameCanvas.screenWidth - 5, 5, scrollY, true);
                        break;

                    case 3:
                        drawGrid(graphics);
                        // The entry box is one line of font 2 tall, centred between the header and
                        // the soft-key row.
                        int boxHeight = TextHelper.textHeight(2);
                        int boxY = headerHeight + (GameCanvas.screenHeight - headerHeight - 17 >> 1);
                        int boxX = Config.tileSize << 1;
                        // The prompt sits right above the entry box.
                        TextHelper.drawStringAt(graphics, 18, GameCanvas.screenWidth >> 1, boxY - boxHeight, Graphics.BOTTOM | Graphics.HCENTER, 0);
                        // The rounded box fill and border are drawn only when GameCanvas.clipRect
                        // returns true.
                        if (GameCanvas.clipRect(graphics, boxX, boxY, GameCanvas.screenWidth - (boxX << 1) + 1, boxHeight + 4, true))
                        {
                            graphics.setColor(15777920);
                            graphics.fillRoundRect(boxX, boxY, GameCanvas.screenWidth - (boxX << 1), boxHeight + 3, 2, 2);
                            graphics.setColor(16711680);
                            graphics.drawRoundRect(boxX, boxY, GameCanvas.screenWidth - (boxX << 1), boxHeight + 3, 2, 2);
                        }

                        // Shows the whole 10-character buffer, spaces included.
                        TextHelper.drawText(graphics, textBuffer.toString(), boxX + 4, boxY + 3, Graphics.TOP | Graphics.LEFT, 2);
                        break;

                    case 4:
                        drawGrid(graphics);
                        // Mode 4 centres the text both ways within the area below the header.
                        drawTextLines(graphics, GameCanvas.screenWidth >> 1, headerHeight + (GameCanvas.screenHeight - headerHeight - 17 >> 1), Graphics.HCENTER | Graphics.VCENTER);
                        break;

                    case 5:
                        drawGrid(graphics);
                        int listHeight1 = GameCanvas.screenHeight - headerHeight - 17;
                        int packed1 = drawTextLines(graphics, Config.tileSize + 3, headerHeight + 3, Graphics.TOP | Graphics.LEFT);
                        // Second column: draw the lines that follow the first lineCount entries
                        scrollOffset += lineCount;
                        drawTextLines(graphics, GameCanvas.screenWidth - Config.tileSize - 8, headerHeight + 3, Graphics.TOP | Graphics.RIGHT);
                        scrollOffset -= lineCount;
                        // Unlike modes 1 and 6, the bar and its outline appear only when the rows
                        // overflow.
                        if (lineCount > visibleRows) {
                            drawScrollBar(graphics, packed1 >> 8, packed1 & 255, Config.tileSize, headerHeight, GameCanvas.screenWidth - Config.tileSize, 5, listHeight1, true);
                        }
                        break;

                    case 6:
                        GameCanvas.fillArea(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 2428935);
                        // Matches the visibleRows formula used for state 7 in resetScreen, which
                        // starts 5 pixels from the top.
                        int scrollY1 = GameCanvas.screenHeight - 5 - 17;
                        int packed2 = drawTextLines(graphics, 3, 8, Graphics.TOP | Graphics.LEFT);
                        drawScrollBar(graphics, packed2 >> 8, packed2 & 255, 1, 5, GameCanvas.screenWidth - 1, 5, scrollY1, true);

                        break;
                }

                // Both soft-key labels sit lineStep above the bottom edge, one at the left and one
                // at the right.
                if (leftAction != -1) {
                    TextHelper.drawStringAt(graphics, leftAction, 1, GameCanvas.screenHeight - lineStep, Graphics.TOP | Graphics.LEFT, 0);
                }

                if (rightAction != -1) {
                    TextHelper.drawStringAt(graphics, rightAction, GameCanvas.screenWidth - 1, GameCanvas.screenHeight - lineStep, Graphics.TOP | Graphics.RIGHT, 0);
                }
            } else if (GameCanvas.state == 2) {
                drawSplash(graphics);
            } else if (GameCanvas.state == 4) {
                GameCanvas.fillArea(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
                drawTextLines(graphics, GameCanvas.screenWidth >> 1, headerHeight + (GameCanvas.screenHeight - headerHeight - 17 >> 1), Graphics.HCENTER | Graphics.VCENTER);
                dirty = true;
            }

            return true;
        } else {
            return false;
        }
    }



}
