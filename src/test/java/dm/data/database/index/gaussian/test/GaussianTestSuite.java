/*
 * The JUnit 4 Suite runner runs ErrorFunctionTest and GaussToolsTest; suite() returns a named
 * JUnit 3 TestSuite to which no tests are added.
 */
package dm.data.database.index.gaussian.test;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

@RunWith(Suite.class)
@SuiteClasses( { ErrorFunctionTest.class, GaussToolsTest.class })
public class GaussianTestSuite {

	/**
	 * basic entry point for suite
	 * 
	 * @return
	 */
	public static Test suite() {
		TestSuite suite = new TestSuite("Test for dbs.index.gaussian");
		return suite;
	}

}
