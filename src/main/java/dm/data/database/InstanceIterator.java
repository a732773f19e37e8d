/*
 * Adapts a Weka Instances enumeration to Iterator and Iterable so instances can be walked in a
 * for-each loop.
 */
package dm.data.database;

import java.util.Enumeration;
import java.util.Iterator;

import weka.core.Instance;
import weka.core.Instances;

public class InstanceIterator implements Iterator<Instance>,
		Iterable<Instance> {

	private final Enumeration e;

	public InstanceIterator(Instances i) {
		e = i.enumerateInstances();
	}


	@Override
	public boolean hasNext() {
		return e.hasMoreElements();
	}

	@Override
	public Instance next() {
		return (Instance) e.nextElement();
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException("Not supported");
	}

	@Override
	public Iterator<Instance> iterator() {
		return this;
	}

}
