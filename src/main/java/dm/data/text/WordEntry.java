package dm.data.text;

/**
 * A WordEntry represents a word, its wordcount and the pages of a class
 * where the word occursed.
 */
class WordEntry {
  int wordCount,pageCount,pageClass;
  String word;

  public String generateKey() { return word+"#"+pageClass; }
  public WordEntry(String w,int pC,int num) { wordCount=num; pageCount=1; pageClass=pC;word=w;}
}
