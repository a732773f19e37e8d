package dm.data.generator;

import dm.util.FilenameComparator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

/**
 * Write Databases to Arff format.
 * Objects are in separate lines, the class information is put at the end of
 * each line.
 */
public abstract class ArffWriter {

  /**
   * The extension of files that should be treated as instances.
   */
  public static String EXTENSION_FILTER = ".jpg";

  /**
   * Separator between values in data set.
   */
  public static String ARFF_SEPARATOR = " ";

  /**
   * Write to ARFF file.
   * Expects one directory per class; directories are sorted with FilenameComparator.
   * Plain (non-hidden) files in the base directory are written as objects of their own class.
   * @param filename the given ARFF file
   * @param baseDirectory all objects in this directory and its direct subdirectories
   *   will be read in
   * @throws IOException
   */
  public void write(String filename, String baseDirectory) throws IOException {
    BufferedWriter out = null;
    out = new BufferedWriter(new FileWriter(filename));

    File dir = new File(baseDirectory);
    if (!dir.isDirectory()) {
      throw new IllegalArgumentException("baseDirectory must represent a directory");
    }
    File[] subdirs = dir.listFiles();
    Arrays.sort(subdirs, new FilenameComparator());

    writeHeader(out,subdirs.length);
    int classLabel = 0;
    int numFiles = 0;
    for (int i = 0; i < subdirs.length; i++) {
      if (subdirs[i].isDirectory()) {
        File[] files = subdirs[i].listFiles(new FileFilter() {
          @Override
          public boolean accept(File pathname) {
            return pathname.getName().toLowerCase().endsWith(EXTENSION_FILTER);
          }
        });
        Arrays.sort(files, new FilenameComparator());
        for (int j = 0; j < files.length; j++) {
          writeObject(out,files[j],classLabel);
          numFiles++;
          if (numFiles%100==0) System.out.println(numFiles);
        }
        classLabel++;
      } else {
        if (!subdirs[i].getName().startsWith(".")) {// exclude hidden files
          writeObject(out,subdirs[i],classLabel);
          numFiles++;
          classLabel++;
        }
      }
    }
    out.flush();
    out.close();
    System.out.println("written " + numFiles + " to arff file '" + filename + "'");
  }

  /**
   * Write the ARFF header.
   * @param out the BufferedWriter to which the header should be written
   * @param numberOfClasses the number of classes
   * @throws IOException
   */
  public abstract void writeHeader(BufferedWriter out, int numberOfClasses) throws IOException;

  /**
   * Get a representation of the given file and write it to the output.
   *
   * @param out the BufferedWriter to which the database object should be written
   * @param file the file from which the object should be extracted
   * @param classNr the label of the current file
   * @throws IOException
   */
  public abstract void writeObject(BufferedWriter out,
      File file, int classNr) throws IOException;

  /**
   * Construct the ID of an object.
   * @param filename the filename of the file
   * @return the filename reduced to its last directory and its name
   */
  public String getID(String filename) {
    int fInd = filename.lastIndexOf('/');
    if (fInd != -1) {
      if (filename.lastIndexOf('/',fInd-1) != -1) {
        filename = filename.substring(filename.lastIndexOf('/',fInd-1)+1);
      }
    }
    fInd = filename.lastIndexOf('\\');
    if (fInd != -1) {
      if (filename.lastIndexOf('\\',fInd-1) != -1) {
        filename = filename.substring(filename.lastIndexOf('\\',fInd-1)+1);
      }
    }
    return filename;
  }
}
