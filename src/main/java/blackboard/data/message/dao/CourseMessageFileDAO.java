package blackboard.data.message.dao;

import blackboard.data.content.ContentFile;
import blackboard.data.message.domain.CourseMessageFile;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistUtil;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.content.impl.ContentFileDbMap;
import blackboard.persist.dao.impl.DAOSupport;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;
import blackboard.util.CollectionUtils;

import java.util.Calendar;
import java.util.List;

public class CourseMessageFileDAO extends SimpleDAO<CourseMessageFile>
{

  private CourseMessageFileDAO()
  {
    super(CourseMessageFile.class, null);
  }

  public CourseMessageFile loadByCourseMessageId(Id messageId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    Criteria c = q.getCriteria();
    CriterionBuilder cb = c.createBuilder();
    c.add(cb.equal("courseMessageId", messageId));
    List<CourseMessageFile> results = getDAOSupport().loadList(q);
    CourseMessageFile file = null;
    // Only the first attachment row is returned; null means the message has none.
    if (CollectionUtils.notEmpty(results))
    {
      file = results.get(0);
    }
    return file;
  }
  
  @Override
  public void persist(CourseMessageFile file)
  {
    // Attachments are insert-only; a record with an existing id is rejected.
    if (!PersistUtil.willRequireInsert(file.getId()))
    {
      throw new UnsupportedOperationException("Cannot update course message file: " + file.getId());
    }
    if (file.getModifiedDate() == null)
    {
      file.setModifiedDate(Calendar.getInstance());
    }
    // persist the physical file record
    ContentFile contentFile = new ContentFile();
    contentFile.setName(file.getName());
    contentFile.setLinkName(file.getLinkName());
    contentFile.setSize(file.getSize());
    DAOSupport<ContentFile> fileSupport = new DAOSupport<ContentFile>(ContentFileDbMap.MAP);    
    fileSupport.persist(contentFile);
    file.setFileId(contentFile.getId());
    // persist the reference record
    DAOSupport<CourseMessageFile> daoSupport = new DAOSupport<CourseMessageFile>(CourseMessageFileDbMap.MAP);
    daoSupport.persist(file);
  }
  
  @Override
  public void update(CourseMessageFile file)
  {
    throw new UnsupportedOperationException("Cannot update course message file: " + file.getId());
  }

  public static CourseMessageFileDAO get()
  {
    return new CourseMessageFileDAO();
  }

  /**
   * Returns mapping information for CourseMessageFile objects.
   * 
   * @return Mapping information for CourseMessageFile objects.
   */
  public DbObjectMap getMap()
  {
    return getDAOSupport().getMap();
  }

  /**
   * If the message is associated with an attachment and the attachment is not
   * being used by any other messages, the attachment is deleted.
   * 
   * @param messageId
   *          the ID of the message to be deleted
   * @return the CourseMessageFile row if it was deleted, null if it was not
   *         deleted
   */
  public CourseMessageFile deleteAttachmentIfUnused(Id messageId)
  {
    boolean isAttachmentDeleted = false;
    // find the associated attachment, which might still be used in other messages.
    CourseMessageFile file = loadByCourseMessageId(messageId);
    if (file != null)
    {
      // Delete the file reference only when it is not being currently used by any other messages.
      ExternalModificationQuery query = ExternalQueryFactory.getInstance().loadModify(
          "message/message/delete.unused.attachment");
      query.setValue("courseMessageId", messageId);
      getDAOSupport().execute(query);
      // The delete only removes the reference when no other message uses it; affected rows tell
      // whether that happened.
      isAttachmentDeleted = query.getRowsModified() > 0;
      
      // The physical file row is removed only after its last reference is gone, so shared
      // attachments survive.
      if (isAttachmentDeleted)
      {
        DeleteProcedureQuery filesDeleteQuery = new DeleteProcedureQuery(ContentFileDbMap.MAP);
        filesDeleteQuery.addParameter("id", file.getFileId());
        getDAOSupport().execute(filesDeleteQuery);
      }
    }
    // Null means either no attachment or one still in use elsewhere.
    return (isAttachmentDeleted) ? file : null;
  }

  @Override
  public void deleteById(Id courseMessageFileId) throws PersistenceRuntimeException
  {
    try
    {
      // Loaded before the delete so the file id is still available to remove the physical record.
      CourseMessageFile file = loadById(courseMessageFileId);
      // delete the reference record
      JdbcQueryHelper update = new JdbcQueryHelper("DELETE FROM course_msg_files WHERE pk1=?");
      update.setId(1, courseMessageFileId);
      update.executeUpdate();
      
      // now delete the physical file record
      DeleteProcedureQuery filesDeleteQuery = new DeleteProcedureQuery(ContentFileDbMap.MAP);
      filesDeleteQuery.addParameter("id", file.getFileId());
      getDAOSupport().execute(filesDeleteQuery);
    }
    catch (KeyNotFoundException e)
    {
      // nothing to delete
    }
  }
}
