/*
 * Expands a ranking by re-querying the inverted file with documents and merging every result into
 * one queue through insertAdditive. getExpandedRanking uses the first top documents of a ranking
 * as extra queries. getRefinedRanking picks same-class documents from a ranking as extra queries
 * and hands them, with the original query, to multipleQueryRanking. Both drain the ranking passed
 * in, so callers must not reuse it afterwards.
 */
package ir.Seldenex.ixbelix;

import ir.beldelix.UpdatablePriorityQueue;

import java.util.Vector;

/**
 * This class provide functions for Query Expansion.
 * It takes the inverted file, the dictionary and the
 * number of top documents used for the expansion.
 * 
 * The inverted File have to provide a ranked Method for
 * the ranking to re-rank the top n documents  
 *
 */

//TODOs comments needed
public class QueryExpansion {
	
	InvertedFile invertedFile;
	Dictionary dict;
	/**
	 * Number of leading ranked documents that getExpandedRanking uses as extra queries.
	 */
	int top;
	
	public QueryExpansion(InvertedFile invertedFile, Dictionary dict, int top){
		this.invertedFile = invertedFile;
		this.dict = dict;
		this.top = top;
	}
	
	/**
	 * Every document of the drained ranking is copied into the result, and only the first top in
	 * removal order also add their best matches; with top 2 and ranking A, B, C, the matches of A
	 * and B are merged in while C is inserted alone.
	 */
	public UpdatablePriorityQueue <InvertedFile.RankingDocument> getExpandedRanking(UpdatablePriorityQueue <InvertedFile.RankingDocument> ranking){
		UpdatablePriorityQueue <InvertedFile.RankingDocument> newRanking, expandedRanking = new UpdatablePriorityQueue <InvertedFile.RankingDocument>(false);
		int i=0;
		while(!ranking.isEmpty()){
			InvertedFile.RankingDocument rd = ranking.removeFirst();
			expandedRanking.insertAdditive(rd);
			if(i < top){
				newRanking = invertedFile.getBestMatchingDocuments(rd.document);
				while( !newRanking.isEmpty()) {
					expandedRanking.insertAdditive(newRanking.removeFirst());
				}
			}
			i++;
		}
		return expandedRanking;
	}
	
	public UpdatablePriorityQueue <InvertedFile.RankingDocument> getRefinedRanking (UpdatablePriorityQueue <InvertedFile.RankingDocument> ranking, Document query, int number) {
		UpdatablePriorityQueue <InvertedFile.RankingDocument> newRanking = new UpdatablePriorityQueue <InvertedFile.RankingDocument>(false);
		Vector<Document> multiQueryDocs = new Vector<Document>();
		
		multiQueryDocs.add(query);
		int count = 1;
		int i = 0;
		// count starts at 1 for the query itself, so at most number - 1 documents are added;
		// number of 1 or less leaves only the query.
		while (! ranking.isEmpty() && count < number) {
			Document d = ranking.removeFirst().document;
			// The primary-key check, ignoring case, keeps the query document from being added as
			// its own extra query.
			if (d.getClassNr() == query.getClassNr() && !d.getPrimaryKey().equalsIgnoreCase(query.getPrimaryKey())) {
				multiQueryDocs.add(d);
				count++;
			}
			i++;
		}
		newRanking = multipleQueryRanking( multiQueryDocs);
		return newRanking;
	}
	
	/**
	 * An empty vector yields an empty queue.
	 */
	public UpdatablePriorityQueue <InvertedFile.RankingDocument> multipleQueryRanking (Vector <Document> query) {
		UpdatablePriorityQueue <InvertedFile.RankingDocument> newRanking, expandedRanking = new UpdatablePriorityQueue <InvertedFile.RankingDocument>(false);
		for (int i = 0; i < query.size(); i++) {
			newRanking = invertedFile.getBestMatchingDocuments(query.get(i));
			while( !newRanking.isEmpty()) {
				expandedRanking.insertAdditive(newRanking.removeFirst());
			}
		}
		return expandedRanking;
	}
}
