import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class GameState extends TileScene
{
	public static int difficulty = 0;
	public static int state = 0;
	public static int subState = 0;
	public static int currentMode = 0;
	public static int gameType = 0;
	public static int checkpoint = 0;
	public static int savedProgress = 0;
	public static int savedCheckpoint = 0;
	public static int bonusTime = 3600;
	public static int bonusScore = 0;
	public static int bonusExtra = 0;
	public static boolean playingLevelMusic = false;
	public static boolean soundEnabled = true;
	public static String playerName = "";
	public static int[][] levelTitles = new int[5][1];
	public static int[][] levelInfoTexts = new int[5][1];
	public static int[][][] levelRecords = new int[5][1][3];
	public static boolean[][] levelUnlocked = new boolean[5][1];

	public int panelTop;
	public int headerTop;

	public GameState(Yamakasi game, int width, int height)
	{
		super(game, width, height);
	}

	public static void setMode(int mode)
	{
		currentMode = mode;
	}

	public static int getMode()
	{
		return currentMode;
	}

	public static void newGame()
	{
	}

	public static void onLevelStartConfirmed()
	{
	}

	public static void onContinueConfirmed()
	{
	}

	public static String getRecordString(int mode, int level)
	{
		return "";
	}

	public static boolean save(DataOutputStream out)
	{
		return false;
	}

	public static boolean load(DataInputStream in)
	{
		return false;
	}

	public static void handleKeyPress(int key)
	{
	}

	public static void handleKeyRelease(int key)
	{
	}

	public void startLevel(int mode, int level)
	{
	}

	public void loadLevel(int mode, int level)
	{
	}

	public void restartLevel(boolean fromStart, boolean leaving)
	{
	}

	public void endLevel()
	{
	}

	public void update()
	{
	}

	public void paintScene(Graphics g)
	{
	}

	public void onEffectChanged(int triggerIndex)
	{
	}
}
