/*
 * Runs the game on its own thread: run repaints at most once per 56 ms, and each paint measures
 * the frame time, folds key events queued by the event thread into per-frame masks, then
 * dispatches by gameMode to the menus, the play loop or a blocking load. Resources come from
 * numbered jar entries. Multi-entry packages are read forward through one shared stream opened by
 * switchPackage and reset by closePackage; images are palette-swapped from a cached package page;
 * the string table, stage records and sound players are also loaded here. Loading is a sequence of
 * numbered steps per state bit driven through loadStep, whose step 0 first frees what the new
 * state does not need. Nearly all state is static and shared with the Level, GameData, Entity and
 * Renderer classes, which call back here for the HUD, messages, sound, saving to the record store
 * and small list and number helpers.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

// Main canvas: game loop, input, resource loading, sound and HUD drawing

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

	// key sequences that toggle the bits of debugFlags
	public static final int debugCodes[] = {0xa473, 0xa946, 0xa3b7, 0xa6b6, 0xa8b4, 0xa7b7};

	/**
	 * Timing values for the debug overlay; this class writes only slot 0, with the milliseconds
	 * spent in the last paint after its clock read.
	 */
	public static int frameTimings[] = new int[12];
	/**
	 * Index into hudLabels and frameTimings for the overlay; wraps from 11 back to 0.
	 */
	private static int hudPage = 0;
	private static final String hudLabels[] = {
		"All", "AI", "SC", "IF", "PF", "CS", "BG", "ST", "BM", "BA", "FA", "UA"
	};
	private static int frameCounter;
	private static int fpsValue;
	private static long lastFpsTime = -1L;
	/**
	 * Bit i is toggled when codeBuffer equals debugCodes[i]; bit 0 triggers a progress unlock and
	 * is then cleared with all other bits.
	 */
	public static int debugFlags;
	/**
	 * Each digit or star press shifts in one hex nibble; pound restarts the buffer at 0xa.
	 */
	public static int codeBuffer;
	public static GloftMTOS midlet;
	public static Graphics graphics;
	public static int gameMode;
	public static int screenMode;
	public static int frameTick;
	public static long lastTimeMs;
	public static byte textData[];
	public static short textOffsets[];
	public static int sceneId;
	public static boolean transitionActive;
	public static boolean running;
	public static long nowMs;
	public static long frameStartMs;
	public static byte saveData[];
	public static int pendingTicks;
	public static boolean isHidden;
	/**
	 * Position inside string 36 where loadStrings writes five version characters, indexed by
	 * languageIndex % 6.
	 */
	static final int versionOffsets[] = {
		32, 32, 32, 33, 32, 31
	};
	/**
	 * State bit set by step 0 of loadStep; it stays -1 until the first load, so the first load
	 * frees nothing.
	 */
	public static int loadStep;
	public static int loadedCount;
	public static int loadingCount;
	public static int loadMode;
	public static int loadArg;
	public static int loadStart;
	/**
	 * The step run last and how many times in a row it was requested again; loadStep uses these to
	 * retry a step and finally move past it.
	 */
	public static int lastLoadStep;
	public static int loadRetries;
	public static final int stepSizes[] = {
		128, 1, 8, 16, 2
	};
	/**
	 * hudFlags chooses which HUD parts exist (1 score, 2 best, 4 title, 8 mode label, 0x10 timer,
	 * 0x20 bar); dirtyFlags marks parts to redraw, and -1 means a full clear of the HUD area.
	 */
	public static int hudFlags;
	public static int dirtyFlags;
	/**
	 * Bar values: the goal, the value the bar heads for, and the value drawn, which steps toward
	 * displayScore once per drawn frame.
	 */
	public static int targetScore;
	public static int displayScore;
	public static int shownScore;
	public static int modeLabelText;
	public static int barEndX;
	public static int lastBarEndX;
	public static int bestScore;
	public static int markerOffset;
	public static int fullEndX;
	public static int emptyEndX;
	public static int colorFull;
	public static int colorEmpty;
	public static boolean finished;
	public static String titleText;
	public static int lastDrawn;
	public static int counter;
	public static int messageCode;
	public static int messageTimer;
	private static int popupX;
	private static int popupY;
	private static int popupCode;
	public static int rangeStart;
	public static int rangeLength;
	public static int flashText;
	public static int flashTimer;
	public static Image hudIcons[];
	public static Image buttonIcons[];
	public static int mapMode;
	/**
	 * Milliseconds since the previous paint after clamping; messageTimer, flashTimer and the popup
	 * timers subtract it.
	 */
	public static long frameDelta;
	public static long lastFrameDelta;
	public static byte bigData[];
	public static int keyCodes[];
	public static boolean repeating;
	/**
	 * Keys pressed since the last frame, written by the event thread and merged into heldKeys by
	 * latchKeys.
	 */
	private static int pendingKeys;
	/**
	 * Keys released since the last frame; sampleKeys drops them from heldKeys, except a key also
	 * pressed again in the same interval, which stays down one more frame.
	 */
	private static int releasedKeys;
	public static int heldKeys;
	public static long lastPressTime;
	/**
	 * keysNow is heldKeys before this frame's new presses are merged; pressedNow keeps those still
	 * held afterwards, that is, keys that were already down on the previous frame.
	 */
	public static int keysNow;
	public static int pressedNow;
	public static Random random;
	public static short shortBuf[];
	/**
	 * Scratch space for writeDigits: the digits run from digitPos up to index 15.
	 */
	public static byte digitBuffer[];
	public static int digitPos;
	public static Image images[];
	public static byte imageFlags[];
	/**
	 * Packed image location: package id in bits 9-15, page in bits 4-8, palette slot in bits 0-3,
	 * where 15 means no palette is inserted.
	 */
	public static short imageIndex[];
	/**
	 * Mask of load states that need each image; a load step loads the image when this mask shares
	 * a bit with the state.
	 */
	public static short imageTypes[];
	private static byte tableBytes[];
	/**
	 * Package and page whose parsed image data and palettes are cached in imgBytes and
	 * imgHeaderBytes; -1 when nothing is cached.
	 */
	public static int loadedKey;
	/**
	 * Palette block of the cached page, headerSizeC bytes per palette; imgBytes holds the image
	 * with a headerSizeC-byte gap after its first headerSizeA bytes.
	 */
	public static byte imgHeaderBytes[];
	public static byte imgBytes[];
	public static int headerSizeA;
	public static int headerSizeB;
	public static int headerSizeC;
	public static int headerTotal;
	public static InputStream dataStream;
	/**
	 * Byte positions in the open package file; entry i spans offsets[i] to offsets[i+1].
	 */
	public static int offsets[];
	/**
	 * Entry the stream sits at after the last switch, and the open package id, where 1000 means no
	 * package is open.
	 */
	public static int pkgIndex;
	public static int pkgSize;
	public static int pkgId;
	/**
	 * Up to ten index pools: listItems holds a permutation of 0..size-1 whose first listHeads
	 * entries are in use, listIndex maps a value back to its position, and listTails is an
	 * iteration cursor.
	 */
	public static byte listHeads[];
	public static byte listItems[][];
	public static byte listIndex[][];
	public static byte listTails[];
	private static boolean listsReady;
	public static int listCount;
	public static boolean hintsOn;
	public static long stateSave;
	/**
	 * The pair of pieces nudged by updateRacers.
	 */
	public static Racer racers[];
	public static int raceTicks;
	public static int raceStage;
	public static int outcomeCode;
	public static int outcomeKind;
	public static short outcomeAnim;
	public static short outcomeBlink;
	public static int volume;
	/**
	 * Sound index for each stageIndex*3 + i in play mode 0, read through soundIndexFor.
	 */
	public static final byte soundMapA[] = {
		10, 12, 11, 10, 14, 15, 12, 13, 11, 
		10, 14, 15, 12, 13, 11, 10, 14, 15, 
		12, 13, 11, 10, 14, 15
	};
	/**
	 * Sound index for play mode 2 stages, and for soundIndexFor inputs from 44 up.
	 */
	public static final byte soundMapB[] = {
		10, 12, 11, 13, 11, 12, 10, 13
	};
	public static int soundMinIndex;
	public static int soundMidIndex;
	public static int soundMaxIndex;
	/**
	 * First-byte values that loadSound matches; the matching position picks the MIME type at the
	 * same position in mimeTypes.
	 */
	public static byte soundSignatures[];
	public static String mimeTypes[];
	/**
	 * Player cache of 16 slots: indices 0-9 come from package 2, 10-15 from separate MIDI
	 * resources.
	 */
	public static Player players[];
	/**
	 * Index of the player started last, -1 when none.
	 */
	public static int currentSound;
	public static boolean soundInit;
	/**
	 * Sound that was current when the canvas was hidden, and the packed (gameMode << 16) + state
	 * at that time; both are -1 when nothing waits to resume.
	 */
	public static int interruptedSound;
	public static int interruptedState;
	public static DataInputStream resourceStream;

static {
	// run loops while this is true; clearing it ends the thread and destroys the MIDlet.
	running = true;
	isHidden = false;
	loadStep = -1;
	lastLoadStep = -1;
	counter = 0;
	// Position i gives a key the bit 1 << i. keyToBit compares absolute key codes, so negative
	// device codes match too; KEY_NUM5 (53) sits at position 10, giving bit 0x400.
	keyCodes = new int[] {
		5, 1, 2, 6, 20, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 
		35, 22, 21
	};
	shortBuf = new short[11];
	digitBuffer = new byte[16];
	loadedKey = -1;
	pkgId = 1000;
	hintsOn = true;
	stateSave = 0L;
	raceTicks = 0;
	raceStage = 0;
	volume = 2;
	soundMinIndex = 0;
	// Three consecutive sound indices 0, 1 and 2.
	soundMidIndex = soundMinIndex + 1;
	soundMaxIndex = soundMidIndex + 1;
	soundSignatures = (new byte[] {
		77, 82, 35, 73
	});
	mimeTypes = (new String[] {
		"audio/midi", "audio/x-wav", "audio/amr", "audio/mp3"
	});
	currentSound = -1;
	soundInit = false;
	interruptedSound = -1;
	interruptedState = -1;
}
	
	/**
	 * Draws the readouts chosen by debugFlags bits 2 and 3 and applies the bit 1 action; it runs
	 * after every unhidden update and restores the caller's color.
	 */
	private static void drawDebugOverlay() {
		int save = graphics.getColor();
		graphics.setColor(0xff00);
		setClipRect(0, 0, 176, 204);
		if (isDebugFlagSet(2)) {
			// Bit 5 advances the page once and clears itself, so each entry of its code moves one
			// page.
			if (isDebugFlagSet(5)) {
				hudPage++;
				if (hudPage == 12) {
					hudPage = 0;
				}
				debugFlags &= 0xffffffdf;
			}
			graphics.setColor(0);
			graphics.fillRect(0, 51, GameData.boardX + 25, 16);
			graphics.setColor(0xff00);
			// Shows frames per second, the page label and that page's timing.
			graphics.drawString((new StringBuffer()).append("").append(fpsValue).append(' ').append(hudLabels[hudPage]).append(' ').append(frameTimings[hudPage]).toString(), 2, 51, 0);
		}
		if (isDebugFlagSet(3)) {
			graphics.drawString((new StringBuffer()).append("FM: ").append(Runtime.getRuntime().freeMemory()).toString(), 2, 56, 0);
			graphics.drawString((new StringBuffer()).append("TM: ").append(Runtime.getRuntime().totalMemory()).toString(), 2, 71, 0);
		}
		// Bit 1 acts once in screen mode 8: during a transition it forces Entity into state 6, and
		// the bit clears either way.
		if (screenMode == 8 && isDebugFlagSet(1)) {
			if (transitionActive) {
				Entity.state = 6;
				Entity.stateTimer = 0;
			}
			debugFlags &= 0xfffffffd;
		}
		graphics.setColor(save);
	}

	/**
	 * Example: pound, then 1, then 2 leaves codeBuffer at 0xa12. Keys other than digits, star and
	 * pound leave the buffer unchanged but still run the match and bit 0 checks.
	 */
	private static void handleDigitKey(int key) {
		if (key == KEY_POUND) {
			codeBuffer = 10;
		} else
		if (key == KEY_STAR) {
			codeBuffer = (codeBuffer << 4) + 11;
		} else
		if (key >= KEY_NUM0 && key <= KEY_NUM9) {
			codeBuffer = (codeBuffer << 4) + (key - KEY_NUM0);
		}
		// A buffer equal to the i-th entry toggles debugFlags bit i and clears the buffer.
		for (int i = 0; i < 6; i++) {
			if (debugCodes[i] != codeBuffer) {
				continue;
			}
			final boolean set = (debugFlags & 1 << i) != 0;
			if (set) {
				debugFlags &= ~(1 << i);
			} else {
				debugFlags |= 1 << i;
			}
			codeBuffer = 0;
		}
		// Bit 0 raises stage progress and unlocks story mode, saves it, then clears every flag.
		if (isDebugFlagSet(0)) {
			debugFlags = 0;
			GameData.clearedStages = 23;
			GameData.maxStage = 43;
			Level.storyUnlocked = 1;
			saveLoadRecord(true);
		}
	}

	public static boolean isDebugFlagSet(int bit) {
		return (debugFlags & (1 << bit)) != 0;
	}

	/**
	 * Game thread: it paints synchronously through serviceRepaints, then spins until 56 ms have
	 * passed since the frame began, about 17.8 frames a second. The spin also ends if the clock
	 * reads earlier than the frame start, so a clock set back cannot stall the loop. Exceptions
	 * from painting are swallowed, so one failing frame does not end the thread.
	 */
	public final void run() {
		while (running) {
			frameStartMs = System.currentTimeMillis();
			try {
				repaint();
				serviceRepaints();
			} catch (final Exception ex) {/* Ignored ... */}
			do {
				nowMs = System.currentTimeMillis();
				Thread.yield();
			} while (nowMs < frameStartMs + 56L && nowMs >= frameStartMs);
			
		}
		midlet.destroyApp(true);
	}

	/**
	 * Deletes the app's record store; saveLoadRecord(false) then finds it empty, writes the
	 * default records and loads them back.
	 */
	public static void resetRecordStore() {
		try {
			RecordStore.deleteRecordStore("METEOS");
			saveLoadRecord(false);
		} catch (final Exception ex) {
			System.out.println((new StringBuffer()).append("RMS_reset error : ").append(ex.getMessage()).toString());
		}
	}

	/**
	 * Provides a zeroed 19-byte settings buffer, reusing the existing array when there is one.
	 */
	private static void clearSaveBuffer() {
		if (saveData == null) {
			saveData = new byte[19];
		} else {
			for (int i = 0; i < 19; i++) {
				saveData[i] = 0;
			}

		}
	}

	/**
	 * Record 1 holds the 19 settings bytes and record 2 the score table. An empty store first gets
	 * default records, so the read or write that follows finds both. Values are cut to single
	 * bytes when stored. The store is closed in the finally block on every path.
	 */
	public static void saveLoadRecord(boolean save) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("METEOS", true);
			// Defaults: the current language, stage and level limits of 24, difficulty 1, volume
			// 0, and start option 1 when that option is set.
			if (rs.getNumRecords() == 0) {
				clearSaveBuffer();
				saveData[0] = (byte) Level.languageIndex;
				saveData[13] = 24;
				saveData[14] = 24;
				saveData[4] = 0;
				saveData[8] = 1;
				saveData[7] = 0;
				saveData[2] = 0;
				if (Level.startOption == 1) {
					saveData[4] = 1;
				}
				rs.addRecord(saveData, 0, saveData.length);
				GameData.initScoreTable();
				rs.addRecord(GameData.scoreTable, 0, GameData.scoreTable.length);
				GameData.scoreTotal = 0;
			}
			if (save) {
				saveData[0] = (byte) Level.languageIndex;
				saveData[10] = (byte) GameData.clearedStages;
				saveData[11] = (byte) GameData.bestRank;
				saveData[13] = (byte) GameData.maxStage;
				saveData[7] = (byte) GameData.unlockFlags;
				saveData[12] = (byte) GameData.lastSelection;
				saveData[14] = (byte) GameData.maxLevel;
				saveData[15] = (byte) (GameData.progressFlags & 0xff);
				saveData[16] = (byte) (GameData.progressFlags & 0xff00);
				saveData[4] = (byte) Level.startOption;
				saveData[6] = (byte) Level.storyUnlocked;
				saveData[5] = (byte) (Level.bonusUnlocked ? 1 : 0);
				saveData[8] = (byte) GameData.difficulty;
				saveData[2] = (byte) volume;
				// Hints are stored inverted: 0 means on.
				saveData[9] = (byte) (hintsOn ? 0 : 1);
				saveData[18] = (byte) (GameData.hintsShown ? 1 : 0);
				saveData[17] = (byte) (GameData.extraOption ? 1 : 0);
				rs.setRecord(1, saveData, 0, saveData.length);
				rs.setRecord(2, GameData.scoreTable, 0, GameData.scoreTable.length);
			} else {
				// saveData becomes the stored copy, so a later save writes back unchanged any
				// bytes this path does not map.
				saveData = rs.getRecord(1);
				Level.languageIndex = saveData[0];
				GameData.clearedStages = saveData[10];
				GameData.bestRank = saveData[11];
				GameData.maxStage = saveData[13];
				GameData.maxLevel = saveData[14];
				GameData.unlockFlags = saveData[7];
				GameData.lastSelection = saveData[12];
				GameData.progressFlags = saveData[15] + (saveData[16] << 8);
				Level.storyUnlocked = saveData[6];
				Level.bonusUnlocked = saveData[5] != 0;
				GameData.difficulty = saveData[8];
				volume = saveData[2];
				hintsOn = saveData[9] == 0;
				Level.startOption = saveData[4];
				GameData.hintsShown = saveData[18] == 1;
				GameData.extraOption = saveData[17] == 1;
				// The old table is dropped and collected before the new one is read, so both
				// copies are not held at once.
				GameData.scoreTable = null;
				collectGarbage();
				GameData.scoreTable = rs.getRecord(2);
				// progressFlags bit 0 clear means first play; bit 1 set means the ending was seen.
				GameData.firstPlay = (GameData.progressFlags & 1) == 0;
				GameData.endingSeen = (GameData.progressFlags & 2) != 0;
				GameData.scoreTotal = GameData.readScore(44, 4);
			}
		} catch (final Exception ex) {
			System.out.println((new StringBuffer()).append("RMS error : ").append(ex.getMessage()).toString());
		} finally {
			// closed on the error path too, so a failed read or write leaves no store open
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception e) {/* Ignored */}
		}
	}

	/**
	 * Returns at once when already hidden, so a second call before the next paint clears isHidden
	 * does nothing. A running, unpaused match is moved to state 26; otherwise the current sound is
	 * remembered for resuming.
	 */
	public static void pauseGame() {
		if (isHidden) {
			return;
		}
		System.out.println((new StringBuffer()).append("Hide Notify Begin : ").append(frameTick).toString());
		isHidden = true;
		clearKeyState();
		Level.invalidate();
		if (gameMode == 2 && GameData.state == 4 && !GameData.paused) {
			GameData.changeState(26);
		} else {
			saveInterruptedSound();
		}
		if (gameMode == 2 && GameData.state == 16 && Level.currentMenu == 26) {
			Level.menus[26][4].select(0);
		}
		if (Level.currentMenu == 4 || Level.currentMenu == 19) {
			final Level lb = Level.getCurrent();
			lb.select(Level.menuValues[3 * Level.menuCursor + 2]);
		}
		// Full redraw now, and pendingTicks forces another full redraw on each of the next six
		// updated frames; lastTimeMs is reset so the hidden time does not count as frame time.
		dirtyFlags = -1;
		GameData.redrawAll = true;
		lastTimeMs = currentTimeMillis();
		collectGarbage();
		Level.lastFrame = frameTick;
		pendingTicks = 6;
		System.out.println((new StringBuffer()).append("Hide Notify End : ").append(frameTick).toString());
	}

	protected final void hideNotify() {
		pauseGame();
	}

	/**
	 * pauseGame returns early if hideNotify already ran; then the frame clock restarts and a
	 * remembered sound resumes only if mode and state are unchanged.
	 */
	protected final void showNotify() {
		System.out.println((new StringBuffer()).append("Show Notify Begin : ").append(frameTick).toString());
		pauseGame();
		lastTimeMs = currentTimeMillis();
		resumeInterruptedSound();
		System.out.println((new StringBuffer()).append("Show Notify Begin : ").append(frameTick).toString());
	}

	public final void paint(Graphics g) {
		graphics = g;
		Renderer.graphics = g;
		frameTick++;
		frameDelta = currentTimeMillis() - lastTimeMs;
		// A zero or negative delta, from an unchanged or set-back clock, counts as 10 ms; while
		// hidden and paused the delta is capped at 100 ms.
		if (frameDelta <= 0L) {
			frameDelta = 10L;
		} else if (isHidden && GameData.paused && frameDelta >= 100L) {
			frameDelta = 100L;
		}
		// Adding the clamped delta keeps lastTimeMs equal to the clock unless a clamp applied.
		lastTimeMs += frameDelta;
		lastFrameDelta = frameDelta;
		frameCounter++;
		// Frames per second: the first time the clock passes the mark only sets the mark; after
		// that each second publishes the count and restarts it.
		if (lastTimeMs > lastFpsTime + 1000L) {
			if (lastFpsTime == -1L) {
				lastFpsTime = lastTimeMs;
			} else {
				lastFpsTime += 1000L;
			}
			fpsValue = frameCounter;
			frameCounter = 0;
		}
		// Order matters: sampleKeys drops released keys and snapshots held ones, then latchKeys
		// adds the new presses, so pressedNow holds only keys already down before this frame.
		sampleKeys();
		latchKeys();
		updateGame();
		// Clears bits 4, 17 and 18 after the update, so those keys count for one frame per press.
		heldKeys &= 0xfff9ffef;
		frameTimings[0] = (int) (currentTimeMillis() - lastTimeMs);
		// Cleared only here, so the first paint after pauseGame skips updateGame.
		isHidden = false;
	}

	/**
	 * Reads entry languageIndex % 6 of package 1: 239 big-endian offsets, the last being the text
	 * length, then the text bytes.
	 */
	public static void loadStrings() {
		textOffsets = new short[239];
		switchPackage(1, Level.languageIndex % 6);
		try {
			for (int i = 0; i < 478; i += 2) {
				textOffsets[i >> 1] = (short) (((dataStream.read() & 0xff) << 8) + (dataStream.read() & 0xff));
			}

			textData = new byte[textOffsets[238]];
			dataStream.read(textData);
			closePackage();
			byte ver[] = stringToBytes(midlet.getAppProperty("MIDlet-Version"));
			// Writes the first five characters of the MIDlet-Version property into string 36; a
			// shorter value throws, and the exception is only logged.
			System.arraycopy(ver, 0, textData, textOffsets[36] + versionOffsets[Level.languageIndex % 6], 5);
		} catch (final Exception ex) {
			System.out.println((new StringBuffer()).append("load string error !").append(ex.toString()).toString());
		}
	}

	/**
	 * String i is the bytes from textOffsets[i] up to textOffsets[i+1], each widened to a char
	 * from 0 to 255; -1 yields a single space, and valid indices run from 0 to 237.
	 */
	public static String getString(int index) {
		String s = "";
		if (index == -1) {
			return " ";
		}
		for (int i = textOffsets[index]; i < textOffsets[index + 1]; i++) {
			s = (new StringBuffer()).append(s).append((char) (textData[i] & 0xff)).toString();
		}

		return s;
	}

	/**
	 * Replaces each %s or %S, in order, with the next element of s; a % at the very end is copied
	 * unchanged. Example: stored "Go %s!" with {"A"} gives "Go A!". More markers than elements
	 * throws.
	 */
	public static String getFormattedString(int index, String s[]) {
		String s1 = "";
		int cnt = 0;
		for (int i = textOffsets[index]; i < textOffsets[index + 1]; i++) {
			if ((textData[i] & 0xff) == 37 && i < textOffsets[index + 1] - 1
					&& ((textData[i + 1] & 0xff) == 83 || (textData[i + 1] & 0xff) == 115)) {
				s1 = (new StringBuffer()).append(s1).append(s[cnt++]).toString();
				i++;
			} else {
				s1 = (new StringBuffer()).append(s1).append((char) (textData[i] & 0xff)).toString();
			}
		}

		return s1;
	}

	/**
	 * Takes the whole screen, shows this canvas and starts the game thread that runs run().
	 */
	public GameCanvas(GloftMTOS m) {
		setFullScreenMode(true);
		midlet = m;
		Display disp = Display.getDisplay(midlet);
		disp.setCurrent(this);
		final Thread t = new Thread(this);
		t.start();
	}

	/**
	 * Frees every image the state mask does not need and counts into loadedCount the needed images
	 * not yet loaded; the placeholder at index 130 is outside the loop.
	 */
	private static void resetImageFlags(int flags) {
		loadedCount = 0;
		for (int i = 0; i < 130; i++) {
			if ((imageTypes[i] & flags) == 0) {
				unloadImage(i);
			} else if (images[i] == null) {
				loadedCount++;
			}
		}

		loadingCount = 0;
	}

	/**
	 * Called by step 0 after loadStep already holds the new state; it frees level, sound, board
	 * and entity data according to that state, then drops images the state does not need.
	 */
	private static void unloadLevel() {
		if (loadStep == 8 || loadStep == 64) {
			Level.unloadRange(0, 1);
			releaseSoundRange();
			if (currentSound != 6) {
				stopCurrentSound();
			}
			if (loadStep == 8) {
				Level.unloadRange(19, 29);
			}
			if (GameData.blocks != null) {
				GameData.releaseBlocks();
			}
			racers = null;
			GameData.resetLevel();
		}
		if (256 <= loadStep && 32768 >= loadStep) {
			releaseSound(0);
			Racer.gridCache = null;
			Racer.grid = null;
			Entity.releaseAll();
			freeLists();
			Level.reset();
			Level.unloadRange(3, 18);
		}
		Level.needsReload = true;
		resetImageFlags(loadStep);
	}

	/**
	 * command packs the state bit in the high 16 bits and the step in the low byte; state 4, step
	 * 3 gives (4 << 16) + 3 = 262147. Step 1 of any state first makes sure the lists and entities
	 * exist.
	 */
	private static void handleSystemCommand(int command) {
		int step = command & 0xff;
		if (1 == step) {
			if (!listsReady) {
				initLists();
				Entity.init();
			}
			Level.invalidate();
		}
		switch (command) {
			
		// (1 << 16) + 1, the first start: game tables, the save, sprites, first menus and finally
		// the image table, which every image step reads.
		case 65537: 
			loadGameData();
			collectGarbage();
			saveLoadRecord(false);
			// Story mode unlocks once three stages are cleared, and the change is saved at once.
			if (Level.storyUnlocked == 0 && GameData.clearedStages >= 3) {
				Level.storyUnlocked = 1;
				saveLoadRecord(true);
			}
			if ((GameData.unlockFlags & 2) == 2) {
				Level.bonusUnlocked = true;
				saveLoadRecord(true);
			}
			Renderer.sprites = new Renderer[50];
			Renderer.loadSprites();
			collectGarbage();
			collectGarbage();
			Level.loadRange(0, 4);
			Level.open(0);
			collectGarbage();
			initLists();
			Entity.init();
			collectGarbage();
			loadTables();
			return;

		case 131073: 
			loadStrings();
			return;

		case 262145: 
			loadSounds(0, 9);
			return;

		case 262147: 
			loadStageData();
			return;

		// (8 << 16) + 2: loads sound 0 and closes the package that loadSound left open.
		case 524290: 
			loadSound(0);
			GameData.redrawAll = false;
			closePackage();
			return;
			
		case 524291: 
		case 1048579: 
			if (Level.menus[6] == null) {
				Level.loadRange(3, 18);
				Level.build();
			}
			return;

		}
		// For states 256 to 32768, step 1 prepares the level and step 3 builds the grid once, with
		// 11 columns in mode type 1.
		final int state = command >> 16 & 0xffff;
		if (256 <= state && 32768 >= state) {
			switch (step) {
			
			case 1:
				GameData.prepareLevel();
				Level.invalidate();
				return;

			case 2:
				return;

			case 3:
				if (Racer.grid == null) {
					int columns = GameData.modeType != 1 ? GameData.columns : 11;
					Racer.createGrid(columns);
				}
				return;

			}
		}
	}

	/**
	 * Steps 137 to 141 run after the image steps and act only for states 256 to 32768.
	 */
	private static void handleResultCommand(int command) {
		int state = command >> 16 & 0xffff;
		if (256 <= state && 32768 >= state) {
			switch (command & 0xff) {
			
			case 137: 
				Level.loadRange(18, 29);
				return;

			// Loads the stage sounds, then falls through to bind the HUD icons.
			case 138: 
				loadSoundsForState();
				// fall through
				
			case 139: 
				// HUD icons come in pairs from image 114 on and stage byte 1 picks the pair, so 1
				// gives images 116 and 117.
				byte b1 = GameData.stageData[GameData.stageIndex][1];
				hudIcons[0] = images[114 + 2 * b1];
				hudIcons[1] = images[114 + 2 * b1 + 1];
				buttonIcons[0] = images[112];
				buttonIcons[1] = images[113];
				GameData.backgroundImage = images[47 + GameData.themeIndex];
				return;

			// Last step: starts play and restarts the frame clock so the loading time is not
			// counted as frame time.
			case 141: 
				setGameMode(2);
				lastTimeMs = currentTimeMillis();
				if (mapMode == 0) {
					screenMode = 0x20000;
				} else {
					screenMode = 1;
				}
				return;
			}
		}
	}

	/**
	 * Runs every step of a state in one call. Each loadStep result is the step it finished on, so
	 * the loop adds one; a failed step returns its predecessor and is requested again.
	 */
	public static void loadAll(int state) {
		for (int i = 0; i <= 141; i = loadStep(state, i), i++) {
		}
	}

	/**
	 * Stores the load parameters and enters mode 3; the current sound stops unless it is sound 6.
	 */
	public static void startLevel(int x, int y, int mode) {
		counter = 0;
		if (currentSound != 6) {
			stopCurrentSound();
		}
		loadStart = x;
		loadMode = y;
		loadArg = mode;
		Level.setNext(2);
		setGameMode(3);
	}

	// Performs one loading step and returns the step to continue from
	public static int loadStep(int state, int step) {
		System.out.println((new StringBuffer()).append("Loading step : ").append(state).append(" ").append(step).append(" freeMemory: ").append(Runtime.getRuntime().freeMemory()).toString());
		int result = step;
		// A repeat of the last step is counted: on the first three repeats the step is skipped and
		// its predecessor returned so it is asked for again, from the fourth to the seventh it
		// runs again, and from the eighth on it returns the step so the caller moves past it.
		if (lastLoadStep == step) {
			loadRetries++;
			closePackage();
			if (loadRetries <= 3) {
				return result - 1;
			}
			if (loadRetries >= 8) {
				return result;
			}
		}
		lastLoadStep = step;
		// Step 0 records the new state; after the first load it also frees what the new state does
		// not need.
		if (0 == step) {
			if (loadStep != -1) {
				loadStep = state;
				unloadLevel();
			} else {
				loadStep = state;
			}
		} else if (step <= 5 && step >= 1) {
			handleSystemCommand((loadStep << 16) + step);
		} else if (step <= 141 && step >= 137) {
			handleResultCommand((loadStep << 16) + step);
		} else {
			// Step s scans images from s - 6 and loads the first missing one this state needs. It
			// returns image + 6, so the next call scans from the following image; a failed load
			// returns one less, so the same image is tried again. With nothing left it returns
			// 136, so the next step is 137.
			int i = step - 6;
			do {
				if (images[i] == null && (imageTypes[i] & state) != 0) {
					if (images[i] == null) {
						try {
							System.out.println((new StringBuffer()).append("Start loading image : ").append(i).toString());
							loadImage(i);
							collectGarbage();
						} catch (Exception exception) {/* Ignored */}
					}
					result = i + 6;
					loadingCount++;
					if (images[i] == null) {
						closePackage();
						result--;
						loadingCount--;
						collectGarbage();
						return result;
					}
					loadRetries = 0;
					collectGarbage();
					return result;
				}
				i++;
			} while (i < images.length);
			closePackage();
			return 136;
		}
		collectGarbage();
		return result;
	}

	private static void updateGame() {
		if (isHidden) {
			return;
		}
		// Each of the six frames after a pause forces a full redraw.
		if (pendingTicks > 0) {
			Level.invalidate();
			dirtyFlags = -1;
			GameData.redrawAll = true;
			pendingTicks--;
		}
		// Mode 0 is the first frame: the whole state 1 load runs inside this paint before the
		// menus start.
		if (gameMode == 0) {
			System.out.println((new StringBuffer()).append("total mem : ").append(Runtime.getRuntime().totalMemory()).toString());
			loadAll(1);
			setGameMode(1);
		} else if (gameMode == 3) {
			Level.update();
		} else if (gameMode == 1) {
			Level.update();
		} else if (gameMode == 2) {
			GameData.updateFrame();
		}
		drawDebugOverlay();
	}

	/**
	 * Resets the HUD for a new level: every part is dirty and enabled, then the mode label or the
	 * timer is dropped by mode type, and play mode 2 keeps only score, best and timer (19).
	 */
	public static void updateHudValues() {
		dirtyFlags = -1;
		hudFlags = -1;
		modeLabelText = 164 + GameData.modeType;
		// The title shows world and stage counted from 1, so world 0, stage 2 reads "...1-3".
		titleText = (new StringBuffer()).append(getString(232)).append("").append(GameData.world + 1).append("-").append(GameData.stage + 1).toString();
		finished = false;
		// Best score comes from the score table, or from setting 17 when none is stored, except in
		// play mode 2.
		bestScore = GameData.readScore(GameData.levelId, 4);
		if (bestScore <= 0 && GameData.getPlayMode() != 2) {
			bestScore = GameData.getSetting(17);
		}
		// Mode type 2 starts the bar full at maximum energy; other modes start empty, heading for
		// goalAmount.
		if (GameData.modeType == 2) {
			int t = Entity.maxEnergy;
			shownScore = t;
			displayScore = t;
			targetScore = t;
		} else {
			lastBarEndX = 15;
			barEndX = 15;
			targetScore = GameData.goalAmount;
			shownScore = 0;
			displayScore = 0;
			markerOffset = 10;
		}
		if (GameData.modeType == 2) {
			colorFull = 0xf92f00;
			colorEmpty = 0xffdc51;
		} else {
			colorFull = 0x7bfbff;
			colorEmpty = 0x43acaf;
		}
		if (GameData.modeType == 3 || GameData.modeType == 4) {
			hudFlags &= 0xfffffff7;
		} else {
			hudFlags &= 0xffffffef;
		}
		if (GameData.getPlayMode() == 2) {
			hudFlags = 19;
		}
	}

	/**
	 * Draws the top 43 rows of the HUD, repainting each part only when both its dirty bit and its
	 * hudFlags bit are set, then animates the progress bar.
	 */
	public static void drawStatusBar() {
		if (GameData.modeType == 1) {
			drawTitleBar();
			return;
		}
		// While combo or bonus effects run, the band from row 31 to 42 is cleared each frame and
		// the dependent parts (dirty bits 4, 8, 0x20, 0x40, 0x80) are marked for redraw.
		if (GameData.comboEffect != null || GameData.bonusEffect != null) {
			setClipRect(0, 0, 176, 43);
			graphics.setColor(0);
			graphics.fillRect(0, 31, 176, 12);
			dirtyFlags |= 0xe0;
			if (GameData.bonusEffect != null && !GameData.bonusEffect.active) {
				GameData.bonusEffect = null;
			}
			dirtyFlags |= 0xc;
		}
		if (dirtyFlags == -1) {
			setClipRect(0, 0, 176, 43);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 43);
			Renderer.setStyle(0x304);
			if ((hudFlags & 2) != 0) {
				Renderer.drawText(textData, 65, 135, -1);
			}
		}
		if (transitionActive) {
			setClipRect(0, 17, 176, 26);
			graphics.setColor(0);
			graphics.fillRect(0, 17, 176, 26);
		}
		if ((dirtyFlags & 1) != 0 && (hudFlags & 1) != 0) {
			setClipRect(2, -1, 82, 8);
			graphics.setColor(0);
			graphics.fillRect(2, -1, 82, 8);
			Renderer.setStyle(0x104);
			// The low 16 bits of drawText's result give the label width, and 3 pixels after it the
			// six score digits start.
			int width = (Renderer.drawText(textData, 10, 2, -1) & 0xffff) + 3;
			writeDigits(GameData.score, 6);
			Renderer.setStyle(256);
			Renderer.drawText(digitBuffer, -1, width, -1);
			dirtyFlags &= 0xfffffffe;
		}
		if ((dirtyFlags & 2) != 0 && (hudFlags & 2) != 0) {
			setClipRect(135, -1, 38, 8);
			graphics.setColor(0);
			graphics.fillRect(135, -1, 38, 8);
			writeDigits(bestScore, 6);
			Renderer.setStyle(256);
			Renderer.drawText(digitBuffer, -1, 135, -1);
			dirtyFlags &= 0xfffffffd;
		}
		if ((dirtyFlags & 0x20) != 0 && (hudFlags & 8) != 0) {
			Renderer.setStyle(0x104);
			Renderer.drawText(textData, modeLabelText, 6, 32);
			if (!transitionActive) {
				dirtyFlags &= 0xffffffdf;
			}
		}
		if ((dirtyFlags & 0x40) != 0 && (hudFlags & 4) != 0) {
			Renderer.setStyle(772);
			Renderer.drawText(stringToBytes(titleText), -1, 174, 32);
			if (!transitionActive) {
				dirtyFlags &= 0xffffffbf;
			}
		}
		// Timer: remaining milliseconds, or, in play mode 2, elapsed time drawn higher up.
		if ((hudFlags & 0x10) != 0) {
			int t = GameData.timeLimit * 1000 - GameData.counters[0];
			int y = 33;
			if (GameData.getPlayMode() == 2) {
				t = GameData.counters[0];
				y = 20;
			}
			setClipRect(38, y - 2, 99, 12);
			graphics.setColor(0);
			graphics.fillRect(38, y - 2, 99, 12);
			boolean lastSeconds = false;
			String msg = null;
			String prefix = (new StringBuffer()).append("~5").append(getString(9)).append("~ ").toString();
			// In the last 31 seconds only the seconds are shown, and they blink.
			if (t <= 31000 && GameData.getPlayMode() != 2) {
				lastSeconds = true;
				msg = (new StringBuffer()).append(prefix).append("~L").append(t / 1000).append(' ').append(getString(198)).append("~").toString();
				y = 33 - 3;
			} else {
				// Example: t = 95000 gives 95 seconds, 1 minute and 35, shown as "01:35".
				int seconds = t / 1000;
				int minutes = seconds / 60;
				int secondsOfMinute = seconds - minutes * 60;
				String timeStr = (new StringBuffer()).append("").append(minutes).append(":").toString();
				if (minutes < 10) {
					timeStr = (new StringBuffer()).append("0").append(timeStr).toString();
				}
				if (secondsOfMinute < 10) {
					timeStr = (new StringBuffer()).append(timeStr).append("0").append(secondsOfMinute).toString();
				} else {
					timeStr = (new StringBuffer()).append(timeStr).append(secondsOfMinute).toString();
				}
				msg = (new StringBuffer()).append(prefix).append("~4").append(timeStr).append("~").toString();
			}
			// The countdown is hidden on 4 of every 14 frames, except in state 16.
			if (!lastSeconds || frameTick % 14 >= 4 || GameData.state == 16) {
				Renderer.setStyle(512);
				Renderer.drawRichText(stringToBytes(msg), -1, 86, y - 1);
			}
		}
		if ((dirtyFlags & 4) != 0 || finished || transitionActive) {
			int index = GameData.hudStyle != 1 ? 0 : 2;
			Renderer.sprites[29].palette = GameData.themeIndex;
			if (GameData.getPlayMode() == 2) {
				Renderer.sprites[29].drawFrame(1, 88, 20);
			} else {
				Renderer.sprites[29].drawFrame(index, 88, 10);
			}
			dirtyFlags &= 0xfffffffb;
		}
		// The bar is redrawn only when enabled and either dirty, still moving or in a transition.
		if ((hudFlags & 0x20) == 0 || (dirtyFlags & 8) == 0 && shownScore == displayScore && !transitionActive) {
			return;
		}
		// delta is what remains to the goal; a value past the goal is clamped to the goal.
		int delta = targetScore - displayScore;
		if (delta < 0) {
			delta = 0;
			displayScore = targetScore;
		}
		// Under a third of the goal remaining switches to the flashing, shaking end look; target
		// 300 with display 210 leaves 90, under 100.
		boolean smallScore = !transitionActive && delta < targetScore / 3;
		int hudDirection = 1;
		// Mode type 2 runs the bar downward: shownScore steps by -1, or by -12 once displayScore
		// reaches 0, and never passes displayScore.
		if (GameData.modeType == 2) {
			hudDirection = -1;
		}
		if ((displayScore - shownScore) * hudDirection > 0) {
			if (GameData.modeType == 2 && displayScore <= 0) {
				shownScore -= 12;
			} else {
				shownScore += 1 * hudDirection;
			}
			if ((displayScore - shownScore) * hudDirection <= 0) {
				shownScore = displayScore;
			}
		}
		int leftLen = shownScore;
		int rightLen = displayScore;
		if (GameData.modeType == 2) {
			leftLen = displayScore;
			rightLen = shownScore;
		}
		if (delta == 0) {
			rightLen = leftLen = targetScore;
		}
		// Maps values onto 166 pixels from x = 5: target 200 and value 50 give 5 + 8300 / 200 =
		// 46.
		fullEndX = 5 + (leftLen * 166) / targetScore;
		emptyEndX = 5 + (rightLen * 166) / targetScore;
		// In mode type 2 a nonzero value keeps at least one visible pixel.
		if (GameData.modeType == 2) {
			if (leftLen > 0 && fullEndX == 5) {
				fullEndX = 6;
			}
			if (rightLen > 0 && emptyEndX == 5) {
				emptyEndX = 6;
			}
		}
		barEndX = emptyEndX + markerOffset;
		if (GameData.hudStyle != 1) {
			setClipRect(3, 17, 170, 7);
			graphics.setColor(0);
			graphics.fillRect(3, 17, 170, 7);
		}
		setClipRect(5, 18, fullEndX - 5, 5);
		if (smallScore && frameTick % 2 == 0) {
			graphics.setColor(0xffffff);
		} else {
			graphics.setColor(colorFull);
		}
		int fs = 5;
		int fw = fullEndX - 5;
		// The filled part starts at barStartX when that lies at or right of the bar start.
		if (5 <= GameData.barStartX) {
			fs = GameData.barStartX;
			fw = fullEndX - GameData.barStartX;
		}
		graphics.fillRect(fs, 18, fw, 5);
		setClipRect(fullEndX, 18, emptyEndX - fullEndX, 5);
		graphics.setColor(colorEmpty);
		graphics.fillRect(fullEndX, 18, emptyEndX - fullEndX, 5);
		Renderer.setClip(lastBarEndX - 25, 10, 50, 21);
		Renderer.sprites[29].drawFrame(0, 0, 10);
		if (GameData.modeType != 2 && !smallScore) {
			int sx = fullEndX - markerOffset;
			// The marker stays at least markerOffset + 5 from the left edge.
			if (sx < markerOffset + 5) {
				sx = markerOffset + 5;
			}
			Renderer.sprites[29].palette = GameData.themeIndex;
			Renderer.sprites[29].drawFrame(3, sx, 20);
			Renderer.setClip(0, 10, 176, 21);
			Renderer.sprites[20 + GameData.themeIndex].drawFrameOver(0, sx, 20);
		}
		// The remaining amount is centred between the bar end and the right edge, or shaken by one
		// pixel around the middle in the end look.
		int x = (barEndX + 176) / 2;
		int posy = 15;
		String scoreStr = (new StringBuffer()).append("").append(delta).toString();
		Renderer.setStyle(256);
		if (smallScore) {
			x = 88 + randomRange(-1, 1);
			posy = 15 + randomRange(-1, 1);
		}
		if (GameData.hudStyle == 0) {
			if (smallScore) {
				Renderer.setStyle(0x103);
				Renderer.drawText(textData, 66, 98, 15);
			}
			if (!transitionActive) {
				Renderer.drawText(stringToBytes(scoreStr), -1, x - 10, posy);
			}
		}
		lastBarEndX = barEndX;
		// Outside the end look the bar's dirty bit clears; in it the bar redraws every frame. The
		// first end-look frame sets finished, forces a full redraw and drops HUD parts 1, 2, 4 and
		// 8.
		if (!smallScore) {
			dirtyFlags &= 0xfffffff7;
			return;
		}
		if (!finished) {
			finished = true;
			dirtyFlags = -1;
			hudFlags &= 0xfffffff0;
		}
	}

	/**
	 * For mode type 1: a label followed by one 13-pixel icon per life, centred as a group, with a
	 * single icon redrawn when the lost count changes.
	 */
	private static void drawTitleBar() {
		int lives = GameData.getSetting(5);
		int textIndex = 156;
		if (lives == 1) {
			textIndex = 155;
		}
		short end = textOffsets[textIndex + 1];
		short start = textOffsets[textIndex];
		Renderer.setStyle(0x2300);
		int width = Renderer.textWidth(textData, start, end);
		// Example: label width 40 and 3 lives give (176 - 79 >> 1) + 40 = 88, where the icons
		// start.
		int center = (176 - (width + 13 * lives) >> 1) + width;
		int lost = GameData.counters[3];
		if (dirtyFlags == -1) {
			setClipRect(0, 0, 176, 204);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 43);
			Renderer.sprites[29].palette = GameData.themeIndex;
			Renderer.sprites[29].drawFrame(1, 88, 10);
			if (hudFlags != 0) {
				Renderer.setStyle(0x104);
				Renderer.drawText(textData, 165, 4, 32);
				Renderer.setStyle(772);
				String title;
				if (GameData.getPlayMode() == 1) {
					// Play mode 1 titles use levelId % 24 in groups of five: levelId 32 gives 8,
					// shown as "2-4".
					int level = GameData.levelId % 24;
					title = (new StringBuffer()).append(getString(232)).append(" ").append(level / 5 + 1).append("-").append(level % 5 + 1).toString();
				} else {
					title = (new StringBuffer()).append(getString(232)).append(" ").append(GameData.world + 1).append("-").append(GameData.stage + 1).toString();
				}
				Renderer.drawText(stringToBytes(title), -1, 172, 32);
				Renderer.setStyle(0x2300);
				int ty = 8 + (Level.languageIndex != 2 ? 0 : 2);
				Renderer.drawText(textData, textIndex, center - 4, ty);
				// Empty icons are drawn for all lives, then full icons through a clip only as wide
				// as the lives left.
				Renderer.setClip(center, 11, 13 * lives, 12);
				Renderer.sprites[28].drawFrameOver(11, center, 11);
				Renderer.setClip(center, 11, 13 * (lives - lost), 12);
				Renderer.sprites[28].drawFrameOver(10, center, 11);
			}
		}
		// When the lost count changes, the icon at x = center + 13 * (lives - lastDrawn - 1) is
		// redrawn and lastDrawn catches up; with 3 lives and lastDrawn 0 that is the rightmost
		// one.
		if (lost != lastDrawn) {
			Entity.drawClipped(28, 10, center + 13 * (lives - lastDrawn - 1), 11, 0, 0, 176, 204, 1);
			lastDrawn = lost;
		}
	}

	// Shows a message unless one with a higher priority (top byte) is active
	public static void setMessage(int code) {
		// Code 0 is always accepted and clears the message; a code of equal priority replaces the
		// current one.
		if (code != 0 && (messageCode & 0xff000000) > (code & 0xff000000)) {
			return;
		}
		messageCode = code;
		if (0x55000000 == (code & 0xff000000)) {
			messageTimer = 1400;
		} else {
			messageTimer = 1000;
		}
	}

	/**
	 * Draws the active message by its top byte and advances its timer. The 0x45 and 0x30 kinds
	 * clear themselves after one frame, so callers must post them every frame to keep them up.
	 */
	public static void drawMessage() {
		// In mode type 1 only codes with a bit of 0x30000000 set survive.
		if ((messageCode & 0x30000000) == 0 && GameData.modeType == 1) {
			messageCode = 0;
			return;
		}
		int code;
		if ((code = messageCode & 0xff000000) == 0) {
			return;
		}
		// The 0x60 message ends for good once more than 40 launches or 13000 on counter 0 are
		// reached, marking the ending as seen and saving.
		if (code == 0x60000000 && (GameData.launchCount > 40 || GameData.counters[0] >= 13000)) {
			GameData.endingSeen = true;
			GameData.progressFlags |= 2;
			saveLoadRecord(true);
			setMessage(0);
			return;
		}
		// A new popup value is drawn shifted by (-2, 2) for one frame and then back at (0, 0),
		// giving a one-frame jolt.
		if (code == 0x15000000) {
			if (popupX != 0) {
				popupX = 0;
				popupY = 0;
			} else if ((messageCode & 0xffffff) != popupCode) {
				popupX = -2;
				popupY = 2;
				popupCode = messageCode & 0xffffff;
			}
		} else {
			popupCode = messageCode & 0xffffff;
		}
		int val = (messageCode & 0xf000000) >> 24;
		if (code == 0x30000000) {
			Renderer.setStyle(0x200 | val);
		} else {
			Renderer.setStyle(0x1200);
		}
		// A 0x55 message stays hidden while its timer is at 800 or more, the first 600 ms of its
		// 1400.
		boolean visible = !(code == 0x55000000 && messageTimer >= 800);
		int y = code != 0x55000000 ? 43 : 112;
		if (code == 0x45000000) {
			visible = frameTick % 4 >= 1;
			if (visible && popupCode != 82) {
				Renderer.setStyle(512);
				int w = Renderer.textWidth(textData, textOffsets[popupCode], textOffsets[popupCode + 1]) + 5;
				graphics.setColor(0xff0000);
				setClipRect(0, 0, 176, 204);
				graphics.fillRoundRect(176 - w >> 1, y, w, 11, 3, 3);
			}
			messageCode = 0;
		} else if (code == 0x30000000) {
			messageCode = 0;
			int w = Renderer.textWidth(textData, textOffsets[popupCode], textOffsets[popupCode + 1]) + 6;
			graphics.setColor(0xc4ff);
			y = 45;
			setClipRect(0, 0, 176, 204);
			graphics.fillRoundRect(176 - w >> 1, 46, w, 11, 3, 3);
		} else if (code == 0x15000000) {
			messageTimer = (int) (messageTimer - frameDelta);
			writeDigits(popupCode, 0);
			digitBuffer[--digitPos] = 43;
			Renderer.drawText(digitBuffer, -1, 88 + popupX, 43 + popupY);
			if (messageTimer <= 0) {
				messageCode = 0;
				if (popupCode > 2000) {
					messageCode = 80;
				} else if (popupCode > 1000) {
					messageCode = 79;
				} else if (popupCode > 600) {
					messageCode = 78;
				}
				if (messageCode > 0) {
					setMessage(0x25000000 | messageCode);
				}
			}
		}
		// Plain text for every kind except the 0x60 and 0x70 hints and the score popup.
		if (code != 0x60000000 && code != 0x70000000) {
			if (code != 0x15000000 && visible) {
				if (popupCode == 82) {
					Renderer.charSpacing = 10;
				}
				Renderer.drawText(textData, popupCode, 88, y + 1);
			}
		} else {
			// Hint kinds: text plus a pointer at a board column; 0x60 keeps the column off both
			// edges, 0x70 uses the target column and blinks.
			Renderer.setStyle(512);
			if (code == 0x60000000 || code == 0x70000000 && frameTick % 16 >= 5 && counter < 3) {
				Renderer.drawText(textData, popupCode, 88, 64);
				int column = GameData.cursorColumn;
				if (code == 0x60000000) {
					if (column == 0) {
						column = 1;
					}
					if (column == GameData.columns - 1) {
						column = GameData.columns - 2;
					}
				} else {
					column = GameData.targetColumn;
				}
				// Example: column 3 with boardX 10 puts the pointer at 3 * 14 + 10 - 5 = 47.
				int x = column * 14 + GameData.boardX - 5;
				Renderer.sprites[10].drawFrame(31, x, 86);
				if (code == 0x70000000) {
					// Counts one per 16-frame blink cycle; after three cycles the hint ends and
					// marks the ending as seen.
					if (frameTick % 16 == 15) {
						counter++;
					}
				}
			} else if (counter >= 3) {
				GameData.endingSeen = true;
				GameData.progressFlags |= 2;
				saveLoadRecord(true);
				setMessage(0);
			}
		}
		// Parsed as (visible and 0x25) or 0x55, so a 0x55 timer runs down even while its text is
		// hidden.
		if (visible && code == 0x25000000 || code == 0x55000000) {
			// The bonus "+" columns * 100 appears once the timer drops below 1200 and flickers,
			// hidden one frame in four.
			if (code == 0x55000000 && (frameTick & 3) != 0 && messageTimer < 1200) {
				writeDigits(GameData.columns * 100, 0);
				digitBuffer[--digitPos] = 43;
				Renderer.drawText(digitBuffer, -1, 88 + popupX, 43 + popupY);
			}
			messageTimer = (int) (messageTimer - frameDelta);
			if (messageTimer <= 0) {
				messageTimer = 0;
				messageCode = 0;
			}
		}
	}

	/**
	 * Grows the range to cover start..end; with rangeStart 10 and length 5, extendRange(8, 20)
	 * gives start 8 and length 12.
	 */
	public static void extendRange(int start, int end) {
		if (start < rangeStart) {
			rangeLength += rangeStart - start;
			rangeStart = start;
		}
		if (end > rangeStart + rangeLength) {
			rangeLength = end - rangeStart;
		}
	}

	/**
	 * Flash texts show for 4000 ms.
	 */
	public static void showFlashText(int text) {
		flashText = text;
		flashTimer = 4000;
	}

	// Shows a progress text when value crosses 75, 50 or 25 percent of the goal
	public static void checkProgressMessage(int value, int gained) {
		int code = messageCode & 0xff000000;
		int goal = GameData.goalAmount;
		// At or past the goal text 158 shows, except in mode type 1.
		if (value >= goal) {
			if (GameData.modeType != 1) {
				showFlashText(158);
				return;
			}
		} else {
			// While a 0x60 or 0x70 hint is up, no progress text shows and any current one is cut
			// off.
			if (code == 0x70000000 || code == 0x60000000) {
				flashTimer = 0;
				return;
			}
			// Integer percents before and after the gain: goal 200, value 160, gain 20 gives 80
			// against 70, crossing 75, so text 159. Only the highest mark crossed is shown.
			if (value * 100 / goal >= 75 && (value - gained) * 100 / goal < 75) {
				showFlashText(159);
				return;
			}
			if (value * 100 / goal >= 50 && (value - gained) * 100 / goal < 50) {
				showFlashText(160);
				return;
			}
			if (value * 100 / goal >= 25 && (value - gained) * 100 / goal < 25) {
				showFlashText(161);
			}
		}
	}

	public static void drawFlashText() {
		if (flashTimer > 0) {
			if (flashText == 148) {
				Renderer.setStyle(0x1200);
			} else {
				Renderer.setStyle(0x203);
			}
			Renderer.drawText(textData, flashText, 88, 104);
			flashTimer = (int) (flashTimer - frameDelta);
			if (flashTimer <= 0) {
				flashTimer = 0;
			}
		}
	}

	public static void drawEntities() {
		for (int i = 0; i < Entity.count; i++) {
			// With hudStyle 1 only entity 0 is drawn.
			if (i <= 0 || GameData.hudStyle != 1) {
				// vertical bobbing offset taken from a packed nibble table
				int bob = (8449 >> frameTick / 3 % 4 * 4 & 0xf) - 1;
				Entity entity = Entity.entities[i];
				int x = entity.getX();
				int y = entity.getY() + bob;
				entity.setPosition(x, y);
				// Low energy means at most a tenth of maxEnergy, in play mode 0 only.
				boolean low = Entity.energy * 10 <= Entity.maxEnergy && GameData.getPlayMode() == 0;
				if (low) {
					Entity.lowEnergy = true;
				} else {
					Entity.lowEnergy = false;
				}
				// An entity blinks on one frame in four when energy is low, when entity 0 is in
				// state 5, or in state 6.
				if (!low && (0 != i || Entity.state != 5) && Entity.state != 6 || (frameTick & 3) >= 1) {
					entity.flash = 0;
				} else {
					entity.flash = 1;
				}
				if (Entity.visible[i]) {
					entity.draw();
					if (0 == i && Entity.shield != null && Entity.shield.active) {
						Entity.shield.setPosition(x, y);
						Entity.shield.draw();
					}
					// Moves the entity back so the bob offset affects only drawing.
					entity.setPosition(x, y - bob);
				}
			}
		}
	}

	public static void setGameMode(int mode) {
		gameMode = mode;
	}

	/**
	 * Clips to the whole 176x204 screen before filling.
	 */
	public static void fillRectColored(int x, int y, int w, int h, int c) {
		setClipRect(0, 0, 176, 204);
		graphics.setColor(c);
		graphics.fillRect(x, y, w, h);
	}

	/**
	 * Clips to the filled rectangle itself, leaving the clip there afterwards.
	 */
	public static void fillColoredRect(int x, int y, int w, int h, int c) {
		setClipRect(x, y, w, h);
		graphics.setColor(c);
		graphics.fillRect(x, y, w, h);
	}

	// Draws a rectangle outline without its corner pixels
	public static void drawFrame(int x, int y, int w, int h) {
		int right = x + w - 1;
		int bottom = y + h - 1;
		graphics.drawLine(x + 1, y, right - 1, y);
		graphics.drawLine(x + 1, bottom, right - 1, bottom);
		graphics.drawLine(x, y + 1, x, bottom - 1);
		graphics.drawLine(right, y + 1, right, bottom - 1);
	}

	public static final void setClipRect(int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
	}

	/**
	 * Maps a key code to its bit, or to 0 for unmapped keys; KEY_NUM5 gives 0x400.
	 */
	private static int keyToBit(int key) {
		if (key < 0) {
			key = -key;
		}
		for (int i = 0; i < 19; i++) {
			if (keyCodes[i] == key) {
				return 1 << i;
			}
		}

		return 0;
	}

	/**
	 * True on the frame a key in mask first appears. A key down since the previous frame enters
	 * the repeat logic after 200 ms: the first repeat fires once the hold passes 450 ms, and every
	 * frame after that returns true. Masks with bit 4 or 10 never repeat unless mask is -1.
	 * lastPressTime and repeating are shared by all keys.
	 */
	public static boolean isKeyJustPressed(int mask) {
		if ((heldKeys & mask) != 0) {
			if ((pressedNow & mask) != 0) {
				// a held key starts repeating once held for more than 450 ms
				if (lastTimeMs - lastPressTime >= 200L && (mask == -1 || (mask & 0x410) == 0)) {
					if (repeating) {
						return true;
					}
					if (lastTimeMs - lastPressTime > 450L) {
						repeating = true;
						return true;
					}
					return false;
				}
				repeating = false;
				return false;
			}
			repeating = false;
			lastPressTime = lastTimeMs;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Forgets every pressed, held and released key, as on pause.
	 */
	public static void clearKeyState() {
		keysNow = heldKeys = pendingKeys = pressedNow = releasedKeys = 0;
	}

	/**
	 * Presses are ignored while hidden; releases are still recorded.
	 */
	public final synchronized void keyPressed(int keyCode) {
		if (!isHidden) {
			processKey(keyCode);
		}
	}

	/**
	 * Each press also feeds the code buffer. Pressing a key in group 0x2a8f (bits 0-3, 7, 9, 11
	 * and 13) drops the others of that group from heldKeys, so only the newest of them stays down.
	 */
	private static void processKey(int keyCode) {
		handleDigitKey(keyCode);
		int bit;
		if (((bit = keyToBit(keyCode)) & 0x2a8f) != 0) {
			heldKeys &= 0xffffd570;
		}
		pendingKeys |= bit;
	}

	private static void latchKeys() {
		heldKeys |= pendingKeys;
		pendingKeys = 0;
		pressedNow = keysNow & heldKeys;
	}

	public final synchronized void keyReleased(int keyCode) {
		processKeyRelease(keyCode);
	}

	private static void processKeyRelease(int keyCode) {
		releasedKeys |= keyToBit(keyCode);
	}

	private static void sampleKeys() {
		int released = releasedKeys & ~pendingKeys;
		heldKeys &= ~released;
		releasedKeys &= ~released;
		keysNow = heldKeys;
	}

	/**
	 * Keeps only the low 8 bits of each char, the inverse of getString's widening.
	 */
	public static byte[] stringToBytes(String s) {
		char arr[] = s.toCharArray();
		byte b[] = new byte[arr.length];
		for (int i = 0; i < arr.length; i++) {
			b[i] = (byte) arr[i];
		}

		return b;
	}

	/**
	 * Inclusive and works with bounds in either order: inRange(5, 9, 1) is true.
	 */
	public static boolean inRange(int value, int a, int b) {
		return value <= a && value >= b || value <= b && value >= a;
	}

	/**
	 * Inclusive on both ends: (-1, 1) takes v % 3, so -1, 0 or 1.
	 */
	public static int randomRange(int min, int max) {
		int v;
		if ((v = random.nextInt()) < 0) {
			v = -v;
		}
		return min + v % (max - min + 1);
	}

	// Picks a random index from a table of cumulative weights
	public static int findIndex(short arr[], int limitIndex) {
		// Example: weights {2, 5, 10} and limitIndex 3 draw r from 1 to 10; r = 4 passes 2 and
		// stops at 5, returning 1.
		int r = randomRange(0, arr[limitIndex - 1] - 1) + 1;
		int i = 0;
		while (r > arr[i++]) {
			;
		}
		return i - 1;
	}

	// Writes v as decimal digits backwards into digitBuffer, at least p digits
	private static void writeDigits(int v, int p) {
		// Example: v = 42, p = 6 writes "000042" into positions 10-15 and leaves digitPos at 10.
		// With v = 0 and p = 0 nothing is written and digitPos ends at 16.
		digitPos = 15;
		int n = digitPos - p;
		while (digitPos > n || 0 != v) {
			digitBuffer[digitPos] = (byte) (48 + v % 10);
			v /= 10;
			digitPos--;
		}
		digitPos++;
	}

	public static void collectGarbage() {
		System.gc();
		Thread.yield();
	}

	public static void sleepMs(long ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception exception) {/* Ignored */
		}
	}

	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * Integer square root by Newton's method from a table-based first guess; non-positive input
	 * gives 0, and the loop stops when two estimates differ by at most one.
	 */
	public static int integerSqrt(long nInput) {
		if (nInput <= 0L) {
			return 0;
		}
		long tmp = nInput;
		byte nMsb = 0;
		// nMsb becomes four times the number of low nibbles shifted off, leaving the top nibble in
		// tmp.
		while (tmp > 15L) {
			tmp >>= 4;
			nMsb += 4;
		}
		// initial guess from a packed table indexed by the top nibble
		long nTest = (4919131752702878224L >> (int) (tmp * 4L)) & 7L;
		byte nShift = (byte) (nMsb + nTest);
		long nTemp = nInput >> (nShift >> 1);
		long temp;
		do {
			temp = nTemp + nInput / nTemp >> 1;
			if (nTemp - temp <= 1L && temp - nTemp <= 1L) {
				break;
			}
			nTemp = temp;
		} while (true);
		return (int) temp;
	}

	// Reads an unsigned integer of size bytes
	public static long readUnsigned(byte arr[], int off, int size, boolean bigEndian) {
		long result = 0L;
		for (int i = 0; i < size; i++) {
			// Example: bytes {1, 2} read as 258 big-endian and 513 little-endian.
			result = result << 8 | (long) arr[off + (!bigEndian ? size - i - 1 : i)] & 255L;
		}

		return result;
	}

	/**
	 * Resource /22 holds 130 five-byte records: big-endian location, big-endian state mask and a
	 * flag byte.
	 */
	private static void loadTables() {
		buttonIcons = new Image[2];
		hudIcons = new Image[2];
		imageIndex = new short[65 * 2 + 1];
		imageTypes = new short[65 * 2 + 1];
		imageFlags = new byte[65 * 2 + 1];
		tableBytes = new byte[650];
		images = new Image[65 * 2 + 1];
		String path = "/22";
		DataInputStream dis = new DataInputStream(path.getClass().getResourceAsStream(path));
		try {
			dis.read(tableBytes, 0, 650);
			for (int i = 0; i < 130; i++) {
				imageIndex[i] = (short) (tableBytes[i * 5] << 8 & 0xff00 | tableBytes[i * 5 + 1] & 0xff);
				imageTypes[i] = (short) (tableBytes[i * 5 + 2] << 8 | tableBytes[i * 5 + 3] & 0xff);
				imageFlags[i] = tableBytes[i * 5 + 4];
			}

			tableBytes = null;
			// Slot 130 gets a loaded 1x1 image with all state bits set, so the image steps always
			// find it present and never load it.
			imageTypes[130] = -1;
			images[130] = Image.createImage(1, 1);
			imageIndex[130] = -1;
			dis.close();
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Returns false only when the image is already loaded; after a failed load it still returns
	 * true, so callers test images[index].
	 */
	public static boolean loadImage(int index) {
		if (images[index] != null) {
			return false;
		}
		int packageId = imageIndex[index] >> 9 & 0x7f;
		int pageIndex = imageIndex[index] >> 4 & 0x1f;
		int temp = imageIndex[index] & 0xf;
		// A different package or page drops the cached image data and palettes.
		if (loadedKey != (packageId << 9) + (pageIndex << 4)) {
			resetImageCache();
		}
		try {
			InputStream stream = null;
			// Page 31 means the image is its own resource named after the package id; palette slot
			// 15 means the bytes are used as they are.
			if (pageIndex == 31) {
				if (temp != 15 && imgHeaderBytes == null) {
					String pkg = (new StringBuffer()).append("/").append(packageId).toString();
					stream = pkg.getClass().getResourceAsStream(pkg);
				}
			} else {
				switchPackage(packageId, pageIndex);
				if (temp == 15) {
					imgBytes = new byte[pkgSize];
					dataStream.read(imgBytes);
				} else if (loadedKey != packageId) {
					stream = dataStream;
				}
			}
			if (temp != 15) {
				if (imgHeaderBytes == null) {
					// Three little-endian sizes: part A, part B and one palette.
					headerSizeA = (short) ((stream.read() & 0xff) + ((stream.read() & 0xff) << 8));
					headerSizeB = (short) ((stream.read() & 0xff) + ((stream.read() & 0xff) << 8));
					headerSizeC = (short) ((stream.read() & 0xff) + ((stream.read() & 0xff) << 8));
					// Header size: the three sizes and two skipped 2-byte fields (10 bytes) plus
					// parts A and B; the rest of the entry is palettes.
					headerTotal = 2 + headerSizeA + headerSizeB + 4 + 4;
					imgBytes = new byte[headerSizeA + headerSizeB + headerSizeC];
					stream.skip(2L);
					stream.read(imgBytes, 0, headerSizeA);
					// Part B goes after a gap of headerSizeC bytes, which the palette copy fills.
					stream.read(imgBytes, headerSizeA + headerSizeC, headerSizeB);
					imgHeaderBytes = new byte[pkgSize - headerTotal];
					stream.skip(2L);
					stream.read(imgHeaderBytes);
					if (pageIndex == 31) {
						stream.close();
					}
				}
				// insert the selected palette between the two image parts
				System.arraycopy(imgHeaderBytes, temp * headerSizeC, imgBytes, headerSizeA, headerSizeC);
			}
			if (pageIndex == 31 && temp == 15) {
				images[index] = Image.createImage((new StringBuffer()).append("/").append(packageId).toString());
			} else {
				images[index] = Image.createImage(imgBytes, 0, imgBytes.length);
			}
			// Later images from the same package page reuse the parsed data and only swap the
			// palette.
			loadedKey = (packageId << 9) + (pageIndex << 4);
		} catch (Exception e) {
			System.out.println((new StringBuffer()).append("load image error : ").append(index).append(" ").append(e.getMessage()).append(" ").append(imgBytes).append(" ").append(dataStream).toString());
			closePackage();
		}
		System.out.println((new StringBuffer()).append("load image: ").append(index).append(" freeMemory: ").append(Runtime.getRuntime().freeMemory()).toString());

		return true;
	}

	/**
	 * Drops the cached image data and palettes so the next loadImage parses its page again.
	 */
	private static void resetImageCache() {
		loadedKey = -1;
		imgHeaderBytes = null;
		imgBytes = null;
		headerSizeA = 0;
		headerSizeB = 0;
		headerSizeC = 0;
		headerTotal = 0;
	}

	public static void unloadImage(int index) {
		images[index] = null;
	}

	/**
	 * The stream only moves forward: an entry at or after the current one in the same package is
	 * reached by skipping; an earlier entry or another package closes the file and reopens it.
	 */
	private static void switchPackage(int idNewPackage, int subPackageIndex) {
		try {
			if (pkgId == idNewPackage && subPackageIndex == pkgIndex) {
				return;
			}
			if (pkgId != 1000 && (pkgId != idNewPackage || subPackageIndex < pkgIndex)) {
				System.out.println((new StringBuffer()).append("Switch package: ").append(pkgId).append(" --> ").append(idNewPackage).toString());
				closePackage();
			}
			String pkg = (new StringBuffer()).append("/").append(idNewPackage).toString();
			// Opening reads a 2-byte count and that many big-endian end offsets relative to the
			// data; offsets[0] is the header size.
			if (dataStream == null) {
				dataStream = pkg.getClass().getResourceAsStream(pkg);
				byte val[] = new byte[2];
				dataStream.read(val);
				int cnt = (int) readUnsigned(val, 0, 2, true);
				offsets = new int[cnt + 1];
				byte d[] = new byte[cnt << 1];
				dataStream.read(d);
				offsets[0] = 2 + (cnt << 1);
				for (int i = 0; i < cnt; i++) {
					offsets[i + 1] = (int) readUnsigned(d, i << 1, 2, true) + offsets[0];
				}

				pkgIndex = -1;
				pkgId = idNewPackage;
			}
			// Skips from the end of the current entry; example: count 3 with ends {100, 250, 400}
			// gives offsets {8, 108, 258, 408}, and entry 2 right after opening skips 250 bytes
			// with pkgSize 150.
			dataStream.skip(offsets[subPackageIndex] - offsets[pkgIndex + 1]);
			pkgSize = offsets[subPackageIndex + 1] - offsets[subPackageIndex];
			pkgIndex = subPackageIndex;
		} catch (Exception e) {/* Ignored */
		}
	}

	/**
	 * Resets the package fields before closing; with no stream open the close throws and is
	 * swallowed, so the image cache and collection steps are skipped.
	 */
	public static void closePackage() {
		try {
			pkgSize = 0;
			pkgId = 1000;
			pkgIndex = 0;
			offsets = null;
			dataStream.close();
			dataStream = null;
			resetImageCache();
			collectGarbage();
		} catch (Exception e) {/* Ignored */
		}
	}

	/**
	 * Example: val 258, size 2 writes {1, 2}.
	 */
	public static void writeBigEndian(byte arr[], int off, long val, int size) {
		for (int i = 0; i < size; i++) {
			arr[off++] = (byte) (val >> (size - i - 1) * 8 & 255L);
		}

	}

	public static void initLists() {
		if (listsReady) {
			return;
		} else {
			listHeads = new byte[10];
			listItems = new byte[10][];
			listIndex = new byte[10][];
			listTails = new byte[10];
			listsReady = true;
			return;
		}
	}

	public static void freeLists() {
		listHeads = null;
		listItems = null;
		listIndex = null;
		listTails = null;
		listsReady = false;
		listCount = 0;
	}

	/**
	 * Creates a pool of size values, all free, and returns its number; at most ten pools fit.
	 */
	public static int createList(int size) {
		listItems[listCount] = new byte[size];
		resetList(listCount);
		return listCount++;
	}

	/**
	 * Hands out the value at the first free position and records where it sits; the head stops at
	 * the last slot, so that value can be handed out again.
	 */
	public static int listPop(int list) {
		byte i = listHeads[list];
		byte result = listItems[list][i];
		listIndex[list][result] = i;
		if (listHeads[list] + 1 < listItems[list].length) {
			listHeads[list]++;
		}
		return result;
	}

	public static int listSize(int list) {
		return listHeads[list];
	}

	/**
	 * Frees val by swapping it with the last value in use and shrinking the in-use part; returns
	 * -1 if val is not in use. A cursor on the removed position steps back so iteration does not
	 * skip the swapped-in value.
	 */
	public static int listRemove(int list, int val) {
		byte idx;
		if ((idx = listIndex[list][val]) == listTails[list]) {
			listTails[list]--;
		}
		byte items[] = listItems[list];
		if (idx >= listHeads[list]) {
			return -1;
		}
		listHeads[list]--;
		byte i = listHeads[list];
		items[idx] = items[i];
		listIndex[list][items[idx]] = idx;
		items[i] = (byte) val;
		listIndex[list][val] = i;
		return 0;
	}

	/**
	 * Advances the cursor over values in use, starting at the first when the cursor is -1; returns
	 * -1 and resets at the end.
	 */
	public static int listNext(int list) {
		if (listTails[list] < 0) {
			listFirst(list);
		} else {
			listTails[list]++;
		}
		byte ii;
		if ((ii = listTails[list]) < listHeads[list] && ii >= 0) {
			return listItems[list][ii];
		} else {
			listTails[list] = -1;
			return listTails[list];
		}
	}

	public static int listFirst(int list) {
		if (listHeads[list] == 0) {
			return listTails[list] = -1;
		} else {
			listTails[list] = 0;
			return listItems[list][0];
		}
	}

	/**
	 * Fills the pool with 0..len-1 in order, marks all free and gives it a fresh position map.
	 */
	public static void resetList(int list) {
		int len = listItems[list].length;
		for (int i = 0; i < len; i++) {
			listItems[list][i] = (byte) i;
		}

		listIndex[list] = new byte[len];
		listHeads[list] = 0;
	}

	/**
	 * Resource /42: a stage count and an offset table, then one record per stage. Each record
	 * reads in a fixed order that must match the file: four bytes, twenty shorts into scattered
	 * attribute slots, a byte, the stage time, two bytes, then count pairs of item and weight
	 * bytes.
	 */
	private static void loadStageData() {
		DataInputStream dataStream = null;
		try {
			String path = "/42";
			dataStream = new DataInputStream(path.getClass().getResourceAsStream(path));
			int k = dataStream.readUnsignedShort() & 0xffff;
			short k2 = 0;
			short stageOffsets[] = new short[k];
			for (int i = 0; i < k; i++) {
				stageOffsets[i] = (short) ((dataStream.readUnsignedShort() & 0xffff) - k2);
				k2 += stageOffsets[i];
			}

			GameData.stageAttrs = new short[k][];
			GameData.stageData = new byte[k][];
			GameData.stageTimes = new short[k];
			GameData.stageItems = new byte[k][];
			GameData.stageWeights = new short[k][];
			for (int i = 0; i < k; i++) {
				short attr[] = new short[20];
				byte attr12[] = new byte[7];
				attr12[2] = dataStream.readByte();
				attr12[3] = dataStream.readByte();
				attr12[4] = dataStream.readByte();
				attr12[5] = dataStream.readByte();
				attr[1] = dataStream.readShort();
				attr[3] = dataStream.readShort();
				attr[4] = dataStream.readShort();
				attr[0] = dataStream.readShort();
				attr[2] = dataStream.readShort();
				attr[5] = dataStream.readShort();
				attr[6] = dataStream.readShort();
				attr[7] = dataStream.readShort();
				attr[8] = dataStream.readShort();
				attr[9] = dataStream.readShort();
				attr[10] = dataStream.readShort();
				attr[11] = dataStream.readShort();
				attr[18] = dataStream.readShort();
				attr[12] = dataStream.readShort();
				attr[15] = dataStream.readShort();
				attr[13] = dataStream.readShort();
				attr[14] = dataStream.readShort();
				attr[16] = dataStream.readShort();
				attr[17] = dataStream.readShort();
				attr[19] = dataStream.readShort();
				attr12[0] = dataStream.readByte();
				GameData.stageTimes[i] = dataStream.readShort();
				attr12[1] = dataStream.readByte();
				attr12[6] = dataStream.readByte();
				byte s1[] = new byte[attr12[6]];
				short s2[] = new short[attr12[6]];
				for (int j = 0; j < attr12[6]; j++) {
					s1[j] = dataStream.readByte();
					s2[j] = dataStream.readByte();
				}

				GameData.stageAttrs[i] = attr;
				GameData.stageData[i] = attr12;
				GameData.stageItems[i] = s1;
				GameData.stageWeights[i] = s2;
			}

			dataStream.close();
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Starts the nudge animation on a new pair; does nothing with hints off, in mode type 1 or in
	 * scene 1.
	 */
	public static void startRacers() {
		if (!hintsOn) {
			return;
		}
		if (GameData.modeType == 1 || sceneId == 1) {
			return;
		}
		if (racers == null) {
			racers = new Racer[2];
		}
		stateSave = lastTimeMs;
		raceStage = 0;
		raceTicks = 0;
		if (racers[0] != null) {
			clearRacers();
		}
	}

	public static void setRacers(Racer a, Racer b) {
		racers[0] = a;
		racers[1] = b;
	}

	private static void clearRacers() {
		if (racers[0] != null) {
			racers[0].offsetX = 0;
			racers[0].offsetY = 0;
		}
		if (racers[1] != null) {
			racers[1].offsetX = 0;
			racers[1].offsetY = 0;
		}
		racers[0] = null;
		racers[1] = null;
	}

	/**
	 * Nudges the two pieces apart and back: ticks 0-15 follow a 0..8..1 triangle, moving them
	 * horizontally up to 42 * 8 / 32 = 10 pixels when in one row, else vertically up to 28 * 8 /
	 * 24 = 9 pixels, in opposite directions. Ticks 16-20 pause, then the stage advances; at stage
	 * 2, or once either piece is the active one, the pair is cleared.
	 */
	public static void updateRacers() {
		if (!hintsOn) {
			return;
		}
		if (GameData.modeType == 1 || sceneId == 1) {
			return;
		}
		if (racers != null && racers[0] != null) {
			if (raceStage != 2 && GameData.activeRacer != racers[0] && GameData.activeRacer != racers[1]) {
				boolean sameRow = racers[0].row == racers[1].row;
				if (raceTicks < 16) {
					int nStepX = raceTicks >= 8 ? 16 - raceTicks : raceTicks;
					int x = !sameRow ? 0 : 42 * nStepX / 32;
					int y = !sameRow ? -28 * nStepX / 24 : 0;
					racers[0].offsetX = x;
					racers[0].offsetY = y;
					racers[1].offsetX = -x;
					racers[1].offsetY = -y;
					GameData.markDirty(racers[1]);
					GameData.markDirty(racers[0]);
					racers[1].getBoard().place(racers[1], racers[1].getCell(), false);
					racers[0].getBoard().place(racers[0], racers[0].getCell(), false);
				}
				if (++raceTicks > 20) {
					raceTicks = 0;
					raceStage++;
				}
			} else {
				clearRacers();
			}
		}
	}

	/**
	 * Kinds 0 and 4 force a full redraw; kind 2 restarts the panel animation.
	 */
	public static void setOutcome(int code, int kind) {
		outcomeCode = code;
		outcomeKind = kind;
		outcomeBlink = 0;
		if (outcomeKind == 0 || outcomeKind == 4) {
			GameData.redrawAll = true;
		} else if (kind == 2) {
			outcomeAnim = 0;
		}
	}

	/**
	 * The panel grows over four frames: frame 1 fills the right half only, frames 2-4 the full
	 * width, and text appears from frame 4. Kind 4 shows its second line blinking until it has
	 * blinked more than twice, then steadily.
	 */
	public static void drawOutcome() {
		if (GameData.showOutcome) {
			if (outcomeKind == 4) {
				setClipRect(0, 0, 176, 204);
				Renderer.setStyle(512);
				Renderer.lineSpacing = 12;
				Renderer.drawText(textData, 104, 88, 57);
				if (frameTick % 12 >= 2 || outcomeBlink > 2) {
					Renderer.setStyle(0x204);
					Renderer.drawText(textData, 157, 88, 69);
					if (frameTick % 12 == 11) {
						outcomeBlink++;
					}
				}
			} else if (outcomeAnim > 0 && outcomeKind != 0) {
				setClipRect(0, 0, 176, 204);
				int x = outcomeAnim != 1 ? 0 : 88;
				int w = outcomeAnim != 1 ? 176 : 88;
				graphics.setColor(0x89d891);
				graphics.fillRect(x, 58, w, 63);
				graphics.setColor(0xbaf3ba);
				graphics.fillRect(x, 67, w, 53);
				if (GameData.outcomeSprite != null) {
					GameData.outcomeSprite.draw();
				}
				if (outcomeCode >= 0 && outcomeAnim >= 4) {
					Renderer.setStyle(512);
					Renderer.lineSpacing = 6;
					Renderer.drawWrappedText(textData, outcomeCode, 88, outcomeKind != 3 ? 69 : 80);
					Renderer.drawText(textData, 104, 88, 57);
					if (frameTick % 12 > 2) {
						Renderer.lineSpacing = 12;
						Renderer.drawText(textData, 138, 88, 126);
					}
					if (outcomeKind == 3) {
						Renderer.setStyle(0x1200);
						Renderer.lineSpacing = 16;
						Renderer.drawText(textData, 105, 88, 68);
					}
				}
			}
			Renderer.setStyle(256);
			Renderer.drawText(textData, GameData.paused ? 48 : 16, 0, 193);
			if (outcomeAnim < 4) {
				outcomeAnim++;
			}
		}
	}

	private static void loadSounds(int start, int end) {
		for (int i = start; i <= end; i++) {
			loadSound(i);
		}
		closePackage();
	}

	/**
	 * Sounds 0-9 come from package 2, with the format picked by the first data byte; 10-15 are
	 * MIDI resources named index - 7, so 12 loads "/5". Failures are logged and leave the slot
	 * empty.
	 */
	private static void loadSound(int index) {
		InputStream bais = null;
		try {
			if (players == null) {
				players = new Player[16];
			}
			if (players[index] == null) {
				int sig = -1;
				if (inRange(index, 0, 9)) {
					switchPackage(2, index);
					byte d[] = new byte[pkgSize];
					dataStream.read(d);
					// detect the format from the first byte of the data
					for (int i = 0; i < soundSignatures.length; i++) {
						if (d[0] == soundSignatures[i]) {
							bais = new ByteArrayInputStream(d);
							sig = i;
							break;
						}
					}

					if (bais != null) {
						players[index] = Manager.createPlayer(bais, mimeTypes[sig]);
						bais.close();
						players[index].realize();
					}
				} else {
					String midi = (new StringBuffer()).append("/").append(index - 10 + 3).toString();
					InputStream resourceAsStream = midi.getClass().getResourceAsStream(midi);
					players[index] = Manager.createPlayer(resourceAsStream, "audio/midi");
					players[index].realize();
					resourceAsStream.close();
				}
			}
		} catch (Exception e) {
			System.out.println((new StringBuffer()).append("Error while load sound ! ").append(e.getMessage()).toString());
		}
		collectGarbage();
	}

	/**
	 * Stops, closes and forgets one player.
	 */
	private static void releaseSound(int index) {
		if (index < 0 || players == null || players[index] == null) {
			return;
		}
		stopSound(index);
		players[index].close();
		players[index] = null;
		collectGarbage();
	}

	/**
	 * Starts a sound unless volume is 0. A playing sound of the same index, or any sound above 9,
	 * is never interrupted. Sounds 7-9 are skipped in mode type 2, and also while a lower-numbered
	 * one of them plays. Volume maps to level volume * 33, so 2 gives 66.
	 */
	public static void playSound(int index) {
		if (0 == volume || index < 0) {
			return;
		}
		// 32770 sets bits 1 and 15, marking sounds 1 and 15 as looping. A non-looping sound that
		// has stopped playing is cleaned up first.
		if (currentSound >= 0 && players[currentSound].getState() != Player.STARTED && (32770 & 1 << currentSound) == 0) {
			stopCurrentSound();
		}
		if (currentSound >= 0 && (currentSound == index || currentSound > 9)) {
			return;
		}
		if (inRange(index, 7, 9) && (GameData.modeType == 2 || inRange(currentSound, 7, 9) && index > currentSound)) {
			return;
		}
		if (currentSound >= 0) {
			stopCurrentSound();
		}
		try {
			if (players == null || players[index] == null) {
				loadSound(index);
				closePackage();
			}
			Player p;
			if ((p = players[index]) != null) {
				((VolumeControl) p.getControl("VolumeControl")).setLevel(volume * 33);
				p.addPlayerListener(GloftMTOS.listener);
				// sounds 1 and 15 loop
				if ((32770 & 1 << index) != 0) {
					p.setLoopCount(-1);
				}
				p.start();
				currentSound = index;
			}
		} catch (Exception e) {
			stopCurrentSound();
			currentSound = -1;
			System.out.println((new StringBuffer()).append("play sound error! ").append(e.getMessage()).append(index).toString());
		}
	}

	/**
	 * -1 when not loaded, 1 while started, 0 otherwise.
	 */
	public static int getSoundState(int index) {
		if (index < 0 || players == null || players[index] == null) {
			return -1;
		}
		if (players[index].getState() == Player.STARTED) {
			return 1;
		}
		return 0;
	}

	private static void stopSound(int index) {
		if (index < 0 || players == null || players[index] == null) {
			return;
		}
		try {
			players[index].removePlayerListener(GloftMTOS.listener);
			if (players[index].getState() == Player.STARTED) {
				players[index].stop();
			}
			// After stop, a PREFETCHED player is deallocated so the player returns to REALIZED
			// and keeps its data.
			if (players[index].getState() == Player.PREFETCHED) {
				players[index].deallocate();
			}
		} catch (Exception e) {
			System.out.println((new StringBuffer()).append("stop sound error! ").append(e.getMessage()).append(index).toString());
		}
		if (currentSound == index) {
			currentSound = -1;
		}
	}

	/**
	 * Example: 30 gives 11, and 46 gives soundMapB[2], which is 11.
	 */
	public static int soundIndexFor(int stateIndex) {
		int index = 0;
		if (inRange(stateIndex, 0, 23)) {
			index = soundMapA[stateIndex];
		} else if (inRange(stateIndex, 24, 43)) {
			index = 11;
		} else {
			index = soundMapB[stateIndex - 44];
		}

		return index;
	}

	private static void loadSoundsForState() {
		// Play mode 0 loads the stage's three sounds: stageIndex 1 uses entries 3-5, sounds 10, 14
		// and 15.
		if (GameData.getPlayMode() == 0) {
			for (int i = 0; i < 3; i++) {
				int idx = GameData.stageIndex * 3 + i;
				loadSound(soundIndexFor(idx));
			}

		} else if (GameData.getPlayMode() == 2) {
			loadSound(soundMapB[GameData.stageIndex]);
		} else {
			loadSound(11);
		}
	}

	/**
	 * Releases the MIDI players 10 to 15.
	 */
	public static void releaseSoundRange() {
		for (int i = 10; i <= 15; i++) {
			releaseSound(i);
		}
	}

	public static void stopCurrentSound() {
		stopSound(currentSound);
	}

	/**
	 * Only the first interruption is kept until it is resumed.
	 */
	private static void saveInterruptedSound() {
		if (interruptedSound != -1) {
			return;
		}
		interruptedState = (gameMode << 16) + GameData.state;
		System.out.println((new StringBuffer()).append("s_gameStateWhenSoundInterrupted = ").append(interruptedState).toString());
		interruptedSound = currentSound;
		System.out.println((new StringBuffer()).append("s_soundInterrupted = ").append(interruptedSound).toString());
	}

	private static void resumeInterruptedSound() {
		if (interruptedSound == -1) {
			return;
		}
		if (interruptedState != (gameMode << 16) + GameData.state) {
			return;
		}
		System.out.println((new StringBuffer()).append("sound resume : ").append(interruptedSound).toString());
		playSound(interruptedSound);
		interruptedSound = -1;
		interruptedState = -1;
		lastTimeMs = currentTimeMillis();
	}

	/**
	 * On end of media or error, the current sound is stopped unless it loops; the event's player
	 * is not checked.
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {
		try {
			if (event.equals(END_OF_MEDIA) || event.equals(ERROR)) {
				if ((32770 & 1 << currentSound) == 0) {
					stopCurrentSound();
				}
			}
		} catch (Exception exception) {/* Ignored */}
	}

	/**
	 * Opens resource /39 for the read helpers, or closes it.
	 */
	private static void openStream(boolean open) {
		try {
			if (open) {
				resourceStream = new DataInputStream(new Object().getClass().getResourceAsStream("/39"));
			} else {
				resourceStream.close();
				resourceStream = null;
			}
		} catch (final Exception exception) {/* Ignored */}
	}

	/**
	 * The read helpers return null when the stream fails or runs short.
	 */
	private static byte[] readBytes(int len) {
		try {
			byte bs[] = new byte[len];
			resourceStream.readFully(bs);
			return bs;
		} catch (Exception e) {
			return null;
		}
	}

	public static short[] readShorts(int len) {
		try {
			short ss[] = new short[len];
			for (int i = 0; i < len; i++) {
				ss[i] = resourceStream.readShort();
			}

			return ss;
		} catch (Exception e) {
			return null;
		}
	}

	public static int[] readInts(int len) {
		try {
			int is[] = new int[len];
			for (int i = 0; i < len; i++) {
				is[i] = resourceStream.readInt();
			}

			return is;
		} catch (Exception e) {
			return null;
		}
	}

	// Loads the static game tables from resource /39; skipped blocks are read and dropped
	private static void loadGameData() {
		// The reads must keep the file's order; a short read leaves that table and all later ones
		// null.
		openStream(true);
		bigData = readBytes(2796);
		Entity.speedTable = readBytes(8);
		Entity.pathTable = readShorts(40);
		Entity.colorTable = readBytes(4);
		readShorts(4);
		GameData.levelBytes = readBytes(1092);
		GameData.levelShorts = readShorts(728);
		GameData.paramTable = readShorts(9);
		Entity.frameTable = readShorts(4);
		readInts(18);
		Level.layoutTable = readShorts(69);
		Level.linkTable = readShorts(27);
		Level.itemTable = readShorts(60);
		Level.colorTable = readShorts(8);
		Level.positionTable = readShorts(54);
		openStream(false);
	}
}
