/*
 * Deals the objects of each input database round-robin into folds in their iteration order, so the
 * split is deterministic. Fold k receives the objects at positions k, k+folds, k+2*folds and so
 * on. The getters choose a list of fold indices and merge those folds into fresh databases.
 */
package dm.data.database;

import dm.data.DataObject;

import java.util.Iterator;

public class SequDbDistributor implements ObjectDistributor {


    SequDB[][] data;
    int folds;
    int trainset;

    public SequDbDistributor(int folds, int trainset, Database[] db) {
        this.folds = folds;
        this.trainset = trainset;
        data = new SequDB[folds][db.length];
        for (int x = 0; x < folds; x++) {
            for (int y = 0; y < db.length; y++) {
                data[x][y] = new SequDB<>(db[y].getDistanceMeasure());
            }
        }

        for (int c = 0; c < db.length; c++) {
            int token = 0;
            for (Iterator iter = db[c].objectIterator(); iter.hasNext();) {
                DataObject obj = (DataObject) iter.next();
                // With 5 objects and 2 folds, fold 0 gets positions 0, 2 and 4, and fold 1 gets
                // positions 1 and 3.
                data[token % folds][c].insert(obj);
                token++;
            }
        }
    }

    /**
     * Each result database takes the distance measure from fold 0's cell, so folds must be at
     * least 1.
     */
    private SequDB[] mergeFolds(int[] folds) {
        SequDB[] db = new SequDB[data[0].length];
        for (int y = 0; y < db.length; y++) {
            db[y] = new SequDB<>(data[0][y].getDistanceMeasure());
            for (int x = 0; x < folds.length; x++) {
                for (Iterator iter = data[folds[x]][y].objectIterator(); iter.hasNext();) {
                    DataObject obj = (DataObject) iter.next();
                    db[y].insert(obj);
                }
            }
        }
        return db;
    }


    public Database[] getComplement(int f) {
        // Leaves out fold f; f must lie between 0 and folds-1.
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
        // Training uses the first trainset folds, capped at the fold count.
        int[] fd = new int[Math.min(trainset, folds)];
        for (int x = 0; x < fd.length; x++) {
            fd[x] = x;
        }
        return mergeFolds(fd);
    }


    public Database[] getTestSet() {
        // Here trainset must not exceed folds, or the array length would be negative.
        int[] fd = new int[folds - trainset];
        for (int x = trainset; x < folds; x++) {
            fd[x - trainset] = x;
        }
        return mergeFolds(fd);
    }


    public Database[] getFold(int f) {
        // Gives direct access to the internal row, so changes made through it alter the stored
        // fold.
        return data[f];
    }


    public int getFolds() {
        return folds;
    }

}
