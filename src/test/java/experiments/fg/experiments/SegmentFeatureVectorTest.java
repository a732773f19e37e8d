/*
 * Checks SegmentFeatureVector.transform with a Java 3D transform: the segment (0,0)-(10,0), turned
 * a quarter about z and shifted by 10 in x, becomes (10,0)-(10,10) with length 10 and angle π/2.
 */
package experiments.fg.experiments;

import static org.junit.Assert.assertEquals;

import javax.media.j3d.Transform3D;
import javax.vecmath.Vector3d;

import org.junit.Test;

public class SegmentFeatureVectorTest {

    /** transform with java3d: a quarter turn about the origin, then a shift */
    @Test
    public void transform() {
        Transform3D t = new Transform3D();
        t.rotZ(Math.PI / 2);
        // The translation is applied after the rotation: (10,0) turns to (0,10) and then shifts to
        // (10,10).
        t.setTranslation(new Vector3d(10, 0, 0));
        SegmentFeatureVector s = new SegmentFeatureVector(0, 0, 10, 0).transform(t);
        assertEquals(10, s.getStart().x, 1e-9);
        assertEquals(0, s.getStart().y, 1e-9);
        assertEquals(10, s.getEnd().x, 1e-9);
        assertEquals(10, s.getEnd().y, 1e-9);
        assertEquals(10, s.getLength(), 1e-9);
        assertEquals(Math.PI / 2, s.getTheta(), 1e-9);
    }
}
