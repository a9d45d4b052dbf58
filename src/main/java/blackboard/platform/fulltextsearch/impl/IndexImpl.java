/*
 * Wraps one named Lucene index for a virtual installation. The constructor opens the index
 * directory: a per-name folder under the installation's lucene data folder, created if missing, or
 * an empty in-memory index in unit-test mode. It also registers a cache listener that is given
 * this object. Searches borrow a shared, usage-counted searcher from getIndexSearcherRef and hand
 * it back through releaseIndexSearcherRef. retireIndexSearcherRef detaches the current searcher so
 * the next search opens a new one, and the retired one is closed once it is unused.
 */
package blackboard.platform.fulltextsearch.impl;

import blackboard.persist.BbPersistenceManager;
import blackboard.platform.RuntimeBbServiceException;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.fulltextsearch.FullTextSearchException;
import blackboard.platform.fulltextsearch.Index;
import blackboard.platform.fulltextsearch.LuceneSupport;
import blackboard.platform.vxi.data.VirtualInstallation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopFieldDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.store.RAMDirectory;

public class IndexImpl implements Index
{
  /**
   * A static flag shared by all instances; it must be set before construction to affect which
   * directory an instance opens.
   */
  private static boolean runningInUnitTest = false;

  final private String _name;

  /**
   * The directory where this index's files are kept
   */
  private Directory _indexDirectory;
  /**
   * Shared searcher handed out by getIndexSearcherRef; once retired it is closed as soon as it has
   * no users (at retirement, or by the last releaser).
   */
  private IndexSearcherReference _currentIndexSearcherRef;

  public static void setRunningInUnitTest(boolean runningInUnitTest)
  {
    IndexImpl.runningInUnitTest = runningInUnitTest;
  }

  public IndexImpl(VirtualInstallation vInst, String name) throws FullTextSearchException
  {
    _name = name;
    try
    {
      _indexDirectory = retrieveIndexDirectory();

      BbPersistenceManager bbpm = BbPersistenceManager.getInstance(vInst);
      // Any failure while opening the directory or registering the listener surfaces as
      // FullTextSearchException.
      bbpm.registerCacheListener(new IndexSearcherCacheListener(this));
    }
    catch (Exception e)
    {
      throw new FullTextSearchException(e);
    }
  }

  @Override
  public String getName()
  {
    return _name;
  }

  @Override
  public List<Document> search(Query query, Filter filter, int numResults, Sort sort)
  {
    IndexSearcherReference indexSearcherRef = null;

    try
    {
      indexSearcherRef = getIndexSearcherRef();
      IndexSearcher indexSearcher = indexSearcherRef.getIndexSearcher();
      // Returns at most numResults hits in the given sort order, limited to documents the filter
      // allows.
      TopFieldDocs docs = indexSearcher.search(query, filter, numResults, sort);
      List<Document> documents = new ArrayList<Document>();
      for (ScoreDoc scoreDoc : docs.scoreDocs)
      {
        // Stored documents are loaded while the searcher is still held, because it is released in
        // finally.
        Document d = indexSearcher.doc(scoreDoc.doc);
        documents.add(d);
      }

      return documents;
    }
    catch (Exception e)
    {
      throw new FullTextSearchException(e);
    }
    finally
    {
      // Runs on success and failure alike; if getting the searcher failed, the ref is null and
      // release ignores it.
      releaseIndexSearcherRef(indexSearcherRef);
    }
  }

  @Override
  public List<Document> search(String query, int numResults)
  {
    try
    {
      // Terms without a field prefix search defaultText, using the analyzer LuceneSupport returns
      // for null; a syntax error surfaces as FullTextSearchException.
      QueryParser qp = new QueryParser("defaultText", LuceneSupport.getInstance().getAnalyzer(null));
      Query q = qp.parse(query);

      return search(q, numResults);
    }
    catch (Exception e)
    {
      throw new FullTextSearchException(e);
    }
  }

  @Override
  public List<Document> search(Query query, int numResults)
  {
    IndexSearcherReference indexSearcherRef = null;

    try
    {
      indexSearcherRef = getIndexSearcherRef();
      IndexSearcher indexSearcher = indexSearcherRef.getIndexSearcher();
      // Hits come back in relevance order, at most numResults of them.
      TopDocs topDocs = indexSearcher.search(query, numResults);

      List<Document> documents = new ArrayList<Document>();
      for (ScoreDoc scoreDoc : topDocs.scoreDocs)
      {
        Document d = indexSearcher.doc(scoreDoc.doc);
        documents.add(d);
      }

      return documents;
    }
    catch (Exception e)
    {
      throw new FullTextSearchException(e);
    }
    finally
    {
      releaseIndexSearcherRef(indexSearcherRef);
    }
  }

  public synchronized IndexSearcherReference getIndexSearcherRef()
  {
    // The searcher is opened lazily over the directory and reused by all callers until it is
    // retired.
    if (_currentIndexSearcherRef == null)
    {
      IndexSearcher is;
      try
      {
        is = new IndexSearcher(_indexDirectory);
      }
      catch (IOException e)
      {
        throw new FullTextSearchException(e);
      }
      _currentIndexSearcherRef = new IndexSearcherReference(is);
    }
    // Usage is counted under the lock before the ref is returned, so a concurrent retire cannot
    // close a searcher that has just been handed out.
    _currentIndexSearcherRef.incrementUsage();
    return _currentIndexSearcherRef;
  }

  protected synchronized void releaseIndexSearcherRef(IndexSearcherReference indexSearcherRef) throws FullTextSearchException
  {
    if (indexSearcherRef == null)
    {
      return;
    }

    // This is decided before decrementing. A ref that is still current stays open for later
    // callers even at zero usage; only a retired ref is closed here.
    boolean searcherNoLongerActive = (indexSearcherRef != _currentIndexSearcherRef);
    indexSearcherRef.decrementUsage();
    if (searcherNoLongerActive)
    {
      closeIfUnused(indexSearcherRef);
    }
  }

  /**
   * Closes the searcher of a retired reference if no search is using it.
   */
  private static void closeIfUnused(IndexSearcherReference indexSearcherRef) throws FullTextSearchException
  {
    // canRelease is checked after the caller's usage was removed. With two users of a retired
    // searcher, the first release leaves one user and nothing closes; the second release closes
    // it.
    if (indexSearcherRef.canRelease())
    {
      try
      {
        indexSearcherRef.getIndexSearcher().close();
      }
      catch (IOException e)
      {
        throw new FullTextSearchException(e);
      }
    }
  }

  private Directory retrieveIndexDirectory() throws CorruptIndexException, LockObtainFailedException, IOException
  {
    return retrieveIndexDirectory(false);
  }

  /**
   * forceRebuildIndex only affects the on-disk directory; unit-test mode always returns a new
   * empty RAM index.
   */
  private Directory retrieveIndexDirectory(boolean forceRebuildIndex) throws CorruptIndexException, LockObtainFailedException, IOException
  {
    if (runningInUnitTest)
    {
      return getRAMDirectory();
    }
    else
    {
      return getPersistentDirectory(forceRebuildIndex);
    }
  }

  protected File getSharedIndexRoot()
  {
    try
    {
      File rootVIDir = FileSystemServiceFactory.getInstance().getVIDataDirectory();
      // The index folder is therefore <installation data dir>/lucene/<index name>.
      return new File(rootVIDir, "lucene");
    }
    catch (FileSystemException e)
    {
      throw new RuntimeBbServiceException(e);
    }


  }

  private Directory getPersistentDirectory(boolean forceRebuildIndex) throws CorruptIndexException, LockObtainFailedException, IOException
  {


    File sharedIndexRoot = getSharedIndexRoot();

    File thisIndexDir = new File(sharedIndexRoot, _name);
    // An existing folder without a forced rebuild skips straight to the type check. A missing
    // folder is created and always treated as a rebuild, so it gets a fresh empty index.
    if ((!thisIndexDir.exists()) || forceRebuildIndex)
    {
      boolean rebuildIndex = forceRebuildIndex;
      if (!thisIndexDir.exists())
      {
        if (!thisIndexDir.mkdirs())
        {
          throw new IOException("Unable to create index dir: " + thisIndexDir);
        }
        rebuildIndex = true;
      }
      FSDirectory fsDir = FSDirectory.getDirectory(thisIndexDir);
      // In this branch rebuildIndex is always true, since the rebuild was either forced or the
      // folder was just made. The writer therefore creates an empty index, replacing any existing
      // contents, and closing it commits the result.
      IndexWriter iw = new IndexWriter(fsDir, LuceneSupport.getInstance().getAnalyzer(null), rebuildIndex, IndexWriter.MaxFieldLength.UNLIMITED);
      iw.optimize();
      iw.close();
    }
    else
    {
      // The path exists but is a file, so it cannot hold an index.
      if (!thisIndexDir.isDirectory())
      {
        final String msg = "A file is located at a path that  needs to be  a directory: %s";

        throw new FullTextSearchException(String.format(msg, thisIndexDir.getAbsolutePath()));
      }

    }
    return FSDirectory.getDirectory(thisIndexDir);
  }

  private Directory getRAMDirectory() throws CorruptIndexException, LockObtainFailedException, IOException
  {
    RAMDirectory ramDirectory = new RAMDirectory();
    // Creating an empty index first lets an IndexSearcher open the directory before anything has
    // been added.
    IndexWriter iw = new IndexWriter(ramDirectory, LuceneSupport.getInstance().getAnalyzer(null), true, IndexWriter.MaxFieldLength.UNLIMITED);
    iw.close();

    return ramDirectory;
  }

  public Directory getIndexDirectory()
  {
    return _indexDirectory;
  }

  public boolean isLocked()
  {
    try
    {
      // Reports whether a Lucene writer lock is currently held on this index's directory.
      return IndexWriter.isLocked(_indexDirectory);
    }
    catch (IOException e)
    {
      throw new FullTextSearchException(e);
    }
  }

  public void recreateIndex() throws FullTextSearchException
  {
    try
    {
      // On disk this empties the index folder through a create-mode writer. The returned handle is
      // not kept, because _indexDirectory already points at the same folder.
      retrieveIndexDirectory(true);
    }
    catch (IOException e)
    {
      throw new FullTextSearchException(e);
    }
  }

  public synchronized void retireIndexSearcherRef()
  {
    // A retired searcher with no users is closed here; otherwise releaseIndexSearcherRef closes it
    // once its last user finishes.
    IndexSearcherReference retiredRef = _currentIndexSearcherRef;
    // Clearing the field makes the next getIndexSearcherRef open a new searcher, while holders of
    // the old ref keep using it until they release it.
    _currentIndexSearcherRef = null;
    if (retiredRef != null)
    {
      closeIfUnused(retiredRef);
    }
  }

  public synchronized boolean isCurrentIndexSearcherSet()
  {
    return _currentIndexSearcherRef != null;
  }

  @Override
  public int getDocumentCount() throws Exception
  {
    IndexUpdaterImpl updater = null;
    try
    {
      // The count comes from a temporary updater that is always closed, even if numDocs throws.
      updater = new IndexUpdaterImpl(this, false);
      return updater.numDocs();
    }
    finally
    {
      if (null != updater)
      {
        updater.close();
      }
    }
  }
}
