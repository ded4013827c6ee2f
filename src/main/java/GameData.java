import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// One level: its setup from the stage tables, the rules of play, the board and the save fields

public final class GameData {
	// the board's top edge on screen; blocks are 14 px
	static final int BOARD_Y = 62;
	// 0 intro panel, 4 play, 8 outcome panel, 16 an in-game menu is open
	public static int state;
	public static boolean paused;
	public static boolean redrawAll;
	public static int modeType;
	public static int columns;
	public static int boardX;
	public static int cursorColumn;
	public static int cursorRow;
	public static int targetColumn;
	public static int launchCount;
	// [0] ms played, [3] lives lost
	public static int counters[] = new int[4];
	public static int score;
	public static int goalAmount;
	public static int timeLimit;
	public static int hudStyle;
	public static int barStartX;
	public static int themeIndex;
	public static int world;
	public static int stage;
	public static int levelId;
	public static int stageIndex;
	public static Racer activeRacer;
	public static Racer blocks[];
	public static Entity comboEffect;
	public static Entity bonusEffect;
	public static Entity outcomeSprite;
	public static boolean showOutcome;
	public static Image backgroundImage;
	public static byte stageData[][];
	public static short stageAttrs[][];
	public static short stageTimes[];
	public static byte stageItems[][];
	public static short stageWeights[][];
	public static byte levelBytes[];
	public static short levelShorts[];
	public static short paramTable[];
	public static int clearedStages;
	public static int maxStage;
	public static int maxLevel;
	public static int bestRank;
	public static int unlockFlags;
	public static int lastSelection;
	public static int progressFlags;
	public static int difficulty = 1;
	public static boolean hintsShown;
	public static boolean extraOption;
	public static boolean firstPlay;
	public static boolean endingSeen;
	public static byte scoreTable[];
	public static int scoreTotal;
	// set when a block lands or moves, so the board is searched for lines
	public static boolean checkLines;
	// the state that the pause menu returns to
	static int pausedState;
	private static int playMode;
	private static int blockList;
	static int fallStep;
	static int spawnStep;
	private static int fallTimer;
	private static int spawnTimer;
	private static int idleTime;
	private static int chain;
	private static boolean danger;
	private static boolean won;
	private static boolean cacheDirty;
	private static boolean settled[];
	private static boolean hit[];

	public static int getPlayMode() {
		return playMode;
	}

	public static int getSetting(int n) {
		return stageAttrs[stageIndex][n];
	}

	// Entry i of the score table: 0-43 best score per level, 44 the total
	public static int readScore(int i, int size) {
		return (int) GameCanvas.readUnsigned(scoreTable, i * size, size, true);
	}

	public static void initScoreTable() {
		scoreTable = new byte[45 * 4];
	}

	// Sets the level up from loadStart (level id), loadMode (stage row) and loadArg (play mode)
	public static void prepareLevel() {
		levelId = GameCanvas.loadStart;
		stageIndex = GameCanvas.loadMode;
		playMode = GameCanvas.loadArg;
		byte d[] = stageData[stageIndex];
		modeType = d[0];
		themeIndex = d[1];
		hudStyle = d[2];
		columns = d[3];
		// Story numbers levels five to a world: level 7 is world 1, stage 2. Time attack uses the
		// stage row as the stage.
		world = playMode == 2 ? 0 : levelId / 5;
		stage = playMode == 2 ? stageIndex : levelId % 5;
		goalAmount = getSetting(0);
		timeLimit = stageTimes[stageIndex];
		// Step times are scaled by the difficulty's percentage: a setting of 500 with 120 gives
		// 600 ms.
		fallStep = getSetting(2) * paramTable[difficulty] / 100;
		spawnStep = getSetting(3) * paramTable[difficulty] / 100;
		// Centres the board: minus binds before the shift, so 8 columns give (176 - 112) >> 1 =
		// 32.
		boardX = 176 - columns * 14 >> 1;
		// a list counts one id less than its length, and a full board holds one block per cell
		blocks = new Racer[columns * Racer.ROWS + 1];
		blockList = GameCanvas.createList(blocks.length);
		// One flag per board cell, indexed like Racer.grid.cells.
		settled = new boolean[blocks.length - 1];
		hit = new boolean[blocks.length - 1];
		counters = new int[4];
		score = 0;
		launchCount = 0;
		chain = 0;
		fallTimer = 0;
		spawnTimer = 0;
		idleTime = 0;
		danger = false;
		cursorColumn = columns >> 1;
		cursorRow = Racer.ROWS - 1;
		activeRacer = null;
		paused = false;
		GameCanvas.lastDrawn = 0;
		Entity.entities[0] = new Entity(30, 0, 148, 44, 0);
		Entity.entities[1] = new Entity(31, 0, 4, 44, 0);
		Entity.visible[0] = true;
		Entity.visible[1] = true;
		Entity.count = 2;
		Entity.shield = new Entity(32, 1, 144, 44, 0);
		// Energy starts full at the goal amount, so in mode type 2 the goal is the foe's energy.
		Entity.maxEnergy = goalAmount;
		Entity.energy = goalAmount;
		Entity.state = 0;
		GameCanvas.updateHudValues();
		GameCanvas.setOutcome(-1, 4);
		showOutcome = true;
		state = 0;
	}

	// Clears what a level leaves behind
	public static void resetLevel() {
		state = 0;
		paused = false;
		showOutcome = false;
		comboEffect = null;
		bonusEffect = null;
		outcomeSprite = null;
		activeRacer = null;
		GameCanvas.transitionActive = false;
		GameCanvas.setMessage(0);
		GameCanvas.flashTimer = 0;
	}

	public static void releaseBlocks() {
		blocks = null;
		Racer.grid = null;
		Racer.gridCache = null;
		settled = null;
		hit = null;
	}

	// 26 opens the pause menu; any other state closes the menus and redraws everything
	public static void changeState(int s) {
		if (s == 26) {
			// Kept so that Resume and the soft key bring back the state the menu interrupted.
			pausedState = state;
			paused = true;
			state = 16;
			Level.open(26);
		} else {
			state = s;
			paused = false;
			Level.reset();
			redrawAll = true;
		}
	}

	// The board image is drawn again on the next frame
	public static void markDirty(Racer r) {
		cacheDirty = true;
	}

	public static void updateFrame() {
		int s = state;
		boolean full = redrawAll;
		if (full) {
			GameCanvas.fillRectColored(0, 0, 176, 204, 0);
			GameCanvas.dirtyFlags = -1;
			redrawAll = false;
			Level.invalidate();
		}
		int dt = (int) GameCanvas.frameDelta;
		if (s == 0) {
			GameCanvas.screenMode = 8;
			if (Entity.state == 6) {
				endLevel(true);
			} else if (GameCanvas.isKeyJustPressed(Level.KEY_FIRE)) {
				startPlay();
			} else if (GameCanvas.isKeyJustPressed(Level.KEY_SOFT_LEFT | Level.KEY_SOFT_RIGHT)) {
				changeState(26);
			}
		} else if (s == 4) {
			play(dt);
		} else if (s == 8) {
			// Any key finishes, but only once outcomeAnim has reached 4.
			if (GameCanvas.outcomeAnim >= 4 && GameCanvas.isKeyJustPressed(-1)) {
				finish();
			}
		}
		// a finished or restarted level has left the game mode
		if (GameCanvas.gameMode != 2) {
			return;
		}
		// the intro and a full redraw are transitions, which draw the HUD labels
		GameCanvas.transitionActive = state == 0 || full;
		// With a menu open the board is left as drawn, unless everything is redrawn.
		if (s != 16 || full) {
			drawBoard();
		}
		GameCanvas.drawStatusBar();
		if (full) {
			// again: the first pass draws the labels after the digits have set their own small clip
			GameCanvas.drawStatusBar();
		}
		if (s != 16 || full) {
			GameCanvas.drawEntities();
			if (comboEffect != null) {
				comboEffect.play(dt);
				if (!comboEffect.active) {
					comboEffect = null;
				}
			}
			if (bonusEffect != null) {
				bonusEffect.play(dt);
			}
			GameCanvas.drawMessage();
			GameCanvas.drawFlashText();
			GameCanvas.drawOutcome();
		}
		if (s == 16) {
			Level.update();
			// The menu may have restarted the level or left for the main menu.
			if (GameCanvas.gameMode != 2) {
				return;
			}
		}
		GameCanvas.updateRacers();
	}

	private static void startPlay() {
		state = 4;
		showOutcome = false;
		GameCanvas.screenMode = GameCanvas.mapMode == 0 ? 0x20000 : 1;
		GameCanvas.showFlashText(148);
		GameCanvas.stopCurrentSound();
		GameCanvas.playSound(music(0));
		if (playMode == 0 && levelId < 3 && !endingSeen) {
			GameCanvas.setMessage(0x60000000 | 110);
		}
	}

	// Level music: story takes three tracks per stage (play, danger, outcome)
	private static int music(int k) {
		if (playMode == 0) {
			// Stage row 2 takes tracks 6, 7 and 8 before soundIndexFor.
			return GameCanvas.soundIndexFor(stageIndex * 3 + k);
		}
		if (k > 0) {
			// Other modes share danger track 7 and outcome track 6; free play plays 11.
			return k == 1 ? 7 : 6;
		}
		return playMode == 2 ? GameCanvas.soundMapB[stageIndex] : 11;
	}

	private static void play(int dt) {
		// Only time in play counts, not the intro, the outcome panel or a menu.
		counters[0] += dt;
		idleTime += dt;
		int cols = columns;
		if (GameCanvas.isKeyJustPressed(Level.KEY_SOFT_LEFT | Level.KEY_SOFT_RIGHT)) {
			changeState(26);
			return;
		}
		if (GameCanvas.isKeyJustPressed(Level.KEY_LEFT) && cursorColumn > 0) {
			cursorColumn--;
			idleTime = 0;
		} else if (GameCanvas.isKeyJustPressed(Level.KEY_RIGHT) && cursorColumn < cols - 1) {
			cursorColumn++;
			idleTime = 0;
		} else if (GameCanvas.isKeyJustPressed(Level.KEY_UP) && cursorRow > 1) {
			cursorRow--;
			idleTime = 0;
		} else if (GameCanvas.isKeyJustPressed(Level.KEY_DOWN) && cursorRow < Racer.ROWS - 1) {
			cursorRow++;
			idleTime = 0;
		} else if (GameCanvas.isKeyJustPressed(Level.KEY_FIRE)) {
			swap();
			idleTime = 0;
		}
		spawnTimer += dt;
		if (spawnTimer >= spawnStep) {
			spawnTimer = 0;
			spawn();
		}
		fallTimer += dt;
		if (fallTimer >= fallStep) {
			fallTimer = 0;
			fall();
		}
		// Skipped once a spawn has ended the level; checkLines is cleared only when the search
		// runs.
		if (checkLines && state == 4) {
			checkLines = false;
			launch();
		}
		if (Entity.state == 5) {
			Entity.stateTimer += dt;
			// The hit state lasts just over 400 ms; the shield shows only while it lasts.
			if (Entity.stateTimer > 400) {
				Entity.state = 0;
			}
		}
		Entity.shield.active = Entity.state == 5;
		// a column whose resting blocks stand one row from full
		boolean d = false;
		for (int c = 0; c < cols; c++) {
			int h = 0;
			while (h < Racer.ROWS && Racer.grid.cells[(Racer.ROWS - 1 - h) * cols + c] != null) {
				h++;
			}
			// With 9 rows a column is in danger at height 8 or 9.
			d |= h >= Racer.ROWS - 1;
		}
		if (d) {
			// mode type 1 drops this message: there a full column costs a life
			if (modeType != 1) {
				GameCanvas.setMessage(0x45000000 | 82);
			}
			// The danger track starts only on the change from no danger to danger.
			if (!danger) {
				GameCanvas.stopCurrentSound();
				GameCanvas.playSound(music(1));
			}
		}
		danger = d;
		// After 3 s without a key a hint is looked for, only while no racers are set or raceStage
		// has reached 2.
		if (idleTime > 3000 && GameCanvas.hintsOn && modeType != 1) {
			idleTime = 0;
			if (GameCanvas.racers == null || GameCanvas.racers[0] == null || GameCanvas.raceStage >= 2) {
				findHint();
			}
		}
		// timeLimit is in seconds and counters[0] in ms: 90 s is 90000.
		if (state == 4 && modeType >= 3 && counters[0] >= timeLimit * 1000) {
			// time is up: mode 3 missed the goal, mode 4 survived
			endLevel(modeType == 4);
		}
	}

	// Swaps the block at the cursor with the one above
	private static void swap() {
		Racer cells[] = Racer.grid.cells;
		// a is the cursor cell, b the one directly above; cursorRow >= 1 keeps b in range.
		int a = cursorRow * columns + cursorColumn;
		int b = a - columns;
		Racer ra = cells[a];
		Racer rb = cells[b];
		if (ra == null && rb == null) {
			return;
		}
		// Both cells are emptied first, so a side swapped with an empty cell ends up empty.
		cells[a] = null;
		cells[b] = null;
		if (rb != null) {
			Racer.grid.place(rb, a, true);
		}
		if (ra != null) {
			Racer.grid.place(ra, b, true);
		}
		activeRacer = ra;
		// A swap starts a new chain; launches before the next swap raise it.
		chain = 0;
		GameCanvas.playSound(3);
	}

	// A block appears at the top of a random column; a full column overflows
	private static void spawn() {
		int c = GameCanvas.randomRange(0, columns - 1);
		// A column counts as full when its top cell is taken.
		if (Racer.grid.cells[c] != null) {
			overflow(c);
			return;
		}
		// Block objects are kept per id and reused; only an id seen first gets a new Racer.
		int id = GameCanvas.listPop(blockList);
		Racer b = blocks[id];
		if (b == null) {
			b = blocks[id] = new Racer();
		}
		b.id = id;
		b.offsetX = 0;
		b.offsetY = 0;
		short w[] = stageWeights[stageIndex];
		// The colour is drawn from the stage's items by their weights.
		b.color = stageItems[stageIndex][GameCanvas.findIndex(w, w.length)];
		Racer.grid.place(b, c, true);
	}

	// Mode type 1 loses a life and the column; the others lose the level
	private static void overflow(int c) {
		if (modeType != 1) {
			endLevel(false);
			return;
		}
		counters[3]++;
		Racer cells[] = Racer.grid.cells;
		// Walks column c from the top row down, returning every id to the list.
		for (int i = c; i < cells.length; i += columns) {
			if (cells[i] != null) {
				GameCanvas.listRemove(blockList, cells[i].id);
				cells[i] = null;
			}
		}
		markDirty(null);
		GameCanvas.playSound(8);
		// The level is lost once the lives lost reach setting 5.
		if (counters[3] >= getSetting(5)) {
			endLevel(false);
		}
	}

	// Every block with room below falls one row
	private static void fall() {
		Racer cells[] = Racer.grid.cells;
		for (int id = GameCanvas.listFirst(blockList); id >= 0; id = GameCanvas.listNext(blockList)) {
			Racer b = blocks[id];
			int cell = b.getCell();
			// The bottom row has no cell below; each move sets checkLines through place.
			if (cell + columns < cells.length && cells[cell + columns] == null) {
				cells[cell] = null;
				Racer.grid.place(b, cell + columns, true);
			}
		}
	}

	// Marks in hit the resting blocks that stand in lines of three or more; returns their count
	private static int findLines() {
		Racer cells[] = Racer.grid.cells;
		int size = cells.length;
		// Bottom-up, so the cell below is decided first: a block rests only on the bottom row or
		// on a resting block.
		for (int i = size - 1; i >= 0; i--) {
			settled[i] = cells[i] != null && (i + columns >= size || settled[i + columns]);
			hit[i] = false;
		}
		int n = 0;
		for (int i = 0; i < size; i++) {
			if (!settled[i]) {
				continue;
			}
			// d = 1 looks right along the row, d = columns down the column
			for (int d = 1; d <= columns; d += columns - 1) {
				int k = 1;
				// For rows the test keeps a run from wrapping into the next row.
				while ((d == 1 ? i % columns + k < columns : i + k * d < size) && settled[i + k * d] && cells[i + k * d].color == cells[i].color) {
					k++;
				}
				// Runs of three or more count; cells in a crossing or overlapping run count once.
				for (int j = 0; k >= 3 && j < k; j++) {
					if (!hit[i + j * d]) {
						hit[i + j * d] = true;
						n++;
					}
				}
			}
		}
		return n;
	}

	// Launches the lines: score, goal, messages, sounds and the end of the level
	private static void launch() {
		int n = findLines();
		if (n == 0) {
			return;
		}
		Racer cells[] = Racer.grid.cells;
		for (int i = 0; i < cells.length; i++) {
			if (hit[i]) {
				GameCanvas.listRemove(blockList, cells[i].id);
				cells[i] = null;
			}
		}
		// a launch ends the swap hint
		if (GameCanvas.racers != null) {
			activeRacer = GameCanvas.racers[0];
		}
		markDirty(null);
		chain++;
		launchCount += n;
		// Points grow with the chain: 4 blocks in the second launch give 10 * 4 * 2 = 80.
		int points = 10 * n * chain;
		score += points;
		if (modeType == 2) {
			Entity.energy -= n;
			// The shown energy stops at 0.
			GameCanvas.displayScore = Entity.energy > 0 ? Entity.energy : 0;
			Entity.state = 5;
			Entity.stateTimer = 0;
		} else {
			GameCanvas.displayScore = launchCount;
		}
		GameCanvas.dirtyFlags |= 9;
		GameCanvas.setMessage(0x15000000 | points);
		GameCanvas.checkProgressMessage(launchCount, n);
		GameCanvas.playSound(chain > 1 ? 5 : 4);
		if (chain > 1) {
			comboEffect = new Entity(32, 0, 72, 31, 800);
		}
		// Clearing every block adds 100 per column: 8 columns give 800.
		if (GameCanvas.listSize(blockList) == 0) {
			score += columns * 100;
			GameCanvas.setMessage(0x55000000 | 108);
			bonusEffect = new Entity(32, 1, 72, 31, 1400);
			GameCanvas.playSound(9);
		}
		// Mode 2 wins when energy runs out; mode 4 never wins here, only by lasting the time; the
		// others win at the goal.
		if (modeType == 2 ? Entity.energy <= 0 : modeType != 4 && launchCount >= goalAmount) {
			endLevel(true);
		}
	}

	// Looks for a swap that would make a line and shows it
	private static void findHint() {
		Racer cells[] = Racer.grid.cells;
		// Tries each vertical pair as a swap would, from row 1 down, and puts the pair back before
		// acting.
		for (int i = columns; i < cells.length; i++) {
			Racer a = cells[i];
			Racer b = cells[i - columns];
			if (a == null || b == null || a.color == b.color) {
				continue;
			}
			// Writing cells directly, not through place, leaves checkLines and the blocks' rows
			// untouched.
			cells[i] = b;
			cells[i - columns] = a;
			int n = findLines();
			cells[i] = a;
			cells[i - columns] = b;
			if (n > 0) {
				GameCanvas.startRacers();
				GameCanvas.setRacers(a, b);
				targetColumn = i % columns;
				GameCanvas.setMessage(0x70000000 | 109);
				return;
			}
		}
	}

	private static void endLevel(boolean win) {
		won = win;
		state = 8;
		showOutcome = true;
		GameCanvas.setOutcome(win ? 106 : 107, win ? 3 : 2);
		if (win) {
			Entity.state = 6;
		}
		outcomeSprite = new Entity(32, win ? 2 : 3, 72, 104, 0);
		GameCanvas.stopCurrentSound();
		GameCanvas.playSound(music(2));
	}

	// After the outcome panel: best score, total, story progress and unlocks are saved
	private static void finish() {
		// Four bytes per entry; only a higher score replaces the best, while every score adds to
		// the total in entry 44.
		if (score > readScore(levelId, 4)) {
			GameCanvas.writeBigEndian(scoreTable, levelId * 4, score, 4);
		}
		scoreTotal += score;
		GameCanvas.writeBigEndian(scoreTable, 44 * 4, scoreTotal, 4);
		// Only a win on the next uncleared story level advances; replays do not. Three clears
		// unlock free play, 24 time attack.
		if (won && playMode == 0 && levelId == clearedStages && clearedStages < 24) {
			clearedStages++;
			if (clearedStages >= 3) {
				Level.storyUnlocked = 1;
			}
			if (clearedStages == 24) {
				unlockFlags |= 2;
				Level.bonusUnlocked = true;
			}
		}
		progressFlags |= 1;
		firstPlay = false;
		GameCanvas.saveLoadRecord(true);
		// Time attack runs stage rows 0 to 7 in a row; a win on row 7 or a loss ends it.
		if (won && playMode == 2 && stageIndex < 7) {
			GameCanvas.startLevel(levelId + 1, stageIndex + 1, 2);
		} else {
			Level.toMainMenu();
		}
	}

	// Background, the board image, the cursor around the swap pair and the icons
	private static void drawBoard() {
		Graphics g = GameCanvas.graphics;
		if (backgroundImage != null) {
			// Anchor 20 is TOP | LEFT.
			GameCanvas.setClipRect(0, 43, 176, 161);
			g.drawImage(backgroundImage, 0, 43, 20);
		} else {
			GameCanvas.fillColoredRect(0, 43, 176, 161, 0);
		}
		if (cacheDirty) {
			cacheDirty = false;
			// Renderer.graphics is pointed at the cache so the sprites draw into it, then
			// restored.
			Graphics cg = Racer.gridCache.getGraphics();
			cg.setColor(0);
			cg.fillRect(0, 0, columns * 14, Racer.ROWS * 14);
			Graphics sg = Renderer.graphics;
			Renderer.graphics = cg;
			Renderer r = Renderer.sprites[0];
			Racer cells[] = Racer.grid.cells;
			for (int i = 0; i < cells.length; i++) {
				if (cells[i] != null) {
					r.palette = cells[i].color;
					// Positions are relative to the cache image; boardX is added when it is drawn.
					r.drawFrame(0, cells[i].column * 14 + cells[i].offsetX, cells[i].row * 14 + cells[i].offsetY);
				}
			}
			Renderer.graphics = sg;
		}
		g.drawImage(Racer.gridCache, boardX, BOARD_Y, 20);
		g.setColor(0xffffff);
		// The frame covers the cursor cell and the one above: 2 * 14 + 2 = 30 tall, 14 + 2 = 16
		// wide.
		GameCanvas.drawFrame(boardX + cursorColumn * 14 - 1, BOARD_Y + (cursorRow - 1) * 14 - 1, 16, 30);
		for (int i = 0; i < 2; i++) {
			if (GameCanvas.buttonIcons[i] != null) {
				g.drawImage(GameCanvas.buttonIcons[i], 2 + 160 * i, 193, 20);
			}
			if (GameCanvas.hudIcons[i] != null) {
				g.drawImage(GameCanvas.hudIcons[i], 18 + 124 * i, 188, 20);
			}
		}
	}
}
