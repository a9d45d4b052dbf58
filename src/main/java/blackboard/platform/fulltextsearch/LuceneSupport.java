package blackboard.platform.fulltextsearch;

import java.util.Locale;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.util.Version;

/**
 * The Lucene settings shared by indexing and searching.
 */
public class LuceneSupport
{
  private static final LuceneSupport INSTANCE = new LuceneSupport();

  public static LuceneSupport getInstance()
  {
    return INSTANCE;
  }

  /**
   * @param locale the language of the text; null for the default analyzer.
   * @return the analyzer that splits text into terms.
   */
  public Analyzer getAnalyzer(Locale locale)
  {
    // The locale is ignored, so every caller gets a new StandardAnalyzer. Indexing and searching
    // must share it for their terms to match.
    return new StandardAnalyzer(Version.LUCENE_29);
  }
}
