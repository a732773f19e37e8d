package dm.data.generator;

import dm.data.database.Database;
import dm.data.featureVector.properties.PropertyFeatureVector;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * Take gSpan output, and convert to ARFF format
 */
public class GSpan2Arff {

  /**
   * If set, this String will be appended to the relation name of the ARFF file.
   */
  public static String dataSetName = null;
  
  /**
   * Separator between values in data set.
   */
  public static String ARFF_SEPARATOR = "\t";
  
  /**
   * Give a sparse ARFF file
   */
  public static boolean SPARSE = false;
  
  /**
   * Read GSpan output into Database and then write the Database in desired (sparse) ARFF format.
   *
   * @param gSpanFile parse this file - output of gspan.orig
   * @param classFile parse this file to get the class information
   * @param arffFile write to this file
   * @throws IOException if a error occurs
   */
  public static void gSpanOutput2Arff(String gSpanFile, String classFile, String arffFile) throws IOException {
    // first, read gSpan output
    // determine number of attributes first

    int numAttributes = 0;
    BufferedReader subgraphFile = new BufferedReader(new FileReader(gSpanFile));
    while (subgraphFile.readLine() != null) {
      numAttributes++;
    }
    subgraphFile.close();
    
    Database<PropertyFeatureVector> db = GSpan2AttrInstances.parseGSpanOutput(gSpanFile, classFile, numAttributes);
    System.out.println("database of " + db.getCount() + " read in");

    // second, write the database to the .arff file
    StringBuffer header = new StringBuffer();
    header.append("@relation gSpanOutput" + (dataSetName == null? "" : "_" + dataSetName) + "\n\n");
    header.append("@attribute id String\n");
    for (int i = 0; i < numAttributes; i++) {
      header.append("@attribute d" + i + " numeric\n");
    }
    // get all the different classes
    Set <Integer>classes = new HashSet<Integer>();
    Iterator<PropertyFeatureVector> objects = db.objectIterator();
    while (objects.hasNext()) {
      PropertyFeatureVector obj = objects.next();
      classes.add(obj.getClassNr());
    }
    Integer[] classesSorted = new Integer[classes.size()];
    classes.toArray(classesSorted);
    Arrays.sort(classesSorted);

    header.append("@attribute class {"+classesSorted[0]);
    for (int i = 1; i < classesSorted.length; i++) {
      header.append(", "+classesSorted[i]);
    }
    header.append("}\n\n");
    header.append("@data\n");

    BufferedWriter out = null;
    out = new BufferedWriter(new FileWriter(arffFile));
    out.write(header.toString());
    // Iterator over objects in DB
    objects = db.objectIterator();
    while (objects.hasNext()) {
      // next data object
      PropertyFeatureVector obj = objects.next();
      String instance;
      // NOTE: assumes all values as integers
      if (SPARSE) { // sparse format
        instance = "{0 " + obj.getPrimaryKey(); // first entry
        for (int i = 0; i < obj.values.length; i++) {
          if (obj.values[i] != 0.0)
            instance += ", " + (i+1) + " " + String.format(Locale.ENGLISH, "%.0f",obj.values[i]);
        }
        instance += ", " + (obj.values.length+1) + " " + obj.getClassNr() + "}";
      } else {
        instance = obj.getPrimaryKey();
        for (int i = 0; i < obj.values.length; i++) {
          instance += ARFF_SEPARATOR + String.format(Locale.ENGLISH, "%.0f",obj.values[i]);
        }
        instance += ARFF_SEPARATOR + obj.getClassNr();
      }
      out.write(instance);
      out.newLine();
    }
    out.flush();
    out.close();
  }

  
  public static void main(String[] args) throws IOException {
    SPARSE = false;

    String freqStr = "_20";
    
    String nciNr = "1";
    int fold = 0;
    dataSetName = "NCI"+nciNr+"_"+fold+freqStr;
    String gSpanPrefix = "/home/wiss/user1/Data/HSICdata/NCI"+nciNr+"/gspan/"+dataSetName;
    
    
    String gSpanFile = gSpanPrefix + ".gs";
    String classFile = "/home/wiss/user1/Data/HSICdata/NCI"+nciNr+"/NCI"+nciNr+"_"+fold+".lab";
    String arffFile = gSpanPrefix + (SPARSE? "_s" : "")+ ".arff";

    gSpanOutput2Arff(gSpanFile, classFile, arffFile);
    System.out.println("Done");
   
    
  }
  
}
