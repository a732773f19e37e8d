/*
 * Checks the class databases built by Generator's two factory methods: the total object count and
 * the value range of each class.
 */
package dm.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dm.data.database.Database;
import dm.data.featureVector.FeatureVector;

import java.util.Iterator;

import org.junit.Test;

/**
 * The generated classes hold all objects, each inside its class' region.
 */
public class GeneratorTest {

	@Test
	public void correlatedClassesLieAroundTheirLines() {
		Database[] db = Generator.generateCorrelated(200, new double[][] { { 0, 1 }, { 0, 100 } }, 1.0);
		assertEquals(200, db[0].getCount() + db[1].getCount());
		for (int c = 0; c < 2; c++) {
			Iterator<?> it = db[c].objectIterator();
			while (it.hasNext()) {
				double[] v = ((FeatureVector) it.next()).getValues();
				assertTrue(v[0] >= 0 && v[0] < 5);
				// Class 0 must lie within 10 of 1 in the second value, and class 1 within 10 of
				// 100.
				assertEquals(c == 0 ? 1 : 100, v[1], 10);
			}
		}
	}

	@Test
	public void classesAreSeparatedInTheFirstDimension() {
		Database[] db = Generator.generate(4, 100, 3);
		for (int c = 0; c < 4; c++) {
			Iterator<?> it = db[c].objectIterator();
			while (it.hasNext()) {
				double x = ((FeatureVector) it.next()).getValues()[0];
				// Class c may lie in the quarter from c*0.25 to (c+1)*0.25, widened by 0.0125 on
				// each side. For example, class 2 lies between 0.4875 and 0.7625, with 1e-9
				// allowed for rounding.
				assertTrue(x > c * 0.25 - 0.0125 - 1e-9 && x < (c + 1) * 0.25 + 0.0125 + 1e-9);
			}
		}
	}
}
