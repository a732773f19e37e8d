package dm.algorithms;

import dm.data.database.Database;

public interface ModelMaker {
    /**
	 * Given training databases, build new Databases from them, which are
	 * returned.
	 * 
	 * @param trainDBs
	 *            the training databases
	 * @param sc
	 *            meaning depends on the specific model maker
	 * @return newly constructed <tt>Database</tt>s
	 */
    public Database[] make(Database[] trainDBs, double sc);
}
