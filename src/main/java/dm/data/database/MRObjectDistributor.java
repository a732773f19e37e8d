/*
 * Splits per-representation, per-class databases into folds and merges chosen folds into new
 * databases. The constructor deals each class's objects of the first representation round-robin
 * into folds, then fills the other representations of each fold by the same keys, so a fold's
 * representations hold matching objects. Merges copy whole folds into fresh databases indexed by
 * representation, then class.
 */
package dm.data.database;

import dm.data.DataObject;

import java.util.Iterator;

public class MRObjectDistributor {
	SequDB[][][] data;
	int repNum;
	int classNum;
	int folds;
	int trainset;
	public MRObjectDistributor(int folds, int trainset, Database[][] db){
		this.folds=folds;
		this.trainset=trainset;
		repNum=db.length;
		classNum=db[0].length;
		data=new SequDB[folds][repNum][classNum];
		for(int x=0; x<folds;x++){
			for(int y=0; y<repNum;y++){
				for(int z=0; z<classNum;z++){
					data[x][y][z]=new SequDB(db[y][z].getDistanceMeasure());
				}
			}
		}
		for(int c=0;c<classNum;c++){
			int token=0;
			Iterator iter = db[0][c].objectIterator();
			while(iter.hasNext()){
				DataObject obj=(DataObject)iter.next();
				// With two folds, objects 0, 2 and 4 of a class go to fold 0 and objects 1 and 3
				// to fold 1.
				data[token%folds][0][c].insert(obj);
				token++;
			}
		}
		for(int f=0;f<folds;f++){
			for(int c=0;c<classNum;c++){
				Iterator iter = data[f][0][c].keyIterator();
				while(iter.hasNext()){
					String key=(String)iter.next();
					for(int r=1;r<repNum;r++){
						data[f][r][c].insert(db[r][c].getInstance(key));
					}		
				}
			}
		}
	}
	private SequDB[][] mergeFolds(int[] folds){
		SequDB[][] db = new SequDB[repNum][classNum];
		for(int r=0;r<repNum;r++){
			for(int c=0;c<classNum;c++){
				// Each merged database reuses the first fold's distance measure.
				db[r][c]=new SequDB(data[0][r][c].getDistanceMeasure());
				for(int x=0;x<folds.length;x++){
					Iterator iter = data[folds[x]][r][c].objectIterator();
					while(iter.hasNext()){
						DataObject obj=(DataObject)iter.next();
						db[r][c].insert(obj);
					}
				}
			}
		}
		return db;
	}
	public Database[][] getComplement(int f) {
		// All folds except f, as for cross-validation training.
		int fd[]= new int[folds-1];
		int token=0;
		for(int x=0;x<folds;x++){
			if(x != f){
				fd[token]=x;
				token++;
			}
		}
		return mergeFolds(fd);
	}
	
	public Database[][] getTrainingSet() {
		// the first trainset folds form the training set
		int count=Math.max(0, Math.min(trainset, folds));
		int fd[]= new int[count];
		for(int x=0;x<count;x++){
			fd[x]=x;
		}
		return mergeFolds(fd);
	}
	public Database[][] getTestSet() {
		// the folds from trainset on form the test set
		int fd[]= new int[Math.max(0, folds-trainset)];
		for(int x=trainset;x<folds;x++){
			fd[x-trainset]=x;
		}
		return mergeFolds(fd);		
	}
	public Database[][] getFold(int f) {
		// Returns the stored fold itself, so changes to it reach later merges.
		return data[f];
	}
	public int getFolds() {
		return folds;
	}

}
