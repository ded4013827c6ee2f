// Menus: items built from the tables of /39, their keys and drawing, and the loading screen

public final class Level {

	// key masks: arrows or 2/4/6/8, fire or 5, and the soft keys
	public static final int KEY_RIGHT = 0x801;
	/**
	 * Each mask ORs the bits of several keys, so a single isKeyJustPressed test accepts any of
	 * them, as play and update do when they pass KEY_SOFT_LEFT | KEY_SOFT_RIGHT.
	 */
	public static final int KEY_UP = 0x82;
	public static final int KEY_LEFT = 0x204;
	public static final int KEY_DOWN = 0x2008;
	public static final int KEY_FIRE = 0x410;
	public static final int KEY_SOFT_RIGHT = 0x20000;
	public static final int KEY_SOFT_LEFT = 0x40000;
	// item actions (layoutTable's middle column)
	static final int LINK = 1;
	static final int VOLUME = 2;
	static final int HINTS = 3;
	static final int LANGUAGE = 4;
	static final int YES = 5;
	static final int NO = 6;
	static final int STORY = 7;
	static final int FREE_PLAY = 8;
	static final int TIME_ATTACK = 9;
	static final int LEVEL = 10;
	static final int RESUME = 11;
	static final int RESTART = 12;
	static final int CONFIRM = 13;

	/**
	 * One row of items per menu id from 0 to 29; a null row means that menu is not loaded, and
	 * build rebuilds only the rows that are loaded.
	 */
	public static Level menus[][] = new Level[30][];
	public static int currentMenu = -1;
	public static int menuCursor;
	public static int menuValues[];
	public static int lastFrame;
	public static boolean needsReload;
	public static int storyUnlocked;
	public static boolean bonusUnlocked;
	public static int startOption;
	public static int languageIndex;
	public static short layoutTable[];
	public static short linkTable[];
	public static short itemTable[];
	public static short colorTable[];
	public static short positionTable[];
	private static int nextMenu = -1;
	private static boolean dirty;
	private static int loadingStep;
	// what menu 18 asks for (0 reset data, 1 exit, 2 quit the level) and where No goes
	private static int confirmJob;
	private static int confirmBack;
	/**
	 * One menu item: text is a string index, action comes from layoutTable, and value is the menu
	 * to open for a link, the current setting for a setting, or the job for CONFIRM.
	 */
	public int text;
	public int action;
	public int value;

	public static void loadRange(int a, int b) {
		for (int m = a; m <= b; m++) {
			make(m, false);
		}
	}

	public static void unloadRange(int a, int b) {
		for (int m = a; m <= b; m++) {
			menus[m] = null;
		}
	}

	// Rebuilds the loaded menus without the items whose condition fails
	public static void build() {
		for (int m = 0; m < 30; m++) {
			if (menus[m] != null) {
				make(m, true);
			}
		}
	}

	/**
	 * itemTable holds a pair per menu (first layoutTable row, item count), and layoutTable holds
	 * three shorts per item; for example, a menu of 5 items with FREE_PLAY hidden keeps 4.
	 */
	private static void make(int m, boolean hide) {
		int first = itemTable[2 * m];
		int n = itemTable[2 * m + 1];
		Level items[] = new Level[n];
		int k = 0;
		for (int i = first; i < first + n; i++) {
			int action = layoutTable[3 * i + 1];
			if (hide && (action == FREE_PLAY && storyUnlocked == 0 || action == TIME_ATTACK && !bonusUnlocked)) {
				continue;
			}
			Level item = new Level();
			item.text = layoutTable[3 * i];
			item.action = action;
			item.value = layoutTable[3 * i + 2];
			items[k++] = item;
		}
		// The row is copied to its exact size so that menus[m].length counts only the shown items,
		// which update relies on for wrapping the cursor and for treating an empty menu.
		menus[m] = new Level[k];
		System.arraycopy(items, 0, menus[m], 0, k);
	}

	// Opens menu m without the items whose condition fails, its settings showing their current values
	public static void open(int m) {
		// The menu is rebuilt on every open, so an item unlocked since the last visit appears, and
		// stored values are replaced by the live settings.
		make(m, true);
		currentMenu = m;
		menuCursor = 0;
		Level items[] = menus[m];
		for (int i = 0; i < items.length; i++) {
			int a = items[i].action;
			if (a == VOLUME) {
				items[i].value = GameCanvas.volume;
			} else if (a == HINTS) {
				items[i].value = GameCanvas.hintsOn ? 1 : 0;
			} else if (a == LANGUAGE) {
				items[i].value = languageIndex;
			} else if (a == LEVEL) {
				items[i].value = GameData.lastSelection;
			}
		}
		fill();
		// The splash measures its 36-tick wait from this tick.
		lastFrame = GameCanvas.frameTick;
		invalidate();
		// an in-game menu is drawn over a fresh copy of the frozen board
		if (GameCanvas.gameMode == 2) {
			GameData.redrawAll = true;
		}
	}

	/**
	 * menuValues flattens the open menu into (text, action, value) triples and goes stale when an
	 * item's value changes, so select calls fill again.
	 */
	private static void fill() {
		Level items[] = menus[currentMenu];
		menuValues = new int[3 * items.length];
		for (int i = 0; i < items.length; i++) {
			menuValues[3 * i] = items[i].text;
			menuValues[3 * i + 1] = items[i].action;
			menuValues[3 * i + 2] = items[i].value;
		}
	}

	public static void setNext(int m) {
		nextMenu = m;
	}

	public static void invalidate() {
		dirty = true;
	}

	public static void reset() {
		currentMenu = -1;
		menuValues = null;
	}

	/**
	 * Needs an open, non-empty menu; update checks n before every call.
	 */
	public static Level getCurrent() {
		return menus[currentMenu][menuCursor];
	}

	// Returns to the main menu: loads state 8 and starts the title music
	public static void toMainMenu() {
		GameCanvas.loadAll(8);
		GameCanvas.setGameMode(1);
		open(3);
		GameCanvas.playSound(0);
	}

	public static void update() {
		// A menu requested with setNext opens at the start of the next update, and the loading
		// step starts again from 0.
		if (nextMenu >= 0) {
			open(nextMenu);
			nextMenu = -1;
			loadingStep = 0;
		}
		// a state load may have dropped the open menu
		if (needsReload) {
			needsReload = false;
			if (currentMenu >= 0 && menus[currentMenu] == null) {
				reset();
			}
			invalidate();
		}
		// While game mode is 3, only the loading screen runs: no keys are read and no menu is
		// drawn.
		if (GameCanvas.gameMode == 3) {
			updateLoading();
			return;
		}
		int m = currentMenu;
		if (m < 0) {
			return;
		}
		if (m == 0) {
			// the splash: no strings are loaded yet
			if (dirty) {
				GameCanvas.fillColoredRect(0, 0, 176, 204, rgb(colorTable[0]));
				Renderer.sprites[33].drawFrame(0, 40, 86);
				dirty = false;
			}
			if (GameCanvas.frameTick - lastFrame > 36 || GameCanvas.isKeyJustPressed(-1)) {
				GameCanvas.loadAll(2);
				GameCanvas.loadAll(4);
				open(1);
			}
			return;
		}
		int n = menus[m].length;
		if (GameCanvas.isKeyJustPressed(KEY_SOFT_RIGHT)) {
			back();
		} else if (GameCanvas.isKeyJustPressed(KEY_FIRE | KEY_SOFT_LEFT)) {
			// An empty menu shows a wrapped message instead of items, so fire acts as back.
			if (n == 0) {
				back();
			} else {
				Level item = getCurrent();
				int a = item.action;
				if (a == LEVEL) {
					// The level's stage row is its id modulo 8; for example, level 13 uses row 5,
					// in play mode 1.
					GameCanvas.startLevel(item.value, item.value % 8, 1);
				} else if (a == VOLUME || a == HINTS || a == LANGUAGE) {
					change(item, 1);
				} else {
					item.select(item.value);
				}
			}
		} else if (n > 0 && GameCanvas.isKeyJustPressed(KEY_UP)) {
			// Adding n - 1 instead of subtracting 1 keeps the modulo non-negative: with cursor 0
			// and 4 items the result is 3.
			menuCursor = (menuCursor + n - 1) % n;
			invalidate();
		} else if (n > 0 && GameCanvas.isKeyJustPressed(KEY_DOWN)) {
			menuCursor = (menuCursor + 1) % n;
			invalidate();
		} else if (n > 0 && GameCanvas.isKeyJustPressed(KEY_LEFT)) {
			change(getCurrent(), -1);
		} else if (n > 0 && GameCanvas.isKeyJustPressed(KEY_RIGHT)) {
			change(getCurrent(), 1);
		}
		if (dirty && currentMenu >= 0 && GameCanvas.gameMode != 3) {
			draw();
		}
	}

	// Steps a setting (wrapping) or the level choice (clamped) and applies it
	private static void change(Level item, int d) {
		int a = item.action;
		// For LEVEL the step is clamped to 0 through min(clearedStages, 23); a step past either
		// end is ignored and nothing changes.
		int v = item.value + d;
		if (a == LEVEL) {
			int max = Math.min(GameData.clearedStages, 23);
			if (v >= 0 && v <= max) {
				item.select(v);
			}
		} else if (a == VOLUME || a == HINTS || a == LANGUAGE) {
			// Settings wrap around their range: volume 3 + 1 gives (4 + 4) % 4 = 0, and volume 0 -
			// 1 gives (-1 + 4) % 4 = 3.
			int range = a == VOLUME ? 4 : a == HINTS ? 2 : 6;
			item.select((v + range) % range);
			if (a == VOLUME) {
				// a sample at the new volume
				GameCanvas.playSound(2);
			}
		}
	}

	private static void back() {
		int m = currentMenu;
		// Back from the confirm menu returns to the menu that asked, back from pause resumes play,
		// and elsewhere back follows linkTable; menus 27 and up, or those with a negative link,
		// ignore the key.
		if (m == 18) {
			open(confirmBack);
		} else if (m == 26) {
			GameData.changeState(GameData.pausedState);
		} else if (m < 27 && linkTable[m] >= 0) {
			// Leaving menu 4 or 19 saves the record first.
			if (m == 4 || m == 19) {
				GameCanvas.saveLoadRecord(true);
			}
			open(linkTable[m]);
		}
	}

	// Sets this item's value and applies it: a link opens its menu, a setting takes the value
	public void select(int v) {
		// The value is stored before the switch, so links and other returning cases also keep it.
		value = v;
		switch (action) {
		case LINK:
		case FREE_PLAY:
			open(v);
			return;
		case VOLUME:
			GameCanvas.volume = v;
			if (v == 0) {
				GameCanvas.stopCurrentSound();
			}
			break;
		case HINTS:
			GameCanvas.hintsOn = v != 0;
			break;
		case LANGUAGE:
			languageIndex = v;
			GameCanvas.loadStrings();
			break;
		case LEVEL:
			GameData.lastSelection = v;
			break;
		case YES:
			// Menu 1 is the first menu opened after the splash; there, Yes turns sound on at
			// volume 2 if it was off, and No sets it to 0, and both save and go to the main menu.
			if (currentMenu == 1) {
				if (GameCanvas.volume == 0) {
					GameCanvas.volume = 2;
				}
				answerSound();
			} else {
				confirm();
			}
			return;
		case NO:
			if (currentMenu == 1) {
				GameCanvas.volume = 0;
				answerSound();
			} else {
				open(confirmBack);
			}
			return;
		case STORY:
			// Story mode resumes at the first uncleared level, capped at 23.
			int s = Math.min(GameData.clearedStages, 23);
			GameCanvas.startLevel(s, s % 8, 0);
			return;
		case TIME_ATTACK:
			GameCanvas.startLevel(24, 0, 2);
			return;
		case RESUME:
			GameData.changeState(GameData.pausedState);
			return;
		case RESTART:
			GameCanvas.startLevel(GameData.levelId, GameData.stageIndex, GameData.getPlayMode());
			return;
		case CONFIRM:
			// The item's value picks the job, and the current menu is kept for No and back.
			confirmJob = v;
			confirmBack = currentMenu;
			open(18);
			return;
		}
		// Only the setting cases reach this point; the other cases return after opening a menu or
		// starting play.
		if (currentMenu >= 0) {
			fill();
		}
		invalidate();
	}

	private static void answerSound() {
		GameCanvas.saveLoadRecord(true);
		toMainMenu();
	}

	private static void confirm() {
		// Job 0 returns to the menu that asked, job 1 stops the main loop, and any other job
		// leaves for the main menu.
		if (confirmJob == 0) {
			GameCanvas.resetRecordStore();
			open(confirmBack);
		} else if (confirmJob == 1) {
			GameCanvas.running = false;
		} else {
			toMainMenu();
		}
	}

	// The loading screen: one loading step of the level's state per frame
	private static void updateLoading() {
		// The state bit is 256 shifted by the stage row's theme index; loadStep returns the step
		// it reached, and the next frame continues one step later.
		int state = 256 << GameData.stageData[GameCanvas.loadMode][1];
		loadingStep = GameCanvas.loadStep(state, loadingStep) + 1;
		int w = 120;
		// The bar stays full at 120 px until the counts are known or step 137 is reached; with 30
		// of 60 items it is 60 px wide.
		if (GameCanvas.loadedCount > 0 && loadingStep < 137) {
			w = 120 * GameCanvas.loadingCount / GameCanvas.loadedCount;
		}
		GameCanvas.fillColoredRect(0, 0, 176, 204, rgb(colorTable[0]));
		Renderer.setStyle(0x200 | colorTable[1]);
		Renderer.drawText(GameCanvas.textData, positionTable[4], 88, positionTable[5] - 20);
		GameCanvas.graphics.setColor(0xffffff);
		GameCanvas.drawFrame(26, positionTable[5], 124, 10);
		GameCanvas.fillColoredRect(28, positionTable[5] + 2, w, 6, rgb(colorTable[5]));
	}

	private static void draw() {
		int m = currentMenu;
		Level items[] = menus[m];
		// positionTable holds two shorts per menu: the title's string index (negative means no
		// title) and the y of the first item, with items placed 16 px apart.
		int y = positionTable[2 * m + 1];
		if (GameCanvas.gameMode == 2) {
			// in-game menus are a panel over the frozen board
			GameCanvas.fillColoredRect(8, y - 24, 160, items.length * 16 + 30, rgb(colorTable[6]));
		} else {
			GameCanvas.fillColoredRect(0, 0, 176, 204, rgb(colorTable[0]));
		}
		GameCanvas.setClipRect(0, 0, 176, 204);
		if (positionTable[2 * m] >= 0) {
			Renderer.setStyle(0x200 | colorTable[1]);
			Renderer.drawText(GameCanvas.textData, positionTable[2 * m], 88, y - 20);
		}
		if (items.length == 0) {
			Renderer.setStyle(0x2200 | colorTable[2]);
			Renderer.lineSpacing = 1;
			// Menu 7 shows string 32, and any other empty menu shows string 36.
			Renderer.drawWrappedText(GameCanvas.textData, m == 7 ? 32 : 36, 88, y);
		}
		for (int i = 0; i < items.length; i++) {
			Level item = items[i];
			StringBuffer sb = new StringBuffer(GameCanvas.getString(item.text));
			int a = item.action;
			if (a == VOLUME) {
				sb.append(' ').append(item.value);
			} else if (a == HINTS) {
				// Hints show string 24 or 25 and a language shows 26 plus its index; a level shows
				// world and stage counted from 1, so value 13 reads 3-4.
				sb.append(' ').append(GameCanvas.getString(24 + item.value));
			} else if (a == LANGUAGE) {
				sb.append(' ').append(GameCanvas.getString(26 + item.value));
			} else if (a == LEVEL) {
				sb.append(' ').append(item.value / 5 + 1).append('-').append(item.value % 5 + 1);
			}
			if (i == menuCursor) {
				GameCanvas.fillRectColored(16, y + 16 * i - 1, 144, 14, rgb(colorTable[4]));
			}
			Renderer.setStyle(0x200 | (i == menuCursor ? colorTable[3] : colorTable[2]));
			Renderer.drawText(GameCanvas.stringToBytes(sb.toString()), -1, 88, y + 16 * i);
		}
		// soft key labels
		Renderer.setStyle(0x2100);
		Renderer.drawText(GameCanvas.textData, 33, 2, 193);
		// The right soft label appears under the same conditions in which back acts.
		if (m == 18 || m == 26 || m < 27 && linkTable[m] >= 0) {
			Renderer.setStyle(0x2300);
			Renderer.drawText(GameCanvas.textData, 34, 174, 193);
		}
		dirty = false;
	}

	// colours in the table are 0xRGB
	static int rgb(int c) {
		// Each 4-bit channel is doubled into 8 bits by multiplying by 0x11, so 0xF80 becomes
		// 0xFF8800.
		return (c >> 8 & 15) * 0x110000 | (c >> 4 & 15) * 0x1100 | (c & 15) * 0x11;
	}
}
