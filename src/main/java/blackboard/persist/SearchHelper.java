package blackboard.persist;

import blackboard.data.course.Course;
import blackboard.persist.course.CourseCatalogSearch;
import blackboard.persist.course.CourseSearch;
import blackboard.persist.user.UserSearch;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.course.CourseEntitlement;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.util.StringUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Frequently used search functions.
 */
public class SearchHelper
{
  /**
   * Get a UserSearch instance representing a search on User name.
   *
   * @param key
   *          User field to search on.
   * @param op
   *          Search operator.
   * @param value
   *          Name to search for.
   * @param currentPage
   *          Current page for paging behavior.
   * @param pageSize
   *          Page size for paging behavior.
   * @param sortCol
   *          Column to order search results by.
   * @param sortDir
   *          ASC or DESC
   * @return The search to execute.
   */
  public static UserSearch getNameSearch(UserSearch.SearchKey key, SearchOperator op, String value, int currentPage, int pageSize, String sortCol, String sortDir)
  {
    // Every user search built here ends with the entitlement filter, so callers never get an
    // unrestricted user query; keep that call last in any new factory.
    final UserSearch us = new UserSearch(currentPage, pageSize, sortCol, sortDir);
    us.setNameParameter(key, op, value);
    us.setEntitlementParameter();
    return us;
  }

  /**
   * Get a UserSearch instance representing a search on User name.
   *
   * @param key
   *          User field to search on.
   * @param op
   *          Search operator.
   * @param value
   *          Name to search for.
   * @return The search to execute.
   */
  public static UserSearch getNameSearch(UserSearch.SearchKey key, SearchOperator op, String value)
  {
    // Without paging arguments the search uses the default constructor, so paging and sort order
    // are whatever UserSearch defaults to.
    final UserSearch us = new UserSearch();
    us.setNameParameter(key, op, value);
    us.setEntitlementParameter();
    return us;
  }

  /**
   * Get a UserSearch instance representing a search on User role.
   *
   * @param strInstRoleIds
   *          List of InstitutionRole String values.
   * @return The search to execute.
   */
  public static UserSearch getRoleSearch(List<String> strInstRoleIds)
  {
    // The list is passed through as given; what an empty or null list matches is decided by
    // UserSearch.
    final UserSearch us = new UserSearch();
    us.setRoleParameter(strInstRoleIds);

    us.setEntitlementParameter();
    return us;
  }

  /**
   * Get a UserSearch instance representing a search on User role.
   *
   * @param strInstRoleIds
   *          List of InstitutionRole String values.
   * @param currentPage
   *          Current page for paging behavior.
   * @param pageSize
   *          Page size for paging behavior.
   * @param sortCol
   *          Column to order search results by.
   * @param sortDir
   *          ASC or DESC
   * @return The search to execute.
   */
  public static UserSearch getRoleSearch(List<String> strInstRoleIds, int currentPage, int pageSize, String sortCol,
                                         String sortDir)
  {
    final UserSearch us = new UserSearch(currentPage, pageSize, sortCol, sortDir);
    us.setRoleParameter(strInstRoleIds);

    us.setEntitlementParameter();
    return us;
  }

  /**
   * Get a UserSearch instance representing a search on User enrollments.
   *
   * @param count
   *          Enrollment Min/Max.
   * @param searchOp
   *          Min/Max op.
   * @param isCourse
   *          True for courses, false for orgs.
   * @return The search to execute.
   */
  public static UserSearch getEnrollmentSearch(int count, SearchOperator searchOp, Boolean isCourse)
  {
    // count is a bound, not an exact match: searchOp picks the comparison, e.g. GreaterThan with 3
    // selects users with more than 3 enrollments.
    final UserSearch us = new UserSearch();
    us.setEnrollmentParameter(count, searchOp, isCourse);

    us.setEntitlementParameter();
    return us;
  }

  /**
   * Get a UserSearch instance representing a search on User enrollments.
   *
   * @param count
   *          Enrollment Min/Max.
   * @param searchOp
   *          Min/Max op.
   * @param isCourse
   *          True for courses, false for orgs.
   * @param currentPage
   *          Current page for paging behavior.
   * @param pageSize
   *          Page size for paging behavior.
   * @param sortCol
   *          Column to order search results by.
   * @param sortDir
   *          ASC or DESC
   * @return The search to execute.
   */
  public static UserSearch getEnrollmentSearch(int count, SearchOperator searchOp, Boolean isCourse, int currentPage,
                                               int pageSize, String sortCol, String sortDir)
  {
    final UserSearch us = new UserSearch(currentPage, pageSize, sortCol, sortDir);
    us.setEnrollmentParameter(count, searchOp, isCourse);

    us.setEntitlementParameter();
    return us;
  }

  /**
   * Get a UserSearch instance representing a search on User last login date.
   *
   * @param op
   *          Search operator.
   * @param value
   *          Date to search with.
   * @return The search to execute.
   */
  public static UserSearch getLoginDateSearch(SearchOperator op, Calendar value)
  {
    // The Calendar is passed through as given; any time-of-day truncation is left to UserSearch.
    final UserSearch us = new UserSearch();
    us.setLoginDateParameter(op, value);

    us.setEntitlementParameter();
    return us;
  }

  /**
   * Get a UserSearch instance representing a search on User last login date.
   *
   * @param op
   *          Search operator.
   * @param value
   *          Date to search with.
   * @param currentPage
   *          Current page for paging behavior.
   * @param pageSize
   *          Page size for paging behavior.
   * @param sortCol
   *          Column to order search results by.
   * @param sortDir
   *          ASC or DESC
   * @return The search to execute.
   */
  public static UserSearch getLoginDateSearch(SearchOperator op, Calendar value, int currentPage, int pageSize,
                                              String sortCol, String sortDir)
  {
    final UserSearch us = new UserSearch(currentPage, pageSize, sortCol, sortDir);
    us.setLoginDateParameter(op, value);

    us.setEntitlementParameter();
    return us;
  }

  /**
   * Get a UserSearch instance representing a search on User name and activity.
   *
   * @param key
   *          User field to search on.
   * @param op
   *          Search operator.
   * @param value
   *          Name to search for.
   * @param accessDate
   *          Activity parameter value.
   * @return The search to execute.
   */
  public static UserSearch getLastAccessSearch(UserSearch.SearchKey key, SearchOperator op, String value,
                                               String accessDate)
  {
    // The name and activity filters are both added to one search, so a user must satisfy both.
    final UserSearch us = new UserSearch();
    us.setNameParameter(key, op, value);
    us.setActivityParameter(accessDate);
    us.setEntitlementParameter();
    return us;
  }

  /**
   * Get a UserSearch instance representing a search on User name and activity.
   *
   * @param key
   *          User field to search on.
   * @param op
   *          Search operator.
   * @param value
   *          Name to search for.
   * @param accessDate
   *          Activity parameter value.
   * @param currentPage
   *          Current page for paging behavior.
   * @param pageSize
   *          Page size for paging behavior.
   * @param sortCol
   *          Column to order search results by.
   * @param sortDir
   *          ASC or DESC
   * @return The search to execute.
   */
  public static UserSearch getLastAccessSearch(UserSearch.SearchKey key, SearchOperator op, String value,
                                               String accessDate, int currentPage, int pageSize, String sortCol,
                                               String sortDir)
  {
    final UserSearch us = new UserSearch(currentPage, pageSize, sortCol, sortDir);
    us.setNameParameter(key, op, value);
    us.setActivityParameter(accessDate);
    us.setEntitlementParameter();
    return us;
  }

  /**
   * Get a CourseSearch instance representing a search on info, key is expected to represent a valid searchable info
   * field.
   *
   * @param key
   *          CourseSearch info key.
   * @param op
   *          Search operator.
   * @param value
   *          Value to search for.
   * @param serviceLevel
   *          Filter by service level.
   * @return The search to execute.
   */
  public static CourseSearch getInfoSearch(CourseSearch.SearchKey key, SearchOperator op, String value,
                                           Course.ServiceLevel serviceLevel)
  {
    // Only info keys combined with text operators are accepted; anything else fails fast rather
    // than building a query that cannot be compared.
    if (key.infoKey() && op.textOperator())
    {
      final CourseSearch cs = new CourseSearch();
      cs.setServiceLevel(serviceLevel);
      cs.addSearchParameter(new CourseSearch.SearchParameter(key, value, op));
      // always add domain filter
      cs.addEntitlementParameter();
      return cs;
    }
    else
    {
      throw new IllegalArgumentException("Illegal operator or key.");
    }
  }

  /**
   * Get a CourseSearch instance representing a search by instructor information.
   *
   * @param op
   *          Search operator.
   * @param value
   *          Value to search for.
   * @param serviceLevel
   *          Filter by service level.
   * @return The search to execute.
   */
  public static CourseSearch getInstructorSearch(SearchOperator op, String value, Course.ServiceLevel serviceLevel)
  {
    // Unlike getInfoSearch, neither the operator nor the key is checked here, so a non-text
    // operator reaches the query builder unvalidated.
    final CourseSearch cs = new CourseSearch();
    cs.setServiceLevel(serviceLevel);
    cs.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.Instructor, value, op));
    // always add domain filter
    cs.addEntitlementParameter();
    return cs;
  }

  /**
   * Get a CourseSearch instance representing a search for created date. Search operator is expected to represent a
   * typical date operator.
   *
   * @param op
   *          Search operator.
   * @param value
   *          Value to search for.
   * @param serviceLevel
   *          Filter by service level.
   * @return The search to execute.
   */
  public static CourseSearch getDateCreatedSearch(SearchOperator op, Date value, Course.ServiceLevel serviceLevel)
  {
    // Only the operator is checked; a null value is still wrapped into the date parameter.
    if (op.dateOperator())
    {
      final CourseSearch cs = new CourseSearch();
      cs.setServiceLevel(serviceLevel);
      cs.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.DateCreated, value, op));
      // always add domain filter
      cs.addEntitlementParameter();
      return cs;
    }
    else
    {
      throw new IllegalArgumentException();
    }
  }

  /**
   * @return The search to execute.
   */
  public static CourseSearch getViewCoursesSearch(CourseSearch.SearchKey key, SearchOperator op, String value,
                                                  SearchOperator dateOp, Date createdDate,
                                                  Course.ServiceLevel serviceLevel)
  {
    // Defaults to no row-status filter and, through the next overload, to the domain entitlement
    // check.
    return getViewCoursesSearch(key,
        op,
        value,
        dateOp,
        createdDate,
        serviceLevel,
        false);
  }

  /**
   * @return The search to execute.
   */
  public static CourseSearch getViewCoursesSearch(CourseSearch.SearchKey key, SearchOperator op, String value,
                                                  SearchOperator dateOp, Date createdDate,
                                                  Course.ServiceLevel serviceLevel, boolean filterRowStatus)
  {
    return getViewCoursesSearch(key,
        op,
        value,
        dateOp,
        createdDate,
        serviceLevel,
        filterRowStatus,
        true);
  }

  /**
   * @param isShowAll
   *          if to return all results
   * @param currentPage
   *          The page number of the search to retrieve, 1-based.
   * @param pageSize
   *          The number of items per-page to retrieve.
   * @return The search to execute.
   */
  public static CourseSearch getViewCoursesSearch(CourseSearch.SearchKey key, SearchOperator op, String value,
                                                  SearchOperator dateOp, Date createdDate,
                                                  Course.ServiceLevel serviceLevel, boolean filterRowStatus,
                                                  boolean checkDomainEntitlement, boolean isShowAll, int currentPage,
                                                  int pageSize, String sortCol, String sortDir)
  {
    // dateOp is validated even when createdDate is null, so callers must always pass a date
    // operator.
    if (dateOp.dateOperator())
    {
      // Show-all drops paging but keeps sorting, so every match comes back in one ordered list.
      final CourseSearch cs = isShowAll ? new CourseSearch(sortCol, sortDir)
          : new CourseSearch(currentPage, pageSize, sortCol, sortDir);
      cs.setServiceLevel(serviceLevel);
      // NotBlank on the key filters nothing useful here, so it is treated as "no text filter" and
      // the key parameter is skipped entirely.
      if (op != SearchOperator.NotBlank)
      {
        cs.addSearchParameter(new CourseSearch.SearchParameter(key, value, op));
      }
      // The created-date parameter is added unconditionally, even when createdDate is null.
      cs.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.DateCreated, createdDate, dateOp));
      if (checkDomainEntitlement)
      {
        cs.addEntitlementParameter();
      }
      if (filterRowStatus)
      {
        cs.addRowStatusParameter();
      }
      return cs;
    }
    else
    {
      throw new IllegalArgumentException();
    }
  }

  /**
   * @return The search to execute.
   */
  public static CourseSearch getViewCoursesSearch(CourseSearch.SearchKey key, SearchOperator op, String value,
                                                  SearchOperator dateOp, Date createdDate,
                                                  Course.ServiceLevel serviceLevel, boolean filterRowStatus,
                                                  boolean checkDomainEntitlement)
  {
    // Same as the paged overload but with default paging; keep the two in step when changing
    // either.
    if (dateOp.dateOperator())
    {
      final CourseSearch cs = new CourseSearch();
      cs.setServiceLevel(serviceLevel);
      if (op != SearchOperator.NotBlank)
      {
        cs.addSearchParameter(new CourseSearch.SearchParameter(key, value, op));
      }
      cs.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.DateCreated, createdDate, dateOp));
      if (checkDomainEntitlement)
      {
        cs.addEntitlementParameter();
      }
      if (filterRowStatus)
      {
        cs.addRowStatusParameter();
      }
      return cs;
    }
    else
    {
      throw new IllegalArgumentException();
    }
  }

  /**
   * Shared base for the get-all searches. When all row statuses are requested and no service level
   * narrows the search, course and org rows are still hidden from users lacking the matching view
   * entitlement.
   */
  private static CourseSearch getAllCourseSearch(Course.ServiceLevel serviceLevel, boolean includeAllRowStatus)
  {
    final CourseSearch cs = new CourseSearch();
    cs.setServiceLevel(serviceLevel);

    // Excluding the other row statuses outright makes the entitlement checks below unnecessary.
    if (!includeAllRowStatus)
    {
      cs.addRowStatusParameter();
    }
    else if (serviceLevel == null)
    {
      // Add the filters for course/org row status
      if (!CourseEntitlement.COURSE_VIEW.isEntitled())
      {
        cs.addCourseRowStatusParameter();
      }

      if (!CourseEntitlement.ORG_VIEW.isEntitled())
      {
        cs.addOrgRowStatusParameter();
      }
    }

    // Always filter out courses created after today
    final Calendar dateCreated = getDefaultDateCreated();
    // LessThan against 23:59:59 today keeps every course created today and excludes later ones.
    cs.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.DateCreated, dateCreated.getTime(), SearchOperator.LessThan));
    return cs;
  }

  /**
   * Get a CourseSearch instance to get all courses.
   *
   * @param serviceLevel
   *          Filter by service level.
   * @param includeAllRowStatus
   *          Whether or not to include all child statuses (course and/or org) in search results.
   * @param currentPage
   *          Set current page.
   * @param pageSize
   *          Set the page size.
   * @return The search to execute.
   */
  public static CourseSearch getAllSearch(Course.ServiceLevel serviceLevel, boolean includeAllRowStatus,
                                          Integer currentPage, Integer pageSize)
  {
    // Null paging arguments leave the search's own defaults in place.
    final CourseSearch cs = getAllCourseSearch(serviceLevel, includeAllRowStatus);
    if (currentPage != null)
    {
      cs.setCurrentPage(currentPage);
    }
    if (pageSize != null)
    {
      cs.setPageSize(pageSize);
    }
    return cs;
  }

  /**
   * Get a CourseSearch instance to get all courses.
   *
   * @param serviceLevel
   *          Filter by service level.
   * @param includeAllRowStatus
   *          Whether or not to include all child statuses (course and/or org) in search results.
   * @param currentOffset
   *          Set current offset.
   * @param pageSize
   *          Set the page size.
   * @return The search to execute.
   */
  public static CourseSearch getAllSearchByOffset(Course.ServiceLevel serviceLevel, boolean includeAllRowStatus,
                                                  Integer currentOffset, Integer pageSize)
  {
    // Offset-based variant of getAllSearch for callers that page by row offset rather than by page
    // number.
    final CourseSearch cs = getAllCourseSearch(serviceLevel, includeAllRowStatus);
    if (currentOffset != null)
    {
      cs.setCurrentOffset(currentOffset);
    }
    if (pageSize != null)
    {
      cs.setPageSize(pageSize);
    }
    return cs;
  }

  /**
   * Default the created date parameter in course search.
   * <p>
   * Constructs a default date which is the current day at 11:59 pm. (23:59:59 hours).
   * <p>
   * The day represents the current system date.
   *
   * @return Calendar An instance of Calendar with the required default date.
   */
  public static Calendar getDefaultDateCreated()
  {
    // Only hour, minute and second are set; milliseconds keep their current value, e.g. now =
    // 10:15:30.250 gives 23:59:59.250 today.
    final Calendar dateCreated = GregorianCalendar.getInstance(LocaleManagerFactory.getInstance().getLocale()
        .getLocaleObject());
    dateCreated.set(Calendar.HOUR_OF_DAY, 23);
    dateCreated.set(Calendar.MINUTE, 59);
    dateCreated.set(Calendar.SECOND, 59);
    return dateCreated;
  }

  /**
   * Get a CourseSearch instance to be used for the VIEW CATALOG page.
   *
   * @param key
   *          SearchKey, expected to represent a valid, searchable info field
   * @param op
   *          SearchOperator
   * @param value
   *          Value to search for
   * @param dateOp
   *          Date SearchOperator
   * @param createdDate
   *          The created date
   * @param categoryId
   *          category to limit search on
   * @param serviceLevel
   *          service level to limit search on
   * @param roleId
   *          role to limit search on
   * @return The search to execute
   */
  public static CourseSearch getViewCatalogSearch(CourseSearch.SearchKey key, SearchOperator op, String value,
                                                  SearchOperator dateOp, Date createdDate, Id categoryId,
                                                  Course.ServiceLevel serviceLevel, String roleId)
  {
    // Defaults to hiding unavailable courses and courses outside their term duration.
    return getViewCatalogSearch(key,
        op,
        value,
        dateOp,
        createdDate,
        categoryId,
        serviceLevel,
        roleId,
        false);
  }

  /**
   * Firstly, optionally hide courses which are not available at this time by providing Course.IS_AVAILABLE = TRUE
   * AND/OR hide courses which are outside the course term duration range.
   *
   * Get a CourseSearch instance to be used for the VIEW CATALOG page.
   *
   * @param key
   *          SearchKey, expected to represent a valid, searchable info field
   * @param op
   *          SearchOperator
   * @param value
   *          Value to search for
   * @param dateOp
   *          Date SearchOperator
   * @param createdDate
   *          The created date
   * @param categoryId
   *          category to limit search on
   * @param serviceLevel
   *          service level to limit search on
   * @param roleId
   *          role to limit search on
   * @param showUnavailableCourses
   *          whether to include unavailable courses
   * @return The search to execute
   */
  public static CourseSearch getViewCatalogSearch(CourseSearch.SearchKey key, SearchOperator op, String value,
                                                  SearchOperator dateOp, Date createdDate, Id categoryId,
                                                  Course.ServiceLevel serviceLevel, String roleId,
                                                  boolean showUnavailableCourses)
  {
    CourseSearch cs;
    // The key and operator are validated first, then the date operator, and each failure throws a
    // distinct message.
    if (key.infoKey() && op.textOperator())
    {
      if (dateOp.dateOperator())
      {
        cs = null;
        if (roleId == null)
        {
          cs = new CourseSearch();
        }
        else
        {
          // A role id switches to the catalog search subclass, which restricts results by that
          // role.
          cs = new CourseCatalogSearch(roleId);
        }

        cs.setServiceLevel(serviceLevel);
        if (op != SearchOperator.NotBlank)
        {
          cs.addSearchParameter(new CourseSearch.SearchParameter(key, value, op));
        }

        // Optionally hide courses which are not available at this time by providing
        // Course.IS_AVAILABLE = TRUE AND/OR hide courses which are outside the
        // course term duration range.
        if (!showUnavailableCourses)
        {
          cs.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.Availability, true, null));
          // The duration range is evaluated for the current context user, so results depend on who
          // is logged in.
          cs.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.DurationDateRange, ContextManagerFactory
              .getInstance()
              .getContext()
              .getUserId(), null));
        }

        // Add row-status search parameter
        cs.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.RowStatus, 0, null));

        // Unlike getViewCoursesSearch, the created-date filter is only added when a date is given.
        if (createdDate != null)
        {
          cs.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.DateCreated, createdDate,
              dateOp));
        }
        // An Id that is present but not set is treated like no category.
        if (categoryId != null && categoryId.isSet())
        {
          cs.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.CategoryId, categoryId, null));
        }
        final Id userId = ContextManagerFactory.getInstance().getContext().getUserId();
        // This limits results by the current user's institution role and is added on every path.
        cs.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.UserInstRole, userId, null));
      }
      else
      {
        throw new IllegalArgumentException("Illegal date operator provided.");
      }
    }
    else
    {
      throw new IllegalArgumentException("Illegal operator or key.");
    }

    return cs;
  }

  /**
   * Firstly, optionally hide courses which are not available at this time by providing Course.IS_AVAILABLE = TRUE
   * AND/OR hide courses which are outside the course term duration range.
   *
   * Get a CourseSearch instance to be used for the VIEW CATALOG page.
   *
   * @param key
   *          SearchKey, expected to represent a valid, searchable info field
   * @param op
   *          SearchOperator
   * @param value
   *          Value to search for
   * @param dateOp
   *          Date SearchOperator
   * @param createdDate
   *          The created date
   * @param categoryId
   *          category to limit search on
   * @param serviceLevel
   *          service level to limit search on
   * @param roleId
   *          role to limit search on
   * @param currentPage
   *          Current page for paging behavior
   * @param pageSize
   *          Page size for paging behavior
   * @param sortCol
   *          Column to order search results by
   * @param sortDir
   *          ASC or DESC
   * @param showUnavailableCourses
   *          whether to include unavailable courses
   * @return The search to execute
   */
  public static CourseSearch getViewCatalogSearch(CourseSearch.SearchKey key, SearchOperator op, String value,
                                                  SearchOperator dateOp, Date createdDate, Id categoryId,
                                                  Course.ServiceLevel serviceLevel, String roleId, int currentPage,
                                                  int pageSize, String sortCol, String sortDir,
                                                  boolean showUnavailableCourses)
  {
    // Paged twin of the overload above. Here the service level is set after the availability
    // parameters, and since each parameter is added separately, that order does not change what
    // matches.
    CourseSearch cs;
    if (key.infoKey() && op.textOperator())
    {
      if (dateOp.dateOperator())
      {
        cs = null;
        if (roleId == null)
        {
          cs = new CourseSearch(currentPage, pageSize, sortCol, sortDir);
        }
        else
        {
          cs = new CourseCatalogSearch(currentPage, pageSize, sortCol, sortDir, roleId);
        }

        // Optionally hide courses which are not available at this time by providing
        // Course.IS_AVAILABLE = TRUE AND/OR hide courses which are outside the
        // course term duration range.
        if (!showUnavailableCourses)
        {
          cs.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.Availability, true, null));
          cs.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.DurationDateRange, ContextManagerFactory
              .getInstance()
              .getContext()
              .getUserId(), null));
        }

        cs.setServiceLevel(serviceLevel);
        if (op != SearchOperator.NotBlank)
        {
          cs.addSearchParameter(new CourseSearch.SearchParameter(key, value, op));
        }

        // Add row-status search parameter
        cs.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.RowStatus, 0, null));

        if (createdDate != null)
        {
          cs.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.DateCreated, createdDate,
              dateOp));
        }
        if (categoryId != null && categoryId.isSet())
        {
          cs.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.CategoryId, categoryId, null));
        }
        final Id userId = ContextManagerFactory.getInstance().getContext().getUserId();
        cs.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.UserInstRole, userId, null));
      }
      else
      {
        throw new IllegalArgumentException("Illegal date operator provided.");
      }
    }
    else
    {
      throw new IllegalArgumentException("Illegal operator or key.");
    }

    return cs;
  }

  /**
   * Get a CourseSearch instance for returning courses within a category
   *
   * @param categoryId
   *          category to limit search on
   * @param serviceLevel
   *          service level to limit search on
   * @return The search to execute
   */
  public static CourseSearch getViewCatalogSearch(Id categoryId, Course.ServiceLevel serviceLevel)
  {
    // Catalog category view: always hides unavailable, non-active and out-of-term courses.
    final CourseSearch cs = new CourseSearch();
    addViewCatalogSearchParameters(categoryId, serviceLevel, cs);
    return cs;
  }

  /**
   * Get a CourseSearch instance for returning courses within a category
   *
   * @param categoryId
   *          category to limit search on
   * @param serviceLevel
   *          service level to limit search on
   * @param currentPage
   *          Current page for paging behavior
   * @param pageSize
   *          Page size for paging behavior
   * @param sortCol
   *          Column to order search results by
   * @param sortDir
   *          ASC or DESC
   * @return The search to execute
   */
  public static CourseSearch getViewCatalogSearch(Id categoryId, Course.ServiceLevel serviceLevel, int currentPage,
                                                  int pageSize, String sortCol, String sortDir)
  {
    final CourseSearch cs = new CourseSearch(currentPage, pageSize, sortCol, sortDir);
    addViewCatalogSearchParameters(categoryId, serviceLevel, cs);
    return cs;
  }

  /**
   * Filters by membership-enabled category rather than the plain CategoryId key, and passes
   * categoryId through even when it is null.
   */
  private static void addViewCatalogSearchParameters(Id categoryId, Course.ServiceLevel serviceLevel, CourseSearch cs)
  {
    cs.setServiceLevel(serviceLevel);
    cs.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.Availability, true, null));
    cs.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.RowStatus, 0, null));
    cs.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.DurationDateRange, ContextManagerFactory
        .getInstance()
        .getContext()
        .getUserId(), null));
    cs.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.MembershipEnabledCategoryId,
        categoryId,
        null));
  }

  /**
   * Get a CourseSearch instance to be used for retrieving the courses associated with a term. This will exclude
   * unavailable courses.
   *
   * @param termId
   *          term to limit search on
   * @param serviceLevel
   *          service level to limit search on
   * @return The search to execute
   */
  public static CourseSearch getViewTermSearch(Id termId, Course.ServiceLevel serviceLevel)
  {
    // Unpaged term view uses a plain CourseSearch without role scoping.
    final CourseSearch cs = new CourseSearch();
    addViewTermSearchParameters(termId, serviceLevel, cs);
    return cs;
  }

  /**
   * Get a CourseSearch instance to be used for retrieving the courses associated with a term. This will exclude
   * unavailable courses.
   *
   * @param termId
   *          term to limit search on
   * @param serviceLevel
   *          service level to limit search on
   * @param currentPage
   *          Current page for paging behavior
   * @param pageSize
   *          Page size for paging behavior
   * @param sortCol
   *          Column to order search results by
   * @param sortDir
   *          ASC or DESC
   * @return The search to execute
   */
  public static CourseSearch getViewTermSearch(Id termId, Course.ServiceLevel serviceLevel, int currentPage,
                                               int pageSize, String sortCol, String sortDir)
  {
    // The paged variant uses CourseCatalogSearch with an empty role id rather than a plain
    // CourseSearch.
    final CourseSearch cs = new CourseCatalogSearch(currentPage, pageSize, sortCol, sortDir, "");
    addViewTermSearchParameters(termId, serviceLevel, cs);
    return cs;
  }

  /**
   * Same fixed availability, row-status and duration filters as the category view, keyed by TermId
   * instead.
   */
  private static void addViewTermSearchParameters(Id termId, Course.ServiceLevel serviceLevel, CourseSearch cs)
  {
    cs.setServiceLevel(serviceLevel);
    cs.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.Availability, true, null));
    cs.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.RowStatus, 0, null));
    cs.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.DurationDateRange, ContextManagerFactory
        .getInstance()
        .getContext()
        .getUserId(), null));
    cs.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.TermId, termId, null));
  }

  /**
   * Generate an order by clause on the row-status column and then the availability column. Returns an empty string
   * when the alias or either column name is empty.
   *
   * @return order by statement with leading space
   */
  public static String generateOrderByStatusClause(String tableAlias, String rowStatusCol, String isAvailableCol,
                                                   boolean asc)
  {
    // Any null or empty input returns "" so callers can append the result unconditionally.
    if (!StringUtil.notEmpty(tableAlias) || !StringUtil.notEmpty(rowStatusCol) || !StringUtil.notEmpty(isAvailableCol))
    {
      return "";
    }
    // asc puts rowStatus descending and availability ascending; false reverses both. Example:
    // alias c, asc=true gives " order by c.row_status desc, c.is_available  ".
    return String.format(" order by %1$s.%2$s %4$s, %1$s.%3$s %5$s ",
        tableAlias,
        rowStatusCol,
        isAvailableCol,
        asc ? "desc" : "",
        asc ? "" : "desc");
  }
}
