/*
 * Holds one six-value record under relation "TestDb", each getter tagged with an @ArffData
 * position from 0 to 5; the no-argument constructor keeps the field defaults, the other replaces
 * all six.
 */
package ir.io.arff.examples;

import ir.io.arff.ArffData;
import ir.io.arff.ArffRelation;

/**
 * Example object for ArffWriterExample.
 * 
 */
@ArffRelation("TestDb")
public class ArffExampleObject {

    private String key = "myKeyId";
    private int classId = 1;
    private int x = 4711;
    private int y = 8;
    private double rotation = 1.43;
    private double data1[] = new double[]{ 0.1, 0.2 };

    public ArffExampleObject() {
    }

    public ArffExampleObject(int cid, String key, int x, int y, double d2, double[] d1) {
        this.classId = cid;
        this.key = key;
        this.x = x;
        this.y = y;
        this.rotation = d2;
        // Stored by reference, unchecked against the size = 2 on getData.
        this.data1 = d1;
    }

    @ArffData(pos = 0)
    public String getKey() {
        return key;
    }

    @ArffData(pos = 1)
    public int getClassNr() {
        return classId;
    }

    /**
     * Declared before getX and getY, but pos 4 ranks it after them.
     */
    @ArffData(pos = 4)
    public double getRotation() {
        return rotation;
    }

    @ArffData(pos = 2)
    public int getX() {
        return x;
    }

    @ArffData(pos = 3)
    public int getY() {
        return y;
    }

    @ArffData(name = "dataArray", size = 2, pos = 5)
    public double[] getData() {
        return data1;
    }
}
