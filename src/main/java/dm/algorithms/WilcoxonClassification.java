/*
 * Evaluates multi-instance classification in which each instance of a held-out object is scored by
 * WilcoxonTest p-values. Each instance's nearest-instance distances to the objects of a class are
 * compared with those to all other objects. Each run method first fixes the ascending list of
 * class labels and decides which objects to hold out: stratified folds, one object at a time, or
 * none. Most methods then let a WilcoxMIDM2 recompute the database weights and predict either by
 * the smallest rank-test p-value or through the shared classifier under each class hypothesis. The
 * static fields are read by the run methods and must be set before they are called, as main does.
 * Instance and object weights stored in the database are changed along the way, and every method
 * returns correct predictions per true class divided by that class's member count.
 */
package dm.algorithms;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.MIObjects.ConvolutionDist;
import dm.data.MIObjects.MIDistanceMeasure;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.MIObjects.PWilcoxMIDM;
import dm.data.MIObjects.WeightedSumMIDM;
import dm.data.MIObjects.WilcoxMIDM2;
import dm.data.database.Database;
import dm.data.featureVector.FeatureVector;
import dm.data.featureVector.SqEuclidianDistance;
import dm.util.math.Sampler;
import dm.util.math.WilcoxonTest;

import ir.Seldenex.index.MMDTests;
import ir.beldelix.statistics.SummaryItem;
import ir.beldelix.tools.Zeit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

/**
 * Holds only static configuration and static run methods, so every run shares the same classifier
 * and measure settings.
 */
public class WilcoxonClassification {
	
	/**
	 * Limits the distance lists in the rank-test branches. A value of 0 or less keeps every
	 * distance. A value of 1 or more keeps that many smallest distances per list, capped at the
	 * list size. A value between 0 and 1 keeps the ceiling of that fraction of each list. main
	 * also casts it to int as the KNN neighbour count.
	 */
	public static double K=-1;
	/**
	 * When non-null, it is handed to the classifier at the start of every run method. It also
	 * replaces the database measure for object-to-object distances in the rank-test branches.
	 */
	public static MIDistanceMeasure defaultDM=null;
	/**
	 * Null selects the rank-test prediction in the methods that branch on it. runCVWithWilcoxon3
	 * casts it to KNNClassifier without such a branch.
	 */
	public static CVClassifier classifier=null;
	
	/**
	 * Read only by runLOOWithWilcoxon. There, true selects the pairwise comparison of normalized
	 * p-values ahead of both the rank-test and the classifier branch.
	 */
	public static boolean PVALUE_TEST=false;
	
	/**
	 * Stratified cross validation in which a KNNClassifier receives the whole instance-by-class
	 * p-value matrix of each test object. Afterwards the object's instance weights are set to the
	 * column of the predicted class, and all database weights are written to one file per fold.
	 * The database measure must be both a WilcoxMIDM2 and a PWilcoxMIDM.
	 */
	public static <T extends DataObject> Map<Integer, Double> runCVWithWilcoxon3(
			Database<MultiInstanceObject<T>> db, int fold) {

		// A single fold would make every object a test object and leave nothing to compare
		// against; both checks run before any data is touched.
		if( fold <= 1 )
			throw new IllegalArgumentException("cross validation must have fold > 1 - is "+fold);

		if( fold > db.getCount() )
			throw new IllegalArgumentException("no use in running more training rounds ("+fold+")" +
				" than there are objects to be classified ("+db.getCount()+")");

		Map<Integer,Double> accuracySumsPerClass=new HashMap<Integer, Double>();
		
		// step 1: create groups according to fold
		DistanceMeasure<MultiInstanceObject<T>> dm1=db.getDistanceMeasure();
		Iterator<MultiInstanceObject<T>> it=db.objectIterator();
		
		// Done once, before any classification, so the classifier measures distances with
		// defaultDM throughout the run.
		if( classifier != null && defaultDM != null ) {
			classifier.setDistanceMeasure(defaultDM);
		}
		
		// determine classes
		int numClasses=db.getNumClasses();
		// classes[k] ends up as the k-th smallest label because classMap is a TreeMap. Position k
		// is the column index in every p-value row. The array is sized by getNumClasses, which the
		// assertion after the loop compares with the number of distinct labels.
		int[] classes=new int[numClasses];
		// in order to create permutations by class we need to put the objects once to a map sorted by class identifiers
		Map<Integer,List<MultiInstanceObject<T>>> classMap=new TreeMap<Integer, List<MultiInstanceObject<T>>>();
		// One pass groups the objects by label; within a class they keep the database's iteration
		// order.
		while( it.hasNext() ) {
			MultiInstanceObject<T> next=it.next();
			List<MultiInstanceObject<T>> objects=classMap.get(next.getClassNr());
			if( objects==null ) {
				objects=new ArrayList<MultiInstanceObject<T>>();
				classMap.put(next.getClassNr(), objects);
			}
			objects.add(next);
		}
		
		int i=0;
		int numberOfRedundantClasses=0;
		int maxNumPerClass=0;
		// Keyed by class position, not by label. classLabel2classIndex maps a label back to its
		// position, which the weight update after prediction needs.
		Map<Integer, List<MultiInstanceObject<T>>> classWisePermutations=new HashMap<Integer, List<MultiInstanceObject<T>>>();
		Map<Integer,Integer> classLabel2classIndex=new HashMap<Integer, Integer>();
		for( Iterator<Entry<Integer, List<MultiInstanceObject<T>>>> iterator = classMap.entrySet().iterator(); iterator.hasNext(); ) {
			Entry<Integer, List<MultiInstanceObject<T>>> entry=iterator.next();
			classes[i]=entry.getKey();
			classLabel2classIndex.put(entry.getKey(), i);
			// The list Sampler.sample returns for the class's size and members fixes the order
			// from which every fold of this class is cut.
			classWisePermutations.put(i, Sampler.sample(entry.getValue().size(),entry.getValue()));
			i++;
			// A class smaller than fold only triggers a warning; its objects are reused by the
			// over-sampling branch further down. maxNumPerClass tracks the largest of these small
			// classes just for the error message.
			if( entry.getValue().size() < fold ) {
				System.err.println("Warning: running "+fold+"-fold cross validation with class "+
						entry.getKey()+" of size "+entry.getValue().size());
				numberOfRedundantClasses++;
				if( maxNumPerClass < entry.getValue().size() )
					maxNumPerClass=entry.getValue().size();
			}
		}
		assert(i==numClasses);
		
		// step 3: check whether the number of training rounds isn't too high
		if( numberOfRedundantClasses == classWisePermutations.size() ) {
			throw new IllegalArgumentException("\n\t\"No use in running more training rounds ("+fold+
					") than there are\n\t\tobjects per class (at maximum "+maxNumPerClass+
					") to be classified\"");
		}
		
		// step 4: run the test
		DistanceMeasure<T> dmI=((MIDistanceMeasure)dm1).getInstanceDistance();
		// Cleared and refilled per fold with the primary keys of the current test objects, which
		// every distance loop skips.
		Set<String> excludeObjects=new HashSet<String>();
		
		int numClassified=0;
		Set<String> allTested=new HashSet<String>();
		for( int currentFold=0; currentFold < fold; currentFold++ ) {

			// determine the objects to be excluded	
			excludeObjects.clear();
			int previousExcludeSize=0;
			for( Iterator<Entry<Integer, List<MultiInstanceObject<T>>>> iterator = classWisePermutations.entrySet().iterator();
					iterator.hasNext(); ) {
				Entry<Integer, List<MultiInstanceObject<T>>> entry= iterator.next();
				List<MultiInstanceObject<T>> objects=entry.getValue();
				
				// The object at position p of a class lands in fold p mod fold. With 7 objects and
				// fold 3, objectsPerFold is 2: fold 0 takes positions 0, 3 and the remainder 6;
				// fold 1 takes 1 and 4; fold 2 takes 2 and 5.
				int objectsPerFold=objects.size()/fold;
				for( int j=0; j < objectsPerFold; j++ ) {
					excludeObjects.add(objects.get(fold*j+currentFold).getPrimaryKey());
				}
				if( objectsPerFold*fold+currentFold < objects.size() ) {
					excludeObjects.add(objects.get(objectsPerFold*fold+currentFold).getPrimaryKey());
				}
				// For a class with fewer objects than folds, later folds retest an earlier object.
				// With 2 objects and fold 3, fold 2 gets no position above and reuses position 0,
				// so that object is classified twice.
				if( currentFold >= objects.size() ) {
					// over-sampling
					excludeObjects.add(objects.get( (currentFold%objects.size()) ).getPrimaryKey());
				}
				// Keys of different classes never collide, so every class must add at least one
				// test object to each fold.
				assert(excludeObjects.size() > previousExcludeSize);
				previousExcludeSize=excludeObjects.size();
			}
			// Gathers every key tested in any fold; after the loop the assertion requires it to
			// cover the whole database.
			allTested.addAll(excludeObjects);
			
			// 	determine the weights
			if( dm1 instanceof WilcoxMIDM2 ) {				
				((WilcoxMIDM2)dm1).calculateWeights(db, excludeObjects);
				((WilcoxMIDM2)dm1).assignObjectWeights(db);
			} else {
				// Any database measure other than a WilcoxMIDM2 ends the run here. For a
				// WilcoxMIDM2, calculateWeights gets the current test keys and assignObjectWeights
				// then runs over the whole database. Both happen before any test object of the
				// fold is scored.
				throw new IllegalArgumentException("not doing anything useful!");
			}			
			
			// Each test object is scored against the training objects of this fold only.
			for( Iterator<String> selected=excludeObjects.iterator(); selected.hasNext(); ) {
				String primKey=selected.next();
				MultiInstanceObject<T> mi=db.getInstance(primKey);

				// determine the pvalues into each class and each instance
				double[][] pvalues=new double[mi.instances().size()][];
				// i is reused as the instance row. pvalues[i][k] is the rank-test result of
				// instance i against class position k.
				i=0;
				for( T s1: mi.instances() ) {
					pvalues[i]=new double[numClasses];
					// collect those value for which we perform the Wilcoxon test
					double[] distances=new double[db.getCount()-excludeObjects.size()];
					// One slot per training object: the database size minus this fold's test keys.
					// The assertion after the loop checks that every slot was filled.
					int[] classLabels=new int[distances.length];
					Iterator<MultiInstanceObject<T>> oIter=db.objectIterator();
					
					// apply instance distance to fill the arrays
					int l=0;
					while( oIter.hasNext() ) {
						MultiInstanceObject<T> oMI=oIter.next();
						if( excludeObjects.contains(oMI.getPrimaryKey()) ) {
							continue;
						}
						List<T> v2=oMI.instances();
						// The distance from instance s1 to a training object is the smallest
						// instance distance, from the database measure's getInstanceDistance, to
						// any of that object's instances. For example, 4.0, 1.5 and 2.5 give 1.5.
						double minDist=Double.MAX_VALUE;
						for( int j=0; j < v2.size(); j++ ) {
							T s2=v2.get(j);
							double newDist=dmI.distance(s1,s2);
							
							if( newDist < minDist ) {
								minDist=newDist;
							}
						}
						classLabels[l]=oMI.getClassNr();
						distances[l]=minDist;
						l++;					
					}
					assert(l==distances.length);
					
					// select those fall into
					for( int j=0; j < classes.length; j++ ) {
						// For class position j, the training distances are split into those of
						// class j and those of every other class. WilcoxonTest.wilcoxon on the two
						// lists gives the value for instance i and class j.
						ArrayList<Double> inList=new ArrayList<Double>();
						ArrayList<Double> outList=new ArrayList<Double>();
						
						for( l=0; l < distances.length; l++ ) {
							if( classLabels[l] == classes[j] ) {
								inList.add(distances[l]);
							} else {
								outList.add(distances[l]);
							}							
						}
						pvalues[i][j]=WilcoxonTest.wilcoxon(inList, outList, -1);
					}
					i++;					
				}
				int pred=-1;
				double minPval=Double.MAX_VALUE;
				// The classifier sees the full p-value matrix plus the test keys. Its certainty is
				// kept in minPval only for the output line.
				pred=((KNNClassifier)classifier).classify(mi,pvalues,excludeObjects);
				minPval=classifier.getCertainty();
				assert(pred != -1);
				
				int classNr=mi.getClassNr();
				// Misclassified objects are marked with a leading X, correct ones with two spaces,
				// so the columns stay aligned.
				System.out.println( ((pred==classNr)?"  ":"X ")+"pred: "+pred+" for "+classNr+", certainty: "+minPval);

				// update the summaries
				Double prev=accuracySumsPerClass.get(classNr);
				// Counts correct predictions per true class. An over-sampled object adds to its
				// class count each time it is tested.
				if( prev == null ) {
					prev=new Double(0);
				} 
				accuracySumsPerClass.put(classNr, prev+((pred==classNr)?1:0));
				
				numClassified++;

				// The predicted class's p-values stay on the test object as instance weights, so
				// the per-fold file records the chosen hypothesis.
				for( i=0; i < pvalues.length; i++ ) {
					mi.instances().get(i).setWeight(pvalues[i][classLabel2classIndex.get(pred)]);
				}
				System.out.println("for "+mi.getPrimaryKey());							
			}		

			try {
				// The cast requires the database measure to be a PWilcoxMIDM as well. The weights
				// of every object go to one file named with currentFold. An IOException is only
				// printed, so the remaining folds still run.
				PWilcoxMIDM distanceMeasure=(PWilcoxMIDM)db.getDistanceMeasure();
				PWilcoxMIDM.saveInstanceWeights("P:/nfs/infdbs/WissProj/Theseus/Data/Experimente/MIDMs/muskPvalues/m1_"+currentFold+".txt", db);
			} catch (IOException e) {
				e.printStackTrace();
			}
			System.out.println("=========="+currentFold+"==========");
		}
		
		// Over-sampling can test an object more than once, so the count may exceed the database
		// size. The key set, however, must match it exactly.
		assert(numClassified >= db.getCount());
		assert(allTested.size() == db.getCount());

		// determine the accuracy
		Collection<Integer> classIDs=accuracySumsPerClass.keySet();
		// Turns each correct count into a ratio by the class's member count. put on an existing
		// key only replaces the value, so iterating the key set stays valid. With over-sampling
		// the ratio can pass 1: 2 objects under fold 3 with all 3 tests correct give 1.5.
		for( Iterator<Integer> iterator=classIDs.iterator(); iterator.hasNext(); ) {
			int classID=iterator.next();
			Double acc=accuracySumsPerClass.get(classID)/(double)db.getMemberCount(classID);
			accuracySumsPerClass.put(classID, acc);			
		}
		
		return accuracySumsPerClass;
	}

	/**
	 * Cross validation variant that sums the classifier's class distributions over all class hypotheses.
	 */
	public static <T extends DataObject> Map<Integer, Double> runCVWithWilcoxon2(
			Database<MultiInstanceObject<T>> db, int fold) {

		// Same argument checks, fold assignment and p-value matrix as runCVWithWilcoxon3. The
		// difference lies in how the prediction is formed from the class hypotheses.
		if( fold <= 1 )
			throw new IllegalArgumentException("cross validation must have fold > 1 - is "+fold);

		if( fold > db.getCount() )
			throw new IllegalArgumentException("no use in running more training rounds ("+fold+")" +
				" than there are objects to be classified ("+db.getCount()+")");

		Map<Integer,Double> accuracySumsPerClass=new HashMap<Integer, Double>();
		
		// step 1: create groups according to fold
		DistanceMeasure<MultiInstanceObject<T>> dm1=db.getDistanceMeasure();
		Iterator<MultiInstanceObject<T>> it=db.objectIterator();
		
		if( classifier != null && defaultDM != null ) {
			classifier.setDistanceMeasure(defaultDM);
		}
		
		// determine classes
		int numClasses=db.getNumClasses();
		int[] classes=new int[numClasses];
		// in order to create permutations by class we need to put the objects once to a map sorted by class identifiers
		Map<Integer,List<MultiInstanceObject<T>>> classMap=new TreeMap<Integer, List<MultiInstanceObject<T>>>();
		while( it.hasNext() ) {
			MultiInstanceObject<T> next=it.next();
			List<MultiInstanceObject<T>> objects=classMap.get(next.getClassNr());
			if( objects==null ) {
				objects=new ArrayList<MultiInstanceObject<T>>();
				classMap.put(next.getClassNr(), objects);
			}
			objects.add(next);
		}
		
		int i=0;
		int numberOfRedundantClasses=0;
		int maxNumPerClass=0;
		// Class positions are the keys here as well. This method keeps no label-to-position map
		// because it never writes predicted-class weights back.
		Map<Integer, List<MultiInstanceObject<T>>> classWisePermutations=new HashMap<Integer, List<MultiInstanceObject<T>>>();
		for( Iterator<Entry<Integer, List<MultiInstanceObject<T>>>> iterator = classMap.entrySet().iterator(); iterator.hasNext(); ) {
			Entry<Integer, List<MultiInstanceObject<T>>> entry=iterator.next();
			classes[i]=entry.getKey();
			classWisePermutations.put(i, Sampler.sample(entry.getValue().size(),entry.getValue()));
			i++;
			if( entry.getValue().size() < fold ) {
				System.err.println("Warning: running "+fold+"-fold cross validation with class "+
						entry.getKey()+" of size "+entry.getValue().size());
				numberOfRedundantClasses++;
				if( maxNumPerClass < entry.getValue().size() )
					maxNumPerClass=entry.getValue().size();
			}
		}
		assert(i==numClasses);
		
		// step 3: check whether the number of training rounds isn't too high
		if( numberOfRedundantClasses == classWisePermutations.size() ) {
			throw new IllegalArgumentException("\n\t\"No use in running more training rounds ("+fold+
					") than there are\n\t\tobjects per class (at maximum "+maxNumPerClass+
					") to be classified\"");
		}
		
		// step 4: run the test
		DistanceMeasure<T> dmI=((MIDistanceMeasure)dm1).getInstanceDistance();
		Set<String> excludeObjects=new HashSet<String>();
		
		int numClassified=0;
		Set<String> allTested=new HashSet<String>();
		for( int currentFold=0; currentFold < fold; currentFold++ ) {

			// determine the objects to be excluded	
			excludeObjects.clear();
			int previousExcludeSize=0;
			for( Iterator<Entry<Integer, List<MultiInstanceObject<T>>>> iterator = classWisePermutations.entrySet().iterator();
					iterator.hasNext(); ) {
				Entry<Integer, List<MultiInstanceObject<T>>> entry= iterator.next();
				List<MultiInstanceObject<T>> objects=entry.getValue();
				
				// Position p of a class goes to fold p mod fold, with the same over-sampling for
				// classes smaller than fold.
				int objectsPerFold=objects.size()/fold;
				for( int j=0; j < objectsPerFold; j++ ) {
					excludeObjects.add(objects.get(fold*j+currentFold).getPrimaryKey());
				}
				if( objectsPerFold*fold+currentFold < objects.size() ) {
					excludeObjects.add(objects.get(objectsPerFold*fold+currentFold).getPrimaryKey());
				}
				if( currentFold >= objects.size() ) {
					// over-sampling
					excludeObjects.add(objects.get( (currentFold%objects.size()) ).getPrimaryKey());
				}
				assert(excludeObjects.size() > previousExcludeSize);
				previousExcludeSize=excludeObjects.size();
			}
			// Used only by the final assertion that every object was tested at least once.
			allTested.addAll(excludeObjects);
			
			// 	determine the weights
			if( dm1 instanceof WilcoxMIDM2 ) {				
				((WilcoxMIDM2)dm1).calculateWeights(db, excludeObjects);
				((WilcoxMIDM2)dm1).assignObjectWeights(db);
			} else {
				// The WilcoxMIDM2 weights are recomputed for each fold from the current test keys
				// before any test object is scored.
				throw new IllegalArgumentException("not doing anything useful!");
			}			
			
			for( Iterator<String> selected=excludeObjects.iterator(); selected.hasNext(); ) {
				String primKey=selected.next();
				MultiInstanceObject<T> mi=db.getInstance(primKey);

				// determine the pvalues into each class and each instance
				double[][] pvalues=new double[mi.instances().size()][];
				i=0;
				for( T s1: mi.instances() ) {
					pvalues[i]=new double[numClasses];
					// collect those value for which we perform the Wilcoxon test
					double[] distances=new double[db.getCount()-excludeObjects.size()];
					// Filled in database order, skipping this fold's test keys, so the labels stay
					// aligned with the distances.
					int[] classLabels=new int[distances.length];
					Iterator<MultiInstanceObject<T>> oIter=db.objectIterator();
					
					// apply instance distance to fill the arrays
					int l=0;
					while( oIter.hasNext() ) {
						MultiInstanceObject<T> oMI=oIter.next();
						if( excludeObjects.contains(oMI.getPrimaryKey()) ) {
							continue;
						}
						List<T> v2=oMI.instances();
						// Nearest-instance distance; the assertion below relies on every non-test
						// object filling one slot.
						double minDist=Double.MAX_VALUE;
						for( int j=0; j < v2.size(); j++ ) {
							T s2=v2.get(j);
							double newDist=dmI.distance(s1,s2);
							
							if( newDist < minDist ) {
								minDist=newDist;
							}
						}
						classLabels[l]=oMI.getClassNr();
						distances[l]=minDist;
						l++;					
					}
					assert(l==distances.length);
					
					// select those fall into
					for( int j=0; j < classes.length; j++ ) {
						ArrayList<Double> inList=new ArrayList<Double>();
						ArrayList<Double> outList=new ArrayList<Double>();
						
						for( l=0; l < distances.length; l++ ) {
							if( classLabels[l] == classes[j] ) {
								inList.add(distances[l]);
							} else {
								outList.add(distances[l]);
							}							
						}
						// One rank test per instance and class position; these values become the
						// instance weights of each hypothesis below.
						pvalues[i][j]=WilcoxonTest.wilcoxon(inList, outList, -1);
					}
					i++;					
				}
				int pred=-1;
				double minPval=Double.MAX_VALUE;
				// Without a classifier, each class position j is tried as a hypothesis. The test
				// object gets column j as instance weights. Its object distances to all training
				// objects are split into class j and the rest and rank-tested. The smallest
				// p-value wins.
				if( classifier == null ) { 
					// apply Wilcoxon test to determine the smallest p-value
					for( int j=0; j < classes.length; j++ ) {
						// assign the weights
						for( i=0; i < pvalues.length; i++ ) {
							// Each hypothesis overwrites all instance weights of mi, so results
							// never mix columns.
							mi.instances().get(i).setWeight(pvalues[i][j]);
						}
						// assignObjectWeight is called after every change of mi's instance weights
						// and before any distance is measured with the new weights.
						if( dm1 instanceof PWilcoxMIDM ) {
							((PWilcoxMIDM)dm1).assignObjectWeight(mi);
						}
						
						// determine the distance values to the positive and negative class
						ArrayList<Double> inList=new ArrayList<Double>();
						ArrayList<Double> outList=new ArrayList<Double>();
						
						Iterator<MultiInstanceObject<T>> iterator2=db.objectIterator();
						while( iterator2.hasNext() ) {
							MultiInstanceObject<T> obj=iterator2.next();
							
							if( excludeObjects.contains(obj.getPrimaryKey()) ) {
								continue;
							}
							
							double distance=-1d;
							
							// defaultDM, when set, takes precedence over the database measure for
							// these object-to-object distances.
							if( defaultDM != null ) {
								distance=defaultDM.distance(mi, obj);
							} else {
								distance=dm1.distance(mi, obj);
							}
							
							if( obj.getClassNr() == classes[j] ) {
								inList.add(distance);
							} else {
								outList.add(distance);
							}
						}
						// With K > 0, both lists are sorted ascending and cut to their nearest
						// values before the test. With K = 10, an in-list of 7 keeps all 7 and an
						// out-list of 40 keeps the 10 smallest. With K = 0.25, a list of 10 keeps
						// ceil(2.5) = 3.
						if( K > 0 ) {
							Collections.sort(inList);
							Collections.sort(outList);
							int sizeIn=0;
							int sizeOut=0;
							if( K >= 1 ) {
								sizeIn=(K > inList.size())?(inList.size()):((int)K);
								sizeOut=(K > outList.size())?(outList.size()):((int)K);
							} else {
								sizeIn=(int)Math.ceil(inList.size()*K);
								sizeOut=(int)Math.ceil(outList.size()*K);
							}
							ArrayList<Double> tempList=new ArrayList<Double>(sizeIn);
							for( int k=0; k < sizeIn; k++ ) {
								tempList.add(inList.get(k));
							}
							inList=new ArrayList<Double>(tempList);
							tempList=new ArrayList<Double>(sizeOut);
							for( int k=0; k < sizeOut; k++ ) {
								tempList.add(outList.get(k));
							}
							outList=new ArrayList<Double>(tempList);							
						}
						// Strict less-than, so on equal p-values the earlier, smaller label stays
						// predicted.
						double pval = WilcoxonTest.wilcoxon(inList, outList, -1);
						if( pval < minPval ) {
							minPval=pval;
							pred=classes[j];
						}
						// Prints both lists as p <- c(...) and n<-c(...) assignments followed by
						// the p-value, one block per class hypothesis.
						System.out.print("p <- c(");
						for( Iterator<Double> iterator3=inList.iterator(); iterator3.hasNext(); ) {
							System.out.print(iterator3.next());
							if( iterator3.hasNext() )
								System.out.print(",");
						}
						System.out.print("); n<-c(");
						for( Iterator<Double> iterator4=outList.iterator(); iterator4.hasNext(); ) {
							System.out.print(iterator4.next());
							if( iterator4.hasNext() )
								System.out.print(",");
						}
						System.out.print(")\n");
						System.out.println("class "+classes[j]+", pval: "+pval);
					}
				} else { 
					// use the classifier: sum up the class distributions of all class hypotheses,
					// choose the best class and normalize its sum by the second best one
					minPval=0; // use as weight for the predicted object

					// distributions[j] is the classifier's answer under hypothesis j. Its entries
					// are read by class position, so it must have at least as many entries as
					// there are classes.
					double[][] distributions=new double[classes.length][];
					double[] distSums=new double[classes.length];
					
					for( int j=0; j < classes.length; j++ ) {
						// assign the weights
						for( i=0; i < pvalues.length; i++ ) {
							mi.instances().get(i).setWeight(pvalues[i][j]);
						}
						if( dm1 instanceof PWilcoxMIDM ) {
							((PWilcoxMIDM)dm1).assignObjectWeight(mi);
						}
						
						// classify, use the distribution
						distributions[j]=classifier.getDistribution(mi, excludeObjects);
						// distSums[k] adds class k's share over all hypotheses. Two hypotheses
						// giving {0.7, 0.3} and {0.4, 0.6} sum to {1.1, 0.9}.
						for( int j2=0; j2 < distSums.length; j2++ ) {
							distSums[j2]+=distributions[j][j2];
						}
					}
					// One pass finds the largest and second-largest sum. For sums {3, 5, 2}, best
					// moves from 3 to 5, demoting 3 to second, and 2 changes neither, so the class
					// at position 1 is predicted. Both start at 0, so if every sum is 0, pred
					// stays -1.
					double secondMaxCertainty=minPval;
					for( int j=0; j < distSums.length; j++ ) {
						if( distSums[j] > minPval ) {
							secondMaxCertainty=minPval;
							minPval=distSums[j];
							pred=classes[j]; 
						} else if( distSums[j] >= secondMaxCertainty ) {
							secondMaxCertainty=distSums[j];
						}
					}
					
					System.out.println("best: "+minPval+", second: "+secondMaxCertainty+" for obj of size "+mi.instances().size());
					
					// Certainty is best divided by second best: 5/3, about 1.67, for the sums
					// above. With only one non-zero sum the divisor is 0, and the double division
					// yields infinity.
					minPval=minPval/secondMaxCertainty;
				}	
				
				assert(pred != -1);
				
				int classNr=mi.getClassNr();
				System.out.println( ((pred==classNr)?"  ":"X ")+"pred: "+pred+" for "+classNr+", certainty: "+minPval);

				// update the summaries
				Double prev=accuracySumsPerClass.get(classNr);
				if( prev == null ) {
					prev=new Double(0);
				} 
				accuracySumsPerClass.put(classNr, prev+((pred==classNr)?1:0));
				
				// No weights are written back here, so mi keeps the instance weights of the last
				// class hypothesis tried.
				numClassified++;
			}	
		}
		
		// The count can exceed the database size through over-sampling; the key set must cover
		// every object.
		assert(numClassified >= db.getCount());
		assert(allTested.size() == db.getCount());

		// determine the accuracy
		Collection<Integer> classIDs=accuracySumsPerClass.keySet();
		// Same conversion of correct counts into per-class ratios; replacing values of existing
		// keys keeps the key-set iteration valid.
		for( Iterator<Integer> iterator=classIDs.iterator(); iterator.hasNext(); ) {
			int classID=iterator.next();
			Double acc=accuracySumsPerClass.get(classID)/(double)db.getMemberCount(classID);
			accuracySumsPerClass.put(classID, acc);			
		}
		
		return accuracySumsPerClass;
	}
	
	/**
	 * Runs a stratified cross validation of the Wilcoxon-based classification. The instance weights of each
	 * test object are set per class hypothesis in this method.
	 * 
	 * @param db the database of multi-instance objects
	 * @param fold the number of folds
	 * @return the accuracy per class
	 */
	public static <T extends DataObject> Map<Integer,Double> runCVWithWilcoxon(Database<MultiInstanceObject<T>> db, int fold) {
		// Same argument checks and stratified fold split as the other cross-validation methods.
		if( fold <= 1 )
			throw new IllegalArgumentException("cross validation must have fold > 1 - is "+fold);

		if( fold > db.getCount() )
			throw new IllegalArgumentException("no use in running more training rounds ("+fold+")" +
				" than there are objects to be classified ("+db.getCount()+")");

		Map<Integer,Double> accuracySumsPerClass=new HashMap<Integer, Double>();
		
		// step 1: create groups according to fold
		DistanceMeasure<MultiInstanceObject<T>> dm1=db.getDistanceMeasure();
		Iterator<MultiInstanceObject<T>> it=db.objectIterator();
		
		if( classifier != null && defaultDM != null ) {
			classifier.setDistanceMeasure(defaultDM);
		}
		
		// determine classes
		int numClasses=db.getNumClasses();
		int[] classes=new int[numClasses];
		// in order to create permutations by class we need to put the objects once to a map sorted by class identifiers
		Map<Integer,List<MultiInstanceObject<T>>> classMap=new TreeMap<Integer, List<MultiInstanceObject<T>>>();
		while( it.hasNext() ) {
			MultiInstanceObject<T> next=it.next();
			List<MultiInstanceObject<T>> objects=classMap.get(next.getClassNr());
			if( objects==null ) {
				objects=new ArrayList<MultiInstanceObject<T>>();
				classMap.put(next.getClassNr(), objects);
			}
			objects.add(next);
		}
		
		int i=0;
		int numberOfRedundantClasses=0;
		int maxNumPerClass=0;
		Map<Integer, List<MultiInstanceObject<T>>> classWisePermutations=new HashMap<Integer, List<MultiInstanceObject<T>>>();
		// Needed at the end of each test object to pick the p-value column of the predicted label.
		Map<Integer,Integer> classLabel2classIndex=new HashMap<Integer, Integer>();
		for( Iterator<Entry<Integer, List<MultiInstanceObject<T>>>> iterator = classMap.entrySet().iterator(); iterator.hasNext(); ) {
			Entry<Integer, List<MultiInstanceObject<T>>> entry=iterator.next();
			classes[i]=entry.getKey();
			classLabel2classIndex.put(entry.getKey(), i);
			classWisePermutations.put(i, Sampler.sample(entry.getValue().size(),entry.getValue()));
			i++;
			if( entry.getValue().size() < fold ) {
				System.err.println("Warning: running "+fold+"-fold cross validation with class "+
						entry.getKey()+" of size "+entry.getValue().size());
				numberOfRedundantClasses++;
				if( maxNumPerClass < entry.getValue().size() )
					maxNumPerClass=entry.getValue().size();
			}
		}
		assert(i==numClasses);
		
		// step 3: check whether the number of training rounds isn't too high
		if( numberOfRedundantClasses == classWisePermutations.size() ) {
			throw new IllegalArgumentException("\n\t\"No use in running more training rounds ("+fold+
					") than there are\n\t\tobjects per class (at maximum "+maxNumPerClass+
					") to be classified\"");
		}
		
		// step 4: run the test
		DistanceMeasure<T> dmI=((MIDistanceMeasure)dm1).getInstanceDistance();
		Set<String> excludeObjects=new HashSet<String>();
		
		int numClassified=0;
		Set<String> allTested=new HashSet<String>();
		for( int currentFold=0; currentFold < fold; currentFold++ ) {

			// determine the objects to be excluded	
			excludeObjects.clear();
			int previousExcludeSize=0;
			for( Iterator<Entry<Integer, List<MultiInstanceObject<T>>>> iterator = classWisePermutations.entrySet().iterator();
					iterator.hasNext(); ) {
				Entry<Integer, List<MultiInstanceObject<T>>> entry= iterator.next();
				List<MultiInstanceObject<T>> objects=entry.getValue();
				
				// Position p of a class goes to fold p mod fold, e.g. 7 objects in 3 folds give
				// folds of 3, 2 and 2.
				int objectsPerFold=objects.size()/fold;
				for( int j=0; j < objectsPerFold; j++ ) {
					excludeObjects.add(objects.get(fold*j+currentFold).getPrimaryKey());
				}
				if( objectsPerFold*fold+currentFold < objects.size() ) {
					excludeObjects.add(objects.get(objectsPerFold*fold+currentFold).getPrimaryKey());
				}
				if( currentFold >= objects.size() ) {
					// over-sampling
					excludeObjects.add(objects.get( (currentFold%objects.size()) ).getPrimaryKey());
				}
				assert(excludeObjects.size() > previousExcludeSize);
				previousExcludeSize=excludeObjects.size();
			}
			allTested.addAll(excludeObjects);
			
			// 	determine the weights
			if( dm1 instanceof WilcoxMIDM2 ) {				
				((WilcoxMIDM2)dm1).calculateWeights(db, excludeObjects);
				((WilcoxMIDM2)dm1).assignObjectWeights(db);
			} else {
				throw new IllegalArgumentException("not doing anything useful!");
			}
			// After the database-wide weight assignment, every test object of the fold is reset to
			// instance weight 1 before any p-value is computed. This clears weights such as the
			// predicted-class weights an over-sampled object got in an earlier fold.
			for( Iterator<String> selected=excludeObjects.iterator(); selected.hasNext(); ) {
				String primKey=selected.next();
				MultiInstanceObject<T> mi=db.getInstance(primKey);
				for( Iterator<T> iterator=mi.instances().iterator(); iterator.hasNext(); ) {
					iterator.next().setWeight(1);
				}
			}
			
			for( Iterator<String> selected=excludeObjects.iterator(); selected.hasNext(); ) {
				String primKey=selected.next();
				MultiInstanceObject<T> mi=db.getInstance(primKey);

				// determine the pvalues into each class and each instance
				double[][] pvalues=new double[mi.instances().size()][];
				i=0;
				for( T s1: mi.instances() ) {
					pvalues[i]=new double[numClasses];
					// collect those value for which we perform the Wilcoxon test
					double[] distances=new double[db.getCount()-excludeObjects.size()];
					// Sized for the training objects only, i.e. the database size minus this
					// fold's test keys.
					int[] classLabels=new int[distances.length];
					Iterator<MultiInstanceObject<T>> oIter=db.objectIterator();
					
					// apply instance distance to fill the arrays
					int l=0;
					while( oIter.hasNext() ) {
						MultiInstanceObject<T> oMI=oIter.next();
						if( excludeObjects.contains(oMI.getPrimaryKey()) ) {
							continue;
						}
						List<T> v2=oMI.instances();
						double minDist=Double.MAX_VALUE;
						for( int j=0; j < v2.size(); j++ ) {
							T s2=v2.get(j);
							double newDist=dmI.distance(s1,s2);
							
							if( newDist < minDist ) {
								minDist=newDist;
							}
						}
						classLabels[l]=oMI.getClassNr();
						distances[l]=minDist;
						l++;					
					}
					assert(l==distances.length);
					
					// select those fall into
					for( int j=0; j < classes.length; j++ ) {
						ArrayList<Double> inList=new ArrayList<Double>();
						ArrayList<Double> outList=new ArrayList<Double>();
						
						for( l=0; l < distances.length; l++ ) {
							if( classLabels[l] == classes[j] ) {
								inList.add(distances[l]);
							} else {
								outList.add(distances[l]);
							}							
						}
						pvalues[i][j]=WilcoxonTest.wilcoxon(inList, outList, -1);
					}
					i++;					
				}
				int pred=-1;
				double minPval=Double.MAX_VALUE;
				// Rank-test branch: one hypothesis per class position, as in runCVWithWilcoxon2.
				// The smallest object-level p-value picks the class.
				if( classifier == null ) {
					// apply Wilcoxon test to determine the smallest p-value
					for( int j=0; j < classes.length; j++ ) {
						// assign the weights
						for( i=0; i < pvalues.length; i++ ) {
							mi.instances().get(i).setWeight(pvalues[i][j]);
						}
						if( dm1 instanceof PWilcoxMIDM ) {
							((PWilcoxMIDM)dm1).assignObjectWeight(mi);
						}
						
						// determine the distance values to the positive and negative class
						ArrayList<Double> inList=new ArrayList<Double>();
						ArrayList<Double> outList=new ArrayList<Double>();
						
						Iterator<MultiInstanceObject<T>> iterator2=db.objectIterator();
						while( iterator2.hasNext() ) {
							MultiInstanceObject<T> obj=iterator2.next();
							
							if( excludeObjects.contains(obj.getPrimaryKey()) ) {
								continue;
							}
							
							double distance=-1d;
							
							if( defaultDM != null ) {
								distance=defaultDM.distance(mi, obj);
							} else {
								distance=dm1.distance(mi, obj);
							}
							
							if( obj.getClassNr() == classes[j] ) {
								inList.add(distance);
							} else {
								outList.add(distance);
							}
						}
						// Trims both sorted lists to the K nearest values, or to a K fraction
						// rounded up, before the rank test.
						if( K > 0 ) {
							Collections.sort(inList);
							Collections.sort(outList);
							int sizeIn=0;
							int sizeOut=0;
							if( K >= 1 ) {
								sizeIn=(K > inList.size())?(inList.size()):((int)K);
								sizeOut=(K > outList.size())?(outList.size()):((int)K);
							} else {
								sizeIn=(int)Math.ceil(inList.size()*K);
								sizeOut=(int)Math.ceil(outList.size()*K);
							}
							ArrayList<Double> tempList=new ArrayList<Double>(sizeIn);
							for( int k=0; k < sizeIn; k++ ) {
								tempList.add(inList.get(k));
							}
							inList=new ArrayList<Double>(tempList);
							tempList=new ArrayList<Double>(sizeOut);
							for( int k=0; k < sizeOut; k++ ) {
								tempList.add(outList.get(k));
							}
							outList=new ArrayList<Double>(tempList);							
						}
						double pval = WilcoxonTest.wilcoxon(inList, outList, -1);
						if( pval < minPval ) {
							minPval=pval;
							pred=classes[j];
						}
						System.out.print("p <- c(");
						for( Iterator<Double> iterator3=inList.iterator(); iterator3.hasNext(); ) {
							System.out.print(iterator3.next());
							if( iterator3.hasNext() )
								System.out.print(",");
						}
						System.out.print("); n<-c(");
						for( Iterator<Double> iterator4=outList.iterator(); iterator4.hasNext(); ) {
							System.out.print(iterator4.next());
							if( iterator4.hasNext() )
								System.out.print(",");
						}
						System.out.print(")\n");
						System.out.println("class "+classes[j]+", pval: "+pval);
					}
				} else {
					// Holds the certainty of the current hypothesis; minPval keeps the best
					// certainty among confirmed hypotheses.
					double minPvalTemp=0;
					// use the classifier
					minPval=0; // keeps the highest certainty
					// Keeps the most certain prediction that disagreed with its own hypothesis,
					// used only if no hypothesis is confirmed.
					double lastResortCertainty=0;
					int lastResortPred=-1;
					// Every classifier except PrecRecClassifier is run once per class hypothesis,
					// with mi weighted by that class's p-value column.
					if( !(classifier instanceof PrecRecClassifier) ) {
						int predTemp=-1;
						for( int j=0; j < classes.length; j++ ) {
							// assign the weights
							for( i=0; i < pvalues.length; i++ ) {
								mi.instances().get(i).setWeight(pvalues[i][j]);
							}
							// With a ConvolutionDist as defaultDM, assignObjectWeight is skipped.
							// ConvolutionDist.calcNormalizationFaster is instead run over the
							// whole database with its kernel after each change of weights.
							if( dm1 instanceof PWilcoxMIDM && !(defaultDM instanceof ConvolutionDist) ) {
								((PWilcoxMIDM)dm1).assignObjectWeight(mi);
							}
							if( defaultDM instanceof ConvolutionDist ) {
								ConvolutionDist.calcNormalizationFaster(db, ((ConvolutionDist)defaultDM).getKernel());
							}
							predTemp=classifier.classify(mi, excludeObjects);
							minPvalTemp=classifier.getCertainty();
							// A hypothesis counts only if the classifier predicts that same class.
							// For classes 0 and 1: hypothesis 0 yielding class 1 with 0.8 becomes
							// the fallback. Hypothesis 1 yielding class 1 with 0.6 is then
							// accepted, so the result is class 1 with 0.6.
							if( minPvalTemp > minPval ) {
								if( predTemp != classes[j] && minPvalTemp > lastResortCertainty ) { 
									lastResortCertainty=minPvalTemp;
									lastResortPred=predTemp;
								} else if( predTemp == classes[j] ) {
									minPval=minPvalTemp;
									pred=predTemp;
								}
							}

							// remove the weights
							for( i=0; i < pvalues.length; i++ ) {
								// Weights return to 1 after each hypothesis, so the next one
								// starts from the same state.
								mi.instances().get(i).setWeight(1);
							}
						}
					} else {
						// just this classifier is able to use these hypotheses
						((PrecRecClassifier)classifier).setWeights(pvalues);
						// PrecRecClassifier receives the whole p-value matrix at once and
						// classifies a single time.
						pred=classifier.classify(mi, excludeObjects);
						minPval=classifier.getCertainty();
					}
					
					// Reached when no hypothesis produced its own class. The fallback itself is -1
					// if no disagreeing certainty exceeded 0.
					if( pred == -1 ) {
						System.err.println("no hypotheses resulted in a matching prediction for "+mi.getPrimaryKey());
						pred=lastResortPred;
						minPval=lastResortCertainty;
					}
				}	
				
				assert(pred != -1);
				
				int classNr=mi.getClassNr();
				System.out.println( ((pred==classNr)?"  ":"X ")+"pred: "+pred+" for "+classNr+", certainty: "+minPval);

				// update the summaries
				Double prev=accuracySumsPerClass.get(classNr);
				if( prev == null ) {
					prev=new Double(0);
				} 
				accuracySumsPerClass.put(classNr, prev+((pred==classNr)?1:0));
				
				numClassified++;

				// Writes the predicted class's column back as instance weights; these are what the
				// per-fold file below contains for the test objects.
				for( i=0; i < pvalues.length; i++ ) {
					mi.instances().get(i).setWeight(pvalues[i][classLabel2classIndex.get(pred)]);
				}
				System.out.println("for "+mi.getPrimaryKey());							
			}		

			try {
				// The cast requires a PWilcoxMIDM database measure. Each fold's weights go to a
				// file numbered by currentFold, and a failed write only prints its stack trace.
				PWilcoxMIDM distanceMeasure=(PWilcoxMIDM)db.getDistanceMeasure();
				PWilcoxMIDM.saveInstanceWeights("P:/nfs/infdbs/WissProj/Theseus/Data/Experimente/MIDMs/muskPvalues/m1_"+currentFold+".txt", db);
			} catch (IOException e) {
				e.printStackTrace();
			}
			System.out.println("=========="+currentFold+"==========");
		}
		
		// Over-sampled objects raise the count above the database size; the key set must still
		// cover every object.
		assert(numClassified >= db.getCount());
		assert(allTested.size() == db.getCount());

		// determine the accuracy
		Collection<Integer> classIDs=accuracySumsPerClass.keySet();
		for( Iterator<Integer> iterator=classIDs.iterator(); iterator.hasNext(); ) {
			int classID=iterator.next();
			Double acc=accuracySumsPerClass.get(classID)/(double)db.getMemberCount(classID);
			accuracySumsPerClass.put(classID, acc);			
		}
		
		return accuracySumsPerClass;
	}
	
	/**
	 * Leave-one-out run in which each object is held out alone and the WilcoxMIDM2 weights are
	 * recalculated without it. The held-out object and its instances get weight 1 before
	 * prediction, and no per-instance p-values are computed. The prediction comes from the
	 * smallest rank-test p-value or from a single classifier call.
	 */
	public static <T extends DataObject> Map<Integer,Double> runLOO(Database<MultiInstanceObject<T>> db) {
		Map<Integer,Double> accuracySumsPerClass=new HashMap<Integer, Double>();
		
		DistanceMeasure<MultiInstanceObject<T>> dm1=db.getDistanceMeasure();
		Iterator<MultiInstanceObject<T>> it=db.objectIterator();
		
		if( classifier != null && defaultDM != null ) {
			classifier.setDistanceMeasure(defaultDM);
		}
		
		// determine classes
		int numClasses=db.getNumClasses();
		int[] classes=new int[numClasses];
		// Labels are collected in a HashSet and then sorted, so classes[] is ascending like the
		// TreeMap order of the cross-validation methods.
		Set<Integer> classesSet=new HashSet<Integer>();
		while( it.hasNext() ) {
			MultiInstanceObject<T> next=it.next();
			classesSet.add(next.getClassNr());
		}
		int i=0;
		Integer[] classesArray=new Integer[classesSet.size()];
		classesSet.toArray(classesArray);
		Arrays.sort(classesArray);
		for( i=0; i < classesArray.length; i++ ) {
			classes[i]=classesArray[i];
		}
		// After the copy loop, i equals the number of distinct labels; this asserts that it
		// matches getNumClasses, which sized classes[].
		assert(i==numClasses);
		
		// step 4: run the test
		// the distance measure has to be a multi-instance distance measure
		((MIDistanceMeasure)dm1).getInstanceDistance();
		Set<String> excludeObjects=new HashSet<String>();
		
		// A fresh iterator, since the label pass exhausted the first one.
		it=db.objectIterator();
		while( it.hasNext() ) {
			MultiInstanceObject<T> mi=it.next();
			// single exclude
			excludeObjects.clear();
			excludeObjects.add(mi.getPrimaryKey());
			
			// 	determine the weights
			if( dm1 instanceof WilcoxMIDM2 ) {				
				((WilcoxMIDM2)dm1).calculateWeights(db, excludeObjects);				
				((WilcoxMIDM2)dm1).assignObjectWeights(db);
			} else {
				throw new IllegalArgumentException("not doing anything useful!");
			}
			// Set after the database-wide assignment, so the held-out object enters prediction
			// with uniform instance and object weights.
			for( Iterator<T> iterator=mi.instances().iterator(); iterator.hasNext(); ) {
				iterator.next().setWeight(1);
			}
			mi.setWeight(1);
			
			int pred=-1;
			double minPval=Double.MAX_VALUE;
			if( classifier == null ) {
				// apply Wilcoxon test to determine the smallest p-value
				for( int j=0; j < classes.length; j++ ) {
					// mi's weights stay at 1 for every hypothesis here, so each j measures the
					// same distances; only the split into class j and the rest changes.
					if( dm1 instanceof PWilcoxMIDM ) {
						((PWilcoxMIDM)dm1).assignObjectWeight(mi);
					}
					
					// determine the distance values to the positive and negative class
					ArrayList<Double> inList=new ArrayList<Double>();
					ArrayList<Double> outList=new ArrayList<Double>();
					
					Iterator<MultiInstanceObject<T>> iterator2=db.objectIterator();
					while( iterator2.hasNext() ) {
						MultiInstanceObject<T> obj=iterator2.next();
						
						// Only the held-out object is skipped; every other object, of any class,
						// is compared.
						if( obj.getPrimaryKey().equals(mi.getPrimaryKey()) ) {
							continue;
						}
						
						double distance=-1d;
						
						if( defaultDM != null ) {
							distance=defaultDM.distance(mi, obj);
						} else {
							distance=dm1.distance(mi, obj);
						}
						
						if( obj.getClassNr() == classes[j] ) {
							inList.add(distance);
						} else {
							outList.add(distance);
						}
					}
					// Same trimming to the K nearest values, or a K fraction rounded up, in each
					// list.
					if( K > 0 ) {
						Collections.sort(inList);
						Collections.sort(outList);
						int sizeIn=0;
						int sizeOut=0;
						if( K >= 1 ) {
							sizeIn=(K > inList.size())?(inList.size()):((int)K);
							sizeOut=(K > outList.size())?(outList.size()):((int)K);
						} else {
							sizeIn=(int)Math.ceil(inList.size()*K);
							sizeOut=(int)Math.ceil(outList.size()*K);
						}
						ArrayList<Double> tempList=new ArrayList<Double>(sizeIn);
						for( int k=0; k < sizeIn; k++ ) {
							tempList.add(inList.get(k));
						}
						inList=new ArrayList<Double>(tempList);
						tempList=new ArrayList<Double>(sizeOut);
						for( int k=0; k < sizeOut; k++ ) {
							tempList.add(outList.get(k));
						}
						outList=new ArrayList<Double>(tempList);							
					}
					double pval = WilcoxonTest.wilcoxon(inList, outList, -1);
					if( pval < minPval ) {
						minPval=pval;
						pred=classes[j];
					}
					System.out.print("p <- c(");
					for( Iterator<Double> iterator3=inList.iterator(); iterator3.hasNext(); ) {
						System.out.print(iterator3.next());
						if( iterator3.hasNext() )
							System.out.print(",");
					}
					System.out.print("); n<-c(");
					for( Iterator<Double> iterator4=outList.iterator(); iterator4.hasNext(); ) {
						System.out.print(iterator4.next());
						if( iterator4.hasNext() )
							System.out.print(",");
					}
					System.out.print(")\n");
					System.out.println("class "+classes[j]+", pval: "+pval);
				}
				assert(pred != -1);
			} else {
				// The classifier branch classifies once with mi's uniform weights; its certainty
				// is only printed.
				pred=classifier.classify(mi);
				minPval=classifier.getCertainty();
			}		
			int classNr=mi.getClassNr();
			System.out.println("pred: "+pred+" for "+classNr+", certainty: "+minPval);

			// update the summaries
			Double prev=accuracySumsPerClass.get(classNr);
			if( prev == null ) {
				prev=new Double(0);
			} 
			// Each object is tested once, so a class's count is at most the number of its objects
			// seen in the iteration.
			accuracySumsPerClass.put(classNr, prev+((pred==classNr)?1:0));
		}
		
		// determine the accuracy
		Collection<Integer> classIDs=accuracySumsPerClass.keySet();
		for( Iterator<Integer> iterator=classIDs.iterator(); iterator.hasNext(); ) {
			int classID=iterator.next();
			Double acc=accuracySumsPerClass.get(classID)/(double)db.getMemberCount(classID);
			accuracySumsPerClass.put(classID, acc);			
		}
		
		return accuracySumsPerClass;
	}	
	
	/**
	 * Leave-one-out run that first computes the held-out object's instance-by-class p-value
	 * matrix. It then predicts in one of three ways: pairwise comparison of normalized p-values
	 * when PVALUE_TEST is set, the smallest object-level rank-test p-value when classifier is
	 * null, or the most certain classifier result over all class hypotheses. After each object,
	 * all database weights are saved to a file named by its primary key.
	 */
	public static <T extends DataObject> Map<Integer,Double> runLOOWithWilcoxon(Database<MultiInstanceObject<T>> db) {
		Map<Integer,Double> accuracySumsPerClass=new HashMap<Integer, Double>();
		
		DistanceMeasure<MultiInstanceObject<T>> dm1=db.getDistanceMeasure();
		Iterator<MultiInstanceObject<T>> it=db.objectIterator();
		
		if( classifier != null && defaultDM != null ) {
			classifier.setDistanceMeasure(defaultDM);
		}
		
		// determine classes
		int numClasses=db.getNumClasses();
		int[] classes=new int[numClasses];
		Set<Integer> classesSet=new HashSet<Integer>();
		while( it.hasNext() ) {
			MultiInstanceObject<T> next=it.next();
			classesSet.add(next.getClassNr());
		}
		int i=0;
		Integer[] classesArray=new Integer[classesSet.size()];
		classesSet.toArray(classesArray);
		Arrays.sort(classesArray);
		for( i=0; i < classesArray.length; i++ ) {
			classes[i]=classesArray[i];
		}
		assert(i==numClasses);
		
		// step 4: run the test
		DistanceMeasure<T> dmI=((MIDistanceMeasure)dm1).getInstanceDistance();
		Set<String> excludeObjects=new HashSet<String>();
		
		it=db.objectIterator();
		while( it.hasNext() ) {
			MultiInstanceObject<T> mi=it.next();
			// single exclude
			excludeObjects.clear();
			// The single-key set is what calculateWeights and the classifier receive as the
			// held-out object.
			excludeObjects.add(mi.getPrimaryKey());
			
			// 	determine the weights
			if( dm1 instanceof WilcoxMIDM2 ) {				
				((WilcoxMIDM2)dm1).calculateWeights(db, excludeObjects);				
				((WilcoxMIDM2)dm1).assignObjectWeights(db);
			} else {
				throw new IllegalArgumentException("not doing anything useful!");
			}

			// determine the pvalues into each class and each instance
			double[][] pvalues=new double[mi.instances().size()][];
			i=0;
			for( T s1: mi.instances() ) {
				pvalues[i]=new double[numClasses];
				// collect those value for which we perform the Wilcoxon test
				double[] distances=new double[db.getCount()-1];
				// One slot per object except the held-out one, which is why the length is the
				// database size minus 1.
				int[] classLabels=new int[distances.length];
				Iterator<MultiInstanceObject<T>> oIter=db.objectIterator();
				
				// apply instance distance to fill the arrays
				int l=0;
				while( oIter.hasNext() ) {
					MultiInstanceObject<T> oMI=oIter.next();
					if( oMI.getPrimaryKey().equals(mi.getPrimaryKey()) ) {
						continue;
					}
					List<T> v2=oMI.instances();
					double minDist=Double.MAX_VALUE;
					for( int j=0; j < v2.size(); j++ ) {
						T s2=v2.get(j);
						double newDist=dmI.distance(s1,s2);
						
						if( newDist < minDist ) {
							minDist=newDist;
						}
					}
					classLabels[l]=oMI.getClassNr();
					distances[l]=minDist;
					l++;					
				}
				assert(l==distances.length);
				
				// select those fall into
				for( int j=0; j < classes.length; j++ ) {
					ArrayList<Double> inList=new ArrayList<Double>();
					ArrayList<Double> outList=new ArrayList<Double>();
					
					for( l=0; l < distances.length; l++ ) {
						if( classLabels[l] == classes[j] ) {
							inList.add(distances[l]);
						} else {
							outList.add(distances[l]);
						}							
					}
					pvalues[i][j]=WilcoxonTest.wilcoxon(inList, outList, -1);
				}
				i++;					
			}
			int pred=-1;
			double minPval=Double.MAX_VALUE;
			// Takes precedence over both other branches, so classifier is ignored while
			// PVALUE_TEST is true.
			if( PVALUE_TEST ) {
				// summarize the instance weights of all other objects per class
				Iterator<MultiInstanceObject<T>> oIter=db.objectIterator();
				int l=0;
				// Per class, a SummaryItem collects the weights of every instance of every other
				// object. It is indexed by inst.getClassNr() directly, so instance class numbers
				// must run from 0 to the class count minus 1.
				SummaryItem[] pvalueSummaries=new SummaryItem[classes.length];
				for( int j=0; j < pvalueSummaries.length; j++ ) {
					pvalueSummaries[j]=new SummaryItem();
				}
				while( oIter.hasNext() ) {
					MultiInstanceObject<T> oMI=oIter.next();
					if( oMI.getPrimaryKey().equals(mi.getPrimaryKey()) ) {
						continue;
					}
					for( T inst: oMI.instances() ) {
						pvalueSummaries[inst.getClassNr()].add(inst.getWeight());
					}
				}
				
				// compare the normalized p-values of each pair of classes
				double[][] wilcoxonRating=new double[classes.length][];
				double[] pvaluesCumulated=new double[classes.length];
				for( int j=0; j < classes.length; j++ ) {
					wilcoxonRating[j]=new double[classes.length];
				}
				// For each pair j < oj, the held-out object's p-values for j and for oj are
				// divided by each class's mean weight and rank-tested both ways. Each class sums
				// the results where it is the first argument: with three classes,
				// pvaluesCumulated[1] is rating(1,0) + rating(1,2), and the diagonal stays 0.
				for( int j=0; j < classes.length-1; j++ ) {
					ArrayList<Double> pvaluesJ=new ArrayList<Double>(pvalues.length);
					double meanPvalueJ=pvalueSummaries[j].getMean();
					for( int k=0; k < pvalues.length; k++ ) {
						pvaluesJ.add(pvalues[k][j]/meanPvalueJ);
					}
					for( int oj=j+1; oj < classes.length; oj++ ) {
						ArrayList<Double> pvaluesOJ=new ArrayList<Double>(pvalues.length);
						double meanPvalueOJ=pvalueSummaries[oj].getMean();
						for( int k=0; k < pvalues.length; k++ ) {
							pvaluesOJ.add(pvalues[k][oj]/meanPvalueOJ);
						}
						double pval=WilcoxonTest.wilcoxon(pvaluesJ, pvaluesOJ, -1);
						wilcoxonRating[j][oj]=pval;
						pvaluesCumulated[j]+=pval;
						pval=WilcoxonTest.wilcoxon(pvaluesOJ, pvaluesJ, -1);
						wilcoxonRating[oj][j]=pval;
						pvaluesCumulated[oj]+=pval;
					}
				}
				for( int j=0; j < classes.length; j++ ) {
					System.out.print(j+":");
					for( int oj=0; oj < classes.length; oj++ ) {
						// Locale.ENGLISH fixes the decimal point regardless of the default locale,
						// with four digits after it.
						System.out.print(String.format(Locale.ENGLISH, " %.4f", wilcoxonRating[j][oj]));
					}
					System.out.println(String.format(Locale.ENGLISH, " => %.4f", pvaluesCumulated[j]));
					// The smallest cumulated value picks the class; on ties the earlier class
					// stays.
					if( pvaluesCumulated[j] < minPval ) {
						minPval=pvaluesCumulated[j];
						pred=classes[j];
					}
				}
			} else if( classifier == null ) {
				// apply Wilcoxon test to determine the smallest p-value
				for( int j=0; j < classes.length; j++ ) {
					// assign the weights
					for( i=0; i < pvalues.length; i++ ) {
						// Each class hypothesis weights mi with that class's p-value column before
						// the object distances are measured.
						mi.instances().get(i).setWeight(pvalues[i][j]);
					}
					if( dm1 instanceof PWilcoxMIDM ) {
						((PWilcoxMIDM)dm1).assignObjectWeight(mi);
					}
					
					// determine the distance values to the positive and negative class
					ArrayList<Double> inList=new ArrayList<Double>();
					ArrayList<Double> outList=new ArrayList<Double>();
					
					Iterator<MultiInstanceObject<T>> iterator2=db.objectIterator();
					while( iterator2.hasNext() ) {
						MultiInstanceObject<T> obj=iterator2.next();
						
						if( obj.getPrimaryKey().equals(mi.getPrimaryKey()) ) {
							continue;
						}
						
						double distance=-1d;
						
						if( defaultDM != null ) {
							distance=defaultDM.distance(mi, obj);
						} else {
							distance=dm1.distance(mi, obj);
						}
						
						if( obj.getClassNr() == classes[j] ) {
							inList.add(distance);
						} else {
							outList.add(distance);
						}
					}
					if( K > 0 ) {
						Collections.sort(inList);
						Collections.sort(outList);
						int sizeIn=0;
						int sizeOut=0;
						if( K >= 1 ) {
							sizeIn=(K > inList.size())?(inList.size()):((int)K);
							sizeOut=(K > outList.size())?(outList.size()):((int)K);
						} else {
							sizeIn=(int)Math.ceil(inList.size()*K);
							sizeOut=(int)Math.ceil(outList.size()*K);
						}
						ArrayList<Double> tempList=new ArrayList<Double>(sizeIn);
						for( int k=0; k < sizeIn; k++ ) {
							tempList.add(inList.get(k));
						}
						inList=new ArrayList<Double>(tempList);
						tempList=new ArrayList<Double>(sizeOut);
						for( int k=0; k < sizeOut; k++ ) {
							tempList.add(outList.get(k));
						}
						outList=new ArrayList<Double>(tempList);							
					}
					double pval = WilcoxonTest.wilcoxon(inList, outList, -1);
					if( pval < minPval ) {
						minPval=pval;
						pred=classes[j];
					}
					System.out.print("p <- c(");
					for( Iterator<Double> iterator3=inList.iterator(); iterator3.hasNext(); ) {
						System.out.print(iterator3.next());
						if( iterator3.hasNext() )
							System.out.print(",");
					}
					System.out.print("); n<-c(");
					for( Iterator<Double> iterator4=outList.iterator(); iterator4.hasNext(); ) {
						System.out.print(iterator4.next());
						if( iterator4.hasNext() )
							System.out.print(",");
					}
					System.out.print(")\n");
					System.out.println("class "+classes[j]+", pval: "+pval);
				}
			} else {
				int predTemp=-1;
				minPval=0;
				// Every classifier except PrecRecClassifier runs once per class hypothesis, with
				// the hypothesis's column as mi's instance weights.
				if( !(classifier instanceof PrecRecClassifier) ) {
					for( int j=0; j < classes.length; j++ ) {
						// assign the weights
						for( i=0; i < pvalues.length; i++ ) {
							mi.instances().get(i).setWeight(pvalues[i][j]);
						}
						if( dm1 instanceof PWilcoxMIDM ) {
							((PWilcoxMIDM)dm1).assignObjectWeight(mi);
						}
						
						// calcNormalizationFaster is run over the whole database after each change
						// of weights when defaultDM is a ConvolutionDist.
						if( defaultDM != null && defaultDM instanceof ConvolutionDist ) {
							ConvolutionDist.calcNormalizationFaster(db, ((ConvolutionDist)defaultDM).getKernel());
						}
						predTemp=classifier.classify(mi, excludeObjects);
						double minPvalTemp=classifier.getCertainty();
						System.out.println("\tTEST: ("+minPvalTemp+" > "+minPval+")"+(minPvalTemp > minPval));
						// The highest certainty so far wins, whether or not its predicted class
						// matches the hypothesis. Since minPval starts at 0, a certainty of 0 or
						// less never wins.
						if( minPvalTemp > minPval ) {
							minPval=minPvalTemp;
							pred=predTemp;
						}
					}
				} else {
					((PrecRecClassifier)classifier).setWeights(pvalues);
					// PrecRecClassifier gets the whole p-value matrix and classifies once.
					pred=classifier.classify(mi, excludeObjects);
					minPval=classifier.getCertainty();
				}
			}
			System.out.println("selected class: "+pred);
			
			// pred stays -1 only if no branch chose a class, e.g. when every classifier certainty
			// was 0 or less.
			assert(pred != -1);
			
			int classNr=mi.getClassNr();
			System.out.println("pred: "+pred+" for "+classNr+", certainty: "+minPval);

			// update the summaries
			Double prev=accuracySumsPerClass.get(classNr);
			if( prev == null ) {
				prev=new Double(0);
			} 
			accuracySumsPerClass.put(classNr, prev+((pred==classNr)?1:0));
			
			try {
				// Runs after every held-out object, so there is one file per object. In the
				// hypothesis loops, mi still carries the weights of the last class tried. A failed
				// write is only printed.
				PWilcoxMIDM distanceMeasure=(PWilcoxMIDM)db.getDistanceMeasure();
				PWilcoxMIDM.saveInstanceWeights("P:/nfs/infdbs/WissProj/Theseus/Data/Experimente/MIDMs/muskPvalues/m1_"+mi.getPrimaryKey()+".txt", db);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// determine the accuracy
		Collection<Integer> classIDs=accuracySumsPerClass.keySet();
		for( Iterator<Integer> iterator=classIDs.iterator(); iterator.hasNext(); ) {
			int classID=iterator.next();
			Double acc=accuracySumsPerClass.get(classID)/(double)db.getMemberCount(classID);
			accuracySumsPerClass.put(classID, acc);			
		}
		
		return accuracySumsPerClass;
	}
	
	/**
	 * Judges the instance-level p-values alone. Each object is compared with all others, no
	 * weights are calculated, and classifier only receives defaultDM. The prediction goes to the
	 * class whose p-values, summed over the object's instances, are smallest.
	 */
	public static <T extends DataObject> Map<Integer,Double> runClassifcationValidation(Database<MultiInstanceObject<T>> db) {
		Map<Integer,Double> accuracySumsPerClass=new HashMap<Integer, Double>();
		
		Iterator<MultiInstanceObject<T>> it=db.objectIterator();
		
		if( classifier != null && defaultDM != null ) {
			classifier.setDistanceMeasure(defaultDM);
		}
		
		// determine classes
		int numClasses=db.getNumClasses();
		int[] classes=new int[numClasses];
		Set<Integer> classesSet=new HashSet<Integer>();
		while( it.hasNext() ) {
			MultiInstanceObject<T> next=it.next();
			classesSet.add(next.getClassNr());
		}
		int i=0;
		Integer[] classesArray=new Integer[classesSet.size()];
		classesSet.toArray(classesArray);
		Arrays.sort(classesArray);
		for( i=0; i < classesArray.length; i++ ) {
			classes[i]=classesArray[i];
		}
		assert(i==numClasses);
		
		// step 4: run the test
		DistanceMeasure<T> dm1=((MIDistanceMeasure)db.getDistanceMeasure()).getInstanceDistance();
		
		// A fresh iterator, since the label pass exhausted the first one.
		it=db.objectIterator();
		while( it.hasNext() ) {
			MultiInstanceObject<T> mi=it.next();

			// determine the pvalues into each class and each instance
			double[][] pvalues=new double[mi.instances().size()][];
			// pvalCum[j] sums the p-values of all instances for class position j. Instance
			// p-values {0.01, 0.4} and {0.2, 0.3} give {0.21, 0.7}, so position 0 is predicted.
			double[] pvalCum=new double[classes.length];
			i=0;
			for( T s1: mi.instances() ) {
				pvalues[i]=new double[numClasses];
				// collect those value for which we perform the Wilcoxon test
				double[] distances=new double[db.getCount()-1];
				int[] classLabels=new int[distances.length];
				Iterator<MultiInstanceObject<T>> oIter=db.objectIterator();
				
				// apply instance distance to fill the arrays
				int l=0;
				while( oIter.hasNext() ) {
					MultiInstanceObject<T> oMI=oIter.next();
					if( oMI.getPrimaryKey().equals(mi.getPrimaryKey()) ) {
						continue;
					}
					List<T> v2=oMI.instances();
					double minDist=Double.MAX_VALUE;
					for( int j=0; j < v2.size(); j++ ) {
						T s2=v2.get(j);
						// dm1 here is the instance-level distance of the database measure, not the
						// object measure.
						double newDist=dm1.distance(s1,s2);
						
						if( newDist < minDist ) {
							minDist=newDist;
						}
					}
					classLabels[l]=oMI.getClassNr();
					distances[l]=minDist;
					l++;					
				}
				assert(l==distances.length);
				
				// select those fall into
				for( int j=0; j < classes.length; j++ ) {
					ArrayList<Double> inList=new ArrayList<Double>();
					ArrayList<Double> outList=new ArrayList<Double>();
					
					for( l=0; l < distances.length; l++ ) {
						if( classLabels[l] == classes[j] ) {
							inList.add(distances[l]);
						} else {
							outList.add(distances[l]);
						}							
					}
					pvalues[i][j]=WilcoxonTest.wilcoxon(inList, outList, -1);
					pvalCum[j]+=pvalues[i][j];
					// Debug output per instance and class: the sizes of the two tested lists and
					// the result. It is followed by the raw distances and their labels as
					// comma-led rows.
					System.out.println("inL: "+inList.size()+", outL: "+outList.size()+" for class "+classes[j]+", pval: "+pvalues[i][j]);
				}
				System.out.println();
				for( int j=0; j < distances.length; j++ ) {
					System.out.print(","+distances[j]);
				}
				System.out.println();
				for( int j=0; j < distances.length; j++ ) {
					System.out.print(","+classLabels[j]);
				}
				System.out.println();
				i++;					
			}
			int pred=-1;
			double minPval=Double.MAX_VALUE;
			// The smallest sum picks the class; on ties the earlier, smaller label stays.
			for( int j=0; j < pvalCum.length; j++ ) {
				if( pvalCum[j] < minPval ) {
					minPval=pvalCum[j];
					pred=classes[j];
				}
			}
			
			assert(pred != -1);
			
			int classNr=mi.getClassNr();
			// Prints the prediction, the winning sum and then the full p-value matrix, one
			// instance per line.
			System.out.print("pred: "+pred+" for "+classNr+" with MINPvalCum = "+minPval+"; pvalues:");
			for( i=0; i < pvalues.length; i++ ) {
				System.out.print("\ninst "+i+":");
				for( int j=0; j < pvalCum.length; j++ ) {
					System.out.print(" "+pvalues[i][j]);
				}
			}
			System.out.println();

			// update the summaries
			Double prev=accuracySumsPerClass.get(classNr);
			if( prev == null ) {
				prev=new Double(0);
			} 
			accuracySumsPerClass.put(classNr, prev+((pred==classNr)?1:0));			
		}
		
		// determine the accuracy
		Collection<Integer> classIDs=accuracySumsPerClass.keySet();
		for( Iterator<Integer> iterator=classIDs.iterator(); iterator.hasNext(); ) {
			int classID=iterator.next();
			Double acc=accuracySumsPerClass.get(classID)/(double)db.getMemberCount(classID);
			accuracySumsPerClass.put(classID, acc);			
		}
		
		return accuracySumsPerClass;
	}
	
	/**
	 * Configures and runs one leave-one-out experiment on a multi-instance ARFF data set. A
	 * WilcoxMIDM2 over squared Euclidean distance serves as database measure, a WeightedSumMIDM as
	 * defaultDM, and a KNN classifier with K = 10 does the predicting. It then prints per-class
	 * accuracy, their mean and the run time.
	 */
	public static void main(String[] args) throws IOException {
		MIDistanceMeasure<MultiInstanceObject<FeatureVector>> dm1=
			new WilcoxMIDM2<FeatureVector>(new SqEuclidianDistance());
		
		String mx="1";
		String filename="P:/nfs/infdbs/WissProj/Theseus/Data/musk"+mx+"_mi.arff";
		
		// These parser settings are static fields of MMDTests and must be set before loadMISeqDB
		// reads the file named from mx.
		MMDTests.ARFF_FEATURE_OFFSET=1;
		MMDTests.ARFF_FEATURE_SEP=",";
		
		Database<MultiInstanceObject<FeatureVector>> db=
			MMDTests.loadMISeqDB(filename, Integer.MAX_VALUE, 166, dm1);
		
		// The same threshold goes to the database measure and to defaultDM.
		double threshold=.1;
		
		((WilcoxMIDM2)dm1).threshold=threshold;
		((WilcoxMIDM2)dm1).upperThreshold=true;
		((WilcoxMIDM2)dm1).useSMD=false;
		
		// Object-to-object measure that the run hands to the classifier before any classification.
		defaultDM=new WeightedSumMIDM<FeatureVector>(new SqEuclidianDistance<FeatureVector>());
		((WeightedSumMIDM)defaultDM).setMAXIMIZE_WEIGHTS(false);
		((WeightedSumMIDM)defaultDM).setOBJECT_SPECIFIC_THRESHOLD(true);
		((WeightedSumMIDM)defaultDM).setThreshold(threshold);
		
		// K serves as the classifier's neighbour count and, through the static field, as the
		// trimming limit read by the rank-test branches.
		K=10;
		// Built on the loaded database; runLOOWithWilcoxon then sets defaultDM on it.
		classifier=new KNNClassifier<MultiInstanceObject<FeatureVector>>(db, (int)K);
		
		Date jetzt=new Date();
		
		Map<Integer,Double> accsPerClass=runLOOWithWilcoxon(db);
		
		// The mean is unweighted over classes: accuracies 0.9 and 0.7 give 0.8 regardless of class
		// sizes.
		double mean=0;
		System.out.println("class:\taccuracy");
		for( Iterator<Entry<Integer, Double>> iterator=accsPerClass.entrySet().iterator(); iterator.hasNext(); ) {
			Entry<Integer, Double> entry=iterator.next();
			System.out.println(entry.getKey()+":\t"+entry.getValue());
			mean+=entry.getValue();
			
		}
		System.out.println("mean accuracy: "+(mean/accsPerClass.size()));
		// Elapsed time since jetzt as returned by Zeit.wieLange.
		System.out.println("took "+Zeit.wieLange(jetzt));
	}
}
