/*
 * Runs queries over an MBR-indexed tree of node entries. One is a recursive filter that collects
 * every data object whose MBR passes a boolean test. The others are best-first nearest-neighbour
 * searches that keep up to maxResultItems closest objects. Each best-first search pops the
 * cheapest entry from a candidate priority queue. A data entry goes into a bounded result queue,
 * and a directory entry's children are added to the candidates. The search stops once the result
 * is full and its farthest member is closer than the best remaining candidate. The CX variants
 * also prune subtrees by property sets, held as long masks or LargeProperties, optionally with
 * wildcards, and every rank query resets and updates the shared static counter
 * NUMBER_OF_ACCESSED_DATA_NODES.
 */
package dm.data.database.index.mbrtree;

import dm.data.database.index.xtree.CXDirectoryNodeEntry;
import dm.data.database.index.xtree.CXTree;
import dm.data.database.index.xtree.LongCXDataNode;
import dm.data.database.index.xtree.LongCXDirectoryNode;
import dm.data.database.index.xtree.LongCXTree;
import dm.data.featureVector.properties.LargeProperties;
import dm.data.featureVector.properties.PropertyDataObject;
import dm.data.featureVector.properties.PropertyFeatureVector;
import dm.util.PriorityQueue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
 * This class provides methods for querying the MBRTree easily.
 */
public class Queries {
    
    /**
     * Counts data entries read while expanding nodes during the last rank query. Each rank query
     * sets it to zero before searching and adds the entry count of each data node it opens, so
     * read it right after the query it should describe. It is a single static field shared by
     * every caller and thread.
     */
    public static int NUMBER_OF_ACCESSED_DATA_NODES = 0;
    
    /**
     * tests for each entry in the provided DirectoryEntry whether the specified MBR
     * inside the entry fulfills the specified property
     *
     * @param testProvider
     * @param entry
     */
    public static Collection<MbrObject> testBasedQuery(MBRPropertyProvider testProvider, DirectoryNodeEntry entry) throws IOException {
        // The caller must pass an entry whose own MBR already passes the test. This assert only
        // runs with assertions enabled; otherwise the starting entry is never checked.
        assert (testProvider.getBooleanProperty(entry.getMBR()));
        // Results are gathered into this collection, and the collections returned by recursive
        // calls are merged in with addAll.
        Collection<MbrObject> resultList = new Stack();
        Node node = entry.getNode();
        Collection<? extends NodeEntry> entries = node.getChildEntries();
        for (NodeEntry e : entries) {
            // Only entries whose MBR passes are kept or descended into, so a failing directory
            // entry prunes its whole subtree. The test must therefore hold for a directory MBR
            // whenever it holds for anything inside it, or matches are lost.
            if (testProvider.getBooleanProperty(e.getMBR())) {
                // A leaf's children are DataNodeEntry objects, so passing entries yield data
                // objects; children of any other node are directory entries and are handled by
                // recursion.
                if (node.isLeaf()) {
                    //safe to cast because its a data page
                    resultList.add(((DataNodeEntry) e).getData());
                } else {
                    // Recursion depth equals the remaining tree height below the given entry.
                    resultList.addAll(testBasedQuery(testProvider, (DirectoryNodeEntry) e));
                }
            }
        }
        return resultList;
    }
    
    /**
     * Best-first k-nearest search ranked by rankProvider.getDoubleProperty of each entry's MBR,
     * starting from the children of the given entry. Returns data objects in ascending rank: at
     * most maxResultItems of them, or every reachable object when maxResultItems is 0. Negative
     * limits are rejected.
     */
    public static Collection<MbrObject> rankBasedQuery(MBRPropertyProvider rankProvider, DirectoryNodeEntry entry, int maxResultItems) throws IOException {
        if (maxResultItems < 0) {
            throw new IllegalArgumentException("maxResultItems must be >= 0");
        }
        // Zero means no limit: every size check below is switched off and the loop drains all
        // candidates.
        boolean testResultSize = maxResultItems != 0;

        //reset the counter!
        NUMBER_OF_ACCESSED_DATA_NODES = 0;

        //the result list
        PriorityQueue result = new PriorityQueue(false, maxResultItems);

        //the queue of candidates
        PriorityQueue candidates = new PriorityQueue(true, entry.getTree().size() * (entry.getTree().getHeight() + 1));

        double curMinDist;
        NodeEntry curEntry;
        //add everything of the current DirectoryNode or DataNode into the queue,
        //if it is a DirectoryNode we build its MBR instead
        for (NodeEntry e : entry.getNode().getChildEntries()) {
            // Start children are queued without any filtering. The loop reads
            // candidates.firstPriority as the smallest pending rank, and result.firstPriority as
            // the largest rank kept.
            candidates.add(rankProvider.getDoubleProperty(e.getMBR()), e);
        }

        // The loop continues while candidates remain, unless the result already holds
        // maxResultItems entries and the farthest kept one ranks strictly below the best
        // candidate. A tie keeps it running. Example: with limit 2 and kept ranks {1.0, 4.0}, a
        // best candidate of 5.0 stops the search, while 3.0 continues it. This early stop is exact
        // only when children never rank below their directory entry.
        while (!candidates.isEmpty() && !(testResultSize && result.size() == maxResultItems && result.firstPriority() < candidates.firstPriority())) {
            // The rank is read before removeFirst, which drops the entry together with its
            // priority.
            curMinDist = candidates.firstPriority();
            curEntry = (NodeEntry) candidates.removeFirst();
            // Data entries are final answers; every other entry is a directory entry to expand.
            if (curEntry instanceof DataNodeEntry) {
                //found matching point
                if (testResultSize && result.size() >= maxResultItems) {
                    // When the result is full, a new object replaces the farthest kept one only if
                    // it is strictly closer. Example: with limit 2 and kept {1.0, 4.0}, a new 3.0
                    // removes 4.0 and leaves {1.0, 3.0}; a new 4.0 is dropped.
                    if (curMinDist < result.firstPriority()) {
                        result.removeFirst();
                        result.add(curMinDist, curEntry);
                    }
                } else {
                    // Below the limit, or with no limit, every popped data entry is kept.
                    result.add(curMinDist, curEntry);
                }
            } else {
                //it is a DirEntry, so alle points in its subtree could match the query   
                Collection<NodeEntry> childEntries = (Collection<NodeEntry>) ((DirectoryNodeEntry) curEntry).getNode().getChildEntries();
                for (NodeEntry e : childEntries) {
                    // Here children are queued unconditionally. The CX queries, by contrast, skip
                    // children that cannot beat a full result.
                    candidates.add(rankProvider.getDoubleProperty(e.getMBR()), e);
                }
                //update the counter if its a dataPage
                if (childEntries.iterator().next() instanceof DataNodeEntry) {
                    // The first child decides whether this is a data node, and the counter grows
                    // by its entry count rather than by one. iterator().next() throws
                    // NoSuchElementException if the expanded node has no children.
                    NUMBER_OF_ACCESSED_DATA_NODES += childEntries.size();
                }
            }
        }

        //resort the result list
        LinkedList<MbrObject> resultCol = new LinkedList();
        // removeFirst yields the farthest kept entry first, and addFirst pushes each earlier one
        // toward the end, so the list ends in ascending rank. Example: kept ranks 3, 1, 2 come out
        // as 3, 2, 1 and build [1, 2, 3].
        while (!result.isEmpty()) {
            resultCol.addFirst(((DataNodeEntry) result.removeFirst()).getData());
        }
        return resultCol;
    }
    
    /**
     * Returns true exactly when "every bit of querySet is set in testSet" equals positiveFilter.
     * Example with positiveFilter true: querySet 0101 and testSet 0111 give 0111 & 0101 == 0101,
     * so true; testSet 0011 gives 0001, so false. With false the answer is inverted. A querySet of
     * 0 is a subset of any mask.
     */
    public static boolean testProperty(long querySet, long testSet, boolean positiveFilter) {
        return !(((testSet & querySet) == querySet) ^ positiveFilter);
    }
    
    /**
     * Best-first nearest search over a LongCXTree, using cxtree.minDist between entry MBRs and the
     * query MBR. It is restricted to objects whose long property mask equals the query's. The
     * query must be a PropertyFeatureVector, or the casts throw ClassCastException.
     */
    public static Collection<MbrObject> rankBasedCXQuery(LongCXTree cxtree, MbrObject query, int maxResultItems) throws IOException {
        if (((PropertyFeatureVector) query).getUnknownProperties().size() != 0) {
            // A query with unknown properties is delegated before the limit check and counter
            // reset. The wildcard overload does both itself and uses the unknowns, packed into a
            // mask, as wildcards.
            return rankBasedCXQuery(cxtree, query, maxResultItems, PropertyFeatureVector.toLong(((PropertyFeatureVector) query).getUnknownProperties()));
        }
        boolean positiveFilter = true;
        if (maxResultItems < 0) {
            throw new IllegalArgumentException("maxResultItems must be >= 0");
        }
        
        boolean testResultSize = maxResultItems != 0;

        //reset the counter!
        NUMBER_OF_ACCESSED_DATA_NODES = 0;
        
        //the result list
        PriorityQueue result = new PriorityQueue(false, maxResultItems);

        //the queue of candidates
        PriorityQueue candidates = new PriorityQueue(true, cxtree.size() * (cxtree.getHeight() + 1));
        
        long propertySet = ((PropertyFeatureVector) query).getLongSet();
        long otherSet, intersectSet;
        boolean addMe = true;
        // The root node may be a data node or a directory node; both kinds expose join and
        // intersect masks.
        if (cxtree.getRootEntry().getNode() instanceof LongCXDataNode) {
            otherSet = ((LongCXDataNode) cxtree.getRootEntry().getNode()).getJoin();
            intersectSet = ((LongCXDataNode) cxtree.getRootEntry().getNode()).getIntersect();
        } else {
            otherSet = ((LongCXDirectoryNode) cxtree.getRootEntry().getNode()).getJoin();
            intersectSet = ((LongCXDirectoryNode) cxtree.getRootEntry().getNode()).getIntersect();
        }
        // A subtree can hold a match only if the query mask lies inside the join mask and the
        // intersect mask lies inside the query mask. Example: query 0110, join 1110 and intersect
        // 0100 pass both tests. If the root fails, an empty list is returned without visiting any
        // entry and the counter stays at zero.
        if (testProperty(propertySet, otherSet, positiveFilter) && testProperty(intersectSet, propertySet, positiveFilter)) {
            for (NodeEntry e : cxtree.getRootEntry().getNode().getChildEntries()) {
                addMe = true;
                if (e instanceof DataNodeEntry) {
                    // For a data entry both masks are the object's own mask, so the two subset
                    // tests together demand equality with the query mask.
                    otherSet = ((PropertyFeatureVector) ((DataNodeEntry) e).getData()).getLongSet();
                    intersectSet = otherSet;
                } else {
                    Node node = ((DirectoryNodeEntry) e).getNode();
                    // For a child directory entry the masks come from its node, which may be
                    // either kind.
                    if (node instanceof LongCXDataNode) {
                        otherSet = ((LongCXDataNode) node).getJoin();
                        intersectSet = ((LongCXDataNode) node).getIntersect();
                    } else {
                        otherSet = ((LongCXDirectoryNode) node).getJoin();
                        intersectSet = ((LongCXDirectoryNode) node).getIntersect();
                    }
                }
                if (testProperty(propertySet, otherSet, positiveFilter) && testProperty(intersectSet, propertySet, positiveFilter)) {
                    // Root children skip the limit pruning used inside the loop, since the result
                    // is still empty here.
                    candidates.add(cxtree.minDist(e.getMBR(), query.getMBR()), e);
                }
            }
            
            double curMinDist;
            NodeEntry curEntry;
            // Same stop rule as in rankBasedQuery, applied to minDist values.
            while (!candidates.isEmpty() && !(testResultSize && result.size() == maxResultItems && result.firstPriority() < candidates.firstPriority())) {
                curMinDist = candidates.firstPriority();
                curEntry = (NodeEntry) candidates.removeFirst();
                if (curEntry instanceof DataNodeEntry) {
                    //found matching point
                    if (testResultSize && result.size() >= maxResultItems) {
                        // Same replacement rule: only a strictly closer object displaces the
                        // farthest kept one.
                        if (curMinDist < result.firstPriority()) {
                            result.removeFirst();
                            result.add(curMinDist, curEntry);
                        }
                    } else {
                        result.add(curMinDist, curEntry);
                    }
                } else {
                    //it is a DirEntry, so alle points in its subtree could match the query   
                    Collection<NodeEntry> childEntries = (Collection<NodeEntry>) ((DirectoryNodeEntry) curEntry).getNode().getChildEntries();
                    for (NodeEntry e : childEntries) {
                        // Each expanded child is filtered by masks exactly as the root children
                        // were.
                        if (e instanceof DataNodeEntry) {
                            otherSet = ((PropertyFeatureVector) ((DataNodeEntry) e).getData()).getLongSet();
                            intersectSet = otherSet;
                        } else {
                            Node node = ((DirectoryNodeEntry) e).getNode();
                            if (node instanceof LongCXDataNode) {
                                otherSet = ((LongCXDataNode) node).getJoin();
                                intersectSet = ((LongCXDataNode) node).getIntersect();
                            } else {
                                otherSet = ((LongCXDirectoryNode) node).getJoin();
                                intersectSet = ((LongCXDirectoryNode) node).getIntersect();
                            }
                        }
                        if (testProperty(propertySet, otherSet, positiveFilter) && testProperty(intersectSet, propertySet, positiveFilter)) {
                            double tempMinDist = cxtree.minDist(e.getMBR(), query.getMBR());
                            // A passing child is queued only if it could still enter the result:
                            // there is no limit, there is room left, or its minDist is strictly
                            // below the farthest kept distance. Example: with limit 2 and kept
                            // {1.0, 4.0}, a child at 3.0 is queued and one at 4.0 is not.
                            if (!testResultSize || result.size() < maxResultItems || tempMinDist < result.firstPriority()) {
                                candidates.add(tempMinDist, e);
                            }
                        }
                    }
                    //update the counter if its a dataPage
                    if (childEntries.iterator().next() instanceof DataNodeEntry) {
                        // Counts the entries of an expanded data node, as in rankBasedQuery.
                        NUMBER_OF_ACCESSED_DATA_NODES += childEntries.size();
                    }
                }
            }
            List<MbrObject> resultCol = new ArrayList();
            while (!result.isEmpty()) {
                // add(0, ...) reverses the farthest-first removal order into ascending distance;
                // on an ArrayList each insert shifts the existing elements.
                resultCol.add(0, ((DataNodeEntry) result.removeFirst()).getData());
            }
            return resultCol;
        } else {
            // Returned when the root's masks rule out any match.
            return new ArrayList();
        }
        
    }
    
    /**
     * Works like the three-argument long test, but bits in wildcards count as present in testSet.
     * Example: querySet 0110, testSet 0100 and wildcards 0010 give (0100 | 0010) & 0110 == 0110,
     * so with positiveFilter true the test passes. In the intersect test the query mask is passed
     * as testSet, so wildcards also cover intersect bits missing from the query.
     */
    public static boolean testProperty(long querySet, long testSet, boolean positiveFilter, long wildcards) {
        return !((((testSet | wildcards) & querySet) == querySet) ^ positiveFilter);
    }
    
    /**
     * Same search as the long overload above, but every mask test lets wildcards stand in for
     * missing bits. A data object therefore matches when its mask and the query mask differ only
     * in wildcard bits.
     */
    public static Collection<MbrObject> rankBasedCXQuery(LongCXTree cxtree, MbrObject query, int maxResultItems, long wildcards) throws IOException {
        boolean positiveFilter = true;
        if (maxResultItems < 0) {
            throw new IllegalArgumentException("maxResultItems must be >= 0");
        }
        boolean testResultSize = maxResultItems != 0;

        //reset the counter!
        NUMBER_OF_ACCESSED_DATA_NODES = 0;
        
        //the result list
        PriorityQueue result = new PriorityQueue(false, maxResultItems);

        //the queue of candidates
        PriorityQueue candidates = new PriorityQueue(true, cxtree.size() * (cxtree.getHeight() + 1));
        
        long propertySet = ((PropertyFeatureVector) query).getLongSet();
        long otherSet, intersectSet;
        boolean addMe = true;
        if (cxtree.getRootEntry().getNode() instanceof LongCXDataNode) {
            otherSet = ((LongCXDataNode) cxtree.getRootEntry().getNode()).getJoin();
            intersectSet = ((LongCXDataNode) cxtree.getRootEntry().getNode()).getIntersect();
        } else {
            otherSet = ((LongCXDirectoryNode) cxtree.getRootEntry().getNode()).getJoin();
            intersectSet = ((LongCXDirectoryNode) cxtree.getRootEntry().getNode()).getIntersect();
        }
        // The root check applies the wildcard form of both subset tests.
        if (testProperty(propertySet, otherSet, positiveFilter, wildcards) && testProperty(intersectSet, propertySet, positiveFilter, wildcards)) {
            for (NodeEntry e : cxtree.getRootEntry().getNode().getChildEntries()) {
                addMe = true;
                if (e instanceof DataNodeEntry) {
                    otherSet = ((PropertyFeatureVector) ((DataNodeEntry) e).getData()).getLongSet();
                    intersectSet = otherSet;
                } else {
                    Node node = ((DirectoryNodeEntry) e).getNode();
                    if (node instanceof LongCXDataNode) {
                        otherSet = ((LongCXDataNode) node).getJoin();
                        intersectSet = ((LongCXDataNode) node).getIntersect();
                    } else {
                        otherSet = ((LongCXDirectoryNode) node).getJoin();
                        intersectSet = ((LongCXDirectoryNode) node).getIntersect();
                    }
                }
                if (testProperty(propertySet, otherSet, positiveFilter, wildcards) && testProperty(intersectSet, propertySet, positiveFilter, wildcards)) {
                    candidates.add(cxtree.minDist(e.getMBR(), query.getMBR()), e);
                }
            }
            
            double curMinDist;
            NodeEntry curEntry;
            while (!candidates.isEmpty() && !(testResultSize && result.size() == maxResultItems && result.firstPriority() < candidates.firstPriority())) {
                curMinDist = candidates.firstPriority();
                curEntry = (NodeEntry) candidates.removeFirst();
                if (curEntry instanceof DataNodeEntry) {
                    //found matching point
                    if (testResultSize && result.size() >= maxResultItems) {
                        if (curMinDist < result.firstPriority()) {
                            result.removeFirst();
                            result.add(curMinDist, curEntry);
                        }
                    } else {
                        result.add(curMinDist, curEntry);
                    }
                } else {
                    //it is a DirEntry, so alle points in its subtree could match the query   
                    Collection<NodeEntry> childEntries = (Collection<NodeEntry>) ((DirectoryNodeEntry) curEntry).getNode().getChildEntries();
                    for (NodeEntry e : childEntries) {
                        if (e instanceof DataNodeEntry) {
                            otherSet = ((PropertyFeatureVector) ((DataNodeEntry) e).getData()).getLongSet();
                            intersectSet = otherSet;
                        } else {
                            Node node = ((DirectoryNodeEntry) e).getNode();
                            if (node instanceof LongCXDataNode) {
                                otherSet = ((LongCXDataNode) node).getJoin();
                                intersectSet = ((LongCXDataNode) node).getIntersect();
                            } else {
                                otherSet = ((LongCXDirectoryNode) node).getJoin();
                                intersectSet = ((LongCXDirectoryNode) node).getIntersect();
                            }
                        }
                        // Children use the same wildcard tests as the root children, followed by
                        // the same limit pruning.
                        if (testProperty(propertySet, otherSet, positiveFilter, wildcards) && testProperty(intersectSet, propertySet, positiveFilter, wildcards)) {
                            double tempMinDist = cxtree.minDist(e.getMBR(), query.getMBR());
                            if (!testResultSize || result.size() < maxResultItems || tempMinDist < result.firstPriority()) {
                                candidates.add(tempMinDist, e);
                            }
                        }
                    }
                    //update the counter if its a dataPage
                    if (childEntries.iterator().next() instanceof DataNodeEntry) {
                        NUMBER_OF_ACCESSED_DATA_NODES += childEntries.size();
                    }
                }
            }
            List<MbrObject> resultCol = new ArrayList();
            while (!result.isEmpty()) {
                resultCol.add(0, ((DataNodeEntry) result.removeFirst()).getData());
            }
            return resultCol;
        } else {
            return new ArrayList();
        }
        
    }
    
    /**
     * Delegates to LargeProperties.contains with the same argument roles as the long overloads:
     * querySet is what testSet must cover. There is no positiveFilter here.
     */
    public static boolean testProperty(LargeProperties querySet, LargeProperties testSet) {
        return testSet.contains(querySet);
    }
    
    /**
     * Wildcard form of the check above; the wildcard set is passed on to contains.
     */
    public static boolean testProperty(LargeProperties querySet, LargeProperties testSet, LargeProperties wildcards) {
        return testSet.contains(querySet, wildcards);
    }
    
    /**
     * LargeProperties counterpart of the long search, for a CXTree. A PropertyDataObject with
     * unknown properties is delegated to the wildcard overload, built from getLargeUnknowns at the
     * tree's property count. Any query that continues must be a PropertyFeatureVector for the cast
     * that builds propertySet.
     */
    public static List<MbrObject> rankBasedCXQuery(CXTree cxtree, MbrObject query, int maxResultItems) throws IOException {
        if (query instanceof PropertyDataObject) {
            PropertyDataObject pdo = (PropertyDataObject) query;
            if (pdo.getUnknownProperties().size() != 0) {
                return rankBasedCXQuery(cxtree, query, maxResultItems, pdo.getLargeUnknowns(cxtree.numProperties()));
            }
            
        }
        if (maxResultItems < 0) {
            throw new IllegalArgumentException("maxResultItems must be >= 0");
        }
        boolean testResultSize = maxResultItems != 0;
        
        //reset the counter!
        NUMBER_OF_ACCESSED_DATA_NODES = 0;
        
        //the result list
        PriorityQueue result = new PriorityQueue(false, maxResultItems);
        
        //the queue of candidates
        PriorityQueue candidates = new PriorityQueue(true, cxtree.getCount() + cxtree.getNumberOfNodes()[0] + cxtree.getNumberOfNodes()[1] + cxtree.getNumberOfNodes()[2]);
        
        // The query set is built with cxtree.numProperties() so its width matches the sets stored
        // in the tree.
        LargeProperties propertySet = ((PropertyFeatureVector) query).getLargeProperties(cxtree.numProperties());
        LargeProperties otherSet, intersectSet;
        // The root's join and intersect are read from the root entry, cast to
        // CXDirectoryNodeEntry, not from its node.
        otherSet = ((CXDirectoryNodeEntry) cxtree.getRootEntry()).getJoin();
        intersectSet = ((CXDirectoryNodeEntry) cxtree.getRootEntry()).getIntersect();
        if (testProperty(propertySet, otherSet) && testProperty(intersectSet, propertySet)) {
            for (NodeEntry e : cxtree.getRootEntry().getNode().getChildEntries()) {
                if (e instanceof DataNodeEntry) {
                    otherSet = ((PropertyFeatureVector) ((DataNodeEntry) e).getData()).getLargeProperties(cxtree.numProperties());
                    intersectSet = otherSet;
                } else {
                    otherSet = ((CXDirectoryNodeEntry) e).getJoin();
                    intersectSet = ((CXDirectoryNodeEntry) e).getIntersect();
                }
                // In the data case both variables hold the same object, so the identity check
                // selects it and plain equality with the query set decides. Directory entries go
                // through the two containment tests instead.
                if ((intersectSet == otherSet && intersectSet.equals(propertySet)) || (intersectSet != otherSet && testProperty(propertySet, otherSet) && testProperty(intersectSet, propertySet))) {
                    candidates.add(cxtree.minDist(e.getMBR(), query.getMBR()), e);
                }
            }
            
            double curMinDist;
            NodeEntry curEntry;
            // Same stop rule as the other rank queries.
            while (!candidates.isEmpty() && !(testResultSize && result.size() == maxResultItems && result.firstPriority() < candidates.firstPriority())) {
                curMinDist = candidates.firstPriority();
                curEntry = (NodeEntry) candidates.removeFirst();
                if (curEntry instanceof DataNodeEntry) {
                    //found matching point
                    if (testResultSize && result.size() >= maxResultItems) {
                        if (curMinDist < result.firstPriority()) {
                            result.removeFirst();
                            result.add(curMinDist, curEntry);
                        }
                    } else {
                        result.add(curMinDist, curEntry);
                    }
                } else {
                    //it is a DirEntry, so alle points in its subtree could match the query   
                    Collection<NodeEntry> childEntries = (Collection<NodeEntry>) ((DirectoryNodeEntry) curEntry).getNode().getChildEntries();
                    for (NodeEntry e : childEntries) {
                        if (e instanceof DataNodeEntry) {
                            otherSet = ((PropertyFeatureVector) ((DataNodeEntry) e).getData()).getLargeProperties(cxtree.numProperties());
                            intersectSet = otherSet;
                        } else {
                            otherSet = ((CXDirectoryNodeEntry) e).getJoin();
                            intersectSet = ((CXDirectoryNodeEntry) e).getIntersect();
                        }
                        if ((intersectSet == otherSet && intersectSet.equals(propertySet)) || (intersectSet != otherSet && testProperty(propertySet, otherSet) && testProperty(intersectSet, propertySet))) {
                            double tempMinDist = cxtree.minDist(e.getMBR(), query.getMBR());
                            // A passing child is queued only if it could still enter the result,
                            // as in the long overloads.
                            if (!testResultSize || result.size() < maxResultItems || tempMinDist < result.firstPriority()) {
                                candidates.add(tempMinDist, e);
                            }
                        }
                    }
                    //update the counter if its a dataPage
                    if (childEntries.iterator().next() instanceof DataNodeEntry) {
                        // Adds the expanded data node's entry count to the shared counter.
                        NUMBER_OF_ACCESSED_DATA_NODES += childEntries.size();
                    }
                }
            }
            LinkedList<MbrObject> resultCol = new LinkedList();
            while (!result.isEmpty()) {
                // addFirst turns the farthest-first removal order into ascending distance.
                resultCol.addFirst(((DataNodeEntry) result.removeFirst()).getData());
            }
            return resultCol;
        } else {
            // No match is possible under the root's sets, so an empty list is returned and the
            // counter stays at zero.
            return new LinkedList();
        }
        
    }
    
    /**
     * Wildcard form of the CXTree search: every containment and equality test passes wild_cards to
     * the LargeProperties contains and equals overloads. It does not look at the query's unknown
     * properties itself, and it needs the query to be a PropertyFeatureVector.
     */
    public static List<MbrObject> rankBasedCXQuery(CXTree cxtree, MbrObject query, int maxResultItems, LargeProperties wild_cards) throws IOException {
        if (maxResultItems < 0) {
            throw new IllegalArgumentException("maxResultItems must be >= 0");
        }
        boolean testResultSize = maxResultItems != 0;

        //reset the counter!
        NUMBER_OF_ACCESSED_DATA_NODES = 0;

        //the result list
        PriorityQueue result = new PriorityQueue(false, maxResultItems);

        //the queue of candidates
        PriorityQueue candidates = new PriorityQueue(true, cxtree.getCount() + cxtree.getNumberOfNodes()[0] + cxtree.getNumberOfNodes()[1] + cxtree.getNumberOfNodes()[2]);
        
        LargeProperties propertySet = ((PropertyFeatureVector) query).getLargeProperties(cxtree.numProperties());
        LargeProperties otherSet, intersectSet;
        otherSet = ((CXDirectoryNodeEntry) cxtree.getRootEntry()).getJoin();
        intersectSet = ((CXDirectoryNodeEntry) cxtree.getRootEntry()).getIntersect();
        // The root must pass both wildcard containment tests, or nothing is visited.
        if (testProperty(propertySet, otherSet, wild_cards) && testProperty(intersectSet, propertySet, wild_cards)) {
            boolean addMe = true;
            for (NodeEntry e : cxtree.getRootEntry().getNode().getChildEntries()) {
                addMe = true;
                if (e instanceof DataNodeEntry) {
                    otherSet = ((PropertyFeatureVector) ((DataNodeEntry) e).getData()).getLargeProperties(cxtree.numProperties());
                    intersectSet = otherSet;
                } else {
                    otherSet = ((CXDirectoryNodeEntry) e).getJoin();
                    intersectSet = ((CXDirectoryNodeEntry) e).getIntersect();
                }
                // The data case uses the equals overload that takes wild_cards; directory entries
                // use both wildcard containment tests.
                if ((intersectSet == otherSet && intersectSet.equals(propertySet, wild_cards)) || (intersectSet != otherSet && testProperty(propertySet, otherSet, wild_cards) && testProperty(intersectSet, propertySet, wild_cards))) {
                    candidates.add(cxtree.minDist(e.getMBR(), query.getMBR()), e);
                }
            }
            
            double curMinDist;
            NodeEntry curEntry;
            while (!candidates.isEmpty() && !(testResultSize && result.size() == maxResultItems && result.firstPriority() < candidates.firstPriority())) {
                curMinDist = candidates.firstPriority();
                curEntry = (NodeEntry) candidates.removeFirst();
                if (curEntry instanceof DataNodeEntry) {
                    //found matching point
                    if (testResultSize && result.size() >= maxResultItems) {
                        if (curMinDist < result.firstPriority()) {
                            result.removeFirst();
                            result.add(curMinDist, curEntry);
                        }
                    } else {
                        result.add(curMinDist, curEntry);
                    }
                } else {
                    //it is a DirEntry, so alle points in its subtree could match the query   
                    Collection<NodeEntry> childEntries = (Collection<NodeEntry>) ((DirectoryNodeEntry) curEntry).getNode().getChildEntries();
                    for (NodeEntry e : childEntries) {
                        if (e instanceof DataNodeEntry) {
                            otherSet = ((PropertyFeatureVector) ((DataNodeEntry) e).getData()).getLargeProperties(cxtree.numProperties());
                            intersectSet = otherSet;
                        } else {
                            otherSet = ((CXDirectoryNodeEntry) e).getJoin();
                            intersectSet = ((CXDirectoryNodeEntry) e).getIntersect();
                        }
                        if ((intersectSet == otherSet && intersectSet.equals(propertySet, wild_cards)) || (intersectSet != otherSet && testProperty(propertySet, otherSet, wild_cards) && testProperty(intersectSet, propertySet, wild_cards))) {
                            double tempMinDist = cxtree.minDist(e.getMBR(), query.getMBR());
                            // Children are pruned against a full result as in the other searches.
                            if (!testResultSize || result.size() < maxResultItems || tempMinDist < result.firstPriority()) {
                                candidates.add(tempMinDist, e);
                            }
                        }
                    }
                    //update the counter if its a dataPage
                    if (childEntries.iterator().next() instanceof DataNodeEntry) {
                        // Adds the expanded data node's entry count to the shared counter.
                        NUMBER_OF_ACCESSED_DATA_NODES += childEntries.size();
                    }
                }
            }
            LinkedList<MbrObject> resultCol = new LinkedList();
            while (!result.isEmpty()) {
                resultCol.addFirst(((DataNodeEntry) result.removeFirst()).getData());
            }
            // Prints the result list to standard output on every successful call, before returning
            // it.
            System.out.println(resultCol);
            return resultCol;
        } else {
            // This empty path returns an ArrayList while the normal path returns a LinkedList, so
            // callers should rely only on List.
            return new ArrayList();
        }
    }
    
    /**
     * Element-wise check. With positiveFilter true it passes only if every element of querySet is
     * in testSet; with false it passes only if none is, a disjointness test unlike the long
     * overload's "not a subset". An empty querySet passes. Example: querySet {1, 2} and testSet
     * {2, 3} fail with true because 1 is missing, and fail with false because 2 is present.
     */
    public static boolean testProperty(Set<Integer> querySet, Set<Integer> testSet, boolean positiveFilter) {
        boolean pass = true;
        Iterator<Integer> qSIter = querySet.iterator();
        while (qSIter.hasNext()) {
            boolean contained = testSet.contains(qSIter.next());
            // The XOR is true when membership disagrees with the filter, and the loop stops at the
            // first such element.
            if (positiveFilter ^ contained) {
                pass = false;
                break;
            }
        }
        return pass;
    }
}
