/*
 * Plays whole levels inside the running MIDlet through Emu. Each test starts its own level with
 * Emu.level or play, lays out the board from rows of colour digits, and sets GameData fields
 * between two frames with Emu.run. It then waits on GameData.state or reads GameCanvas fields.
 * These tests treat state 4 as live play and state 8 as the end, where outcomeKind reads 3 for a
 * win and 2 for a loss. All tests share one emulator and its static game state, so none relies on
 * where another test left the game.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.device.DeviceFactory;

// Playing levels through the MIDlet: win, loss, lives, HUD per mode, messages, hint, pause, sound

public class PlayTest {

	/**
	 * Emu.level stops at the intro panel, state 0, and FIRE leaves it. Waiting for state 4 makes
	 * sure the level is running before the caller changes the board.
	 */
	static void play(int id, int row, int playMode) {
		Emu.level(id, row, playMode);
		Emu.key(Emu.FIRE);
		Emu.until(() -> GameData.state == 4);
	}

	// no row or column of three: every neighbour differs
	static final String FULL[] = {"01201201201", "12012012012", "20120120120"};

	/**
	 * Cycles the three FULL rows over all Racer.ROWS rows, so each row is shifted by one from the
	 * row above. Column 0, for example, reads 0, 1, 2, 0, so no column or row holds three alike,
	 * and the board is full with nothing to clear.
	 */
	static void fillBoard() {
		String rows[] = new String[Racer.ROWS];
		for (int r = 0; r < rows.length; r++) {
			rows[r] = FULL[r % 3];
		}
		Emu.board(rows);
	}

	@Test
	public void storyLevelWonByASwapSavesBestScoreAndProgress() {
		play(0, 0, 0);
		assertEquals(10, GameCanvas.currentSound);
		// A 0 rests on column 2 above the 1 of the bottom row "001". The test expects FIRE at
		// cursor column 2 to line up three 0s, worth 30 points. Because launchCount is set three
		// short of goalAmount, that line reaches the goal.
		Emu.board("..0", "001");
		Emu.run(() -> {
			GameData.launchCount = GameData.goalAmount - 3;
			GameData.cursorColumn = 2;
		});
		Emu.key(Emu.FIRE);
		Emu.until(() -> GameData.state == 8);
		assertEquals(30, GameData.score);
		assertEquals(3, GameCanvas.outcomeKind);
		// FIRE is held back until outcomeAnim reaches 4, so the press reaches the outcome panel
		// and not an earlier frame.
		Emu.until(() -> GameCanvas.outcomeAnim >= 4);
		Emu.key(Emu.FIRE);
		Emu.until(() -> Level.currentMenu == 3 && GameCanvas.gameMode == 1);
		// The saved table keeps level 0's best score at offset 0 and the running total at offset
		// 44, four bytes each.
		assertEquals(30, GameData.readScore(0, 4));
		assertEquals(GameData.scoreTotal, GameData.readScore(44, 4));
		assertEquals(1, GameData.clearedStages);
		assertEquals(1, GameData.progressFlags & 1);
		// the saved record reads back
		Emu.run(() -> {
			GameData.clearedStages = 0;
			GameCanvas.saveLoadRecord(false);
		});
		assertEquals(1, GameData.clearedStages);
		// played again, the best score shows top right
		Emu.level(0, 0, 0);
		assertEquals(30, GameCanvas.bestScore);
	}

	@Test
	public void fullBoardLosesAndModeOneCostsLivesFirst() {
		play(0, 0, 1);
		fillBoard();
		Emu.until(() -> GameData.state == 8);
		assertEquals(2, GameCanvas.outcomeKind);
		play(1, 1, 1);
		assertEquals(11, GameData.columns);
		fillBoard();
		// In play mode 1 a full board first takes a life. counters[3] becomes 1 while state stays
		// 4, so play goes on. Two more full boards end the level with outcome 2.
		Emu.until(() -> GameData.counters[3] == 1);
		assertEquals(4, GameData.state);
		fillBoard();
		fillBoard();
		Emu.until(() -> GameData.state == 8);
		assertEquals(2, GameCanvas.outcomeKind);
	}

	@Test
	public void timeUpWinsModeFourAndLosesModeThree() {
		play(4, 4, 1);
		// counters[0] is compared with timeLimit * 1000, so this moves the play clock straight to
		// the limit. Level 4 counts time-up as a win, level 3 as a loss.
		Emu.run(() -> GameData.counters[0] = GameData.timeLimit * 1000);
		Emu.until(() -> GameData.state == 8);
		assertEquals(3, GameCanvas.outcomeKind);
		play(3, 3, 1);
		Emu.run(() -> GameData.counters[0] = GameData.timeLimit * 1000);
		Emu.until(() -> GameData.state == 8);
		assertEquals(2, GameCanvas.outcomeKind);
	}

	@Test
	public void hudFollowsModeTypeAndPlayMode() {
		Emu.level(0, 0, 1);
		// Only bits 0x38 are compared: level 0 sets 0x20 and 0x08, and level 3 sets 0x20 and 0x10.
		assertEquals(0x20 | 8, GameCanvas.hudFlags & 0x38);
		assertEquals(GameData.goalAmount, GameCanvas.targetScore);
		Emu.level(2, 2, 1);
		assertEquals(2, GameData.modeType);
		// In mode type 2, goalAmount becomes the full energy, and the shown score starts at that
		// value.
		assertEquals(GameData.goalAmount, Entity.maxEnergy);
		assertEquals(Entity.maxEnergy, GameCanvas.displayScore);
		Emu.level(3, 3, 1);
		assertEquals(0x20 | 0x10, GameCanvas.hudFlags & 0x38);
		assertEquals(90, GameData.timeLimit);
		Emu.level(24, 0, 2);
		assertEquals(19, GameCanvas.hudFlags);
	}

	@Test
	public void launchesScoreAndShowPopupsProgressAndBoardClear() {
		play(0, 0, 1);
		// spawnStep is pushed far out so that the block list keeps only the blocks the test lays
		// out.
		Emu.run(() -> GameData.spawnStep = 1 << 30);
		Emu.board("..0", "001");
		Emu.run(() -> GameData.cursorColumn = 2);
		Emu.key(Emu.FIRE);
		Emu.until(() -> GameData.launchCount == 3);
		assertEquals(3, GameCanvas.displayScore);
		assertEquals(161, GameCanvas.flashText);
		// The top byte of messageCode is its priority and the low part its value, here the 30
		// points of the line.
		assertEquals(0x15000000 | 30, GameCanvas.messageCode);
		// the lone block left is counted in the block list
		assertEquals(1, GameCanvas.listSize(0));
		// a falling block completes a line that empties the board: a chain of two and the bonus
		Emu.board("..0", "00.");
		// The 0 in column 2 drops into the gap and completes "000", which empties the board. Score
		// adds 60 for the second line in the chain and 7 * 100 for the cleared board to the
		// earlier 30, giving 790.
		Emu.until(() -> GameData.launchCount == 6);
		assertEquals(0x55000000 | 108, GameCanvas.messageCode);
		assertEquals(30 + 60 + 7 * 100, GameData.score);
	}

	@Test
	public void idleWithHintsOnShowsASwapHint() {
		play(0, 0, 1);
		Emu.run(() -> GameData.spawnStep = 1 << 30);
		Emu.board("..0", "001");
		// The hint fills racers with the two blocks to swap at targetColumn 2: the 1 and the 0
		// above it.
		Emu.until(() -> GameCanvas.racers != null && GameCanvas.racers[0] != null);
		assertEquals(2, GameData.targetColumn);
		assertEquals(1, GameCanvas.racers[0].color);
		assertEquals(0, GameCanvas.racers[1].color);
		assertEquals(0x70000000 | 109, GameCanvas.messageCode);
	}

	// lit pixels of the screen in a box, read between two frames
	static int lit(int x, int y, int w, int h) {
		int rgb[] = new int[w * h];
		// The display image is read inside Emu.run, so no frame is half painted. Only the RGB bits
		// count, and any non-black pixel counts as lit.
		Emu.run(() -> DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, w, x, y, w, h));
		int n = 0;
		for (int c : rgb) {
			n += (c & 0xffffff) != 0 ? 1 : 0;
		}
		return n;
	}

	@Test
	public void softKeyPausesResumeRedrawsTheHudAndHideMutes() {
		play(0, 0, 1);
		Emu.key(Emu.SOFT_LEFT);
		assertEquals(16, GameData.state);
		assertEquals(26, Level.currentMenu);
		// counters[0] does not move over 10 paused frames, which shows that the play clock stops
		// during the pause.
		int played = GameData.counters[0];
		Emu.frames(10);
		assertEquals(played, GameData.counters[0]);
		Emu.key(Emu.FIRE);
		assertEquals(4, GameData.state);
		assertFalse(GameData.paused);
		// the mode label (left) and the STAGE title (right) are drawn again
		assertTrue(lit(0, 31, 60, 11) > 0);
		assertTrue(lit(116, 31, 60, 11) > 0);
		// Hiding the app during play opens the pause menu and sets volume to 0. After showNotify
		// the game is still paused, in state 16.
		Emu.run(() -> Emu.canvas.hideNotify());
		assertEquals(26, Level.currentMenu);
		assertEquals(0, GameCanvas.volume);
		Emu.run(() -> Emu.canvas.showNotify());
		assertEquals(16, GameData.state);
	}
}
