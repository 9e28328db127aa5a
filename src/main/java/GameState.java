import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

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
	// Per mode 0..4 (menu items 51..55), the levels' title texts (id - 150) and locked texts (id -
	// 130). A title stands for one map; the campaign, mode 1, ends with the bonus level.
	public static int[][] levelTitles = { { 0 }, { 1, 2, 3 }, { 1, 2 }, { 4 }, { 4, 5 } };
	public static int[][] levelInfoTexts = { { 0 }, { 0, 0, 0 }, { 0, 0 }, { 0 }, { 0, 0 } };
	// {time in s, score, extra} per level; time starts at 3600 and lower is better
	public static int[][][] levelRecords;
	public static boolean[][] levelUnlocked;

	// record panel layout, in percent of the screen height
	public int panelTop = 10;
	public int headerTop = 10;

	static
	{
		clearRecords();
	}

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

	/** A fresh campaign: no saved level or checkpoint. */
	public static void newGame()
	{
		savedProgress = 0;
		savedCheckpoint = 0;
		checkpoint = 0;
	}

	/** Settings item 24, page 49: erases all records and unlocks, then saves. */
	public static void onLevelStartConfirmed()
	{
		clearRecords();
		MainCanvas.saveGame();
	}

	/** Settings item 99, page 116: erases the saved campaign, then saves. */
	public static void onContinueConfirmed()
	{
		newGame();
		MainCanvas.resumeFromSave = false;
		MainCanvas.saveGame();
	}

	private static void clearRecords()
	{
		levelRecords = new int[levelTitles.length][][];
		levelUnlocked = new boolean[levelTitles.length][];
		for (int mode = 0; mode < levelTitles.length; mode++)
		{
			levelRecords[mode] = new int[levelTitles[mode].length][];
			levelUnlocked[mode] = new boolean[levelTitles[mode].length];
			for (int level = 0; level < levelTitles[mode].length; level++)
				levelRecords[mode][level] = new int[] { 3600, 0, 0 };
			levelUnlocked[mode][0] = true;
		}
		bonusTime = 3600;
		bonusScore = 0;
		bonusExtra = 0;
	}

	/** The record sent online: name, mode, level, time, score and extra; the campaign's slot after
	 * its last level is the bonus level. */
	public static String getRecordString(int mode, int level)
	{
		int[] record = level < levelRecords[mode].length ? levelRecords[mode][level]
				: new int[] { bonusTime, bonusScore, bonusExtra };
		return playerName + "/" + mode + "/" + level + "/" + record[0] + "/" + record[1] + "/"
				+ record[2];
	}

	public static boolean save(DataOutputStream out) throws IOException
	{
		out.writeInt(difficulty);
		out.writeBoolean(soundEnabled);
		out.writeUTF(playerName);
		for (int mode = 0; mode < levelRecords.length; mode++)
			for (int level = 0; level < levelRecords[mode].length; level++)
			{
				for (int i = 0; i < 3; i++)
					out.writeInt(levelRecords[mode][level][i]);
				out.writeBoolean(levelUnlocked[mode][level]);
			}
		out.writeInt(bonusTime);
		out.writeInt(bonusScore);
		out.writeInt(bonusExtra);
		out.writeInt(savedProgress);
		out.writeInt(savedCheckpoint);
		return true;
	}

	public static boolean load(DataInputStream in) throws IOException
	{
		difficulty = in.readInt();
		soundEnabled = in.readBoolean();
		playerName = in.readUTF();
		for (int mode = 0; mode < levelRecords.length; mode++)
			for (int level = 0; level < levelRecords[mode].length; level++)
			{
				for (int i = 0; i < 3; i++)
					levelRecords[mode][level][i] = in.readInt();
				levelUnlocked[mode][level] = in.readBoolean();
			}
		bonusTime = in.readInt();
		bonusScore = in.readInt();
		bonusExtra = in.readInt();
		savedProgress = in.readInt();
		savedCheckpoint = in.readInt();
		return true;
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
