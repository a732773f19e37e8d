/*
 * Turns each ARFF file in the tmp folder under the user's home into a file written by
 * DensityPlot.writeOpticsPlot. Feature vectors are grouped into multi-instance objects by the part
 * of their key before the first slash. A lock file per input lets several processes share the
 * folder without working on the same file.
 */
package experiments.fg;

import dm.algorithms.DensityPlot;
import dm.data.DBLoader;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.MIObjects.SMD;
import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.featureVector.FeatureVector;

import ir.beldelix.FileExtensionFilter;

import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;
import java.util.logging.LogManager;

class DensityMaker {
  static final String X = ".lock";

  public static void main(String[] args) throws Exception {
    LogManager.getLogManager().readConfiguration(new FileInputStream("./logging.properties"));
    File home = new File(System.getProperty("user.home"));
    File srcDir = new File(home,"tmp");
    File[] arffs = srcDir.listFiles(new FileExtensionFilter(".arff"));
    for (int i=0;i<arffs.length;i++) {
      System.out.print((i+1)+"/"+arffs.length+" ");
      File in = arffs[i];
      File lock = new File(srcDir,in.getName()+X);
      // createNewFile is atomic and returns false when the lock already exists, so a file claimed
      // by another run is skipped; locks are removed when the JVM exits.
      if (lock.createNewFile()) {
        lock.deleteOnExit();
        File out = new File(srcDir,in.getName()+".optics");
        new DensityMaker().start(in, out);
      } else {
        System.out.println(" locked");
      }
    }
  }
  private void start(File in,File out) throws Exception  {
    System.out.print("reading "+in.getName()+" | " );
    Database d = DBLoader.uniteDBs(DBLoader.loadDataFromFile(in, "class", "id", false));

    Database mioDb = new SequDB<MultiInstanceObject<FeatureVector>>(
        new SMD());
    Iterator it = d.objectIterator();
    int i = 0;
    while (it.hasNext()) {
      FeatureVector fv = (FeatureVector) it.next();
      // Keys a/1 and a/2 both map to object a; each new object gets the next class number (0, 1, 2
      // and so on) in order of first appearance.
      String directory = (String)fv.getPrimaryKey().split("/")[0];
      MultiInstanceObject mio = (MultiInstanceObject)mioDb.getInstance(directory);
      if (mio == null) {
        mio = new MultiInstanceObject<FeatureVector>();
        mio.instances().add(fv);
        mio.setPrimaryKey(directory);
        mio.setClassNr(i++);
        mioDb.insert(mio);
      } else {
        mio.instances().add(fv);
      }
    }
    System.out.print("creating plot| ");
    DensityPlot dp = new DensityPlot(mioDb,3,10000,null);
    System.out.print("write file " +out.getAbsolutePath()+"\n");
    dp.writeOpticsPlot(out);
  }

}
