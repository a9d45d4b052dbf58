/*
 * Renames a course's storage to a new name in three places, in this order: the local file-system
 * course directory, the course's default home folder in the content system, and its secured
 * private-document folder. The constructor stores the course and the new name, and rename() runs
 * the three steps one after another. Each step does nothing when its source location does not
 * exist. A later step runs only if the earlier ones finished without throwing, so a failure leaves
 * the remaining locations under the old name.
 */
package blackboard.data.course.impl;

import blackboard.data.course.Course;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.manager.NavigationManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseFileManager;

import java.io.File;

public class RenameCourseFolders
{
   /**
    * Name of the subdirectory under the file manager's root directory where the renamed course
    * directory is placed.
    */
   private static final String VI_DATA_DIRECTORY = "1";
   private Course _courseToRename;
   private String _newName;

   public RenameCourseFolders(Course courseToRename, String newName)
   {
      _courseToRename = courseToRename;
      _newName = newName;
   }

   public void rename() throws Exception
   {
      try
      {
         renameLocalCourseFolder();
         renameCourseHomeFolder();
         renameCoursePrivateDocFolder();
      }
      catch (Exception e)
      {
         throw e;
      }
   }

   /**
    * Computes the secured location for the old course and for the new name, then moves the whole
    * folder. The ThrowError option makes the move fail if the target already exists.
    */
   private void renameCoursePrivateDocFolder() throws Exception
   {
      DocumentManagerEx docMgr = getDocumentManagerEx();
      String privateDocHomeDir = ResourceUtil.getSecuredCourseLocation(_courseToRename);

      // Don't do anything if there is no such course directory
      if (docMgr.getDocumentWithAdminContext(privateDocHomeDir) != null)
      {
         String newPrivateDocDir = ResourceUtil.getSecuredCourseLocation(_newName);
         docMgr.move(privateDocHomeDir, newPrivateDocDir,
               IDocumentManager.DuplicateFileHandling.ThrowError, true);
      }
   }

   private DocumentManagerEx getDocumentManagerEx()
   {
      return ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
   }

   private void renameCourseHomeFolder() throws Exception
   {
      NavigationManager docMgr =
            ContentSystemServiceExFactory.getInstance().getNavigationManager();

      // Courses that use a non-default home directory are left untouched. Only the default
      // location is built from the name, so only that one needs moving.
      if (docMgr.isUsingDefaultHomeDirectory(_courseToRename))
      {
         String homeDir = docMgr.getDefaultHomeDirectory(_courseToRename);

         // Don't do anything if there is no such course directory
         if (ContentSystemServiceExFactory.getInstance().getDocumentManagerEx()
               .getDocumentWithAdminContext(homeDir) != null)
         {
            // The new path is built from the new name. The second argument is true for a course
            // and false for an organization.
            String newHomeDir = docMgr.getDefaultHomeDirectory(_newName,
                  !_courseToRename.isOrganization());
            ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().move(homeDir,
                  newHomeDir, IDocumentManager.DuplicateFileHandling.ThrowError, true);
         }
      }
   }

   private void renameLocalCourseFolder() throws FileSystemException
   {
      CourseFileManager courseFileMgr =
            (CourseFileManager) FileSystemServiceFactory.getInstance().getFileManager(
                  Course.DATA_TYPE);
      // The current directory comes from the course object, while the target is rebuilt as root,
      // then VI_DATA_DIRECTORY, then the new name. renameTo reports failure only through its
      // boolean result.
      File courseDir = courseFileMgr.getRootDirectory(_courseToRename);
      if (courseDir.exists())
      {
         File rootCourseDir = new File(courseFileMgr.getRootDirectory(), VI_DATA_DIRECTORY);
         File newCourseDir = new File(rootCourseDir, _newName);
         // A failed rename throws so the later moves do not run.
         if (!courseDir.renameTo(newCourseDir))
         {
            throw new IllegalStateException("Could not rename course directory "
                  + courseDir.getPath() + " to " + newCourseDir.getPath());
         }
      }
   }
}
