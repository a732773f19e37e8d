/*
 * Loads the first dataset in dsets through TestClass into an outer and an inner set of up to 5000
 * objects each, then runs three bintree AkNN variants through ExecuteBinTreeAKNNTests on one
 * shared TestRun: the NXN-distance join, the MaxMaxDist join and one query per outer object. Each
 * run's semicolon row is printed and appended to resultsK1_3.dat after a header that describes the
 * sets.
 */
package dm.data.database.sstree.test;

import dm.data.database.Database;
import dm.data.database.bintree.ExecuteBinTreeAKNNTests;
import dm.util.PriorityQueue;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Map;

/**
 * Runs the bintree based AkNN tests (NXN, MaxMaxDist and repeated single queries)
 * and appends the results to a ";"-separated result file.
 */
public class BinTreeOnly {
	
	public static void main(String[] args) throws Exception {
		File f=new File("resultsK1_3.dat");
		// The true flag opens the file for appending, so rows from earlier runs stay in it.
		FileWriter fstream=new FileWriter(f,true);
		System.out.println(f.getAbsolutePath());
		BufferedWriter out= new BufferedWriter(fstream);
		out.write(">>>>>>>>>>>>>>>>>>TestRun: ");
		
		int outerSet=5000;
		int innerSet=5000;
		int m=20,M=50,mq=20,Mq=500;
		String[] dsets={"forest10.arff","tac.arff"};
		int k=1;
		double kFactor=1.5;
		
		String additionalInfo="";
		
		String dataset=dsets[0];
		
		TestClass tc;
		tc=new TestClass(dataset, outerSet, innerSet, m, M, mq, Mq);
		out.write("\n--------------------------------------------------------------------\n");
		out.write("dataset; outerSetSize; innerSetSize; m/M\n");
		out.write(dataset+"\n"+
				tc.outerSetSeqDB.getCount()+"\n"+
				tc.innerSetSeqDB.getCount()+"\n"+
				m+"/"+M+"\n");
		out.write("k="+k);
		out.write("methodName;distanceCalculations;pageAccessesOuterSet;pageAccessesInnerSet;duration\n");	
		
		ExecuteBinTreeAKNNTests.VERBOSE=true;
		
		TestRun<Database, Database, Map<String, PriorityQueue>> tr;
		
		tr= new TestRun<Database, Database, Map<String, PriorityQueue>>(tc.outerSetSeqDB,tc.innerSetSeqDB, k, dataset, "NXN-Bintree", additionalInfo);
		ExecuteBinTreeAKNNTests.USE_NXNDIST=true;
		ExecuteBinTreeAKNNTests.executeRun(tr,M);
		System.out.println(tr.toString());
		out.write(tr.toString()+"\n");
		// Flushing after each row puts it in the file even if a later run throws.
		out.flush();
		
		// The same TestRun is reused, and only its method name and the static USE_NXNDIST flag
		// change before the second run, so the MaxMaxDist-Bintree row is produced with the flag
		// cleared.
		tr.setMethodName("MaxMaxDist-Bintree");
		ExecuteBinTreeAKNNTests.USE_NXNDIST=false;
		ExecuteBinTreeAKNNTests.executeRun(tr, M);
		System.out.println(tr.toString());
		out.write(tr.toString()+"\n");
		out.flush();
		
		tr.setMethodName(outerSet+"-times Bintree");
		ExecuteBinTreeAKNNTests.executeSequentialRun(tr, M);
		System.out.println(tr.toString());
		out.write(tr.toString()+"\n");
		out.flush();
		
	}
	
}
