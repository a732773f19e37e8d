/*
 * Unlike YALE's learner, which trains with mySVM's own solver, this stub trains with libsvm's
 * svm_train, so the support vectors, alphas and offset b it reports are those libsvm finds.
 */
package edu.udo.cs.yale.operator.learner.kernel;

import edu.udo.cs.mySVM.Examples.ExampleSet.MeanVariance;
import edu.udo.cs.yale.example.Attribute;
import edu.udo.cs.yale.example.AttributeWeights;
import edu.udo.cs.yale.example.Example;
import edu.udo.cs.yale.example.ExampleSet;
import edu.udo.cs.yale.operator.OperatorException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import libsvm.svm;
import libsvm.svm_model;
import libsvm.svm_node;
import libsvm.svm_parameter;
import libsvm.svm_problem;

/**
 * Stand-in for JMySVMLearner of YALE 3 (mySVM by S. Rueping), which is not
 * served: trains a support vector machine with the served libsvm, C-SVC for a
 * nominal label (positive class +1, other -1), epsilon-SVR for a numerical one.
 * Parameters as in YALE: kernel_type (dot, radial, polynomial, neural, and
 * squaredDot = (x*y)^2), kernel_gamma, kernel_degree, kernel_a, kernel_b, C
 * (0: 1/mean of K(x,x), as mySVM does), epsilon, convergence_epsilon,
 * kernel_cache, scale (attributes to mean 0 and variance 1, default true).
 */
public class JMySVMLearner {

	private final Map<String, String> parameters = new HashMap<String, String>();
	private AbstractMySVMModel lastModel;
	private List<Attribute> lastAttributes;

	public JMySVMLearner() {
		parameters.put("kernel_type", "dot");
		parameters.put("kernel_gamma", "1.0");
		parameters.put("kernel_degree", "2");
		parameters.put("kernel_a", "1.0");
		parameters.put("kernel_b", "0.0");
		parameters.put("C", "0.0");
		parameters.put("epsilon", "0.0");
		parameters.put("convergence_epsilon", "0.001");
		parameters.put("kernel_cache", "200");
		parameters.put("scale", "true");
	}

	public void setParameter(String key, String value) {
		parameters.put(key, value);
	}

	private double getDouble(String key) {
		return Double.parseDouble(parameters.get(key));
	}

	/** the values of the regular attributes of the example */
	static double[] values(Example e, ExampleSet exampleSet) {
		List<Attribute> regular = exampleSet.getRegularAttributes();
		double[] v = new double[regular.size()];
		for (int a = 0; a < v.length; a++)
			v[a] = e.getDataRow().get(regular.get(a));
		return v;
	}

	/** the values scaled to mean 0 and variance 1 where a mean and variance is given */
	static double[] scale(double[] values, Map<Integer, MeanVariance> meanVariances) {
		double[] x = values.clone();
		for (int d = 0; d < x.length; d++) {
			MeanVariance mv = meanVariances.get(d);
			if (mv != null)
				x[d] = mv.getVariance() == 0 ? 0 : (x[d] - mv.getMean()) / Math.sqrt(mv.getVariance());
		}
		return x;
	}

	static svm_node[] nodes(double[] x) {
		svm_node[] nodes = new svm_node[x.length];
		for (int d = 0; d < x.length; d++) {
			nodes[d] = new svm_node();
			nodes[d].index = d + 1;
			nodes[d].value = x[d];
		}
		return nodes;
	}

	private svm_parameter createParameter(boolean classification) throws OperatorException {
		svm_parameter param = new svm_parameter();
		param.svm_type = classification ? svm_parameter.C_SVC : svm_parameter.EPSILON_SVR;
		String kernel = parameters.get("kernel_type");
		param.gamma = 1;
		param.coef0 = 0;
		param.degree = 3;
		// Only these five kernel names are accepted here, and any other throws OperatorException;
		// YALE's mySVM learner offers further kernel types, such as anova, which this stub
		// rejects.
		if (kernel.equals("dot"))
			param.kernel_type = svm_parameter.LINEAR;
		else if (kernel.equals("radial")) {
			param.kernel_type = svm_parameter.RBF;
			param.gamma = getDouble("kernel_gamma");
		}
		else if (kernel.equals("polynomial")) {
			param.kernel_type = svm_parameter.POLY;
			param.coef0 = 1;
			param.degree = (int) getDouble("kernel_degree");
		}
		else if (kernel.equals("neural")) {
			param.kernel_type = svm_parameter.SIGMOID;
			param.gamma = getDouble("kernel_a");
			param.coef0 = getDouble("kernel_b");
		}
		else if (kernel.equals("squaredDot")) {
			param.kernel_type = svm_parameter.POLY;
			param.degree = 2;
		}
		else
			throw new OperatorException("kernel_type '" + kernel + "' is not supported");
		param.C = getDouble("C");
		param.p = getDouble("epsilon");
		param.eps = getDouble("convergence_epsilon");
		param.cache_size = getDouble("kernel_cache");
		param.nu = 0.5;
		param.shrinking = 1;
		param.probability = 0;
		param.nr_weight = 0;
		param.weight_label = new int[0];
		param.weight = new double[0];
		return param;
	}

	/** the value of the kernel of libsvm for x with itself */
	private static double selfKernel(svm_parameter param, double[] x) {
		double dot = 0;
		for (double v : x)
			dot += v * v;
		switch (param.kernel_type) {
		case svm_parameter.POLY:
			return Math.pow(param.gamma * dot + param.coef0, param.degree);
		case svm_parameter.RBF:
			return 1;
		case svm_parameter.SIGMOID:
			return Math.tanh(param.gamma * dot + param.coef0);
		default:
			return dot;
		}
	}

	public AbstractMySVMModel learn(ExampleSet exampleSet) throws OperatorException {
		Attribute label = exampleSet.getLabel();
		if (label == null)
			throw new OperatorException("the example set has no label");
		boolean classification = label.isNominal();
		svm_parameter param = createParameter(classification);

		int n = exampleSet.size();
		double[][] x = new double[n][];
		double[] y = new double[n];
		int i = 0;
		for (Example e : exampleSet) {
			x[i] = values(e, exampleSet);
			double l = e.getDataRow().get(label);
			y[i] = classification ? (l == label.getPositiveIndex() ? 1 : -1) : l;
			i++;
		}
		if (n == 0)
			throw new OperatorException("the example set is empty");

		Map<Integer, MeanVariance> meanVariances = new HashMap<Integer, MeanVariance>();
		if (Boolean.parseBoolean(parameters.get("scale"))) {
			for (int d = 0; d < x[0].length; d++) {
				double sum = 0, sumSq = 0;
				for (i = 0; i < n; i++) {
					sum += x[i][d];
					sumSq += x[i][d] * x[i][d];
				}
				double mean = sum / n;
				meanVariances.put(d, new MeanVariance(mean, Math.max(0, sumSq / n - mean * mean)));
			}
		}

		svm_problem prob = new svm_problem();
		prob.l = n;
		prob.y = y;
		prob.x = new svm_node[n][];
		double diag = 0;
		for (i = 0; i < n; i++) {
			double[] xs = scale(x[i], meanVariances);
			prob.x[i] = nodes(xs);
			diag += selfKernel(param, xs);
		}
		if (param.C <= 0)
			param.C = diag > 0 ? n / diag : 1;

		String error = svm.svm_check_parameter(prob, param);
		if (error != null)
			throw new OperatorException(error);
		svm_model model = svm.svm_train(prob, param);

		double sign = 1;
		if (classification && model.label != null && model.label[0] != 1)
			sign = -1;
		lastModel = new AbstractMySVMModel(model, label, sign, n, meanVariances);
		lastAttributes = exampleSet.getRegularAttributes();
		return lastModel;
	}

	/**
	 * the weight of each attribute in the last learned model: w = sum_i
	 * alpha_i x_i over the (scaled) support vectors
	 */
	public AttributeWeights getWeights(ExampleSet exampleSet) throws OperatorException {
		if (lastModel == null)
			throw new OperatorException("no model learned yet");
		svm_model model = lastModel.model;
		double[] w = new double[lastAttributes.size()];
		for (int k = 0; k < model.l; k++)
			for (svm_node node : model.SV[k])
				w[node.index - 1] += lastModel.sign * model.sv_coef[0][k] * node.value;
		AttributeWeights weights = new AttributeWeights();
		for (int a = 0; a < w.length; a++)
			weights.setWeight(lastAttributes.get(a).getName(), w[a]);
		return weights;
	}
}
