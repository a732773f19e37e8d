package dm.data;

import dm.data.database.Database;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Wraps around a Database and a DistanceMeasure to store all
 * distances in a matrix so that distances are only calculated once.
 */
public class CachedDistanceMeasure<T extends DataObject> implements DistanceMeasure<T> {

    private static final long serialVersionUID = -4031347163035204023L;

	/**
     * String between each value in an entry of the matrix' textfile.
     */
    public static String SEP = " ";

	private DistanceMeasure<T> cachedDM;

	/**
     * Map of primary key to index.
     */
	private Map<String, Integer> id2index = new HashMap<String, Integer>();

    /**
     * Array of all primary keys, indicitng the order of all other arrays.
     */
	private String []ids;

    /**
     * The distances to be stored.
     */
	private double [][]distances = null;

    /* Support for symmetric DistanceMeasures */
    private boolean symmetric;

	private Database<T> db;

    /**
     * Initialize by copying a Database and a DistanceMeasure.
     */
    public CachedDistanceMeasure(Database<T> db, boolean symmetric){
		// Rows and columns follow the order of db.keyIterator(), and id2index maps each key back
		// to its row. All distances are computed here, so construction calls the measure once per
		// cell, or n(n+1)/2 times when symmetric.
		this.db = db;
        this.symmetric = symmetric;
		cachedDM = db.getDistanceMeasure();
		ids = new String[db.getCount()];
		int index = 0;
		for (Iterator<String> iterator = db.keyIterator(); iterator.hasNext();) {
			String id = iterator.next();
			id2index.put(id, index);
			ids[index++] = id;
		}
		// The key iterator must yield exactly getCount() keys, or ids would keep null slots or
		// overflow.
		assert (index == db.getCount());

		init();
	}

    /**
     * Initialize by copying a Database and a symmetric DistanceMeasure.
     *
     * See CachedDistanceMeasure(Database, boolean).
     */
	public CachedDistanceMeasure(Database<T> db) {
        this(db, true);
    }

    /**
     * Recover a CachedDistanceMeasure from file 'cachedDistanceFile'.
     */
    public CachedDistanceMeasure(String cachedDistanceFile) throws IOException {
        db = null;
        cachedDM = null;
        BufferedReader in = new BufferedReader(new FileReader(cachedDistanceFile));
        String line = in.readLine();

        if( line == null )
            throw new IOException("No content in file '" + cachedDistanceFile + "'");

        String[] filenames = line.split(SEP);
        // save() writes SEP before every id, so the header splits with an empty first field. With
        // SEP " ", " a b" gives ["", "a", "b"] and ids [a, b].
        ids = Arrays.copyOfRange(filenames, 1, filenames.length);
        distances=new double[ids.length][ids.length];

        int from=0;
        while( (line = in.readLine()) != null) {
            String[] ds = line.split(SEP);
            assert ds.length == ids.length + 1;
            assert ds[0].equals(ids[from]);

            id2index.put(ids[from], from);
            // column 0 holds the id, the distances start at column 1
            for(int i=1; i<ds.length; i++) {
                distances[from][i-1] = Double.parseDouble(ds[i]);
                // Row i-1 was read on an earlier pass, so its mirror entry is already present, and
                // a mismatch marks the matrix as not symmetric. The values compared are the
                // rounded ones from the file.
                if( from > i-1 ) {
                    if( distances[from][i-1] != distances[i-1][from] )
                        symmetric = false;
                }
            }
            from++;
        }
    }

	private void init(){
		// Memory grows with the square of the count: 10,000 objects need 10^8 doubles, about 800
		// MB.
		distances = new double[db.getCount()][db.getCount()];
		for (int i=0;i<ids.length;i++){
			T obj = db.getInstance(ids[i]);
			assert (obj != null);

            // With a symmetric measure, the entries left of the diagonal were already mirrored in
            // by earlier rows.
            if( !symmetric ) {
                for (int j=0; j<i; j++ ){
                    T obj2=db.getInstance(ids[j]);
                    distances[i][j]=cachedDM.distance(obj,obj2);
                }
            }

            // The diagonal is computed rather than assumed to be zero.
            distances[i][i]=cachedDM.distance(obj,obj);

            for (int j=i+1; j<ids.length; j++ ){
               T obj2=db.getInstance(ids[j]);
               distances[i][j]=cachedDM.distance(obj,obj2);
               if( symmetric ) {
                   distances[j][i] = distances[i][j];
               }
            }
		}
	}

    /**
     * Save the matrix to a file.
     */
    public void save(String filename) throws IOException {
        BufferedWriter out = new BufferedWriter(new FileWriter(filename));
        for (int i=0;i<ids.length;i++){
            out.write(SEP + ids[i]);
        }
        out.newLine();

        for (int i=0; i < distances.length; i++) {
             out.write(ids[i]);
             for (int j=0; j < distances[i].length; j++) {
                 // Locale.ENGLISH keeps '.' as the decimal mark so Double.parseDouble can read the
                 // file back. Values keep four decimals, so 0.123456 reloads as 0.1235.
                 out.write(SEP+String.format(Locale.ENGLISH,"%.4f",distances[i][j]));
             }
             out.newLine();
        }
        out.flush();
        out.close();
    }

	@Override
	public double distance(T o,T u){
		Integer index1 = id2index.get(o.getPrimaryKey());
		Integer index2 = id2index.get(u.getPrimaryKey());
		// Keys missing from the cache are computed by the wrapped measure on every call.
		if(index1 == null || index2 == null){
            System.err.println("Warning: cannot use cached distances, since "
                               + ((index1 == null) ? o.getPrimaryKey() :
                                  u.getPrimaryKey())
                               + " is not cached.");
			return cachedDM.distance(o,u);
        }

		return distances[index1][index2];
	}

	@Override
	public String getName(){
		// cachedDM is null when the matrix was loaded from a file.
		if (cachedDM == null)
			return "CachedDistanceMeasure";
		return "CachedDistanceMeasure:" + cachedDM.getName();
	}

}
