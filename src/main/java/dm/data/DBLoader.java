/*
 * Loads ARFF files through Weka into arrays of SequDB databases, one per declared value of the
 * class attribute. Each element is a FeatureVector under Euclidean distance, a TextDoc under the
 * cosine coefficient, or a MultiInstanceObject bag under SMD. Every loader parses the Instances,
 * optionally applies Weka's Normalize filter, and maps each nominal class value to its declaration
 * index. It then walks each instance's attributes, diverting the class and id attributes and
 * collecting the rest as components. Several loaders ask for the class attribute, id attribute and
 * normalization through the modal dialog in getArffProps; the answer comes back via the static
 * field arffPr. Others take these as parameters or assume key-first, class-last, and further
 * methods write databases back as ARFF text and merge, flatten or split them.
 */
package dm.data;

import dm.data.MIObjects.MIDistanceMeasure;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.MIObjects.SMD;
import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.featureVector.Difference;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;
import dm.data.text.FeatureSelector;
import dm.data.texttype.CosineCoefficient;
import dm.data.texttype.TextDoc;
import dm.util.PriorityQueue;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

import weka.core.Attribute;
import weka.core.Instance;
import weka.core.Instances;
import weka.filters.unsupervised.attribute.Normalize;

public class DBLoader
{
    //Logger
    private static Logger log = Logger.getLogger(DBLoader.class.getName());
    
    /**
     * Set by the OK button listener in getArffProps and read right after the modal dialog returns.
     * Because it is static it outlives each call, so a dialog closed without pressing OK returns
     * the previous choice, or null on the first call.
     */
    private static ArffProps arffPr = null;
    
    /**
     * Sentinel id attribute name, offered as the first entry of the id combo box; when chosen,
     * loaders keep their generated id instead of reading one from an attribute.
     */
    public final static String ARTIFICIAL_ID = "[artificial id]";
    /**
     * Sentinel class attribute name meaning there is no class attribute; loaders that test for it
     * put every object into a single database with class index 0.
     */
    public final static String NOCLASS = "[no Class]";
    
    /**
      * loads the database from an ARFF file with an euclidian distance measure.
      * @throws IOException
      */
    public static Database[] loadDataFromFile(File dbFile) throws Exception
    {
        // Only the file name suffix is tested, so a name ending in "arff" without a dot passes as
        // well.
        if (!dbFile.getName().endsWith("arff"))
        {
            throw new IOException("file extension must be .arff but was: " + dbFile.getName());
        }
        
        Database[] resultDB = null;
        FileReader reader = null;
        int id = 0;

        reader = new FileReader(dbFile);
        // Weka parses the whole header and data section here, before any dialog is shown.
        Instances i = new Instances(reader);
        
        // Blocks on the modal dialog until the user confirms the class attribute, the id attribute
        // and whether to normalize.
        ArffProps arffProps = getArffProps(i);
        
        if (arffProps.normalize)
        {
            Normalize norman = new Normalize();
            norman.setInputFormat(i);
            // With its default settings Normalize rescales each numeric attribute to the range 0
            // to 1 and leaves nominal and string attributes as they are, so class values and
            // string ids survive unchanged.
            i = Normalize.useFilter(i, norman);
        }

        Enumeration enumerator = i.enumerateInstances();
        int maxAttr = 0;
        
        // Class indexes follow the order in which the nominal values are declared in the header:
        // for {neg, pos}, neg maps to 0 and pos to 1. The index both selects the database an
        // instance goes into and is stored in the FeatureVector.
        Attribute cAttr = i.attribute(arffProps.getClassAttributeName());
        TreeMap classMap = new TreeMap();
        Enumeration e = cAttr.enumerateValues();
        int cCount = 0;
        while (e.hasMoreElements())
        {
            String cName = (String) e.nextElement();
            classMap.put(cName, new Integer(cCount));
            cCount++;
        }
        
        // One database per declared class value, each holding FeatureVector objects compared by
        // Euclidean distance.
        resultDB = new SequDB[classMap.size()];

        for (int x = 0; x < resultDB.length; x++)
            resultDB[x] = new SequDB<FeatureVector>(new EuclidianDistance());
        
        while (enumerator.hasMoreElements())
        {
            id++;
            Instance instance = (Instance) enumerator.nextElement();

            Enumeration attrEnum = instance.enumerateAttributes();
            // The component array leaves out the class and id attributes: start from two and
            // subtract one for each that is a sentinel. Example: six attributes with a real id and
            // a real class leave four components; with the artificial id, five.
            int decrement = 2;
            if (arffProps.getIdAttributeName().equals(ARTIFICIAL_ID))
                decrement--;
            
            if (arffProps.getClassAttributeName().equals(NOCLASS))
                decrement--;
            
            final double[] components = new double[instance.numAttributes() - decrement];
            
            //default
            String className = "";
            
            // Default id is the running counter, which starts at 1 because id is incremented
            // before each instance.
            String idS = id + "";

            int numAttr = 0;

            while (attrEnum.hasMoreElements())
            {
                Attribute attribute = (Attribute) attrEnum.nextElement();
                String attr = attribute.name();
                double value = instance.value(attribute);

                // Missing values come back from Weka as NaN and are stored as 0.
                if (Double.isNaN(value))
                {
                    value = 0.0;
                }


                final String classAttributeName = arffProps.getClassAttributeName();
                final String idAttributeName = arffProps.getIdAttributeName();
                
                if (attr.equals(classAttributeName))
                {
                    // value is nominal
                    // value is not useful
                    try
                    {
                        // stringValue works only for nominal and string attributes and throws for
                        // a numeric one, in which case the number's text form, such as "2.0",
                        // becomes the class name.
                        className = instance.stringValue(attribute);
                    }
                    catch(Exception ee)
                    {
                        //no nominal but numeric value
                        className = value + "";
                    }
                }
                else if(!idAttributeName.equals(ARTIFICIAL_ID) && attr.equals(idAttributeName))
                {
                    try
                    {
                        // If the id attribute is numeric, stringValue throws and the counter id
                        // from above is kept.
                        idS = instance.stringValue(attribute);
                    }
                    catch(Exception e1)
                    {
                        // id attribute exists but also numerical.
                    }
                }
                else
                    components[numAttr++] = value;
            }

            // Looks up the database index for the class name read from this instance.
            final Integer classNum = (Integer)classMap.get(className);
            
            // Primary keys get the "id:" prefix; sequDBToArff strips that prefix again when
            // writing.
            resultDB[classNum.intValue()].insert(
                new FeatureVector(
                "id:" + idS,
                components,
                classNum.intValue())
                );

            if (numAttr > maxAttr)
                maxAttr = numAttr;
        }
        return resultDB;
    }

    /**
     * Writes text documents as a sparse ARFF file named fileName plus ".arff". Attribute 0 is the
     * string key, the header lines supplied by the feature selector sit between key and class, and
     * the class value of each row is the position of its database in the array.
     */
    public static void sequDBTextToArff(SequDB[] db, String fileName, FeatureSelector fsName) throws IOException
    {
        // Maps each selected word to a sparse attribute index counted from 1 in the iteration
        // order of getWords, leaving index 0 for the key attribute.
        TreeMap map = new TreeMap();
        FeatureSelector fs = fsName;
        Iterator i = fs.getWords().iterator();
        int counter = 1;
        while (i.hasNext())
        {
            String word = (String)i.next();
            map.put(word,new Integer(counter++));
        }

        FileOutputStream file = new FileOutputStream(fileName+".arff");
        PrintWriter out = new PrintWriter(file);
        out.print("@relation textdescriptions \n \n");

        out.print("@attribute key String\n");
        out.print(fs.getArffHeader());
        //write classset
        String classSet = "{ 0";
        for (int c=1;c<db.length;c++)
        {
            classSet = classSet + ", "+c;
        }
        classSet = classSet +"}";

        out.print("@attribute class "+classSet);
        
        out.print("\n \n @data");
        // The class attribute's sparse index is one past the last word index: with 500 words,
        // words use 1 to 500 and the class uses 501.
        int classIndex = fs.getWordNumber()+1;

        counter = 0;
        // counter only numbers the console progress lines; domain is reset per database but
        // otherwise not read.
        Iterator pageIter = null;
        String domain = "";
        for ( int x = 0; x < db.length; x++ )
        {
            pageIter = db[x].objectIterator();
            domain = "";
            while (pageIter.hasNext())
            {
                final TextDoc bow = (TextDoc)pageIter.next();
                Map words = bow.getWords();
                //{0 ERDOS, 4854 1, 5464 1, 5723 1, 5787 1, 6010 1, 6802 1, 6854 2, 7024 1, 7076 1, 7527 2, 7691 1 }
                out.print("{0 " + bow.getName());
                // Sparse ARFF rows list indexes in ascending order; each token is queued with its
                // word index as key so removeFirst can emit them by index instead of in map
                // iteration order.
                PriorityQueue queue = new PriorityQueue();
                Iterator wordIter = words.entrySet().iterator();
                while (wordIter.hasNext())
                {
                    final Map.Entry me = (Map.Entry)wordIter.next();
                    final Integer ind = (Integer) map.get(me.getKey());
                    // Words the feature selector did not keep have no index and are left out of
                    // the row.
                    if (ind == null) continue;
                    // The cast requires word weights in a TextDoc map to be stored as Double; each
                    // token has the form ", index weight".
                    String token = ", "+ind+" "+((Double)me.getValue()).doubleValue();
                    double val = ind.doubleValue();
                    queue.add(val,token);
                }

                while (queue.size() != 0)
                {
                    out.print( (String)queue.removeFirst() );
                }
                // Closes the row with the class entry, for example ", 501 2 }" for a document from
                // the third database.
                out.print(", "+classIndex+" "+x+" }"+"\n ");
                System.out.println(counter+": Wrote " + bow.getName());
                counter++;
            }
        }
        // Closing the PrintWriter also closes the FileOutputStream it wraps.
        out.flush();
        out.close();

        System.out.println("File " + fileName + " was generated!");
        file.flush();
        file.close();

        System.out.println("Database saved!");
    }

    /**
     * loads the database from an ARFF file with a distance measure used by COS documents.
     * - the key of the objects is part of the attributes
     * - last attribute is assumed to be the class.
     * @throws IOException
     */
    public static Database[] loadMICosDataFromFile(File dbFile) throws IOException
    {
        if (!dbFile.getName().endsWith("arff"))
        {
            throw new IOException("file extension must be .arff but was: " + dbFile.getName());
        }

        Database[] resultDB = null;
        FileReader reader = null;
        int id = 0;
        reader = new FileReader(dbFile);
        Instances i = new Instances(reader);
        Enumeration enumeration = i.enumerateInstances();
        int maxAttr = 0;
        // The class attribute is taken by position as the last one declared, not by name.
        Attribute cAttr = i.attribute(i.numAttributes()-1);
        TreeMap classMap = new TreeMap();
        Enumeration e = cAttr.enumerateValues();
        int cCount = 0;
        while (e.hasMoreElements())
        {
            String cName = (String) e.nextElement();
            // Prints each class name with its assigned index so the database order can be matched
            // to class names.
            System.out.println("Class " + cName + " index :" + cCount);
            classMap.put(cName, new Integer(cCount));
            cCount++;
        }
        
        resultDB = new SequDB[classMap.size()];
        // Bags of TextDoc instances compared by SMD over the cosine coefficient.
        for (int x = 0; x < resultDB.length; x++) resultDB[x] = new SequDB(new SMD(new CosineCoefficient()));
        
        TreeMap components;
        Integer classNum;
        // idCount starts at -1 so the first instance read gets the suffix 0.
        int idCount = -1;
        String oldID = "";

        while (enumeration.hasMoreElements())
        {
            Instance instance = (Instance) enumeration.nextElement();
            Enumeration attrEnum = instance.enumerateAttributes();
            components = new TreeMap();
            String className = "";
            String idS = id + "";
            String key = "";
            int numAttr = 0;
            while (attrEnum.hasMoreElements())
            {
                Attribute attribute = (Attribute) attrEnum.nextElement();
                String attr = attribute.name();
                double value = instance.value(attribute);

                if (Double.isNaN(value))
                {
                    value = 0.0;
                }

                // Here numAttr counts every attribute, since it is incremented at the end of each
                // pass, so position numAttributes()-1 is the last attribute, the class.
                if (numAttr == i.numAttributes()-1)
                {
                    // value is nominal
                    // value is not useful
                    try
                    {
                        className = instance.stringValue(attribute);
                    }
                    catch (Exception ee)
                    {
                        className = value + "";
                    }
                }
                else
                {
                    if (numAttr == 0 )
                    {
                        // The first attribute holds the bag key and must be nominal or string,
                        // since stringValue is called without a fallback.
                        key = instance.stringValue(attribute);
                        if( !oldID.equals(key) && !oldID.equals("") )
                        {
                            idCount = 0;
                            oldID = key;
                        }
                        else
                            idCount++;
                        // Instance ids take the form key-count, for example "doc7-0".
                        idS = key+"-"+idCount;
                    }
                    else
                    {
                        // Zero values are skipped, giving sparse component maps keyed by attribute
                        // name.
                        if (value != 0)
                        {
                            components.put(attr, new Double(value));
                        }
                    }
                }
                numAttr++;
            }

            classNum = (Integer) classMap.get(className);
            // Each instance becomes a TextDoc named by idS with its sparse word map.
            TextDoc doc = new TextDoc(idS, components);
            // Instances with the same key and the same class join one MultiInstanceObject; the
            // same key under two classes produces a separate bag in each class's database.
            MultiInstanceObject miObj = (MultiInstanceObject)resultDB[classNum.intValue()].getInstance(key);
            if( miObj == null )
            {
                //create a multiInstanceObject
                Vector v = new Vector();
                v.add(doc);
                // A new bag uses the bag key as its primary key and carries the class index.
                MultiInstanceObject newMI = new MultiInstanceObject(v,key,classNum.intValue());
                resultDB[classNum.intValue()].insert(newMI);
            }
            else
                miObj.instances().add(doc);

            if (numAttr > maxAttr) maxAttr = numAttr;
        }
        return resultDB;
    }
    
    /**
     * loads the database from an ARFF file with an euclidian distance measure.
     * @throws IOException
     */
    public static Database[] loadDataFromFile(File dbFile, String className, String idName, boolean normalize) throws Exception
    {
        if (!dbFile.getName().endsWith("arff"))
        {
            throw new IOException("file extension must be .arff but was: " + dbFile.getName());
        }

        Database[] resultDB = null;
        FileReader reader = null;
        int id = 0;

        reader = new FileReader(dbFile);
        Instances i = new Instances(reader);
        // Normalization here is decided by the caller instead of the dialog.
        if (normalize)
        {
            Normalize norman = new Normalize();
            norman.setInputFormat(i);
            i = Normalize.useFilter(i, norman);
        }

        Enumeration enumerator = i.enumerateInstances();
        int maxAttr = 0;
        Attribute cAttr = null;
        TreeMap classMap = new TreeMap();
        // A null or NOCLASS class name skips the class mapping entirely; cAttr stays null and
        // everything goes into one database.
        if (className != null && !className.equals(NOCLASS))
        {
            cAttr = i.attribute(className);
            if (cAttr == null)
            {
                // A class name missing from the header is rejected before any instance is read.
                throw new IllegalArgumentException("class attribute '" + className + "' not found!");
            }
            
            Enumeration e = cAttr.enumerateValues();
            int cCount = 0;
            while (e.hasMoreElements())
            {
                String cName = (String) e.nextElement();
                classMap.put(cName, new Integer(cCount));
                cCount++;
            }
        }
        
        // With a class attribute there is one database per declared value, otherwise exactly one.
        resultDB = (cAttr != null) ? new SequDB[classMap.size()] : new SequDB[1];
        for (int x = 0; x < resultDB.length; x++)
            resultDB[x] = new SequDB<FeatureVector>(new EuclidianDistance());
        
        while (enumerator.hasMoreElements())
        {
            id++;
            Instance instance = (Instance) enumerator.nextElement();
            Enumeration attrEnum = instance.enumerateAttributes();
            
            // Counts the real class and id attributes to exclude; idName must not be null since
            // equals is called on it. Example: seven attributes with a real class and a real id
            // leave five components.
            int offset = 0;
            if( className != null && ! className.equals(NOCLASS) )
                // className is not null, -> a not artificial class attribute is set
                offset++;
            if( ! idName.equals(ARTIFICIAL_ID) )
                // idName is not null, -> a not artificial idattribute is set
                offset++;
            
            final double[] components = new double[instance.numAttributes() - offset];
            //default
            String clName = "";
            String idS = id + "";
            int numAttr = 0;
            while (attrEnum.hasMoreElements())
            {
                Attribute attribute = (Attribute) attrEnum.nextElement();
                String attr = attribute.name();
                double value = instance.value(attribute);
                if (Double.isNaN(value))
                {
                    value = 0.0;
                }

                // If className is null, attr.equals(null) is false for every attribute, so no
                // attribute is treated as the class.
                final String classAttributeName = className;
                final String idAttributeName = idName;
                
                if (attr.equals(classAttributeName))
                {
                    // value is nominal
                    // value is not useful
                    try
                    {
                        clName = instance.stringValue(attribute);
                    }
                    catch(Exception ee)
                    {
                        //no nominal but numeric value
                        clName = value + "";
                    }
                }
                else if(!idAttributeName.equals(ARTIFICIAL_ID) && attr.equals(idAttributeName))
                {
                    try
                    {
                        // A numeric id attribute makes stringValue throw, leaving the counter id.
                        idS = instance.stringValue(attribute);
                    }
                    catch(Exception e1)
                    {
                        // id attribute exists but also numerical.
                    }
                }
                else
                    components[numAttr++] = value;
            }

            // Without a class attribute every vector gets class 0.
            final Integer classNum = (cAttr!=null) ? ((Integer)classMap.get(clName)).intValue() : 0;
            // Unlike the dialog version, primary keys here are the raw id without the "id:"
            // prefix.
            resultDB[classNum.intValue()].insert( new FeatureVector(idS, components, classNum.intValue()));
            if (numAttr > maxAttr)
                maxAttr = numAttr;
        }
        return resultDB;
    }

    /**
     * loads the database from an ARFF file with a SMD distance measure.
     * - the key of the objects is part of the attributes
     * @throws IOException
     */
    public static Database[] loadMIDataFromFile(File dbFile) throws Exception
    {
        if (!dbFile.getName().endsWith("arff"))
        {
            throw new IOException("file extension must be .arff but was: " + dbFile.getName());
        }
        
        Database[] resultDB = null;
        FileReader reader = null;
        int id = 0;

        reader = new FileReader(dbFile);
        Instances i = new Instances(reader);
        
        ArffProps arffProps = getArffProps(i);
        
        if (arffProps.normalize)
        {
            Normalize norman = new Normalize();
            norman.setInputFormat(i);
            i = Normalize.useFilter(i, norman);
        }

        Enumeration instEnum = i.enumerateInstances();
        int maxAttr = 0;
        
        TreeMap classMap = new TreeMap();
        // With a real class attribute its declared values index the databases; with NOCLASS a
        // single entry maps to database 0.
        if (!arffProps.getClassAttributeName().equals(NOCLASS))
        {
            Attribute cAttr = i.attribute(arffProps.getClassAttributeName());
            Enumeration e = cAttr.enumerateValues();
            int cCount = 0;
            while (e.hasMoreElements())
            {
                String cName = (String) e.nextElement();
                System.out.println("Class " + cName + " index :" + cCount);
                classMap.put(cName, new Integer(cCount));
                cCount++;
            }
        }
        else
        {
            classMap.put(NOCLASS, new Integer(0));
        }
        
        i.attribute(arffProps.getClassAttributeName());
        
        resultDB = new SequDB[classMap.size()];
        // Bags of FeatureVector instances compared by SMD over Euclidean distance.
        for (int x = 0; x < resultDB.length; x++) resultDB[x] = new SequDB(new SMD(new EuclidianDistance()));
        
        // oldID and idCount are declared outside the instance loop, so the instance counter
        // carries over from one instance to the next.
        String oldID = "";
        int idCount = 0;
        
        while (instEnum.hasMoreElements())
        {
            Instance instance = (Instance) instEnum.nextElement();
            Enumeration attrEnum = instance.enumerateAttributes();
            // Same exclusion count as in loadDataFromFile: two minus one for each sentinel choice.
            final int decrement;
            {
                int _decrement = 2;
                if (arffProps.getIdAttributeName().equals(ARTIFICIAL_ID))
                    _decrement--;
                if (arffProps.getClassAttributeName().equals(NOCLASS))
                    _decrement--;
                
                decrement = _decrement;
            }

            // When there is no class attribute the array gets one extra slot beyond the exclusion
            // count; slots that no attribute fills stay 0.
            int attributeNum = instance.numAttributes() - decrement;
            if (arffProps.classAttributeName.equals(NOCLASS))
                attributeNum++;
            
            final double[] components = new double[attributeNum];
            
            //default
            String className = NOCLASS;
            
            String idS = id + "";
            String key = "";
            int numAttr = 0;
            while (attrEnum.hasMoreElements())
            {
                Attribute attribute = (Attribute) attrEnum.nextElement();
                String attr = attribute.name();
                double value = instance.value(attribute);
                if (Double.isNaN(value))
                {
                    value = 0.0;
                }
                
                final String classAttributeName = arffProps.getClassAttributeName();
                final String idAttributeName = arffProps.getIdAttributeName();
                
                if (attr.equals(classAttributeName))
                {
                    // value is nominal
                    // value is not useful
                    try
                    {
                        // A nominal class value is read as its label; a numeric one falls back to
                        // its text form.
                        className = instance.stringValue(attribute);
                    }
                    catch (Exception ee)
                    {
                        className = value + "";
                    }
                }
                else if( !arffProps.getIdAttributeName().equals(ARTIFICIAL_ID) && attr.equals(idAttributeName))
                {
                    try
                    {
                        // The comparison uses key as it stands before this instance's id is read;
                        // key is reset to "" at the start of each instance.
                        if( oldID.equals(key) )
                            //additional instance for the object with this id
                            idCount++;
                        else
                        {
                            idCount = 0;
                            oldID = key;
                        }
                        //create new multi instance object
                        key = instance.stringValue(attribute);
                        // Instance ids take the form key-count.
                        idS = key + "-" + idCount;
                    }
                    catch(Exception ee)
                    {
                        ee.printStackTrace();
                    }
                }
                else
                {
                    // Attributes other than class and id that are not numeric, such as nominal or
                    // string ones, are stored as 0 with a console note.
                    if (!attribute.isNumeric()) {
                        System.out.println("'" + attr + "' - setting 0. ");
                        value = 0;
                    }
                    components[numAttr++] = value;
                }
            }

            // Starts at class 0 and maps the class name only when one was read.
            Integer classNum = new Integer(0);
            if( !className.equals(NOCLASS) )
                classNum = (Integer)classMap.get(className);
            
            FeatureVector eucl = new FeatureVector(idS, components);
            // Bag keys combine class index and id, for example "1;abc", so the same id under two
            // classes yields two bags with distinct keys.
            MultiInstanceObject miObj = (MultiInstanceObject)resultDB[classNum.intValue()].getInstance(classNum+";"+key);
            if( miObj == null )
            {
                //create a new multiInstanceObject
                Vector v = new Vector();
                v.add(eucl);
                // The new bag's primary key is the same class;key string used for the lookup.
                MultiInstanceObject newMI = new MultiInstanceObject(v, classNum+";"+key, classNum.intValue());
                resultDB[classNum.intValue()].insert(newMI);
            }
            else
                miObj.instances().add(eucl);
                
            if (numAttr > maxAttr)
                maxAttr = numAttr;
        }
        return resultDB;
    }

    /**
     * loads the database from an ARFF file with a SMD distance measure.
     * - the key of the objects is part of the attributes
     * @return null if the file is not an ARFF file
     */
    public static Database[] loadMIDataFromFile(File dbFile, String clasAttr, String idAttributeName, boolean normalize) throws Exception
    {
        if (!dbFile.getName().endsWith("arff"))
        {
            // A non-ARFF name returns null here instead of throwing, unlike the other loaders.
            return null;
        }

        Database[] resultDB = null;
        FileReader reader = null;
        int id = 0;

        reader = new FileReader(dbFile);
        Instances i = new Instances(reader);
        
        if (normalize)
        {
            Normalize norman = new Normalize();
            norman.setInputFormat(i);
            i = Normalize.useFilter(i, norman);
        }

        Enumeration enumerator = i.enumerateInstances();
        int maxAttr = 0;
        
        // Looked up even for NOCLASS, but only used when a real class attribute was given.
        Attribute cAttr = i.attribute(clasAttr);

        TreeMap classMap = new TreeMap();
        if (!clasAttr.equals(NOCLASS))
        {
            Enumeration e = cAttr.enumerateValues();
            int cCount = 0;
            while (e.hasMoreElements())
            {
                String cName = (String) e.nextElement();
                classMap.put(cName, new Integer(cCount));
                cCount++;
            }
        }
        else
        {
            // With NOCLASS there is a single database and the default class name maps to it.
            classMap.put(NOCLASS, new Integer(0));
        }
        
        resultDB = new SequDB[classMap.size()];
        for (int x = 0; x < resultDB.length; x++)
            resultDB[x] = new SequDB(new SMD(new EuclidianDistance()));
        
        String oldID = "";
        int idCount = 0;
        
        while (enumerator.hasMoreElements())
        {
            Instance instance = (Instance) enumerator.nextElement();
            Enumeration attrEnum = instance.enumerateAttributes();
            // Component count excludes the class and id attributes unless each is a sentinel.
            int decrement = 2;
            if (idAttributeName.equals(ARTIFICIAL_ID))
                decrement--;
            
            if (clasAttr.equals(NOCLASS))
                decrement--;
            
            final double[] components = new double[instance.numAttributes() - decrement];
            //default
            String className = NOCLASS;
            
            String idS = id + "";
            String key = "";
            int numAttr = 0;
            while (attrEnum.hasMoreElements())
            {
                Attribute attribute = (Attribute) attrEnum.nextElement();
                String attr = attribute.name();
                double value = instance.value(attribute);
                if (Double.isNaN(value))
                {
                    value = 0.0;
                }
                
                if (attr.equals(clasAttr))
                {
                    // value is nominal
                    // value is not useful
                    try
                    {
                        className = instance.stringValue(attribute);
                    }
                    catch (IllegalArgumentException ee)
                    {
                        className = value + "";
                        // The numeric fallback is logged as a warning with its stack trace.
                        log.log(Level.WARNING , ee.getMessage(),ee);
                    }
                }
                else if(!idAttributeName.equals(ARTIFICIAL_ID) && attr.equals(idAttributeName))
                {
                    try
                    {
                        if( oldID.equals(key) )
                            //additional instance for the object with this id
                            idCount++;
                        else
                        {
                            idCount = 0;
                            oldID = key;
                        }
                        //create new multi instance object
                        key = instance.stringValue(attribute);
                        // Instance ids take the form key-count.
                        idS = key + "-" + idCount;
                    }
                    catch(IllegalArgumentException ee)
                    {
                        // id attribute exists but also numerical.
                        log.log(Level.WARNING , ee.getMessage(),ee);
                    }
                }
                else
                    components[numAttr++] = value;
            }
            // The class name, or the NOCLASS default, selects the database.
            Integer classNum = (Integer)classMap.get(className);
            
            FeatureVector eucl = new FeatureVector(idS, components, classNum.intValue());
            // Bag keys here are the raw id without a class prefix; bags are still kept apart by
            // class because each class has its own database.
            MultiInstanceObject miObj = (MultiInstanceObject)resultDB[classNum.intValue()].getInstance(key);
            if( miObj == null )
            {
                //create a new multiInstanceObject
                Vector v = new Vector();
                v.add(eucl);
                MultiInstanceObject newMI = new MultiInstanceObject(v, key, classNum.intValue());
                resultDB[classNum.intValue()].insert(newMI);
            }
            else
                miObj.instances().add(eucl);
                
            // maxAttr is updated for each instance but not returned.
            maxAttr = Math.max(maxAttr,numAttr);
        }
        return resultDB;
    }
    
    /**
     * loads the normalized database from an ARFF file with an euclidian distance measure.
     * - the key of the objects is part of the attributes
     * - last attribute is assumed to be the class.
     */
    public static Database[] loadInstanceDataFromFile(File dbFile)
    {
        // Collects distinct bag keys only so their number can be printed at the end.
        TreeMap tm = new TreeMap();
        Database[] resultDB = null;
        // A non-ARFF name leaves resultDB null and returns it without an exception.
        if (dbFile.getName().endsWith("arff"))
        {
            FileReader reader = null;
            int id = 0;
            try
            {
                reader = new FileReader(dbFile);
                Instances i = new Instances(reader);
                
                // Normalization is always applied in this loader.
                Normalize norman = new Normalize();
                norman.setInputFormat(i);
                i = Normalize.useFilter(i, norman);
                
                Enumeration enumerator = i.enumerateInstances();
                int maxAttr = 0;
                // The class attribute is taken as the last one by position.
                Attribute cAttr = i.attribute(i.numAttributes()-1);
                TreeMap classMap = new TreeMap();
                Enumeration e = cAttr.enumerateValues();
                int cCount = 0;
                while (e.hasMoreElements())
                {
                    String cName = (String) e.nextElement();
                    System.out.println("Class " + cName + " index :" + cCount);
                    classMap.put(cName, new Integer(cCount));
                    cCount++;
                }
                
                resultDB = new SequDB[classMap.size()];
                for (int x = 0; x < resultDB.length; x++) resultDB[x] = new SequDB(new EuclidianDistance());
                
                String oldID = "";
                int idCount = 0;
                
                while (enumerator.hasMoreElements())
                {
                    Instance instance = (Instance) enumerator.nextElement();
                    Enumeration attrEnum = instance.enumerateAttributes();
                    // The array has one slot per attribute except the class. Values are written at
                    // their attribute position, so slot 0, the key position, stays 0. Example:
                    // five attributes give a length-four array with slots 1 to 3 filled.
                    double[] components = new double[instance.numAttributes() - 1];
                    //default
                    String className = "";
                    String idS = id + "";
                    String key = "";
                    int numAttr = 0;
                    while (attrEnum.hasMoreElements())
                    {
                        Attribute attribute = (Attribute) attrEnum.nextElement();
                        attribute.name();
                        double value = instance.value(attribute);
                        if (Double.isNaN(value))
                        {
                            value = 0.0;
                        }
                        
                        // numAttr counts every attribute, so this test matches the last attribute,
                        // the class.
                        if (numAttr == i.numAttributes()-1)
                        {
                            // value is nominal
                            // value is not useful
                            try
                            {
                                className = instance.stringValue(attribute);
                            }
                            catch (Exception ee)
                            {
                                className = value + "";
                            }
                        }
                        else if (numAttr == 0)
                        {
                            try
                            {
                                // The first attribute is the key; the key-count suffix gives each
                                // row a distinct id.
                                key = instance.stringValue(attribute);
                                if( oldID.equals(key) )
                                    //additional instance for the object with this id
                                    idCount++;
                                else
                                {
                                    idCount = 0;
                                    oldID = key;
                                }
                                tm.put(key,null);
                                //create new multi instance object
                                idS = key+"-"+idCount;
                            }
                            catch(Exception ee)
                            {
                                ee.printStackTrace();
                            }
                        }
                        else
                        {
                            components[numAttr] = value;
                        }
                        numAttr++;
                    }
                    Integer classNum = (Integer)classMap.get(className);
                    
                    // Primary keys combine class index and instance id, such as "0;abc-2", and
                    // each row is stored as a plain vector rather than a bag.
                    FeatureVector eucl = new FeatureVector(classNum+";"+idS, components, classNum.intValue());
                    resultDB[classNum.intValue()].insert(eucl);
                    
                    if (numAttr > maxAttr)
                        maxAttr = numAttr;
                }
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // Prints the number of distinct keys seen, which is 0 when loading failed.
        System.out.println(tm.size()+" objects found.");
        return resultDB;
    }
    
    /**
     * loads the database from an ARFF file with a distance measure used by COS documents.
     * @throws IOException
     */
    public static Database[] loadCosDataFromFile(File dbFile) throws Exception
    {
        Database[] resultDB = null;
        if (!dbFile.getName().endsWith("arff"))
        {
            throw new IOException("file extension must be .arff but was: " + dbFile.getName());
        }
        FileReader reader = null;
        int id = 0;


        reader = new FileReader(dbFile);
        Instances i = new Instances(reader);
        
        // Blocks on the dialog for class attribute, id attribute and normalization.
        ArffProps arffProps = getArffProps(i);
        
        if(arffProps.normalize)
        {
            Normalize norman = new Normalize();
            norman.setInputFormat(i);
            i = Normalize.useFilter(i, norman);
        }

        Enumeration enumerator = i.enumerateInstances();
        int maxAttr = 0;
        
        // The class attribute chosen in the dialog must be nominal, since its declared values
        // index the databases.
        Attribute cAttr = i.attribute(arffProps.getClassAttributeName());
        TreeMap classMap = new TreeMap();
        Enumeration e = cAttr.enumerateValues();
        int cCount = 0;
        while (e.hasMoreElements())
        {
            String cName = (String) e.nextElement();
            System.out.println("Class " + cName + " index :" + cCount);
            classMap.put(cName, new Integer(cCount));
            cCount++;
        }
        
        resultDB = new SequDB[classMap.size()];
        // Documents compared by the cosine coefficient.
        for (int x = 0; x < resultDB.length; x++)
            resultDB[x] = new SequDB(new CosineCoefficient());
        
        TreeMap components;
        
        while (enumerator.hasMoreElements())
        {
            id++;
            Instance instance = (Instance) enumerator.nextElement();
            Enumeration attrEnum = instance.enumerateAttributes();
            components = new TreeMap();
            String className = "";
            String idS = id + "";
            int numAttr = 0;

            final String classAttributeName = arffProps.getClassAttributeName();
            final String idAttributeName = arffProps.getIdAttributeName();
            
            while (attrEnum.hasMoreElements())
            {
                Attribute attribute = (Attribute) attrEnum.nextElement();
                String attr = attribute.name();
                double value = instance.value(attribute);

                if (Double.isNaN(value))
                {
                    // Missing values are reported on the console and stored as 0.
                    System.out.println("Warning: Missing value for attribute '" + attr + "' - setting 0. ");
                    value = 0.0;
                }

                if (attr.equals(classAttributeName))
                {
                    // value is nominal
                    // value is not useful
                    try
                    {
                        className = instance.stringValue(attribute);
                    }
                    catch (Exception ee)
                    {
                        className = value + "";
                    }
                }
                else if(!idAttributeName.equals(ARTIFICIAL_ID) && attr.equals(idAttributeName))
                {
                    try
                    {
                        // A numeric id attribute makes stringValue throw, leaving the counter id.
                        idS = instance.stringValue(attribute);
                    }
                    catch(Exception ee)
                    {
                        // id attribute exists but also numerical.
                    }
                }
                else
                    components.put(attr,new Double(value));
            }
            
            Integer classNum = (Integer)classMap.get(className);
            
            // Primary keys get the "id:" prefix, numbered from 1 when no id attribute is used.
            resultDB[classNum.intValue()].insert(new TextDoc("id:"+idS, components));
            
            if (numAttr > maxAttr)
                maxAttr = numAttr;
        }
        return resultDB;
    }
    
    /**
     * loads the database from an ARFF file with a distance measure used by COS documents.
     * Only positive values are kept as components.
     * @throws IOException
     */
    public static Database[] loadCosDataFromFile(File dbFile, String clName, String idName, boolean normalize) throws Exception
    {
        Database[] resultDB = null;
        if (!dbFile.getName().endsWith("arff"))
        {
            throw new IOException("file extension must be .arff but was: " + dbFile.getName());
        }
        FileReader reader = null;
        int id = 0;


        reader = new FileReader(dbFile);
        Instances i = new Instances(reader);
        if(normalize)
        {
            Normalize norman = new Normalize();
            norman.setInputFormat(i);
            i = Normalize.useFilter(i, norman);
        }

        Enumeration enumerator = i.enumerateInstances();
        int maxAttr = 0;
        
        // clName must name an existing nominal attribute, since its declared values index the
        // databases.
        Attribute cAttr = i.attribute(clName);
        TreeMap classMap = new TreeMap();
        Enumeration e = cAttr.enumerateValues();
        int cCount = 0;
        while (e.hasMoreElements())
        {
            String cName = (String) e.nextElement();
            classMap.put(cName, new Integer(cCount));
            cCount++;
        }
        
        resultDB = new SequDB[classMap.size()];
        for (int x = 0; x < resultDB.length; x++)
            resultDB[x] = new SequDB(new CosineCoefficient());
        
        TreeMap components;
        
        while (enumerator.hasMoreElements())
        {
            id++;
            Instance instance = (Instance) enumerator.nextElement();
            Enumeration attrEnum = instance.enumerateAttributes();
            components = new TreeMap();
            String className = "";
            String idS = id + "";
            int numAttr = 0;
            while (attrEnum.hasMoreElements())
            {
                Attribute attribute = (Attribute) attrEnum.nextElement();
                String attr = attribute.name();
                double value = instance.value(attribute);
                if (Double.isNaN(value))
                {
                    System.out.println("Warning: Missing value for attribute '" + attr + "' - setting 0. ");
                    value = 0.0;
                }

                if (attr.equals(clName))
                {
                    // value is nominal
                    // value is not useful
                    try
                    {
                        className = instance.stringValue(attribute);
                    }
                    catch (Exception ee)
                    {
                        className = value + "";
                    }
                }
                else if(!idName.equals(ARTIFICIAL_ID) && attr.equals(idName))
                {
                    try
                    {
                        idS = instance.stringValue(attribute);
                    }
                    catch(Exception ee)
                    {
                        // id attribute exists but also numerical.
                    }
                }
                else
                {
                    // Only positive values are kept, so zeros and negatives after normalization
                    // are dropped from the sparse map.
                    if (value > 0.0)
                        components.put(attr,new Double(value));
                }
            }
            Integer classNum = (Integer)classMap.get(className);
            // Primary keys get the "id:" prefix, as in the dialog version.
            resultDB[classNum.intValue()].insert(new TextDoc("id:"+idS, components));
            if (numAttr > maxAttr)
                maxAttr = numAttr;
        }
        return resultDB;
    }
    
    
    /**
     * Asks the user which attribute is the class and which the id, and whether to normalize, by
     * showing a modal dialog filled from the attribute names of the given Instances. The answer is
     * written to arffPr by the OK listener and returned after the dialog closes.
     */
    private static ArffProps getArffProps(final Instances i)
    {
        // Collects attribute names in header order for both combo boxes.
        Enumeration e = i.enumerateAttributes();
        
        final Vector allAttrs = new Vector();
        
        while( e.hasMoreElements() )
        {
            String attrName = ((Attribute)e.nextElement()).name();
            allAttrs.add(attrName);
        }
        
        
        // Modal with a fresh, never shown frame as owner, so the call below blocks until dispose.
        final JDialog d = new JDialog(new JFrame(), true);
        final Container cp = d.getContentPane();
        final JLabel l1 = new JLabel("Class attribute: ");
        final JLabel l2 = new JLabel("ID attribute: ");
        // The class combo lists real attributes only, with the first attribute preselected.
        final JComboBox cbClassAttrName = new JComboBox(allAttrs);
        final Vector extendedAttrs = new Vector(allAttrs);
        // Putting the artificial id first makes it the preselected id choice.
        extendedAttrs.add(0, ARTIFICIAL_ID);
        final JComboBox cbIdAttrName = new JComboBox(extendedAttrs);
        // Three rows by two columns: labels beside combos in the first two rows and the normalize
        // toggle alone in the third.
        final JPanel p = new JPanel(new GridLayout(3, 2));
        p.setBorder(new TitledBorder("ARFF properties"));
        final JRadioButton normalizeRB = new JRadioButton("normalize dimensions", false);
        final JButton b = new JButton("OK");
        b.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                String clAttr = (String)cbClassAttrName.getSelectedItem();
                String idAttr = (String)cbIdAttrName.getSelectedItem();
                boolean norm = normalizeRB.isSelected();
                
                // Stored in the static field because the listener cannot return a value to the
                // waiting method.
                arffPr = new ArffProps( clAttr, idAttr, norm );
                
                d.dispose();
            }
        });
        
        p.add(l1);
        p.add(cbClassAttrName);
        p.add(l2);
        p.add(cbIdAttrName);
        p.add(normalizeRB);
        
        cp.add(p, BorderLayout.CENTER);
        cp.add(b, BorderLayout.SOUTH);
        d.pack();
        // Returns only once the OK listener disposes the dialog or the user closes it.
        d.show();
        
        return arffPr;
    }
    
    /**
     * Immutable holder for the dialog's three answers; loaders read its fields both directly and
     * through the getters.
     */
    private static class ArffProps
    {
        private String classAttributeName;
        private String idAttributeName;
        private boolean normalize;
        
        
        
        public ArffProps(String classAttributeName, String idAttributeName, boolean normalize) 
        {
            this.classAttributeName = classAttributeName;
            this.idAttributeName = idAttributeName;
            this.normalize = normalize;
        }

        public String getClassAttributeName()
        {
            return classAttributeName;
        }

        public String getIdAttributeName()
        {
            return idAttributeName;
        }

        public boolean isNormalize()
        {
            return normalize;
        }

    }
    
    /**
      * loads the database from an ARFF file with an euclidian distance measure.
      * @throws IOException
      */
    public static Database loadDataFromFilenoClass(File dbFile) throws Exception
    {
        Database resultDB = null;
        if (!dbFile.getName().endsWith("arff"))
        {
            throw new IOException("file extension must be .arff but was: " + dbFile.getName());
        }
        
        FileReader reader = null;
        int id = 0;

        reader = new FileReader(dbFile);
        Instances i = new Instances(reader);
        
        // The dialog's class and id choices are not used here; only its normalize flag matters.
        ArffProps arffProps = getArffProps(i);
        
        if (arffProps.normalize)
        {
            Normalize norman = new Normalize();
            norman.setInputFormat(i);
            i = Normalize.useFilter(i, norman);
        }

        Enumeration enumerator = i.enumerateInstances();
        int maxAttr = 0;
        // A single database, with no split by class.
        resultDB = new SequDB<FeatureVector>(new EuclidianDistance());
        
        while (enumerator.hasMoreElements())
        {
            id++;
            Instance instance = (Instance) enumerator.nextElement();

            Enumeration attrEnum = instance.enumerateAttributes();
            // Every attribute becomes a component, including any class or id attribute; Weka
            // returns nominal values as their value index, so those appear as 0.0, 1.0 and so on.
            final double[] components = new double[instance.numAttributes()];
            //default
            String className = "";
            String idS = id + "";

            int numAttr = 0;
            while (attrEnum.hasMoreElements())
            {
                Attribute attribute = (Attribute) attrEnum.nextElement();
                attribute.name();
                double value = instance.value(attribute);

                if (Double.isNaN(value))
                {
                    value = 0.0;
                }

                    components[numAttr++] = value;
            }
            // Primary keys are "id:" plus the running count from 1, and no class index is set.
            resultDB.insert(new FeatureVector("id:" + idS, components));
            if (numAttr > maxAttr)
                maxAttr = numAttr;
        }
        return resultDB;
    }
    
    /**
     * Saves an array of SequDBs of feature vectors as ARFF file; the array index is the class.
     * @throws IOException
     */
    public static void sequDBToArff(SequDB[] db, String fileName) throws IOException
    {
        // The ".arff" suffix is always appended, so passing "out" writes "out.arff".
        fileName = fileName + ".arff";
        
        FileOutputStream file = new FileOutputStream(fileName);
        PrintWriter out = new PrintWriter(file);
        // Finds the first non-null, non-empty database to learn the vector length; if there is
        // none, the method returns with the file already created but nothing written.
        int rep = 0;
        while( rep < db.length && (db[rep] == null || db[rep].getCount() == 0) ) rep++;
        
        if( rep == db.length ) return;
        
        // The header declares as many numeric attributes as this first vector has values; every
        // written vector is expected to have that length.
        int dimensions = ((FeatureVector)db[rep].objectIterator().next()).values.length;
        // The relation name runs from the last backslash to the last dot: "C:\data\set.arff" gives
        // "\set", and a path without backslashes such as "out/set.arff" gives "out/set".
        String relName = fileName.substring(Math.max(fileName.lastIndexOf("\\"), 0),fileName.lastIndexOf("."));
        
        // relation
        out.print("@relation " + relName + "\n\n");
        // key
        out.print("@attribute key String\n");
        // dimension names
        for (int d = 0; d < dimensions; d++)
        {
            // Dimensions get generated names attribute0, attribute1 and so on, since FeatureVector
            // values carry no names.
            out.print("@attribute attribute" + d + " numeric\n");
        }
        // class set
        String classSet = "{ 0";
        for (int c = 1; c < db.length; c++)
        {
            classSet = classSet + ", " + c;
        }
        classSet = classSet + "}";
        out.print("@attribute class " + classSet);
        out.print("\n\n@data\n");
        int counter = 0;
        
        Iterator objIter;
        FeatureVector obj;
        String line;
        
        for ( int x = 0; x < db.length; x++ )
        {
            objIter = db[x].objectIterator();
            while (objIter.hasNext())
            {
                obj = (FeatureVector)objIter.next();
                // The "id:" prefix added by the loaders is removed, so "id:17" is written as "17".
                line = obj.getPrimaryKey() + " ";
                if( line.startsWith("id:") )
                    line = line.substring(line.indexOf(":")+1, line.length());
                for (int y = 0; y < obj.values.length; y++)
                {
                    line = line + obj.values[y] + " ";
                }
                // Each row is the key, the values and the class index separated by spaces, for
                // example "17 0.2 0.5 1".
                line = line + x + "\n";
                counter++;
                out.write(line);
            }
        }
        out.flush();
        out.close();
        
        // Summary messages are logged at FINE level rather than printed.
        log.fine("File " + fileName + " was generated with " + counter + " vectors!");
        file.flush();
        file.close();
        
        log.fine("Database saved!");
    }
    
    /**
     * Merges several databases into one new SequDB that uses the distance measure of the first
     * database, so the array must hold at least one element. Objects are inserted in array order,
     * then in each database's iteration order.
     */
    public static <T extends DataObject> Database<T> uniteDBs(Database<T>[] dbs)
    {
        Iterator iter;
        SequDB<T> db = new SequDB<>(dbs[0].getDistanceMeasure());
        for( Database<T> aDb : dbs )
        {
            for( iter = aDb.objectIterator(); iter.hasNext(); )
                db.insert((T)iter.next());
        }
        
        log.fine("New database has " + db.getCount() + " entries");
        
        return db;
    }
    
    /**
     * Turns each database of bags into a database of their individual instances, keeping the array
     * position, so class indexes stay aligned. The new distance measure is the instance distance
     * of each database's measure, which must be an MIDistanceMeasure for the cast to work.
     */
    public static <S extends DataObject, T extends MultiInstanceObject<S> > Database<S>[] resolveDB(Database<T>[] miInstances)
    {
        Database[] result = new SequDB[miInstances.length];
        
        for (int x = 0; x < miInstances.length; x++)
        {
            result[x] = new SequDB( ( (MIDistanceMeasure)miInstances[x].getDistanceMeasure() ).getInstanceDistance() );
            for( Iterator<T> iter = miInstances[x].objectIterator(); iter.hasNext(); )
            {
                T mi = iter.next();
                for( Iterator<S> insIter = mi.instances().iterator(); insIter.hasNext(); )
                {
                    // Every instance of every bag is inserted, so bag membership is lost in the
                    // result.
                    S obj = (S)insIter.next();
                    result[x].insert(obj);
                }
            }
        }
        return result;
    }
    
    /**
     * Splits feature vector databases into one-dimensional ones: result[d][c] holds dimension d of
     * every vector in class c, measured by Difference. Example: two classes of 3-d vectors give a
     * 3 by 2 array.
     */
    public static Database[][] seperateDimensions(Database[] db)
    {
        Database[][] result;
        
        // The dimension count comes from the first vector of db[0]; if db[0] is empty it stays 0
        // and the result has no rows.
        Iterator iter = db[0].objectIterator();
        int repNum = 0;
        if( iter.hasNext() )
        {
            FeatureVector f = (FeatureVector)iter.next();
            repNum = f.values.length;
        }
        
        result = new SequDB[repNum][db.length];
        
        for (int c = 0; c < db.length; c++)
        {
            for (int r = 0; r < repNum; r++)
                result[r][c] = new SequDB(new Difference());
            
            iter = db[c].objectIterator();
            while ( iter.hasNext() )
            {
                FeatureVector vect = (FeatureVector)iter.next();
                for (int d = 0; d < repNum; d++)
                {
                    double[] val = new double[1];
                    val[0] = vect.values[d];
                    // Each one-value vector keeps the primary key of its source vector, so the
                    // same key appears once in every dimension's database.
                    FeatureVector v = new FeatureVector( vect.getPrimaryKey(), val );
                    result[d][c].insert(v);
                }
            }
            
        }
        return result;
    }
}
