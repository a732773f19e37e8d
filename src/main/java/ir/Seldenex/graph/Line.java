/*
 * Holds the endpoints and match count of one edge drawn by GraphVisualisation.
 */
package ir.Seldenex.graph;

public class Line {
	public int x1,x2,y1,y2;
	public int matches;
	
	public Line(int x1, int y1, int x2, int y2,int matches){
		this.x1=x1;
		this.y1=y1;
		this.x2=x2;
		this.y2=y2;
		this.matches=matches;
	}
}
