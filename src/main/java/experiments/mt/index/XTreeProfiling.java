/*
 * Checks an XTree against a brute-force scan and prints how its structure changes. regionQuery
 * walks every object of a Database and sorts it into contained and intersecting lists by MBR.
 * rangeTest runs that scan and the tree's own rangeQuery on the same box, times both and compares
 * the two result sets by primary key. deleteXTreeContent empties a tree one object at a time, and
 * test inserts and deletes six 2-D points while printing node counts and the tree. main reads a
 * 4-dimensional database through AvgLeafArea, builds a tree from it and runs rangeTest on five
 * boxes.
 */
package experiments.mt.index;

import dm.data.DataObject;
import dm.data.database.Database;
import dm.data.database.index.mbrtree.MBR;
import dm.data.database.index.mbrtree.MbrObject;
import dm.data.database.xtreeS.XTree;
import dm.data.featureVector.FeatureVector;
import dm.data.featureVector.SqEuclidianDistance;

import ir.Seldenex.index.AvgLeafArea;
import ir.Seldenex.index.NewXTvsSeSc;
import ir.beldelix.tools.Zeit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class XTreeProfiling 
{
  /**
   * Linear baseline that visits each object once through objectIterator, so its cost grows with
   * the database size whatever the box. Returns two lists, index 0 for contained and index 1 for
   * intersecting objects, which is the order rangeTest reads; one object can land in both lists.
   */
  public static <T extends DataObject & MbrObject> List<T>[] regionQuery( Database<T> db, MBR range )
  {
    List<T>[] cont_int = new List[] { new ArrayList<T>(), new ArrayList<T>() };
    
    for ( Iterator<T> it = db.objectIterator(); it.hasNext(); )
    {
      T o = it.next();
      boolean[] ic = range.intersects_contains( o.getMBR() );
      // The first flag fills list 1 and the second fills list 0, a crossed mapping that yields the
      // contained-then-intersecting order. For example, flags {true, false} put the object only
      // into list 1, and {true, true} put it into both.
      if ( ic[0] ) cont_int[1].add( o );
      if ( ic[1] ) cont_int[0].add( o );      
    }
    
    return cont_int;
  }
  
  
  /**
   * Prints the time and list sizes of the scan and then of xt.rangeQuery, and reports for each
   * list whether both hold the same keys. The scan is handed the tree itself, since an XTree is
   * accepted where a Database is expected.
   */
  public static <T extends DataObject & MbrObject> void rangeTest( XTree<T> xt, MBR range ) throws IOException
  {        
    Date jetzt = new Date();
    List<T>[] c_i = regionQuery( xt, range );
    System.out.println( "took " + Zeit.wieLange( jetzt ) + 
                        " c.s()=" + c_i[0].size() + ", i.s()=" + c_i[1].size() );
    
    jetzt = new Date();
    List<T>[] c_i_XT = xt.rangeQuery( range );
    System.out.println( "took " + Zeit.wieLange( jetzt ) + 
                        " c.s()=" + c_i_XT[0].size() + ", i.s()=" + c_i_XT[1].size() );
    
    // are they equal?
    String[] seq = new String[ c_i[0].size() ];
    int i = 0;
    for ( T o : c_i[0] ) seq[ i++ ] = o.getPrimaryKey();
    String[] xtl = new String[ c_i_XT[0].size() ];
    i = 0;
    for ( T o : c_i_XT[0] ) xtl[ i++ ] = o.getPrimaryKey();
    // Both key arrays are sorted because the scan and the tree may return objects in different
    // orders. After sorting, Arrays.equals compares them as multisets, so {"b","a"} and {"a","b"}
    // match, while a key present twice in only one result makes the lengths differ and gives
    // false. Two empty lists give true.
    Arrays.sort( seq );
    Arrays.sort( xtl );
    System.out.println("contained lists: " + Arrays.equals( seq, xtl ) );
    
    // Same comparison for index 1, the intersecting lists; the arrays and the counter i are
    // reused.
    seq = new String[ c_i[1].size() ];
    i = 0;
    for ( T o : c_i[1] ) seq[ i++ ] = o.getPrimaryKey();
    xtl = new String[ c_i_XT[1].size() ];
    i = 0;
    for ( T o : c_i_XT[1] ) xtl[ i++ ] = o.getPrimaryKey();
    Arrays.sort( seq );
    Arrays.sort( xtl );
    System.out.println("intersects lists: " + Arrays.equals( seq, xtl ) );
  }
  
  
  /**
   * Deletes every object of the tree one by one, then prints the count, node numbers by kind, the
   * height and the root size, showing what the structure looks like once emptied.
   */
  public static <T extends DataObject & MbrObject> void deleteXTreeContent( XTree<T> xt ) throws IOException
  {
    int[] dirDat;
        
    // All objects are copied into a separate list first, so the tree is not modified while its own
    // iterator is still walking it.
    LinkedList<T> objects = new LinkedList<T>();
    for ( Iterator<T> it = xt.objectIterator(); it.hasNext(); ) 
      objects.add( it.next() );
    // Timing starts after the copy, so the printed time covers only the delete calls.
    Date jetzt = new Date();
    int delNr = 0;
    while ( !objects.isEmpty() )
    {
      T o = objects.removeFirst();
      xt.delete( o ); 
    }      

    // #instances, node-numbers, heigth, #elems in root, time
    dirDat  = xt.getNumberOfNodes();
    System.out.println( "AFTER Delete:\n" +
                        "#instances: " + xt.getCount() + 
                        "; #directory nodes: " + dirDat[0] +
                        ", #supernodes: " + dirDat[1] +
                        ", #datanodes: " + dirDat[2] +  
                        "; height: " + xt.getHeight() +
                        ", root.s()=" +  xt.getRootEntry().getNode().size() +  
                        "; took " + Zeit.wieLange( jetzt ) );
  }  
  
  
  /**
   * Small run that can be checked by hand. Six 2-D points with keys "1" to "6", all inside the
   * square from (0,0) to (2,2), are inserted one at a time and then deleted by key in the same
   * order. The statistics are printed after each step. The full tree is printed after the first
   * and the sixth insert and after each delete.
   */
  public static void test() throws IOException
  {
    XTree<FeatureVector> xt = new XTree<FeatureVector>( 2, 5, 2, .2, 2, new SqEuclidianDistance() );
      
    int[] dirDat;    
    xt.insert( new FeatureVector( "1", new double[] { 0, 1 } ) );
    
    // #instances, node-numbers, heigth, #elems in root
    dirDat  = xt.getNumberOfNodes();
    System.out.println( "1st: #instances: " + xt.getCount() + 
                        "; #directory nodes: " + dirDat[0] +
                        ", #supernodes: " + dirDat[1] +
                        ", #datanodes: " + dirDat[2] +  
                        "; height: " + xt.getHeight() +
                        ", root.s()=" +  xt.getRootEntry().getNode().size() );
  
    System.out.println( xt.toString() );
    
    xt.insert( new FeatureVector( "2", new double[] { 1, 0 } ) );
    
    // #instances, node-numbers, heigth, #elems in root
    dirDat  = xt.getNumberOfNodes();    
    System.out.println( "2nd: #instances: " + xt.getCount() + 
                        "; #directory nodes: " + dirDat[0] +
                        ", #supernodes: " + dirDat[1] +
                        ", #datanodes: " + dirDat[2] +  
                        "; height: " + xt.getHeight() +
                        ", root.s()=" +  xt.getRootEntry().getNode().size() );
    
    xt.insert( new FeatureVector( "3", new double[] { 1, 2 } ) );
    
    // #instances, node-numbers, heigth, #elems in root
    dirDat  = xt.getNumberOfNodes();
    System.out.println( "3rd: #instances: " + xt.getCount() + 
                        "; #directory nodes: " + dirDat[0] +
                        ", #supernodes: " + dirDat[1] +
                        ", #datanodes: " + dirDat[2] +  
                        "; height: " + xt.getHeight() +
                        ", root.s()=" +  xt.getRootEntry().getNode().size() );
    
    xt.insert( new FeatureVector( "4", new double[] { 0, 0 } ) );
    
    // #instances, node-numbers, heigth, #elems in root
    dirDat  = xt.getNumberOfNodes();
    System.out.println( "4th: #instances: " + xt.getCount() + 
                        "; #directory nodes: " + dirDat[0] +
                        ", #supernodes: " + dirDat[1] +
                        ", #datanodes: " + dirDat[2] +  
                        "; height: " + xt.getHeight() +
                        ", root.s()=" +  xt.getRootEntry().getNode().size() );
    
    xt.insert( new FeatureVector( "5", new double[] { 0, 2 } ) );
    
    // #instances, node-numbers, heigth, #elems in root
    dirDat  = xt.getNumberOfNodes();
    System.out.println( "5th: #instances: " + xt.getCount() + 
                        "; #directory nodes: " + dirDat[0] +
                        ", #supernodes: " + dirDat[1] +
                        ", #datanodes: " + dirDat[2] +  
                        "; height: " + xt.getHeight() +
                        ", root.s()=" +  xt.getRootEntry().getNode().size() );
    
    xt.insert( new FeatureVector( "6", new double[] { 2, 2 } ) );
    
    // #instances, node-numbers, heigth, #elems in root
    dirDat  = xt.getNumberOfNodes();
    System.out.println( "6th: #instances: " + xt.getCount() + 
                        "; #directory nodes: " + dirDat[0] +
                        ", #supernodes: " + dirDat[1] +
                        ", #datanodes: " + dirDat[2] +  
                        "; height: " + xt.getHeight() +
                        ", root.s()=" +  xt.getRootEntry().getNode().size() );    
    System.out.println( xt.toString() );
    
    
    // Deletion here goes by primary key string rather than by object, unlike deleteXTreeContent.
    xt.delete( "1" );
    
    // #instances, node-numbers, heigth, #elems in root
    dirDat  = xt.getNumberOfNodes();
    System.out.println( "-1: #instances: " + xt.getCount() + 
                        "; #directory nodes: " + dirDat[0] +
                        ", #supernodes: " + dirDat[1] +
                        ", #datanodes: " + dirDat[2] +  
                        "; height: " + xt.getHeight() +
                        ", root.s()=" +  xt.getRootEntry().getNode().size() );    
    System.out.println( xt.toString() );
    
    xt.delete( "2" );
    
    // #instances, node-numbers, heigth, #elems in root
    dirDat  = xt.getNumberOfNodes();
    System.out.println( "-2: #instances: " + xt.getCount() + 
                        "; #directory nodes: " + dirDat[0] +
                        ", #supernodes: " + dirDat[1] +
                        ", #datanodes: " + dirDat[2] +  
                        "; height: " + xt.getHeight() +
                        ", root.s()=" +  xt.getRootEntry().getNode().size() );        
    System.out.println( xt.toString() );
    
    xt.delete( "3" );
    
    // #instances, node-numbers, heigth, #elems in root
    dirDat  = xt.getNumberOfNodes();
    System.out.println( "-3: #instances: " + xt.getCount() + 
                        "; #directory nodes: " + dirDat[0] +
                        ", #supernodes: " + dirDat[1] +
                        ", #datanodes: " + dirDat[2] +  
                        "; height: " + xt.getHeight() +
                        ", root.s()=" +  xt.getRootEntry().getNode().size() );        
    System.out.println( xt.toString() );
    
    xt.delete( "4" );
    
    // #instances, node-numbers, heigth, #elems in root
    dirDat  = xt.getNumberOfNodes();
    System.out.println( "-4: #instances: " + xt.getCount() + 
                        "; #directory nodes: " + dirDat[0] +
                        ", #supernodes: " + dirDat[1] +
                        ", #datanodes: " + dirDat[2] +  
                        "; height: " + xt.getHeight() +
                        ", root.s()=" +  xt.getRootEntry().getNode().size() );    
    System.out.println( xt.toString() );    
    
    xt.delete( "5" );
    
    // #instances, node-numbers, heigth, #elems in root
    dirDat  = xt.getNumberOfNodes();
    System.out.println( "-5: #instances: " + xt.getCount() + 
                        "; #directory nodes: " + dirDat[0] +
                        ", #supernodes: " + dirDat[1] +
                        ", #datanodes: " + dirDat[2] +  
                        "; height: " + xt.getHeight() +
                        ", root.s()=" +  xt.getRootEntry().getNode().size() );     
    System.out.println( xt.toString() );    
    
    xt.delete( "6" );
    
    // #instances, node-numbers, heigth, #elems in root
    dirDat  = xt.getNumberOfNodes();
    System.out.println( "-6: #instances: " + xt.getCount() + 
                        "; #directory nodes: " + dirDat[0] +
                        ", #supernodes: " + dirDat[1] +
                        ", #datanodes: " + dirDat[2] +  
                        "; height: " + xt.getHeight() +
                        ", root.s()=" +  xt.getRootEntry().getNode().size() ); 
    System.out.println( xt.toString() );
  }
  
  
  /**
   * The static fields of AvgLeafArea are assigned before initSeqDB and initXT are called.
   * NewXTvsSeSc.show_progress is copied from AvgLeafArea.show_progress so the two hold the same
   * value.
   */
  public static void main(String[] args) throws IOException
  { 
    String arffFile = "/nfs/infdbs/WissProj/Theseus/Data/Caltech_Benchmark/Arff/caltech_5_of_each_class.arff";
    int k = 1;
    
    AvgLeafArea.instancesStop = 100000; 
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
    // dim is 4, matching the four coordinates of each query box passed to rangeTest below.
    Database<FeatureVector> db = AvgLeafArea.initSeqDB( dim, arffFile );
    System.out.println( "db read in; size: " + db.getCount() );
    XTree<FeatureVector> xt = AvgLeafArea.initXT( M, m, mfo, mo, 0, db );
    
    rangeTest( xt, new MBR( new double[] { 0, 0, 0, -3.14 }, new double[] { 30, 30, 10, 3.14 } ) );
    // This box and the next share the lower corner and differ only in the upper bound of the first
    // two coordinates, 55 versus 60. The second box therefore encloses the first, and its counts
    // should be at least as large.
    rangeTest( xt, new MBR( new double[] { 50, 50, 0, -3.14 }, new double[] { 55, 55, 50, 3.14 } ) );
    rangeTest( xt, new MBR( new double[] { 50, 50, 0, -3.14 }, new double[] { 60, 60, 50, 3.14 } ) );
    // The last two boxes cover the same first two ranges, 150 to 260, but differ in the third and
    // fourth coordinates.
    rangeTest( xt, new MBR( new double[] { 150, 150, 10, -1.5 }, new double[] { 260, 260, 25, 1.5 } ) );
    rangeTest( xt, new MBR( new double[] { 150, 150, 0, -1.0 }, new double[] { 260, 260, 10, 1.0 } ) );
        
    System.exit(0);
    
    deleteXTreeContent( xt );
    
    System.out.println( "Deleted!" );
    
    System.exit(0);
    
    // kNN runs on trees built with different offsets
    xt = AvgLeafArea.initXT( M, m, mfo, mo, 5, db );
    NewXTvsSeSc.xtreeKNNRun( xt, k );
    
    xt = AvgLeafArea.initXT( M, m, mfo, mo, 10, db );
    NewXTvsSeSc.xtreeKNNRun( xt, k );
    
    xt = AvgLeafArea.initXT( M, m, mfo, mo, 15, db );
    NewXTvsSeSc.xtreeKNNRun( xt, k );
    
    xt = AvgLeafArea.initXT( M, m, mfo, mo, 25, db );
    NewXTvsSeSc.xtreeKNNRun( xt, k );
  }
  
  
}
