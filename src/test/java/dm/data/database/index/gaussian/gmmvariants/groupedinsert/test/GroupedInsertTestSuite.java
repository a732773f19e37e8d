/*
 * The JUnit 4 Suite runner runs GMMTreeTest, while the static suite() builds a named JUnit 3
 * TestSuite.
 */
package dm.data.database.index.gaussian.gmmvariants.groupedinsert.test;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

@RunWith(Suite.class)
@SuiteClasses({GMMTreeTest.class
	})
	public class GroupedInsertTestSuite
	{
	public static Test suite() {
		TestSuite suite = new TestSuite("Test for dbs.index.gaussian.gmmvariants.groupedinsert.test");
		return suite;
	}     
	}
