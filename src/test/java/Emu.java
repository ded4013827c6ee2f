import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

// Test helper: starts the real MIDlet once, in-process in headless MicroEmulator, and drives it
// through the GameCanvas that GloftMTOS creates

public class Emu {
	// key codes as the phone sends them (GameCanvas.keyCodes)
	static final int RIGHT = 5, UP = 1, LEFT = 2, DOWN = 6, FIRE = 20, SOFT_RIGHT = 22, SOFT_LEFT = 21;
	// how long a wait may take: a busy or freshly started machine boots and loads slowly
	static final int LONG = 60000;
	/**
	 * Set once. Every test in the JVM shares this instance and carries on from the game state the
	 * previous test left.
	 */
	static GameCanvas canvas;

	interface Check {
		boolean ok();
	}

	static synchronized void start() {
		if (canvas == null) {
			Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad", "src/test/resources/game.jad", "GloftMTOS"});
			// Waits until the MIDlet has published its canvas.
			until(() -> GloftMTOS.listener != null);
			canvas = (GameCanvas) GloftMTOS.listener;
		}
	}

	// waits for c, up to LONG; past it the test fails
	static void until(Check c) {
		long end = System.currentTimeMillis() + LONG;
		while (!c.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	// waits until the game has run n more frames
	static void frames(int n) {
		// Counted from the current tick, so n = 0 returns at once.
		int end = GameCanvas.frameTick + n;
		until(() -> GameCanvas.frameTick >= end);
	}

	// taps: each press is held for one frame; returns once the frames have taken press and release
	static void key(int... codes) {
		for (int code : codes) {
			hold(code, 0);
		}
	}

	// a press held for n more frames, then released
	static void hold(int code, int n) {
		canvas.keyPressed(code);
		frames(n);
		canvas.keyReleased(code);
		// The three frames after release let the game see both the press and the release before
		// the next key.
		frames(3);
	}

	// runs r between two frames, on the thread that paints
	static void run(Runnable r) {
		final boolean done[] = new boolean[1];
		// callSerially runs the lambda between paints, and the one-element array reports back to
		// this thread.
		Display.getDisplay(GameCanvas.midlet).callSerially(() -> {
			r.run();
			done[0] = true;
		});
		until(() -> done[0]);
	}

	// boots if needed and answers the sound prompt; leaves the main menu open
	static void mainMenu() {
		start();
		// The game may be on the sound prompt (1), on the main menu (3), or inside a level
		// (gameMode 2 or more).
		until(() -> Level.currentMenu == 1 || Level.currentMenu == 3 || GameCanvas.gameMode >= 2);
		if (Level.currentMenu == 1) {
			key(FIRE);
		} else if (Level.currentMenu != 3) {
			run(Level::toMainMenu);
		}
		until(() -> Level.currentMenu == 3 && GameCanvas.gameMode == 1);
	}

	// lays out the board: rows top to bottom, resting on the bottom row; '.' empty, a digit a colour
	static void board(String... rows) {
		run(() -> {
			Racer cells[] = Racer.grid.cells;
			int cols = GameData.columns;
			for (int i = 0; i < cells.length; i++) {
				if (cells[i] != null) {
					// Gives every block id back to list 0 before rebuilding, so no ids are lost.
					GameCanvas.listRemove(0, cells[i].id);
					cells[i] = null;
				}
			}
			// Rows fill from the bottom: with two rows, the first goes on row ROWS - 2.
			int top = Racer.ROWS - rows.length;
			for (int r = 0; r < rows.length; r++) {
				for (int c = 0; c < cols; c++) {
					// Short rows are padded with empty cells.
					char ch = c < rows[r].length() ? rows[r].charAt(c) : '.';
					if (ch != '.') {
						int id = GameCanvas.listPop(0);
						if (GameData.blocks[id] == null) {
							GameData.blocks[id] = new Racer();
						}
						Racer b = GameData.blocks[id];
						b.id = id;
						b.color = ch - '0';
						Racer.grid.place(b, (top + r) * cols + c, false);
					}
				}
			}
		});
	}

	// starts a level through GameCanvas.startLevel and waits for its intro panel
	static void level(int id, int row, int playMode) {
		mainMenu();
		run(() -> GameCanvas.startLevel(id, row, playMode));
		until(() -> GameCanvas.gameMode == 2 && GameData.state == 0);
	}
}
