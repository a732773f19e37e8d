package dm.data.MIObjects;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.database.Database;

import ir.beldelix.statistics.SummaryItem;

import java.util.Iterator;
import java.util.Set;

/**
 * A Dummy weight MI DM, gives the weight 1 to whole objects in the db.
 * This is used to get a normal internal pearsonMIDM.
 *
 * @param <T> instance type
 */
public class DummyWeightMIDM<T extends DataObject> 
		extends PearsonMIDM<T> {

	private static final long serialVersionUID = 7298237086013208242L;
	
	private MIDistanceMeasure<MultiInstanceObject<T>> miDM = null;
	
	public DummyWeightMIDM(DistanceMeasure<T> distanceMeasure) {
		super(distanceMeasure);
	}
	
	public DummyWeightMIDM(MIDistanceMeasure<MultiInstanceObject<T>> distanceMeasure) {
		super(distanceMeasure.getInstanceDistance());
		this.miDM = distanceMeasure;
	}
	
	/*
	 * (non-Javadoc)
	 * @see dm.data.MIObjects.PearsonMIDM#assignObjectWeight(dm.data.MIObjects.MultiInstanceObject)
	 */
	
	@Override
	public void assignObjectWeight(MultiInstanceObject<T> mi){
		this.numberOfAcceptedInstances = new SummaryItem();
		
		// instance Weights
		mi.setWeight(1.0);
		
		Iterator<T> iterator = mi.instances().iterator();
		while(iterator.hasNext()){
			T inst = iterator.next();
			inst.setWeight(1.0);
		}
	}
	
	// calculate Weights does now nothing
	@Override
	public void calculateWeights(Database<MultiInstanceObject<T>> db, 
			Set<String> excludeObjects){}
	
	  @Override
	  public double distance(MultiInstanceObject<T> o1, MultiInstanceObject<T> o2) {
		  if(miDM == null)
			  return super.distance(o1, o2);
		
		  return miDM.distance(o1, o2);
		  

	  }
	
	
}
