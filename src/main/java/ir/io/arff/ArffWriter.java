/*
 * Turns objects of one class into ARFF text by reflection. At construction the public methods
 * carrying ArffData are collected and sorted, and that order fixes both the attribute lines of the
 * header and the columns of every data row. The header is built from the class's ArffRelation
 * value, an optional comment, nominal value sets and array sizes. It is written once, just before
 * the first row, so nominal sets and size overrides must be registered before the first
 * writeObject call to appear in it. Each row invokes the methods in the same order, then formats,
 * quotes and comma-joins the values.
 */
package ir.io.arff;

import dm.data.database.Database;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes Objects in arff format using reflections to discover the data
 * utilized. Annotations are used in order to specify attributes.
 * <br>
 * Example:
 * <pre>
 *    File f = new File("./test.arff");
 *     ArffWriter&lt;ArffExampleObject&gt; aw = new ArffWriter&lt;ArffExampleObject&gt;(f, ArffExampleObject.class);
 *     aw.setNominalValues("classNr", new Integer[]{0,1,2,3,4});
 *     System.out.println(aw.getHeader());
 *      aw.writeObject(new ArffExampleObject());  
 *      aw.writeObject(new ArffExampleObject(2, "foo", 2, 3, 1.2, new double[]{0.2, 0.3}));
 *      aw.close();
 *      
 *      out(f);
 * </pre>
 * 
 */
public class ArffWriter<T> {

    /**
     * getTypeAsString picks NUMERIC for int, double, float and any array return type, and STRING
     * for everything else, including boxed or long types.
     */
    public static final String TYPE_NUMERIC = "NUMERIC";
    public static final String TYPE_STRING = "STRING";
    private final Logger log = Logger.getLogger(ArffWriter.class.getName());
    private final String SEPARATOR = ",";
    private final String CR = "\n";
    /**
     * The class to get data from via reflection
     */
    private final Class<T> clazz;
    /**
     * The writer to use for writing the arff contents.
     */
    private final Writer writer;
    /**
     * The methods which return values for arff
     */
    private final ArrayList<Method> valueMethods = new ArrayList<Method>();
    /**
     * Keyed by property name, this holds a comma-joined nominal list that replaces the declared
     * type in the header; the size map, also keyed by property name, wins over the annotation's
     * size in both the header and the row length check.
     */
    private final Map<String, String> typeMap = new Hashtable<String, String>();
    private final Map<String, Integer> overrideSizeMap = new Hashtable<String, Integer>();
    /**
     * Set by the first writeObject(T); the synchronized write methods keep two threads from both
     * emitting the header.
     */
    private boolean wroteHeader = false;
    /**
     * With the default, 1.234 is written as '1.23'.
     */
    private String floatFormat = "%.2f";
    private String comment = null;
    private boolean autoClose = true;

    /**
     * The file is wrapped in a BufferedWriter, so rows may stay in memory until flush or close.
     */
    public ArffWriter(File f, Class<T> clazz) throws IOException {
        this(new BufferedWriter(new FileWriter(f)), clazz);
    }

    public ArffWriter(Writer w, Class<T> clazz) throws IOException {
        this.writer = w;
        this.clazz = clazz;
        init();
    }

    /**
     * getMethods sees only public methods, inherited ones included; a class without any ArffData
     * method makes construction fail.
     */
    private void init() throws IOException {
        Method methods[] = clazz.getMethods();

        // filter the methods by our annotation
        for (Method aMethod : methods) {
            ArffData arffData = aMethod.getAnnotation(ArffData.class);
            if (arffData != null) {
                valueMethods.add(aMethod);
            }
        }

        // Sorting here gives a single column order that getHeader and writeObject both rely on.
        Collections.sort(valueMethods, new MethodComparator());

        if (valueMethods.size() == 0) {
            throw new IllegalStateException("Value accessors could not be found");
        }
    }

    public String getHeader() {
        // The class must carry ArffRelation; otherwise getAnnotation returns null and this line
        // throws a NullPointerException.
        String relation = quote(clazz.getAnnotation(ArffRelation.class).value());
        StringBuilder out = new StringBuilder(400);
        out.append(getCommentedString(comment));
        out.append("@RELATION ").append(relation).append(CR).append(CR);
        for (Method method : valueMethods) {
            String type = getTypeAsString(method.getReturnType());
            String name = getPropertyName(method);

            // A nominal set takes priority, so an array property registered here gets one nominal
            // attribute instead of being expanded.
            if (typeMap.containsKey(name)) {
                out.append("@ATTRIBUTE ").append(name).append(" {").append(typeMap.get(name)).append("}").append(CR);
            } else if (!method.getReturnType().isArray()) {
                out.append("@ATTRIBUTE ").append(name).append(" ").append(type).append(CR);
            } else {
                // arrays
                int size = getArraySize(method);
                // An array property "vec" of size 3 expands to vec0, vec1 and vec2, each NUMERIC.
                for (int i = 0; i < size; i++) {
                    out.append("@ATTRIBUTE ").append(name).append(i).append(" ").append(type).append(CR);
                }
            }
        }
        out.append(CR).append("@DATA").append(CR);
        return out.toString();
    }

    /**
     * Every line of a multi-line comment is prefixed with "% ", the ARFF comment marker.
     */
    private String getCommentedString(String s) {
        if (s != null && !s.isEmpty()) {
            String comm = "";
            for (String line : s.split(CR)) {
                comm += "% " + line + CR;
            }
            return comm;
        }
        return "";
    }

    /**
     * An override from setDataSize wins over the annotation's size, which defaults to 1.
     */
    private int getArraySize(Method method) {
        String name = getPropertyName(method);
        Integer i = overrideSizeMap.get(name);
        if (i != null) {
            return i;
        }
        ArffData ad = method.getAnnotation(ArffData.class);
        return ad.size();
    }

    private String getPropertyName(Method f) {
        // collect attribute name
        String name = f.getAnnotation(ArffData.class).name();
        // Without an explicit name, the get/is prefix is stripped and the first letter lowered:
        // getTemperature becomes temperature, isValid becomes valid; a method named just "get"
        // leaves an empty string and charAt throws.
        if (name.isEmpty()) {
            name = f.getName().replaceFirst("^(get|is)", "");
            char c = Character.toLowerCase(name.charAt(0));
            name = c + name.substring(1);
        }
        return name;
    }

    private String getTypeAsString(Class<?> type) {
        if (type.equals(int.class)
                || type.equals(double.class)
                || type.equals(float.class)
                || type.isArray()) {
            return TYPE_NUMERIC;
        } else {
            return TYPE_STRING;
        }
    }

    /**
     * Because of erasure the cast checks nothing at runtime; reflection failures on each element
     * are logged and rethrown as IllegalArgumentException.
     */
    public synchronized void writeObject(Database db) throws IllegalArgumentException, IOException {
        Iterator<?> it = db.objectIterator();
        while (it.hasNext()) {
            Object o = it.next();
            try {
                writeObject((T) o);
            } catch (IllegalAccessException ex) {
                String msg = "Type of Featurevector not supported. Must be castable to " + clazz.getName() + " but was " + o.getClass().getName();
                log.log(Level.SEVERE, msg, ex);
                throw new IllegalArgumentException(msg);
            } catch (InvocationTargetException ex) {
                String msg = "Type of Featurevector not supported. Must be castable to " + clazz.getName() + " but was " + o.getClass().getName();
                log.log(Level.SEVERE, msg, ex);
                throw new IllegalArgumentException(msg);
            }
        }
    }

    public synchronized void writeObject(List<T> obj) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, IOException {
        for (T t : obj) {
            writeObject(t);
        }
    }

    /**
     * Writes an object.
     */
    public synchronized void writeObject(T obj) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, IOException {
        // The header is produced lazily, so later changes to nominal values, sizes or the comment
        // no longer reach the output.
        if (!wroteHeader) {
            writer.append(getHeader());
            wroteHeader = true;
        }
        String out = "";

        for (int i = 0; i < valueMethods.size(); i++) {
            Method m = valueMethods.get(i);
            out += getQuotedValue(m, obj);

            // A comma goes only between columns, never after the last one.
            if (i < valueMethods.size() - 1) {
                out += SEPARATOR;
            }
        }
        out += CR;
        writer.append(out);
    }

    private String getQuotedValue(Method m, T obj) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        Object value = m.invoke(obj);
        // Nulls are rejected because ARFF has no empty value in this format; the exception names
        // the method and object.
        if (value == null) {
            throw new NullPointerException("Method " + m.getName() + " returned null on object " + obj.toString());
        }

        if (value.getClass().isArray()) {
            int size = getArraySize(m);
            // The array's real length must equal the expected size, or the row would not line up
            // with the header's expanded attributes.
            if (size != Array.getLength(value)) {
                String message = ("expected size != data array size: " + size + " != " + Array.getLength(value) + "\n");
                message += ("Object: " + obj + "\n");
                message += ("Method: " + m + "\n");
                message += ("Annotation size: " + m.getAnnotation(ArffData.class).size() + "\n");
                String propertyName = getPropertyName(m);
                if (overrideSizeMap.containsKey(propertyName)) {
                    message += "Overriden to: " + overrideSizeMap.get(propertyName);
                }
                throw new IllegalArgumentException(message);
            }
            String out = "";
            for (int i = 0; i < size; i++) {
                out += quote(getStringValue(Array.get(value, i)));

                // After the length check this equals size, so no trailing comma is written.
                if (i < Array.getLength(value) - 1) {
                    out += SEPARATOR;
                }
            }
            return out;
        } else {
            return quote(getStringValue(value));
        }
    }

    private String quote(String value) {
        // Backslashes are doubled before quotes are escaped, so the escape backslash added for a
        // quote is not doubled again; O'Brien becomes 'O\'Brien'.
        return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    /**
     * Converts output conform to arff data.
     */
    private String getStringValue(Object o) {
        // Nested arrays cannot be flattened into one column.
        if (o.getClass().isArray()) {
            throw new IllegalArgumentException("no arrays allowed!");
        }

        Class c = o.getClass();
        // Floating values are formatted in the US locale, so the decimal separator is always a
        // point, e.g. 0.5 becomes 0.50.
        if (c.equals(double.class)
                || c.equals(Double.class)
                || c.equals(float.class)
                || c.equals(Float.class)) {
            // print double and float with a user defined precision.
            return String.format(Locale.US, floatFormat, o);
        } else {
            return o.toString();
        }
    }

    public void setNominalValues(String key, Object[] values) {
        // An empty array only logs a warning and leaves any earlier set for that key in place.
        if (values.length <= 0) {
            log.warning("setNominalValues for " + key + " with empty array!");
            return;
        }
        // Values {0,1,2} become "0,1,2"; the final substring drops the trailing comma.
        String v = "";
        for (Object o : values) {
            v += o.toString() + SEPARATOR;
        }
        v = v.substring(0, v.length() - 1);
        typeMap.put(key, v);
    }

    public void setNominalValues(String key, String values) {
        // The string becomes a single entry, so "a,b" passes through unchanged and yields the
        // nominal set {a,b}.
        this.setNominalValues(key, new String[]{values});
    }

    public void setNominalValues(String key, Collection values) {
        this.setNominalValues(key, values.toArray());
    }

    public void setNominalValues(String key, Set values) {
        // The set is copied into a list before converting, so the nominal order follows the set's
        // iteration order.
        this.setNominalValues(key, new ArrayList(values).toArray());
    }

    public void setDataSize(String name, int size) {
        // Zero or negative sizes are refused, since the header would list no attributes for the
        // property.
        if (size <= 0) {
            throw new IllegalArgumentException("size must be > 0 but was: " + size);
        }
        overrideSizeMap.put(name, size);
    }

    /**
     * Methods are ordered by ascending pos, and the default Integer.MAX_VALUE puts unpositioned
     * methods last; ties fall back to method name so the order stays stable.
     */
    class MethodComparator implements Comparator<Method> {

        @Override
        public int compare(Method o1, Method o2) {
            ArffData ad1 = o1.getAnnotation(ArffData.class);
            ArffData ad2 = o2.getAnnotation(ArffData.class);
            int i = ad1.pos() - ad2.pos();
            if (i != 0) {
                return i;
            }
            log.fine("methods have the same pos attribute in ArffData. Sorting by name: " + o1.getName() + "/" + o2.getName());
            return (o1.getName().compareTo(o2.getName()));
        }
    }

    public String getFloatFormat() {
        return floatFormat;
    }

    /**
     * Precision for float values. Default is 2. May contain only one %f as
     * placeholder for value. No other placeholders are allowed (e.g. %s).
     *
     * @param floatFormat
     */
    public void setFloatFormat(String floatFormat) {
        // test for pattern only
        String.format(Locale.US, floatFormat, 0.1);
        this.floatFormat = floatFormat;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * When autoClose is on, garbage collection closes the writer so buffered rows reach the
     * target.
     */
    @Override
    public void finalize() throws Throwable {
        if (autoClose) {
            this.close();
        }
        super.finalize();
    }

    /**
     * Pushes buffered rows out without closing the writer, useful when autoClose is off.
     */
    public synchronized void flush() throws IOException{
        this.writer.flush();
    }
    public synchronized void close() throws IOException {
        this.writer.close();
    }

    /**
     * Automatically call close in finalize() method. Set this to false in order
     * to flush (and maybe) lose data.
     *
     * @param autoClose
     */
    public void setAutoClose(boolean autoClose) {
        // Turning this off leaves closing to the caller; data still in the buffer is lost if close
        // is never called.
        this.autoClose = autoClose;
    }
}
