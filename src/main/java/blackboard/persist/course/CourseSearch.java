package blackboard.persist.course;

import blackboard.data.BbAttributes;
import blackboard.data.RowStatus;
import blackboard.data.course.Course;
import blackboard.db.BbDatabase;
import blackboard.db.DbType;
import blackboard.db.DbTypeDML;
import blackboard.db.DbTypeFunctions;
import blackboard.db.DbTypeProperties;
import blackboard.db.DbUtil;
import blackboard.persist.Container;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.SearchHelper;
import blackboard.persist.SearchOperator;
import blackboard.persist.course.impl.CourseDbMap;
import blackboard.persist.course.impl.CrossListFilterMode;
import blackboard.persist.impl.AbstractSearchQuery;
import blackboard.persist.impl.BaseSearch;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.IdWrapper;
import blackboard.persist.impl.PagedCTEUnmarshallSelectQuery;
import blackboard.persist.impl.PagedUnmarshallSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.util.CollectionUtils;
import blackboard.util.GeneralUtil;
import blackboard.util.StringUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The search interface for course objects.
 */
@PublicAPI
public class CourseSearch extends BaseSearch
{
  public static final String DATA_SOURCE_KEY_SORT = "dataSourceKey"; //$NON-NLS-1$
  public static final String INSTITUTION_SORT = "institution"; //$NON-NLS-1$
  public static final String DATE_COL_SORT = "dateCol"; //$NON-NLS-1$
  public static final String IDENTIFIER_NAME_SORT = "identifier_name"; //$NON-NLS-1$
  public static final String NAME_IDENTIFIER_SORT = "name_identifier"; //$NON-NLS-1$
  public static final String IDENTIFIER_SORT = "identifier"; //$NON-NLS-1$
  public static final String NAME_SORT = "name"; //$NON-NLS-1$
  public static final String BATCH_UID_SORT = "batchUid"; //$NON-NLS-1$
  public static final String AVAIL_SORT = "avail"; //$NON-NLS-1$
  public static final String TERM_SORT = "termName"; //$NON-NLS-1$

  private Course.ServiceLevel _serviceLevel = Course.ServiceLevel.FULL;

  protected List<SearchParameter> _params = new ArrayList<SearchParameter>();
  private boolean _filterNodeAssociatedCourse = false;
  private boolean _hideDescendantNodeAssociations = false;
  private CrossListFilterMode _crossListFilterMode;
  private String _excludeCourseId;
  private boolean _filterEnabledCourses = false;
  private boolean _filterEnabledOrgs = false;

  /**
   * For a given SearchKey, SearchOperator and a given value, return a CourseSearch that searches for courses on any of
   * the standard "info" criteria. The CourseSearch object represents a query for a page of search results.
   * 
   * @param key
   * @param op
   * @param value
   * @param serviceLevel
   */
  public static CourseSearch getInfoSearch(SearchKey key, SearchOperator op, String value,
      Course.ServiceLevel serviceLevel)
  {
    return SearchHelper.getInfoSearch(key, op, value, serviceLevel);
  }

  /**
   * Search by instructor.
   * 
   * @param op
   * @param value
   * @param serviceLevel
   */
  public static CourseSearch getInstructorSearch(SearchOperator op, String value, Course.ServiceLevel serviceLevel)
  {
    return SearchHelper.getInstructorSearch(op, value, serviceLevel);
  }

  /**
   * Search by date created.
   * 
   * @param op
   * @param value
   * @param serviceLevel
   */
  public static CourseSearch getDateCreatedSearch(SearchOperator op, Date value, Course.ServiceLevel serviceLevel)
  {
    return SearchHelper.getDateCreatedSearch(op, value, serviceLevel);
  }

  /**
   * Searches the courses for a view result listing.
   * 
   * @param key
   * @param op
   * @param value
   * @param dateOp
   * @param createdDate
   * @param serviceLevel
   *          A constant representing only community, only full, or both (null)
   * @return A course search query
   */
  public static CourseSearch getViewCoursesSearch(SearchKey key, SearchOperator op, String value,
      SearchOperator dateOp, Date createdDate, Course.ServiceLevel serviceLevel)
  {

    return SearchHelper.getViewCoursesSearch(key, op, value, dateOp, createdDate, serviceLevel);
  }

  /**
   * Searches the courses for a view result listing, optionally filtering row status. Domain entitlements are checked.
   * 
   * @param key
   * @param op
   * @param value
   * @param dateOp
   * @param createdDate
   * @param serviceLevel
   *          A constant representing only community, only full, or both (null)
   * @param bFilterRowStatus
   *          Filter row status (true/false)?
   * @return A course search query
   */
  public static CourseSearch getViewCoursesSearch(SearchKey key, SearchOperator op, String value,
      SearchOperator dateOp, Date createdDate, Course.ServiceLevel serviceLevel, boolean bFilterRowStatus)
  {
    return getViewCoursesSearch(key, op, value, dateOp, createdDate, serviceLevel, bFilterRowStatus, true);
  }

  /**
   * Searches the courses for a view result listing, optionally filtering row status and domain entitlements.
   * 
   * @param key
   * @param op
   * @param value
   * @param dateOp
   * @param createdDate
   * @param serviceLevel
   *          A constant representing only community, only full, or both (null)
   * @param bFilterRowStatus
   *          Filter row status (true/false)?
   * @param bCheckDomainEntitlement
   *          Filter domain entitlements ?
   * @return A course search query
   */
  public static CourseSearch getViewCoursesSearch(SearchKey key, SearchOperator op, String value,
      SearchOperator dateOp, Date createdDate, Course.ServiceLevel serviceLevel, boolean bFilterRowStatus,
      boolean bCheckDomainEntitlement)
  {
    return SearchHelper.getViewCoursesSearch(key, op, value, dateOp, createdDate, serviceLevel, bFilterRowStatus,
        bCheckDomainEntitlement);
  }

  /**
   * Retrieves all courses persisted in the system.
   * 
   * @param serviceLevel
   *          A constant representing only community, only full, or both (null)
   * @param includeAllRowStatus
   *          If true, then returns courses with all RowStatus values, otherwise returns only those courses with
   *          RowStatus.Enabled
   * @param currentPage
   *          This value is used to calculate the current record offset, given pageSize.
   * @param pageSize
   *          Page size for this query
   * @return A course search query
   */
  public static CourseSearch getAllSearch(Course.ServiceLevel serviceLevel, boolean includeAllRowStatus,
      Integer currentPage, Integer pageSize)
  {
    return SearchHelper.getAllSearch(serviceLevel, includeAllRowStatus, currentPage, pageSize);
  }

  /**
   * Retrieves all courses persisted in the system.
   * 
   * @param serviceLevel
   *          A constant representing only community, only full, or both (null)
   * @param includeAllRowStatus
   *          If true, then returns courses with all RowStatus values, otherwise returns only those courses with
   *          RowStatus.Enabled
   * @param currentOffset
   *          Start at this offset of the result set and on.
   * @param pageSize
   *          Page size for this query
   * @return A course search query
   */
  public static CourseSearch getAllSearchByOffset(Course.ServiceLevel serviceLevel, boolean includeAllRowStatus,
      Integer currentOffset, Integer pageSize)
  {
    return SearchHelper.getAllSearchByOffset(serviceLevel, includeAllRowStatus, currentOffset, pageSize);
  }

  /**
   * Searches the courses and provides the proper categories for a view catalog page.
   * 
   * @param key
   * @param op
   * @param value
   * @param dateOp
   * @param createdDate
   * @param categoryId
   * @param serviceLevel
   *          A constant representing only community, only full, or both (null)
   * @return A course search query
   */
  public static CourseSearch getViewCatalogSearch(SearchKey key, SearchOperator op, String value,
      SearchOperator dateOp, Date createdDate, Id categoryId, Course.ServiceLevel serviceLevel)
  {
    return SearchHelper.getViewCatalogSearch(key, op, value, dateOp, createdDate, categoryId, serviceLevel, null);
  }

  /**
   * Get the list of search parameters
   */
  public List<SearchParameter> getParams()
  {
    return _params;
  }

  /**
   * Sets the search parameters
   * 
   * @param params
   */
  public void setParams(List<SearchParameter> params)
  {
    _params = params;
  }

  /**
   * Gets the service level. See {@link #setServiceLevel(Course.ServiceLevel)} for more details.
   */
  public Course.ServiceLevel getServiceLevel()
  {
    return _serviceLevel;
  }

  /**
   * Sets the service level. By default, it retrieves only full level courses. If it is null, then it will not filter
   * based on service level, thus retrieving full and community courses.
   * 
   * @param serviceLevel
   */
  public void setServiceLevel(Course.ServiceLevel serviceLevel)
  {
    _serviceLevel = serviceLevel;
  }

  /**
   * Creates a CourseSearch object with an empty criteria set, paginated.
   * 
   * @param currentPage
   * @param pageSize
   * @param sortCol
   * @param sortDir
   */
  public CourseSearch(int currentPage, int pageSize, String sortCol, String sortDir)
  {
    // The current context user id is captured now; searches run later still use this user for the
    // domain join.
    _query = new CourseSearchQuery(ContextManagerFactory.getInstance().getContext().getUserId());
    _query.setCurrentPage(currentPage);
    _query.setPageSize(pageSize);
    _query.setUsePaging(true);
    if (StringUtil.notEmpty(sortDir))
    {
      // Any non-empty value other than "ASCENDING" sorts descending.
      _query.setAscending(sortDir.equals("ASCENDING"));
    }
    // An empty sort column falls back to the course identifier.
    _query.setSort(StringUtil.notEmpty(sortCol) ? sortCol : IDENTIFIER_SORT);
  }

  /**
   * Creates a CourseSearch object with an empty criteria set, not paginated.
   * 
   * @param sortCol
   * @param sortDir
   */
  public CourseSearch(String sortCol, String sortDir)
  {
    _query = new CourseSearchQuery(true, ContextManagerFactory.getInstance().getContext().getUserId());
    _query.setUsePaging(false);
    if (StringUtil.notEmpty(sortDir))
    {
      _query.setAscending(sortDir.equals("ASCENDING"));
    }
    _query.setSort(StringUtil.notEmpty(sortCol) ? sortCol : IDENTIFIER_SORT);
  }

  /**
   * Creates a CourseSearch defaulting to lightweight course, no paging, and sorting by course identifier
   */
  public CourseSearch()
  {
    _query = new CourseSearchQuery(ContextManagerFactory.getInstance().getContext().getUserId());
    _query.setUsePaging(false);
    _query.setSort(IDENTIFIER_SORT);
  }

  /**
   * Sets the dbObjectMap to be used for retrieving course objects.
   * 
   * @param dbObjectMap
   *          The dbObjectMap to be used for retrieving course objects.
   */
  public void setDbObjectMap(DbObjectMap dbObjectMap)
  {
    ((CourseSearchQuery) (_query)).setDbObjectMap(dbObjectMap);

  }

  /**
   * Adds the entitlement parameter context. This is very useful if the user is passing in a list of desired courses and
   * you want to make sure each course passed would be able to be retrieved by this user.
   * 
   * @param cs
   */
  public static void addEntitlementParameter(CourseSearch cs)
  {
    cs.addEntitlementParameter();
  }

  /**
   * Adds the row_status parameter when does not want the courses disabled. This must be added if you don't want
   * disabled courses.
   * 
   * @param cs
   */
  public static void addRowStatusParameter(CourseSearch cs)
  {
    cs.addRowStatusParameter();
  }

  /**
   * Changes the sort order to ascending when set to true.
   * 
   * @param ascending
   *          sets the sort order to ascending if true
   */
  public void setAscending(boolean ascending)
  {
    _query.setAscending(ascending);
  }

  /**
   * Sets the page size.
   * 
   * @param pageSize
   *          new page size
   */
  public void setPageSize(int pageSize)
  {
    _query.setPageSize(pageSize);
  }

  /**
   * Sets the current page
   * 
   * @param currentPage
   *          page number
   */
  public void setCurrentPage(int currentPage)
  {
    _query.setCurrentPage(currentPage);
  }

  /**
   * Sets the current record offset
   * 
   * @param currentOffset
   */
  public void setCurrentOffset(int currentOffset)
  {
    _query.setCurrentOffset(currentOffset);
  }

  /**
   * Adds a node parameter where the search will only return courses or organizations that are associated with the given
   * node.
   * 
   * @param nodeId
   *          The Id of an organization or course domain to which the course may be associated
   */
  public void setNodeParameter(Id nodeId)
  {
    SearchParameter nodeParam = new SearchParameter(SearchKey.Node, nodeId, SearchOperator.Equals);
    addParameter(nodeParam);
  }

  /**
   * When set, the search excludes courses or organizations that are associated with any node.
   * 
   * @param filterNodeAssociatedCourse
   *          Filter out the courses or organizations that are associated with a node.
   */
  public void setFilterNodeAssociatedCourse(boolean filterNodeAssociatedCourse)
  {
    _filterNodeAssociatedCourse = filterNodeAssociatedCourse;
  }

  /**
   * Check to see if NodeAssociatedCourse filter is being applied.
   * 
   * @return boolean - True if filter is on, false otherwise
   */
  public boolean filterNodeAssociatedCourse()
  {
    return _filterNodeAssociatedCourse;
  }

  /**
   * Sets the behavior such that the search will filter out courses which are associated with the node or any of its
   * descendants. This filter is defaulted to false.
   * 
   * @param hideDescendantNodeAssociations
   *          the hideDescendantNodeAssociations to set
   */
  public void setHideDescendantNodeAssociations(boolean hideDescendantNodeAssociations)
  {
    _hideDescendantNodeAssociations = hideDescendantNodeAssociations;
  }

  /**
   * Check to see if the descendant node associations should be hidden.
   * 
   * @return True if the descendant node associations should not be returned by the search.
   */
  public boolean isHideDescendantNodeAssociations()
  {
    return _hideDescendantNodeAssociations;
  }

  /**
   * Gets the row count for the current query.
   * 
   * @return the number of rows in the resultset for this CourseSearch, or -1 if there is no query
   */
  public int getRowCount()
  {
    // _query is set by every constructor, so -1 appears only if a subclass clears it.
    if (null != _query)
    {
      return getTotalCount();
    }
    return -1;
  }

  public boolean getUsePaging()
  {
    return _query.isUsePaging();
  }

  public void setUsePaging(boolean usePaging)
  {
    _query.setUsePaging(usePaging);
  }

  /**
   * Adds the entitlement parameter based on the context's current entitlement. This is useful when a user is viewing
   * all the courses of the entire system.
   */
  public void addEntitlementParameter()
  {
    // Organizations need the org view entitlement; everything else, including a search with no
    // service level, the course view entitlement.
    String entitlement = (_serviceLevel == Course.ServiceLevel.COMMUNITY) ? "system.org.VIEW" : "system.course.VIEW";
    SearchParameter param = new SearchParameter(SearchKey.Entitlement, entitlement, null);
    addSearchParameter(param);
  }

  /**
   * Sets the cross-list filter.
   * 
   * @param crossListFilterMode
   */
  public void setCrossListFilter(CrossListFilterMode crossListFilterMode)
  {
    _crossListFilterMode = crossListFilterMode;
  }

  /**
   * Sets a course to exclude from the results. An id that cannot be parsed clears the exclusion.
   * 
   * @param excludeCourseId
   */
  public void setExcludeCourseId(String excludeCourseId)
  {
    if (StringUtil.notEmpty(excludeCourseId))
    {
      PkId pkId;
      try
      {
        // A parse failure clears the exclusion. An empty argument, however, leaves any earlier
        // exclusion in place.
        pkId = (PkId) Id.generateId(Course.DATA_TYPE, excludeCourseId);
        // Only the numeric pk1 is kept because it is concatenated directly into the SQL by
        // buildExcludeCourseIdClause.
        _excludeCourseId = IdWrapper.getPk1AsString(pkId);
      }
      catch (PersistenceException e)
      {
        _excludeCourseId = null;
      }
    }
  }

  /**
   * Adds the row_status = 0 parameter. This indicates that the search will not return any of the RowStatus.Disabled
   * courses or organizations.
   */
  public void addRowStatusParameter()
  {
    internalAddRowStatusParameter(SearchKey.RowStatus);
  }

  /**
   * Adds the row_status = 0 parameter for organizations only. This indicates that the search will not return any of the
   * RowStatus.Disabled organizations.
   */
  public void addOrgRowStatusParameter()
  {
    internalSetFilterEnabledOrgs(true);
  }

  /**
   * Sets whether the search only returns enabled organizations.
   * 
   * @param filterEnabledOrgs
   *          if true, RowStatus.Disabled organizations are not returned
   */
  protected void internalSetFilterEnabledOrgs(boolean filterEnabledOrgs)
  {
    _filterEnabledOrgs = filterEnabledOrgs;
  }

  /**
   * Adds the row_status = 0 parameter for courses only. This indicates that the search will not return any of the
   * RowStatus.Disabled courses.
   */
  public void addCourseRowStatusParameter()
  {
    internalSetFilterEnabledCourses(true);
  }

  /**
   * Sets whether the search only returns enabled courses.
   * 
   * @param filterEnabledCourses
   *          if true, RowStatus.Disabled courses are not returned
   */
  protected void internalSetFilterEnabledCourses(boolean filterEnabledCourses)
  {
    _filterEnabledCourses = filterEnabledCourses;
  }

  private void internalAddRowStatusParameter(SearchKey searchKey)
  {
    // RowStatus 0 is the enabled status; the operator is Equals.
    SearchParameter param = new SearchParameter(searchKey, 0, SearchOperator.Equals);
    addSearchParameter(param);
  }

  /**
   * Adds a search parameter. There are certain custom value types for certain search keys.
   * <p>
   * DateCreated - the value is a Date or a Calendar.
   * <p>
   * CourseId, CourseName, CourseDescription - the values are Strings
   * <p>
   * Instructor - the values are Strings and the operators are applicable
   * 
   * @param param
   */
  public void addSearchParameter(SearchParameter param)
  {
    addParameter(param);
  }

  public PagedUnmarshallSelectQuery getQuery()
  {
    return _query;
  }

  /**
   * Uses a SearchParameter class to encapsulate the search key and the value.
   * 
   * @param param
   */
  public void addParameter(SearchParameter param)
  {
    _params.add(param);
  }

  /**
   * Searches for a specific search parameter
   * 
   * @param paramToFind
   */
  public SearchParameter findSearchParameter(SearchKey paramToFind)
  {
    // Returns the first parameter with that key; later duplicates are ignored.
    if (CollectionUtils.isEmpty(_params))
    {
      return null;
    }

    for (SearchParameter param : _params)
    {
      if (param._key == paramToFind)
      {
        return param;
      }
    }

    return null;
  }

  /**
   * Uses this searchkey to determine how to search this thing
   */
  public enum SearchKey
  {
    CourseId, CourseName, CourseDescription, DataSourceKey, Term, Instructor, DateCreated,

    DurationDateRange, Availability, IsAvailable, IsHonorTermAvailability, CategoryId, RowStatus,

    @Deprecated
    OrgRowStatus,

    @Deprecated
    CourseRowStatus,

    UserInstRole, Entitlement,

    Node, MembershipEnabledCategoryId,

    // The Term PK as opposed to the name of the Term
    TermId,

    BatchUid,

    IsAllowGuests;

    public boolean infoKey()
    {
      // EnumSet.range uses declaration order: CourseId through Instructor are info keys, so
      // reordering the constants changes this.
      return EnumSet.range(CourseId, Instructor).contains(this);
    }
  }

  protected class CourseSearchQuery extends AbstractSearchQuery implements PagedCTEUnmarshallSelectQuery
  {
    String[] _fields = new String[] { "id", "CourseId", "Title", "createdDate", "RowStatus", "Description",
        "ServiceLevelType", "IsAvailable", "AllowGuests", "EnrollmentType", "EnrollmentStartDate", "EnrollmentEndDate",
        "DurationType", "HonorTermAvailablity", "DataSourceId", "StartDate", "EndDate", "NumDaysOfUse", "UltraStatus",
        "BatchUid" };

    /**
     * By default only the listed fields are loaded. The heavyLoad constructor and setDbObjectMap
     * replace this map.
     */
    protected DbObjectMap _map = new FilteredDbObjectMap(CourseDbMap.MAP, _fields);
    protected Id _userId;
    private List<SearchParameter> _entitlementParams;

    public CourseSearchQuery(Id userId)
    {
      _userId = userId;
      _entitlementParams = new ArrayList<SearchParameter>();
    }

    /**
     * Sets the dbObjectMap to be used for retrieving course objects.
     * 
     * @param dbObjectMap
     *          The dbObjectMap to be used for retrieving course objects.
     */
    public void setDbObjectMap(DbObjectMap dbObjectMap)
    {
      _map = dbObjectMap;
    }

    /**
     * @param heavyLoad
     *          if true, the full course map is used instead of the filtered one
     * @param userId
     */
    public CourseSearchQuery(boolean heavyLoad, Id userId)
    {
      this(userId);
      // The full map loads every course column instead of the filtered field list.
      if (heavyLoad)
        _map = CourseDbMap.MAP;
    }

    /**
     * Unmarshaller that peeks at the resultset so that it can set the parentCourseId in the BbAttributes and the
     * IsParentCourseFlag.
     */
    private class CourseExUnmarshaller implements DbUnmarshaller
    {
      private DbUnmarshaller _delegate;
      private ResultSet _myRst;

      public CourseExUnmarshaller(DbUnmarshaller delegate)
      {
        _delegate = delegate;
      }

      public void init(Container container, ResultSet rst)
      {
        // The delegate is initialised first so that it owns the result set cursor; this wrapper
        // only reads extra columns from the row the delegate has just unmarshalled.
        _delegate.init(container, rst);
        _myRst = rst;
      }

      public Object unmarshall() throws SQLException, PersistenceException
      {

        Object obj = _delegate.unmarshall();

        if (obj instanceof Course)
        {
          Course c = (Course) obj;
          BbAttributes attr = c.getBbAttributes();

          // getLong returns 0 for SQL NULL, so the wasNull check that follows is what keeps
          // non-child courses from getting a ParentCourseId.
          long parentPk1 = _myRst.getLong("crsmain_parent_pk1");
          if (!_rst.wasNull())
          {
            attr.setId("ParentCourseId", Id.generateId(Course.DATA_TYPE, parentPk1));
          }

          int isParent = _myRst.getInt("crsmain_is_parent");
          if (!_rst.wasNull())
          {
            attr.setInteger("IsParentCourseFlag", isParent);
          }
        }
        return obj;
      }
    }

    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      return new CourseExUnmarshaller(new DbBbObjectMapUnmarshaller(_map, "cm"));
    }

    public String generateCteClause()
    {
      StringBuilder sql = new StringBuilder();
      sql.append("WITH matching_courses AS ");
      sql.append("( SELECT pk1 FROM course_main cm WHERE ");
      // Every placeholder added while building the raw criteria belongs to this CTE text.
      // Entitlement parameters are only collected here; they become SQL later in
      // generateWhereClause.
      sql.append(buildRawCourseWhereCriteria()).append(" ) ");
      return sql.toString();
    }

    @Override
    public String generateSelectColumns()
    {
      StringBuilder sql = new StringBuilder();
      sql.append("select ").append(_map.getSelectColumnListSql("cm"));
      // crsmain_is_parent is a count of children, not a flag. A course with three cross-listed
      // children yields 3, which is stored as-is in IsParentCourseFlag.
      sql.append(" ,cc.crsmain_parent_pk1 crsmain_parent_pk1, (select count(*) from course_course where crsmain_parent_pk1=cm.pk1) crsmain_is_parent ");
      return sql.toString();
    }

    @Override
    public String generateFromClause()
    {
      StringBuilder sql = new StringBuilder();
      sql.append(" from course_main cm ");
      sql.append(" join ");
      sql.append(" ( ");
      sql.append("      SELECT mc.pk1 /* course itself matches */ ");
      sql.append("        FROM matching_courses mc ");

      // The mode is defaulted here as a side effect, so once this method has run,
      // _crossListFilterMode is never null. The null check in generateWhereClause then always sees
      // a value and applies buildCrossListWhereClause.
      if (_crossListFilterMode == null)
      {
        _crossListFilterMode = CrossListFilterMode.SHOW_ALL;
      }
      // SHOW_ALL has no break, so it falls through into EXCLUDE_CHILDREN. SHOW_ALL therefore
      // unions children, siblings and parents of each match, while EXCLUDE_CHILDREN adds only
      // parents. Any other mode keeps just the matching courses themselves.
      switch (_crossListFilterMode)
      {
        case SHOW_ALL:
          sql.append("   UNION ").append("      SELECT cc.crsmain_pk1          /* child of a match */ ")
              .append("        FROM matching_courses mc ").append("        JOIN course_course cc ")
              .append("          ON cc.crsmain_parent_pk1=mc.pk1").append("   UNION  ")
              .append("      SELECT cc1.crsmain_pk1         /* sibling of a match */ ")
              .append("        FROM matching_courses mc ").append("        JOIN course_course cc ")
              .append("          ON cc.crsmain_pk1=mc.pk1 ").append("        JOIN course_course cc1 ")
              .append("          ON cc1.crsmain_parent_pk1=cc.crsmain_parent_pk1 ")
              .append("         AND cc1.crsmain_pk1<>cc.crsmain_pk1 ");
        case EXCLUDE_CHILDREN:
          sql.append("   UNION  ").append("      SELECT cc.crsmain_parent_pk1   /* parent of a match */ ")
              .append("        FROM matching_courses mc ").append("        JOIN course_course cc ")
              .append("          ON cc.crsmain_pk1=mc.pk1 ");

      }

      // UNION removes duplicate pk1 values, so a course reached through several paths (itself,
      // parent, sibling) joins to course_main only once.
      sql.append(" ) mcp on cm.pk1 = mcp.pk1 ");
      // This left join feeds the crsmain_parent_pk1 column selected in generateSelectColumns.
      // Courses with no course_course row still appear, with a null parent id.
      sql.append(" left join course_course cc on cc.crsmain_pk1=cm.pk1 ");

      return sql.toString();
    }

    @Override
    public String generateWhereClause()
    {
      StringBuilder sql = new StringBuilder();

      // if there is at least one entitlement parameter then
      if (_entitlementParams.size() > 0)
      {
        // The domain clause is an inner join, so it has to come before " where 1 = 1 ". The same
        // applies to the sort joins that follow it.
        buildDomainClause(sql);
      }

      // The sort joins are added only for the sort key that needs them. generateOrderByClause
      // refers to ds and t under the same conditions.
      if (DATA_SOURCE_KEY_SORT.equals(getSort()))
      {
        sql.append(getJoinDataSourceClause());
      }
      else if (TERM_SORT.equals(getSort()))
      {
        sql.append(getJoinTermNameClause());
      }
      // "1 = 1" lets every later condition begin with " AND " without tracking whether it is the
      // first one.
      sql.append(" where 1 = 1 ");

      if (availableCoursesOnly())
      {
        sql
            .append(" AND ( ((cm.honor_term_avail_ind = 'N' or cm.honor_term_avail_ind is null) and "
                + "( cm.available_ind = 'Y'  or ((select CASE WHEN cu.role  !='S' and cu.role  !='U' THEN 'True' ELSE 'False' END  from course_users cu where cu.crsmain_pk1 =cm.pk1  and cu.users_pk1= ? ) ='True'))  ) OR ");
        sql.append("   (cm.honor_term_avail_ind = 'Y' and  ");
        sql.append("       cm.pk1 in (select crsmain_pk1 from course_term ct, term t where ct.term_pk1 = t.pk1 and t.available_ind = 'Y') ) ) ");
        // This binds the user id for the single "?" appended just above. Placeholder order must
        // match the SQL text order.
        addParameter(ContextManagerFactory.getInstance().getContext().getUserId());
      }

      if (filterNodeAssociatedCourse())
      {
        // A null parameter is passed because the filter branch of buildNodeFiltrationClause
        // neither reads the parameter nor binds anything.
        buildNodeFiltrationClause(sql, null);
      }

      if (_filterEnabledCourses || _filterEnabledOrgs)
      {
        buildCourseAndOrgRowStatusClause(sql);
      }

      if (_crossListFilterMode != null)
      {
        buildCrossListWhereClause(sql);
      }

      if (StringUtil.notEmpty(_excludeCourseId))
      {
        buildExcludeCourseIdClause(sql);
      }

      // Always appended last, so every search is restricted by service level. A null level still
      // excludes 'S' rows.
      appendServiceLevelClause(sql);

      return sql.toString();
    }

    /**
     * Appends the conditions that exclude cross-listed courses according to the cross-list filter mode.
     * 
     * @param sql
     */
    private void buildCrossListWhereClause(StringBuilder sql)
    {
      // Child courses are those that appear as crsmain_pk1 in course_course; parents appear as
      // crsmain_parent_pk1.
      String excludeChildCoursesSql = " AND cm.pk1 NOT IN (SELECT crsmain_pk1 FROM course_course) ";
      switch (_crossListFilterMode)
      {
        case EXCLUDE_CROSS_LISTED:
          sql.append(" AND cm.pk1 NOT IN (SELECT crsmain_parent_pk1 FROM course_course) ");
          sql.append(excludeChildCoursesSql);
          break;
        case EXCLUDE_CHILDREN:
          sql.append(excludeChildCoursesSql);
          break;
        default:
      }
    }

    /**
     * Check if the search parameter list contains a Availability parameter, and get its value, else return FALSE.
     * 
     * @return boolean search parameter value, defaulting to FALSE if not present.
     */
    private boolean availableCoursesOnly()
    {
      boolean availableCoursesOnly = false;

      SearchParameter availabilitySearchParameter = findSearchParameter(SearchKey.Availability);
      if (availabilitySearchParameter != null)
      {
        // This assumes an Availability value is a Boolean. A null value would fail on unboxing.
        availableCoursesOnly = (Boolean) availabilitySearchParameter._value;
      }

      return availableCoursesOnly;
    }

    private void buildExcludeCourseIdClause(StringBuilder sql)
    {
      if (StringUtil.notEmpty(_excludeCourseId))
      {
        sql.append(" AND cm.pk1 <> " + _excludeCourseId + " ");
      }
    }

    private StringBuilder buildRawCourseWhereCriteria()
    {
      StringBuilder sql = new StringBuilder();
      boolean first = true;
      String conjunction = " and ";

      for (SearchParameter param : _params)
      {
        // No conjunction is emitted before an Entitlement parameter because it adds nothing to
        // this WHERE text. A conjunction can still precede a parameter that follows one, even
        // though nothing came before it in the SQL.
        if (!first && (param._key != SearchKey.Entitlement))
        {
          sql.append(conjunction);
        }
        switch (param._key)
        {
          case DateCreated:
            buildDateClause(sql, param._op, param._value);
            break;
          case DurationDateRange:
            buildDateInRangeandEnrollmentByDaysClause(sql, param._value);
            break;
          case CourseId:
            buildWhereLikeClause(sql, "course_id", param);
            break;
          case CourseName:
            buildWhereLikeClause(sql, "course_name", param);
            break;
          case CourseDescription:
            buildWhereLikeClause(sql, "course_desc", param);
            break;
          case BatchUid:
            buildWhereLikeClause(sql, "batch_uid", param);
            break;
          case Instructor:
            buildInstructorClause(sql, param);
            break;
          case Availability:
            buildAvailabilityClause(sql, param._value);
            break;
          case IsAvailable:
            buildIsAvailableClause(sql, param._value);
            break;
          case IsHonorTermAvailability:
            buildIsHonorTermClause(sql, param._value);
            break;
          case IsAllowGuests:
            buildIsAllowGuestsClause(sql, param._value);
            break;
          case CategoryId:
            buildCategoryIdClause(sql, param._value);
            break;
          case RowStatus:
            buildRowStatusClause(sql, param._op, param._value);
            break;
          case UserInstRole:
            buildUserInstRoleClause(sql, param._value);
            break;
          case Entitlement:
            // Entitlement search parameters are combined into the inner-join query.
            _entitlementParams.add(param);
            break;
          case MembershipEnabledCategoryId:
            buildMembershipEnabledCategoryIdClause(sql, param._value);
            break;
          case DataSourceKey:
            buildDataSourceClause(sql, param);
            break;
          case Node:
            buildNodeFiltrationClause(sql, param);
            break;
          case Term:
            buildTermClause(sql, param);
            break;
          case TermId:
            buildTermIdClause(sql, param._value);
            break;
          default:
            // unsupported key: remove the trailing conjunction
            if (sql.length() > conjunction.length() && !first && (param._key != SearchKey.Entitlement))
            {
              sql.delete(sql.length() - 1 - conjunction.length(), sql.length());
            }
            break;
        }
        first = false;
      }
      return sql;
    }

    /**
     * Builds a clause wherein the search appended a condition based on a Node ID.
     * 
     * @param sql
     *          The string builder object for the query string.
     * @param param
     *          The search parameter which contains the Node's (PK1) value.
     */
    private void buildNodeFiltrationClause(StringBuilder sql, SearchParameter param)
    {
      // The COMMUNITY level uses the organization collection table; FULL and null both use the
      // course table.
      String collTable = (_serviceLevel == Course.ServiceLevel.COMMUNITY) ? "domain_organization_coll"
          : "domain_course_coll";

      // The filter branch supplies its own leading "and"
      if (filterNodeAssociatedCourse())
      {
        sql.append(" and cm.pk1 not in ( ");
        sql.append(" SELECT distinct d.course_main_pk1 ");
        sql.append(" FROM " + collTable + " d ");
        sql.append(" INNER JOIN mi_node mn ON d.domain_pk1 = mn.domain_pk1 )");
      }
      else
      {
        sql.append(" cm.pk1 in ( ");
        sql.append(" SELECT distinct d.course_main_pk1 ");
        sql.append(" FROM " + collTable + " d ");
        sql.append(" INNER JOIN mi_node mn ON d.domain_pk1 = mn.domain_pk1 ");
        sql.append(" WHERE mn.pk1 = ? ");
        if (isHideDescendantNodeAssociations())
        {
          sql.append(" and mn.domain_pk1 = d.parent_domain_pk1 ");
        }
        sql.append(" ) ");

        // This binds the node pk for "mn.pk1 = ?". A null param here would throw, which is why
        // only the filter branch may be reached with null.
        addParameter(param._value);
      }
    }

    public String getJoinDataSourceClause()
    {
      return " left join data_source ds on ( cm.data_src_pk1 = ds.pk1 ) ";
    }

    public String getJoinTermNameClause()
    {

      // left join allows instances where one or more course does not have an associated term.
      return " left join course_term ct on cm.pk1 = ct.crsmain_pk1 left join (select pk1, name from term) t on ct.term_pk1 = t.pk1 ";
    }

    private void buildDomainClause(StringBuilder sql)
    {

      StringBuilder orClause = new StringBuilder(" (");
      boolean first = true;

      String domainView;
      if (_serviceLevel == Course.ServiceLevel.COMMUNITY)
      {
        domainView = "domain_organization_vw";
      }
      else
      {
        domainView = "domain_course_vw";
      }

      // The user id is bound before the loop because "udv.user_pk1 = ?" is written after the
      // entitlement placeholders in orClause. The order of the bind calls therefore follows the
      // loop, not the SQL text.
      addParameter(_userId);
      for (SearchParameter param : _entitlementParams)
      {
        if (first)
        {
          orClause.append("sre.entitlement_uid = ? ");
          first = false;
        }
        else
        {
          orClause.append("or sre.entitlement_uid = ? ");
        }
        addParameter(param._value);
      }

      orClause.append(")");

      // Inner join on the courses/orgs in the user's domains whose system role grants any of the entitlements
      sql.append(" inner join ( ");
      sql.append(" select DISTINCT dcv.course_main_pk1 from " + domainView + " dcv, "
          + "user_domain_vw udv, system_roles_entitlement sre ");
      sql.append(" where udv.user_pk1 = ? and udv.domain_pk1 = dcv.domain_pk1 ");

      sql.append(" and udv.system_role = sre.system_role and ").append(orClause.toString());

      // A null service level unions the organization view so that courses and organizations are
      // both covered. The user id and every entitlement value are bound a second time for the
      // repeated placeholders.
      if (_serviceLevel == null)
      {
        sql.append(" UNION ");
        sql.append(" select DISTINCT dcv.course_main_pk1 from domain_organization_vw dcv, "
            + "user_domain_vw udv, system_roles_entitlement sre ");
        sql.append(" where udv.user_pk1 = ? and udv.domain_pk1 = dcv.domain_pk1 ");

        sql.append(" and udv.system_role = sre.system_role and ").append(orClause.toString());
        addParameter(_userId);
        for (SearchParameter param : _entitlementParams)
        {
          addParameter(param._value);
        }
      }

      sql.append(") d on cm.pk1=d.course_main_pk1 ");

    }

    private void buildWhereLikeClause(StringBuilder sql, String field, SearchParameter param)
    {
      String stringValue = (String) param._value;

      boolean first = true;
      String[] result = null;

      switch (param._op)
      {
        case Contains:
          switch (param._key)
          {
            case CourseId:
              // if it's a containment search, then just make sure it's space delimited.
              StringTokenizer spaceToker = new StringTokenizer(stringValue, " ");
              // A value of only spaces yields zero tokens, leaving result null, so it falls back
              // to a single LIKE on the whole value.
              if (spaceToker.countTokens() == 0)
                break;

              // Example: "BIO 101" becomes ["BIO", "101"], giving two LIKE conditions joined by
              // "and", so each token must match somewhere in the id.
              result = new String[spaceToker.countTokens()];
              for (int k = 0; spaceToker.hasMoreTokens(); k++)
              {
                result[k] = spaceToker.nextToken();
              }
              break;
            default:
              result = null;
              break;
          }
          break;
        default:
          result = null;
          break;
      }

      DbType dbType = getBbDatabase().getType();
      DbTypeProperties dbProperties = dbType.getProperties();
      DbTypeDML dml = dbType.getDML();

      if (result == null)
      {
        // Case-sensitive databases match course ids against the stored lower_course_id column. The
        // value is lower-cased below so that both sides agree.
        if (param._key == SearchKey.CourseId && dbProperties.isCaseSensitive())
        {
          sql.append(" ");
          sql.append(dml.like("lower_course_id", false, true, true));
          sql.append(" ");
        }
        else if (param._key == SearchKey.CourseDescription && dbProperties.isCaseSensitive())
        {
          // search against the large description field - needs to skip the conversion to lowercase in the leading
          // wildcard
          // case, so we add false parameteric value for the skip leading wildcard arg.
          sql.append(" ");
          sql.append(dml.like(field, true, false, true));
          sql.append(" ");
        }
        else
        {
          sql.append(dml.like(field, dbProperties.isCaseSensitive(), true, true));
        }
        // Lower-casing is done before escaping, so the escape characters added by
        // escapeLikeWildcards are not altered.
        if (dbProperties.isCaseSensitive())
          stringValue = stringValue.toLowerCase();
        stringValue = dml.escapeLikeWildcards(stringValue);
        // formatValue applies the operator's wildcard pattern after escaping, so the user's own %
        // and _ stay literal.
        addParameter(param._op.formatValue(stringValue));
      }
      else
      {
        // the case of we split into multiple, like tokenizing
        for (int j = 0; j < result.length; j++)
        {
          if (!first)
          {
            sql.append(" and ");
          }

          if (param._key == SearchKey.CourseId && dbProperties.isCaseSensitive())
          {
            sql.append(" ");
            sql.append(dml.like("lower_course_id", false, true, true));
            sql.append(" ");
          }
          else if (param._key == SearchKey.CourseDescription && dbProperties.isCaseSensitive())
          {
            // search against the large description field - needs to skip the conversion to lowercase in the leading
            // wildcard
            // case, so we add false parameteric value for the skip leading wildcard arg.
            sql.append(" ");
            sql.append(dml.like(field, true, false, true));
            sql.append(" ");
          }
          else
          {
            sql.append(dml.like(field, dbProperties.isCaseSensitive(), true, true));
          }
          if (dbProperties.isCaseSensitive())
            result[j] = result[j].toLowerCase();

          result[j] = dml.escapeLikeWildcards(result[j]);
          addParameter(param._op.formatValue(result[j]));
          first = false;
        }
      }
    }

    private void buildDataSourceClause(StringBuilder sql, SearchParameter param)
    {
      // NotBlank only tests for any data source and binds no parameter.
      if (param._op == SearchOperator.NotBlank)
      {
        sql.append("cm.data_src_pk1 is not null ");
      }
      else
      {
        sql.append("cm.data_src_pk1 in ( select pk1 from data_source where ");
        buildWhereLikeClause(sql, "batch_uid", param);
        sql.append(" ) ");
      }
    }

    private void buildInstructorClause(StringBuilder sql, SearchParameter param)
    {
      // buildWhereLikeClause is called three times, so user_id, firstname and lastname each bind
      // their own copy of the value, in that order.
      sql.append(" cm.pk1 in (select crsmain_pk1 from course_users cu, users u, course_roles cr where ");
      sql.append(" cu.users_pk1 = u.pk1 and cu.role = cr.course_role and cr.act_as_instructor_ind ='Y' and ( ");
      buildWhereLikeClause(sql, "user_id", param);
      sql.append(" or ");
      buildWhereLikeClause(sql, "firstname", param);
      sql.append(" or ");
      buildWhereLikeClause(sql, "lastname", param);
      sql.append(") ) ");
    }

    private void buildDateClause(StringBuilder sql, SearchOperator op, Object value)
    {
      Date date;
      // Only Date and Calendar are accepted. Any other type, including null, throws before any SQL
      // is appended.
      if (value instanceof Date)
        date = (Date) value;
      else if (value instanceof Calendar)
        date = ((Calendar) value).getTime();
      else
        throw new IllegalArgumentException("Unexpected type for date.");

      // java.sql.Date is built from the instant; the comparison operator decides whether rows
      // created on that day are included.
      java.sql.Date sqlDate = new java.sql.Date(date.getTime());

      switch (op)
      {
        // IsNull appends no placeholder, so no value is bound even though a date was still
        // required above.
        case IsNull:
          sql.append("cm.dtcreated is null ");
          break;
        case Equals:
          sql.append("cm.dtcreated = ? ");
          addParameter(sqlDate);
          break;
        case LessThan:
          sql.append("cm.dtcreated < ? ");
          addParameter(sqlDate);
          break;
        case GreaterOrEquals:
          sql.append("cm.dtcreated >= ? ");
          addParameter(sqlDate);
          break;
        default:
          // Assume GreaterThan
          sql.append("cm.dtcreated > ? ");
          addParameter(sqlDate);
      }
    }

    private void buildDateInRangeandEnrollmentByDaysClause(StringBuilder sql, Object value)
    {
      String now = _bbDatabase.getType().getFunctions().now();

      sql.append(" (((cm.DURATION='D' and (select CASE WHEN "
          + _bbDatabase.getType().getFunctions().timestampNotOlderThanNDays(now, "cm.days_of_use", "cu.enrollment_date")
          + " THEN 'True' ELSE 'False' END  from course_users cu where cu.crsmain_pk1 =cm.pk1  and cu.users_pk1= ? ) ='True')");
      sql.append(" ) OR  (cm.DURATION!='D' and cm.duration <> 'T' and ");
      sql.append(getIsDateInRangeFunction(_bbDatabase, "start_date", "end_date"));
      sql.append(" ) OR ");
      sql.append("(cm.duration = 'T' and "); // duration is governed by the term
      sql.append("cm.pk1 in (select crsmain_pk1 from course_term ct, term t where ct.term_pk1 = t.pk1 and ");
      sql.append(getIsDateInRangeFunction(_bbDatabase, "t.start_date", "t.end_date"));
      sql.append(")) OR ");
      sql.append("  ( (select CASE WHEN cu.role  !='S' and cu.role  !='U' THEN 'True' ELSE 'False' END  "
          + "from course_users cu where "
          + "cu.crsmain_pk1 =cm.pk1  and cu.users_pk1= ? ) ='True') )");

      addParameter(value);
      addParameter(value);

    }

    private StringBuilder getIsDateInRangeFunction(BbDatabase bbDatabase, String startDate, String endDate)
    {
      StringBuilder sql = new StringBuilder();

      DbTypeFunctions functions = bbDatabase.getType().getFunctions();

      // Some databases need the schema name before a user function; is_date_in_range is then
      // qualified with it.
      if (functions.requiresSchemaNameForUserFunctions())
      {
        sql.append(functions.getSchemaNameForUserFunctions()).append(".");
      }
      sql.append("is_date_in_range( ").append(startDate).append(", ").append(endDate).append(", ");
      sql.append(functions.now()).append(" ) = 'Y'");

      return sql;
    }

    /**
     * Throws an exception if an {@link SearchKey#IsHonorTermAvailability} or {@link SearchKey#IsAvailable} search key
     * is used with the {@link SearchKey#Availability} search key.
     * 
     * @param exclusion
     *          The exclusive search key.
     */
    private void assertExclusiveToAvailability(SearchKey exclusion)
    {
      SearchParameter sp = findSearchParameter(SearchKey.Availability);
      // Only an Availability parameter with a non-null value conflicts; a null-valued one is
      // allowed alongside these keys.
      if (sp != null && sp.getValue() != null)
      {
        throw new UnsupportedOperationException(String.format(
            "Searching using both SearchKey %s and SearchKey Availability is not supported.", exclusion.toString()));
      }
    }

    private void buildIsHonorTermClause(StringBuilder sql, Object value)
    {
      assertExclusiveToAvailability(SearchKey.IsHonorTermAvailability);
      // Null searches for rows with no honor-term flag, rather than being turned into 'N'.
      if (value == null)
      {
        sql.append("   cm.honor_term_avail_ind IS NULL ");
      }
      else
      {
        sql.append("   cm.honor_term_avail_ind = ? ");
        addParameter(DbUtil.booleanToYN((Boolean) value));
      }
    }

    private void buildIsAvailableClause(StringBuilder sql, Object value)
    {
      assertExclusiveToAvailability(SearchKey.IsAvailable);
      if (value == null)
      {
        // This is here because the value is already constrained to not NULL by a NOT NULL constraint in the schema.
        throw new IllegalArgumentException(
            "CourseSearch cannot search for course_main.available_ind IS NULL because that column is constrained to be not null.");
      }
      else
      {
        sql.append("   cm.available_ind = ? ");
        addParameter(DbUtil.booleanToYN((Boolean) value));
      }
    }

    private void buildIsAllowGuestsClause(StringBuilder sql, Object value)
    {
      // Allow-guests has no null-column search, so a missing value is rejected.
      if (value == null)
      {
        throw new IllegalArgumentException("Value not specified for the IsAllowGuests search parameter");
      }
      else
      {
        sql.append("   cm.allow_guest_ind = ? ");
        addParameter(DbUtil.booleanToYN((Boolean) value));
      }
    }

    private void buildAvailabilityClause(StringBuilder sql, Object value)
    {
      sql
          .append(" ( ( (cm.honor_term_avail_ind = 'N' or cm.honor_term_avail_ind is null) and "
              + "(cm.available_ind = ?   or ((select CASE WHEN cu.role  !='S' "
              + "and cu.role  !='U' THEN 'True' ELSE 'False' END  from course_users cu where "
              + "cu.crsmain_pk1 =cm.pk1  and cu.users_pk1= ? ) ='True')  )  ) OR ");
      sql.append("   (cm.honor_term_avail_ind = 'Y' and  ");
      sql
          .append("       cm.pk1 in (select crsmain_pk1 from course_term ct, term t where ct.term_pk1 = t.pk1 and t.available_ind = ?) ) ) ");

      // The binding order is availability flag, user id, then term availability flag, matching the
      // three "?" in text order. A null value would fail in the Boolean cast or booleanToYN.
      addParameter(DbUtil.booleanToYN((Boolean) value));
      addParameter(ContextManagerFactory.getInstance().getContext().getUserId());
      addParameter(DbUtil.booleanToYN((Boolean) value));
    }

    private void buildCategoryIdClause(StringBuilder sql, Object value)
    {
      // With no service level the method appends an always-true condition, because
      // buildRawCourseWhereCriteria may already have added a conjunction before it.
      if (_serviceLevel == null)
      {
        // no service level: no category condition is added
        sql.append(" 1 = 1 ");
        return;
      }
      if (_serviceLevel == Course.ServiceLevel.FULL)
      {
        sql.append(" cm.pk1 in (select crsmain_pk1 from gateway_course_categories where gatewaycat_pk1 = ?)");
      }
      else
      {
        sql.append(" cm.pk1 in (select crsmain_pk1 from community_course_categories where " + "commcat_pk1 = ?)");
      }
      addParameter(value);
    }

    private void buildMembershipEnabledCategoryIdClause(StringBuilder sql, Object value)
    {
      if (_serviceLevel == null)
      {
        // no service level: no category condition is added
        sql.append(" 1 = 1 ");
        return;
      }
      if (_serviceLevel == Course.ServiceLevel.FULL)
      {
        sql
            .append(" cm.pk1 in (select crsmain_pk1 from gateway_course_categories where gatewaycat_pk1 = ? and row_status=0)");
      }
      else
      {
        sql
            .append(" cm.pk1 in (select crsmain_pk1 from community_course_categories where commcat_pk1 = ? and row_status=0)");
      }
      addParameter(value);
    }

    private void buildRowStatusClause(StringBuilder sql, SearchOperator op, Object value)
    {
      // A null operator is treated as Equals, which is how addRowStatusParameter and
      // addEntitlementParameter build their parameters.
      if (op == null)
      {
        op = SearchOperator.Equals;
      }

      switch (op)
      {
        case Equals:
          sql.append("cm.row_status = ? ");
          break;
        case NotEquals:
          sql.append("cm.row_status <> ? ");
          break;
        default:
          throw new IllegalArgumentException("SearchOperator for RowStatus must be one of { Equals, " + "NotEquals } "
              + "but found " + op.name());
      }
      // RowStatus enums are bound by ordinal; other values, such as the 0 from
      // internalAddRowStatusParameter, are bound unchanged.
      if (value instanceof RowStatus)
      {
        addParameter(((RowStatus) value).ordinal());
      }
      else
        addParameter(value);
    }

    /**
     * Used to help build row status and service level clauses.
     * 
     * @param sql
     * @param enabledOnly
     * @param serviceLevel
     */
    private void buildServiceLevelRowStatusClause(StringBuilder sql, boolean enabledOnly, String serviceLevel)
    {
      if (enabledOnly)
      {
        sql.append(" ( ");
        // Binds 0 so that only enabled rows of this service level pass. This adds a parameter in
        // generateWhereClause order.
        buildRowStatusClause(sql, SearchOperator.Equals, 0);
        sql.append("   and service_level = '" + serviceLevel + "' ");
        sql.append(" ) ");
      }
      else
      {
        sql.append(" service_level = '" + serviceLevel + "' ");
      }
    }

    /**
     * Used to help build row status and service level clauses. Builds an OR clause over the course and organization
     * service levels, each optionally restricted to enabled rows.
     * 
     * @param sql
     */
    private void buildCourseAndOrgRowStatusClause(StringBuilder sql)
    {

      // Both service levels are ORed together, so restricting courses to enabled rows still lets
      // organizations of any status through unless _filterEnabledOrgs is set too.
      sql.append(" and ( ");
      buildServiceLevelRowStatusClause(sql, _filterEnabledCourses, "F");
      sql.append("       or ");
      buildServiceLevelRowStatusClause(sql, _filterEnabledOrgs, "C");
      sql.append(" ) ");
    }

    private void buildUserInstRoleClause(StringBuilder sql, Object value)
    {
      if (_serviceLevel == null)
      {
        // no service level: no role condition is added
        sql.append(" 1 = 1 ");
        return;
      }

      // If the course is not in a category, we consider it accessible.
      // Else we accept it if it has (1) available=yes (2) not restricted
      // or (3) restricted but the user has the role.

      if (_serviceLevel == Course.ServiceLevel.FULL)
      {
        sql.append(" ( ( cm.pk1 not in (");
        sql.append("       select crsmain_pk1 from gateway_course_categories ) )");
        sql.append("   OR");
        sql.append("   ( cm.pk1 IN (");
        sql.append("       select crm.pk1");
        sql.append("         from course_main crm, ");
        sql.append("              gateway_course_categories gcc,");
        sql.append("              gateway_categories gc");
        sql.append("        where crm.pk1 = gcc.crsmain_pk1");
        sql.append("              and gcc.gatewaycat_pk1 = gc.pk1");
        sql.append("              and gc.row_status = 0");
        sql.append("              and gc.available_ind = 'Y'");
        sql.append("              and");
        sql.append("             ( gc.restrict_ind = 'N'");
        sql.append("               OR");
        sql.append("               ( SELECT count(*)");
        sql.append("                 FROM gateway_categories_roles gcr");
        sql.append("                 WHERE gcr.gateway_categories_pk1 = gc.pk1");
        sql.append("                       AND gcr.institution_roles_pk1 IN");
        sql.append("                         ( SELECT institution_roles_pk1");
        sql.append("                             FROM users u");
        sql.append("                             WHERE u.pk1 = ?");
        sql.append("                             UNION");
        sql.append("                             SELECT institution_roles_pk1");
        sql.append("                             FROM user_roles ur");
        sql.append("                             WHERE ur.users_pk1 = ? )");
        sql.append("                     ) > 0");
        sql.append("              ) " + ") ) )");
      }
      else
      {
        sql.append(" ( ( cm.pk1 not in (");
        sql.append("       select crsmain_pk1 from community_course_categories ) )");
        sql.append("   OR");
        sql.append("   ( cm.pk1 IN (");
        sql.append("       select crm.pk1");
        sql.append("         from course_main crm, ");
        sql.append("              community_course_categories ccc,");
        sql.append("              community_categories cc");
        sql.append("        where crm.pk1 = ccc.crsmain_pk1");
        sql.append("               and ccc.commcat_pk1 = cc.pk1");
        sql.append("              and cc.row_status = 0");
        sql.append("              and cc.available_ind = 'Y'");
        sql.append("              and");
        sql.append("             ( cc.restrict_ind = 'N'");
        sql.append("               OR");
        sql.append("               ( SELECT count(*)");
        sql.append("                 FROM community_categories_roles ccr");
        sql.append("                 WHERE ccr.community_categories_pk1 = cc.pk1");
        sql.append("                       AND ccr.institution_roles_pk1 IN");
        sql.append("                         ( SELECT institution_roles_pk1");
        sql.append("                             FROM users u");
        sql.append("                             WHERE u.pk1 = ?");
        sql.append("                             UNION");
        sql.append("                             SELECT institution_roles_pk1");
        sql.append("                             FROM user_roles ur");
        sql.append("                             WHERE ur.users_pk1 = ? ) )");
        sql.append("                     > 0 )");
        sql.append("             ) ) )");
      }
      // The value fills both "?" placeholders: users.pk1 and user_roles.users_pk1. It is expected
      // to be a user id.
      addParameter(value);
      addParameter(value);
    }

    private void buildTermClause(StringBuilder sql, SearchParameter param)
    {
      sql.append(" cm.pk1 in (select crsmain_pk1 from course_term ct, term t where ");
      sql.append(" ct.term_pk1 = t.pk1 and ( ");

      buildWhereLikeClause(sql, "name", param);
      sql.append(") ) ");
    }

    private void buildTermIdClause(StringBuilder sql, Object value)
    {
      // Binds the term's primary key rather than its name; use Term for name matching.
      sql.append(" ( cm.pk1 in (select crsmain_pk1 from course_term where term_pk1 = ?) )");
      addParameter(value);
    }

    protected void appendServiceLevelClause(StringBuilder sql)
    {
      if (_serviceLevel == Course.ServiceLevel.FULL)
      {
        sql.append(" and service_level = 'F' ");
      }
      else if (_serviceLevel == Course.ServiceLevel.COMMUNITY)
      {
        sql.append(" and service_level = 'C' ");
      }
      else
      {
        // A null service level matches full and community rows but never 'S'.
        sql.append(" and service_level <> 'S'  ");
      }
    }

    protected String generateOrderByClause()
    {
      StringBuilder sql = new StringBuilder();
      if (!AVAIL_SORT.equals(getSort()))
      {
        if (NAME_SORT.equals(getSort()))
        {
          sql.append("order by cm.course_name ");
        }
        else if (IDENTIFIER_SORT.equals(getSort()))
        {
          sql.append("order by cm.course_id");
        }
        else if (NAME_IDENTIFIER_SORT.equals(getSort()))
        {

          sql.append("order by cm.course_name, cm.course_id ");
        }
        else if (IDENTIFIER_NAME_SORT.equals(getSort()))
        {
          sql.append("order by cm.course_id, cm.course_name ");
        }
        else if (BATCH_UID_SORT.equals(getSort()))
        {
          sql.append("order by cm.batch_uid ");
        }
        else if (DATE_COL_SORT.equals(getSort()))
        {
          sql.append("order by cm.dtcreated");
        }
        else if (INSTITUTION_SORT.equals(getSort()))
        {
          // Courses with no institution name sort under the local institution name. Doubling
          // single quotes keeps that name inside the N'...' literal.
          String localInstitutionName = GeneralUtil.getLocalInstitutionName();
          if (localInstitutionName != null)
          {
            // quote for the SQL string literal
            localInstitutionName = localInstitutionName.replace("'", "''");
          }
          // A null name is appended as the text "null".
          sql.append(" order by case when cm.institution_name is null then N'");
          sql.append(localInstitutionName);
          sql.append("' else cm.institution_name end ");
        }
        else if (DATA_SOURCE_KEY_SORT.equals(getSort()))
        {
          sql.append(" order by ds.batch_uid ");
        }
        else if (TERM_SORT.equals(getSort()))
        {

          // term column already joined. So order by the term name.
          sql.append(" order by t.name ");
        }
        else
        {
          // default to name sorting
          sql.append("order by cm.course_name ");
        }

        if (!isAscending())
        {
          sql.append(" desc ");
        }
      }
      /* This is for AVAILABLE sorting */
      else if (AVAIL_SORT.equals(getSort()))
      {
        sql.append(SearchHelper.generateOrderByStatusClause("cm", "row_status", "available_ind", isAscending()));
      }
      return sql.toString();
    }
  }

  public static class SearchParameter
  {
    private final SearchKey _key;
    private final Object _value;
    private final SearchOperator _op;

    public SearchParameter(SearchKey key, Object value, SearchOperator op)
    {
      _key = key;
      _value = value;
      _op = op;
    }

    public SearchKey getKey()
    {
      return _key;
    }

    public Object getValue()
    {
      return _value;
    }

    public SearchOperator getOperator()
    {
      return _op;
    }
  }

  /**
   * @deprecated no longer supported
   */
  @Deprecated
  public static CourseSearch getViewCoursesSearch(SearchKey key, SearchOperator op, String value,
      SearchOperator dateOp, Date createdDate, Course.ServiceLevel serviceLevel, boolean bFilterRowStatus,
      boolean bCheckDomainEntitlement, boolean extraEmarketplaceParams)
  {
    // Always returns null; callers must use the other overloads.
    return null;
  }

  /**
   * @deprecated no longer supported
   */
  @Deprecated
  public void addEmarketPlaceEntitlementParameter()
  {
    return;
  }

  /**
   * @deprecated no longer supported
   */
  @Deprecated
  public static void addEmarketPlaceEntitlementParameter(CourseSearch coursesearch)
  {
    return;
  }
}
