/*
 * Returns the collaboration server's client-lib directory, <Blackboard
 * dir>/apps/collab-server/http/webapps/client-lib, after asking FileUtilEx.mkdirs to create it.
 * Any failure is rethrown as an IOException that carries only the localized message text.
 */
package blackboard.platform.filesystem.manager;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.filesystem.AbstractFileManager;
import blackboard.util.FileUtilEx;

import java.io.File;
import java.io.IOException;

@PublicAPI
public class CollaborationFileManager extends AbstractFileManager
{
  public File getCollabDocDirectory() throws IOException
  {
    try {
      File fCollabDocDir = new File(ConfigurationServiceFactory.getInstance().getBlackboardDir(), "apps");
      fCollabDocDir = new File(fCollabDocDir, "collab-server");
      fCollabDocDir = new File(fCollabDocDir, "http");
      fCollabDocDir = new File(fCollabDocDir, "webapps");
      fCollabDocDir = new File(fCollabDocDir, "client-lib");
      FileUtilEx.mkdirs(fCollabDocDir);
      return fCollabDocDir;
    }
    catch(Exception e) {
      throw new IOException(e.getLocalizedMessage());
    }
  }
}
