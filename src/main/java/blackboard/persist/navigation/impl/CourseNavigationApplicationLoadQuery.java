/*
 * Reads every tool of one kind together with one course's settings for it. prepareStatement builds
 * one SELECT that left-joins application to that course's course_application row. It then narrows
 * the rows by tool kind, origin, visibility and whether the course menu already links to the tool,
 * binding the course id once or twice. processRow turns each row into a
 * SimpleCourseNavigationApplication, using the course's label and flags where a course row exists
 * and the tool's defaults where it does not.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.navigation.SimpleCourseNavigationApplication;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.IdWrapper;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.navigation.NavigationApplicationDbLoader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Loads the tools (applications) of one kind with their settings in a course: the course's own
 * settings (course_application) where it has them, the tool's defaults otherwise.
 */
public class CourseNavigationApplicationLoadQuery extends SelectQuery
{
  private final Id _courseId;
  private final NavigationApplicationDbLoader.Type _type;
  /**
   * Only BB, PLUGIN and PROXYTOOL add an origin clause; null or any other value returns tools of
   * every origin.
   */
  private final NavigationApplicationDbLoader.Filter _filter;
  private final boolean _forCourseMenu;
  private final boolean _excludeInUseItems;

  public CourseNavigationApplicationLoadQuery(Id courseId, NavigationApplicationDbLoader.Type type,
      NavigationApplicationDbLoader.Filter filter)
  {
    this(courseId, type, filter, false, false);
  }

  /**
   * @param forCourseMenu only tools visible in the course
   * @param excludeInUseItems leave out tools the course menu already links to
   */
  public CourseNavigationApplicationLoadQuery(Id courseId, NavigationApplicationDbLoader.Type type,
      NavigationApplicationDbLoader.Filter filter, boolean forCourseMenu, boolean excludeInUseItems)
  {
    _courseId = courseId;
    _type = type;
    _filter = filter;
    _forCourseMenu = forCourseMenu;
    _excludeInUseItems = excludeInUseItems;
  }

  @Override
  protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException
  {
    StringBuilder sql = new StringBuilder();
    sql.append("SELECT a.application, a.label, a.can_allow_guest_ind, a.can_allow_observer_ind, a.plugins_pk1,");
    sql.append(" a.proxy_tools_pk1, ca.pk1, ca.label, ca.enable_ind, ca.visible_ind, ca.allow_guest_ind, ca.allow_observer_ind");
    // The course condition sits in the ON clause, not in WHERE. A tool with no course_application
    // row for this course therefore still comes back, with every ca column null. This ? is always
    // parameter 1.
    sql.append(" FROM application a LEFT JOIN course_application ca ON ca.application = a.application AND ca.crsmain_pk1 = ?");
    // A null _type throws NullPointerException here; any value other than COURSE, ORG or GROUP
    // selects system tools.
    switch (_type)
    {
      case COURSE:
        sql.append(" WHERE a.course_tool_ind = 'Y'");
        break;
      case ORG:
        sql.append(" WHERE a.org_tool_ind = 'Y'");
        break;
      case GROUP:
        sql.append(" WHERE a.group_tool_ind = 'Y'");
        break;
      default:
        sql.append(" WHERE a.system_tool_ind = 'Y'");
    }
    if (_filter == NavigationApplicationDbLoader.Filter.BB)
    {
      sql.append(" AND a.plugins_pk1 IS NULL AND a.proxy_tools_pk1 IS NULL");
    }
    else if (_filter == NavigationApplicationDbLoader.Filter.PLUGIN)
    {
      sql.append(" AND a.plugins_pk1 IS NOT NULL");
    }
    else if (_filter == NavigationApplicationDbLoader.Filter.PROXYTOOL)
    {
      sql.append(" AND a.proxy_tools_pk1 IS NOT NULL");
    }
    if (_forCourseMenu)
    {
      // A null visible_ind (no course row) counts as 'Y' and passes, while a stored 'N' drops the
      // row.
      sql.append(" AND COALESCE(ca.visible_ind, 'Y') = 'Y'");
    }
    if (_excludeInUseItems)
    {
      // Drops a tool when any course_toc entry of this course points, through its internal handle,
      // at a navigation item of that tool; this ? becomes parameter 2.
      sql.append(" AND NOT EXISTS (SELECT 1 FROM course_toc t JOIN navigation_item n ON n.internal_handle = t.internal_handle");
      sql.append(" WHERE t.crsmain_pk1 = ? AND n.application = a.application)");
    }
    // Rows are sorted by the default label, so a course's own label does not change a tool's
    // position.
    sql.append(" ORDER BY a.label");
    PreparedStatement stmt = con.prepareStatement(sql.toString());
    Bb5Util.setId(stmt, 1, _courseId);
    // Bound only when the subquery was appended, so the bound values always match the
    // placeholders.
    if (_excludeInUseItems)
    {
      Bb5Util.setId(stmt, 2, _courseId);
    }
    return stmt;
  }

  @Override
  protected void processRow(ResultSet rst) throws SQLException, PersistenceException
  {
    // Column 7 is ca.pk1. getLong gives 0 for SQL NULL, so wasNull, which reports on the last
    // column read, must follow it directly; a tool with no course row gets the id "0".
    long appPk1 = rst.getLong(7);
    String appId = rst.wasNull() ? "0" : Long.toString(appPk1);
    // Column 8 is the course's label; when it is null, the default label from column 2 is used.
    String courseLabel = rst.getString(8);
    SimpleCourseNavigationApplication app = new SimpleCourseNavigationApplication(appId, rst.getString(1), _type,
        courseLabel != null ? courseLabel : rst.getString(2), IdWrapper.getPk1AsString(_courseId));
    app.setCanAllowGuest("Y".equals(rst.getString(3)));
    app.setCanAllowObserver("Y".equals(rst.getString(4)));
    long pluginId = rst.getLong(5);
    app.setPluginId(rst.wasNull() ? null : Long.toString(pluginId));
    long proxyToolId = rst.getLong(6);
    app.setProxyToolId(rst.wasNull() ? null : Long.toString(proxyToolId));
    // Enabled and visible are true unless the column holds 'N', so a tool with no course row is
    // enabled and visible. The guest and observer settings below need an explicit 'Y', so a null
    // makes them false.
    app.setEnabled(!"N".equals(rst.getString(9)));
    app.setVisible(!"N".equals(rst.getString(10)));
    app.setAllowGuest("Y".equals(rst.getString(11)));
    app.setAllowObserver("Y".equals(rst.getString(12)));
    addResult(app);
  }
}
