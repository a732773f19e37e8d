package dm.util;

public class ZCurve
{
	/**
	 * Calculates the z-Value for a higher-dimensional point
	 * @param p a point with int-coordinates in each dimension
	 * @return p's z-value
	 */
	public static long getZValue(int[] p)
	{
		int dim = p.length;
		int bits = 64 / dim;
		long zval = 0;

		for (int i = 0; i < bits; i++)
		{
			for (int j = 0; j < dim; j++)
			{
				zval |= ((long)(
						// check which bit is set in coordinate j-th
						(((long) p[j] >> i) & 1)
						// shift this bit to the next free slot in zval
						) << ((dim * i) + j)
				);
			}
		}
		return zval;
	}
	
}
