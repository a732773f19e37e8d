/*
 * Turns line segments into feature vectors for matching. createFeatures slides a fixed-size window
 * over the image area and collects the segments each window intersects. It passes them to
 * createKasFeatureVectorsFor, which builds one KasFeatureVector for each 3- or 4-combination of
 * those segments, depending on the tuple size chosen at construction. A vector already produced by
 * an earlier window is not added again. The static helpers wrap segments as SegmentFeatureVector
 * multi-instance objects and shift them into a rectangle's frame.
 */
package experiments.fg.csn;

import dm.data.MIObjects.MultiInstanceObject;

import experiments.fg.experiments.KasFeatureVector;
import experiments.fg.experiments.SegmentFeatureVector;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public class FeatureConverter {

    private final Logger log = Logger.getLogger(FeatureConverter.class.getName());

    /**
     * Tuple size used for each vector. Only 3 and 4 are accepted, and any other value fails when
     * vectors are built, not here.
     */
    private final int segments;
    
    public FeatureConverter(){
        this(3);
    }
    
    public FeatureConverter(int segments) {
        this.segments = segments;
    }

    /**
     * Window positions start at 0,0 and step by raster while the window still fits: width 10, w 4
     * and raster 3 give x at 0, 3 and 6. raster must be positive or the loops never advance.
     * Duplicates are found through contains, a linear scan that uses KasFeatureVector equality.
     */
    public List<KasFeatureVector> createFeatures(List<Segment> list, int w, int h, Rectangle imgBound, int raster) {
        ArrayList<KasFeatureVector> result = new ArrayList<KasFeatureVector>();

        Rectangle rec = new Rectangle(w, h);

        for (int y = 0; y <= imgBound.height - h; y += raster) {
            for (int x = 0; x <= imgBound.width - w; x += raster) {
                rec.setLocation(x, y);

                List<Segment> segs = SegmentUtils.getIntersectingSegments(list, rec);

                List<KasFeatureVector> fvs = createKasFeatureVectorsFor(segs);

                for (KasFeatureVector f : fvs) if(!result.contains(f)) result.add(f);
            }
        }

        return result;
    }

    public List<KasFeatureVector> createKasFeatureVectorsFor(List<Segment> list) {
        if (segments == 3) {
            return create3AS(list);
        } else if (segments == 4) {
            return create4AS(list);
        } else throw new IllegalArgumentException("no code specified");
    }

    /**
     * Forms 4-tuples from segment list and creates KasFeatureVectors from them
     * @param list Segments
     * @return list of KasFeatureVectors
     */
    private List<KasFeatureVector> create4AS(List<Segment> list) {

        List<KasFeatureVector> result = new ArrayList<KasFeatureVector>();
        if (list.isEmpty()) return result;

        // Sorts the caller's list in place, so each tuple lists its segments in comparator order
        // and the caller sees the reordered list.
        Collections.sort(list, new SegmentComparator());

        // Strictly rising indices give each unordered 4-subset once: 5 segments yield 5 vectors,
        // and fewer than 4 yield none.
        for (int i0 = 0; i0 < list.size(); i0++) {
            for (int i1 = i0 + 1; i1 < list.size(); i1++) {
                for (int i2 = i1 + 1; i2 < list.size(); i2++) {
                    for (int i3 = i2 + 1; i3 < list.size(); i3++) {
                        Segment s0 = list.get(i0);
                        Segment s1 = list.get(i1);
                        Segment s2 = list.get(i2);
                        Segment s3 = list.get(i3);

                        result.add(new KasFeatureVector(s0, s1, s2, s3));
                    }
                }
            }
        }

        return result;
    }

    /**
     * Forms 3-tuples from segment list and creates KasFeatureVectors from them
     * @param list Segments
     * @return list of KasFeatureVectors
     */
    private List<KasFeatureVector> create3AS(List<Segment> list) {

        List<KasFeatureVector> result = new ArrayList<KasFeatureVector>();
        if (list.isEmpty()) return result;

        Collections.sort(list, new SegmentComparator());

        // Same scheme with three indices: 5 segments yield 10 vectors.
        for (int i0 = 0; i0 < list.size(); i0++) {
            for (int i1 = i0 + 1; i1 < list.size(); i1++) {
                for (int i2 = i1 + 1; i2 < list.size(); i2++) {
                    Segment s0 = list.get(i0);
                    Segment s1 = list.get(i1);
                    Segment s2 = list.get(i2);

                    result.add(new KasFeatureVector(s0, s1, s2));
                }
            }
        }

        return result;
    }

    public static MultiInstanceObject<SegmentFeatureVector> toSegmentFeatureMi(List<Segment> list) {
        List<SegmentFeatureVector> fl1 = new ArrayList<SegmentFeatureVector>();

        for (Segment s : list) {
            SegmentFeatureVector fv = new SegmentFeatureVector(s);
            fl1.add(fv);
        }

        return new MultiInstanceObject<SegmentFeatureVector>(fl1, null);
    }

    public static MultiInstanceObject<SegmentFeatureVector> relativize(MultiInstanceObject<SegmentFeatureVector> mi, Rectangle r) {
        List<SegmentFeatureVector> list = new ArrayList<SegmentFeatureVector>();
        for (SegmentFeatureVector fv : mi) list.add(fv.relativeTo(r));

        // Keeps the source object's primary key and class number; only the vectors are replaced.
        return new MultiInstanceObject<SegmentFeatureVector>(list, mi.getPrimaryKey(), mi.getClassNr());
    }
}
