/*
 * Groups GMMTreeTest, GMMTest and GMMToolsTest into one JUnit 4 suite, run by the Suite runner.
 */
package dm.data.database.index.gaussian.gmmtree.test;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({ GMMTreeTest.class, GMMTest.class, GMMToolsTest.class })
public class GMMTreeTestSuite {

	// This JUnit 3 entry point returns an empty named suite; the annotations above select the
	// tests.
	public static Test suite() {
		TestSuite suite = new TestSuite("Tests for the GMM Tree");
		
		return suite;
	}
}
