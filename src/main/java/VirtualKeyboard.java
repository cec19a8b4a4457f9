/*
 * Runs an on-screen touch keyboard. It parses text layout descriptions into five static key
 * tables, lays the active table out as key rectangles in the lower panel, paints them, and turns
 * touches into key events for the host InputBox. The constructor loads the tables (from a
 * resource, a stored setting or built-in text) when any is missing, then picks a layout through
 * refreshLayout. paint rebuilds the rectangles whenever updateMetrics has dropped them after a
 * size change. onPress selects a key and may start a long-press timer, onTouchMove follows the
 * finger between keys, and onRelease sends the chosen character or switches layout.
 */
import java.io.ByteArrayInputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * On-screen touch keyboard drawn over the lower half of the screen.
 */
public final class VirtualKeyboard {
    /**
     * Layout ids. loadLayout, storeLayout and buildLayout use them to pick one of the five static
     * tables; in loadLayout, -1 means no section has started yet.
     */
    private static final int NORMAL = 0;
    private static final int CYRILLIC = 1;
    private static final int ACCENTED = 2;
    private static final int NUMBERS = 3;
    private static final int SYMBOLS = 4;

    /**
     * Key codes at or below 0x1F make a key a control key for layout widths, and paint and
     * onRelease handle them specially instead of typing them as text.
     */
    private static final char KEY_BACKSPACE = (char) 0x0008;
    private static final char KEY_LINE_FEED = (char) 0x000A;

    /**
     * loadLayout replaces the letters C, L, U, N and Y in layout lines with these codes, and S
     * with KEY_SHIFT. onRelease switches layout for the four action codes.
     */
    private static final char KEY_ACTION_CYRILLIC = (char) 0x000E;
    private static final char KEY_ACTION_LATIN = (char) 0x000F;
    private static final char KEY_ACTION_UMLAUT = (char) 0x0010;
    private static final char KEY_ACTION_NUMBERS = (char) 0x001E;
    private static final char KEY_ACTION_SYMBOLS = (char) 0x001F;
    private static final char KEY_SHIFT = (char) 0x001B;

    /**
     * Receives the typed keys. Its shift, caps lock, line mode and input type also steer drawing
     * and the line-feed key.
     */
    public final InputBox host;
    /**
     * Panel top, width and height from the last updateMetrics call are kept in slots 1 to 3, and
     * slot 0 is reset to zero. A mismatch drops the key rectangles.
     */
    public final int[] cachedMetrics;

    /**
     * While true, the pressed key's secondary label is shown emphasised and is sent on release.
     * cancelPending clears it.
     */
    public boolean altMode;
    public boolean active;

    /**
     * Panel bounds in screen pixels, recomputed by updateMetrics. The panel spans from half the
     * screen height down to the top of the bottom bar.
     */
    public int panelTop;
    public int panelHeight;
    public int panelWidth;
    /**
     * The panel is drawn at panelTop - scrollY, so the starting value -panelHeight places it one
     * full panel height below its resting place, and 0 is the resting position.
     */
    public int scrollY;
    /**
     * Pending long-press task and the Timer running it. Both are created in onPress, and
     * cancelPending cancels and clears them together.
     */
    public ActionTask longPressTask;
    /**
     * Scheduled 500 ms after each release on the canvas timer. onRelease cancels the previous one
     * before scheduling a new one.
     */
    public ActionTask clearPopupTask;
    public Timer timer;
    /**
     * Laid-out keys of the current layout. Each element is an Object[] holding an int[] rectangle
     * {x, y, w, h} in screen coordinates before the scroll offset, and a String[] {primary,
     * secondary}. Null or empty means no layout is built.
     */
    public Vector keys;
    public int baseOffset;
    /**
     * Index into keys of the key under the finger, or -1 when there is none. paint lights this key
     * and onRelease acts on it.
     */
    public int selectedIndex;
    /**
     * Popup bubble for the lit key: four Integers for the key rectangle, then either an Image or
     * the label text. paint keeps drawing it until it is set back to null.
     */
    public Object[] popupData;

    /**
     * Becomes true on the first paint after the slide reaches 0. That paint hands the host to the
     * canvas and draws nothing.
     */
    public boolean firstDrawDone;
    /**
     * Milliseconds a printable key must stay pressed before the long-press task runs.
     */
    public static long longPressDelay = 800L;

    /**
     * Marks a label that is not exactly one character long, such as a smiley text. Such labels are
     * sent as whole strings.
     */
    private static final char CHAR_INVALID = 0xFFFF;

    /**
     * Reads the primary label of one key in a parsed row as a single char. Returns CHAR_INVALID
     * when the label is empty or longer than one char.
     */
    private static char keyCharAt(final String[][] row, final int index) {
        return singleChar(row[index][0]);
    }

    private static char singleChar(final String value) {
        if (value.length() != 1) return CHAR_INVALID;
        return value.charAt(0);
    }

    /**
     * CHAR_INVALID is 0xFFFF, so multi-character labels never count as control keys.
     */
    private static boolean isControl(final String[][] row, final int index) {
        return keyCharAt(row, index) <= '\u001f';
    }

    private static boolean isSpaceKey(final String[][] row, final int index) {
        return keyCharAt(row, index) == ' ';
    }

    /**
     * If an icon is given, it is centred and no text is drawn. Otherwise a non-empty secondary
     * label goes to the top-right corner, 3 px in from the right edge, and pushes the primary down
     * to 1 px above the bottom. With no secondary label, the primary is centred vertically. The
     * primary text is always centred horizontally.
     */
    private static void drawKeyLabel(final Graphics g, final int x, final int y, final int w, final int h,
                                     final String primary, final String secondary,
                                     final int primaryStyle, final int primaryColor,
                                     final int secondaryStyle, final int secondaryColor,
                                     final Image icon, final int sizing) {
        if (icon != null) {
            g.drawImage(icon, x + (w >> 1), y + (h >> 1), Graphics.HCENTER | Graphics.VCENTER);
            return;
        }

        // An empty primary draws nothing, even when a secondary label is present.
        if (!Cp1251Text.isNotEmpty(primary)) return;

        int textY;
        if (Cp1251Text.isNotEmpty(secondary)) {
            final int secondaryW = Core.stringWidth(secondaryStyle, secondary, sizing);
            final int secondaryX = x + w - secondaryW - 3;
            g.setColor(secondaryColor);
            ImageUtils.drawText(g, secondaryStyle, secondary, secondaryX, y + 1, Graphics.LEFT | Graphics.TOP, sizing);
            textY = y + h - Core.fontHeight(primaryStyle, sizing) - 1;
        } else {
            textY = y + (h >> 1) - (Core.fontHeight(primaryStyle, sizing) >> 1);
        }

        final int textX = x + (w >> 1) - (Core.stringWidth(primaryStyle, primary, sizing) >> 1);
        g.setColor(primaryColor);
        ImageUtils.drawText(g, primaryStyle, primary, textX, textY, Graphics.LEFT | Graphics.TOP, sizing);
    }

    /**
     * Sums the width slots of an interleaved {x0, w0, x1, w1, ...} array. With a null row every
     * key counts; with a row given, control keys are skipped, which yields the width of the text
     * keys alone.
     */
    private static int measureRow(final int[] widths, final String[][] sourceRow) {
        int width = 0;
        for (int index = 0; index < (widths.length >> 1); index++) {
            if (sourceRow == null || !isControl(sourceRow, index)) {
                width += widths[1 + (index << 1)];
            }
        }
        return width;
    }

    /**
     * Parsed layouts shared by all instances. Each element is one row, a String[][] of {primary,
     * secondary} pairs. The tables stay loaded until clearLayouts runs.
     */
    public static Object[] parsedKeys;
    public static Object[] parsedCyrillic;
    public static Object[] parsedAccented;
    public static Object[] parsedNumbers;
    public static Object[] parsedSymbols;
    /**
     * currentLayout is the layout whose keys were last built. lastAlphabet is the last alphabet
     * (NORMAL or CYRILLIC) chosen; the numbers and accent toggles return to it.
     */
    public static int currentLayout;
    public static int lastAlphabet;

    /**
     * Works on the given keyboard, or, when self is null, on the input box keyboard of the layer
     * found by LayerStack.findWithFlag(16, ...). Input modes 2 and 3 give Cyrillic, 4 gives
     * numbers, and any other mode gives the Latin layout. Nothing happens if no keyboard is found.
     */
    public static void refreshLayout(VirtualKeyboard self) {
        if (self == null) {
            final BrowserPage screen = LayerStack.findWithFlag(16, LayerStack.currentIndex);
            if (screen != null && screen.inputBox != null) {
                self = screen.inputBox.keyboard;
            }
        }

        if (self != null) {
            int type;
            switch (Core.inputMode) {
                case 2:
                case 3:
                    type = CYRILLIC;
                    break;
                case 4:
                    type = NUMBERS;
                    break;
                default:
                    type = NORMAL;
            }
            // buildLayout skips the work when this layout is already current and has keys.
            self.buildLayout(type);
        }
    }

    /**
     * Drops every parsed table, so the next constructor reloads them from the source that
     * Core.keyboardSource selects.
     */
    public static void clearLayouts() {
        parsedKeys = null;
        parsedCyrillic = null;
        parsedAccented = null;
        parsedNumbers = null;
        parsedSymbols = null;
    }

    /**
     * Splits one layout line into keys at each 'M', and each key into primary and secondary labels
     * at 'E'. A key with an empty primary takes its secondary as primary, so "E5" becomes {"5",
     * ""}. A key with neither label becomes ".".
     */
    private static String[][] parseRow(final String raw) {
        final String[] keys = Cp1251Text.splitOnChar(raw, 0, 'M');
        final String[][] result = new String[keys.length][2];

        for (int i = 0; i < result.length; i++) {
            result[i] = Cp1251Text.splitOnChar(keys[i], 0, 'E');
            if (result[i][0].length() == 0) {
                if (result[i].length <= 1 || result[i][1].length() == 0) {
                    result[i][0] = ".";
                } else {
                    result[i][0] = result[i][1];
                    result[i][1] = "";
                }
            }
        }
        return result;
    }

    /**
     * Skips to the [VKEY2] line, then reads sections. Each header [L], [C], [U], [N] or [Y] stores
     * the rows gathered so far under the previous section and starts a new one; [/VKEY2] stores
     * the last section. Any other line is a row, in which every B, R, C, L, U, S, N and Y is first
     * replaced by its control code. If the data ends without [/VKEY2], the rows of the last
     * section are not stored. The reader is closed in the finally block.
     */
    private static void loadLayout(final BufferedLineReader reader) {
        try {
            String line;
            int targetMode = -1;
            final Vector rows = new Vector();

            while ((line = reader.readLine()) != null) {
                if (line.equals("[VKEY2]")) {
                    break;
                }
            }

            while ((line = reader.readLine()) != null) {
                if (line.equals("[L]")) {
                    storeLayout(targetMode, rows);
                    rows.removeAllElements();
                    targetMode = NORMAL;
                } else if (line.equals("[C]")) {
                    storeLayout(targetMode, rows);
                    targetMode = CYRILLIC;
                    rows.removeAllElements();
                } else if (line.equals("[U]")) {
                    storeLayout(targetMode, rows);
                    targetMode = ACCENTED;
                    rows.removeAllElements();
                } else if (line.equals("[N]")) {
                    storeLayout(targetMode, rows);
                    targetMode = NUMBERS;
                    rows.removeAllElements();
                } else if (line.equals("[Y]")) {
                    storeLayout(targetMode, rows);
                    targetMode = SYMBOLS;
                    rows.removeAllElements();
                } else if (line.equals("[/VKEY2]")) {
                    storeLayout(targetMode, rows);
                    break;
                } else {
                    line = line.replace('B', KEY_BACKSPACE);
                    line = line.replace('R', KEY_LINE_FEED);
                    line = line.replace('C', KEY_ACTION_CYRILLIC);
                    line = line.replace('L', KEY_ACTION_LATIN);
                    line = line.replace('U', KEY_ACTION_UMLAUT);
                    line = line.replace('S', KEY_SHIFT);
                    line = line.replace('N', KEY_ACTION_NUMBERS);
                    line = line.replace('Y', KEY_ACTION_SYMBOLS);
                    rows.addElement(parseRow(line));
                }
            }
        } catch (final Exception e) {
            // Unreadable layout data: fall back to the built-in layout
            Core.keyboardSource = 0;
            clearLayouts();
        } finally {
            Core.closeQuietly(reader);
        }
    }

    /**
     * Clears altMode, and cancels and forgets the long-press task and its timer. It runs on every
     * press, every move off the keys and every release.
     */
    private void cancelPending() {
        altMode = false;
        Core.cancelTask(longPressTask);
        longPressTask = null;
        Core.cancelTimer(timer);
        timer = null;
    }

    /**
     * Copies the gathered rows into the static table for type. An unset type (-1) or an empty
     * section leaves the table as it was.
     */
    private static void storeLayout(final int type, final Vector source) {
        if (type == -1 || source.isEmpty()) return;

        switch (type) {
            case NORMAL:
                parsedKeys = new Object[source.size()];
                source.copyInto(parsedKeys);
                break;
            case CYRILLIC:
                parsedCyrillic = new Object[source.size()];
                source.copyInto(parsedCyrillic);
                break;
            case ACCENTED:
                parsedAccented = new Object[source.size()];
                source.copyInto(parsedAccented);
                break;
            case NUMBERS:
                parsedNumbers = new Object[source.size()];
                source.copyInto(parsedNumbers);
                break;
            case SYMBOLS:
                parsedSymbols = new Object[source.size()];
                source.copyInto(parsedSymbols);
                break;
        }
    }

    /**
     * Rebuilds only when the target differs from currentLayout.
     */
    private void switchLayout(final int targetType) {
        if (targetType != currentLayout) {
            buildLayout(targetType);
        }
    }

    /**
     * Returns to the last alphabet layout and makes InputBox select the matching script.
     */
    private void restoreLayout() {
        switchLayout(lastAlphabet);
        if (lastAlphabet == CYRILLIC) {
            InputBox.selectCyrillic();
        } else {
            InputBox.selectLatin();
        }
    }

    /**
     * The five tables are loaded only if any of them is missing, so later keyboards reuse the
     * static tables parsed by the first one.
     */
    public VirtualKeyboard(final InputBox host) {
        this.host = host;
        this.cachedMetrics = new int[4];
        this.selectedIndex = -1;
        this.popupData = null;
        updateMetrics();

        if (parsedKeys == null || parsedCyrillic == null || parsedAccented == null || parsedNumbers == null || parsedSymbols == null) {
            // Source 2 reads the resource "k". Source 1 reads the stored setting "kl", or falls
            // back to 0 when no such record exists.
            if (Core.keyboardSource == 2) {
                loadLayout(Core.createReader(Core.openResource("k")));
            } else if (Core.keyboardSource == 1) {
                if (Core.hasRecord("kl")) {
                    loadLayout(Core.createReader(new ByteArrayInputStream(Core.readSetting("kl"))));
                } else {
                    Core.keyboardSource = 0;
                }
            }

            // This check follows the other sources. A failed load sets keyboardSource to 0 in
            // loadLayout, so the same call still ends with the built-in layout.
            if (Core.keyboardSource == 0) {
                // Built-in layout text in the format loadLayout reads: one section per layout, one
                // line per row, keys split by M and labels by E. The capital letters stand for the
                // control keys.
                loadLayout(Core.createReader(new ByteArrayInputStream(Core.toBytes(
                        "[VKEY2]\n" +
                                "[L]\n" +
                                "qE1MwE2MeE3MrE4MtE5MyE6MuE7MiE8MoE9MpE0M\n" +
                                "aE!MsE@MdE#MfE$MgE%MhE&MjE*MkE=MlE\\M;E:M\n" +
                                "SMzE_MxE\"McE'MvE(MbE)MnE-MmE+MBM\n" +
                                "CMNMUM M,E<M.E>M/E?MRM\n" +
                                "[C]\n" +
                                "\u0439M\u0446M\u0443M\u043aM\u0435M\u043dM\u0433M\u0448M\u0449M\u0437M\u0445M\n" +
                                "\u0444M\u044bM\u0432M\u0430M\u043fM\u0440M\u043eM\u043bM\u0434M\u0436M\u044dM\n" +
                                "SM\u044fM\u0447M\u0441M\u043cM\u0438M\u0442M\u044cM\u0431M\u044eMBM\n" +
                                "LMNM M,M.M\u0451M\u044aMRM\n" +
                                "[U]\n" +
                                "\u00e5M\u00e4M\u00e1M\u00e0M\u00e3M\u00e2M\u00e9M\u00e8M\u00eaM\u00ebM\n" +
                                "\u00f6M\u00f3M\u00f2M\u00f4M\u00f8M\u00edM\u00ecM\u00eeM\u00efM\n" +
                                "SM\u00faM\u00f9M\u00fbM\u00fcM\u00f1M\u00fdM\u00e7MBM\n" +
                                "LMNMUM M\u00dfM\u00e6MRM\n" +
                                "[N]\n" +
                                "1M2M3M4M5M6M7M8M9M0M\n" +
                                "(M)M+M*M=M&M_M-M'M/M\n" +
                                "YM\"M@M?M!M;M:M,MBM\n" +
                                "LMNM M%M#MRM\n" +
                                "[Y]\n" +
                                "\u00a7M$M\u00a3M\u00e2M\u00a5M\u00a4M<M>M[M]M\n" +
                                "{M}M^M\\M~M\u00aeM\u00a9M\u00a6M|M\n" +
                                "YM:)M;)M:(M:'(M:oM:PM:$MBM\n" +
                                "LMNM M%)M:!MRM\n" +
                                "[/VKEY2]"
                ))));
            }
        }

        // refreshLayout builds the keys for the layout that matches Core.inputMode. The starting
        // scroll then hides the panel, ready for the slide-in.
        refreshLayout(this);
        scrollY = -panelHeight;
    }

    /**
     * Moves scrollY towards max through Core.scrollTowards, using the owner's animation time and
     * the constant 300. Returns whether the value changed.
     */
    public final boolean updateScroll(final int max, final int renderTime) {
        final int oldScroll = scrollY;
        scrollY = Core.scrollTowards(scrollY, max, renderTime, host.owner.animationTime, 300L, false);
        return oldScroll != scrollY;
    }

    /**
     * Draws the background gradient, a top line, every key and then the popup bubble, clipping to
     * the panel while the keys are drawn. updateMetrics and buildLayout run first, so a size
     * change rebuilds the rectangles here; otherwise buildLayout returns at once.
     */
    public final void paint(final Graphics g) {
        // The first paint after the slide reaches 0 attaches the host to the canvas and returns
        // without drawing. Later paints draw normally.
        if (!firstDrawDone && scrollY == 0) {
            firstDrawDone = true;
            MainCanvas.instance.attachInput(host);
            return;
        }

        updateMetrics();
        buildLayout(currentLayout);
        // Every stored y value is shifted by scrollY. At -panelHeight the panel starts one panel
        // height below its resting place.
        final int panelDrawY = panelTop - scrollY;

        ImageUtils.pushClip(g, 0, panelDrawY, panelWidth, panelHeight);
        ImageUtils.drawGradient(
                g,
                null,
                0,
                panelDrawY,
                panelWidth,
                panelHeight + 1,
                ImageUtils.palette[82],
                ImageUtils.palette[83],
                0
        );
        g.setColor(ImageUtils.palette[84]);
        g.drawLine(0, panelDrawY + 1, panelWidth, panelDrawY + 1);

        // Translucent overlay for highlighted keys
        final int keyboardOverlay = 0xD9000000 | (ImageUtils.palette[89] & 0x00FFFFFF);

        for (int i = 0; i < keys.size(); i++) {
            final Object[] entry = (Object[]) keys.elementAt(i);
            final int[] rect = (int[]) entry[0];
            final int x = rect[0];
            final int y = rect[1] - scrollY;
            final int w = rect[2];
            final int h = rect[3];

            final String[] labels = (String[]) entry[1];
            // Labels longer than one character give CHAR_INVALID here and fall to the last branch,
            // which shows them as text.
            final char primary = singleChar(labels[0]);
            final char secondary = labels.length > 1 ? singleChar(labels[1]) : CHAR_INVALID;

            String primaryText = null;
            String secondaryText = null;
            Image icon = null;
            boolean special = false;

            // Space and the control codes get canvas icons or fixed text. Every control branch
            // sets special, which selects the other fill pair (palette 87 and 88).
            if (primary == ' ') {
                icon = MainCanvas.icons[73];
            } else if (primary == KEY_SHIFT) {
                icon = MainCanvas.icons[74];
                special = true;
            } else if (primary == KEY_BACKSPACE) {
                icon = MainCanvas.icons[76];
                special = true;
            } else if (primary == KEY_ACTION_LATIN) {
                icon = MainCanvas.icons[72];
                special = true;
            } else if (primary == KEY_ACTION_CYRILLIC) {
                icon = MainCanvas.icons[72];
                special = true;
            } else if (primary == KEY_ACTION_NUMBERS) {
                icon = MainCanvas.icons[78];
                special = true;
            } else if (primary == KEY_ACTION_SYMBOLS) {
                icon = MainCanvas.icons[74];
                special = true;
            } else if (primary == KEY_ACTION_UMLAUT) {
                primaryText = "\u00e5\u00e9";
                special = true;
            } else if (primary == KEY_LINE_FEED) {
                // Line feed shows Core.getText(0) when line mode is 0 or input type is 14. These
                // are the same cases in which onRelease sends -5 instead of 10.
                if (host.getLineMode() == 0 || host.getInputType() == 14) {
                    primaryText = Core.getText(0);
                    special = true;
                } else {
                    icon = MainCanvas.icons[77];
                    special = true;
                }
            } else {
                char uiPrimary = primary;
                char uiSecondary = secondary;

                // With shift or caps lock on, single-character labels are shown upper-cased by
                // Cp1251Text.toUpperCyrillic. Multi-character labels are left as they are.
                if ((host.isShift() || host.isCapsLock()) && uiPrimary != CHAR_INVALID) {
                    uiPrimary = Cp1251Text.toUpperCyrillic(uiPrimary);
                    if (uiSecondary != CHAR_INVALID) {
                        uiSecondary = Cp1251Text.toUpperCyrillic(uiSecondary);
                    }
                }

                if (uiPrimary != CHAR_INVALID) {
                    primaryText = String.valueOf(uiPrimary);
                } else {
                    primaryText = labels[0];
                }

                if (uiSecondary != CHAR_INVALID) {
                    secondaryText = String.valueOf(uiSecondary);
                } else if (labels.length > 1) {
                    secondaryText = labels[1];
                }
            }

            int primaryStyle = 1;
            int secondaryStyle = 0;
            int primaryColor = ImageUtils.palette[90];
            int secondaryColor = ImageUtils.palette[91];
            final boolean variantMode = host.isShift() || host.isCapsLock();

            // An unpressed shift key stays lit while shift or caps lock is on
            final boolean shiftLit = selectedIndex != i && primary == KEY_SHIFT && variantMode;
            // A key is lit when it is pressed, when it is the shift key with shift or caps lock
            // on, or when it is the toggle of the layout shown. The numbers key also stays lit in
            // the symbols layout, which toggles back to numbers.
            final boolean highlighted = selectedIndex == i
                    || shiftLit
                    || (primary == KEY_ACTION_UMLAUT && currentLayout == ACCENTED)
                    || (primary == KEY_ACTION_SYMBOLS && currentLayout == SYMBOLS)
                    || (primary == KEY_ACTION_NUMBERS && (currentLayout == NUMBERS || currentLayout == SYMBOLS));

            if (highlighted) {
                // A lit shift key under caps lock swaps to a separate icon.
                if (shiftLit && host.isCapsLock()) {
                    icon = MainCanvas.icons[75];
                }
                // After a long press the alternate label gets the emphasis
                if (altMode && labels.length > 1 && labels[1].length() > 0) {
                    primaryStyle = 0;
                    secondaryStyle = 1;
                    primaryColor = ImageUtils.palette[91];
                    secondaryColor = ImageUtils.palette[90];
                }

                // The popup is recorded only for primaries above 0x1F, which includes space;
                // control keys never get one. It stores the key rectangle and the icon, or else
                // the secondary label in alt mode and the primary otherwise, upper-cased in shift
                // or caps mode.
                if (Core.showKeyPopup && primary > 0x001F) {
                    popupData = new Object[5];
                    popupData[0] = new Integer(rect[0]);
                    popupData[1] = new Integer(rect[1]);
                    popupData[2] = new Integer(rect[2]);
                    popupData[3] = new Integer(rect[3]);
                    popupData[4] = icon != null
                            ? (Object) icon
                            : ((altMode && labels.length > 1 && labels[1].length() > 0)
                            ? (variantMode ? (Object) Cp1251Text.toUpperCyrillicString(labels[1]) : (Object) labels[1])
                            : (variantMode ? (Object) Cp1251Text.toUpperCyrillicString(labels[0]) : (Object) labels[0]));
                }
            }

            final int fillTop = special ? ImageUtils.palette[87] : ImageUtils.palette[85];
            final int fillBottom = special ? ImageUtils.palette[88] : ImageUtils.palette[86];

            // Classic style draws a gradient face with a hand-drawn border. Dark outline lines
            // leave the corners open, single gray pixels round each corner, a light line runs
            // inside the top edge and a gray line along the bottom. A lit key gets the overlay
            // clipped to the inside of the border.
            if (Core.classicKeys) {
                ImageUtils.drawGradient(g, null, x + 1, y + 2, w - 1, h - 2, fillTop, fillBottom, 0);

                g.setColor(0x00303030);
                g.drawLine(x + 2, y, x + 2 + w - 4, y);
                g.drawLine(x, y + 2, x, y + 2 + h - 5);
                g.drawLine(x + 2, y + h - 1, x + 2 + w - 4, y + h - 1);
                g.drawLine(x + w, y + 2, x + w, y + 2 + h - 5);

                g.setColor(0x00545454);
                g.drawLine(x + 1, y, x + 1, y);
                g.drawLine(x, y + 1, x, y + 1);

                g.setColor(0x00494949);
                g.drawLine(x + 1, y + 1, x + 1, y + 1);
                g.drawLine(x + w - 1, y + 1, x + w - 1, y + 1);

                g.setColor(0x00747474);
                g.drawLine(x, y + h - 2, x, y + h - 2);
                g.drawLine(x + 1, y + h - 1, x + 1, y + h - 1);

                g.setColor(0x00808080);
                g.drawLine(x, y + h - 1, x, y + h - 1);
                g.drawLine(x + 1, y + h, x + 1, y + h);
                g.drawLine(x + w - 1, y + h, x + w - 1, y + h);
                g.drawLine(x + w, y + h - 1, x + w, y + h - 1);

                g.setColor(0x007A7A7A);
                g.drawLine(x + w - 1, y + h - 1, x + w - 1, y + h - 1);
                g.drawLine(x + w, y + h - 2, x + w, y + h - 2);

                g.setColor(0x004F4F4F);
                g.drawLine(x + w - 1, y, x + w - 1, y);
                g.drawLine(x + w, y + 1, x + w, y + 1);

                g.setColor(0x00C8C8C8);
                g.drawLine(x + 3, y + 1, x + 3 + w - 6, y + 1);

                g.setColor(0x00949494);
                g.drawLine(x + 2, y + 1, x + 2, y + 1);
                g.drawLine(x + 2 + w - 4, y + 1, x + 2 + w - 4, y + 1);

                g.setColor(0x00969696);
                g.drawLine(x + 3, y + h, x + 3 + w - 6, y + h);

                g.setColor(0x00909090);
                g.drawLine(x + 2, y + h, x + 2, y + h);
                g.drawLine(x + 2 + w - 4, y + h, x + 2 + w - 4, y + h);

                if (highlighted) {
                    ImageUtils.pushClip(g, x + 1, y + 1, w - 1, h - 1);
                    ImageUtils.drawRoundedBox(g, x, y, w + 1, h, keyboardOverlay, true);
                    ImageUtils.popClip(g);
                }
            } else {
                // Here the face is filled and lit first. The nine-slice frame from icon 106 is
                // then drawn on top, with the frame image's width and height passed as the corner
                // size.
                ImageUtils.drawGradient(g, null, x + 1, y + 1, w - 2, h - 1, fillTop, fillBottom, 1);
                if (highlighted) {
                    ImageUtils.pushClip(g, x + 1, y + 1, w - 1, h - 2);
                    ImageUtils.drawRoundedBox(g, x, y, w, h, keyboardOverlay, true);
                    ImageUtils.popClip(g);
                }

                final Image buttonFrame = MainCanvas.icons[106];
                final int cornerW = buttonFrame.getWidth();
                final int cornerH = buttonFrame.getHeight();
                ImageUtils.drawNineSlice(g, buttonFrame, x, y, w, h, cornerW, cornerH);

                // The straight edges between the frame corners are redrawn in palette colour 84,
                // the same colour as the panel's top line.
                g.setColor(ImageUtils.palette[84]);
                g.drawLine(x + cornerW, y, x + cornerW + (w - (cornerW << 1)) - 1, y);
                g.drawLine(x + cornerW, y + h - 1, x + cornerW + (w - (cornerW << 1)) - 1, y + h - 1);
                g.drawLine(x, y + cornerH, x, y + cornerH + (h - (cornerH << 1)) - 1);
                g.drawLine(x + w - 1, y + cornerH, x + w - 1, y + cornerH + (h - (cornerH << 1)) - 1);
            }

            // Clipping the label to its key keeps long text from spilling onto neighbouring keys.
            ImageUtils.pushClip(g, x, y, w, h);

            drawKeyLabel(
                    g,
                    x,
                    y,
                    w,
                    h,
                    primaryText,
                    secondaryText,
                    primaryStyle,
                    primaryColor,
                    secondaryStyle,
                    secondaryColor,
                    icon,
                    2
            );

            ImageUtils.popClip(g);
        }

        ImageUtils.popClip(g);

        if (popupData != null) {
            final int popupX = ((Integer) popupData[0]).intValue();
            final int popupY = ((Integer) popupData[1]).intValue();
            final int popupW = ((Integer) popupData[2]).intValue();
            final int popupH = ((Integer) popupData[3]).intValue();
            final Object valueText = popupData[4];

            // The bubble is 1.5 key heights tall and ends half a key height above the key's stored
            // top. For a key at y 200 with height 29, the box height is 435 / 10 = 43 and its top
            // is 200 - 14 - 43 = 143.
            final int popupBoxY = popupY - (popupH >> 1) - ((popupH * 15) / 10);
            final int popupBoxH = (popupH * 15) / 10;
            int popupBoxX = popupX;
            final int popupBoxW = popupW << 1;

            // The bubble is twice the key width. When it would pass the panel's right side, it is
            // moved left so that it ends at the key's right edge.
            if (popupBoxX + popupBoxW > panelWidth) {
                popupBoxX = popupX - popupBoxW + popupW;
            }

            // The translucent dark box forms a 1 px border around the fill. The fill uses the same
            // 0xD9 alpha overlay colour as lit keys.
            ImageUtils.drawRoundedBox(g, popupBoxX, popupBoxY, popupBoxW, popupBoxH, 0x50000000, true);

            final int popupFillColor = 0xD9000000 | (ImageUtils.palette[89] & 0x00FFFFFF);
            ImageUtils.drawRoundedBox(g, popupBoxX + 1, popupBoxY + 1, popupBoxW - 2, popupBoxH - 2, popupFillColor, true);

            final String popupText = valueText instanceof String ? (String) valueText : null;
            final int popupPrimaryStyle = 1;
            final int popupPrimaryColor = ImageUtils.palette[90];
            final int popupSecondaryStyle = 0;
            final int popupSecondaryColor = ImageUtils.palette[90];
            final Image popupIcon = valueText instanceof Image ? (Image) valueText : null;

            drawKeyLabel(
                    g,
                    popupBoxX,
                    popupBoxY,
                    popupBoxW,
                    popupBoxH,
                    popupText,
                    null,
                    popupPrimaryStyle,
                    popupPrimaryColor,
                    popupSecondaryStyle,
                    popupSecondaryColor,
                    popupIcon,
                    2
            );
        }
    }

    /**
     * Turns a parsed table into key rectangles in keys. Each row's keys start from a shared key
     * width, shrink until the row fits and are centred; control keys at the row ends are then
     * stretched into the side space. Returns early and keeps the old keys when the type is
     * unknown, its table is missing, or the layout is already built.
     */
    private void buildLayout(final int type) {
        if (currentLayout == type && keys != null && !keys.isEmpty()) return;

        final Object[] source;
        switch (type) {
            case NORMAL:
                source = parsedKeys;
                // Only the two alphabets are remembered in lastAlphabet, so leaving the accented or
                // numbers layout returns to the last alphabet.
                lastAlphabet = NORMAL;
                break;
            case CYRILLIC:
                source = parsedCyrillic;
                lastAlphabet = CYRILLIC;
                break;
            case ACCENTED:
                source = parsedAccented;
                break;
            case NUMBERS:
                source = parsedNumbers;
                break;
            case SYMBOLS:
                source = parsedSymbols;
                break;
            default:
                return;
        }

        if (source == null) return;

        keys = new Vector();

        // Layout bounds keep a 5 px margin on the left, right and top. On a 240 px wide screen,
        // endX is 235, availableWidth is 230 and centerX is 120.
        final int startY = 5 + panelTop;
        final int endX = -5 + panelWidth;
        final int endY = panelTop + panelHeight;
        final int centerX = (endX + 5) >> 1;
        final int availableWidth = endX - 5;

        // maxColumns is the widest row in key units, with the space bar counted twice.
        int maxColumns = 0;
        for (int i = 0; i < source.length; i++) {
            final String[][] row = (String[][]) source[i];
            int columns = row.length;
            // The space bar takes two columns
            for (int column = 0; column < row.length; column++) {
                if (isSpaceKey(row, column)) {
                    columns++;
                }
            }
            maxColumns = Core.max(maxColumns, columns);
        }

        // availableWidth is split over one less than maxColumns, so 11 columns on 230 px give 23.
        // Key height splits the panel below the top margin evenly over the rows, minus a 2 px gap:
        // 125 px over 4 rows gives 31 - 2 = 29.
        int keyWidth = maxColumns > 1 ? availableWidth / (maxColumns - 1) : availableWidth;
        final int keyHeight = -2 + (endY - startY) / source.length;
        int currentY = startY;

        for (int row = 0; row < source.length; row++) {
            final String[][] keysInRow = (String[][]) source[row];
            // widths interleaves each key's x offset from rowStartX with its width: {x0, w0, x1,
            // w1, ...}. Only the widths are set here; the shrink loop fills the x slots.
            final int[] widths = new int[keysInRow.length << 1];
            for (int column = 0; column < keysInRow.length; column++) {
                widths[1 + (column << 1)] = isSpaceKey(keysInRow, column) ? keyWidth << 1 : keyWidth;
            }

            // Shrink the keys in turn, one pixel per pass, until the row fits
            int controlCount = 0;
            int shrinkIndex = -1;
            // Each pass recomputes the x offsets and shrinks the key at shrinkIndex by 1 px. A key
            // after a control key restarts at 0, and control keys are never shrunk. The index
            // cycles from -1 through the key count, so some passes shrink nothing. The loop ends
            // when all widths sum to at most availableWidth + 2, or when the control tally, which
            // grows on every pass, equals the key count. A row of only control keys ends after one
            // pass.
            do {
                for (int column = 0; column < keysInRow.length; column++) {
                    if (isControl(keysInRow, column)) {
                        controlCount++;
                    } else {
                        final int x = column > 0 && !isControl(keysInRow, column - 1)
                                ? widths[(column - 1) << 1] + widths[1 + ((column - 1) << 1)]
                                : 0;
                        widths[column << 1] = x;
                        final int width = widths[1 + (column << 1)];
                        widths[1 + (column << 1)] = column == shrinkIndex ? width - 1 : width;
                    }
                }
                shrinkIndex = (shrinkIndex + 1) % (keysInRow.length + 1);
            } while (controlCount != keysInRow.length && measureRow(widths, null) > availableWidth + 2);

            // keyWidth becomes this row's widest key and is the starting width for the next row. A
            // row that had to shrink therefore narrows the rows below it.
            keyWidth = 0;
            for (int index = 0; index < keysInRow.length; index++) {
                keyWidth = Core.max(keyWidth, widths[1 + (index << 1)]);
            }

            // The text keys, less the final 2 px gap, are centred in the panel. A row at least as
            // wide as availableWidth starts at the left margin.
            final int measuredRowWidth = -2 + measureRow(widths, keysInRow);
            final int rowStartX = measuredRowWidth >= availableWidth ? 5 : centerX - (measuredRowWidth >> 1);

            // Control keys before the first text key count as leading and any after it as
            // trailing. textEnd becomes rowStartX plus the widths of the text keys.
            int leadingControls = 0;
            int trailingControls = 0;
            int textEnd = rowStartX;
            boolean sawText = false;
            for (int column = 0; column < keysInRow.length; column++) {
                if (isControl(keysInRow, column)) {
                    if (sawText) trailingControls++;
                    else leadingControls++;
                } else {
                    textEnd += widths[1 + (column << 1)];
                    sawText = true;
                }
            }

            // Control keys share the space left at the row ends
            final int leadingGap = leadingControls != 0 ? (rowStartX - 5 - (leadingControls << 1)) / leadingControls : keyWidth;
            // Each side's space, less 2 px per control key, is split between its control keys.
            // With rowStartX 40 and one leading control key, leadingGap is (40 - 5 - 2) / 1 = 33.
            // A side with no control keys falls back to keyWidth.
            final int trailingGap = trailingControls != 0 ? (endX - textEnd - (trailingControls << 1)) / trailingControls : keyWidth;

            // cursorX is the left edge of the next rectangle, starting at the left margin.
            // previousEnd is the right edge of the last placed key plus its 2 px gap.
            int previousEnd = 0;
            int cursorX = 5;
            sawText = false;

            for (int column = 0; column < keysInRow.length; column++) {
                final String[] keyLabels = keysInRow[column];
                final String primaryRaw = keyLabels[0];
                final char keyChar = singleChar(primaryRaw);
                final int keyX = rowStartX + widths[column << 1];
                int keyDrawWidth = -2 + widths[1 + (column << 1)];

                // Once the first text key is reached, no key may start before the end of the
                // previous one.
                if (!sawText && keyChar >= ' ') sawText = true;
                if (sawText && cursorX < previousEnd) {
                    cursorX = previousEnd;
                }

                int nextCursorX;
                // A control key that is not last fills the space ahead of it: up to the next text
                // key's position when one follows, otherwise one side gap; the cursor then moves
                // past it. Text keys and a final control key take their position from widths
                // instead.
                if (column != keysInRow.length - 1 && keyChar <= 0x001F) {
                    if (keyCharAt(keysInRow, column + 1) >= ' ') {
                        keyDrawWidth = -2 + (rowStartX + widths[(column + 1) << 1] - cursorX);
                    } else {
                        keyDrawWidth = sawText ? trailingGap : leadingGap;
                    }
                    nextCursorX = 2 + (cursorX + keyDrawWidth);
                } else {
                    nextCursorX = cursorX;
                    cursorX = keyX;
                }

                // A control key at the end of the row stretches from the previous key's end to
                // endX, so such a row reaches the right margin.
                if (column == keysInRow.length - 1 && keyChar <= 0x001F) {
                    keyDrawWidth = endX - previousEnd;
                    cursorX = endX - keyDrawWidth;
                }

                final String secondaryValue = keyLabels.length > 1 ? keyLabels[1] : "";

                // A missing secondary label is stored as an empty string, so every stored label
                // array has two entries.
                keys.addElement(new Object[]{
                        new int[]{cursorX, currentY, keyDrawWidth, keyHeight},
                        new String[]{primaryRaw, secondaryValue}
                });

                previousEnd = 2 + (cursorX + keyDrawWidth);
                cursorX = nextCursorX;
            }

            // Rows are stacked with the same 2 px gap that was taken off the key height.
            currentY = currentY + keyHeight + 2;
        }

        // currentLayout is set only after a completed build, so an early return above leaves it on
        // the previous layout.
        currentLayout = type;
    }

    /**
     * Recomputes the panel bounds from the canvas size and the bottom bar height. When any bound
     * differs from cachedMetrics, keys is dropped so the next paint rebuilds the layout.
     */
    public final void updateMetrics() {
        baseOffset = 0;
        panelWidth = MainCanvas.screenWidth;
        panelTop = MainCanvas.screenHeight >> 1;
        panelHeight = MainCanvas.screenHeight - Core.getBottomBarHeight() - panelTop;

        if (cachedMetrics[1] != panelTop || cachedMetrics[2] != panelWidth || cachedMetrics[3] != panelHeight) {
            // buildLayout's early return tests keys, so nulling it here forces the rebuild even
            // though currentLayout is unchanged.
            keys = null;
            cachedMetrics[0] = 0;
            cachedMetrics[1] = panelTop;
            cachedMetrics[2] = panelWidth;
            cachedMetrics[3] = panelHeight;
        }
    }

    public final int getPanelHeight() {
        return panelHeight;
    }

    /**
     * Top of the panel as currently drawn, including the slide offset.
     */
    public final int getTopOffset() {
        return panelTop - scrollY;
    }

    /**
     * Hit test on the panel's resting bounds, inclusive on every edge. It ignores scrollY.
     */
    public final boolean isInside(final int x, final int y) {
        return x >= 0 && x <= 0 + panelWidth && y >= panelTop && y <= panelTop + panelHeight;
    }

    /**
     * Selects the first key whose stored rectangle contains the point. Space, line feed in line
     * mode 1, and backspace go to the canvas at once, and printable keys start the long-press
     * timer. Other control keys are only selected and act on release. Vibrates first when
     * vibrationMode is 1.
     */
    public final void onPress(final int x, final int y) {
        if (keys == null || keys.isEmpty()) return;

        if (Core.vibrationMode == 1) {
            MainCanvas.vibrate(Core.vibrationDuration);
        }

        // Earlier repeat and long-press state is cleared before the new key is taken, so at most
        // one key is pending.
        MainCanvas.instance.resetKeyRepeat();
        cancelPending();

        for (int i = 0; i < keys.size(); i++) {
            final Object[] entry = (Object[]) keys.elementAt(i);
            if (!Core.contains(x, y, (int[]) entry[0])) continue;
            selectedIndex = i;

            final char primary = singleChar(((String[]) entry[1])[0]);

            if (primary == ' ' || (primary == KEY_LINE_FEED && host.getLineMode() == 1)) {
                MainCanvas.instance.handleKey(primary, true);
            } else if (primary == KEY_BACKSPACE) {
                MainCanvas.instance.handleKey(-8, true);
            } else if (primary > ' ') {
                if (longPressTask != null || timer != null) {
                    cancelPending();
                }
                // After longPressDelay, an ActionTask built with 53 and carrying this keyboard
                // runs on a fresh Timer that cancelPending can cancel.
                longPressTask = new ActionTask(53);
                longPressTask.keyboard = this;
                timer = new Timer();
                timer.schedule(longPressTask, longPressDelay);
            }

            MainCanvas.refresh();
            break;
        }
    }

    /**
     * Entering a different key re-runs onPress, which restarts vibration and the long-press timer;
     * staying on the same key changes nothing. Leaving all keys clears the selection, the pending
     * long press and the popup.
     */
    public final void onTouchMove(final int x, final int y) {
        if (keys == null || keys.isEmpty()) return;

        for (int i = 0; i < keys.size(); i++) {
            final Object[] entry = (Object[]) keys.elementAt(i);
            if (Core.contains(x, y, (int[]) entry[0])) {
                if (selectedIndex != i) {
                    onPress(x, y);
                }
                return;
            }
        }

        MainCanvas.instance.resetKeyRepeat();
        cancelPending();
        selectedIndex = -1;
        popupData = null;
        MainCanvas.refresh();
    }

    /**
     * altMode is read before cancelPending clears it, so a long press that completed still sends
     * the secondary label. Layout keys switch tables and return early. Every other key becomes a
     * code or string for host.sendKey.
     */
    public final void onRelease() {
        final boolean wasAltMode = altMode;
        MainCanvas.instance.resetKeyRepeat();
        cancelPending();

        // The popup-clearing task is replaced on every release, even one that hits no key.
        Core.cancelTask(clearPopupTask);
        clearPopupTask = new ActionTask(52);
        clearPopupTask.owner = host.owner;

        // Scheduled on the canvas timer, because cancelPending has just cancelled this keyboard's
        // own timer and set it to null.
        MainCanvas.instance.timer.schedule(clearPopupTask, 500L);

        // A release with no selected key, or with an index beyond a rebuilt key list, sends
        // nothing but still schedules the task above.
        if (keys == null || keys.isEmpty() || selectedIndex == -1 || selectedIndex >= keys.size()) return;

        final String[] labels = (String[]) ((Object[]) keys.elementAt(selectedIndex))[1];
        // In alt mode with a non-empty secondary label, key is forced to CHAR_INVALID so that the
        // label string is sent. Multi-character primaries such as ":)" also give CHAR_INVALID,
        // through singleChar.
        final char key = wasAltMode && labels.length > 1 && labels[1].length() > 0 ? CHAR_INVALID : singleChar(labels[0]);
        int keyCode;

        if (key == KEY_SHIFT) {
            keyCode = 27;
        } else if (key == KEY_BACKSPACE) {
            keyCode = -8;
        } else if (key == KEY_ACTION_LATIN) {
            switchLayout(NORMAL);
            InputBox.selectLatin();
            selectedIndex = -1;
            MainCanvas.instance.repaint();
            return;
        } else if (key == KEY_ACTION_CYRILLIC) {
            switchLayout(CYRILLIC);
            InputBox.selectCyrillic();
            selectedIndex = -1;
            MainCanvas.instance.repaint();
            return;
        } else if (key == KEY_ACTION_NUMBERS) {
            // From any layout other than numbers, this opens numbers. From numbers, it returns to
            // the last alphabet.
            if (currentLayout != NUMBERS) {
                switchLayout(NUMBERS);
                InputBox.selectNumbers();
            } else {
                restoreLayout();
            }
            selectedIndex = -1;
            MainCanvas.instance.repaint();
            return;
        } else if (key == KEY_ACTION_SYMBOLS) {
            // The symbols key flips only between symbols and numbers, and never returns to an
            // alphabet.
            switchLayout(currentLayout != SYMBOLS ? SYMBOLS : NUMBERS);
            selectedIndex = -1;
            MainCanvas.instance.repaint();
            return;
        } else if (key == KEY_ACTION_UMLAUT) {
            // Opens the accented layout, or returns to the last alphabet from it. Opening it calls
            // no InputBox select method.
            if (currentLayout != ACCENTED) {
                switchLayout(ACCENTED);
            } else {
                restoreLayout();
            }
            selectedIndex = -1;
            MainCanvas.instance.repaint();
            return;
        } else if (key == KEY_LINE_FEED) {
            // Sends 10 when line mode is not 0 and input type is not 14, and -5 otherwise.
            keyCode = host.getLineMode() != 0 && host.getInputType() != 14 ? 10 : -5;
        } else {
            keyCode = key;
        }

        // CHAR_INVALID means a string label, sent with code 0: the secondary label in alt mode,
        // the primary otherwise. Any other value is sent as a numeric code.
        if (keyCode == CHAR_INVALID) {
            host.sendKey(0, 0, labels[(wasAltMode && labels.length > 1 && labels[1].length() > 0) ? 1 : 0], true);
        } else {
            host.sendKey(keyCode, 0, null, true);
        }

        selectedIndex = -1;
        MainCanvas.instance.repaint();
    }

    /**
     * Turns alt mode on and repaints. The lit key then shows its secondary label emphasised, and
     * onRelease sends that label.
     */
    public final void enableAltMode() {
        altMode = true;
        MainCanvas.refresh();
    }

    /**
     * Hides the bubble until a lit printable key records a new one during paint.
     */
    public final void clearPopup() {
        popupData = null;
    }
}
