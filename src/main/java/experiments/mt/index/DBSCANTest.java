/*
 * Loads feature vectors from an ARFF file into a sequential database, builds an XTree over it,
 * then times DBScan clustering twice with the same eps and min_pts, first over the database and
 * then over the tree. The static AvgLeafArea settings are assigned before either structure is
 * built. A histogram of cluster sizes is printed at the end.
 */
package experiments.mt.index;

import dm.algorithms.cluster.DBScan;
import dm.data.database.Database;
import dm.data.database.xtreeS.XTree;
import dm.data.featureVector.FeatureVector;

import ir.Seldenex.index.AvgLeafArea;
import ir.Seldenex.index.NewXTvsSeSc;
import ir.beldelix.tools.Zeit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DBSCANTest 
{
  public static void main(String[] args) throws IOException
  { 
    String arffFile = "/nfs/infdbs/WissProj/Theseus/Data/Caltech_Benchmark/Arff/caltech_5_of_each_class.arff";
    
    AvgLeafArea.instancesStop = 10000; 
    AvgLeafArea.noClassLabel = false; 
    AvgLeafArea.noID = false; 
    AvgLeafArea.offset = 5; 
    AvgLeafArea.saveTree = null;
    AvgLeafArea.split = " ";
    AvgLeafArea.show_progress = false;
    AvgLeafArea.WIN_PREFIX = "P:";
    
    // dim goes to initSeqDB, while M, m, mfo and mo go with 5 to initXT.
    int dim = 10, M = 10, m = 4, mfo = 3;
    double mo = .20;
    NewXTvsSeSc.show_progress = AvgLeafArea.show_progress;
    Database<FeatureVector> db = AvgLeafArea.initSeqDB( dim, arffFile );
    System.out.println( "db read in; size: " + db.getCount() );
    XTree<FeatureVector> xt = AvgLeafArea.initXT( M, m, mfo, mo, 5, db );
    // These starting values go to the constructor, but eps is then replaced by whatever
    // inputEpsilon returns.
    double eps = 50;
    int min_pts = 10;
    
    // cluster parameters
    DBScan<FeatureVector> dbs = new DBScan<FeatureVector>(xt, eps, min_pts);
    
    eps = dbs.inputEpsilon();
    dbs.setEps( eps );
    // setDb picks the structure that cluster searches, so only the data source differs between the
    // two timed runs.
    dbs.setDb( db );    
    System.out.println( "selected eps=" + eps );
    
    // The same list is passed to both cluster calls.
    List<List<FeatureVector>> clusters = new ArrayList<List<FeatureVector>>();
    Date d = new Date();    
    dbs.cluster( clusters );
    System.out.println( "SequDB took " + Zeit.wieLange( d ) + " (eps=" + eps + ", " + "min_pts=" + min_pts + ")" );
    
    // with XTree 
    dbs.setDb( xt );
    d = new Date();
    dbs.cluster( clusters );
    System.out.println( "XTree  took " + Zeit.wieLange( d ) + " (eps=" + eps + ", " + "min_pts=" + min_pts + ")" );
    
    System.out.println( "DONE: with " + clusters.size() + " clusters" );

    // histogram: cluster size -> number of clusters
    Map<Integer,Integer> hist = new TreeMap<Integer,Integer>();
    // A TreeMap keeps the printed histogram ordered by size; for example, clusters of sizes 3, 3
    // and 7 give {3=2, 7=1}.
    for( List<FeatureVector> l : clusters )
    {
      int s = l.size();
      Integer i = hist.get( s );
      if ( i == null ) hist.put( s, 1 );
      else hist.put( s, i+1 );
    }
      
    System.out.println( hist );
  }
}
