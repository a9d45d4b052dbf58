package blackboard.data.message;

import static blackboard.data.message.MessageConstants.MESSAGE_DIR;
import static blackboard.data.message.MessageConstants.USERS_DIR;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.message.persistence.ConversationPersistence;
import blackboard.data.message.persistence.CourseMessageFolderPersistence;
import blackboard.data.message.persistence.CourseMessagePersistence;
import blackboard.data.message.persistence.MessageBoxPersistence;
import blackboard.data.message.persistence.PersistenceFactory;
import blackboard.data.message.persistence.PersistenceFactoryBuilder;
import blackboard.data.message.persistence.impl.flatfile.FlatFileCourseMessageFolderPersistence;
import blackboard.data.message.persistence.impl.flatfile.FlatFileCourseMessagePersistence;
import blackboard.data.message.persistence.impl.flatfile.FlatFileMessageBoxPersistence;
import blackboard.data.message.persistence.impl.relational.RelationalCourseMessageFolderPersistence;
import blackboard.data.message.persistence.impl.relational.RelationalCourseMessagePersistence;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.course.CourseMembershipDbLoaderEx;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.StringUtil;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Defines a MessageBox object.
 */
public final class MessageBox
{
  /**
   * The types of Message Folders.
   */
  public enum FolderType
  {
    /**
     * Directory names used on disk; getByDirectoryName maps any other name, null included, to
     * Custom.
     */
    Inbox("inbox"),
    Sent("sent"),
    Delete("delete"),
    /**
     * Custom has an empty directory name, so an empty dirName also resolves to Custom.
     */
    Custom("");

    private String _directoryName;

    private FolderType(String directoryName)
    {
      _directoryName = directoryName;
    }

    public String getDirectoryName()
    {
      return _directoryName;
    }

    public static FolderType getByDirectoryName(String dirName)
    {
      for (FolderType ft : values())
      {
        if (StringUtil.isEqual(dirName, ft.getDirectoryName()))
        {
          return ft;
        }
      }

      // Unknown names fall back to Custom rather than null.
      return Custom;
    }
  }

  private final Course _course;
  private final User _user;

  private MessageFolder _inboxFolder;
  private MessageFolder _sentFolder;
  private Map<String, Conversation> _conversations;

  private ConversationPersistence _conversationPersistenceStrategy;
  private MessageBoxPersistence _messageBoxPersistence;
  private MessageBoxImplementationSpecificData _implSpecificData;

  private final BbResourceBundle _bundle;

  /**
   * Constructs a MessageBox object relative to a User and a Course, using the
   * PersistenceFactory for the course.
   * @param user
   * @param course
   */
  public MessageBox(User user, Course course)
  {
    // Course must not be null; its id picks the persistence implementation.
    this(user, course, new PersistenceFactoryBuilder().getFactory(course.getId()));
  }

  /**
   * Constructs a MessageBox object relative to a User and a Course, using a
   * specific PersistenceFactory implementation.
   * 
   * @param user
   * @param course
   * @param persistenceFactory
   */
  public MessageBox(User user, Course course, PersistenceFactory persistenceFactory)
  {
    // Both strategies come from the same factory, so they share one storage implementation.
    _conversationPersistenceStrategy = persistenceFactory.getConversationPersistence();
    _messageBoxPersistence = persistenceFactory.getMessageBoxPersistence();

    this._user = user;
    this._course = course;
    this._bundle = BundleManagerFactory.getInstance().getBundle(MESSAGE_DIR);
  }

  /**
   * Initializes a MessageBox object.
   * @param course The Course in which the user is enrolled
   * @param user The User for which the message box is returned
   * @param ignoreMembership Ignores the restrictions imposed by CourseMembership when instructors try to access student MessageBoxes.
   * @return
   * @throws MessageLoadingException
   */
  public static MessageBox initMessageBox(User user, Course course, boolean ignoreMembership) throws MessageLoadingException
  {
    return initMessageBox(user, course, ignoreMembership, new PersistenceFactoryBuilder().getFactory(course.getId()));
  }

  /**
   * Initializes a MessageBox object using the given PersistenceFactory.
   * 
   * @param user
   * @param course
   * @param ignoreMembership
   * @param persistenceFactory
   * @return
   * @throws MessageLoadingException
   */
  public static MessageBox initMessageBox(User user, Course course, boolean ignoreMembership, PersistenceFactory persistenceFactory) throws MessageLoadingException
  {
    // The course-membership ensures that we can't tamper with a User's ID
    // and retrieve data for other users.
    try
    {
      if (!ignoreMembership)
      {
        // Only checks that a membership row exists, even an inactive one; a missing row stops
        // loading with the enrollment error.
        CourseMembershipDbLoaderEx.Default.getInstance().loadByCourseAndUserIdIgnoreRowStatus(course.getId(), user.getId());
      }
    }
    catch (KeyNotFoundException e)
    {
      // There is no membership for this User in this course
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle(MESSAGE_DIR);
      // The cause is dropped; the message alone tells the user they are not enrolled.
      throw new MessageLoadingException(bundle.getString("message.error.user.enrollment"));
    }
    catch (Exception e)
    {
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle(MESSAGE_DIR);
      throw new MessageLoadingException(bundle.getString("message.error.messagebox.load"), e);
    }

    // Runs outside the try, so its exceptions are not wrapped here.
    return persistenceFactory.getMessageBoxPersistence().initMessageBox(user, course, ignoreMembership);
  }

  /**
   * Initializes a MessageBox object, checking the user's course membership.
   * 
   * @param user
   * @param course
   * @return
   * @throws MessageLoadingException
   */
  public static MessageBox initMessageBox(User user, Course course) throws MessageLoadingException
  {
    return initMessageBox(user, course, false);
  }

  //
  // Public methods
  // 
  /**
   * Returns the web path to MessageBox within a Course, i.e. the course's web
   * messaging directory followed by users/11.
   * 
   * @throws FileSystemException
   */
  public static String getMessageBoxWebPath(User user, Course course) throws FileSystemException
  {
    CourseFileManager cMgr = (CourseFileManager) FileSystemServiceFactory.getInstance().getFileManager(Course.DATA_TYPE);
    // The users path is appended directly, so the messaging directory is expected to end with a
    // separator.
    return cMgr.getWebMessagingDirectory(course.getId()) + getMessageBoxDirPathInCourse(user);
  }

  /**
   * Returns the MessageBox Path relative to the root of a course, i.e.
   * users/11.
   */
  private static String getMessageBoxDirPathInCourse(User user)
  {
    return getMessageBoxDirPathInCourse(user.getId());
  }

  /**
   * Returns the MessageBox Path relative to the root of a course, i.e.
   * users/11.
   */
  public static String getMessageBoxDirPathInCourse(Id userId)
  {
    // For example, user id 11 gives "users/11".
    return USERS_DIR + "/" + userId.toExternalString();
  }

  /**
   * Loads all the Conversations of this MessageBox.
   */
  private void generateConversationMap() throws MessageLoadingException, ValidationException
  {
    _conversations = _conversationPersistenceStrategy.loadAllConversationsForMessageBox(this);
  }

  /**
   * Get the Course that this MessageBox is associated with.
   */
  public Course getCourse()
  {
    return _course;
  }

  /**
   * Return the user who owns this message box.
   * 
   * @return
   */
  public User getOwner()
  {
    return _user;
  }

  /**
   * Returns the Conversations of this MessageBox, loading them on first use.
   */
  public Map<String, Conversation> getConversations() throws MessageLoadingException, ValidationException
  {
    // Loaded once; later changes to stored conversations are not seen by this instance.
    if (null == _conversations)
    {
      generateConversationMap();
    }
    return _conversations;
  }

  /**
   * Returns the Folders found in this MessageBox, keyed by name.
   */
  public Map<String, MessageFolder> getFolders() throws MessageLoadingException
  {
    // Not cached; each call reloads folders from persistence.
    return _messageBoxPersistence.getFolders(this);
  }

  /**
   * Returns the list of Message Folders in an easier to use short format.
   */
  public List<MessageFolder> getFoldersList() throws MessageLoadingException
  {
    List<MessageFolder> folders = Lists.newArrayList();
    Map<String, MessageFolder> folderMap = getFolders();
    // A null map from persistence yields an empty list.
    if (null != folderMap)
    {
      folders.addAll(folderMap.values());
    }
    return folders;
  }

  /**
   * Returns a Folder given a folderName.
   * 
   * @param folderName The Name identifier of the folder
   */
  public MessageFolder getFolder(String folderName) throws MessageLoadingException
  {
    try
    {
      MessageFolder folder = null;

      // Null or empty names return null without touching persistence.
      if (StringUtil.notEmpty(folderName))
      {
        Map<String, MessageFolder> folders = getFolders();
        // Throws a NullPointerException, wrapped below, if persistence returns a null map.
        folder = folders.get(folderName);
      }
      return folder;
    }
    catch (Exception e)
    {
      throw new MessageLoadingException(_bundle.getString("message.error.folder.load") + ": " + folderName, e);
    }
  }

  /**
   * Returns the Inbox folder for this MessageBox.
   */
  public MessageFolder getInboxFolder()
  {
    // Created once with a locale label; a folder set through setInboxFolder replaces it.
    if (null == _inboxFolder)
    {
      // Returns an INBOX folder with a locale specific label string
      _inboxFolder = new MessageFolder(this, 
                                       FolderType.Inbox.getDirectoryName(), 
                                       _bundle.getString("message.inbox"),
                                       getNewCourseMessageFolderPersistenceInstance());
    }
    return _inboxFolder;
  }

  public void setInboxFolder(MessageFolder inboxFolder)
  {
    this._inboxFolder = inboxFolder;
  }

  public void setSentFolder(MessageFolder sentFolder)
  {
    this._sentFolder = sentFolder;
  }

  /**
   * Returns the Sent folder for this MessageBox.
   */
  public MessageFolder getSentFolder()
  {
    if (null == _sentFolder)
    {
      // Returns a SENT folder with a locale specific label string
      _sentFolder = new MessageFolder(this, 
                                      FolderType.Sent.getDirectoryName(), 
                                      _bundle.getString("message.sent"),
                                      getNewCourseMessageFolderPersistenceInstance());
    }
    return _sentFolder;
  }
  
  /**
   * Method to get a new instance of MessageFolderPersistence based on the implementation used
   * for this MessageBox.  This method is used for lazy-loading
   * @return
   */
  public CourseMessageFolderPersistence getNewCourseMessageFolderPersistenceInstance()
  {
    // Any persistence other than flat-file gets the relational implementation.
    return (_messageBoxPersistence instanceof FlatFileMessageBoxPersistence) ?
      new FlatFileCourseMessageFolderPersistence() :
      new RelationalCourseMessageFolderPersistence();
  }
  
  /**
   * Method to get a new instance of MessagePersistence based on the implementation used
   * for this MessageBox.  This method is used for lazy-loading
   * @return
   */
  public CourseMessagePersistence getNewCourseMessagePersistenceInstance()
  {
    // Must follow the same flat-file or relational choice as the folder persistence above.
    return (_messageBoxPersistence instanceof FlatFileMessageBoxPersistence) ?
      new FlatFileCourseMessagePersistence() :
      new RelationalCourseMessagePersistence();
  }

  /**
   * Returns the list of personal folders in this MessageBox.
   */
  public List<MessageFolder> getPersonalFolderList() throws MessageLoadingException
  {
    return _messageBoxPersistence.loadPersonalFolders(this);
  }

  /**
   * Returns the system message folder list e.g. Inbox and Sent.
   */
  public List<MessageFolder> getSystemFolderList() throws MessageLoadingException
  {
    try
    {
      List<MessageFolder> f = new ArrayList<MessageFolder>();
      // Order is fixed: inbox first, then sent.
      f.add(getInboxFolder());
      f.add(getSentFolder());
      return f;
    }
    catch (Exception e)
    {
      throw new MessageLoadingException(_bundle.getString("message.error.system.folder.load"), e);
    }
  }

  /**
   * Persists a new personal folder with the given label.
   * 
   * @param label
   * @return
   */
  public MessageFolder createPersonalFolder(String label) throws MessagePersistingException
  {
    return _messageBoxPersistence.createPersonalFolder(this, label);
  }

  /**
   * Deletes a single folder/directory in this MessageBox.
   */
  public void deletePersonalFolder(String name) throws MessagePersistingException
  {
    try
    {
      _messageBoxPersistence.deletePersonalFolder(this, name);
    }
    catch (Exception e)
    {
      // Any failure, runtime ones included, is wrapped with the same localized text.
      throw new MessagePersistingException(_bundle.getString("message.error.personal.folder.delete"), e);
    }
  }

  /**
   * Deletes all the named personal message folders.
   * 
   * @param names
   * @throws MessagePersistingException
   */
  public void deletePersonalFolders(Collection<String> names) throws MessagePersistingException
  {
    try
    {
      _messageBoxPersistence.deletePersonalFolders(this, names);
    }
    catch (Exception e)
    {
      throw new MessagePersistingException(_bundle.getString("message.error.personal.folder.delete"), e);
    }
  }

  /**
   * @return the _implSpecificData
   */
  public MessageBoxImplementationSpecificData getImplementationSpecificData()
  {
    return _implSpecificData;
  }

  /**
   * @param implData the _implSpecificData to set
   */
  public void setImplementationSpecificData(MessageBoxImplementationSpecificData implData)
  {
    this._implSpecificData = implData;
  }

  public ConversationPersistence getConversationPersistenceStrategy()
  {
    return _conversationPersistenceStrategy;
  }
}
