/*
 * Scans an ARFF file, counts @attribute lines to size the per-column bounds, and tracks each
 * column's minimum and maximum over the data rows from start up to end. A column holding any
 * non-numeric value is marked NaN and dropped. The remaining bounds go into an MBR, whose volume,
 * surface and diameter are printed. The static sep, start and end fields steer each call, so main
 * changes them between calls.
 */
package experiments.mt.aknn;

import dm.data.database.index.mbrtree.MBR;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

public class MBRForArff {
	
	public static String sep = ",";
	/**
	 * start is the number of leading data rows to skip; end stops the scan once that many rows
	 * have been counted from the first data row, skipped rows included.
	 */
	public static int start = 0, end = Integer.MAX_VALUE;
	
	public static void get_min_max(String arffFile) throws IOException{
		BufferedReader in = new BufferedReader(new FileReader(arffFile));
		String str;
		double[] lb = (double[])null, ub = (double[])null;
		boolean data = false;
		int numattr = 0, numInst = 0;
		while ((str = in.readLine()) != null) {
			if(str.length() == 0) continue;
			if(data){
				// Rows before start are skipped; for example, start 2 ignores rows 0 and 1 and
				// processes from row 2 on.
				if(numInst++ < start) continue;
				String[] dat = str.split(sep);
				for (int i = 0; i < dat.length; i++) {
					// A column already marked NaN is ignored for the rest of the file.
					if(!Double.isNaN(lb[i])){
						double val;
						try {
							val = Double.parseDouble(dat[i]);
						} catch (NumberFormatException e) {
							lb[i] = Double.NaN;
							ub[i] = Double.NaN;
							continue;
						}
						if(lb[i] > val) lb[i] = val;
						if(ub[i] < val) ub[i] = val;
					}
				}
				if(numInst == end) break;
			}else{
				if(str.startsWith("@attribute") 
						|| str.startsWith("@Attribute")
						|| str.startsWith("@ATTRIBUTE")){
					numattr++;
				}else if(str.startsWith("@data") 
						|| str.startsWith("@Data")
						|| str.startsWith("@DATA")){
					data = true;
					lb = new double[numattr];
					ub = new double[numattr];
					// start bounds empty so the first value sets them
					Arrays.fill(lb, Double.POSITIVE_INFINITY);
					Arrays.fill(ub, Double.NEGATIVE_INFINITY);
				}
			}
		}
		in.close();
		int notNA = 0;
		// Only ub is checked to count the kept columns, because lb and ub are set to NaN together,
		// so both give the same count.
		for (int i = 0; i < ub.length; i++) {
			if(!Double.isNaN(ub[i])) notNA++;
		}
		double[] temp = new double[notNA];
		notNA = 0;
		for (int i = 0; i < ub.length; i++) {
			if(!Double.isNaN(ub[i])) temp[notNA++] = ub[i];
		}
		ub = temp;
		temp = new double[notNA];
		notNA = 0;
		for (int i = 0; i < lb.length; i++) {
			if(!Double.isNaN(lb[i])) temp[notNA++] = lb[i];
		}
		lb = temp;
		System.out.println("lb: "+Arrays.toString(lb)+"\nub: "+Arrays.toString(ub));
		MBR mbr = new MBR(lb, ub);
		System.out.println("vol: "+mbr.getVolume());
		System.out.println("sur: "+mbr.getSurface());
		System.out.println("diam: "+mbr.getDiameter());
	}
	
	public static void main(String[] args) throws IOException {
		sep = " ";
		end = 10000;
		get_min_max("P:/nfs/infdbs/WissProj/Theseus/Data/Caltech_Benchmark/Arff/caltech_5_of_each_class.arff");
		sep = ",";
		get_min_max("P:/nfs/infdbs/Publication/VLDB09_ANN_RevPrun/datasets/tac.arff");
		end = 235033;
		get_min_max("P:/nfs/infdbs/Publication/VLDB09_ANN_RevPrun/datasets/tac.arff");
		end = Integer.MAX_VALUE;
		start = 235033;
		get_min_max("P:/nfs/infdbs/Publication/VLDB09_ANN_RevPrun/datasets/tac.arff");
	}
}
