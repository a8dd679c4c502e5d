/*
 * Boots the game once in MicroEmulator's headless host and runs each named method of Checks as a
 * separate JUnit case. startHost launches the MIDlet class Game, polls for it and keeps its class
 * loader. run loads Checks through that loader, so the checks see the same static game classes as
 * the running MIDlet, and calls the method by name. All cases share one running game, in the order
 * the names are listed.
 */
import java.lang.reflect.InvocationTargetException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless host (record stores in memory) and runs
 * each check of Checks inside the emulator's class loader, where the game's classes live.
 */
@RunWith(Parameterized.class)
public class GameTest {
	private static ClassLoader loader;

	/**
	 * Each name is a static method of Checks, looked up by reflection in run; each becomes one
	 * case.
	 */
	@Parameters(name = "{0}")
	public static Object[] checks() {
		return new Object[] { "loadingReachesTheMenu", "raceEndsAfterTheLapsOfTheSetting", "gatesCountInOrderAndLapsTakeTheFlag",
				"contactCostsFuelAndExplosionEndsThePlayersRace", "pitStopRepairs", "recordsSurviveAFreshLoad",
				"roundScoresSortsAndResumes", "gridFollowsStandings", "championshipEndsAfterTrack18", "settingsSurviveAFreshLoad" };
	}

	@Parameter
	public String check;

	@BeforeClass
	public static void startHost() throws Exception {
		Headless.main(new String[] { "Game" });
		// Polls up to 200 × 50 ms = 10 s for the host to register the MIDlet.
		for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) {
			Thread.sleep(50);
		}
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
	}

	@Test
	public void run() throws Throwable {
		try {
			// The method is static, hence the null receiver; initialize true runs Checks' static
			// setup inside the emulator.
			Class.forName("Checks", true, loader).getMethod(check).invoke(null);
		} catch (InvocationTargetException ex) {
			// Rethrows the check's own failure, such as the AssertionError from expect, instead of
			// the reflection wrapper.
			throw ex.getCause();
		}
	}
}
