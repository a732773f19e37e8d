/*
 * Runs both checks against a CXTree and a LongCXTree built with the same parameters, on 2-d
 * PropertyFeatureVectors. The first test stores one object with class 1 and property 1 ahead of 39
 * objects with property 0, then asks for its nearest neighbour. The second asks isIN for stored
 * and absent objects in turn, ending with a stored one after a miss.
 */
package dm.data.database.index.xtree;

import static org.junit.Assert.assertEquals;

import dm.data.database.Database;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.properties.PropertyFeatureVector;

import java.util.Collections;

import org.junit.Test;

/** Both CX-trees find an object with its own property that was inserted before the root's first split. */
public class CXTreeTest {

	@Test
	public void findsObjectInsertedBeforeRootSplit() throws Exception {
		EuclidianDistance dist = new EuclidianDistance();
		for (Database<PropertyFeatureVector> tree : new Database[] { new CXTree(4, 10, 2, 0.2, 2, dist, 2), new LongCXTree(4, 10, 2, 0.2, 2, dist) }) {
			PropertyFeatureVector first = new PropertyFeatureVector("first", new double[] { 0, 0 }, 1, Collections.singleton(1));
			tree.insert(first);
			for (int i = 1; i < 40; i++)
				tree.insert(new PropertyFeatureVector("o" + i, new double[] { i % 7, i / 7 }, 0, Collections.singleton(0)));
			// A height above 0 shows the root has split after first went in.
			assertEquals(true, ((XTree) tree).getHeight() > 0);
			assertEquals(Collections.singletonList(first), tree.kNNQuery(first, 1));
		}
	}

	@Test
	public void membershipCheckStartsAfreshForEachObject() throws Exception {
		EuclidianDistance dist = new EuclidianDistance();
		for (Database<PropertyFeatureVector> tree : new Database[] { new CXTree(4, 10, 2, 0.2, 2, dist, 2), new LongCXTree(4, 10, 2, 0.2, 2, dist) }) {
			for (int i = 0; i < 40; i++)
				tree.insert(new PropertyFeatureVector("o" + i, new double[] { i % 7, i / 7 }, 0, Collections.singleton(0)));
			assertEquals(true, tree.isIN(tree.getInstance("o3")));
			assertEquals(true, tree.isIN(tree.getInstance("o30")));
			// (0.5, 0.5) lies between grid points, so no stored object equals it.
			assertEquals(false, tree.isIN(new PropertyFeatureVector("x", new double[] { 0.5, 0.5 }, 0, Collections.singleton(0))));
			assertEquals(true, tree.isIN(tree.getInstance("o0")));
		}
	}
}
