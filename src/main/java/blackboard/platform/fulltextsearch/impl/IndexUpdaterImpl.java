package blackboard.platform.fulltextsearch.impl;

import blackboard.platform.fulltextsearch.IndexUpdater;
import blackboard.platform.fulltextsearch.LuceneSupport;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;

/**
 * Writes to an index; {@link #close()} commits and makes the changes visible to new searches.
 */
public class IndexUpdaterImpl implements IndexUpdater
{
  private final IndexImpl _index;
  private final IndexWriter _writer;

  /**
   * @param index the index to write to.
   * @param create true to empty the index first.
   */
  public IndexUpdaterImpl(IndexImpl index, boolean create) throws IOException
  {
    _index = index;
    // When create is true, existing documents are discarded. UNLIMITED indexes every term of a
    // field, with no truncation.
    _writer = new IndexWriter(index.getIndexDirectory(), LuceneSupport.getInstance().getAnalyzer(null), create,
                              IndexWriter.MaxFieldLength.UNLIMITED);
  }

  public void addDocument(Document doc) throws IOException
  {
    _writer.addDocument(doc);
  }

  public void deleteDocuments(Term term) throws IOException
  {
    _writer.deleteDocuments(term);
  }

  public void deleteDocuments(Query query) throws IOException
  {
    _writer.deleteDocuments(query);
  }

  public int numDocs() throws IOException
  {
    return _writer.numDocs();
  }

  public void close() throws IOException
  {
    // Commit first. If the searcher were retired before this, a new one could open without the
    // changes.
    _writer.close();
    // This is skipped if the writer's close throws, so the old searcher stays in use.
    _index.retireIndexSearcherRef();
  }
}
