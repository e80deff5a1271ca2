/*
 * Selects menu entry 5 with key -20, waits for the emulator to drop the MIDlet, and checks that
 * its static instance field is null.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menu's last entry ends the MIDlet. */
public class ExitTest
{
	@Test
	public void exitDestroysTheMidlet() throws Exception
	{
		Handset.toMenu();
		Handset.menuTo(5);
		Handset.key(-20);
		Handset.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Handset.midlet, 10000);
		assertNull(Handset.get(Handset.midlet.getClass(), "instance"));
	}
}
