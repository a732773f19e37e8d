/*
 * Holds one benchmark run: outer and inner inputs of any types T and S, k, labels, counters and a
 * result of type U. Runners time their work between startMeasurement and endMeasurement, set or
 * increment the counters, then store the result, and toString turns the counters into one
 * semicolon row.
 */
package dm.data.database.sstree.test;

public class TestRun<T,S,U> {
	
	private T outerSet;
	private S innerSet;
	private int k;
	private long pageAccessesInnerSet;
	private long pageAccessesOuterSet;
	private long distanceCalculations;
	private long duration;
	
	private long sTime, eTime;
	
	private String dataset;
	private String methodName;
	String additionalInfo;
	
	U result;
	
	public TestRun(T outerSet, S innerSet, int k, String dataset, String methodName, String additionalInfo) {
		result=null;
		this.outerSet = outerSet;
		this.innerSet = innerSet;
		this.k = k;
		this.dataset = dataset;
		this.methodName = methodName;
		this.pageAccessesInnerSet = 0;
		this.pageAccessesOuterSet = 0;
		this.distanceCalculations = 0;
		this.additionalInfo=additionalInfo;
	}
	
	/**
	 * Uses wall-clock milliseconds; duration changes only in endMeasurement, which must follow a
	 * start call.
	 */
	public void startMeasurement(){
		sTime=System.currentTimeMillis();
	}
	public void endMeasurement(){
		eTime=System.currentTimeMillis();
		this.duration=eTime-sTime;
	}
	
	
	public T getOuterSet() {
		return outerSet;
	}

	public S getInnerSet() {
		return innerSet;
	}

	public int getK() {
		return k;
	}

	/**
	 * The increment helpers add to whatever a setter last stored, and only the constructor zeroes
	 * the counters, so a reused run keeps its old values until they are set again.
	 */
	public void incPaInner(){
		pageAccessesInnerSet++;
	}
	
	public void incPaOuter(){
		pageAccessesOuterSet++;
	}
	
	public void incDistanceCalculations(){
		distanceCalculations++;
	}
	public void addAdditionalInfo(String addInfo){
		additionalInfo+=addInfo;
	}
	
	@Override
	public String toString(){
	
		// Field order matches the header the test drivers write, and duration is turned into
		// seconds, e.g. 1234 ms gives 1.234.
		String result =methodName+";"+
			distanceCalculations+";"+
			pageAccessesOuterSet+";"+
			pageAccessesInnerSet+";"+
			((double)duration/1000);
		
		return result;
		
	}
	
	/**
	 * Multi-line form of the same counters that adds the dataset, k and any additional info.
	 */
	public String toDetailedString(){
		
		String result= "---------------------------\n";
		result+=methodName+" on "+dataset+ " with k="+k+"\n";
		if(!"".equals(additionalInfo))
			result+="AdditionalInfo: "+additionalInfo+"\n";
		result+="DistanceCalculations: "+distanceCalculations+"\n";
		result+="pageAccesses(outerSet): "+pageAccessesOuterSet+"\n";
		result+="pageAccesses(innerSet): "+pageAccessesInnerSet+"\n";
		result+="Runtime: "+((double)duration/1000)+ " sec\n";
	
		
		return result;
		
	}

	public void setPageAccessesInnerSet(long pageAccessesInnerSet) {
		this.pageAccessesInnerSet = pageAccessesInnerSet;
	}

	public void setPageAccessesOuterSet(long pageAccessesOuterSet) {
		this.pageAccessesOuterSet = pageAccessesOuterSet;
	}

	public void setDistanceCalculations(long distanceCalculations) {
		this.distanceCalculations = distanceCalculations;
	}

	public U getResult() {
		return result;
	}

	public void setResult(U result) {
		this.result = result;
	}

	public final String getMethodName() {
		return methodName;
	}

	
	public final void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public final long getPageAccessesInnerSet() {
		return pageAccessesInnerSet;
	}

	public final long getPageAccessesOuterSet() {
		return pageAccessesOuterSet;
	}

	public final long getDistanceCalculations() {
		return distanceCalculations;
	}

	public void setK(int k) {
		this.k = k;
	}

}
