package dm.algorithms;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.database.Database;
import dm.util.math.Sampler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * k-nearest-neighbour classifier.
 */
public class KNNClassifier<T extends DataObject> implements CVClassifier<T> {
    // Reference to the database
    protected Database<T> db;
    // number of neighbors
    protected int k;
    // the distance measure to use for this classifier; if set, overrides
    // the DB's default used by the database
    protected DistanceMeasure<T> dm_2 = null;
    // Equals the ratio between the most frequent class and the runner-up
    // to indicate the "safeness" of the classification result
    protected double certainty = -1;
    // if set to true, all output activation values are divided by the number
    // of objects in the respective classes
    protected boolean adjustClassDistribution = true;
    // mapping from class nr to index
    protected Map<Integer, Integer> class2Index = new HashMap<Integer, Integer>();
    protected int[] numObjectsPerClass;
    // access on the class numbers
    protected int[] classes;
    // random permutation of the class indices, used to break ties
    protected int[] classAccess;
    
    protected double[] maxCertainties;
    
    public KNNClassifier(Database<T> db, int k) {
        this.db = db;
        this.k = k;
        
        // initialize class data
        Iterator<T> it = db.objectIterator();
        numObjectsPerClass = new int[db.getNumClasses()];
        classes = new int[numObjectsPerClass.length];
        Set<Integer> classessSet = new HashSet<Integer>();
        while (it.hasNext()) {
            T next = it.next();
            classessSet.add(next.getClassNr());
        }
        Integer[] classessArray = new Integer[classessSet.size()];
        classessSet.toArray(classessArray);
        Arrays.sort(classessArray);
        for (int i = 0; i < classessArray.length; i++) {
            // If the objects carry more distinct class numbers than getNumClasses reports, this
            // index overflows; if they carry fewer, trailing entries stay 0.
            classes[i] = classessArray[i];
        }
        assert classessArray.length == db.getNumClasses();
        for (int i = 0; i < classes.length; i++) {
            // Index i belongs to the i-th smallest class number, because the array was sorted.
            class2Index.put(classes[i], i);
            numObjectsPerClass[i] = db.getMemberCount(classes[i]);
        }
        classAccess = new int[classes.length];
        assert class2Index.size() == db.getNumClasses();
        
        maxCertainties = new double[classes.length];
        // The two largest class sizes. When two classes tie for the largest, max2 equals max1.
        double max1 = Integer.MIN_VALUE, max2 = Integer.MIN_VALUE;
        for (int i = 0; i < numObjectsPerClass.length; i++) {
            if (max1 < numObjectsPerClass[i]) {
                max2 = max1;
                max1 = numObjectsPerClass[i];
            } else
                if (max2 <= numObjectsPerClass[i])
                    max2 = numObjectsPerClass[i];
        }
        for (int i = 0; i < numObjectsPerClass.length; i++) {
            // Equals (k / n_i) / (1 / m), with m the largest size among the other classes. For k =
            // 5 and sizes 50, 30, 20 this gives 3, 8.33 and 12.5.
            maxCertainties[i] = (k / (double) numObjectsPerClass[i]) * (numObjectsPerClass[i] == max1 ? max2 : max1);
        }
    }
    
    /**
     * Disables dividing the class votes by the number of objects per class.
     */
    public void ignoreClassDistribution() {
        adjustClassDistribution = false;
    }
    
    /**
     * Classifies o by the majority of its k nearest neighbours.
     */
    @Override
    public int classify(T o) {
    
       // get a list of the nearest neighbors of o, according to the
       // chosen distance measure, and create a map containing as many
       // entries as there are object classes to count the appearances
       // of these.
       
       double[] distr = getDistribution(o);
       System.out.print(" ");
       if (adjustClassDistribution) {
           for (int i = 0; i < distr.length; i++) {
               // A nonzero count means the class has members, so the divisor is never 0 here.
               if (distr[i] != 0) {
                   distr[i] /= numObjectsPerClass[i];
               }
           }
       }
       
       // Stays -1 if no score is positive.
       int winnerClass = -1;
       double best = 0, secondBest = 0;
       Sampler.sample(classAccess, classAccess);
       // Needs at least two classes, or this index is out of bounds.
       System.out.println("ca: (" + classAccess[0] + ", "+classAccess[1]+")");
       // <code>classAccess</code> contains a random mapping
       // from the set of distribution indices to itself
       for (int i = 0; i < distr.length; i++) {
           // A strict > keeps the first of equal best scores in classAccess order. The >= branch
           // then sets secondBest equal to best, so a tie gives a certainty of 1.
           if (distr[classAccess[i]] > best) {
               secondBest = best;
               best = distr[classAccess[i]];
               winnerClass = classes[classAccess[i]];
           } else
               if (distr[classAccess[i]] >= secondBest) {
                   secondBest = distr[classAccess[i]];
               }
       }
       
       if(k == 1) {
           certainty = 1;
       } else {
           // A secondBest of 0 means every vote went to one class, so the precomputed per-class
           // maximum stands in for the ratio.
           certainty = secondBest == 0
                 ? maxCertainties[class2Index.get(winnerClass)]
                 : best / secondBest;
       }
       return winnerClass;
    }
   
    @Override
    public int classify(T o, Set<String> excludeSet) {
        double[] distr = getDistribution(o, excludeSet);
        System.out.print(" ");
        if (adjustClassDistribution) {
            for (int i = 0; i < distr.length; i++) {
                if (distr[i] != 0) {
                    distr[i] /= numObjectsPerClass[i];
                }
            }
        }
        
        int winnerClass = -1;
        double best = 0, secondBest = 0;
        Sampler.sample(classAccess, classAccess);
        // <code>classAccess</code> contains a random mapping
        // from the set of distribution indices to itself
        for (int i = 0; i < distr.length; i++) {
            if (distr[classAccess[i]] > best) {
                secondBest = best;
                best = distr[classAccess[i]];
                winnerClass = classes[classAccess[i]];
            } else
                if (distr[classAccess[i]] >= secondBest) {
                    secondBest = distr[classAccess[i]];
                }
        }
        
        if(k == 1) {
            certainty = 1;
        } else {
            certainty = secondBest == 0
                  ? maxCertainties[class2Index.get(winnerClass)]
                  : best / secondBest;
        }
        return winnerClass;
     }
    
    // Multi-instance classification: runs one kNN query per class with the
    // instance weights of that class and enlarges k while the best
    // certainties are tied.
    public <S extends DataObject> int classify(MultiInstanceObject<S> o, double[][] weights, Set<String> excludeSet) {
        
        // Rows of weights belong to instances and columns to classes; only the first row's length
        // is checked.
        assert weights[0].length == classes.length;
        double[][] distrs = new double[classes.length][];
        double[] certainties = new double[classes.length];
        double nextBestCertainty = 0;
        
        // k is enlarged in the loop and restored from this before returning.
        int resetK = k;
        
        int globalWinnerClass = -1;
        while(true) {
            System.out.println("k="+k);
            certainty = 0;
            nextBestCertainty = 0;
            
            // gehen alle klassen durch
            for (int classI = 0; classI < classes.length; classI++) {
                
                System.out.println("class "+classI);
                
                // set weights thru all instances for a class
                for (int i = 0; i < weights.length; i++) {
                    // This changes the weights on o itself; the weights of the last class stay set
                    // after the call.
                    o.instances().get(i).setWeight(weights[i][classI]);
                }
                
                // o must also be a T, or this cast fails.
                distrs[classI] = getDistribution((T)o, excludeSet);
                System.out.print(" ");
                if (adjustClassDistribution) {
                    for (int i = 0; i < distrs.length; i++) {
                        if (distrs[classI][i] != 0) {
                            distrs[classI][i] /= numObjectsPerClass[i];
                        }
                        System.out.print(String.format(Locale.ENGLISH, " %d: %.4f", classes[i], distrs[classI][i]));
                    }
                }
                
                int winnerClass = -1;
                double best = 0, secondBest = 0;
                Sampler.sample(classAccess, classAccess);
                // classAccess contains a random mapping
                // from the set of distribution indices to itself
                for (int i = 0; i < distrs[classI].length; i++) {
                    if (distrs[classI][classAccess[i]] > best) {
                        secondBest = best;
                        best = distrs[classI][classAccess[i]];
                        winnerClass = classes[classAccess[i]];
                    } else
                        if (distrs[classI][classAccess[i]] >= secondBest) {
                            secondBest = distrs[classI][classAccess[i]];
                        }
                }
                
                if(k == 1) {
                    certainties[classI] = 1;
                } else {
                    // Here a sole-class vote counts as infinite, so two such classes tie and force
                    // a larger k.
                    certainties[classI] = secondBest == 0
                          ? Double.POSITIVE_INFINITY
                          : best / secondBest;
                }
                
                // Equal certainties go to nextBestCertainty, so a tie on the top value shows as
                // certainty == nextBestCertainty.
                if(certainties[classI] > certainty) {
                    globalWinnerClass = winnerClass;
                    certainty = certainties[classI];
                } else if(certainties[classI] >= nextBestCertainty) {
                    nextBestCertainty = certainties[classI];
                }
                
            }
            
            // Stop on a unique best certainty, or once k already covers every object not excluded.
            if(certainty != nextBestCertainty || k == db.getCount()-excludeSet.size()) {
                break;
            } else {
                // Growth: 1 becomes 2, 2 becomes 4, 3 becomes 9, capped at the number of objects
                // not excluded.
                k = Math.max(k*k, k+1);
                if (k > db.getCount()-excludeSet.size()) {
                    k = db.getCount()-excludeSet.size();
                }
            }
        }
        
        if(k != resetK) {
            System.out.println("had to reset k from "+k);
            k = resetK;
        }
        
        return globalWinnerClass;
     }
    
    /**
     * Counts the classes of the k nearest neighbours of o.
     */
    @Override
    public double[] getDistribution(T o) {
        // Counts are indexed through class2Index, not by class number.
        double[] numHits = new double[db.getNumClasses()];
        List<T> knns;
        // switch DistanceMeasure, if indicated
        DistanceMeasure<T> saveDM = null;
        // The database's own measure is swapped out only for this query and put back afterwards.
        if (dm_2 != null) {
            saveDM = db.getDistanceMeasure();
            db.setDistanceMeasure(dm_2);
        }
        knns = db.kNNQuery(o, k);
        if (saveDM != null)
            db.setDistanceMeasure(saveDM);
        for (T t : knns) {
            numHits[class2Index.get(t.getClassNr())] += 1;
        }
        return numHits;
    }
    
    
    public double[] getDistributionAsLongAsPossible(T o, Set<String> excludeSet) {
       
       double[] numHits = new double[db.getNumClasses()];
       db.reset();
       int numAccepted = 0;
       int winnerClass = -1;
       boolean oneWinnerOnly = true;
       
       T t;
       DistanceMeasure<T> saveDM = null;
       if (dm_2 != null) {
           saveDM = db.getDistanceMeasure();
           db.setDistanceMeasure(dm_2);
       }
      
      
       // oneWinnerOnly starts true, so reading goes past k until a neighbour of a second class
       // appears or getNext returns null. For k = 3 and classes A, A, A, A, B, five objects are
       // counted: A 4, B 1.
       while ((numAccepted < k || oneWinnerOnly) && (t = db.getNext(o, Double.MAX_VALUE, null)) != null) {
           // Excluded objects are neither counted nor used to update winnerClass.
           if (excludeSet.contains(t.getPrimaryKey())) {
               continue;
           }
           numHits[class2Index.get(t.getClassNr())] += 1;
           
           // keep reading beyond k neighbours as long as all accepted
           // neighbours belong to the same class
           if(winnerClass != -1) { 
              if(t.getClassNr() != winnerClass) {
                 oneWinnerOnly = false;
              }
           }
           winnerClass = t.getClassNr();
           
           numAccepted++;
       }
       if (saveDM != null) {
           db.setDistanceMeasure(saveDM);
       }
       // Fewer than k objects outside excludeSet cannot produce a valid vote.
       if (numAccepted < k) {
           throw new IllegalArgumentException("Only " + numAccepted + " objects included in DB of size" + db.getCount() + " (k=" + k + ")");
       }
       return numHits;
    }
    
    /**
     * Counts the classes of the k nearest neighbours of o, skipping all
     * objects whose primary keys are contained in excludeSet.
     * 
     * @param o
     * @param excludeSet
     */
    @Override
    public double[] getDistribution(T o, Set<String> excludeSet) {
       
        double[] numHits = new double[db.getNumClasses()];
        db.reset();
        int numAccepted = 0;
       
        T t;
        DistanceMeasure<T> saveDM = null;
        if (dm_2 != null) {
            saveDM = db.getDistanceMeasure();
            db.setDistanceMeasure(dm_2);
        }
       
        // numAccepted is tested first, so no further getNext call is made once k objects are
        // accepted.
        while (numAccepted < k && (t = db.getNext(o, Double.MAX_VALUE, null)) != null) {
            if (excludeSet.contains(t.getPrimaryKey())) {
                continue;
            }
            numHits[class2Index.get(t.getClassNr())] += 1;
            numAccepted++;
        }
        if (saveDM != null) {
            db.setDistanceMeasure(saveDM);
        }
        if (numAccepted < k) {
            throw new IllegalArgumentException("Only " + numAccepted + " objects included in DB of size" + db.getCount() + " (k=" + k + ")");
        }
        return numHits;
    }
    
    @Override
    public void saveClassifier(String fileName) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public double getCertainty() {
        return certainty;
    }
    
    /**
     * @return Returns the K.
     */
    public final int getK() {
        return k;
    }

    /**
     * @param k The K to set.
     */
    public final void setK(int k) {
        // maxCertainties keep the k given to the constructor.
        this.k = k;
    }
    
    
    /**
     * @param dm1 the DistanceMeasure to set.
     */
    @Override
    public void setDistanceMeasure(DistanceMeasure<T> dm1) {
        // Passing null makes later queries use the database's own measure again.
        dm_2 = dm1;
    }
    
    /**
     * @return Returns the class IDs of the data set used for this classifier, ascending
     */
    public final int[] getClasses() {
        // Returns the internal array; changes to it affect classification.
        return classes;
    }

}
