/*
 * Groups XTreeTest into a JUnit 4 suite; the legacy suite() method returns an empty named suite.
 */
package dm.data.database.index.xtree.test;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

@RunWith(Suite.class)
@SuiteClasses({ XTreeTest.class })
public class XTreeTestSuite {

	public static Test suite() {
		TestSuite suite = new TestSuite("Test for dbs.index.xtree");
		return suite;
	}
}
