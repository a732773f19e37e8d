package ir.beldelix;

import dm.data.DataObject;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.database.Database;
import dm.data.featureVector.FeatureVector;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import weka.core.Utils;

/**
 * Static helpers to write feature vectors and (multi-instance) databases in
 * ARFF format as read by {@link dm.data.DBLoader}.
 * <p>
 * Layout of the files: the first attribute is the string attribute
 * <code>id</code>, followed by the numeric attributes <code>d0 ... d(n-1)</code>
 * and - if there are classes - the nominal attribute <code>class {0, 1, ...}</code>.
 * Each data line holds one feature vector, the values are separated by
 * blanks. Several lines with the same id form one multi-instance object (see
 * {@link dm.data.DBLoader#loadMIDataFromFile(java.io.File, String, String, boolean)}).
 */
public class ArffWriter {

    /**
     * Creates the ARFF header for feature vectors.
     * 
     * @param classes
     *            number of classes; the class attribute gets the values
     *            <code>0 ... classes-1</code>. If 0, no class attribute is
     *            written (write the vectors with class number -1).
     * @param dimensions
     *            number of values of the feature vectors
     * @return the header including the <code>@data</code> line
     */
    public static String arffHeader(int classes, int dimensions) {
        return header("features", "", classes, dimensions);
    }

    /**
     * Creates the ARFF header for SIFT features: after the id follow the
     * attributes <code>x, y, scale, rotation</code> of the key point and then the
     * descriptor values (the layout read by
     * {@link DataConverter#genericToSift(Database[])}).
     * 
     * @param classes
     *            number of classes; the class attribute gets the values
     *            <code>0 ... classes-1</code>. If 0, no class attribute is
     *            written.
     * @param dimensions
     *            number of descriptor values, usually 128
     * @return the header including the <code>@data</code> line
     */
    public static String arffHeaderForSift(int classes, int dimensions) {
        return header("sift-features", "@attribute x numeric\n@attribute y numeric\n"
                + "@attribute scale numeric\n@attribute rotation numeric\n", classes, dimensions);
    }

    /** the header: relation, id, the given attributes, d0 ... d(n-1) and the class if there are classes */
    private static String header(String relation, String attributes, int classes, int dimensions) {
        StringBuilder header = new StringBuilder();
        header.append("@relation " + relation + "\n\n");
        header.append("@attribute id String\n");
        header.append(attributes);
        for (int i = 0; i < dimensions; i++)
            header.append("@attribute d" + i + " numeric\n");
        if (classes > 0) {
            header.append("@attribute class {0");
            for (int i = 1; i < classes; i++)
                header.append(", " + i);
            header.append("}\n");
        }
        header.append("\n@data\n");
        return header.toString();
    }

    /**
     * Creates the data line of a feature vector: its primary key (quoted if
     * necessary), its values and its class.
     * 
     * @param fv
     *            the feature vector
     * @param classNr
     *            the class number written at the end of the line; if negative,
     *            no class is written (for headers without class attribute)
     * @return the line including the line break
     */
    public static String featureVectorToArff(FeatureVector fv, int classNr) {
        double[] values = fv.getValues();
        StringBuilder line = new StringBuilder(values.length * 10 + 20);
        line.append(Utils.quote(fv.getPrimaryKey()));
        for (double v : values)
            line.append(' ').append(v);
        if (classNr >= 0)
            line.append(' ').append(classNr);
        line.append('\n');
        return line.toString();
    }

    /**
     * Writes feature vectors into an ARFF file. The class of each vector is its
     * class number; the number of classes is the highest class number + 1.
     * Vectors with the same primary key are read as instances of one
     * multi-instance object by {@link dm.data.DBLoader#loadMIDataFromFile(java.io.File, String, String, boolean)}.
     * 
     * @param db
     *            the feature vectors
     * @param dimensions
     *            number of values of each vector
     * @param destFile
     *            the ARFF file to write
     * @throws IOException
     */
    public static void wirteDBToArff(List<? extends FeatureVector> db, int dimensions, String destFile)
            throws IOException {
        int classes = 0;
        for (FeatureVector fv : db) {
            if (fv.getValues().length != dimensions)
                throw new IllegalArgumentException("feature vector " + fv.getPrimaryKey() + " has "
                        + fv.getValues().length + " values instead of " + dimensions);
            classes = Math.max(classes, fv.getClassNr() + 1);
        }
        BufferedWriter out = new BufferedWriter(new FileWriter(destFile));
        try {
            out.write(arffHeader(classes, dimensions));
            for (FeatureVector fv : db)
                out.write(featureVectorToArff(fv, classes > 0 ? fv.getClassNr() : -1));
        } finally {
            out.close();
        }
    }

    /**
     * Writes a multi-instance database into an ARFF file: each instance of a
     * multi-instance object becomes one line with the object's primary key as
     * id. The index of the database in the array is the class.
     * 
     * @param db
     *            one database of {@link MultiInstanceObject}s of
     *            {@link FeatureVector}s per class
     * @param destFile
     *            the ARFF file to write
     * @param dimensions
     *            number of values of each instance
     * @throws IOException
     */
    public static void writeMiDbToArff(Database[] db, String destFile, int dimensions) throws IOException {
        BufferedWriter out = new BufferedWriter(new FileWriter(destFile));
        try {
            out.write(arffHeader(db.length, dimensions));
            for (int classNr = 0; classNr < db.length; classNr++) {
                if (db[classNr] == null)
                    continue;
                Iterator<?> iter = db[classNr].objectIterator();
                while (iter.hasNext()) {
                    MultiInstanceObject<?> mio = (MultiInstanceObject<?>) iter.next();
                    for (DataObject inst : mio.instances()) {
                        FeatureVector fv = (FeatureVector) inst;
                        if (fv.getValues().length != dimensions)
                            throw new IllegalArgumentException("instance of " + mio.getPrimaryKey() + " has "
                                    + fv.getValues().length + " values instead of " + dimensions);
                        FeatureVector line = new FeatureVector(mio.getPrimaryKey(), fv.getValues());
                        out.write(featureVectorToArff(line, classNr));
                    }
                }
            }
        } finally {
            out.close();
        }
    }
}
