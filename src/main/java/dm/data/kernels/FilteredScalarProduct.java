package dm.data.kernels;

import dm.data.featureVector.FeatureVector;
import dm.data.featureVector.dot;

import java.util.Iterator;
import java.util.List;

/**
 * This is a filtered scalar product, i.e., only the dimensions listed in the filter are concerned.
 */
public class FilteredScalarProduct<T extends FeatureVector> extends dot<T>{
    List<Integer> filter;

    public FilteredScalarProduct(List<Integer> filter){
        super();
        this.filter=filter;
    }

    @Override
    public double kernel(T obj1, T obj2){
        double sProd = 0.0;

        Integer selected;
        Iterator<Integer> iterator=filter.iterator();
        while(iterator.hasNext()){
            selected=iterator.next();
            sProd += obj1.values[selected.intValue()] * obj2.values[selected.intValue()];
        }

        return sProd;
    }
}
