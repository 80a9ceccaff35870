/*
 * Runs a full-screen game as a state machine, with its logic on its own thread and its drawing on
 * the display thread. Key callbacks turn raw codes into small internal codes and leave them in
 * shared fields. The loop thread consumes those fields in handleInput, then calls update and asks
 * for a repaint when dirty is set. paint draws through renderState, which switches on drawState so
 * that a state being switched is never drawn half-built. start must come first, because
 * loadResources reads through the MIDlet's class. After that, loadImages decodes the images that
 * drawSprite needs, and readGrid reads grid records from the same loaded bytes.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Subclasses add screens by overriding enterState, handleInput, update and renderState, or through
 * the hooks onStateEnter, onExit and onUpdate. The base switches call these hooks for states 60
 * and 99.
 */
public class BaseCanvas extends FullCanvas implements Runnable
{
	/**
	 * All tick-based timers count in these units, so the 20-tick splash limit lasts 20 times this
	 * delay.
	 */
	public int frameDelay = 100; //each frame takes 100ms；

	private MIDlet midlet;//所属MIDlet
	/**
	 * Set by start and cleared only by stop. When it is cleared, run leaves its loop and destroys
	 * the MIDlet.
	 */
	private boolean running;//运行状态标志
	/**
	 * Set by pause, which hideNotify also calls, and cleared by resetState. While it is set the
	 * loop only sleeps.
	 */
	private boolean paused;
	/**
	 * True while paint runs. The loop waits on it for up to four ticks.
	 */
	private boolean drawing;
	//屏幕尺寸
	public int width;
	public int height;
	/**
	 * Asks for a repaint. The loop clears it and calls repaint at most once per tick, so handlers
	 * set this flag rather than painting.
	 */
	public boolean dirty;
	//字体信息
	public Font font;
	public int fontHeight;

	//精灵组索引
	public int cursorSprites;
	public int softKeySprites;

	//按键状态标示信息
	public int keyDown;
	/**
	 * Press and release codes not yet consumed by the loop, or -20.
	 */
	public int keyPressedCode;
	public int keyReleasedCode ;
	private boolean keyHeld;
	/**
	 * Incremented on every accepted press, so the loop can tell whether a press arrived while
	 * handleInput ran.
	 */
	private int pressCount;//按键次数
	/**
	 * Raw platform code of the latest press, reset to -20 on any release.
	 */
	public int lastKeyCode;

	//软键精灵索引信息
	private int leftSoftKey;
	private int rightSoftKey;


	//当前状态信息
	public int state;
	/**
	 * The state paint draws; it trails state by one setState call and is -1 in between.
	 */
	private int drawState;

	//当前帧数
	public int frameTicks;

	//菜单信息 尺寸坐标信息

	public int menuX;
	public int menuY;
	public int menuWidth;
	public int menuHeight;
	public int rowHeight;
	//选择索引
	public int selectedIndex;
	/**
	 * labels and enabled are parallel arrays, one entry per menu row.
	 */
	public String[] labels;
	public boolean[] enabled;
	/**
	 * One array of choice strings per options row. After state 1 is entered, the last row is
	 * always toggleLabels.
	 */
	private String[][] options;
	/**
	 * One chosen index per options row. It must be allocated with options.length entries before
	 * state 19 is entered.
	 */
	public byte[] optionIndices;
	//文本阅读尺寸，坐标信息
	public String[] textPages;
	public int textX;
	public int textY;
	public int textWidth;
	public int textH;
	public int textColor;
	//文本信息状态
	public int pageIndex;
	/**
	 * State entered after the last page, and state entered on the right soft key.
	 */
	public int nextState;
	public int backState;
	//预设互动选项
	private static final String[] toggleLabels = {
			"声音：开",
			"声音：关"
	};

	//音频播放器
	private Object player=null;
	private boolean playing=false;


	//精灵-图片
	private byte[] dataBytes;
	/**
	 * Kept after loading, because loadImages and readGrid re-read it from the offsets.
	 */
	private byte[] imageData;//图像Bytes数据
	/**
	 * sprites maps set, action and frame to a spriteParts index. spriteParts lists parts, and
	 * imageRefs gives each part its image and source rectangle.
	 */
	private short[][][] sprites;
	private short[][][] spriteParts;
	private short[][] imageRefs;
	private Image[] images;//用于存放当前精灵图片使用到的资源
	private int[] imageOffsets;//根据索引，获得Image资源在imageData中的具体偏移
	private boolean[] imageNeeded;//该资源是否在图片组中使用
	/**
	 * Offset tables read in sequence from the r.x header after the image offsets.
	 */
	private int[] offsetsA;
	private int[] offsetsB;
	/**
	 * Byte positions of grid records in imageData, read by readGrid.
	 */
	private int[] gridOffsets;
	private int[] offsetsD;

	//文本阅读
	private String[] textRows;
	private int boxX;
	private int boxY;
	private int boxWidth;
	private int boxHeight;
	/**
	 * Index of the first text row requested by scrolling; drawTextBox clamps it.
	 */
	private int scrollOffset;

	private int boxColor;

	/**
	 * Every other field stays at its default until start calls init.
	 */
	public BaseCanvas()
	{
		running = false;
	}

	/**
	 * 开始主线程	 *
	 */
	public final void start(MIDlet midlet) {
		// An exception from init or setCurrent is swallowed. Because running is set only after
		// init, a failed start leaves it false, so a later start tries again.
		try {
			// A second call while running only resets input and pause flags rather than starting
			// another thread.
			if (!running) {
				this.midlet = midlet;
				// init reads the canvas size and font before the first state is entered.
				init();
				Display.getDisplay(midlet).setCurrent(this);
				running = true;
				paused = false;
				drawing = false;
				// The game loop runs in run on this new thread.
				new Thread(this).start();
			}else {
				resetState();
			}
		} catch (RuntimeException runtimeException) {
		} catch (Exception exception) {
		}
	}

	public final void pause()
	{
		paused = true;
		onPause();
	}

	public void onPause() {}

	/**
	 * Clears pending and held keys and asks for a full repaint. It runs on showNotify and on a
	 * repeated start.
	 */
	private void resetState()
	{
		dirty = true;
		keyDown = -20;
		keyPressedCode = -20;
		keyReleasedCode = -20;
		keyHeld = false;
		paused = false;
		drawing = false;
	}

	public final void stop()
	{
			running = false;
	}

	//暂停回调
	public final void hideNotify()
	{
		pause();
	}
	//开启刷新
	public final void showNotify()
	{
		resetState();
	}

	/**
	 * 初始化界面数据信息
	 */
	public void init()
	{
		// Sizes come from the canvas, so all layout follows the actual screen.
		width = getWidth();
		height = getHeight();
		dirty = true;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontHeight = font.getHeight();
		cursorSprites = -1;
		softKeySprites = -1;
		keyDown = -20;
		keyPressedCode = -20;
		keyReleasedCode = -20;
		keyHeld = false;
		leftSoftKey = -1;
		rightSoftKey = -1;
		// Entering state 0 here makes the first tick's update move on to splash state 1.
		setState(0);
	}


	/**
	 * Game loop on its own thread: input, update and repaint once per frameDelay ms, with -20
	 * meaning no key. It ends only when stop() clears running, and then destroys the MIDlet.
	 */
	public final void run() {
		// Counts ticks skipped while waiting for paint to finish.
		int i = 0;
		while(running){
			// An interrupt or runtime error inside a tick is swallowed, and the loop carries on
			// with the next tick.
			try {
				if(paused)//暂停时只休眠
				{
					Thread.sleep(frameDelay);
					continue;
				}
				//绘制中最多等待4帧
				if(drawing&&i<=3)
				{
					i++;
					Thread.sleep(frameDelay);
					continue;
				}
				// Reached once paint has finished or after four skipped ticks, so a slow paint
				// stalls the logic by at most four frames.
				i = 0;
				frameTicks++;
				// A key held with no new press for one tick sets keyHeld, and from then on
				// handleInput runs every tick as auto-repeat. During repeats keyPressedCode is
				// -20, so only handlers that read keyDown react; those that switch on
				// keyPressedCode do nothing.
				if(keyDown==-20)
					keyHeld=false;
				if((keyHeld&&keyDown!=-20) ||
							keyPressedCode != -20 ||
							keyReleasedCode != -20)
				{
					int presses = pressCount;
					handleInput();
					// Press and release codes are consumed once handled, so a single press reaches
					// a handler once. A press that arrives during handleInput is kept for the next
					// tick.
					if(pressCount == presses)
						keyPressedCode = -20;
					keyReleasedCode = -20;
				}
				else if (keyDown != -20) {

					keyHeld = true;
				}
				// update runs every tick, with or without input, so timers advance on their own.
				update();

				if (dirty) {
					dirty = false;
					repaint();
				}
				Thread.sleep(frameDelay);
			}catch (InterruptedException interruptedException) {

			}catch (RuntimeException runtimeException) {

			}
		}
		// Reached only after stop clears running.
		midlet.notifyDestroyed();
	}

  /**
   * 显示刷新
   * 刷新当前帧
   */
	public final void paint(Graphics graphics)
	{
		try
		{
			// drawing is cleared in finally, so the loop never waits on a paint that threw.
			drawing = true;
			// The clip is reset to the full screen so that nothing left from the previous paint
			// limits this one.
			graphics.setClip(0,0,width,height);
			graphics.setFont(font);
			renderState(graphics);
			// Soft-key sprites: action leftSoftKey*2 is drawn at the bottom-left and rightSoftKey*2+1
			// at the bottom-right, and -1 hides that side. The clip is reset first because the state
			// drawing may have narrowed it.
			if(softKeySprites!=-1)
			{
				graphics.setClip(0,0,width,height);
					if(leftSoftKey!=-1)
						drawSprite(graphics,softKeySprites,leftSoftKey*2,0,0,height);
					if(rightSoftKey!=-1)
						drawSprite(graphics,softKeySprites,rightSoftKey*2+1,0,width,height);
			}
		}
		catch(RuntimeException runtimeException)
		{
			// A paint that throws is dropped, and the next dirty tick draws the screen again.
			return;
		}
		finally {
			drawing = false;
		}
	}

	/**
	 * 按键
	 * @param keyCode 值
	 */
	public final void keyPressed(int keyCode) {
		try
		{
			int i = 0;
			// Digit keys keep their raw codes 48..57; all other keys go through mapKey. A key that
			// maps to 0 is stored only when no press is pending, so it never overwrites a
			// recognised one.
			if(keyCode<KEY_NUM0||keyCode>KEY_NUM9)
				//映射
				i = mapKey(keyCode);
			else
				i =keyCode;
			if((keyPressedCode==-20) ||(i!=0))
			{
				// The counter changes only for presses that are stored, which is what the loop
				// compares against.
				pressCount++;
				keyDown = i;
				keyPressedCode = i;
				lastKeyCode = keyCode;
			}
			return;
		}catch(RuntimeException runtimeException){}
	}


	public final void keyReleased(int keyCode) {
		try
		{
			// Any release clears the raw code, even when the released key was not the held one.
			lastKeyCode = -20;
			int i = 0;
			if(keyCode<KEY_NUM0||keyCode>KEY_NUM9)
				//映射
				i = mapKey(keyCode);
			else
				i =keyCode;
			// keyDown is cleared only when the released key is the one held, so releasing another
			// key keeps the held one repeating.
			if((keyReleasedCode==-20) ||(i!=0))
			{
				if(keyDown==i) keyDown=-20;
				keyReleasedCode = i;
			}
			return;
		}catch(RuntimeException runtimeException){}
	}

	//将按键映射成数字索引
    private int mapKey(int keyCode)
	{
		// Internal codes: 1 and 2 for the FullCanvas left and right soft keys (-6, -7), 3 up, 4
		// down, 5 left, 6 right, 7 fire, 8 '*', 9 '#', and 0 for anything else.
		if(keyCode == -6)
			return 1;
		// Other codes go through getGameAction, so the mapping follows the device's own game keys.
		if(keyCode == -7)
			return 2;
		int i;
		// Key code 0 bypasses getGameAction, which rejects codes that are not valid keys.
		if(keyCode == 0)
			i = -100;
		else
			i = getGameAction(keyCode);
		// Cases are the Canvas game actions DOWN, UP, LEFT, RIGHT and FIRE.
		switch(i)//按游戏动作映射
		{
			case DOWN:
				return 4;

			case UP:
				return 3;

			case LEFT:
				return 5;

			case RIGHT:
				return 6;

			case FIRE:
				return 7;

			default:
				if(keyCode == KEY_STAR)
					return 8;
				if(keyCode == KEY_POUND)
					return 9;
				// Digits map to 10..19 here, but keyPressed and keyReleased pass digit codes
				// through raw as 48..57.
				if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
					return 10 + (keyCode - KEY_NUM0);
				break;
		}
		return 0;

	}

	/**
	 * Takes effect at the next repaint, where paint picks actions left*2 and right*2+1 from
	 * softKeySprites.
	 */
	public final void setSoftKeys(int left, int right)
	{
		leftSoftKey = left;
		rightSoftKey = right;
	}


	//状态切换
	public final void setState(int newState)
	{
		// drawState is -1 while the old state is torn down and the new one is built, so a paint on
		// the event thread draws nothing instead of half-built data. exitState must run before
		// state changes because it switches on the old value.
		drawState = -1;
		exitState();
		// The old state's data is collected before enterState builds the new screen.
		System.gc();
		state = newState;//更新现在的状态
		enterState();
		drawState = newState;
		// A state change always redraws, even when nothing else set dirty.
		dirty = true;
	}

	//状态的初始化
	public void enterState()
	{
		// States: 0 start, 1 and 2 timed splash screens, 10 timed blank screen, 11 main menu, 12
		// the screen opened by 帮助, 19 options, 20 paged text. States 60 and 99 are left to the
		// hook methods.
		switch(state)
		{
			case 0:
				resetFrame();
				return;
			case 1:
			case 2:
				initSplash();
				return;
			case 10:
				resetCounter();
				return;

			case 11:
			case 12:
				initMenu();
				return;

			case 19:
				initOptions();
				return;

			case 20:
				initText();
				return;
			// State 60 is entered through the onStateEnter hook and left to subclasses from then
			// on.
			case 60:
				onStateEnter();
				break;
			default:
				return;

		}
	}

	/**
	 *
	 * 离开当前状态
	 */
	public void exitState()
	{
		// Only state 99 does anything on exit, through onExit.
		switch(state)
		{
			case 99:
				onExit();
				break;
			default:
				break;
		}
	}

	/**
	 按键情况处理
	 */
	public void handleInput()
	{
		// Called only on ticks with a new press, a release or a held repeat. States with no case
		// ignore keys.
		switch(state)
		{
			case 1:
			case 2:
				skipWait();
			break;

			case 10:
				handleAnyKey();
			break;
			case 20:
				updateText();
				break;
			case 11:
			case 12:
				handleMenuKey();
				break;
			case 19:
				handleOptionInput();
			break;
		}
	}

	//状态运行 包括定时器
	public void update()
	{
		// States 19 and 20 have no per-tick work, since they change only on keys.
		switch(state)
		{
			case 0:
				enterSplash();
			break;
			case 10:
				advanceOnTimer();
				break;
			case 1:
			case 2:
				advanceTimed();
				break;
			case 11:
			case 12:
				updateMenu();
				break;
			case 19:
				break;
			case 20:
				break;
			case 60:
			case 99:
				onUpdate();
				break;
			default:
				break;
		}
	}

	//显示刷新,具体显示根据当前drawState来决定
	public void renderState(Graphics graphics)
	{
		// A drawState of -1 during setState matches no case, so paint draws only the soft keys.
		switch(drawState)
		{
			case 0:
				clearScreen(graphics);
				break;

			case 1:
			case 2:
				drawSplash(graphics);
				break;

			case 10:
				drawBlank(graphics);
				break;

			case 11:
			case 12:
				drawMenu(graphics);
				break;

			case 19:
				drawOptions(graphics);
				break;

			case 20:
				drawText(graphics);
				break;
			default:
				break;
		}
	}
	/*
	*  起始时间帧数
	*/
	private void resetFrame()
	{
		frameTicks = 0;
	}
	/**
	 * 初始化动画
	 */
	private void enterSplash()
	{
		// State 0 lasts exactly one tick: its first update moves to splash 1.
		setState(1);
	}
	private void clearScreen(Graphics graphics)
	{
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, width, height);
	}
	public void initSplash()
	{
		frameTicks = 0;
		switch(state)
		{
			case 1:
				// The options table is built once, on entering the first splash. Here loadOptions
				// gives null, so k goes from 0 to 1 and options holds the single sound row.
				String loaded[][] = null;
				int k = 0;
				if((loaded = loadOptions()) != null)
					k = loaded.length;
				k++;
				if (k == 0) {
					options = null;
					return;
				}
				options = new String[k][];
				if (loaded != null) {
					for (int i = 0; i < loaded.length; i++)
						options[i] = loaded[i];
				}
				options[k - 1] = toggleLabels;
				break;
			default:
				break;
		}
	}

	//开始界面动画跳过
	private void skipWait()
	{
		// A held key jumps the count to the 20-tick limit, so the next update advances. 20 ticks
		// at 100 ms is about two seconds.
		if(keyDown != -20)
		frameTicks = 20;
	}

	//定时器
	public void advanceTimed()
	{
		// Splash order is 1, then 2, then the main menu 11, each after 20 ticks.
		if(frameTicks >= 20)
		{
			// After a splash jump, each state resets frameTicks in enterState, so the next screen
			// times itself from zero.
			switch(state)
			{
				case 2:
					setState(11);
					break;

				case 1:
					setState(2);
				break;

			}
		}
	}
public void drawSplash(Graphics graphics)
{
	switch(state)
	{
	case 1:
			graphics.setColor(0xffffff);

			break;
	case 2:
			graphics.setColor(0xffffff);
			break;
	}
	graphics.fillRect(0, 0, width, height);

};
	//重启计数器
private void resetCounter()
{
	frameTicks = 0;
}
	/*
	任意按键跳过
	 */
private void handleAnyKey()
{
	// Any held key ends the blank screen on the next update.
	if((keyDown != -20))
	{
		frameTicks = 20;
	}
}

private void advanceOnTimer()
{
	if(frameTicks >= 20)
		setState(11);
}

private void drawBlank(Graphics graphics)
{
	graphics.setColor(0xffffff);
	graphics.fillRect(0, 0, width, height);
}

public void initMenu()
{
		// setupMenuLayout sets only geometry, so with nothing filled in, state 12 gets an empty
		// list and state 11 only its three fixed entries.
		labels = null;
		enabled = null;
		setupMenuLayout();//设定菜单的大小

		if(labels == null)
			labels = new String[0];
		if(enabled == null)
		{
			// When no flags are supplied, every row is enabled.
			int i = labels.length;
			enabled = new boolean[i];
			for(int j = 0; j < i; j++)
				enabled[j] = true;

		}
		if(state == 11)
		{
			// The main menu always ends with these three fixed entries. handleMenuSelect finds
			// them by distance from the end, so they must stay last and in this order. 选项 is
			// disabled when no options table was built.
			int count = labels.length + 3;
			String items[] = new String[count];
			boolean flags[] = new boolean[count];
			for(int j = 0; j < count - 3; j++)
			{
				items[j] = labels[j];
				flags[j] = enabled[j];
			}

			//主菜单里面的选项
			items[count - 3] = "选项";
			items[count - 2] = "帮助";
			items[count - 1] = "退出";

			// 选项 is enabled only when initSplash built an options table.
			flags[count - 3] = options != null;
			flags[count - 2] = true;
			flags[count - 1] = true;
			labels = items;
			enabled = flags;
		}
		// Starting from -1, moveSelectionDown picks the first enabled row, or leaves -1 if none is
		// enabled.
		selectedIndex = -1;
		moveSelectionDown();
		//焦点精灵设置
		if(state == 11)
		{
			// The main menu shows only the left soft key. The other menu screen also shows the
			// right one, which handleMenuKey uses to return to 11.
			setSoftKeys(0, -1);
		}else
	{
		setSoftKeys(0, 1);
	}

}

public void handleMenuKey()
{
	// Keys 3 and 4 move, 1 and 7 select, and 2 returns from 12 to the main menu. handleOptionInput
	// reuses this method for up and down.
	switch(keyPressedCode)
	{
		case 3:
			moveSelectionUp();
			// Moving always redraws, even when the selection could not move.
			dirty = true;
			break;

		case 4:
			moveSelectionDown();
			dirty = true;
			break;
		case 1:
		case 7:
			handleMenuSelect();
		break;
		case 2:
			if(state == 12)
				setState(11);
			break;
	}
}

public void updateMenu()
{
}


public void drawMenu(Graphics graphics)
{
	// The whole screen is cleared because the menu area is the full screen.
	fillWhite(graphics);
	int visibleCount = 0;
	// Only enabled rows take space or are drawn; disabled rows are skipped below.
	for(int j = 0; j < enabled.length; j++)
	{
		if(enabled[j])
			visibleCount++;
	}

	// Rows shown are those that fit, capped at the enabled count, and the leftover height is split
	// into rows+1 equal gaps. Example: height 208, rowHeight 18, 5 enabled rows: 11 fit, 5 are
	// shown, gap (208-90)/6 = 19.
	int rows = menuHeight / rowHeight;
	if(rows > visibleCount)
		rows = visibleCount;
	int gap = (menuHeight - rowHeight * rows) / (rows + 1);
	// The visible window is centred on the selection and clamped to the ends of the enabled rows.
	int first = selectedIndex - (rows - 1) / 2;
	if(first < 0)
		first = 0;
	if(first > visibleCount - rows)
		first = visibleCount - rows;
	// The first row sits one gap below the top of the menu area.
	int rowY = menuY + gap;
	int seen = 0;
	for(int i = 0; i < enabled.length; i++)
	{
		if(!enabled[i])
			continue;
		// seen counts enabled rows passed so far, so rows before the window are skipped without
		// drawing.
		if(seen >= first)
		{
			drawItemLabel(graphics, i, menuX, rowY);
			if(state==19&&i == selectedIndex&&cursorSprites>=0)//选项精灵
			{
				int midY = rowY + rowHeight / 2;
				drawSprite(graphics, cursorSprites, 2, frameTicks, menuX, midY);
				drawSprite(graphics, cursorSprites, 3, frameTicks, menuX + menuWidth, midY);
			}
			rowY += rowHeight + gap;
		}
		seen++;
		// Stops once the window's row count has been drawn.
		if(seen >= first + rows)
			break;
	}

	// Cursor actions 0 and 1 are the arrows drawn when rows are hidden above or below. Actions 2
	// and 3 flank the selected row on the options screen.
	if(cursorSprites >= 0)
	{
		if(first > 0)
			drawSprite(graphics, cursorSprites, 0, frameTicks, menuX + menuWidth / 2, menuY);
		if(first < visibleCount - rows)
			drawSprite(graphics, cursorSprites, 1, frameTicks, menuX + menuWidth / 2, menuY + menuHeight);
	}
};

private void setupMenuLayout()
{
	menuX = 0;
	menuY = 0;
	menuWidth = width;
	menuHeight = height;
	// Two pixels of spacing are added to each text row.
	rowHeight = fontHeight + 2;//每一行的高度
}

public void handleMenuSelect()
{
	if(state == 11) {
		{
			// Counting from the end, 1 is 退出, 2 is 帮助 and 3 is 选项, as built in initMenu. 退出 stops
			// the loop, which then destroys the MIDlet.
			switch (labels.length - selectedIndex) {
				case 1:
					// Only stop is called here; the loop finishes this tick and then destroys the
					// MIDlet.
					stop();
					break;

				case 2:
					setState(12);
					return;

				case 3:
					setState(19);
					return;
			}
		}
	}
}


private void fillWhite(Graphics graphics)
{
	graphics.setColor(0xffffff);
	graphics.fillRect(0, 0, width, height);
}

private void drawItemLabel(Graphics graphics, int index, int x, int y)
{
	// The selected row is drawn red and the others black.
	if(index == selectedIndex) {
		graphics.setColor(0xff0000);
	}else
			graphics.setColor(0x000000);
	// Anchor 20 is TOP|LEFT, so y is the top of the row.
	graphics.drawString(labels[index], x, y, 20);
}

//跳过不可选标题
private void moveSelectionUp()
{
	int i;
	// Steps over disabled rows. If no enabled row lies in that direction, the selection stays put.
	for(i = selectedIndex - 1; i >= 0 && !enabled[i]; i--);
	if(i >= 0)
		selectedIndex = i;
}

private void moveSelectionDown()
{
	int i;
	// Starting at -1, this finds the first enabled row.
	for(i = selectedIndex + 1; i < enabled.length && !enabled[i]; i++);
	if(i < enabled.length)
		selectedIndex = i;
}

private void initOptions()//设置选项菜单内容
{
	// Every options row is enabled, so selection runs over all of them.
	int i = options.length;
	labels = new String[i];
	enabled = new boolean[i];
	for(int j = 0; j < i; j++)
	{
		// Each row shows the chosen value of its setting; optionIndices holds one choice index per
		// row.
		labels[j] = options[j][optionIndices[j]];
		enabled[j] = true;
	}

	selectedIndex = -1;
	moveSelectionDown();
	// Both soft keys are shown, and either one returns to the main menu.
	setSoftKeys(0, 1);
}

private void handleOptionInput()
{
	switch(keyPressedCode)
	{
		case 5:
		case 6:
			// Left and right cycle with wrap-around: with two choices, left from 0 gives 1. The
			// index is stored as a byte, so a row holds at most 128 choices.
			int i = optionIndices[selectedIndex];
			if(keyPressedCode == 5)//向左导航
			{
				i--;
				if(i < 0)
					i = options[selectedIndex].length - 1;//循环切换选项
			} else
			{
				i++;
				if(i > options[selectedIndex].length - 1)
					i = 0;
			}
			// The label is replaced in place, so the redraw shows the new choice.
			optionIndices[selectedIndex] = (byte)i;
			labels[selectedIndex] = options[selectedIndex][i];
			dirty = true;
			return;

		case 1:
		case 2:
			// The chosen indices stay in optionIndices after leaving.
			setState(11);
			return;

		case 3:
		case 4:
			handleMenuKey();
			return;
	}
}

private void drawOptions(Graphics graphics)
{
	drawMenu(graphics);
}

/**
 * Returning null leaves the sound row as the only options row.
 */
private static String[][] loadOptions()
{
	return null;
}

private void initText()
{
	// The box is reset to the full screen for every page, and textColor is the text
	// colour. textPages must hold at least one page, and nextState and backState must be set
	// before entering state 20.
	clearTextBox();
	// Every visit to state 20 starts from the first page.
	pageIndex = 0;
	setTextBox(textPages[pageIndex], textX, textY, textWidth, textH, textColor);
}

private void updateText()
{
	switch(keyPressedCode)
	{
		case 3:
			scrollUp();
			dirty = true;
			break;

		case 4:
			scrollDown();
			dirty = true;
			break;

		case 2:
			// Going back leaves from any page, without visiting the remaining ones.
			setState(backState);
			break;

		case 1:
		case 7:
			// Select or fire turns the page; after the last page the screen moves to nextState.
			pageIndex++;
			if(pageIndex < textPages.length)
				setTextBox(textPages[pageIndex], textX, textY, textWidth, textH, textColor);
			else
				setState(nextState);
			break;
	}
}

private void drawText(Graphics graphics)
{
	fillBackground(graphics);//背景
	drawTextBox(graphics);//文本
}

private void clearTextBox()
{
	// Sets the full screen and colour 0 (black) as the box for every page.
	textX = 0;
	textY = 0;
	textWidth = width;
	textH = height;
	textColor = 0;
}

private void fillBackground(Graphics graphics)
{
	graphics.setColor(0xffffff);
	graphics.fillRect(0, 0, width, height);
}

public void onStateEnter() {}

public void onExit() {}

public void onUpdate() {}

/**
 * Does nothing unless a sound is marked as playing.
 */
public final void stopSound()
{
    if(!playing)
    	return;
    Player player2 = (Player)player;
	//停止音频播放
    try
    {
    	if(player2!=null)
    	player2.stop();
    }
    catch(MediaException mediaexception) { }
	// playing is cleared even when stop throws.
	playing=false;
}

private static void drawClippedImage(Graphics graphics, Image image, int x, int y, int offsetX, int offsetY, int w, int h)
{
	// Draws one rectangle of a larger image. The clip is narrowed to the part's screen area within
	// the current clip, and the whole image is drawn shifted so the part lands there. Example:
	// part at (10,5), 16x16, source (32,0): the image is drawn at (-22,5) and its pixels 32..47
	// show. Anchor 20 is TOP|LEFT, and the caller's clip is restored afterwards.
	int clipX = graphics.getClipX();
	int clipY = graphics.getClipY();
	int clipW = graphics.getClipWidth();
	int clipH = graphics.getClipHeight();
	// A part entirely outside the current clip is skipped, so setClip never gets an empty or
	// negative area.
	if(x + w <= clipX || x >= clipX + clipW || y + h <= clipY || y >= clipY + clipH)//不在可视区域
		return;
    int drawX = x;
    int drawY = y;
	if(drawX < clipX)
		drawX = clipX;
	if(drawY < clipY)
		drawY = clipY;
	// Width and height are cut so the right and bottom edges stay inside both the part and the
	// clip.
	int drawW = (x + w) - drawX;
	int drawH = (y + h) - drawY;
	if(drawX + drawW > clipX + clipW)
		drawW = (clipX + clipW) - drawX;
	if(drawY + drawH > clipY + clipH)
		drawH = (clipY + clipH) - drawY;
	graphics.setClip(drawX, drawY, drawW, drawH);//设置可见区域
	graphics.drawImage(image, x - offsetX, y - offsetY, 20);
	graphics.setClip(clipX, clipY, clipW, clipH);//还原可视区域
}

// 资源有关部分
//reading data
public final void loadResources()
{
	// Parses d.x fully into the sprite tables and reads only the offset header of r.x; no images
	// are decoded here. An IOException part way through leaves the tables not yet reached as null.
	DataInputStream datainputstream = null;
	try
	{
		//读取数据文件
		datainputstream = new DataInputStream(midlet.getClass().getResourceAsStream("d.x"));
		// d.x and r.x each start with an int byte count followed by that many bytes.
		dataBytes = new byte[datainputstream.readInt()];
		datainputstream.readFully(dataBytes);
		datainputstream.close();

		datainputstream = new DataInputStream(midlet.getClass().getResourceAsStream("r.x"));
		// The whole image file stays in memory for later decoding.
		imageData = new byte[datainputstream.readInt()];
		datainputstream.readFully(imageData);
		datainputstream.close();

		//获取精灵图片信息
		datainputstream = new DataInputStream(new ByteArrayInputStream(dataBytes));
		//第一层数据
		short count = readCompactShort(datainputstream);
		// sprites[set][action][frame] holds an index into spriteParts.
		sprites = new short[count][][];//初始化精灵舞台数组
			// Sets, actions and frames are read nested, each level preceded by its count.
			for(int j = 0; j < count; j++)
			{
				//第二层信息
				short actionCount = readCompactShort(datainputstream);
				sprites[j] = new short[actionCount][];//初始化精灵组
				for(int k = 0; k < actionCount; k++)
				{
					//第三次信息
					short frameCount = readCompactShort(datainputstream);
					sprites[j][k] = new short[frameCount];
					for(int l = 0; l < frameCount; l++)
						sprites[j][k][l] = readCompactShort(datainputstream);
				}
			}
			//第一层数据sparts
			count = readCompactShort(datainputstream);
			// Part records follow the sprite tables directly in the same stream.
			spriteParts = new short[count][][];//精灵组合
			for(int i = 0; i < count; i++)
			{
				//第一层信息
				short partCount = readCompactShort(datainputstream);
				// Each part is [imageRefs index, x offset, y offset], relative to the position the
				// sprite is drawn at.
				spriteParts[i] = new short[partCount][3];//精灵部件 第一维 某一个部件 第二维具体的属性数值
				for(int j = 0; j < partCount; j++)
				{
					spriteParts[i][j][0] = readCompactShort(datainputstream);
					spriteParts[i][j][1] = readCompactShort(datainputstream);
					spriteParts[i][j][2] = readCompactShort(datainputstream);
				}
			}
				//第1层数据
			count = readCompactShort(datainputstream);
			// Each image rectangle is five compact shorts: image index, source x, source y, width
			// and height.
			imageRefs = new short[count][5];//精灵-5个属性 [0]图片索引 [1/2/3/4] 坐标/宽高
			for(int i = 0; i < count; i++)
			{
				imageRefs[i][0] = readCompactShort(datainputstream);
				imageRefs[i][1] = readCompactShort(datainputstream);
				imageRefs[i][2] = readCompactShort(datainputstream);
				imageRefs[i][3] = readCompactShort(datainputstream);
				imageRefs[i][4] = readCompactShort(datainputstream);
			}
			datainputstream.close();
			//获取图片资源 获得信息

			datainputstream = new DataInputStream(new ByteArrayInputStream(imageData));
			//image data format:
			//[word] 加载的图片资源数
			//[dword,dword...] 索引
			//[数据]
			int size = datainputstream.readShort();
			//资源初始化
			images = new Image[size];//精灵使用图片
			imageOffsets = new int[size];//偏移坐标
			imageNeeded = new boolean[size];//坐标是否在对应的精灵图组中使用标示位
			// Offsets are byte positions from the start of imageData.
			for(int i = 0; i < size; i++)
			{
				images[i] = null;
				//映射具体图片的具体位
				imageOffsets[i] = datainputstream.readInt();
				// No image is marked until markImagesNeeded runs for a set.
				imageNeeded[i] = false;
			}
			//未使用
			size = datainputstream.readShort();
			offsetsA = new int[size];
			for(int i = 0; i < size; i++)
				offsetsA[i] = datainputstream.readInt();
			//未使用
			size = datainputstream.readShort();
			offsetsB = new int[size];
			for(int i = 0; i < size; i++)
				offsetsB[i] = datainputstream.readInt();

			// Grid offsets are read like the others and used later by readGrid.
			size = datainputstream.readShort();//格子资源
			gridOffsets = new int[size];
			for(int i = 0; i < size; i++)
				gridOffsets[i] = datainputstream.readInt();
			//未使用
			size = datainputstream.readShort();
			offsetsD = new int[size];
			for(int i = 0; i < size; i++)
				offsetsD[i] = datainputstream.readInt();

	}
	catch(IOException ioexception)
	{

	}
	finally
	{
		// Closes whichever stream was open when reading stopped, including on error.
		try
		{
			if(datainputstream != null)
				datainputstream.close();
		}
		catch(Exception exception) { }
	}

}

/**
 * Follows each frame to its parts, each part to its imageRefs row, and that row to an image index.
 */
public final void markImagesNeeded(int set)
{
	// Marks every image used by any part of any frame of any action in the set, so that loadImages
	// decodes it.
	for(int j = 0; j < sprites[set].length; j++)
	{
		for(int k = 0; k < sprites[set][j].length; k++)
		{
			int l = sprites[set][j][k];

			for(int m = 0; m < spriteParts[l].length; m++)
			{
				// A part's first field is an imageRefs row, whose first field is the image index.
				short imageIndex = imageRefs[spriteParts[l][m][0]][0];
				imageNeeded[imageIndex] = true;
			}
		}
	}
}
/**
 * The cursor and soft-key sets are marked automatically. Any other set needs markImagesNeeded
 * before this call.
 */
public final void loadImages()
{
	if(cursorSprites != -1)
		markImagesNeeded(cursorSprites);
	if(softKeySprites != -1)
		markImagesNeeded(softKeySprites);
	DataInputStream datainputstream = null;
	try
	{
		datainputstream = new DataInputStream(new ByteArrayInputStream(imageData));
		// Images are read or skipped strictly in order. This only works if every image record (an
		// int length, then that many bytes) ends exactly where the next offset begins. Images
		// already decoded are passed over, so a second call decodes only newly marked ones. None
		// are released here.
		datainputstream.skipBytes(imageOffsets[0]);
		for(int j = 0; j < images.length; j++)
		{
			// A skipped image moves the stream by the gap between its offset and the next: with
			// offsets 8 and 100, image 0 is skipped by 92 bytes.
			if(images[j] == null && imageNeeded[j])
			{
				// Each image record is an int length followed by the encoded image bytes.
				byte bytes[] = new byte[datainputstream.readInt()];
				datainputstream.read(bytes);
				// Images are decoded from bytes, so any format the platform's Image.createImage
				// accepts works here.
				images[j] = Image.createImage(bytes, 0, bytes.length);
			} else
			if(j < images.length - 1)
				datainputstream.skipBytes(imageOffsets[j + 1] - imageOffsets[j]);
		}

	}
	catch(IOException ioexception) { }
	finally
	{
		try
		{
			if(datainputstream != null)
				datainputstream.close();
		}
		catch(Exception exception) { }
	}
}

/**
 * Use before marking a new set, so the next loadImages looks only at that set's images.
 */
public final void clearImageFlags()
{
	// Only the flags are reset; decoded images stay in images[].
	for(int i = 0; i < imageNeeded.length; i++)
		imageNeeded[i] = false;

}

public final void drawSprite(Graphics graphics, int set, int action, int frame, int posX, int posY)
{
	// frame is taken modulo the action's frame count, so frameTicks can be passed straight in: a
	// 4-frame action at tick 10 shows frame 2. The set's images must already be loaded by
	// loadImages.
	int frameCount = sprites[set][action].length;
	frame %= frameCount;
	//获取第 action 组动作中第 frame 帧的精灵组合数据, frame 对周期取模
	short frameIndex = sprites[set][action][frame];
	// Parts are drawn in stored order, so later parts cover earlier ones.
	for(int i = 0; i < spriteParts[frameIndex].length; i++)
	{
		short partIndex = spriteParts[frameIndex][i][0];//部件精灵索引
		// Part offsets are added to the drawing position, so one frame can be drawn anywhere.
		int partX = spriteParts[frameIndex][i][1] + posX;//部件偏移
		int partY = spriteParts[frameIndex][i][2] + posY;//部件偏移
		//部件的图片位置
		int imageIndex = imageRefs[partIndex][0];//图片索引
		int srcX = imageRefs[partIndex][1];//部件并非图片完整信息
		int srcY = imageRefs[partIndex][2];
		int partW = imageRefs[partIndex][3];
		int partH =  imageRefs[partIndex][4];
		// The image must already be decoded, since drawClippedImage draws images[imageIndex] as it
		// is.
		drawClippedImage(graphics,	images[imageIndex], partX, partY, srcX, srcY,	partW, partH);
	}

}

/**
 * Reads one grid record from imageData: a row count, a column count, then rows×cols compact
 * shorts. It returns null if reading fails. A new stream is used on each call, so calls do not
 * depend on each other.
 */
public final  short[][] readGrid(int index)
{
	short grid[][] = null;
	DataInputStream datainputstream = null;
	try {

		datainputstream = new DataInputStream(new ByteArrayInputStream(imageData));

        //读取第 index 个格子资源数据
		datainputstream.skipBytes(gridOffsets[index]);
		// Values are read row by row, so grid[k][l] is row k, column l.
		short rows = readCompactShort(datainputstream);//格子资源的行
		int cols = readCompactShort(datainputstream);//格子资源的列
		grid = new short[rows][cols];
		for (int k = 0; k < rows; k++)
			for (int l = 0; l < cols; l++)
				grid[k][l] = readCompactShort(datainputstream);
	}catch(IOException ioexception)
	{}
	finally
	{
		try {
			if(datainputstream != null)
				datainputstream.close();
		}catch (Exception exception){}
	}
	return grid;
}

//读取一或两个字节编码的short
private static short readCompactShort(DataInputStream datainputstream)
		throws IOException
{
	// Reads one or two bytes. A first byte of 0..127 is the value itself. If the high bit is set,
	// a second byte follows. With bit 0x40 clear, the low 7 bits and the second byte give 0..32767
	// (0x81 0x2C gives 300). With bit 0x40 set, the sign-extended pair gives -16384..-1 (0xFF 0xFE
	// gives -2).
	short value = datainputstream.readByte();
	if(value < 0)
	{
		byte low = datainputstream.readByte();
		if((value & 0x40) == 0)
			value = (short)((value & 0x7f) << 8 | low & 0xff);
		else
			value = (short)(value << 8 | low & 0xff);
	}
	return value;
}
/**文本工具箱
 *
 */
/**
 * 构建文本阅读框
 * @param text 显示文本
 * @param left	 开始x
 * @param top	 开始y
 * @param boxW	 文本宽度最大值
 * @param boxH	 框高
 * @param color 文本颜色
 */
private void setTextBox(String text, int left, int top, int boxW, int boxH, int color)
{
	// Each page resets the scroll to the top.
	boxX = left;
	boxY = top;
	boxWidth = boxW;
	boxHeight = boxH;
	scrollOffset = 0;
	boxColor = color;
	// Wrapping uses the box width, so changing the width later needs setTextBox again.
	textRows = wrapText(text, boxW);
}

private void scrollUp()
{
	if(scrollOffset > 0)
		scrollOffset--;
}

private void scrollDown()
{
	// Stops once the last row is visible: with 10 rows and 4 fitting, the offset goes up to 6.
	if(scrollOffset < textRows.length - boxHeight / fontHeight)
		scrollOffset++;
}

private void drawTextBox(Graphics graphics)
{
	// Rows that fit at whole font height, capped below by the number of text rows.
	int rows = boxHeight / fontHeight;

	if(rows > textRows.length)
		rows = textRows.length;

	// The spare height is shared by the rows + 1 gaps, each capped at 3 px, and the block is
	// then centred vertically in the box.
	int gap = (boxHeight - fontHeight * rows) / (rows + 1);
	if(gap > 3)
		gap = 3;

	// first follows the scroll offset but is clamped, so the box stays filled when there are
	// enough rows.
	int first = textRows.length - rows;
	//根据滚动值确定首行
	if(first > scrollOffset)
		first = scrollOffset;

	graphics.setColor(boxColor);
	// Example: box height 208, font 16 and 5 rows leave a gap of (208-80)/6 = 21, capped at 3, so
	// the first line starts (208-80-18)/2 + 3 = 58 below boxY.
	int lineY = boxY + (boxHeight - fontHeight * rows - gap * (rows + 1)) / 2 + gap;
	for(int i = 0; i < rows; i++)
	{
		graphics.drawString(textRows[first + i], boxX, lineY, 20);
		lineY += fontHeight + gap;
	}

	// The same arrow actions as the menu show when rows are hidden above or below.
	if(cursorSprites >= 0)
	{
		if(first > 0)
			drawSprite(graphics, cursorSprites, 0, frameTicks, boxX + boxWidth / 2, boxY);
		if(first < textRows.length - rows)
			drawSprite(graphics, cursorSprites, 1, frameTicks, boxX + boxWidth / 2, boxY + boxHeight);
	}
}

/**
 * 将文本转换成一定宽度的行
 * @param src 源文本
 * @param maxWidth 最大宽度
 * @return 行数组
 */
private String[] wrapText(String src, int maxWidth)
{
	// Lines are collected in a Vector and then copied into an array of exact size.
	Vector vector = new Vector();
	int i = 0;
	// '/' forces a line break and is not shown. Leading spaces of each line are dropped, along
	// with a '/' that directly follows one.
	while(i < src.length())
	{
		int j = i;
		//跳过行首空格及其后的换行符
		while(j < src.length() && src.charAt(j) == ' ')
		{
			j++;
			if(j < src.length() && src.charAt(j) == '/')
				j++;
		}
		// findBreak returns the end index of this line, which becomes the start of the next.
		i = findBreak(src, j, maxWidth);
		vector.addElement(src.substring(j, i));
		// The forced-break character itself is consumed and never shown.
		if(i < src.length() && src.charAt(i) == '/')
			i++;
	}

	String lines[] = new String[vector.size()];
	for(int k = 0; k < vector.size(); k++)
		lines[k] = (String)vector.elementAt(k);

	return lines;
}

//'/' 为强制换行
private int findBreak(String s, int start, int maxWidth)
{
	int l = start;
	// Position of the next forced break, or -1 if there is none.
	int k = s.indexOf('/', start);
	// The search starts at maxWidth divided by the width of 中, plus one character, so a run of
	// full-width characters needs no stepping. It then grows until the width reaches maxWidth and
	// backs off one. Example: width 170 with 中 at 16 px starts at 11 characters; 176 px is too
	// wide, so 10 are kept.
	for(l = start + (maxWidth / font.stringWidth("中") + 1); l <= s.length() && font.substringWidth(s, start, l - start) < maxWidth; l++);
	l--;
	// A '/' found before that point ends the line there instead.
	if(k != -1 && k < l)
		l = k;
	else if(s.length() < l)
		l = s.length();
	// When the rest of the string fits, the loop ends at length+1 and l-- keeps the whole
	// remainder. When the starting guess is already past the end, as with 5 characters left and a
	// guess of 11, l is clamped to 5.
	return l;

}
}
