/*
 * Sets the context to the first virtual installation and compares each path method with files
 * built from the shared content directory and that installation's bbuid. The context is purged in
 * finally so later tests run without it.
 */
package blackboard.platform.filesystem;

import static org.junit.Assert.assertEquals;

import blackboard.persist.Id;
import blackboard.data.content.Content;
import blackboard.platform.TestProgram;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;

import java.io.File;

import org.junit.Test;

/**
 * The course and content directories under the home's content/ (vi/&lt;bbuid&gt;/courses/1/...).
 */
public class FileSystemServiceTest
{
  @Test
  public void courseAndContentPathsUnderContent() throws Exception
  {
    TestProgram.start();
    VirtualInstallation vi = VirtualInstallationManagerFactory.getInstance().getAllVirtualInstallations().get( 0 );
    ContextManager cMgr = ContextManagerFactory.getInstance();
    // The paths below depend on the virtual installation set in the current context.
    cMgr.setContext( vi );
    try
    {
      FileSystemService fss = FileSystemServiceFactory.getInstance();
      File viDir = new File( ConfigurationServiceFactory.getInstance().getSharedContentDir(), "vi/" + vi.getBbUid() );
      assertEquals( viDir, fss.getVIDataDirectory() );
      assertEquals( new File( viDir, "courses/1/C101" ), fss.getCourseDirectory( "C101" ) );
      // 7 is just an id number; the directory name is the id's external string.
      Id contentId = Id.generateId( Content.DATA_TYPE, 7 );
      assertEquals( new File( viDir, "courses/1/C101/content/" + contentId.toExternalString() ),
          fss.getContentDirectory( "C101", contentId ) );
      // The web path has forward slashes with a slash at each end and no vi/<bbuid> prefix, unlike
      // the File paths above.
      assertEquals( "/courses/1/C101/content/" + contentId.toExternalString() + "/", fss.getWebContentDirectory( "C101", contentId ) );
    }
    finally
    {
      cMgr.purgeContext();
    }
  }
}
