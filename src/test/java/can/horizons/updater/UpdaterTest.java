/*
 * Tests the updater end to end by running its main class in a separate JVM against a temporary
 * game tree and home folder. Each test writes a local update-info file whose horizonsMD is an md5
 * hash, lays out files, runs the updater, and then checks which files exist afterwards.
 */
package can.horizons.updater;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdaterTest {

	/**
	 * JUnit creates a fresh directory per test, so each test starts from an empty game tree and
	 * home folder.
	 */
	@TempDir
	Path tmp;

	/** Runs Updater.main in a child JVM from <tmp>/game/updater, as a user runs the jar. */
	private void run(String... args) throws Exception {
		// Reuses the test's own java binary and classpath, and points user.home and updateURL at
		// files under tmp.
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "-Duser.home=" + tmp.resolve("home"),
				"-DupdateURL=" + tmp.resolve("info.json").toUri(), Updater.class.getName()));
		cmd.addAll(List.of(args));
		// createDirectories tolerates the folder already made by a test, and it becomes the
		// child's working directory.
		Path updater = Files.createDirectories(tmp.resolve("game/updater"));
		// Output is discarded and errors are inherited so failures show, while a nonzero exit code
		// fails the test.
		assertEquals(0, new ProcessBuilder(cmd).directory(updater.toFile()).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start().waitFor());
	}

	/** Publishes the update info for a release whose content is given; returns its md5. */
	private String publish(String release) throws Exception {
		// md5Hex hashes the string's UTF-8 bytes, so this equals the hash of a file written with
		// that text.
		String md = DigestUtils.md5Hex(release);
		Files.writeString(tmp.resolve("info.json"), "{\"horizonsMD\":\"" + md + "\"}");
		return md;
	}

	@Test
	void updateInstallsTheJarWhoseNameAndContentMatch() throws Exception {
		String md = publish("release");
		// Both the jar's name and its content match the published hash.
		Path named = Files.writeString(Files.createDirectories(tmp.resolve("game/updater")).resolve("horizons-" + md + ".jar"), "release");
		Path self = Files.writeString(tmp.resolve("game/updater/updater.jar"), "self");
		run();
		assertEquals("release", Files.readString(tmp.resolve("game/versions/horizons/horizons.jar")));
		assertFalse(Files.exists(named));
		assertTrue(Files.exists(self));
	}

	@Test
	void updateDeletesANamedJarWhoseContentDoesNotMatch() throws Exception {
		String md = publish("release");
		// The name matches the published hash, but the content hashes differently.
		Path named = Files.writeString(Files.createDirectories(tmp.resolve("game/updater")).resolve("horizons-" + md + ".jar"), "tampered");
		run();
		assertFalse(Files.exists(named));
		assertFalse(Files.isRegularFile(tmp.resolve("game/versions/horizons/horizons.jar")));
	}

	@Test
	void uninstallDeletesHorizonsFilesAndKeepsOthers() throws Exception {
		List<Path> gone = new ArrayList<>(), kept = new ArrayList<>();
		for (String dir : List.of("game/versions/horizons", "game/saves", "home/Desktop", "home/Downloads")) {
			Path folder = Files.createDirectories(tmp.resolve(dir));
			gone.add(Files.writeString(folder.resolve("horizons.jar"), "x"));
			kept.add(Files.writeString(folder.resolve("other.txt"), "x"));
		}
		// Starts with horizons- but is neither horizons.jar nor directly in a listed folder, so it
		// must be kept.
		kept.add(Files.writeString(Files.createDirectories(tmp.resolve("home/Desktop/photos")).resolve("horizons-sunset.jpg"), "x"));
		run("uninstall");
		for (Path p : gone) assertFalse(Files.exists(p), p.toString());
		for (Path p : kept) assertTrue(Files.exists(p), p.toString());
	}
}
