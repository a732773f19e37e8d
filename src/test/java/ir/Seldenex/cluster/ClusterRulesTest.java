package ir.Seldenex.cluster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import dm.data.database.SequDB;
import dm.data.database.xtreeS.aknn.MBRList;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;

import ir.beldelix.hilbert.Converter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Test;

/** The rules the clusterers rest on, on small data whose answer is known. */
public class ClusterRulesTest {

	/** the nine points of the mains of HilbertClusterer and ZClusterer */
	private static List<FeatureVector> mainPoints() {
		double[][] p = { { 0, 0 }, { 0, 0.5 }, { 0.5, 0.5 }, { 0, 0.25 }, { 0, 0.75 }, { 0.75, 0.5 }, { 1, 0.5 },
				{ 0.5, 1 }, { 1, 0.25 } };
		List<FeatureVector> fvs = new ArrayList<FeatureVector>();
		for (int i = 0; i < p.length; i++)
			fvs.add(new FeatureVector(Integer.toString(i + 1), p[i]));
		return fvs;
	}

	private static String keys(List<MBRList<FeatureVector>> clusters) {
		StringBuilder sb = new StringBuilder();
		for (MBRList<FeatureVector> list : clusters) {
			sb.append('[');
			for (FeatureVector fv : list)
				sb.append(fv.getPrimaryKey());
			sb.append(']');
		}
		return sb.toString();
	}

	/** consecutive cells of the Hilbert order of a 4x4 grid are neighbours */
	@Test
	public void hilbertOrderIsAPathThroughTheGrid() {
		List<FeatureVector> grid = new ArrayList<FeatureVector>();
		for (int x = 0; x < 4; x++)
			for (int y = 0; y < 4; y++)
				grid.add(new FeatureVector(x + "," + y, new double[] { x, y }));
		Collections.shuffle(grid, new Random(1));
		List<FeatureVector> order = new Converter<FeatureVector>(2, 2).getHilbertOrdering(grid);
		assertEquals(16, order.size());
		for (int i = 1; i < order.size(); i++) {
			double[] a = order.get(i - 1).values, b = order.get(i).values;
			assertEquals(order.toString(), 1, Math.abs(a[0] - b[0]) + Math.abs(a[1] - b[1]), 0);
		}
	}

	/** the Hilbert curve finishes one quadrant before the next: clusters of four are the quadrants */
	@Test
	public void hilbertClustersOfFourAreQuadrants() {
		List<FeatureVector> grid = new ArrayList<FeatureVector>();
		for (int x = 0; x < 4; x++)
			for (int y = 0; y < 4; y++)
				grid.add(new FeatureVector(x + "," + y, new double[] { x, y }));
		List<MBRList<FeatureVector>> clusters = new HilbertClusterer<FeatureVector>(grid, 100, 4, 2).getClusters();
		assertEquals(4, clusters.size());
		for (MBRList<FeatureVector> c : clusters) {
			assertEquals(4, c.size());
			assertEquals(1.0, c.getMBR().getVolume(), 0);
		}
	}

	/** HilbertClusterer's main: each cluster keeps to maxNum objects and an MBR volume below maxArea */
	@Test
	public void hilbertClustersOfTheMain() {
		assertEquals("[14][25][38][67][9]",
				keys(new HilbertClusterer<FeatureVector>(mainPoints(), 0.25, 2, 4).getClusters()));
		assertEquals("[142][53][86][79]",
				keys(new HilbertClusterer<FeatureVector>(mainPoints(), 0.25, 3, 4).getClusters()));
	}

	/** ZClusterer's main: the same rules along the Z-order */
	@Test
	public void zClustersOfTheMain() {
		for (int maxNum = 2; maxNum <= 3; maxNum++) {
			List<MBRList<FeatureVector>> clusters = new ZClusterer<FeatureVector>(mainPoints(), 0.25, maxNum, 1.0)
					.getClusters();
			int n = 0;
			for (MBRList<FeatureVector> c : clusters) {
				assertTrue(keys(clusters), c.size() <= maxNum && c.getMBR().getVolume() < 0.25);
				n += c.size();
			}
			assertEquals(9, n);
		}
		assertEquals("[14][25][93][86][7]",
				keys(new ZClusterer<FeatureVector>(mainPoints(), 0.25, 2, 1.0).getClusters()));
	}

	/** ZClusterer with normalization clusters the normalized copies and answers with the database's own objects */
	@Test
	public void zClustersOfNormalizedData() {
		SequDB<FeatureVector> db = new SequDB<FeatureVector>(new EuclidianDistance<FeatureVector>());
		for (FeatureVector fv : mainPoints())
			db.insert(fv);
		int n = 0;
		for (MBRList<FeatureVector> c : new ZClusterer<FeatureVector>(db, 0.25, 3, 1.0, true).getClusters())
			for (FeatureVector fv : c) {
				assertSame(db.getInstance(fv.getPrimaryKey()), fv);
				n++;
			}
		assertEquals(9, n);
	}

	/** ZClusterer with normalization leaves the values of the given database as they are */
	@Test
	public void zClustererKeepsTheDataUnnormalized() {
		SequDB<FeatureVector> db = new SequDB<FeatureVector>(new EuclidianDistance<FeatureVector>());
		for (FeatureVector fv : mainPoints())
			db.insert(fv);
		new ZClusterer<FeatureVector>(db, 0.25, 3, 1.0, true).getClusters();
		for (FeatureVector fv : mainPoints())
			assertArrayEquals(fv.values, db.getInstance(fv.getPrimaryKey()).values, 0);
	}

	/** three groups far apart, each within the radius: TCluster finds exactly the three groups */
	@Test
	public void tClusterFindsTheGroups() {
		Random r = new Random(3);
		ArrayList<FeatureVector> points = new ArrayList<FeatureVector>();
		double[][] centre = { { 0, 0 }, { 100, 0 }, { 0, 100 } };
		double[] spread = { 0.01, 0.1, 1 };
		for (int g = 0; g < 3; g++)
			for (int i = 0; i < 15; i++)
				points.add(new FeatureVector(g + "-" + i, new double[] { centre[g][0] + spread[g] * r.nextDouble(),
						centre[g][1] + spread[g] * r.nextDouble() }, g));
		TCluster<FeatureVector> tc = new TCluster<FeatureVector>(points, 10, 0);
		tc.cluster();
		List<Cluster<FeatureVector>> clusters = tc.getClusters();
		assertEquals(3, clusters.size());
		for (Cluster<FeatureVector> c : clusters) {
			assertEquals(15, c.objects.size());
			assertTrue(c.radius <= 10);
			for (FeatureVector fv : c.objects)
				assertEquals(c.objects.get(0).getClassNr(), fv.getClassNr());
		}
	}

	/** an outlier left alone after the pairs queue runs dry gets its own cluster; no point is clustered twice */
	@Test
	public void tClusterClustersEachPointOnce() {
		ArrayList<FeatureVector> points = new ArrayList<FeatureVector>();
		for (int i = 0; i < 21; i++)
			points.add(new FeatureVector(Integer.toString(i), new double[] { 0.5 * i, 0 }));
		points.add(new FeatureVector("far", new double[] { 100, 100 }));
		TCluster<FeatureVector> tc = new TCluster<FeatureVector>(points, 10, 0);
		tc.cluster();
		List<Cluster<FeatureVector>> clusters = tc.getClusters();
		assertEquals(2, clusters.size());
		assertEquals(21, clusters.get(0).objects.size());
		assertEquals("far", clusters.get(1).objects.get(0).getPrimaryKey());
	}

	/** the nearest neighbour self-join finds every point itself, with or without a one-point cluster */
	@Test
	public void clusterSearchSelfJoinFindsEachPoint() {
		for (int withSingle = 0; withSingle < 2; withSingle++) {
			List<Cluster<FeatureVector>> clusters = new ArrayList<Cluster<FeatureVector>>();
			double[][] centres = { { 0, 0 }, { 10, 0 }, { 50, 50 } };
			for (int c = 0; c < 2 + withSingle; c++) {
				List<FeatureVector> objects = new ArrayList<FeatureVector>();
				for (int i = 0; i < (c < 2 ? 2 : 1); i++)
					objects.add(new FeatureVector(c + "-" + i, new double[] { centres[c][0], centres[c][1] + i }));
				FeatureVector centre = new FeatureVector("c" + c, new double[] { centres[c][0], centres[c][1] + (c < 2 ? 0.5 : 0) });
				clusters.add(new Cluster<FeatureVector>(objects, centre));
			}
			ClusterSearch db = new ClusterSearch(clusters);
			KnnJoinResult result = db.getNnJoin(new ClusterSearch(clusters));
			assertEquals(4 + withSingle, result.size());
			for (KnnJoinResult.Entry e : result)
				assertEquals(e.queryInstance.getPrimaryKey(), e.knns.get(0).getPrimaryKey());
		}
	}

	/** the k-NN join gives each point its k nearest neighbours, also past a one-point cluster near the query cluster */
	@Test
	public void clusterSearchKnnJoinFindsKNeighbours() {
		double[][][] points = { { { 0, 0 }, { 0, 1 } }, { { 0, 0.6 } }, { { 5, 0 }, { 5, 1 } } };
		List<Cluster<FeatureVector>> clusters = new ArrayList<Cluster<FeatureVector>>();
		for (int c = 0; c < points.length; c++) {
			List<FeatureVector> objects = new ArrayList<FeatureVector>();
			for (int i = 0; i < points[c].length; i++)
				objects.add(new FeatureVector(c + "-" + i, points[c][i]));
			double[] centre = points[c].length == 1 ? points[c][0] : new double[] { points[c][0][0], 0.5 };
			clusters.add(new Cluster<FeatureVector>(objects, new FeatureVector("c" + c, centre)));
		}
		ClusterSearch db = new ClusterSearch(clusters);
		KnnJoinResult result = db.getKnnJoin(new ClusterSearch(clusters), 4);
		assertEquals(5, result.size());
		for (KnnJoinResult.Entry e : result)
			assertEquals(e.queryInstance.getPrimaryKey(), db.getKNN(e.queryInstance, 4), e.knns);
	}

	/** the smallest enclosing ball of a square's corners (and inner points) has radius sqrt(2) */
	@Test
	public void approximateSmallestEnclosingBall() {
		List<FeatureVector> points = new ArrayList<FeatureVector>();
		double[][] p = { { 1, 1 }, { 0.5, 0 }, { -1, 1 }, { 0, 0.2 }, { -1, -1 }, { 1, -1 } };
		for (double[] v : p)
			points.add(new FeatureVector("", v));
		SEB seb = SEBcomputation.getApproximateSEB(points, 0.01);
		assertTrue(seb.radius + "", seb.radius >= Math.sqrt(2) && seb.radius <= 1.01 * Math.sqrt(2));
	}
}
