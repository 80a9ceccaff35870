/*
 * Runs a Sudoku game on a J2ME canvas. The five dispatch methods send each state code to that
 * screen's init, input, update and paint methods, for example 60 for play, 21 and 22 for the main
 * menu, and 26 for level select; codes not listed fall through to BaseCanvas. A new puzzle is
 * picked from stored grids by level and stage and scrambled. It is copied into board, and entering
 * play builds candidate lists, fills forced cells and backtracks to fill answerGrid, which the win
 * check, hint and reveal all read. Static fields carry level, stage, coins, timeLeft and score
 * between states. The 197-byte saveData record holds scores, best levels and one saved puzzle,
 * kept in an RMS record store.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Game screens on top of BaseCanvas; each state's behaviour is split across the enter, exit,
 * input, update and render switches below.
 */
public final class SudokuGame extends BaseCanvas {

	/**
	 * Highest level the level-select screen lets the cursor reach. A nonzero value when the splash
	 * starts also switches the main menu to mode 2.
	 */
	private static int maxLevel;
	/**
	 * Two splash frames, drawn centered in state 1 and released with System.gc in leaveSplash.
	 */
	private Image introImageA;
	private Image introImageB;
	private static Image soundIcon;
	/**
	 * Built by initMenu from menuItems; the panel fields below are derived from its position and
	 * size.
	 */
	public MenuList menu;
	public String[] menuItems;
	public int panelX;
	public int panelY;
	public int panelWidth;
	public int panelHeight;
	/**
	 * Chooses the item list in initMenu and how handleMenuSelect reads menu.selected: 0 is a fresh
	 * menu, 1 is the in-game menu with return and save items, 2 has a continue item.
	 */
	private static int menuMode = 0;
	/**
	 * Set by updateMenu once the slide-in animation ends; until then the menu list is not painted
	 * and handleMenuKey ignores keys.
	 */
	private static boolean transitionDone;
	private int centerX;
	private int centerY;
	/**
	 * Position and speed of sprite group 16 as it drops in: slideY grows by slideStep each update
	 * until it nears the bottom edge.
	 */
	private static int slideTargetX;
	private static int slideY;
	private static int slideStep;
	/**
	 * Frame of the dropping sprite, bouncing between 0 and 2; slideCount counts the bounce steps
	 * up to 7 and is also the frame of sprite group 5 in drawMenu.
	 */
	private int slideOffset;
	private int slideCount;
	private int normalLevelCount = 7;
	private int challengeLevelCount = 7;
	/**
	 * 保存对话框,若为true则已经按下了保存 需要按任意键返回
	 */
	private boolean saveDialogOpen;
	public String saveMessage;
	private int saveMessageX;
	private int saveMessageY;

	/**
	 * Step added to slideOffset, +1 or -1, flipped at the ends of the 0..2 range.
	 */
	private int slideDirection = 1;
	/**
	 * mainmenu 若按下了保存 此值为true 结合saveDialogOpen使用
	 */
	private static boolean awaitingSaveConfirm;
	/**
	 * Pixel position of the cursor sprite, recomputed each play update from selectedCol and
	 * selectedRow.
	 */
	private int cursorX;
	private int cursorY;
	/**
	 * Cursor and overlay blink phase, 0 or 1, toggled by blinkCursor every blinkPeriod ticks.
	 */
	private int blinkState = 0;
	private int blinkPeriod = 3;
	/**
	 * Coin animation frame, cycling 0..3, advanced every animPeriod ticks.
	 */
	private int animFrame = 0;
	private int animPeriod = 2;
	private static boolean soundOn = true;
	/**
	 * When true, play input drives the pause menu instead of the board.
	 */
	private static boolean pauseMenuOpen;
	/**
	 * Set once the answer is shown; checkSolved then never sets solved, and play input only offers
	 * a new puzzle or the menu.
	 */
	private static boolean solutionRevealed;
	/**
	 * Hints left. Pass mode resets it to 3 per stage; challenge mode adds 3 per stage, so unused
	 * hints pile up.
	 */
	private static int coins;
	/**
	 * 挑战模式下时间剩余
	 */
	private static int timeLeft;
	private static long nowMillis;
	/**
	 * 上一次记录的系统时间
	 */
	private static long lastTickMillis;
	/**
	 * Current level, 1 to 7; it indexes palettes[level - 1] and picks sprite group level + 8.
	 */
	public static int level;
	/**
	 * Stages cleared within the current level; reaching 3 leads to the result screen.
	 */
	private static int stageIndex;
	private static int winTicks;
	/**
	 * Cycles 1, 2, 3, 0 during the win animation; it is the frame of the clearing sprite and
	 * clears a line of cells when it hits 2.
	 */
	private static int winBlinkCounter;
	private static boolean solved;
	/**
	 * 挑战模式下游戏分
	 */
	private static int score;
	/**
	 * Decides whether the menu offers continue and whether saveGame writes the puzzle bytes.
	 */
	private boolean hasSavedGame;
	/**
	 * 胜利动画中被消除掉的列号
	 */
	private static int clearedColumn;
	/**
	 * Sprite group for the current level: background, given digits, player digits and clearing
	 * effect.
	 */
	private int levelSprites;
	/**
	 * Six colors per level: [0] given-cell fill, [1] player-cell fill, [2] same-digit highlight,
	 * [3] thin cell lines, [4] and [5] the doubled box borders.
	 */
	private int[][] palettes;
	private static int boardSize;
	/**
	 * (158 - 14) / 9 = 16 pixels; the 14 pixels left over hold the cell lines and borders.
	 */
	private int cellSize;
	private int boardX;
	private int boardY;
	/**
	 * The grids are drawn with their first index on the x axis (through colToPixel), so board and
	 * answerGrid are indexed with selectedCol first.
	 */
	private int selectedCol;
	private int selectedRow;
	/**
	 * 当前游戏棋盘
	 */
	public byte[][] board = new byte[9][9];
	/**
	 * 求解用的工作棋盘
	 */
	public byte[][] solutionGrid = new byte[9][9];
	/**
	 * 由solveBacktrack()求出的答案
	 */
	public byte[][] answerGrid = new byte[9][9];
	/**
	 * 可填入空    true false 确定单元格是否可改变 
	 */
	private boolean[][] cellEditable = new boolean[9][9];
	/**
	 * [0]~[8]为1表示该单元格可填入对应数字1~9,[9]代表该单元格有几种填入可能性
	 */
	private int[][][] candidates = new int[9][9][10];
	/**
	 * Cell chosen by findHint; hintValue is zero-based, so digit 5 is stored as 4.
	 */
	private byte hintRow;
	private byte hintCol;
	private byte hintValue;
	/**
	 * Pause menu items; index 0 returns to the menu, 1 spends a hint, 2 reveals the answer.
	 */
	private String[] pauseItems;
	private String continueHint;
	public byte pauseItemCount;
	private int pauseSelected;
	private int pauseTextX;
	private int pauseTextY;
	/**
	 * Font height plus 4 pixels, the pitch between pause items.
	 */
	private static int pauseLineHeight;
	private int pauseBoxX;
	private int pauseBoxY;
	/**
	 * Starts at 0 and is raised to the widest pause item text in onStateEnter.
	 */
	private int pauseBoxWidth;
	/**
	 * 0 for pass mode, 1 for challenge mode with a countdown and a score.
	 */
	private static int gameType;
	/**
	 * 题目的初始数字
	 */
	private byte[][] puzzle = new byte[9][9];
	/**
	 * Scratch copy so that each in-place scramble step reads from an unchanged source grid.
	 */
	private byte[][] puzzleTemp = new byte[9][9];

	private int puzzleIndex;
	private Random random = new Random();
	/**
	 * Cleared when the solver reaches depth 81, so no deeper call runs after that and answerGrid
	 * keeps the first solution found.
	 */
	public boolean solverRunning;
	private static int helpX;
	private static int helpY;
	/**
	 * Index of the first visible help line. It is static, so the scroll position survives leaving
	 * and reopening help.
	 */
	private static int helpScroll = 0;
	private int helpWidth;
	private int helpHeight;
	/**
	 * Wrapped help text, built once on the first visit and reused later.
	 */
	private String[] helpLines;
	private String helpTitle;
	private static int helpLinesPerPage;
	private static int textWidth;
	/**
	 * Kept in descending order by recordScore; loadGame replaces these defaults with stored
	 * values.
	 */
	public static int[] highScores = { 1000, 920, 830, 500, 10 };
	private static int scoreBoxY;
	private int scoreTableWidth;
	private int scoreTableHeight;
	private int scoreRowHeight;
	private String[] rankLabels = new String[5];
	private String[] scoreLabels = new String[5];
	private String scoresTitle;
	private static int levelBoxX;
	private static int levelBoxY;
	private int levelBoxWidth;
	private int levelBoxHeight;
	/**
	 * Eight titles: index selectedLevel - 1 titles level select, and paintResult shows index
	 * level, whose last entry follows level 7.
	 */
	private String[] levelNames;
	private int selectedLevel;
	/**
	 * Highest level reached per mode, stored in save bytes 26 and 27 and used as maxLevel on level
	 * select.
	 */
	private int bestNormalLevel;
	private int bestChallengeLevel;
	private int blinkFlag;
	/**
	 * 游戏得分文字
	 */
	public String scoreText;
	public String endMessage;
	/**
	 * One record of 197 bytes: 0-3 score, 4-23 five high scores, 24 level, 26 and 27 best levels,
	 * 28 gameType, 29-32 timeLeft, 33-113 puzzle, 114-194 board, 195 stageIndex, 196 coins.
	 */
	public byte[][] saveData = new byte[1][197];
	/**
	 * 保存过题目时为true 游戏结束后据此刷新主菜单
	 */
	private boolean puzzleSaved;

	/**
	 * Sets softKeySprites after super.init so the value replaces whatever the base init put there.
	 */
	public final void init() {
		super.init();
		super.softKeySprites = 1;
	}

	/**
	 * Runs the per-screen setup when a state is entered; states not listed here use the base class
	 * handling.
	 */
	public final void enterState() {
		switch (super.state) {
		case 3:
			initGoodbye();
			break;
		case 60:
			onStateEnter();
			break;
		case 64:
			finishStage();
			break;
		case 65:
			initEndScreen();
			break;
		case 63:
			initResultScreen();
			break;
		case 26:
			initLevelSelect();
			break;
		case 21:
		case 22:
			initMenu();
			break;
		case 25:
			initSettings();
			break;
		case 23:
			initHelp();
			break;
		case 24:
			initScores();
			break;
		default:
			super.enterState();
			break;
		}
	}

	/**
	 * Leaving the splash frees its images and loads the save; leaving play stops sound.
	 */
	public final void exitState() {
		switch (super.state) {
		case 2:
			leaveSplash();
			break;
		case 60:
			onExit();
			break;
		default:
			super.exitState();
			break;
		}
	}

	/**
	 * Sends key handling to the current screen; 26, 25, 23 and 24 act only here and mark the
	 * screen dirty themselves.
	 */
	public final void handleInput() {
		switch (super.state) {
		case 3:
			skipGoodbye();
			break;
		case 60:
			handleGameKey();
			break;
		case 65:
			updateEndScreen();
			break;
		case 63:
			updateResult();
			break;
		case 26:
			updateLevelSelect();
			break;
		case 21:
		case 22:
			handleMenuKey();
			break;
		case 25:
			updateSettings();
			break;
		case 23:
			updateHelp();
			break;
		case 24:
			updateScores();
			break;
		default:
			super.handleInput();
			break;
		}
	}

	public final void update() {
		switch (super.state) {
		case 3:
			requestGoodbyeRepaint();
			break;
		case 60:
			onUpdate();
			break;
		case 65:
			requestEndRepaint();
			break;
		case 63:
			updateResultBlink();
			break;
		// Level select, settings, help and scores have no per-frame work; they repaint only from
		// their input handlers.
		case 26:
			break;
		case 21:
		case 22:
			updateMenu();
			break;
		case 25:
			break;
		case 23:
			break;
		case 24:
			break;
		default:
			super.update();
			break;
		}
	}

	public final void renderState(Graphics graphics) {
		switch (super.state) {
		case 3:
			paintGoodbye(graphics);
			break;
		case 60:
			paintGame(graphics);
			break;
		case 65:
			paintEnd(graphics);
			break;
		case 63:
			paintResult(graphics);
			break;
		case 26:
			paintLevelSelect(graphics);
			break;
		case 21:
		case 22:
			drawMenu(graphics);
			break;
		case 25:
			paintSettings(graphics);
			break;
		case 23:
			paintHelp(graphics);
			break;
		case 24:
			paintScores(graphics);
			break;
		default:
			super.renderState(graphics);
			break;
		}
	}

	/**
	 * Image loading errors are swallowed, so a missing splash image leaves its field null.
	 */
	public final void initSplash() {
		super.initSplash();
		try {
			introImageA = Image.createImage("/1.png");
			introImageB = Image.createImage("/2.png");
		} catch (Exception exception) {
		}
		// Only state 2 loads the shared resources and image group 0 that the second splash frame
		// draws.
		if (super.state == 2) {
			loadResources();
			markImagesNeeded(0);
			loadImages();
		}
		if (maxLevel != 0) {
			menuMode = 2;
		}
	}

	/**
	 * At tick 10 of state 1 the base timing step is skipped for that call and only a repaint is
	 * requested; drawSplash swaps to the second image at that same tick.
	 */
	public final void advanceTimed() {
		if (super.state == 1 && super.frameTicks == 10) {
			super.dirty = true;
			return;
		}
		super.advanceTimed();
	}

	/**
	 * Resets the menu slide animation so the sprite starts at the top (slideY 0) and falls 30
	 * pixels per update, then reads the stored save.
	 */
	private void leaveSplash() {
		introImageA = null;
		introImageB = null;
		System.gc();
		transitionDone = false;
		slideTargetX = super.width / 2;
		slideY = 0;
		slideStep = 30;
		slideOffset = 0;
		slideCount = 0;
		loadGame();
		// A nonzero stored timer means a game was saved, so the menu switches to mode 2 with
		// continue.
		if (timeLeft != 0) {
			menuMode = 2;
		}
	}

	/**
	 * Anchor 3 is HCENTER | VCENTER, so both splash images are centered on the screen.
	 */
	public final void drawSplash(Graphics graphics) {
		super.drawSplash(graphics);
		switch (super.state) {
		case 1:
			if (super.frameTicks < 10) {
				graphics.drawImage(introImageA, super.width / 2,
						super.height / 2, 3);
			} else {
				graphics.drawImage(introImageB, super.width / 2,
						super.height / 2, 3);
			}
			break;
		case 2:
			drawSprite(graphics, 0, 0, 0, super.width / 2,
					super.height / 2);
			break;
		default:
			break;
		}
	}

	/**
	 * Hides both soft keys and restarts frameTicks, which times the goodbye frames in
	 * paintGoodbye.
	 */
	private void initGoodbye() {
		setSoftKeys(-1, -1);
		super.frameTicks = 0;
		clearImageFlags();
		markImagesNeeded(0);
		loadImages();
	}

	/**
	 * A key during ticks 6 to 19 jumps straight to the second goodbye frame; any other key stops
	 * the game.
	 */
	private void skipGoodbye() {
		if (super.frameTicks > 5 && super.frameTicks < 20) {
			super.frameTicks = 20;
			return;
		}
		exitGame();
	}

	private void requestGoodbyeRepaint() {
		super.dirty = true;
	}

	/**
	 * Ticks 0-19 show sprite frame 0, ticks 20-39 show frame 1 with two centered lines of thanks
	 * near the bottom, and from tick 40 painting stops the game.
	 */
	private void paintGoodbye(Graphics graphics) {
		graphics.setColor(255, 255, 255);
		graphics.fillRect(0, 0, super.width, super.height);
		if (super.frameTicks < 20) {
			drawSprite(graphics, 0, 0, 0, super.width / 2,
					super.height / 2);
			return;
		}
		if (super.frameTicks < 40) {
			drawSprite(graphics, 0, 1, 0, super.width / 2,
					super.height / 2);
			String s = "感谢您使用";
			String s2 = "示例工作室的产品";
			graphics.setColor(0);
			graphics.drawString(s, super.width / 2 - super.font.stringWidth(s)
					/ 2, super.height - super.font.getHeight() * 2 - 5, 20);
			graphics.drawString(s2, super.width / 2 - super.font.stringWidth(s2)
					/ 2, super.height - super.font.getHeight() - 5, 20);
			return;
		}
		exitGame();
	}

	public final void initMenu() {
		setSoftKeys(0, -1);
		// A fresh menu with a saved game is promoted to mode 2, so its list must match the mode-2
		// list that handleMenuSelect reads.
		if (menuMode == 0) {
			if (hasSavedGame) {
				menuMode = 2;
				String[] items = { "继续游戏", "过关模式", "挑战模式", "帮助", "高分榜", "退出" };
				menuItems = new String[items.length];
				for (int i = 0; i < items.length; i++) {
					menuItems[i] = items[i];
				}
			} else {
				String[] items = { "过关模式", "挑战模式", "帮助", "高分榜", "退出" };
				menuItems = new String[items.length];
				for (int i = 0; i < items.length; i++) {
					menuItems[i] = items[i];
				}
			}
		} else if (menuMode == 1) {
			// Entering the in-game menu clears any pending save confirmation from an earlier save.
			awaitingSaveConfirm = false;
			String[] items = { "返回游戏", "保存题目", "过关模式", "挑战模式", "帮助", "高分榜",
					"退出" };
			menuItems = new String[items.length];
			for (int i = 0; i < items.length; i++) {
				menuItems[i] = items[i];
			}
		} else if (menuMode == 2) {
			hasSavedGame = true;
			String[] items = { "继续游戏", "过关模式", "挑战模式", "帮助", "高分榜", "退出" };
			menuItems = new String[items.length];
			for (int i = 0; i < items.length; i++) {
				menuItems[i] = items[i];
			}
		}
		menu = new MenuList(this, menuItems, super.height / 2 - 56 + 3, 7, 28);
		// The panel extends 22 pixels past the menu on each side and 10 above it; its height is
		// one font line plus 1 pixel per visible item, plus 20.
		panelX = menu.x - 22;
		panelY = menu.y - 10;
		panelWidth = menu.maxWidth + 44;
		panelHeight = menu.visibleCount * (super.fontHeight + 1) + 20;
		centerX = super.width / 2;
		centerY = super.height / 2;
		saveDialogOpen = false;
		levelNames = new String[] { "1 北极", "2 中国", "3 海底", "4 非洲", "5 埃及",
				"6 热带雨林", "7 美国", "恭喜过关" };
		// Drops the previous screen's images and loads only the groups drawMenu and paintDialog
		// use.
		clearImageFlags();
		markImagesNeeded(4);
		markImagesNeeded(5);
		markImagesNeeded(6);
		markImagesNeeded(7);
		markImagesNeeded(16);
		markImagesNeeded(8);
		loadImages();
		saveMessage = "保存完毕";
		// Centers the save confirmation text horizontally on the screen.
		saveMessageX = super.width / 2 - super.font.stringWidth(saveMessage) / 2;
		saveMessageY = super.height / 2;
	}

	/**
	 * Three phases: drop the sprite until slideY reaches height - 10, clamp it to height - 2, then
	 * run 7 bounce steps before the menu appears. For height 208 and step 30, slideY goes 0, 30
	 * ... 180, 210 and is clamped to 206 on the next update.
	 */
	public final void updateMenu() {
		if (slideY < super.height - 10) {
			slideY += slideStep;
			return;
		}
		slideY = super.height - 2;
		if (slideCount < 7) {
			slideCount++;
			if (slideOffset == 0) {
				slideDirection = 1;
			}
			if (slideOffset == 2) {
				slideDirection = -1;
			}
			// From 0 the offset steps 1, 2, 1, 0, 1, 2, 1 across the seven bounces; it is then
			// forced back to 0.
			slideOffset += slideDirection;
			return;
		}
		slideOffset = 0;
		slideCount = 7;
		transitionDone = true;
	}

	/**
	 * Layers are drawn back to front: background, frame, falling sprite, then sprite group 5 at
	 * slideCount.
	 */
	public final void drawMenu(Graphics graphics) {
		drawSprite(graphics, 4, 0, 0, super.width / 2,
				super.height / 2);
		drawSprite(graphics, 6, 0, 0, super.width / 2,
				super.height / 2);
		drawSprite(graphics, 16, 0, slideOffset,
				slideTargetX, slideY);
		drawSprite(graphics, 5, 0, slideCount, centerX,
				centerY);
		if (transitionDone) {
			menu.paint(graphics, 0x797979, 0);
		}
		// The light fill is inset 2 pixels inside the dialog frame so the frame lines stay
		// visible.
		if (saveDialogOpen) {
			graphics.setColor(0xa3e935);
			graphics.fillRect(super.width / 4 - 10 + 2, super.height / 2 - 56
					+ 2, super.width / 2 + 20 - 4, 108);
			paintDialog(graphics, super.width / 4 - 10, super.height / 2 - 56,
					super.width / 2 + 20, 112, null, false);
			graphics.setColor(0);
			graphics.drawString(saveMessage, saveMessageX, saveMessageY, 20);
		}
		// Marks dirty on every paint, so the menu redraws continuously while the slide animation
		// runs.
		super.dirty = true;
	}

	/**
	 * Codes 1 and 7 select, 3 and 4 move. After a save, any key more than 3 ticks later closes the
	 * confirmation and switches to state 11.
	 */
	public final void handleMenuKey() {
		if (transitionDone) {
			if (!awaitingSaveConfirm) {
				switch (super.keyPressedCode) {
				case 1:
				case 7:
					handleMenuSelect();
					break;
				case 2:
					if (super.state == 23) {
						setState(11);
					}
					break;
				case 3:
					moveMenuUp();
					break;
				case 4:
					moveMenuDown();
					break;
				default:
					break;
				}
			} else if (super.frameTicks > 3) {
				awaitingSaveConfirm = false;
				setState(11);
			}
		}
		super.dirty = true;

	}

	private void moveMenuUp() {
		menu.moveUp();
	}

	private void moveMenuDown() {
		menu.moveDown();
	}

	/**
	 * menu.selected means different items in each mode, so each switch must follow the item order
	 * in initMenu.
	 */
	public final void handleMenuSelect() {
		if (menuMode == 0) {
			switch (menu.selected) {
			case 0:// 过关模式
				maxLevel = normalLevelCount;
				hasSavedGame = false;
				gameType = 0;
				setState(26);
				return;
			case 1:// 挑战模式
				maxLevel = challengeLevelCount;
				hasSavedGame = false;
				gameType = 1;
				setState(26);
				return;
			case 2:// 帮助
				setState(23);
				return;
			case 3:// 高分榜
				setState(24);
				return;
			case 4:// 退出
				hasSavedGame = false;
				saveProgress();
				setState(3);
				return;
			}
		} else if (menuMode == 1) {
			switch (menu.selected) {
			case 0:// 返回游戏
				pauseMenuOpen = false;
				setState(60);
				return;
			// Once the answer has been revealed, saveGame writes only the score and not the
			// puzzle, because hasSavedGame is not set.
			case 1:// 保存题目
				if (!solutionRevealed) {
					hasSavedGame = true;
				}
				saveGame();
				awaitingSaveConfirm = true;
				saveDialogOpen = true;
				puzzleSaved = true;
				// Resets frameTicks so handleMenuKey waits more than 3 ticks before a key can
				// dismiss the dialog.
				super.frameTicks = 0;
				return;
			case 2:// 过关模式
				maxLevel = normalLevelCount;
				hasSavedGame = false;
				gameType = 0;
				setState(26);
				return;
			case 3:// 挑战模式
				maxLevel = challengeLevelCount;
				hasSavedGame = false;
				gameType = 1;
				setState(26);
				return;
			case 4:// 帮助
				setState(23);
				return;
			case 5:// 高分榜
				setState(24);
				return;
			case 6:// 退出
				// Records the current score into the table before saveProgress writes the table
				// out.
				recordScore(score);
				saveProgress();
				hasSavedGame = false;
				setState(3);
				return;
			}
		} else if (menuMode == 2) {
			switch (menu.selected) {
			case 0:// 继续游戏
				// Restores puzzle, board, level, coins and timer from the record; clearing the
				// flags lets play resume normally.
				loadGame();
				solved = false;
				solutionRevealed = false;
				pauseMenuOpen = false;
				setState(60);
				return;
			case 1:// 过关模式
				maxLevel = normalLevelCount;
				hasSavedGame = false;
				gameType = 0;
				setState(26);
				return;
			case 2:// 挑战模式
				maxLevel = challengeLevelCount;
				hasSavedGame = false;
				gameType = 1;
				setState(26);
				return;
			case 3:// 帮助
				setState(23);
				return;
			case 4:// 高分榜
				setState(24);
				return;
			case 5:// 退出
				hasSavedGame = false;
				saveProgress();
				setState(3);
				return;
			}
		}
	}

	/**
	 * Entry to state 60 (play). The order matters. solutionGrid is copied from puzzle before the
	 * candidates are built, fillForcedCells fills forced cells, and only then does the backtracking
	 * solver complete answerGrid, which the hint and reveal options read.
	 */
	public final void onStateEnter() {
		setSoftKeys(0, 2);
		// Level 1 uses sprite group 9, and so on up to level 7 with group 15.
		levelSprites = level + 8;
		selectedCol = 0;
		selectedRow = 0;
		winTicks = 0;
		clearedColumn = 0;
		winBlinkCounter = 0;
		lastTickMillis = System.currentTimeMillis();
		palettes = new int[][] {
				{ 7476628, 12134384, 16734553, 16777215, 12383743, 123 },
				{ 0, 15540515, 16777215, 5060347, 4427, 1114090 },
				{ 2454666, 5031915, 16734553, 7460351, 9261056, 16773632 },
				{ 723723, 5230828, 16734553, 12124150, 16770300, 10878976 },
				{ 13829895, 4008326, 16777215, 196749, 196749, 13676799 },
				{ 6291495, 16252865, 16734553, 14138510, 12386276, 17275 },
				{ 2689313, 6932940, 16734553, 16775096, 12383743, 123 } };
		boardSize = 158;
		cellSize = (boardSize - 14) / 9;
		boardX = (super.width - boardSize) / 2;
		// The top 22 pixels hold the clock and coin bar; the board is centered in the rest of the
		// screen.
		boardY = 22 + ((super.height - 22) - boardSize) / 2;
		// Only solutionGrid is reset from puzzle; board keeps the player's digits, so returning to
		// a game or continuing one keeps its entries.
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 9; j++) {
				solutionGrid[i][j] = puzzle[i][j];
			}
		}
		clearImageFlags();
		markImagesNeeded(levelSprites);
		markImagesNeeded(5);
		markImagesNeeded(3);
		markImagesNeeded(2);
		loadImages();
		initEditableCells();
		buildCandidates();
		pauseItems = new String[] { "返回主菜单", "提示", "显示答案" };
		pauseItemCount = (byte) pauseItems.length;
		continueHint = "确认键继续";
		// pauseBoxWidth only grows, so the box is as wide as the widest item text ever measured.
		for (int i = 0; i < pauseItemCount; i++) {
			int itemWidth = super.font.stringWidth(pauseItems[i]);
			if (itemWidth > pauseBoxWidth) {
				pauseBoxWidth = itemWidth;
			}
		}
		pauseSelected = 0;
		pauseLineHeight = super.font.getHeight() + 4;
		pauseBoxX = 15;
		// Pins the pause menu to the bottom edge; with 12-pixel font lines of 16 pixels, three
		// items start at height - 48.
		pauseBoxY = super.height - pauseItemCount * pauseLineHeight;
		fillForcedCells();
		solverRunning = true;
		solveBacktrack(0);
	}

	/**
	 * The index selects one of 15 stored puzzles per level, 5 per stage. For example, level 2 at
	 * stage 1 gives 15 + 5 + (0..4) = 20 to 24. Math.abs is needed because Java's % keeps the sign
	 * of nextInt.
	 */
	private void generatePuzzle(int levelNumber, int stage) {
		puzzleIndex = 15 * (levelNumber - 1) + 5 * stage
				+ Math.abs(random.nextInt() % 5);
		short[][] readData = readGrid(puzzleIndex);
		// Picks one of four orientations: case 0 copies, case 1 swaps rows and columns, case 2
		// turns the grid a quarter turn, and case 3 reflects it across the other diagonal.
		switch (Math.abs(random.nextInt() % 4)) {
		case 0:
			for (int i = 0; i < 9; i++) {
				for (int j = 0; j < 9; j++) {
					puzzle[i][j] = (byte) readData[i][j];
				}
			}
			break;
		case 1:
			for (int i = 0; i < 9; i++) {
				for (int j = 0; j < 9; j++) {
					puzzle[j][i] = (byte) readData[i][j];
				}
			}
			break;
		case 2:
			for (int i = 0; i < 9; i++) {
				for (int j = 0; j < 9; j++) {
					puzzle[8 - j][i] = (byte) readData[i][j];
				}
			}
			break;
		case 3:
			for (int i = 0; i < 9; i++) {
				for (int j = 0; j < 9; j++) {
					puzzle[8 - j][8 - i] = (byte) readData[i][j];
				}
			}
			break;
		}
		// Each later step reads from puzzleTemp because mapping cells in place would overwrite
		// cells before they are read.
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 9; j++) {
				puzzleTemp[i][j] = puzzle[i][j];
			}
		}
		// 4 + (4 - i) is 8 - i, so case 0 flips the first index and case 1 flips the second; case
		// 2 leaves the grid unchanged.
		switch (Math.abs(random.nextInt() % 3)) {
		case 0:
			for (int i = 0; i < 9; i++) {
				for (int j = 0; j < 9; j++) {
					puzzle[4 + (4 - i)][j] = puzzleTemp[i][j];
				}
			}
			break;
		case 1:
			for (int i = 0; i < 9; i++) {
				for (int j = 0; j < 9; j++) {
					puzzle[i][4 + (4 - j)] = puzzleTemp[i][j];
				}
			}
			break;
		}
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 9; j++) {
				puzzleTemp[i][j] = puzzle[i][j];
			}
		}
		switch (Math.abs(random.nextInt() % 3)) {
		case 1:
			for (int i = 0; i < 9; i++) {
				puzzle[0][i] = puzzleTemp[1][i];
				puzzle[1][i] = puzzleTemp[0][i];
				puzzle[6][i] = puzzleTemp[8][i];
				puzzle[8][i] = puzzleTemp[6][i];
			}
			break;
		case 2:
			for (int i = 0; i < 9; i++) {
				puzzle[i][0] = puzzleTemp[i][1];
				puzzle[i][1] = puzzleTemp[i][0];
				puzzle[i][6] = puzzleTemp[i][8];
				puzzle[i][8] = puzzleTemp[i][6];
			}
			break;
		}
		// A nonzero digit v becomes entry v - 1 of the table; zeros are skipped so empty cells
		// stay empty. Case 0 keeps the digits.
		switch (Math.abs(random.nextInt() % 3)) {
		case 1:
			byte[] replace1 = new byte[] { 1, 6, 7, 3, 4, 5, 2, 9, 8 };
			for (int i = 0; i < 9; i++) {
				for (int j = 0; j < 9; j++) {
					if (puzzle[i][j] != 0) {
						puzzle[i][j] = replace1[puzzle[i][j] - 1];
					}
				}
			}
			break;
		case 2:
			byte[] replace2 = new byte[] { 4, 1, 7, 9, 6, 5, 8, 3, 2 };
			for (int i = 0; i < 9; i++) {
				for (int j = 0; j < 9; j++) {
					if (puzzle[i][j] != 0) {
						puzzle[i][j] = replace2[puzzle[i][j] - 1];
					}
				}
			}
			break;
		}
		System.gc();
	}

	/**
	 * The bonus uses the level after the increment: finishing level 2 moves to level 3 and adds (3
	 * - 1) * 100 = 200 in challenge mode.
	 */
	private void nextLevel() {
		if (level < 7) {
			level++;
			stageIndex = 0;
		}
		if (gameType == 1) {
			score += (level - 1) * 100;
		}
		saveProgress();
		startNewPuzzle();
	}

	/**
	 * Runs after the win animation. Example score in challenge mode: stageIndex now 2, timeLeft
	 * 600000 and coins 5 give 2 * 50 + (600000 / 1200000) * 100 + 5 * 5 = 100 + 0 + 25 = 125.
	 */
	private void finishStage() {
		if (gameType == 0) {
			stageIndex++;
			coins = 3;
		}
		if (gameType == 1) {
			stageIndex++;
			coins += 3;
			score = (int) (score + (stageIndex * 50 + timeLeft / 1200000L * 100L + coins * 5));
			saveProgress();
		}
		// Three cleared stages end the level on the result screen; otherwise the next puzzle of
		// the same level starts.
		if (stageIndex == 3) {
			setState(63);
		} else {
			startNewPuzzle();
		}
	}

	/**
	 * board starts as a copy of the givens. Challenge mode gets 1200000 ms (20 minutes) and pass
	 * mode counts up from 0; entering state 60 then solves the new puzzle.
	 */
	private void startNewPuzzle() {
		generatePuzzle(level, stageIndex);
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 9; j++) {
				board[i][j] = puzzle[i][j];
			}
		}
		if (gameType == 1) {
			timeLeft = 1200000;
		} else {
			timeLeft = 0;
		}
		solved = false;
		solutionRevealed = false;
		pauseMenuOpen = false;
		setState(60);
	}

	public final void onExit() {
		stopSound();
	}

	/**
	 * Opens the pause menu so play resumes behind it instead of running on.
	 */
	public final void onPause() {
		pauseMenuOpen = true;
	}

	/**
	 * Marks dirty every frame because the timer, cursor blink and coin animation change
	 * continuously.
	 */
	public final void onUpdate() {
		super.dirty = true;
		checkSolved();
		if (solved) {
			winTicks++;
			// Any number % 1 is 0, so the win animation advances on every update.
			if (winTicks % 1 == 0) {
				winBlinkCounter++;
				if (winBlinkCounter == 4) {
					winBlinkCounter = 0;
					clearedColumn++;
				}
				// Clears every cell whose second index is clearedColumn. paintFills draws these at
				// y rowToPixel(clearedColumn), so the sweep removes one screen row at a time from
				// top to bottom.
				if (winBlinkCounter == 2) {
					for (int j = 0; j < 9; j++) {
						if (clearedColumn < 9) {
							puzzle[j][clearedColumn] = 0;
							board[j][clearedColumn] = 0;
							solutionGrid[j][clearedColumn] = 0;
						}
					}
				}
				// Four updates per line give 40 updates from the win until state 64; at value 9
				// nothing is cleared, so the sweep pauses once after the last line.
				if (clearedColumn >= 10) {
					setState(64);
				}
			}
		} else {
			// Only the time since the previous tick is added or subtracted. onStateEnter resets
			// lastTickMillis, so time spent on other screens is not counted.
			nowMillis = System.currentTimeMillis();
			if (gameType == 0) {
				timeLeft = (int) (timeLeft + (nowMillis - lastTickMillis));
			}
			if (gameType == 1) {
				timeLeft = (int) (timeLeft - (nowMillis - lastTickMillis));
			}
			lastTickMillis = System.currentTimeMillis();
		}
		// In challenge mode, running out of time ends the game on screen 65, even during the win
		// animation.
		if (gameType == 1 && timeLeft <= 0) {
			setState(65);
		}
		updateCursorPosition();
		blinkCursor();
		animateFrame();
	}

	/**
	 * Returns early while any cell is still 0 or differs from answerGrid.
	 */
	private void checkSolved() {
		// A board with any empty cell cannot be a win, so the full comparison is skipped.
		for (int col = 0; col < 9; col++) {
			for (int row = 0; row < 9; row++) {
				if (board[row][col] == 0) {
					return;
				}
			}
		}
		for (int col = 0; col < 9; col++) {
			for (int row = 0; row < 9; row++) {
				if (board[row][col] != answerGrid[row][col]) {
					return;
				}
			}
		}
		// A board filled by the reveal option matches answerGrid but does not count as a win.
		if (!solutionRevealed) {
			solved = true;
		}
	}

	/**
	 * Each 3-cell band adds one extra pixel for the doubled box lines. With cellSize 16, column 0
	 * maps to boardX + 2, 3 to boardX + 54 and 8 to boardX + 140. Indices outside 0..8 give 0.
	 */
	private int colToPixel(int col) {
		int pixel = 0;
		if (col <= 2 && col >= 0) {
			pixel = boardX + 2 + (cellSize + 1) * col;
		}
		if (col <= 5 && col >= 3) {
			pixel = boardX + 3 + (cellSize + 1) * col;
		}
		if (col <= 8 && col >= 6) {
			pixel = boardX + 4 + (cellSize + 1) * col;
		}
		return pixel;
	}

	/**
	 * Same mapping as colToPixel, measured from boardY.
	 */
	private int rowToPixel(int row) {
		int pixel = 0;
		if (row <= 2 && row >= 0) {
			pixel = boardY + 2 + (cellSize + 1) * row;
		}
		if (row <= 5 && row >= 3) {
			pixel = boardY + 3 + (cellSize + 1) * row;
		}
		if (row <= 8 && row >= 6) {
			pixel = boardY + 4 + (cellSize + 1) * row;
		}
		return pixel;
	}

	private void updateCursorPosition() {
		cursorX = colToPixel(selectedCol);
		cursorY = rowToPixel(selectedRow);
	}

	/**
	 * Toggles the phase on ticks divisible by blinkPeriod, so with 3 the cursor switches frames
	 * every third tick.
	 */
	private void blinkCursor() {
		if (super.frameTicks % blinkPeriod == 0) {
			if (blinkState == 0) {
				blinkState = 1;
			} else {
				blinkState = 0;
			}
		}
	}

	/**
	 * Advances the coin animation every animPeriod ticks and wraps after frame 3.
	 */
	private void animateFrame() {
		if (super.frameTicks % animPeriod == 0) {
			animFrame++;
			if (animFrame == 4) {
				animFrame = 0;
			}
		}
	}

	/**
	 * Given cells are locked and empty cells can be edited, so setCell can never overwrite a
	 * given.
	 */
	private void initEditableCells() {
		for (int col = 0; col < 9; col++) {
			for (int row = 0; row < 9; row++) {
				if (puzzle[row][col] != 0) {
					cellEditable[row][col] = false;
				} else {
					cellEditable[row][col] = true;
				}
			}
		}
	}

	/**
	 * Writing 0 clears an editable cell; writes to given cells are dropped.
	 */
	private void setCell(int row, int col, int value) {
		if (cellEditable[row][col]) {
			board[row][col] = (byte) value;
		}
		
	}

	/**
	 * Checks the value already in grid[row][col] against the rest of its line along each index and
	 * its 3x3 box; an empty cell always passes. boxStart maps an index to the first index of its
	 * band, for example 7 to 6.
	 */
	private static boolean isValidPlacement(byte[][] grid, int row, int col) {
		if (grid[row][col] != 0) {
			for (int k = 0; k < 9; k++) {
				if (grid[k][col] == grid[row][col] && k != row) {
					return false;
				}
			}
			for (int k = 0; k < 9; k++) {
				if (grid[row][k] == grid[row][col] && k != col) {
					return false;
				}
			}
			int[] boxStart = { 0, 0, 0, 3, 3, 3, 6, 6, 6 };
			for (int k = boxStart[col]; k < boxStart[col] + 3; k++) {
				for (int l = boxStart[row]; l < boxStart[row] + 3; l++) {
					if ((k != col || l != row)
							&& grid[row][col] == grid[l][k]) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Tries digits 1 to 9 in each empty cell by incrementing it in place, so loop index v tests
	 * digit v + 1; the cell is reset to 0 afterwards. A cell where only 4 and 7 fit gets [3] = 1,
	 * [6] = 1 and [9] = 2. Filled cells get no candidates and a count of 0.
	 */
	private void buildCandidates() {
		for (int col = 0; col < 9; col++) {
			for (int row = 0; row < 9; row++) {
				candidates[row][col][9] = 0;
				if (solutionGrid[row][col] == 0) {
					for (int value = 0; value < 9; value++) {
						candidates[row][col][value] = 0;
						solutionGrid[row][col]++;
						if (isValidPlacement(solutionGrid, row, col)) {
							candidates[row][col][value] = 1;
							candidates[row][col][9]++;
						}
					}
					solutionGrid[row][col] = 0;
				} else {
					for (int value = 0; value < 9; value++) {
						candidates[row][col][value] = 0;
					}
				}
			}
		}
	}

	/**
	 * value is zero-based. The first loop also zeroes all candidate flags of the placed cell
	 * without touching its count, which is why fillForcedCells zeroes that count itself first.
	 */
	private void eliminateCandidate(int row, int col, int value) {
		for (int k = 0; k < 9; k++) {
			candidates[row][col][k] = 0;
			if (candidates[k][col][value] == 1) {
				candidates[k][col][value] = 0;
				candidates[k][col][9]--;
			}
		}
		for (int k = 0; k < 9; k++) {
			if (candidates[row][k][value] == 1) {
				candidates[row][k][value] = 0;
				candidates[row][k][9]--;
			}
		}
		int[] boxStart = { 0, 0, 0, 3, 3, 3, 6, 6, 6 };
		for (int k = boxStart[col]; k < boxStart[col] + 3; k++) {
			for (int l = boxStart[row]; l < boxStart[row] + 3; l++) {
				if (candidates[l][k][value] == 1) {
					candidates[l][k][value] = 0;
					candidates[l][k][9]--;
				}
			}
		}
	}

	/**
	 * Returns 1 for a cell with exactly one candidate, 2 for a candidate that appears nowhere else
	 * in its line or box, and 0 when neither exists. The scan runs over the first grid index in
	 * the inner loop, so the lowest second index is found first.
	 */
	private int findHint() {
		for (byte col = 0; col < 9; col++) {
			for (byte row = 0; row < 9; row++) {
				if (candidates[row][col][9] == 1) {
					// The count is 1, so the last nonzero slot is the only one and gives the
					// value.
					for (int k = 0; k < 9; k++) {
						if (candidates[row][col][k] != 0) {
							hintValue = (byte) k;
						}
					}
					hintRow = row;
					hintCol = col;
					return 1;
				}
			}
		}
		for (byte col = 0; col < 9; col++) {
			for (byte row = 0; row < 9; row++) {
				if (candidates[row][col][9] != 0) {
					for (int k = 0; k < 9; k++) {
						if (isOnlyInColumn(row, col, k) || isOnlyInRow(row, col, k) || isOnlyInBox(row, col, k)) {
							hintRow = row;
							hintCol = col;
							hintValue = (byte) k;
							return 2;
						}
					}
				}
			}
		}
		return 0;
	}

	/**
	 * True when this cell may hold value and no other cell along the first index of the same line
	 * may.
	 */
	private boolean isOnlyInColumn(int row, int col, int value) {
		if (candidates[row][col][value] == 1) {
			for (int k = 0; k < 9; k++) {
				if (candidates[k][col][value] != 0 && k != row) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Same test as isOnlyInColumn along the second index.
	 */
	private boolean isOnlyInRow(int row, int col, int value) {
		if (candidates[row][col][value] == 1) {
			for (int k = 0; k < 9; k++) {
				if (candidates[row][k][value] != 0 && k != col) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Same test over the 3x3 box that holds the cell.
	 */
	private boolean isOnlyInBox(int row, int col, int value) {
		int[] boxStart = { 0, 0, 0, 3, 3, 3, 6, 6, 6 };
		if (candidates[row][col][value] == 1) {
			for (int k = 0; k < 9; k++) {
				for (int l = boxStart[col]; l < boxStart[col] + 3; l++) {
					for (int m = boxStart[row]; m < boxStart[row] + 3; m++) {
						if (candidates[m][l][value] != 0 && (m != row || l != col)) {
							return false;
						}
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Writes each cell findHint finds into solutionGrid until none remain, so
	 * solveBacktrack starts from a partly filled grid. Zeroing the count before eliminateCandidate
	 * keeps the same cell from being picked again.
	 */
	private void fillForcedCells() {
		while (findHint() != 0) {
			// The second findHint call searches the unchanged candidates again, so it returns the
			// same kind and cell as the loop test.
			switch (findHint()) {
			case 1:
				// hintValue + 1 turns the zero-based candidate slot back into the digit stored in
				// the grid.
				solutionGrid[hintRow][hintCol] = (byte) (hintValue + 1);
				candidates[hintRow][hintCol][9] = 0;
				eliminateCandidate(hintRow, hintCol, hintValue);
				break;
			case 2:
				solutionGrid[hintRow][hintCol] = (byte) (hintValue + 1);
				candidates[hintRow][hintCol][9] = 0;
				eliminateCandidate(hintRow, hintCol, hintValue);
				break;
			}
		}
	}

	/**
	 * Maps depth to a cell in row-major order, for example depth 40 to row 4, column 4. Pre-filled
	 * cells are skipped; empty ones try 1 to 9 by incrementing in place. The call stack can reach
	 * 82 frames.
	 */
	private void solveBacktrack(int depth) {
		int row = depth / 9;
		int col = depth % 9;
		// A complete valid grid has been reached; copying it and clearing solverRunning stops all
		// further descent.
		if (depth == 81) {
			solverRunning = false;
			for (int i = 0; i < 9; i++) {
				for (int j = 0; j < 9; j++) {
					answerGrid[i][j] = solutionGrid[i][j];
				}
			}
			return;
		}
		if (solverRunning) {
			if (solutionGrid[row][col] != 0) {
				solveBacktrack(depth + 1);
				return;
			}
			for (int value = 0; value < 9; value++) {
				solutionGrid[row][col] = (byte) (solutionGrid[row][col] + 1);
				if (isValidPlacement(solutionGrid, row, col)) {
					solveBacktrack(depth + 1);
				}
			}
			// Empty cells are reset to 0 on the way back, so afterwards only answerGrid holds the
			// full solution. Cells that fillForcedCells filled stay in solutionGrid.
			solutionGrid[row][col] = 0;
		}
	}

	/**
	 * Drawn back to front: background, top bar, clock, timer and coins, then the board, then the
	 * overlays.
	 */
	private void paintGame(Graphics graphics) {
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, super.width, super.height);
		drawSprite(graphics, levelSprites, 0, 0,
				super.width / 2, super.height / 2);
		drawSprite(graphics, 5, 2, 0, super.width / 2, 0);
		//时钟
		drawSprite(graphics, 2, 0, 0, boardX + 20, 11);
		paintTimer(graphics);
		paintCoins(graphics);
		drawSprite(graphics, 2, 3, animFrame,
				(boardX + boardSize) * 3 / 4 - 5, 11);
		drawSprite(graphics, 2, 1, 0,
				(boardX + boardSize) * 3 / 4 + 5, 11);
		// Grid lines are hidden after a win so the clearing sweep shows over the level background.
		if (!solved) {
			paintGrid(graphics);
		}
		paintFills(graphics);
		paintHighlight(graphics);
		paintNumbers(graphics);
		if (!solved && !solutionRevealed) {
			drawSprite(graphics, 3, 0, blinkState,
					cursorX, cursorY);
		}
		// Draws the clearing effect across the screen row being removed, using the same coordinate
		// mapping as paintFills.
		if (clearedColumn < 9 && solved) {
			for (int j = 0; j < 9; j++) {
				drawSprite(graphics, levelSprites, 3,
						winBlinkCounter, colToPixel(j) + cellSize / 2,
						rowToPixel(clearedColumn) + cellSize / 2);
			}
		}
		if (pauseMenuOpen) {
			paintPauseMenu(graphics);
		}
		// The reveal banner and its prompt blink with the cursor phase.
		if (solutionRevealed && blinkState == 0) {
			drawSprite(graphics, 5, 3, 0, super.width / 2,
					super.height / 2);
			graphics.setColor(255, 0, 0);
			graphics.drawString(continueHint, super.width / 2
					- super.font.stringWidth(continueHint) / 2, super.height
					/ 2 + 3, 20);
		}

	}

	/**
	 * Formats milliseconds as H:MM:SS with hours taken modulo 10. For 754000 ms, minutes is 12 and
	 * seconds 34, so minOnes 1 and minTens 2 print as "0:12:34".
	 */
	private void paintTimer(Graphics graphics) {
		int minutes = timeLeft / 60000 % 60;
		int hours = timeLeft / 3600000 % 10;
		int seconds = timeLeft / 1000 % 60;
		int minTens = minutes % 10;
		int minOnes = minutes / 10;
		int secTens = seconds % 10;
		int secOnes = seconds / 10;
		String timeStr = "" + hours + ":" + minOnes + minTens + ":" + secOnes
				+ secTens;
		graphics.setColor(0);
		graphics.drawString(timeStr, boardX + 30,
				11 - super.font.getHeight() / 2, 20);
	}

	/**
	 * Shows at least two digits, so 7 coins print as "07".
	 */
	private void paintCoins(Graphics graphics) {
		int onesDigit = coins % 10;
		int tensDigit = coins / 10;
		String coinStr = "" + tensDigit + onesDigit;
		graphics.setColor(0);
		//金币
		drawSprite(graphics, 2, 1, 0,
				(boardX + boardSize) * 3 / 4 + 5, 11);
		graphics
				.drawString(coinStr, (boardX + boardSize) * 3 / 4 + 10, 11
						- super.font.getHeight() / 2, 20);
	}

	/**
	 * With cellSize 16, each band's thin lines sit 18 and 35 pixels into the band, and bands
	 * repeat every 16 * 3 + 4 = 52 pixels. The doubled box lines fall at offsets 52-53 and
	 * 104-105, just before colToPixel(3) = 54.
	 */
	private void paintGrid(Graphics graphics) {
		graphics.setColor(palettes[level - 1][3]);
		for (int i = 0; i < 3; i++) {
			graphics.drawLine(boardX + 2 + cellSize + (cellSize * 3 + 4) * i,
					boardY, boardX + 2 + cellSize + (cellSize * 3 + 4) * i,
					boardY + boardSize - 2);
			graphics.drawLine(boardX + 3 + cellSize * 2 + (cellSize * 3 + 4)
					* i, boardY, boardX + 3 + cellSize * 2 + (cellSize * 3 + 4)
					* i, boardY + boardSize - 2);
		}
		for (int i = 0; i < 3; i++) {
			graphics.drawLine(boardX,
					boardY + 2 + cellSize + (cellSize * 3 + 4) * i, boardX
							+ boardSize - 2, boardY + 2 + cellSize
							+ (cellSize * 3 + 4) * i);
			graphics.drawLine(boardX, boardY + 3 + cellSize * 2
					+ (cellSize * 3 + 4) * i, boardX + boardSize - 2, boardY
					+ 3 + cellSize * 2 + (cellSize * 3 + 4) * i);
		}
		graphics.setColor(palettes[level - 1][4]);
		graphics.drawRect(boardX + 1, boardY + 1, boardSize - 3, boardSize - 3);
		graphics.drawLine(boardX + 5 + cellSize * 3, boardY, boardX + 5
				+ cellSize * 3, boardY + boardSize - 1);
		graphics.drawLine(boardX + 9 + cellSize * 6, boardY, boardX + 9
				+ cellSize * 6, boardY + boardSize - 1);
		graphics.drawLine(boardX, boardY + 5 + cellSize * 3, boardX + boardSize
				- 1, boardY + 5 + cellSize * 3);
		graphics.drawLine(boardX, boardY + 9 + cellSize * 6, boardX + boardSize
				- 1, boardY + 9 + cellSize * 6);
		graphics.setColor(palettes[level - 1][5]);
		graphics.drawRect(boardX, boardY, boardSize - 1, boardSize - 1);
		graphics.drawLine(boardX + 4 + cellSize * 3, boardY, boardX + 4
				+ cellSize * 3, boardY + boardSize - 1);
		graphics.drawLine(boardX + 8 + cellSize * 6, boardY, boardX + 8
				+ cellSize * 6, boardY + boardSize - 1);
		graphics.drawLine(boardX, boardY + 4 + cellSize * 3, boardX + boardSize
				- 1, boardY + 4 + cellSize * 3);
		graphics.drawLine(boardX, boardY + 8 + cellSize * 6, boardX + boardSize
				- 1, boardY + 8 + cellSize * 6);
	}

	/**
	 * Given cells are filled in palette[0] and player digits in palette[1]; the first grid index
	 * is passed to colToPixel, so it sets x.
	 */
	private void paintFills(Graphics graphics) {
		graphics.setColor(palettes[level - 1][0]);
		for (int col = 0; col < 9; col++) {
			for (int row = 0; row < 9; row++) {
				if (puzzle[row][col] != 0) {
					graphics.fillRect(colToPixel(row), rowToPixel(col),
							cellSize, cellSize);
				}
			}
		}
		graphics.setColor(palettes[level - 1][1]);
		for (int col = 0; col < 9; col++) {
			for (int row = 0; row < 9; row++) {
				if (board[row][col] != 0 && cellEditable[row][col]) {
					graphics.fillRect(colToPixel(row), rowToPixel(col),
							cellSize, cellSize);
				}
			}
		}
	}

	/**
	 * Player digits use sprite row 2 and givens row 1; the digit itself is the frame.
	 */
	private void paintNumbers(Graphics graphics) {
		for (int col = 0; col < 9; col++) {
			for (int row = 0; row < 9; row++) {
				if (board[row][col] != 0 && cellEditable[row][col]) {
					drawSprite(graphics, levelSprites, 2,
							board[row][col], colToPixel(row), rowToPixel(col));
				}
			}
		}
		for (int col = 0; col < 9; col++) {
			for (int row = 0; row < 9; row++) {
				if (puzzle[row][col] != 0) {
					drawSprite(graphics, levelSprites, 1,
							puzzle[row][col], colToPixel(row), rowToPixel(col));
				}
			}
		}
	}

	/**
	 * When the selected cell holds a digit, every other cell with that digit in its two lines or
	 * its box is filled in palette[2], and so is the selected cell. The selected cell is filled
	 * only when such a repeat exists. It is painted before paintNumbers so the digits stay on top.
	 */
	private void paintHighlight(Graphics graphics) {
		graphics.setColor(palettes[level - 1][2]);
		if (board[selectedCol][selectedRow] != 0) {
			for (int k = 0; k < 9; k++) {
				if (board[k][selectedRow] == board[selectedCol][selectedRow]
						&& k != selectedCol) {
					graphics.fillRect(colToPixel(k), rowToPixel(selectedRow),
							cellSize, cellSize);
					graphics.fillRect(colToPixel(selectedCol),
							rowToPixel(selectedRow), cellSize, cellSize);
				}
			}
			for (int k = 0; k < 9; k++) {
				if (board[selectedCol][k] == board[selectedCol][selectedRow]
						&& k != selectedRow) {
					graphics.fillRect(colToPixel(selectedCol), rowToPixel(k),
							cellSize, cellSize);
					graphics.fillRect(colToPixel(selectedCol),
							rowToPixel(selectedRow), cellSize, cellSize);
				}
			}
			int[] boxStart = { 0, 0, 0, 3, 3, 3, 6, 6, 6 };
			for (int k = boxStart[selectedRow]; k < boxStart[selectedRow] + 3; k++) {
				for (int l = boxStart[selectedCol]; l < boxStart[selectedCol] + 3; l++) {
					if ((k != selectedRow || l != selectedCol)
							&& board[selectedCol][selectedRow] == board[l][k]) {
						graphics.fillRect(colToPixel(l), rowToPixel(k),
								cellSize, cellSize);
						graphics.fillRect(colToPixel(selectedCol),
								rowToPixel(selectedRow), cellSize, cellSize);
					}
				}
			}
		}
	}

	/**
	 * Two black rectangles form the double border, and two 1-pixel lines separate the items.
	 */
	private void paintPauseMenu(Graphics graphics) {
		graphics.setColor(0xf0fff4);
		graphics.fillRect(pauseBoxX, pauseBoxY - 4, pauseBoxWidth, pauseItemCount * pauseLineHeight + 4);
		graphics.setColor(0);
		graphics.drawRect(pauseBoxX, pauseBoxY - 4, pauseBoxWidth, pauseItemCount * pauseLineHeight + 4);
		graphics.drawRect(pauseBoxX - 1, pauseBoxY - 5, pauseBoxWidth + 2, pauseItemCount * pauseLineHeight + 6);
		for (int i = 0; i < pauseItemCount; i++) {
			pauseTextX = pauseBoxX + (pauseBoxWidth - super.font.stringWidth(pauseItems[i])) / 2;
			pauseTextY = pauseBoxY + i * pauseLineHeight;
			graphics.setColor(0);
			if (i < pauseItemCount - 1) {
				graphics.drawLine(pauseBoxX, pauseTextY + super.font.getHeight() + 1, pauseBoxX + pauseBoxWidth, pauseTextY + super.font.getHeight() + 1);
				graphics.drawLine(pauseBoxX, pauseTextY + super.font.getHeight() + 2, pauseBoxX + pauseBoxWidth, pauseTextY + super.font.getHeight() + 2);
			}
			if (i == pauseSelected) {
				graphics.setColor(0xfb0707);
			}
			else {
				graphics.setColor(0);
				// The hint item is drawn grey when no coins are left, unless it is the selected
				// item.
				if (coins == 0 && i == 1) {
					graphics.setColor(0x797979);
				}
			}
			graphics.drawString(pauseItems[i], pauseTextX, pauseTextY, 20);
		}
	}

	private void handleGameKey() {
		// Copies direction values 3 to 6 from keyDown so the switches below also act on them, not
		// only on keyPressedCode.
		if (super.keyDown == 5 || super.keyDown == 6 || super.keyDown == 4 || super.keyDown == 3) {
			super.keyPressedCode = super.keyDown;
		}
		if (!pauseMenuOpen && !solutionRevealed && !solved) {
			// Digit keys are checked first and return at once, so a digit press never also moves
			// the cursor or opens a menu; 0 clears the cell.
			if (super.lastKeyCode <= KEY_NUM9 && super.lastKeyCode >= KEY_NUM0) {
				switch (super.lastKeyCode) {
				case KEY_NUM1:
					setCell(selectedCol, selectedRow, 1);
					break;
				case KEY_NUM2:
					setCell(selectedCol, selectedRow, 2);
					break;
				case KEY_NUM3:
					setCell(selectedCol, selectedRow, 3);
					break;
				case KEY_NUM4:
					setCell(selectedCol, selectedRow, 4);
					break;
				case KEY_NUM5:
					setCell(selectedCol, selectedRow, 5);
					break;
				case KEY_NUM6:
					setCell(selectedCol, selectedRow, 6);
					break;
				case KEY_NUM7:
					setCell(selectedCol, selectedRow, 7);
					break;
				case KEY_NUM8:
					setCell(selectedCol, selectedRow, 8);
					break;
				case KEY_NUM9:
					setCell(selectedCol, selectedRow, 9);
					break;
				case KEY_NUM0:
					setCell(selectedCol, selectedRow, 0);
					break;
				}
				return;
			}
			switch (super.keyPressedCode) {
			case 1:
				pauseMenuOpen = true;
				break;
			// Code 2 opens the in-game menu, mode 1, with its return and save items.
			case 2:
				menuMode = 1;
				setState(11);
				break;
			case 3:
				moveCursorUp();
				break;
			case 4:
				moveCursorDown();
				break;
			case 5:
				moveCursorLeft();
				break;
			case 6:
				moveCursorRight();
				break;
			}
		} else if (!solutionRevealed && !solved) {
			switch (super.keyPressedCode) {
			case 1:
			case 7:
				applyPauseChoice();
				break;
			case 2:
				pauseMenuOpen = false;
				break;
			case 3:
				if (pauseSelected > 0) {
					pauseSelected--;
				}
				break;
			case 4:
				if (pauseSelected < pauseItemCount - 1) {
					pauseSelected++;
				}
				break;
			}
		} else if (solutionRevealed && !solved) {
			switch (super.keyPressedCode) {
			case 1:
				startNewPuzzle();
				return;
			case 2:
				menuMode = 1;
				setState(11);
				break;
			case 7:
				startNewPuzzle();
				break;
			}
		}
		super.dirty = true;
	}

	private void applyPauseChoice() {
		switch (pauseSelected) {
		case 0:
			// Keeps pauseMenuOpen set; the menu's return item clears it before play resumes.
			pauseMenuOpen = true;
			menuMode = 1;
			setState(11);
			return;
		case 1:
			// A hint costs one coin and only fills an empty selected cell, copying its digit from
			// answerGrid. With coins left but a filled cell, the menu just closes; with no coins
			// it stays open.
			if (coins > 0 && board[selectedCol][selectedRow] == 0) {
				coins--;
				pauseMenuOpen = false;
				board[selectedCol][selectedRow] = answerGrid[selectedCol][selectedRow];
				return;
			}
			if (coins > 0) {
				pauseMenuOpen = false;
			}
			break;
		case 2:
			// Copies the whole answer onto board; solutionRevealed then keeps checkSolved from
			// counting it as a win.
			for (int i = 0; i < 9; i++) {
				for (int j = 0; j < 9; j++) {
					board[i][j] = answerGrid[i][j];
				}
			}
			pauseMenuOpen = false;
			solutionRevealed = true;
			return;
		}
	}

	/**
	 * The cursor wraps, so moving up from 0 goes to 8 and moving down from 8 goes to 0.
	 */
	private void moveCursorUp() {
		if (selectedRow == 0) {
			selectedRow = 8;
		} else {
			selectedRow--;
		}
	}

	private void moveCursorDown() {
		if (selectedRow == 8) {
			selectedRow = 0;
		} else {
			selectedRow++;
		}
	}

	private void moveCursorLeft() {
		if (selectedCol == 0) {
			selectedCol = 8;
		} else {
			selectedCol--;
		}
	}

	private void moveCursorRight() {
		if (selectedCol == 8) {
			selectedCol = 0;
		} else {
			selectedCol++;
		}
	}

	private void initHelp() {
		setSoftKeys(-1, 1);
		clearImageFlags();
		markImagesNeeded(5);
		markImagesNeeded(4);
		markImagesNeeded(8);
		markImagesNeeded(7);
		loadImages();
		// The help box covers about two-thirds of the screen. For a 176-pixel width it is 121
		// pixels wide, and the text column is 26 pixels narrower.
		helpWidth = super.width * 2 / 3 + 4;
		helpHeight = super.height * 2 / 3 - 6;
		helpX = (super.width - helpWidth) / 2;
		helpY = (super.height - helpHeight) / 2;
		helpTitle = "帮助";
		panelWidth = helpWidth - 20;
		panelHeight = helpHeight - 10;
		panelY = (super.height - helpHeight) / 2;
		textWidth = helpWidth - 26;
		panelX = (super.width - textWidth - 14) / 2;
		// The help text is wrapped only once, since helpLines is kept between visits; each '/' in
		// the text marks a forced line break.
		if (helpLines == null) {
			String helpText = "【描述】/" + "很久以前，"
					+ "一个巫师利用一种古老的游戏将世界上最珍贵的财宝藏了起来，"
					+ "它被重重的迷题隐藏在某个神秘的地方。" + "只有通过人类的智慧解开每个迷题，才能找到宝藏。"
					+ "这个古老的游戏就是在每行，每列及每个3X3的方格中填满数字1~9"
					+ "且不能有重复。" + "当所有九宫格都填满数字时,便能打开传送门,开始寻找宝藏的未知旅程。"
					+ "/【规则】" + "/保存游戏可以保存当前进度，下次进入游戏时可从“继续游戏”"
					+ "继续此题目。" + "提示可显示当前光标处的正确数字，每次使用减少一个金币。"

					+ "/【操作】/方向键控制方向，数字键1~9添入数字。" + "/【模式】"
					+ "/过关模式每关固定3枚金币，无时间限制；"
					+ "挑战模式每关增加3枚金币（可累积），有时间限制。"
					+ "/【客服】/电话：010-12345678/service@mail.example";
			// Lines per page: for panelHeight 120 and fontHeight 13, (120 - 16) / 13 = 8.
			helpLinesPerPage = (panelHeight - 16) / super.fontHeight;
			helpLines = wrapText(helpText, textWidth);
		}

	}

	private void updateHelp() {
		switch (super.keyPressedCode) {
		case 2:
			if (super.state == 23) {
				setState(11);
			}
			break;
		case 3:
			// Scrolling is bounded to 0 .. lines - perPage; when the text fits on one page the
			// upper bound is negative, so code 4 never scrolls.
			if (helpScroll > 0) {
				helpScroll--;
			}
			break;
		case 4:
			if (helpScroll < helpLines.length - helpLinesPerPage) {
				helpScroll++;
			}
			break;
		}
		super.dirty = true;

	}

	private void paintHelp(Graphics graphics) {
		drawSprite(graphics, 4, 0, 0, super.width / 2,
				super.height / 2);
		paintDialog(graphics, helpX, helpY, helpWidth, helpHeight, helpTitle,
				true);
		// Arrow frames 0 and 2 of sprite group 7 appear only when there is more text below or
		// above.
		if (helpScroll < helpLines.length - helpLinesPerPage) {
			drawSprite(graphics, 7, 0, 0, super.width / 2
					+ 15, helpY + helpHeight + 3);
		}
		if (helpScroll > 0) {
			drawSprite(graphics, 7, 2, 0, super.width / 2
					- 15, helpY + helpHeight + 3);
		}
		graphics.setColor(0);
		int textY = panelY + super.fontHeight;
		// Stops early when the page runs past the last line.
		for (int line = 0; line < helpLinesPerPage; line++) {
			if (helpScroll + line >= helpLines.length) {
				return;
			}
			graphics.drawString(helpLines[helpScroll + line], panelX + 3, textY
					+ line * super.fontHeight, 20);
		}

	}

	/**
	 * Draws a 4-pixel border: the outer two lines in one green and the inner two in a darker one.
	 * Lines stop 4 pixels short of each corner, where the corner sprites of group 8 are drawn.
	 */
	private void paintDialog(Graphics graphics, int x, int y, int width,
			int height, String title, boolean withTitle) {
		for (int offset = 0; offset < 4; offset++) {
			if (offset < 2) {
				graphics.setColor(0x3fd41c);
			} else {
				graphics.setColor(0x30a615);
			}
			graphics.drawLine(x + 4, y + offset, x + width - 4, y + offset);
			graphics.drawLine(x + 4, y - offset + height, x + width - 4, y
					- offset + height);
			graphics.drawLine(x + offset, y + 4, x + offset, y + offset
					+ height - 4);
			graphics.drawLine(x - offset + width, y + 4, x - offset + width, y
					+ height - 4);
		}
		drawSprite(graphics, 8, 0, 0, x, y);// top-left
		drawSprite(graphics, 8, 1, 0, x + width, y);// top-right
		drawSprite(graphics, 8, 2, 0, x, y + height);// bottom-left
		drawSprite(graphics, 8, 3, 0, x + width, y
				+ height);// bottom-right
		// The title ribbon and text are centered on the screen, not on x, so the dialog itself is
		// expected to be centered.
		if (withTitle) {
			drawSprite(graphics, 5, 1, 0, super.width / 2,
					y - 3);
			graphics.setColor(0x030303);
			graphics.drawString(title, super.width / 2 - super.font.stringWidth(title)
					/ 2, y - 28 + 6, 20);
		}

	}

	/**
	 * Inserts into the descending table by replacing the last entry and bubbling it up. With the
	 * default table, 850 gives {1000, 920, 850, 830, 500} and returns 2. A score not above the
	 * last entry returns -1, and ties stay below the earlier score.
	 */
	private static int recordScore(int newScore) {
		int insertIndex = -1;
		int len = highScores.length;
		if (newScore > highScores[len - 1]) {
			highScores[len - 1] = newScore;
			insertIndex = len - 1;
			for (int i = len - 1; i > 0 && newScore > highScores[i - 1]; i--) {
				highScores[i] = highScores[i - 1];
				highScores[i - 1] = newScore;
				insertIndex = i - 1;
			}
		}
		return insertIndex;
	}

	private void initScores() {
		setSoftKeys(-1, 1);
		clearImageFlags();
		markImagesNeeded(5);
		markImagesNeeded(4);
		loadImages();
		scoreTableWidth = super.width * 2 / 3;
		scoreTableHeight = super.height * 2 / 3;
		scoreRowHeight = scoreTableHeight / 5;
		scoreBoxY = 0;
		scoresTitle = "高分榜";
		// Builds the labels once on entry so paintScores does no string work per frame.
		for (int i = 0; i < highScores.length; i++) {
			rankLabels[i] = "" + (i + 1) + ".";
			scoreLabels[i] = "" + highScores[i];
		}
		super.dirty = true;
	}

	private void updateScores() {
		switch (super.keyPressedCode) {
		case 2:
			setState(11);
			break;
		}
		super.dirty = true;
	}

	private void paintScores(Graphics graphics) {
		drawSprite(graphics, 4, 0, 0, super.width / 2,
				super.height / 2);
		drawSprite(graphics, 5, 3, 0, super.width / 2,
				scoreBoxY + 3);
		graphics.setColor(0x030303);
		graphics.drawString(scoresTitle, super.width / 2 - super.font.stringWidth(scoresTitle)
				/ 2, scoreBoxY + 6, 20);
		for (int i = 0; i < highScores.length; i++) {
			graphics.setColor(0xff5176);
			// Rank labels are left-aligned and scores right-aligned across the table width; each
			// row is underlined by a light line and a dark line.
			graphics.drawString(rankLabels[i], (super.width - scoreTableWidth)
					/ 2, (super.height - scoreTableHeight) / 2 + 6 + i
					* scoreRowHeight, 20);
			graphics.drawString(scoreLabels[i], (super.width - scoreTableWidth)
					/ 2
					+ scoreTableWidth
					- super.font.stringWidth(scoreLabels[i]), (super.height - scoreTableHeight)
					/ 2 + 6 + i * scoreRowHeight, 20);
			graphics.setColor(0x3fd41c);
			graphics.drawLine((super.width - scoreTableWidth) / 2, (super.height - scoreTableHeight) / 2
					+ 6 + scoreRowHeight * i + super.font.getHeight(), (super.width - scoreTableWidth)
					/ 2 + scoreTableWidth, (super.height - scoreTableHeight) / 2 + 6
					+ scoreRowHeight * i + super.font.getHeight());
			graphics.setColor(0x30a615);
			graphics.drawLine((super.width - scoreTableWidth) / 2, (super.height - scoreTableHeight) / 2
					+ 7 + scoreRowHeight * i + super.font.getHeight(), (super.width - scoreTableWidth)
					/ 2 + scoreTableWidth, (super.height - scoreTableHeight) / 2 + 7
					+ scoreRowHeight * i + super.font.getHeight());
		}
	}

	private void exitGame() {
		stop();
	}

	private void initSettings() {
		setSoftKeys(0, 1);
		panelWidth = super.width - 20;
		panelX = super.width / 2 - panelWidth / 2;
		panelHeight = super.height - 25;
		panelY = super.height / 2 - panelHeight / 2;
		textWidth = panelWidth - 12;
	}

	private void updateSettings() {
		switch (super.keyPressedCode) {
		case 1:
			// Settings code 1 flips soundOn; code 2 switches to state 11.
			soundOn = !soundOn;
			break;
		case 2:
			setState(11);
			break;
		}
		super.dirty = true;
	}

	private void paintSettings(Graphics graphics) {
		graphics.drawImage(soundIcon, 0, 0, 20);
		graphics.setColor(0, 0, 0);
		String soundText;
		if (soundOn) {
			soundText = "声音: 开";
		} else {
			soundText = "声音: 关";
		}
		graphics.drawString(soundText, (super.width - super.font.stringWidth(soundText)) / 2,
				super.height / 2, 20);
	}

	private void initLevelSelect() {
		setSoftKeys(0, 1);
		clearImageFlags();
		markImagesNeeded(5);
		markImagesNeeded(4);
		markImagesNeeded(8);
		markImagesNeeded(17);
		markImagesNeeded(7);
		loadImages();
		levelBoxWidth = super.width / 2;
		levelBoxHeight = super.height / 2;
		levelBoxX = (super.width - levelBoxWidth) / 2;
		levelBoxY = (super.height - levelBoxHeight) / 2;
		super.dirty = true;
		selectedLevel = 1;
		// The selectable range comes from the best level reached in the chosen mode. A stored 0,
		// or a value above 7, allows only level 1.
		if (gameType == 0) {
			maxLevel = bestNormalLevel;
		}
		if (gameType == 1) {
			maxLevel = bestChallengeLevel;
		}
		if (maxLevel <= 0 || maxLevel > 7) {
			maxLevel = 1;
		}
		// Starting a fresh run resets score, stage and coins.
		score = 0;
		stageIndex = 0;
		coins = 3;
	}

	private void updateLevelSelect() {
		switch (super.keyPressedCode) {
		case 1:
			startSelectedLevel();
		case 7:
			startSelectedLevel();
			break;
		case 2:
			setState(11);
			break;
		case 3:
			// Code 3 stops at level 1 and code 4 stops at maxLevel.
			if (selectedLevel != 1) {
				selectedLevel--;
			}
			break;
		case 4:
			if (selectedLevel != maxLevel) {
				selectedLevel++;
			}
			break;
		}
		super.dirty = true;

	}

	/**
	 * Starts the chosen level at stage 0 with 3 coins and a zero score.
	 */
	private void startSelectedLevel() {
		score = 0;
		level = selectedLevel;
		stageIndex = 0;
		coins = 3;
		startNewPuzzle();
	}

	private void paintLevelSelect(Graphics graphics) {
		drawSprite(graphics, 4, 0, 0, super.width / 2,
				super.height / 2);
		// Clips to the dialog's inside so the level picture cannot paint over its frame; the clip
		// is restored before the frame and title are drawn.
		graphics.setClip(levelBoxX + 2, levelBoxY + 2, levelBoxWidth - 4,
				levelBoxHeight - 4);
		drawSprite(graphics, 17, selectedLevel, 0,
				super.width / 2, super.height / 2);
		graphics.setClip(0, 0, super.width, super.height);
		paintDialog(graphics, levelBoxX, levelBoxY, levelBoxWidth, levelBoxHeight,
				levelNames[selectedLevel - 1], true);
		if (maxLevel - selectedLevel > 0) {
			drawSprite(graphics, 7, 0, 0, super.width / 2
					+ 15, levelBoxY + levelBoxHeight + 3);
		}
		if (selectedLevel > 1) {
			drawSprite(graphics, 7, 2, 0, super.width / 2
					- 15, levelBoxY + levelBoxHeight + 3);
		}

	}

	/**
	 * Clears hasSavedGame so a finished level is not offered through continue.
	 */
	private void initResultScreen() {
		clearImageFlags();
		markImagesNeeded(5);
		markImagesNeeded(6);
		markImagesNeeded(4);
		loadImages();
		setSoftKeys(0, -1);
		super.frameTicks = 0;
		blinkFlag = 0;
		scoreText = "游戏得分:" + score;
		hasSavedGame = false;
	}

	/**
	 * Accepts code 1 only after 20 ticks. After level 7 the run ends: level returns to 1, the
	 * score is recorded and the high score table opens. Any other level moves on through
	 * nextLevel.
	 */
	private void updateResult() {
		switch (super.keyPressedCode) {
		case 1:
			if (super.frameTicks > 20) {
				if (level == 7) {
					if (super.frameTicks > 10) {
						level = 1;
						recordScore(score);
						menuMode = 0;
						hasSavedGame = false;
						setState(24);
					}
				} else {
					nextLevel();
				}
			}
			break;
		}
	}

	/**
	 * Alternates the result sprite frame on odd and even ticks.
	 */
	private void updateResultBlink() {
		if (super.frameTicks % 2 == 0) {
			blinkFlag = 0;
		} else {
			blinkFlag = 1;
		}
		super.dirty = true;
	}

	/**
	 * The result sprite row is the level number. The score line appears only in challenge mode,
	 * where score is kept.
	 */
	private void paintResult(Graphics graphics) {
		drawSprite(graphics, 4, 0, 0, super.width / 2,
				super.height / 2);
		drawSprite(graphics, 6, level, blinkFlag,
				super.width / 2, super.height / 2);
		drawSprite(graphics, 5, 3, 0, super.width / 2, 2);
		graphics.drawString(levelNames[level], super.width / 2
				- super.font.stringWidth(levelNames[level]) / 2, 5, 20);
		if (gameType == 1) {
			graphics.setColor(255, 0, 0);
			graphics.drawString(scoreText, super.width / 2
					- super.font.stringWidth(scoreText) / 2, super.height * 3 / 4, 20);
		}
	}

	private void initEndScreen() {
		clearImageFlags();
		markImagesNeeded(4);
		markImagesNeeded(5);
		loadImages();
		setSoftKeys(-1, 1);
		super.frameTicks = 0;
		endMessage = "游戏结束";
		scoreText = "游戏得分:" + score;
		// Stores the best level and high scores as soon as the timeout screen opens.
		saveProgress();
	}

	/**
	 * Accepts code 2 only after 18 frames. Once any puzzle has been saved, puzzleSaved sends
	 * play back to the mode-2 menu.
	 */
	private void updateEndScreen() {
		switch (super.keyPressedCode) {
		case 2:
			if (super.frameTicks > 18) {
				// The score is recorded before it is reset to 0 below.
				recordScore(score);
				hasSavedGame = false;
				saveProgress();
				if (puzzleSaved) {
					score = 0;
					menuMode = 2;
				} else {
					score = 0;
					menuMode = 0;
				}
				setState(11);
			}
			break;
		}
	}

	private void requestEndRepaint() {
		super.dirty = true;
	}

	private void paintEnd(Graphics graphics) {
		drawSprite(graphics, 4, 0, 0, super.width / 2,
				super.height / 2);
		drawSprite(graphics, 5, 3, 0, super.width / 2,
				super.height / 4);
		graphics.setColor(0xfb0707);
		graphics.drawString(endMessage, super.width / 2 - super.font.stringWidth(endMessage)
				/ 2, super.height / 4 + 3, 20);
		graphics.drawString(scoreText, super.width / 2
				- super.font.stringWidth(scoreText) / 2, super.height / 2, 20);
	}

	/**
	 * Best levels only increase and never go past 7. The whole saveData array is written back, so
	 * score and puzzle bytes loaded earlier are stored again unchanged.
	 */
	private void saveProgress() {
		if (gameType == 0 && level > bestNormalLevel && level <= 7) {
			bestNormalLevel = level;
		}
		if (gameType == 1 && level > bestChallengeLevel && level <= 7) {
			bestChallengeLevel = level;
		}
		// Values up to 7 fit in a single signed byte.
		saveData[0][26] = (byte) bestNormalLevel;
		saveData[0][27] = (byte) bestChallengeLevel;
		for (int i = 0; i < highScores.length; i++) {
			writeInt(highScores[i], saveData[0], 4 + i * 4);
		}

		writeRecords(saveData, 0);
	}

	/**
	 * The puzzle, board, level, timer, stage and coins are written only when hasSavedGame is set;
	 * the score at bytes 0 to 3 is always written.
	 */
	private void saveGame() {
		if (hasSavedGame) {
			saveData[0][24] = (byte) level;
			saveData[0][28] = (byte) gameType;
			saveData[0][195] = (byte) stageIndex;
			saveData[0][196] = (byte) coins;
			writeInt(timeLeft, saveData[0], 29);
			int index = 0;
			int j = 0;
			for (int i = 0; i < 9; i++) {
				for (int k = 0; k < 9; k++) {
					saveData[0][33 + index] = puzzle[i][k];
					index++;
				}
			}
			for (int i = 0; i < 9; i++) {
				for (int k = 0; k < 9; k++) {
					saveData[0][114 + j] = board[i][k];
					j++;
				}
			}
		}
		writeInt(score, saveData[0], 0);

		writeRecords(saveData, 0);
	}

	/**
	 * Sets keyPressedCode to -20, a code no handler here matches, so a pending key press is not
	 * acted on after loading.
	 */
	private void loadGame() {
		super.keyPressedCode = -20;
		int index = 0;
		int k = 0;
		// May replace saveData with the stored record or with createDefaultSave's array, so every
		// field below is read from whatever came back.
		readRecords(saveData, 0);
		level = saveData[0][24];
		if (bestNormalLevel <= 7) {
			bestNormalLevel = saveData[0][26];
		} else {
			bestNormalLevel = 1;
		}
		if (bestChallengeLevel <= 7) {
			bestChallengeLevel = saveData[0][27];
		} else {
			bestChallengeLevel = 1;
		}
		gameType = saveData[0][28];
		timeLeft = readInt(saveData[0], 29);
		stageIndex = saveData[0][195];
		coins = saveData[0][196];
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 9; j++) {
				puzzle[i][j] = saveData[0][33 + index];
				index++;
			}
		}
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 9; j++) {
				board[i][j] = saveData[0][114 + k];
				k++;
			}
		}
		// High scores are stored as four big-endian bytes each, starting at byte 4.
		for (int i = 0; i < highScores.length; i++) {
			highScores[i] = readInt(saveData[0], 4 + i * 4);
		}
	}

	/**
	 * All bytes are zero except byte 25, which is set to 1.
	 */
	private static byte[][] createDefaultSave() {
		byte[][] defaultData = new byte[1][197];
		defaultData[0][25] = 1;
		return defaultData;
	}

	/**
	 * RMS record IDs start at 1, so dest[i] gets record offset + 1 + i. If the store is missing,
	 * defaults are used and a new store is created; any other store error leaves dest unchanged.
	 */
	private void readRecords(byte[][] dest, int offset) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("xx", false);
			for (int i = 0; i < dest.length; i++) {
				dest[i] = store.getRecord(offset + 1 + i);
			}
		} catch (RecordStoreNotFoundException e) {
			byte[][] defaultData = createDefaultSave();
			for (int i = 0; i < dest.length; i++) {
				dest[i] = defaultData[offset + i];
			}
			createRecordStore(defaultData);
		} catch (RecordStoreException e) {
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Overwrites existing records. If the store is missing, src is placed into a default array and
	 * the store is created from that.
	 */
	private void writeRecords(byte[][] src, int offset) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("xx", false);
			for (int i = 0; i < src.length; i++) {
				store.setRecord(offset + 1 + i, src[i], 0, src[i].length);
			}
		} catch (RecordStoreNotFoundException e) {
			byte[][] defaultData = createDefaultSave();
			for (int i = 0; i < src.length; i++) {
				defaultData[offset + i] = src[i];
			}
			createRecordStore(defaultData);
		} catch (RecordStoreException e) {
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Records are added in array order; a new store numbers them from 1, which matches the IDs
	 * that readRecords and writeRecords use.
	 */
	private static void createRecordStore(byte[][] data) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("xx", true);
			for (int i = 0; i < data.length; i++) {
				store.addRecord(data[i], 0, data[i].length);
			}
		} catch (RecordStoreException e) {
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Writes big-endian. For 1000 (0x000003E8) the bytes are 0, 0, 3 and 0xE8, which a Java byte
	 * holds as -24.
	 */
	private static void writeInt(int value, byte[] dest, int offset) {
		dest[offset + 0] = (byte) ((value & 0xff000000) >> 24);
		dest[offset + 1] = (byte) ((value & 0x00ff0000) >> 16);
		dest[offset + 2] = (byte) ((value & 0x0000ff00) >> 8);
		dest[offset + 3] = (byte) (value & 0x000000ff);
	}

	/**
	 * Masking each byte with 0xff undoes sign extension, so a stored -24 becomes 232 and 1000
	 * reads back intact.
	 */
	private static int readInt(byte[] src, int offset) {
		return (0x000000ff & src[offset]) << 24
				| (0x000000ff & src[offset + 1]) << 16
				| (0x000000ff & src[offset + 2]) << 8
				| (0x000000ff & src[offset + 3]);
	}

	/**
	 * Skips leading '/' characters, takes text up to findBreak as one line, then drops a single
	 * '/' after it so the next line starts on real text.
	 */
	private String[] wrapText(String text, int maxWidth) {
		Vector lines = new Vector();
		int start = 0;
		int end = 0;
		while (start < text.length()) {
			while (text.charAt(start) == '/') {
				start++;
			}
			end = findBreak(text, start, maxWidth);
			String line = text.substring(start, end);
			lines.addElement(line);
			start = end;
			if (start < text.length() && text.charAt(start) == '/') {
				start++;
			}
		}
		String[] result = new String[lines.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (String) lines.elementAt(i);
		}
		return result;
	}

	/**
	 * If the rest fits, the line ends at the next '/' or at the end of the text. Otherwise the
	 * line breaks at '/' when the text before it is narrower than maxWidth. Failing that, end
	 * grows one character at a time while the width stays below maxWidth, so the line includes the
	 * character that makes it reach maxWidth.
	 */
	private int findBreak(String text, int start, int maxWidth) {
		int end = start;
		int newline = text.indexOf('/', start);
		if (super.font.substringWidth(text, start, text.length() - start) > maxWidth) {
			if (newline == -1) {
				while (super.font.substringWidth(text, start, end - start) < maxWidth) {
					end++;
				}
			} else if (super.font.substringWidth(text, start, newline - start) < maxWidth) {
				end = newline;
			} else {
				while (super.font.substringWidth(text, start, end - start) < maxWidth) {
					end++;
				}
			}
		} else if (newline == -1) {
			end = text.length();
		} else {
			end = newline;
		}
		return end;
	}
}
