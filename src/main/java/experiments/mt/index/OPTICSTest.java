/*
 * Reads feature vectors from an ARFF file into a sequential database and runs an OPTICs scan over
 * it, passing 100.0, 1 and the name opti1. The static OPTICs and AvgLeafArea settings are assigned
 * before the database and the OPTICs instance are created.
 */
package experiments.mt.index;

import dm.algorithms.OPTICs;
import dm.data.database.Database;
import dm.data.featureVector.FeatureVector;

import ir.Seldenex.index.AvgLeafArea;
import ir.Seldenex.index.NewXTvsSeSc;

import java.io.IOException;

public class OPTICSTest 
{
  public static void main(String[] args) throws IOException
  { 
    String arffFile = "/nfs/infdbs/WissProj/Theseus/Data/Caltech_Benchmark/Arff/caltech_5_of_each_class.arff";
    OPTICs.DIRECTORY = "C:/WORK/Theseus/Experimente/optics/";
    String outFileName = "opti1";
    int k = 1;
    
    // Compared with the DBSCAN run, instancesStop is 1000, offset is 1 and dim below is 4.
    AvgLeafArea.instancesStop = 1000; 
    AvgLeafArea.noClassLabel = false; 
    AvgLeafArea.noID = false; 
    AvgLeafArea.offset = 1; 
    AvgLeafArea.saveTree = null;
    AvgLeafArea.split = " ";
    AvgLeafArea.show_progress = false;
    AvgLeafArea.WIN_PREFIX = "P:";
    
    int dim = 4, M = 10, m = 4, mfo = 3;
    double mo = .20;
    NewXTvsSeSc.show_progress = AvgLeafArea.show_progress;
    Database<FeatureVector> db = AvgLeafArea.initSeqDB( dim, arffFile );
    System.out.println( "db read in; size: " + db.getCount() );
    // No XTree is built here, so OPTICs receives the sequential database directly.
    OPTICs o = new OPTICs( db );
    o.scan( 100.0, 1, outFileName );
    
    System.out.println( "DONE" );
  }  
}
