package ir.brarezo.medico.util;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.MIObjects.ConvolutionDist;
import dm.data.MIObjects.Hausdorff;
import dm.data.MIObjects.MIArffReader;
import dm.data.MIObjects.MIDistanceMeasure;
import dm.data.MIObjects.MinDist;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.MIObjects.SMD;
import dm.data.MIObjects.WeightedSumMIDM;
import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.featureVector.CosinusDistance;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;
import dm.data.featureVector.ManhattenDistance;
import dm.data.featureVector.PearsonDistance;
import dm.data.featureVector.SqEuclidianDistance;
import dm.data.featureVector.X2Distance;
import dm.data.featureVector.dot;
import dm.data.kernels.PolynomialKernel;
import dm.data.kernels.RBFKernel;

import ir.brarezo.medico.Medico_LMU;
import ir.brarezo.medico.SliceDetector;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;

import libsvm.svm;
import libsvm.svm_model;
import libsvm.svm_node;
import libsvm.svm_parameter;
import libsvm.svm_problem;

import talveFen.SVM_Manip;

public class DBMaintenance<T extends DataObject> {
	/** this is the "main" database */
	
	private Database<T> db = null;
	
	/** set  mi_mr[0] true if MI-Learning option selected */
	private boolean[] mi_mr = new boolean[2];
	
	// G U I   P A R T 
	
    public void setDmHasChanged(boolean dmHasChanged) {
        this.dmHasChanged = dmHasChanged;
    }

	/** refresh only if changes occured */
	private boolean dmHasChanged = true;
	
	public Database<T> getDB() {
		return db;
	}

	public void setDb(Database<T> otherDB) {
		this.db = otherDB;
	}

	public svm_model getModel() {
		return model;
	}

	/** graphical representation */
	private GraphicalValidation gv = null;
	
	/** trained SVM-regression model */
	private svm_model model = null;
	/** pre-computed SVM kernel matrix */
	private svm_problem km = null;
	/** parameter for SVM regression kernel-model */
	private svm_parameter param = null;
	
	/** primary keys aligned to indices of the kernel matrix */
	private String[] primaryKeys = null;
	
	/** primary keys in the current order of the kernel matrix */
	private List<String> sortedPrimaryKeys = null;
	
	/** the index of the query object in case of LOO */
	private int looIndex = -1;
	
	private boolean isSorted = false;
	
	// LIST-PART
	
	/** this last query object */
	private T nextQuery = null;
	
	/** already ranked objects */
	private List<T> ranking = null;
	
	private List<Double> rankingDistances = null;
	
	// INITIALIZER
	
	public DBMaintenance (Database<T> db) {
		this.db = db;
	}
	
	public List<String> getSortedPrimaryKeys() {
		return sortedPrimaryKeys;
	}
	

	public String[] listPrimaryKeys() {
		assert this.db != null;
		
		String[] pkList = new String[this.db.getCount()];
		int i = 0;
		assert this.db != null;
		for (Iterator<String> it = db.keyIterator(); it.hasNext();) {
			pkList[i++] = it.next();
		}
		
		Arrays.sort(pkList);
		
		return pkList;
	}
	
	public void adjustDistanceMeasure(Medico_LMU gui) {
	     if (!this.dmHasChanged) return;
		gv = null;
		this.setDmHasChanged(false);
		this.mi_mr[0] = gui.getMI_CheckBox().isSelected();
		this.mi_mr[1] = gui.getMR_CheckBox().isSelected();
		
		DistanceMeasure dmi = null;
		
		String dmOption = (String)gui.getIdmComboBox().getSelectedItem();
		if (dmOption.startsWith("<")) {
			this.dmHasChanged = false;
			return;
		}
		if (dmOption.equals ("EuclidianDistance")) {
			dmi = new dm.data.featureVector.EuclidianDistance();
		}
		else if (dmOption.equals ("SqEuclidianDistance")) {
			dmi = new dm.data.featureVector.SqEuclidianDistance();
		}
		else if (dmOption.equals ("ManhattanDistance")) {
			dmi = new dm.data.featureVector.ManhattenDistance();
		}
		else if (dmOption.equals ("CosineDistance")) {
			dmi = new dm.data.featureVector.CosinusDistance();
		}
		else if (dmOption.equals ("PearsonDistance")) {
			dmi = new dm.data.featureVector.PearsonDistance();
		}
		else if (dmOption.equals ("Chi2Distance")) {
			dmi = new X2Distance();
		}
		else if (this.mi_mr[0] && 
				((String)gui.getIdmComboBox().getSelectedItem()).equals ("Conv<dot>")) {
			// let midm resolve instance-dm
		}
		else {
			throw new IllegalArgumentException ("Sorry, instance distance measure \""+
					dmOption + "\" unknown");
		}
		
		// now adjust midm!
		if (this.mi_mr[0]) {
			dmOption = (String)gui.getMidmComboBox().getSelectedItem();
			if (dmOption.startsWith("<")) {
				this.dmHasChanged = false;
				return;
			}
			
			MIDistanceMeasure midm = null;
			
			if (dmOption.equals ("AvgLinkage")) {
				midm = new WeightedSumMIDM (dmi);
				((WeightedSumMIDM)midm).TAKE_ALL = true;
			}
			else if (dmOption.equals ("MinDist")) {
				midm = new MinDist (dmi);
			}
			else if (dmOption.equals ("HMD")) {
				midm = new SMD (dmi);
				((SMD)midm).setSymmetric(false);
			}
			else if (dmOption.equals ("SMD")) {
				midm = new SMD (dmi);
			}
			else if (dmOption.equals ("Hausdorff")) {
				midm = new Hausdorff(dmi);
			}
			else if (dmOption.equals ("Conv<dot>")) {
				midm = new ConvolutionDist (new dot());
			}
			else if (dmOption.equals ("Conv<rbf>")) {
				midm = new ConvolutionDist (
						new RBFKernel (
								Double.parseDouble(gui.getSigmaTextField().getText()),
						dmi));
			}
			else {
				throw new IllegalArgumentException ("Sorry, multi-instance distance measure \""+
						dmOption + "\" unknown");
			}
			
			this.db.setDistanceMeasure (midm);
		}
		else {
			this.db.setDistanceMeasure(dmi);
		}
		
		if (this.mi_mr[1]) {
			throw new IllegalArgumentException ("Sorry, multi-modal distance measures not yet implemented");
		}
	}
		
	// Q U E R Y   H A N D L I N G
	/**
	 * 
	 * @param queryObject
	 * @param epsilon
	 * @return object aligned subset to that DB that contains all elements
	 * 	that are within eps-radius around the query-object
	 */
	public List<T> query (T queryObject, double epsilon) {
		
		List<T> res = db.epsRange(queryObject, epsilon);
		List<T> resSorted = new ArrayList<T>();
		List<Double> distsSorted = new ArrayList<Double>();
		DistanceMeasure<T> dm1 = db.getDistanceMeasure();
		for (Iterator<T> it = res.iterator(); it.hasNext();) {
			T obj = it.next();
			double dist = dm1.distance(queryObject, obj);
			// sort
			int pos = Collections.binarySearch(distsSorted, dist);
			if (pos < 0) pos = -pos-1;
			
			distsSorted.add(pos, dist);
			
			resSorted.add(pos, obj);
		}
		
		return resSorted;
	}
	
	/**
	 * 
	 * @param queryObject
	 * @param k
	 * @return object aligned list of k neighbors
	 */
	public List query (T queryObject, int k) {
		return db.kNNQuery(queryObject, k);
	}
	
	public T getNext (T query, double[] distance) {
		return this.db.getNext(query, Double.MAX_VALUE, distance);
	}
	
	public T getRank (int rank) {
		if (this.nextQuery == null) {
			JOptionPane.showMessageDialog(null, 
					"No query object initialized. Cannot get rank '"+rank+"'.", 
					"Ranking not initialized",
					JOptionPane.ERROR_MESSAGE);
			return null;
		}
		
		return getNext (this.nextQuery, rank);
	}
	
	/**
	 * 
	 * @param query
	 * @param rank
	 * @return rank-th nearest neighbor to the query-object
	 * Performance: After the k-th call of this method with new query
	 * the query, no distance computation will be necessary anymore to get 
	 * the first k-1 nearest neighbors (without suprise)
	 */
	public T getNext (T query, int rank) {
		if (this.nextQuery == null || !this.nextQuery.equal(query)) {
			this.nextQuery = query;
			this.ranking = new ArrayList<T>();
			this.rankingDistances = new ArrayList<Double>();
			db.reset();
		}
		double[] distance = new double[1];
		if (rank <= this.ranking.size()) {
			return this.ranking.get(rank-1);
		}
		
		T next = null;
		while (this.ranking.size() < rank) {
			next = db.getNext(query, Double.MAX_VALUE, distance);
			this.ranking.add (next);
			this.rankingDistances.add(distance[0]);
		}
		
		return next;
	}
	
	public double getRankingDistance (int rank) {
		if (this.rankingDistances == null) {
			throw new IllegalArgumentException ("ranking must be initialized");
		}
		
		if (rank <= 0 || rank > this.rankingDistances.size()) {
			throw new IllegalArgumentException ("Only ranks in {1, ... , "+
					this.rankingDistances.size()+
					"} can be chosen.");
		}
		return this.rankingDistances.get(rank-1);
	}
	
	/**
	 * sample stratified sample from this db
	 * @param sampleSize
	 */
	public void sample (int sampleSize) {
		
		// preamble
		if (this.db == null) {
			JOptionPane.showMessageDialog(null,
					"Sorry, Sampling not available without a database.",
					"Sampling not Available",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (sampleSize < 0 || sampleSize > db.getCount()) {
			throw new IllegalArgumentException ("Cannot take sample of size \""+sampleSize+
					"\" from database of size "+db.getCount());
		}
		
		// SAMPLE
		System.out.println ("db type: "+db.getClass().getName()+", sample size: "+sampleSize);

		for (Method method : db.getClass().getMethods()) {
			System.out.println ("method: "+method.toGenericString());
		}
		List<T> sample = null;
		try {
			sample = db.getStratifiedSample(sampleSize);
		}
		catch (UnsupportedOperationException unsuppE) {
			
			JOptionPane.showMessageDialog(null, 
					"Sorry, Sampling not available for "+db.getClass().getName()+".",
					"Sampling not Available",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		catch (java.lang.Error e) {
			System.out.println ("mystery Error: "+e.getMessage());
			e.printStackTrace();
			return;
		}
		System.out.println ("initializing DB of size "+sample.size());

		// FILL NEW DATABASE
		db = (Database<T>) new SequDB<T>(this.db.getDistanceMeasure());
		
		for (Iterator<T> it = sample.iterator();it.hasNext();) {
			db.insert (it.next());
		}
		System.gc();
	}
	
	/**
	 * sample sample from this db
	 * @param sampleSize
	 * @param stratified true if stratified sample required
	 */
	public void sample (int sampleSize, boolean stratified) {
		
		if (stratified) {
			sample (sampleSize);
			return;
		}
		
		// preamble
		if (this.db == null) {
			JOptionPane.showMessageDialog(null,
					"Sorry, Sampling not available without a database.",
					"Sampling not Available",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (sampleSize < 0 || sampleSize > db.getCount()) {
			throw new IllegalArgumentException ("Cannot take sample of size \""+sampleSize+
					"\" from database of size "+db.getCount());
		}
		
		// SAMPLE				
		FeatureVector[] sample = new FeatureVector[sampleSize];
		try {
			((Database<FeatureVector>)db).getInstanceSample(sample);
		}
		catch (UnsupportedOperationException unsuppE) {
			
			JOptionPane.showMessageDialog(null, 
					"Sorry, Sampling not available for "+db.getClass().getName()+".",
					"Sampling not Available",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		catch (java.lang.Error e) {
			System.out.println ("mystery Error: "+e.getMessage());
			e.printStackTrace();
			return;
		}
		// FILL NEW DATABASE
		db = (Database<T>) new SequDB<T>(this.db.getDistanceMeasure());
		
		for (int i=0;i<sample.length;i++) {
			((Database<FeatureVector>)db).insert (sample[i]);
		}
		assert db.getCount() == sampleSize;
		System.gc();
	}
	
//	 I N I T I A L I Z E R s
	
	/**
	 * @param gui
	 * @return an object containing the loaded database
	 * @throws IOException if reading failed
	 */
	public static <T extends DataObject> DBMaintenance<T> loadDB (Medico_LMU gui) throws IOException {		
		Database<T> db = null;
		// READ ARFF FILE BASED DB
		DBMaintenance<T> dbm = new DBMaintenance<T> (db);
		if (gui.getArffRadioButton().isSelected()) {
			if (gui.getMI_CheckBox().isSelected()) {
				dbm.mi_mr[0] = true;
			}
			if (gui.getMR_CheckBox().isSelected()) {
				dbm.mi_mr[1] = true;
				throw new IllegalArgumentException ("option \"multi-represented\" objects not yet implemented");
			}
			if (gui.getMF_CheckBox().isSelected()) {
				String arffFile = gui.getSelectedDBFile();
				if (!arffFile.endsWith("/")) arffFile += "/";
			    File myDB = new File(arffFile);
			    String [] classDirectories = myDB.list();
			    arffFile += classDirectories[0]+"/";
			    arffFile += gui.getFeatureType4MultipleFiles();
			    arffFile += ".arff";
			    int numFeatures = ArffFileTreatment.getNumberOfFeatures (arffFile, null);
			    DistanceMeasure<T> dm1 = (DistanceMeasure<T>) 
			    				new SMD (
			    						new SqEuclidianDistance());
			    MIArffReader.NO_CLASS_LABEL = true;
			    MIArffReader.ARFF_FEATURE_OFFSET = 2;
				SequDB<MultiInstanceObject<FeatureVector>> db2BCasted = MIArffReader.loadMISeqDBFromMultipleFiles(gui.getSelectedDBFile(),
						gui.getFeatureType4MultipleFiles()+".arff",
						Integer.MAX_VALUE, numFeatures, (MIDistanceMeasure)dm1);
				dbm.db = (Database<T>) db2BCasted;
			}
			else {
				MIArffReader.ARFF_FEATURE_OFFSET = 1;	// first feature is true feature,
				MIArffReader.NO_CLASS_LABEL = false;	// as class label is supported
				boolean[] hasClassLabel = new boolean[1];
				int numFeatures = ArffFileTreatment.getNumberOfFeatures (gui.getSelectedDBFile(), hasClassLabel);
				MIArffReader.NO_CLASS_LABEL = !hasClassLabel[0];

				// set class labels to be shown clicked
				gui.setClassLabels(hasClassLabel[0]);
				
				SequDB<MultiInstanceObject<FeatureVector>> db2BCasted  = MIArffReader.loadMISeqDB(gui.getSelectedDBFile(),
						Integer.MAX_VALUE, numFeatures, 
								new SMD (
										new SqEuclidianDistance()));
									
				if (dbm.mi_mr[0]) {
					dbm.db = (Database<T>) db2BCasted;
				}
				else {
					dbm.db = (Database<T>) MultiInstanceObject.
						resolveDB (db2BCasted);
				}
			}
		}
		else {
			throw new IOException ("Sorry, \"other\" option not yet implemented");
		}
		
		return dbm;
	}
	
	/**
	 * load and add db from file
	 * @param gui
	 * @param addToDB true, iff loaded db should be added
	 * to present db. If no db present, db becomes union w. 
	 * @return an object containing the loaded OR composite database
	 * @throws IOException if reading failed
	 */
	public static DBMaintenance<FeatureVector> loadDB(SliceDetector gui, boolean addToDB) throws IOException {
		Database<FeatureVector> db = null;
		DBMaintenance<FeatureVector> dbm = null;
		if (addToDB) {
			// retrieve dbm from gui
			dbm = gui.getDBMaintenance();
			if (dbm == null) {
				// loaded db becomes the actual db
				addToDB = false;
				dbm = new DBMaintenance <FeatureVector>(db);
			}
		}
		else {
			// loaded db becomes the actual db
			dbm = new DBMaintenance <FeatureVector>(db);
		}
		
		if (gui.getArffRadioButton().isSelected()) {
			dbm.mi_mr[0] = false;
			dbm.mi_mr[1] = false;
	    	MIArffReader.ARFF_FEATURE_OFFSET = 1;	// first feature is true feature,
			MIArffReader.NO_CLASS_LABEL = false;	// as class label is supported
			boolean[] hasClassLabel =  new boolean[1];
			int numFeatures = ArffFileTreatment.getNumberOfFeatures (gui.getSelectedDBFile(), hasClassLabel);
			MIArffReader.NO_CLASS_LABEL = !hasClassLabel[0];
			
			//load db
			db = MIArffReader.loadSeqDB(gui.getSelectedDBFile(),
					Integer.MAX_VALUE, numFeatures, 
					new dm.data.featureVector.SqEuclidianDistance ());
			if (addToDB) {
				for (Iterator<FeatureVector> it = db.objectIterator();
							it.hasNext();) {
						dbm.db.insert(it.next());
				}
			}
			else {
				dbm.db = db;
			}
		}
		else if (gui.getDicomParseRadioButton().isSelected()) {
			throw new IllegalArgumentException ("Cannot yet automatically generate image descriptors");
		}
		else if (gui.getSvrModelRadioButton().isSelected()) {
			dbm.model = svm.svm_load_model(gui.getSelectedDBFile());
		}
		else {
			throw new IOException ("Sorry, other options not yet implemented");
		}
		
		return dbm;
	}
	
	// I N D E X I N G
	
	/**
	 * db <- indexed (according to data type) db
	 * @param gui
	 */
	public void indexDB (Medico_LMU gui) {
		
		Database<T> newDB = null;
		String iOption = (String)gui.getIndexComboBox1().getSelectedItem();
		if (iOption.equals("<SequentialScan>")) {
			if (db instanceof SequDB) {
				// this is already sequential
			}
			else {
				// check assertion
				int n = JOptionPane.showConfirmDialog(null, 
						"Really ommit index of type \""+db.getClass().getName()+"\"?", 
						"Assertion", 
						JOptionPane.YES_NO_OPTION);	
				if (n == JOptionPane.YES_OPTION) {
					newDB = new SequDB<T>((Database<T>)db);
					db = newDB;
					System.gc();
				}
			}
		}
		else if (iOption.equals("R*Tree")) {
			final DBMaintenance<T> finalThis = this;
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					new XTreeOptions<T>(true,
							finalThis).setVisible(true);
				}
			});
			gui.requestFocus();
		}		
		else if (iOption.equals("XTree")) {
			final DBMaintenance<T> finalThis = this;
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					new XTreeOptions<T>(false,
							finalThis).setVisible(true);
				}
			});
			gui.requestFocus();
		}		
		else if (iOption.equals("MTree")) {
			final DBMaintenance<T> finalThis = this;
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					new MTreeOptions<T>(false,
							finalThis).setVisible(true);
				}
			});
			gui.requestFocus();
		}
		else if (iOption.equals("SpillTree")) {
			final DBMaintenance<T> finalThis = this;
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					new MTreeOptions<T>(true,
							finalThis).setVisible(true);
				}
			});
			gui.requestFocus();
		}
		else if (iOption.equals("SSTree")) {
			final DBMaintenance<T> finalThis = this;
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					new SSTreeOptions<T>(
							finalThis).setVisible(true);
				}
			});
			gui.requestFocus();
		}
		else if (iOption.equals("QuadTree")) {
			final DBMaintenance<T> finalThis = this;
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					new QuadTreeOptions<T>(
							finalThis).setVisible(true);
				}
			});
			gui.requestFocus();
		}
		else if (iOption.equals("GaussTree")) {
			JOptionPane.showMessageDialog(null, 
					"Sorry, Gauss-Tree not yet available for this data type.", 
					"Cannot index Gauss-Tree", 
					JOptionPane.ERROR_MESSAGE);
			return;
		}		
		else if (iOption.equals("VAFile")) {
			JOptionPane.showMessageDialog(null, 
					"Sorry, VA-File not yet available.", 
					"Cannot index VA-File", 
					JOptionPane.ERROR_MESSAGE);
			return;
		}		
		else {
			JOptionPane.showMessageDialog(null, 
					"DB-Option '"+iOption+"' not applicable", 
					"Custom Exception", 
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		gui.updatePropsPanel();
	}

	// ------------ V A L I D A T I O N A L   P A R T
	
	/**
	 * 
	 * @return (graphical) validation object
	 * @throws InterruptedException
	 */
	public GraphicalValidation getGraphicalValidation() throws InterruptedException {
		if (gv != null)
			return gv;
		
		// else: instantiate
		gv = new GraphicalValidation (db);
		
		return gv;
	}
	
	/**
	 * object-aligned translation
	 * @param queryResult
	 * @return primary keys of the objects in queryResult
	 */
	public String [] translate2PrimaryKeys (List queryResult) {
		String[] out = new String[queryResult.size()];
		int i = 0;
		for (Iterator it = queryResult.iterator(); it.hasNext();) {
			out[i++] = ((DataObject)it.next()).getPrimaryKey();
		}
		return out;
	}
	
	// SVM PART
	
	/**
	 * trains an SVM regression model on the database
	 */
	public void train () {
		if (db == null) {
			JOptionPane.showMessageDialog(null,
					"No database available for training.",
					"Need database",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		SVM_Manip<FeatureVector> svm_manip = 
			new SVM_Manip <FeatureVector> (
					new PolynomialKernel<FeatureVector>(0.0, 2.0));
		km = svm_manip.createKernelMatrix((SequDB<FeatureVector>)db, 
				db.getCount(), 
				null, 
				false);
		
		primaryKeys = svm_manip.getPrimaryKeys();
		
		sortedPrimaryKeys = new ArrayList<String>();
		for (int i=0;i<this.primaryKeys.length;i++) {
			sortedPrimaryKeys.add(this.primaryKeys[i]);
		}
		
		SVM_Manip.normalize_kernel_matrix(km);
		
		// tune paramters
		param = SVM_Manip.create_svm_parameter (1, 4);
		param.svm_type = svm_parameter.NU_SVR;
		double[] selectedCAndEpsilon = new double[]{-1, -1};
		Set<Integer> train = null;
		if (this.looIndex != -1) {
			// consider all points as trainings-points,
			// except for the i ...
			train = new HashSet (km.l-1);
			for (int i=0; i<km.l;i++) {
				if (i != this.looIndex) train.add(i);
			}
		}
		SVM_Manip.optimize_4Regression (km, 
				param, 
				selectedCAndEpsilon, 
				train,
				10,
				true);
		param.C = selectedCAndEpsilon[0];
		param.nu = selectedCAndEpsilon[1];
		
		// fill model
		model = svm.svm_train(km, param);

	}
	
	/**
	 * get Prediction(predicted) for query object 'fv'
	 * @param fv
	 * @return predicted value for fv
	 */
	public double getPrediction (FeatureVector fv) {
		int fvIndex = 0;
		for (;fvIndex<this.sortedPrimaryKeys.size();fvIndex++) {
			if (this.sortedPrimaryKeys.get(fvIndex).equals(
					fv.getPrimaryKey())) {
				break;
			}
		}
		if (fvIndex == this.sortedPrimaryKeys.size()) {
			JOptionPane.showMessageDialog(null, 
					"Query object '"+fv.getPrimaryKey() +"' not prepared for prediction.", 
					"Query Unprepared", 
					JOptionPane.ERROR_MESSAGE);
			throw new IllegalArgumentException();
		}
		
		assert fvIndex < km.l;
		
		return getPrediction(fvIndex);
	}
	
	/**
	 * like getPrediction(ix) with training model without query-object
	 * @param fvIndex
	 * @return predicted value for the object at fvIndex
	 */
	public double getPredictionLOO (int fvIndex) {
		this.looIndex = fvIndex;
		this.train();
		this.looIndex = -1;
		if (param == null) {
			JOptionPane.showMessageDialog(null,
					"No model trained yet.",
					"Need model", JOptionPane.ERROR_MESSAGE);
			throw new RuntimeException();
		}
		if (param.svm_type != svm_parameter.EPSILON_SVR &&
				param.svm_type != svm_parameter.NU_SVR) {
			JOptionPane.showMessageDialog(null,
					"Classification tasks not yet implemented.",
					"No Classification", JOptionPane.ERROR_MESSAGE);
			throw new RuntimeException();
		}
		if (param.kernel_type != svm_parameter.PRECOMPUTED) {
			JOptionPane.showMessageDialog(null,
					"No online kernel computation possible yet.",
					"No Pre-Computed Kernel", JOptionPane.ERROR_MESSAGE);
			throw new RuntimeException();
		}
		
		return svm.svm_predict(this.model, km.x[fvIndex]);
	}
	
	/**
	 * 
	 * @param fvIndex
	 * @return double Prediction from SVM(ix), fv.primaryKey=this.primaryKeys[i]
	 */
	public double getPrediction (int fvIndex) {
		if (param == null) {
			JOptionPane.showMessageDialog(null,
					"No model trained yet.",
					"Need model", JOptionPane.ERROR_MESSAGE);
			throw new RuntimeException();
		}
		if (param.svm_type != svm_parameter.EPSILON_SVR &&
				param.svm_type != svm_parameter.NU_SVR) {
			JOptionPane.showMessageDialog(null,
					"Classification tasks not yet implemented.",
					"No Classification", JOptionPane.ERROR_MESSAGE);
			throw new RuntimeException();
		}
		if (param.kernel_type != svm_parameter.PRECOMPUTED) {
			JOptionPane.showMessageDialog(null,
					"No online kernel computation possible yet.",
					"No Pre-Computed Kernel", JOptionPane.ERROR_MESSAGE);
			throw new RuntimeException();
		}
		
		return svm.svm_predict(this.model, km.x[fvIndex]);
	}
	
	/**
	 * sort km according to class labels, all after the first execution
	 * of this method sorted = km; all after next execution = unsorted;
	 */
	public boolean sort_km () {
		if (km == null) {
			JOptionPane.showMessageDialog(null,
					"No svm_problem existent. Can only sort after training",
					"No Training Data", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		if (isSorted) {
			// restore the original order; the first node of each row holds the 1-based object id
			svm_problem svm_prob = new svm_problem();
			svm_prob.l = km.l;
			svm_prob.y = new double[km.l];
			svm_prob.x = new svm_node[km.l][];
			this.sortedPrimaryKeys = new ArrayList<String>(km.l);
			
			for (int i=0;i<km.l;i++) {
				int originalIndex = (int)km.x[i][0].value-1;
				svm_prob.y[originalIndex] = km.y[i];
				svm_prob.x[originalIndex] = km.x[i];
				this.sortedPrimaryKeys.add(this.primaryKeys[i]);
			}
			
			km = svm_prob;
			isSorted = false;
			return false;
		}
		
		List<LabelSortObject> toBSorted = new ArrayList<LabelSortObject> (km.l);
		
		for (int i=0; i<km.l; i++) {
			toBSorted.add (new LabelSortObject (i, km.y[i]));
		}
		
		Collections.sort(toBSorted);
		svm_problem svm_prob = new svm_problem();
		svm_prob.l = km.l;
		svm_prob.y = new double[km.l];
		svm_prob.x = new svm_node[km.l][];
		this.sortedPrimaryKeys = new ArrayList<String>(km.l);

		int i=0;
		for (Iterator<LabelSortObject> iterator = toBSorted.iterator(); iterator.hasNext();) {
			int oldIndex = iterator.next().index;
			svm_prob.y[i] = km.y[oldIndex];
			svm_prob.x[i] = km.x[oldIndex];
			this.sortedPrimaryKeys.add(this.primaryKeys[oldIndex]);
			i++;
		}
		km = svm_prob;
		isSorted = true;
		return true;
	}
	
	/**
	 * class ~ class-label of 'this'
	 * @return a DBMaintenance object, db = Sequential, FeatureVector +ClassNr(prim.Key)
	 */
	public DBMaintenance<FeatureVector> getImageSorter() {
		if (db == null) {
			JOptionPane.showMessageDialog(null,
					"No database for generating image index.",
					"Need Database", JOptionPane.ERROR_MESSAGE);
			throw new RuntimeException();
		}
		
		// get class labels
		Database<FeatureVector> imgDB = new SequDB <FeatureVector>(
				new dm.data.featureVector.SqEuclidianDistance());
		for (Iterator<T> it = this.db.objectIterator(); it.hasNext();) {
			T obj = it.next();
			imgDB.insert(new FeatureVector (obj.getPrimaryKey(), new double[]{obj.getClassNr()}));
		}
		
		return new DBMaintenance<FeatureVector>(imgDB);
	}
	
	private class LabelSortObject implements Comparable<LabelSortObject>{
		public int index;
		public double label;
		
		public LabelSortObject (int index, double label) {
			this.index = index;
			this.label = label;
		}

		public int compareTo(DBMaintenance<T>.LabelSortObject o) {
			return Double.compare(this.label, o.label);
		}
	};



}
