package dm.data.MIObjects;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.database.Database;
import dm.data.database.bintree.BinTree;
import dm.data.database.sstree.SSTree;
import dm.data.database.sstree.test.TestRun;
import dm.data.database.xtreeS.XTree;
import dm.data.database.xtreeS.aknn.AKNNQueries;
import dm.data.featureVector.FeatureVector;
import dm.data.featureVector.SqEuclidianDistance;
import dm.util.PriorityQueue;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>The SMD using the index structures beside {@link BruteSMD}.</p>
 * <p>You can set the {@link #aknnOption} variable to use the aknn options in the index 
 *    structures, which uses the specific index structures to make the run faster.</p>
 *  
 * @uml.dependency   supplier="dm.data.MIObjects.BruteSMD"
 *
 * @param <T> instance type
 * @param <I> multi-instance index type
 */
public class IndexSMD<T extends DataObject, 
								I extends MultiInstanceIndex<T,? extends Database<T>>> 
	implements MIDistanceMeasure<I>{

	private static final long serialVersionUID = 2346595632395002945L;

	/**
	 * The weight function for the kNN case.
	 */
	public class RankWeight {
		
		public double getWeight(int rank){
			return 1;
		}
	}
	
	private DistanceMeasure<T> distM = new SqEuclidianDistance();
	
	private boolean symmetric = true;
	
	public RankWeight rankWeight = new RankWeight(); 
	
	/**
	 * <p>Defines if the aknn options of the class {@link AKNNQueries} shall be used.</p>
	 * 
	 *  <p>Options are:
	 *  <ul><li> 0: No aknn Option used</li> 
	 *   <li> 1: use {@link AKNNQueries#kNNJoin(Database, Database, int, long[], boolean)}</li>
	 *   <li> 2: use {@link AKNNQueries#bKNNJoin(Database, Database, int, long[])}</li>
	 *   <li> 3: use the modified nearest neighbor query of {@link AKNNQueries}</li>
	 *  </ul></p>
	 */
	public int aknnOption = 0;
	
	private int k = 1;
	
	public IndexSMD(DistanceMeasure<T> dm){
		this.distM = dm;
	}
	
	public IndexSMD(DistanceMeasure<T> dm,int k){
		this.distM = dm;
		this.k = k;
	}
		
	
	@Override
	@SuppressWarnings("unchecked")
	public double distance(I o1, I o2) {
		double distSum = 0;
		if(this.aknnOption != 0 && o1.getDB() instanceof XTree){
			// go over the knn join and afterwards the bKNN join,
			try {
				Map<String, PriorityQueue> aknns = null;
				if(this.aknnOption == 1)
					aknns = AKNNQueries.kNNJoin((XTree) o1.getDB(), (XTree) o2.getDB(),
							this.k,new long[5],false);
				else if(this.aknnOption == 2)	
					aknns = AKNNQueries.bKNNJoin((XTree<FeatureVector>) (Database) o1.getDB(), (XTree<FeatureVector>) (Database) o2.getDB(),
							this.k,new long[5]);

				if(aknns != null){
						//now go over the aknns and sum up distances
						for(PriorityQueue pq :aknns.values()){
							assert pq.size() == this.k;
							
							// go over the kNNs and weight them importantly
							for(int rank = this.k; rank > 0; 
								distSum += this.rankWeight.getWeight(rank--) 
								* pq.firstPriority(),	pq.removeFirst());
							
						}
				}else if(this.aknnOption == 3){
					// use Modified Nearest Neighbor
					
					Map<String,List> aknnLists = 
						AKNNQueries.mKNN(
								new TestRun(o1.getDB(), o2.getDB(), 
										this.k, "","MNN",""));
					for(Map.Entry<String,List> entry : aknnLists.entrySet())
						for(int i = 0; i < entry.getValue().size(); i++)
							distSum += this.rankWeight.getWeight(i+1)
								* ((DistanceMeasure<T>)this.distM).distance(
										o1.getDB().getInstance( entry.getKey()),
										(T) entry.getValue().get(i));
				}else
					throw new IllegalStateException("aknnOption = " + this.aknnOption 
							+ ", when aknns = null");
			}catch (IOException exc) {
				throw new RuntimeException("IOException thrown",exc);
			}
		}else if(this.aknnOption != 0 && o1.getDB() instanceof SSTree){
			throw new UnsupportedOperationException(
					"SSTree option not yet implemented");
		}else if(this.aknnOption != 0 && o1.getDB() instanceof BinTree){
			throw new UnsupportedOperationException(
					"BinTree option not yet implemented");
		}else{
			Database<T> db1 = o1.getDB();
			Database<T> db2 = o2.getDB();

			Iterator<T> iterator = db1.objectIterator();
			while(iterator.hasNext()){
				T i1 = iterator.next();
				db2.reset();
				double dist[] = {Double.NaN}; 
				int i; // get kNN
				for(i = 1; i <= k && 
						db2.getNext(i1, Double.MAX_VALUE, dist) != null; 
							i++) 
					distSum += this.rankWeight.getWeight(i+1) * dist[0];
				assert i == k + 1;
			}
		}
		
		double totalWeight = 0;
		for(int i = 1; i <= k; i++)
			totalWeight += this.rankWeight.getWeight(i);
		
		if(this.symmetric){
			this.symmetric = false;
			double otherDist = this.distance(o2, o1);
			this.symmetric = true;
			return (distSum / (totalWeight * o1.size()) + otherDist)/2;
		}
		return distSum / (totalWeight * o1.size());
	}

	/* (non-Javadoc)
	 * @see dm.data.MIObjects.MIDistanceMeasure#getInstanceDistance()
	 */
	@Override
	public DistanceMeasure getInstanceDistance() {
		return distM;
	}

	/* (non-Javadoc)
	 * @see dm.data.MIObjects.MIDistanceMeasure#getName()
	 */
	@Override
	public String getName() {
		return "IndexSMD";
	}

}
