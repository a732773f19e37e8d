package ir.Seldenex.cluster;

import dm.data.database.Database;
import dm.data.database.index.mbrtree.MBR;
import dm.data.featureVector.FeatureVector;

import java.util.List;

/**
 * Clustering based on the position of points on a Hilbert curve.
 * Instead of following the curve point by point and (splitting off) forming a cluster together with consecutive
 * neighbours, it uses a predefined constraint to form large clusters in a lazy way. 
 */
public class HilbertDiagonalClusterer<T extends FeatureVector> extends HilbertClusterer<T> {

	/**
	 * Creates an Clustering object with given maximum cluster diagonal.
	 */
	public HilbertDiagonalClusterer(List<T> d, double maxDiagonal, int maxNum, int bits) {
		super(d, maxDiagonal, maxNum, bits);
	}
	
	public HilbertDiagonalClusterer(Database<T> d, double maxDiagonal, int maxNum, int bits) {
		super(d, maxDiagonal, maxNum, bits);
	}
	
	@Override
	protected boolean isLegalExtension(T n) {
		if (clusters.size() == 0) return false;
		if (clusters.get(clusters.size() - 1).size() >= maxNum) return false;
		
		MBR mbr = clusters.get(clusters.size() - 1).getMBR().clone();
		mbr.mergeInto(n.getMBR());
		if (mbr.getDiameter() < maxArea) return true;
		return false;
	}
	


}
