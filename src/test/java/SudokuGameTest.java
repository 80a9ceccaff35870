import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * The emulator is set up first; its own start of X ends at the trial check.
 */
public class SudokuGameTest {

	@BeforeClass
	public static void setUpEmulator() {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "X" });
	}

	@Test
	public void trialCheckAnswersUnpaidAndTheGameNeverStarts() throws Exception {
		X x = new X();
		x.startApp();
		Thread.sleep(300);
		assertTrue(destroyed(x));
		assertNull(x.screen.font);
		assertEquals(0, x.screen.state);
	}

	private static boolean destroyed(MIDlet midlet) throws Exception {
		Field field = MIDlet.class.getDeclaredField("destroyed");
		field.setAccessible(true);
		return field.getBoolean(midlet);
	}
}
