package dm.data.MIObjects.concepts;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.database.Database;
import dm.data.featureVector.FeatureVector;
import dm.data.featureVector.SqEuclidianDistance;

import java.io.Serializable;
import java.util.Iterator;

/**
 * <p>Description: Realizes a Gaussian concept</p>
 *
 *
 * @param <S> the type of the objects that are in the multi-instance objects
 */

public class RBFConcept<S extends FeatureVector> implements SinglePointConcept<S>, Serializable {

	private static final long serialVersionUID = 8400546544765687609L;
	private DistanceMeasure<S> dm;
	private double sigma, sigmaSq;


	/**
	 * Constructor
	 * @param sigma a parameter that is important for scaling the RBFunction
	 */
	public RBFConcept(double sigma) {
		 dm = new SqEuclidianDistance<S>();
		 this.sigma = sigma;
		 sigmaSq = sigma*sigma;
	}



	@Override
	public final DistanceMeasure<S> getDistanceMeasure(){
		return dm;
	}


	/**
	 * Setter for the algorithm used for the distance computation
	 * @param distanceMeasure the distance measure to use
	 */
	public final void setDistanceMeasure(DistanceMeasure<S>distanceMeasure){
		dm = distanceMeasure;
	}

	public final double getSigma() { return sigma; }

	public final void setSigma(double aSigma) {
		this.sigma = aSigma;
		this.sigmaSq = aSigma*aSigma;
	}

	@Override
	public double probability(S point, MultiInstanceObject<S> object) {

		double min = Double.MAX_VALUE;
		S winner = null;

		Iterator<S> iterator = object.instances().iterator();
		//loop through the instances of the multi-instance object and
		//calculate the max of the Gauss of the distances to the point
		while (iterator.hasNext()){
			S instance = iterator.next();
			double kVal = dm.distance(point, instance);
			if (kVal < min){
				min = kVal;
				winner = instance;
			}
		}

		assert winner != point;

		//increase the weight of the winning object in order to keep track of how often
		//an instance is considered
		if (winner != null)
			winner.setWeight(winner.getWeight()+1);

		return (min==Double.MAX_VALUE) ? 0 : Math.exp(-min/sigmaSq);

	}


	/**
	 * Set the weights of all instances in the database to zero. The weight of an object is increased
	 * by one whenever the instance has been considered for computing the probability.
	 * Therefore, the weights reflect later the influence of an instance on the probability of the multi-instance object
	 *
	 * @param db the database
	 */
	public static <S extends DataObject> void initializeWeights(Database<MultiInstanceObject<S>> db){
		Iterator<MultiInstanceObject<S>> iter = db.objectIterator();
		while (iter.hasNext()){
			MultiInstanceObject<S> mi = iter.next();
			Iterator<S> othiter = mi.instances().iterator();
			while (othiter.hasNext()){
				othiter.next().setWeight(0);
			}
		}
	}



}
