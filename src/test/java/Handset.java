import java.lang.reflect.Field;
import java.lang.reflect.Method;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the suite in MicroEmulator headless in this JVM and reaches the running MIDlet by
 * reflection: the running classes are the emulator's rewritten copies. A test class that extends
 * it starts at the main menu, and each test leaves the game for the menu again.
 */
public class Handset
{
	/**
	 * Each test class starts the emulator again and waits for the menu.
	 */
	@BeforeClass
	public static void startAtMenu() throws Exception
	{
		toMenu();
	}

	@After
	public void backToMenu() throws Exception
	{
		leaveGame();
	}

	public interface Check { boolean ok() throws Exception; }

	public static Object midlet;

	public static void start() throws Exception
	{
		Thread t = new Thread(() -> Headless.main(new String[] {"--device", "handset/device.xml", "V09DMK_P5"}));
		// The thread is a daemon so the emulator's thread doesn't keep the JVM alive.
		t.setDaemon(true);
		t.start();
		// The MIDlet is matched by class name, since the running class isn't this classpath's.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
				&& MIDletBridge.getCurrentMIDlet().getClass().getName().equals("V09DMK_P5"), 30000);
		midlet = MIDletBridge.getCurrentMIDlet();
	}

	public static Field field(Object o, String name) throws Exception
	{
		// A Class argument reaches static fields, and superclasses are searched too.
		for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass())
		{
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			}
			catch (NoSuchFieldException e) { }
		}
		throw new NoSuchFieldException(name);
	}

	public static Object get(Object o, String name) throws Exception
	{
		return field(o, name).get(o instanceof Class ? null : o);
	}

	public static int getInt(Object o, String name) throws Exception
	{
		return ((Number) get(o, name)).intValue();
	}

	public static void set(Object o, String name, Object v) throws Exception
	{
		field(o, name).set(o instanceof Class ? null : o, v);
	}

	public static Object call(Object o, String name, Object... args) throws Exception
	{
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
		{
			for (Method m : c.getDeclaredMethods())
			{
				// Matches the name and argument count only, and the first such method wins.
				if (m.getName().equals(name) && m.getParameterCount() == args.length)
				{
					m.setAccessible(true);
					return m.invoke(o, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	public static Object process() throws Exception
	{
		return call(midlet, "getCurrentProcess");
	}

	public static String kind() throws Exception
	{
		Object p = process();
		return p == null ? "" : p.getClass().getName();
	}

	/** Runs c on the handset's event thread, between two paints, as the canvas runs its events. */
	public static void serially(Check c) throws Exception
	{
		CountDownLatch done = new CountDownLatch(1);
		Exception[] failed = new Exception[1];
		// callSerially runs c between paints, so a frame never sees a half-made change.
		Display.getDisplay((MIDlet) midlet).callSerially(() -> {
			try
			{
				c.ok();
			}
			catch (Exception e)
			{
				failed[0] = e;
			}
			done.countDown();
		});
		if (!done.await(10, TimeUnit.SECONDS))
		{
			throw new AssertionError("event thread busy");
		}
		// An exception thrown on the event thread is rethrown here.
		if (failed[0] != null)
		{
			throw failed[0];
		}
	}

	/** Hands a key press to the current process, as the canvas does. */
	public static void press(int code) throws Exception
	{
		// A void method returns null, so the check reports success.
		serially(() -> call(process(), "keyPressed", code) == null);
	}

	public static void release(int code) throws Exception
	{
		serially(() -> call(process(), "keyReleased", code) == null);
	}

	/** Presses and releases a key. */
	public static void key(int code) throws Exception
	{
		Object p = process();
		press(code);
		// The pause gives the frames time to take the press before the release.
		Thread.sleep(120);
		// the menu clears the key once its frame, tune included, has taken it
		while (p.getClass().getName().equals("MainMenu") && p == process() && getInt(midlet, "iKeyNew") != 0)
		{
			Thread.sleep(20);
		}
		release(code);
		Thread.sleep(120);
	}

	public static void waitFor(Check c, long ms) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		while (!c.ok())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** Enemies fire when random.nextInt gives 0: this one never does. */
	public static class NoFire extends java.util.Random
	{
		public int nextInt(int n)
		{
			// n - 1 is never 0 for n above 1, so nextInt(30) returns 29.
			return n - 1;
		}
	}

	public static void menuTo(int index) throws Exception
	{
		// State 2 is the menu taking input.
		waitFor(() -> kind().equals("MainMenu") && getInt(process(), "state") == 2, 10000);
		while (getInt(process(), "menuIndex") != index)
		{
			// -5 steps the index forward, wrapping after the last entry.
			key(-5);
		}
	}

	/** Chooses "start game" and waits for play; frames are made short and enemies hold fire. */
	public static Object newGame() throws Exception
	{
		menuTo(0);
		key(-20);
		waitFor(() -> kind().equals("GameProcess") && getInt(process(), "state") == 1, 10000);
		// Shorter frames and NoFire are set only once play has begun.
		call(midlet, "setWaitTime", 20);
		set(midlet, "random", new NoFire());
		return process();
	}

	/** Takes every enemy and enemy bullet off the screen. */
	public static void clearField(Object game) throws Exception
	{
		// Coins and the ship's shots are left as they are.
		java.util.Arrays.fill((int[]) get(game, "iEnKind"), 0);
		java.util.Arrays.fill((boolean[]) get(game, "bBul"), false);
	}

	/** Puts a still enemy bullet at (x,y). */
	public static void bullet(Object game, int slot, int x, int y) throws Exception
	{
		((int[]) get(game, "iBulVx"))[slot] = 0;
		((int[]) get(game, "iBulVy"))[slot] = 0;
		((int[]) get(game, "iBulX"))[slot] = x << 8;
		((int[]) get(game, "iBulY"))[slot] = y << 8;
		((boolean[]) get(game, "bBul"))[slot] = true;
	}

	public static void enemy(Object game, int slot, int kind, int x, int y) throws Exception
	{
		((int[]) get(game, "iEnX"))[slot] = x;
		((int[]) get(game, "iEnY"))[slot] = y;
		((int[]) get(game, "iEnHp"))[slot] = 3;
		((int[]) get(game, "iEnCt"))[slot] = 0;
		((int[]) get(game, "iEnKind"))[slot] = kind;
	}

	public static long score() throws Exception
	{
		return ((Long) get(midlet, "lPlayerScore")).longValue();
	}

	public static int curSound() throws Exception
	{
		// curSoundId is static, so it is read off the class.
		return getInt(midlet.getClass(), "curSoundId");
	}

	/** Reads a saved int record back. */
	public static int savedInt(String key) throws Exception
	{
		// Records are read back through the MIDlet's own converters.
		return ((Integer) call(midlet, "convertInt", call(midlet, "loadData", key))).intValue();
	}

	/** Reads a saved long record (score, high score) back. */
	public static long savedLong(String key) throws Exception
	{
		return ((Long) call(midlet, "convertByteToLong", call(midlet, "loadData", key))).longValue();
	}

	/** Leaves a game that a test left running, back to the menu. */
	public static void leaveGame() throws Exception
	{
		// The right soft key leaves only from play. Any other state is waited out until the menu
		// returns.
		if (kind().equals("GameProcess") && getInt(process(), "state") == 1)
		{
			key(-22);
		}
		waitFor(() -> kind().equals("MainMenu") && getInt(process(), "state") == 2, 10000);
	}

	/** Starts the suite and waits for the main menu to take input. */
	public static void toMenu() throws Exception
	{
		start();
		waitFor(() -> kind().equals("MainMenu") && getInt(process(), "state") == 2, 30000);
	}
}
