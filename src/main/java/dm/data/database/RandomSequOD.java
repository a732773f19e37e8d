/*
 * Splits the objects of each input database into folds by repeatedly removing a randomly picked
 * element from a working list and dealing it to the folds in turn. The constructor fills the fold
 * grid once, and the getters only read it. Each getter builds a list of fold indices and hands it
 * to mergeFolds, which copies those folds into new databases.
 */
package dm.data.database;

import dm.data.DataObject;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * This class distributes the objects of the given databases randomly among n folds
 * -> n-fold cross validation or separate learning/test data.
 * <p/>
 * The random order of the objects depends on the given iteration.
 */


public class RandomSequOD implements ObjectDistributor {

    /**
     * Grid indexed as data[fold][database]; each cell keeps the distance measure of its source
     * database.
     */
    SequDB[][] data;
    int folds;
    int trainset;

    // offsets for the random selection, chosen by the iteration
    int[] folge = {0x40, 0x3, 0x5, 0x17, 0x6, 0x8, 0xc, 0x58, 0x1d, 0x36};


    /**
     * iteration selects an entry of folge, so it must lie between 0 and 9.
     */
    public RandomSequOD(int iteration, int folds, int trainset, Database[] db) {
        this.folds = folds;
        this.trainset = trainset;
        data = new SequDB[folds][db.length];
        for (int x = 0; x < folds; x++) {
            for (int y = 0; y < db.length; y++) {
                data[x][y] = new SequDB<>(db[y].getDistanceMeasure());
            }
        }

        LinkedList[] tmp = new LinkedList[db.length];
        for (int c = 0; c < db.length; c++) {
            tmp[c] = new LinkedList();
            for (Iterator iter = db[c].objectIterator(); iter.hasNext(); ) {
                tmp[c].add(iter.next());
            }
        }

        for (int c = 0; c < db.length; c++) {
            int token = 0;
            while (!tmp[c].isEmpty()) {
                // The index range is stretched by the offset, and then the modulo folds it back
                // into 0..size-1; for example, size 5 with offset 0x40 gives (69*r) % 5.
                int z = (int) (((tmp[c].size() + folge[iteration]) * Math.random()) % tmp[c].size());
                DataObject obj = (DataObject) tmp[c].remove(z);
                // Objects are dealt round-robin, so with 7 objects and 3 folds the fold sizes are
                // 3, 2 and 2.
                data[token % folds][c].insert(obj);
                token++;
            }
        }


    }

    /**
     * Builds one new database per input column and appends the objects of the listed folds in list
     * order; an empty list yields empty databases.
     */
    private SequDB[] mergeFolds(int[] folds) {

        SequDB[] db = new SequDB[data[0].length];
        for (int y = 0; y < db.length; y++) {
            db[y] = new SequDB<>(data[0][y].getDistanceMeasure());
            for (int x = 0; x < folds.length; x++) {
                for (Iterator iter = data[folds[x]][y].objectIterator(); iter.hasNext(); ) {
                    DataObject obj = (DataObject) iter.next();
                    db[y].insert(obj);
                }
            }
        }
        return db;

    }


    public Database[] getComplement(int f) {
        // f must be a valid fold index; otherwise this folds-1 array would receive folds entries.
        int[] fd = new int[folds - 1];
        int token = 0;
        for (int x = 0; x < folds; x++) {
            if (x != f) {
                fd[token] = x;
                token++;
            }
        }
        return mergeFolds(fd);
    }


    public Database[] getTrainingSet() {
        int[] fd = new int[Math.min(trainset,folds)];
        for (int x = 0; x < Math.min(trainset,folds); x++) {
            fd[x] = x;
        }
        return mergeFolds(fd);
    }


    public Database[] getTestSet() {
        // Math.max keeps the length at zero when trainset exceeds folds, so the test set is then
        // empty.
        int[] fd = new int[Math.max(0, folds - trainset)];
        for (int x = trainset; x < folds; x++) {
            fd[x - trainset] = x;
        }
        return mergeFolds(fd);
    }


    public Database[] getFold(int f) {
        // Returns the stored array itself rather than a merged copy.
        return data[f];
    }


    public int getFolds() {
        return folds;
    }


}
