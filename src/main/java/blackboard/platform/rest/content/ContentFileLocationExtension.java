package blackboard.platform.rest.content;

import blackboard.data.content.Content;
import blackboard.persist.PersistenceException;
import blackboard.platform.BbServiceException;
import blackboard.platform.context.Context;
import blackboard.platform.filesystem.Location;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * Gives the location where the files of a content item are stored; implemented by the web tier.
 */
public interface ContentFileLocationExtension
{
  /**
   * Implementations are obtained through ContentFileLocationExtensionFactory. Callers must handle
   * persistence, service and IO failures.
   */
  Location getLocationObject( Content content, Context context, HttpServletRequest request )
    throws PersistenceException, BbServiceException, IOException;
}
