package dm.algorithms;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Runs a main class in its own JVM with the given working directory (for the
 * mains that read the fixed relative paths written in their code) and returns
 * what it printed.
 */
public class MainRunner {

	public static String run(File workingDir, Class<?> main) throws Exception {
		File log = new File(workingDir, "main.log");
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
				"-cp", System.getProperty("java.class.path"), main.getName())
			.directory(workingDir).redirectErrorStream(true).redirectOutput(log).start();
		int rc = p.waitFor();
		String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertEquals(out, 0, rc);
		return out;
	}

	public static File write(File file, String text) throws Exception {
		file.getAbsoluteFile().getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}
}
