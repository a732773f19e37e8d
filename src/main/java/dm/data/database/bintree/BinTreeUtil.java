/*
 * Geometry helpers on axis-aligned boxes for the bin tree. calculateMBR and
 * getLargePropertyEncoding split boxes into halves per dimension: one bit per dimension picks the
 * upper or lower half of a parent box. minDist, maxDist and nxnDist give squared lower, upper and
 * intermediate distance bounds between two boxes. nxnDist builds on maxDist.
 */
package dm.data.database.bintree;

import dm.data.database.index.mbrtree.MBR;
import dm.data.database.index.mbrtree.MbrObject;
import dm.data.featureVector.properties.LargeProperties;

import java.util.Iterator;

public class BinTreeUtil {
	
	public static MBR calculateMBR(LargeProperties lp, MBR parentMBR) {
        double[] lbp = parentMBR.getLowerBound();
        double[] ubp = parentMBR.getUpperBound();
        double[] lb = new double[lbp.length];
        double[] ub = new double[lbp.length];

        int i = 0;
        // Each Boolean from lp is paired with dimension i in iteration order. true keeps the upper
        // half and false the lower half, e.g. a parent of [0,10] gives [5,10] or [0,5].
        for(Boolean b : lp) {
            if(b.booleanValue()) {
                lb[i] = (lbp[i] + ubp[i]) * 0.5;
                ub[i] = ubp[i];
            } else {
                lb[i] = lbp[i];
                ub[i] = (lbp[i] + ubp[i]) * 0.5;
            }
            i++;
        }
        
        return new MBR(lb, ub);
    }

    public static LargeProperties getLargePropertyEncoding(MBR mbr, MbrObject obj) {
        double[] lb = mbr.getLowerBound();
        double[] ub = mbr.getUpperBound();
        double[] lbO = obj.getMBR().getLowerBound();

        LargeProperties lp = new LargeProperties(lb.length);
        for(int i=0; i<lbO.length; i++) {
            // A bit is set when the object's lower bound is at or above the midpoint, so ties go
            // to the upper half, matching calculateMBR, whose upper half starts at the midpoint. A
            // zero-width dimension never sets a bit.
            if(lb[i] != ub[i] && lbO[i] >= (lb[i] + ub[i]) * 0.5) {
                lp.setProperty(i);
            }
        }
        return lp;
    }
	
	public static double minDist(MBR a, MBR b) {
        assert a.getDimensionality() == b.getDimensionality();

        double[] aLB = a.getLowerBound();
        double[] aUB = a.getUpperBound();
        double[] bLB = b.getLowerBound();
        double[] bUB = b.getUpperBound();

        // The result is squared Euclidean distance. Overlapping dimensions add nothing. For
        // a=[0,1] and b=[3,5] the gap is 2, giving 4.
        double tmp, minDist = 0; 
        for(int d = 0; d<a.getDimensionality(); d++) {
            tmp = 0;
            if(aLB[d] > bUB[d]) {
                tmp = aLB[d] - bUB[d];
            } else if(bLB[d] > aUB[d]) {
                tmp = bLB[d] - aUB[d];
            } else {
                continue;
            }

            minDist += tmp*tmp;
        }

        return minDist;
    }

    public static double maxDist(MBR a, MBR b) {
        assert a.getDimensionality() == b.getDimensionality();

        double[] aLB = a.getLowerBound();
        double[] aUB = a.getUpperBound();
        double[] bLB = b.getLowerBound();
        double[] bUB = b.getUpperBound();

        double tmp, maxDist = 0; 
        for(int d = 0; d<a.getDimensionality(); d++) {
            tmp = 0;
            // This takes the larger of the two cross spans. For a=[0,1] and b=[3,5], 5-0=5 beats
            // 1-3, giving 25.
            if(aLB[d] < bUB[d]) {
                tmp = bUB[d] - aLB[d];
                if(aUB[d] - bLB[d] > tmp) {
                    tmp = aUB[d] - bLB[d];
                }
            } else if(bLB[d] < aUB[d]) {
                tmp = aUB[d] - bLB[d];
            } else {
                continue;
            }

            maxDist += tmp*tmp;
        }

        return maxDist;
    }
    
    public static double nxnDist(MBR a, MBR b) {
        assert a.getDimensionality() == b.getDimensionality();

        double[] aLB = a.getLowerBound();
        double[] aUB = a.getUpperBound();
        double[] bLB = b.getLowerBound();
        double[] bUB = b.getUpperBound();

        
        double tmp;
        double maxMin = 0, maxD = 0;
        double maxDist = maxDist(a,b);
        // minS starts at maxDist, so with zero dimensions the result equals maxDist.
        double minS = maxDist;
        double bMidpoint;

        for(int d = 0; d<a.getDimensionality(); d++) {

            // maxMin is this dimension's bound for reaching b's nearer face, and it replaces maxD
            // in the sum. When a lies inside b, it depends on whether a straddles, or lies below
            // or above, b's midpoint.
            if(aLB[d] < bLB[d]) {
                maxMin = bLB[d] - aLB[d];
                if(aUB[d] - bUB[d] > maxMin) {
                    maxMin = aUB[d] - bUB[d];
                }
            } else if(aUB[d] > bUB[d]) {
                maxMin = aUB[d] - bUB[d];
            } else {
                bMidpoint = (bLB[d] + bUB[d]) * 0.5;
                if(aLB[d] < bMidpoint && aUB[d] > bMidpoint) {
                    maxMin = (bUB[d] - bLB[d]) * 0.5;
                } else if(aUB[d] < bMidpoint) {
                    maxMin = aUB[d] - bLB[d];
                } else {
                    maxMin = bUB[d] - aLB[d];
                }
            }

            // This repeats maxDist's per-dimension span, so subtracting maxD*maxD removes exactly
            // this dimension's share of maxDist.
            if(aLB[d] < bUB[d]) {
                maxD = bUB[d] - aLB[d];
                if(aUB[d] - bLB[d] > maxD) {
                    maxD = aUB[d] - bLB[d];
                }
            } else if(bLB[d] < aUB[d]){
                maxD = aUB[d] - bLB[d];
            } else {
                maxD = 0;
            }

            assert maxD >= maxMin;

            // For a=[0,1] and b=[3,5]: maxDist is 25, maxD is 5 and maxMin is 3. That gives
            // 25-25+9=9, which lies between minDist 4 and maxDist 25.
            tmp = maxDist - maxD*maxD + maxMin*maxMin;
            if(tmp < minS) {
                minS = tmp;
            }
        }

        return minS;
    }
}
