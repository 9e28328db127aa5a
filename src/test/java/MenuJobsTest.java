/*
 * Walks each menu by keys from a fresh first run, checking the current menu, the selection and the
 * settings through MainCanvas and GameState statics after each press. The main menu opens on
 * Continue, and rows are reached by counting from there: DOWN once is Play, twice the link row,
 * three times Settings, four times Records, while UP wraps round to Exit. Where a test calls boot
 * midway, the checks after it show what the record store kept. screen paints the canvas into a 128
 * by 160 image, and comparing the hashes of two paints shows whether a change reached the display.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The menu jobs, played by keys in the headless emulator. */
public class MenuJobsTest extends Harness {

	@Test
	public void firstRunListsLanguagesAndTheChoiceSwitchesTexts() throws Exception {
		firstRun();
		// A new store opens on the language list with its two entries, and back is refused there.
		assertSame(MainCanvas.languageMenu, MainCanvas.currentMenu);
		assertEquals(2, MainCanvas.languageMenu.items.size());
		press(SOFT_RIGHT);
		assertSame("no way back before a language is chosen", MainCanvas.languageMenu, MainCanvas.currentMenu);
		// The second entry selects language 1, and textOf(8) shows the texts switch at once.
		press(DOWN, FIRE);
		assertSame(MainCanvas.startPage, MainCanvas.currentMenu);
		assertEquals(1, MainCanvas.selectedLanguage);
		assertEquals("Graj", TextRenderer.textOf(8));
		press(FIRE);
		assertEquals("Graj", TextRenderer.textOf(8));
		// the choice is saved: the next start goes straight to the start page, in Polish
		boot();
		assertSame(MainCanvas.startPage, MainCanvas.currentMenu);
		assertEquals("Kontynuuj", TextRenderer.textOf(27));
	}

	@Test
	public void startPageTurnsMusicOnOrLeavesItOff() throws Exception {
		// The second FIRE in toMainMenu answers the start page with music on, giving volume 3 and
		// song 0.
		toMainMenu();
		assertEquals(3, MainCanvas.volumeSlider.value);
		assertEquals(0, MainCanvas.currentSongId);
		boot();
		assertSame(MainCanvas.startPage, MainCanvas.currentMenu);
		// SOFT_RIGHT on the start page leaves the volume at 0 and creates no player.
		press(SOFT_RIGHT);
		assertSame(MainCanvas.mainMenu, MainCanvas.currentMenu);
		assertEquals(0, MainCanvas.volumeSlider.value);
		assertEquals(null, MainCanvas.musicPlayer);
	}

	@Test
	public void mainMenuMovesAndContinueNeedsASave() throws Exception {
		toMainMenu();
		Menu menu = MainCanvas.mainMenu;
		assertEquals(8, menu.items.size());
		press(DOWN, DOWN);
		assertSame(MainCanvas.wapLinkItem, menu.getSelectedItem());
		press(UP, UP, UP);
		assertSame("up wraps to Exit", MainCanvas.exitItem, menu.getSelectedItem());
		press(DOWN);
		assertSame(MainCanvas.continueItem, menu.getSelectedItem());
		screen();
		assertFalse(MainCanvas.continueItem.enabled);
		// Continue is disabled without a save, so FIRE keeps the menu open and play does not
		// start.
		press(FIRE);
		assertSame("Continue without a save stays", menu, MainCanvas.currentMenu);
		assertEquals(0, MainCanvas.gameState);
		// Back on the main menu moves the selection to Exit instead of leaving the menu.
		press(SOFT_RIGHT);
		assertSame("back jumps to Exit", MainCanvas.exitItem, menu.getSelectedItem());
	}

	@Test
	public void playMenuLeadsThroughTheModePageToTheLevelList() throws Exception {
		toMainMenu();
		press(DOWN, FIRE);
		assertSame(MainCanvas.playMenu, MainCanvas.currentMenu);
		// The third mode row opens its page, and FIRE there lists the levels of mode 2, one item
		// per title.
		press(DOWN, DOWN, FIRE);
		assertSame(MainCanvas.episodePage3, MainCanvas.currentMenu);
		assertEquals(127, MainCanvas.episodePage3.itemIndex);
		press(FIRE);
		assertSame(MainCanvas.levelMenu, MainCanvas.currentMenu);
		assertEquals(2, GameState.getMode());
		assertEquals(GameState.levelTitles[2].length, MainCanvas.levelMenu.items.size());
		MenuItem locked = (MenuItem) MainCanvas.levelMenu.items.elementAt(1);
		assertFalse(locked.enabled);
		// Choosing the locked second level shows a page whose text index is 130 plus that level's
		// info text.
		press(DOWN, FIRE);
		assertSame(MainCanvas.lockedLevelPage, MainCanvas.currentMenu);
		assertEquals(130 + GameState.levelInfoTexts[2][1], MainCanvas.lockedLevelPage.itemIndex);
		// Each back steps one screen up, first from the page to the list, then from the list to
		// the play menu.
		press(SOFT_RIGHT);
		assertSame(MainCanvas.levelMenu, MainCanvas.currentMenu);
		press(SOFT_RIGHT);
		assertSame(MainCanvas.playMenu, MainCanvas.currentMenu);
	}

	@Test
	public void recordsShowTheSlidingPanelOfEachLevel() throws Exception {
		toMainMenu();
		// A record is planted so the panel has a filled entry to show.
		GameState.levelRecords[1][1] = new int[] { 125, 400, 2 };
		press(DOWN, DOWN, DOWN, DOWN, FIRE);
		assertSame(MainCanvas.recordsMenu, MainCanvas.currentMenu);
		press(FIRE);
		assertSame(MainCanvas.levelMenu, MainCanvas.currentMenu);
		assertEquals(1, GameState.currentMode);
		// In the records list, LEFT and RIGHT change the mode.
		press(RIGHT);
		assertEquals("right cycles 1, 2, 4", 2, GameState.currentMode);
		press(LEFT, FIRE);
		assertTrue(MainCanvas.inRecordPanel);
		assertEquals(0, MainCanvas.menuCursor);
		// The first paint of the panel is kept for comparison with the view after the slide.
		int[] first = screen();
		press(RIGHT);
		assertTrue(MainCanvas.cursorMoving);
		assertEquals(1, MainCanvas.menuCursor);
		// Each poll paints the screen and then reads cursorMoving, so the wait ends once the slide
		// is over.
		waitFor(() -> {
			screen();
			return !MainCanvas.cursorMoving;
		}, 5000);
		assertNotEquals(Arrays.hashCode(first), Arrays.hashCode(screen()));
		press(LEFT);
		waitFor(() -> {
			screen();
			return !MainCanvas.cursorMoving;
		}, 5000);
		// LEFT from slot 0 wraps to levelTitles[1].length, one past the last level.
		press(LEFT);
		assertEquals("left wraps to the bonus slot", GameState.levelTitles[1].length, MainCanvas.menuCursor);
		press(SOFT_RIGHT);
		assertFalse(MainCanvas.inRecordPanel);
		assertSame(MainCanvas.levelMenu, MainCanvas.currentMenu);
	}

	@Test
	public void settingsRowsChangeShowAndSurviveARestart() throws Exception {
		toMainMenu();
		press(DOWN, DOWN, DOWN, FIRE);
		assertSame(MainCanvas.settingsMenu, MainCanvas.currentMenu);
		int[] volume3 = screen();
		// The volume goes from 3 to 5, the painted row changes with it, and a further RIGHT stays
		// at 5.
		press(RIGHT, RIGHT);
		assertEquals(5, MainCanvas.volumeSlider.value);
		assertNotEquals("the row shows the volume", Arrays.hashCode(volume3), Arrays.hashCode(screen()));
		press(RIGHT);
		assertEquals("volume stops at 5", 5, MainCanvas.volumeSlider.value);
		// The next row down is vibration; two rows further down, LEFT sets the sound row to 1,
		// which turns sound off.
		press(DOWN, RIGHT);
		assertEquals(1, MainCanvas.vibrateToggle.value);
		press(DOWN, DOWN, LEFT);
		assertFalse(GameState.soundEnabled);
		assertEquals(1, MainCanvas.soundToggle.value);
		// After the restart, FIRE passes the start page, and both rows and the sound flag come
		// back from the store.
		boot();
		press(FIRE);
		assertEquals(1, MainCanvas.vibrateToggle.value);
		assertEquals(1, MainCanvas.soundToggle.value);
		assertFalse(GameState.soundEnabled);
	}

	@Test
	public void resetRecordsAndResetGameAskFirst() throws Exception {
		toMainMenu();
		// Records, an unlock and a save are planted so each reset shows which of them it clears.
		GameState.levelRecords[2][0] = new int[] { 50, 10, 1 };
		GameState.levelUnlocked[2][1] = true;
		GameState.savedProgress = 2;
		press(DOWN, DOWN, DOWN, FIRE);
		// From the first settings row, UP, UP wraps to the records reset page, and SOFT_RIGHT
		// cancels it without touching the record.
		press(UP, UP, FIRE);
		assertSame(MainCanvas.resetRecordsPage, MainCanvas.currentMenu);
		press(SOFT_RIGHT);
		assertSame(MainCanvas.settingsMenu, MainCanvas.currentMenu);
		assertEquals(50, GameState.levelRecords[2][0][0]);
		// Once confirmed, the reset puts the time back to 3600 and locks the level again, but
		// keeps the save.
		press(FIRE, FIRE);
		assertSame(MainCanvas.settingsMenu, MainCanvas.currentMenu);
		assertEquals(3600, GameState.levelRecords[2][0][0]);
		assertFalse(GameState.levelUnlocked[2][1]);
		assertEquals(2, GameState.savedProgress);
		// The game reset is one row up and clears the save, and boot shows that both resets were
		// stored.
		press(UP, FIRE);
		assertSame(MainCanvas.resetGamePage, MainCanvas.currentMenu);
		press(FIRE);
		assertEquals(0, GameState.savedProgress);
		boot();
		assertEquals(3600, GameState.levelRecords[2][0][0]);
		assertEquals(0, GameState.savedProgress);
	}

	@Test
	public void helpTopicsAndAboutPage() throws Exception {
		toMainMenu();
		// Three UPs from Continue wrap past Exit to the help row, which opens a list of five
		// topics.
		press(UP, UP, UP, FIRE);
		assertSame(MainCanvas.helpMenu, MainCanvas.currentMenu);
		assertEquals(5, MainCanvas.helpMenu.items.size());
		press(DOWN, DOWN, FIRE);
		assertSame(MainCanvas.helpPage3, MainCanvas.currentMenu);
		// Two backs return to the main menu with help still selected, so DOWN then moves to the
		// credits row.
		press(SOFT_RIGHT, SOFT_RIGHT);
		assertSame(MainCanvas.mainMenu, MainCanvas.currentMenu);
		press(DOWN, FIRE);
		assertSame(MainCanvas.creditsPage, MainCanvas.currentMenu);
		String credits = TextRenderer.textWithSpaces(14);
		assertTrue(credits, credits.startsWith(" RUNNER Version : 1.0.0 "));
	}

	@Test
	public void exitAsksThenSavesAndQuits() throws Exception {
		toMainMenu();
		// Exit asks first: SOFT_RIGHT cancels, then FIRE reopens the question and FIRE confirms,
		// which ends the loop thread.
		press(UP, FIRE);
		assertSame(MainCanvas.exitPage, MainCanvas.currentMenu);
		press(SOFT_RIGHT);
		assertSame(MainCanvas.mainMenu, MainCanvas.currentMenu);
		press(FIRE, FIRE);
		MainCanvas.instance.gameLoopThread.join(5000);
		assertFalse(MainCanvas.instance.gameLoopThread.isAlive());
		// The language was saved before quitting, so boot opens on the start page.
		boot();
		assertSame("the language was saved", MainCanvas.startPage, MainCanvas.currentMenu);
	}

	@Test
	public void linkScreenOpensTheLinkOnSelect() throws Exception {
		toMainMenu();
		// The link row sets menuState to 101 instead of opening a menu, and back returns it to 0.
		press(DOWN, DOWN, FIRE);
		assertEquals(101, MainCanvas.menuState);
		press(SOFT_RIGHT);
		assertEquals(0, MainCanvas.menuState);
		press(FIRE);
		assertEquals(101, MainCanvas.menuState);
		// Selecting on the link screen sets pendingWapOpen and ends the game loop.
		press(FIRE);
		assertTrue(MainCanvas.instance.pendingWapOpen);
		MainCanvas.instance.gameLoopThread.join(5000);
		assertFalse(MainCanvas.instance.gameLoopThread.isAlive());
	}

	@Test
	public void cheatCodeTogglesItsMessage() throws Exception {
		toMainMenu();
		press(DOWN, DOWN, DOWN, FIRE);
		// in the settings menu the digits select, turn and move; the last one completes the code
		press(53, 53, 54, 50, 51, 53);
		// The last digit is sent without press, so the flags can be read while the key is still
		// held.
		MainCanvas.instance.keyPressed(48);
		assertTrue(MainCanvas.instance.cheatOn);
		assertTrue(MainCanvas.instance.showCheatMsg);
		MainCanvas.instance.keyReleased(48);
		// Entering the same digits again turns cheatOn off, and the message shows in both cases.
		press(53, 53, 54, 50, 51, 53);
		MainCanvas.instance.keyPressed(48);
		assertFalse(MainCanvas.instance.cheatOn);
		assertTrue(MainCanvas.instance.showCheatMsg);
	}
}
