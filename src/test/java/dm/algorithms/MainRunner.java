package dm.algorithms;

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
		return ir.garnevik.MainRunner.run(workingDir, main);
	}

	public static File write(File file, String text) throws Exception {
		file.getAbsoluteFile().getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}
}
