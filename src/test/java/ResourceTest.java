import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

// Resource packages, images, loading steps between states, and the sound rules

public class ResourceTest {

	/**
	 * Alpha is dropped so the value compares against plain RGB.
	 */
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
		// Page 48 is not loaded, since it does not belong to this theme.
		assertNull(GameCanvas.images[48]);
		// the splash's mask 0x81 holds no level bit once its low byte reads unsigned
		assertNull(GameCanvas.images[6]);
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
			// Loaded and unloaded in one callback, so slot 6 ends up empty again.
			GameCanvas.loadImage(6);
			splash[0] = GameCanvas.images[6];
			GameCanvas.unloadImage(6);
		});
		assertEquals(96, splash[0].getWidth());
	}

	static boolean has(Image img, int colour) {
		int rgb[] = new int[img.getWidth() * img.getHeight()];
		img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		for (int i = 0; i < rgb.length; i++) {
			if ((rgb[i] & 0xffffff) == colour) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void rendererDrawsStyledTextAndSpriteFramesInsideTheClip() {
		Emu.level(0, 0, 1);
		final Image img[] = {Image.createImage(176, 40), Image.createImage(176, 40), Image.createImage(176, 40)};
		final int r[] = new int[4];
		Emu.run(() -> {
			Graphics g = Renderer.graphics;
			Renderer.graphics = img[0].getGraphics();
			// Colour 1 (0xfbe816), anchor 2 (centre), medium font.
			Renderer.setStyle(0x201);
			r[0] = Renderer.drawText(GameCanvas.textData, 10, 88, 0);
			// the digits of digitBuffer from digitPos, widened once by charSpacing
			System.arraycopy(GameCanvas.stringToBytes("0042"), 0, GameCanvas.digitBuffer, 12, 4);
			GameCanvas.digitPos = 12;
			Renderer.charSpacing = 3;
			// The low 16 bits hold the width.
			r[1] = Renderer.drawText(GameCanvas.digitBuffer, -1, 0, 20) & 0xffff;
			r[2] = Renderer.charSpacing;
			r[3] = Renderer.textWidth(GameCanvas.digitBuffer, 12, 16);
			Renderer.graphics = img[1].getGraphics();
			// 'a' is drawn in white and "red" in colors[5]. "~ " resets the style and keeps the
			// space, then 'b' is drawn in white.
			Renderer.drawRichText(GameCanvas.stringToBytes("a~5red~ b"), -1, 88, 0);
			Renderer.graphics = img[2].getGraphics();
			Renderer.sprites[0].palette = 2;
			Renderer.sprites[0].drawFrame(0, 0, 0);
			// Columns 20 to 29 do not meet the frame drawn at x 40, so pixel (47, 7) keeps the
			// white of the new image.
			Renderer.setClip(20, 0, 10, 10);
			Renderer.sprites[0].drawFrame(0, 40, 0);
			Renderer.graphics = g;
		});
		assertTrue((r[0] & 0xffff) > 10);
		assertTrue(r[0] >> 16 > 5);
		assertEquals(r[3] + 4 * 3, r[1]);
		assertEquals(0, r[2]);
		assertTrue(has(img[0], 0xfbe816));
		assertTrue(has(img[1], 0xff1818));
		assertTrue(has(img[1], 0xffffff));
		assertEquals(0x30e040, pixel(img[2], 7, 7));
		assertEquals(0xffffff, pixel(img[2], 47, 7));
	}

	static int pixel(Image img, int x, int y) {
		int rgb[] = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	@Test
	public void aRepeatedLoadingStepIsRetriedFromTheStepBefore() {
		Emu.mainMenu();
		final int r[] = new int[2];
		Emu.run(() -> {
			GameCanvas.loadRetries = 0;
			// The same step asked for twice in a row goes back to the step before it: 100 gives
			// 99.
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
		// sound 1 loops past its end: its media time starts again, and it stays the current sound
		final long at[] = new long[1];
		Emu.until(() -> {
			long t = GameCanvas.players[1].getMediaTime();
			boolean looped = t < at[0];
			at[0] = t;
			return looped;
		});
		assertEquals(1, GameCanvas.currentSound);
		// a click ends and clears currentSound
		Emu.run(() -> GameCanvas.playSound(3));
		Emu.until(() -> GameCanvas.currentSound == -1);
		Emu.run(() -> {
			// With modeType 2 sound 8 does not start, and with volume 0 nothing starts.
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
