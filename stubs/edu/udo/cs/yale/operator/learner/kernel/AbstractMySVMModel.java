package edu.udo.cs.yale.operator.learner.kernel;

import edu.udo.cs.yale.example.Attribute;
import edu.udo.cs.yale.example.Example;
import edu.udo.cs.yale.example.ExampleSet;
import edu.udo.cs.yale.operator.OperatorException;

import java.util.Map;

import libsvm.svm;
import libsvm.svm_model;

/**
 * Stand-in for AbstractMySVMModel of YALE 3, which is not served: a support
 * vector model trained by the served libsvm (see JMySVMLearner). The decision
 * function is f(x) = sum_i alpha_i K(x_i, x) + b, alpha_i signed by the class
 * of x_i; f(x) > 0 predicts the positive class.
 */
public class AbstractMySVMModel {

	final svm_model model;
	final Attribute label;
	/** +1 if libsvm's first label is the positive one (or regression), else -1 */
	final double sign;
	/** per training example: the signed alpha */
	final double[] alphas;
	final edu.udo.cs.mySVM.Examples.ExampleSet svmExamples;

	AbstractMySVMModel(svm_model model, Attribute label, double sign, int numExamples,
			Map<Integer, edu.udo.cs.mySVM.Examples.ExampleSet.MeanVariance> meanVariances) {
		this.model = model;
		this.label = label;
		this.sign = sign;
		this.alphas = new double[numExamples];
		int[] svIndices = new int[svm.svm_get_nr_sv(model)];
		svm.svm_get_sv_indices(model, svIndices);
		for (int k = 0; k < svIndices.length; k++)
			alphas[svIndices[k] - 1] = sign * model.sv_coef[0][k];
		this.svmExamples = new edu.udo.cs.mySVM.Examples.ExampleSet(meanVariances, -sign * model.rho[0]);
	}

	public double getAlpha(int index) {
		return alphas[index];
	}

	public edu.udo.cs.mySVM.Examples.ExampleSet getExampleSet() {
		return svmExamples;
	}

	/** the value of the decision function for the (not yet scaled) attribute values */
	double predict(double[] values) {
		double[] x = JMySVMLearner.scale(values, svmExamples.getMeanVariances());
		double[] dec = new double[1];
		svm.svm_predict_values(model, JMySVMLearner.nodes(x), dec);
		return sign * dec[0];
	}

	/**
	 * writes the prediction of each example into the attribute "prediction":
	 * the value of f(x) for a numerical label, else the index of the positive
	 * or negative class.
	 */
	public void apply(ExampleSet exampleSet) throws OperatorException {
		Attribute predicted = exampleSet.createPredictedLabel(label);
		for (Example e : exampleSet) {
			double f = predict(JMySVMLearner.values(e, exampleSet));
			if (label.isNominal())
				e.getDataRow().set(predicted, f > 0 ? label.getPositiveIndex() : label.getNegativeIndex());
			else
				e.getDataRow().set(predicted, f);
		}
	}
}
