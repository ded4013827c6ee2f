// Characters and effects drawn over the board: the foe, the launcher, popups and the shield

public final class Entity {
	public static Entity entities[];
	public static int count;
	public static boolean visible[];
	// the foe's energy in mode type 2
	public static int energy;
	public static int maxEnergy;
	public static boolean lowEnergy;
	// 0 normal, 5 the foe was just hit, 6 the level is won
	public static int state;
	public static int stateTimer;
	public static Entity shield;
	public static byte speedTable[];
	public static short pathTable[];
	public static byte colorTable[];
	public static short frameTable[];
	public int flash;
	public boolean active;
	// an effect's remaining time in ms
	public int timer;
	private int sprite;
	private int frame;
	private int x;
	private int y;

	/**
	 * The constructor leaves flash at 0 and makes the entity active, so it draws at once.
	 */
	public Entity(int sprite, int frame, int x, int y, int timer) {
		this.sprite = sprite;
		this.frame = frame;
		this.x = x;
		this.y = y;
		this.timer = timer;
		active = true;
	}

	public static void init() {
		// Two slots; prepareLevel fills slot 0 and slot 1 and sets count to 2.
		entities = new Entity[2];
		visible = new boolean[2];
		count = 0;
		state = 0;
		stateTimer = 0;
	}

	public static void releaseAll() {
		entities = null;
		visible = null;
		shield = null;
		count = 0;
	}

	public static void drawClipped(int sprite, int frame, int x, int y, int clipX, int clipY, int clipW, int clipH, int palette) {
		Renderer.setClip(clipX, clipY, clipW, clipH);
		Renderer.sprites[sprite].palette = palette;
		Renderer.sprites[sprite].drawFrame(frame, x, y);
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	// A flashing entity skips its blink frames
	public void draw() {
		if (flash != 0) {
			return;
		}
		// The full 176x204 screen, since drawClipped leaves its own smaller clip set.
		Renderer.setClip(0, 0, 176, 204);
		Renderer.sprites[sprite].palette = 0;
		Renderer.sprites[sprite].drawFrame(frame, x, y);
	}

	// Draws an effect and counts its time down; it turns inactive when the time is up
	public void play(int ms) {
		if (active) {
			draw();
			// The timer may go below zero; a zero timer still draws once before the effect turns
			// inactive.
			timer -= ms;
			if (timer <= 0) {
				active = false;
			}
		}
	}
}
