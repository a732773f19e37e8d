package ir.beldelix.statistics;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A class to calculate and store summaries of some values.
 * These values are min, max, mean, standard deviation, var, and count.
 */

public class SummaryItem
{
  private String format = "%s: %12.3f %12.3f %12.3f %12.3f %12d";
  private Logger log = Logger.getLogger(SummaryItem.class.getName());

  double min = Double.MAX_VALUE;
  double max = -Double.MAX_VALUE;
  long count = 0;
  double  x2 = 0.0; // sum of each data point to the power of 2
  double sum = 0.0;
 
  private String name = "";

  boolean isEmpty = true;

  public SummaryItem(){}
  
  /**
   * Constructor for the SummaryItem.
   *
   * @param name the name of the summary Item.
   */
  public SummaryItem(String name)
  {
    if (name == null)
    {
      throw new NullPointerException("name must not be null");
    }
    this.name = name;
  }

  /**
   * Method to add a value to the datapoints to be summarized.
   * @param d a value to add;
   */
  public synchronized void add(double d )
  {
    count++;
    sum += d;
    x2 += d * d;
    min = Math.min(d, min);
    max = Math.max(d, max);
    isEmpty = false;
  }

  /**
   * @return the count
   */
  public long getCount() {
    return count;
  }


  //----------------------------------------------------------------------------
  //-----------------------getter-routines--------------------------------------
  //----------------------------------------------------------------------------

  /**
   * Method which returns current count of the summarized values.
   */
  public long getSize()
  {
    return this.count;
  }

  /**
   * Method which returns minimum of the summarized values.
   */
  public double getMin()
  {
    return min;
  }

  /**
   * Method which returns maximum of the summarized values.
   */
  public double getMax()
  {
    return max;
  }

  public double getMean()
  {
    return sum/count;
  }

  public double getVar()
  {
    double ex = getMean();
    double var = (x2 / count) - (ex * ex);
    if (var < 0 ) {
      if(log.isLoggable(Level.WARNING)){
        String s = String.format("count: %d, X^2: %.3f, X^2/count: %.3f, Sum: %.3f, Mean: %.3f, Mean^2: %.3f, Var: %.3f",
            count,
            x2, 
            x2/count, 
            sum, 
            getMean(),
            getMean() * getMean(), 
            var);
        log.warning("variance is < 0, this MIGHT be a failure (or there is no variance):\n"+s);
      }
      return 0;
    }
    return var;
  }

  public double getStdD()
  {
    return Math.sqrt(getVar());
  }

  public double getSum()
  {
    return sum;
  }

  public void clear()
  {
    min = Double.MAX_VALUE;
    max = -Double.MAX_VALUE;
    count = 0;
    x2 = sum = 0.0;
    isEmpty = true;
  }

  //----------------------------------------------------------------------------
  //-----------------------output-routines--------------------------------------
  //----------------------------------------------------------------------------

  /**
   * Method which returns a string representation of this summary.
   *
   * @return a string containing the summary
   */
  
  public String toString()
  {
    return (isEmpty) ? "[no data]" : (String.format(Locale.ENGLISH, format, name, min, max, getMean(), getStdD(), getCount()));
  }
  
  /**
   * Method which returns a string representation of this summary.
   *
   * @return a string containing the summary
   */

  public String getString()
  {
    return String.format(Locale.ENGLISH, "%s %12.3f %12.3f %12.3f %12.3f %12d", name, min, max, getMean(), getStdD(), getCount());
  }

  /**
   * Method which returns a header describing the columns of the summary.
   *
   * @return a string containing the description
   */
  public static String header()
  {
    return  "min:          max:          mean:         stdev:         count:";
  }

  /**
   * Setter for the format string to be used within the toString-method.
   * @param FORMAT - the format - a string containg format-codes as used in the 
   * Formatter class.
   */
  public void setFormat(String FORMAT){ this.format = FORMAT; }
  
  public String getName() {
    return name;
  }

  /**
   * @param name the name to set
   */
  public void setName(String name) {
    this.name = name;
  }
}
