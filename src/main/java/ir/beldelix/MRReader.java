/*
 * Loads every ARFF file found under a folder and its matching subfolders, treating each file as
 * one representation of the same set of objects. Objects that share a primary key across files are
 * merged into one MRDataObject, whose representation array is indexed by the file's position in
 * the list. The merged objects are then split into one SequDB per class, chosen by class number.
 * isMultiInstanceData separately checks whether any loaded object carries more than one instance.
 */
package ir.beldelix;

import dm.data.DBLoader;
import dm.data.DataObject;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.MRObjects.MRDataObject;
import dm.data.MRObjects.MRSMD;
import dm.data.database.Database;
import dm.data.database.SequDB;

import java.io.File;
import java.io.FileFilter;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Reads multi-represented objects from a folder of ARFF files, one file per representation.
 */
public class MRReader {

    /**
     * Slot i of each representation array holds the object read from file i, so representation
     * order follows the order in which the folder listing returns files. With no ARFF files,
     * classes stays 0 and an empty array is returned.
     */
    public static Database<MRDataObject>[] loadMRObjects(String arffFolder) throws Exception {
        Vector<File> arffFiles = getFilesFromFolder(new File(arffFolder));
        int representations = arffFiles.size();
        int classes = 0;
        // Keyed by primary key, so objects reach the class databases in key order rather than file
        // order.
        TreeMap<String, MRDataObject> mrObjects = new TreeMap<String, MRDataObject>();
        // loads one representation
        for (int representationNr = 0; representationNr < arffFiles.size(); representationNr++) {
            Database[] databases = DBLoader.loadMIDataFromFile(arffFiles.get(representationNr), "class",
                    "id", true);
            // Overwritten on every pass, so the number of class databases comes from the last file
            // loaded.
            classes = databases.length;
            for (Database database : databases) {
                Iterator<DataObject> objIter = database.objectIterator();
                while (objIter.hasNext()) {
                    DataObject dataObject = (DataObject) objIter.next();
                    // don't create a representative dataobject, if we already have one
                    if (!mrObjects.containsKey(dataObject.getPrimaryKey())) {
                        // Key and class number are taken from the first file that contains this
                        // key; slots for files lacking the key stay null.
                        mrObjects.put(dataObject.getPrimaryKey(), new MRDataObject<DataObject>(new DataObject[representations], dataObject.getPrimaryKey(), dataObject.getClassNr()));
                    }
                    // store this representation of the object
                    mrObjects.get(dataObject.getPrimaryKey()).representations[representationNr] = dataObject;
                }
            }
        }

        // Each object is inserted at index getClassNr(), so class numbers must lie in
        // 0..classes-1.
        SequDB<MRDataObject>[] mrdbs = new SequDB[classes];
        for (int i = 0; i < mrdbs.length; i++) {
            mrdbs[i] = new SequDB<MRDataObject>(new MRSMD());
        }

        Iterator<Map.Entry<String, MRDataObject>> iter = mrObjects.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, MRDataObject> e = iter.next();
            mrdbs[e.getValue().getClassNr()].insert(e.getValue());
        }
        return mrdbs;
    }


    /**
     * Returns true at the first object, in any database, with more than one instance; empty input
     * or all single-instance objects give false.
     */
    private static boolean isMultiInstanceData(Database<MultiInstanceObject>[] midb) {
        for (Database<MultiInstanceObject> database : midb) {
            Iterator<MultiInstanceObject> objIter = database.objectIterator();
            while (objIter.hasNext()) {
                MultiInstanceObject mio = (MultiInstanceObject) objIter.next();
                if (mio.instances().size() > 1) return true;
            }
        }
        return false;
    }


    private static Vector<File> getFilesFromFolder(File folder) {
        Vector<File> allFiles = new Vector<File>();
        if (!folder.isDirectory()) return allFiles;

        // The filter admits only names ending in ".arff" in any case, so a subdirectory is
        // descended into only when its own name also ends that way.
        File[] files = folder.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return (file.getName().toLowerCase().endsWith(".arff"));
            }
        });
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory())
                allFiles.addAll(getFilesFromFolder(files[i]));
            if (files[i].isFile()) {
                allFiles.add(files[i]);
            }
        }
        return allFiles;
    }

}
