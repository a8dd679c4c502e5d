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
	public void raceEndsAfterTheLapsOfTheSetting() throws Throwable {
		check("raceEndsAfterTheLapsOfTheSetting");
	}

	@Test
	public void gatesCountInOrderAndLapsTakeTheFlag() throws Throwable {
		check("gatesCountInOrderAndLapsTakeTheFlag");
	}

	@Test
	public void contactCostsFuelAndExplosionEndsThePlayersRace() throws Throwable {
		check("contactCostsFuelAndExplosionEndsThePlayersRace");
	}

	@Test
	public void pitStopRepairs() throws Throwable {
		check("pitStopRepairs");
	}

	@Test
	public void recordsSurviveAFreshLoad() throws Throwable {
		check("recordsSurviveAFreshLoad");
	}

	@Test
	public void roundScoresSortsAndResumes() throws Throwable {
		check("roundScoresSortsAndResumes");
	}

	@Test
	public void gridFollowsStandings() throws Throwable {
		check("gridFollowsStandings");
	}

	@Test
	public void championshipEndsAfterTrack18() throws Throwable {
		check("championshipEndsAfterTrack18");
	}

	@Test
	public void settingsSurviveAFreshLoad() throws Throwable {
		check("settingsSurviveAFreshLoad");
	}
}
