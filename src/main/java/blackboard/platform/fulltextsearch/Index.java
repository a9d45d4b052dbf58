package blackboard.platform.fulltextsearch;

import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;

/**
 * A named full-text index; searches return the stored documents that match.
 */
public interface Index
{
  String getName();

  /**
   * numResults caps the documents returned. The filter narrows the matches and the sort orders
   * them.
   */
  List<Document> search(Query query, Filter filter, int numResults, Sort sort);

  /**
   * Search with a query in Lucene's query syntax against the field {@code defaultText}.
   */
  List<Document> search(String query, int numResults);

  List<Document> search(Query query, int numResults);

  /**
   * Declared to throw any Exception, so callers must handle a failure to read the index.
   */
  int getDocumentCount() throws Exception;
}
