/*
 * Links a course message box to its stored folders. It builds message boxes backed by the
 * relational persistence factory, and it lists, creates and deletes a user's personal folders in a
 * course. It also maps every folder the user has in the course by its type name. Each folder row
 * comes from the folder DAO or the folder persistence and is wrapped as a message folder tied to
 * the given box. Create and delete failures are rethrown as message persisting exceptions.
 */
package blackboard.data.message.persistence.impl.relational;

import blackboard.data.course.Course;
import blackboard.data.message.MessageBox;
import blackboard.data.message.MessageFolder;
import blackboard.data.message.MessageLoadingException;
import blackboard.data.message.MessagePersistingException;
import blackboard.data.message.dao.CourseMessageFolderDAO;
import blackboard.data.message.domain.CourseMessageFolder;
import blackboard.data.message.persistence.MessageBoxPersistence;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RelationalMessageBoxPersistence implements MessageBoxPersistence
{
  @Override
  public MessageBox initMessageBox(User user, Course course, boolean ignoreMembership) throws MessageLoadingException
  {
    // The ignoreMembership flag is not consulted here, and each box gets a new relational factory.
    return new MessageBox(user, course, new RelationalPersistenceFactory());
  }

  @Override
  public List<MessageFolder> loadPersonalFolders(MessageBox messageBox) throws MessageLoadingException
  {
    List<MessageFolder> returnFolders = new ArrayList<MessageFolder>();
    List<CourseMessageFolder> courseMessageFolders = CourseMessageFolderDAO.get().loadPersonalFoldersByCourseAndUser(
        messageBox.getCourse(), messageBox.getOwner());
    for (CourseMessageFolder courseMessageFolder : courseMessageFolders)
    {
      MessageFolder messageFolder = MessageFolder.initMessageFolder(messageBox, courseMessageFolder.getMessageFolderTypeName(),
          courseMessageFolder.getLabel());
      returnFolders.add(messageFolder);
    }
    return returnFolders;
  }

  @Override
  public void deletePersonalFolder(MessageBox box, String idStr) throws MessagePersistingException
  {
    try
    {
      // The folder is loaded first, so the delete gets a message folder built from the stored id
      // and label rather than from the raw string.
      CourseMessageFolder courseMessageFolder = new RelationalCourseMessageFolderPersistence().loadFolderById(Id.generateId(
          CourseMessageFolder.DATA_TYPE, idStr));
      new RelationalCourseMessageFolderPersistence().delete(MessageFolder.initMessageFolder(box, courseMessageFolder.getId()
          .toExternalString(), courseMessageFolder.getLabel()));
    }
    catch (Exception e)
    {
      throw new MessagePersistingException(e);
    }
  }

  @Override
  public void deletePersonalFolders(MessageBox box, Collection<String> idsStr) throws MessagePersistingException
  {
    // Each id is deleted on its own. A failure is logged and the loop goes on, so one bad id does
    // not stop the rest and no exception reaches the caller.
    for (String idStr : idsStr)
    {
      try
      {
        deletePersonalFolder(box, idStr);
      }
      catch (Exception e)
      {
        // continue to try and delete any remaining
        LogServiceFactory.getInstance().logError("Failed to delete " + idStr, e);
      }
    }
  }

  @Override
  public Map<String, MessageFolder> getFolders(MessageBox box) throws MessageLoadingException
  {
    List<CourseMessageFolder> folders = CourseMessageFolderDAO.get().loadAllFoldersByCourseAndUser(box.getCourse(), box.getOwner());
    Map<String, MessageFolder> folderMap = new HashMap<String, MessageFolder>();
    CourseMessageFolder courseMessageFolder;
    for (Iterator<CourseMessageFolder> iter = folders.iterator(); iter.hasNext();)
    {
      courseMessageFolder = iter.next();
      // Get proper label for internationalized folders.
      String label = courseMessageFolder.isDefault() ? BundleManagerFactory.getInstance().getBundle("messaging")
          .getString(courseMessageFolder.getLabel()) : courseMessageFolder.getLabel();
      MessageFolder messageFolder = MessageFolder.initMessageFolder(box, courseMessageFolder.getMessageFolderTypeName(), label);
      // The map is keyed by type name, so a later folder with the same type name replaces an
      // earlier one.
      folderMap.put(courseMessageFolder.getMessageFolderTypeName(), messageFolder);
    }
    return folderMap;
  }

  @Override
  public MessageFolder createPersonalFolder(MessageBox box, String label) throws MessagePersistingException
  {
    try
    {
      CourseMessageFolder courseMessageFolder = new RelationalCourseMessageFolderPersistence().createPersonalFolder(box, label);
      return MessageFolder.initMessageFolder(box, courseMessageFolder.getId().toExternalString(), courseMessageFolder.getLabel());
    }
    catch (Exception e)
    {
      throw new MessagePersistingException(e);
    }
  }

}
