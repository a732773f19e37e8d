/*
 * Loads the logging configuration from the working directory, attaches a collecting handler to the
 * LoggingDemo logger, constructs LoggingDemo and checks the order of the records it produced.
 * tearDown resets the LogManager so that configuration and handler do not carry over into later
 * tests.
 */
import static org.junit.Assert.assertEquals;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Test;

/**
 * With the shipped ./logging.properties, LoggingDemo logs a line at each level and then the exception.
 */
public class LoggingDemoTest {

	@After
	public void tearDown() throws Exception {
		LogManager.getLogManager().reset();
	}

	@Test
	public void everyLevelAndTheExceptionAreLogged() throws Exception {
		LogManager.getLogManager().readConfiguration(new FileInputStream("./logging.properties"));
		final List<LogRecord> records = new ArrayList<LogRecord>();
		Logger.getLogger(LoggingDemo.class.getName()).addHandler(new Handler() {
			@Override
			public void publish(LogRecord r) {
				// A new Handler's level is ALL and no filter is set, so the logger's configured
				// level alone decides which records arrive here.
				if (isLoggable(r))
					records.add(r);
			}
			@Override
			public void flush() {
			}
			@Override
			public void close() {
			}
		});
		new LoggingDemo();
		Level[] levels = { Level.SEVERE, Level.WARNING, Level.INFO, Level.CONFIG, Level.FINE, Level.FINER, Level.FINEST };
		for (int i = 0; i < levels.length; i++)
			assertEquals(levels[i], records.get(i).getLevel());
		// Index 7 is the eighth record, the one after the seven level lines.
		assertEquals("Log me if you can", records.get(7).getThrown().getMessage());
	}
}
