package edu.udo.cs.yale;

import edu.udo.cs.yale.operator.learner.kernel.JMySVMLearner;
import edu.udo.cs.yale.tools.OperatorService;

import java.io.IOException;

/**
 * Stand-in for Yale of YALE 3 (Univ. Dortmund), which is not served: init
 * registers the operators this stand-in offers (the mySVM learner, which hands
 * on to libsvm). Only the members used by dm.algorithms.yale.
 */
public class Yale {

	public static void init() throws IOException {
		OperatorService.registerOperator("JMySVMLearner", JMySVMLearner.class);
	}
}
