import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The game, opened from the extras submenu, is played with the arrows until a line clears
 * and the score rises; the right soft key quits it with its state saved ("egg"), and after a
 * restart the same command resumes it where it was. Then the rules it rests on: runs of three or
 * more equal cells clear, each cell scoring one, the cells above fall and a chained run clears too;
 * and the saved state restores the board, the piece, the score and the level.
 */
public class GameTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void gamePlayedUntilALineClearsQuitAndResumedAfterARestart() throws Exception {
		File home = folder.newFolder();
		Emulator.runInNewProgram(GameTest.class, "playUntilALineClearsAndQuit", home);
		Emulator.runInNewProgram(GameTest.class, "resumeWhereItWas", home);
	}

	static void playUntilALineClearsAndQuit() throws Exception {
		TetrisGame game = openGame();
		// One colour is gathered in the bottom row from the left, the bottom cell of a piece turned to
		// it; the pieces without it go to the right-hand columns.
		int target = game.piece.values[2];
		int column = 0;
		int spare = 0;
		for (int pieces = 0; nextPiece(game) && game.score == 0 && pieces < 40; pieces++) {
			int[] values = game.piece.values;
			int col;
			if (values[0] == target || values[1] == target || values[2] == target) {
				while (game.piece.values[2] != target) {
					press(game, Emulator.UP);
				}
				col = column++;
			} else {
				col = 6 - spare++ % 3;
			}
			while (game.piece.column != col && press(game, game.piece.column > col ? Emulator.LEFT : Emulator.RIGHT)) {
			}
			for (int row = game.piece.row; press(game, Emulator.DOWN) && game.piece.row > row; row = game.piece.row) {
			}
		}
		assertTrue("score " + game.score, game.score > 0);
		Emulator.key(Emulator.SOFT_RIGHT);
		assertEquals(MainCanvas.instance, Emulator.display().getCurrent());
		assertEquals(MainCanvas.MENU, MainCanvas.leftSlot);
		DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(System.getProperty("user.home"), "game")));
		out.writeUTF(Arrays.deepToString(game.board) + Arrays.toString(game.piece.values) + game.piece.column);
		out.writeInt(game.score);
		out.close();
	}

	static void resumeWhereItWas() throws Exception {
		TetrisGame game = openGame();
		DataInputStream in = new DataInputStream(new FileInputStream(new File(System.getProperty("user.home"), "game")));
		assertEquals(in.readUTF(), Arrays.deepToString(game.board) + Arrays.toString(game.piece.values) + game.piece.column);
		assertEquals(in.readInt(), game.score);
		in.close();
		assertTrue(game.paused);
		// The left soft key goes on with it; a swipe to the left moves the piece a column.
		Emulator.key(Emulator.SOFT_LEFT);
		final int column = game.piece.column;
		final TetrisGame resumed = game;
		Emulator.display().pointerPressed(120, 100);
		Emulator.display().pointerDragged(120 - TetrisGame.cellSize, 100);
		Emulator.display().pointerReleased(120 - TetrisGame.cellSize, 100);
		Emulator.waitFor("the piece to move left", new Emulator.Condition() {
			public boolean holds() {
				return resumed.piece.column == column - 1;
			}
		});
	}

	private static TetrisGame openGame() throws Exception {
		Emulator.menu("menu:41473", String.valueOf(MainCanvas.GAME));
		return ((PlayerCanvas) Emulator.display().getCurrent()).game;
	}

	/** Presses the key and waits for the game loop to move the piece; false when it did not move. */
	private static boolean press(TetrisGame game, int key) throws Exception {
		String before = position(game);
		Emulator.display().keyPressed(key);
		Emulator.display().keyReleased(key);
		for (long end = System.currentTimeMillis() + 400; System.currentTimeMillis() < end; Thread.sleep(5)) {
			if (!position(game).equals(before)) {
				return true;
			}
		}
		return false;
	}

	private static String position(TetrisGame game) {
		return game.piece.column + "," + game.piece.row + Arrays.toString(game.piece.values);
	}

	/** Waits until the last piece has landed, its runs cleared, and the next one has come; false at the game's end. */
	private static boolean nextPiece(final TetrisGame game) throws Exception {
		Emulator.waitFor("the next piece", new Emulator.Condition() {
			public boolean holds() {
				return game.piece.row == 1 - Dice.size && game.pendingClears == 0 && !game.clearing || game.gameOver;
			}
		});
		return !game.gameOver;
	}

	@Test
	public void runsOfThreeOrMoreClearScoringEachCellAndChainedRunsClearToo() throws Exception {
		Emulator.start();
		// Bottom row 1 1 . 1; above it 2 at columns 1 and 3; the piece 2 2 1 rests in column 2.
		int[][] board = new int[7][16];
		board[0][15] = board[1][15] = board[3][15] = 1;
		board[1][14] = board[3][14] = 2;
		final TetrisGame game = newGame(board, new int[] {2, 2, 1}, 2, 13, 0);
		game.togglePause();
		Image image = Image.createImage(176, 220);
		Graphics g = image.getGraphics();
		// The landing waits for the clears, which the canvas paints one cell per 100 ms.
		for (long end = System.currentTimeMillis() + 10000; game.score < 7 || game.pendingClears > 0 || game.clearing; Thread.sleep(20)) {
			assertTrue("score " + game.score, System.currentTimeMillis() < end);
			game.paint(g);
		}
		game.pause();
		// 1 1 1 1 cleared (4), then 2 2 2 fallen into the bottom row (3); the last 2 fell to it.
		assertEquals(7, game.score);
		int[][] expected = new int[7][16];
		expected[2][15] = 2;
		assertArrayEquals(expected, game.board);
	}

	@Test
	public void savedStateRestoresBoardPieceScoreAndLevel() throws Exception {
		Emulator.start();
		int[][] board = new int[7][16];
		board[0][15] = 4;
		board[6][15] = 5;
		TetrisGame game = newGame(board, new int[] {1, 2, 3}, 4, 5, 0);
		game.score = 123;
		game.level = 2;
		byte[] saved = game.serialize();
		TetrisGame resumed = newGame(null, null, 0, 0, 0);
		resumed = new TetrisGame(TetrisGame.decodeState(saved), 176, 200, 0, canvas(), resumed.worker);
		assertArrayEquals(board, resumed.board);
		assertArrayEquals(new int[] {1, 2, 3}, resumed.piece.values);
		assertEquals(4, resumed.piece.column);
		assertEquals(5, resumed.piece.row);
		assertEquals(123, resumed.score);
		assertEquals(2, resumed.level);
		assertTrue(resumed.paused);
		// A damaged save is no game: PlayerCanvas starts a new one.
		assertNull(TetrisGame.decodeState(Arrays.copyOf(saved, saved.length - 4)));
	}

	/** A pause and a resume within one pass of the game loop: the loop goes on, and no second one runs. */
	@Test
	public void quickPauseAndResumeKeepOneGameLoop() throws Exception {
		Emulator.start();
		TetrisGame game = newGame(new int[7][16], new int[] {1, 2, 3}, 3, 0, 0);
		loops.removeAllElements();
		game.togglePause();
		Thread.sleep(30);
		game.pause();
		game.togglePause();
		Thread.sleep(300);
		int running = 0;
		for (int i = 0; i < loops.size(); i++) {
			running += ((Thread) loops.elementAt(i)).isAlive() ? 1 : 0;
		}
		game.pause();
		assertEquals(1, running);
	}

	/** The threads that ran a game loop of newGame. */
	private static final Vector loops = new Vector();

	/** A game of the default size whose loop runs on its own thread; a null board starts a new game. */
	private static TetrisGame newGame(int[][] board, int[] values, int index, int count, int score) {
		final TetrisGame[] game = new TetrisGame[1];
		Runnable worker = new Runnable() {
			public void run() {
				loops.addElement(Thread.currentThread());
				game[0].gameLoop();
			}
		};
		Object[] state = new Object[11];
		if (board != null) {
			state[2] = board;
			state[4] = values;
			state[5] = new int[] {3, 4, 5};
			state[6] = new Integer(index);
			state[7] = new Integer(count);
		}
		game[0] = new TetrisGame(state, 176, 200, 0, canvas(), worker);
		return game[0];
	}

	private static Canvas canvas() {
		return new Canvas() {
			protected void paint(Graphics g) {
			}
		};
	}
}
