/*
 * Wraps a Yale JMySVMLearner to train a one-against-the-rest SVM classifier on feature-vector
 * databases and then query the result. The constructor runs Yale.init once per JVM, guarded by the
 * static init flag. It then converts the database array into a labelled ExampleSet and creates the
 * learner. setParameter calls must come before trainModel. trainModel must succeed before
 * getPrediction, getB, getLangrangians or transform, because each of them reads the model field.
 * Prediction converts a database into an unlabelled ExampleSet, applies the model, and pairs each
 * "prediction" value with a primary key by walking both iterators side by side.
 */
package dm.algorithms.yale;

import dm.data.DBLoader;
import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.featureVector.FeatureVector;

import edu.udo.cs.mySVM.Examples.ExampleSet.MeanVariance;
import edu.udo.cs.yale.Yale;
import edu.udo.cs.yale.example.Attribute;
import edu.udo.cs.yale.example.AttributeFactory;
import edu.udo.cs.yale.example.AttributeWeights;
import edu.udo.cs.yale.example.DoubleArrayDataRow;
import edu.udo.cs.yale.example.Example;
import edu.udo.cs.yale.example.ExampleSet;
import edu.udo.cs.yale.example.MemoryExampleTable;
import edu.udo.cs.yale.operator.OperatorCreationException;
import edu.udo.cs.yale.operator.OperatorException;
import edu.udo.cs.yale.operator.learner.kernel.AbstractMySVMModel;
import edu.udo.cs.yale.operator.learner.kernel.JMySVMLearner;
import edu.udo.cs.yale.tools.OperatorService;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MySVM {

    JMySVMLearner learner;
    ExampleSet trainSet;
    AbstractMySVMModel model;

    public static boolean init = false;

    /**
     * Each database index stands for one class. Only rows from examples[targetClass] get label -1,
     * and every other row gets +1. For example, with three databases and targetClass 0, rows from
     * database 0 are -1 and rows from databases 1 and 2 are +1. Every object must be a
     * FeatureVector as long as the first one.
     */
    public static ExampleSet convertDatabase(Database[] examples, int targetClass) {
        // The column count comes from the first vector of examples[0]. If that database is empty,
        // dimensions stays 0 and the table holds only the label column.
        Iterator iter = examples[0].objectIterator();
        int dimensions = 0;
        if (iter.hasNext()) {
            FeatureVector vector = (FeatureVector) iter.next();
            dimensions = vector.values.length;
        }

        List<Attribute> attributes = new LinkedList<Attribute>();
        for (int a = 0; a < dimensions; a++) {
            attributes.add(AttributeFactory.createAttribute("att"+a, 4));
        }
        Attribute label = AttributeFactory.createAttribute("label", 1);
        label.mapString("0");
        label.mapString("1");
        attributes.add(label);

        MemoryExampleTable table = new MemoryExampleTable(attributes);

        for (int i = 0; i < examples.length; i++) {
            iter = examples[i].objectIterator();
            while (iter.hasNext()) {
                FeatureVector vector = (FeatureVector) iter.next();
                // A row is the feature values followed by the label in the last slot, which
                // matches the attribute order att0..att(n-1), label.
                double[] target = new double[vector.values.length + 1];
                for (int d = 0; d < vector.values.length; d++)
                    target[d] = vector.values[d];
                if (i == targetClass)
                    target[target.length - 1] = -1d;
                else
                    target[target.length - 1] = 1d;
                table.addDataRow(new DoubleArrayDataRow(target));
            }
        }
        return table.createCompleteExampleSet(label, null, null, null);
    }


    /**
     * Builds the unlabelled variant used for prediction. Its columns reuse the att0..att(n-1)
     * names of the training table so the model can line the values up.
     */
    public static ExampleSet convertDatabase(Database examples) {
        Iterator iter = examples.objectIterator();
        int dimensions = 0;
        if (iter.hasNext()) {
            FeatureVector vector = (FeatureVector) iter.next();
            dimensions = vector.values.length;
        }

        List<Attribute> attributes = new LinkedList<Attribute>();
        for (int a = 0; a < dimensions; a++) {
            attributes.add(AttributeFactory.createAttribute("att"+a, 4));
        }

        MemoryExampleTable table = new MemoryExampleTable(attributes);

        iter = examples.objectIterator();
        while (iter.hasNext()) {
            FeatureVector vector = (FeatureVector) iter.next();
            table.addDataRow(new DoubleArrayDataRow(vector.values));
        }

        return table.createCompleteExampleSet(null, null, null, null);
    }


    /**
     * If Yale.init throws, init stays false and the next construction tries again. If operator
     * creation fails, only a message is printed and learner stays null.
     */
    public MySVM(Database[] examples, int target) {
        if (!init){
            try {
                Yale.init();
                init = true;
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }    
        trainSet = convertDatabase(examples, target);
        try {
            learner = (JMySVMLearner)OperatorService.createOperator("JMySVMLearner");
        } catch (OperatorCreationException e) {
            System.err.println("JMySVMLearner was not accepted as Operator.");
            e.printStackTrace();
        }
    }

    public void setParameter(String key, String value) {
        learner.setParameter(key, value);
    }

    /**
     * On any exception the stack trace is printed and model keeps its previous value, which is
     * null if training never succeeded.
     */
    public void trainModel() {
        try {
            model = (AbstractMySVMModel) learner.learn(trainSet);
        } catch(Exception e) {
            System.err.println(" SVM konnte nichts lernen !");
            e.printStackTrace();
        }
    }

    /**
     * Wraps the single object in a temporary SequDB so the batch path can be reused, then reads
     * back the entry stored under the object's own primary key.
     */
    public double getPrediction(DataObject vector) {
        SequDB db = new SequDB((DistanceMeasure) null);
        db.insert(vector);
        Map<String, Double> result = getPrediction(db);
        return ((Double)result.get(vector.getPrimaryKey())).doubleValue();
    }

    /**
     * Returns the alpha the trained model holds for the training example at index.
     */
    public double getLangrangians(int index) {
        return model.getAlpha(index);
    }

    public double getB(int index) {
        return model.getAlpha(index);
    }

    /**
     * Weights are looked up by the names att0, att1, … in order, so result[a] belongs to feature
     * column a. Returns null if any exception occurs.
     */
    public double[] getWeights() {
        try {
            AttributeWeights w = learner.getWeights(trainSet);
            double[] result = new double[w.getSize()];
            for(int a = 0; a < w.getSize(); a++) {
                result[a] = w.getWeight("att"+a);
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Keys are matched by position, so testSet.iterator and db.objectIterator must yield the same
     * objects in the same order. If apply throws, the error is printed and reading continues.
     */
    public Map<String, Double> getPrediction(Database db) {
        ExampleSet testSet = convertDatabase(db);
        try {
            model.apply(testSet);
        } catch (OperatorException e) {
            e.printStackTrace();
        }
        HashMap<String, Double> result = new HashMap<String, Double>();
        Iterator<Example> reader = testSet.iterator();
        Iterator testSetIterator = db.objectIterator();
        // This is the attribute into which model.apply writes its output for each example.
        Attribute label = testSet.getAttribute("prediction");
        while (reader.hasNext()) {
            Example example = (Example)reader.next();
            String key = ((DataObject)testSetIterator.next()).getPrimaryKey();
            double resultVal = example.getDataRow().get(label);
            result.put(key, new Double(resultVal));
        }
        return result;
    }

    public double getB() {
        // Reads the bias from the example set kept by the trained model.
        return model.getExampleSet().get_b();
    }

    /**
     * Demo that loads a labelled dataset, trains class 0 against the rest and prints one weight
     * per feature.
     */
    public static void main(String[] args) throws Exception {
    	System.setProperty("yale.home", "C:\\Programme\\yale-3.4");
        Database[] db = DBLoader.loadDataFromFile(new File("C:/Forschung/Data/ARFF/datasets-UCI/UCI/test/iris.arff"),"class","[artificial id]",true);

        MySVM mySVM = new MySVM(db,0);
        System.out.println("Start Training !!!!!!");
        mySVM.trainModel();
        double[] w = mySVM.getWeights();
        for(int x = 0; x < w.length; x++) {
            System.out.println("Weight "+x+" = "+w[x]);
        }
    }

    /**
     * Standardizes each dimension with the mean and variance stored in the model's example set, as
     * (x - mean) / sqrt(variance). For example, x=5, mean 3 and variance 4 give 1. A zero variance
     * gives 0, and a dimension with no stored entry keeps the 0 of the new array.
     */
    public FeatureVector transform(FeatureVector target) {
        double[] v = new double[target.values.length];
        FeatureVector result = new FeatureVector(target.getPrimaryKey(),v);
        Map meanVarianceMap = model.getExampleSet().getMeanVariances();
        MeanVariance meanVariance;
        for(int d = 0; d < target.values.length; d ++) {
              meanVariance = (MeanVariance)meanVarianceMap.get(new Integer(d));
              if(meanVariance != null) {
                  if(meanVariance.getVariance() == 0)
                      result.values[d] = 0;
                  else
                    result.values[d] = (target.values[d]-meanVariance.getMean())/Math.sqrt(meanVariance.getVariance());
              }
          }
          return result;
     }
}
