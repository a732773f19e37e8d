package ir.brarezo.medico.util;

import dm.data.featureVector.FeatureVector;

/**
 * Feature vector type of the objects that the M-Tree and the Spill-Tree
 * options index: the (resolved) feature vectors of a database.
 */
public class MultiFeatureVectorWrapper extends FeatureVector {
	private static final long serialVersionUID = 1L;
}
