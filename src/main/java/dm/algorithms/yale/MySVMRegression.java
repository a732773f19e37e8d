/*
 * Wraps a Yale JMySVMLearner for SVM regression, where labels are real numbers instead of two
 * classes. One constructor takes each label from a map keyed by primary key. The other uses the
 * last component of each vector as the label. Both constructors run Yale.init once per JVM, build
 * trainSet and create the learner. setParameter must be called before trainModel, and trainModel
 * before getPrediction. Prediction converts a database into an unlabelled ExampleSet, applies the
 * model, and pairs the "prediction" values with primary keys by position. main trains on generated
 * data and prints the learned weights next to the generating ones.
 */
package dm.algorithms.yale;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.RegressionDataGenerator;
import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.featureVector.FeatureVector;
import dm.util.MathUtil;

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

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MySVMRegression {

    JMySVMLearner regressor;
    ExampleSet trainSet;
    AbstractMySVMModel model;

    public static boolean init = false;

    /**
     * Feature columns att0..att(n-1) are followed by a real-valued label column. Each row's label
     * is looked up by the vector's primary key, so every key must be present in labels: a missing
     * key gives null, and unboxing it throws a NullPointerException.
     */
    public static ExampleSet convertDatabase(Database examples, Map<String,Double> labels) {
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
        Attribute label = AttributeFactory.createAttribute("label", 4);

        attributes.add(label);

        MemoryExampleTable table = new MemoryExampleTable(attributes);

            iter = examples.objectIterator();
            while (iter.hasNext()) {
                FeatureVector vector = (FeatureVector) iter.next();
                double[] target = new double[vector.values.length + 1];
                for (int d = 0; d < vector.values.length; d++)
                    target[d] = vector.values[d];
                Double lab = labels.get(vector.getPrimaryKey());
                target[target.length - 1] = lab.doubleValue();
                table.addDataRow(new DoubleArrayDataRow(target));
            }
        return table.createCompleteExampleSet(label, null, null, null);
    }


    /**
     * Builds the unlabelled table used for prediction. Each vector is stored as it is under the
     * names att0..att(n-1).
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

    // the last value of each vector is used as the label
    public static ExampleSet convertDatabase(Database examples, int target) {
        // For n-component vectors this declares n-1 feature columns and then a label column, and
        // stores each whole vector as one row. The last component therefore falls into the label
        // column. For example, vector (2, 7, 1.5) gives att0=2, att1=7 and label=1.5.
        Iterator iter = examples.objectIterator();
        int dimensions = 0;
        if (iter.hasNext()) {
            FeatureVector vector = (FeatureVector) iter.next();
            dimensions = vector.values.length;
        }

        List<Attribute> attributes = new LinkedList<Attribute>();
        for (int a = 0; a < dimensions-1; a++) {
            attributes.add(AttributeFactory.createAttribute("att"+a, 4));
        }
        Attribute label = AttributeFactory.createAttribute("label", 4);

        attributes.add(label);

        MemoryExampleTable table = new MemoryExampleTable(attributes);

        iter = examples.objectIterator();
        while (iter.hasNext()) {
            FeatureVector vector = (FeatureVector) iter.next();
            table.addDataRow(new DoubleArrayDataRow(vector.values));
        }

        return table.createCompleteExampleSet(label, null, null, null);
    }


    /**
     * Trains on labels supplied separately from the vectors. If Yale.init fails, init stays false
     * so a later construction retries. If operator creation fails, regressor stays null.
     */
    public MySVMRegression(Database examples, Map<String,Double> labels) {
        if (!init){
            try {
                Yale.init();
                init = true;
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }    
        trainSet = convertDatabase(examples, labels);

        try {
            regressor = (JMySVMLearner)OperatorService.createOperator("JMySVMLearner");
        } catch (OperatorCreationException e) {
            System.err.println("JMySVMLearner was not accepted as Operator.");
            e.printStackTrace();
        }
    }

    /**
     * Builds the training set with the convertDatabase overload that reads the label from the last
     * vector component.
     */
    public MySVMRegression(Database examples, int target) {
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
            regressor = (JMySVMLearner)OperatorService.createOperator("JMySVMLearner");
        } catch (OperatorCreationException e) {
            System.err.println("JMySVMLearner was not accepted as Operator.");
            e.printStackTrace();
        }
    }

    public void setParameter(String key, String value) {
        regressor.setParameter(key, value);
    }

    /**
     * On any exception the stack trace is printed and model keeps its previous value, which is
     * null if training never succeeded.
     */
    public void trainModel() {
        try {
            model = (AbstractMySVMModel) regressor.learn(trainSet);
        } catch(Exception e) {
            System.err.println(" SVM konnte nichts lernen !");
            e.printStackTrace();
        }
    }

    /**
     * Reuses the batch prediction through a one-element SequDB and returns the value stored under
     * the object's primary key.
     */
    public double getPrediction(DataObject vector) {
        SequDB db = new SequDB((DistanceMeasure) null);
        db.insert(vector);
        Map<String, Double> result = getPrediction(db);
        return ((Double)result.get(vector.getPrimaryKey())).doubleValue();
    }


    /**
     * Reads weights by the names att0, att1, … so the array order follows the feature columns.
     * Returns null if any exception occurs.
     */
    public double[] getWeights() {
        try {
            AttributeWeights w = regressor.getWeights(trainSet);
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
     * Results are paired with keys by position, so the example set and db.objectIterator must
     * iterate in the same order. A failed apply is only printed.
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
        Attribute label = testSet.getAttribute("prediction");
        while (reader.hasNext()) {
            Example example = (Example)reader.next();
            String key = ((DataObject)testSetIterator.next()).getPrimaryKey();
            double resultVal = example.getDataRow().get(label);
            result.put(key, new Double(resultVal));
        }
        return result;
    }



    /**
     * Generates data from the weights {-1, 3, 5} with e=0.5 and 100 objects, trains with the last
     * component as label, and prints each learned weight beside the generating one.
     */
    public static void main(String[] args) {
        double[] weights = {-1, 3, 5};
        double e = 0.5;
        int num = 100;

        RegressionDataGenerator generator = new RegressionDataGenerator(weights, e, num);

        Database db = generator.db;

        int dimensions = 0;
    	System.setProperty("yale.home", "C:\\Programme\\yale-3.4");
        Iterator iter = db.objectIterator();
        if (iter.hasNext()) {
            FeatureVector vector = (FeatureVector) iter.next();
            dimensions = vector.values.length;
        }

        // The target index passed is dimensions-1, the position of the last component.
        MySVMRegression myReg = new MySVMRegression(db, dimensions-1);
        System.out.println("Start Training !!!!!!");
        // Parameters are set before trainModel so they take effect for this training run.
        myReg.setParameter("kernel_type", "squaredDot");
        myReg.setParameter("scale", "false");
        myReg.setParameter("epsilon", "0.1");

        myReg.trainModel();
        double[] w = myReg.getWeights();

        // The printed weights are those in w after MathUtil.quadnormalize has been applied to it.
        MathUtil.quadnormalize(w);

        for(int x = 0; x < w.length; x++) {
            System.out.println("Weight "+x+" = "+w[x]+" ( "+weights[x]+" )");
        }
    }
}
