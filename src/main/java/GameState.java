import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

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

	// the player's feet in TileScene's fixed point (1024 a pixel), moved in ticks of 10 ms
	static final int RUN = 922, GRAVITY = 61, JUMP = 2560, MAX_FALL = 4096;
	static final int HALF_WIDTH = 4 << 10, HEIGHT = 20 << 10;
	// retries per level by difficulty
	static final int[] RETRIES = { 5, 3, 1 };
	// effect types of the maps
	static final int START = 0, CHECKPOINT = 1, COIN = 2, TOKEN = 3, HAZARD = 4, MESSAGE = 5, EXIT = 6;
	static final int BONUS_MAP = 6;
	// the look of a level by its palette, map number % 3: sky gradient and the two skyline colours
	static final int[] SKY_TOP = { 0x4878B8, 0xC06850, 0x101830 };
	static final int[] SKY_BOTTOM = { 0xB8D0E8, 0xF0C890, 0x404870 };
	static final int[][] SKYLINE = { { 0x7890A8, 0x687C90 }, { 0x806878, 0x705868 }, { 0x303850, 0x283040 } };

	// the running level: its index in levelTitles[gameType], the run's figures, time in ms
	public static int level;
	public static int retries;
	public static int score;
	public static int extra;
	public static int time;
	static boolean runLeft;
	static boolean runRight;
	static boolean jumpRequested;
	static boolean onGround;
	static int velocityY;
	static int stateTime;
	static int animationTicks;
	static int message;
	static long lastUpdate;
	// the map's objects as loaded, to put pickups back
	static byte[][] objectIds;

	// record panel layout, in percent of the screen height
	public int panelTop = 10;
	public int headerTop = 10;

	static
	{
		clearRecords();
	}

	public GameState(Yamakasi midlet, int width, int height)
	{
		super(midlet, width, height);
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
	public static void onResetRecordsConfirmed()
	{
		clearRecords();
		MainCanvas.saveGame();
	}

	/** Settings item 99, page 116: erases the saved campaign, then saves. */
	public static void onResetGameConfirmed()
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

	/**
	 * Keys from MainCanvas.mapKeyCode: 302/303 run while held, 299/300 jump, 304/305 open the
	 * in-game menu. Any key leaves the closing screens of states 3 to 5 and closes a message.
	 */
	public static void handleKeyPress(int key)
	{
		if (state >= 3)
		{
			state = 0;
			toMenus(true);
			return;
		}
		if (state != 1)
			return;
		if (subState == 6)
			subState = 0;
		else if (key == 302)
			runLeft = true;
		else if (key == 303)
			runRight = true;
		else if (key == 299 || key == 300)
			jumpRequested = true;
		else if (key == 304 || key == 305)
		{
			runLeft = false;
			runRight = false;
			MainCanvas.gameState = 0;
			MainCanvas.fromCampaign = true;
			MainCanvas.openMenu(MainCanvas.worldMenu, null, 0);
		}
	}

	public static void handleKeyRelease(int key)
	{
		if (key == 302)
			runLeft = false;
		else if (key == 303)
			runRight = false;
	}

	/** Level i of the mode from its start. */
	public void startLevel(int mode, int level)
	{
		checkpoint = 0;
		loadLevel(mode, level + 1);
	}

	/**
	 * Level progress - 1 of the mode at the current checkpoint; in the campaign the level after
	 * the last is the bonus level. Loading is state 2 and paints its bar between the steps.
	 */
	public void loadLevel(int mode, int progress)
	{
		gameType = mode;
		level = progress - 1;
		state = 2;
		MainCanvas.stopMusic();
		playingLevelMusic = false;
		frameDelay = 0;
		frameDelayAccum = 0;
		resetState();
		int map = level < levelTitles[mode].length ? levelTitles[mode][level] : BONUS_MAP;
		int palette = map % 3;
		loadLevel("map" + map, "tb", "tbi", "ob", "obi", "ta", "tai", "ov", "ovi", "sk", "ski",
				SKY_TOP[palette], SKY_BOTTOM[palette], SKYLINE[palette][0], 0, SKYLINE[palette][1], 1, 2,
				palette, "px", "pxi");
		clearSprites();
		addSprite("pl", "pli", palette);
		spriteActive[0] = true;
		repaintWithDelay(0);
		objectIds = new byte[sectionCount][];
		for (int s = 0; s < sectionCount; s++)
			objectIds[s] = (byte[]) objIdsA[s].clone();
		clampToWorld = true;
		restartLevel(false, false);
		if (MainCanvas.volumeSlider.value > 0)
		{
			MainCanvas.playMusic(difficulty);
			playingLevelMusic = true;
		}
	}

	/**
	 * Back to the checkpoint, or to the start when fromStart, with the pickups back and time and
	 * score from zero. leaving hands control to the main menus.
	 */
	public void restartLevel(boolean fromStart, boolean leaving)
	{
		if (fromStart)
			checkpoint = 0;
		resetEffects();
		for (int s = 0; s < sectionCount; s++)
			System.arraycopy(objectIds[s], 0, objIdsA[s], 0, objectIds[s].length);
		score = 0;
		extra = 0;
		time = 0;
		retries = RETRIES[difficulty];
		respawn();
		state = 1;
		subState = 1;
		skyTop = 25 << 10;
		skyBottom = 25 << 10;
		setSkyTarget(0, 0, 600);
		if (leaving)
			toMenus(gameType != 1);
	}

	/** The campaign stores its level and checkpoint; in other modes the run ends. */
	public void endLevel()
	{
		if (gameType == 1)
		{
			savedProgress = level + 1;
			savedCheckpoint = checkpoint;
			MainCanvas.saveGame();
		}
	}

	public void update()
	{
		long now = System.currentTimeMillis();
		deltaTime = (int) Math.max(0, Math.min(100, now - lastUpdate));
		lastUpdate = now;
		if (state != 1)
			return;
		updateSky();
		int ticks = advanceTicks();
		stateTime += deltaTime;
		if (subState == 1 && !skyAnimating)
			subState = 0;
		else if (subState == 0)
		{
			time += deltaTime;
			for (int i = 0; i < ticks && subState == 0; i++)
				step();
		}
		else if (subState == 3 && stateTime > 1000)
		{
			if (retries > 0)
			{
				retries--;
				respawn();
			}
			else
			{
				state = 3;
				MainCanvas.stopMusic();
				playingLevelMusic = false;
			}
		}
		else if (subState == 5 && stateTime > 1500)
		{
			if (gameType != 1)
				state = 4;
			else if (level < levelTitles[1].length)
				startLevel(1, level + 1);
			else
			{
				state = 5;
				MainCanvas.stopMusic();
				playingLevelMusic = false;
			}
		}
		int action = subState == 3 ? 3 : !onGround ? 2 : runLeft || runRight ? 1 : 0;
		animationTicks += ticks;
		if (action != spriteAction[0])
		{
			spriteAction[0] = (byte) action;
			spriteFrame[0] = 0;
		}
		else if (animationTicks >= 8)
		{
			animationTicks = 0;
			spriteFrame[0] = sprites[0].nextStep(action, spriteFrame[0], 0);
		}
		centerOnSprite(0);
	}

	/** One 10 ms tick of the player: run, jump, gravity, roofs and walls, then the effects. */
	private void step()
	{
		int x = spriteX[0];
		int y = spriteY[0];
		int dir = (runRight ? 1 : 0) - (runLeft ? 1 : 0);
		int edge = x + dir * (RUN + HALF_WIDTH);
		if (dir != 0 && !solid(edge, y - 2048) && !solid(edge, y - HEIGHT + 2048))
			x = Math.max(worldLeft + HALF_WIDTH, Math.min(worldRight - HALF_WIDTH, x + dir * RUN));
		if (jumpRequested && onGround)
			velocityY = -JUMP;
		jumpRequested = false;
		velocityY = Math.min(MAX_FALL, velocityY + GRAVITY);
		y += velocityY;
		if (velocityY > 0 && solid(x, y))
		{
			// onto the roof: the lowest free pixel row above it
			y = y - countSolidBelow(x, y) * shadeStep | 1023;
			velocityY = 0;
		}
		else if (velocityY < 0 && solid(x, y - HEIGHT))
		{
			y -= velocityY;
			velocityY = 0;
		}
		onGround = solid(x, y + 1024);
		setSpritePos(0, x, y);
		if (y > worldBottom)
			die();
		for (int h = 4 << 10; h < HEIGHT && subState == 0; h += 14 << 10)
			if (inMap(x, y - h) && getTile(x, y - h) != 0)
				triggerEffect(getTile(x, y - h));
	}

	private static boolean inMap(int x, int y)
	{
		return x >= 0 && y >= 0 && x < mapWidthChunks * chunkPixelW && y < mapHeightChunks * chunkPixelH;
	}

	private static boolean solid(int x, int y)
	{
		return inMap(x, y) && isSolid(x, y);
	}

	/** The player stands at the start, or on the flag of the current checkpoint. */
	private static void respawn()
	{
		for (int pass = 0; pass < 2; pass++)
			for (int s = 0; s < sectionCount; s++)
				for (int x = 0; x < chunkW; x++)
					for (int y = 0; y < chunkH; y++)
					{
						int slot = effectIndex[s][x][y];
						if (slot != 0 && (pass == 0 ? effectTypes[slot] == START
								: effectTypes[slot] == CHECKPOINT && effectArgs[slot][0] == checkpoint))
							setSpritePos(0, (sectionX[s] * chunkW + x) * tileStepX + (tileStepX >> 1),
									(sectionY[s] * chunkH + y + 1) * tileStepY - 1);
					}
		velocityY = 0;
		onGround = true;
		lastEffect = -1;
		subState = 0;
		centerOnSprite(0);
	}

	private static void die()
	{
		subState = 3;
		stateTime = 0;
		MainCanvas.vibrate();
		tone(48);
	}

	/** Effects under the player: slots of the map's effect types. */
	public void onEffectChanged(int triggerIndex)
	{
		boolean first = effectTimers[triggerIndex] == 1;
		int type = effectTypes[triggerIndex];
		if (type == CHECKPOINT)
			checkpoint = effectArgs[triggerIndex][0];
		else if (type == HAZARD)
			die();
		else if (type == MESSAGE && first)
		{
			message = effectArgs[triggerIndex][0];
			TextRenderer.wrapGlyphs(message, 104, true);
			subState = 6;
		}
		else if ((type == COIN || type == TOKEN) && first)
		{
			if (type == COIN)
				score += effectArgs[triggerIndex][0];
			else
				extra++;
			tone(type == COIN ? 84 : 88);
			// the pickup's object is hidden until the level restarts
			for (int s = 0; s < sectionCount; s++)
				for (int o = 0; o < objIdsA[s].length; o++)
					if (effectIndex[s][objXA[s][o]][objYA[s][o]] == triggerIndex)
						objIdsA[s][o] = 0;
		}
		else if (type == EXIT)
			finish();
	}

	/** The exit: records where better, the next level unlocked, the campaign moved on, saved. */
	private static void finish()
	{
		subState = 5;
		stateTime = 0;
		int seconds = time / 1000;
		int[] record = level < levelTitles[gameType].length ? levelRecords[gameType][level] : null;
		if (record != null)
		{
			record[0] = Math.min(record[0], seconds);
			record[1] = Math.max(record[1], score);
			record[2] = Math.max(record[2], extra);
			if (level + 1 < levelUnlocked[gameType].length)
				levelUnlocked[gameType][level + 1] = true;
		}
		else
		{
			bonusTime = Math.min(bonusTime, seconds);
			bonusScore = Math.max(bonusScore, score);
			bonusExtra = Math.max(bonusExtra, extra);
		}
		if (gameType == 1)
		{
			savedProgress = record != null ? level + 2 : 0;
			savedCheckpoint = 0;
			checkpoint = 0;
		}
		MainCanvas.saveGame();
		tone(96);
	}

	/** Control back to the main menus, with menu music; dropped ends the run. */
	private static void toMenus(boolean dropped)
	{
		MainCanvas.gameState = 0;
		MainCanvas.fromCampaign = false;
		if (dropped)
			MainCanvas.resumeFromSave = false;
		// playMusic stops the level song first
		playingLevelMusic = false;
		MainCanvas.playMusic(0);
		if (MainCanvas.backgroundImages == null)
			MainCanvas.backgroundImages = MainCanvas.instance.loadImageFramesInit("/mm", false);
		MainCanvas.openMenu(MainCanvas.mainMenu, null, 0);
		MainCanvas.saveGame();
	}

	private static void tone(int note)
	{
		if (soundEnabled)
		{
			try
			{
				Manager.playTone(note, 80, 60);
			}
			catch (Exception e)
			{
			}
		}
	}

	public void paintScene(Graphics g)
	{
		g.setClip(0, 0, 128, 160);
		if (state == 2 || layers == null)
		{
			g.setColor(0xB8CCD8);
			g.fillRect(0, 0, 128, 160);
			TextRenderer.drawText(60, 64, 62, g, 1, 0);
			MainCanvas.instance.drawProgressBar(g, 80, frameDelayAccum, 800);
			return;
		}
		render(g);
		drawSkyBackground(g);
		g.setClip(0, 0, 128, 160);
		g.setColor(0xD8E0E8);
		g.fillRect(0, 0, 128, 11);
		g.fillRect(0, 149, 128, 11);
		TextRenderer.drawString(clock(time / 1000), 2, 1, 0, 0, g, 0);
		TextRenderer.drawString(Integer.toString(score), 64, 1, 0, 0, g, 1);
		TextRenderer.drawString("*" + extra, 126, 1, 0, 0, g, 8);
		TextRenderer.drawLabel(66, 0, ": " + retries, 2, 150, 0, 0, g, 0);
		if (state == 1 && subState == 6)
			panel(g, message, false);
		else if (state == 1 && subState == 5)
			panel(g, 61, true);
		else if (state >= 3)
			panel(g, state == 3 ? 62 : state == 5 ? 63 : subState == 5 ? 61 : 65, state == 4);
	}

	/** A box with a text, the run's results when asked, and the key hint below. */
	private static void panel(Graphics g, int text, boolean results)
	{
		int line = TextRenderer.getFontHeight(0) + 1;
		int rows = TextRenderer.glyphIndices[text].length + (results ? 4 : 0) + 2;
		int height = rows * line + 8;
		int y = 80 - (height >> 1) + 4;
		g.setColor(0xE8E8E0);
		g.fillRect(6, y - 4, 116, height);
		g.setColor(0x102030);
		g.drawRect(6, y - 4, 115, height - 1);
		TextRenderer.drawText(text, 64, y, g, 1, 1);
		y += (rows - 2) * line;
		if (results)
		{
			y -= 3 * line;
			TextRenderer.drawLabel(56, 0, " " + clock(time / 1000), 64, y, 0, 0, g, 1);
			TextRenderer.drawLabel(57, 0, " " + score, 64, y + line, 0, 0, g, 1);
			TextRenderer.drawLabel(58, 0, " " + extra, 64, y + 2 * line, 0, 0, g, 1);
			y += 3 * line;
		}
		if (state != 1 || subState == 6)
			TextRenderer.drawText(64, 64, y + line, g, 1, 1);
	}

	/** Seconds as m:ss. */
	private static String clock(int seconds)
	{
		return seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60;
	}
}
