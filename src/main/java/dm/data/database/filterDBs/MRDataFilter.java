package dm.data.database.filterDBs;

import dm.data.DataObject;
import dm.data.MRObjects.MRDataObject;
import dm.data.featureVector.FeatureVector;

import java.util.NoSuchElementException;

/**
 * e.g. for ab-mmdr, apply this filter to the db first before creating the FilterDBs
 *
 * TODO: implement use with different comparability for atom rep spaces: i.e. give list of db-indices for each choice for which a distance in the atom
 * space should be calculated - implementation idea: include a list of target dbs in the database and delegate create new objects to dbs iteratively
 * TODO: implement VectorConverter, where one can choose to apply VectorConverter to each atom and concatenate ?
 * TODO: implement PropertyConverter
 * @param <T>
 */
public class MRDataFilter<T extends MRDataObject> implements DataObjectFilter<T> {

	/** just a dummy filter vector spanning all atoms (e.g. each original object corresponds to a local a vector -
	 *  in addition, this determines the number of outputs
	 *  objects of the given db */
	private int[] filter = null;
	/** first index: the DB  */
	private int[][] groupFilter = null;
	/** first index: the DB; second index the local objects of this atom rep database, third index: the components of the local vector */
	private int[][][] splitGroupFilter = null;
	
	private int numSplits; 
	
	/**
	 * in each object rep use components in order, ie apply mapping f_i(x1,...,x_n) => x_i
	 * n_i: the dimension of the filter: number of components of the initial vector
	 * n_o: the dimension of the output: number of components of the final vectors
	 *   TODO: copy needed if n_o > n_i ?
	 * @param filter: the share of n_o/n_i initial atoms that will become component i in final vector
	 * @throws IllegalArgumentException if filter.length % splits != 0
	 */
	public MRDataFilter(int[] filter, int numSplits) {
		this.filter = filter;
		this.numSplits = numSplits;
		if (numSplits <= 0) throw new IllegalArgumentException("no valid number of splits given");
		// Each output representation takes filter.length / numSplits entries, e.g. 6 entries and 3
		// splits give 2 each.
		if ( (filter.length % numSplits) != 0) throw new IllegalArgumentException("number of splits cannot be applied"); 
	}
	
	/**
	 * alternative constructor for fusion purposes
	 * in each object rep use components given by set, ie apply mapping f: (x_1,...x_n) -> y, where y of dimension = groupFilter.length, and y_i = \sum_{j \in groupFilter[i]} x_j 
	 * @param groupFilter: first index is the component of the output object, numbers from the second index, choose entries in the corresponding object rep
	 * better calculate mapping first for each atom for efficiency - we do not check on accident for some elements multiple inclusion or noncovering
	 */
	public MRDataFilter(int[][] groupFilter, int numSplits) {
		this.groupFilter = groupFilter;
		this.numSplits = numSplits;
		// No divisibility check here; with 5 groups and 2 splits stepSize is 2 and the fifth group
		// is never read for FeatureVector input.
		if (numSplits <= 0) throw new IllegalArgumentException("no valid number of splits given");
	}

	/**
	 * alternative constructor for general mapping
	 * in each object rep use components given by set, ie apply mapping f: (x_1,...x_n) -> y, where y of dimension = groupFilter.length, and y_i = \sum_{j \in groupFilter[i]} x_j 
	 * @param splitGroupFilter: first index is the atom rep index of the output object, second index the groups of dim_original * [new entries in the corresponding object rep are calculated for each group]
	 */
	public MRDataFilter(int[][][] splitGroupFilter) {
		this.splitGroupFilter = splitGroupFilter;
		// One representation per outer entry, so an empty array is rejected below.
		this.numSplits = splitGroupFilter.length;
		if (numSplits <= 0) throw new IllegalArgumentException("no valid number of splits given");
	}

	@Override
	public T getFilteredObject(DataObject obj) {
		// Exactly one of fv and mro is set by the type test; fv != null later selects the
		// FeatureVector branch.
		FeatureVector fv = null;
		T mro = null;
		
		if (obj instanceof FeatureVector) {
			fv = (FeatureVector)obj;
		} else if (obj instanceof MRDataObject) {
			mro =(T)obj;
		} else throw new ClassCastException("method not yet implemented for data type '" + obj.getClass().getName() + "'");
		
		int stepSize = 0;
		int offset = 0;
		int groupOffset = 0;
		int lastOffset = 0;
		
		// stepSize stays 0 for splitGroupFilter, whose branch sizes its arrays itself.
		if (filter != null)  stepSize = filter.length / numSplits;			
		else if (groupFilter != null) stepSize = groupFilter.length / numSplits;
		
		FeatureVector[] representations = new FeatureVector[numSplits];
		
		for(int k=0; k<representations.length;k++) {
			double[] values;
			if (filter == null) {
				if (groupFilter != null) {
					
				/* ============================ filter applied to groups - FV as input as MRDataObject as input =========================== */	
					values = new double[stepSize];
					
					if (fv != null) {
						// Slot k sums groups k*stepSize up to (k+1)*stepSize-1; groupOffset
						// carries the start across iterations.
						offset = groupOffset+stepSize;
						
						for (int i=groupOffset; (i<groupFilter.length) && (i<offset); i++) {
							while(lastOffset < groupFilter[i].length) {
								values[i-k*stepSize] += fv.values[groupFilter[i][lastOffset]];
								lastOffset++;
							}
							if (lastOffset != groupFilter[i].length) break;
							lastOffset = 0;
							groupOffset++;
						}
						
					/* ============================ filter applied to groups - FV to be obtained from MRDataObject as inputobject =========================== */
					} else {
						// An empty group list leaves representations[k] null in the result.
						if (groupFilter[k].length == 0) {
							continue;
						}
						
						if (mro.representations[k] instanceof FeatureVector) 	fv = (FeatureVector)mro.representations[k];
						else throw new ClassCastException("method not yet implemented for MR data type '" + mro.representations[k].getClass().getName() + "'"); 
						
						// Each listed index of representation k becomes one component; entries are
						// copied, not summed.
						values = new double[groupFilter[k].length];
										
						for(int i=0; i<groupFilter[k].length; i++) 
							values[i] = fv.values[groupFilter[k][i]];
						
						// Reset so that the next k does not take the FeatureVector branch with
						// this representation.
						fv = null;
					}
				}
				else if (splitGroupFilter == null) throw new NoSuchElementException("cannot do filtering without filter parameters");
				else {
					// fv is non-null here only for FeatureVector input, since the MR branches
					// reset it after each slot.
					if (fv != null) throw new ClassCastException("cannot convert a FeatureVector using a splitGroupFilter");
					
					if (splitGroupFilter[k].length == 0) {
						continue;
					}
					
					if (mro.representations[k] instanceof FeatureVector) 	fv = (FeatureVector)mro.representations[k];
					else throw new ClassCastException("method not yet implemented for MR data type '" + mro.representations[k].getClass().getName() + "'");
			
					values = new double[splitGroupFilter[k].length];
					
					offset = 0;
					// Component i sums the listed entries, e.g. groups {{0,2},{1}} on values
					// {1,2,3} give {4,2}.
					for(int i=0; i<splitGroupFilter[k].length; i++) 
						for(int j=0; j<splitGroupFilter[k][i].length; j++)
							values[i] += fv.values[splitGroupFilter[k][i][j]];
					
					fv = null;
				}
			/* ============================ filter for every second object - FV only available as input as MRDataObject as input =========================== */
			} else {
				
				values = new double[stepSize];
				
				if (fv != null) {	
					for(int i=0; i<stepSize;i++) {
						// E.g. filter {3,0,1,2} with 2 splits gives representation 0 = {v3,v0} and
						// 1 = {v1,v2}.
						values[i] = fv.values[filter[i+k*stepSize]]; 
					}
	
				} else {
					// filter is read as source representation indices in order; slot k stays null
					// while the next index exceeds k. offset never passes k and filter.length >=
					// numSplits, so filter[offset] stays in range.
					if (filter[offset] > k) {
						continue;
					}
					
					offset++;
							
					if (mro.representations[filter[offset-1]] instanceof FeatureVector) 	fv = (FeatureVector)mro.representations[filter[offset-1]];
					else throw new ClassCastException("method not yet implemented for MR data type '" + mro.representations[filter[offset-1]].getClass().getName() + "'"); 
					
					// Values go into a fresh array rather than reusing the source array.
					values = new double[fv.values.length];				
					for(int i=0; i<values.length; i++) {
						values[i] = fv.values[i]; 
					}
					fv = null;
				}
			}
			
			// Every representation carries the input's primary key and class number.
			representations[k] = new FeatureVector(obj.getPrimaryKey(), values, obj.getClassNr());
		}
		
		// The result is always an MRDataObject, whatever T is.
		return (T) new MRDataObject<DataObject>(representations, obj.getPrimaryKey(), obj.getClassNr());
	}

	/** TODO 
	 * The rational behind this method is to get the correlation between original and filtered object;
	 * is useful, e.g. for a FilterDB, i.e. T is the type of the objects in the DB and
	 * this method is needed to determine the corresponding object stored in the DB for a filtered
	 * query N.B. INFO usually the order is retained and we have original DB and projected DB of the same length,
	 * e.g. that first the original element in the DB on given position 'i' is returned, and then the filtered
	 * */
	@Override
	public DataObject getUnFilteredObject(DataObject obj) {
		if (!(obj instanceof FeatureVector)) throw new ClassCastException("sorry, method not yet implemented for data type '" + obj.getClass().getName() + "'");
		
		FeatureVectorFilter<FeatureVector> fvf;
		// Reversal is delegated to FeatureVectorFilter; a filter built only from splitGroupFilter
		// is not supported.
		if (filter != null) fvf = new FeatureVectorFilter(filter);
		else if (groupFilter != null) fvf = new FeatureVectorFilter(groupFilter);
		else throw new UnsupportedOperationException();
		
		return fvf.getUnFilteredObject(obj);
	}

	/**
	 * Counts output representations, not vector components.
	 */
	@Override
	public int getOutputDimension() { return numSplits; }

}
