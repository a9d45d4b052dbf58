/*
 * Builds, once per instance, the gradebook rows one course member may see. It loads the course's
 * book data for that student, ordered by item position, and works out whether the course is
 * currently available to them. It then turns each student-visible gradable item into a row through
 * the subclass's createItemRow. getRows caches the list. isDisplayStats and
 * isCourseAvailableToUser are only set as a side effect of the first getRows call, so they return
 * false until then.
 */
package blackboard.platform.gradebook2.student;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.CourseUtil;
import blackboard.data.gradebook.impl.ScoreProvider;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.gradebook.ext.ScoreProviderDbLoader;
import blackboard.platform.gradebook2.BookData;
import blackboard.platform.gradebook2.BookDataRequest;
import blackboard.platform.gradebook2.CourseUserInformation;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookManager;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public abstract class StudentGradebook<T extends StudentGradebookRow>
{
   private final Id _courseMembershipId;
   private final Id _courseId;
   /**
    * Computed once inside loadItems from the course dates and the member's enrollment at load
    * time.
    */
   private boolean _isCourseAvailableToUser;
   /**
    * Stays null until the first getRows call; after that it is kept for the life of the instance,
    * so later requests reuse rows built with the first request.
    */
   private List<T> _rows = null;
   /**
    * Becomes true as soon as any student-visible item allows stats to students, and never resets.
    */
   private boolean _displayStats = false;

   public StudentGradebook(Id courseMembershipId, Id courseId)
   {
      _courseMembershipId = courseMembershipId;
      _courseId = courseId;
   }

   public List<T> getRows(HttpServletRequest request) throws PersistenceException
   {
      if (_rows == null)
      {
         // Filling a local list and assigning it only after loadItems returns means a thrown
         // exception leaves _rows null, so the next call tries again.
         List<T> rows = new ArrayList<T>();
         loadItems(_courseMembershipId, _courseId, rows, request);
         _rows = rows;
      }
      return _rows;
   }

   private void loadItems(Id courseMembershipId, Id courseId, List<T> rows, HttpServletRequest request) throws PersistenceException
   {
      Map<String, ScoreProvider> scoreProviders = new HashMap<String, ScoreProvider>();

      GradebookManager gbMgr = GradebookManagerFactory.getInstanceWithoutSecurityCheck();
      // The converted id serves as the student id both for the book data request and for every
      // createItemRow call.
      Id studentId = CourseUserInformation.fixDataType(courseMembershipId);

      BookData bookData;

      try
      {
         BookDataRequest req = new BookDataRequest(courseId);
         req.setStudentId(studentId);
         req.setForGradesOnly(false);
         req.setIncludeItemStat(true);
         bookData = gbMgr.getBookData(req);
         bookData.orderItemByPosition();
      }
      catch (BbSecurityException e)
      {
         // The manager was obtained without a security check, so a security failure here is
         // rethrown unchecked instead of being declared.
         throw new RuntimeException(e);
      }

      Course course = CourseDbLoader.Default.getInstance().loadById(courseId);
      CourseMembershipDbLoader cmLoader = CourseMembershipDbLoader.Default.getInstance();
      CourseMembership courseMembership = null;
      try
      {
         courseMembership = cmLoader.loadById(courseMembershipId);
      }
      catch (KeyNotFoundException e)
      {
         // A missing membership is only logged; the availability check below then runs with a null
         // membership.
         LogServiceFactory.getInstance().logWarning("Unable to find courseMembership for courseId " + courseId + " and studentId " + studentId);
      }
      // Evaluated once, at the current time, and passed unchanged to every row.
      _isCourseAvailableToUser = CourseUtil.courseIsAvailableByDuration(true, course, new Date(), null, courseMembership);

      for (GradableItem item : bookData.getGradableItems())
      {
         String reviewUrl = "";
         // Hidden items are skipped before they can affect the stats flag or trigger a score
         // provider lookup.
         if (!item.isVisibleToStudents())
         {
            continue;
         }
         _displayStats = _displayStats || item.isShowStatsToStudent();

         String attemptHandlerUrl = item.getExternalAttemptHandlerUrl();

         // A non-empty external attempt handler URL takes precedence, so no score provider is
         // consulted for that item.
         if (StringUtil.notEmpty(attemptHandlerUrl))
         {
            reviewUrl = attemptHandlerUrl;
         }
         else
         {
            ScoreProvider scoreProvider = null;
            String handle = item.getScoreProviderHandle();
            if (StringUtil.notEmpty(handle))
            {
               // Providers are cached per load, so items that share a handle hit the database
               // once.
               if (scoreProviders.containsKey(handle))
               {
                  scoreProvider = scoreProviders.get(handle);
               }
               else
               {
                  ScoreProviderDbLoader scoreProviderLoader = ScoreProviderDbLoader.Default.getInstance();
                  try
                  {
                     scoreProvider = scoreProviderLoader.loadByHandle(handle);
                     scoreProviders.put(scoreProvider.getHandle(), scoreProvider);
                  }
                  catch (PersistenceException e)
                  {
                     // A failed load is not cached, so each later item with the same handle
                     // retries and logs again.
                     LogServiceFactory.getInstance().logWarning("Unable to load ScoreProvider for handle <" + handle + ">");
                  }
               }

               if (scoreProvider != null)
               {
                  // When there is no handle or no provider, reviewUrl stays the empty string.
                  reviewUrl = scoreProvider.getReviewAction();
               }

            }
         }
         T gradeRow = createItemRow(studentId, item, bookData, request, _isCourseAvailableToUser);

         if (gradeRow == null)
         {
            // Returning null from createItemRow leaves the item out of the list entirely.
            continue;
         }
         gradeRow.setReviewActionUrl(reviewUrl);
         rows.add(gradeRow);
      }
   }

   /**
    * Called once per student-visible item, in position order; the returned row's review URL is set
    * afterwards, overwriting any value the subclass gave it.
    */
   public abstract T createItemRow(Id studentId, GradableItem item, BookData bookData, HttpServletRequest request,
         boolean courseAvailableToUser);

   public boolean isDisplayStats()
   {
      return _displayStats;
   }

   public boolean isCourseAvailableToUser()
   {
      return _isCourseAvailableToUser;
   }

}
