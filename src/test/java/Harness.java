import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.microemu.app.Headless;

/**
 * Boots the MIDlet in MicroEmulator's Headless host inside the test JVM and plays it by keys, as
 * the emulator's keypad would.
 */
public class Harness {
	/**
	 * These are the negative key codes that the emulator's keypad sends for the soft keys and
	 * directions.
	 */
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3,
			RIGHT = -4;
	/**
	 * Only these classes are loaded afresh by resetStatics; MainCanvas$1 is included so that its
	 * statics reset too.
	 */
	static final List<String> GAME = Arrays.asList("Yamakasi", "MainCanvas", "MainCanvas$1",
			"GameState", "TileScene", "TextRenderer", "Menu", "Page", "MenuItem", "Scheduler",
			"Slideshow", "TextEditor", "Slider", "NetworkTask");
	static final File STORE = new File(System.getProperty("user.home"), ".microemulator");

	@AfterClass
	public static void end() throws Exception {
		stop();
	}

	/** First run, English, music on: the main menu. */
	static void toMainMenu() throws Exception {
		firstRun();
		press(FIRE, FIRE);
		assertSame(MainCanvas.mainMenu, MainCanvas.currentMenu);
	}

	/** Starts as on a new phone: no record store. */
	static void firstRun() throws Exception {
		stop();
		// With no record store, the MIDlet starts with the language menu, as on a new phone.
		deleteTree(STORE);
		boot();
	}

	/** Starts the MIDlet as a new VM would, with the record store kept, and waits out loading. */
	static void boot() throws Exception {
		stop();
		// The game classes stay loaded in this JVM, so their statics must be reset before each
		// start.
		resetStatics();
		// --usesystemclassloader makes the emulator run the same classes whose statics the tests
		// read.
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "--propertiesjad",
				"target/runner.jad", "Yamakasi" });
		waitFor(() -> MainCanvas.instance != null
				&& MainCanvas.instance.introFrame > 6 + MainCanvas.instance.introFrameCount, 30000);
		idle();
	}

	/** Ends the running MIDlet, if any, and waits for its loop to finish. */
	static void stop() throws Exception {
		MainCanvas canvas = MainCanvas.instance;
		if (canvas != null) {
			// Clearing running ends the game loop; the join waits up to 10 seconds for it.
			canvas.running = false;
			canvas.gameLoopThread.join(10000);
		}
	}

	static void press(int key) throws Exception {
		// Waits until the previous key has been taken by the loop, so presses are never merged.
		waitFor(() -> !MainCanvas.keyPending && !MainCanvas.keyReleasePending, 5000);
		idle();
		MainCanvas canvas = MainCanvas.instance;
		canvas.keyPressed(key);
		// The liveness check lets a key that quits the MIDlet return without timing out.
		waitFor(() -> !MainCanvas.keyPending || !canvas.gameLoopThread.isAlive(), 5000);
		canvas.keyReleased(key);
		waitFor(() -> !MainCanvas.keyReleasePending || !canvas.gameLoopThread.isAlive(), 5000);
		idle();
	}

	static void press(int... keys) throws Exception {
		for (int key : keys) {
			press(key);
		}
	}

	/** From the main menu: Play, the mode's item and page, then level 0 of its list. */
	static void startLevel(int mode) throws Exception {
		press(DOWN, FIRE);
		for (int i = 0; i < mode; i++) {
			press(DOWN);
		}
		press(FIRE, FIRE, FIRE);
		waitFor(() -> GameState.state == 1 && GameState.subState == 0, 10000);
	}

	/**
	 * Plays as a player who sees the roofs: holds right and jumps where the roof ends or a wall
	 * or spikes come, and closes messages, until the condition holds.
	 */
	static void runRight(BooleanSupplier until, boolean jump) throws Exception {
		waitFor(() -> !MainCanvas.keyPending && !MainCanvas.keyReleasePending, 5000);
		// RIGHT is held down across the whole loop and is released only at its end.
		MainCanvas.instance.keyPressed(RIGHT);
		long end = System.currentTimeMillis() + 60000;
		while (!until.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out running at " + (TileScene.spriteX[0] >> 10) + "," + (TileScene.spriteY[0] >> 10)
						+ " in state " + GameState.state + "." + GameState.subState);
			}
			// The probe is 16 units ahead, clamped so it stays inside the world.
			int x = Math.min(TileScene.spriteX[0] + (16 << 10), TileScene.worldRight - 1);
			int y = TileScene.spriteY[0];
			// Tiles are read only with a tile's height of room above and below, keeping lookups in
			// the map.
			boolean inMap = y > 4096 && y + 1024 < TileScene.worldBottom;
			int ahead = inMap ? TileScene.getTile(x, y - 4096) : 0;
			if (GameState.subState == 6) {
				press(FIRE);
			} else if (jump && inMap && GameState.onGround && (!TileScene.isSolid(x, y + 1024)
					|| TileScene.isSolid(x, y - 4096) || ahead != 0 && TileScene.effectTypes[ahead] == 4)) {
				press(UP);
			}
			Thread.sleep(10);
		}
		waitFor(() -> !MainCanvas.keyPending, 5000);
		MainCanvas.instance.keyReleased(RIGHT);
	}

	/** Waits until no menu slide is running. */
	static void idle() throws Exception {
		waitFor(() -> !MainCanvas.transitioning, 5000);
	}

	static void waitFor(BooleanSupplier condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			Thread.sleep(10);
		}
	}

	/** The screen as the canvas paints it now, as 0xRRGGBB pixels. */
	static int[] screen() {
		Image image = Image.createImage(128, 160);
		Graphics g = image.getGraphics();
		MainCanvas.instance.paint(g);
		int[] pixels = new int[128 * 160];
		image.getRGB(pixels, 0, 128, 0, 0, 128, 160);
		return pixels;
	}

	/**
	 * Puts every static field of the game's classes back to the value its class initializer
	 * gives, read from a fresh copy of the classes, as when the phone starts the MIDlet anew.
	 */
	static void resetStatics() throws Exception {
		URL classes = new File("target/classes").toURI().toURL();
		// The game classes are defined child-first, so their class initializers run again;
		// everything else comes from the parent.
		ClassLoader fresh = new URLClassLoader(new URL[] { classes }, Harness.class.getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				synchronized (getClassLoadingLock(name)) {
					if (!GAME.contains(name)) {
						return super.loadClass(name, resolve);
					}
					Class<?> loaded = findLoadedClass(name);
					// findLoadedClass stops a class from being defined twice in this loader.
					return loaded != null ? loaded : findClass(name);
				}
			}
		};
		for (String name : GAME) {
			Class<?> live = Class.forName(name);
			// Passing true runs the fresh class's static initializer.
			Class<?> initial = Class.forName(name, true, fresh);
			for (Field field : live.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				// Finals cannot be set by reflection, and synthetic fields have no matching field
				// to copy.
				if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.isSynthetic()) {
					Field value = initial.getDeclaredField(field.getName());
					field.setAccessible(true);
					value.setAccessible(true);
					field.set(null, value.get(null));
				}
			}
		}
	}

	static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		// A directory is deleted only after its children, because delete fails on a directory that
		// is not empty.
		file.delete();
	}
}
