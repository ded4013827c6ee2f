/*
 * Calls GameCanvas static helpers straight on the JVM: id lists, weighted random choice, digit
 * writing, byte packing, integer square root, message priority and progress flashes. Before each
 * test, the list store is freed and set up again so that createList starts from nothing. Tests
 * that read GameData or GameCanvas fields set those fields by hand before each call.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

// Pure static rules of GameCanvas; no emulator is started here.
public class RulesTest {
	/**
	 * Clears list state left in the shared statics by other tests in the same JVM.
	 */
	@Before
	public void lists() {
		GameCanvas.freeLists();
		GameCanvas.initLists();
	}

	@Test
	public void listPopRemoveAndReset() {
		// listPop hands out ids 0 to n-1 in order.
		int a = GameCanvas.createList(5), b = GameCanvas.createList(4);
		for (int i = 0; i < 5; i++) {
			assertEquals(i, GameCanvas.listPop(a));
		}
		// full: the head stays on the last slot and the last id comes again
		assertEquals(4, GameCanvas.listPop(a));
		assertEquals(4, GameCanvas.listSize(a));
		assertEquals(0, GameCanvas.listSize(b));
		// After resetList the list is empty, and ids start again at 0.
		GameCanvas.resetList(a);
		assertEquals(0, GameCanvas.listSize(a));
		assertEquals(0, GameCanvas.listPop(a));
		for (int i = 0; i < 3; i++) {
			GameCanvas.listPop(b);
		}
		// swap-remove: the last used id (2) moves into slot 0
		assertEquals(0, GameCanvas.listRemove(b, 0));
		assertEquals(2, GameCanvas.listSize(b));
		assertEquals(2, GameCanvas.listFirst(b));
		assertEquals(1, GameCanvas.listNext(b));
		assertEquals(-1, GameCanvas.listNext(b));
		assertEquals(0, GameCanvas.listRemove(b, 1));
		// Removing an id that is no longer in use returns -1 and leaves the size as it was.
		assertEquals(-1, GameCanvas.listRemove(b, 1));
		assertEquals(1, GameCanvas.listSize(b));
		// After 0 and then 1 were freed, the next pop returns 1, the id freed last.
		assertEquals(1, GameCanvas.listPop(b)); // the freed id is reused
	}

	@Test
	public void listRemoveOfIdFreedEarlierReturnsMinusOne() {
		int b = GameCanvas.createList(4);
		for (int i = 0; i < 3; i++) {
			GameCanvas.listPop(b);
		}
		GameCanvas.listRemove(b, 0);
		// Removing the same id a second time returns -1, and the size stays 2.
		assertEquals(-1, GameCanvas.listRemove(b, 0));
		assertEquals(2, GameCanvas.listSize(b));
	}

	@Test
	public void removingCurrentItemDuringIterationSkipsNothing() {
		int l = GameCanvas.createList(20);
		for (int i = 0; i < 19; i++) {
			GameCanvas.listPop(l);
		}
		int[] seen = new int[19];
		int removed = 0;
		// listRemove swaps the last used id into the freed slot. This loop checks that listNext
		// still reaches that moved id when the current id is removed. Ids 0, 3, 6, 9, 12, 15, 18
		// and 17 are removed, 8 in all, leaving 11.
		for (int id = GameCanvas.listFirst(l); id >= 0; id = GameCanvas.listNext(l)) {
			seen[id]++;
			if (id % 3 == 0 || id == 17) { // includes slot 0 and the last slot
				assertEquals(0, GameCanvas.listRemove(l, id));
				removed++;
			}
		}
		for (int i = 0; i < 19; i++) {
			assertEquals("id " + i, 1, seen[i]);
		}
		assertEquals(19 - removed, GameCanvas.listSize(l));
		// A second pass visits only the survivors, so each kept id ends with a count of 2 and each
		// removed id with 1.
		for (int id = GameCanvas.listFirst(l); id >= 0; id = GameCanvas.listNext(l)) {
			assertFalse(id % 3 == 0 || id == 17);
			seen[id]++;
		}
		for (int i = 0; i < 19; i++) {
			assertEquals("id " + i, i % 3 == 0 || i == 17 ? 1 : 2, seen[i]);
		}
	}

	@Test
	public void findIndexFollowsCumulativeWeights() {
		// A fixed seed makes the counts repeatable.
		GameCanvas.random = new Random(12345);
		// index 1 has zero weight; the last entry lies past count and must never be used
		short[] w = {3, 3, 5, 10, 30000};
		int[] n = new int[5];
		for (int i = 0; i < 10000; i++) {
			int k = GameCanvas.findIndex(w, 4);
			assertTrue("index " + k, k >= 0 && k < 4);
			n[k]++;
		}
		assertEquals(0, n[1]);
		assertEquals(3000, n[0], 300);
		assertEquals(2000, n[2], 300);
		assertEquals(5000, n[3], 300);
	}

	private static String digits(int v, int p) throws Exception {
		// writeDigits is private, so it is called by reflection.
		Method m = GameCanvas.class.getDeclaredMethod("writeDigits", int.class, int.class);
		m.setAccessible(true);
		// '#' filler shows that writeDigits leaves the byte before digitPos untouched. Digits run
		// from digitPos up to index 15.
		java.util.Arrays.fill(GameCanvas.digitBuffer, (byte) '#');
		m.invoke(null, v, p);
		if (GameCanvas.digitPos > 0) {
			assertEquals('#', GameCanvas.digitBuffer[GameCanvas.digitPos - 1]);
		}
		return new String(GameCanvas.digitBuffer, GameCanvas.digitPos, 16 - GameCanvas.digitPos, "US-ASCII");
	}

	@Test
	public void writeDigitsPadsAndEndsAtFifteen() throws Exception {
		// 42 padded to 6 places starts at 16 - 6 = 10.
		assertEquals("000042", digits(42, 6));
		assertEquals(10, GameCanvas.digitPos);
		assertEquals("", digits(0, 0));
		assertEquals(16, GameCanvas.digitPos);
		// A pad of 3 only sets a minimum width, so a 7-digit value is kept whole.
		assertEquals("1234567", digits(1234567, 3));
	}

	@Test
	public void readUnsignedAndWriteBigEndianRoundTrip() {
		assertEquals(0x1234, GameCanvas.readUnsigned(new byte[] {0x12, 0x34}, 0, 2, true));
		assertEquals(0x3412, GameCanvas.readUnsigned(new byte[] {0x12, 0x34}, 0, 2, false));
		for (int size = 1; size <= 4; size++) {
			// For size 2, v is 0xD4C5, written as 0xD4 at index 1 and 0xC5 at index 2. The zero
			// bytes on each side show nothing is written outside the size.
			long v = 0xF2E3D4C5L & ((1L << 8 * size) - 1);
			byte[] buf = new byte[6];
			// high bits past size are dropped
			GameCanvas.writeBigEndian(buf, 1, v | 0x7700000000L, size);
			assertEquals(0, buf[0]);
			assertEquals(0, buf[size + 1]);
			assertEquals(v, GameCanvas.readUnsigned(buf, 1, size, true));
			byte[] rev = new byte[6];
			for (int i = 0; i < size; i++) {
				// The byte order is reversed into rev, which must read back as v with the
				// little-endian flag.
				rev[1 + i] = buf[size - i];
			}
			assertEquals(v, GameCanvas.readUnsigned(rev, 1, size, false));
		}
	}

	@Test
	public void integerSqrtIsWithinOne() {
		assertEquals(0, GameCanvas.integerSqrt(0));
		assertEquals(0, GameCanvas.integerSqrt(-5));
		Random r = new Random(7);
		for (int i = 0; i < 30000; i++) {
			// Inputs are 1 to 10000, then exact squares up to about 1.98 million squared, then
			// random values below 10^12.
			long n = i < 10000 ? i + 1 : i < 20000 ? (long) (i * 99) * (i * 99) : 1 + (r.nextLong() >>> 1) % 1000000000000L;
			long s = (long) Math.sqrt(n);
			while (s * s > n) {
				s--;
			}
			// Math.sqrt is nudged until s is the exact floor square root, and the tested value may
			// differ from it by one.
			while ((s + 1) * (s + 1) <= n) {
				s++;
			}
			assertTrue("n=" + n, Math.abs(GameCanvas.integerSqrt(n) - s) <= 1);
		}
	}

	@Test
	public void setMessagePriority() {
		// Clears any message left by other tests.
		GameCanvas.setMessage(0);
		GameCanvas.setMessage(0x40000001);
		assertEquals(0x40000001, GameCanvas.messageCode);
		assertEquals(1000, GameCanvas.messageTimer);
		GameCanvas.messageTimer = 7;
		GameCanvas.setMessage(0x30000002); // lower: blocked
		assertEquals(0x40000001, GameCanvas.messageCode);
		assertEquals(7, GameCanvas.messageTimer);
		GameCanvas.setMessage(0x40000003); // equal: replaces
		assertEquals(0x40000003, GameCanvas.messageCode);
		GameCanvas.setMessage(0x55000004);
		assertEquals(0x55000004, GameCanvas.messageCode);
		// Priority 0x55 sets a timer of 1400, while 0x40 and a clear set 1000.
		assertEquals(1400, GameCanvas.messageTimer);
		// A zero code clears even a higher-priority message.
		GameCanvas.setMessage(0);
		assertEquals(0, GameCanvas.messageCode);
		assertEquals(1000, GameCanvas.messageTimer);
	}

	private static int progress(int code, int value, int gained) {
		GameCanvas.messageCode = code;
		GameCanvas.flashTimer = 0;
		GameCanvas.flashText = -1;
		GameCanvas.checkProgressMessage(value, gained);
		// flashTimer becomes 4000 exactly when a flash text is chosen and stays 0 otherwise.
		assertEquals(GameCanvas.flashText < 0 ? 0 : 4000, GameCanvas.flashTimer);
		return GameCanvas.flashText;
	}

	@Test
	public void checkProgressMessageThresholds() {
		// value is the new amount and gained the step, so value - gained is where progress
		// started. 60 of 200 starts from 40.
		GameData.goalAmount = 200;
		GameData.modeType = 0;
		assertEquals(161, progress(0, 60, 20)); // 20% -> 30%
		assertEquals(160, progress(0, 110, 20)); // 45% -> 55%
		assertEquals(159, progress(0, 160, 120)); // 20% -> 80%: highest wins
		assertEquals(-1, progress(0, 110, 10)); // 50% -> 55%: 50 was already reached
		// 190 to 200 reaches the goal itself and picks 158.
		assertEquals(158, progress(0, 200, 10));
		GameData.modeType = 1;
		// Mode type 1 gets no flash, even when the step passes the goal.
		assertEquals(-1, progress(0, 250, 100));
		GameData.modeType = 0;
		// With either message code set, the step from 90 to 110, which picks 160 when the code is
		// 0, flashes nothing and clears the running flashTimer.
		for (int code : new int[] {0x70000005, 0x60000000}) {
			GameCanvas.messageCode = code;
			GameCanvas.flashTimer = 123;
			GameCanvas.flashText = -1;
			GameCanvas.checkProgressMessage(110, 20);
			assertEquals(0, GameCanvas.flashTimer);
			assertEquals(-1, GameCanvas.flashText);
		}
	}
}
