/*
 * Implements the group file exchange by pairing GroupFileDAO rows with file content kept in
 * per-file folders under each group's root directory, using the content system's private document
 * manager. addFile writes the database rows first so that the generated id can name the folder,
 * then stores the content and records its size. deleteFile removes the rows before removing
 * content. All operations read the course, membership and group from the current Context.
 */
package blackboard.platform.group.fileexchange;

import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.GroupDbLoader;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.LocationUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.Entitlement;
import blackboard.util.FileUtilEx;
import blackboard.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collection;

/**
 * Collaboration file manager implementation
 *
 */
public class GroupFileManagerImpl implements GroupFileManager
{
  @Override
  public Collection<GroupFile> getGroupFiles(Id groupId)
  {
    return GroupFileDAO.get().loadByGroupId(groupId);
  }

  @Override
  public Id addFile(Id groupId, String givenFileName, File file, String fileName)
  {
    try
    {

      Context ctx = ContextManagerFactory.getInstance().getContext();
      // The rows go in first because the generated id names the folder and is handed to
      // createFile. A context with no course membership makes this line throw, which the catch
      // below turns into a RuntimeException.
      Id newGroupFileId = GroupFileDAO.get().addFile(groupId, ctx.getCourseMembership().getId(),
          givenFileName, fileName);
      File groupFileDir = getGroupFileDir(ctx.getCourseId(), groupId, newGroupFileId);

      // The storage link is made relative to the context course's course id.
      String link = LocationUtil.getRelativeLink(ctx.getCourse().getCourseId(), groupFileDir);
      FileInputStream is = new FileInputStream(file);
      try
      {
        PrivateDocumentManager private_mgr = ContentSystemServiceExFactory.getInstance()
          .getPrivateDocumentManager();

        // Replace handling overwrites any existing file with the same name at that link.
        private_mgr.createFile(ctx.getCourse(), link, fileName, is,
          IDocumentManager.DuplicateFileHandling.Replace, newGroupFileId);
      }
      finally
      {
        // Runs even when createFile throws, so the input stream is always closed.
        IOUtil.silentClose(is);
      }
      // The recorded size is the length of the uploaded source file, not of the stored copy.
      GroupFileDAO.get().updateFileSize(newGroupFileId, file.length());
      return newGroupFileId;
    }
    catch (Exception e)
    {
      // Every checked failure, including those from the DAO and the content system, is rethrown
      // unchecked.
      throw new RuntimeException(e);
    }
  }

  @Override
  public boolean deleteFile(Id fileId, Id groupId)
  {
    try
    {      
      // Loaded before the rows are deleted because its file name is still needed to find the
      // content afterwards.
      GroupFile fileToBeDeleted = GroupFileDAO.get().loadById(fileId);
      if (fileToBeDeleted == null) {
        return false;
      }
      // The DAO reports false when no group_uploads row matches both ids, so a file belonging to
      // another group is left alone.
      if (!GroupFileDAO.get().deleteFile(fileId, groupId))
      {
        return false;
      }
      Context ctx = ContextManagerFactory.getInstance().getContext();
      File groupFileDir = getGroupFileDir(ctx.getCourseId(), groupId, fileToBeDeleted.getId());
      File file = new File(groupFileDir, fileToBeDeleted.getFileName());

      // With no plain file at the computed path, the content is removed through the content system
      // by its relative link. A missing resource is only logged at debug level, and the result is
      // still true.
      if (!file.exists())
      {
        try
        {
          String child = LocationUtil.getRelativeLink(ctx.getCourse().getCourseId(), file);
          PrivateDocumentManager private_mgr = ContentSystemServiceExFactory.getInstance()
          .getPrivateDocumentManager();
          private_mgr.removeResource(ctx.getCourse(), child);
          return true;
        }
        catch (KeyNotFoundException knf)
        {
          LogServiceFactory.getInstance().logDebug("Error finding item", knf);
        }

        return true;
      }

      // These failures throw after the rows are already deleted, so whether those deletes persist
      // depends on the caller's transaction.
      if (!file.canWrite())
      {
        throw new RuntimeException("Cannot delete the file");
      }

      if (!file.delete())
      {
        throw new RuntimeException("File was not deleted");
      }

      // The per-file folder is removed once its single file is gone.
      FileUtilEx.deleteFile(groupFileDir);
      return true;
    }
    catch (FileSystemException e)
    {
      throw new RuntimeException(e);
    }
    catch (KeyNotFoundException e)
    {
      // A KeyNotFoundException reaching this point gives false instead of an exception.
      return false;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }

  }

  /**
   * Get the directory of a collaboration file.
   *
   * @param courseId Course ID
   * @param groupId Group ID
   * @param fileId GroupFile ID
   * @return File representing the directory of a GroupFile
   * @throws FileSystemException Could not find root directory
   */
  public static File getGroupFileDir(Id courseId, Id groupId, Id fileId) throws FileSystemException
  {
    blackboard.platform.filesystem.manager.GroupFileManager gMgr = (blackboard.platform.filesystem.manager.GroupFileManager)FileSystemServiceFactory
        .getInstance().getFileManager(Group.DATA_TYPE);
    File groupFolder = gMgr.getRootDirectory(courseId, groupId);
    // For root "/r" and file id external string "X", this returns "/r/X/", one folder per file.
    return new File(groupFolder, fileId.getExternalString() + File.separatorChar);
  }
  
  @Override
  public boolean canAccessFileExchange(Id groupId)
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    // Not viewing course
    if (ctx.getCourseId() == null)
    {
      // Access is denied outside a course.
      return false;
    }
    CourseMembership cm = ctx.getCourseMembership();
    // Ensuring system admins can view course content
    if (cm == null && ctx.getUser().getSystemRole() == User.SystemRole.SYSTEM_ADMIN)
    {
      // A system admin with no membership in the course is allowed into any group.
      return true;
    }
    // Can view groups
    if (cm != null && cm.getRole().getEntitlements().has(new Entitlement("course.groups.VIEW")))
    {
      // A role holding the course.groups.VIEW entitlement may open any group, but only if that
      // group belongs to the context course.
      return isGroupBelongToCourse(groupId, ctx.getCourseId());
    }
    // Participating in group
    if (ctx.getGroupId() == null || !ctx.getGroupId().equals(groupId))
    {
      // Everyone else must be in the same group in the context and must also hold a group
      // membership.
      return false;
    }
    return (ctx.getGroupMembership() != null);
  }
  
  /**
   * Helper method to check whether a group belongs to a course
   * @param groupId Group ID
   * @param courseId Course ID
   * @return true if the group belongs to the course, false otherwise
   */
  private boolean isGroupBelongToCourse(Id groupId, Id courseId)
  {
    try
    {
      Group group = GroupDbLoader.Default.getInstance().loadById(groupId);
      // An unknown group gives false, and other persistence errors are rethrown unchecked.
      return group.getCourseId().equals(courseId);
    }
    catch (KeyNotFoundException e)
    {
      return false;
    }
    catch (PersistenceException e)
    {
      throw new RuntimeException(e);
    }
  }
  
}
