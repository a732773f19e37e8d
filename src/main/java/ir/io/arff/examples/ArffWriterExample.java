/*
 * Writes two records of the first type to ./test.arff and prints the file, then writes one default
 * subclass record through a second writer on the same file and prints it again. Each writer is set
 * up, asked for its header, fed objects and closed in that order.
 */
package ir.io.arff.examples;

import ir.io.arff.ArffWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class ArffWriterExample {

    public static void main(String[] argv) throws Exception {
        
        File f = new File("./test.arff");
        ArffWriter<ArffExampleObject> aw = new ArffWriter<ArffExampleObject>(f, ArffExampleObject.class);
        // The key matches getClassNr without its get prefix; that getter has no name attribute.
        aw.setNominalValues("classNr", new Integer[] { 0,1,2,3,4 });
        aw.getHeader();
        aw.writeObject(new ArffExampleObject());  
        aw.writeObject(new ArffExampleObject(2, "foo", 2, 3, 1.2, new double[]{0.2, 0.3}));
        aw.close();
        
        out(f);
        
        System.out.println("-------------------------------------------");
        ArffWriter<ArffExampleObject2> aw2 = new ArffWriter<ArffExampleObject2>(f, ArffExampleObject2.class);
        aw2.setNominalValues("classNr", new Integer[] { 0,4 });
        aw2.getHeader();
        aw2.writeObject(new ArffExampleObject2());  
        aw2.close();
        
        out(f);
    }
    
    static void out(File f) throws Exception{
         BufferedReader br = new BufferedReader(new FileReader(f));
        String line;
        while ((line =br.readLine())!= null){ 
            System.out.println(line);
        }
        br.close();
    }
}
