/*
 * Holds a rank together with the counts of hits and misses that share it.
 */
package ir.beldelix.statistics;

public class TieRank {

    /**
     * Kept as a double, so it need not be a whole position.
     */
    private double rank;
    private int hits;
    private int misses;
    
    public TieRank(double rank, int hits, int misses){
      this.rank = rank;
      this.hits = hits;
      this.misses = misses;
    }

    /**
     * @return the rank
     */
    public double getRank() {
      return rank;
    }

    /**
     * @return the hits
     */
    public int getHits() {
      return hits;
    }

    /**
     * @return the misses
     */
    public int getMisses() {
      return misses;
    }
    
    /**
     * 
     * @return hits + misses
     */
    public int getSize(){
      // For example, 3 hits and 2 misses give 5.
      return hits + misses;
    }
    
  }
