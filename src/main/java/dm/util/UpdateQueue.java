/*
 * Keeps a min-heap of string keys ordered by priority, each carrying a core value, with each key
 * held at most once. The array stores the heap at 1-based positions, and the TreeMap maps each key
 * to its slot. Every move in sift_up_rev or sift_down_rev rewrites that mapping, so insert can
 * find an existing key. insert only ever lowers a key's priority and then sifts up; removeFirst
 * takes the root, moves the last element there and sifts down.
 */
package dm.util;

import java.util.TreeMap;

public class UpdateQueue
{
	private final class Triple
	{
		public double prio;
		public String obj; 
		public double core; 		

		public Triple(double priority, double core, String object)
		{
			prio = priority;
			obj = object;
			this.core = core;
		}	
	}	

	private Triple[] queue;
	/**
	 * A key found here has its Triple at queue[position-1].
	 */
	TreeMap direct;	
	private int lastIndex = 0;
	
	
	public UpdateQueue()
	{
		queue = new Triple[10000];
		lastIndex = 0;
		direct = new TreeMap();
	}
	
	
	public UpdateQueue(int maxSize)
	{
		queue = new Triple[maxSize];
		lastIndex = 0;
		direct = new TreeMap();
	}
	

	// if object already exist, it is moved to the lower priority, else inserted
	public void insert(double priority, double core, String obj)
	{		
		int i = 0;
		if(direct.containsKey(obj))
		{ 
			i = ((Integer)direct.get(obj)).intValue();

			// Example: a key held at priority 4 and inserted again at 3 is replaced and sifted up,
			// but inserting it at 7 leaves it unchanged.
			if(queue[i-1].prio<=priority)
				// das element ist schon drin und ver‰ndert sich nicht		
				return;
		}
		else
		{
			lastIndex++;	
			i = lastIndex;	
		}
		
		queue[i-1] = new Triple(priority, core, obj);
		sift_up_rev(i);
	}
	

	private double val(int x)
  {      
		return queue[x].prio;
  }
	
	
  /**
   * The parent of 1-based position p is p/2, and the element climbs only while its parent's
   * priority is strictly higher.
   */
  private void sift_up_rev(int start)
  {
  	int akt = start;
  	int comp = akt/2;  	  	
  	Triple x = queue[akt-1];
  	
  	while(comp>0 && val(comp-1)>x.prio)
  	{
  		queue[akt-1] = queue[comp-1];
  		direct.put(queue[akt-1].obj, new Integer(akt));
  		akt = comp;
  		comp = akt/2;  		
  	}
 
  	queue[akt-1] = x;
  	direct.put(queue[akt-1].obj, new Integer(akt));  	
  }

  
  private void sift_down_rev() 
  {
  	int akt = 1;
  	int comp = 2*akt;
  	Triple x = queue[akt-1];

  	// val takes a 0-based index, so val(comp) is the right child and val(comp-1) the left; the
  	// smaller child is chosen.
  	if(comp<lastIndex && val(comp)<val(comp-1)) 
  		comp++;

  	while(comp<=lastIndex && val(comp-1)<x.prio) 
    {
	    queue[akt-1] = queue[comp-1];
      direct.put(queue[akt-1].obj, new Integer(akt));
      akt = comp;
      comp = 2*akt;
      if (comp < lastIndex && val(comp) < val(comp-1)) 
        comp++;	    
    }

  	queue[akt-1] = x;
    direct.put(queue[akt-1].obj, new Integer(akt));    
  }
  
  
  public int size()
  {
  	return lastIndex;
  }
  
  
  public double firstPriority()
  {
  	return queue[0].prio;  	  	
  }

  public double firstCore()
  {
  	return queue[0].core;  	  	
  }
	
  
  /**
   * Only the count and the mapping are reset; old slots are overwritten by later inserts.
   */
  public void init()
  {
  	lastIndex = 0;
  	direct.clear();
  }

  
  public boolean isEmpty()
  {
  	if(lastIndex==0)
  		return true;
  	
  	return false;
  }
 
  
  public String removeFirst()
  {
  	String obj = queue[0].obj; 
  	lastIndex--;
  	queue[0] = queue[lastIndex];
  	// The moved last element gets its new position when sift_down_rev re-puts it.
  	direct.remove(obj);
  	if (lastIndex > 0)
  		sift_down_rev();
  	return obj;
  }
 
  
  public static void main(String [] args)
	{
  	UpdateQueue n= new UpdateQueue(10000);
  	n.insert(1, 0, "url1");  	
  	n.insert(1, 2, "url3");
  	n.insert(4, 2, "url5");
  	n.insert(3, 4, "url5");
  	n.insert(2, 3, "url1");
  	n.insert(7, 1, "url1");
  	n.insert(2, 1, "url1");
  	n.insert(1, 1, "url5");
  	n.insert(4, 1, "url8");
  	n.insert(.4, 1, "url1");  	
  	n.insert(7, 1, "url1");
  	while(!n.isEmpty())
  		System.out.println(n.firstPriority()+" "+n.removeFirst());
  	
  }
 
}
