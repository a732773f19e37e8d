/*
 * Builds multi-representation objects by joining several feature-vector files on primary key, and
 * groups them into one database per class. The first file drives the join. Each of its vectors is
 * paired with the vector that has the same key in every later file, in file order. The resulting
 * objects go into one database per class number, and all of those databases share the given
 * distance measure.
 */
package experiments.fg.dicom;

import dm.data.DBLoader;
import dm.data.MRObjects.MRDataObject;
import dm.data.MRObjects.MRDistanceMeasure;
import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.featureVector.FeatureVector;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * This class converts FeatureVector databases into per-class MR databases
 */
class DbConverter {

    final static Logger log = Logger.getLogger(DbConverter.class.getName());

    /**
     * Each returned object holds one representation per file, so indices line up with the argument
     * order. At least one file is required, because the first is read with get(0).
     */
    static List<Database<MRDataObject<FeatureVector>>> toMR(final MRDistanceMeasure mrd, final File... arffs) throws Exception {
        List<Database<FeatureVector>> sourceDBs = new ArrayList<Database<FeatureVector>>();
        for (File file : arffs) {
            sourceDBs.add(DBLoader.uniteDBs(
                    DBLoader.loadDataFromFile(file, "classId", "id", false)));
        }
        final Database master = sourceDBs.get(0);
        TreeMap<Integer, Database<MRDataObject<FeatureVector>>> classMap = new TreeMap<Integer, Database<MRDataObject<FeatureVector>>>();
        {
            int total = 0;
            int failed = 0;
            for (Iterator<FeatureVector> it = master.objectIterator(); it.hasNext();) {
                List<FeatureVector> mrDataList = new ArrayList<FeatureVector>();
                FeatureVector masterFv = it.next();
                int classNr = masterFv.getClassNr();
                mrDataList.add(masterFv);

                // Starting at 1 skips the master itself. A missing key still appends null, so
                // later entries keep their file index; e.g. with three files and the key absent
                // from the second, the array is [master, null, third].
                for (int arffId = 1; arffId < sourceDBs.size(); arffId++) {
                    FeatureVector rfv = sourceDBs.get(arffId).getInstance(masterFv.getPrimaryKey());
                    total++;
                    if (rfv != null) {
                        // These checks run only when assertions are enabled.
                        assert masterFv.getPrimaryKey().equals(rfv.getPrimaryKey()) : "invalid prim key";
                        assert masterFv.getClassNr() == rfv.getClassNr() :
                                "different classes?! " + rfv.getClassNr() + " <> " + masterFv.getClassNr();

                    } else {
                        failed++;
                    }
                    mrDataList.add(rfv);
                }
                MRDataObject<FeatureVector> mro = new MRDataObject<FeatureVector>();
                mro.setClassNr(classNr);
                mro.setPrimaryKey(masterFv.getPrimaryKey());
                mro.representations = mrDataList.toArray(new FeatureVector[0]);
                // The TreeMap keys the per-class databases by class number, so the returned list
                // is ordered by ascending class number.
                if (!classMap.containsKey(classNr)) {
                    classMap.put(classNr, new SequDB<MRDataObject<FeatureVector>>(mrd));
                }
                classMap.get(classNr).insert(mro);
            }

            // With a single file no lookups happen, total stays 0, and the ratio is NaN rather
            // than an exception.
            log.info(new DecimalFormat("##.###%").format(1d * failed / total) + " of adds were null");
        }
        return new ArrayList<Database<MRDataObject<FeatureVector>>>(classMap.values());
    }
}
