package blackboard.data.message.dao;

import blackboard.data.course.Course;
import blackboard.data.message.domain.CourseMessageFolder;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.util.StringUtil;

import java.util.List;

/**
 * DAO for {@link CourseMessageFolder} domain objects.
 * 
 */
public class CourseMessageFolderDAO extends SimpleDAO<CourseMessageFolder>
{
  private static final String USER_ID = "userId";
  private static final String DEFAULT = "default";
  private static final String COURSE_ID = "courseId";

  /**
   * Default constructor
   */
  private CourseMessageFolderDAO()
  {
    super(CourseMessageFolder.class, null);
  }
  
  /**
   * Return new instance of this DAO
   * 
   * @return New instance.
   */
  public static CourseMessageFolderDAO get()
  {
    return new CourseMessageFolderDAO();
  }
  
  /**
   * Loads the default sent folder, creating it if it does not exist yet.
   * 
   * @return the default sent folder.
   * 
   * @throws PersistenceRuntimeException
   */
  public CourseMessageFolder loadSentFolder() throws PersistenceRuntimeException
  {
    CourseMessageFolder folder = null;
    try
    {
      // Default folders are shared rows with no course or user; a missing one is created on first
      // use.
      folder = loadDefaultFolder("message.sent");
    }
    catch (KeyNotFoundException e)
    {
      folder = generateDefaultFolder("message.sent");
    }
    return folder;
  }

  private CourseMessageFolder generateDefaultFolder(String label)
  {
    CourseMessageFolder folder = new CourseMessageFolder();
    // Null course and user mark the folder as the global system folder that loadDefaultFolder
    // looks for.
    folder.setCourseId(null);
    folder.setDefault(true);
    folder.setLabel(label);
    folder.setUserId(null);
    persistSystemFolder(folder);
    
    return folder;
  }
  
  /**
   * Loads the default inbox folder, creating it if it does not exist yet.
   * 
   * @return the default inbox folder.
   * 
   * @throws PersistenceRuntimeException
   */
  public CourseMessageFolder loadInboxFolder() throws PersistenceRuntimeException
  {
    CourseMessageFolder folder = null;
    try
    {
      folder = loadDefaultFolder("message.inbox");
    }
    catch (KeyNotFoundException e)
    {
      folder = generateDefaultFolder("message.inbox");
    }
    return folder;
  }

  private CourseMessageFolder persistSystemFolder(CourseMessageFolder folder) throws PersistenceRuntimeException
  {
    // Only default folders may go through here; persist and update reject them.
    if (!folder.isDefault())
    {
      throw new IllegalArgumentException("Should only be used to create system folders");
    }

    getDAOSupport().persist(folder);

    return folder;
  }

  @Override
  public void persist(CourseMessageFolder folder) throws PersistenceRuntimeException
  {
    assertValidPersist(folder);
    getDAOSupport().persist(folder);
  }

  @Override
  public void update(CourseMessageFolder folder) throws PersistenceRuntimeException
  {
    assertValidPersist(folder);
    getDAOSupport().update(folder);
  }
  
  private void assertValidPersist(CourseMessageFolder folder)
  {
    // Default folders throw here, so only personal folders pass through persist and update.
    if (folder.isDefault())
    {
      handleCannotModifyOrDeleteDefaultFolder(folder);
    }

    // A personal folder needs a non-empty label and valid course and user ids.
    if (!isValidPersonalFolder(folder))
    {
      handleInvalidPersonalFolder(folder);
    }
  }

  @Override
  public void deleteById(Id id) throws PersistenceRuntimeException
  {
    try
    {
      CourseMessageFolder folder = loadById(id);
      // A missing folder is treated as already deleted; a default folder throws instead.
      if (folder.isDefault())
      {
        handleCannotModifyOrDeleteDefaultFolder(folder);
      }
    }
    catch (KeyNotFoundException e)
    {
      return;
    }

    // Participant rows in the folder are removed first, before the folder row they reference.
    CourseMessageParticipantDAO.get().deleteByFolderId(id);

    getDAOSupport().deleteById(id);
  }

  /**
   * Returns mapping information for CourseMessageFolder objects.
   * 
   * @return Mapping information for CourseMessageFolder objects.
   */
  public DbObjectMap getMap()
  {
    return getDAOSupport().getMap();
  }

  private void handleInvalidPersonalFolder(CourseMessageFolder folder)
  {
    throw new PersistenceRuntimeException("Invalid Personal folder.  Folder was: " + folder.getId());
  }

  private boolean isValidPersonalFolder(CourseMessageFolder folder)
  {
    return StringUtil.notEmpty(folder.getLabel()) && Id.isValidPkId(folder.getCourseId())
        && Id.isValidPkId(folder.getUserId());
  }

  private void handleCannotModifyOrDeleteDefaultFolder(CourseMessageFolder folder)
  {
    throw new UnsupportedOperationException("Default folder cannot be modified or deleted.  Folder was: "
        + folder.getId() + " label was: " + folder.getLabel());
  }

  private CourseMessageFolder loadDefaultFolder(String label) throws KeyNotFoundException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getMap());
    query.addWhere("label", label);
    query.addWhere(DEFAULT, Boolean.TRUE);
    // Both null conditions restrict the match to the global default folder, not a user's copy.
    query.addNullWhere(COURSE_ID);
    query.addNullWhere(USER_ID);

    CourseMessageFolder defaultFolder = getDAOSupport().load(query);

    return defaultFolder;
  }
  
  /**
   * Loads all the personal folders for an user in a specific course
   * @param course The course to retrieve folders for.
   * @param owner The User to retrieve folders for.
   * 
   * @return The list of {@link CourseMessageFolder} found.
   */
  public List<CourseMessageFolder> loadPersonalFoldersByCourseAndUser(Course course, User owner)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getMap());
    query.addWhere("courseId", course.getId());
    query.addWhere("userId", owner.getId());
    // Excludes the shared default folders, which have no course or user.
    query.addWhere(DEFAULT, Boolean.FALSE);
    return getDAOSupport().loadList(query);
  }
  
  /**
   * Loads all {@link CourseMessageFolder}s for an user in a specific course.
   * @param course The course to retrieve folders for.
   * @param owner The User to retrieve folders for.
   * @return The list of {@link CourseMessageFolder} found.
   */
  public List<CourseMessageFolder> loadAllFoldersByCourseAndUser(Course course, User owner)
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "message/message/load.all.folders.by.courseId.and.userId", getMap());
    query.setValue(COURSE_ID, course.getId());
    query.setValue(USER_ID, owner.getId());
    List<CourseMessageFolder> courseMessageFolders = getDAOSupport().loadList(query);
    
    return courseMessageFolders;
  }

  public List<CourseMessageFolder> loadAllFoldersByCourseId(Id courseId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere(COURSE_ID, courseId);
    return getDAOSupport().loadList(q);
  }

}
