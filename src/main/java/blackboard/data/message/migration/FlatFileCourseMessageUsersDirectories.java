/*
 * Lists the user directory names under a course's messaging users directory and moves the user ids
 * of course memberships loaded through CourseMembershipDAO to the front of that list.
 */
package blackboard.data.message.migration;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.persist.course.impl.CourseMembershipDAO;
import blackboard.util.CollectionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Represents a loader of messaging file system paths for a specific course.
 * 
 */
public class FlatFileCourseMessageUsersDirectories {

   /**
    * An empty list is returned as is, so no memberships are loaded when there is nothing to sort.
    */
   public List<String> listUserDirectories(Course course, File messagingUsersDir) {
      List<String> userDirs = getMessageUserDirectories(messagingUsersDir);
      if (CollectionUtils.notEmpty(userDirs)) {
         userDirs = sortInstructorUserIdsFirst(course, userDirs);
      }
      return userDirs;
   }

   private List<String> sortInstructorUserIdsFirst(Course course, List<String> userDirs) {
      List<CourseMembership> instructors = CourseMembershipDAO.get().loadByCourseIdAndInstructorFlag(course.getId(), false, false);
      for (CourseMembership instructor : instructors) {
         String userIdStr = instructor.getUserId().toExternalString();
         // Directory names are compared with each user id's external string form, so a directory
         // is only moved when its name matches that form exactly.
         int index = userDirs.indexOf(userIdStr);
         if (index != -1 && index != 0) {
            userDirs.remove(index);
            // Each match is moved to index 0, so later memberships end up ahead of earlier ones:
            // with dirs [a,b,c] and memberships b then c, the list becomes [b,a,c] and then
            // [c,b,a].
            userDirs.add(0, userIdStr);
         }
      }
      return userDirs;
   }

   private List<String> getMessageUserDirectories(File messagingUsersDir) {
      String[] userDirs = messagingUsersDir.list();
      // File.list() returns null when the path is not a readable directory, which yields an empty
      // list. The copy into an ArrayList matters because the fixed-size Arrays.asList view would
      // reject the remove and add calls made while sorting.
      return userDirs != null ? new ArrayList<String>(Arrays.asList(userDirs)) : new ArrayList<String>();
   }
}
