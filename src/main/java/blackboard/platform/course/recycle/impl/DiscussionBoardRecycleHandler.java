/*
 * Clears a course's discussion board. For each conference it removes the gradable items of every
 * forum and then deletes that conference's forums through the forum delete procedure. It then
 * invalidates the course map cache and moves the "db" folder into the recycle area. The conference
 * rows themselves are only read here.
 */
package blackboard.platform.course.recycle.impl;

import blackboard.data.course.Course;
import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.datamanager.DiscussionBoardGradeManagerEx;
import blackboard.data.discussionboard.datamanager.DiscussionBoardGradeManagerExFactory;
import blackboard.data.discussionboard.datamanager.DiscussionBoardManager;
import blackboard.data.discussionboard.datamanager.ForumManager;
import blackboard.data.discussionboard.datamanager.impl.ForumManagerImpl;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.discussionboard.impl.ForumDbMap;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.platform.coursemap.CourseMapManagerFactory;
import blackboard.platform.filesystem.FileSystemException;

import java.io.IOException;
import java.util.List;

public class DiscussionBoardRecycleHandler extends AbstractRecycleHandler {
  private static final String DISCUSSION_BOARD_DIR = "db";

  public DiscussionBoardRecycleHandler(Course course) {
    super(course);
  }

  @Override
  public void execute() {
    try {
      List<Conference> conferences = DiscussionBoardManager.getConferenceManager().loadByCourseId(_course.getId());

      ForumManager forumMgr = ForumManagerImpl.getInstance();
      DiscussionBoardGradeManagerEx gradeMgr = DiscussionBoardGradeManagerExFactory.getInstance();

      for (Conference conference : conferences) {
        List<Forum> forums = forumMgr.loadByConferenceId(conference.getId());
        for (Forum forum : forums) {
          // Grade items are removed while the forums still exist, since they are looked up by
          // forum id before the forum delete runs.
          gradeMgr.deleteAllGradableItems(forum.getId());
        }

        // A new procedure query is built per conference, because each binds a different
        // ConferenceId.
        DeleteProcedureQuery query = new DeleteProcedureQuery(ForumDbMap.MAP);
        query.addParameter("ConferenceId", conference.getId());
        query.run();
      }

      // Runs after all deletes, so cached course navigation no longer lists the removed forums.
      CourseMapManagerFactory.getInstance().invalidateCache(_course.getId());

      // Any database failure above skips this move, leaving the files in place.
      recycleDir(DISCUSSION_BOARD_DIR);
    } catch (PersistenceException e) {
      throw new PersistenceRuntimeException(e);
    } catch (FileSystemException | IOException e) {
      throw new RuntimeException(e);
    }
  }
}
