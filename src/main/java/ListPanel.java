/*
 * Paints a progress panel on a browser page and holds the progress state fed to it through the
 * ProgressListener callbacks and the update methods. updateProgress turns byte counts into text
 * lines and passes them to setDetails. setDetails stores the values and either repaints at once or
 * sets dirty; refreshIfDirty later shows the page while dirty is set. paintRows reads the fields
 * on each paint and, in list mode, records each visible task's rectangle in rows and the visible
 * index range that isSelectionVisible reads. startRefresh schedules a repeating ActionTask every
 * 200 ms and stopRefresh cancels it, while the popup fields are collected separately and handed to
 * openPopup by refresh.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Progress panel for a page with two layouts. When readOnly is false, it lists
 * TaskQueue.tasks with a detail area for the selected task. When readOnly is true, it shows the
 * current job's progress, info lines and log.
 */
public final class ListPanel implements ProgressListener {
    public static String statusText;
    /**
     * Scratch buffer for buildString. Each call resets it, but toString returns a separate String,
     * so several buildString calls in one argument list do not overwrite each other's results.
     */
    public StringBuffer buffer;
    /**
     * Static, so setIndeterminate on any instance changes the flag for all of them.
     */
    public static boolean indeterminate;
    public BrowserPage owner;
    /**
     * Index into TaskQueue.tasks, or -1 when there is no task; clampSelection brings it back into
     * range before list painting and scrolling.
     */
    public int selected;
    /**
     * Set by the last list-mode paint to the first and last task indexes whose name row was drawn,
     * or -1 when none was; isSelectionVisible compares selected against these.
     */
    public int firstVisible;
    public int lastVisible;
    /**
     * Number of entries in rows filled by the last list-mode paint; slots past it keep values from
     * earlier paints and must not be read.
     */
    public int rowCount;
    /**
     * Timer task from startRefresh; its startedAt drives the timed bar in read-only mode, so that
     * path needs it to be non-null.
     */
    public ActionTask refreshTask;
    /**
     * Grows through appendLog and may be cut from the front while painting when Core.trimLog is
     * set.
     */
    public String log;
    public String headerText;
    public String subtitle;
    public String detail;
    public String firstLine;
    public String secondLine;
    /**
     * When non-zero, read-only painting shows the time elapsed since this moment.
     */
    public long startTime;
    public String extra;
    public String extraInfo;
    /**
     * maxValue and progress feed the bar; list-mode painting overwrites them per task, so they
     * only hold the caller's values in read-only mode.
     */
    public long maxValue;
    public long progress;
    /**
     * Kept across paints so a running task of unknown size can step its bar by 5 on each paint.
     */
    public int percent;
    public String hint;
    /**
     * Set when state changed without an immediate repaint; refreshIfDirty acts on it, and
     * paintRows clears it only when it cannot paint or the task list is null.
     */
    public boolean dirty;
    /**
     * Each element is an int[5] of task index, x, y, width and height; the vector only grows.
     */
    public final Vector rows;
    public boolean readOnly;
    /**
     * popupValue, popupMax, popupCurrent and popupTotal are set by the listener callbacks and
     * passed to openPopup by refresh.
     */
    public long popupValue;
    public long popupMax;
    public int popupCurrent;
    public int popupTotal;

    /**
     * Appends blank slots until the vector holds at least count of them; a smaller count leaves it
     * untouched.
     */
    private void ensureRows(int count) {
        for (; rows.size() < count; ) {
            // task index, x, y relative to the window, width, height
            int[] row = new int[]{-1, -1, -1, -1, -1};
            rows.addElement(row);
        }
    }

    /**
     * Font height plus a third, with integer division: a 12 px font gives 12 + 4 = 16.
     */
    static int lineHeight() {
        return Core.fontHeight(0, 0) + Core.fontHeight(0, 0) / 3;
    }

    /**
     * The larger of icon 58's height and the font height, so a row fits both the scheduled icon
     * and the text.
     */
    private static int imageHeight() {
        return Core.max(MainCanvas.icons[58].getHeight(), Core
                .fontHeight(0, 0));
    }

    /**
     * Estimated height of one task row, 10 + 1.5 × imageHeight; for 16 that is 10 + 24 = 34.
     * scrollToSelection uses it to find a row's offset.
     */
    public static int computeRowHeight() {
        int imageHeight = imageHeight();
        return 10 + (imageHeight + (imageHeight >> 1));
    }

    /**
     * For a non-empty list this leaves selected within 0 … size-1; no list or an empty one gives -1.
     */
    private void clampSelection() {
        if (TaskQueue.tasks == null || TaskQueue.tasks.isEmpty()) {
            selected = -1;
            return;
        }
        // For 3 tasks, selected 7 becomes min(7, 2) = 2, and -1 becomes max(-1, 0) = 0, so a
        // non-empty list always ends with a selection.
        selected = Core.max(Core.min(selected, (TaskQueue.tasks.size() - 1)), 0);
    }

    /**
     * The owner may be null; paintRows then draws on whatever page is shown and selectCurrent
     * adopts that page. Ten row slots are made up front.
     */
    public ListPanel(BrowserPage page) {
        owner = page;
        selected = 0;
        rows = new Vector();
        ensureRows(10);
    }

    /**
     * Appends each number unless it is -1 and each string unless it is null, in argument order, so
     * -1 cannot be printed as a number. For example (5, "K", -1, "/", 10, "K") gives "5K/10K".
     */
    public final String buildString(int num1, String str1, int num2, String str2, int num3, String str3) {
        if (buffer == null) {
            buffer = new StringBuffer();
        } else {
            buffer.setLength(0);
        }
        if (num1 != -1) {
            buffer.append(num1);
        }
        if (str1 != null) {
            buffer.append(str1);
        }
        if (num2 != -1) {
            buffer.append(num2);
        }
        if (str2 != null) {
            buffer.append(str2);
        }
        if (num3 != -1) {
            buffer.append(num3);
        }
        if (str3 != null) {
            buffer.append(str3);
        }
        return buffer.toString();
    }

    /**
     * Paints only when a page is shown and it is this panel's owner, or no owner is set.
     * Otherwise it just clears dirty.
     */
    public final void paintRows(Graphics g) {
        BrowserPage page = MainCanvas.instance.currentPage;
        if (page != null && (owner == null || page == owner)) {
            // Without an owner the panel paints on the page shown.
            BrowserPage owner = page;
            // rowH1 is forced odd (imgH 16 gives 17) and sizes the selection highlight and the
            // stall arc; rowH2 is the name row's step and rowHeight the progress row's height.
            int imgH = imageHeight();
            int rowH1;
            if ((imgH % 2) == 0) {
                rowH1 = imgH + 1;
            } else {
                rowH1 = imgH;
            }
            int rowH2 = imgH + 3;
            int rowHeight = imgH >> 1;

            int displayWidth = owner.width;
            int x2;
            // x2 is the right edge of the content, leaving room for a right-side scroll bar; x1
            // moves the detail frame over a left-side scroll bar.
            if (!Core.scrollBarLeft) {
                x2 = displayWidth - Core.scrollBarWidth;
            } else {
                x2 = displayWidth;
            }

            int left = owner.left;
            int x1;
            if (Core.scrollBarLeft) {
                x1 = left - Core.scrollBarWidth;
            } else {
                x1 = left;
            }

            int winY = owner.top;
            int winWidth = x2 - left;
            // The detail area is four text lines plus 4 px above the bottom bar; with lineHeight
            // 16 it takes 68 px, so the list stops at bottomY - 68.
            int bottomY = MainCanvas.screenHeight - Core.getBottomBarHeight();
            int listHeight = owner.height;
            int listBottomSpace = (lineHeight() << 2) + 4;
            int listBottomY = bottomY - listBottomSpace;

            int borderColor;
            if (Core.altColors) {
                borderColor = ImageUtils.palette[109];
            } else {
                borderColor = ImageUtils.palette[74];
            }
            ImageUtils.fillRectColor(g, left, winY, winWidth, listHeight, borderColor, false);
            // Content starts 8 px below the window top.
            int rowY = winY + 4 + 4;
            if (!readOnly) {
                // Reset before the loop so rows only describes the rows painted now.
                rowCount = 0;

                // With no task list only the background is painted, and dirty is cleared.
                if (TaskQueue.tasks == null) {
                    dirty = false;
                    return;
                }
                clampSelection();
                boolean firstVisibleSet = false;
                // Rows are placed in screen coordinates shifted up by the scroll offset; rows
                // above the window are not drawn but still take their space.
                int rowTopY = rowY - owner.currentContent.scrollY;
                firstVisible = -1;
                lastVisible = -1;
                // Each non-null task takes a name row of rowH2 and then a progress row of
                // rowHeight + 5; a null entry takes no space. The loop ends once rows reach the
                // detail area.
                for (int idx = 0; idx < TaskQueue.tasks.size(); idx++) {
                    DownloadTask task = (DownloadTask) TaskQueue.tasks.elementAt(idx);
                    if (task == null) {
                        continue;
                    }
                    if (rowTopY >= listBottomY) {
                        break;
                    }
                    // Only a row whose top lies strictly below the window top is drawn and counted
                    // as visible.
                    if (rowTopY > winY) {
                        if (!firstVisibleSet) {
                            firstVisibleSet = true;
                            firstVisible = idx;
                        }
                        lastVisible = idx;
                        // The highlight is drawn before the text so the name appears on top of it.
                        if (selected == idx) {
                            int color = 0xFFFFFF & ImageUtils.palette[61];
                            owner.currentContent.drawGradient(g,
                                    left + 4, rowTopY, winWidth - 8,
                                    rowH1 - 1,
                                    0x29000000 | color,
                                    0x29000000 | color,
                                    0xFF000000 | color,
                                    false, false, false);
                        }
                        // Keeps a spare slot so elementAt(rowCount) below always exists.
                        ensureRows(rowCount + 5);
                        int[] row = (int[]) rows.elementAt(rowCount);
                        // Stores the hit rectangle relative to the window; its height spans the
                        // name row and the progress row plus one pixel.
                        row[0] = idx;
                        row[1] = left + 1;
                        row[2] = rowTopY
                                - 1 - winY;
                        row[3] = winWidth - 3;

                        row[4] = rowH2 + rowHeight + 1;
                        rowCount++;
                        int textWidth = winWidth - 3;
                        // A pie sweeps clockwise from the top, in proportion to stall time over
                        // Core.timeout, with its colour moving from green to red. With a timeout
                        // of 30000 and a stall of 15000, value is -180, angle 127 and the colour
                        // 0x7F8000; the text then loses rowH1 + 7 px.
                        if (task.isRunning() && task.getStallTime() > 0) {
                            int arcX = x2 - rowH1 - 4;
                            int value = -360 * task.getStallTime() / Core.timeout;
                            int angle = 0xFF & 255 * Core.abs(value) / 360;
                            g
                                    .setColor((angle << 16)
                                            | ((255 - angle) << 8));
                            g.fillArc(arcX, rowTopY,
                                    rowH1, rowH1, 90, value);
                            g.setColor(0xD8D8D8);
                            g.drawArc(arcX, rowTopY, rowH1 - 1, rowH1 - 1,
                                    90, 360);

                            textWidth = textWidth - (rowH1 + 7);
                        }
                        if (task.isScheduled()) {
                            int imageX = x2 - 4;
                            g.drawImage(MainCanvas.icons[58], imageX, rowTopY, Graphics.TOP | Graphics.RIGHT);
                            // The image's right edge sits at x2-4.
                            textWidth = Core.min(textWidth, imageX - MainCanvas.icons[58].getWidth() - (left + 3));
                        }
                        // Colours the task name by its status before the name is truncated to the
                        // room left.
                        setStatusColor(g, task);
                        ImageUtils.drawText(g, 0, Cp1251Text.truncateToWidth(0, task.getTargetPath(), textWidth), left + 3, rowTopY, Graphics.TOP | Graphics.LEFT, 0);
                    }
                    // Moves to the progress row; when that row would come within 6 px of the
                    // detail area, the loop ends with the name drawn but no bar.
                    rowTopY += rowH2;
                    if (rowTopY >= (listBottomY - 6)) {
                        break;
                    }
                    if (rowTopY > winY) {
                        maxValue = task.getTotalSize();
                        progress = task.getBytesDone();
                        int fillMode = 0;
                        // When the size is unknown, a successful task shows a full bar. A timed task
                        // cycles percent by 5 on each paint (0, 5 … 95). Any other task gets a max
                        // of twice its progress, or a fixed 50 of 100 when progress is zero.
                        if (maxValue <= 0) {
                            if (task.isSuccessful()) {
                                maxValue = progress;
                            } else {
                                if (task.isRunning()) {
                                    maxValue = 100;
                                    percent = (5 + percent) % 100;
                                } else {
                                    maxValue = progress << 1;
                                    if (maxValue <= 0) {
                                        percent = 50;
                                        progress = 50;
                                        maxValue = 100;
                                    }
                                }
                                // With fillMode 1 the bar draws percent against the made-up
                                // maxValue instead of the real progress. percent is a single
                                // field, so every running task of unknown size painted in one pass
                                // advances it again.
                                fillMode = 1;
                            }
                        }
                        int iconX = left + 2;
                        int arrowY;
                        // rangeMode 2 draws a green wedge twice, the second starting on the
                        // first's last row, plus an extra diagonal; 1 draws one red wedge and any
                        // other value one grey wedge.
                        if (task.rangeMode == 2) {
                            g.setColor(0x00FF00);
                            arrowY = drawCheckmark(g, iconX, rowTopY);
                        } else if (task.rangeMode == 1) {
                            g.setColor(0xFF0000);
                            arrowY = rowTopY;
                        } else {
                            g.setColor(0xDDDDDD);
                            arrowY = rowTopY;
                        }
                        drawCheckmark(g, iconX, arrowY);
                        if (task.rangeMode == 2) {
                            g.setColor(0x00B200);
                            g.drawLine(iconX, rowTopY + 3, iconX + 3, rowTopY + 6);
                        } else if (task.rangeMode == 1) {
                            g.setColor(0xB20000);
                        } else {
                            g.setColor(0x9B9B9B);
                        }
                        g.drawLine(iconX, rowTopY, iconX + 3, rowTopY + 3);
                        int barX = left + 12;
                        int barY = rowTopY + 1;
                        // The bar runs from 12 px right of the left edge to 2 px short of x2.
                        int barW = x2 - (left + 12) - 2;
                        long value;
                        if (fillMode == 0) {
                            value = progress;
                        } else {
                            value = percent;
                        }
                        long max = maxValue;
                        // The bar is flagged when a made-up bar has no progress, and separately
                        // when a made-up bar belongs to a running task.
                        boolean unknownValue = progress <= 0 && fillMode != 0;
                        boolean unknownMax = fillMode != 0 && task.isRunning();
                        ImageUtils.drawProgressBar(g, barX, barY, barW, 5, value, max, unknownValue, unknownMax);
                    }
                    rowTopY += rowHeight + 5;
                }
                // Frames the detail area across the full display width, below the last list row.
                ImageUtils.drawFrameBox(g, x1, listBottomY, displayWidth - 1, listBottomSpace, borderColor);
                if (Core.softkeyMode == 2) {
                    Core.drawSoftkeys(g, false);
                }
                if (TaskQueue.tasks.isEmpty()) {
                    return;
                }
                // The detail area stays empty when the selection is outside the list.
                if (selected < 0 || selected >= TaskQueue.tasks.size()) {
                    return;
                }
                DownloadTask currentTask = (DownloadTask) TaskQueue.tasks.elementAt(selected);
                if (currentTask == null) {
                    return;
                }

                setStatusColor(g, currentTask);
                int drawY = listBottomY + 2;
                int drawX = x1 + 3;
                int textWidth = displayWidth - drawX;
                // Each drawWrappedText call returns the y below its last line, so the detail lines
                // stack: progress, the speed while running, elapsed time, then status.
                drawY = drawWrappedText(g, currentTask.getProgressText(), drawX, drawY, textWidth);
                if (currentTask.isRunning()) {
                    drawY = drawWrappedText(g, Cp1251Text.concat3(Core.getText(371),
                            Cp1251Text.formatByteSize(currentTask.getSpeed()), Core.getText(925)), drawX, drawY, textWidth);
                }
                drawY = drawWrappedText(g, currentTask.getElapsedText(), drawX, drawY, textWidth);
                // A stalled task shows only the stall message. Otherwise the ETA or text 0
                // follows, then text 37 when finished or, when restartable, text 344 for step 0 or
                // steps 21 to 27 and text 38 for any other step. For example step 25 gives 344 and
                // step 30 gives 38.
                if (currentTask.isStalled()) {
                    drawWrappedText(g, Core.getText(684), drawX, drawY, textWidth);
                } else {
                    if (!currentTask.isSuccessful()) {
                        drawY = drawWrappedText(g, currentTask.getEtaText(), drawX, drawY, textWidth);
                    } else {
                        drawY = drawWrappedText(g, Core.getText(0), drawX, drawY, textWidth);
                    }
                    if (currentTask.isFinished()) {
                        drawWrappedText(g, Core.getText(37), drawX, drawY, textWidth);
                    } else if (currentTask.canRestart()) {
                        int code = currentTask.getStep();
                        if (code != 0 && (code < 21 || code >= 28)) {
                            drawWrappedText(g, Core.getText(38), drawX, drawY, textWidth);
                        } else {
                            drawWrappedText(g, Core.getText(344), drawX, drawY, textWidth);
                        }
                    }
                }
                // The scroll bar is painted only after lastPaintTime has been set to a value other
                // than -1.
                if (MainCanvas.instance.lastPaintTime != -1L) {
                    owner.paintScrollBar(g, owner.top, owner.height, false);
                }
                return;
            }
            // Read-only layout: header at rowY, subtitle one rowH2 lower, bar one rowH2 below
            // that, then info and log. With imgH 16, rowH2 is 19 and rowHeight 8, so infoY = winY
            // + 56 and logY = infoY + 81, and the log box fills the space to bottomY.
            int infoY = 5 + (rowHeight + (5 + (winY + (rowH2 << 1))));
            int logY = 5 + (infoY + (rowH2 << 2));
            int logHeight = bottomY - logY;
            int textWidth = winWidth - 3;

            int textColor;
            if (Core.altColors) {
                textColor = ImageUtils.palette[110];
            } else {
                textColor = ImageUtils.palette[56];
            }
            g.setColor(textColor);
            if (headerText != null) {
                ImageUtils.drawText(g, 0, Cp1251Text.truncateToWidth(0, headerText, textWidth), left + 3, rowY, Graphics.TOP | Graphics.LEFT, 0);
            }
            int subtitleY = rowY + rowH2;
            if (subtitle != null) {
                ImageUtils.drawText(g, 0, Cp1251Text.truncateToWidth(0, subtitle, textWidth), left + 3, subtitleY, Graphics.TOP | Graphics.LEFT, 0);
            }
            int barTop = subtitleY + rowH2;
            // Job state 1 draws one green wedge and state 2 two stacked ones; state 3 draws one
            // red inverted wedge and state 4 two. Any other state leaves the marks out.
            int state = Core.job.getState();

            int markY;
            if (state != 1 && state != 2) {
                markY = barTop;
            } else {
                g.setColor(0x00FF00);
                markY = drawCheckmark(g, left + 2, barTop);
                g.setColor(0x00B200);
                g.drawLine(left + 2, barTop, left + 5, barTop + 3);
            }
            if (state == 2) {
                g.setColor(0x00FF00);
                drawCheckmark(g, left + 2, markY);
                g.setColor(0x00B200);
                g.drawLine(left + 2, markY, left + 5, markY + 3);
            }
            if (state == 3 || state == 4) {
                g.setColor(0xFF0000);
                markY = drawCross(g, left + 5, markY);
                g.setColor(0xB20000);
                g.drawLine(left + 5, barTop, left + 2, barTop + 3);
            }
            if (state == 4) {
                g.setColor(0xFF0000);
                drawCross(g, left + 5, markY);
                g.setColor(0xB20000);
                g.drawLine(left + 4, markY + 1, left + 2, markY + 3);
            }
            // In job mode 1, Core.job.panel gets a bar of time elapsed since the refresh task
            // started, in hundredths of Core.timeout: with a timeout of 30000 and 15000 ms
            // elapsed, that is 15000 / 300 = 50 of 100.
            if (Core.job.mode == 1) {
                Core.job.panel.maxValue = 100L;
                Core.job.panel.progress = (System.currentTimeMillis() - refreshTask.startedAt) / (Core.timeout / 100);
            }

            // The long values are cast to int for the bar.
            ImageUtils.drawProgressBar(g, left + 12, barTop + 1, x2 - (left + 12) - 2, 5, (int) progress, (int) maxValue, false, false);

            if (Core.altColors) {
                textColor = ImageUtils.palette[110];
            } else {
                textColor = ImageUtils.palette[56];
            }
            g.setColor(textColor);
            int textY;
            // The elapsed line appears only when startTime is set; each later line starts where
            // the one before ended.
            if (startTime != 0L) {
                textY = drawWrappedText(g,
                        Cp1251Text.concat3(Core.getText(373), " ", Cp1251Text.formatElapsed(System.currentTimeMillis() - startTime, true)),
                        left, infoY, x2 - left);
            } else {
                textY = infoY;
            }
            if (extra != null && extra.length() != 0) {
                textY = drawWrappedText(g, extra, left, textY, x2 - left);
            }
            if (extraInfo != null) {
                textY = drawWrappedText(g, extraInfo, left, textY, x2 - left);
            }
            // The hint is shown after text 594, 5 px below the previous line.
            if (hint != null && hint.length() > 0) {
                drawWrappedText(
                        g,
                        buildString(-1, Core.getText(594),
                                -1, hint, -1, null), left,
                        textY + 5, x2 - left);
            }
            // The log is painted by moving the owner page's text area into the log box for a
            // moment and reusing its wrapping and line painting. Position, size, scroll offset and
            // content height are restored afterwards, so the page's own view keeps its place.
            if (Cp1251Text.isNotEmpty(log)) {
                ImageUtils.drawFrameBox(g, left, logY, x2 - 1, logHeight, borderColor);
                int savedLeft = owner.left;
                int savedTop = owner.top;
                int savedWidth = owner.width;
                int savedHeight = owner.height;
                int scrollOffset = owner.currentContent.scrollY;
                int docHeight = owner.currentContent.contentHeight;
                owner.left = left + 2;
                owner.top = logY + 2;
                owner.width = x2 - 2;
                owner.height = bottomY - logY - 4;
                owner.currentContent.scrollY = 0;
                owner.charBuffer = log.toCharArray();
                owner.initTextLayout();
                owner.wrapText();
                if (owner.lineCount >= owner.visibleLines) {
                    owner.firstLine = owner.lineCount - owner.visibleLines;
                    // drop the lines scrolled out of view
                    if (Core.trimLog && owner.firstLine > 1) {
                        // lineStarts holds the character offset of each laid-out line. The log
                        // keeps text from line firstLine-1 onward and is laid out again, so
                        // painting restarts at line 0.
                        log = log.substring(owner.lineStarts[owner.firstLine - 1]);
                        owner.charBuffer = log.toCharArray();
                        owner.initTextLayout();
                        owner.wrapText();
                        owner.firstLine = 0;
                    }
                }
                owner.paintLines(g, owner.firstLine);
                owner.left = savedLeft;
                owner.top = savedTop;
                owner.width = savedWidth;
                owner.height = savedHeight;
                owner.currentContent.scrollY = scrollOffset;
                owner.currentContent.contentHeight = docHeight;
            }
            if (Core.softkeyMode == 2) {
                Core.drawSoftkeys(g, false);
            }
        } else {
            dirty = false;
        }
    }

    /**
     * Draws four horizontal lines, 6, 4, 2 and 0 px wide, each one pixel lower and further right,
     * which gives a wedge pointing down. It returns the y of the last line (y + 3), so a second
     * call starting there shares one row with the first.
     */
    private static int drawCheckmark(Graphics g, int x, int y) {
        for (int i = 3 * 2; i >= 0; i -= 2) {
            g.drawLine(x , y, x + i , y);
            x++;
            y++;
        }
        return y - 1;
    }

    private static int drawCross(Graphics g, int x, int y) {
        for (int i = 0; i <= 3 * 2; i += 2) {
            g.drawLine(x , y, x + i , y);
            x--;
            y++;
        }
        return y - 1;
    }

    /**
     * Checks run in priority order, so a successful task wins over waiting, stopped or error.
     * Stopped and error share a colour.
     */
    private static void setStatusColor(Graphics g, DownloadTask task) {
        // Palette colours are masked to 24 bits before use.
        int color = 0;
        if (task.isSuccessful()) {
            color = 0xFFFFFF & ImageUtils.palette[53];
        } else if (task.isStalled()) {
            color = 0xFFFFFF & ImageUtils.palette[55];
        } else if (task.isFinished()) {
            color = 0xFFFFFF & ImageUtils.palette[54];
        } else if (task.canRestart()) {
            color = 0xFFFFFF & ImageUtils.palette[54];
        } else {
            color = 0xFFFFFF & ImageUtils.palette[56];
        }
        g.setColor(color);
    }

    /**
     * Draws the percentage centred at width / 2 one line below y, then a bar one more line below,
     * starting at x 7. It returns the bar's y for the next item. max must be positive, and both
     * callers check this: progress 30 of 120 shows 25%.
     */
    private static int drawProgressBar(Graphics g, long progress, long max,
                                       int x, int y, int barHeight, int width) {
        int perc = (int) ((100L * progress) / max);
        g.setColor(ImageUtils.palette[46]);
        String str = Cp1251Text.concat2(String.valueOf(perc), "%");
        ImageUtils.drawText(g, 0, str, width >> 1, y += barHeight, Graphics.TOP | Graphics.HCENTER, 0);
        ImageUtils.drawProgressBar(g, 7, y += barHeight, width - 5, 5, progress, max, false, false);
        return y;
    }

    /**
     * Splits the text to the width and draws each piece lineHeight apart. The returned y lies
     * below the last piece, and an empty split returns y unchanged.
     */
    private static int drawWrappedText(Graphics g, String text, int x, int y,
                                       int width) {
        int lineHeight = lineHeight();
        String[] lines = Cp1251Text.splitLines(0, text, width);
        for (int i = 0; i < lines.length; i++) {
            ImageUtils.drawText(g, 0, lines[i], x, y, Graphics.TOP | Graphics.LEFT, 0);
            y += lineHeight;
        }
        return y;
    }

    /**
     * The box starts a quarter of the way down the screen and has one line for the title plus one
     * per text line. Three more lines are reserved when max > 0 and one when total > 0. Text lines
     * stop at the first null entry.
     */
    public static void drawDetailPopup(Graphics g, String title, String text, long progress, long max, int current, int total) {
        Core.drawSoftkeys(g, false);
        MainCanvas.instance.dimBackground(g);
        String[] lines = Cp1251Text.splitByWidth(0, text, 0, MainCanvas.screenWidth - 16, -1);
        int count = lines.length;
        if (max > 0) {
            count += 3;
        }
        if (total > 0) {
            count++;
        }
        int y = MainCanvas.screenHeight >> 2;
        int lineHeight = Core.fontHeight(1, 0);
        int width = MainCanvas.screenWidth - 10;
        ImageUtils.drawFrame(g, 5, y, width, lineHeight * (count + 1), false);
        g.setColor(ImageUtils.palette[96]);
        g.drawLine(5 + 2, y
                + lineHeight, 5 + width - 3, y + lineHeight);
        ImageUtils.drawText(g, 1, title, width >> 1, y - 1, Graphics.TOP | Graphics.HCENTER, 0);
        g.setColor(ImageUtils.palette[46]);
        for (int i = 0; i < lines.length
                && lines[i] != null; i++) {
            String textLine = lines[i].trim();
            y += lineHeight;
            ImageUtils.drawText(g, 0, textLine, width >> 1, y, Graphics.TOP | Graphics.HCENTER, 0);
        }
        if (max > 0) {
            // The second bar is placed below the first through the y that drawProgressBar returns.
            y = drawProgressBar(g, progress, max, 5, y, lineHeight, width);
        }
        if (total > 0) {
            drawProgressBar(g, current, total, 5, y, lineHeight, width);
        }
    }

    @Override
    public final void setStatus(String line1, String line2) {
        firstLine = line1;
        secondLine = line2;
    }

    /**
     * With forceRepaint the canvas is repainted and serviceRepaints waits for the paint, so dirty
     * is not set; without it the change waits for refreshIfDirty.
     */
    public final void setSubtitle(String text, boolean forceRepaint) {
        this.subtitle = text;
        if (forceRepaint) {
            MainCanvas.instance.repaint();
            MainCanvas.instance.serviceRepaints();
            return;
        }
        dirty = true;
    }

    public final void updateProgress(boolean sizeOnly, long since, long totalBytes, long doneBytes,
                                     long reserved, boolean forceRepaint, String hint) {
        // sizeOnly shows only the total in KB (bytes shifted right by 10), or "?" when the size is
        // unknown.
        if (sizeOnly) {
            if (totalBytes > 0L) {
                long totalKb = totalBytes >> 10;
                setDetails(false, "", buildString(-1, Core.getText(365), (int) totalKb, Core.getText(367), -1, null),
                        "", "", (int) totalKb, 0, forceRepaint, hint);
                return;
            }
            setDetails(false, "", buildString(-1, Core.getText(365), -1, "?", -1, null), "", "", 0, 0, forceRepaint, hint);
            return;
        }
        long totalKb = totalBytes >> 10;
        long doneKb = doneBytes >> 10;
        // Speed is in bytes per second: 512000 bytes in 4000 ms gives 128000.
        long elapsed = System.currentTimeMillis() - since;
        long speed;
        if (elapsed != 0L) {
            speed = (int) (1000L * doneBytes / elapsed);
        } else {
            speed = 0L;
        }
        // With totalKb 1000 and doneKb 500 at 128000 B/s, the remaining time is 512000 / 128000 =
        // 4 s, or 4000 ms, shown at 50%.
        if (totalKb > 0L) {
            long remaining;
            if (speed != 0L) {
                remaining = (totalKb - doneKb << 10) / speed;
            } else {
                remaining = totalKb - doneKb << 10;
            }
            long remainingMs = Core.nonNegative(remaining * 1000L);
            setDetails(false, Cp1251Text.concat2(String.valueOf(100L * doneKb / totalKb), "%"),
                    buildString((int) doneKb, Core.getText(367), -1, "/", (int) totalKb, Core.getText(367)),
                    buildString(-1, Core.getText(370), -1, Cp1251Text.formatElapsed(Core.nonNegative(remainingMs), true), -1, null),
                    buildString(-1, Core.getText(371), (int) speed, Core.getText(372), -1, null),
                    (int) totalKb, (int) doneKb, forceRepaint, hint);
            return;
        }
        // With an unknown total the bar gets a max of doneKb and a value of half of it.
        setDetails(false, "", buildString((int) doneKb, Core.getText(367), -1, null, -1, null),
                buildString(-1, Core.getText(371), (int) speed, Core.getText(372), -1, null),
                "", (int) doneKb, (int) doneKb >> 1, forceRepaint, hint);
    }

    public final void setDetails(boolean select, String detail, String subtitle,
                                 String extra, String extraInfo, int max, int value,
                                 boolean forceRepaint, String hint) {
        // A select request adopts and lays out the owner page only while that page is shown.
        if (select && MainCanvas.instance.currentPage == owner) {
            selectCurrent();
        }
        // The header is rebuilt from the job name on every call, truncated to the screen width
        // minus 6.
        this.headerText = Cp1251Text.truncateWithSuffix(0, Session.describe(Core.job.name), MainCanvas.screenWidth - 6, null, 0);
        this.subtitle = subtitle;
        this.detail = detail;
        if (Cp1251Text.isNotEmpty(this.detail)) {
            this.subtitle = Cp1251Text.concat4(this.subtitle, " (", this.detail, ")");
        }
        this.extra = extra;
        this.extraInfo = extraInfo;
        // A max of zero or less falls back to value, so the bar reads full.
        this.maxValue = (max > 0) ? max : value;
        this.progress = value;
        this.hint = hint;
        // An immediate repaint happens only while the owner page is shown; otherwise dirty is set.
        if (forceRepaint && MainCanvas.instance.currentPage == owner) {
            MainCanvas.instance.repaint();
            return;
        }
        dirty = true;
    }

    public final void refreshIfDirty() {
        // dirty is not cleared here; paused or hidden states skip the refresh and leave it set for
        // a later call.
        if (dirty) {
            if (MainCanvas.paused || MainCanvas.hidden) {
                return;
            }
            if (owner != null && owner == MainCanvas.instance.currentPage) {
                MainCanvas.showPage(owner);
                if (Core.reshowDisplay) {
                    MainCanvas.display.setCurrent(MainCanvas.instance);
                }
            } else if (Core.viewMode == 2) {
                MainCanvas.refresh();
            }
        }
    }

    @Override
    public final long getTotal() {
        return popupMax;
    }

    @Override
    public final String getMessage() {
        return firstLine;
    }

    @Override
    public final void refresh() {
        MainCanvas.instance.openPopup(secondLine, firstLine, popupValue, popupMax, popupCurrent, popupTotal);
    }

    @Override
    public final void advance(int amount) {
        // Adds to the current value; setProgress replaces it.
        popupValue += amount;
    }

    @Override
    public final void setTotal(long max) {
        this.popupMax = max;
    }

    @Override
    public final void setIndeterminate(boolean indeterminate) {
        ListPanel.indeterminate = indeterminate;
    }

    @Override
    public final boolean isCancelled() {
        // Reads the global Session.aborted flag, so it is shared by every panel.
        return Session.aborted;
    }

    @Override
    public final void setProgress(long value) {
        this.popupValue = value;
    }

    public final String getLog() {
        return log;
    }

    public final void startRefresh() {
        // While a refresh task is still running, only a repaint is requested and no second task is
        // started.
        if (refreshTask != null && !refreshTask.done) {
            dirty = true;
            return;
        }
        refreshTask = null;
        progress = 0L;
        maxValue = 0L;
        ActionTask task = new ActionTask(38);
        refreshTask = task;
        // startedAt is set before scheduling with no delay, so the task's first run already sees
        // it; listMode tells the task which layout is in use.
        task.startedAt = System.currentTimeMillis();
        refreshTask.listMode = !readOnly;
        dirty = true;
        MainCanvas.instance.timer.scheduleAtFixedRate(refreshTask, 0L, 200L);
    }

    public final void appendLog(String text, String suffix) {
        if (Core.logEnabled) {
            // Each entry is text and suffix followed by a newline. dirty is set even when logging
            // is off.
            log = Cp1251Text.concat4(log, text, suffix, "\n");
        }
        dirty = true;
    }

    public final boolean isSelectionVisible() {
        // Relies on the range from the last list paint, so it is stale until the next paint.
        return selected != -1 && selected >= firstVisible && selected <= lastVisible;
    }

    public final void stopRefresh() {
        if (refreshTask != null) {
            progress = 0L;
            maxValue = 0L;
            // startedAt is set to -1 before the task is cancelled, and the bar values are zeroed.
            refreshTask.startedAt = -1L;
            Core.cancelTask(refreshTask);
            refreshTask = null;
        }
    }

    public final void clearLog() {
        log = "";
        dirty = true;
    }

    /**
     * Adopts the page shown when there is no owner. A title is set when the page is missing
     * or not ready, or when in list mode the page is not editable.
     */
    public final void selectCurrent() {
        // Adopting the owner and laying it out happen under this panel's lock. When no owner was
        // set, the shown page is adopted; its state is then set to 2.
        synchronized (this) {
            if (owner == null) {
                owner = MainCanvas.instance.currentPage;
            }
            owner.state = 2;
            if (owner.currentContent == null || !owner.currentContent.ready
                    || !readOnly && !owner.currentContent.editable) {
                int textId;
                // The text id is chosen by the layout: 53361 for read-only, 17456 for list.
                if (readOnly) {
                    textId = 53361;
                } else {
                    textId = 17456;
                }
                owner.setTitle(Core.lookupText(textId), null, null);
            }
            scrollToSelection();
        }
    }

    public final void scrollToSelection() {
        // Only list mode scrolls; layout runs first so that contentHeight is current before it is
        // compared.
        if (!readOnly && owner.currentContent != null) {
            clampSelection();
            owner.layout(true, false);
            // Only scrolls when the content is taller than the view and the selected row ends
            // below the rows' part of the view, above the detail area; otherwise the list starts at
            // its top.
            if (selected != -1 && owner.currentContent != null && owner.currentContent.contentHeight > owner.height
                    && (1 + selected) * computeRowHeight() > owner.height - ((lineHeight() << 2) + 4)) {
                // With a row height of 34 and selected 10, the target is 9 × 34 + 17 = 323, capped
                // at the largest scroll, contentHeight - height.
                owner.currentContent.scrollTo(0, Core.min((selected - 1) * computeRowHeight() + (computeRowHeight() >> 1),
                        owner.currentContent.contentHeight - owner.height));
            } else if (owner.currentContent != null) {
                owner.currentContent.scrollTo(0, 0);
            }
        }
    }
}
