/*
 * Loads a stored XTree of feature vectors from a fixed build path, then prints its parameters,
 * load time, average leaf size and node counts.
 */
package ir.Seldenex.index;

import dm.data.database.xtreeS.XTree;
import dm.data.featureVector.FeatureVector;

import ir.beldelix.tools.Zeit;

import java.io.IOException;
import java.util.Date;

public class XTLoad4FC {

	public static void main(String[] args) throws IOException {
		// Taken before the load, so the printed duration covers reading the tree.
		Date d = new Date();
		XTree<FeatureVector> xt = XTree.load("build/xt_FC_M50m20o0.9r15_outer250000");
		System.out.println("loaded Tree: mO="+xt.getMaxOverlap()+", M="+xt.getMaxEntries()+
				", m="+xt.getMinEntries()+", r="+xt.getReInsert()+", fO="+xt.getMinFanout()+
				", d="+xt.getDimensionality()+", took "+Zeit.wieLange(d));
		double avgLS = xt.getAverageLeafSize();
		System.out.println("AvgLeafVol = "+ avgLS);
		// Entries 0, 1 and 2 are printed as DIR, SUP and DAT.
		int[] non = xt.getNumberOfNodes();
		System.out.println("DIR:"+non[0]+", SUP:"+non[1]+", DAT:"+non[2]);
	}

}
