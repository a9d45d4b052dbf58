/*
 * Starts the test program, gets a named index from the full-text search service, writes two
 * documents through an updater, and checks that a one-word query finds only the matching document.
 * The updater is closed before the search, so both added documents are counted and can be
 * searched.
 */
package blackboard.platform.fulltextsearch;

import static org.junit.Assert.assertEquals;

import blackboard.platform.BbServiceManager;
import blackboard.platform.TestProgram;
import blackboard.platform.fulltextsearch.impl.IndexImpl;
import blackboard.platform.fulltextsearch.impl.IndexUpdaterImpl;

import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.junit.Test;

public class FullTextSearchServiceTest
{
  @Test
  public void indexedDocumentsAreFoundByTheirWords() throws Exception
  {
    TestProgram.start();
    IndexImpl.setRunningInUnitTest(true);
    FullTextSearchService fts = (FullTextSearchService) BbServiceManager.lookupService(FullTextSearchService.class);
    IndexImpl index = (IndexImpl) fts.getIndex("services-test");
    IndexUpdaterImpl updater = new IndexUpdaterImpl(index, false);
    updater.addDocument(doc("1", "the quick brown fox"));
    updater.addDocument(doc("2", "a lazy dog sleeps"));
    updater.close();
    List<Document> found = index.search("fox", 10);
    assertEquals(1, found.size());
    assertEquals("1", found.get(0).get("docId"));
    assertEquals(2, index.getDocumentCount());
  }

  private static Document doc(String id, String text)
  {
    Document d = new Document();
    // docId is stored unanalysed, so a hit gives back the exact id. defaultText is analysed, so
    // the query "fox" matches a word inside the sentence.
    d.add(new Field("docId", id, Field.Store.YES, Field.Index.NOT_ANALYZED));
    d.add(new Field("defaultText", text, Field.Store.YES, Field.Index.ANALYZED));
    return d;
  }
}
