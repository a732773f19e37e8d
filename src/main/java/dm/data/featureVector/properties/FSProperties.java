/*
 * Scores integer properties attached to objects by how strongly they go with the class labels of a
 * multi-instance database, then picks subsets of them. The property map (object key to property
 * ids) and the database (class of each object, members per class) must both be set, by the
 * constructor or the setters, before ranking. getPropertyRanking fills a property-by-class count
 * table, scores each property by fsOption and stores the scores in the shared queue.
 * selectProperties and getPropertySetCover run it first and then drain that queue, so it is empty
 * when they return.
 */
package dm.data.featureVector.properties;

import dm.data.DataObject;
import dm.data.MIObjects.MIArffReader;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.MIObjects.SMD;
import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.featureVector.FeatureVector;
import dm.data.featureVector.SqEuclidianDistance;
import dm.util.PriorityQueue;
import dm.util.io.AttributeParser;
import dm.util.math.PearsonCorrelation;
import dm.util.math.WilcoxonTest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * The selectProperties method of the FSProperties does feature selection on the properties matrix.
 */
public class FSProperties {
	private static final Logger log = Logger.getLogger(FSProperties.class.getName());

	/**
	 * Result of the latest ranking, each entry a property id with its score; each selection method
	 * removes every entry while reading it.
	 */
	private PriorityQueue maxPearsonCorrelations = null;

	// property mapping
	private Map<String,Set<Integer>> properties = null;

	// feature vector database
	private SequDB<MultiInstanceObject<FeatureVector>> db = null;
	
	/**
	 * Picks the scoring branch in getPropertyRanking; any value other than the three constants
	 * leaves every score at negative infinity.
	 */
	private int fsOption = PEARSON;
	public static int PEARSON = 0;
	public static int CONFIDENCE = 1;
	public static int WILCOX = 2;
	
	public FSProperties(String dbFile, String propertyFile) throws NumberFormatException, IOException {
		setProperties(propertyFile);
		setDb(dbFile);
	}
	
	/**
	 * Ranks afresh over the current inputs with select as the queue bound, then returns what the
	 * queue holds.
	 */
	public List<Integer> selectProperties(int select) throws NumberFormatException, IOException {
		getPropertyRanking(null, null, select);
		List<Integer> selectedProperties = new ArrayList<Integer>();
	
		// Each removed id goes to the front, so the list holds the ids in reverse of the queue's
		// removal order.
		while (!maxPearsonCorrelations.isEmpty())
			selectedProperties.add(0, (Integer) maxPearsonCorrelations.removeFirst());
	
		return selectedProperties;
	}
	
	/**
	 * Calculate the 'select' most important features such that every object is covered by 'xCovers' features. Select maximal the 'maxChoice' best properties.
	 * If 'xCovers' = -1 select properties where at least one feature covers the object
	 */
	public List<Integer> getPropertySetCover(int select, int maxChoice, int xCovers) throws NumberFormatException, IOException {
		// select maxChoice most important features
		getPropertyRanking(null, null, maxChoice);
		
		// These checks run after the ranking, so bad arguments still cost a full ranking pass;
		// select only matters when xCovers is -1.
		if(xCovers == -1 && select > maxChoice)
			throw new IllegalArgumentException("cannot select more than maxChoice elements (select="+select+", maxChoice="+maxChoice+")");
		
		if(xCovers == 0 || xCovers < -1) {
			throw new IllegalArgumentException("xCovers must either be positive or = '-1'; is "+xCovers);
		}
		
		// covering = reverse mapping of properties; key=property, value=covered objects
		Map<Integer,Set<String>> covering = new HashMap<Integer, Set<String>>();
		// Invert the map; a property that no object has gets no key, which is how such candidates
		// are skipped below.
		Iterator<Map.Entry<String,Set<Integer>>> iterator = properties.entrySet().iterator();
		Iterator<Integer> iterator2;
		while(iterator.hasNext()) {
			Map.Entry<String,Set<Integer>> obj = iterator.next();
			iterator2 = obj.getValue().iterator();
			while(iterator2.hasNext()) {
				Integer prop = iterator2.next();
				Set<String> alreadyCovered = covering.get(prop);
				if(alreadyCovered == null) {
					// 1. time found for this property
					alreadyCovered = new HashSet<String>();
					covering.put(prop, alreadyCovered);
				}
				alreadyCovered.add(obj.getKey());
			}
		}
		// set
		Set<String> unCoveredObjects = new HashSet<String>(properties.keySet());
		// list 
		List<Integer> selectedProperties = new ArrayList<Integer>();
		int numCoverings = 0;

		assert unCoveredObjects.size() >= db.getCount();

		LinkedList<Integer> candidates = new LinkedList<Integer>();
		// Same reversal as in selectProperties, so candidates are tried in the reverse of the
		// queue's removal order.
		while (!maxPearsonCorrelations.isEmpty())
			candidates.addFirst((Integer) maxPearsonCorrelations.removeFirst());
		
		boolean isCovering;
		Iterator<Integer> candIter = candidates.iterator();
		Iterator<String> iterator1;
		candLoop:
		while(candIter.hasNext()) {
			Integer prop = candIter.next();
			isCovering = false;
			if(!covering.containsKey(prop))
				continue;
			assert covering.get(prop).size() != 0;
			// which objects are covered by 'prop'
			iterator1 = covering.get(prop).iterator();
			// Greedy step: every still-uncovered object this candidate reaches is marked covered;
			// a candidate reaching only covered objects is not kept.
			while(iterator1.hasNext()) {
				String obj = iterator1.next();
				// test if it would fill some gaps
				if(unCoveredObjects.contains(obj)) {
					isCovering = true;
					unCoveredObjects.remove(obj); // reduce the number of objects that need to be covered by selecting this feature
				}
			}
			
			// With xCovers -1 rounds also reset after full coverage, so keeping goes on until
			// select properties are kept, which ends the candidate loop, or the candidates run
			// out.
			if(isCovering) {
				selectedProperties.add(prop);
				// need to cover every object (or more than 1 time), but reached the maximum number of features
				if(xCovers == -1 && selectedProperties.size() == select)
						break;
				// finished 1 coverage
				if(unCoveredObjects.isEmpty()) {
					numCoverings++;
					// Example with xCovers 2 and objects a and b: p1 reaches a, p2 reaches b
					// (round one done, reset), p3 reaches both (round two done), so the result is
					// p1, p2, p3.
					if(xCovers > 0 && numCoverings == xCovers)
						break candLoop;
					unCoveredObjects = new HashSet<String>(properties.keySet());	
				}
			}
		}
		
		// Falling short of either target only logs a warning; the partial selection is still
		// returned.
		if(xCovers == -1 && select != selectedProperties.size()) {
			log.warning("Selected "+selectedProperties.size()+" properties instead of "+select);
		}
		if(xCovers > 0 && xCovers != numCoverings) {
			log.warning("Selected "+numCoverings+" coverings instead of "+xCovers+" with "+selectedProperties.size()+" properties");
		}

		return selectedProperties;

	}
	
	/**
	 * Ranks the properties by the chosen selection option and keeps the best ones.
	 * 
	 * @param select number of properties which are considered important
	 */
	public PriorityQueue getPropertyRanking(String dbFile, String propertyFile, int select) throws NumberFormatException, IOException {
		// Null file names keep the current property map and database, which is how both selection
		// methods call it.
		if(propertyFile != null)
			setProperties(propertyFile);
		
		if(dbFile != null)
			setDb(dbFile);

		List<Integer> classIDs = db.getClassIDs();
		Map<Integer,Integer> classID2pos = new HashMap<Integer, Integer>();
		int i=0;
		for(Integer id : classIDs) {
			classID2pos.put(id, i++);
		}

		// frequency of occurence of property within class ( =classID2pos.size() )
		int[][] propertyCountsPerClass = new int[AttributeParser.attributeLabels.size()][classIDs.size()];
		
		// The table has one row per entry of AttributeParser's static label list and one column
		// per class, so every property id must lie from zero to that size minus one.
		for (Iterator<Map.Entry<String,Set<Integer>>> iterator = properties.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<String,Set<Integer>> obj = iterator.next();
			
			// Each object key in the property map must name an instance of the database; its class
			// picks the column to count into.
			int classId = db.getInstance(obj.getKey()).getClassNr();
			assert classID2pos.containsKey(classId);
			int classIndex = classID2pos.get(classId); 
			Iterator<Integer> iterator2 = obj.getValue().iterator();
			while(iterator2.hasNext()) {
				Integer prop = iterator2.next();
				propertyCountsPerClass[prop][classIndex]++;
			}
		}
		
		maxPearsonCorrelations = new PriorityQueue(true, select);
		int numHits;
		// The total comes from the database, so objects missing from the property map count as
		// non-hits.
		int numTotal = db.getCount();
		double decValue = Double.NEGATIVE_INFINITY;
		for (int j = 0; j < propertyCountsPerClass.length; j++) {
			numHits = 0;
			for (int k = 0; k < propertyCountsPerClass[j].length; k++)
				numHits += propertyCountsPerClass[j][k];
			if(fsOption == PEARSON) {
				double maxSqCor = 0, cor;
				for (int k = 0; k < propertyCountsPerClass[j].length; k++) {
					// Correlation of having property j with being in class k, from hits in class,
					// class size, all hits and all objects; squaring ranks strong negative and
					// positive links alike, and the best class gives the score.
					cor = PearsonCorrelation.correlationBinary(propertyCountsPerClass[j][k], db.getMemberCount(classIDs.get(k)), numHits, numTotal);
					cor = cor*cor;
					if (cor > maxSqCor) {
						maxSqCor = cor;
					}
				}
				decValue = maxSqCor;
			}
			else if(fsOption == CONFIDENCE) {
				// Score is the share of the property's hits in its most frequent class, e.g.
				// counts 3, 1 and 0 give 3/4 = 0.75.
				int maxFreq = 0;
				for (int k = 0; k < propertyCountsPerClass[j].length; k++) {
					if (propertyCountsPerClass[j][k] > maxFreq)
						maxFreq = propertyCountsPerClass[j][k];
				}
				decValue = (double)maxFreq/numHits;
			}
			else if(fsOption == WILCOX) {
				// per class: 1 for every member with the property, -1 for every member without it
				LinkedList<Integer> ll = new LinkedList<Integer>();
				// One block per class in class order, 1 per member with the property and -1 per
				// member without, so the length is the sum of class sizes.
				for (int k = 0; k < propertyCountsPerClass[j].length; k++) {
					for(int k2 = 0; k2 < propertyCountsPerClass[j][k]; k2++)
						ll.add(1);
					for(int k2 = 0; k2 < db.getMemberCount(classIDs.get(k))-propertyCountsPerClass[j][k]; k2++)
						ll.add(-1);
				}
				
				double minPval = 1.0, pval;
				for (int k = 0; k < propertyCountsPerClass[j].length; k++) {
					// The list works as a ring: class k's block is at the front, is removed,
					// tested against the rest and appended, leaving class k+1's block in front;
					// sizes 2 and 3 give A A versus B B B, then B B B versus A A.
					List<Integer> classSelection = new ArrayList<Integer>();
					// get inClass values from the list
					for(int l=0; l < db.getMemberCount(classIDs.get(k)); l++)
						classSelection.add(ll.removeFirst());
					pval = WilcoxonTest.wilcoxon(classSelection, ll, 1);
					ll.addAll(classSelection);
					if(pval < minPval)
						minPval = pval;
				}
				// Negated so a smaller p-value gives a larger score, as a stronger association
				// does under the other two options.
				decValue = -minPval;
			}
			// Every property index is offered, including those with no hits, with select passed
			// along as the bound.
			maxPearsonCorrelations.addSecure(decValue, j, select);
		}
		
		return maxPearsonCorrelations;
	}
	
	public final Map<String,Set<Integer>> getProperties() {
		return properties;
	}
	public final void setProperties(Map<String,Set<Integer>> properties) {
		this.properties = properties;
	}
	
	/**
	 * Only the exact suffixes .arff and .ARFF pick the ARFF parser; any other name, mixed case
	 * included, is read as CSV.
	 */
	public final void setProperties(String propertyFile) throws NumberFormatException, IOException {
        // read property mapping
        if (propertyFile.endsWith(".arff") || propertyFile.endsWith(".ARFF"))
            this.properties = AttributeParser.parseProperties(propertyFile, AttributeParser.ARFF);
        else
            this.properties = AttributeParser.parseProperties(propertyFile, AttributeParser.CSV);
	}
	
	public final SequDB<MultiInstanceObject<FeatureVector>> getDb() {
		return db;
	}
	public final void setDb(SequDB<MultiInstanceObject<FeatureVector>> db) {
		this.db = db;
	}
	
	public final void setDb(String dbFile) throws IOException {
        // read feature database
        this.db = MIArffReader.loadMISeqDB(dbFile, Integer.MAX_VALUE, 0, new SMD(new SqEuclidianDistance()));
	}

	public final int getFsOption() {
		return fsOption;
	}
	public final void setFsOption(int fsOption) {
		this.fsOption = fsOption;
	}

	/**
     * Only retains properties from list 'selected'. 
     */
    public static <T extends DataObject & PropertyDataObject> void filterForSelectedProperties(Database<T> db, Collection<Integer> selected) {
    	HashSet<Integer> set = new HashSet<Integer>(selected);
    	Iterator<T> iterator = db.objectIterator();
    	while(iterator.hasNext()) {
			T obj = iterator.next();
    		Set<Integer> properties = obj.getPropertySet();
    		
    		// Copied to an array first because removing from the set while iterating it would
    		// fail; the object's own set is shrunk in place.
    		Integer[] props = new Integer[properties.size()];
    		properties.toArray(props);
    		
    		for(int i = 0; i < props.length; i++) {
    			if(!set.contains(props[i]))
    				properties.remove(props[i]);
    		}
    		assert properties == obj.getPropertySet();
    	}
    }
	/**
	 * Runs plain ranking and then set cover with several select, maxChoice and xCovers values on
	 * two data sets, reusing one instance by swapping its database and property map.
	 */
	public static void main(String[] args) throws NumberFormatException, IOException {
		String propertyMappingFile = "P:/nfs/infdbs/WissProj/Theseus/Data/Stock4B/Reduced3.Text.arff";
		String filename = "P:/nfs/infdbs/WissProj/Theseus/Data/Stock4B/colormoment_hsv.arff";
		
		FSProperties fsp = new FSProperties(filename, propertyMappingFile);
		int numSelect = 25;
		List<Integer> selected = fsp.selectProperties(numSelect);
		System.out.println("selected: "+selected.toString());
		
		selected = fsp.getPropertySetCover(numSelect, 100, -1);
		System.out.println("selected: "+selected.toString());
		
		selected = fsp.getPropertySetCover(1, 100, 1);
		System.out.println("selected: "+selected.toString());
		selected = fsp.getPropertySetCover(1, 2000, 1);
		System.out.println("selected: "+selected.toString());
		
		propertyMappingFile = "P:/nfs/infdbs/WissProj/Theseus/Data/eigeneDaten/Conf_Images/8ClassesWithProperties.txt";
		filename = "P:/nfs/infdbs/WissProj/Theseus/Data/eigeneDaten/conf_sift_8c.arff";
		fsp.setDb(filename);
		fsp.setProperties(propertyMappingFile);
		numSelect = 6;
		selected = fsp.selectProperties(numSelect);
		System.out.println("selected: "+selected.toString());
		selected = fsp.getPropertySetCover(numSelect, 9, -1);
		System.out.println("selected: "+selected.toString());
		
		selected = fsp.getPropertySetCover(1, 9, 1);
		System.out.println("selected: "+selected.toString());
		
		selected = fsp.getPropertySetCover(1, 9, 2);
		System.out.println("selected: "+selected.toString());
		
		selected = fsp.getPropertySetCover(1, 5, 1);
		System.out.println("selected: "+selected.toString());
	}
}
