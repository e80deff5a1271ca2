/*
 * Plays the running game through Handset's reflection calls. It checks a new game's reset values,
 * scroll and tune, a stage row read in parts, ship movement to its clamps, a shot kill, hits and
 * stun, and the continue and game over paths. Fields are set while frames run on the emulator's
 * thread, so results are polled with waitFor.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;

import org.junit.Test;

/** Play: a new game, moving, shooting, being hit and game over, in the running suite. */
public class GameTest extends Handset
{
	@Test
	public void newGameSetsValuesScrollsAndPlaysTune() throws Exception
	{
		Object m = Handset.midlet;
		int plays = Handset.getInt(m, "iPlayCount");
		// A nonzero stage and score make the new game's reset visible.
		Handset.set(m, "iLevelMajor", 2);
		Handset.set(m, "lPlayerScore", 999L);
		Handset.newGame();
		assertEquals(0, Handset.getInt(m, "iLevelMajor"));
		assertEquals(0L, Handset.score());
		assertEquals(3, Handset.getInt(m, "iPlRemain"));
		assertEquals(3, Handset.getInt(m, "iBomStock"));
		assertEquals(0, Handset.getInt(m, "byPlShotLev"));
		assertEquals(plays + 1, Handset.getInt(m, "iPlayCount"));
		int row = Handset.getInt(m, "iGMap_renewP");
		// A changed row pointer shows that the scroll has drawn a new row; tune 15 is stage 0's.
		Handset.waitFor(() -> Handset.getInt(m, "iGMap_renewP") != row, 5000);
		Handset.waitFor(() -> Handset.curSound() == 15, 5000);
		// a stage row that the stream hands over in parts is read whole
		byte[][] read = new byte[1][];
		// handleData runs on the event thread, between two paints, so no frame reads the stream at
		// the same time.
		Handset.serially(() -> {
			Handset.set(m, "dataStream", new SequenceInputStream(new ByteArrayInputStream(new byte[] {1, 2}), new ByteArrayInputStream(new byte[] {3})));
			read[0] = (byte[]) Handset.call(m, "handleData", 3);
			return true;
		});
		assertArrayEquals(new byte[] {1, 2, 3}, read[0]);
	}

	/**
	 * Holds a key until the field first moves and then reaches the edge, and checks after 100 ms
	 * that it stays clamped.
	 */
	private static void hold(Object game, int code, String field, int edge) throws Exception
	{
		int from = Handset.getInt(game, field);
		Handset.press(code);
		Handset.waitFor(() -> Handset.getInt(game, field) != from, 5000);
		Handset.waitFor(() -> Handset.getInt(game, field) == edge, 5000);
		Thread.sleep(100);
		assertEquals(edge, Handset.getInt(game, field));
		Handset.release(code);
	}

	@Test
	public void shipMovesAndStopsAtTheEdges() throws Exception
	{
		Object game = Handset.newGame();
		// A huge stun keeps enemies and bullets from hitting the ship during the moves.
		Handset.set(game, "iStun", 1 << 30);
		// Soft keys -5, -1, -2 and -6, and digits 6, 2, 4 and 8, move right, up, left and down.
		hold(game, -5, "iPlX", 160);
		hold(game, -1, "iPlY", 0);
		hold(game, -2, "iPlX", 0);
		hold(game, -6, "iPlY", 188);
		hold(game, 54, "iPlX", 160);
		hold(game, 50, "iPlY", 0);
		hold(game, 52, "iPlX", 0);
		hold(game, 56, "iPlY", 188);
		// 3 is up and right together
		Handset.set(game, "iPlY", 100);
		hold(game, 51, "iPlX", 160);
		assertEquals(0, Handset.getInt(game, "iPlY"));
	}

	@Test
	public void shotsDestroyAnEnemyForScore() throws Exception
	{
		Object game = Handset.newGame();
		Handset.set(game, "iStun", 1 << 30);
		Handset.clearField(game);
		long before = Handset.score();
		int laser = Handset.getInt(game, "iLaser");
		// A kind 2 enemy with 3 hit points straight above the ship is shot down, worth 200 points
		// and one step of the laser gauge.
		Handset.enemy(game, 15, 2, Handset.getInt(game, "iPlX"), 40);
		int[] kinds = (int[]) Handset.get(game, "iEnKind");
		Handset.waitFor(() -> kinds[15] == 0, 5000);
		assertTrue(Handset.score() >= before + 200);
		assertTrue(Handset.getInt(game, "iLaser") > laser);
	}

	@Test
	public void hitLowersLifeStunsAndAnEmptyBarCostsALife() throws Exception
	{
		Object game = Handset.newGame();
		Object m = Handset.midlet;
		Handset.clearField(game);
		int x = Handset.getInt(game, "iPlX") + 6, y = Handset.getInt(game, "iPlY") + 6;
		// A still bullet at the ship's centre costs 10 of 30 life and starts the stun.
		Handset.bullet(game, 0, x, y);
		Handset.waitFor(() -> Handset.getInt(game, "iPlLife") == 20, 5000);
		assertTrue(Handset.getInt(game, "iStun") > 0);
		// stunned, a bullet passes through
		Handset.bullet(game, 1, x, y);
		Thread.sleep(200);
		assertEquals(20, Handset.getInt(game, "iPlLife"));
		Handset.clearField(game);
		Handset.set(game, "iStun", 0);
		Handset.set(game, "iPlLife", 10);
		// With life at 10 the next hit empties the bar, costs a life and refills it to 30.
		Handset.bullet(game, 0, x, y);
		Handset.waitFor(() -> Handset.getInt(m, "iPlRemain") == 2, 5000);
		assertEquals(30, Handset.getInt(game, "iPlLife"));
	}

	/**
	 * Sets up the hit that takes the last life, with no stun to block it.
	 */
	private static void lastLifeHit(Object game) throws Exception
	{
		Handset.clearField(game);
		Handset.set(Handset.midlet, "iPlRemain", 1);
		Handset.set(game, "iPlLife", 10);
		Handset.set(game, "iStun", 0);
		Handset.bullet(game, 0, Handset.getInt(game, "iPlX") + 6, Handset.getInt(game, "iPlY") + 6);
	}

	@Test
	public void gameOverContinuesOrEnds() throws Exception
	{
		Object m = Handset.midlet;
		Object game = Handset.newGame();
		assertEquals(3, Handset.getInt(game, "iContinueLeft"));
		lastLifeHit(game);
		Handset.waitFor(() -> Handset.getInt(game, "state") == 2, 5000);
		// Key 53 accepts: three lives, full life and one continue fewer.
		Handset.key(53);
		Handset.waitFor(() -> Handset.getInt(game, "state") == 1, 5000);
		assertEquals(3, Handset.getInt(m, "iPlRemain"));
		assertEquals(30, Handset.getInt(game, "iPlLife"));
		assertEquals(2, Handset.getInt(game, "iContinueLeft"));
		// the left soft key declines and keeps the high score
		Handset.set(m, "lPlayerScore", 12345L);
		lastLifeHit(game);
		Handset.waitFor(() -> Handset.getInt(game, "state") == 2, 5000);
		Handset.key(-21);
		Handset.waitFor(() -> Handset.kind().equals("MainMenu"), 5000);
		assertEquals(12345L, Handset.savedLong("hiscore"));
		// Declining leaves the stored continue count at 3.
		assertEquals(3, Handset.getInt(m, "iContinue"));
		// with no continue left the play ends and the next one gets one more
		Handset.newGame();
		// With no continue left, the game over stores the score as the high score and saves one
		// more continue.
		Handset.set(game, "iContinueLeft", 0);
		Handset.set(m, "lPlayerScore", 23456L);
		lastLifeHit(game);
		Handset.waitFor(() -> Handset.kind().equals("MainMenu"), 10000);
		assertEquals(23456L, ((Long) Handset.get(m, "lHiScore")).longValue());
		assertEquals(23456L, Handset.savedLong("hiscore"));
		assertEquals(4, Handset.savedInt("continue"));
	}
}
