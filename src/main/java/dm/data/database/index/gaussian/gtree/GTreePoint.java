package dm.data.database.index.gaussian.gtree;

public interface GTreePoint  {
    
    /**
     * Returns the point of this <code>Point</code> object.
     *
     * @return the point of this <code>Point</code> object.
     */
    public double[] getPoint();

}
