/*
 * Opens a database connection through DBFiller.connect and hands it to testBLOB, which prepares a
 * parameterized INSERT into the slice table.
 */
package experiments.mt.db.relational;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DBTester 
{
	public static void testBLOB(Connection con) throws SQLException 
	{
		// The two placeholders map in order to SERIES_ID and NR.
		PreparedStatement ps = con.prepareStatement("INSERT INTO slice (SERIES_ID, NR) VALUES (?,?)");
	}
	
	public static void main(String[] args) throws IOException, ClassNotFoundException, SQLException
	{
		Connection con = experiments.mt.db.relational.DBFiller.connect();
		{
			testBLOB(con);
		}
	}
}
