/*
 * Compares two relational layouts for SIFT feature vectors: one row per keypoint with the whole
 * vector in a BLOB column, and one row per keypoint with each of the 128 descriptor values in its
 * own column. fillBLOBs and fillColumns write a loaded Database into either table, using the
 * object's running index as IMG_ID and the keypoint's index within the object as POINT_NR.
 * readBLOBs and readColumns read the same keys back, and runSIFTArff times the two readers. Each
 * vector's values holds x, y, scale and rotation at indices 0 to 3 and the descriptor from index
 * 4.
 */
package experiments.mt.db.relational;

import dm.data.MIObjects.MIArffReader;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.MIObjects.SMD;
import dm.data.database.Database;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;

import ir.beldelix.tools.Zeit;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

public class SIFTTest 
{
	/**
	 * Number of lookups each reader performs; with a step of 20, the value 20 covers only IMG_ID
	 * 0, points 0 to 19.
	 */
	private static int num_queries = 20; 
	
	private static void runSIFTArff(String filename) throws IOException, ClassNotFoundException, SQLException 
	{
		Connection con = experiments.mt.db.relational.DBFiller.connect();
		
		// The readers below query only the tables, not the database returned here.
		MIArffReader.loadMISeqDB(filename, 100, 132, new SMD(new EuclidianDistance()));
		
		Date jetzt = new Date();
		
		jetzt = new Date();
		readBLOBs(con);
		System.out.println("Read BLOBs; took "+ir.beldelix.tools.Zeit.wieLange(jetzt));
		jetzt = new Date();
		readColumns(con);
		System.out.println("Read Columns; took "+ir.beldelix.tools.Zeit.wieLange(jetzt));
	}
	
	
	private static void fillBLOBs(Database<MultiInstanceObject<FeatureVector>> db, Connection con) throws SQLException 
	{
		PreparedStatement ps = con.prepareStatement(
				"INSERT INTO feature_sift_blob (IMG_ID, POINT_NR, POSITION_X, POSITION_Y, SCALE, ROTATION, DATA, CLASS_NR) VALUES " +
				"(?,?,?,?,?,?,?,?)");
				
		
		int i, j; i = 0; j = 0;
		for (Iterator<MultiInstanceObject<FeatureVector>> iterator = 
			db.objectIterator(); iterator.hasNext();) 
		{
			MultiInstanceObject<FeatureVector> mio = iterator.next();
			int classid = mio.getClassNr();
			// Parameters 1 and 8 are set once per object; a PreparedStatement keeps them across
			// the executions of the inner loop, which change only parameters 2 to 7.
			ps.setInt(1, i);
			ps.setInt(8, classid);
			j = 0;
			for (Iterator<FeatureVector> iterator2 = mio.iterator(); iterator2.hasNext();) 
			{
				FeatureVector fv = iterator2.next();
				ps.setInt(2, j++);
				ps.setDouble(3, fv.values[0]);
				ps.setDouble(4, fv.values[1]);

				ps.setDouble(5, fv.values[2]);
				ps.setDouble(6, fv.values[3]);
				// readBLOBs expects this column to hold the array in Java-serialized form and
				// casts what it reads back to double[].
				ps.setObject(7, fv.values);
				ps.execute();
			}
			i++;
		}
	}

	private static void fillColumns(Database<MultiInstanceObject<FeatureVector>> db, Connection con) throws SQLException 
	{
		int i, j; i=0; j=0;
		// Locale.ENGLISH in the format call keeps a dot as the decimal separator, so the SQL
		// parses under any default locale; %.4f rounds each float to four places.
		final String sqlFormat = "INSERT INTO feature_sift_columns VALUES (%d,%d,%.4f,%.4f,%.4f,%.4f,%s,%d)";
		final int[] toInt = new int[128];
		for (Iterator<MultiInstanceObject<FeatureVector>> iterator = db.objectIterator(); iterator.hasNext();) 
		{
			MultiInstanceObject<FeatureVector> mio = iterator.next();
			j = 0;
			for (Iterator<FeatureVector> iterator2 = mio.iterator(); iterator2.hasNext();) 
			{
				FeatureVector fv = iterator2.next();
				Statement stm = con.createStatement();

				// create array str
				for (int k = 0; k < toInt.length; k++) toInt[k] = (int)fv.values[k+4];
				// Arrays.toString gives, for example, "[12, 0, 7]"; cutting off the first and last
				// character leaves "12, 0, 7", which fills the 128 descriptor columns in order.
				String s = Arrays.toString(toInt); // [ ... ]
				String sql = String.format(Locale.ENGLISH, sqlFormat, 
						i, j++, 
						fv.values[0], 
						fv.values[1],
						fv.values[2],
						fv.values[3],
						s.substring(1, s.length()-1), // values now without brackets
						fv.getClassNr()
					);
				stm.execute(sql);
			}
			i++;
		}		
	}
	
	private static void readBLOBs(Connection con) throws SQLException, IOException, ClassNotFoundException 
	{
		final String sql = "SELECT DATA from feature_sift_blob where IMG_ID = ? AND POINT_NR = ?";
		final int step = 20; // id += 1 every <step>th query, from 0 to db_size
		
		int pnr = 0, id = 0;
		PreparedStatement ps = con.prepareStatement(sql);
		ps.setInt(1, id);
		final int[] values = new int[128];
		
		for (int i = 0; i < num_queries; i++) 
		{
			ps.setInt(2, pnr);
			// do query
			ResultSet rs = ps.executeQuery();
			if (rs.next()) 
			{
				InputStream is = rs.getBlob(1).getBinaryStream();
				ObjectInputStream ois = new ObjectInputStream(is);
				final Object x = ois.readObject();
				double[] obj = (double[])x;
				// Indices 0 to 3 hold position, scale and rotation, so the descriptor starts at
				// obj[4].
				for (int j = 0; j < values.length; j++) values[j] = (int)obj[j+4];
				System.out.println("b("+id+","+pnr+"): " + Arrays.toString(values));
			}
			else 
			{
				System.err.println(
						"this database (table feature_sift_blob) does not contain a sift vector of id=" + id 
						+ ", point_nr=" + pnr
						);
			}
			 
			// After point 19, pnr wraps to 0 and IMG_ID advances, so query 21 would read (1,0);
			// parameter 1 is rebound only on this change.
			if (++pnr == step) 
			{
				pnr = 0;
				id += 1;
				ps.setInt(1, id);
			}
		}
	}
	
	private static void readColumns(Connection con) throws SQLException 
	{
		final String sql = "SELECT * from feature_sift_columns where IMG_ID = ? AND POINT_NR = ?";
		final int step = 20; // id += 1 every <step>th query, from 0 to db_size
		
		int pnr = 0, id = 0;
		PreparedStatement ps = con.prepareStatement(sql);
		ps.setInt(1, id);
		final int[] values = new int[128];
		
		for (int i = 0; i < num_queries; i++) 
		{
			ps.setInt(2, pnr);
			// do query
			ResultSet rs = ps.executeQuery();
			if (rs.next()) 
			{
				// JDBC columns are 1-based and columns 1 to 6 hold IMG_ID, POINT_NR and the four
				// floats, so descriptor value j is column j+7.
				for (int j = 0; j < values.length; j++) values[j] = rs.getInt(j+7);
				System.out.println("c("+id+","+pnr+"): " + Arrays.toString(values));
			}
			else 
			{
				System.err.println(
						"this database (table feature_sift_columns) does not contain a sift vector of id=" + id 
						+ ", point_nr=" + pnr
						);
			}
			 
			if (++pnr == step) 
			{
				pnr = 0;
				id += 1;
				ps.setInt(1, id);
			}
		}
	}
	
	
	public static void main(String[] args) throws IOException, ClassNotFoundException, SQLException 
	{
		SIFTTest.runSIFTArff("P:/nfs/infdbs/WissProj/Theseus/Data/" +
				"Caltech_Benchmark/Arff/caltech_5_of_each_class.arff");
	}
}
