/*
 * Starts the test program and takes the document manager through a round trip: a folder under
 * /courses gets one file written from a byte stream, the folder's listing shows exactly that file
 * by base name, its contents read back as the same UTF-8 text, and the folder is removed at the
 * end.
 */
package blackboard.platform.contentsystem;

import static org.junit.Assert.assertEquals;

import blackboard.platform.TestProgram;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class ContentSystemServiceTest
{
  @Test
  public void fileIsSavedListedAndRead() throws Exception
  {
    TestProgram.start();
    DocumentManagerEx docs = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
    docs.createFolder("/courses", "services-test");
    // Replace means a note.txt left in the folder by an earlier run is overwritten.
    docs.createFile("/courses/services-test", "note.txt", new ByteArrayInputStream("text".getBytes(StandardCharsets.UTF_8)),
                    IDocumentManager.DuplicateFileHandling.Replace);
    List<Resource> listing = docs.getDocumentListing("/courses/services-test", DocumentManagerEx.SearchDepth.TOP);
    assertEquals(1, listing.size());
    assertEquals("note.txt", listing.get(0).getBaseName());
    ResourceFile file = docs.loadFile("/courses/services-test/note.txt");
    assertEquals("text", IOUtils.toString(file.getContents(), StandardCharsets.UTF_8));
    docs.remove("/courses/services-test");
  }
}
