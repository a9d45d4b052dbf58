package blackboard.persist.course;

import blackboard.data.RowStatus;
import blackboard.db.DbType;
import blackboard.db.DbTypeDML;
import blackboard.db.DbTypeProperties;
import blackboard.db.DbUtil;
import blackboard.persist.SearchOperator;
import blackboard.persist.course.impl.CourseMembershipDbMap;
import blackboard.persist.impl.AbstractSearchQuery;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.user.impl.UserDbMap;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Provides the basic building blocks for generating sql for membership queries.
 * 
 * This search by default returns only rows whose course membership row status is enabled.
 * Results can be filtered by data source key, availability, enrollment date, modified date
 * and row status. Subclasses restrict the rows to a single course or a single user.
 * 
 */

public abstract class MembershipSearch extends AbstractSearchQuery
{
  /**
   * Table aliases used in every clause generated here and in subclasses; they must match the
   * aliases in generateFromClause.
   */
  protected static final String USER_MAP_ALIAS = "u";
  protected static final String COURSE_MEMBERSHIP_MAP_ALIAS = "cm";
  
  public static final String ENROLLMENT_DATE_SORT = "enrollmentDate";
  public static final String FAMILY_NAME_SORT = "familyName";
  public static final String GIVEN_NAME_SORT = "givenName";
  /**
   * Despite the constant name, this sort orders by the user_id column, as generateOrderByClause
   * shows.
   */
  public static final String USER_NAME_SORT = "userName";// sorts by the user_id column
    
  /**
   * Restricts the course membership map to these properties, so only these columns are selected
   * and unmarshalled.
   */
  private final DbObjectMap COURSE_MEMBERSHIP_MAP = new FilteredDbObjectMap(
                                                          CourseMembershipDbMap.MAP,
                                                          new String[] { "id", "UserId", "CourseId",
                                                                         "Role","ChildCourseId",
                                                                         "DataSourceId","EnrollmentDate",
                                                                         "LastAccessDate",
                                                                         "HasCartridgeAccess",
                                                                         "IncludedInRoster",
                                                                         "ReceiveEmail",
                                                                         "IsAvailable",
                                                                         "DisplayOrder",
                                                                         "UserHasHidden",
                                                                         "DueDateException", 
                                                                         "RowStatus", "BatchUID", 
                                                                         "ColorIndex"});
  
  /**
   * Only these user properties are selected and set on the nested user object; other user fields
   * stay unset.
   */
  private final DbObjectMap USER_MAP = new FilteredDbObjectMap(
                                             UserDbMap.MAP,
                                             new String[] {"id", "GivenName", "FamilyName", "Title", "MiddleName", "OtherName", "Suffix",
                                                           "RowStatus"});
  /**
   * Generates the order by clause.
   */
  @Override
  protected String generateOrderByClause()
  {
    StringBuilder sql = new StringBuilder();
    // Any sort value that is not recognized, including FAMILY_NAME_SORT and null, falls through to
    // ordering by last name.
    if(ENROLLMENT_DATE_SORT.equals(this.getSort()))
    {
      sql.append("order by cm.enrollment_date ");
    } else if (GIVEN_NAME_SORT.equals(this.getSort()) ) {
      sql.append("order by u.firstname ");
    } else if (USER_NAME_SORT.equals(this.getSort()) ) {
      sql.append("order by u.user_id ");
    } else {
      sql.append("order by u.lastname ");
    }
    return sql.toString();    
  }// End generateOrderByClause()

  /**
   * Generates the where predicates.
   */
  @Override
  protected String generateWhereClause()
  {
    StringBuilder whereClause = new StringBuilder();
    // The always true predicate lets every later clause start with AND regardless of which clauses
    // are present.
    whereClause.append(" where 1=1 ");
    // The entity clause is appended before the criteria so its bound parameter comes first,
    // matching the placeholder order in the SQL.
    whereClause.append(buildEntityAndClause());
    whereClause.append(buildSearchCriteriaWhere());
    
    return whereClause.toString();
  }
  
  /**
   * Function that builds the 'and' clause for the predicate.  This is the clause that is used
   * to return only records for a particular user or course id. 
   * 
   * @return the sql for the entity and predicate.
   */
  public abstract String buildEntityAndClause();

  /**
   * Generates the select columns.
   */
  @Override
  protected String generateSelectColumns()
  {
    return String.format("select %s,%s", 
        COURSE_MEMBERSHIP_MAP.getSelectColumnListSql(COURSE_MEMBERSHIP_MAP_ALIAS), USER_MAP.getSelectColumnListSql(USER_MAP_ALIAS));
  }// End generateSelectColumns()

  /**
   * Generates the from clause. 
   */
  @Override
  protected String generateFromClause()
  {
    // Inner join, so memberships whose user row is missing are never returned.
    return " from course_users cm inner join users u   on cm.users_pk1=u.pk1";
  }// End generateFromClause()

  /** 
   * Creates the unmarshaller for course memberships with their nested user.
   */
  @Override  
  protected DbUnmarshaller createUnmarshaller()
  {  
    DbBbObjectMapUnmarshaller dbUn = new DbBbObjectMapUnmarshaller(
        COURSE_MEMBERSHIP_MAP, COURSE_MEMBERSHIP_MAP_ALIAS);
    // Property name of the nested object on each membership; the user columns use the u alias.
    dbUn.addNestedMapping("User", USER_MAP, USER_MAP_ALIAS);
    return dbUn;
  }// End createUnmarshaller()
  
  
  // ------------------------------------------------  Search Parameter Stuff ------------------------------------------------
  
  public enum SearchKey
    { 
      IsAvailable, 
      DataSourceKey, 
      EnrollmentDate,
      ModifiedDate,
      RowStatus;
      
      public String getName()
      {
        return this.name();
      }
    }
  
  /**
   * Used to specify search parameters for the query
   */
  public static class SearchParameter
  { 
    // Search parameters
    private final SearchKey _key;
    private final Object _value;
    private final SearchOperator _op;
    public SearchParameter(SearchKey key, Object value, SearchOperator op)
    {
      _key = key; 
      _value = value;
      _op = op;
    }
    public SearchKey getSearchKey()
    { return _key; }
    
    public Object getValue()
    { return _value; }
    
    public SearchOperator getSearchOperator()
    { return _op; }
  }
  
  /**
   * Parameters are applied in insertion order; each one appends its clause and binds its values in
   * that order.
   */
  protected List<SearchParameter> _params = new ArrayList<SearchParameter>();
  
  // Default to filtering rows with ROW_STATUS == 0
  private boolean _allowDisabledMembers = false;
  
  public MembershipSearch()
  {
    // Paging is on by default for every membership search.
    this.setUsePaging(true);
  }
  
  /**
   * Generates the search criteria where element of the query. 
   * 
   * @return
   */
  private StringBuilder buildSearchCriteriaWhere()
  {
    StringBuilder criteriaWhere = new StringBuilder();
    boolean hasSetRowStatus = false;
    
    for (SearchParameter param: _params)
    {
      switch (param.getSearchKey())
      {
        case IsAvailable:
          buildIsAvailableClause(criteriaWhere, param.getValue());
          break;
        case EnrollmentDate:
          buildMembershipEnrollmentDateClause(criteriaWhere, param.getSearchOperator(), param.getValue());
          break;
        case DataSourceKey:
          buildDataSourceClause(criteriaWhere, param);
          break;
        case ModifiedDate:
          buildMembershipModifiedDateClause(criteriaWhere, param.getSearchOperator(), param.getValue());
          break;
        case RowStatus:
          // Any explicit RowStatus parameter turns off the default row_status=0 filter below.
          hasSetRowStatus = true;
          buildRowStatusClause(criteriaWhere, param.getSearchOperator(), param.getValue());
          break;       
      }
    }
    
    // Default filter to enabled memberships, only when neither the disabled flag nor an explicit
    // RowStatus parameter is set.
    if(!_allowDisabledMembers && !hasSetRowStatus)
    {
      criteriaWhere.append("AND " +  COURSE_MEMBERSHIP_MAP_ALIAS + ".row_status=0 ");
    }
    
    return criteriaWhere;
  }// End buildSearchCriteriaWhere()

  /**
   * Builds the predicate for a like search. 
   * 
   * @param sql
   * @param field
   * @param param
   */
  private void buildWhereLikeClause(StringBuilder sql, String field, SearchParameter param) 
  {
    String stringValue = (String)param.getValue();    
    DbType dbType = getBbDatabase().getType();
    DbTypeProperties dbProperties = dbType.getProperties();
    DbTypeDML dml = dbType.getDML();
    
    // On a case sensitive database the like expression is built for case insensitive matching, so
    // the value is lowered to match.
    sql.append(dml.like(field, dbProperties.isCaseSensitive(), true, true));
    if(dbProperties.isCaseSensitive())
    {
      stringValue = stringValue.toLowerCase();
    }
    // Wildcards in the value are escaped so they match literally; the operator then adds its own
    // wildcards in formatValue.
    stringValue = dml.escapeLikeWildcards( stringValue);
    addParameter(param._op.formatValue(stringValue));
     
  }// End buildWhereLikeClause()
  
  /**
   * Builds the clause for the course membership available_ind column.
   */
  private void buildIsAvailableClause(StringBuilder sql, Object value)
  {
    sql.append(" AND ");
    sql.append(COURSE_MEMBERSHIP_MAP_ALIAS + ".available_ind = ? ");
    // The value must be a Boolean; it is stored as a Y or N flag.
    addParameter(DbUtil.booleanToYN((Boolean)value));    
  }// End buildIsAvailableClause()
  
  
  /**
   * Builds the clause for the row_status column.
   */
  private void buildRowStatusClause(StringBuilder sql, SearchOperator op, Object value)
  {
    if(op == null)
    {
      // A missing operator means equality.
      op = SearchOperator.Equals;
    }
    
    sql.append(" AND ");
    switch(op)
    {
      case NotEquals:
        sql.append(COURSE_MEMBERSHIP_MAP_ALIAS + ".row_status <> ? ");
        break;
      case Equals:
      default:
        sql.append(COURSE_MEMBERSHIP_MAP_ALIAS + ".row_status = ? ");        
        break;
    }
    
    if(value instanceof RowStatus)
    {
      // A RowStatus enum is bound by its ordinal, for example the first constant binds 0, which
      // matches the default row_status=0 filter.
      addParameter(((RowStatus)value).ordinal());
    }
    else
    {
      addParameter(value);
    }
  }// End buildRowStatusClause()
  
  /**
   * Builds the clause for the course membership enrollment date.
   */
  private void buildMembershipEnrollmentDateClause(StringBuilder sql, SearchOperator op, Object value)
  {    
    // Convert the date field to a SQL standard if necessary.
    Date date = null;
    if(value instanceof Date)
    {
      date = (Date)value;
    }
    else if (value instanceof Calendar)
    {
      date = ((Calendar)value).getTime();
    }
    else throw new IllegalArgumentException("Unexpected type for date.");
    
    // Converting to java.sql.Date binds a date value; the time of day is not part of the
    // comparison value.
    java.sql.Date sqlDate = new java.sql.Date(date.getTime());
    
    sql.append(" AND ");
    // Any operator not listed, including NotEquals, is treated as GreaterThan. A null operator
    // throws NullPointerException here.
    switch(op)
    {
      case Equals:
        sql.append(COURSE_MEMBERSHIP_MAP_ALIAS + ".enrollment_date = ? ");
        addParameter(sqlDate);        
        break;
      // IsNull still requires a Date or Calendar value above even though nothing is bound.
      case IsNull:
        sql.append(COURSE_MEMBERSHIP_MAP_ALIAS + ".enrollment_date is null ");
        break;
      case LessThan:
        sql.append(COURSE_MEMBERSHIP_MAP_ALIAS + ".enrollment_date < ? ");
        addParameter(sqlDate);                
        break;
      case GreaterOrEquals:
        sql.append(COURSE_MEMBERSHIP_MAP_ALIAS + ".enrollment_date >= ? ");
        addParameter(sqlDate);                
        break;
      case GreaterThan:
      default:
        sql.append(COURSE_MEMBERSHIP_MAP_ALIAS + ".enrollment_date > ? ");
        addParameter(sqlDate);                
        break;
    }
    sql.append(" ");
  }// End buildMembershipEnrollmentDateClause()
  
  
  private void buildMembershipModifiedDateClause(StringBuilder sql, SearchOperator op, Object value)
  {    
    // Convert the date field to a SQL standard if necessary.
    Date date = null;
    if(value instanceof Date)
    {
      date = (Date)value;
    }
    else if (value instanceof Calendar)
    {
      date = ((Calendar)value).getTime();
    }
    else throw new IllegalArgumentException("Unexpected type for date.");
    
    java.sql.Date sqlDate = new java.sql.Date(date.getTime());
    
    sql.append(" AND ");
    // Same operator mapping as the enrollment date clause: unlisted operators act as GreaterThan
    // and a null operator throws.
    switch(op)
    {
      case Equals:
        sql.append(COURSE_MEMBERSHIP_MAP_ALIAS + ".dtmodified = ? ");
        addParameter(sqlDate);        
        break;
      case IsNull:
        sql.append(COURSE_MEMBERSHIP_MAP_ALIAS + ".dtmodified is null ");
        break;
      case LessThan:
        sql.append(COURSE_MEMBERSHIP_MAP_ALIAS + ".dtmodified < ? ");
        addParameter(sqlDate);                
        break;
      case GreaterOrEquals:
        sql.append(COURSE_MEMBERSHIP_MAP_ALIAS + ".dtmodified >= ? ");
        addParameter(sqlDate);                
        break;
      case GreaterThan:
      default:
        sql.append(COURSE_MEMBERSHIP_MAP_ALIAS + ".dtmodified > ? ");
        addParameter(sqlDate);                
        break;
    }
    sql.append(" ");
  }// End buildMembershipModifiedDateClause()
  
  
  
  private void buildDataSourceClause(StringBuilder sql, SearchParameter param)
  {
    sql.append(" AND ");
    // Matches memberships whose data source batch uid is like the given value; the value must be a
    // String.
    sql.append(COURSE_MEMBERSHIP_MAP_ALIAS + ".data_src_pk1 in ( select pk1 from data_source ds where "); 
    buildWhereLikeClause(sql, "ds.batch_uid", param);
    sql.append(" ) ");
    sql.append(" ");
  }
  
  
  /**
   * Method to add search parameters for the query
   * @param param the search parameter to add
   */
  public void addSearchParameter(SearchParameter param)
  {
    _params.add(param);
  }
  
  
  /**
   * Sets the allow disabled membership flag.  If this is set to true, then we will not
   * automatically set a filter on ROW_STATUS 0.  If a RowStatus search parameter has been
   * added, this flag has no effect on the search.
   * 
   * @param allowDisabledMembers
   */
  public void setAllowDisabledMembers(boolean allowDisabledMembers)
  {
    // Has no effect once a RowStatus parameter has been added, because that parameter already
    // disables the default filter.
    _allowDisabledMembers = allowDisabledMembers;
  }
  // ------------------------------------------------  End Search Parameter Stuff ------------------------------------------------
  
}// end MembershipSearch.java
