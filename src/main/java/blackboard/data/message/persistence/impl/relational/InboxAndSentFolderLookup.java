package blackboard.data.message.persistence.impl.relational;

import blackboard.data.message.dao.CourseMessageFolderDAO;
import blackboard.data.message.domain.CourseMessageFolder;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;

/**
 * Locates the inbox and sent CourseMessageFolder records and caches them in
 * the current context so that they are loaded only once per context.
 */
public class InboxAndSentFolderLookup
{
  /**
   * The key text names SystemFolderLookup; changing it would stop sharing cached values stored
   * under the existing keys.
   */
  private static final String INBOX_FOLDER_CONTEXT_KEY = "blackboard.data.message.persistence.impl.relational.SystemFolderLookup.inbox";
  private static final String SENT_FOLDER_CONTEXT_KEY = "blackboard.data.message.persistence.impl.relational.SystemFolderLookup.sent";

  /** Prevent instantiation of this class */
  private InboxAndSentFolderLookup()
  {
  }
  
  /**
   * Returns the Inbox Folder.
   * 
   * @return The current inbox folder.
   */
  public static CourseMessageFolder getInboxFolder()
      throws PersistenceRuntimeException
  {
    return getFolder(INBOX_FOLDER_CONTEXT_KEY);
  }

  /**
   * Returns the Sent Folder.
   * 
   * @return The current sent folder.
   */
  public static CourseMessageFolder getSentFolder()
      throws PersistenceRuntimeException
  {
    return getFolder(SENT_FOLDER_CONTEXT_KEY);
  }

  private static CourseMessageFolder getFolder(String contextKey) throws PersistenceRuntimeException
  {
    Context context = ContextManagerFactory.getInstance().getContext();
    // Cached per context, so the DAO is queried at most once per folder per context unless a null
    // is loaded.
    CourseMessageFolder systemFolder = (CourseMessageFolder) context.getAttribute(contextKey);

    if (systemFolder == null)
    {
      // Any key other than the inbox key loads the sent folder.
      systemFolder = (INBOX_FOLDER_CONTEXT_KEY.equals(contextKey)) ? 
          CourseMessageFolderDAO.get().loadInboxFolder() :
            CourseMessageFolderDAO.get().loadSentFolder();
      
      // A null result is cached too, but the null check above reloads it on every call.
      context.setAttribute(contextKey, systemFolder);
    }

    return systemFolder;
  }
}
