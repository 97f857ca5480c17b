package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Job 11: settings and highscores kept in RMS across a restart. The first run is this JVM's, with
 * the records in files under a temporary user.home; the restart (main below) is a fresh JVM on the
 * same files, as the MIDlet starts only once per JVM.
 */
public class RestartTest extends EmulatorTestBase {

	@Test
	public void settingsAndHighscoresSurviveARestart() throws Exception {
		File home = Files.createTempDirectory("telvavio-rms").toFile();
		// Must be set before the start so the emulator's file records land under the temporary
		// home.
		System.setProperty("user.home", home.getPath()); // MicroEmulator keeps file records under it
		startToMainMenu("--rms", "file");
		open(45, 11); // Game mode
		open(47, 0); // Journey
		open(48, 16); // Tempo
		open(50, 0); // Normal
		open(26, 15); // Options
		choose(5); // Auto jump: on
		press(SOFT_RIGHT);
		awaitMenu(0);
		playToNameEntry();
		int score = Lanes.getScore();
		// The chooser lists the best-combo table, text 98, only when a combo was scored.
		String combos = GameState.bestCombo > 0 ? " 98" : "";
		// A single tap on key 9 gives W.
		press('9'); // W
		press(SOFT_LEFT);
		awaitMenu(18);
		press(SOFT_RIGHT); // Menu
		awaitMenu(0);
		open(38, 23); // Exit
		open(58, 7);
		press(SOFT_LEFT);
		waitFor("the MIDlet to end", EmulatorTestBase::midletDestroyed, 2000);

		File out = new File(home, "restart.txt");
		// A fresh JVM on the same classpath and home runs main below. All its output goes to
		// restart.txt.
		Process restart = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
				RestartTest.class.getName()).redirectErrorStream(true).redirectOutput(out).start();
		// Allows 60 s for the second start before failing.
		assertTrue(restart.waitFor(60, TimeUnit.SECONDS));
		String report = new String(Files.readAllBytes(out.toPath()), "UTF-8");
		assertEquals(report, 0, restart.exitValue());
		assertTrue(report, report.contains("settings: mode 1, tempo 1, auto jump 1, name W"));
		assertTrue(report, report.contains("highscore chooser: 96 97" + combos + " 31"));
		assertTrue(report, report.contains("journey best: W " + score));
		// Reverse path order deletes files before the directories that hold them.
		for (File f : Files.walk(home.toPath()).map(java.nio.file.Path::toFile).sorted((a, b) -> b.compareTo(a)).toArray(File[]::new)) {
			f.delete();
		}
	}

	/** The second start: reports what the game read from the records. */
	public static void main(String[] args) {
		try {
			startToMainMenu("--rms", "file");
			int[] settings = (int[]) get(Navigator.class, "settings");
			System.out.println("settings: mode " + GameState.gameMode + ", tempo " + GameState.tempo
					+ ", auto jump " + Keys.jumpMode + ", name " + (char) settings[19]);
			open(28, 30); // Highscores
			System.out.println("highscore chooser: " + shown(30));
			open(96, 32); // Journey: best scores
			System.out.println("journey best: " + ((String[]) get(Navigator.class, "highscoreNames"))[0] + " "
					+ ((String[]) get(Navigator.class, "highscoreScores"))[0]);
			// The exit code carries the result. A failure prints its trace into the report.
			System.exit(0);
		} catch (Throwable t) {
			t.printStackTrace(System.out);
			System.exit(1);
		}
	}
}
