package dm.data.featureVector.properties;

import java.io.Serializable;
import java.util.Set;

/**
 * Specifies the properties operations of a data object.
 */
public interface PropertyDataObject extends Serializable {

	/**
	 * Add property to the set of properties of a data object.
	 * 
	 * @param property The property.
	 * @return True, if this set did not already contain the property. False, otherwise.
	 * @see Set#add(Object)
	 */
	public boolean addProperty(int property);
	/**
	 * Set the set of properties.
	 * 
	 * @param properties The set of properties 
	 */
	public void setPropertySet(Set<Integer> properties);
	/**
	 * Get the set of properties.
	 * 
	 * @return The set of properties.
	 */
	public Set<Integer> getPropertySet();
	/**
	 * Has the given property?
	 * 
	 * @param property The property.
	 * @return True, if the data object has the property. False, otherwise.
	 * @see Set#contains(Object)
	 */
	public boolean hasProperty(int property);

	
	
	public boolean addUnknownProperty(int property);
	/**
	 * Set the set of unknown properties.
	 * 
	 * @param unknownProperties The set of properties 
	 */
	public void setUnknownProperties(Set<Integer> unknownProperties);
	/**
	 * Get the set of unknown properties.
	 * 
	 * @return The set of properties.
	 */
	public Set<Integer> getUnknownProperties();
	
	/**
	 * Has the given unknown property?
	 * 
	 * @param property The property.
	 * @return True, if the data object has the unknown property. False, otherwise.
	 * @see Set#contains(Object)
	 */
	public boolean isUnknown(int property);

	
	
	/**
	 * Returns the properties of this data object as large properties with {@link #numPossibleProperties()} as the number of possible properties.
	 * 
	 * @return the generated large properties instance for this data object
	 */
	public LargeProperties getLargeProperties();
	/**
	 * Returns the properties of this data object as large properties.
	 * 
	 * @param numPossibleProperties The number of possible properties, used if no large properties exist yet.
	 * 
	 * @return the generated large properties instance for this data object
	 */
	public LargeProperties getLargeProperties(int numPossibleProperties);
	
	/**
	 * Returns the unknown properties of this data object as large properties with {@link #numPossibleProperties()} as the number of possible properties.
	 * 
	 * @return the generated large properties instance for this data object
	 */
	public LargeProperties getLargeUnknowns();
	/**
	 * Returns the unknown properties of this data object as large properties.
	 * 
	 * @param numPossibleProperties The number of possible properties, used if no large unknown properties exist yet.
	 * 
	 * @return the generated large properties instance for this data object
	 */
	public LargeProperties getLargeUnknowns(int numPossibleProperties);
	
	/**
	 * The number of possible properties.
	 * @return The number of possible properties.
	 */
	public int numPossibleProperties();
}
