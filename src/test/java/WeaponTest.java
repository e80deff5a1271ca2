/*
 * Checks the two special weapons in a running game through the Handset helpers. The laser on key
 * 48 fires only at a full gauge of 10; it removes enemies and bullets near the ship's x and spares
 * an enemy 40 to the side. Bombs on keys 35 and 42 need stock, spend one each, and turn enemy
 * bullets into money that pays out when it reaches the ship.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The super laser (key 0) and bombs (# and *), in the running suite. */
public class WeaponTest extends Handset
{
	@Test
	public void laserFiresOnlyWithAFullGauge() throws Exception
	{
		Object game = Handset.newGame();
		Handset.set(game, "iStun", 1 << 30);
		Handset.clearField(game);
		// A gauge of 9, one short of the 10 set below, must leave the laser idle and the gauge
		// unspent.
		Handset.set(game, "iLaser", 9);
		Handset.key(48);
		assertEquals(0, Handset.getInt(game, "iLaserTime"));
		assertEquals(9, Handset.getInt(game, "iLaser"));

		int x = Handset.getInt(game, "iPlX");
		long[] before = new long[1];
		// set up and fired between two frames
		Handset.serially(() -> {
			before[0] = Handset.score();
			Handset.clearField(game);
			// Enemies 13 and 14 sit a few units from the ship's x and must be cleared, while enemy
			// 15, 40 to the side, must keep kind 2.
			Handset.enemy(game, 13, 2, x + 2, 10);
			Handset.enemy(game, 14, 2, x - 6, 50);
			Handset.enemy(game, 15, 2, x + 40, 50);
			Handset.bullet(game, 0, x + 6, 100);
			Handset.set(game, "iLaser", 10);
			// keyPressed returns void, so the reflective call gives null and the step reports
			// true.
			return Handset.call(game, "keyPressed", 48) == null;
		});
		// The array is the game's own field value, so the wait below sees kinds change in place.
		int[] kinds = (int[]) Handset.get(game, "iEnKind");
		Handset.waitFor(() -> kinds[13] == 0 && kinds[14] == 0, 2000);
		Handset.release(48);
		// two in the line: 200 each, and a bonus of 100, then 200
		assertTrue(Handset.score() >= before[0] + 700);
		assertEquals(2, kinds[15]);
		assertFalse(((boolean[]) Handset.get(game, "bBul"))[0]);
		assertEquals(0, Handset.getInt(game, "iLaser"));
	}

	@Test
	public void bombTurnsBulletsIntoMoney() throws Exception
	{
		Object m = Handset.midlet;
		Object game = Handset.newGame();
		Handset.set(game, "iStun", 1 << 30);
		Handset.clearField(game);
		boolean[] bullets = (boolean[]) Handset.get(game, "bBul");
		boolean[] money = (boolean[]) Handset.get(game, "bMon");
		Handset.set(m, "iBomStock", 0);
		Handset.bullet(game, 0, 20, 40);
		Handset.bullet(game, 1, 24, 60);
		// With no bombs in stock, the key must leave both bullets where they are and make no
		// money.
		Handset.key(35);
		assertTrue(bullets[0] && bullets[1]);
		assertFalse(money[0] || money[1]);

		Handset.set(m, "iBomStock", 2);
		Handset.set(game, "iPlX", 16);
		Handset.set(game, "iPlY", 120);
		long before = Handset.score();
		Handset.key(42);
		assertEquals(1, Handset.getInt(m, "iBomStock"));
		assertFalse(bullets[0] || bullets[1]);
		// the money drifts down onto the ship
		Handset.waitFor(() -> !money[0] && !money[1], 5000);
		assertEquals(before + 100, Handset.score());
		// The other bomb key spends the last bomb as well, taking the stock from 1 to 0.
		Handset.key(35);
		assertEquals(0, Handset.getInt(m, "iBomStock"));
	}
}
