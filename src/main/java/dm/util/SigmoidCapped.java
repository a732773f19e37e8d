package dm.util;

/**
 * Class for modelling a Sigmoid learning function
 * f(x|a) = maxValue *ence^{- (a_1*x + a_2)}/(1 + ence^{- (a_1*x + a_2)})
 * @see LMfunc
 * @see LMdriver
 */
public class SigmoidCapped implements LMfunc
{
	private double mMaxValue;
	
	/**
	 * Constructor
	 * @param pMaxValue - the capping value
	 */
	public SigmoidCapped(double pMaxValue)
	{
		mMaxValue = pMaxValue;
	}
	
    /**
     * Evaluation of this class function.
     * @param x - data values vector
     * @param a - function parameter vector
     * @return double - function value 
     */
    public double val(double[] x, double[] a)
    {
    	if (a.length != 2 || x.length != 1) System.exit(1);
    	return mMaxValue * (1.0/(1.0+Math.exp(a[0]*x[0]+a[1])));
    }

    /**
     * The partial derivation of the function.
     * @param x - data values vector
     * @param a - function parameter vector
     * @param ak - number of the parameter for that the derivation is calculated (beginning with 0)
     * @return double - function value of derivation
     */
    public double grad(double[] x, double[] a, int ak)
    {
    	if (ak == 0)
    	{
    		// derivation by a[0]:
    		// -maxValue * x_0*ence^{a_0*x_0+a_1}/(1+ence^{a_0*x_0+a_1})^2
    		double zaehler = mMaxValue * x[0] * Math.exp(a[0]*x[0] + a[1]);
    		double nenner = 1 + Math.exp(a[0]*x[0] + a[1]);
    		nenner *= nenner;
    		return (-zaehler / nenner);
    	}
    	else if (ak == 1)
    	{
    		// derivation by a[1]:
    		// -maxValue * ence^{a_0*x_0+a_1}/(1+ence^{a_0*x_0+a_1})^2
    		double zaehler = mMaxValue * Math.exp(a[0]*x[0] + a[1]);
    		double nenner = 1 + Math.exp(a[0]*x[0] + a[1]);
    		nenner *= nenner;
    		return (-zaehler / nenner);
    	}
    	else
    	{
    		System.exit(1);
    		return 0.0;
    	}
    }

    /**
     * Sets initial values of the paramters.
     * @return double[] - initial values
     */
    public double[] initial()
    {
    	double[] initial = {0, 2};
        return initial;
    }	

	public Object[] testdata()
	{
		System.out.println("Warningn: Method not implemented!");
		return null;
	}
}
