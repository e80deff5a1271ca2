/*
 * Checks, on the running suite's main menu, the loaded images and angle tables, a table read in
 * parts, menu wrapping, the sound toggle, help scrolling, the about screen, a refused continue,
 * and leaving a game with the right soft key.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;

import org.junit.Test;

/** Start, the main menu and the screens it leads to, in the running suite. */
public class MenuTest extends Handset
{
	private static int index() throws Exception
	{
		return Handset.getInt(Handset.process(), "menuIndex");
	}

	@Test
	public void startLoadsImagesAndTables() throws Exception
	{
		// Start loads six images, none of them missing.
		Object[] images = (Object[]) Handset.get(Handset.midlet, "images");
		assertEquals(6, images.length);
		for (Object image : images)
		{
			assertNotNull(image);
		}
		// iSin holds 256 times the sine over 256 steps: 0 at step 0, 256 at a quarter turn and
		// -256 at three quarters.
		int[] sin = (int[]) Handset.get(Handset.midlet.getClass(), "iSin");
		assertEquals(0, sin[0]);
		assertEquals(256, sin[64]);
		assertEquals(-256, sin[192]);
		byte[] atn = (byte[]) Handset.get(Handset.midlet.getClass(), "byAtn");
		// (dx, dy) = (0, 10) points down: a quarter turn
		assertEquals(64, atn[(10 + 64) * 128 + 64] & 0xff);
		// Index 64*128 is dy 0 and dx -64, pointing left: half a turn, 128.
		assertEquals(128, atn[64 * 128] & 0xff);
		// a stream may hand a table over in parts: the read waits for all of it
		Object load = ((Object[]) Handset.get(Handset.midlet, "processes"))[1];
		Handset.set(load, "is_res", new SequenceInputStream(new ByteArrayInputStream(new byte[] {1, 2}), new ByteArrayInputStream(new byte[] {3})));
		assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) Handset.call(load, "readBytes", 3));
	}

	@Test
	public void menuMovesAndWraps() throws Exception
	{
		Handset.menuTo(0);
		// The six entries wrap: -2, 52 and -1 step back from 0 to 5, -5 and 54 step forward from 5
		// to 0, and two presses of -6 go from 5 to 1.
		Handset.key(-2);
		assertEquals(5, index());
		Handset.key(-5);
		assertEquals(0, index());
		Handset.key(52);
		assertEquals(5, index());
		Handset.key(54);
		assertEquals(0, index());
		Handset.key(-1);
		assertEquals(5, index());
		Handset.key(-6);
		Handset.key(-6);
		assertEquals(1, index());
	}

	@Test
	public void soundEntryFlipsAndPlays() throws Exception
	{
		Class<?> c = Handset.midlet.getClass();
		Handset.menuTo(3);
		// On entry 3, key 53 turns the sound off and stops the tune; -22 turns it on with tune 6
		// and stays on the menu.
		Handset.key(53);
		assertEquals(0, Handset.getInt(c, "iStateSnd"));
		assertEquals(-1, Handset.curSound());
		Handset.key(-22);
		assertEquals(1, Handset.getInt(c, "iStateSnd"));
		assertEquals(6, Handset.curSound());
		assertEquals("MainMenu", Handset.kind());
	}

	@Test
	public void helpScrollsAndReturns() throws Exception
	{
		Handset.menuTo(2);
		Handset.key(-20);
		Handset.waitFor(() -> Handset.kind().equals("IntroProcess") && ((int[]) Handset.get(Handset.process().getClass(), "vars"))[0] == 2, 10000);
		Object help = Handset.process();
		int[] vars = (int[]) Handset.get(help.getClass(), "vars");
		int last = Handset.getInt(help, "lineCount") - 10;
		Handset.key(-6);
		assertEquals(1, vars[7]);
		Handset.key(56);
		assertEquals(2, vars[7]);
		// held, it goes on a line a frame and stops at the end
		Handset.press(-6);
		Handset.waitFor(() -> vars[7] > 12, 5000);
		Handset.waitFor(() -> vars[7] == last, 10000);
		Thread.sleep(200);
		assertEquals(last, vars[7]);
		Handset.release(-6);
		Handset.press(50);
		Handset.waitFor(() -> vars[7] == 0, 10000);
		Thread.sleep(200);
		assertEquals(0, vars[7]);
		Handset.release(50);
		Handset.key(-21);
		Handset.waitFor(() -> Handset.kind().equals("MainMenu"), 10000);
	}

	@Test
	public void aboutShowsAndReturns() throws Exception
	{
		Handset.menuTo(4);
		Handset.key(-22);
		Handset.waitFor(() -> Handset.kind().equals("IntroProcess") && ((int[]) Handset.get(Handset.process().getClass(), "vars"))[0] == 2, 10000);
		// Entry 4 opens the same intro process with storyMode false.
		assertFalse((Boolean) Handset.get(Handset.process(), "storyMode"));
		Handset.key(-21);
		Handset.waitFor(() -> Handset.kind().equals("MainMenu"), 10000);
	}

	@Test
	public void continueWithNothingSavedIsRefused() throws Exception
	{
		Handset.menuTo(1);
		Handset.key(-20);
		// With nothing saved, the continue entry leaves the menu in its input state and bContinue
		// false.
		Thread.sleep(500);
		assertEquals("MainMenu", Handset.kind());
		assertEquals(2, Handset.getInt(Handset.process(), "state"));
		assertFalse((Boolean) Handset.get(Handset.midlet, "bContinue"));
	}

	@Test
	public void startGameAndRightSoftKeyReturns() throws Exception
	{
		Object game = Handset.newGame();
		// Play runs with WipeNum 1; the right soft key moves the game to state 5, and the menu has
		// WipeNum 0 again.
		assertEquals(1, Handset.getInt(Handset.midlet, "WipeNum"));
		Handset.key(-22);
		Handset.waitFor(() -> Handset.kind().equals("MainMenu"), 10000);
		assertEquals(0, Handset.getInt(Handset.midlet, "WipeNum"));
		assertEquals(5, Handset.getInt(game, "state"));
	}
}
