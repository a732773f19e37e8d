/*
 * Base for objects described by a set of integer property ids, plus a set of ids whose status is
 * unknown. Each set can also be viewed as a LargeProperties, built on first request and then
 * cached. Adding to either set resets both caches, and replacing a set resets or drops the cached
 * view. Subclasses supply numPossibleProperties, the size used when no size is passed.
 */
package dm.data.featureVector.properties;

import java.util.HashSet;
import java.util.Set;

public abstract class AbstractPropertyDataObject implements PropertyDataObject {

	protected Set<Integer> propertySet;

	protected Set<Integer> unknownProperties;
    
	protected LargeProperties largeProperties;

	protected LargeProperties largeUnknowns;
   
    public AbstractPropertyDataObject() {
	this.propertySet = new HashSet<Integer>();
	this.unknownProperties = new HashSet<Integer>();
	this.largeProperties = null;
	this.largeUnknowns = null;
    }

    public boolean addProperty(int property) {
	clean();
	return propertySet.add(property);
    }

    public boolean addUnknownProperty(int property) {
	clean();
	return this.unknownProperties.add(property);
    }

    public LargeProperties getLargeProperties() {
	if (this.largeProperties == null)
	    largeProperties = new LargeProperties(numPossibleProperties(), propertySet);
	return this.largeProperties;
    }

    /**
     * The size is used only when the cache is first built; after that, later calls return the
     * cached view whatever size is given.
     */
    public LargeProperties getLargeProperties(int size) {
	if (this.largeProperties == null)
	    largeProperties = new LargeProperties(size, propertySet);
	return this.largeProperties;
    }

    public LargeProperties getLargeUnknowns() {
	if (this.largeUnknowns == null)
	    this.largeUnknowns = new LargeProperties(numPossibleProperties(), unknownProperties);
	return largeUnknowns;
    }

    public LargeProperties getLargeUnknowns(int size) {
	if (largeUnknowns == null)
	    this.largeUnknowns = new LargeProperties(size, unknownProperties);
	return largeUnknowns;
    }
    
    /**
     * Returns the stored set itself, so adding through it does not call clean().
     */
    public Set<Integer> getPropertySet() {
	return propertySet;
    }

    public Set<Integer> getUnknownProperties() {
	return unknownProperties;
    }

    public boolean hasProperty(int property) {
	return this.propertySet.contains(property);
    }

    public boolean isUnknown(int property) {
	return this.unknownProperties.contains(property);
    }

    public abstract int numPossibleProperties();

    public void setPropertySet(Set<Integer> propertySet) {
	this.clean();
	this.propertySet = propertySet;
    }

    /**
     * The cached unknowns view is dropped rather than reset, so the next getLargeUnknowns call
     * rebuilds it from the new set.
     */
    public void setUnknownProperties(Set<Integer> unknownProperties) {
	this.unknownProperties = unknownProperties;
	this.largeUnknowns = null;
    }

    protected void clean() {
	// the cached representations are only created lazily
	if (largeProperties != null)
	    largeProperties.reset();
	if (largeUnknowns != null)
	    largeUnknowns.reset();
    }

}
