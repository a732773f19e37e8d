package dm.data.database.index.mbrtree;

/**
 * Abstract implementation of a class providing the properties for each MBR.
 *
 */
public abstract class MBRPropertyProvider {

    /**
     * Returns the property for this MBR.
     *
     * @param mbr
     *            The MBR to ask for the property.
     * @return The property for MBR.
     */
    public double getDoubleProperty(final MBR mbr) {
        throw new UnsupportedOperationException(
                "this method is not implemented");
    }

    /**
     * Returns the property for this MBR.
     *
     * @param mbr
     *            The MBR to ask for the property.
     * @return The property for MBR.
     */
    public boolean getBooleanProperty(final MBR mbr) {
        throw new UnsupportedOperationException(
        "this method is not implemented");
    }

}
