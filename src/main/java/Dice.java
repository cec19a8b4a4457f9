/*
 * Models a falling piece of size dice plus a preview of the next piece, with a row and column
 * position on a board whose center column comes from TetrisGame. The static size must be set
 * before any instance is built or reset, because both value arrays are sized from it.
 * rollAll(false) moves the preview into the current values and rolls a new preview. Passing true,
 * as the constructor and reset do, rolls both sets fresh. One time-seeded Random shared by all
 * instances supplies every roll.
 */
import java.util.Random;

public final class Dice {
    public static final Random random = new Random(System.currentTimeMillis());
    public static int size;

    public int column;
    public int[] values;
    public int[] nextValues;
    public int row;

    public Dice() {
        this.values = new int[size];
        this.nextValues = new int[size];
        rollAll(true);
    }

    private static int rollDie() {
        // Takes Core.abs of a random int, reduces it mod 6 and adds 1, so a non-negative result
        // gives a face from 1 to 6.
        return 1 + Core.abs(random.nextInt()) % 6;
    }

    public final int getColumn() {
        return this.column;
    }

    public final void reset() {
        this.values = new int[size];
        this.nextValues = new int[size];
        rollAll(true);
    }

    /**
     * The preview is rolled again in every case, so after rollAll(false) the old preview is now
     * current and a new one waits.
     */
    public final void rollAll(boolean forceRoll) {
        for (int i = 0; i < size; i++) {
            this.values[i] = forceRoll ? rollDie() : this.nextValues[i];
            this.nextValues[i] = rollDie();
        }

        this.column = TetrisGame.centerColumn;
        // With size 3, row starts at -2. resetPosition starts one lower, at -size.
        this.row = 1 - size;
    }

    public final void restore(Object[] state) {
        // Slots 4 to 7 of the saved state hold the values, next values, column and row. The arrays
        // are taken by reference.
        this.values = (int[]) state[4];
        this.nextValues = (int[]) state[5];
        this.column = TetrisGame.toInt(state[6]);
        this.row = TetrisGame.toInt(state[7]);
    }

    public final int[] getValues() {
        return this.values;
    }

    public final int getRow() {
        return this.row;
    }

    public final void resetPosition() {
        this.column = TetrisGame.centerColumn;
        this.row = -size;
    }

    public final int[] getNextValues() {
        return this.nextValues;
    }

    public final void rotateLeft() {
        // Shifts the values one place toward index 0 and wraps the first to the end, so [4, 2, 6]
        // becomes [2, 6, 4].
        int rotated = this.values[0];
        System.arraycopy(this.values, 1, this.values, 0, size - 1);
        this.values[size - 1] = rotated;
    }

    public final void incrementRow() {
        this.row++;
    }

    public final void decrementColumn() {
        this.column--;
    }

    public final void incrementColumn() {
        this.column++;
    }
}
