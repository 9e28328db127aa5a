/*
 * Runs a 128x160 full-screen game canvas. A loop thread paces frames at about 50 ms in menus and
 * at least 20 ms in play. It shows an optional logo, an intro slideshow and splash images while
 * seven loading stages build images, texts and the menu tree, then dispatches input, advances
 * logic and repaints. Key callbacks latch codes into static flags, and the loop thread later turns
 * them into handleAction and handleGameKey calls. Settings persist in one record-store record,
 * music plays from MIDI resources, and records are sent through a NetworkTask that answers via
 * setMessage.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Only one instance is expected, and it is kept in instance. Nearly all state is static, so
 * helpers such as openMenu, saveGame, playMusic and vibrate can be called from anywhere without a
 * reference to the canvas.
 */
public final class MainCanvas extends Canvas {

    /**
     * Passed as the last argument to Menu.draw and as the y position of the sending dots label.
     */
    public static int frameTick;
    /**
     * Handed unchanged to every Page constructor.
     */
    public static int animPhase;

    /**
     * Starts true so the loop does not restart music on the first key. endFrame clears it when the
     * canvas is hidden, and the first key after returning restarts the track and sets it again.
     */
    public static boolean musicStarted = true;

    public Thread gameLoopThread = null;

    /**
     * Set by the constructor and used by static helpers for resources, app properties, the display
     * and destroying the application.
     */
    public static Yamakasi midlet;
    public static MainCanvas instance;

    /**
     * Alignment flags for the main-side menus; paint draws a menu at x 123 when bit 8 is set,
     * otherwise centred at x 64.
     */
    public static int menuAlignment = 8;
    /**
     * Zero for normal menu handling; 101 and 102 switch input and painting to the WAP link screen.
     * On 101 the right soft key goes back to the main menu, on 102 it quits.
     */
    public static int menuState = 0;
    // 0 = menu, 1 = game, 2 = splash logo
    public static int gameState = 0;

    /**
     * Loaded from "/m" in loading stage 0. Index 0's height limits how tall a menu may be, 8 and 9
     * are the selection arrows, and 0, 2 and 3 are soft key icons.
     */
    public static Image[] hudImages;

    /**
     * Progress counters for image loading; both change only when the loader is called with track
     * set to true.
     */
    public static int loadedCount = 0;
    public static int loadTotal = 0;
    /**
     * Fill colour used wherever a background image is missing.
     */
    public static int bgColor = 0x9cacb3;

    /**
     * Two backgrounds from "/mm"; bgIndex picks the one shown, and a transition slides both across
     * the screen at once.
     */
    public static Image[] backgroundImages;

    /**
     * While true, menu input is ignored and updateLogic counts transitionStep from 0 to 6, then
     * clears the flag and flips bgIndex. transitionReverse selects the slide direction.
     */
    public static boolean transitioning = false;
    public static boolean transitionReverse = false;
    public static int transitionStep = 0;
    public static int bgIndex = 0;
    /**
     * Checked when a transition ends; if set, the campaign (mode 1) starts at level 0.
     */
    public static boolean startLevelRequested = false;
    /**
     * Set when a level is started from this canvas. It makes reset and exit pages return to the
     * in-game options and pause menus, and paints the game scene behind them.
     */
    public static boolean fromCampaign = false;
    /**
     * blinkPhase bounces between 0 and 4, moving by blinkDir on each menu paint.
     */
    public static int blinkDir = 1;
    public static int blinkPhase = 0;

    /**
     * True when the level list was reached through the records item; choosing a level then opens
     * its record panel instead of starting it.
     */
    public static boolean inRecords = false;

    /**
     * Chooses the track played on return after the canvas was hidden: the difficulty track when
     * true, track 0 when false. endFrame sets it.
     */
    public static boolean soundOn = false;

    /**
     * True while the record panel for one level is drawn in place of the level list.
     */
    public static boolean inRecordPanel = false;

    /**
     * Level whose records the panel shows. In mode 1 it may equal the number of level titles,
     * which selects the bonus entry.
     */
    public static int menuCursor = 0;

    /**
     * Slide animation between record panels: animCounter counts down from animLength during the
     * drawRecordPanel calls, prevCursor is the panel sliding out, and cursorForward mirrors the
     * direction.
     */
    public static boolean cursorMoving = false;
    public static int prevCursor = 0;
    public static int animCounter = 0;
    public static int animLength = 8;
    public static boolean cursorForward = false;

    /**
     * introPlaying stays true until all loading stages have run; splashPlaying stays true until
     * the last splash image has had its 1500 ms.
     */
    public boolean introPlaying = true;
    public boolean splashPlaying = true;

    /**
     * True while the intro slideshow animation plays, before the splash images are read.
     */
    public boolean loadingIntro = false;
    /**
     * Counts loading ticks. Stages run when it equals the splash image count plus 0 to 6. Once it
     * passes 6 plus that count, input and logic start.
     */
    public int introFrame = 0;
    public int splashIndex = 0;
    /**
     * Timestamp used to time the 1500 ms logo and each 1500 ms splash image.
     */
    public long lastTick = 0;

    public static Image[] splashImages;

    public static Slideshow splashSlideshow;
    /**
     * Number of slideshow frames painted so far. paint advances it, so the slideshow runs at the
     * paint rate.
     */
    public static int introTick = 0;

    /**
     * First int of the save record, copied into vibrateToggle when the items are built.
     */
    public static int savedVibration = 0;
    /**
     * Extra pixels added to the progress bar width, set only for the duration of one synchronous
     * repaint in setLoadProgress.
     */
    public int progressValue = 0;
    /**
     * Set whenever a level is started; with mode 1 it lets the continue item resume the game still
     * held in memory.
     */
    public static boolean resumeFromSave = false;

    /**
     * Number of splash images read from "/s". The loading stage numbers in loadAssets are offset
     * by it.
     */
    public int introFrameCount = 0;

    /**
     * Grows by one dot per tick on the sending page and wraps after four dots.
     */
    public String sendingDots = "";
    /**
     * -1 until a language is chosen. It is saved as the second int of the record, so a stored
     * choice skips the language menu on start.
     */
    public static int selectedLanguage = -1;
    public static boolean inNameEntry = false;
    public static boolean inCodeEntry = false;
    /**
     * -100 means no key. During text or code entry it holds the raw code of the held key and is
     * fed to the editor every tick until release.
     */
    public int pendingKey = -100;

    public TextEditor nameEditor;
    public Slider codeEditor;

    /**
     * With one link, wapIndex stays 0 and wapImagesLoaded is 0 or 1. A null URL means the link is
     * shown but cannot be opened.
     */
    public static Image[] wapLinkImages;
    public boolean hasWapLink = true;
    public String[] wapLinkUrls;

    public boolean pendingWapOpen = false;
    public int wapIndex = 0;
    public int wapImagesLoaded = 0;

    public static GameState game = null;

    /**
     * keyHistory keeps at most the last seven key characters for the cheat sequence. blinkCounter
     * times the on/off message shown after a toggle.
     */
    public int blinkCounter = 0;
    public boolean cheatActivated = false;
    public boolean showCheatMsg = false;
    public boolean cheatOn = false;
    public StringBuffer keyHistory = new StringBuffer();

    /**
     * Logo from "s.png"; when it loads, the game begins in state 2 and shows it for 1500 ms before
     * the intro.
     */
    public static Image splashLogo;

    /**
     * The loop runs while this is true and, once it is cleared, destroys and exits the
     * application.
     */
    public boolean running = true;
    /**
     * Set on every visible frame, so endFrame runs once when the canvas first turns up hidden.
     */
    public boolean repaintRequested;

    /**
     * Latches written by the key callbacks and consumed on the loop thread. Only the first press
     * or release is kept until the loop handles it.
     */
    public static int lastKeyCode = 0;
    public static boolean keyPending = false;
    public static boolean keyReleasePending = false;

    /**
     * The menu or page that receives input and is drawn; openMenu and many handleAction branches
     * replace it.
     */
    public static Menu currentMenu;

    public static Page startPage;

    /**
     * The menu tree built in loading stages 3 and 6. Parents given here decide where the back key
     * leads, and some are re-pointed at run time.
     */
    public static Menu mainMenu;
    public static Menu playMenu;
    public static Menu worldMenu;
    public static Menu optionsMenu;
    public static Menu helpMenu;
    public static Menu settingsMenu;
    public static Page exitPage;
    public static Page creditsPage;
    public static Page exitConfirmPage;

    /**
     * Items built in loading stage 6. Several, such as continueItem, exitItem and volumeSlider,
     * are added to more than one menu and share one value.
     */
    public static MenuItem playItem;
    public static MenuItem topicItem1;
    public static MenuItem topicItem2;
    public static MenuItem topicItem3;
    public static MenuItem topicItem4;
    public static MenuItem topicItem5;
    public static MenuItem continueItem;
    public static MenuItem mainMenuItem;
    public static MenuItem settingsItem;
    public static MenuItem optionsItem;
    public static MenuItem resetRecordsItem;
    public static MenuItem helpItem;
    public static MenuItem aboutItem;
    public static MenuItem recordsItem;
    /**
     * Level list for the current mode, rebuilt by refreshMenuItems each time it is entered.
     */
    public static Menu levelMenu;
    public static MenuItem modeItem1;
    public static MenuItem modeItem2;
    public static MenuItem modeItem3;
    public static MenuItem modeItem4;
    public static MenuItem modeItem5;
    public static MenuItem soundToggle;
    public static MenuItem resetGameItem;
    public static MenuItem difficultyItem;
    public static MenuItem endLevelItem;

    public static Page overwritePage;
    public static Page resetGamePage;
    public static Page pausedPage;
    public static Page helpPage1;
    public static Page helpPage2;
    public static Page helpPage3;
    public static Page helpPage4;
    public static Page helpPage5;
    public static Page nameEntryPage;
    public static Page episodePage1;
    public static Page episodePage2;
    public static Page episodePage3;
    public static Page episodePage4;
    public static Page episodePage5;
    /**
     * Built anew each time a locked level is picked, with that level's info text.
     */
    public static Page lockedLevelPage;
    public static MenuItem wapLinkItem;
    public static MenuItem exitItem;
    public static MenuItem volumeSlider;
    public static MenuItem vibrateToggle;
    public static Menu languageMenu;
    /**
     * One item per available language, text id 1000 plus the language slot.
     */
    public static MenuItem[] languageItems;
    public static MenuItem languageItem;
    public static Menu recordsMenu;
    public static Page sendPage;
    public static Page sendingPage;
    public static Page sentPage;
    public static Page sendFailedPage;
    public static Page resetRecordsPage;

    public static Random random = new Random();
    /**
     * Id of the last requested track, kept even when volume is zero and nothing plays.
     */
    public static byte currentSongId = -1;
    /**
     * At most one player is held; playMusic always stops and closes the old one first.
     */
    public static Player musicPlayer = null;
    public NetworkTask networkTask;
    private Thread networkThread;
    /**
     * Reply text from the network thread, handed over through setMessage and read by updateLogic
     * on the loop thread.
     */
    public String pendingMessage;
    public boolean messagePending = false;

    /**
     * Shows the canvas full-screen, loads the optional logo, creates a 128x160 GameState and
     * starts the loop thread. All other assets load later, one stage per loop tick.
     */
    public MainCanvas(Yamakasi _midlet) {
        super();
        setFullScreenMode(true);

        StringBuffer buildHash = new StringBuffer();
        String version = _midlet.getAppProperty("MIDlet-Version");
        buildHash.append(" : ");
        buildHash.append(version);
        buildHash.append(" ");

        MainCanvas.midlet = _midlet;
        MainCanvas.instance = this;
        // The canvas becomes current before the logo loads, so the first frames have a visible
        // target.
        _midlet.display.setCurrent(this);
        try {
            splashLogo = Image.createImage(getClass().getResourceAsStream("s.png"));
        } catch (Exception e) {
        }
        // Without a logo the intro slideshow is created at once and state 2 is skipped.
        if (splashLogo != null) {
            gameState = 2;
        } else {
            startIntro();
        }
        lastTick = System.currentTimeMillis();

        game = new GameState(midlet, 128, 160);
        menuState = 0;
        inNameEntry = false;
        inCodeEntry = false;

        // All pacing, loading, input dispatch, logic and painting happen on this thread. Callbacks
        // only set flags, so handlers never run concurrently with paint driven from here.
        gameLoopThread = new Thread() {

            private long frameStart;
            public long elapsed;
            private final MainCanvas canvas = MainCanvas.this;

            public final void run() {
                frameStart = System.currentTimeMillis() - 100;
                canvas.repaintRequested = true;
                canvas.lastTick = System.currentTimeMillis();
                frameStart = System.currentTimeMillis();

                while (canvas.running) {

                    // Work is done only while the canvas is shown; otherwise the thread polls
                    // every 500 ms.
                    if (canvas.isShown()) {
                        // Time spent since the previous frame ended, used to sleep only the rest
                        // of the frame budget.
                        elapsed = System.currentTimeMillis() - frameStart;

                        // Outside play each frame is padded to 50 ms; for example, 12 ms of work
                        // leads to a 38 ms sleep.
                        if (gameState != 1) {
                            try {
                                if ((50 - elapsed) > 0) {
                                    Thread.sleep(50 - elapsed);
                                }
                            } catch (InterruptedException e) {
                            }
                        } else {
                            // In play there is always a 10 ms pause first, then the frame is
                            // padded further.
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                            }
                            // With the debug flag the game slows to about 300 ms per frame.
                            if (game.debugFlag) {
                                try {
                                    if ((300 - elapsed) > 0) {
                                        Thread.sleep(300 - elapsed);
                                    }
                                } catch (InterruptedException e) {
                                }
                            } else {
                                // Otherwise frames in play last at least 20 ms; 7 ms of work means
                                // a further 13 ms sleep.
                                try {
                                    if (elapsed < 20) {
                                        Thread.sleep(20 - elapsed);
                                        elapsed = 20;
                                    }
                                } catch (InterruptedException e) {
                                }
                            }
                        }
                        // The next frame's elapsed time is measured from here, after the sleep.
                        frameStart = System.currentTimeMillis();
                        canvas.repaintRequested = true;

                        // Logo screen: after 1500 ms the slideshow starts and the logo image is
                        // released.
                        if (gameState == 2) {
                            if ((System.currentTimeMillis() - canvas.lastTick) > 1500) {
                                gameState = 0;
                                canvas.startIntro();
                                canvas.lastTick = System.currentTimeMillis();
                                splashLogo = null;
                            }
                        } else if (!canvas.loadingIntro) {
                            // Loading stage calls happen here each tick. While the splash still
                            // plays introFrame stays 0, which matches stage 0 only when there are
                            // no splash images. With 3 images, introFrame values 3 to 9 run stages
                            // 0 to 6 once the splash ends, and loading finishes when introFrame
                            // reaches 10.
                            if (canvas.introPlaying) {
                                canvas.loadAssets(canvas.introFrame);
                                if (!canvas.splashPlaying) {
                                    canvas.introFrame++;
                                    if (canvas.introFrame > 6 + canvas.introFrameCount) {
                                        canvas.introPlaying = false;
                                    }
                                }
                                // Keys pressed during loading are dropped, so none are handled
                                // late once menus exist.
                                keyPending = false;
                                keyReleasePending = false;
                            }
                            // Each splash image stays 1500 ms. With 3 images, splashPlaying ends
                            // when index 2 has shown for its full time.
                            if (canvas.splashPlaying) {
                                if ((System.currentTimeMillis() - canvas.lastTick) > 1500) {
                                    if (canvas.splashIndex + 1 >= canvas.introFrameCount) {
                                        canvas.splashPlaying = false;
                                    } else {
                                        canvas.splashIndex++;
                                        canvas.lastTick = System.currentTimeMillis();
                                    }
                                }
                            }
                        } else {
                            // The slideshow is done when introTick reaches the frame count of
                            // animation 0. A missing or unreadable "/s" skips the splash images
                            // entirely.
                            if (introTick >= splashSlideshow.animFrames[0].length) {
                                splashImages = canvas.loadImageFrames("/s", false);
                                if (splashImages == null) {
                                    canvas.splashPlaying = false;
                                } else {
                                    canvas.introFrameCount = splashImages.length;
                                }
                                canvas.loadingIntro = false;
                            }
                            // Reset on every slideshow tick so the first splash image gets a full
                            // 1500 ms after the slideshow ends.
                            canvas.lastTick = System.currentTimeMillis();
                        }
                        // After loading, a latched press is handled before the logic tick and a
                        // latched release after it, so a tap within one frame is seen as a press
                        // then a release.
                        if (canvas.introFrame > 6 + canvas.introFrameCount) {
                            if (keyPending) {
                                // The first key after the canvas returns restarts music: the
                                // difficulty track if soundOn is true, otherwise track 0.
                                if (!musicStarted) {
                                    playMusic(soundOn ? GameState.difficulty : 0);
                                    musicStarted = true;
                                }
                                canvas.handleAction();
                                keyPending = false;
                            }
                            canvas.updateLogic();
                            if (keyReleasePending) {
                                handleGameKey();
                                keyReleasePending = false;
                            }
                        }
                        // serviceRepaints makes paint finish before the thread sleeps, so painting
                        // and logic do not overlap.
                        canvas.repaint();
                        canvas.serviceRepaints();
                    } else {
                        // Runs once per hide, since endFrame clears repaintRequested and it is
                        // only set again on a visible frame.
                        if (canvas.repaintRequested) {
                            canvas.endFrame();
                        }
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                        }
                    }
                }
                // Reached only after running is cleared, which quit does after saving.
                MainCanvas.midlet.destroyApp(true);
                MainCanvas.midlet.notifyDestroyed();
            }
        };
        gameLoopThread.start();
    }

    /**
     * Called on the loop thread when the canvas has become hidden. After loading it stops music,
     * releases any held key, chooses the track for return and may drop a running game into the
     * pause menu. It always stops vibration and clears the key latches.
     */
    public final void endFrame() {

        if (introFrame > 6 + introFrameCount) {
            stopMusic();
            // A synthetic release so a key held when the canvas hid does not stay down in the game
            // or menu.
            keyReleased(lastKeyCode);
            if (lastKeyCode != 0) {
                handleGameKey();
            }
            musicStarted = false;
            // In play, GameState.state and subState decide the outcome. State 3 only clears
            // soundOn and state 2 copies playingLevelMusic. State 5 and the listed substates of
            // state 1 keep the game running, and every other case opens the pause menu with the
            // difficulty track for return.
            if (gameState == 1) {
                if (GameState.state != 3) {
                    if (GameState.state == 2) {
                        soundOn = GameState.playingLevelMusic;
                    } else if (GameState.state == 5) {
                        soundOn = true;
                    } else if (GameState.state == 1 && (GameState.subState == 5 || GameState.subState == 3
                            || GameState.subState == 6 || GameState.subState == 1)) {
                        soundOn = true;
                    } else {
                        soundOn = true;
                        gameState = 0;
                        fromCampaign = true;
                        openMenu(worldMenu, null, 0);
                    }
                } else {
                    soundOn = false;
                }
            } else {
                // In menus, the difficulty track resumes only if the pause menu was showing; any
                // other menu resumes track 0.
                soundOn = currentMenu == worldMenu;
            }
        }

        // A zero duration stops any vibration still running.
        midlet.display.vibrate(0);
        repaintRequested = false;
        // -100 is the sentinel for no key, matching the editors' idle value.
        lastKeyCode = -100;
        pendingKey = -100;
        keyPending = false;
        keyReleasePending = false;
    }

    public final void hideNotify() {
    }

    /**
     * Returning to a menu clears any key latched before the hide and resets the menu's own key
     * state.
     */
    public final void showNotify() {
        repaintRequested = true;
        if (gameState == 0) {
            lastKeyCode = -100;

            keyPending = false;
            keyReleasePending = false;
            if (currentMenu != null) {
                currentMenu.reset();
            }
        }
    }

    /**
     * Saves first, then clears running so the loop ends after its current pass and destroys the
     * application; music stops right away.
     */
    private void quit() {
        saveGame();
        running = false;
        stopMusic();
    }

    /**
     * One logic tick, run after key presses are dispatched. Editors and network replies are
     * serviced in every state; then either the menu or transition advances, or the game updates.
     */
    public final void updateLogic() {
        // The editors receive pendingKey every tick, including -100 when no key is held.
        if (inNameEntry) {
            nameEditor.onKey(pendingKey);
        }
        if (inCodeEntry) {
            codeEditor.onKey(pendingKey);
        }
        // The dots go through "", ".", "..", "...", "...." and wrap when a fifth is added.
        if (currentMenu == sendingPage) {
            sendingDots = new StringBuffer().append(sendingDots).append(".").toString();
            if (sendingDots.compareTo(".....") == 0) {
                sendingDots = "";
            }
        }
        // messagePending is set by setMessage on the network thread and cleared here, so a reply
        // changes the page on the loop thread only.
        if (messagePending) {
            // The network reply string picks the page shown: an exact match shows sentPage,
            // and anything else shows sendFailedPage.
            currentMenu = (pendingMessage.compareTo("INF/Wynik zostal wprowadzony.") == 0 ? sentPage : sendFailedPage);
            currentMenu.activate();
            messagePending = false;
        }
        // Outside a transition the menu just ticks. A transition lasts seven ticks: six raise
        // transitionStep from 0 to 6, and the seventh resets it and ends the slide.
        if (gameState == 0) {
            if (!transitioning) {
                currentMenu.tick();
                return;
            }
            if (transitionStep < 6) {
                transitionStep++;
                return;
            }
            transitionStep ^= transitionStep;
            transitioning = false;
            // Each finished transition swaps which background is shown, between 0 and 1.
            bgIndex ^= 1;
            if (startLevelRequested) {
                startLevelRequested = false;
                GameState.setMode(1);
                resumeFromSave = true;
                gameState = 1;
                fromCampaign = true;
                game.startLevel(GameState.getMode(), 0);
                return;
            }
        } else {
            // In play the game's own logic runs instead.
            game.update();
        }
    }

    /**
     * Runs on the system event thread. Only the first press is latched until the loop takes it,
     * but every press still feeds the cheat history and the editors.
     */
    public final void keyPressed(int keyCode) {
        if (!keyPending) {
            lastKeyCode = keyCode;
            keyPending = true;
        }

        // Any key hides a cheat message still blinking.
        showCheatMsg = false;
        if (cheatActivated) {
            cheatActivated = false;
        }
        // The history is capped at seven characters by dropping the oldest before appending;
        // "1234567" followed by 8 becomes "2345678".
        if (keyHistory.toString().length() >= "5562350".length()) {
            keyHistory.delete(0, 1);
        }

        if (keyCode == Canvas.KEY_NUM1) {
            keyHistory.append("1");
        } else if (keyCode == Canvas.KEY_NUM2) {
            keyHistory.append("2");
        } else if (keyCode == Canvas.KEY_NUM3) {
            keyHistory.append("3");
        } else if (keyCode == Canvas.KEY_NUM4) {
            keyHistory.append("4");
        } else if (keyCode == Canvas.KEY_NUM5) {
            keyHistory.append("5");
        } else if (keyCode == Canvas.KEY_NUM6) {
            keyHistory.append("6");
        } else if (keyCode == Canvas.KEY_NUM7) {
            keyHistory.append("7");
        } else if (keyCode == Canvas.KEY_NUM8) {
            keyHistory.append("8");
        } else if (keyCode == Canvas.KEY_NUM9) {
            keyHistory.append("9");
        } else if (keyCode == Canvas.KEY_NUM0) {
            keyHistory.append("0");
        } else if (keyCode == Canvas.KEY_POUND) {
            keyHistory.append("*");
        } else if (keyCode == Canvas.KEY_STAR) {
            keyHistory.append("#");
        }

        // When the last seven keys match the sequence, cheatOn flips and a message shows whether
        // it is now on or off.
        if (keyHistory.toString().equals("5562350")) {

            cheatActivated = !cheatActivated;

            if (!cheatOn) {
                enableCheat();
            } else {
                disableCheat();
            }
        }
        // Editors see the raw device key code, not the mapped one.
        if (inNameEntry || inCodeEntry) {
            pendingKey = keyCode;
        }
    }

    /**
     * Only the first release is latched until the loop handles it. In an editor it also stops key
     * repeat and clears pendingKey.
     */
    public final void keyReleased(int keyCode) {
        if (!keyReleasePending) {
            keyReleasePending = true;
            if (inNameEntry) {
                nameEditor.resetRepeat();
                pendingKey = -100;
            }
            if (inCodeEntry) {
                codeEditor.resetRepeat();
                pendingKey = -100;
            }
        }
    }

    // key codes from mapKeyCode: 299 fire, 302 left, 303 right, 304 left soft key, 305 right soft key
    public final void handleAction() {
        // Handles the latched key on the loop thread. In menus the checks run in fixed priority:
        // transition, WAP screen, name entry, code entry, left, right, back (305), other
        // non-select keys, then select (299 or 304) by current menu and item. In play the key goes
        // to GameState.handleKeyPress.
        int key = mapKeyCode(lastKeyCode);
        if (gameState == 0) {

            if (transitioning) {
                return;
            }
            // On the WAP screen, select opens the link by quitting with pendingWapOpen set; with
            // no URL it does nothing.
            if ((menuState == 101 || menuState == 102) && (key == 299 || key == 304)) {
                if (wapLinkUrls[wapIndex] != null) {
                    pendingWapOpen = true;
                    quit();
                }
                return;
            }
            if (menuState == 101 || menuState == 102) {
                if (wapLinkImages[wapIndex] != null && key == 302) {
                    // Left wraps from the first image to the last. With one image loaded it stays
                    // at 0.
                    wapIndex = (wapIndex > 0 ? wapIndex : wapImagesLoaded) - 1;
                }
                if (key == 303) {
                    wapIndex = (wapIndex < wapImagesLoaded - 1 ? wapIndex + 1 : 0);
                }
                if (menuState == 101) {
                    // Back from screen 101 slides back to the main menu.
                    if (key == 305) {
                        transitioning = true;
                        transitionReverse = true;
                        transitionStep ^= transitionStep;
                        menuState = 0;
                        currentMenu = mainMenu;
                        currentMenu.activate();
                    }
                    return;
                }
                if (menuState == 102) {
                    if (key == 305) {
                        quit();
                    }
                    return;
                }
            }

            // In name entry mapKeyCode maps only the soft keys, so fire and arrows reach the
            // editor as raw codes. Back on an empty name returns to the record panel. Back with
            // text falls through to the editor like any other key.
            if (inNameEntry) {
                if (key == 305 && nameEditor.text.length() == 0) {
                    nameEditor.cursor = 0;
                    nameEditor.firstVisible = 0;
                    inNameEntry = false;
                    inRecordPanel = true;
                    currentMenu = levelMenu;
                    currentMenu.activate();
                    return;
                }
                if (key == 304) {
                    // An empty name cannot be sent.
                    if (nameEditor.text.length() == 0) {
                        return;
                    }
                    inNameEntry = false;
                    // The sending page is shown before the request thread starts, so its dots
                    // animate while waiting.
                    currentMenu = sendingPage;
                    currentMenu.activate();
                    sendRecord();
                    return;
                }
                nameEditor.handleKey(lastKeyCode);
                currentMenu.activate();
                return;
            }

            // Code entry works like name entry. Back on empty text or the left soft key returns to
            // the play menu.
            if (inCodeEntry) {
                if (key == 305 && codeEditor.text.length() == 0) {
                    inCodeEntry = false;
                    codeEditor.cursor = 0;
                    codeEditor.firstVisible = 0;
                    currentMenu = playMenu;
                    currentMenu.activate();
                    return;
                }
                if (key == 304) {
                    inCodeEntry = false;
                    currentMenu = playMenu;
                    currentMenu.activate();
                    return;
                }
                codeEditor.handleKey(lastKeyCode);
                currentMenu.activate();
                return;
            }

            if (key == 302) {
                // In records, left moves the panel cursor back with wrap-around. In mode 1 with
                // five levels there are six entries, so 0 wraps to 5, the bonus; other modes with
                // five levels wrap to 4.
                if (currentMenu == levelMenu && inRecords) {
                    if (inRecordPanel) {
                        if (!cursorMoving) {
                            prevCursor = menuCursor;
                            menuCursor--;
                            if (menuCursor < 0) {
                                menuCursor = GameState.levelTitles[GameState.currentMode].length;
                                if (GameState.currentMode != 1) {
                                    menuCursor--;
                                }
                            }
                            // While the cursor is moving, further left/right presses are ignored
                            // until drawRecordPanel finishes the slide.
                            cursorMoving = true;
                            animCounter = animLength;
                            cursorForward = false;
                            return;
                        }
                    } else {
                        // Outside the panel, left cycles the records mode 2 to 1 to 4 to 2, the
                        // three modes the records menu lists.
                        GameState.setMode(GameState.getMode() == 1 ? 4 : GameState.getMode() == 2 ? 1 : 2);
                        refreshMenuItems();
                    }
                    return;
                }
                if (currentMenu == settingsMenu || currentMenu == optionsMenu) {
                    MenuItem item = currentMenu.getSelectedItem();
                    if (item == volumeSlider) {
                        // Volume runs 0 to 5. Reaching 0 stops music; any other level restarts the
                        // track at the new volume.
                        if (--volumeSlider.value <= 0) {
                            volumeSlider.value = 0;
                            stopMusic();
                        } else {
                            // The in-game options menu plays the difficulty track, the main
                            // settings menu plays track 0.
                            playMusic(currentMenu == optionsMenu ? GameState.difficulty : 0);
                        }
                    }
                    if (item == difficultyItem) {
                        // Difficulty wraps from 0 to 2 going left and from 2 to 0 going right.
                        if (--difficultyItem.value < 0) {
                            difficultyItem.value = 2;
                        }
                        GameState.difficulty = difficultyItem.value;
                        if (currentMenu == optionsMenu) {
                            playMusic(GameState.difficulty);
                        }
                        saveGame();
                        return;
                    }
                    // Value 0 means vibration on, since vibrate only buzzes at 0; switching to on
                    // gives a short test buzz.
                    if (item == vibrateToggle) {
                        if (vibrateToggle.value == 1) {
                            vibrateToggle.value = 0;
                            vibrate();
                        } else {
                            vibrateToggle.value = 1;
                        }
                        saveGame();
                    }
                    // Value 0 means sound enabled; the mapping is inverted, matching how the item
                    // is built in loading stage 6.
                    if (item == soundToggle) {
                        boolean enabled;
                        if (soundToggle.value == 1) {
                            soundToggle.value = 0;
                            enabled = true;
                        } else {
                            soundToggle.value = 1;
                            enabled = false;
                        }
                        GameState.soundEnabled = enabled;
                    }
                    saveGame();
                    return;
                }
            }

            if (key == 303) {
                if (currentMenu == levelMenu && inRecords) {
                    if (inRecordPanel) {
                        if (!cursorMoving) {
                            prevCursor = menuCursor;
                            menuCursor++;
                            // Right wraps to 0 after the last entry; in mode 1 the bonus entry
                            // counts as the last.
                            if (menuCursor == GameState.levelTitles[GameState.currentMode].length + (GameState.currentMode == 1 ? 1 : 0)) {
                                menuCursor ^= menuCursor;
                            }
                            cursorMoving = true;
                            animCounter = animLength;
                            cursorForward = true;
                            return;
                        }
                    } else {
                        // Right cycles the records mode 1 to 2 to 4 to 1.
                        GameState.setMode(GameState.getMode() == 1 ? 2 : GameState.getMode() == 2 ? 4 : 1);
                        refreshMenuItems();
                    }
                    return;
                }
                if (currentMenu == settingsMenu || currentMenu == optionsMenu) {
                    MenuItem item = currentMenu.getSelectedItem();
                    if (item == volumeSlider) {
                        // Volume stops at 5; pressing right at 5 leaves the music as it is.
                        if (++volumeSlider.value == 6) {
                            volumeSlider.value--;
                        } else {
                            playMusic(currentMenu == optionsMenu ? GameState.difficulty : 0);
                        }
                    }
                    if (item == difficultyItem) {
                        if (++difficultyItem.value >= 3) {
                            difficultyItem.value = 0;
                        }
                        GameState.difficulty = difficultyItem.value;
                        if (currentMenu == optionsMenu) {
                            playMusic(GameState.difficulty);
                        }
                        saveGame();
                        return;
                    }
                    if (item == vibrateToggle) {
                        if (vibrateToggle.value == 1) {
                            vibrateToggle.value = 0;
                            vibrate();
                        } else {
                            vibrateToggle.value = 1;
                        }
                        saveGame();
                    }
                    if (item == soundToggle) {
                        boolean enabled;
                        if (soundToggle.value == 1) {
                            soundToggle.value = 0;
                            enabled = true;
                        } else {
                            soundToggle.value = 1;
                            enabled = false;
                        }
                        GameState.soundEnabled = enabled;
                    }
                    saveGame();
                    return;
                }
            }

            if (key == 305) {
                // The language menu shown at start-up has no way back.
                if (currentMenu == languageMenu && currentMenu.parent == startPage) {
                    return;
                }
                if (currentMenu == languageMenu && currentMenu.parent == settingsMenu) {
                    transitioning = true;
                    transitionReverse = true;
                    transitionStep ^= transitionStep;
                }
                // Back in the record panel only closes the panel, leaving the level list showing.
                if (inRecordPanel) {
                    inRecordPanel = false;
                    levelMenu.updateOffset();
                    return;
                }
                // Pages and menus that sit on the other background start a reverse slide before
                // leaving.
                if (currentMenu == levelMenu || currentMenu == overwritePage) {
                    transitioning = true;
                    transitionReverse = true;
                    transitionStep ^= transitionStep;
                }
                if (currentMenu != mainMenu && currentMenu != worldMenu) {
                    if (currentMenu instanceof Page) {
                        if (currentMenu == episodePage1 || currentMenu == episodePage2 || currentMenu == episodePage3
                                || currentMenu == episodePage4 || currentMenu == episodePage5) {
                            transitioning = true;
                            transitionReverse = true;
                            transitionStep ^= transitionStep;
                        }
                        if ((currentMenu == creditsPage && bgIndex != 0) || currentMenu.parent == helpMenu) {
                            transitioning = true;
                            transitionReverse = true;
                            transitionStep ^= transitionStep;
                        } else if (!fromCampaign && (currentMenu == resetGamePage || currentMenu == resetRecordsPage)) {
                            transitioning = true;
                            transitionReverse = true;
                            transitionStep ^= transitionStep;
                        }
                        // Back on the send and result pages returns straight to the record panel
                        // in the level list.
                        if (currentMenu != sendPage && currentMenu != sendFailedPage && currentMenu != sentPage) {
                            if (currentMenu == sendingPage) {
                                return;
                            }
                            // The parent is re-pointed before currentMenu.handleKey gets the key:
                            // in play these pages belong to the pause menus, otherwise to settings
                            // or the main menu.
                            if (currentMenu == resetRecordsPage) {
                                if (fromCampaign) {
                                    currentMenu.parent = optionsMenu;
                                } else {
                                    currentMenu.parent = settingsMenu;
                                }
                            } else if (currentMenu == exitPage) {
                                if (fromCampaign) {
                                    currentMenu.parent = worldMenu;
                                } else {
                                    transitioning = true;
                                    transitionReverse = true;
                                    transitionStep ^= transitionStep;
                                    currentMenu.parent = mainMenu;
                                }
                            }
                            if (currentMenu == startPage && bgIndex == 1) {
                                transitioning = true;
                                transitionReverse = true;
                                transitionStep ^= transitionStep;
                            }
                            currentMenu.handleKey(key);
                            return;
                        }
                        inRecordPanel = true;
                        currentMenu = levelMenu;
                        return;
                    }
                    // For plain menus back goes to the parent. The records level list returns to
                    // recordsMenu, because its stored parent is playMenu.
                    if (currentMenu.parent != null) {
                        currentMenu = currentMenu == levelMenu && inRecords ? recordsMenu : currentMenu.parent;
                    }
                    currentMenu.activate();
                    return;
                }
                // Back on the pause menu resumes the game.
                if (currentMenu == worldMenu) {
                    gameState = 1;
                    return;
                }
                // back on the main menu jumps to its last item
                currentMenu.selectedIndex = currentMenu.items.size() - 1;
                // Scrolls up one row at a time until the list fits above the HUD, at 160 minus the
                // height of hudImages[0] minus 2. With offset 8, nine 16 px rows and a 20 px icon,
                // the limit is 138. The first pass gives offset 0 and 144 still exceeds 138, so
                // the next gives -16 and 128 fits.
                if (currentMenu.needsScroll()) {
                    int j = 0;
                    while (currentMenu.offset + currentMenu.items.size() * currentMenu.getSelectedItem().rowHeight
                            > 160 - hudImages[0].getHeight() - 2) {
                        currentMenu.offset = 0 - j * currentMenu.getSelectedItem().rowHeight;
                        j++;
                    }
                }
                currentMenu.activate();
                return;
            }

            // Up, down and other keys go to the menu, except while the record panel is showing.
            if (key != 299 && key != 304) {
                if (inRecordPanel) {
                    return;
                }
                currentMenu.handleKey(key);
                return;
            }

            // Choosing a language at start-up continues to startPage. From settings it frees tile
            // images, slides back and reopens settings with its selection kept (100). The choice
            // is then saved.
            if (currentMenu == languageMenu) {
                selectLanguage(currentMenu.selectedIndex);
                if (currentMenu.parent != settingsMenu) {
                    openMenu(startPage, null, 0);
                } else if (currentMenu.parent == settingsMenu) {
                    TileScene.releaseImages();
                    System.gc();
                    resumeFromSave = false;
                    transitioning = true;
                    transitionReverse = true;
                    transitionStep ^= transitionStep;
                    openMenu(currentMenu.parent, null, 100);
                }
                saveGame();
                return;
            }

            if (currentMenu == exitPage) {
                quit();
                return;
            }

            // Select on the send page opens name entry prefilled with the stored player name.
            if (currentMenu == sendPage) {
                nameEditor.clear();
                for (int i = 0; i < GameState.playerName.length(); i++) {
                    nameEditor.insertChar(GameState.playerName.charAt(i));
                }
                nameEditor.refreshText();
                inNameEntry = true;
                currentMenu = nameEntryPage;
                currentMenu.activate();
                repaint();
                serviceRepaints();
                return;
            }

            // Select in the record panel opens the send page for this level, and back from there
            // returns to the level list.
            if (inRecordPanel) {
                inRecordPanel = false;
                currentMenu = sendPage;
                currentMenu.activate();
                currentMenu.parent = levelMenu;
            }

            // Select on the start page sets volume to 3 and starts track 0 before showing the main
            // menu.
            if (currentMenu == startPage) {
                if (key != 304 && key != 299) {
                    if (key == 305) {
                        volumeSlider.value = 0;
                    }
                } else {
                    volumeSlider.value = 3;
                    playMusic(0);
                    musicStarted = true;
                }
                if (bgIndex == 1) {
                    transitioning = true;
                    transitionReverse = true;
                    transitionStep ^= transitionStep;
                }
                openMenu(mainMenu, null, 0);
                return;
            }

            // After confirming a reset, the page returns to the in-game options menu or to
            // settings, depending on fromCampaign.
            if (currentMenu == resetRecordsPage) {
                GameState.onResetRecordsConfirmed();
                if (fromCampaign) {
                    currentMenu.parent = optionsMenu;
                } else {
                    transitioning = true;
                    transitionReverse = true;
                    transitionStep ^= transitionStep;
                    currentMenu.parent = settingsMenu;
                }
                openMenu(resetRecordsPage.parent, resetRecordsPage.parent.parent, 0);
                return;
            }

            if (currentMenu == resetGamePage) {
                GameState.onResetGameConfirmed();
                if (fromCampaign) {
                    currentMenu.parent = optionsMenu;
                } else {
                    transitioning = true;
                    transitionReverse = true;
                    transitionStep ^= transitionStep;
                    currentMenu.parent = settingsMenu;
                }
                openMenu(resetGamePage.parent, resetGamePage.parent.parent, 0);
                return;
            }

            MenuItem target = currentMenu.getSelectedItem();

            // The records item marks the level list as showing records and opens the mode choice.
            if (target == recordsItem) {
                inRecords = true;
                target.open(recordsMenu);
                return;
            }

            if (target == playItem) {
                inRecords = false;
            }

            // Episode pages 1, 3, 4 and 5 lead to the level list for the mode already set. Page 2
            // starts the campaign from level 0 instead, asking first via overwritePage if progress
            // is saved.
            if (currentMenu == episodePage1 || currentMenu == episodePage3 || currentMenu == episodePage4
                    || currentMenu == episodePage5) {
                refreshMenuItems();
                openMenu(levelMenu, playMenu, 0);
                return;
            }

            if (currentMenu == episodePage2) {
                if (GameState.savedProgress != 0) {
                    overwritePage.updateOffset();
                    overwritePage.offset = 0;
                    openMenu(overwritePage, overwritePage.parent, 0);
                    return;
                }
                GameState.newGame();
                GameState.setMode(1);
                resumeFromSave = true;
                gameState = 1;
                fromCampaign = true;
                game.startLevel(GameState.getMode(), 0);
                return;
            }

            if (currentMenu == overwritePage) {
                GameState.newGame();
                GameState.setMode(1);
                resumeFromSave = true;
                gameState = 1;
                fromCampaign = true;
                game.startLevel(GameState.getMode(), 0);
                return;
            }

            if (target == null) {
                return;
            }

            // Mode items are shared by the play and records menus, and inRecords tells the two
            // uses apart.
            if (currentMenu == recordsMenu || currentMenu == playMenu) {
                if (inRecords) {
                    // While choosing a mode for records, item 2 maps to mode 1, item 3 to mode 2,
                    // and any other item to mode 4. This matches the three items in
                    // recordsMenu.
                    GameState.setMode(target == modeItem2 ? 1 : (target == modeItem3 ? 2 : 4));
                    transitioning = true;
                    transitionReverse = false;
                    transitionStep ^= transitionStep;
                    refreshMenuItems();
                    if (target == modeItem2) {
                        target.owner = levelMenu;
                    }
                    target.open(levelMenu);
                    return;
                }

                // Play path: item 1 fixes mode 0, 3 mode 2, 4 mode 3 and any other item mode 4,
                // each opening its episode page with a forward slide.
                if (target == modeItem1) {
                    GameState.setMode(0);
                    transitioning = true;
                    transitionReverse = false;
                    transitionStep ^= transitionStep;
                    // Each mode item fixes the mode and opens its episode page. Item 2
                    // leaves the mode as it is.
                    openMenu(episodePage1, episodePage1.parent, 0);
                    return;
                }

                if (target == modeItem2) {
                    transitioning = true;
                    transitionReverse = false;
                    transitionStep ^= transitionStep;
                    openMenu(episodePage2, episodePage1.parent, 0);
                    return;
                }

                if (target == modeItem3) {
                    GameState.setMode(2);
                    transitioning = true;
                    transitionReverse = false;
                    transitionStep ^= transitionStep;
                    openMenu(episodePage3, episodePage3.parent, 0);
                    return;
                }

                if (target == modeItem4) {
                    GameState.setMode(3);
                    transitioning = true;
                    transitionReverse = false;
                    transitionStep ^= transitionStep;
                    openMenu(episodePage4, episodePage4.parent, 0);
                    return;
                }

                GameState.setMode(4);
                transitioning = true;
                transitionReverse = false;
                transitionStep ^= transitionStep;
                openMenu(episodePage5, episodePage5.parent, 0);
                return;
            }

            // The picked item is found by its position in the level list. In records this opens
            // the panel at that level, with the previous level as the slide source; pick 0 of six
            // entries sets prevCursor to 5.
            if (currentMenu == levelMenu) {
                for (int li = 0; li < levelMenu.items.size(); li++) {
                    if (target == levelMenu.items.elementAt(li)) {
                        if (inRecords) {
                            if (!inRecordPanel) {
                                menuCursor = li;
                                prevCursor = (li > 0 ? li : levelMenu.items.size()) - 1;
                                inRecordPanel = true;
                            }
                            return;
                        }

                        // An unlocked level starts at once at its index; a locked one shows a page
                        // with info text 130 plus that level's entry in levelInfoTexts.
                        if (target.enabled) {
                            resumeFromSave = true;
                            gameState = 1;
                            fromCampaign = true;
                            game.startLevel(GameState.getMode(), li);
                            return;
                        }

                        int index = 130 + GameState.levelInfoTexts[GameState.currentMode][li];
                        lockedLevelPage = new Page(index, levelMenu, animPhase, 1, 5, true);
                        openMenu(lockedLevelPage, levelMenu, 0);
                        return;
                    }
                }
            }

            // Pause menu: continue resumes, and options opens the in-game settings.
            if (currentMenu == worldMenu) {
                if (target == continueItem) {
                    gameState = 1;
                    return;
                }

                target.open(worldMenu);
                if (target == optionsItem) {
                    // The options list moves up one pixel at a time until it ends 10 px above the
                    // HUD icon. Six 16 px rows with a 20 px icon need offset + 96 < 130, so
                    // offsets 0 to 33 fail and -34 is the first to fit.
                    int offset = 0;
                    while (true) {
                        currentMenu.offset = offset;
                        if (currentMenu.offset + currentMenu.items.size() * currentMenu.getSelectedItem().rowHeight
                                < 160 - hudImages[0].getHeight() - 10) {
                            break;
                        }
                        offset = currentMenu.offset - 1;
                    }
                    currentMenu.activate();
                    return;
                }

                // Ending a level returns to play; outside the campaign the game state is set to 4.
                if (target == endLevelItem) {
                    game.endLevel();
                    gameState = 1;
                    if (GameState.currentMode != 1) {
                        GameState.state = 4;
                    }
                    return;
                }

                // Main menu from pause restarts the level through the game; the flag is true
                // outside the campaign.
                if (target == mainMenuItem) {
                    game.restartLevel(GameState.currentMode != 1, true);
                }
                return;
            }

            if (currentMenu != optionsMenu && currentMenu != settingsMenu) {
                // Select on either exit page quits.
                if (currentMenu == exitConfirmPage || currentMenu == exitPage) {
                    quit();
                    return;
                }
            } else {
                // Select on settings items acts like right: volume up, difficulty forward, toggles
                // flipped.
                if (target == volumeSlider) {
                    if (++volumeSlider.value == 6) {
                        volumeSlider.value--;
                        return;
                    }
                    playMusic(currentMenu == optionsMenu ? GameState.difficulty : 0);
                    return;
                }
                if (target == difficultyItem) {
                    if (++difficultyItem.value >= 3) {
                        difficultyItem.value = 0;
                    }
                    GameState.difficulty = difficultyItem.value;
                    if (currentMenu == optionsMenu) {
                        playMusic(GameState.difficulty);
                    }
                    saveGame();
                    return;
                }
                if (target == vibrateToggle) {
                    if (vibrateToggle.value == 1) {
                        vibrateToggle.value = 0;
                        vibrate();
                    } else {
                        vibrateToggle.value = 1;
                    }
                    saveGame();
                    return;
                }
                if (target == soundToggle) {
                    boolean enabled;
                    if (soundToggle.value == 1) {
                        soundToggle.value = 0;
                        enabled = true;
                    } else {
                        soundToggle.value = 1;
                        enabled = false;
                    }
                    GameState.soundEnabled = enabled;
                    saveGame();
                    return;
                }
                // The language menu is given settings as its parent, so back and select return
                // there.
                if (target == languageItem) {
                    transitioning = true;
                    transitionReverse = false;
                    transitionStep ^= transitionStep;
                    openMenu(languageMenu, settingsMenu, 0);
                    languageMenu.parent = settingsMenu;
                    return;
                }
                // Reset records from the pause options opens without a slide; from main settings
                // it slides.
                if (target == resetRecordsItem) {
                    if (currentMenu == optionsMenu) {
                        target.open(optionsMenu);
                        return;
                    }
                    transitioning = true;
                    transitionReverse = false;
                    transitionStep ^= transitionStep;
                    target.open(settingsMenu);
                    return;
                }
                if (target == resetGameItem) {
                    if (currentMenu == optionsMenu) {
                        transitioning = true;
                        transitionReverse = false;
                        transitionStep ^= transitionStep;
                        target.open(optionsMenu);
                        return;
                    }
                    transitioning = true;
                    transitionReverse = false;
                    transitionStep ^= transitionStep;
                    target.open(settingsMenu);
                    return;
                }
            }

            if (currentMenu == helpMenu) {
                transitioning = true;
                transitionReverse = false;
                transitionStep ^= transitionStep;
                target.open(helpMenu);
                return;
            }

            // About and exit pages use the other background, so they slide in.
            if (target == aboutItem || target == exitItem) {
                transitioning = true;
                transitionReverse = false;
                transitionStep ^= transitionStep;
            }

            // Items with no target, such as continue and the WAP link, are handled here when open
            // returns false.
            if (!target.open(mainMenu)) {
                if (target == continueItem) {
                    // A campaign still in memory resumes at once after freeing the backgrounds.
                    // Otherwise saved progress reloads the campaign at the saved checkpoint.
                    if (resumeFromSave && GameState.currentMode == 1) {
                        releaseBackgrounds();
                        stopMusic();
                        playMusic(GameState.difficulty);
                        gameState = 1;
                        return;
                    }

                    if (GameState.savedProgress != 0) {
                        resumeFromSave = true;
                        gameState = 1;
                        GameState.checkpoint = GameState.savedCheckpoint;
                        releaseBackgrounds();
                        game.loadLevel(1, GameState.savedProgress);
                    }
                    return;
                }

                if (target == wapLinkItem) {
                    transitioning = true;
                    transitionReverse = false;
                    transitionStep ^= transitionStep;
                    // Opens the WAP link screen in its menu variant, where back returns to the
                    // main menu.
                    menuState = 101;
                    return;
                }

                currentMenu.handleKey(key);
            }
        } else {
            GameState.handleKeyPress(key);
        }
    }

    /**
     * Background images are dropped before play to free memory; menus then paint with bgColor
     * where an image is missing.
     */
    public static void releaseBackgrounds() {
        backgroundImages = null;
        System.gc();
    }

    /**
     * Handles a latched release: menus reset their key state, the game gets the mapped key.
     */
    public static void handleGameKey() {
        int key = mapKeyCode(lastKeyCode);

        if (gameState == 0) {
            currentMenu.reset();
            return;
        }
        GameState.handleKeyRelease(key);
    }

    /**
     * Runs one loading stage per call, numbered from introFrameCount. The order matters. Stage 1
     * loads the save before stage 2 uses selectedLanguage. Texts load before menus, pages before
     * the items that open them, and the first screen opens in stage 5 before stage 6 fills the
     * menus.
     */
    public final void loadAssets(int i) {

        if (i == 0 + introFrameCount) {
            hudImages = loadImageFrames("/m", false);
        } else if (i == 1 + introFrameCount) {
            backgroundImages = loadImageFramesInit("/mm", false);
            // Restores vibration, language and game data from the save record, if one exists.
            loadGame();
        } else if (i == 2 + introFrameCount) {
            TextRenderer.loadResources(midlet, false);
            int slotId = 0;

            if (selectedLanguage != -1) {
                slotId = selectedLanguage;
            }

            // With no saved choice, language slot 0 is loaded.
            TextRenderer.setLanguage(midlet, slotId);
        } else if (i == 3 + introFrameCount) {

            mainMenu = new Menu(menuAlignment, null);
            playMenu = new Menu(menuAlignment, mainMenu);
            settingsMenu = new Menu(menuAlignment, mainMenu);
            helpMenu = new Menu(menuAlignment, mainMenu);
            recordsMenu = new Menu(menuAlignment, mainMenu);
            worldMenu = new Menu(1, null);
            optionsMenu = new Menu(1, worldMenu);

            startPage = new Page(5, mainMenu, animPhase, 1, 5, false);
            exitPage = new Page(15, mainMenu, animPhase, 1, 5, false);
            sendPage = new Page(36, recordsMenu, animPhase, 1, 5, false);
            sendingPage = new Page(41, recordsMenu, animPhase, 1, 5, true);
            sentPage = new Page(38, mainMenu, animPhase, 1, 5, true);
            sendFailedPage = new Page(39, mainMenu, animPhase, 1, 5, true);
            exitConfirmPage = new Page(15, exitPage, animPhase, 1, 5, true);
            creditsPage = new Page(14, mainMenu, animPhase, 1, 5, true);
            helpPage1 = new Page(111, helpMenu, animPhase, 1, 5, true);
            helpPage2 = new Page(112, helpMenu, animPhase, 1, 5, true);
            helpPage3 = new Page(113, helpMenu, animPhase, 1, 5, true);
            helpPage4 = new Page(114, helpMenu, animPhase, 1, 5, true);
            helpPage5 = new Page(115, helpMenu, animPhase, 1, 5, true);
            overwritePage = new Page(105, settingsMenu, animPhase, 1, 5, true);
            resetGamePage = new Page(116, settingsMenu, animPhase, 1, 5, false);
            pausedPage = new Page(46, worldMenu, animPhase, 1, 5, false);
            nameEntryPage = new Page(124, levelMenu, animPhase, 1, 5, true);
            resetRecordsPage = new Page(49, settingsMenu, animPhase, 1, 5, false);
            episodePage1 = new Page(125, playMenu, animPhase, 1, 5, true);
            episodePage2 = new Page(126, playMenu, animPhase, 1, 5, true);
            episodePage3 = new Page(127, playMenu, animPhase, 1, 5, true);
            episodePage4 = new Page(128, playMenu, animPhase, 1, 5, true);
            episodePage5 = new Page(129, playMenu, animPhase, 1, 5, true);
        } else if (i == 4 + introFrameCount) {
            languageMenu = new Menu(1, null);
            languageItems = new MenuItem[TextRenderer.getLanguageCount()];

            for (int idx = 0; idx < TextRenderer.getLanguageCount(); idx++) {
                languageItems[idx] = new MenuItem(1000 + idx, null);
                languageMenu.addItem(languageItems[idx]);
            }

        } else if (i == 5 + introFrameCount) {
            // Without a saved language and with several available, the player picks one first;
            // startPage is recorded as its parent, which blocks back. Otherwise startPage opens
            // directly.
            if (selectedLanguage == -1) {
                if (TextRenderer.getLanguageCount() > 1) {
                    bgIndex = 1;
                    openMenu(languageMenu, startPage, 0);
                } else {
                    bgIndex = 1;
                    openMenu(startPage, mainMenu, 0);
                }
            } else {
                TextRenderer.setLanguage(midlet, selectedLanguage);
                bgIndex = 1;
                openMenu(startPage, mainMenu, 0);
            }
        } else if (i == 6 + introFrameCount) {

            // The intro is over, so splash images and the slideshow are released.
            clearCache();

            continueItem = new MenuItem(27, null);
            playItem = new MenuItem(8, playMenu);
            settingsItem = new MenuItem(9, settingsMenu);
            optionsItem = new MenuItem(9, optionsMenu);
            helpItem = new MenuItem(10, helpMenu);
            resetRecordsItem = new MenuItem(24, resetRecordsPage);
            recordsItem = new MenuItem(26, recordsMenu);
            aboutItem = new MenuItem(11, creditsPage);
            endLevelItem = new MenuItem(146, null);
            if (hasWapLink) {
                wapLinkItem = new MenuItem(22, null);
            }
            exitItem = new MenuItem(12, exitPage);
            // Six volume values, 0 to 5, starting silent until the start page turns it to 3.
            volumeSlider = new MenuItem(16, 19, 6);
            volumeSlider.value = 0;

            difficultyItem = new MenuItem(142, 143, 3);
            difficultyItem.value = GameState.difficulty;

            vibrateToggle = new MenuItem(17, 18, 2);
            // savedVibration holds the first int of the save record, which saveGame writes from
            // this toggle.
            vibrateToggle.value = savedVibration;

            languageItem = new MenuItem(20, languageMenu);
            soundToggle = new MenuItem(96, 18, 2);
            // soundEnabled true maps to value 0, the same inverted mapping the handlers use.
            soundToggle.value = (GameState.soundEnabled ? 0 : 1);
            resetGameItem = new MenuItem(99, resetGamePage);

            mainMenu.addItem(continueItem);
            mainMenu.addItem(playItem);
            // initWapLinks may clear hasWapLink, so the item, created while the flag was still
            // true, is added only if the link survived.
            initWapLinks();
            if (hasWapLink) {
                mainMenu.addItem(wapLinkItem);
            }
            mainMenu.addItem(settingsItem);
            mainMenu.addItem(recordsItem);
            mainMenu.addItem(helpItem);
            mainMenu.addItem(aboutItem);
            mainMenu.addItem(exitItem);

            topicItem1 = new MenuItem(106, helpPage1);
            topicItem2 = new MenuItem(107, helpPage2);
            topicItem3 = new MenuItem(108, helpPage3);
            topicItem4 = new MenuItem(109, helpPage4);
            topicItem5 = new MenuItem(110, helpPage5);

            helpMenu.addItem(topicItem1);
            helpMenu.addItem(topicItem2);
            helpMenu.addItem(topicItem3);
            helpMenu.addItem(topicItem4);
            helpMenu.addItem(topicItem5);

            mainMenuItem = new MenuItem(45, mainMenu);
            // continueItem and exitItem are the same objects as in the main menu, so their state
            // is shared.
            worldMenu.addItem(continueItem);
            worldMenu.addItem(optionsItem);
            worldMenu.addItem(endLevelItem);
            worldMenu.addItem(mainMenuItem);
            worldMenu.addItem(exitItem);

            // overwritePage is rebuilt with playMenu as parent. This replaces the one built in stage
            // 3, which had settings as its parent.
            overwritePage = new Page(105, playMenu, animPhase, 1, 5, false);

            levelMenu = new Menu(1, playMenu);

            modeItem1 = new MenuItem(51, levelMenu);
            modeItem2 = new MenuItem(52, levelMenu);
            modeItem3 = new MenuItem(53, levelMenu);
            modeItem4 = new MenuItem(54, levelMenu);
            modeItem5 = new MenuItem(55, levelMenu);
            playMenu.addItem(modeItem1);
            playMenu.addItem(modeItem2);
            playMenu.addItem(modeItem3);
            playMenu.addItem(modeItem4);
            playMenu.addItem(modeItem5);

            // Records offer only modes 1, 2 and 4, through the same items as the play menu.
            recordsMenu.addItem(modeItem2);
            recordsMenu.addItem(modeItem3);
            recordsMenu.addItem(modeItem5);
            // Volume, vibration, sound and reset records are shared by both settings menus.
            // Difficulty exists only in play, and reset game and language only in the main
            // settings.
            settingsMenu.addItem(volumeSlider);
            optionsMenu.addItem(volumeSlider);
            optionsMenu.addItem(difficultyItem);
            settingsMenu.addItem(vibrateToggle);
            optionsMenu.addItem(vibrateToggle);
            if (TextRenderer.getLanguageCount() > 1) {
                settingsMenu.addItem(languageItem);
            }
            settingsMenu.addItem(soundToggle);
            optionsMenu.addItem(soundToggle);
            settingsMenu.addItem(resetRecordsItem);
            optionsMenu.addItem(resetRecordsItem);
            settingsMenu.addItem(resetGameItem);

            codeEditor = new Slider(20, 3);

            nameEditor = new TextEditor(80);
        }
    }

    /**
     * Rebuilds the level list for the current mode. Text ids are the level title plus 150, and
     * entries are enabled from levelUnlocked. The selection is clamped so it stays in range: 6
     * with four entries becomes 3.
     */
    private static void refreshMenuItems() {
        levelMenu.items.removeAllElements();
        levelMenu.totalHeight = 0;
        int mode = GameState.getMode();

        for (int level = 0; level < GameState.levelTitles[mode].length; level++) {
            MenuItem entry = new MenuItem(GameState.levelTitles[mode][level] + 150, null);
            entry.enabled = GameState.levelUnlocked[mode][level];

            levelMenu.addItem(entry);
        }

        // The campaign adds a bonus entry, enabled once any bonus record differs from its starting
        // values: extra above 0, time under 3600 or score above 0.
        if (mode == 1) {
            MenuItem bonusEntry = new MenuItem(117, null);

            bonusEntry.enabled = (GameState.bonusExtra > 0 || GameState.bonusTime < 3600 || GameState.bonusScore > 0);
            levelMenu.addItem(bonusEntry);
        }
        levelMenu.updateOffset();

        if (levelMenu.selectedIndex >= levelMenu.items.size()) {
            levelMenu.selectedIndex = levelMenu.items.size() - 1;
        }
    }

    /**
     * Makes menu current and activates it; a selection of 100 keeps the menu's current selected
     * index.
     */
    public static void openMenu(Menu menu, Menu previous, int selection) {
        currentMenu = menu;

        if (selection != 100) {
            currentMenu.selectedIndex = selection;
        }

        currentMenu.activate();
    }

    private static void selectLanguage(int slot) {

        selectedLanguage = slot;

        // Choosing the language already loaded skips reloading.
        if (slot == TextRenderer.currentSection) {
            return;
        }
        TextRenderer.setLanguage(midlet, slot);

        // Only these menus and pages get their texts reloaded here.
        mainMenu.reloadTexts();
        worldMenu.reloadTexts();
        exitConfirmPage.reloadTexts();
        startPage.reloadTexts();
        sendFailedPage.reloadTexts();
        sendPage.reloadTexts();
        sentPage.reloadTexts();
        sendingPage.reloadTexts();
    }

    /**
     * Reads an image pack: an int count, then for each image an int byte length followed by that
     * many bytes of encoded image. A length of zero or less leaves a null slot. Any failure
     * returns null for the whole pack. With track set, progress is repainted after each image.
     */
    public final Image[] loadImageFrames(String filename, boolean track) {
        Image loadedImages[] = null;
        InputStream is = null;
        DataInputStream dis = null;
        byte[] imageData = null;

        try {

            is = getClass().getResourceAsStream(filename);
            dis = new DataInputStream(is);

            int imageCount = 0;

            imageCount = dis.readInt();

            if (track) {
                loadedCount ^= loadedCount;
                loadTotal = imageCount;
            }

            loadedImages = new Image[imageCount];

            for (int i = 0; i < imageCount; ++i) {
                int imageSize = dis.readInt();
                if (imageSize > 0) {
                    imageData = new byte[imageSize];
                    // Bytes are read one at a time into a fresh buffer per image.
                    for (int j = 0; j < imageSize; ++j) {
                        imageData[j] = dis.readByte();
                    }
                    loadedImages[i] = Image.createImage(imageData, 0, imageData.length);
                } else {
                    loadedImages[i] = null;
                }
                if (track) {
                    ++loadedCount;
                    setLoadProgress(i, imageCount, 7);
                }
            }

            dis.close();
            dis = null;
            is = null;

        } catch (Exception e) {

            System.out.println("loadImages Exception: B\u0142\u0105d pliku o nazwie: " + " " + filename);
            loadedImages = null;
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                }
            }
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception ex) {
                }
            }
        }

        return loadedImages;
    }

    /**
     * Same pack format and failure rule as loadImageFrames; the slots are cleared to null before
     * reading.
     */
    public final Image[] loadImageFramesInit(String filename, boolean track) {
        Image loadedImages[] = null;
        InputStream is = null;
        DataInputStream dis = null;
        byte[] imageData = null;

        try {

            is = getClass().getResourceAsStream(filename);
            dis = new DataInputStream(is);

            int imageCount = 0;

            imageCount = dis.readInt();

            if (track) {
                loadedCount ^= loadedCount;
                loadTotal = imageCount;
            }

            loadedImages = new Image[imageCount];
            for (int i = 0; i < imageCount; ++i) {
                loadedImages[i] = null;
            }
            for (int i = 0; i < imageCount; ++i) {
                int imageSize = dis.readInt();
                if (imageSize > 0) {
                    imageData = new byte[imageSize];
                    for (int j = 0; j < imageSize; ++j) {
                        imageData[j] = dis.readByte();
                    }
                    loadedImages[i] = Image.createImage(imageData, 0, imageData.length);
                } else {
                    loadedImages[i] = null;
                }
                if (track) {
                    ++loadedCount;
                    setLoadProgress(i, imageCount, 7);
                }
            }

            dis.close();
            dis = null;
            is = null;

        } catch (Exception e) {

            System.out.println("loadImages Exception: B\u0142\u0105d pliku o nazwie: " + " " + filename);
            loadedImages = null;
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                }
            }
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception ex) {
                }
            }
        }

        return loadedImages;
    }

    /**
     * Creating the slideshow and setting loadingIntro switch the loop to waiting for its animation
     * before the splash images are read.
     */
    public final void startIntro() {
        splashSlideshow = new Slideshow(midlet, "bpa", "bpb", 128, 160, null, 0, 0, false);
        loadingIntro = true;
    }

    /**
     * Reads the WAP-LINK property. If it is absent there is no link item. The value "NO" keeps the
     * item with the NoWapLink1.png image and a null URL, so select does nothing. Any other value
     * uses WapLink1.png. If the image fails to load, the item is dropped.
     */
    private void initWapLinks() {

        wapImagesLoaded = 0;

        wapLinkUrls = new String[1];
        for (int i = 0; i < 1; i++) {
            wapLinkUrls[i] = midlet.getAppProperty("WAP-LINK");
            if (wapLinkUrls[i] == null) {
                hasWapLink = false;
                return;
            }
            if (wapLinkUrls[i].compareTo("NO") == 0) {
                wapLinkUrls[i] = null;
            }
        }

        wapLinkImages = new Image[1];

        try {
            wapLinkImages[0] = Image.createImage(getClass().getResourceAsStream((wapLinkUrls[0] == null ? "NoWapLink1.png" : "WapLink1.png")));
        } catch (Exception e) {
        }

        if (wapLinkImages[0] == null) {
            wapLinkImages = null;
            hasWapLink = false;
            return;
        }

        wapImagesLoaded = 1;
    }

    /**
     * Drops the splash images and slideshow after loading so their memory can be reclaimed.
     */
    private static void clearCache() {

        if (splashImages != null) {

            for (int i = 0; i < splashImages.length; i++) {
                splashImages[i] = null;
            }

            splashImages = null;
        }
        if (splashSlideshow != null) {
            splashSlideshow = null;
        }
    }

    private void enableCheat() {
        cheatOn = true;
        showCheatMsg = true;
    }

    private void disableCheat() {
        cheatOn = false;
        showCheatMsg = true;
    }

    /**
     * The bar gets an extra width of i*90/parts/total pixels during one synchronous repaint; i=3,
     * total=10, parts=7 gives 270/7=38, then 3. It is reset to 0 so later paints do not see it.
     */
    private void setLoadProgress(int i, int total, int parts) {
        progressValue = i * 90 / parts / total;
        repaint();
        serviceRepaints();
        progressValue = 0;
    }

    /**
     * Picks one screen in priority order: logo, name entry, code entry, intro and loading, menus,
     * game. The cheat message is then drawn over whatever was painted.
     */
    public final void paint(Graphics g) {
        if (gameState == 2) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, 128, 160);
            if (splashLogo != null) {
                g.drawImage(splashLogo, 64, 80, Graphics.VCENTER | Graphics.HCENTER);
            }
            return;
        }
        // Editors draw over the current background, or over bgColor if it is missing.
        if (inNameEntry) {
            if (backgroundImages != null) {
                if (backgroundImages[bgIndex] != null) {
                    g.drawImage(backgroundImages[bgIndex], 0, 0, Graphics.LEFT | Graphics.TOP);
                } else {
                    g.setClip(0, 0, 128, 160);
                    g.setColor(bgColor);
                    g.fillRect(0, 0, 128, 160);
                }
            } else {
                g.setClip(0, 0, 128, 160);
                g.setColor(bgColor);
                g.fillRect(0, 0, 128, 160);
            }
            nameEditor.paint(g);

            return;
        }
        if (inCodeEntry) {
            if (backgroundImages != null) {
                if (backgroundImages[bgIndex] != null) {
                    g.drawImage(backgroundImages[bgIndex], 0, 0, Graphics.LEFT | Graphics.TOP);
                } else {
                    g.setClip(0, 0, 128, 160);
                    g.setColor(bgColor);
                    g.fillRect(0, 0, 128, 160);
                }
            } else {
                g.setClip(0, 0, 128, 160);
                g.setColor(bgColor);
                g.fillRect(0, 0, 128, 160);
            }
            codeEditor.paint(g);

            return;
        }
        if (splashPlaying || introPlaying) {

            // The slideshow frame is clamped to the last one while the loop waits to notice the
            // end.
            if (loadingIntro) {
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                g.setColor(255);
                splashSlideshow.drawFrame(0, (introTick < splashSlideshow.animFrames[0].length ? introTick : splashSlideshow.animFrames[0].length - 1), 64, 80, g);
                introTick++;
                return;
            }
            if (splashImages != null) {
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                g.setColor(255);
                if (splashImages[splashIndex] != null) {
                    g.drawImage(splashImages[splashIndex], 64, 80, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
            // From the second splash image on, a loading bar shows introFrame - introFrameCount +
            // 2 of 8. With 3 images and introFrame 5 that is 4 of 8.
            if (splashIndex > 0) {
                drawLoadingBar(g, introFrame - introFrameCount + 2, 8);
            }
            return;
        }
        if (gameState == 0) {

            blinkPhase += blinkDir;

            if (blinkPhase > 4) {
                blinkPhase = 4;
                blinkDir = -1;
            } else if (blinkPhase < 0) {
                blinkPhase ^= blinkPhase;
                blinkDir = 1;
            }

            if (!transitioning) {

                if (backgroundImages != null) {
                    if (backgroundImages[bgIndex] != null) {
                        g.drawImage(backgroundImages[bgIndex], 0, 0, Graphics.LEFT | Graphics.TOP);
                    } else {
                        g.setClip(0, 0, 128, 160);
                        g.setColor(bgColor);
                        g.fillRect(0, 0, 128, 160);
                    }
                } else {
                    g.setClip(0, 0, 128, 160);
                    g.setColor(bgColor);
                    g.fillRect(0, 0, 128, 160);
                }

                if (menuState == 101 || menuState == 102) {
                    drawWapLink(g);

                } else if (menuState == 0) {
                    if (currentMenu == levelMenu) {
                        // Mode 0 to 4 maps to text ids 51 to 55, the same texts as the mode items.
                        int typeBar = (GameState.currentMode == 0 ? 51 : (GameState.currentMode == 1 ? 52 : (GameState.currentMode == 2 ? 53 : (GameState.currentMode == 3 ? 54 : 55))));
                        if (inRecords) {
                            g.drawImage(hudImages[8], 59 - hudImages[8].getWidth(), 158 - hudImages[8].getHeight(), 0);
                            g.drawImage(hudImages[9], 69, 158 - hudImages[9].getHeight(), 0);
                            // panelTop and headerTop are percentages of the 160 px height.
                            TextRenderer.drawText(typeBar, 64, game.panelTop * 160 / 100, g, 1, 1);
                        } else {
                            TextRenderer.drawText(typeBar, 64, game.headerTop * 160 / 100, g, 1, 1);
                        }
                    }

                    // Pause-related screens are drawn over the frozen game scene, with continue
                    // always enabled.
                    if (currentMenu == worldMenu || currentMenu == optionsMenu || currentMenu == pausedPage
                            || currentMenu == exitPage && fromCampaign || currentMenu == resetRecordsPage && fromCampaign) {
                        game.paintScene(g);
                        continueItem.enabled = true;
                        currentMenu.draw(g, 64, frameTick);
                    } else if (inRecordPanel) {
                        drawRecordPanel(g);
                    } else {

                        if (currentMenu == mainMenu) {
                            // On the main menu, continue is enabled when progress is saved or a
                            // campaign game is still in memory.
                            continueItem.enabled = (GameState.savedProgress != 0 || (resumeFromSave && GameState.gameType == 1));
                        } else if (currentMenu == worldMenu) {
                            continueItem.enabled = true;
                        }

                        if (currentMenu != levelMenu) {
                            // Menus other than the level list restart at offset 8 on every paint,
                            // and updateOffset then adjusts it.
                            currentMenu.offset = 8;
                        }

                        currentMenu.updateOffset();

                        if ((currentMenu.alignment & 8) != 0) {
                            currentMenu.draw(g, 123, frameTick);
                        } else {
                            currentMenu.draw(g, 64, frameTick);
                        }
                    }
                    if (currentMenu == sendingPage) {
                        TextRenderer.drawLabel(37, 0, sendingDots, 64, frameTick, 0, 0, g, 1);
                    }
                }
            } else {

                // Slide offset: transitionStep*16 percent, mirrored when reversed, scaled to 128
                // px. Step 3 gives 48 percent, 61 px; reversed, 52 percent, 66 px.
                int d = transitionStep * 16;

                if (transitionReverse) {
                    d = 100 - d;
                }

                d = 128 * d / 100;

                if (backgroundImages != null) {
                    g.setClip(0, 0, 128, 160);
                    // If either background is missing, the gap is filled with bgColor first.
                    if ((backgroundImages[0] == null) ||
                            (backgroundImages[1] == null)) {
                        g.setClip(0, 0, 128, 160);
                        g.setColor(bgColor);
                        g.fillRect(0, 0, 128, 160);
                    }

                    // Image 0 is anchored by its left edge and image 1 by its right edge at the
                    // same x, so they sit side by side and move together.
                    if (backgroundImages[0] != null) {
                        g.drawImage(backgroundImages[0], d, 0, Graphics.LEFT | Graphics.TOP);
                    }
                    if (backgroundImages[1] != null) {
                        g.drawImage(backgroundImages[1], d, 0, Graphics.RIGHT | Graphics.TOP);
                    }
                }
            }

        } else if (gameState == 1) {
            game.paintScene(g);
        }

        if (showCheatMsg) {
            // Translation left over from game painting is undone so the message lands at the
            // screen centre.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, 128, 160);
            // The message shows on even paint counts and hides after the tenth paint, giving five
            // flashes.
            if ((++blinkCounter) % 2 == 0) {
                TextRenderer.drawLabel(cheatOn ? 42 : 43, 0, "", 64, 80, 0, 0, g, 1);
                if (blinkCounter == 10) {
                    showCheatMsg = false;
                    blinkCounter = 0;
                }
            }
        }
    }

    // record panel of the selected level; the previous one slides out while the cursor moves
    private static void drawRecordPanel(Graphics g) {
        // Draws the records of menuCursor: title, time, score and extra value. While cursorMoving,
        // the entries of prevCursor slide off line by line. The title leads and each lower line
        // starts one tick later, while the new entries slide in from the other side using the
        // Offset values.
        int titleOffset = 0;
        int timeOffset = 0;
        int scoreOffset = 0;
        int extraOffset = 0;
        int timeLabelOffset = 0;
        int scoreLabelOffset = 0;
        int extraLabelOffset = 0;

        int titleStr;
        int val_1, val_2, val_3;
        // In the campaign, the entry after the last level shows the bonus records instead of a
        // level's.
        if (GameState.currentMode == 1 && menuCursor >= GameState.levelTitles[1].length) {
            titleStr = 117;
            val_1 = GameState.bonusTime;
            val_2 = GameState.bonusScore;
            val_3 = GameState.bonusExtra;
        } else {
            titleStr = GameState.levelTitles[GameState.currentMode][menuCursor] + 150;
            val_1 = GameState.levelRecords[GameState.currentMode][menuCursor][0];
            val_2 = GameState.levelRecords[GameState.currentMode][menuCursor][1];
            val_3 = GameState.levelRecords[GameState.currentMode][menuCursor][2];
        }

        int prevTitleStr;
        int prev_val_1, prev_val_2, prev_val_3;
        if (GameState.currentMode == 1 && prevCursor >= GameState.levelTitles[1].length) {
            prevTitleStr = 117;
            prev_val_1 = GameState.bonusTime;
            prev_val_2 = GameState.bonusScore;
            prev_val_3 = GameState.bonusExtra;
        } else {
            prevTitleStr = GameState.levelTitles[GameState.currentMode][prevCursor] + 150;
            prev_val_1 = GameState.levelRecords[GameState.currentMode][prevCursor][0];
            prev_val_2 = GameState.levelRecords[GameState.currentMode][prevCursor][1];
            prev_val_3 = GameState.levelRecords[GameState.currentMode][prevCursor][2];
        }

        g.setClip(0, 0, 128, 160);
        int vspace = TextRenderer.getFontHeight(0);
        int chspace = TextRenderer.getFontHeight(0);

        // The panel starts three font heights below panelTop.
        int top = 160 * game.panelTop / 100 + vspace * 3;

        if (cursorMoving) {
            animCounter--;
            // Decremented on every paint from animLength, the nest runs while animCounter is above
            // -5. With animLength 8 that is 12 paints; the next paint ends the slide.
            if (animCounter + 5 > 0) {
                int lineOffset = top + vspace + (chspace << 3);
                // Extra line: with animCounter 0, (8-0-6)*10/8 = 2, so slide = -128*2/8 = -32 px
                // and the incoming value sits 96 px right of centre.
                int slide = -128 * ((animLength - animCounter - 6) * 10 / animLength) / animLength;
                extraOffset = slide + 128;
                // Old text may only move left of centre, so positive slides are clamped to 0.
                if (slide > 0) {
                    slide ^= slide;
                }
                // The incoming extra value stops at centre and never overshoots to the left.
                if (extraOffset < 0) {
                    extraOffset ^= extraOffset;
                }
                // Moving backward mirrors every offset so text leaves to the right and enters from
                // the left.
                if (!cursorForward) {
                    slide = -slide;
                    extraOffset = -extraOffset;
                }
                TextRenderer.drawString(new StringBuffer().append("").append(prev_val_3).toString(), 64 + slide, lineOffset, 0, 0, g, 1);

                if (animCounter + 5 > 0) {
                    lineOffset = top + vspace + chspace * 7;
                    slide = -128 * ((animLength - animCounter - 5) * 10 / animLength) / animLength;
                    extraLabelOffset = slide + 128;
                    if (slide > 0) {
                        slide ^= slide;
                    }
                    if (!cursorForward) {
                        slide = -slide;
                        extraLabelOffset = -extraLabelOffset;
                    }
                    TextRenderer.drawText(58, 64 + slide, lineOffset, g, 1, 1);

                    if (animCounter + 4 > 0) {
                        lineOffset = top + vspace + chspace * 5;
                        slide = -128 * ((animLength - animCounter - 4) * 10 / animLength) / animLength;
                        scoreOffset = slide + 128;
                        if (slide > 0) {
                            slide ^= slide;
                        }
                        if (!cursorForward) {
                            slide = -slide;
                            scoreOffset = -scoreOffset;
                        }
                        TextRenderer.drawString(new StringBuffer().append("").append(prev_val_2).toString(), 64 + slide, lineOffset, 0, 0, g, 1);

                        if (animCounter + 3 > 0) {
                            lineOffset = top + vspace + (chspace << 2);
                            slide = -128 * ((animLength - animCounter - 3) * 10 / animLength) / animLength;
                            scoreLabelOffset = slide + 128;
                            if (slide > 0) {
                                slide ^= slide;
                            }
                            if (!cursorForward) {
                                slide = -slide;
                                scoreLabelOffset = -scoreLabelOffset;
                            }
                            TextRenderer.drawText(57, 64 + slide, lineOffset, g, 1, 1);

                            if (animCounter + 2 > 0) {
                                lineOffset = top + vspace + (chspace << 1);
                                slide = -128 * ((animLength - animCounter - 2) * 10 / animLength) / animLength;
                                timeOffset = slide + 128;
                                if (slide > 0) {
                                    slide ^= slide;
                                }
                                if (!cursorForward) {
                                    slide = -slide;
                                    timeOffset = -timeOffset;
                                }

                                // Time in seconds shown as minutes and two-digit seconds; 125
                                // becomes 2:05.
                                String sval_2 = "" + (prev_val_1 / 60) + ":" + (prev_val_1 % 60 < 10 ? new StringBuffer().append("0").append((prev_val_1 % 60)).toString() : new StringBuffer().append("").append((prev_val_1 % 60)).toString());

                                TextRenderer.drawString(sval_2, 64 + slide, lineOffset, 0, 0, g, 1);

                                if (animCounter + 1 > 0) {
                                    lineOffset = top + vspace + chspace;
                                    slide = -128 * ((animLength - animCounter - 1) * 10 / animLength) / animLength;
                                    timeLabelOffset = slide + 128;
                                    if (slide > 0) {
                                        slide ^= slide;
                                    }
                                    if (!cursorForward) {
                                        slide = -slide;
                                        timeLabelOffset = -timeLabelOffset;
                                    }
                                    TextRenderer.drawText(56, 64 + slide, lineOffset, g, 1, 1);

                                    if (animCounter > 0) {
                                        slide = -128 * ((animLength - animCounter) * 10 / animLength) / animLength;
                                        titleOffset = slide + 128;
                                        if (!cursorForward) {
                                            slide = -slide;
                                            titleOffset = -titleOffset;
                                        }
                                        TextRenderer.drawText(prevTitleStr, 64 + slide, top, g, 1, 1);
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // The slide is over, and from this paint on only the new entries are drawn at
                // centre.
                cursorMoving = false;
            }
        }

        // Offsets are zero when no slide is running, so entries sit at x 64.
        TextRenderer.drawText(titleStr, 64 + titleOffset, top, g, 1, 1);
        int lineOffset = top + vspace + chspace;
        TextRenderer.drawText(56, 64 + timeLabelOffset, lineOffset, g, 1, 1);
        String sval_3 = "" + (val_1 / 60) + ":" + (val_1 % 60 < 10 ? new StringBuffer().append("0").append(val_1 % 60).toString() : new StringBuffer().append("").append(val_1 % 60).toString());
        lineOffset = lineOffset + chspace;
        TextRenderer.drawString(sval_3, 64 + timeOffset, lineOffset, 0, 0, g, 1);
        lineOffset = lineOffset + (chspace << 1);
        TextRenderer.drawText(57, 64 + scoreLabelOffset, lineOffset, g, 1, 1);
        lineOffset = lineOffset + chspace;
        TextRenderer.drawString(new StringBuffer().append("").append(val_2).toString(), 64 + scoreOffset, lineOffset, 0, 0, g, 1);
        lineOffset = lineOffset + (chspace << 1);
        TextRenderer.drawText(58, 64 + extraLabelOffset, lineOffset, g, 1, 1);
        TextRenderer.drawString(new StringBuffer().append("").append(val_3).toString(), 64 + extraOffset, lineOffset + chspace, 0, 0, g, 1);

        drawSoftKeys(g, 3, 0);
        g.drawImage(hudImages[8], 59 - hudImages[8].getWidth(), 158 - hudImages[8].getHeight(), Graphics.TOP | Graphics.LEFT);
        // selection arrows
        g.drawImage(hudImages[9], 69, 158 - hudImages[9].getHeight(), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * An icon index of -100 skips that side. Icons are bottom-aligned to y 158, the left at x 5
     * and the right ending at x 123.
     */
    public static final void drawSoftKeys(Graphics g, int leftIcon, int rightIcon) {

        if (rightIcon != -100) {
            g.drawImage(hudImages[rightIcon], 123 - hudImages[rightIcon].getWidth(), 158 - hudImages[rightIcon].getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        if (leftIcon != -100) {
            g.drawImage(hudImages[leftIcon], 5, 158 - hudImages[leftIcon].getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * A vtot of zero or less draws nothing, which also avoids dividing by it.
     */
    public final void drawProgressBar(Graphics g, int offset, int current, int vtot) {

        if (vtot <= 0) {
            return;
        }

        g.setColor(0xaaaaff);
        g.fillRect(17, offset - 1, 92, 7);

        g.setColor(0);
        g.fillRect(18, offset, 90, 5);

        g.setColor(0xaa60);

        // The fill is clipped to progressValue plus current/vtot of 90 px.
        g.setClip(18, offset, progressValue + 90 * current / vtot, 5);

        for (int i = 0; i < 90; ++i) {
            g.setColor(0xffffff + ((i * 0 / 90) << 16) + ((i * 0 / 90) << 8) + (i * 0 / 90));
            g.fillRect(18 + i, offset, 1, 5);
        }

        g.setClip(0, 0, 128, 160);
    }

    private static void drawLoadingBar(Graphics g, int current, int vtot) {

        g.setColor(0x9badbc);
        g.fillRect(36, 134, 55, 6);

        g.setColor(0x182a3c);
        g.fillRect(37, 135, 53, 4);

        // The fill is clipped to current/vtot of 54 px; 4 of 8 gives 50*54/100 = 27 px.
        g.setClip(36, 0, current * 100 / vtot * 54 / 100, 160);

        for (int i = 0; i < 100; ++i) {
            g.setColor(208, 226, 244);
            g.fillRect(37, 135, 53, 4);
        }

        g.setClip(0, 0, 128, 160);
    }

    private void drawWapLink(Graphics g) {
        // Soft keys show only when the image exists. The left (open) icon shows only if there is a
        // URL, and screen 102 shows icon 2 on the right instead of 0.
        if (wapLinkImages[wapIndex] != null) {
            g.drawImage(wapLinkImages[wapIndex], 64, 0, Graphics.TOP | Graphics.HCENTER);
        }
        if (wapLinkImages[wapIndex] != null) {

            g.setClip(0, 0, 128, 160);

            if (menuState == 101) {
                if (wapLinkUrls[wapIndex] != null) {
                    drawSoftKeys(g, 3, 0);
                } else {
                    drawSoftKeys(g, -100, 0);
                }
            } else if (menuState == 102) {
                if (wapLinkUrls[wapIndex] != null) {
                    drawSoftKeys(g, 3, 2);
                } else {
                    drawSoftKeys(g, -100, 2);
                }
            }
        }
    }

    /**
     * Soft keys -6, -7 and -8 become 304, 305 and 306. Math.abs lets devices that report positive
     * codes match too. Outside the editors, directions and fire from either the game keys or 2, 4,
     * 5, 6 and 8 become 299 to 303.
     */
    private static int mapKeyCode(int keyCode) {
        if (Math.abs(keyCode) == Math.abs(-6)) {
            return 304;
        }
        if (Math.abs(keyCode) == Math.abs(-7)) {
            return 305;
        }
        if (Math.abs(keyCode) == Math.abs(-8)) {
            return 306;
        }

        if (!inNameEntry && !inCodeEntry) {
            if (Math.abs(keyCode) == Math.abs(-5) || keyCode == Canvas.KEY_NUM5) {
                return 299;
            } else if (Math.abs(keyCode) == Math.abs(-1) || keyCode == Canvas.KEY_NUM2) {
                return 300;
            } else if (Math.abs(keyCode) == Math.abs(-2) || keyCode == Canvas.KEY_NUM8) {
                return 301;
            } else if (Math.abs(keyCode) == Math.abs(-3) || keyCode == Canvas.KEY_NUM4) {
                return 302;
            } else if (Math.abs(keyCode) == Math.abs(-4) || keyCode == Canvas.KEY_NUM6) {
                return 303;
            }
        }

        // Other codes pass through unchanged.
        return keyCode;
    }

    /**
     * Writes one record: vibration toggle, language slot, then GameState.save's data. loadGame
     * must read in the same order. The result is GameState.save's, or false if any step throws.
     */
    public static boolean saveGame() {
        boolean b = false;

        ByteArrayOutputStream bs = new ByteArrayOutputStream();

        DataOutputStream ds = new DataOutputStream(bs);

        RecordStore rs = null;

        try {

            ds.writeInt(vibrateToggle.value);
            ds.writeInt(selectedLanguage);

            b = GameState.save(ds);

            rs = RecordStore.openRecordStore("Yamakasi", true);
            // The newest record, taken to have the ID just before getNextRecordID, is deleted so
            // the store keeps a single save.
            if (rs.getNumRecords() != 0) {
                int rId = rs.getNextRecordID() - 1;
                rs.deleteRecord(rId);
            }

            byte[] data = bs.toByteArray();
            rs.addRecord(data, 0, data.length);

            rs.closeRecordStore();

            ds.close();
            bs.close();

        } catch (Exception e) {

            b = false;
            // A store left open by the failure is closed.
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e2) {
                }
            }
        }

        return b;
    }

    /**
     * Reads the record at getNextRecordID minus 1, in the same order saveGame writes it. An empty
     * store returns false and changes nothing.
     */
    public static boolean loadGame() {
        boolean b = false;

        byte[] data = null;

        ByteArrayInputStream bs = null;

        DataInputStream ds = null;

        RecordStore rs = null;

        try {

            rs = RecordStore.openRecordStore("Yamakasi", true);
            if (rs.getNumRecords() == 0) {
                return false;
            }

            int rId = rs.getNextRecordID() - 1;

            data = rs.getRecord(rId);

            bs = new ByteArrayInputStream(data);

            ds = new DataInputStream(bs);

            savedVibration = ds.readInt();

            selectedLanguage = ds.readInt();

            b = GameState.load(ds);

            ds.close();
            bs.close();

        } catch (Exception e) {

            b = false;

        } finally {
            // The store closes on every path, including the early return. If opening failed, rs is
            // null, the call throws and the result is false.
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
                b = false;
            }
        }

        return b;
    }

    /**
     * Returns a random integer between min and max, both inclusive.
     */
    public static int randomRange(int min, int max) {

        // For min 2 and max 5, the range size is 4, so the result is 2 plus a value from 0 to 3.
        return min + (Math.abs(random.nextInt()) % (1 + max - min));
    }

    /**
     * Always stops the current track first. With volume 0 it only records the id. Otherwise it
     * loads "/id.mid" as MIDI, loops it forever and sets the level to 20 per volume step, so 5
     * gives 100. Failures are ignored and leave silence.
     */
    public static void playMusic(int songId) {
        try {

            stopMusic();
            currentSongId = (byte) songId;

            if (volumeSlider.value <= 0) {
                return;
            }

            musicPlayer = null;
            musicPlayer = Manager.createPlayer(midlet.getClass().getResourceAsStream(new StringBuffer().append("/").append(songId).append(".mid").toString()), "audio/midi");
            musicPlayer.setLoopCount(-1);

            // try and realise the new player.
            musicPlayer.realize();
            VolumeControl vc = (VolumeControl) musicPlayer.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(20 * volumeSlider.value);
            }
            musicPlayer.start();
        } catch (Exception e) {
        }
    }

    /**
     * Stops, frees and closes the player, then clears the reference so playMusic can create a new
     * one.
     */
    public static void stopMusic() {
        try {
            while (musicPlayer != null) {
                musicPlayer.stop();

                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
            }
        } catch (MediaException e) {

        }
    }

    /**
     * Vibrates 300 ms only when the toggle is at 0, which means on.
     */
    public static void vibrate() {

        if (vibrateToggle.value == 0) {

            try {
                midlet.display.vibrate(300);

            } catch (Exception e) {
            }
        }
    }

    /**
     * Stores the typed name and saves it, then sends this level's record string on a new thread.
     * The reply comes back through setMessage.
     */
    private void sendRecord() {
        GameState.playerName = nameEditor.text.toString();
        saveGame();
        String value = GameState.getRecordString(GameState.currentMode, menuCursor);
        networkTask = new NetworkTask(new StringBuffer().append("MAXX3X/R/").append(value).toString());
        networkThread = new Thread(networkTask);
        networkThread.start();
    }

    /**
     * Called from the network thread; updateLogic consumes the message on the next tick and shows
     * the matching result page.
     */
    public final synchronized void setMessage(String message) {
        pendingMessage = message;
        messagePending = true;
    }

}
