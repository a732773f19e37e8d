package talveFen;

import dm.data.Kernel;
import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.featureVector.FeatureVector;
import dm.data.featureVector.dot;
import dm.data.kernels.FilteredScalarProduct;
import dm.util.math.Sampler;

import ir.beldelix.statistics.SummaryItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import libsvm.svm;
import libsvm.svm_model;
import libsvm.svm_node;
import libsvm.svm_parameter;
import libsvm.svm_print_interface;
import libsvm.svm_problem;

/**
 * Utility class to create, evaluate an SVM-problem.
 *
 *
 * @param <T>
 */
public class SVM_Manip<T extends FeatureVector> {

	/**
	 * Holds the kernel for creating the model
	 */
	private Kernel<T> kernel = null;
	
	/**
	 * The actual problem
	 */
	private svm_problem km;

	
	
	/**
	 * Holds the feature vectors of the given dataset after feeding
	 * a Iterable<T> to createKernelMatrix.
	 */
	private FeatureVector[] fvs;

	/**
	 * Defines the inner cross-validation fold - the cross-validation of the
	 * model to find the best found parameter tuples for cost and complexity.
	 */
	public static int OPT_FOLD = 5;

	/* the value and its start, end and the step are stored in one array */
	/** exponents (start, end, step) for C: 10^i divided by the number of instances */
	public static final int[] C_START_END_STEP = { -4, 6, 2 };
	/** exponents (start, end, step) for epsilon: 10^i */
	public static final int[] EPSILON_START_END_STEP = { -8, 0, 1 };
	/** exponents (start, end, step) for nu: 10^i */
	public static final int[] NU_START_END_STEP = { -8, 0, 1 };

	/**
	 * Standard constructor initializes the Kernel.
	 * @param kernel
	 */
	public SVM_Manip(Kernel<T> kernel) {
		this.kernel = kernel;
	}

	/**
	 * @returns the feature vectors to this object as an array.
	 */
	public FeatureVector[] getFvs() {
		// Returns the internal array itself.
		return fvs;
	}

	/**
	 * @return the primary keys of all feature vectors in the database.
	 * @see #getFvs()
	 */
	public String[] getPrimaryKeys() {
		// Returns null until a problem has been created. fvs is replaced by each
		// createKernelMatrix or createSVMProblem call and is in row order.
		if (this.fvs == null)
			return null;
		
		String[] pks = new String[fvs.length];
		for (int i = 0; i < fvs.length; i++) {
			pks[i] = fvs[i].getPrimaryKey();
		}
		return pks;
	}

	/**
	 * Creates an svm problem from a given database that already has a distance
	 * measure for its elements.
	 * 
	 * @param db
	 * @param feature_filter
	 *            the features in terms of dimensions of this database to take
	 *            into account, <tt>null</tt> if all features should be taken
	 *            into account
	 * @param instance_filter
	 *            take only some instances into the svm problem (filter).
	 * @param feature_filter_sorted
	 *            if false, feature filter is not sorted and will be sorted here
	 * @param normalizedProblem
	 *            is the problem to be normalized?
	 * @return a new svm problem
	 */
	public svm_problem createKernelMatrix(Database<T> db, List<Integer> feature_filter,
			Collection<Integer> instance_filter, boolean feature_filter_sorted, boolean normalizedProblem) {
		SequDB<T> fDB = new SequDB<T>(db.getDistanceMeasure());
		Set<Integer> instances = null;
		if (instance_filter != null) {
			// A Set filter is used as given; other collections are copied into a HashSet for
			// membership tests.
			if (instance_filter instanceof Set<?>)
				instances = (Set<Integer>) instance_filter;
			else
				instances = new HashSet<Integer>(instance_filter);
		}

		if (!feature_filter_sorted && feature_filter != null) {
			// Sorts the caller's list in place.
			Collections.sort(feature_filter);
		}
		T obj;
		int pos = 0;
		for (Iterator<T> iterator = db.objectIterator(); iterator.hasNext();) {
			obj = iterator.next();
			// pos advances only when a filter exists, because the || short-circuits. The filter
			// therefore holds positions in the database's iteration order, not keys.
			if (instances == null || instances.contains(pos++))
				fDB.insert(obj);
		}
		// The number of kept objects becomes the matrix size.
		return createKernelMatrix(fDB, fDB.getCount(), feature_filter, normalizedProblem);
	}

	/**
	 * Default method in order to generate a kernel matrix svm-problem from the
	 * given objects. The kernel of this object is used to generate the entries
	 * of the matrix.
	 * 
	 * @param db
	 *            the database containing the objects.
	 * @param db_size
	 *            number of objects in the database
	 * @param feature_filter
	 *            to filter out features that should not be taken into
	 *            consideration while generating the problem
	 * @param normalizeProblem
	 *            is the problem to be normalized?
	 * @return svm_problem
	 */
	public <T extends FeatureVector> svm_problem createKernelMatrix(Iterable<T> db, int db_size,
			List<Integer> feature_filter, boolean normalizeProblem) {

		double[] instance_sums = null;
		// Create the empty matrix covering all the needed fields:
		svm_problem km = emptyKernelMatrix(db_size);

		// create an array with the feature vectors
		int instCount = 0;
		// The iterable must yield exactly db_size elements. More elements throw
		// ArrayIndexOutOfBoundsException; fewer leave null rows that fail on first use.
		fvs = new FeatureVector[db_size];
		for (Iterator<T> iterator = db.iterator(); iterator.hasNext();) {
			FeatureVector fv = iterator.next();
			fvs[instCount++] = fv;
		}

		if (normalizeProblem) {
			instance_sums = new double[db_size];
			int ip = 0;
			for (int i = 0; i < fvs.length; i++) {
				if (ip >= db_size)
					throw new IllegalArgumentException("DB size=" + db_size
							+ " does not match size of db >= " + (ip + 1));
				T fv = (T) fvs[i];
				instance_sums[ip] = 0;
				if (feature_filter == null) {
					// This is a plain signed sum, so negative values can cancel it to zero, which
					// disables normalization for that instance.
					for (int j = 0; j < fv.values.length; j++)
						instance_sums[ip] += fv.values[j];
				} else {
					for (Iterator<Integer> ff = feature_filter.iterator(); ff.hasNext();) {
						// Each filtered feature index must lie within the vector's values array.
						instance_sums[ip] += fv.values[ff.next()];
					}
				}
				++ip;
			}
		}

		Kernel<T> currentKernel = null;
		{

			if (feature_filter == null)
				currentKernel = (Kernel<T>) (Kernel<?>) kernel;
			else {
				// With a feature filter, only dot kernels are accepted, and the configured kernel
				// instance is then replaced by a FilteredScalarProduct over the filtered features.
				if (!(kernel instanceof dot))
					throw new IllegalArgumentException("Sorry, cannot yet " + "filter a kernel of type '"
							+ kernel.getClass().getName() + "'");
				currentKernel = new FilteredScalarProduct<T>(feature_filter);
			}
		}

		// Fill the entries using the kernel:
		for (int i = 0; i < fvs.length; i++) {
			T fv = (T) fvs[i];
			km.y[i] = fv.getClassNr();

			/* ptr starts at index 0*/
			km.x[i][0].index = 0;
			// libsvm's precomputed-kernel format expects node 0 to hold index 0 and a 1-based
			// serial number. Column j+1 then holds K(i, j).
			km.x[i][0].value = i + 1;
			// since the matrix is symmetric, it's enough to compute half of all
			// entries:

			for (int j = i; j < fvs.length; j++) {
				T fv2 = (T) fvs[j];
				km.x[i][j + 1].index = j + 1;
				km.x[j][i + 1].index = i + 1;
				km.x[i][j+1].value = 0.0;
				// When normalizing, a zero sum on either instance yields 0 rather than a division
				// by zero. Cell [i][j+1] was already zeroed above, so only the mirror cell needs
				// setting here.
				if(normalizeProblem && instance_sums[i]*instance_sums[j] == 0.0) { 
					km.x[j][i + 1].value = 0.0; 
				}
				else {
                   // The normalized value is K(i,j) / (sum_i * sum_j). For example, K = 6 with
                   // sums 2 and 3 gives 1.0.
                   km.x[i][j + 1].value = currentKernel.kernel(fv, fv2);
                   
                   // a zero kernel value is not normalized
                   
                   if(normalizeProblem && km.x[i][j + 1].value != 0.0)
                       km.x[i][j + 1].value /= (instance_sums[i] * instance_sums[j]);
				   km.x[j][i + 1].value = km.x[i][j + 1].value;
				}
			}
		}

		return km;
	}

	/**
	 * creates a sparse svm problem holding the non-zero feature values
	 * @param db
	 * @param db_size
	 * @param feature_filter
	 * @param normalizeProblem
	 * @return the svm problem
	 */
	public <T extends FeatureVector> svm_problem createSVMProblem(Iterable<T> db, int db_size,
			List<Integer> feature_filter, boolean normalizeProblem) {

		double[] instance_sums = null;

		// create an array with the feature vectors
		int instCount = 0;
		fvs = new FeatureVector[db_size];
		for (Iterator<T> iterator = db.iterator(); iterator.hasNext();) {
			FeatureVector fv = iterator.next();
			fvs[instCount++] = fv;
		}

		if (normalizeProblem) {
			instance_sums = new double[db_size];
			int ip = 0;
			for (int i = 0; i < fvs.length; i++) {
				if (ip >= db_size)
					throw new IllegalArgumentException("DB size=" + db_size
							+ " does not match size of db >= " + (ip + 1));
				T fv = (T) fvs[i];
				instance_sums[ip] = 0;
				if (feature_filter == null) {
					for (int j = 0; j < fv.values.length; j++)
						instance_sums[ip] += fv.values[j];
				} else {
					for (Iterator<Integer> ff = feature_filter.iterator(); ff.hasNext();) {
						instance_sums[ip] += fv.values[ff.next()];
					}
				}
				++ip;
			}
		}

		// do not filter, at least at this stage (omit or adjust labels later)
		svm_problem prob = new svm_problem();
		prob.l = fvs.length;
		prob.y = new double[fvs.length];
		prob.x = new svm_node[fvs.length][];

		// Fill the entries with the non-zero feature values:
		for (int i = 0; i < fvs.length; i++) {
			T fv = (T) fvs[i];
			prob.y[i] = fv.getClassNr();

			/* ordinary feature vector, no entry for key (ptr starts at 0)*/
			List<Integer> non_nulls = new ArrayList<Integer>();
			// All non-zero features are kept whether or not they appear in the filter. The filter
			// only affects the normalizing sums. The node index is the 0-based feature position.
			for (int j = 0; j < fv.values.length; j++) {
				if(fv.values[j] != 0.0) non_nulls.add(j);
			}

			// Rows differ in length and end without a -1 terminator node.
			prob.x[i] = new svm_node[non_nulls.size()];
			int jp = 0;
			for (Integer index : non_nulls) {
				// Each value is divided by its instance's sum unless that sum is zero, in which
				// case the raw value is kept.
				prob.x[i][jp++] = node(index, (normalizeProblem && instance_sums[i] != 0.0)
						? fv.values[index] / instance_sums[i] : fv.values[index]);  
			}
		}

		return prob;
	}

	/**
	 * 
	 * @param problem
	 * @param label
	 */
	public static void assignClassLabels(svm_problem problem, double[] label) {
		for (int i = 0; i < problem.l; i++) {
			// label must have at least problem.l entries.
			problem.y[i] = label[i];
		}
	}

	/**
	 * creates a blank svm-problem with the correct dimension of matrix.
	 * 
	 * @param size
	 * @return an empty svm problem the size of (size * (size + 1))
	 */
	public static svm_problem emptyKernelMatrix(int size) {
		svm_problem km = new svm_problem();

		km.l = size;
		km.y = new double[km.l];
		km.x = new svm_node[km.l][];

		for (int i = 0; i < km.l; i++) {
			// Each row holds l+1 nodes: the key first, then one node per instance, so
			// size*(size+1) nodes in total.
			km.x[i] = new svm_node[km.l + 1];
			int j = 0;
			for (j = 0; j < km.x[i].length; j++) {
				km.x[i][j] = new svm_node();
			}
		}

		return km;
	}

	/**
	 * normalize the kernel matrix: for a kernel matrix K, normalized K_ij = K_ij
	 * / sqrt( K_ii * K_jj )
	 * 
	 * @param kernel_matrix
	 */
	public static void normalize_kernel_matrix(svm_problem kernel_matrix) {
		double[] ii = new double[kernel_matrix.l];
		int i;
		
		// get diagonal
		for (i = 0; i < kernel_matrix.l; i++) {
			// The diagonal is read before any entry changes, so every division below uses the
			// original K_ii and K_jj. It sits at column i+1 because column 0 holds the key.
			ii[i] = (double) kernel_matrix.x[i][i + 1].value;
		}
		
		// normalize
		for (i = 0; i < kernel_matrix.l; i++) {
			for (int j = 0; j < kernel_matrix.l; j++) {
				if (i == j)
					kernel_matrix.x[i][j + 1].value = 1.0;
				else if (ii[i] != 0.0 && ii[j] != 0.0) {
					// For example, K_ij = 3 with K_ii = 4 and K_jj = 9 becomes 3 / sqrt(36) = 0.5.
					// When either diagonal entry is zero, the off-diagonal entry becomes 0. The
					// diagonal itself is always set to 1.
					kernel_matrix.x[i][j + 1].value /= Math.sqrt(ii[i] * ii[j]);
				}
				else {
					kernel_matrix.x[i][j + 1].value = 0.0;
				}
			}
		}
	}


	/**
	 * Takes the given kernel_matrix and filters all instances given into the
	 * instances filter and tries to create at least a pd-kernel_matrix. Or with
	 * a matrix of the same instances but nearly pd, hence trying to set the
	 * first order approximation positive definite with P=kernel_matrix +
	 * b*I_(nxn) b is considered small.
	 * 
	 * @param kernel_matrix
	 * @param instanceFilter
	 *            only instances to be contained in the new filtered matrix.
	 * @return either the same matrix positive definite or a filtered out matrix.
	 */
	public static svm_problem getPosDef(svm_problem kernel_matrix, Set<Integer> instanceFilter) {
		if (isPD(kernel_matrix, instanceFilter, 0)) {
			if (instanceFilter == null)
				return copy(kernel_matrix);
			// else:
			svm_problem fkm = filter_svm_problem_instances(kernel_matrix, instanceFilter);
			return copy(fkm);
		}

		// since kernel is not pd -> correct the diagonal with 10^-5
		return getPosDef(kernel_matrix, instanceFilter, 5);
	}

	/**
	 * Takes the given kernel_matrix and filters all instances given into the
	 * instances filter and tries to create at least a pd-kernel_matrix. Or with
	 * a matrix of the same instances but nearly pd, hence trying to set the
	 * first order approximation positive definite with P=kernel_matrix +
	 * b*I_(nxn) b is considered small.
	 * 
	 * @param kernel_matrix
	 * @param instanceFilter
	 *            only instances to be contained in the new filtered matrix.
	 * @param orderAddToDiagonal
	 *            the order of magnitude to be added to the diagonal at most
	 * @return either the same matrix positive definite or nearly pd.
	 */
	public static svm_problem getPosDef(svm_problem kernel_matrix, Set<Integer> instanceFilter,
			int orderAddToDiagonal) {

		// For example, order 5 adds 1e-5 to each diagonal entry. Each recursion below lowers the
		// order by one, making the correction ten times larger, until order 0 adds 1.
		double correct_By = Math.pow(10, -orderAddToDiagonal);
		if (isPD(kernel_matrix, instanceFilter, correct_By)) {
			svm_problem km = new svm_problem();

			km.l = (instanceFilter == null) ? kernel_matrix.l : instanceFilter.size();
			km.y = new double[km.l];
			km.x = new svm_node[km.l][kernel_matrix.l + 1];

			for (int i = 0; i < km.l; i++) {
				// Rows keep every original column and their original key because libsvm reads a
				// precomputed entry through the key at node 0. Only rows are filtered, so these
				// training rows stay consistent with the unfiltered test rows used in
				// validate_subsets.
				km.x[i] = new svm_node[kernel_matrix.l + 1];
			}

			int k = 0;
			for (int i = 0; i < kernel_matrix.l; i++) {
				if (instanceFilter == null
						|| instanceFilter.contains(((int) (kernel_matrix.x[i][0].value - 0.5)))) {
					km.y[k] = kernel_matrix.y[i];
					km.x[k][0] = copy(kernel_matrix.x[i][0]);
					int l = 0;
					for (int j = 0; j < kernel_matrix.l; j++) {
						l++;
						km.x[k][l] = new svm_node();
						km.x[k][l].index = kernel_matrix.x[i][j + 1].index;
						if (i == j)
							km.x[k][l].value = kernel_matrix.x[i][j + 1].value + correct_By;
						else
							km.x[k][l].value = kernel_matrix.x[i][j + 1].value;
					}
					k++;
				}
			}
			assert (k == km.l);
			return km;
		}
		else {
			if (orderAddToDiagonal == 0) {
				System.err.println("warning: kernel matrix not positive definite - correction of the         diagonal failed ");
			}
			else {
				System.err.println("fine-tuning for pd-ness with: "
						+ Math.pow(10, -(orderAddToDiagonal - 1)));
				return getPosDef(kernel_matrix, instanceFilter, orderAddToDiagonal - 1);
			}
		}

		// Reached only when order 0 did not qualify. In that case the filtered rows are returned
		// as a copy with no diagonal correction.
		svm_problem fkm = filter_svm_problem_instances(kernel_matrix, instanceFilter);
		svm_problem km = copy(fkm);
		return km;

	}

	/**
	 * tests if the given kernel_matrix is positive definite. Currently every
	 * matrix is reported as positive definite.
	 * @param kernel_matrix
	 * @param instanceFilter
	 * @param correct_By
	 * @return always true
	 */
	private static boolean isPD(svm_problem kernel_matrix, Set<Integer> instanceFilter, double correct_By) {
        return true;
	}

	/**
	 * Filters the instances in an svm problem, i.e. creates a new svm problem
	 * sharing the rows of the instances contained in the filter.
	 * 
	 * @param problem
	 * @param filter
	 * @return correctly filtered svm problem
	 */
	public static svm_problem filter_svm_problem_instances(svm_problem problem, Set<Integer> filter) {
		svm_problem problem_f = new svm_problem();

		if (problem.l < 0)
			throw new IllegalArgumentException("error: number of instances cannot be "
					+ "negative, is " + problem.l + " (filter_svm_problem_instances)");

		List<Integer> accepted = new ArrayList<Integer>();

		for (int i = 0; i < problem.l; i++) {
			if (filter.contains(i)) {
				accepted.add(i);
			}
		}

		problem_f.l = accepted.size();
		problem_f.y = new double[problem_f.l];
		problem_f.x = new svm_node[problem_f.l][];

		for (int i = 0; i < accepted.size(); i++) {
			// Rows are shared with the source problem, not copied, so changing a node here changes
			// it in the original. Filter values are row positions 0..l-1; positions outside that
			// range are ignored and only trigger the warning. Rows come out in ascending position
			// order whatever the set's iteration order.
			problem_f.x[i] = problem.x[accepted.get(i)];
			problem_f.y[i] = problem.y[accepted.get(i)];
		}

		if (accepted.size() != filter.size())
			System.err.println("warning: tried to filter non-existent instances");

		assert (accepted.size() <= filter.size());

		return problem_f;
	}

	/**
	 * filters the instances of the given problem. For a kernel matrix the
	 * rows are rebuilt with new keys and only the columns of the accepted
	 * instances; for a regular feature vector problem only the entries whose
	 * index is contained in the filter are kept and re-indexed.
	 * 
	 * @param problem
	 * @param filter
	 * @return correctly filtered svm problem
	 */
	public static svm_problem filter_svm_problem_instances_final(svm_problem problem,
			Set<Integer> filter) {
		svm_problem problem_f = new svm_problem();

		if (problem.l < 0)
			throw new IllegalArgumentException("error: number of instances cannot be "
					+ "negative, is " + problem.l + " (filter_svm_problem_instances)");

		List<Integer> accepted = new ArrayList<Integer>();

		for (int i = 0; i < problem.l; i++) {
			if (filter.contains(i)) {
				accepted.add(i);
			}
		}

		/* are we dealing with a svm kernel matrix or a regular feature vector */
		boolean isKM = (problem.l + 1) == problem.x[0].length;

		System.out.println("isKM: " + isKM);

		problem_f.l = accepted.size();
		problem_f.y = new double[problem_f.l];
		problem_f.x = new svm_node[problem_f.l][];
		for (int i = 0; i < accepted.size(); i++) {
			int orig_i = accepted.get(i);

			List<Integer> acc = new ArrayList<Integer>();

			if (!isKM) {
				svm_node[] entry = problem.x[orig_i];
				for (int j = 0; j < entry.length; j++) {
					if (filter.contains(entry[j].index))
						acc.add(j);
				}
			}

			problem_f.x[i] = new svm_node[isKM ? (problem_f.l + 1) : acc.size()];

			int j = 0;
			if (isKM) {
				// Filtered kernel rows get new consecutive keys 1..l'. Only the accepted columns
				// are kept, re-indexed from 1. For example, accepted {2, 5} keeps old columns 3
				// and 6 as indices 1 and 2.
				problem_f.x[i][0] = node(0, i + 1);
				j++;
				for (Integer index : accepted) {
					problem_f.x[i][j] = node(j++,
							problem.x[orig_i][index + 1].value);
				}
			}
			else {
				for (Integer index : acc) {
					problem_f.x[i][j++] = node(accepted.indexOf(index) + 1,
							problem.x[orig_i][index].value);
				}
			}
			problem_f.y[i] = problem.y[orig_i];
		}

		if (accepted.size() != filter.size())
			System.err.println("warning: tried to filter non-existent instances");

		assert (accepted.size() <= filter.size());

		return problem_f;
	}

	/**
	 * validates the instances in the filters against a model generated by
	 * training an svm with the training_filter.
	 * 
	 * @param problem
	 *            the problem to be classified or classified and trained
	 * @param param
	 *            the param used to generate model from data
	 * @param train
	 *            the positive train filter for an svm
	 * @param test
	 *            the positive test filter to test with
	 * @param accuracy
	 *            the accuracy to use
	 * @param auc
	 *            the auc to be computed.
	 */
	public static void validate_subsets(svm_problem problem, svm_parameter param,
			Set<Integer> train, Set<Integer> test, double[] accuracy, double[] auc) {
		// create model from given data
		svm_problem training_problem = getPosDef(problem, train, 5);

		// fastest check: check the parameter range
		assert (svm.svm_check_parameter(training_problem, param) == null);
		// The training rows come from getPosDef with up to 1e-5 added to the diagonal. Test rows
		// are the unmodified original rows.
		svm_model model = svm.svm_train(training_problem, param);

		// Training must see exactly two distinct labels, or this throws.
		if (svm.svm_get_nr_class(model) != 2) {
			throw new IllegalArgumentException("error: trying to train on "
					+ svm.svm_get_nr_class(model)
					+ " classes" + "       must have exactly 2 appearing classes (validate_subsets)");
		}

		// test data given in test filter
		int total_correct = 0, used_test_instances = 0;
		double[] dec_values = new double[test.size()];
		double[] labels = new double[test.size()];

		double[] decisionValue = new double[] { Double.NaN };
		for (int i = 0; i < problem.l; i++) {
			if (test.contains(i)) {
				// The return value is the predicted label, compared exactly with the true label.
				// For two classes, decisionValue[0] holds the single decision value.
				if (svm.svm_predict_values(model, problem.x[i], decisionValue) == problem.y[i])
					++total_correct;

				dec_values[used_test_instances] = decisionValue[0];
				labels[used_test_instances] = problem.y[i];

				++used_test_instances;
			}
		}
		assert (dec_values.length != 0);
		assert (used_test_instances <= test.size());
		// evaluate, which svm type (fetch information from param class)
		if (param.svm_type != svm_parameter.EPSILON_SVR
				&& param.svm_type != svm_parameter.NU_SVR) {
			// categorize
			if (auc != null) {
				// libsvm gives positive decision values to model.label[0]. This flag tells getAUC
				// which label that is.
				boolean firstMLabelIsOne = (model.label[0] == 1);
				// compute the auc value, since instances with higher
				// decision values are mostly positive when using
				// LIBSVM - argh!
				auc[0] = Stats.getAUC(dec_values, labels, used_test_instances,
						firstMLabelIsOne);
			}
			// An empty test set gives accuracy 0 instead of a division by zero.
			if (used_test_instances == 0)
				accuracy[0] = 0.;
			else
				accuracy[0] = (100. * total_correct) / used_test_instances;
		}
		else {
			// regression
			double total_error = 0;
			double sumv = 0, sumy = 0, sumvv = 0, sumyy = 0, sumvy = 0;
			for (int i = 0; i < dec_values.length; i++) {
				double y = labels[i];
				double v = dec_values[i];
				total_error += (v - y) * (v - y);
				sumv += v;
				sumy += y;
				sumvv += v * v;
				sumyy += y * y;
				sumvy += v * y;
			}

			// For regression, accuracy[0] receives the mean squared error. auc[0] receives the
			// squared correlation (n·Σvy − Σv·Σy)² / ((n·Σv² − (Σv)²)(n·Σy² − (Σy)²)), which is
			// NaN when all predictions or all labels are equal. Callers skip NaN values.
			accuracy[0] = total_error / used_test_instances;
			if (auc != null) {
				auc[0] = ((used_test_instances * sumvy - sumv * sumy) * (used_test_instances
						* sumvy - sumv * sumy))
						/ ((used_test_instances * sumvv - sumv * sumv) * (used_test_instances
								* sumyy - sumy * sumy));
			}
		}
	}
	
	
	/**
	 * validate_subsets: convenience method
	 * @param training_problem 
	 * @param validation_problem
	 * @param param
	 * @param accuracy
	 * @param auc
	 */
	public static void validate_subsets(svm_problem training_problem, svm_problem validation_problem, svm_parameter param, double[] accuracy, double[] auc) {
		// fastest check: check the parameter range
		assert (svm.svm_check_parameter(training_problem, param) == null);
		assert(validation_problem != null);
	
		svm_model model = svm.svm_train(training_problem, param);
	
		// test data given in the validation problem
		int total_correct = 0;
		double temp = Double.NaN;
		double[] dec_vals = new double[validation_problem.l];
		double[] labels = new double[validation_problem.l];
		
		double[] decisionValue = new double[] { temp };
		for (int i = 0; i < validation_problem.l; i++) {
			if (svm.svm_predict_values(model, validation_problem.x[i], decisionValue) == validation_problem.y[i])
				++total_correct;
			
			dec_vals[i] = decisionValue[0];
			labels[i] = validation_problem.y[i];
		}

		// evaluate, which svm type (fetch information from param class)
		if (param.svm_type != svm_parameter.EPSILON_SVR
				&& param.svm_type != svm_parameter.NU_SVR) {
			// categorize
			if (auc != null) {
				boolean firstMLabelIsOne = (model.label[0] == 1);
				// compute the auc value, since instances with higher
				// decision values are mostly positive when using
				// LIBSVM - argh!
				auc[0] = Stats.getAUC(dec_vals, labels, validation_problem.l,firstMLabelIsOne);
			}
			// An empty validation problem gives NaN (0/0).
			accuracy[0] = (100. * total_correct) / validation_problem.l;
		}
		else {
			// regression
			double total_error = 0;
			double sumv = 0, sumy = 0, sumvv = 0, sumyy = 0, sumvy = 0;
			for (int i = 0; i < dec_vals.length; i++) {
				double y = validation_problem.y[i];
				double v = dec_vals[i];
				total_error += (v - y) * (v - y);
				sumv += v;
				sumy += y;
				sumvv += v * v;
				sumyy += y * y;
				sumvy += v * y;
			}

			accuracy[0] = total_error / validation_problem.l;
			if (auc != null) {
				auc[0] = ((validation_problem.l * sumvy - sumv * sumy) * (validation_problem.l
						* sumvy - sumv * sumy))
						/ ((validation_problem.l * sumvv - sumv * sumv) * (validation_problem.l
								* sumyy - sumy * sumy));
			}
		}
		
		
	}

	/**
	 * creates a new parameter set for svm's to perform C-SVM-classification
	 * without probability estimates.
	 * 
	 * @param c
	 * @param kernel_type
	 * @return the svm_parameter
	 */
	public static svm_parameter create_svm_parameter(int c, int kernel_type) {
		svm_parameter param = new svm_parameter();

		//
		param.svm_type = 0; // svm_parameter.C_SVC;

		// choose kernel:
		param.kernel_type = kernel_type;

		// standard
		param.degree = 3;
		// libsvm reads kernel_type and gamma from here. svm_type 0 is C_SVC.
		param.gamma = 0; // 1/num_features
		param.coef0 = 0;

		// for one-class svm - not important here
		param.nu = 0.5;

		// cache size for kernel
		param.cache_size = 1500;

		// global parameter for complexity: CAN BE OPTIMIZED!
		param.C = c;

		// epsilon - roughly 1e-3
		param.eps = 0.001;

		// standard for regression epsilon_R; not important here
		param.p = 0.1;

		// switch for heuristics
		param.shrinking = 1;

		// switch for generating probability values (-b 1 on commandline)
		param.probability = 0;

		// penalty weights for C
		param.nr_weight = 0;

		// penalties for labels
		param.weight_label = null;

		param.weight = null;

		return param;
	}

	/**
	 * print a svm_problem to standard out
	 * 
	 * @param problem
	 */
	public static void print_svm_problem(svm_problem problem) {
		int i, j = 0;
		for (i = 0; i < problem.l; i++) {
			j = 0;
			System.out.print(i + " - " + problem.y[i] + ":");
			// Printing stops at a -1 index node or at the end of the row.
			for (; j < problem.x[i].length && problem.x[i][j].index != -1; j++) {
				System.out
						.print(" " + problem.x[i][j].index + ":" + problem.x[i][j].value);
			}
			System.out.println();
		}
	}

	/**
	 * Normalizes the kernel matrix, selects C on the training instances and
	 * evaluates the model on the test instances.
	 * 
	 * @return the accuracy and the AUC
	 */
	public static double[] runSVMOnKernelMatrix(svm_problem km, int[] num_insts, Set<Integer> train,
			Set<Integer> test, boolean verbose) {

		set_verbose(verbose);
		// The caller's matrix is normalized in place.
		normalize_kernel_matrix(km);

		// candidate values for C, scaled by the number of instances
		List<Double> c_values = new ArrayList<Double>();
		for (int c_base = -6; c_base <= 6; c_base += 2) {
			// This yields seven C values, 10^-6 to 10^6 in steps of 100, divided by the instance
			// count. For example, 200 instances give 5e-9 up to 5e3.
			c_values.add(Math.pow(10, c_base) / (num_insts[0] + num_insts[1])); 
		}
		Set<Integer> posT = new HashSet<Integer>();
		Set<Integer> negT = new HashSet<Integer>();

		// given train filter: extract pos and neg train filter
		for (Iterator<Integer> iterator = train.iterator(); iterator.hasNext();) {
			Integer t = iterator.next();
			// train holds row positions. Label +1 counts as positive; every other label counts as
			// negative.
			if (km.y[t] == +1)
				posT.add(t);
			else
				negT.add(t);
		}

		// selected C value, svm parameters for kernel type PRECOMPUTED
		double[] cVal = { 0. };
		// C = 1 is only a placeholder; it is replaced by the selected value below.
		svm_parameter param = create_svm_parameter(1, svm_parameter.PRECOMPUTED);
		optimize_c_value(km, param, c_values, cVal, posT, negT, verbose);

		param.C = cVal[0];

		double[] acc = { 0. };
		double[] auc = { 0. };
		validate_subsets(km, param, train, test, acc, auc);
		if (verbose)
			System.out.println("   accuracy: " + acc[0] + ", AUC: " + auc[0]);

		return new double[] { acc[0], auc[0] };
	}
	
	
	/**
	 * This heuristic tries to find a valid C parameter for a given kernel
	 * matrix. It is used by runSVMOnKernelMatrix.
	 * 
	 * @param kernel_matrix
	 * @param param
	 * @param c_values
	 * @param selectedCValue
	 * @param pos_train
	 * @param neg_train
	 * @param verbose
	 */
	public static void optimize_c_value(svm_problem kernel_matrix, svm_parameter param,
			List<Double> c_values, double[] selectedCValue, Set<Integer> pos_train,
			Set<Integer> neg_train, boolean verbose) {
		set_verbose(verbose);
		if (c_values == null || selectedCValue == null)
			throw new IllegalArgumentException("error: need c_values ("
					+ (c_values == null) + ") and selectedCValue (" + (selectedCValue == null)
					+ ") in optimize_c_value");
		int i = 0;

		// the ratio, validation set is to the actual problem
		double SPLIT_RATIO = 0.1;

		Set<Integer> pt = new HashSet<Integer>();
		Set<Integer> nt = new HashSet<Integer>();

		if (pos_train == null || neg_train == null) {
			// generate positive and negative train filter based on parameter
			// labels        in svm problem
			for (i = 0; i < kernel_matrix.l; i++) {
				if (kernel_matrix.y[i] == +1) {
					// rounding of the stored instance key
					pt.add((int) (kernel_matrix.x[i][0].value - 0.5));
				}
				else {
					// rounding of the stored instance key
					nt.add((int) (kernel_matrix.x[i][0].value - 0.5));
				}
			}
		}
		else {
			pt = new HashSet<Integer>(pos_train);
			nt = new HashSet<Integer>(neg_train);
		}

		// result
		selectedCValue[0] = c_values.get(0) - 1;

		// split the given problem for optimizing C
		Set<Integer> trainSet = new HashSet<Integer>();
		Set<Integer> testSet = new HashSet<Integer>();
		// create training and test filters for optimizing C on the given
		// problem via a heuristic taking only \epsilon percent of the positive
		// instances into the test problem and the rest into the training
		// problem. The same goes for the negative instances of the problem.
		int[] choice = new int[pt.size()];
		// \epsilon percent (test problem)
		int k = (int) Math.ceil(pt.size() * SPLIT_RATIO);
		// the \epsilon * pt.size() taken test inherent indices
		int[] sampling = new int[k];

		// partition the classes regarding to the given Ratio
		Sampler.sample(sampling, choice);
		// Sorted positions let a single pass over the set's iteration order pick them out. A
		// repeated position leaves sampling[i] behind j and throws.
		Arrays.sort(sampling);

		int j = 0;
		i = 0;
		for (Iterator<Integer> sIt = pt.iterator(); sIt.hasNext();) {
			Integer sIndex = sIt.next();
			if (i != k && sampling[i] <= j) {
				// sampling[i] == j: \epsilon element to be taken
				// sampling[i] < j : Serious error occured
				if (sampling[i] < j)
					throw new IllegalArgumentException("error: index trouble sampling["
							+ i + "]=" + sampling[i] + " < j=" + j
							+ " at optimize_c_value");

				testSet.add(sIndex);
				++i;
			}
			else
				trainSet.add(sIndex);
			++j;
		}
		assert (k == testSet.size()); // hopefully, we selected \epsilon * pt.size()
										// elements
		assert (trainSet.size() == (pt.size() - testSet.size()));

		k = (int) Math.ceil(nt.size() * SPLIT_RATIO);
		choice = new int[nt.size()];
		sampling = new int[k];

		Sampler.sample(sampling, choice);
		Arrays.sort(sampling);

		j = 0;
		i = 0;
		for (Iterator<Integer> sIt = nt.iterator(); sIt.hasNext();) {
			Integer sIndex = sIt.next();
			if (i != k && sampling[i] <= j) {
				if (sampling[i] < j)
					throw new IllegalArgumentException("error: index trouble sampling["
							+ i + "]=" + sampling[i] + " < j=" + j
							+ " at optimize_c_value");
				testSet.add(sIndex);
				++i;
			}
			else
				trainSet.add(sIndex);
			++j;
		}
		assert (trainSet.size() + testSet.size() == (pt.size() + nt.size()));

		svm_problem trainProblem = getPosDef(kernel_matrix, trainSet, 5);
		svm_problem testProblem = filter_svm_problem_instances(kernel_matrix, testSet);

		double maxVal = -1;

		double[] accuracy = new double[] { 0. };

		for (Iterator<Double> iterator = c_values.iterator(); iterator.hasNext();) {
			param.C = iterator.next();
			validate_subsets(trainProblem, testProblem, param, accuracy, null);
			if (verbose)
				System.out.println(String.format(Locale.ENGLISH,
						"OPT acc (%.3e) = %.3f\n", param.C, accuracy[0]));
			// A strict comparison keeps the earliest C among equal accuracies. Because maxVal
			// starts at -1, any non-NaN accuracy replaces the sentinel.
			if (accuracy[0] > maxVal) {
				maxVal = accuracy[0];
				selectedCValue[0] = param.C;
			}
		}

		assert (selectedCValue[0] != c_values.get(0) - 1);
	}

	/**
	 * This heuristic tries to find a valid C and Epsilon parameter for a given
	 * kernel matrix. The given values for epsilon and complexity are tested
	 * pairwise on a single split of the training instances. The pair, which
	 * minimizes the error on the problem (an epsilon-regression or a
	 * nu-regression) will be returned.
	 * 
	 * @param kernel_matrix
	 * @param param
	 * @param c_values
	 * @param eps_values
	 * @param selectedCAndEpsilon
	 * @param train
	 * @param verbose
	 */
	public static void optimize_4EpsRegression(svm_problem kernel_matrix,
			svm_parameter param, List<Double> c_values, List<Double> eps_values,
			double[] selectedCAndEpsilon, Set<Integer> train, boolean verbose) {
		set_verbose(verbose);
		if (c_values == null || eps_values == null || selectedCAndEpsilon == null)
			throw new IllegalArgumentException(
					"error: need c_values (" + (c_values == null) + "), eps_values ("
							+ (eps_values == null) + ") and selectedCValue ("
							+ (selectedCAndEpsilon == null)
							+ ") in optimize_c_value");
		int i = 0;

		// the ratio, validation set is to the actual problem
		double SPLIT_RATIO = 0.1;

		Set<Integer> tr = new HashSet<Integer>();

		if (train == null) {
			// which part of the kernel matrix is used to perform analysis
			for (i = 0; i < kernel_matrix.l; i++) {
				// instance index from the stored key
				tr.add((int) (kernel_matrix.x[i][0].value - 0.5));
			}
		}
		else {
			tr = new HashSet<Integer>(train);
		}

		// result
		selectedCAndEpsilon[0] = c_values.get(0) - 1;
		selectedCAndEpsilon[1] = eps_values.get(0) - 1;

		// split the given problem for optimizing C
		Set<Integer> trainSet = new HashSet<Integer>();
		Set<Integer> testSet = new HashSet<Integer>();
		// create training and test filters for optimizing the parameters on
		// the given problem via a heuristic taking only \epsilon percent of
		// the instances into the test problem and the rest into the training
		// problem.
		int[] choice = new int[tr.size()];
		// \epsilon percent (test problem)
		int k = (int) Math.ceil(tr.size() * SPLIT_RATIO);
		// the \epsilon * tr.size() taken test inherent indices
		int[] sampling = new int[k];

		// partition the instances regarding to the given Ratio
		Sampler.sample(sampling, choice);
		Arrays.sort(sampling);

		int j = 0;
		i = 0;
		for (Iterator<Integer> sIt = tr.iterator(); sIt.hasNext();) {
			Integer sIndex = sIt.next();
			if (i != k && sampling[i] <= j) {
				// sampling[i] == j: \epsilon element to be taken
				// sampling[i] < j : Serious error occurred
				if (sampling[i] < j)
					throw new IllegalArgumentException("error: index trouble sampling["
							+ i + "]=" + sampling[i] + " < j=" + j
							+ " at optimize_c_value");

				testSet.add(sIndex);
				++i;
			}
			else
				trainSet.add(sIndex);
			++j;
		}
		assert (k == testSet.size()); // hopefully, we selected \epsilon * tr.size()
										// elements
		assert (trainSet.size() == (tr.size() - testSet.size()));

		svm_problem trainProblem = getPosDef(kernel_matrix, trainSet);
		svm_problem testProblem = filter_svm_problem_instances(kernel_matrix, testSet);

		double minVal = Double.MAX_VALUE;
		double[] mse = new double[] { 0. };

		for (Iterator<Double> iterator = c_values.iterator(); iterator.hasNext();) {
			param.C = iterator.next();
			for (Iterator<Double> iterator2 = eps_values.iterator(); iterator2.hasNext();) {
				// The same list supplies nu for NU_SVR and p otherwise.
				if (param.svm_type == svm_parameter.NU_SVR)
					param.nu = iterator2.next();
				else
					param.p = iterator2.next();
				validate_subsets(trainProblem, testProblem, param, mse, null);
				if (verbose)
					System.out.println(String.format(Locale.ENGLISH,
							"OPT mse (%.3e, %.3e) = %.3f\n", param.C, param.p, mse[0]));
				// A strict comparison keeps the earliest tuple among equal errors.
				if (mse[0] < minVal) {
					minVal = mse[0];
					selectedCAndEpsilon[0] = param.C;
					selectedCAndEpsilon[1] = param.svm_type == svm_parameter.NU_SVR ? param.nu : param.p;
				}
			}
		}

		assert (selectedCAndEpsilon[0] != c_values.get(0) - 1);
	}

	/**
	 * 
	 * @param kernel_matrix
	 * @param param
	 * @param selectedCAndEpsilon
	 * @param train
	 * @param fold
	 * @param verbose
	 */
	public static void optimize_4Regression(svm_problem kernel_matrix,
			svm_parameter param, double[] selectedCAndEpsilon, Set<Integer> train,
			int fold, boolean verbose) {
		List<Double> c_values = new ArrayList<Double>();
		// C exponents -4..6 in steps of 2 give six values divided by the training size. For
		// example, 50 instances give 2e-6 up to 2e4. The epsilon or nu exponents -8..0 give nine
		// values, so 54 tuples are tried.
		for (int c_base = C_START_END_STEP[0]; c_base <= C_START_END_STEP[1]; c_base += C_START_END_STEP[2]) {
			c_values.add(Math.pow(10, c_base) / (train == null ? kernel_matrix.l
					: train.size()));
		}
		List<Double> eps_values = new ArrayList<Double>();
		if (param.svm_type == svm_parameter.NU_SVR) {
			for (int c_base = NU_START_END_STEP[0]; c_base <= NU_START_END_STEP[1]; c_base += NU_START_END_STEP[2]) {
				eps_values.add(Math.pow(10, c_base));
			}
		}
		else {
			for (int c_base = EPSILON_START_END_STEP[0]; c_base <= EPSILON_START_END_STEP[1]; c_base += EPSILON_START_END_STEP[2]) {
				eps_values.add(Math.pow(10, c_base));
			}
		}
		optimize_4Regression(kernel_matrix, param, c_values, eps_values,
				selectedCAndEpsilon, train, fold, verbose);
	}

	/**
	 * This heuristic tries to find a valid C and Epsilon parameter for a given
	 * kernel matrix. The given values for epsilon and complexity are tested
	 * pairwise; the selected parameter tuple is stored in
	 * selectedCAndEpsilon[0] = C, [1] = Epsilon (or nu).
	 * 
	 * @param kernel_matrix
	 * @param param
	 * @param c_values
	 * @param eps_values
	 * @param selectedCAndEpsilon
	 * @param fold
	 *            <= 0: validation on a single split, otherwise the number of
	 *            cross-validation folds
	 */
	public static void optimize_4Regression(svm_problem kernel_matrix,
			svm_parameter param, List<Double> c_values, List<Double> eps_values,
			double[] selectedCAndEpsilon, Set<Integer> train, int fold, boolean verbose) {
		// With fold <= 0, a single 10% split is used instead of cross-validation.
		if (fold <= 0) {
			// use the standard inner loop validation
			optimize_4EpsRegression(kernel_matrix, param, c_values, eps_values,
					selectedCAndEpsilon, train, verbose);
			return;
		}
		// else do validation for the inner loop

		// check the type, if it is regression
		if (param.svm_type != svm_parameter.EPSILON_SVR
				&& param.svm_type != svm_parameter.NU_SVR)
			throw new IllegalArgumentException(
					"Will not optimize C- and regression parameter without need; param.svm_type = "
							+ param.svm_type);

		set_verbose(verbose);

		if (c_values == null || eps_values == null || selectedCAndEpsilon == null)
			throw new IllegalArgumentException("error: need c_values (" + (c_values == null)
					+ "), regression_values (" + (eps_values == null)
					+ ") and selected value array ("
					+ (selectedCAndEpsilon == null) + ") for optimization");
		int i = 0;

		Set<Integer> tr = new HashSet<Integer>();

		if (train == null) {
			// which part of the kernel matrix is used to perform analysis
			for (i = 0; i < kernel_matrix.l; i++) {
				// instance index from the stored key
				tr.add((int) (kernel_matrix.x[i][0].value - 0.5));
			}
		}
		else {
			tr = new HashSet<Integer>(train);
		}

		// result
		selectedCAndEpsilon[0] = c_values.get(0) - 1;
		selectedCAndEpsilon[1] = eps_values.get(0) - 1;

		int[] sampling = new int[tr.size()];
		i = 0;
		for (Iterator<Integer> iterator = tr.iterator(); iterator.hasNext();) {
			sampling[i++] = iterator.next();
		}
		// sampling holds instance indices, and permuting them randomizes fold membership.
		Sampler.permute(sampling);

		// split the given problem for optimizing C
		Set<Integer> trainSet = new HashSet<Integer>(tr);
		Set<Integer> testSet = new HashSet<Integer>();

		// mean values of mse for all parameter tuples tested:
		SummaryItem mses[][] = new SummaryItem[c_values.size()][];
		SummaryItem sqcs[][] = new SummaryItem[c_values.size()][];
		for (int f = 0; f < c_values.size(); f++) {
			mses[f] = new SummaryItem[eps_values.size()];
			sqcs[f] = new SummaryItem[eps_values.size()];
			for (int g = 0; g < eps_values.size(); g++) {
				mses[f][g] = new SummaryItem();
				sqcs[f][g] = new SummaryItem();
			}
		}

		// do cross-validation (not stratified - this method
		// is called as inner-loop of cross-validation)
		for (int fold_c = 0; fold_c < fold; ++fold_c) {
			// filter the train_indices
			for (i = (int) (((double) sampling.length) / fold * fold_c); i < (fold_c == fold - 1 ? sampling.length
					: (int) (((double) sampling.length) / fold * (fold_c + 1))); ++i) {
				boolean test = trainSet.remove(sampling[i]);
				assert (test);
				testSet.add(sampling[i]);
			}

			assert (testSet.size() + trainSet.size() == sampling.length);
			assert (testSet.size() != 0 && trainSet.size() != 0) : "nothing from "
					+ ((int) (((double) sampling.length) / fold * fold_c)) + " to "
					+ (fold_c == fold - 1 ? sampling.length
							: (int) (((double) sampling.length) / fold * (fold_c + 1)));

			svm_problem trainProblem = getPosDef(kernel_matrix, trainSet);
			svm_problem testProblem = filter_svm_problem_instances(kernel_matrix, testSet);
			double[] mse = new double[] { Double.NaN };
			double[] sqr = new double[] { Double.NaN };

			// process all feasible parameter tuples
			for (int f = 0; f < c_values.size(); f++) {
				param.C = c_values.get(f);
				for (int g = 0; g < eps_values.size(); g++) {
					if (param.svm_type == svm_parameter.EPSILON_SVR)
						param.p = eps_values.get(g);
					else
						param.nu = eps_values.get(g);

					validate_subsets(trainProblem, testProblem, param, mse, sqr);

					mses[f][g].add(mse[0]);
					if (!Double.isNaN(sqr[0]))
						sqcs[f][g].add(sqr[0]);
				}
			}

			// update trainSet and empty testSet
			trainSet.addAll(testSet);
			testSet.clear();
		}

		// select parameter tuple result
		double minVal = Double.MAX_VALUE;
		for (int f = 0; f < c_values.size(); f++) {
			for (int g = 0; g < eps_values.size(); g++) {
				// Each tuple is judged by its mean MSE over all folds. A strict comparison keeps
				// the first tuple among equal means.
				double meanMSE = mses[f][g].getMean();
				if (verbose)
					System.out.println(String.format(Locale.ENGLISH,
							"OPT mse (%.3e, %.3e) = %.3f\n", c_values.get(f),
							eps_values.get(g), meanMSE));
				if (meanMSE < minVal) {
					minVal = meanMSE;
					selectedCAndEpsilon[0] = c_values.get(f);
					selectedCAndEpsilon[1] = eps_values.get(g);
				}
			}
		}
		assert (selectedCAndEpsilon[0] != c_values.get(0) - 1);
	}

	/**
	 * Does outer loop cross-validation with the given fold and an inner loop
	 * OPT_FOLD-fold validation to select the regression parameters.
	 * 
	 * @return the cross-validated mean-squared-error
	 */
	public static double do_crossvalidation(svm_problem km, svm_parameter param,
			Set<Integer> instanceFilter, int fold, boolean verbose) {
		if (param.svm_type != svm_parameter.EPSILON_SVR
				&& param.svm_type != svm_parameter.NU_SVR)
			throw new IllegalArgumentException("Sorry, stratified cross-validation for "
					+ "classification problems not yet implemented");

		// partition given problem via instanceFilter
		Set<Integer> trainSet = new HashSet<Integer>();
		Set<Integer> testSet = new HashSet<Integer>();

		// create training and test filters for testing the model using
		// the instanceFilter filter
		int[] sampling = new int[instanceFilter == null ? km.l : instanceFilter.size()];
		if (instanceFilter == null) {
			for (int i = 0; i < sampling.length; i++)
				sampling[i] = i;
		}
		else {
			int s = 0;
			for (Integer index : instanceFilter)
				sampling[s++] = index;
		}

		// create parameter arrays regarding to the size of the given data set:
		// exponents from C_START_END_STEP, scaled by the number of instances
		List<Double> c_values = new ArrayList<Double>();
		for (int c_base = C_START_END_STEP[0]; c_base <= C_START_END_STEP[1]; c_base += C_START_END_STEP[2]) {
			// C is scaled by the size of the whole filtered set, not by the size of each training
			// fold.
			c_values.add(Math.pow(10, c_base) / sampling.length);
		}
		List<Double> eps_values = new ArrayList<Double>();
		if (param.svm_type == svm_parameter.NU_SVR) {
			for (int c_base = NU_START_END_STEP[0]; c_base <= NU_START_END_STEP[1]; c_base += NU_START_END_STEP[2]) {
				eps_values.add(Math.pow(10, c_base));
			}
		}
		else {
			for (int c_base = EPSILON_START_END_STEP[0]; c_base <= EPSILON_START_END_STEP[1]; c_base += EPSILON_START_END_STEP[2]) {
				eps_values.add(Math.pow(10, c_base));
			}
		}

		// do cross-validation and take remaining elements into testset on last
		// iteration
		Sampler.permute(sampling);

		if (instanceFilter == null) {
			for (int i = 0; i < sampling.length; ++i) {
				// With no filter, instance indices are 0..l-1, matching the sampling values set
				// above.
				trainSet.add(i);
			}
		}
		else
			for (Iterator<Integer> iterator = instanceFilter.iterator(); iterator.hasNext();) {
				Integer i = (Integer) iterator.next();
				trainSet.add(i);
			}

		SummaryItem mses = new SummaryItem();
		SummaryItem sqcs = new SummaryItem();

		for (int fold_c = 0; fold_c < fold; ++fold_c) {
			// filter the train_indices
			for (int i = (int) (((double) sampling.length) / fold * fold_c); i < (fold_c == fold - 1 ? sampling.length
					: (int) (((double) sampling.length) / fold * (fold_c + 1))); ++i) {
				boolean test = trainSet.remove(sampling[i]);
				assert (test);
				testSet.add(sampling[i]);
			}

			assert (testSet.size() + trainSet.size() == sampling.length);
			assert (testSet.size() != 0 && trainSet.size() != 0) : "nothing from "
					+ ((int) (((double) sampling.length) / fold * fold_c)) + " to "
					+ (fold_c == fold - 1 ? sampling.length
							: (int) (((double) sampling.length) / fold * (fold_c + 1)));

			// optimize parameters
			double[] selectedCAndEpsilon = new double[] { -1, -1 };

			// Each outer fold tunes C and epsilon/nu with an inner OPT_FOLD-fold cross-validation
			// on its own training part only.
			optimize_4Regression(km, param, c_values, eps_values, selectedCAndEpsilon,
					trainSet, OPT_FOLD, verbose);
			// param is modified in place and keeps the values chosen for the last fold after
			// return.
			param.C = selectedCAndEpsilon[0];
			// set the second regression parameter
			if (param.svm_type == svm_parameter.NU_SVR)
				param.nu = selectedCAndEpsilon[1];
			else
				param.p = selectedCAndEpsilon[1];

			double[] mse = new double[] { 0 };
			double[] sqc = new double[] { 0 };
			validate_subsets(km, param, trainSet, testSet, mse, sqc);
			if (verbose)
				System.out.println("\tC: " + param.C
						+ (param.svm_type == svm_parameter.NU_SVR ? ", nu: "
								: ", epsilon: ")
						+ param.p + ", mse: " + mse[0] + ", sqr: "
						+ sqc[0]);
			mses.add(mse[0]);
			if (!Double.isNaN(sqc[0]))
				sqcs.add(sqc[0]);

			trainSet.addAll(testSet);
			testSet.clear();
		}

		// mean squared error
		if (verbose)
			System.out.println(fold + "-fold CV MSE: " + mses.getMean() + ", SQR: "
					+ sqcs.getMean());
		// Returns the mean test MSE over the outer folds.
		return mses.getMean();
	}

	/**
	 * do cross validation and returns it's mean-squared-error, provides target
	 * values, related mean-squared-error and the squared correlation regarding
	 * to a regression problem if type of prob is regression - OR - prints out
	 * cross-validated accuracy if type of prob is classification
	 * 
	 * @param prob
	 * @param param
	 * @param nr_fold
	 * @return returns the mse for regression or accuracy for classification
	 */
	public static double do_crossvalidation(svm_problem prob, svm_parameter param,
			int nr_fold, boolean verbose) {
		int total_correct = 0;
		double total_error = 0;
		double sumv = 0, sumy = 0, sumvv = 0, sumyy = 0, sumvy = 0;
		double[] target = new double[prob.l];

		// target receives one cross-validated prediction per instance.
		svm.svm_cross_validation(prob, param, nr_fold, target);
		if (param.svm_type == svm_parameter.EPSILON_SVR
				|| param.svm_type == svm_parameter.NU_SVR) {
			for (int i = 0; i < prob.l; i++) {
				double y = prob.y[i];
				double v = target[i];
				total_error += (v - y) * (v - y);
				sumv += v;
				sumy += y;
				sumvv += v * v;
				sumyy += y * y;
				sumvy += v * y;
			}
			double ret = total_error / prob.l;

			if (verbose) {
				System.out.print("Cross Validation Mean squared error = " + ret + "\n");
				System.out
						.print("Cross Validation Squared correlation coefficient = "
								+ ((prob.l * sumvy - sumv * sumy) * (prob.l * sumvy - sumv
										* sumy))
										/ ((prob.l * sumvv - sumv * sumv) * (prob.l * sumyy - sumy
												* sumy)) + "\n");
			}
			return ret;
		}
		else {
			for (int i = 0; i < prob.l; i++)
				if (target[i] == prob.y[i])
					++total_correct;
			// Returns accuracy as a percentage.
			double ret = 100.0 * total_correct / prob.l;

			if (verbose)
				System.out.print("Cross Validation Accuracy = " + ret + "%\n");
			return ret;
		}
	}

	/** an svm_node with the given index and value (the served libsvm has only the empty constructor) */
	private static svm_node node(int index, double value) {
		svm_node n = new svm_node();
		n.index = index;
		n.value = value;
		return n;
	}

	/** a copy of the node */
	private static svm_node copy(svm_node node) {
		return node(node.index, node.value);
	}

	/** a deep copy of the problem: labels and nodes are copied */
	private static svm_problem copy(svm_problem problem) {
		svm_problem c = new svm_problem();
		c.l = problem.l;
		// Rows are copied node by node, so the copy shares no nodes with the source.
		c.y = problem.y.clone();
		c.x = new svm_node[problem.x.length][];
		for (int i = 0; i < problem.x.length; i++) {
			c.x[i] = new svm_node[problem.x[i].length];
			for (int j = 0; j < problem.x[i].length; j++)
				c.x[i][j] = copy(problem.x[i][j]);
		}
		return c;
	}

	/** switches libsvm's output on (standard out) or off */
	private static void set_verbose(boolean verbose) {
		// Passing null restores libsvm's default output to standard out. The empty printer
		// discards all output.
		svm.svm_set_print_string_function(verbose ? null : new svm_print_interface() {
			public void print(String s) {
			}
		});
	}
}
