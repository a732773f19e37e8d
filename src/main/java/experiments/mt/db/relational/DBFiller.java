package experiments.mt.db.relational;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class DBFiller 
{

	/**
	 * Establishes a connection to the given database url with the given user/password.
	 * Tries to load driver for sql connectivity specified in db.properties, if existing.
	 */
	protected static Connection connect(final String url, final String user, final String password) throws ClassNotFoundException, SQLException
	{
		Connection connection = null;
		String driverName = "com.mysql.jdbc.Driver"; // standard
		// now read help properties for more sql connectivity options
		{
			InputStream istream = DBFiller.class.getResourceAsStream("db.properties");
			java.util.Properties properties = new java.util.Properties(System.getProperties());
			try
			{
				properties.load(istream);
				driverName = properties.getProperty("driverName", driverName);
			}
			catch (Exception ex)
			{
				System.err.println("Exception at setting a driver name: " + ex.getMessage() + "\n\t, using the default driver '" + driverName + "'");
				ex.printStackTrace();
			}
		} // end set driver name

		System.out.println("using driver: " + driverName );
		// create a mysql database connection
		try 
		{
			Class.forName(driverName);
			connection = DriverManager.getConnection("jdbc:mysql://" + url + "/sample_medll?permitMysqlScheme", user, password);
			return connection;
		} 
		catch (ClassNotFoundException e) 
		{
			System.err.println("Please get a suitable sql driver: '" +
					driverName + "' not found. Driver can be specified in '" + 
					DBFiller.class.getPackage().getName() + "'");
			throw e;
		}
		
	}
	
	protected static Connection connect() throws IOException, ClassNotFoundException, SQLException
	{
		// to establish the connect a valid url, user & password need to be specified
		
		// specified in the property file db.properties in the same directory as this class file:
		InputStream istream = DBFiller.class.getResourceAsStream("db.properties");
		if (istream == null) 
			throw new IOException("property file 'db.properties' not found");
		
		final Properties properties = new java.util.Properties(System.getProperties());
		try 
		{
			properties.load(istream);
		}
		catch (IOException e)
		{
			System.err.println("Need file 'db.properties' for parsing database url and access data");
			throw e;
		}
		
		final String url 		= properties.getProperty("url");
		final String user 		= properties.getProperty("user");
		final String password 	= properties.getProperty("password");

		return connect(url,user,password);
	}
	
	/**
	 * Needs a directory as input contain subdirectories as shown in:
	 * ls [patientPath]/2300088DW0/EARM050DSTRAE1052/000004DWIEPBFID6101/TestDW700_35_mit_belegung_Sl17.img: 
	 * @param patientPath must be a valid directory; name of patientPath directory is patient id
	 */
	public static void insertPatient(String patientPath, Connection con) throws SQLException, IOException 
	{
		// read directories that are examinations
		File pp = new File(patientPath);
		File[] exams = pp.listFiles();
		if (exams == null) throw new IOException("patientPath='" + patientPath +"' does not signify a directory");
		
		final String patientID 	= pp.getName();
		if (patientID.length() != 10) throw new IllegalArgumentException("Patient id must have length 10; is: '" + patientID + "'");
		System.out.println("patientID: " + patientID);
		PreparedStatement insertPatientStm = con.prepareStatement("INSERT INTO patient VALUES (?, NULL, NULL)");
		insertPatientStm.setString(1, patientID);
		int ret = insertPatientStm.executeUpdate();
		insertPatientStm.close();
		System.out.println(ret + " rows affected at patient insertion");
		
		for (int i = 0; i < exams.length; i++) 
		{
			if (exams[i].isDirectory()) 
			{
				final String examinationLabel = exams[i].getName();
				PreparedStatement insertExamStm = con.prepareStatement(
							"INSERT INTO examination (E_LABEL, P_ID, DATE) VALUES " +
							"(?,?, NULL)");
				insertExamStm.setString(1, examinationLabel);
				insertExamStm.setString(2, patientID);
				ret = insertExamStm.executeUpdate();
				insertExamStm.close();
				System.out.println(ret + " rows affected at exam insertion");
				Statement stm = con.createStatement();
				ResultSet rs = stm.executeQuery("/*!SELECT LAST_INSERT_ID()*/");
				if (rs.next()) 
				{
					int examinationID = rs.getInt(1);
					stm.close();
					
					// look for scans
					File[] scans = exams[i].listFiles();
					assert (scans != null);
					for (int j = 0; j < scans.length; j++) 
					{
						if (scans[j].isDirectory()) 
						{
							final String scanLabel = scans[j].getName();
							final int[] dimension_sizes = new int[3] ;
							final float[] spacings = { 0, 0, 0 };
							final float[] offsets = { 0, 0, 0 };
							final String bodyRegion = "UNKNOWN";
							
							PreparedStatement insertSeriesStm = con.prepareStatement("INSERT INTO series VALUES ("+
									"?,?,?,?,?,?,?,?,?,?,?,?,NULL"+
									")");
							// insert
							insertSeriesStm.setString(1, scanLabel);
							insertSeriesStm.setInt(2, examinationID);
							insertSeriesStm.setInt(3, dimension_sizes[0]);
							insertSeriesStm.setInt(4, dimension_sizes[1]);
							insertSeriesStm.setInt(5, dimension_sizes[2]);
							insertSeriesStm.setFloat(6, spacings[0]);
							insertSeriesStm.setFloat(7, spacings[1]);
							insertSeriesStm.setFloat(8, spacings[2]);
							insertSeriesStm.setFloat(9, offsets[0]);
							insertSeriesStm.setFloat(10, offsets[1]);
							insertSeriesStm.setFloat(11, offsets[2]);
							insertSeriesStm.setString(12, bodyRegion);
							ret = insertSeriesStm.executeUpdate();
							insertSeriesStm.close(); 
							System.out.println(ret + " rows affected at scan insertion: " + scanLabel);
							
							// achtung! die slices & images haben als primaerschluessel einen
							// schluessel, der aus scanlabel und sliceindex besteht, weil
							// keine eigenstaendige ID fuer slices existiert
							
							ret = 0;
							PreparedStatement ps = con.prepareStatement("INSERT INTO slice (SERIES_ID, NR) VALUES (?,?)");
							File[] slices = scans[j].listFiles();
							for (int k = 0; k < slices.length; k++) 
							{
								assert (!slices[k].isDirectory());
								ps.setString(1, scanLabel);
								ps.setInt(2, k);
								ret += ps.executeUpdate();
							}
							ps.close();
							System.out.println(ret + " rows affected at "+slices.length+" slices' insertions");
						}
					}
					
				}
				else // resultset does not contain of exam_id
				{
					throw new SQLException("you have not inserted examination '" + examinationLabel + "' via a correct auto_increment");
				}
			}
		}
	}
	public static void generateFeatures(Connection con)
	{
		
	}
	
	public static void main(String[] args) throws IOException, ClassNotFoundException, SQLException 
	{
		Connection con = connect();
		insertPatient("J:/mnt/medico/images/FAU/batch_0807/2300088DW0", con);

	}



}
