import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Text in the system font and sprite frames cut from strip images

public final class Renderer {

	public static Graphics graphics;
	public static Renderer sprites[];
	public static int charSpacing;
	public static int lineSpacing;
	/**
	 * Colour codes from setStyle and from ~d in rich text both index this table modulo 8, so only
	 * these eight entries are ever reached.
	 */
	static final int colors[] = {
		0xffffff, 0xfbe816, 0x7bfbff, 0xcccece, 0x1efa3, 0xff1818, 0xff9c00, 0x808080
	};
	private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;
	private static final int WRAP_WIDTH = 168;
	// current style: colour, font and anchor (1 left, 2 centre, 3 right)
	private static int color;
	private static Font font = getFont(Font.SIZE_MEDIUM);
	private static int anchor;
	// source range set by setSource
	private static int srcStart;
	private static int srcEnd;
	/**
	 * Shared by toChars and drawRun. It grows to the longest run seen and never shrinks, and it
	 * holds only the chars of the last run converted.
	 */
	private static char chars[] = new char[64];
	public int palette;
	private int slot;
	private int frameW;
	private int frameH;
	private int frameCount;

	// Reads the 50 sprite records (slot, width, height, count) from bigData
	public static void loadSprites() {
		byte d[] = GameCanvas.bigData;
		for (int n = 0; n < 50; n++) {
			// A count of 0 leaves sprites[n] null, so callers must check the entry. sprites must
			// already hold at least 50 entries.
			int count = d[4 * n + 3] & 0xff;
			if (count > 0) {
				Renderer r = new Renderer();
				r.slot = d[4 * n] & 0xff;
				r.frameW = d[4 * n + 1] & 0xff;
				r.frameH = d[4 * n + 2] & 0xff;
				r.frameCount = count;
				sprites[n] = r;
			}
		}
	}

	private static Font getFont(int size) {
		return Font.getFont(Font.FACE_SYSTEM, size == Font.SIZE_LARGE ? Font.STYLE_BOLD : Font.STYLE_PLAIN, size);
	}

	// Bits 0-3 colour, bits 8-11 anchor, 0x1000 large font, 0x2000 small font
	public static void setStyle(int s) {
		// Codes 8 to 15 wrap around, so code 9 gives colors[1].
		color = colors[(s & 0xf) % 8];
		anchor = (s >> 8) & 0xf;
		if ((s & 0x1000) != 0) {
			font = getFont(Font.SIZE_LARGE);
		} else if ((s & 0x2000) != 0) {
			font = getFont(Font.SIZE_SMALL);
		} else {
			font = getFont(Font.SIZE_MEDIUM);
		}
	}

	// Left edge of a run of width w placed at x per the anchor
	private static int leftOf(int x, int w) {
		if (anchor == 2) {
			// For example, a run of width 100 centred at x 88 starts at x 38.
			return x - (w >> 1);
		}
		return anchor == 3 ? x - w : x;
	}

	// Text id index >= 0 picks a string from textOffsets; -1 means the bytes of text itself
	private static void setSource(byte text[], int index) {
		if (index >= 0) {
			srcStart = GameCanvas.textOffsets[index];
			srcEnd = GameCanvas.textOffsets[index + 1];
		} else {
			// For digitBuffer only the bytes from digitPos onward are text; the bytes before it
			// are skipped.
			srcStart = text == GameCanvas.digitBuffer ? GameCanvas.digitPos : 0;
			srcEnd = text.length;
		}
	}

	// Copies Latin-1 bytes into the shared char buffer and returns the count
	private static int toChars(byte text[], int start, int end) {
		int n = end - start;
		if (n > chars.length) {
			chars = new char[n];
		}
		for (int i = 0; i < n; i++) {
			chars[i] = (char) (text[start + i] & 0xff);
		}
		return n;
	}

	public static int textWidth(byte text[], int start, int end) {
		int n = toChars(text, start, end);
		return font.charsWidth(chars, 0, n) + n * charSpacing;
	}

	// Draws text[start..end) anchored at x, top y, and returns its width
	private static int drawRun(byte text[], int start, int end, int x, int y) {
		// textWidth fills chars, and the drawing below reads chars, so this call must come first.
		int w = textWidth(text, start, end);
		int n = end - start;
		int cx = leftOf(x, w);
		graphics.setFont(font);
		graphics.setColor(color);
		if (charSpacing == 0) {
			graphics.drawChars(chars, 0, n, cx, y, TOP_LEFT);
		} else {
			for (int i = 0; i < n; i++) {
				graphics.drawChar(chars[i], cx, y, TOP_LEFT);
				cx += font.charWidth(chars[i]) + charSpacing;
			}
		}
		return w;
	}

	// Returns (font height << 16) | width; charSpacing only lasts for one call
	public static int drawText(byte text[], int index, int x, int y) {
		setSource(text, index);
		int w = drawRun(text, srcStart, srcEnd, x, y);
		// Cleared after every drawText, so spacing set before one call never reaches the next.
		charSpacing = 0;
		return font.getHeight() << 16 | w;
	}

	// Measures (draw false) or draws one line with ~d colour and ~L large font codes
	private static int richRun(byte text[], int x, int y, boolean draw) {
		Font f = font;
		int c = color;
		int w = 0;
		for (int i = srcStart; i < srcEnd; i++) {
			char ch = (char) (text[i] & 0xff);
			if (ch == '~') {
				// A '~' at the very end reads as 0 and takes the reset branch.
				int next = i + 1 < srcEnd ? text[i + 1] & 0xff : 0;
				if (next >= '0' && next <= '9') {
					c = colors[(next - '0') % 8];
					i++;
				} else if (next == 'L') {
					f = getFont(Font.SIZE_LARGE);
					i++;
				} else {
					// any other code ends the codes; the next char is kept
					f = font;
					c = color;
				}
				continue;
			}
			if (draw) {
				graphics.setFont(f);
				graphics.setColor(c);
				graphics.drawChar(ch, x + w, y, TOP_LEFT);
			}
			w += f.charWidth(ch) + charSpacing;
		}
		return w;
	}

	public static void drawRichText(byte text[], int index, int x, int y) {
		setSource(text, index);
		// The first pass only measures, so that the anchor can place the drawing pass.
		int w = richRun(text, 0, 0, false);
		richRun(text, leftOf(x, w), y, true);
	}

	// Breaks at '\n' and at spaces so that no line is wider than WRAP_WIDTH
	public static void drawWrappedText(byte text[], int index, int x, int y) {
		setSource(text, index);
		int step = font.getHeight() + lineSpacing;
		int lineStart = srcStart;
		int lastSpace = -1;
		// The loop runs once more at i == srcEnd and treats that position as a newline, which
		// flushes the last line.
		for (int i = srcStart; i <= srcEnd; i++) {
			int ch = i < srcEnd ? text[i] : 10;
			if (ch != 32 && ch != 10) {
				continue;
			}
			// the word ending here does not fit: break at the previous space
			if (lastSpace >= 0 && textWidth(text, lineStart, i) > WRAP_WIDTH) {
				drawRun(text, lineStart, lastSpace, x, y);
				y += step;
				lineStart = lastSpace + 1;
			}
			lastSpace = i;
			if (ch == 10) {
				// The newline added at the end draws only if characters are left. A real newline
				// draws even an empty line, and every newline moves y down.
				if (i < srcEnd || lineStart < srcEnd) {
					drawRun(text, lineStart, i, x, y);
				}
				y += step;
				lineStart = i + 1;
				lastSpace = -1;
			}
		}
	}

	public static void setClip(int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
	}

	// Draws frame f with its top-left at (x, y), inside the current clip
	private void draw(int f, int x, int y, int pal) {
		Image img = GameCanvas.images[slot + pal];
		// A missing image or a frame past frameCount draws nothing.
		if (img == null || f >= frameCount) {
			return;
		}
		Graphics g = graphics;
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		// This intersects with the caller's clip. The strip is shifted left by f * frameW: frame 2
		// with width 14 draws the strip at x - 28.
		g.clipRect(x, y, frameW, frameH);
		g.drawImage(img, x - f * frameW, y, TOP_LEFT);
		// Restores the clip so that later draws are not confined to the frame box.
		g.setClip(cx, cy, cw, ch);
	}

	public void drawFrame(int f, int x, int y) {
		draw(f, x, y, palette);
	}

	// Same as drawFrame but always with palette 0
	public void drawFrameOver(int f, int x, int y) {
		draw(f, x, y, 0);
	}
}
