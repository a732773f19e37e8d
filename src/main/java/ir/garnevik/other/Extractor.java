/*
 * Reads up to five JPEG images from each subdirectory of an image folder, computes their features
 * with ImageDescriptor and writes them out as ARFF files, one file per feature. main walks the
 * class folders in listing order, and each folder's index is its class label. Each feature file
 * gets its header while the first image is processed, and every image then appends one row to it.
 * All writers are closed only after every folder is done.
 */
package ir.garnevik.other;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;

public class Extractor {
	
	public static void main(String[] args) throws IOException {

		String imageFolder = "../data/101_ObjectCategories/";
		String destFolder = "../data/arff/caltech_5/";

		// Caps the images read from each class folder; a folder with fewer files contributes all
		// of them.
		int numberOfEachClass = 5;

				
		long milliseconds;
		String fileName;
		
		Vector<BufferedWriter> bufferedWriters = new Vector<BufferedWriter>();
		
		Vector<File> folders = getFolders(new File(imageFolder));
		// Counts images across all folders; only the value 0 creates the per-feature writers.
		int count = 0;
		for(int classFolder = 0; classFolder < folders.size(); classFolder++) {
			Vector<File> files = getFilesFromFolder(folders.get(classFolder));

			for (int fileNr = 0; fileNr < files.size() && fileNr < numberOfEachClass; fileNr++) {
	
				milliseconds = System.currentTimeMillis();
				
				// Folder name plus file name, e.g. cat/img1.jpg, becomes the row's id value.
				fileName = folders.get(classFolder).getName() + "/" + files.get(fileNr).getName();

				System.out.print("Processing " + fileName);
				ImageDescriptor id = new ImageDescriptor(ImageIO.read(files.elementAt(fileNr)));
			
				for(int featureId = 0; featureId < id.featureInfos.length; featureId++) {
					
					// one arff file per feature, created while processing the first image
					if(count == 0) {
						FileWriter fstream = new FileWriter(new File(destFolder + id.featureInfos[featureId].name + ".arff"));
						BufferedWriter out = new BufferedWriter(fstream);
						out.write(arffHeader(id.featureInfos[featureId].name, folders.size(), id.featureInfos[featureId].data.length));
					
						bufferedWriters.add(out);
				
					}
						
					// Writers are looked up by featureId, so every image must yield its features
					// in the same order and count as the first image did.
					bufferedWriters.get(featureId).write(featureVectorToArff(fileName, id.featureInfos[featureId].data, classFolder));
				}

				System.out.println("  took " + (System.currentTimeMillis() - milliseconds) + " millisconds");
				count++;
			}
		}
		System.out.println("End");

		// Closing flushes the buffered rows, so the files are incomplete until this loop runs.
		for(int i = 0; i < bufferedWriters.size(); i++) {
			bufferedWriters.get(i).close();
		}

	}
	
    /**
     * Returns the files ending in .jpg found in the given directory,
     * descending into entries that are directories themselves.
     *
     * @param aStartingDir is a valid directory, which can be read.
     */
    private static Vector<File> getFilesFromFolder( File aStartingDir) {
      Vector<File> allFiles = new Vector<File>();

      if(aStartingDir.isDirectory()) {
    	  // Only entries whose names end in .jpg pass the filter, so a subdirectory is searched
    	  // only when its own name ends in .jpg.
    	  File [] files = aStartingDir.listFiles(new FileFilter() {
    		  public boolean accept(File f) {
    			  return f.getName().toLowerCase().endsWith(".jpg");
    		  }
    	  });
    	  for (int i = 0; i < files.length; i++) {
  			if(files[i].isDirectory()) {
  	    		allFiles.addAll(getFilesFromFolder(files[i]));
  			}
  			if(files[i].isFile()) {
  				allFiles.add(files[i]);
  			}
  		}
    	  return allFiles;
      }
      
      return allFiles;
    }

    /**
     * Returns the direct subdirectories of the given directory.
     *
     * @param aStartingDir is a valid directory, which can be read.
     */
    private static Vector<File> getFolders( File aStartingDir) {
      Vector<File> allFiles = new Vector<File>();

      if(aStartingDir.isDirectory()) {
    	  File [] files = aStartingDir.listFiles();
    	  for (int i = 0; i < files.length; i++) {
  			if(files[i].isDirectory()) {
  				allFiles.add(files[i]);
  			}
  		}
    	  return allFiles;
      }
      
      return allFiles;
    }

    /**
     * Builds the ARFF header: a string id, the numeric attributes d0 to d(dimensions-1), and a
     * nominal class from 0 to classes-1, e.g. classes 3 gives {0, 1, 2}.
     */
    private static String arffHeader(String name, int classes, int dimensions) {
    	String header = "";
    	
    	// the relation tag
    	header += "@relation " + name + "\n\n";
    	header += "@attribute id String\n";

    	// the attributes
    	for(int i = 0; i < dimensions; i++) {
    		header += "@attribute d" + i + " numeric\n";
    	}
    	
    	// the class tag
    	header += "@attribute class {0";
    	
    	for(int i = 1; i < classes; i++) {
    		header += ", " + i;
    	}

    	header += "}\n\n";
    	
    	// the data tag
    	header += "@data\n";
    	
    	return header;
    }
    
    /**
     * Builds one space-separated data row of key, values and class; e.g. key cat/a.jpg, fv {1.0,
     * 2.5} and class 3 give "cat/a.jpg 1.0 2.5 3". A negative class leaves the label out.
     */
    public static String featureVectorToArff(String key, double[] fv, int classNr) {
    	
    	String arff = "";
    	
		// create the entry
		arff += key + " ";
		for(int j = 0; j < fv.length; j ++) {
			arff += fv[j] + " ";
		}
		
		if(classNr >= 0) {
			arff += classNr;
		}
		arff += "\n";
		
		return arff;
    }
    
    
}
