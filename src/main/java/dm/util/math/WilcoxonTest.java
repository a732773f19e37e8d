package dm.util.math;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class WilcoxonTest {

	/**
	 * do_del truncates to a multiple of 1/SIXTEEN.
	 */
	private static double SIXTEEN = 16;
	private static double M_SQRT_32 = 5.656854249492380195206754896838;
	private static double M_1_SQRT_2PI = 0.398942280401432677939946059934;
	private static double DBL_EPSILON = 1e-5;


	public static double pnorm(double x, double mu, double sigma, boolean lower_tail, boolean log_p) {
		// One-element arrays carry both tails back out of pnorm_both.
		double[] p = new double[1];
		double[] cp = new double[1];
		p[0] = 0.0;
		cp[0] = 0.0;
		// Zero sigma yields a step at mu; a negative sigma ends the whole process with exit code
		// 1.
		if (sigma <= 0) {
			if (sigma < 0) {
				System.err.println("error: stddev for function \"pnorm\" may not be negative!");
				System.exit(1);
			}
			return x < mu ? 0 : 1;
		}
		p[0] = (x - mu) / sigma;
		x = p[0];
		pnorm_both(x, p, cp, lower_tail ? 0 : 1, log_p);
		return lower_tail ? p[0] : cp[0];
	}


	private static void pnorm_both(double x, double[] cum, double[] ccum, int i_tail, boolean log_p) {
		double eps, xden, xnum, xsq, temp;
		double y;
		int i;
		/* i_tail in {0,1,2} means: "lower", "upper", or "both" :
		   if(lower) return  *cum := P[X <= x]
		   if(upper) return *ccum := P[X > x] = 1 - P[X <= x]
		*/
		double[] a = {
			    2.2352520354606839287,
			161.02823106855587881,
			1067.6894854603709582,
			18154.981253343561249,
			0.065682337918207449113
		};
		double[] b = {
			   47.20258190468824187,
			  976.09855173777669322,
			10260.932208618978205,
			45507.789335026729956
		};

		/* for |x| > 0.67448975*/
		double[] c = {
			0.39894151208813466764,
			8.8831497943883759412,
			93.506656132177855979,
			597.27027639480026226,
			2494.5375852903726711,
		    6848.1904505362823326,
			11602.651437647350124,
			9842.7148383839780218,
		    1.0765576773720192317e-8
		};
		double[] d = {
			  22.266688044328115691,
			 235.38790178262499861,
			1519.377599407554805,
			6485.558298266760755,
		   18615.571640885098091,
			 34900.952721145977266,
			 38912.003286093271411,
			 19685.429676859990727
		};

		/* for |x| > sqrt(32)*/
		double[] p = {
			     0.21589853405795699,
			     0.1274011611602473639,
			     0.022235277870649807,
			     0.001421619193227893466,
			     2.9112874951168792e-5,
			     0.02307344176494017303
		};
		double[] q = {
			     1.28426009614491121,
			     0.468238212480865118,
			     0.0659881378689285515,
			     0.00378239633202758244,
				 7.29751555083966205e-5
		};

		eps = DBL_EPSILON * 0.5;
		// i_tail 0 fills only cum, 1 only ccum, 2 both.
		boolean lower = i_tail != 1;
		boolean upper = i_tail != 0;

		y = Math.abs(x);
		if (y <= 0.67448975) {/* qnorm(3/4) = .6744.... */
			// Below eps/2 the x^2 terms are dropped and temp reduces to x * a[3] / b[3].
			if (y > eps) {
				xsq = x * x;
				xnum = a[4] * xsq;
				xden = xsq;
				for (i = 0; i < 3; ++i) {
					xnum = (xnum + a[i]) * xsq;
					xden = (xden + b[i]) * xsq;
				}
			}
			else {
				xnum = xden = 0.0;
			}
			// The rational function in x^2 gives P[X <= x] - 0.5 near the centre, so the two tails
			// are 0.5 plus or minus temp.
			temp = x * (xnum + a[3]) / (xden + b[3]);
			if (lower) {
				cum[0] = 0.5 + temp;
			}
			if (upper) {
				ccum[0] = 0.5 - temp;
			}
			if (log_p) {
				if (lower) {
					cum[0] = Math.log(cum[0]);
				}
				if (upper) {
					ccum[0] = Math.log(ccum[0]);
				}
			}
		}
		else if (y <= M_SQRT_32) {
			/* Evaluate pnorm for 0.674.. = qnorm(3/4) < |x| <= sqrt(32) ~= 5.657 */

			xnum = c[8] * y;
			xden = y;
			for (i = 0; i < 7; ++i) {
				xnum = (xnum + c[i]) * y;
				xden = (xden + d[i]) * y;
			}
			// This rational function in |x| is later multiplied by the density factor in do_del to
			// give the tail beyond |x|.
			temp = (xnum + c[7]) / (xden + d[7]);

			do_del(y, log_p, cum, ccum, temp, x, upper, lower);
			// do_del left the tail beyond |x| in cum; for x > 0 that is the upper tail, so it is
			// moved to ccum and the lower tail to cum.
			swap_tail(x, temp, cum, ccum, lower);
		}
		else if (log_p || (lower && -37.5193 < x && x < 8.2924) || (upper && -8.2924 < x && x < 37.5193)) {
			/* Evaluate pnorm for x in (-37.5, -5.657) union (5.657, 37.5) */
			xsq = 1.0 / (x * x);
			xnum = p[5] * xsq;
			xden = xsq;
			for (i = 0; i < 4; ++i) {
				xnum = (xnum + p[i]) * xsq;
				xden = (xden + q[i]) * xsq;
			}
			temp = xsq * (xnum + p[4]) / (xden + q[4]);
			// Asymptotic tail: (1/sqrt(2*pi) minus a correction in 1/x^2) divided by |x|, before
			// the density factor.
			temp = (M_1_SQRT_2PI - temp) / y;

			// x is passed instead of y, which gives the same result because do_del only uses the
			// square of its first argument.
			do_del(x, log_p, cum, ccum, temp, x, upper, lower);
			swap_tail(x, temp, cum, ccum, lower);
		}
		else {/* no log_p , large x such that probs are 0 or 1 */
			// Outside the bounds tested above, and without log_p, the result is returned as
			// exactly 0 or 1.
			if (x > 0) {
				cum[0] = 1.0;
				ccum[0] = 0.0;
			}
			else {
				cum[0] = 0.0;
				ccum[0] = 1.0;
			}
		}
	}

	public static double wilcoxon(double[] x, double[] y) {
		return wilcoxon(x, y, 0);
	}

	/**
	 * Calculates the Wilcoxon test. This is an approximation algorithm that
	 * approximates the p-value.
	 * 
	 * @param alternative a value less than 0 for the null hypothesis being
	 *        less; zero for not equal; greater than 0 for greater than
	 * @return the approximate p-value
	 */
	public static double wilcoxon(double[] x, double[] y, int alternative) {
		long xl = x.length, yl = y.length;

		//smaller sized array goes first as x
		//Note: this may change whether the alternative is greater or less!
		if (xl > yl) {
			double[] xt = x;
			x = y;
			y = xt;
			xl = x.length;
			yl = y.length;
			if (alternative != 0) {
				alternative = -alternative;
			}
		}

		//TODO: a full rank will be done here but it will only need to go halfway 
		//      until we get to the end of x. This will save a small amount of time.
		//      Hopefully the sort is not the big drain.
		double[] toSort = Arrays.copyOf(x, (int)(xl + yl));
		for(int i = 0; i < y.length; i++){
			toSort[(int)(xl + i)] = y[i];
		}
		Arrays.sort(toSort);
		Map<Double,Double> rankMap = new TreeMap<Double, Double>();
		
		//calc the rankings and ties along the way
		//the tie correction is the sum of t_i(t_i-1)(t_i+1) over all groups
		//of t_i tied values; non-ties contribute nothing
		double now = toSort[0];
		int start = 0;
		int tieCorrection = 0;
		for(int i = 1; i < xl + yl; i++){
			int numTies = 1;
			// Equal values are counted by ==, and the TreeMap keys below are compared with
			// Double.compareTo, so every tied value shares one map entry and one rank.
			while(i < xl + yl && now == toSort[i]) { i++; numTies++; }
			if(numTies > 1) {
				tieCorrection += (numTies*numTies*numTies-numTies);
			}
			// The tie run occupies 1-based ranks start+1..i, so each member gets their average;
			// e.g. sorted {1,2,2,3} ranks 2 as (1+1+3)*0.5 = 2.5.
			rankMap.put(now, (start + 1 + i) * 0.5);
			// A tie run that reaches the end must stop here; the outer i++ would otherwise step
			// past the array.
			if(i == (xl + yl)) break;
			now = toSort[i];
			start = i;
		}

		//the last value may not have been ranked in the loop
		if(!rankMap.containsKey(now)) rankMap.put(now, new Double(xl + yl));

		double rsum = 0;
		for (int i = 0; i < xl; i++) {
			rsum += rankMap.get(x[i]);
		}

		double pval = -1.0;
		double pval2 = -1.0;
		
		// Subtracts the null mean of the rank sum, xl*(N+1)/2; e.g. xl = 5, yl = 10 gives 5*16/2 =
		// 40.
		double z = rsum - (xl*(xl+1) + xl*yl)/2.0;

		// Tie-corrected spread of the rank sum: sqrt(xl*yl/12 * ((N+1) - sum(t^3-t)/(N(N-1))));
		// with no ties this is sqrt(xl*yl*(N+1)/12).
		double sigma = Math.sqrt(xl*yl/12.0*((xl + yl + 1) - (double)tieCorrection / ((xl+yl)*(xl+yl-1))));

		//continuity correction
		if (alternative == 0) z -= Math.signum(z) * 0.5;
		// One-sided corrections move z a fixed 0.5 against the tested direction.
		if(alternative > 0) z -= 0.5;
		if(alternative < 0) z += 0.5;
		z /= sigma;
		pval = pnorm(z, 0.0, 1.0, true, false);
		pval2 = pnorm(z, 0.0, 1.0, false, false);

		if (alternative == 0) {
			// Two-sided p is twice the smaller tail; z = 0 gives exactly 1.
			return 2 * Math.min(pval, pval2);
		}
		else if (alternative < 0) {
			// The lower tail gives p for alternative < 0 and the upper tail for alternative > 0.
			return pval;
		}
		else {
			return pval2;
		}
	}
	
	/**
	 * Calculates the Wilcoxon test. This is an approximation algorithm that
	 * approximates the p-value.
	 * 
	 * @param alternative a value less than 0 for the null hypothesis being
	 *        less; zero for not equal; greater than 0 for greater than
	 * @return the approximate p-value
	 */
	public static double wilcoxonOlder(double[] x, double[] y, int alternative) {
		long xl = x.length, yl = y.length;

		//smaller sized array goes first as x
		//Note: this may change whether the alternative is greater or less!
		if (xl > yl) {
			double[] xt = x;
			x = y;
			y = xt;
			xl = x.length;
			yl = y.length;
			if (alternative != 0) {
				alternative = -alternative;
			}
		}

		//TODO: a full rank will be done here but it will only need to go halfway 
		//      until we get to the end of x. This will save a small amount of time.
		//      Hopefully the sort is not the big drain.
		double[] toSort = Arrays.copyOf(x, (int)(xl + yl));
		for(int i = 0; i < y.length; i++){
			toSort[(int)(xl + i)] = y[i];
		}
		Arrays.sort(toSort);
		Map<Double,Double> rankMap = new TreeMap<Double, Double>();
		double now = toSort[0];
		int start = 0;
		for(int i = 1; i < xl + yl; i++){
			while(i < xl + yl && now == toSort[i]) i++;
			rankMap.put(now, (start + 1 + i) * 0.5);
			if(i == (xl + yl)) break;
			now = toSort[i];
			start = i;
		}

		//the last value may not have been ranked in the loop
		if(!rankMap.containsKey(now)) rankMap.put(now, new Double(xl + yl));

		double rsum = 0;
		for (int i = 0; i < xl; i++) {
			rsum += rankMap.get(x[i]);
		}

		double pval = -1.0;
		double pval2 = -1.0;

		double mu = xl * (xl + yl + 1l) / 2.0;
		double sigma = Math.sqrt(xl * yl * (xl + yl + 1l) / 12.0);
		double z = 0.0;

		// No tie correction is applied here; the sign of the 0.5 correction depends only on rsum
		// against N(N+1)/4, whatever the alternative.
		if (rsum > (xl + yl) * (xl + yl + 1) / 4.0) {
			z = (rsum - 0.5 - mu) / sigma;
		}
		else {
			z = (rsum + 0.5 - mu) / sigma;
		}
		pval = pnorm(z, 0.0, 1.0, true, false);
		pval2 = pnorm(z, 0.0, 1.0, false, false);

		if (alternative == 0) {
			return 2 * Math.min(pval, pval2);
		}
		else if (alternative < 0) {
			return pval;
		}
		else {
			return pval2;
		}
	}

	/**
	 * Same ranking and tie correction as the double[] version, for any Comparable elements.
	 */
	public static <T extends Comparable<T>> double wilcoxon(List<T> x, List<T> y, int alternative) {
		long xl = x.size(), yl = y.size();

		//smaller sized list goes first as x
		//Note: this may change whether the alternative is greater or less!
		if (xl > yl) {
			List<T> xt = x;
			x = y;
			y = xt;
			xl = x.size();
			yl = y.size();
			if (alternative != 0) {
				alternative = -alternative;
			}
		}

		//TODO: a full rank will be done here but it will only need to go halfway 
		//      until we get to the end of x. This will save a small amount of time.
		//      Hopefully the sort is not the big drain.
		ArrayList<T> toSort = new ArrayList<T>((int)(xl + yl));
		for(T elm : x) toSort.add(elm);
		for(T elm : y) toSort.add(elm);
		Collections.sort(toSort);
		Map<T,Double> rankMap = new TreeMap<T, Double>();
		
		//calc the rankings and ties along the way
		//the tie correction is the sum of t_i(t_i-1)(t_i+1) over all groups
		//of t_i tied values; non-ties contribute nothing
		T now = toSort.get(0);
		int start = 0;
		int tieCorrection = 0;
		for(int i = 1; i < xl + yl; i++){
			int numTies = 1;
			// Ties are decided by compareTo, and the TreeMap also keys by compareTo, so elements
			// equal under compareTo share one rank.
			while(i < xl + yl && now.compareTo(toSort.get(i)) == 0) { i++; numTies++; }
			if(numTies > 1) {
				tieCorrection += (numTies*numTies*numTies-numTies);
			}
			rankMap.put(now, (start + 1 + i) * 0.5);
			if(i == (xl + yl)) break;
			now = toSort.get(i);
			start = i;
		}

		//the last value may not have been ranked in the loop
		if(!rankMap.containsKey(now)) rankMap.put(now, new Double(xl + yl));

		double rsum = 0;
		for (T elm : x) {
			rsum += rankMap.get(elm);
		}

		double pval = -1.0;
		double pval2 = -1.0;
		
		double z = rsum - (xl*(xl+1) + xl*yl)/2.0;

		double sigma = Math.sqrt(xl*yl/12.0*((xl + yl + 1) - (double)tieCorrection / ((xl+yl)*(xl+yl-1))));

		//continuity correction
		if (alternative == 0) z -= Math.signum(z) * 0.5;
		if(alternative > 0) z -= 0.5;
		if(alternative < 0) z += 0.5;
		z /= sigma;
		pval = pnorm(z, 0.0, 1.0, true, false);
		pval2 = pnorm(z, 0.0, 1.0, false, false);

		if (alternative == 0) {
			return 2 * Math.min(pval, pval2);
		}
		else if (alternative < 0) {
			return pval;
		}
		else {
			return pval2;
		}
	}

	private static void do_del(double X, boolean log_p, double[] cum, double[] ccum, double temp, double x, boolean upper, boolean lower) {
		double xsq, del;
		/* split the exponent to reduce rounding error; ccum = 1 - cum unless log_p */

		xsq = (int) (X * SIXTEEN) / SIXTEEN;
		// X is split as xsq + (X - xsq), so X*X = xsq*xsq + del and exp(-X*X/2) is taken in two
		// factors with less rounding; e.g. X = 2.3 gives xsq = 36/16 = 2.25 and del = 0.05 * 4.55
		// = 0.2275, and 5.0625 + 0.2275 = 5.29.
		del = (X - xsq) * (X + xsq);
		if (log_p) {
			cum[0] = (-xsq * xsq * 0.5) + (-del * 0.5) + Math.log(temp);
			if ((lower && x > 0.) || (upper && x <= 0.)) {
				// In log scale the complement is computed only for the tail the caller asked for,
				// since only then does it need log1p.
				ccum[0] = Math.log1p(-Math.exp(-xsq * xsq * 0.5) * Math.exp(-del * 0.5) * temp);
			}
		}
		else {
			cum[0] = Math.exp(-xsq * xsq * 0.5) * Math.exp(-del * 0.5) * temp;
			ccum[0] = 1.0 - cum[0];
		}
	}

	private static void swap_tail(double x, double temp, double[] cum, double[] ccum, boolean lower) {
		/* swap	 lower <--> upper*/
		if (x > 0.) {
			// cum is replaced only when the lower tail was requested; callers read only the tail
			// they asked for.
			temp = cum[0];
			if (lower) {
				cum[0] = ccum[0];
			}
			ccum[0] = temp;
		}
	}

	/**
	 * Prints normal probabilities and p-values from the three test variants for sample data.
	 */
	public static void main(String[] args) {
		double[] probs = {-4.0, -3.57894736842105, -3.15789473684211, -2.73684210526316, -2.31578947368421, -1.89473684210526, -1.47368421052632, -1.05263157894737, -0.631578947368421, -0.210526315789474, 0.210526315789473, 0.631578947368421, 1.05263157894737, 1.47368421052632, 1.89473684210526, 2.31578947368421, 2.73684210526316, 3.1578947368421, 3.57894736842105, 4.0};
		for (int i = 0; i < probs.length; i++) {
			System.out.print(pnorm(probs[i], 0.0, 1.0, true, false) + " ");
		}
		System.out.println("\n" + pnorm(0.3, 0.0, 1.0, false, false));

		double[] testvect = {1.29012987295891, 0.21164964916011, 0.193297881884247, 0.549184682103134, -0.880503899194315, -0.1349212459919, -1.1580341076776, -1.1193618447525, -0.92125317682897, 0.177509520904772, 1.77283680452804, -0.48687718542546, -1.66907392047171, 2.1842177193222, 0.349752716117774, 0.971960592772305, 0.94197164918153, -0.0907507456626073, -1.47564770202594, 1.35152626552805, -0.750618280012234, -1.30619879503701, 1.2266927355131, 0.603530515971583, 0.395126424820992, 0.677131687404278, -0.897402986877486, -1.1027235259107, -0.124477618660471, -1.19939665093441, -1.03172467634755, -0.40478719368268, 1.18136640408761, 1.54726762355143, -1.94805281632965, 0.447519699366326, 0.0995497182545025, 0.724286228504754, 1.04480176133224, 0.718541962225332, -0.394326760598718, -0.298166673216716, 0.112910678720067, 1.44900187973262, -1.39914953176392, -0.611347189972841, 0.909149567607629, 0.0848270494677771, 0.600313083318223, -1.74831600130657, 0.923068387476045, -0.655946820678025, -0.0640065274488952, -0.225295672457246, 0.331159750898058, -1.46494071623658, 0.0676166379567162, -0.24073103138608, -0.427900184094438, -1.43251377052267, 1.99044398494974, -0.257959914781015, -1.76696328105594, -0.283904795995581, 0.056322102894846, 0.081372547885444, 0.941513929335704, 0.0464193583929165, 1.4572708672214, -1.057339159334, -1.26839497130594, -0.774325053675012, 0.155771102424243, 1.95210112359264, 1.04373160048911, 0.516589698150877, -1.07209824927452, 0.512705676516007, 0.0921170283757489, -2.86146262204981, 0.564036306699189, -0.41018671161199, -0.805881837085507, -0.0543371710118757, -1.03173022204559, 0.394253221603779, 0.0285300793401347, 1.91487235799385, -0.83880150772266, -0.589901976240826, 1.96132858464396, 0.557679077761117, 1.34988168849751, 0.20755860199301, 0.321540463406602, -1.0940722714354, 1.65602013867854, 0.821428506055864, 1.98981041191095, -1.85697215624724};
		double[] testvect2 = {0.895945349648794, 2.42047236660277, 0.895842463996556, 2.278101837879, 2.53942611058308, -0.121789840417267, 1.46355943324035, 1.59785015677731, 1.78600826414452, 4.6922649781928, 1.9191454820411, -0.756579763386325, 3.88189594725281, 1.21083585499765, 2.95385081666204, 1.90827849374313, 1.55888207126573, 3.55786649855501, 1.55734550006193, 2.47312887265667, 3.70933501831531, 1.11390358310367, 2.87901910868399, 2.97950790357272, 1.02670461402045, 1.0143271106922, 2.5145847977739, 1.68895698805926, 2.48470518479949, 1.86325139217921, 0.545417410823796, 2.58542245844195, 2.73324036545262, 3.73993901205926, 2.38974632129056, 0.63657799338572, 1.5234733776379, 2.80386053630578, 2.33662618437128, 1.61672708596474, 1.96444238745513, 3.47384575388667, 2.49230026877391, 2.24301217811242, 2.18538201693011, 4.03585724919918, 3.52775185000992, 1.76988492790702, 2.23959072789107, 1.58520211676949, 2.32606041087576, 0.905711772072973, 1.26361386605388, 1.74500063184672, 2.01337745158798, 0.670342535636704, 1.15150098159477, 2.53256520444899, 2.17902004389039, 3.44647843878642, 2.05225574916506, 1.82199440825096, 2.00627360537813, 3.14418230795979, 4.40603912489021, 1.8555302393437, 0.402063729433802, 3.39044813839174, 1.87809618551494, 2.74131020296027, 2.47952653058267, 1.33535738175624, 1.74607114223301, 2.25088073684666, 2.30176942832481, 0.85344462451034, 1.86606966480126, 1.4832947797486, 1.49176600857677, 2.01820988670105, 1.2547800628633, 4.90023259507007, 1.9622850711572, 1.45427108239926, 0.735375437391343, 1.80403047031166, 1.15120984136096, 1.06073334913874, 2.33644969810171, 3.30627989304899, 2.25543322559618, 1.506045849295, 2.69668572056198, 0.139515757437639, 3.98335912829117, 1.62379639862746, 1.10039066674143, 2.45149832866918, 1.91817672326854, 3.45118254222833};
		System.out.println("larger dists: " + wilcoxon(testvect, testvect2));
		System.out.println("larger dists l: " + wilcoxon(testvect, testvect2, -1));
		System.out.println("larger dists g: " + wilcoxon(testvect, testvect2, 1));
		
		System.out.println("old:");
		System.out.println("larger dists: " + wilcoxonOlder(testvect, testvect2, 0));
		System.out.println("larger dists l: " + wilcoxonOlder(testvect, testvect2, -1));
		System.out.println("larger dists g: " + wilcoxonOlder(testvect, testvect2, 1));
		
		double[] tv = {0.8, 0.83, 1.89, 1.04, 1.45, 1.38, 1.91, 1.64, 0.73, 1.46};
		double[] tv2 = {1.15, 0.88, 0.9, 0.74, 1.21};

		System.out.println("unequal sizes: " + wilcoxon(tv, tv2));
		System.out.println("unequal sizes: " + wilcoxon(tv, tv2, -1));

		tv = new double[]{1.83, 0.5, 1.62, 2.48, 1.68, 1.88, 1.55, 3.06, 1.3};
		tv2 = new double[]{0.878, 0.647, 0.598, 2.05, 1.06, 1.29, 1.06, 3.14, 1.29};

		System.out.println("equal sizes: " + wilcoxon(tv, tv2));
		System.out.println("equal sizes: " + wilcoxon(tv, tv2, -1));
		System.out.println(DBL_EPSILON + ", " + M_1_SQRT_2PI + ", " + M_SQRT_32);
		
		List<Double> ltv = new ArrayList<Double>(tv.length);
		List<Double> ltv2 = new ArrayList<Double>(tv2.length);
		for(int i = 0; i<tv.length;i++) ltv.add(tv[i]);
		for(int i = 0; i<tv2.length;i++) ltv2.add(tv2[i]);
		System.out.println("equal sizes: " + wilcoxon(ltv, ltv2, 0));
		System.out.println("equal sizes: " + wilcoxon(ltv, ltv2, -1));
	}
}
