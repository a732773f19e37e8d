package ir.beldelix;

/**
 * Class for ranking and sorting. This object consists of a key, (double)value and classNr.
 * The key gets used to recognize the object, the value relevant for the priority, the classNr
 * connects this object to several object with same classNr.
 *
 */
public class RankingObject implements PriorityObject {

    private String key;
    private double value;
    private int classNr;

    public RankingObject(String key, double value) {
        super();
        this.key = key;
        this.value = value;
        this.classNr = 0;
    }

    public RankingObject(String key, double value, int classNr) {
        super();
        this.key = key;
        this.value = value;
        this.classNr = classNr;
    }

    /** 
     * Get object's key
     * @return key
     */
    public String getKey() {
        return key;
    }

    /** 
     * Get value
     * @return value
     */
    public double getPriority() {
        return value;
    }
    
    public void setPriority(double newValue) {
        value = newValue;
    }

    /**
     * Get the classNr of this object.
     */
    public int getClassNr() {
        return classNr;
    }

}
