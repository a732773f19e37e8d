package dm.data.featureVector;

import dm.data.DataObject;
import dm.data.featureVector.properties.PropertyFeatureVector;

import java.util.List;

/**
 * Determines the euclidian distance between two vectors only if the properties
 * given in the longset are equal, Double.MAX_VALUE otherwise.
 */
public class EuclidianDistanceWithLongPropertyFilter<T extends PropertyFeatureVector> extends EuclidianDistance<T> {
	private static final long serialVersionUID = -7040940614463474343L;
	private long wildcards = 0;
		
	public double distance(T o, T u) {
		if (wildcards == 0) {
			if (o.getLongSet() != u.getLongSet())
				return Double.MAX_VALUE;
		} else {
			if ((o.getLongSet() | wildcards) != (u.getLongSet() | wildcards)) {
				return Double.MAX_VALUE;
			}
		}			
		return super.distance(o,u);
	}
	
	public DataObject consolidate(List cluster) {
		throw new UnsupportedOperationException();
	}
	
	/**Wildcard-mask for comparison*/
	public final long getWildcards() {
		return wildcards;
	}
	/**Set wildcard mask for comparison*/
	public final void setWildcards(long wildcards) {
		this.wildcards = wildcards;
	}
	
	
}
