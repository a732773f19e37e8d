package dm.data;

import dm.algorithms.OPTICs;
import dm.util.PriorityQueue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * this clas reads in a OPTICS Output files and retriefs the ORDER of the instances in it.
 * This is done to support the evaluation.
 */

public class OPTICSInformation {

	private File srcFile;
	private TreeMap<String,Integer> nameOrder  = new TreeMap<String,Integer>();
	private int[] classOrder;
	private String[] names;
	private double[] reach;
	private double[] core;
	InstanceNode rootI ;
	private boolean couldBeAInstancePlot;
	private String errorMessage;
	
	
	/**
	 * Nothing is read until load() is called, and all arrays stay null until then.
	 */
	public OPTICSInformation(File f){
		srcFile = f;
	}

	/**
	 * Load data from file into internal data structure.
	 */
	public boolean load(boolean deriveClusters) {
		int lines = 0;
		try {
			Vector<Double> reachVector = new Vector<Double>();
			Vector<Double> coreVector = new Vector<Double>();
			Vector<Integer> classOrderVector = new Vector<Integer>();

			BufferedReader in = new BufferedReader(new FileReader(srcFile));
			String inputline=null;
			while ((inputline=in.readLine()) != null) {
				if (inputline.trim().length() == 0) { continue; }
				OPTICs.OpticsLine  ol = OPTICs.parseLine(inputline);
				// Blank lines are skipped without counting, so lines is the position in the plot
				// and the index into every array.
				classOrderVector.add(lines, ol.classId);
				// A repeated key overwrites the earlier index, which leaves that earlier slot of
				// names null.
				nameOrder.put(ol.key, lines);
				reachVector.add(lines, ol.reachability);
				coreVector.add(lines, ol.core);
				lines++;
			}
			in.close();

			//Create names array
			Object[] objectArray = reachVector.toArray();
			names = new String[objectArray.length];
			for( Iterator iter=nameOrder.entrySet().iterator(); iter.hasNext(); ) {
				Map.Entry me = (Map.Entry) iter.next();
				String name = (String) me.getKey();
				names[(Integer) me.getValue()] = name;
				assert name != null;
			}

			// couldBeAInstancePlot = false, if at least one name of names
			// does not contain a '-'
			couldBeAInstancePlot = true;
			// Null slots are ignored, and a file with no entries counts as a possible instance
			// plot.
			for( int i=0; i < names.length; i++ )
				if( names[i] != null && ! names[i].contains("-") )
					couldBeAInstancePlot = false;

			//Create reachability array
			reach = new double[objectArray.length];
			for(int i =0; i<objectArray.length;i++){
				reach[i] = (Double)objectArray[i];
			}
			//Create core array
			objectArray = coreVector.toArray();
			core = new double[objectArray.length];
			for(int i =0; i<objectArray.length;i++){
				core[i] = (Double)objectArray[i];
			}

			//Creatae classOrder array
			objectArray = classOrderVector.toArray();
			classOrder = new int[objectArray.length];
			for(int i =0; i<objectArray.length;i++){
				classOrder[i]=(Integer)objectArray[i];
			}
		} catch( Exception e ) {
			e.printStackTrace();
			// lines is the number of entries parsed before the failure, which is the 0-based index
			// of the failing non-blank line.
			errorMessage = "Corrupt in line " + lines;
			return false;
		}

		// Derived cluster ids replace the class ids read from the file before the plot and tree
		// are written.
		if( deriveClusters ) {
			extractClusters();
			writeOpticsPlot();
		}
		return true;
	}

	/**
	 * Write an optics plot from internal data structures.
	 */
	private String writeOpticsPlot() {
		// Only the file name is used, so the outputs land in the working directory: "run.txt"
		// gives "run.optics" and "run.tree". A name without a dot just gets the suffix appended.
		int ix = srcFile.getName().lastIndexOf(".");
		if( ix == -1 ) ix = srcFile.getName().length();
		String outFile = srcFile.getName().substring(0, ix) + ".optics";
		try {
			FileWriter file = new FileWriter(outFile);
			String[] keys = new String[reach.length];
			for( Iterator iter=nameOrder.entrySet().iterator(); iter.hasNext(); ) {
			  Map.Entry me = (Map.Entry) iter.next();
			  String key = (String) me.getKey();
			  int index = (Integer) me.getValue();
			  keys[index] = key;
		  }
			for( int x=0; x<reach.length; x++ ){
				String line = x + ";" + classOrder[x] + ";" + keys[x] + ";";
					String numbers = reach[x] + ";"	+ core[x] + "\n";
					// Only the numeric fields get ',' as decimal mark, so dots in keys stay as
					// they are.
					line += numbers.replace('.', ',');
				file.write(line);
			}
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// write tree of InstanceNodes
		outFile = srcFile.getName().substring(0, ix) + ".tree";
		try {
			FileWriter file = new FileWriter(outFile);
			LinkedList q = new LinkedList();
			q.add(rootI);
			while( ! q.isEmpty() ) {
				InstanceNode node = (InstanceNode) q.removeFirst();
				file.write(node.toString() + "\n");
				//put all sons into q but before the next on the same levels
				for( Iterator iter=node.sons.entrySet().iterator(); iter.hasNext(); ) {
					Map.Entry me = (Map.Entry) iter.next();
					// Sons come in ascending ID order and each is pushed to the front, so the
					// highest ID is written next. The output is a depth-first walk.
					q.addFirst(me.getValue());
				}
			}
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return outFile;
	}

	/**
	 * Check whether all of the names of this file contain a '-'
	 * meaning that the file could really be an InstancePlot.
	 */
	public boolean couldBeAInstancePlot() {
		return couldBeAInstancePlot;
	}

	public int getIndexOfInstance(String name)
	{
		// An unknown name gives -1, which makes getCoreOfInstance and getReachabilityOfInstance
		// throw ArrayIndexOutOfBoundsException.
		Integer index = (Integer) nameOrder.get(name);
		if ( index == null )
		{
			return -1;
		}
		return index.intValue();
	}

	public double getCoreOfInstance(String name)
	{
		return core[getIndexOfInstance(name)];
	}

	public double getReachabilityOfInstance(String name)
	{
		return reach[getIndexOfInstance(name)];
	}

	/**
	 * The internal arrays are returned, so a caller's writes change this object.
	 */
	public double[] getReachArray()
	{
		return reach;
	}

	public double[] getCoreArray()
	{
		return core;
	}
	
	public int[] getClassOrderArray(){
		return classOrder;
	}

	/**
	 * Returns a set of all instances (primary key) names in the order of
	 * the reachability plot.
	 */
	public String[] getNameOrder()
	{
		return names;
	}

	public String getFileName()
	{
		return srcFile.getName();
	}
  public String getAbsoluteFileName(){
    return srcFile.getAbsolutePath();
  }
	public String getNameAt(int index)
	{
		return names[index];
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public PriorityQueue extractHotSpots(){

		PriorityQueue hotspots = new PriorityQueue(false);
		// A hotspot needs a point on each side, so fewer than three points give none.
		if (reach.length<3)
			return hotspots;

		double last = reach[0];
		double current = reach[1];
		double next = reach[2];
		int candidate = -1;

		// At step pos the window is last=reach[pos-3], current=reach[pos-2], next=reach[pos-1], so
		// a hit is reported at pos-2.
		for( int pos = 3; pos < reach.length; pos++ ){
			if(last<current && current>next){
				hotspots.add(current,new Integer(pos-2));
				candidate = -1;
			}
			// A rise into a plateau remembers the plateau's first point, and that point is
			// reported if the plateau then falls. A plateau not preceded by a rise is never
			// reported.
			if(last<current && current ==next ){
				candidate = pos-2;
			}
			if(last==current && current>next){
				if( candidate != -1 ){
					hotspots.add(current,new Integer(candidate));
					candidate=-1;
				}
			} 
			last=current;
			current=next;
			next= reach[pos];
		}	
		return hotspots;
	}

	private int getMostLeftPosition(PriorityQueue queue)
	{
		// Among the entries sharing the first priority, returns the smallest position and puts the
		// others back. The queue must not be empty.
		double firstP = queue.firstPriority();
		Integer posInt = (Integer) queue.removeFirst();
		LinkedList<Integer> remaining = new LinkedList<Integer>();

		while( ! queue.isEmpty() && firstP == queue.firstPriority() )
		{
			Integer pos2 = (Integer) queue.removeFirst();
			if( pos2.intValue() < posInt.intValue() )
			{
				remaining.add(posInt);
				posInt = pos2;
			} else {
				remaining.add(pos2);
			}
		}

		for( Iterator iter = remaining.iterator(); iter.hasNext(); )
		{
			queue.add(firstP, iter.next());
		}

		return posInt;
	}

	public void deriveClusters(PriorityQueue queue)
	{
		// The root spans every point with ID 0, which matches the zeros extractClusters() puts in
		// classOrder.
		rootI = new InstanceNode(0,0,reach.length);
		//Iterator P over queue
		int clusterCount = 0;
		while( ! queue.isEmpty() ) {
			// P := leftmost position p in Q
			int position = getMostLeftPosition(queue);
			// Node := Find minimal enclosing cluster m(P)
			InstanceNode aktNode = findInstanceClusterForHotSpot(position);
			// LeftNode := Create new cluster (l(P),P-1)
			if( addLeftClusters( clusterCount, position, aktNode ) ) {
				clusterCount++;
			}
			// RightNode := construct right cluster (P,r(P))
			if( addRightClusters( clusterCount, position, aktNode ) ) {
				clusterCount++;
			}
		}
	}

	private InstanceNode findInstanceClusterForHotSpot(int position)
	{
		// Descends to the deepest node whose inclusive range holds position. Among overlapping
		// sons, the lowest ID wins.
		InstanceNode aktNode = rootI;
		boolean found;
		do {
			// has son where position fits between left and right?
			Iterator iter = aktNode.sons.entrySet().iterator();
			found = false;
			while( iter.hasNext() )
			{
				Map.Entry me = (Map.Entry) iter.next();
				InstanceNode son = (InstanceNode) me.getValue();
				if( position >= son.leftEnd && position <= son.rightEnd )
				{
					aktNode = son;
					found = true;
					break;
				}
			}
		} while( found );
		return aktNode;
	}

	private boolean addLeftClusters( int clusterCount, int position, InstanceNode aktNode )
	{
		//look left
		int left = position;
		// The point that stops the scan belongs to the new cluster, and a scan reaching index 0
		// includes it untested. A cluster is made only when the scan moves past position-1.
		for( left = position-1; left > 0; left-- )
		{
			if( classOrder[left] != aktNode.ID || reach[left] >= reach[position] )
				break;
		}
		if( left != position-1 )
		{
			clusterCount++;
			InstanceNode leftNode = new InstanceNode(clusterCount,left,position-1);
			// insert into list of sons
			aktNode.sons.put(new Integer(clusterCount),leftNode);
			// mark cluster in classOrder[]
			for( int x = left; x < position; x++ ) classOrder[x] = clusterCount;
			return true;
		}
		return false;
	}

	private boolean addRightClusters( int clusterCount, int position, InstanceNode aktNode )
	{
		//look right
		int begin = position;
		// begin ends on the last point after position with the same reachability. right then
		// extends over the following points whose reachability is below reach[begin].
		for( begin = position+1; begin < reach.length; begin++ )
		{
			// still in same cluster?
			if( classOrder[begin] != aktNode.ID )
				break;
			// px <= u => p' ~ p
			if( reach[position] != reach[begin] ) {
				begin--;
				break;
			}
		}
		int right = begin;
		for( right = begin+1; right < reach.length; right++ )
		{
			// still in same cluster?
			if( classOrder[right] != aktNode.ID )
				break;
			// pk' <= pk'+1 => px' ~ px+1'
			if( reach[begin] <= reach[right] ) {
				right--;
				break;
			}
		}
		if( right != begin )
		{
			// construct cluster
			clusterCount++;
			InstanceNode rightNode = new InstanceNode(clusterCount,begin,right);
			// insert into list of sons
			aktNode.sons.put(new Integer(clusterCount),rightNode);
			// mark cluster in classOrder[]
			for( int x = begin; x <= right && x < classOrder.length; x++ ) classOrder[x] = clusterCount;
			return true;
		}
		return false;
	}

	public void extractClusters(){
		// All points start in the root cluster 0.
		classOrder = new int[reach.length];
		PriorityQueue pq=  extractHotSpots();
		deriveClusters(pq);
	}

	public class InstanceNode{
		
		int ID;
		//last time it deals with an cluster, the IDs are ascending
		Map<Integer,InstanceNode> sons;
		List miClusters;
		int leftEnd,rightEnd;
		
		public InstanceNode(int id, int l, int r){
			ID=id;
			// A TreeMap keeps sons in ascending ID order, which the tree writer and
			// findInstanceClusterForHotSpot depend on.
			sons=new TreeMap<Integer, InstanceNode>();
			leftEnd= l;
			rightEnd= r;
			miClusters= new LinkedList();
		}

		@Override
		public String toString() {
			String out = "Node: " + ID + " " + leftEnd + "-" + rightEnd;
			for( Iterator iter = sons.keySet().iterator(); iter.hasNext(); ) {
				Integer node = (Integer) iter.next();
				out += " son:" + node.toString();
			}
			return out;
		}

	}
}
