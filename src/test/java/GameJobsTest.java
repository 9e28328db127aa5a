/*
 * Each test starts from toMainMenu, which wipes the record store and puts every static field back
 * to its initial value, so no test depends on another or on the order they run in. Keys go through
 * press, which waits until the game loop has taken each press and release, and runRight holds
 * right until a condition on GameState holds. A boot in the middle of a test restarts the MIDlet
 * over the kept record store, so any check after it reads what was saved, not what was in memory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Playing levels, the in-game menu and the campaign, by keys in the headless emulator. */
public class GameJobsTest extends Harness {

	@Test
	public void levelPlayedToItsExitKeepsRecordsUnlocksAndSaves() throws Exception {
		toMainMenu();
		startLevel(2);
		assertEquals(2, GameState.gameType);
		// The second level of the mode starts locked, so the unlock checked below comes from
		// finishing the first.
		assertFalse(GameState.levelUnlocked[2][1]);
		runRight(() -> GameState.subState == 5, true);
		// A record is read as { time, score, extra }; a reset puts the time back to 3600, so any
		// finished run must come in below it.
		int[] record = GameState.levelRecords[2][0];
		assertTrue(record[0] < 3600);
		assertEquals(GameState.score, record[1]);
		assertEquals(GameState.extra, record[2]);
		assertTrue(record[1] > 0);
		assertTrue(GameState.levelUnlocked[2][1]);
		// State 4 is awaited before FIRE, which returns to the main menu with song 0 playing.
		waitFor(() -> GameState.state == 4, 5000);
		press(FIRE);
		assertEquals(0, MainCanvas.gameState);
		assertSame(MainCanvas.mainMenu, MainCanvas.currentMenu);
		assertFalse(MainCanvas.fromCampaign);
		assertEquals(0, MainCanvas.currentSongId);
		// The same time and unlock come back after the restart, so finishing the level stored
		// them.
		boot();
		assertEquals(record[0], GameState.levelRecords[2][0][0]);
		assertTrue(GameState.levelUnlocked[2][1]);
	}

	@Test
	public void losingAllRetriesEndsTheGame() throws Exception {
		toMainMenu();
		// Difficulty 2 gives a single retry, so the first lost life uses it up.
		GameState.difficulty = 2;
		startLevel(0);
		assertEquals(1, GameState.retries);
		// Running without jumps ends in subState 3; play then starts again at subState 0 with one
		// retry fewer.
		runRight(() -> GameState.subState == 3, false);
		waitFor(() -> GameState.subState == 0, 5000);
		assertEquals(0, GameState.retries);
		// With no retry left, the next loss brings state 3, where the level music stops and no
		// player remains.
		runRight(() -> GameState.state == 3, false);
		assertFalse(GameState.playingLevelMusic);
		assertEquals(null, MainCanvas.musicPlayer);
		press(FIRE);
		assertEquals(0, MainCanvas.gameState);
		assertSame(MainCanvas.mainMenu, MainCanvas.currentMenu);
		assertFalse(MainCanvas.resumeFromSave);
	}

	@Test
	public void retriesFollowTheDifficulty() throws Exception {
		toMainMenu();
		int[] retries = { 5, 3, 1 };
		for (int difficulty = 0; difficulty < 3; difficulty++) {
			GameState.difficulty = difficulty;
			startLevel(0);
			assertEquals(retries[difficulty], GameState.retries);
			// SOFT_RIGHT, UP, UP, FIRE leaves the level through the in-game menu, so startLevel
			// can run again from the main menu.
			press(SOFT_RIGHT, UP, UP, FIRE);
			assertSame(MainCanvas.mainMenu, MainCanvas.currentMenu);
		}
	}

	@Test
	public void inGameMenuResumesSetsOptionsEndsAndLeaves() throws Exception {
		toMainMenu();
		startLevel(0);
		// SOFT_RIGHT pauses play, giving gameState 0 and the world menu, where FIRE on the first
		// item resumes.
		press(SOFT_RIGHT);
		assertEquals(0, MainCanvas.gameState);
		assertSame(MainCanvas.worldMenu, MainCanvas.currentMenu);
		screen();
		press(FIRE);
		assertEquals("Continue resumes", 1, MainCanvas.gameState);
		press(SOFT_LEFT, DOWN, FIRE);
		assertSame(MainCanvas.optionsMenu, MainCanvas.currentMenu);
		press(DOWN, RIGHT);
		assertEquals(1, GameState.difficulty);
		assertEquals(1, MainCanvas.currentSongId);
		press(SOFT_RIGHT);
		assertSame(MainCanvas.worldMenu, MainCanvas.currentMenu);
		press(SOFT_RIGHT);
		assertEquals("back resumes", 1, MainCanvas.gameState);
		// DOWN, DOWN in the world menu picks the item that ends the run with state 4; FIRE then
		// returns to the main menu.
		press(SOFT_RIGHT, DOWN, DOWN, FIRE);
		assertEquals("End level ends the run", 4, GameState.state);
		press(FIRE);
		assertSame(MainCanvas.mainMenu, MainCanvas.currentMenu);
		startLevel(0);
		press(SOFT_RIGHT, UP, UP, FIRE);
		assertEquals(0, MainCanvas.gameState);
		assertSame(MainCanvas.mainMenu, MainCanvas.currentMenu);
		assertFalse(MainCanvas.resumeFromSave);
		assertEquals(0, MainCanvas.currentSongId);
	}

	@Test
	public void checkpointIsWhereARetryStarts() throws Exception {
		toMainMenu();
		startLevel(2);
		// Shifting by 14 measures the position in steps of 16 << 10, the same step runRight looks
		// ahead by.
		runRight(() -> GameState.checkpoint == 1, true);
		int flag = TileScene.spriteX[0] >> 14;
		runRight(() -> GameState.subState == 3, false);
		waitFor(() -> GameState.subState == 0, 5000);
		assertEquals(flag, TileScene.spriteX[0] >> 14);
		// The default difficulty gives 5 retries, so one loss leaves 4.
		assertEquals(4, GameState.retries);
	}

	@Test
	public void campaignSavesAndContinuesAtTheSavedCheckpoint() throws Exception {
		toMainMenu();
		// This is one FIRE fewer than startLevel: the campaign page starts level 0 with no level
		// list, and gameType reads 1.
		press(DOWN, FIRE, DOWN, FIRE, FIRE);
		waitFor(() -> GameState.state == 1, 10000);
		assertEquals(1, GameState.gameType);
		runRight(() -> GameState.checkpoint == 1, true);
		int flag = TileScene.spriteX[0] >> 14;
		// Ending the level during a campaign stores the level and the checkpoint reached.
		press(SOFT_RIGHT, DOWN, DOWN, FIRE);
		assertEquals(1, GameState.savedProgress);
		assertEquals(1, GameState.savedCheckpoint);
		// These keys leave the MIDlet; joining the loop thread before boot makes the restart read
		// the store as the run left it.
		press(SOFT_RIGHT, UP, FIRE, FIRE);
		MainCanvas.instance.gameLoopThread.join(5000);
		boot();
		press(FIRE);
		screen();
		assertTrue("Continue is open", MainCanvas.continueItem.enabled);
		press(FIRE);
		waitFor(() -> GameState.state == 1 && GameState.subState == 0, 10000);
		assertEquals(1, GameState.gameType);
		assertEquals(0, GameState.level);
		assertEquals(flag, TileScene.spriteX[0] >> 14);
	}

	@Test
	public void campaignPlaysItsLevelsThenTheBonusLevelAndTheEnding() throws Exception {
		toMainMenu();
		press(DOWN, FIRE, DOWN, FIRE, FIRE);
		// The loop makes one pass more than there are titles, and that extra pass is the bonus
		// level; state 5 follows it.
		for (int level = 0; level <= GameState.levelTitles[1].length; level++) {
			int next = level;
			waitFor(() -> GameState.level == next && GameState.state == 1 && GameState.subState == 0, 10000);
			runRight(() -> GameState.subState == 5, true);
		}
		waitFor(() -> GameState.state == 5, 5000);
		int bonusTime = GameState.bonusTime;
		assertTrue(bonusTime < 3600);
		press(FIRE);
		assertSame(MainCanvas.mainMenu, MainCanvas.currentMenu);
		assertEquals(0, GameState.savedProgress);
		boot();
		assertEquals(bonusTime, GameState.bonusTime);
		// FIRE passes the start page, four DOWNs reach Records, and two FIREs open the campaign
		// level list, whose last item is the bonus slot.
		press(FIRE, DOWN, DOWN, DOWN, DOWN, FIRE, FIRE);
		assertSame(MainCanvas.levelMenu, MainCanvas.currentMenu);
		MenuItem bonus = (MenuItem) MainCanvas.levelMenu.items.lastElement();
		assertEquals(117, bonus.itemId);
		assertTrue(bonus.enabled);
	}

	@Test
	public void challengeLevelOneUnlocksLevelTwoWhichIsFinishedToo() throws Exception {
		toMainMenu();
		startLevel(4);
		runRight(() -> GameState.subState == 5, true);
		assertTrue(GameState.levelUnlocked[4][1]);
		waitFor(() -> GameState.state == 4, 5000);
		// FIRE leaves the result screen; the remaining keys walk Play, mode 4, its page and the
		// list, then start the second level that was just unlocked.
		press(FIRE, DOWN, FIRE, DOWN, DOWN, DOWN, DOWN, FIRE, FIRE, DOWN, FIRE);
		waitFor(() -> GameState.state == 1 && GameState.subState == 0, 10000);
		assertEquals(1, GameState.level);
		runRight(() -> GameState.subState == 5, true);
		assertTrue(GameState.levelRecords[4][1][0] < 3600);
	}

	@Test
	public void newGameOverASaveAsksFirst() throws Exception {
		toMainMenu();
		// A save is planted so that starting the campaign runs into it.
		GameState.savedProgress = 2;
		GameState.savedCheckpoint = 1;
		press(DOWN, FIRE, DOWN, FIRE, FIRE);
		assertSame(MainCanvas.overwritePage, MainCanvas.currentMenu);
		press(SOFT_RIGHT);
		assertSame(MainCanvas.playMenu, MainCanvas.currentMenu);
		assertEquals(2, GameState.savedProgress);
		// Three FIREs go through the campaign page again and accept the overwrite, which clears
		// the save and starts at level 0, checkpoint 0.
		press(FIRE, FIRE, FIRE);
		waitFor(() -> GameState.state == 1, 10000);
		assertEquals(0, GameState.savedProgress);
		assertEquals(0, GameState.level);
		assertEquals(0, GameState.checkpoint);
	}

	@Test
	public void recordsAreKeptWhereTheyAreBetter() throws Exception {
		toMainMenu();
		startLevel(2);
		// The planted record is one the run cannot replace, so every field stays while the unlock
		// still happens.
		GameState.levelRecords[2][0] = new int[] { 0, 99999, 5 };
		// straight to the last roof, before the exit
		TileScene.setSpritePos(0, 58 << 14, TileScene.spriteY[0] - (16 << 10));
		runRight(() -> GameState.subState == 5, true);
		assertEquals(0, GameState.levelRecords[2][0][0]);
		assertEquals(99999, GameState.levelRecords[2][0][1]);
		assertEquals(5, GameState.levelRecords[2][0][2]);
		assertTrue(GameState.levelUnlocked[2][1]);
	}
}
