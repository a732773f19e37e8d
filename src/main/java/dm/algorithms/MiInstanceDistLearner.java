/*
 * Learns two numbers a and b so that 1 / (1 + exp(a * d + b)) turns a distance d between instances
 * of multi-instance objects into a similarity. The array constructor uses the smallest instance
 * distance of each object pair to build one Gaussian for pairs in the same class database and one
 * for pairs across class databases. It samples the same-class Gaussian, weights each sample by the
 * product of both densities, and fits the sigmoid to the cumulative weight curve. The (database,
 * k) constructor keeps the k smallest nearest-instance distances per object pair as k distance
 * tables. It then alternates between averaging the k sigmoids into target similarities and
 * refitting each table's sigmoid, and finally keeps the first table's parameters in param.
 */
package dm.algorithms;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.database.Database;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.dot;
import dm.util.LM;
import dm.util.PriorityQueue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * Learns the parameters (a, b) of a sigmoid mapping an instance distance d to
 * a similarity: 1 / (1 + exp(a * d + b)).
 */
public class MiInstanceDistLearner {

	/**
	 * Every COMPRESSION-th sorted sample becomes a fitting point; with 1, all 2000 samples are
	 * used, and with 2, 1000 would be.
	 */
	public static final int COMPRESSION = 1;

	/**
	 * Lower bound for NormVert, so that a product of two densities far in a tail never becomes
	 * zero and drops out of the cumulative curve.
	 */
	public static double SMOOTHER = 0.00001;

	private static double SQRT_2PI = Math.sqrt(2 * Math.PI);

	/**
	 * Result as {a, b}; it is overwritten by fitSigmoid, initParam and initParam2, so each call to
	 * those replaces the previous fit.
	 */
	public double[] param;

	/**
	 * Index 0 holds the mean and index 1 the variance (not the standard deviation) of the
	 * distances between objects of the same class.
	 */
	double[] simParam;

	double[] dissimParam;

	/**
	 * Unseeded, so repeated runs on the same data can give slightly different parameters.
	 */
	Random rand = new Random();

	public MiInstanceDistLearner(Database[] trainDB) {
		double sum = 0;
		for (int c = 0; c < trainDB.length; c++)
			sum += trainDB[c].getCount();
		System.out.println("Kernel-Tunining: Training on " + sum
				+ " instances!");
		initParam2(trainDB);
	}

	/**
	 * Keys in every distance map have the form "objKey1;objKey2", and all k maps share the same
	 * keys, which calcVariance and updateModell rely on.
	 */
	@SuppressWarnings("unchecked")
	public MiInstanceDistLearner(Database trainDB, int k) {
		double sum = 0;
		System.out.println("Kernel-Tunining: Training on " + trainDB.getCount()
				+ " instances!");
		Map<String, Double>[] instDists = new HashMap[k];
		for (int x = 0; x < k; x++)
			instDists[x] = new HashMap<String, Double>();
		this.fillDistances(instDists, trainDB);
		System.out.println("Distances selected " + k + " x "
				+ instDists[0].size());
		// initialise Sigmoids !
		double[][] curModel = this.InitModel(instDists);
		System.out.println("Parallel Models initialized !");
		double oldVar = Double.MAX_VALUE;
		double newVar = Double.MAX_VALUE;
		int counter = 0;
		// The first pass always continues, because oldVar starts at Double.MAX_VALUE; later passes
		// stop once the average variance falls by 0.001 or less, or after 100 iterations.
		do {
			System.out.println("Iteration " + (counter++));
			oldVar = newVar;
			// calculate Variance: and estimate Probabilities
			Map target = new HashMap<String, Double>();
			newVar = this.calcVariance(curModel, instDists, target);
			System.out.println("OldVariance " + oldVar + " new Var " + newVar);
			System.out.println("Object Similarities estimated");
			// update Model: optimize similarity of Sigmoids
			curModel = this.updateModell(target, instDists);
			System.out.println("Modell updated");

		} while ((oldVar - newVar > 0.001) && (counter < 100));
		// curModel was refit after the last variance check, so param comes from the newest model
		// of the first table.
		param = curModel[0];
	}

	/**
	 * Refits each table's sigmoid from target similarities: each distance counts toward the
	 * similar moments with weight sim and toward the dissimilar moments with weight 1 - sim. For
	 * example, a distance of 3 with sim 0.25 adds 0.75 to sumSim, 2.25 to sqrSumSim, 2.25 to
	 * sumDissim and 6.75 to sqrSumDissim.
	 */
	private double[][] updateModell(Map target, Map[] instDists) {
		double[][] result = new double[instDists.length][2];
		for (int r = 0; r < instDists.length; r++) {
			Iterator iter = instDists[r].entrySet().iterator();
			double sumSim = 0.0;
			double sqrSumSim = 0.0;
			double simWeight = 0.0;
			double sumDissim = 0.0;
			double sqrSumDissim = 0.0;
			double dissimWeight = 0.0;

			int count = 0;
			while (iter.hasNext()) {
				Map.Entry<String, Double> me = (Map.Entry<String, Double>) iter
						.next();
				String key = me.getKey();
				double dist = me.getValue().doubleValue();
				// Fails if a key of this table is absent from target; target is filled from the
				// keys of table 0, which match every table when fillDistances filled all k tables
				// for each pair.
				double sim = ((Double) target.get(key)).doubleValue();
				sumSim += dist * sim;
				sqrSumSim += sim * dist * dist;
				simWeight += sim;
				double dissim = 1.0 - sim;
				sumDissim += dissim * dist;
				sqrSumDissim += dissim * dist * dist;
				dissimWeight += dissim;
			}
			double sMean = sumSim / simWeight;
			// Weighted variance computed as E[d²] - mean².
			double sVar = sqrSumSim / simWeight - sMean * sMean;
			double dMean = sumDissim / dissimWeight;
			double dVar = sqrSumDissim / dissimWeight - dMean * dMean;
			result[r] = this.fitSigmoid(sMean, sVar, dMean, dVar);
			System.out.println("Model in Rep " + r + ": a " + result[r][0]
					+ " b " + result[r][1]);
		}
		return result;
	}

	/**
	 * For each object pair, turns the k distances into k sigmoid outputs, stores their mean as the
	 * pair's target similarity, and returns the average over all pairs of their population
	 * variance. For example, outputs 0.2 and 0.6 give mu 0.4 and a variance of (0.04 + 0.36) / 2 -
	 * 0.16 = 0.04.
	 */
	private double calcVariance(double[][] curModel, Map[] instDists,
			Map target) {
		double result = 0.0;
		double all = 0.0;
		Iterator iter = instDists[0].keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			double sum = 0.0;
			double sqrSum = 0.0;
			for (int m = 0; m < curModel.length; m++) {
				double dist = ((Double) instDists[m].get(key)).doubleValue();
				double val = this.sigmoid(dist, curModel[m]);
				sum += val;
				sqrSum += val * val;
			}
			double l = curModel.length;
			double mu = sum / l;
			double var = sqrSum / l - mu * mu;
			target.put(key, Double.valueOf(mu));
			result += var;
			all++;
		}
		return result / all;
	}

	/**
	 * With a = 2 and b = -4, a distance of 2 gives exp(0) = 1 and so a similarity of 0.5; larger
	 * distances lower the value when a is positive.
	 */
	private double sigmoid(double dist, double[] param) {
		return (1.0 / (1.0 + Math.exp(param[0] * dist + param[1])));
	}

	// initialize each representation and return their Sigmoid-Params
	private double[][] InitModel(Map[] instDists) {

		// Table r is split by rank: the first 10% of its distances, in the order the queue yields
		// them, form the similar group and the rest the dissimilar group. Their means and
		// variances then seed fitSigmoid.
		double[][] result = new double[instDists.length][2];
		for (int r = 0; r < instDists.length; r++) {
			PriorityQueue q = new PriorityQueue(instDists[0].size());
			Iterator iter = instDists[r].values().iterator();
			while (iter.hasNext()) {
				q.add(((Double) iter.next()).doubleValue(), null);
			}
			double sumSim = 0;
			double sqrSumSim = 0;
			double sumDissim = 0;
			double sqrSumDissim = 0;
			// With 45 pairs, (int) 4.5 gives 4 similar distances and 41 dissimilar ones.
			int threshold = (int) (q.size() * 0.1); // first 10% of the queue
			// are similar...
			int count = 0;
			while (!q.isEmpty()) {
				double distance = q.firstPriority();
				q.removeFirst();
				if (count < threshold) {
					sumSim += distance;
					sqrSumSim += distance * distance;
				} else {
					sumDissim += distance;
					sqrSumDissim += distance * distance;
				}
				count++;
			}
			double sMean = sumSim / threshold;
			double sVar = sqrSumSim / threshold - sMean * sMean;
			// Turns count from the total into the size of the dissimilar group.
			count -= threshold;
			double dMean = sumDissim / count;
			double dVar = sqrSumDissim / count - dMean * dMean;
			System.out.println("Sim mu" + sMean + " sVar " + sVar
					+ " DissimMu " + dMean + " dVar " + dVar);
			result[r] = this.fitSigmoid(sMean, sVar, dMean, dVar);
			System.out.println("Model in " + r + " a " + result[r][0] + " b "
					+ result[r][1]);

		}
		return result;
	}

	/**
	 * The first pair of arguments gives the distribution that is sampled. Each sample's weight is
	 * the product of both densities, so the weight peaks where the two Gaussians overlap. Reading
	 * the samples in queue order, y is the running share of total weight, rising to exactly 1 at
	 * the last point. LM then fits a and b to these (x, y) points. The method also writes the
	 * result into param.
	 */
	private double[] fitSigmoid(double mean, double var, double mean2,
			double var2) {
		int SAMPLESIZE = 2000;
		PriorityQueue pq = new PriorityQueue(false, SAMPLESIZE);
		int simCounter = 0;
		// fit Sigmoid-Kurve...
		double all = 0.0;
		for (int i = 0; i < SAMPLESIZE; i++) {
			// generate similar Point
			double dist = generateGaussPunkt(mean, var);
			double weight = NormVert(dist, mean, var)
					* NormVert(dist, mean2, var2);

			pq.add(dist, new Double(weight));
			all += weight;
		}
		// Size matches the number of counter values divisible by COMPRESSION, and aCount < size
		// keeps x and y in bounds.
		int size = pq.size() / COMPRESSION;
		double[] x = new double[size];
		double[] y = new double[size];
		double nenner = 0.0;
		int counter = 0;
		int aCount = 0;
		while (!pq.isEmpty()) {
			double dist = pq.firstPriority();
			Double w = (Double) (pq.removeFirst());
			nenner += w.doubleValue();
			if ((counter % COMPRESSION == 0) && (aCount < size)) {
				x[aCount] = dist;
				y[aCount++] = nenner / all;
			}
			counter++;
		}
		param = LM.fitSigmoid(x, y);
		return param;
	}

	@SuppressWarnings("unchecked")
	private String generateKey(String k1, String k2) {
		return k1 + ";" + k2;
	}

	// maps must be initialized
	@SuppressWarnings("unchecked")
	private void fillDistances(Map<String, Double>[] instDists, Database trainDB) {
		DistanceMeasure dist = new EuclidianDistance();
		int counter = 0;
		for (Iterator iter1 = trainDB.objectIterator(); iter1.hasNext();) {
			MultiInstanceObject vect1 = (MultiInstanceObject) iter1.next();
			// valid object: has enough instances...
			if ((vect1.instances().size() < instDists.length))
				continue;
			for (Iterator iter2 = trainDB.objectIterator(); iter2.hasNext();) {
				MultiInstanceObject vect2 = (MultiInstanceObject) iter2.next();
				// valid and not already compared the other way round?
				if ((vect2.instances().size() < instDists.length)
						|| (vect1.getPrimaryKey().compareTo(vect2.getPrimaryKey()) > 0))
					continue;
				PriorityQueue q = new PriorityQueue(false, instDists.length);
				for (Iterator instIter1 = vect1.instances().iterator(); instIter1
						.hasNext();) {
					DataObject inst1 = (DataObject) instIter1.next();
					double best = Double.MAX_VALUE;
					String bKey = "";
					for (Iterator instIter2 = vect2.instances().iterator(); instIter2
							.hasNext();) {
						DataObject inst2 = (DataObject) instIter2.next();
						double val = dist.distance(inst1, inst2);
						if (best > val) {
							best = val;
							bKey = inst2.getPrimaryKey();
						}
					}

					String nKey = generateKey(inst1.getPrimaryKey(), bKey);
					if (q.size() < instDists.length) {
						q.add(best, nKey);
					} else if (q.firstPriority() > best) {
						q.removeFirst();
						q.add(best, nKey);
					}

				}
				// add first ... best distances
				String objKey = generateKey(vect1.getPrimaryKey(), vect2
						.getPrimaryKey());
				int r = 0;
				while (!q.isEmpty()) {
					double val = q.firstPriority();
					instDists[r].put(objKey, new Double(val));
					r++;
					q.removeFirst();
				}

				if (r != instDists.length)
					System.exit(0);
				counter++;
				// Progress uses 200 * counter / n², since about n² / 2 pairs are visited.
				if ((counter % 100) == 0)
					System.out.println((200.0 * counter / (trainDB.getCount() * trainDB
							.getCount()))
							+ " % ");
			}
		}
		System.out.println();
		for (int x = 0; x < instDists.length; x++)
			System.out.println("Rep : " + instDists[x].size());
	}

	/**
	 * Gaussian-style density of x for the given mean and variance, floored at SMOOTHER. A zero
	 * variance is a point mass: it returns 1 at the mean and SMOOTHER elsewhere. With x equal to
	 * the mean and var = 1, the result is 1 / sqrt(2π) ≈ 0.399.
	 */
	public double NormVert(double x, double mean, double var) {
		if (var == 0) {
			if (x == mean)
				return (1);
			else
				return (SMOOTHER);
		}
		double res = 1.0 / (SQRT_2PI * var)
				* Math.exp(-(x - mean) * (x - mean) / (2 * var));
		return Math.max(res, SMOOTHER);
	}

	/**
	 * Same sampling and fitting as fitSigmoid, but the Gaussians come from
	 * determineWeightedGaussians and the result is printed.
	 */
	public void initParam(Database[] trainDB) {
		double allMisses = 0.0;

		determineWeightedGaussians(trainDB);

		int SAMPLESIZE = 2000;
		PriorityQueue pq = new PriorityQueue(false, SAMPLESIZE);
		DistanceMeasure dist = trainDB[0].getDistanceMeasure();

		int simCounter = 0;
		// fit Sigmoid-Kurve...

		for (int i = 0; i < SAMPLESIZE; i++) {
			// generate similar Point
			double dist2 = generateGaussPunkt(simParam[0], simParam[1]);
			double weight = this.NormVert(dist2, simParam[0], simParam[1])
					* this.NormVert(dist2, dissimParam[0], dissimParam[1]);

			pq.add(dist2, new Double(weight));
			allMisses += weight;
		}
		int size = pq.size() / COMPRESSION;
		double[] x = new double[size];
		double[] y = new double[size];
		double nenner = 0.0;
		int counter = 0;
		int aCount = 0;
		while (!pq.isEmpty()) {
			double dist2 = pq.firstPriority();
			Double w = (Double) (pq.removeFirst());
			nenner += w.doubleValue();
			if ((counter % COMPRESSION == 0) && (aCount < size)) {
				x[aCount] = dist2;
				y[aCount++] = nenner / allMisses;
			}
			counter++;
		}
		param = LM.fitSigmoid(x, y);
		System.out.println("Param alpha = " + param[0] + " beta " + param[1]);
	}

	// fits the Sigmoid Function to the Gaussians of the minimal distances
	// within and between the classes
	private void initParam2(Database[] trainDB) {
		double allMisses = 0.0;

		determineGaussians(trainDB);

		int SAMPLESIZE = 2000;
		PriorityQueue pq = new PriorityQueue(false, SAMPLESIZE);
		DistanceMeasure dist = trainDB[0].getDistanceMeasure();

		int simCounter = 0;
		// fit Sigmoid-Kurve...

		for (int i = 0; i < SAMPLESIZE; i++) {
			// generate similar Point
			double dist2 = generateGaussPunkt(simParam[0], simParam[1]);
			double weight = this.NormVert(dist2, simParam[0], simParam[1])
					* this.NormVert(dist2, dissimParam[0], dissimParam[1]);

			pq.add(dist2, new Double(weight));
			allMisses += weight;
		}
		int size = pq.size() / COMPRESSION;
		double[] x = new double[size];
		double[] y = new double[size];
		double nenner = 0.0;
		int counter = 0;
		int aCount = 0;
		while (!pq.isEmpty()) {
			double dist2 = pq.firstPriority();
			Double w = (Double) (pq.removeFirst());
			nenner += w.doubleValue();
			if ((counter % COMPRESSION == 0) && (aCount < size)) {
				x[aCount] = dist2;
				y[aCount++] = nenner / allMisses;
			}
			counter++;
		}
		param = LM.fitSigmoid(x, y);
		System.out.println("Param alpha = " + param[0] + " beta " + param[1]);
	}

	private double generateGaussPunkt(double mean, double var) {
		// Scales a standard normal sample by sqrt(var), because var is a variance.
		return (rand.nextGaussian() * Math.sqrt(var) + mean);
	}

	/**
	 * Pairs are visited when the first key compares at most equal to the second, across all class
	 * databases, with self-pairs included. Each pair's smallest instance distance is weighted by
	 * the product of the weights of the two instances that produced it; when several instance
	 * pairs tie for that smallest distance, the first one found keeps its weight. Same-database
	 * pairs feed simParam and the others dissimParam.
	 */
	private void determineWeightedGaussians(Database[] trainDB) {
		dot qMemory = new dot();

		this.simParam = new double[2];
		this.dissimParam = new double[2];
		double simCounter = 0;
		double dissimCounter = 0;
		int all = 0, squaredSum = 0;
		double max = 0;
		DistanceMeasure dist = new EuclidianDistance();
		double min = Double.MAX_VALUE;
		for (int c1 = 0; c1 < trainDB.length; c1++) {
			all += trainDB[c1].getCount();
			squaredSum += trainDB[c1].getCount() * trainDB[c1].getCount();
			for (Iterator iter1 = trainDB[c1].objectIterator(); iter1.hasNext();) {
				MultiInstanceObject vect1 = (MultiInstanceObject) iter1.next();
				for (int c2 = 0; c2 < trainDB.length; c2++) {
					for (Iterator iter2 = trainDB[c2].objectIterator(); iter2
							.hasNext();) {
						MultiInstanceObject vect2 = (MultiInstanceObject) iter2
								.next();
						if (vect1.getPrimaryKey().compareTo(
								vect2.getPrimaryKey()) > 0)
							continue;
						double best = Double.MAX_VALUE;
						double weight = 0.0;
						for (Iterator instIter1 = vect1.instances().iterator(); instIter1
								.hasNext();) {
							DataObject inst1 = (DataObject) instIter1.next();
							for (Iterator instIter2 = vect2.instances()
									.iterator(); instIter2.hasNext();) {
								DataObject inst2 = (DataObject) instIter2
										.next();
								double val = dist.distance(inst1, inst2);
								double aktweight = inst1.getWeight()
										* inst2.getWeight();
								if (val < best) {
									best = val;
									weight = aktweight;
								}
							}
						}
						if (c1 == c2) {
							this.simParam[0] += best * weight;
							this.simParam[1] += best * best * weight;
							simCounter += weight;
						} else {
							this.dissimParam[0] += best * weight;
							this.dissimParam[1] += best * best * weight;
							dissimCounter += weight;
						}
					}
				}
			}
		}
		// Turns the weighted sums into mean and variance (E[d²] - mean²).
		this.simParam[0] /= simCounter;
		this.simParam[1] = (this.simParam[1] / simCounter - this.simParam[0]
				* this.simParam[0]);
		this.dissimParam[0] /= dissimCounter;
		this.dissimParam[1] = (this.dissimParam[1] / dissimCounter - this.dissimParam[0]
				* this.dissimParam[0]);
		System.out.println("Sim Mean " + simParam[0] + " Sim StDev "
				+ Math.sqrt(simParam[1]));
		System.out.println("Dissim Mean " + dissimParam[0] + " Dissim StDev "
				+ Math.sqrt(dissimParam[1]));
		System.out.println("min " + min + " max " + max);

	}

	/**
	 * Unlike the weighted version, this method only uses pairs whose first key is strictly
	 * greater, which excludes self-pairs, and each pair counts once. relevant marks pairs from the
	 * same class database, and those pairs build simParam.
	 */
	private void determineGaussians(Database[] trainDB) {
		dot qMemory = new dot();
		this.simParam = new double[2];
		this.dissimParam = new double[2];
		double simCounter = 0;
		double dissimCounter = 0;
		boolean relevant;
		int all = 0, squaredSum = 0;
		double max = 0;
		DistanceMeasure dist = new EuclidianDistance();
		double min = Double.MAX_VALUE;
		double val;
		for (int c1 = 0; c1 < trainDB.length; c1++) {
			all += trainDB[c1].getCount();
			squaredSum += trainDB[c1].getCount() * trainDB[c1].getCount();
			for (Iterator iter1 = trainDB[c1].objectIterator(); iter1.hasNext();) {
				MultiInstanceObject vect1 = (MultiInstanceObject) iter1.next();
				for (int c2 = 0; c2 < trainDB.length; c2++) {
					relevant = (c1 == c2);
					for (Iterator iter2 = trainDB[c2].objectIterator(); iter2
							.hasNext();) {
						MultiInstanceObject vect2 = (MultiInstanceObject) iter2
								.next();
						if (vect1.getPrimaryKey().compareTo(
								vect2.getPrimaryKey()) <= 0)
							continue;
						double best = Double.MAX_VALUE;
						for (Iterator instIter1 = vect1.instances().iterator(); instIter1
								.hasNext();) {
							DataObject inst1 = (DataObject) instIter1.next();
							for (Iterator instIter2 = vect2.instances()
									.iterator(); instIter2.hasNext();) {
								DataObject inst2 = (DataObject) instIter2
										.next();
								val = dist.distance(inst1, inst2);
								if (best > val)
									best = val;
							}
						}
						if (relevant) {
							this.simParam[0] += best;
							this.simParam[1] += best * best;
							simCounter++;
						} else {
							this.dissimParam[0] += best;
							this.dissimParam[1] += best * best;
							dissimCounter++;
						}
					}
				}
			}

		}
		// Converts the sums into mean and variance; with distances 1 and 3, the mean is 2 and the
		// variance is (1 + 9) / 2 - 4 = 1.
		this.simParam[0] /= simCounter;
		this.simParam[1] = (this.simParam[1] / simCounter - this.simParam[0]
				* this.simParam[0]);
		this.dissimParam[0] /= dissimCounter;
		this.dissimParam[1] = (this.dissimParam[1] / dissimCounter - this.dissimParam[0]
				* this.dissimParam[0]);
		System.out.println("Sim Mean " + simParam[0] + " Sim StDev "
				+ Math.sqrt(simParam[1]));
		System.out.println("Dissim Mean " + dissimParam[0] + " Dissim StDev "
				+ Math.sqrt(dissimParam[1]));
		System.out.println("min " + min + " max " + max);

	}
}
