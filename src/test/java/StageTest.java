/*
 * Drives a running game through the Handset helpers: each test starts a new game, rewrites fields
 * on the game and the midlet, and waits on the game's state, the sound playing or the screen kind.
 * The shared beatBoss step always ends with the game in state 3. The tests then check the save
 * written when a stage is cleared, the restore done by continue, and the ending that follows the
 * last stage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The boss, stage clear with its save, continue game and the ending, in the running suite. */
public class StageTest extends Handset
{
	/** Runs the stage's data out, then brings the boss down with the ship's fire. */
	private static void beatBoss(Object game) throws Exception
	{
		Handset.set(game, "iStun", 1 << 30);
		Handset.set(game, "iRowLeft", 1);
		Handset.waitFor(() -> (Boolean) Handset.get(game, "bBoss"), 5000);
		Handset.waitFor(() -> Handset.curSound() == 19, 5000);
		// With the boss at 1 hit point, the next hit from the ship's fire ends the fight and lets
		// the state reach 3.
		Handset.set(game, "iBossHp", 1);
		Handset.waitFor(() -> Handset.getInt(game, "state") == 3, 10000);
	}

	@Test
	public void clearingAStageSavesAndStartsTheNext() throws Exception
	{
		Object m = Handset.midlet;
		Object game = Handset.newGame();
		Handset.set(m, "lPlayerScore", 777L);
		beatBoss(game);
		assertEquals(1, Handset.savedInt("majorlevel"));
		// The 777 set before the fight plus 5000 gained by the time the save is written gives
		// 5777.
		assertEquals(5777L, Handset.savedLong("pscore"));
		Handset.waitFor(() -> Handset.getInt(game, "state") == 1, 10000);
		assertEquals(1, Handset.getInt(m, "iLevelMajor"));
		Handset.waitFor(() -> Handset.curSound() == 16, 5000);
	}

	@Test
	public void continueGameStartsTheSavedStage() throws Exception
	{
		Object m = Handset.midlet;
		Object game = Handset.newGame();
		Handset.set(m, "iBomStock", 1);
		beatBoss(game);
		Handset.waitFor(() -> Handset.getInt(game, "state") == 1, 10000);
		// The score and play count are read only after the save, so they are the values continue
		// must bring back.
		long saved = Handset.score();
		int plays = Handset.getInt(m, "iPlayCount");
		Handset.key(-22);
		Handset.waitFor(() -> Handset.kind().equals("MainMenu"), 5000);
		Handset.menuTo(1);
		assertTrue((Boolean) Handset.get(Handset.process(), "canContinue"));
		// Zeroing lives, bombs and score here means the values checked below can only come from
		// the save, not from the game still in memory.
		Handset.set(m, "iPlRemain", 0);
		Handset.set(m, "iBomStock", 0);
		Handset.set(m, "lPlayerScore", 0L);
		Handset.key(-20);
		Handset.waitFor(() -> Handset.kind().equals("GameProcess") && Handset.getInt(game, "state") == 1, 10000);
		assertEquals(1, Handset.getInt(m, "iLevelMajor"));
		assertEquals(saved, Handset.score());
		assertEquals(1, Handset.getInt(m, "iBomStock"));
		assertEquals(3, Handset.getInt(m, "iPlRemain"));
		assertEquals(plays, Handset.getInt(m, "iPlayCount"));
	}

	@Test
	public void clearingTheLastStageShowsTheEnding() throws Exception
	{
		Object m = Handset.midlet;
		Object game = Handset.newGame();
		// Starting at major level 3 makes this the last stage, so after the boss the state goes to
		// 4 and not to 1.
		Handset.set(m, "iLevelMajor", 3);
		beatBoss(game);
		Handset.waitFor(() -> Handset.getInt(game, "state") == 4, 10000);
		Handset.waitFor(() -> Handset.curSound() == 20, 5000);
		Handset.key(53);
		Handset.waitFor(() -> Handset.kind().equals("MainMenu"), 5000);
	}
}
