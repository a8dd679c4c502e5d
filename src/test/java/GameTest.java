import java.lang.reflect.InvocationTargetException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless host (record stores in memory) and runs
 * each check of Checks inside the emulator's class loader, where the game's classes live.
 */
public class GameTest {
	private static ClassLoader loader;

	@BeforeClass
	public static void startHost() throws Exception {
		Headless.main(new String[] { "Game" });
		for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) {
			Thread.sleep(50);
		}
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
	}

	private static void check(String name) throws Throwable {
		try {
			Class.forName("Checks", true, loader).getMethod(name).invoke(null);
		} catch (InvocationTargetException ex) {
			throw ex.getCause();
		}
	}

	@Test
	public void loadingReachesTheMenu() throws Throwable {
		check("loadingReachesTheMenu");
	}

	@Test
	public void experiment() throws Throwable {
		check("experiment");
	}
}
