/*
 * Handles gradebook operations on a course's students and on its student information columns.
 * Every public method first calls GradebookSecurityUtil.checkFullGradebookAccess with the flag
 * given at construction; the shorter getStudentInfoLayouts overload does this through the longer
 * one. Each method then delegates to one of the three DAO fields, and PersistenceException is
 * rethrown as PersistenceRuntimeException where it is caught. getStudentInfoLayouts reads a
 * course's stored layouts and, when asked, builds defaults, places the child course entry for
 * parent courses, or strips it for other courses. Writes in that path go through a holder that may
 * own a separate connection, which its finally block releases.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.data.course.CourseCourseManager;
import blackboard.data.course.CourseCourseManagerFactory;
import blackboard.data.course.CourseMembership;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.gradebook2.CourseUserInformation;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookSecurityUtil;
import blackboard.platform.gradebook2.GradebookStudentInfoLayout;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.authentication.BbSecurityException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GCStudentInfoManagerImpl
{
  /**
   * The flag is passed unchanged to every checkFullGradebookAccess call in this class.
   */
  GCStudentInfoManagerImpl(boolean securityCheck)
  {
    _securityCheck = securityCheck;
  }

  public CourseUserInformation getCourseUserInfo(Id courseUserId) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    return _memberDAO.getStudent(courseUserId);
  }

  public void showAllStudentsExcluding(Id courseId, Collection<Id> studentsToHide) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    // Showing everyone before hiding is what leaves exactly studentsToHide hidden; reversing the
    // order would unhide them again. An empty collection leaves all students shown, and a null one
    // throws NullPointerException after showAllStudents has already run.
    _memberDAO.showAllStudents(courseId);

    for (Id studentId : studentsToHide)
      _memberDAO.hideStudent(studentId);
  }

  public int updateUserVisibility(long studentId, boolean visible) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    try
    {
      // The numeric key becomes the Id's string form, so 42 yields an Id from "42". The method
      // returns whatever int the DAO's show or hide call returns.
      Id sId = Id.generateId(CourseMembership.DATA_TYPE, studentId + "");
      if (visible)
        return _memberDAO.showStudent(sId);
      else
        return _memberDAO.hideStudent(sId);
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  public Map<String,Object> setColumnStudentVisibility(long colId, boolean visible) throws BbSecurityException
  {
    // On success the map holds the boxed long and boolean, so colId 17 with visible true gives
    // columnId=17 and vis=true.
    Map<String,Object> columnVisibility = new HashMap<String,Object>();
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    try
    {
      Id colID = Id.generateId(GradableItem.DATA_TYPE, colId + "");
      _gradableItemDAO.setColumnStudentVisibility(colID, visible);
      columnVisibility.put("columnId", colId);
      columnVisibility.put("vis", visible);
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
    return columnVisibility;
  }

  /**
   * does the DAO lookup but then add if getting from settings if need be
   */
  public List<GradebookStudentInfoLayout> getStudentInfoLayouts(Id courseId, boolean loadFromSettingsIfNotExist, boolean persistIfNotExist) throws BbSecurityException
  {
    // Uses the default DAO for any writes; no separate connection is requested.
    return getStudentInfoLayouts(courseId, loadFromSettingsIfNotExist,
                                 persistIfNotExist,
                                 false);
  }

  /**
   * does the DAO lookup but then add if getting from settings if need be.
   * The child course layout is added for parent courses and removed for all others.
   */
  public List<GradebookStudentInfoLayout> getStudentInfoLayouts(Id courseId, boolean loadFromSettingsIfNotExist,
                                                                boolean persistIfNotExist,
                                                                boolean shouldStartNestedTransactionIfPersistNeededAndWeAreAlreadyInATxn)
      throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    CourseCourseManager courseCourseMgr = CourseCourseManagerFactory.getInstance();

    // A null result is treated as an empty list, so the default-building branch below can still
    // run.
    List<GradebookStudentInfoLayout> layouts = _gradebookStudentInfoLayoutDAO.getGradingSchemeForCourse(courseId);
    if (null == layouts)
      layouts = new ArrayList<GradebookStudentInfoLayout>();
    // When false, the stored layouts are returned as read, with no defaults, no child course
    // handling and nothing written.
    if (loadFromSettingsIfNotExist)
    {
      GradebookStudentInfoLayoutDAOAndConnectionHolder holder = null;
      ConnectionManager connectionMgr = ConnectionManager.getDefaultInstance();
      try
      {
        // Defaults sit at positions -6 through -1, all visible, with the child course at 0 only
        // for parent courses, giving six or seven entries. Each gets a fresh Id, and they are
        // returned unsaved unless persistIfNotExist is set.
        if (layouts.isEmpty())
        {
          layouts.add(makeStudentInfoLayout(courseId, "instructor.spreadsheetAction.LastName", -6, true));
          layouts.add(makeStudentInfoLayout(courseId, "instructor.spreadsheetAction.firstName", -5, true));
          layouts.add(makeStudentInfoLayout(courseId, "instructor.spreadsheetAction.userName", -4, true));
          layouts.add(makeStudentInfoLayout(courseId, "instructor.spreadsheetAction.studentId", -3, true));
          layouts.add(makeStudentInfoLayout(courseId, "instructor.spreadsheetAction.lastAccessDate", -2, true));
          layouts.add(makeStudentInfoLayout(courseId, "instructor.spreadsheetAction.availability", -1, true));
          if (courseCourseMgr.isParentCourse(courseId))
            layouts.add(makeStudentInfoLayout(courseId, "instructor.spreadsheetAction.childCourse", 0, true));

          // persist the default layouts
          if (persistIfNotExist)
          {
            holder = getGradebookStudentInfoLayoutDAO(shouldStartNestedTransactionIfPersistNeededAndWeAreAlreadyInATxn);
            for (GradebookStudentInfoLayout layout : layouts)
              holder._dao.persist(layout);
          }
        }
        else if (courseCourseMgr.isParentCourse(courseId))
        {
          // Starting at 0 means that when all stored positions are negative, as with the defaults
          // -6 to -1, a new child entry lands at 1.
          int largestPosition = 0;
          int childPosition = 0;
          GradebookStudentInfoLayout childLayout = null;
          for (GradebookStudentInfoLayout layout : layouts)
          {
            int pos = layout.getPosition();
            if (pos > largestPosition)
              largestPosition = pos;
            if (layout.getAttributeName().equals("instructor.spreadsheetAction.childCourse"))
            {
              childPosition = layout.getPosition();
              childLayout = layout;
            }
          }
          // Writes on this path happen whatever persistIfNotExist says. The holder is taken before
          // it is known whether anything will be written, so on the nested path a connection is
          // opened even when nothing is persisted; the finally block still releases it.
          holder = getGradebookStudentInfoLayoutDAO(shouldStartNestedTransactionIfPersistNeededAndWeAreAlreadyInATxn);
          if (childLayout == null)
          {
            // With stored positions -6 to -1 plus 3, largestPosition is 3 and the child course
            // entry is stored at 4.
            holder._dao.persist(makeStudentInfoLayout(courseId, "instructor.spreadsheetAction.childCourse", largestPosition + 1, true));
          }
          else
          {
            for (GradebookStudentInfoLayout layout : layouts)
            {
              // The child entry is moved to the end only when another layout shares its position.
              // For example, if the child and another layout are both at 2 and the largest
              // position is 5, the child is moved to 6 and saved.
              if ((layout.getPosition() == childPosition) && (layout != childLayout))
              {
                childLayout.setPosition(largestPosition + 1);
                holder._dao.persist(childLayout);
              }
            }
          }
        }
        else
        {
          // remove the child course layout, because this is not a parent course
          for (Iterator<GradebookStudentInfoLayout> i = layouts.iterator(); i.hasNext();)
          {
            // The entry is dropped from the returned list only; nothing is deleted from storage.
            GradebookStudentInfoLayout layout = i.next();
            if (layout.getAttributeName().equals("instructor.spreadsheetAction.childCourse"))
            {
              i.remove();
            }
          }
        }
      }
      catch (ConnectionNotAvailableException e)
      {
        // Reached when getGradebookStudentInfoLayoutDAO cannot get a separate connection. The
        // layouts built so far are returned instead of the call failing.
        LogServiceFactory.getInstance().logError("Failed to get new connection for nested txn", e);
        return layouts;
      }
      finally
      {
        // Only a nested holder owns its connection. The default DAO works inside the caller's
        // transaction, so there is nothing of its own to release.
        if ((null != holder) && (holder._isNestedTxn))
        {
          if (null != holder._con)
            connectionMgr.releaseConnectionOutsideTransaction(holder._con);
        }
      }
    }

    return layouts;
  }

  /**
   * Picks the DAO to persist with: one on a separate connection when already inside a transaction and a nested
   * transaction is requested, otherwise the default DAO.
   */
  private GradebookStudentInfoLayoutDAOAndConnectionHolder getGradebookStudentInfoLayoutDAO(boolean shouldStartNestedTransactionIfPersistNeededAndWeAreAlreadyInATxn) throws ConnectionNotAvailableException
  {
    GradebookStudentInfoLayoutDAOAndConnectionHolder holder = new GradebookStudentInfoLayoutDAOAndConnectionHolder();
    ConnectionManager connectionMgr = ConnectionManager.getDefaultInstance();
    // A separate connection is used only when both conditions hold. If the flag is set but no
    // transaction is open, the shared default DAO is used.
    if (connectionMgr.isInTransaction(null) && shouldStartNestedTransactionIfPersistNeededAndWeAreAlreadyInATxn)
    {
      holder._con = connectionMgr.getConnectionOutsideTransaction();
      // Binding the DAO to the outside connection makes its writes go outside the caller's
      // transaction.
      holder._dao = (GradebookStudentInfoLayoutDAO)GradebookStudentInfoLayoutDAO.get().withConnection(holder._con);
      holder._isNestedTxn = true;
    }
    else
    {
      holder._dao = _gradebookStudentInfoLayoutDAO;
      holder._isNestedTxn = false;
    }
    return holder;
  }

  public void createStudentInfoLayout(GradebookStudentInfoLayout l) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    // Stores the layout as given, without the default or child course handling of
    // getStudentInfoLayouts.
    _gradebookStudentInfoLayoutDAO.persist(l);
  }

  public void updateStudentInfoLayoutPosition(Id gradebookStudentInfoLayoutId, int position, boolean visible) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    _gradebookStudentInfoLayoutDAO.updateStudentInfoLayoutPosition(gradebookStudentInfoLayoutId, position, visible);
  }

  //
  // PRIVATE METHODS
  //
  private GradebookStudentInfoLayout makeStudentInfoLayout(Id courseId, String attributeName,  int position, boolean visible)
  {
    GradebookStudentInfoLayout lo = new GradebookStudentInfoLayout();
    // A new Id is generated on every call, so two layouts built here never share one.
    lo.setId(Id.newId(GradebookStudentInfoLayout.DATA_TYPE));
    lo.setCourseId(courseId);
    lo.setAttributeName(attributeName);
    lo.setPosition(position);
    lo.setVisible(visible);
    return lo;
  }

  // Private member variables
  private CourseUserInformationDAO _memberDAO = CourseUserInformationDAO.get();
  private GradableItemDAO _gradableItemDAO = GradableItemDAO.get();
  private GradebookStudentInfoLayoutDAO _gradebookStudentInfoLayoutDAO = new GradebookStudentInfoLayoutDAO();
  protected boolean _securityCheck;

  /**
   * Carries the DAO chosen for writes. _con is set and _isNestedTxn is true only for the
   * separate-connection case; otherwise _con stays null.
   */
  private static class GradebookStudentInfoLayoutDAOAndConnectionHolder
  {
    Connection _con;
    GradebookStudentInfoLayoutDAO _dao;
    boolean _isNestedTxn;
  }

}
