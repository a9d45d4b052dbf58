/*
 * Builds a paged, sorted search over courses joined with their stored size rows, and returns
 * CourseSize objects that each carry their loaded Course. The constructor puts the filter and
 * paging settings into a CourseSizeSearchQuery. The query's generate methods then build the
 * select, from, where and order-by parts. processRow turns each result row into a Course and a
 * CourseSize. Because of the inner join, only courses that have a course_size row are found.
 */
package blackboard.data.course.size;

import blackboard.data.course.Course;
import blackboard.persist.PersistenceException;
import blackboard.persist.SearchOperator;
import blackboard.persist.course.impl.CourseDbMap;
import blackboard.persist.impl.AbstractSearchQuery;
import blackboard.persist.impl.BaseSearch;
import blackboard.persist.impl.ChainedDbUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.util.StringUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * A search for getting information about the size of courses.
 *
 * <p>
 * A dynamic design is followed, where search criteria are given to the ctor.
 * </p>
 *
 */
public class CourseSizeSearch extends BaseSearch
{

  /**
   * Filterable fields, each tied to a column under the cm alias (course_main) or the cs alias
   * (course_size) from the from clause. CourseId and CourseName are matched as text; the others
   * are compared as values.
   */
  public static enum SearchKey
  {
    CourseId("cm.course_id"),
    CourseName("cm.course_name"),
    CourseFileSize("cs.size_coursefiles"),
    ProtectedFileSize("cs.size_protectedfiles"),
    LegacyFileSize("cs.size_legacyfiles"),
    TotalFileSize("cs.size_total"),
    SoftLimitSize("cm.soft_limit");

    private String _dbColumn;

    private SearchKey(String dbColumn)
    {
      _dbColumn = dbColumn;
    }

    public String getDbColumn()
    {
      return _dbColumn;
    }
  }

  /**
   * Sortable fields. The constructor's sortColumn argument must be one of these constant names,
   * such as "TotalFileSize", not a database column name.
   */
  public static enum SortColumn
  {
    CourseId("cm.course_id"),
    CourseName("cm.course_name"),
    CourseFileSize("cs.size_coursefiles"),
    ProtectedFileSize("cs.size_protectedfiles"),
    LegacyFileSize("cs.size_legacyfiles"),
    TotalFileSize("cs.size_total"),
    SoftLimitSize("cm.soft_limit");

    private String _dbSortColumn;

    private SortColumn(String dbSortColumn)
    {
      _dbSortColumn = dbSortColumn;
    }

    public String getDbSortColumn()
    {
      return _dbSortColumn;
    }
  }

  /***
   * Constructor adds search criterion for parameters defined.
   *
   * @param searchKey
   * @param operator
   * @param value
   * @param sortColumn
   * @param ascending
   * @param currentPage
   * @param resultsPerPage
   */
  public CourseSizeSearch(SearchKey searchKey, SearchOperator operator, Object value,
      String sortColumn, boolean ascending, int currentPage, int resultsPerPage)
  {
    _query = new CourseSizeSearchQuery(searchKey, operator, value);
    _query.setAscending(ascending);
    _query.setCurrentPage(currentPage);
    _query.setPageSize(resultsPerPage);
    // An empty sort falls back to CourseId here. A non-empty name that matches no constant also
    // falls back to CourseId, later in generateOrderByClause.
    _query.setSort(StringUtil.notEmpty(sortColumn) ? sortColumn : SortColumn.CourseId.name());
    _query.setUsePaging(true);
  }

  public SelectQuery getQuery()
  {
    return _query;
  }

  /**
   *
   * Encapsulates the SQL and parameters, does the unmarshalling of data to
   * specified search result object.
   *
   */
  private static class CourseSizeSearchQuery extends AbstractSearchQuery
  {
    /**
     * Only the listed course properties are selected and unmarshalled, so each joined row holds
     * these course columns plus all CourseSize columns.
     */
    private static final DbObjectMap COURSE_MAP = new FilteredDbObjectMap(CourseDbMap.MAP,
        new String[] { "id", "CourseId", "Title", "RowStatus", "IsAvailable", "ServiceLevelType", "SoftLimit" });
    private static final DbObjectMap COURSE_SIZE_MAP = AnnotationMappingFactory
        .getMap(CourseSize.class);

    private SearchKey _searchKey;
    private SearchOperator _operator;
    private Object _value;
    private DbUnmarshaller _unmarshaller;

    public CourseSizeSearchQuery(SearchKey searchKey, SearchOperator operator, Object value)
    {
      _searchKey = searchKey;
      _operator = operator;
      _value = value;
      _unmarshaller = null;
    }

    @Override
    protected String generateSelectColumns()
    {
      return String.format("select %s, %s ", COURSE_MAP.getSelectColumnListSql("cm"),
          COURSE_SIZE_MAP.getSelectColumnListSql("cs"));
    }

    @Override
    protected String generateFromClause()
    {
      return " from course_main cm inner join course_size cs on ( cm.pk1 = cs.crsmain_pk1 ) ";
    }

    @Override
    protected String generateWhereClause()
    {
      // The SYSTEM course is always excluded. The trailing AND needs exactly one condition from
      // the switch below; unsupported operators throw instead.
      StringBuilder result = new StringBuilder(" WHERE cm.course_id != 'SYSTEM' AND ");
      
      if(_searchKey == SearchKey.CourseId || _searchKey == SearchKey.CourseName)
      {
        switch (_operator)
        {
          case Equals:
          case Contains:
          case StartsWith:
          {
            // The value must be a String for these operators; NotBlank ignores it.
            appendCaseInsensitiveLike(result, _searchKey.getDbColumn(), (String) _value, _operator);
            break;
          }
          case NotBlank:
          {
            appendNotBlank(result, _searchKey.getDbColumn());
            break;
          }
          default:
          {
            throw new IllegalArgumentException(String.format(
                "Unsupported search operator %s specified", _operator.name()));
          }
        }
      }
      else
      {
        switch (_operator)
        {
          case Equals:
          {
            // The value is bound as a parameter. For example, TotalFileSize with GreaterThan and
            // 1000 yields " WHERE cm.course_id != 'SYSTEM' AND  cs.size_total > ? " with 1000
            // bound.
            result.append(String.format(" %s = ? ", _searchKey.getDbColumn()));
            addParameter(_value);
            break;
          }
          case GreaterThan:
          {
            result.append(String.format(" %s > ? ", _searchKey.getDbColumn()));
            addParameter(_value);
            break;
          }
          case LessThan:
          {
            result.append(String.format(" %s < ? ", _searchKey.getDbColumn()));
            addParameter(_value);
            break;
          }
          default:
          {
            throw new IllegalArgumentException(String.format(
                "Unsupported search operator %s specified", _operator.name()));
          }
        }
      }
      return result.toString();
    }

    @Override
    protected String generateOrderByClause()
    {
      SortColumn sc = null;
      try
      {
        sc = SortColumn.valueOf(getSort());
      }
      catch (IllegalArgumentException e)
      {
        sc = SortColumn.CourseId;
      }

      // Ascending adds no keyword and relies on SQL's default ascending order; otherwise desc is
      // added.
      return String.format(" order by %s %s ", sc.getDbSortColumn(), isAscending() ? "" : "desc");
    }

    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      // The argument order fixes the order of results read in processRow: index 0 is the Course
      // and index 1 is the CourseSize.
      return new ChainedDbUnmarshaller(COURSE_MAP.getUnmarshaller("cm"),
          COURSE_SIZE_MAP.getUnmarshaller("cs"));
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void processRow(ResultSet rst) throws SQLException, PersistenceException
    {
      // The unmarshaller is created and bound to the result set on the first row, then reused for
      // every later row.
      if (_unmarshaller == null)
      {
        _unmarshaller = createUnmarshaller();
        _unmarshaller.init(getContainer(), rst);
      }

      List<Object> result = (List<Object>) _unmarshaller.unmarshall();
      Course c = (Course) result.get(0);
      CourseSize cs = (CourseSize) result.get(1);

      // With the course attached, getCourse on the result returns it without loading it from the
      // database.
      cs.setCourse(c);

      addResult(cs);
    }
  }
}
