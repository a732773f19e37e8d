package edu.udo.cs.yale.tools;

import edu.udo.cs.yale.operator.OperatorCreationException;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for OperatorService of YALE 3, which is not served: creates the
 * operators registered by Yale.init() by name. Only the members used by
 * dm.algorithms.yale.
 */
public class OperatorService {

	private static final Map<String, Class<?>> operators = new HashMap<String, Class<?>>();

	public static void registerOperator(String name, Class<?> operatorClass) {
		operators.put(name, operatorClass);
	}

	public static Object createOperator(String name) throws OperatorCreationException {
		Class<?> c = operators.get(name);
		if (c == null)
			throw new OperatorCreationException("No operator '" + name + "' registered (Yale.init() called?)");
		try {
			return c.newInstance();
		} catch (Exception e) {
			throw new OperatorCreationException("Cannot create operator '" + name + "': " + e);
		}
	}
}
