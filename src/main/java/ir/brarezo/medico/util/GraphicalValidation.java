/*
 * Computes retrieval statistics for a database once, in the constructor, and then derives plots
 * and summary numbers from the stored result. The constructor trims a fixed list of recall
 * fractions, passes them to Statistics and keeps the returned StatisticalQueryResult. Every other
 * method reads that result, and getAUC and runRecOp also use stats.getK(). The image methods show
 * an error dialog and return null when plotting fails.
 */
package ir.brarezo.medico.util;

import dm.data.database.Database;

import ir.beldelix.statistics.StatisticalQueryResult;
import ir.beldelix.statistics.Statistics;
import ir.beldelix.tools.MySweetQuickPlot;

import java.awt.Image;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.swing.JOptionPane;

public class GraphicalValidation
  {

  private Statistics stats = new Statistics();
  private StatisticalQueryResult sqr;
  private int dbSize;


  /**
   * Run a validation on the given database.
   *
   * @param db the database to validate
   */

  public GraphicalValidation(Database db) throws InterruptedException
    {
    dbSize = db.getCount();

    // Fractions of the database size; only those whose product with dbSize exceeds one survive the
    // loop below.
    double[] bins = new double[] { 0.001d, 0.01d, 0.05d, 0.1d, 0.2d, 0.25d, 0.5d, 1d };

    int i = 0;
    System.out.print("transforming bins from "+Arrays.toString(bins)+" to ");
    // drop the leading bins that would cover at most one object
    while((1d) >= bins[i]*dbSize)
      {
      // Reached only when even the last fraction covers at most one object, which happens when
      // dbSize is at most one.
      if(i == bins.length -1)
        throw new IllegalArgumentException("Cannot validate database of size "+dbSize);
      i++;
      if(dbSize*bins[i] > 1)
        {
        bins = Arrays.copyOfRange(bins, i, bins.length);
        System.out.println(Arrays.toString(bins));
        break;
        }
      }


    stats.setRecallBins(bins);
    sqr = stats.getStatistics(db);
    assert sqr != null;
    }

  /**
   * Plots precision over recall for the statistics computed by the constructor.
   *
   * @return The PR-Image
   */


  public Image runPrecRec() throws InterruptedException
    {
    // Copies the bins in order into parallel arrays, with recall on the x axis.
    ArrayList<StatisticalQueryResult.PRTuple> bins = sqr.pRFixBins;

    double[] prec = new double[bins.size()];
    double[] rec = new double[bins.size()];

    int i = 0;
    for(StatisticalQueryResult.PRTuple pRTuple : bins)
      {
      prec[i] = pRTuple.precision;
      rec[i++] = pRTuple.recall;
      }

    MySweetQuickPlot qp = new MySweetQuickPlot(rec, prec, "Precision Recall Curve", "Recall", "Precision");
    qp.setBorders(new double[] { 0, 1, 0, 1 });

    try
      {
      return qp.getQPImage();
      }
    catch (MalformedURLException ex)
      {
      JOptionPane.showMessageDialog(null, "MalformedURLException:\n" + ex.getMessage(), "Exception", JOptionPane.ERROR_MESSAGE);
      }
    catch (Exception ex)
      {
      JOptionPane.showMessageDialog(null, "Exception in runPrecRec:\n" + ex.getMessage(), "Exception", JOptionPane.ERROR_MESSAGE);
      }

    return null;
    }

  public double getMAP()
    {
    return sqr.meanAveragePrecision;
    }

  public double getNNAcc()
    {
    return sqr.nnAccuracy;
    }

  public double getAUC()
    {
    ArrayList<StatisticalQueryResult.PRTuple> bins = sqr.pRFixBins;

    // Estimates relevant objects among the K results as K times the last bin's precision. For
    // example, K 10 and precision 0.3 give pos 3 and neg 7.
    double pos = stats.getK()*bins.get(bins.size()-1).precision;
    double neg = stats.getK() - pos;
    // Degenerate cases return fixed areas, which also keeps neg from being a divisor below.
    if(pos == 0d) return 0d;
    else if (neg == 0d) return 1d;


    double fpr, rec;

    double oldFPR = 0;
    double oldREC = 0;

    double auc = 0;

    int i = 1;


    // trapezoidal integration of the ROC curve
    for(StatisticalQueryResult.PRTuple pRTuple : bins)
      {
      // Retrieved count is recall*pos/precision, true positives recall*pos, and false positives
      // their difference. With recall 0.5, pos 3 and precision 0.6, 2.5 minus 1.5 leaves 1, so fpr
      // is 1/7.
      fpr = (pRTuple.recall*pos/pRTuple.precision-pRTuple.recall*pos)/neg;
      rec = pRTuple.recall;
      // Trapezoid from the previous point, starting at the origin (0,0).
      double dx = fpr - oldFPR;
      double avgy = (oldREC + rec) / 2;
      auc += dx * avgy;
      oldFPR = fpr;
      oldREC = rec;
      }

    assert auc <= 1 && auc >= 0;

    return auc;
    }

  public Image runRecOp() throws InterruptedException
    {

    ArrayList<StatisticalQueryResult.PRTuple> bins = sqr.pRFixBins;

    // One extra slot so index 0 stays at the origin and the loop fills from index 1.
    double[] rec = new double[bins.size()+1];
    double[] fpr = new double[bins.size()+1];

    double pos = stats.getK()*bins.get(bins.size()-1).precision;
    double neg = stats.getK() - pos;

    if(pos == 0d)
      {
      // With no positives or no negatives, the curve is drawn as a fixed step shape instead of
      // being computed.
      rec = new double[] {0, 0, 1};
      fpr = new double[] {0, 1, 1};
      }
    else if (neg == 0d)
      {
      rec = new double[] {0, 1, 1};
      fpr = new double[] {0, 0, 1};
      }
    else
      {
      int i = 1;

      for(StatisticalQueryResult.PRTuple pRTuple : bins)
        {
        fpr[i] = (pRTuple.recall*pos/pRTuple.precision-pRTuple.recall*pos)/neg;
        rec[i++] = pRTuple.recall;
        }

      assert fpr[i - 1] == 1;
      }


    MySweetQuickPlot qp = new MySweetQuickPlot(fpr, rec, "Receiver-Operator Characteristic", "False-positive rate", "True-positive rate");
    qp.setBorders(new double[] { 0, 1, 0, 1 });

    try
      {
      return qp.getQPImage();
      }
    catch (MalformedURLException ex)
      {
      JOptionPane.showMessageDialog(null, "MalformedURLException:\n" + ex.getMessage(), "Exception", JOptionPane.ERROR_MESSAGE);
      }
    catch (Exception ex)
      {
      JOptionPane.showMessageDialog(null, "Exception in runPrecRec:\n" + ex.getMessage(), "Exception", JOptionPane.ERROR_MESSAGE);
      }

    return null;
    }


  }
