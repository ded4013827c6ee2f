import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Boot, keys, menus, options, strings, save data, debug codes and exit, in the order a user meets them

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	@Test
	public void a_bootsThroughSplashAndSoundPromptToTheMainMenu() {
		Emu.start();
		Emu.until(() -> Level.currentMenu == 1);
		// with no key pressed, the splash (menu 0, opened on the first frame) stayed over 36 frames
		assertTrue(Level.lastFrame > 37);
		// state 2 frees the splash image; strings, sounds and stage data are loaded
		assertNull(GameCanvas.images[6]);
		assertEquals("Enable sound?", GameCanvas.getString(2));
		assertNotNull(GameCanvas.players[9]);
		assertEquals(8, GameData.stageData.length);
		// Yes turns a saved volume of 0 into 2
		Emu.key(Emu.FIRE);
		assertEquals(3, Level.currentMenu);
		assertEquals(2, GameCanvas.volume);
		assertEquals(0, GameCanvas.currentSound);
		assertNull(Level.menus[1]);
		// free play and time attack are locked
		assertEquals(1, Level.menus[5].length);
	}

	@Test
	public void b_keysLatchPerFrame() {
		Emu.key(Emu.DOWN);
		assertEquals(1, Level.menuCursor);
		// held two frames, far under the 450 ms repeat delay: one step
		Emu.hold(Emu.DOWN, 2);
		assertEquals(2, Level.menuCursor);
		// a soft key is a one-frame press even while held
		Emu.canvas.keyPressed(Emu.SOFT_RIGHT);
		Emu.frames(3);
		final int held[] = new int[1];
		Emu.run(() -> held[0] = GameCanvas.heldKeys);
		// Three frames in, bit 17 of heldKeys is clear although the key is still down.
		assertEquals(0, held[0] & 1 << 17);
		Emu.canvas.keyReleased(Emu.SOFT_RIGHT);
		// Reopens the main menu, so the next test starts from it.
		Emu.run(() -> Level.open(3));
	}

	@Test
	public void c_optionsApplyAndSaveVolumeHintsAndLanguage() {
		// The second main menu entry opens menu 4.
		Emu.key(Emu.DOWN, Emu.FIRE);
		assertEquals(4, Level.currentMenu);
		Emu.key(Emu.RIGHT, Emu.DOWN, Emu.FIRE, Emu.DOWN, Emu.RIGHT);
		assertEquals(3, GameCanvas.volume);
		assertFalse(GameCanvas.hintsOn);
		assertEquals(1, Level.languageIndex);
		assertEquals("Jouer", GameCanvas.getString(4));
		Emu.key(Emu.SOFT_RIGHT);
		assertEquals(3, Level.currentMenu);
		Emu.run(() -> {
			GameCanvas.volume = 0;
			GameCanvas.hintsOn = true;
			Level.languageIndex = 0;
			// Loading the record overwrites these changed values, which shows the options were
			// saved.
			GameCanvas.saveLoadRecord(false);
		});
		assertEquals(3, GameCanvas.volume);
		assertFalse(GameCanvas.hintsOn);
		assertEquals(1, Level.languageIndex);
	}

	@Test
	public void d_everyLanguageHasItsStringsAndTheVersion() {
		String play[] = new String[6];
		for (int l = 0; l < 6; l++) {
			final int lang = l;
			Emu.run(() -> {
				Level.languageIndex = lang;
				GameCanvas.loadStrings();
			});
			play[l] = GameCanvas.getString(4);
			assertTrue(GameCanvas.getString(36).contains("1.0.0"));
			for (int id : new int[] {9, 10, 65, 82, 105, 157, 164, 232}) {
				assertTrue(GameCanvas.getString(id).length() > 0);
			}
			for (int k = 0; k < l; k++) {
				assertNotEquals(play[k], play[l]);
			}
		}
		Emu.run(() -> {
			byte saved[] = GameCanvas.textData;
			short offsets[] = GameCanvas.textOffsets;
			// %s and %S each take the next argument in order.
			GameCanvas.textData = GameCanvas.stringToBytes("a%sb%Sc");
			GameCanvas.textOffsets = new short[] {0, 7};
			play[0] = GameCanvas.getFormattedString(0, new String[] {"X", "Y"});
			GameCanvas.textData = saved;
			GameCanvas.textOffsets = offsets;
		});
		assertEquals("aXbYc", play[0]);
	}

	@Test
	public void e_debugCodeUnlocksEverythingAndSaves() {
		// The debug key sequence.
		Emu.key(35, 52, 55, 51);
		assertEquals(23, GameData.clearedStages);
		assertEquals(1, Level.storyUnlocked);
		// Play shows Free play at once
		Emu.key(Emu.FIRE);
		assertEquals(5, Level.currentMenu);
		assertEquals(2, Level.menus[5].length);
		Emu.key(Emu.SOFT_RIGHT);
		Emu.run(() -> {
			// Zeroing clearedStages and then reloading it proves the unlock reached the record.
			GameData.clearedStages = 0;
			GameCanvas.saveLoadRecord(false);
		});
		assertEquals(23, GameData.clearedStages);
	}

	@Test
	public void f_levelSelectStartsTheChosenLevelAndQuitGoesBack() {
		Emu.key(Emu.FIRE, Emu.DOWN, Emu.FIRE);
		assertEquals(6, Level.currentMenu);
		// held 40 frames (over 2 s), far past the repeat delay: the choice repeats up to the last level
		Emu.hold(Emu.RIGHT, 40);
		assertEquals(23, GameData.lastSelection);
		// Picks level 2 directly rather than stepping back from 23.
		Emu.run(() -> Level.getCurrent().select(2));
		Emu.key(Emu.FIRE);
		Emu.until(() -> GameCanvas.gameMode == 2);
		assertEquals(2, GameData.levelId);
		assertEquals(1, GameData.getPlayMode());
		// the intro's soft key pauses; resume returns to the intro
		Emu.key(Emu.SOFT_LEFT);
		assertEquals(26, Level.currentMenu);
		Emu.key(Emu.FIRE);
		assertEquals(0, GameData.state);
		// pause, main menu, yes
		Emu.key(Emu.SOFT_LEFT, Emu.UP, Emu.UP, Emu.FIRE, Emu.FIRE);
		Emu.until(() -> Level.currentMenu == 3 && GameCanvas.gameMode == 1);
	}

	@Test
	public void g_hideAndShowResumeTheInterruptedSound() {
		Emu.run(() -> GameCanvas.playSound(1));
		Emu.run(() -> Emu.canvas.hideNotify());
		assertEquals(1, GameCanvas.interruptedSound);
		Emu.run(() -> Emu.canvas.showNotify());
		assertEquals(-1, GameCanvas.interruptedSound);
		assertEquals(1, GameCanvas.currentSound);
	}

	@Test
	public void h_resetDataEmptiesProgress() {
		Emu.run(() -> GameCanvas.writeBigEndian(GameData.scoreTable, 0, 99, 4));
		Emu.key(Emu.DOWN, Emu.FIRE, Emu.UP, Emu.FIRE);
		assertEquals(18, Level.currentMenu);
		Emu.key(Emu.FIRE);
		assertEquals(4, Level.currentMenu);
		assertEquals(0, GameData.clearedStages);
		assertEquals(0, GameData.readScore(0, 4));
		// Play shows Story alone again
		Emu.key(Emu.SOFT_RIGHT, Emu.FIRE);
		assertEquals(5, Level.currentMenu);
		assertEquals(1, Level.menus[5].length);
		Emu.key(Emu.SOFT_RIGHT);
	}

	@Test
	public void z_exitEndsTheMidlet() {
		Emu.key(Emu.UP, Emu.FIRE);
		Emu.canvas.keyPressed(Emu.FIRE);
		Emu.until(() -> !GameCanvas.running);
		// the loop's thread ends: no more frames
		Emu.until(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.noneMatch(e -> e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run")));
	}
}
