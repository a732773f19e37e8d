package dm.data.MIObjects;

import dm.data.DataObject;
import dm.data.DistanceMeasure;

/**
 * The minimal Hausdorff distance between two sets X and Y is defined as d(X,Y)=max{h(X,Y),h(Y,X)}
 */
public class MinHausdorff
	implements MIDistanceMeasure<MultiInstanceObject<DataObject>> {
	private static final long serialVersionUID = 4285564874613286065L;
	
	
	DistanceMeasure<DataObject> distM;
	Hausdorff hd;
	
	public MinHausdorff(DistanceMeasure<DataObject> dist) {
		distM=dist;
		hd=new Hausdorff(distM);
	}

	/* (non-Javadoc)
	 * @see dm.data.MIObjects.MIDistanceMeasure#distance(dm.data.MIObjects.MultiInstanceObject, dm.data.MIObjects.MultiInstanceObject)
	 */
	@Override
	public double distance(MultiInstanceObject o1, MultiInstanceObject o2) {
		return Math.max(hd.distance(o1,o2), hd.distance(o2,o1));
	}

	/* (non-Javadoc)
	 * @see dm.data.MIObjects.MIDistanceMeasure#getName()
	 */
	@Override
	public String getName() {
		return "MinimalHausDorff";
	}

	/* (non-Javadoc)
	 * @see dm.data.MIObjects.MIDistanceMeasure#getInstanceDistance()
	 */
	@Override
	public DistanceMeasure<DataObject> getInstanceDistance() {
		return distM;
	}

}
