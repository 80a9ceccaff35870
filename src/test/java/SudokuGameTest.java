/*
 * Drives the Sudoku MIDlet through the MicroEmulator, as a phone user would, and checks the
 * states, fields and saved record it leaves behind. Most tests first call start() or startLevel(),
 * which open the game and wait for its loop. They then send keys with press() or hold() and wait
 * for game states with waitFor(). Private fields and methods of SudokuGame are read, set and
 * called by reflection through get, set and call. Boards are indexed board[col][row], so a cell is
 * {col, row}, as findCell returns it and moveCursor expects it. The record store "xx" holds what
 * saveGame wrote and is shared by every test in the run.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The jobs as a player meets them: the emulator is set up (its own start of X ends at the trial
 * check), then each test starts the game behind the check with new X().startGame() and sends keys
 * to the canvas as a phone does.
 */
public class SudokuGameTest {

	/**
	 * Soft-key codes as the full-screen canvas passes them to keyPressed; they are sent as raw
	 * codes, not through getKeyCode.
	 */
	private static final int LEFT_SOFT = -6;
	private static final int RIGHT_SOFT = -7;
	/**
	 * Kept so that stop() can destroy it; null in the tests that build a SudokuGame directly,
	 * which stop() then skips.
	 */
	private X midlet;
	private SudokuGame game;

	@BeforeClass
	public static void setUpEmulator() {
		// Starts the emulator once for the class, with an in-memory record store, and launches X
		// from the test classpath.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "X" });
	}

	/**
	 * The game thread ends by destroying the current MIDlet, so it is waited for before another
	 * start.
	 */
	@After
	public void stop() throws Exception {
		// Also called in the middle of a test to end one launch before the next.
		if (midlet != null) {
			midlet.destroyApp(true);
			waitUntil(() -> destroyed(midlet));
			// Gives the game thread time to end after the destroyed flag is set.
			Thread.sleep(300);
		}
	}

	@Test
	public void trialCheckAnswersUnpaidAndTheGameNeverStarts() throws Exception {
		// Never made the current MIDlet, so only its trial check runs.
		X x = new X();
		x.startApp();
		Thread.sleep(300);
		assertTrue(destroyed(x));
		// A null font and state 0 show that the game screen was never set up.
		assertNull(x.screen.font);
		assertEquals(0, x.screen.state);
	}

	@Test
	public void startLeadsThroughTheSplashesToTheMainMenu() throws Exception {
		start();
		// Only the last five items are compared, because a saved game adds a continue item at the
		// front, as the save test shows.
		int n = game.menuItems.length;
		assertEquals(Arrays.asList("过关模式", "挑战模式", "帮助", "高分榜", "退出"),
				Arrays.asList(game.menuItems).subList(n - 5, n));
	}

	@Test
	public void levelSelectDealsAStoredPuzzleThatTheSolverAnswers() throws Exception {
		start();
		choose("过关模式");
		waitFor(26);
		int best = (Integer) get("bestNormalLevel");
		// For example, a fresh record with bestNormalLevel 0 still allows level 1.
		assertEquals(Math.max(best, 1), get("maxLevel"));
		int max = (Integer) get("maxLevel");
		for (int i = 0; i < max; i++) {
			press(game.getKeyCode(Canvas.DOWN));
		}
		// Down presses stop at maxLevel and do not wrap: from 1 with max 1, one press stays on 1.
		// The up presses that follow return to level 1.
		assertEquals(max, get("selectedLevel"));
		for (int i = 0; i < max; i++) {
			press(game.getKeyCode(Canvas.UP));
		}
		press(game.getKeyCode(Canvas.FIRE));
		waitFor(60);
		assertEquals(1, SudokuGame.level);
		int seed = (Integer) get("puzzleIndex");
		// Stage 0 draws from puzzles 0 to 4.
		assertTrue(seed >= 0 && seed <= 4);
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 9; j++) {
				if (game.board[i][j] != 0) {
					assertEquals(game.board[i][j], game.answerGrid[i][j]);
				}
				assertTrue(game.answerGrid[i][j] != 0);
				// Each given matches the answer, and the answer is full and breaks no rule at any
				// cell.
				assertEquals(true, call("isValidPlacement", game.answerGrid, i, j));
			}
		}
	}

	@Test
	public void cursorWrapsDigitsFillEmptyCellsAndGivensStay() throws Exception {
		startLevel("过关模式");
		press(game.getKeyCode(Canvas.LEFT));
		press(game.getKeyCode(Canvas.UP));
		assertEquals(8, get("selectedCol"));
		// From the top-left cell, LEFT and UP wrap to index 8.
		assertEquals(8, get("selectedRow"));
		press(game.getKeyCode(Canvas.RIGHT));
		press(game.getKeyCode(Canvas.DOWN));
		assertEquals(0, get("selectedCol"));
		assertEquals(0, get("selectedRow"));
		int[] empty = findCell(true);
		moveCursor(empty);
		hold(Canvas.KEY_NUM5);
		assertEquals(5, game.board[empty[0]][empty[1]]);
		hold(Canvas.KEY_NUM0);
		assertEquals(0, game.board[empty[0]][empty[1]]);
		int[] given = findCell(false);
		byte value = game.board[given[0]][given[1]];
		moveCursor(given);
		// A digit other than the given one is pressed, so an unchanged cell proves the press was
		// refused.
		hold(value == 9 ? Canvas.KEY_NUM1 : Canvas.KEY_NUM9);
		assertEquals(value, game.board[given[0]][given[1]]);
	}

	@Test
	public void threeWinsLeadThroughTheResultToTheNextLevel() throws Exception {
		startLevel("过关模式");
		// A full board that breaks the rules is no win.
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 9; j++) {
				if (game.board[i][j] == 0) {
					game.board[i][j] = 1;
				}
			}
		}
		// Gives the game loop time to check the filled board.
		Thread.sleep(300);
		assertEquals(false, get("solved"));
		for (int stage = 1; stage <= 3; stage++) {
			win(stage);
			if (stage < 3) {
				waitFor(60);
				int seed = (Integer) get("puzzleIndex");
				// Stage s draws from puzzles 5s to 5s+4; for example, stage 2 gives 10 to 14.
				assertTrue(seed >= 5 * stage && seed <= 5 * stage + 4);
				assertTrue(findCell(true) != null);
			}
		}
		waitFor(63);
		// The game stays in state 63 for a time before it takes the soft key.
		Thread.sleep(2300);
		press(LEFT_SOFT);
		waitFor(60);
		assertEquals(2, SudokuGame.level);
		assertEquals(0, get("stageIndex"));
		// After the result, the saved record's byte 26 holds the new level, 2.
		assertEquals(2, record()[26]);
	}

	@Test
	public void pauseMenuHintsRevealsAndReturnsToTheMenu() throws Exception {
		startLevel("过关模式");
		int[] empty = findCell(true);
		set("selectedCol", empty[0]);
		set("selectedRow", empty[1]);
		press(LEFT_SOFT);
		assertEquals(true, get("pauseMenuOpen"));
		press(game.getKeyCode(Canvas.DOWN));
		// The second pause item fills the selected cell from answerGrid and leaves coins at 2.
		press(game.getKeyCode(Canvas.FIRE));
		assertEquals(game.answerGrid[empty[0]][empty[1]], game.board[empty[0]][empty[1]]);
		assertEquals(2, get("coins"));
		assertEquals(false, get("pauseMenuOpen"));

		press(LEFT_SOFT);
		press(game.getKeyCode(Canvas.DOWN));
		// The third item shows the whole answer; while it is shown, a 0 does not clear a cell, and
		// FIRE hides it again, bringing back the player's board with its empty cells.
		press(game.getKeyCode(Canvas.FIRE));
		assertTrue(Arrays.deepEquals(game.answerGrid, game.board));
		hold(Canvas.KEY_NUM0);
		assertTrue(Arrays.deepEquals(game.answerGrid, game.board));
		press(game.getKeyCode(Canvas.FIRE));
		assertEquals(false, get("solutionRevealed"));
		assertTrue(findCell(true) != null);

		press(LEFT_SOFT);
		// The first pause item leaves play for the main menu, which then offers resuming the game
		// first.
		press(game.getKeyCode(Canvas.FIRE));
		waitFor(11);
		assertEquals("返回游戏", game.menuItems[0]);
	}

	@Test
	public void inGameMenuResumesAndSavesAPuzzleTheNextLaunchContinues() throws Exception {
		startLevel("过关模式");
		int[] empty = findCell(true);
		moveCursor(empty);
		hold(Canvas.KEY_NUM7);
		// The right soft key opens the main menu during play; resuming keeps the 7 that was
		// entered.
		press(RIGHT_SOFT);
		waitFor(11);
		choose("返回游戏");
		waitFor(60);
		assertEquals(7, game.board[empty[0]][empty[1]]);
		press(RIGHT_SOFT);
		waitFor(11);
		choose("保存题目");
		assertEquals(true, get("awaitingSaveConfirm"));
		// Waits before confirming, so that the confirm prompt is up before FIRE is sent.
		Thread.sleep(300);
		press(game.getKeyCode(Canvas.FIRE));
		assertEquals(false, get("awaitingSaveConfirm"));
		// Copies are taken because the next launch builds a new SudokuGame.
		byte[][] board = copy(game.board);
		byte[][] puzzle = copy((byte[][]) get("puzzle"));
		stop();

		start();
		assertEquals("继续游戏", game.menuItems[0]);
		choose("继续游戏");
		waitFor(60);
		// Continuing loads both the player's board and the puzzle back from the record store.
		assertTrue(Arrays.deepEquals(board, game.board));
		assertTrue(Arrays.deepEquals(puzzle, (byte[][]) get("puzzle")));
	}

	@Test
	public void challengeClockRunsDownToTheEndScreenThatRecordsTheScore() throws Exception {
		startLevel("挑战模式");
		int first = (Integer) get("timeLeft");
		Thread.sleep(300);
		// The clock counts down in milliseconds from at most 1200000 and falls within 300 ms.
		assertTrue(first <= 1200000 && (Integer) get("timeLeft") < first);
		win(1);
		waitFor(60);
		// Stage 1, no whole 20 minutes left, 6 coins: 50 + 0 + 30.
		assertEquals(80, get("score"));
		set("timeLeft", 1);
		waitFor(65);
		Thread.sleep(2100);
		press(RIGHT_SOFT);
		waitFor(11);
		boolean recorded = false;
		for (int i = 0; i < 5; i++) {
			// The score may sit at any rank, so all five slots are searched.
			recorded |= SudokuGame.highScores[i] == 80;
		}
		assertTrue(recorded);
	}

	@Test
	public void helpIsWrappedScrolledAndLeftWithTheRightSoftKey() throws Exception {
		start();
		choose("帮助");
		waitFor(23);
		String[] lines = (String[]) get("helpLines");
		// There are more lines than fit on one page, so a DOWN press can scroll.
		assertTrue(lines.length > (Integer) get("helpLinesPerPage"));
		assertEquals("【描述】", lines[0]);
		int scroll = (Integer) get("helpScroll");
		press(game.getKeyCode(Canvas.DOWN));
		assertEquals(scroll + 1, get("helpScroll"));
		press(RIGHT_SOFT);
		waitFor(11);
	}

	@Test
	public void scoreTableShowsTheFiveScoresHighestFirst() throws Exception {
		start();
		int[] saved = SudokuGame.highScores.clone();
		// highScores is static, so it is swapped before the table is built and restored once state
		// 24 has drawn its labels.
		SudokuGame.highScores = new int[] { 1000, 920, 830, 500, 10 };
		choose("高分榜");
		waitFor(24);
		SudokuGame.highScores = saved;
		assertArrayEquals(new String[] { "1000", "920", "830", "500", "10" },
				(String[]) get("scoreLabels"));
		assertArrayEquals(new String[] { "1.", "2.", "3.", "4.", "5." }, (String[]) get("rankLabels"));
	}

	@Test
	public void quitSavesProgressShowsTheGoodbyeSplashAndDestroysTheMidlet() throws Exception {
		start();
		SudokuGame.highScores = new int[] { 1000, 920, 830, 500, 10 };
		choose("退出");
		waitFor(3);
		byte[] record = record();
		for (int i = 0; i < 5; i++) {
			// Each high score is stored as a 4-byte int from offset 4; for example, the third is
			// at bytes 12 to 15.
			assertEquals(SudokuGame.highScores[i], call("readInt", record, 4 + i * 4));
		}
		waitUntil(() -> destroyed(midlet));
		assertTrue(destroyed(midlet));
	}

	@Test
	public void pausingTheMidletInPlayOpensThePauseMenu() throws Exception {
		startLevel("过关模式");
		assertEquals(false, get("pauseMenuOpen"));
		midlet.pauseApp();
		// pauseApp opens the pause menu at once, without a key press.
		assertEquals(true, get("pauseMenuOpen"));
	}

	@Test
	public void recordScoreInsertsInOrderAndKeepsEqualScoresBelow() throws Exception {
		int[] saved = SudokuGame.highScores;
		try {
			SudokuGame.highScores = new int[] { 1000, 920, 830, 500, 10 };
			// recordScore returns the rank it inserted at and drops the last score; 900 goes below
			// 920 at index 2.
			assertEquals(2, call("recordScore", 900));
			assertArrayEquals(new int[] { 1000, 920, 900, 830, 500 }, SudokuGame.highScores);
			// A score equal to the lowest, 500, does not enter the table and gives -1.
			assertEquals(-1, call("recordScore", 500));
			assertEquals(4, call("recordScore", 501));
			assertEquals(0, call("recordScore", 2000));
			assertArrayEquals(new int[] { 2000, 1000, 920, 900, 830 }, SudokuGame.highScores);
			// An equal score goes below the one already there: 1000 lands at index 2, after the
			// old 1000.
			assertEquals(2, call("recordScore", 1000));
			assertArrayEquals(new int[] { 2000, 1000, 1000, 920, 900 }, SudokuGame.highScores);
		} finally {
			SudokuGame.highScores = saved;
		}
	}

	@Test
	public void savedRecordHoldsEachFieldAtItsOffsetAndLoadsBack() throws Exception {
		game = new SudokuGame();
		SudokuGame.level = 5;
		set("gameType", 1);
		set("stageIndex", 2);
		set("coins", 9);
		set("timeLeft", 654321);
		set("score", 4321);
		set("hasSavedGame", true);
		byte[][] puzzle = (byte[][]) get("puzzle");
		puzzle[0][1] = 3;
		puzzle[8][8] = 9;
		game.board[0][2] = 4;
		game.board[8][7] = 6;
		call("saveGame");
		byte[] record = record();
		// Record layout as asserted: score int at 0, level at 24, gameType at 28, timeLeft int at
		// 29, puzzle 81 bytes from 33, board 81 bytes from 114, stageIndex at 195 and coins at
		// 196.
		assertEquals(197, record.length);
		assertEquals(4321, call("readInt", record, 0));
		assertEquals(5, record[24]);
		assertEquals(1, record[28]);
		assertEquals(654321, call("readInt", record, 29));
		// Grid cell [i][j] is stored at base + 9i + j; for example, [8][8] lands at 33 + 80.
		assertEquals(3, record[33 + 1]);
		assertEquals(9, record[33 + 80]);
		assertEquals(4, record[114 + 2]);
		assertEquals(6, record[114 + 79]);
		assertEquals(2, record[195]);
		assertEquals(9, record[196]);

		SudokuGame loaded = new SudokuGame();
		game = loaded;
		// These are zeroed, so the asserts below can only pass through values that loadGame read
		// back.
		SudokuGame.level = 0;
		set("coins", 0);
		set("timeLeft", 0);
		call("loadGame");
		assertEquals(5, SudokuGame.level);
		assertEquals(1, get("gameType"));
		assertEquals(2, get("stageIndex"));
		assertEquals(9, get("coins"));
		assertEquals(654321, get("timeLeft"));
		assertEquals(3, ((byte[][]) get("puzzle"))[0][1]);
		assertEquals(9, ((byte[][]) get("puzzle"))[8][8]);
		assertEquals(4, loaded.board[0][2]);
		assertEquals(6, loaded.board[8][7]);
	}

	@Test
	public void isValidPlacementChecksColumnRowAndBox() throws Exception {
		byte[][] grid = new byte[9][9];
		// An empty grid, and the cell's own value, never conflict.
		assertEquals(true, call("isValidPlacement", grid, 4, 4));
		grid[4][4] = 5;
		assertEquals(true, call("isValidPlacement", grid, 4, 4));
		// Shares the second index with (4,4).
		grid[0][4] = 5;
		assertEquals(false, call("isValidPlacement", grid, 4, 4));
		grid[0][4] = 0;
		// Shares the first index with (4,4).
		grid[4][8] = 5;
		assertEquals(false, call("isValidPlacement", grid, 4, 4));
		grid[4][8] = 0;
		// Shares only the 3×3 box, indexes 3 to 5.
		grid[3][5] = 5;
		assertEquals(false, call("isValidPlacement", grid, 4, 4));
		grid[3][5] = 0;
		// On different lines and in different boxes from (4,4), so there is no conflict.
		grid[0][0] = 5;
		grid[8][8] = 5;
		assertEquals(true, call("isValidPlacement", grid, 4, 4));
	}

	@Test
	public void pagedTextStaysInsideItsBoxAndAllowsTrailingSpacesAndEmptyPages() throws Exception {
		game = new SudokuGame();
		// No emulator screen is used here, so the font and its height are set by hand.
		game.font = Font.getDefaultFont();
		game.fontHeight = game.font.getHeight();
		game.cursorSprites = -1;
		int boxHeight = 3 * game.fontHeight;
		List<Integer> rows = new ArrayList<>();
		// Records the y of every string drawn, and nothing else.
		Graphics graphics = new Graphics() {
			public void setColor(int color) {
			}

			public void drawString(String text, int x, int y, int anchor) {
				rows.add(y);
			}
		};
		// The text has four slash-separated parts and trailing spaces in a box three lines high,
		// so only three rows are drawn.
		call("setTextBox", "a/b/c/d/  ", 0, 100, 200, boxHeight, 0);
		call("drawTextBox", graphics);
		assertEquals(3, rows.size());
		for (int y : rows) {
			assertTrue(y >= 100 && y + game.fontHeight <= 100 + boxHeight);
		}
		call("setTextBox", "", 0, 100, 200, boxHeight, 0);
		call("drawTextBox", graphics);
		// rows is not cleared, so a count still at 3 shows that the empty text drew nothing.
		assertEquals(3, rows.size());
	}

	/**
	 * Starts the game behind the trial check and waits until the main menu takes keys. The
	 * emulator paints the current MIDlet, which its own startApp would have set.
	 */
	private void start() throws Exception {
		midlet = new X();
		// Without this, the emulator would have no current MIDlet to paint.
		MIDletBridge.setCurrentMIDlet(midlet);
		midlet.startGame();
		game = midlet.screen;
		waitFor(11);
		// Reaching state 11 is not enough: the menu takes keys only once transitionDone is set.
		waitUntil(() -> (Boolean) get("transitionDone"));
	}

	/** Starts the game and plays level 1 of the given mode. */
	private void startLevel(String mode) throws Exception {
		start();
		choose(mode);
		waitFor(26);
		press(game.getKeyCode(Canvas.FIRE));
		waitFor(60);
	}

	private void choose(String item) throws Exception {
		int index = Arrays.asList(game.menuItems).indexOf(item);
		while (game.menu.selected > index) {
			press(game.getKeyCode(Canvas.UP));
		}
		while (game.menu.selected < index) {
			press(game.getKeyCode(Canvas.DOWN));
		}
		press(game.getKeyCode(Canvas.FIRE));
	}

	/** A key pressed and released, then time for the game loop to handle it. */
	private void press(int keyCode) throws InterruptedException {
		game.keyPressed(keyCode);
		game.keyReleased(keyCode);
		Thread.sleep(300);
	}

	/** Digit keys are read while they are down, so they are held past a frame. */
	private void hold(int keyCode) throws InterruptedException {
		game.keyPressed(keyCode);
		Thread.sleep(300);
		game.keyReleased(keyCode);
		Thread.sleep(100);
	}

	private void moveCursor(int[] cell) throws Exception {
		// Moving only RIGHT and DOWN reaches any cell, because the cursor wraps.
		while ((Integer) get("selectedCol") != cell[0]) {
			press(game.getKeyCode(Canvas.RIGHT));
		}
		while ((Integer) get("selectedRow") != cell[1]) {
			press(game.getKeyCode(Canvas.DOWN));
		}
	}

	/**
	 * Returns the first matching cell in board order as {col, row}, or null when none matches.
	 */
	private int[] findCell(boolean empty) {
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 9; j++) {
				if ((game.board[i][j] == 0) == empty) {
					return new int[] { i, j };
				}
			}
		}
		return null;
	}

	/** Fills the board with the answer and waits through the win to the given stage. */
	private void win(int stage) throws Exception {
		for (int i = 0; i < 9; i++) {
			// The answer is copied straight into the board instead of being typed in with keys.
			System.arraycopy(game.answerGrid[i], 0, game.board[i], 0, 9);
		}
		waitUntil(() -> (Integer) get("stageIndex") == stage);
	}

	/**
	 * setState sets state before enterState runs (play's solver among it), so the next frame is
	 * waited for too.
	 */
	private void waitFor(int state) throws Exception {
		waitUntil(() -> game.state == state);
		assertEquals(state, game.state);
		// A change in frameTicks proves that a whole frame ran after the state switch.
		int frame = game.frameTicks;
		waitUntil(() -> game.frameTicks != frame);
	}

	private interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * Polls every 50 ms for up to 10 seconds. On timeout it returns without failing, so the
	 * caller's asserts report the problem.
	 */
	private static void waitUntil(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.holds() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
	}

	private static byte[][] copy(byte[][] grid) {
		byte[][] result = new byte[9][];
		for (int i = 0; i < 9; i++) {
			// Each row is cloned, because cloning the outer array alone would share the rows.
			result[i] = grid[i].clone();
		}
		return result;
	}

	private static byte[] record() throws Exception {
		// false means the store is opened only if it exists; record 1 is the one saveGame writes.
		RecordStore store = RecordStore.openRecordStore("xx", false);
		try {
			return store.getRecord(1);
		} finally {
			store.closeRecordStore();
		}
	}

	private static boolean destroyed(MIDlet midlet) throws Exception {
		// Reads the private destroyed flag of the emulator's MIDlet class.
		Field field = MIDlet.class.getDeclaredField("destroyed");
		field.setAccessible(true);
		return field.getBoolean(midlet);
	}

	private Object get(String name) throws Exception {
		// Looks only at fields declared on SudokuGame itself, not inherited ones.
		Field field = SudokuGame.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(game);
	}

	private void set(String name, Object value) throws Exception {
		Field field = SudokuGame.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(game, value);
	}

	private Object call(String name, Object... args) throws Exception {
		// Searches SudokuGame and its superclasses, matching only the name and the argument count,
		// and calls the first match; invoke boxes and unboxes primitive values.
		for (Class<?> type = SudokuGame.class; type != null; type = type.getSuperclass()) {
			for (Method method : type.getDeclaredMethods()) {
				if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
					method.setAccessible(true);
					return method.invoke(game, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}
}
