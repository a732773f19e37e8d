package dm.util.io;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class can parse a given file of properties and put them into
 *  the desired format. It supports some of the files used in the workbench,
 *  as well as ARFF files. When the properties are parsed from ARFF files,
 *  the attribute named "class" marks the end of the property attributes.
 */
public class AttributeParser
{
	/** ARFF format: attributes are declared with "@attribute", the data lines follow **/
	public static int ARFF = 0;

	/** The file is the property file used in the workbench. One line has entries like this:
	 *  key1 ; something ; something ; something ; InChI ; value1,value2, value3, ... **/
	public static int CSV = 1;

	/** After possibly calling {@link AttributeParser#parsePropertiesFromARFF(String)}, this value will contain the
	 *  index of the ID attribute (supposing it has one in the ARFF file) **/
	public static int ID_POS = 0;

	/** When parsing ARFF files, the separator is set here **/

	public static String ARFF_SEP = ", ";

	/** After calling a parse method, this list will contain the attribute labels **/
	public static List<String> attributeLabels = null;

	/**
	 * Parse the given property file and make a dictionary (mapping from instance IDs to properties).
	 *  It supports currently only very few formats ({@link #ARFF} and {@link #CSV}).
	 * @param propertyFile --- the file to read the properties from
	 * @param format the format the file has (see {@link #ARFF} and {@link #CSV})
	 * @return a {@link Map} of ID --> [properties]
	 * @throws NumberFormatException
	 * @throws IOException
	 */
	public static Map<String, Set<Integer>> parseProperties (String propertyFile, int format) throws NumberFormatException, IOException
	{
		if( format == CSV ) {
			return parsePropertiesFromCSV(propertyFile);
		} else if( format == ARFF ) {
			return parsePropertiesFromARFF(propertyFile);
		}
		throw new IllegalArgumentException("format option '"+format+"' unknown");
	}


	/**
	 * parse one of the old CSV property files. The file has format:<tt><br>
	 *
	 * key1; ... ; MOLECULE ; properties1<br>
	 * key2; ... ; MOLECULE ; properties2<br>
	 * </tt>where <tt>properties1</tt> and <tt>properties2</tt> is a comma-separated
	 * sequence of integers, denoting the properties of the molecule denoted by key1 / key 2, respectively.
	 *
	 * @param propertyFile
	 * @return
	 * @throws NumberFormatException
	 * @throws IOException
	 *
	 */
	public static Map<String,Set<Integer>> parsePropertiesFromCSV (String propertyFile)
			throws NumberFormatException, IOException
	{
		/** the table of properties, dictionary from id to form :"0","1","8","27","19","30" **/
		Map<String, Set<Integer>> properties = new HashMap<String,Set<Integer>>();

		BufferedReader inProps = new BufferedReader(new FileReader(propertyFile));
		String text;
		String[] line;
		String primKey;
		Set<Integer> propSet = null;
		Set<Integer> allProperties = new HashSet<Integer>();

		while ((text = inProps.readLine()) != null) {
			line = text.split(";");

			// The fifth ';'-separated field is the key, so a line with fewer fields throws.
			primKey = line[4].trim(); // the InChI
			// An empty property list makes parseInt throw on the blank entry.
			line = line[line.length - 1].split(","); // last position: the property list, comma separated


			propSet = new HashSet<Integer>();
			// fill this set
			for(int i = 0; i < line.length; i++) propSet.add(Integer.parseInt(line[i].trim()));

			// A repeated key replaces the earlier line's properties.
			properties.put(primKey, propSet);
			// store all encountered properties
			allProperties.addAll(propSet);
		}
		inProps.close();

		// create a sorted list of attributes
		attributeLabels = new ArrayList<String>();
		int[] propertiesSorted = new int[allProperties.size()];

		int i = 0;
		for( int prop : allProperties ) propertiesSorted[i++] = prop;
		assert i <= allProperties.size();
		// The labels are sorted as numbers before conversion, so "10" comes after "9".
		Arrays.sort(propertiesSorted); // because they should be ordered properly
		for( i = 0; i < propertiesSorted.length; i++ )
			attributeLabels.add(""+propertiesSorted[i]);

		return properties;
	}


	/**
	 * from one of the ARFF files, create a dictionary ID --> effects.
	 * Effect positions (starting at zero) are effect IDs.
	 * The attribute named "class" marks the end of the effect attributes; data lines are parsed after it.
	 * The ARFF format is expected to have one line for each instance.
	 * <br>
	 * The method automatically fills the fields {@link #ID_POS} and {@link #attributeLabels} if needed. <br>
	 * @param propertyFile --- the properties file (an ARFF file)
	 * @return a dictionary from ID strings to (possibly empty) properties,
	 *  where these are simply identified by their occurrence number (zero-based) in the # of properties
	 * @throws NumberFormatException
	 * @throws IOException
	 */
	public static Map<String,Set<Integer>> parsePropertiesFromARFF (String propertyFile)
			throws NumberFormatException, IOException
	{
		/** the table of properties, dictionary from id to form :"0","1","8","27","19","30" **/
		Map<String, Set<Integer>> properties = new HashMap<String,Set<Integer>>();

		BufferedReader inProps = new BufferedReader(new FileReader(propertyFile));
		String text;
		String[] line;
		String primKey;
		Set<Integer> propSet = null;

		// when true, we have already passed the attribute - descriptions and will parse data lines
		boolean isData = false;

		// Labels are rebuilt on every call and are shared statically, so only the last parse is
		// kept.
		attributeLabels = new ArrayList<String>();

		// the position of the class (i.e. the first position that should not be read in the lines of the file, -1 if there is none)
		int classPos = -1;

		while ((text = inProps.readLine()) != null) {
			if( isData	) {
				line = text.split(ARFF_SEP);
				// Any line without the separator also splits into one part and is skipped, which
				// includes the "@data" line.
				if( line.length == 1 ) continue; // means the line was just an empty line

				// get the id at the ID position
				primKey = line[ID_POS].split(" ")[line[ID_POS].split(" ").length-1]; // the last space-separated part of the ID field
				propSet = new HashSet<Integer>();



				int lastPosition = -1;
				// NOTE : first & last indices need to be corrected for this matter (e.g. the ID_POS)
				// continue to parse the properties from the next value on (otherwise we just read the id)
				for(int i = ID_POS + 1; lastPosition + ID_POS + 1 < classPos; i++ ) {
					// subtract 1 because ARFF attribute indices start at 1
					lastPosition = Integer.parseInt(line[i].substring(0, line[i].indexOf(' '))) -1 - ID_POS;
					// Adding 1 compares the position with classPos, because classPos is the class
					// attribute's zero-based index.
					if( lastPosition  + 1 == classPos ) break; // here's where the property list ends (plus 1 because the insertion has not yet taken place)
					propSet.add(lastPosition);
				}

				properties.put(primKey, propSet);
			}
			else if( (text.startsWith("@attribute") || text.startsWith("@Attribute") || text.startsWith("@ATTRIBUTE") ) ) {
				// classPos starts at -1, so after each attribute line it holds that attribute's
				// zero-based index. When "class" is reached it marks where the properties end.
				classPos++;
				// The name must follow the keyword after exactly one whitespace character.
				line = text.split("\\s");
				if( line[1].equals("id") || line[1].equals("ID")) {
					// ID_POS is not reset per call. A file without an id attribute keeps the value
					// left by an earlier call, which is 0 at first.
					ID_POS = classPos;
				} else if( line[1].equals("class") || line[1].equals("CLASS") ) {
					// From here on every line is parsed as data, including the "@data" line and
					// any later attribute lines.
					isData = true;
				} else {
					attributeLabels.add(line[1]);
				}
			}
		}
		inProps.close();
		return properties;
	}

}
