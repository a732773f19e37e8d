/*
 * Projects feature vectors onto chosen dimensions, either by picking single indices (filter) or by
 * combining index groups into one value each (groupFilter). getUnFilteredObject returns the
 * dimensions the filter does not use. filter takes precedence when both are set, and with neither,
 * filtering throws NoSuchElementException. Results are new FeatureVectors that keep the primary
 * key and class number.
 */
package dm.data.database.filterDBs;

import dm.data.DataObject;
import dm.data.featureVector.FeatureVector;

import java.util.NoSuchElementException;

public class FeatureVectorFilter<T extends FeatureVector> implements DataObjectFilter<T> {
	
	/**
	 * Output position i takes input dimension filter[i].
	 */
	private int[] filter = null;
	
	/**
	 * Row i lists the input dimensions summed into output value i.
	 */
	private int[][] groupFilter = null;
	
	/**
	 * takeMean and normalize default to true but are used only on the group path.
	 */
	private boolean takeMean = true;
	
	private boolean normalize = true;
	
	public FeatureVectorFilter(int[] filter) {
		this.filter = filter;
	}
	
	/**
	 * 
	 * @param filter
	 * @param takeMean only has an effect on filters specified through the group filters (overloading the constructor)
	 *  	since the single feature filters can be computed exactly
	 */
	public FeatureVectorFilter(int[] filter, boolean takeMean) {
		this.filter = filter;
		this.takeMean = takeMean;
	}
	
	public FeatureVectorFilter(int[][] groupFilter) {
		this.groupFilter = groupFilter;
	}
	
	public FeatureVectorFilter(int[][] groupFilter, boolean takeMean, boolean normalize) {
		this.groupFilter = groupFilter;
		this.takeMean = takeMean;
		this.normalize = normalize;
	}
	
	public void setTakeMean(boolean takeMean) {
		this.takeMean = takeMean;
	}
	
	public void setNormalize(boolean normalize) {
		this.normalize = normalize;
	}
	
	/**
	 * Example with groupFilter {{0,1},{2}} and values [1,3,4]: the sums are [4,4] and the means
	 * [2,4]. The norm is sqrt(20), about 4.472, giving about [0.447, 0.894]. All-zero sums give
	 * norm 0 and NaN values.
	 */
	public T getFilteredObject(T obj) {
		double[] values;
		
		if (filter == null) {
			if (groupFilter == null)
				throw new NoSuchElementException("cannot do filtering without filter parameters");
			
			values = new double[groupFilter.length];
			
			for (int i = 0; i < groupFilter.length; i++) {
				for (int j = 0; j < groupFilter[i].length; j++)
					values[i] += obj.values[groupFilter[i][j]];
			}
			
			if (takeMean) {
				for (int i = 0; i < values.length; i++)
					values[i] /= groupFilter[i].length;
			}
			
			if (normalize) {
				double norm = 0;
				for (int i = 0; i < values.length; i++)
					norm += values[i] * values[i];
				norm = Math.sqrt(norm);
				for (int i = 0; i < values.length; i++)
					values[i] /= norm;
			}
		} else {
			values = new double[filter.length];
			for (int i = 0; i < filter.length; i++)
				values[i] = obj.values[filter[i]];
		}
		
		T fv = (T) new FeatureVector(obj.getPrimaryKey(), values, obj.getClassNr());
		return fv;
	}
	
	/*
	 * see dm.data.database.filterDBs.DataObjectFilter#getFilteredObject(DataObject)
	 */
	@Override
	public T getFilteredObject(DataObject obj) {
		// Feature vectors go to the typed overload; any other type throws ClassCastException.
		if (obj instanceof FeatureVector)
			return getFilteredObject((T) obj);
		else
			throw new ClassCastException(
				"method not yet implemented for data type '" + obj.getClass().getName() + "'");
	}
	
	/*
	 * see dm.data.database.filterDBs.DataObjectFilter#getUnFilteredObject(DataObject)
	 */
	@Override
	public DataObject getUnFilteredObject(DataObject obj) {
		if (!(obj instanceof FeatureVector))
			throw new ClassCastException(
				"method not yet implemented for data type '" + obj.getClass().getName() + "'");
		
		FeatureVector fv = (FeatureVector) obj;
		double[] values;
		int offset = 0;
		int notSelected = 0;
		
		if (filter == null) {
			if (groupFilter == null)
				throw new NoSuchElementException("cannot do filtering without filter parameters");
			
			// Every index used by any group is marked, and unmarked values are copied in their
			// original order. The result size subtracts the total number of group entries.
			boolean[] selected = new boolean[fv.values.length];
			for (int i = 0; i < groupFilter.length; i++) {
				offset += groupFilter[i].length;
				for (int j = 0; j < groupFilter[i].length; j++)
					selected[groupFilter[i][j]] = true;
			}
			
			values = new double[fv.values.length - offset];
			for (int i = 0; i < selected.length; i++)
				if (!selected[i])
					values[notSelected++] = fv.values[i];
		} else {
			// Assumes ascending filter indices: values before each filter[i] are copied and
			// filter[i] itself is skipped. For example, 5 dimensions with filter {1,3} yield
			// [v0,v2,v4].
			values = new double[fv.values.length - filter.length];
			
			int i;
			for (i = 0; i < filter.length; i++) {
				while (offset < filter[i])
					values[notSelected++] = fv.values[offset++];
				offset++;
			}
			
			// copy the values behind the last filtered dimension
			while (offset < fv.values.length)
				values[notSelected++] = fv.values[offset++];
		}
		
		return new FeatureVector(obj.getPrimaryKey(), values, obj.getClassNr());
	}
	
	/*
	 * see dm.data.database.filterDBs.DataObjectFilter#getOutputDimension()
	 */
	@Override
	public int getOutputDimension() {
		// Group filters produce one value per group; single filters produce one value per index.
		return (filter == null ? groupFilter.length : filter.length);
	}
	
}
