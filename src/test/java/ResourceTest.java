import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

// Resource packages, images, loading steps between states, and the sound rules

public class ResourceTest {

	static int centre(Image img) {
		int rgb[] = new int[1];
		img.getRGB(rgb, 0, 1, img.getWidth() / 2, img.getHeight() / 2, 1, 1);
		return rgb[0] & 0xffffff;
	}

	@Test
	public void levelStateLoadsItsImagesAndLeavingItUnloadsThem() {
		Emu.level(0, 0, 1);
		// palette slots: one packed image, a colour per slot
		assertEquals(14, GameCanvas.images[0].getWidth());
		assertEquals(0xff3030, centre(GameCanvas.images[0]));
		assertEquals(0x30e040, centre(GameCanvas.images[2]));
		// raw pages of package 10: this theme's background and icons only
		assertEquals(176, GameCanvas.images[47].getWidth());
		assertNull(GameCanvas.images[48]);
		assertSame(GameCanvas.images[47], GameData.backgroundImage);
		assertSame(GameCanvas.images[114], GameCanvas.hudIcons[0]);
		assertNotNull(Racer.grid);
		assertNull(Level.menus[6]);
		assertNotNull(Level.menus[26]);
		Emu.mainMenu();
		assertNull(GameCanvas.images[0]);
		assertNull(Racer.grid);
		assertNull(Level.menus[26]);
		assertNotNull(Level.menus[6]);
		// a standalone PNG
		final Image splash[] = new Image[1];
		Emu.run(() -> {
			GameCanvas.loadImage(6);
			splash[0] = GameCanvas.images[6];
			GameCanvas.unloadImage(6);
		});
		assertEquals(96, splash[0].getWidth());
	}

	@Test
	public void aRepeatedLoadingStepIsRetriedFromTheStepBefore() {
		Emu.mainMenu();
		final int r[] = new int[2];
		Emu.run(() -> {
			GameCanvas.loadRetries = 0;
			r[0] = GameCanvas.loadStep(8, 100);
			r[1] = GameCanvas.loadStep(8, 100);
		});
		assertEquals(136, r[0]);
		assertEquals(99, r[1]);
	}

	@Test
	public void soundRules() {
		Emu.mainMenu();
		final int s[] = new int[4];
		Emu.run(() -> {
			GameCanvas.stopCurrentSound();
			GameCanvas.playSound(10);
			GameCanvas.playSound(3);
			s[0] = GameCanvas.currentSound;
			GameCanvas.stopCurrentSound();
			GameCanvas.playSound(7);
			GameCanvas.playSound(8);
			s[1] = GameCanvas.currentSound;
			GameCanvas.playSound(1);
		});
		// music is not interrupted; among 7-9 a higher index does not replace a lower one
		assertEquals(10, s[0]);
		assertEquals(7, s[1]);
		// sound 1 loops past its end; a click ends and clears currentSound
		Emu.sleep(2500);
		assertEquals(1, GameCanvas.currentSound);
		Emu.run(() -> GameCanvas.playSound(3));
		assertTrue(Emu.waitFor(() -> GameCanvas.currentSound == -1, 3000));
		Emu.run(() -> {
			GameData.modeType = 2;
			GameCanvas.playSound(8);
			s[2] = GameCanvas.currentSound;
			GameCanvas.volume = 0;
			GameCanvas.playSound(3);
			s[3] = GameCanvas.currentSound;
		});
		assertEquals(-1, s[2]);
		assertEquals(-1, s[3]);
	}
}
