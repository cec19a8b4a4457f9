import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Array;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A single column of Dice.size coloured cells falls into a boardCols × boardRows grid. Lines of
 * Dice.size equal colours, straight or diagonal, are cleared. gameLoop runs on the worker thread
 * and moves the piece, while paint() advances the clear animation and gravity, so a landing waits
 * on painting.
 */
public final class TetrisGame {

    // Board dimensions; centerColumn == boardCols / 2.
    public static int boardCols = 7;
    /**
     * These static sizes are shared by every instance and rewritten by each constructor.
     * clearBoard and the loops size their work from them, so every grid must be at least boardCols
     * × boardRows.
     */
    public static int boardRows = 16;
    public static int centerColumn = 3;

    // Bold proportional font used for the score and level readout.
    public static final Font scoreFont = Font.getFont(
        Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    public final Canvas canvas;   // the Canvas we present on (set to full screen)
    /**
     * setAction notifies this object to cut the loop's 100 ms wait short.
     */
    public final Runnable worker;    // game loop runnable, also used as the wait lock

    /**
     * Row 0 is the top. The falling piece's rows grow downward from piece.getRow(), which may be
     * negative above the board.
     */
    public int[][] board;            // [col][row] piece colour id (0 = empty)
    public final Dice piece;         // current and next falling piece

    public boolean needsRedraw;      // a repaint has been requested
    public long lastTickTime;        // millis of the previous clear-animation step
    public boolean dirty = true;     // full board redraw required

    // Clipped screen geometry of the current game area.
    public int width;
    public int height;
    public int offsetY;              // y origin of the game-area band

    // Scratch buffers reused by the algorithms below.
    public final int[][] visitPath;
    public final int[][] clearMask;

    public static int cellSize;               // size of one cell in pixels
    /**
     * Null or non-Integer entries read as 0, which the constructor treats as "use the default".
     */
    public static int toInt(Object o) {
        return (o != null && (o instanceof Integer))
            ? ((Integer) o).intValue() : 0;
    }

    public int boardX;               // board origin in pixels (x)
    public int boardY;               // board origin in pixels (y)
    public int scoreX;               // x of the score readout

    public int pendingAction;        // key action for the next loop step (0 = none)
    public int pendingClears;        // count of marked cells still to clear
    public boolean clearing;         // gravity pending after the clears
    public int dropDelay;            // ms between automatic drops
    public int baseDropDelay;        // ms between drops at level 1
    public boolean paused;
    public boolean repaintPending;
    public int score;
    public int level;

    // Set while a game loop runs; cleared, under the worker lock, when it exits.
    public boolean running;
    // Time of the last paint in milliseconds.
    public long frameTime;
    // Set when a new piece cannot be placed at the spawn position.
    public boolean gameOver;

    /**
     * Waiting on the worker monitor lets setAction's notify wake the loop early. Any exception,
     * including interruption, just ends the wait.
     */
    private void sleep(long millis) {
        try {
            synchronized (worker) {
                worker.wait(millis);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Id 0 (empty) is light grey and 1 to 6 are piece colours. Any other id falls back to
     * 0x696969, the same grey as the background band.
     */
    private static int colorOf(int id) {
        switch (id) {
            case 0:  return 0xAAAAAA;
            case 1:  return 0x0000FF;
            case 2:  return 0x00FF00;
            case 3:  return 0xFF0000;
            case 4:  return 0xFFFF00;
            case 5:  return 0xFF00FF;
            case 6:  return 0x00FFFF;
            default: return 0x696969;
        }
    }

    /**
     * state must hold at least 11 entries, as decodeState returns: 0 columns, 1 rows, 2 board, 3
     * die size, 4 and 5 the piece values, 8 and 9 score and level, 10 drop delay. Missing or non-positive sizes fall back
     * to 7, 16 and 3.
     */
    public TetrisGame(Object[] state, int maxWidth, int maxHeight, int y, Canvas canvas, Runnable worker) {
        this.piece = new Dice();

        this.canvas = canvas;
        canvas.setFullScreenMode(true);

        this.worker = worker;

        // Persisted state: columns, rows, board, dice size, drop delay.
        int boardWidth = toInt(state[0]);
        boardCols = boardWidth > 0 ? boardWidth : 7;
        centerColumn = boardCols / 2;

        int boardHeight = toInt(state[1]);
        boardRows = boardHeight > 0 ? boardHeight : 16;

        boolean restored = false;
        // A stored board is used as is, so it must be int[boardCols][boardRows] for the sizes in
        // entries 0 and 1. The piece is restored only when both its value arrays are present.
        if (state[2] != null) {
            board = ((int[][]) state[2]);
            if (state[4] != null && state[5] != null) {
                restored = true;
                piece.restore(state);
            }
        }

        int dieSize = toInt(state[3]);
        Dice.size = dieSize > 0 ? dieSize : 3;

        int dropMs = toInt(state[10]);
        // Stored delays of 500 ms or less are replaced by 1000.
        baseDropDelay = dropMs > 500 ? dropMs : 1000;
        dropDelay = baseDropDelay;

        if (!restored) {
            piece.reset();
            board = new int[boardCols][boardRows];
        } else {
            // A resumed game starts paused, and togglePause starts the loop thread.
            paused = true;
            score = toInt(state[8]);
            level = toInt(state[9]);
        }

        clearMask = new int[boardCols][boardRows];
        // markMatches writes visitPath entries up to Dice.size - 1, so Dice.size must not exceed
        // boardRows.
        visitPath = new int[boardRows][2];

        // Geometry first, then start the first piece on a fresh board.
        layout(maxWidth, maxHeight, y);
        if (!restored) {
            newGame();
        }
        requestRepaint();
    }

    // Place the current piece at the spawn row. Fails -> game over.
    private void spawnPiece(boolean firstOver) {
        piece.rollAll(firstOver);
        // Clearing pendingAction stops a key meant for the landed piece from moving the new one.
        pendingAction = 0;
        // Cells above row 0 never collide, so only a filled area at the top ends the game.
        if (collides(0, 0)) {
            gameOver = true;
        }
    }

    public final void togglePause() {
        paused = !paused;
        if (!paused) {
            // gameLoop returns once it sees paused, so each resume needs a fresh thread; one started
            // before the old loop has seen the pause returns at once, and the old loop goes on.
            new Thread(worker).start();
        }
    }

    public final void requestRepaint() {
        dirty = true;
        // serviceRepaints blocks until paint() has run. needsRedraw stays set until a paint ends
        // with no follow-up pending, so requests in the meantime only mark the board dirty.
        if (!needsRedraw) {
            needsRedraw = true;
            canvas.repaint();
            canvas.serviceRepaints();
        }
        repaintPending = true;
    }

    public final void gameLoop() {
        synchronized (worker) {
            if (running) {
                return;
            }
            running = true;
        }
        long previous = System.currentTimeMillis();

        boolean needsPaint = false;

        while (true) {
            // The pause is seen and running cleared in one step, so a resume either finds this
            // loop running or starts the next one.
            synchronized (worker) {
                if (paused) {
                    running = false;
                    return;
                }
            }
            boolean moved = false;

            long tick = System.currentTimeMillis();

            // User input handling.
            switch (this.pendingAction) {
            case Canvas.UP:
                this.piece.rotateLeft();
                moved = true;
                break;
            case Canvas.LEFT:
                if (!this.collides(-1, 0)) {
                    this.piece.decrementColumn();
                }
                moved = true;
                break;
            case 3:
            case 4:
            default:
                break;
            case Canvas.RIGHT:
                if (!this.collides(1, 0)) {
                    this.piece.incrementColumn();
                }
                moved = true;
                break;
            case Canvas.DOWN:
                if (canFall())
                	this.piece.incrementRow();
                moved = true;
                break;
            }

            // Each posted action is applied at most once. A second setAction before this point
            // replaces the first.
            this.pendingAction = 0;

            // needsPaint also carries the automatic drop from the end of the previous pass, so
            // that move is painted here.
            if (needsPaint |= moved) {
                this.requestRepaint();
                needsPaint = false;
            }

            long elapsedTime = System.currentTimeMillis() - tick;
            // Input is polled about every 100 ms; for example, a pass taking 30 ms then sleeps 70
            // ms.
            if (elapsedTime < 100L) {
                this.sleep(100 - elapsedTime);
            } else {
                Thread.yield();
            }

            tick = System.currentTimeMillis();

            // The automatic drop happens once dropDelay ms have passed since the last drop or
            // landing. After game over the loop keeps polling but nothing falls.
            if (this.gameOver || tick - previous < this.dropDelay) {
                continue;
            }

            if (!canFall()) // next piece
            {
                // Copy the landed dice into the board.
                for (int i = -1 + piece.size; i >= 0; --i) {
                	int piecePosCol = piece.getColumn();
                	int piecePosRow = i + piece.getRow();
                	
                    // Cells still above the top row are discarded when the piece lands.
                    if (piecePosRow >= 0) {
                        board[piecePosCol][piecePosRow] = piece.getValues()[i];
                    }
                }

                piece.resetPosition();

                // Check for tetris/tetrii
                markMatches();

                if (pendingClears > 0) {
                    // Do the clearing animation.
                    lastTickTime = System.currentTimeMillis();
                    requestRepaint();
                }

                // Only paint() lowers pendingClears and resets clearing. This loop therefore waits
                // until the canvas has painted the whole clear and settle sequence, including
                // chained clears.
                while (pendingClears > 0 || clearing) {
                    sleep(50L);
                }

                // Start new piece
                spawnPiece(false);
            } else {
                piece.incrementRow();
            }
            // The new piece starts with a full dropDelay wait.
            previous = System.currentTimeMillis();
            // Repaint on the next loop step.
            needsPaint = true;
        }
    }

    // ---------------------------------------------------------- state reuse

    /**
     * Decode the compact serialized resume state into a handler state object array.
     */
    public static Object[] decodeState(byte[] data) {
        // The layout is repeated records of index, type and payload ints, then a trailing int
        // giving the record bytes. Returns null when the trailer disagrees with the length or any
        // read or store fails, for example on an index outside 0..10.
        Object[] state = new Object[11];
        try {
            int pos = 0;
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

            int packetSize = Core.readInt(data, data.length - 4);
            // Example: one int record is 12 bytes, so the whole array must be 16 bytes with a
            // trailer of 12.
            if (packetSize + 4 != data.length) {
                return null;
            }

            // pos counts the bytes consumed, so the trailer itself is never read as a record.
            while (pos < packetSize) {
                int fieldIndex = in.readInt(); pos += 4;
                int fieldType = in.readInt(); pos += 4;

                if (fieldType == 0) {
                	// TYPE_NULL
                    state[fieldIndex] = null;
                } else if (fieldType == 1) {
                	// TYPE_INT
                    state[fieldIndex] = new Integer(in.readInt());
                    pos += 4;
                } else if (fieldType == 2) {
                	// TYPE_INT_ARRAY
                    int len = in.readInt(); pos += 4;
                    int[] values = new int[len];

                    for (int k = 0; k < values.length; k++) {
                        values[k] = in.readInt(); pos += 4;
                    }
                    

                    state[fieldIndex] = values;
                } else if (fieldType == 3) {
                	// TYPE_INT_ARRAY_2
                    int len1 = in.readInt(); pos += 4;
                    int len2 = in.readInt(); pos += 4;
                    // The second dimension is read once, matching serialize, which writes only
                    // matrix[0].length. The result is always rectangular.
                    int[][] array = (int[][]) Array.newInstance(int.class, new int[] {len1, len2});

                    for (int row = 0; row < array.length; row++) {
                        for (int col = 0; col < array[row].length; col++) {
                            array[row][col] = in.readInt(); pos += 4;
                        }
                    }
                    

                    state[fieldIndex] = array;
                }
            }

            return state;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Serialize the current game state to a byte array that can be restored later.
     */
    public final byte[] serialize() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        // Build the handler state object array from the current fields.
        Object[] state = new Object[11];
        // Entries follow the constructor's layout, with column, row, score and level in 6 to 9.
        state[0] = new Integer(boardCols);
        state[1] = new Integer(boardRows);
        state[2] = this.board;
        state[3] = new Integer(Dice.size);
        state[4] = piece.getValues();
        state[5] = piece.getNextValues();
        state[6] = new Integer(piece.getColumn());
        state[7] = new Integer(piece.getRow());
        state[8] = new Integer(score);
        state[9] = new Integer(level);
        state[10] = new Integer(dropDelay);

        // fsize counts every byte before the trailer. An int record is 12 bytes, an int[] of n is
        // 12 + 4n, and an int[][] of c × r is 16 + 4cr, so the default 7 × 16 board adds 464.
        int fsize = 0;

        try {
            for (int index = 0; index < state.length; index++) {
                Object value = state[index];
                out.writeInt(index);
                fsize += 4;

                if (value == null) {
                    out.writeInt(0); // TYPE_NULL
                    fsize += 4;
                } else if (value instanceof Integer) {
                    out.writeInt(1); // TYPE_INT
                    fsize += 4;
                    out.writeInt(((Integer) value).intValue());
                    fsize += 4;
                } else if (value instanceof int[]) {
                    out.writeInt(2); // TYPE_INT_ARRAY
                    fsize += 4;

                    int[] array = (int[]) value;
                    out.writeInt(array.length);
                    fsize += 4;

                    for (int k = 0; k < array.length; k++) {
                        out.writeInt(array[k]);
                        fsize += 4;
                    }
                } else if (value instanceof int[][]) {
                    out.writeInt(3); // TYPE_INT_ARRAY_2
                    fsize += 4;

                    int[][] matrix = (int[][]) value;
                    out.writeInt(matrix.length);
                    fsize += 4;

                    // Every row is assumed to have the length of row 0. An array with no rows
                    // throws, and serialize returns null.
                    out.writeInt(matrix[0].length);
                    fsize += 4;

                    // The board goes out column by column because it is indexed [col][row].
                    for (int row = 0; row < matrix.length; row++) {
                        for (int col = 0; col < matrix[0].length; col++) {
                            out.writeInt(matrix[row][col]);
                            fsize += 4;
                        }
                    }
                }
            }
            // Append the payload length in bytes as the final entry.
            out.writeInt(fsize);
            return bytes.toByteArray();
        } catch (Exception e) {
        }

        return null;
    }

    // ------------------------------------------------------------------ layout

    /**
     * Compute on-canvas geometry for the current width/height/offsetY.
     */
    public final void layout(int clipWidth, int clipHeight, int yOffset) {
        width = clipWidth;
        height = clipHeight;
        offsetY = yOffset;

        // Cell size leaves room on the right for the score readout.
        int cellW = width / (3 + boardCols);
        int cellH = height / boardRows;
        cellSize = cellW <= cellH ? cellW : cellH;

        boardX = (width / 2) - ((cellSize * boardCols) / 2);
        boardY = offsetY + (height / 2) - ((cellSize * boardRows) / 2);
        scoreX = width - (boardX / 2);
    }

    // ------------------------------------------------------------------ paint

    public final void paint(Graphics g) {
        repaintPending = false;

        frameTime = System.currentTimeMillis();

        if (pendingClears > 0) {
            // Animate clears, 100 ms per cleared cell.
            if (Core.max(0L, frameTime - lastTickTime) >= 100L) {
                lastTickTime = System.currentTimeMillis();

                seek:
                for (int y = 0; y < boardRows; y++) {
                    for (int x = 0; x < boardCols; x++) {
                        if (clearMask[x][y] != 0) {
                            score++;
                            board[x][y] = 0;
                            clearMask[x][y] = 0;
                            pendingClears--;
                            // clearing turns true only on the last cell, handing over to the
                            // gravity branch below.
                            clearing = (pendingClears == 0);
                            break seek;
                        }
                    }
                }

                // Example: a score of 250 gives level 3 and a 980 ms drop delay. The 500 ms floor
                // is reached at level 51. The delay is recomputed from 1000, not from
                // baseDropDelay.
                level = 1 + score / 100;
                dropDelay = 1000 - 10 * (-1 + level);
                if (dropDelay < 500) {
                    dropDelay = 500;
                }
                dirty = true;
            }

            // Another step remains, so request another paint immediately.
            needsRedraw = true;
            repaintPending = true;
        } else if (clearing) {
            // All clears scored: let blocks fall, then look for further tetrii.
            if (settleColumns(true)) {
                if (Core.max(0L, frameTime - lastTickTime) >= 100L) {
                    lastTickTime = System.currentTimeMillis();
                    settleColumns(false);

                    markMatches();
                    clearing = false;
                    dirty = true;
                }
            } else {
                clearing = false;
            }

            needsRedraw = true;
            repaintPending = true;
        }

        if (dirty) {
            // Grey band behind the game area, then the board cells.
            g.setColor(6908265);
            g.fillRect(0, offsetY, width, height);

            for (int x = 0; x < boardCols; x++) {
                for (int y = 0; y < boardRows; y++) {
                    g.setColor(colorOf(board[x][y]));
                    g.fillRect(boardX + (x * cellSize), boardY + (y * cellSize), cellSize, cellSize);

                    // Black outline around every cell.
                    g.setColor(0);
                    g.drawRect(boardX + (x * cellSize), boardY + (y * cellSize), cellSize, cellSize);
                }
            }

            // Falling die cells that are inside the visible area.
            int[] values = piece.getValues();
            for (int row = 0; row < values.length; row++) {
                if (row + piece.getRow() >= 0) {
                    g.setColor(colorOf(values[row]));
                    g.fillRect(boardX + (piece.getColumn() * cellSize), boardY + ((row + piece.getRow()) * cellSize), cellSize, cellSize);

                    g.setColor(0);
                    g.drawRect(boardX + (piece.getColumn() * cellSize), boardY + ((row + piece.getRow()) * cellSize), cellSize, cellSize);
                }
            }

            // Readout lines are spaced by the larger of the cell size and the font height, so the
            // text never overlaps.
            int lineStep = (cellSize > scoreFont.getHeight()) ? cellSize : scoreFont.getHeight();
            g.setFont(scoreFont);
            g.setColor(0xFFFFFF);
            // Each string is centred on scoreX.
            g.drawString("Score", scoreX, boardY + lineStep, Graphics.HCENTER | Graphics.TOP);
            g.drawString(Integer.toString(score), scoreX, boardY + (lineStep << 1), Graphics.HCENTER | Graphics.TOP);
            g.drawString("Level", scoreX, boardY + (lineStep * 3), Graphics.HCENTER | Graphics.TOP);
            g.drawString(Integer.toString(level), scoreX, boardY + (lineStep << 2), Graphics.HCENTER | Graphics.TOP);

            // The pause message takes precedence over the game-over message.
            if (paused) {
                g.setColor(15785984);
                g.drawString("Paused", boardX + ((cellSize * boardCols) / 2), boardY + ((cellSize * boardRows) / 2), Graphics.HCENTER | Graphics.TOP);
            } else if (gameOver) {
                g.setColor(15204352);
                g.drawString("Game Over", boardX + ((cellSize * boardCols) / 2), boardY + ((cellSize * boardRows) / 2), Graphics.HCENTER | Graphics.TOP);
            }

            // Upcoming dice, drawn near the score readout.
            int nextY = ((boardY + (lineStep << 2)) + (cellSize * boardRows)) / 2 - ((cellSize * Dice.size) / 2);
            int[] nextValues = piece.getNextValues();
            for (int row = 0; row < nextValues.length; row++) {
                g.setColor(colorOf(nextValues[row]));
                g.fillRect(-cellSize / 2 + scoreX, nextY + (row * cellSize), cellSize, cellSize);

                g.setColor(0);
                g.drawRect(-cellSize / 2 + scoreX, nextY + (row * cellSize), cellSize, cellSize);
            }
        }

        dirty = false;
        // needsRedraw is cleared only when no follow-up is pending, so the next requestRepaint can
        // trigger a repaint again.
        if (repaintPending) {
            // Keep repainting while the clear animation runs.
            canvas.repaint();
        } else if (needsRedraw) {
            needsRedraw = false;
        }
    }

    // ------------------------------------------------------------------ input

    public final void setAction(int action) {
        // Input that arrives while paused is dropped.
        if (!paused) {
            pendingAction = action;
            synchronized (worker) {
                worker.notify();
            }
        }
    }

    // ---------------------------------------------------------- gravity / clear

    /**
     * Let every floating cell settle one row down. Returns whether anything fell,
     * or (when probe is set) whether anything could fall.
     */
    private boolean settleColumns(boolean probe) {
        // Each move reruns the whole pass recursively, so a non-probe call returns only when no
        // cell has an empty cell below it. Recursion depth grows with the number of moves. A probe
        // leaves the board unchanged.
        boolean fell = false;

        for (int y = 0; y < boardRows; y++) {
            for (int x = 0; x < boardCols; x++) {
                if (board[x][y] != 0 && y < (-1 + boardRows) && board[x][y + 1] == 0) {
                    if (probe) {
                        return true;
                    }
                    board[x][y + 1] = board[x][y];
                    board[x][y] = 0;

                    // Settle everything again so chains fall correctly.
                    settleColumns(false);
                    fell = true;
                }
            }
        }

        return fell;
    }

    /**
     * Return true if the current die can still move one cell down.
     */
    private boolean canFall() {
        return !collides(0, 1);
    }

    /**
     * Return true when the current piece, offset by (colOffset, rowOffset), would
     * hit the walls, the floor, or any stored cell.
     */
    private boolean collides(int colOffset, int rowOffset) {
        // The piece is one column wide, so only its column and each cell's row are tested. Rows
        // above the top never collide.
        for (int i = 0; i < Dice.size; ++i) {
            int col = colOffset + piece.getColumn();
            int row = rowOffset + (i + piece.getRow());

            if (col < 0 || col >= boardCols || row >= boardRows || (row >= 0 && board[col][row] != 0)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Scan for tetrii from every occupied cell, mark them in clearMask, and count
     * them. Returns true when at least one group was found.
     */
    private boolean markMatches() {
        // Only the first Dice.size path entries are reset. markGroup writes each entry before
        // reading it.
        clearBoard(clearMask);
        for (int k = 0; k < Dice.size; k++) {
            visitPath[k][0] = -1;
            visitPath[k][1] = -1;
        }

        boolean found = false;
        for (int y = 0; y < boardRows; y++) {
            for (int x = 0; x < boardCols; x++) {
                int val = board[x][y];
                if (val != 0) {
                    visitPath[0][0] = x;
                    visitPath[0][1] = y;

                    // With every start cell tried, these directions cover vertical, horizontal and
                    // both diagonal lines.
                    boolean f1 = markGroup(0, 1, val, 0);
                    boolean f2 = markGroup(1, 1, val, 0);
                    boolean f3 = markGroup(1, 0, val, 0);
                    boolean f4 = markGroup(-1, 0, val, 0);
                    boolean f5 = markGroup(-1, 1, val, 0);

                    found |= f1 | f2 | f3 | f4 | f5;
                }
            }
        }

        // Marked cells are counted, not groups, so a cell shared by two lines is cleared and
        // scored once.
        int total = 0;
        for (int y = boardRows; --y >= 0; ) {
            for (int x = boardCols; --x >= 0; ) {
                if (clearMask[x][y] != 0) {
                    total++;
                }
            }
        }
        pendingClears = total;

        return found;
    }

    /**
     * Recursive tetrii search from (x,y). The searched direction is (stepX, stepY).
     * Returns true and records the mask when Dice.size cells match colour `val`.
     */
    private boolean markGroup(int stepX, int stepY, int val, int offset) {
        // visitPath[offset] holds the last matched cell, and the next one is stored at offset + 1.
        int x = stepX + visitPath[offset][0];
        int y = stepY + visitPath[offset][1];

        if (x < 0 || x >= boardCols || y < 0 || y >= boardRows || board[x][y] != val) {
            return false;
        }

        visitPath[1 + offset][0] = x;
        visitPath[1 + offset][1] = y;

        boolean found = false;
        // Example with Dice.size 3: A at 0, B at 1 and C at 2 marks all three. Recursion continues
        // along the run, so each start marks its first Dice.size cells and later starts mark the
        // rest.
        if ((1 + offset) >= (-1 + Dice.size)) {
            for (int h = 0; h < Dice.size; h++) {
                clearMask[visitPath[h][0]][visitPath[h][1]] = val;
            }
            found = true;
        }

        return found | markGroup(stepX, stepY, val, 1 + offset);
    }

    // -------------------------------------------------------------- game state

    /**
     * Reset to a fresh game: cleared board, first die.
     */
    public final void newGame() {
        // gameOver is cleared after spawnPiece, so newGame always leaves the game running.
        clearBoard(board);
        clearBoard(clearMask);
        spawnPiece(true);
        score = 0;
        level = 1;
        this.dropDelay = baseDropDelay;
        paused = false;
        gameOver = false;
    }

    /**
     * Pause the game loop.
     */
    public final void pause() {
        paused = true;
    }

    private static void clearBoard(int[][] board) {
        for (int x = 0; x < boardCols; x++) {
            for (int y = 0; y < boardRows; y++) {
                board[x][y] = 0;
            }
        }
    }
}
