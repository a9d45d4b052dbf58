package blackboard.platform.course;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.coursemap.CourseTocItem;
import blackboard.data.user.User;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.context.Context;

import java.util.List;

/**
 * Manages course presentation: content view, table of contents and the entry point. Both
 * loadCourseEntryPoints and loadCourseToc have a Context overload, which returns null for an
 * invalid context, and an explicit course, user and membership overload. updateCourseEntryPoint
 * runs in a transaction and accepts only an ID that is already one of the course's top-level entry
 * points, because the Course and Organization tabs show only top-level items. getCourseEntryPoint
 * searches an already loaded list for the item whose target view is entry point, so it does no
 * lookup of its own. isPotentialEntryPoint is the shared test for which table of contents items
 * may become entry points, and other callers depend on it, so changing its rules changes what
 * those callers offer as well.
 */
public interface CourseDesignManager
{
  /**
   * Updates the content view for a course. The course must be persisted in the database before a
   * content view can be set.
   * 
   * @param course course whose content view is to be changed. If the ID for the course is not
   *          valid, then an exception is thrown.
   * @param contentView content view for the course. If this is not a recognizable content view,
   *          then an exception is thrown.
   * @throws ValidationException if the <code>course</code> or <code>contentView</code>
   *           multiplicity cannot be validated, or if it is not persisted
   * @throws PersistenceException if no such course exists in persistent storage
   */
  void updateCourseContentView(Course course, Course.ContentView contentView)
      throws ValidationException, PersistenceException;

  /**
   * Returns a list of top level course Table of Contents items that can be selected for the
   * initial course Entry Point for the specified course.
   * <p>
   * The current Entry Point can be fetched by calling
   * {@link #getCourseEntryPoint(List)}
   * <p>
   * This can be considered a slightly more optimized version of calling <br />
   * <code>loadToc(CourseToc.getContentNavigation(), true, false, context.getUser())</code> in that
   * it takes advantage of the fact that this only needs to fetch the top-level. This is something
   * of a special case and, given the requirements to fetch and return a list of information useful
   * in the context of a single course (rather than an overall course collection defined/rendered as
   * it is being fetched), it makes sense for this to remain here rather than in a lower-level API.
   * 
   * @param context application context
   * @return a list of TocItems that can be used for a course Entry Point; or null, if the context
   *         is invalid in some way
   * @throws PersistenceException
   */
  List<CourseTocItem> loadCourseEntryPoints(Context context) throws PersistenceException;

  /**
   * Returns a list of top level course Table of Contents items that can be selected for the
   * initial course Entry Point for the specified course.
   * <p>
   * The current Entry Point can be fetched by calling
   * {@link #getCourseEntryPoint(List)}
   * <p>
   * This can be considered a slightly more optimized version of calling <br />
   * <code>loadToc(CourseToc.getContentNavigation(), true, false, context.getUser())</code> in that
   * it takes advantage of the fact that this only needs to fetch the top-level. This is something
   * of a special case and, given the requirements to fetch and return a list of information useful
   * in the context of a single course (rather than an overall course collection defined/rendered as
   * it is being fetched), it makes sense for this to remain here rather than in a lower-level API.
   * 
   * @param targetCourse Course to return the Entry Points for
   * @param user Current User
   * @param cm Course Membership to the Course
   * @return a list of TocItems that can be used for a course Entry Point
   * @throws PersistenceException
   */
  List<CourseTocItem> loadCourseEntryPoints(Course targetCourse, User user, CourseMembership cm)
      throws PersistenceException;

  /**
   * Returns a list of top level course Table of Contents items has longer identifier and nicer
   * names.
   * <p>
   * The current Entry Point can be fetched by calling
   * {@link #getCourseEntryPoint(List)}
   * <p>
   * This can be considered a slightly more optimized version of calling <br />
   * <code>loadToc(CourseToc.getContentNavigation(), true, false, context.getUser())</code> in that
   * it takes advantage of the fact that this only needs to fetch the top-level. This is something
   * of a special case and, given the requirements to fetch and return a list of information useful
   * in the context of a single course (rather than an overall course collection defined/rendered as
   * it is being fetched), it makes sense for this to remain here rather than in a lower-level API.
   * 
   * @param context application context
   * @return a list of TocItems that can be displayed to the user in course; or null, if the context
   *         is invalid in some way
   * @throws PersistenceException
   */
  List<CourseTocItem> loadCourseToc(Context context) throws PersistenceException;

  /**
   * Returns a list of top level course Table of Contents items has longer identifier and nicer
   * names.
   * <p>
   * The current Entry Point can be fetched by calling
   * {@link #getCourseEntryPoint(List)}
   * <p>
   * This can be considered a slightly more optimized version of calling <br />
   * <code>loadToc(CourseToc.getContentNavigation(), true, false, context.getUser())</code> in that
   * it takes advantage of the fact that this only needs to fetch the top-level. This is something
   * of a special case and, given the requirements to fetch and return a list of information useful
   * in the context of a single course (rather than an overall course collection defined/rendered as
   * it is being fetched), it makes sense for this to remain here rather than in a lower-level API.
   * 
   * @param targetCourse Course to return the Table of Contents for
   * @param user Current User
   * @param cm Course Membership to the Course
   * @return a list of TocItems that can be displayed to the user in course
   * @throws PersistenceException
   */
  List<CourseTocItem> loadCourseToc(Course targetCourse, User user, CourseMembership cm)
      throws PersistenceException;

  /**
   * Retrieves the current course entry point (initial course menu location) for the course defined
   * by the provided Table of Contents. This corresponds to the Entry Point set in the course
   * options.
   * <p>
   * This course table of contents is often obtained by calling
   * {@link #loadCourseEntryPoints(Context)}.
   * 
   * @param courseToc course hierarchy in which to search for the current course entry point
   * @return the first child Table of Contents item with target-view set as "entry-point"
   */
  CourseTocItem getCourseEntryPoint(List<CourseTocItem> courseToc);

  /**
   * Updates an existing entry point for a course. This entry point must already exist as an entry
   * point for the course and must also be a top level course TOC item (only top level items can
   * become a parent entry point, since the "Course" and "Organization" tabs only display the top
   * level course items).
   * 
   * @param course the course whose initial course entry point is to be changed
   * @param entryPoint the item within the course which is going to become the first page that
   *          users will see when they visit the course or organization. This is set as a target for
   *          the course (@see {@link CourseTocItem#setTarget(Target)}). This entry point must
   *          already exist as one of the entry points for the course.
   * @throws ValidationException if there is a problem
   * @throws PersistenceException if no such course exists in persistent storage
   */
  @Transaction
  void updateCourseEntryPoint(Course course, Id entryPoint) throws ValidationException,
      PersistenceException;

  /**
   * Retrieves the content view (Course or Organization which is supported for the given course.
   * 
   * @param course Course to check
   * @return string the view type
   */
  String loadCourseContentView(Course course);
  
  /**
   * Helper method to check whether TOC Item is one of potential course entry point.
   * Shared function use also in course maps CSC. 
   * 
   * @param tocItem
   */
  boolean isPotentialEntryPoint(CourseTocItem tocItem);
}
