package blackboard.platform.fulltextsearch;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;

/**
 * This interface allows updates to a given index
 */
public interface IndexUpdater {

  /**
   * Adds the provided document to this index
   *
   * @param doc Document to add to the index
   * @throws CorruptIndexException Thrown if the corruption is detected in the index
   * @throws IOException Thrown if there is a low-level IO error
   */
  public void addDocument(Document doc)
    throws CorruptIndexException, IOException;

  /**
   * Deletes all documents in the index that include at least one term (for the given field)
   * that matches the provided term
   *
   * @param term Term to compare to each indexed documents (for the given field)
   *               to find out which documents to delete
   * @throws CorruptIndexException Thrown if the corruption is detected in the index
   * @throws IOException Thrown if there is a low-level IO error
   */
  public void deleteDocuments(Term term)
    throws CorruptIndexException, IOException;

  /**
   * Deletes all documents in the index that match the provided query.
   *
   * @param query Query for documents to be deleted
   * @throws CorruptIndexException Thrown if the corruption is detected in the index
   * @throws IOException Thrown if there is a low-level IO error
   */
  public void deleteDocuments(Query query)
    throws CorruptIndexException, IOException;
}
