/*
 * Hands out databases split into numbered folds: training, test, complement or single folds.
 */
package dm.data.database;

public interface ObjectDistributor {

	Database[] getComplement(int f);
	Database[] getTrainingSet();
	Database[] getTestSet();
	Database[] getFold(int f);
	public int getFolds();


}
