/*
 * Holds one line segment with its id and class id so that it can be written as one ARFF row. The
 * pos values of the ArffData annotations set the column order: id, class id, start x, start y, end
 * x, end y. getSegment builds a new Segment from the stored endpoints.
 */
package experiments.fg.csn;

import ir.io.arff.ArffData;
import ir.io.arff.ArffRelation;

import javax.vecmath.Point2i;

/**
 * A class to write segments to an ARFF file
 */
@ArffRelation("SegmentArff")
public class SegmentArff {

    private int classId, id;

    private Point2i start, end;

    public SegmentArff(int id, int classId, Segment s) {
        this.id = id;
        this.classId = classId;
        this.start = s.getStart();
        this.end = s.getEnd();
    }

    public Segment getSegment() {
        return new Segment(start, end);
    }

    /**
     * Only this column has an explicit name, "id".
     */
    @ArffData(pos = 0, name = "id")
    public int getKey() {
        return id;
    }

    @ArffData(pos = 1)
    public int getClassId() {
        return classId;
    }

    @ArffData(pos = 2)
    public int getStartX() {
        return start.x;
    }

    @ArffData(pos = 3)
    public int getStartY() {
        return start.y;
    }

    @ArffData(pos = 4)
    public int getEndX() {
        return end.x;
    }

    @ArffData(pos = 5)
    public int getEndY() {
        return end.y;
    }

}
