/*
 * Adapter that forwards LmuVector objects to the generic ARFF writer in ir.io.arff. Either
 * constructor declares a nominal attribute named class with the integer values 0..n-1, e.g.
 * nominSclasses=3 gives {0,1,2}. Writes then go straight to the delegate one vector at a time.
 */
package ir.garnevik.lmu;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

/**
@deprecated use @see ir.io.arff.ArffWriter instead
 */
@Deprecated
public class ArffWriter {
	
	/**
	 * Delegate that does the actual output; both close and finalize close it.
	 */
	private ir.io.arff.ArffWriter<LmuVector> arffWriter;
	
	/**
	 * @param w
	 * @param nominSclasses
	 * @throws IOException 
	 */
	public ArffWriter(BufferedWriter w, int nominSclasses) throws IOException {
		arffWriter = new ir.io.arff.ArffWriter<LmuVector>(w, LmuVector.class);
		Integer[] classArr = new Integer[nominSclasses];
		for(int i=0;i<classArr.length;i++){
			classArr[i]= i;
		}
		arffWriter.setNominalValues("class", classArr);
	}
	/**
	 * @param dest
	 * @param nominSclasses
	 * @throws IOException 
	 */
	public ArffWriter(File dest, int nominSclasses) throws IOException {
		arffWriter = new ir.io.arff.ArffWriter<LmuVector>(dest, LmuVector.class);
		Integer[] classArr = new Integer[nominSclasses];
		for(int i=0;i<classArr.length;i++){
			classArr[i]= i;
		}
		arffWriter.setNominalValues("class", classArr);
	}

	public void close() throws IOException {
		arffWriter.close();
	}

	/**
	 * Does nothing and never flushes the delegate.
	 */
	public void flush() {
	}

	/**
	 * Synchronized like writeVector, so vectors from concurrent callers are not interleaved within
	 * one list.
	 */
	public synchronized void write(List<LmuVector> features)
			throws IOException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		for(LmuVector v:features){
			arffWriter.writeObject(v);
		}
	}

	protected String createHeader() {
		return "";
	}

	public synchronized void writeVector(LmuVector v) throws IOException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		arffWriter.writeObject(v);
	}

	@Override
	public void finalize() throws Throwable {
		arffWriter.close();
		super.finalize();
	}

}
