/*
 * Creates a new, uniquely named directory under the JVM's temporary directory and marks it for
 * deletion when the JVM exits.
 */
package dm.data.index.util;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class FileUtils {
  public static File createTempDir() throws SecurityException, IOException {
    File resultDir = new File(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());
    // mkdir returns false both when the name already exists and when creation fails, and either
    // case becomes an IOException.
    if (!resultDir.mkdir()) {
      throw new IOException(String.format("Unable to create the directory %s", resultDir.getAbsolutePath()));
    }
    // The directory is only deleted at exit if it is empty by then.
    resultDir.deleteOnExit();
    return resultDir;
  }
}
