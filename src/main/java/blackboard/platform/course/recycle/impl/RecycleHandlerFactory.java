package blackboard.platform.course.recycle.impl;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.platform.course.recycle.Recycler;

import java.util.List;

/**
 * Builds the recycle handler of a course component.
 */
public final class RecycleHandlerFactory
{
  private RecycleHandlerFactory()
  {
  }

  /**
   * @param args for CONTENT, the list of the ids of the content items to remove
   * @throws IllegalArgumentException for a component no handler recycles
   */
  @SuppressWarnings("unchecked")
  public static RecycleHandler newInstance(Recycler.Component component, Course course, Object... args)
  {
    switch (component)
    {
      case ANNOUNCMENTS:
        return new AnnouncementRecycleHandler(course);
      case CONTENT:
        // Only CONTENT reads args. args[0] must be present and must be a List; a missing argument
        // throws ArrayIndexOutOfBoundsException. Because of erasure, the element type is not
        // checked here.
        return new ContentRecycleHandler(course, (List<Id>) args[0]);
      case STAFF_INFORMATION:
        return new StaffInformationRecycleHandler(course);
      case GROUPS:
        return new GroupRecycleHandler(course);
      case DISCUSSION_BOARD:
        return new DiscussionBoardRecycleHandler(course);
      case ASSESSMENT:
        return new AssessmentRecycleHandler(course);
      case GRADE_CENTER:
        return new GradeCenterRecycleHandler(course);
      case STATISTICS:
        return new StatisticsRecycleHandler(course);
      case DROPBOX:
        return new DropboxRecycleHandler(course);
      case GLOSSARY:
        return new GlossaryRecycleHandler(course);
      // BLOG and JOURNAL share one handler class, told apart by the component passed in.
      case BLOG:
      case JOURNAL:
        return new BlogRecycleHandler(course, component);
      default:
        // Reached by any component without a case above, so a new component needs its own case
        // here.
        throw new IllegalArgumentException("No recycle handler for " + component);
    }
  }
}
