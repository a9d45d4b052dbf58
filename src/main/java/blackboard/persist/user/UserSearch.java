package blackboard.persist.user;

import blackboard.data.RowStatus;
import blackboard.data.role.RoleUtil;
import blackboard.db.DbType;
import blackboard.db.DbTypeDML;
import blackboard.db.DbTypeFunctions;
import blackboard.db.DbTypeProperties;
import blackboard.db.DbUtil;
import blackboard.db.SQLFunction;
import blackboard.persist.Id;
import blackboard.persist.SearchHelper;
import blackboard.persist.SearchOperator;
import blackboard.persist.impl.AbstractSearchQuery;
import blackboard.persist.impl.BaseSearch;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.PagedCTEUnmarshallSelectQuery;
import blackboard.persist.impl.PagedUnmarshallSelectQuery;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.user.impl.UserDbMap;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.course.CourseEntitlement;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.SystemRole;
import blackboard.platform.workctx.WorkContextInfo;
import blackboard.util.GeneralUtil;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;

/**
 * A search interface to retrieve a collection of {@link User} objects
 */
@PublicAPI
public class UserSearch extends BaseSearch
{

  /**
   * A list of allowable search keys
   * 
   *
   */
  public enum SearchKey
  {
    FamilyName,
    GivenName,
    OtherName,
    MiddleName,
    Email,
    StudentId,
    DataSourceKey,
    UserName,
    BatchUid,
    CreatedDate,
    LastLoginDate,
    CourseEnrollmentCount,
    OrgEnrollmentCount,
    SystemRoles,
    Entitlement,
    CourseUser,
    Activity,       // Returns a list of users with activity in the last 'X' days (last access)
    Node,           // Returns a list of users who are associated with specified MediaItemNode
    Enroll,
    EntitlementFilter,
    Title,
    Suffix;

    public boolean nameKey()
    {
      return EnumSet.range(FamilyName, BatchUid).contains(this);
    }

    public String getName()
    {
      return name();
    }
  }

  /**
   * overrides and implements appropriate query generators for this object
   * 
   *
   */
  public class UserSearchQuery extends AbstractSearchQuery implements PagedCTEUnmarshallSelectQuery
  {
    public static final String AVAIL_SORT = "avail";
    public static final String AVAILABLE_SORT = "available";
    public static final String EMAIL_ADDRESS_SORT = "userEmailAddress";
    public static final String STUDENT_ID_SORT = "userStudentId";
    public static final String USERNAME_SORT = "username";
    public static final String FIRST_NAME_SORT = "userFirstName";
    public static final String INSTITUTION_NAME_SORT = "institutionName";
    public static final String DATA_SOURCE_KEY_SORT = "dataSourceKey";
    public static final String LAST_NAME_SORT = "userLastName";
    public static final String BATCH_UID_SORT = "batchUid";
    public static final String ROW_STATUS_SORT = "rowStatus";
    public static final String CREATED_DATE = "createdDate";

    private final String[] _fields = new String[] { "id", "BatchUid", "Title", "FamilyName", "MiddleName", "GivenName", "OtherName", "Suffix", "UserName", "StudentId", "Email", "RowStatus", "IsAvailable", "SystemRole", "DataSourceId", "Uuid", "CloudId", "CloudAvatarURL"};
    private FilteredDbObjectMap _map = new FilteredDbObjectMap(UserDbMap.MAP, _fields);
    private Id _userId;

    public UserSearchQuery(Id userId)
    {
      _userId = userId;
    }

    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      return new DbBbObjectMapUnmarshaller(_map, "u");
    }

    @Override
    public String generateCteClause()
    {
      return getClassmateWithClause();
    }

    @Override
    public String generateSelectColumns()
    {
      StringBuilder sql = new StringBuilder();
      sql.append("select ").append(_map.getSelectColumnListSql("u"));
      return sql.toString();
    }

    @Override
    public String generateFromClause()
    {
      // the data source join for sorting is added in the where clause
      StringBuilder sql = new StringBuilder();
      sql.append(" from users u ");
      return sql.toString();
    }

    @Override
    public String generateWhereClause()
    {
      StringBuilder sql = new StringBuilder();

      if(getSort().equals(DATA_SOURCE_KEY_SORT))
      {
        sql.append(getJoinDataSourceClause());
      }
      // Scope the query to a course if the context has a course id.
      Id courseId = ContextManagerFactory.getInstance().getContext().getCourseId();
      // An unset course id in the context means no course scoping, so the clause opens with a bare
      // "where" and every later fragment must supply its own leading connector.
      if (courseId.equals(Id.UNSET_ID))
      {
        sql.append(" where ");
      }
      else
      {
        // Check if searching for non-enrollees
        if (UserSearch.this.getEnrollSearch())
        {
          sql.append(" where u.pk1 NOT IN ");
          sql.append(" ( select users_pk1 from course_users cu where cu.crsmain_pk1 = ? ");
          sql.append(" ) and ");
        }
        // Check if only searching for enrollees
        else if (UserSearch.this.getCourseMembershipSearch())
        {
          sql.append(" where u.pk1 IN ");
          sql.append(" ( select users_pk1 from course_users cu where cu.crsmain_pk1 = ? ");
          sql.append(" ) and ");
        }
        // Default enrollment search
        else
        {
          // The default course scope is an implicit join on course_users limited to row_status 0,
          // so it returns only that course's enrollments with row status 0, unlike the two
          // subquery forms above, which ignore enrollment row status.
          sql.append(", course_users cu where cu.users_pk1 = u.pk1 and cu.crsmain_pk1 = ? and cu.row_status = 0 and ");
        }
        // The course id is bound here, after the course placeholder and before any parameter
        // placeholders, because bind values are appended in the same order as their "?" markers.
        addParameter(courseId);
      }

      // Each fragment is appended straight after the previous one. The like, date, count, system
      // role and data source builders start without "and", while the activity, entitlement and
      // node builders start with " and ". Mixing these across several parameters must still
      // produce valid SQL, so the order and combination of parameters matter.
      for (SearchParameter param : _params)
      {
        switch (param.getSearchKey())
        {
        case GivenName:
          buildWhereLikeClause(sql, "firstname", param);
          break;
        case FamilyName:
          buildWhereLikeClause(sql, "lastname", param);
          break;
        case MiddleName:
          buildWhereLikeClause(sql, "middlename", param);
          break;
        case OtherName:
          buildWhereLikeClause(sql, "othername", param);
          break;
        case UserName:
          buildWhereLikeClause(sql, "user_id", param);
          break;
        case BatchUid:
          buildWhereLikeClause(sql, "batch_uid", param);
          break;
        case StudentId:
          buildWhereLikeClause(sql, "student_id", param);
          break;
        case Email:
          buildWhereLikeClause(sql, "email", param);
          break;
        case CreatedDate:
          buildDateClause(sql, "dtcreated", param);
          break;
        case LastLoginDate:
          buildDateClause(sql, "last_login_date", param);
          break;
        case CourseEnrollmentCount:
          buildCountEnrollmentClause(sql, true, param);
          break;
        case OrgEnrollmentCount:
          buildCountEnrollmentClause(sql, false, param);
          break;
        case SystemRoles:
          buildSystemRoleClause(sql, param);
          break;
        case Entitlement:
          // Entitlement parameters add no SQL when system role entitlement checking has been
          // turned off.
          if(_checkSysRoleEntitlement)
          {
            buildEntitlementClause(sql, param);
          }
          break;
        case Activity:
          buildActivityClause(sql, param);
          break;
        case DataSourceKey:
          buildDataSourceClause(sql, param);
          break;
        case Node:
          buildNodeFiltrationClause(sql, param);
          break;
        case EntitlementFilter:
          buildEntitlementFilterClause(sql, param);
          break;
        default:
          break;
        }
      }

      // When node-associated users are filtered, the exclusion is applied once here with a null
      // parameter. buildNodeFiltrationClause then takes its "not in" branch and never reads the
      // parameter.
      if(filterNodeAssociatedUser()){
        buildNodeFiltrationClause(sql, null);
      }

      // The remaining clauses all begin with " and ", so they rely on at least one condition
      // having been written before them.
      appendFilterUserClause(sql);

      appendOnlyAvailableClause(sql);

      appendUserDirectoryClause(sql);
      
      appendGenericKeywordClause(sql);

      return sql.toString();
    }

    /**
     * The keyword is matched with Contains against seven columns joined by "or" and wrapped in
     * parentheses, so it forms a single condition in the surrounding "and" chain.
     */
    private void appendGenericKeywordClause(StringBuilder sql)
    {
		  /* if _genericKeyword is non empty then append a clause to match it against various name values
		   * and the username.
		   * */
		  if(StringUtil.notEmpty(_genericKeyword)) {
		    sql.append(" and (");
		    SearchParameter param = new SearchParameter(SearchKey.FamilyName, _genericKeyword, SearchOperator.Contains);
		    buildWhereLikeClause(sql, "lastname", param);
		    
		    sql.append(" or ");
		    param = new SearchParameter(SearchKey.GivenName, _genericKeyword, SearchOperator.Contains);
		    buildWhereLikeClause(sql, "firstname", param);
		    
		    sql.append(" or ");
		    param = new SearchParameter(SearchKey.MiddleName, _genericKeyword, SearchOperator.Contains);
		    buildWhereLikeClause(sql, "middlename", param);
		    
		    sql.append(" or ");
		    param = new SearchParameter(SearchKey.OtherName, _genericKeyword, SearchOperator.Contains);
		    buildWhereLikeClause(sql, "othername", param);
		    
		    sql.append(" or ");
		    param = new SearchParameter(SearchKey.Suffix, _genericKeyword, SearchOperator.Contains);
		    buildWhereLikeClause(sql, "suffix", param);
		    
		    sql.append(" or ");
		    param = new SearchParameter(SearchKey.Title, _genericKeyword, SearchOperator.Contains);
		    buildWhereLikeClause(sql, "title", param);
		    
		    sql.append(" or ");
		    param = new SearchParameter(SearchKey.UserName, _genericKeyword, SearchOperator.Contains);
		    buildWhereLikeClause(sql, "user_id", param);
		    sql.append(")");
		  }		
	}

	/**
	 * With filtering on, users in any domain that has an mi_node row are excluded and no value is
	 * bound. Otherwise, results are limited to users of the domain of node param's value, which is
	 * bound as the one parameter.
	 */
	private void buildNodeFiltrationClause(StringBuilder sql, SearchParameter param)
    {

      if(filterNodeAssociatedUser()){
        sql.append( " and u.pk1 not in ( " ); //apend not to filter users who are in domains (filtering out above)
        sql.append( " SELECT distinct d.user_pk1 " );
        sql.append( " FROM domain_user_coll d " );
        sql.append( " INNER JOIN mi_node mn ON d.domain_pk1 = mn.domain_pk1 )" );
      } else {
        sql.append( " and u.pk1 in ( " ); 
        sql.append( " SELECT distinct d.user_pk1 " );
        sql.append( " FROM domain_user_coll d " );
        sql.append( " INNER JOIN mi_node mn ON d.domain_pk1 = mn.domain_pk1 " );
        sql.append( " WHERE mn.pk1 = ? " );
        // Requiring the node's domain to equal the association's parent domain keeps only direct
        // associations of that node, not those of its descendant nodes.
        if(isHideDescendantNodeAssociations()) {
          sql.append( " and mn.domain_pk1 = d.parent_domain_pk1 " );
        }
        sql.append( " ) " ); 
        addParameter(param.getValue());
      }

    }

    /**
     * This adds nothing when the current user holds system.user.VIEW through the work context.
     * Otherwise a row qualifies if the searcher's own system role grants the entitlement, or if
     * the searcher is a domain admin, with a granting role, over a domain the row's user belongs
     * to.
     */
    protected void buildEntitlementClause(StringBuilder sql, SearchParameter param)
    {
      boolean hasUserView = false;
      WorkContextInfo wci = ContextManagerFactory.getInstance().getContext().getWorkContext();
      if(wci != null)
      {
        hasUserView = SecurityUtil.userHasEntitlement(CourseEntitlement.SYSTEM_USER_VIEW.getEntitlementUid());
      }

      if(!hasUserView) {
        sql.append("    AND ( ");

        //the user has explicit system roles conferring the entitlement

        sql.append("    EXISTS ( ");
        sql.append("    SELECT 1 ");
        sql.append("     FROM users u ");
        sql.append("     , system_roles_entitlement sre ");
        // This subquery redeclares users u, so u.pk1 here refers to the inner row, which is the
        // searcher, bound through _userId.
        sql.append("     WHERE u.pk1 = ? ");
        sql.append("     and u.system_role = sre.system_role ");
        // Roles N, O, U and X are excluded from granting the entitlement, both for the searcher's
        // system role and for the domain admin role below.
        sql.append("     and sre.system_role not in ('N','O','U','X') ");
        sql.append("     and sre.entitlement_uid = ? ) ");

	      //the user has domain admin roles conferring the entitlement
	
        sql.append("    OR EXISTS ( ");
        sql.append("    SELECT 1 ");
        sql.append("     from domain_user_coll duc ");
        sql.append("     , domain_admin da ");
        sql.append("     , system_roles_entitlement sre ");
        sql.append("     WHERE duc.user_pk1 = u.pk1 ");
        sql.append("     and duc.domain_pk1 = da.domain_pk1 ");
        sql.append("     and da.user_pk1 = ? ");
        sql.append("     and da.system_role = sre.system_role ");
        sql.append("     and da.system_role not in ('N','O','U','X') ");
        sql.append("     and sre.entitlement_uid = ? ) ");
	
        sql.append("    ) ");
	
        // There are four bind values in placeholder order: searcher and entitlement for the first
        // EXISTS, then the same two for the second.
        addParameter(_userId);
        addParameter(param.getValue());
  
        addParameter(_userId);
        addParameter(param.getValue());
      }
    }

    protected void buildEntitlementFilterClause(StringBuilder sql, SearchParameter param)
    {
      // A null or empty entitlement uid adds no filter at all; it does not match nothing.
      if(null == param.getValue() || param.getValue().toString().isEmpty())
      {
        return;
      }

      //the user has at least one explicit system role or domain role conferring the entitlement
      sql.append( " and u.pk1 in ( " );
      sql.append( " select udv.user_pk1 " );
      sql.append( "   from user_domain_vw udv " );
      sql.append( "        inner join system_roles_entitlement sre on sre.system_role = udv.system_role " );
      sql.append( "  where sre.entitlement_uid = ? " );
      sql.append( " ) " );

      addParameter(param.getValue());
    }

    protected void buildWhereLikeClause(StringBuilder sql, String field, SearchParameter param)
    {
      String value = (String) param.getValue();

      DbType dbType = getBbDatabase().getType();
      DbTypeProperties dbProperties = dbType.getProperties();
      SQLFunction cast = dbType.getFunctions().getFunction("cast");

      // NotBlank binds no value. It treats an empty string after a string cast the same as null.
      if(param.getSearchOperator().equals(SearchOperator.NotBlank))
      {
        sql.append("NULLIF( " + cast.render(field, "string") + ", '' ) is not null ");
        return;
      }

      DbTypeDML dml = _bbDatabase.getType().getDML();

      // User name and batch uid are always matched case-insensitively. Other fields follow the
      // database's case sensitivity setting.
      if (param._key == SearchKey.UserName)
      {
        sql.append(dml.like(field, /*caseSensitive*/false, true/*,postFix*/, true));
      }
      else if (param._key == SearchKey.BatchUid)
       {
        sql.append(dml.like(field, /*caseSensitive*/false, true/*,postFix*/, true));
       }
       else
       {
        sql.append(dml.like(field, dbProperties.isCaseSensitive(), true/*,postFix*/, true));
       }

      // On case-sensitive databases the value is lowercased before binding. This assumes the like
      // expression built above compares against a lowercased column.
      if (dbProperties.isCaseSensitive())
      {
        value = value.toLowerCase();
      }

      // escape and wildcards the value for use in the like clause
      value = dml.escapeLikeWildcards(value);

      // The operator's formatValue adds its own wildcards only after the user's wildcard
      // characters have been escaped. This keeps a literal "%" in the input from widening the
      // match.
      addParameter(param.getSearchOperator().formatValue(value));
    }

    protected void buildDateClause(StringBuilder sql, String field, SearchParameter param)
    {
      // The value must be a java.util.Date. It is converted to java.sql.Date even for IsNull,
      // where it is never bound, so a null value throws before the operator is checked.
      java.sql.Date sqlDate = new java.sql.Date(((java.util.Date) param.getValue()).getTime());

      sql.append(field);

      switch (param.getSearchOperator())
      {
        case Equals:
          sql.append(" = ? ");
          addParameter(sqlDate);
          break;
        case IsNull:
          sql.append(" is null ");
          break;
        case LessThan:
          sql.append(" < ? ");
          addParameter(sqlDate);
          break;
        case GreaterOrEquals:
          sql.append(" >= ? ");
          addParameter(sqlDate);
          break;
        // Any other operator, including GreaterThan, falls through to a strict greater-than
        // comparison.
        default:
          sql.append(" > ? ");
          addParameter(sqlDate);
      }
    }

    protected void buildCountEnrollmentClause(StringBuilder sql, boolean course, SearchParameter param)
    {
      String function;
      if (course)
      {
        function = "count_course_enrollments";
      }
      else
      {
        function = "count_org_enrollments";
      }

      DbTypeFunctions functions = _bbDatabase.getType().getFunctions();
      // The schema prefix is added only when the database type requires it for user-defined
      // functions; otherwise the bare function name is used.
      if (functions.requiresSchemaNameForUserFunctions())
      {
        sql.append(functions.getSchemaNameForUserFunctions()).append(".");
      }
      sql.append(function + "( u.pk1 ) ");

      switch (param.getSearchOperator())
      {
      case LessThan:
        sql.append(" < ? ");
        break;
      case GreaterThan:
        sql.append(" > ? ");
        break;
      // Any operator other than LessThan and GreaterThan compares for equality.
      default:
        sql.append(" = ? ");
      }
      addParameter(param.getValue());
    }

    /**
     * The value is a day count given as a decimal string; a non-numeric string throws
     * NumberFormatException. For example, "7" subtracts 7 * 86,400,000 = 604,800,000 ms from now.
     * Because the arithmetic is in long, large day counts do not overflow int.
     */
    protected void buildActivityClause(StringBuilder sql, SearchParameter param)
    {
      // subtract the number of days from the current time
      java.util.Date lastAccessDate = new java.util.Date();
      long lastAccessDateLong = lastAccessDate.getTime();
      lastAccessDate.setTime(lastAccessDateLong - (Long.valueOf((String) param.getValue()) * 24 * 60 * 60 * 1000));

      java.sql.Date sqlDate = new java.sql.Date(lastAccessDate.getTime());
      sql.append(" and u.last_login_date > ? ");
      addParameter(sqlDate);
    }

    protected void buildDataSourceClause(StringBuilder sql, SearchParameter param)
    {
      if (param.getSearchOperator().equals(SearchOperator.NotBlank))
      {
        sql.append("u.data_src_pk1 is not null ");
      }
      else
      {
        // The data source key is matched against data_source.batch_uid through
        // buildWhereLikeClause, using the same like rules as other text fields.
        sql.append("u.data_src_pk1 in ( select pk1 from data_source where ");
        buildWhereLikeClause(sql, "batch_uid", param);
        sql.append(" ) ");
      }
    }

    /**
     * The value must be a non-empty List of role identifiers. Any operator other than In becomes
     * "not in". The list is bound twice, first for the user's own role and then for the domain
     * admin subquery, matching the order of the two placeholder lists.
     */
    protected void buildSystemRoleClause(StringBuilder sql, SearchParameter param)
    {
      String roleList = buildRoleList(param);

      String inStr = SearchOperator.In.equals(param.getSearchOperator()) ? "in" : "not in";
      // matches either the user's own system role or a domain admin role
      sql.append(String.format(" ( system_role %s %s or exists ( select da.system_role from domain_admin da, domain d "+
          "  where da.user_pk1 = u.pk1 and da.domain_pk1 = d.pk1 and da.system_role %s %s ) ) ", inStr, roleList, inStr, roleList));

      addAllParameters((List<Object>)param.getValue());
      addAllParameters((List<Object>)param.getValue());
    }

    /**
     * This produces one placeholder per role. For three roles it returns "( ?, ?, ? ) ". An empty
     * list would give "(  ) ", which is invalid SQL, and setRoleParameter rejects that case.
     */
    protected String buildRoleList(SearchParameter param)
    {
      StringBuilder clause = new StringBuilder("( ");
      int i = 1;

      @SuppressWarnings("unchecked")
      List<String> roleList = (List<String>) param.getValue();
      for(String s : roleList)
      {
        clause.append("?");
        if( i < roleList.size() )
        {
          clause.append(", ");
        }
        i++;
      }
      clause.append(" ) ");

      return clause.toString();
    }

    /**
     * Filters out the integration user, applies the row status filter, hides system admins
     * from non-admin searchers and optionally hides the guest user.
     * @param sql
     */
    protected void appendFilterUserClause(StringBuilder sql)
    {
      sql.append(" and u.user_id not in ('integration') ");
      appendEnabledFilterClause(sql);
      // filter out system admins if not a system admin
      if (!_adminSearching)
      {
        sql.append(" and ");
        buildSystemRoleClause(sql, new SearchParameter(SearchKey.SystemRoles,
                                        Arrays.asList(new String[] {SystemRole.Ident.SystemAdmin.getIdentifier()}),
                                        SearchOperator.NotEquals));
      }
      // omit guest user
      if (_hideGuest)
      {
        sql.append(" and u.user_id != ? ");
        addParameter("guest");
      }
    }

    /**
     * With no row status set, rows of every status are returned. A null operator at this point is
     * treated as Equals. The enum's ordinal is bound, so the RowStatus constant order must match
     * the stored values.
     */
    private void appendEnabledFilterClause(StringBuilder sql)
    {
      if (_rowStatusParam != null) {
        if (_rowStatusSearchOperator == null) {
          _rowStatusSearchOperator = SearchOperator.Equals;
        }
        if (_rowStatusSearchOperator == SearchOperator.NotEquals)
        {
          sql.append(" and u.row_status <> ? ");
        }
        else
        {
          sql.append(" and u.row_status = ? ");
        }
        addParameter(_rowStatusParam.ordinal());
      }
    }

    protected void appendOnlyAvailableClause(StringBuilder sql)
    {
      if(_availableParam != null)
      {
        sql.append(" and u.available_ind = ? ");
        addParameter(DbUtil.booleanToYN(_availableParam));
      }
    }

    /**
     * This runs from generateCteClause, so its two searcher bindings must come before every
     * where-clause parameter. The CTE lists users who share a course with the searcher, where both
     * enrollments have row_status 0 and are available and the classmate has roster_ind 'Y'.
     */
    protected String getClassmateWithClause()
    {
      String result = "";
      if(_sharedOptInEnrollmentOnly)
      {
        StringBuilder sql = new StringBuilder();
        sql.append(" WITH ");
        sql.append(getBbDatabase().getType().getDML().getCTEWithStatementMaterializeHint());
        sql.append(" classmate AS ( ");
        sql.append("   SELECT cu2.users_pk1 ");
        sql.append("   FROM course_users cu1 ");
        sql.append("   JOIN course_users cu2 ");
        sql.append("   ON ( cu1.crsmain_pk1 = cu2.crsmain_pk1 ) ");
        sql.append("   WHERE cu1.users_pk1 = ? ");
        sql.append("   and cu1.row_status = 0 ");
        sql.append("   and cu1.available_ind = 'Y' ");
        sql.append("   and cu2.row_status = 0 ");
        sql.append("   and cu2.available_ind = 'Y' ");
        sql.append("   and cu2.users_pk1 != ? ");
        sql.append("   and cu2.roster_ind = 'Y' ");
        sql.append(" ) ");
        result = sql.toString();

        addParameter(_userId);
        addParameter(_userId);
      }
      return result;
    }

    /**
     * The wrapping "( 1=1 ... )" keeps the includeSelf "or" inside this group, so it cannot
     * override the conditions that came earlier in the where clause.
     */
    protected void appendUserDirectoryClause(StringBuilder sql)
    {
      sql.append(" and ( 1=1 ");
      // This takes precedence over _publicInfoOnly; only one of the two branches applies.
      if(_sharedOptInEnrollmentOnly)
      {
        // public users, or non-public users sharing a course with the current user (classmate CTE)
        sql.append(" and ( ");
          sql.append("   ( u.pk1 != ? ");
          sql.append("     and u.public_ind != 'Y' ");
          sql.append("     and EXISTS ( SELECT 1 FROM classmate WHERE classmate.users_pk1 = u.pk1 ) ");
          sql.append("   ) ");
          sql.append("   or ( u.public_ind = 'Y' ) ");
        sql.append(" ) ");

        addParameter(_userId);
      }
      else if( _publicInfoOnly )
      {
        sql.append(" and u.public_ind = 'Y' and u.available_ind = 'Y' and u.row_status = 0 ");
      }

      if (_excludeUsersWithHiddenEmail)
      {
        sql.append(" and u.email_ind = 'Y' ");
      }

      if (_includeSelf)
      {
        sql.append(" or u.pk1 = ? ");
        addParameter(_userId);
      }
      sql.append(" ) ");
    }

    @Override
    protected String generateOrderByClause()
    {
      StringBuilder sb = new StringBuilder();
      if (!AVAIL_SORT.equals(getSort()))
      {
        if (FIRST_NAME_SORT.equals(getSort()))
        {
          sb.append("order by u.firstname ");
        }
        else if (USERNAME_SORT.equals(getSort()))
        {
          sb.append("order by u.user_id ");
        }
        else if (STUDENT_ID_SORT.equals(getSort()))
        {
          sb.append("order by u.student_id ");
        }
        else if (EMAIL_ADDRESS_SORT.equals(getSort()))
        {
          sb.append("order by u.email ");
        }
        else if (AVAILABLE_SORT.equals(getSort()))
        {
          sb.append("order by u.available_ind ");
        }
        else if (INSTITUTION_NAME_SORT.equals(getSort()))
        {
          // The institution name is inlined as an N'' literal and not bound, because order-by text
          // carries no bind parameters. If the name is null, String.valueOf yields "null".
          String localInstitutionName = GeneralUtil.getLocalInstitutionName();
          // quotes are doubled so the name stays a valid SQL literal
          sb.append(" order by case when tt.short_name is null then N'" + String.valueOf(localInstitutionName).replace("'", "''") + "' else tt.short_name end ");
        }
        else if (DATA_SOURCE_KEY_SORT.equals(getSort()))
        {
          // This depends on the ds join, which generateWhereClause adds only for this sort key.
          sb.append(" order by ds.batch_uid ");
        }
        else if (LAST_NAME_SORT.equals(getSort()))
        {
          sb.append("order by u.lastname ");
        }
        else if(BATCH_UID_SORT.equals(getSort()))
        {
          sb.append("order by u.batch_uid ");
        }
        else if(ROW_STATUS_SORT.equals(getSort()))
        {
          sb.append("order by u.row_status ");
        }
        else if(CREATED_DATE.equals(getSort()))
        {
          sb.append("order by u.dtcreated ");
        }
        else
        {
          sb.append("order by u.lastname ");
        }

        if (!isAscending())
        {
          sb.append(" desc ");
        }
      }

      else if (AVAIL_SORT.equals(getSort()))
      {
        // The "avail" sort delegates to the helper and ignores the plain column-plus-desc handling
        // above.
        sb.append(SearchHelper.generateOrderByStatusClause("u", "row_status", "available_ind", isAscending()));
      }
      return sb.toString();
    }

    public String getJoinDataSourceClause()
    {
      return " left join data_source ds on ( u.data_src_pk1 = ds.pk1 ) ";
    }

  }

  /**
   * Simple search parameter object
   * 
   *
   */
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

    public SearchKey getSearchKey()
    {
      return _key;
    }

    public Object getValue()
    {
      return _value;
    }

    public SearchOperator getSearchOperator()
    {
      return _op;
    }
  }

  private boolean _checkSysRoleEntitlement = true;
  private boolean _hideGuest = false;
  private boolean _publicInfoOnly = false;
  private boolean _sharedOptInEnrollmentOnly = false;
  private boolean _includeSelf = false;
  private boolean _adminSearching = true;
  private boolean _enrollSearch = false;
  private boolean _courseMembershipSearch = false;
  private boolean _filterNodeAssociatedUser = false;
  private boolean _hideDescendantNodeAssociations = false;
  private boolean _excludeUsersWithHiddenEmail = false;

  private Boolean _availableParam = null;
  private RowStatus _rowStatusParam = null;
  private SearchOperator _rowStatusSearchOperator = SearchOperator.Equals;
  protected List<SearchParameter> _params = new ArrayList<SearchParameter>();

  private String _genericKeyword;

  /**
   * Constructs a basic sortable paging query.
   * 
   * @param currentPage - value used for page offset calculation
   * @param pageSize - value used for page offset calculation
   * @param sortCol - the column by which you wish to sort the results
   * @param sortDir - the direction by which you wish to do the sort.
   */
  public UserSearch(int currentPage, int pageSize, String sortCol, String sortDir)
  {
    // The searcher is fixed at construction from the current context. Later context changes do not
    // affect the bound user id.
    Context ctx = ContextManagerFactory.getInstance().getContext();
    _query = new UserSearchQuery(ctx.getUserId());
    _query.setUsePaging(true);
    _query.setCurrentPage(currentPage);
    _query.setPageSize(pageSize);
    if (StringUtil.notEmpty(sortDir))
    {
      // Only the exact string "ASCENDING" is ascending; any other non-empty value sorts
      // descending. An empty value leaves the query's default unchanged.
      _query.setAscending(sortDir.equals("ASCENDING"));
    }
    _query.setSort(StringUtil.notEmpty(sortCol) ? sortCol : UserSearchQuery.LAST_NAME_SORT);
    if ( Id.isValid(ctx.getUserId()) )
    {
      setAdminSearching(RoleUtil.isUserSystemAdmin(ctx.getUser()));
    }
  }

  /**
   * This should only be used in conjunction with its query. A default query will know how to handle all the 
   * parameters added to this search.
   */
  public UserSearch()
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    _query = new UserSearchQuery(ctx.getUserId());
    _query.setUsePaging(false);
    _query.setSort(UserSearchQuery.LAST_NAME_SORT);
    if ( Id.isValid(ctx.getUserId()) )
    {
      setAdminSearching(RoleUtil.isUserSystemAdmin(ctx.getUser()));
    }
  }

  public void setNameParameter(SearchKey searchKey, SearchOperator searchOp, String searchText)
  {
    // Only keys from FamilyName to BatchUid, taken in declaration order, combined with a text
    // operator are accepted.
    if(searchKey.nameKey() && searchOp.textOperator())
    {
      SearchParameter param = new SearchParameter(searchKey, searchText, searchOp);
      this.addParameter(param);
      return;
    }
    throw new IllegalArgumentException("Illegal operator or key.");
  }

  /**
   * Sets the activity parameter (number of days in which the user was active (last access) to search for
   * @param activityCount number of days of last access
   */
  public void setActivityParameter(String activityCount)
  {
    SearchParameter activeParam = new SearchParameter(SearchKey.Activity, activityCount, null);
    this.addParameter(activeParam);
  }

  /**
   * Sets the role parameter to search by.
   * 
   * @param list - contains a list of roles which the resulting user must contain.
   */
  public void setRoleParameter(List<String> list)
  {
    if (list == null || list.size() == 0)
    {
      throw new IllegalArgumentException();
    }
    SearchParameter roleParam = new SearchParameter(SearchKey.SystemRoles, list, SearchOperator.In);
    this.addParameter(roleParam);
  }
  
  /**
   * Sets the entitlement parameter to search by.  Restricts results to users the current user may view.
   */
  public void setEntitlementParameter()
  {
    SearchParameter entitlementParam = new SearchParameter(SearchKey.Entitlement, "system.user.VIEW", null);
    this.addParameter(entitlementParam);
  }
  
  /**
   * Sets the node parameter to search by.
   *
   * @param nodeId
   */
  public void setNodeParameter(Id nodeId)
  {
    SearchParameter nodeParam = new SearchParameter(SearchKey.Node, nodeId, null);
    this.addParameter(nodeParam);
  }

  /**
   * Sets the enrollment parameter.  This will search for users based on their enrollment count within an organization
   * or course.
   * 
   * @param count - define the group of acceptable enrollment counts.
   * @param op - define a valid SearchOperator for use when searching.  Instances of '=', '<', and '>' will be allowed for enrollmentCounts
   * @param course - tell the query weather to use course enrollments or organization enrollments.  True=course enrollments of false=org enrollments.
   */
  public void setEnrollmentParameter(int count, SearchOperator op, boolean course)
  {
    if(!op.numericOperator())
    {
      throw new IllegalArgumentException();
    }

    SearchKey key;

    if(course)
    {
      key = SearchKey.CourseEnrollmentCount;
    }
    else
    {
      key = SearchKey.OrgEnrollmentCount;
    }
    SearchParameter enrollParam = new SearchParameter(key, count, op);
    this.addParameter(enrollParam);
  }
  
  /**
   * Sets the createdDate parameter.
   * @param op
   * @param value
   */
  public void setCreatedDateParameter(SearchOperator op, Calendar value)
  {
    addDateParameter(op, value, SearchKey.CreatedDate);
  }
  
  /**
   * Sets the lastLoginDate parameter.
   * @param op
   * @param value
   */
  public void setLoginDateParameter(SearchOperator op, Calendar value)
  {
    addDateParameter(op, value, SearchKey.LastLoginDate);
  }
  
  /**
   * Adds a date parameter using the provided key.
   * @param op
   * @param value
   * @param key
   */
  private void addDateParameter(SearchOperator op, Calendar value, SearchKey key)
  {
    if (!op.dateOperator()) { throw new IllegalArgumentException(); }
    SearchParameter loginDateParam = new SearchParameter(key, value.getTime(), op);
    this.addParameter(loginDateParam);
  }

  /**
   * Sets the entitlement filter parameter
   * @param entitlementFilter
   */
  public void setEntitlementFilterParameter(String entitlementFilter)
  {
    SearchParameter entitlementFilterParam = new SearchParameter(SearchKey.EntitlementFilter, entitlementFilter, null);
    this.addParameter(entitlementFilterParam);
  }

  /**
   * Returns an instance of the PagedUnmarshallSelectQuery for this search.
   * 
   * @return PagedUnmarshallSelectQuery
   */
  public PagedUnmarshallSelectQuery getQuery()
  {
    return _query;
  }

  /**
   * Adds a new SearchParameter to the collection of parameters.
   * 
   * @param param
   */
  public void addParameter(SearchParameter param)
  {
    this._params.add(param);
  }

  public boolean isCheckSysRoleEntitlement()
  {
    return _checkSysRoleEntitlement;
  }

  public void setCheckSysRoleEntitlement(boolean checkSysRoleEntitlement)
  {
    this._checkSysRoleEntitlement = checkSysRoleEntitlement;
  }
  
  /**
   * Set to hide Guest user.  By default, admin will see Guest user in search results.
   * Set to true for it to be hidden.
   * @param hideGuest
   */
  public void setHideGuest(boolean hideGuest)
  {
    _hideGuest = hideGuest;
  }
  
  public boolean getHideGuest()
  {
    return _hideGuest;
  }

  /**
   * @return true if only enabled users are returned
   */
  public boolean isOnlyShowEnabled()
  {
    // This is true only for Enabled compared with Equals. Setting the status alone does not
    // guarantee it if the operator was set to NotEquals.
    return _rowStatusParam == RowStatus.Enabled && _rowStatusSearchOperator == SearchOperator.Equals;
  }

  /**
   * Set _rowStatusParameter if true and the Default RowStatusSearchOperator as Equals, else unset _rowStatusParameter and set RowStatusSearchOperator to null
   * @param onlyShowEnabled
   */
   public void setOnlyShowEnabled(boolean onlyShowEnabled)
   {
    _rowStatusParam = onlyShowEnabled ? RowStatus.Enabled :  null;
    // A null operator here is later treated as Equals when the clause is built.
    _rowStatusSearchOperator = onlyShowEnabled ? SearchOperator.Equals :  null;
  }

  public RowStatus getRowStatusParameter()
  {
    return _rowStatusParam;
  }

  public void setRowStatusParameter(RowStatus rowStatusParam)
  {
    this._rowStatusParam = rowStatusParam;
  }

  public SearchOperator getRowStatusSearchOperator()
  {
    return _rowStatusSearchOperator;
  }

  public void setRowStatusSearchOperator(SearchOperator rowStatusSearchOperator)
  {
    // A null operator resets to Equals. Only Equals and NotEquals are accepted.
    if (rowStatusSearchOperator == null) {
      _rowStatusSearchOperator = SearchOperator.Equals;
    } else {
      switch(rowStatusSearchOperator) {
        case Equals:
        case NotEquals:
          _rowStatusSearchOperator = rowStatusSearchOperator;
          break;
        default:
          throw new IllegalArgumentException("SearchOperator must be one of { Equals, NotEquals } but found " + rowStatusSearchOperator.name());
      }
    }
  }

  public void setAdminSearching(boolean adminSearching)
  {
    this._adminSearching = adminSearching;
  }
  
  /**
   * This returns whether the search for the course membership is for enroll or not.
   * 
   */
  public boolean getEnrollSearch()
  {
    return _enrollSearch;
  }

  /**
   * This method is used to determine if the query is for enroll(true) or not(false).
   * After the constructor default to false (non-enrollment-aware). Use 'true' for
   * enroll-aware search
   * 
   * @param enrollSearch
   */
  public void setEnrollSearch(boolean enrollSearch)
  {
    this._enrollSearch = enrollSearch;
  }
  
  
  /**
   * This returns the course membership's pagination search type.
   *
   */
  public boolean getCourseMembershipSearch()
  {
    return _courseMembershipSearch;
  }

  /**
   * This method is used to determine if the query is for course membership(true) or not(false).
   * After the constructor default to false (non-course-membership-aware). Use 'true' for
   * course-membership-aware search
   * 
   */
  public void setCourseMembershipSearch(boolean courseMembershipSearch)
  {
    this._courseMembershipSearch = courseMembershipSearch;
  }
  
  /**
   * Overrides the default representation of columns for the basic user object. 
   * 
   * @param publicUserFieldsMap fields map with UserDef removed.
   */
  public void overrideFieldsMap(FilteredDbObjectMap publicUserFieldsMap)
  {
    ((UserSearchQuery) _query)._map = publicUserFieldsMap;
  }

  public void setPublicInfoOnly(boolean publicInfoOnly)
  {
    this._publicInfoOnly = publicInfoOnly;
  }

  public void setSharedOptInEnrollmentOnly(boolean sharedOptInEnrollmentOnly)
  {
    this._sharedOptInEnrollmentOnly = sharedOptInEnrollmentOnly;
  }

  public void setIncludeSelf(boolean includeSelf)
  {
    this._includeSelf = includeSelf;
  }

  public void setOnlyShowAvailable(boolean onlyShowAvailable)
  {
    // Passing false clears the filter entirely; it does not request unavailable users. Use
    // setIsAvailableParameter(false) for that.
    this._availableParam = onlyShowAvailable ? true :  null;
  }

  public void setIsAvailableParameter(Boolean availableParam)
  {
    this._availableParam = availableParam;
  }
  
  /**
   * Gets a search object containing query parameter to get all users that match the supplied
   * name search key.
   * 
   * @param key
   * @param value
   * @return UserSearch object
   */
  public static UserSearch getNameSearch(SearchKey key, SearchOperator op, String value)
  {
    return SearchHelper.getNameSearch(key, op, value);
  }
  
  /**
   * Gets a search object containing query parameter to get all users that match the supplied
   * enrollment search key.
   * 
   * @param count - define the group of acceptable enrollment counts.
   * @param op - define a valid SearchOperator for use when searching.  Instances of '=', '<', and '>' will be allowed for enrollmentCounts
   * @param course - tell the query weather to use course enrollments or organization enrollments.  True=course enrollments of false=org enrollments.
   * @return UserSearch object
   */
  public static UserSearch getEnrollmentSearch(int count, SearchOperator op, boolean course)
  {
    return SearchHelper.getEnrollmentSearch(count, op, course);
  }
  
  /**
   * Filters node associated users
   */
    public void setFilterNodeAssociatedUser(boolean filterNodeAssociatedUser)
    {
        _filterNodeAssociatedUser = filterNodeAssociatedUser;
    }

    public boolean filterNodeAssociatedUser()
    {
        return _filterNodeAssociatedUser;
    }

    /**
     * Condition used to filter out node-user associations for the node and any descendant nodes.
     * Only users associated with the specified node are returned
     * 
     * @param hideDescendantNodeAssociations
     */
    public void setHideDescendantNodeAssociations(boolean hideDescendantNodeAssociations)
    {
      _hideDescendantNodeAssociations = hideDescendantNodeAssociations;
    }
    
    public boolean isHideDescendantNodeAssociations()
    {
      return _hideDescendantNodeAssociations;
    }

  /**
   * checks if users who have hidden their email address are excluded
   * 
   * @return boolean
   */
  public boolean isExcludeUsersWithHiddenEmail()
  {
    return _excludeUsersWithHiddenEmail;
  }
  
  /**
   * Select only users with email_ind = Y
   * 
   * @param excludeUsersWithHiddenEmail
   */
  public void setExcludeUsersWithHiddenEmail(boolean excludeUsersWithHiddenEmail)
  {
    _excludeUsersWithHiddenEmail = excludeUsersWithHiddenEmail;
  }

  /**
   * Gets a search object containing query parameter to get all users that match the supplied
   * last login date option.
   * 
   * @param op
   * @return UserSearch object
   */
  public static UserSearch getLoginDateSearch(SearchOperator op, Calendar value)
  {
    return SearchHelper.getLoginDateSearch(op, value);
  }

  /**
   * Gets a search object containing query parameter to get all users that match the supplied
   * role search.
   * 
   * @param list a list of roles which the resulting user must contain
   * @return UserSearch object
   */
  public static UserSearch getRoleSearch(List<String> list)
  {
    return SearchHelper.getRoleSearch(list);
  }
  
  /**
   * Gets a search object that takes some name parameter for searching and an activity parameter
   * as well.  This will return a list of users that match the search parameter and their last access.
   * 
   * @param key user name key
   * @param op name search operator
   * @param value user name search value
   * @param activityCount time in days for the functional parameter
   * @return UserSearch object
   */
  public static UserSearch getLastAccessSearch(SearchKey key, SearchOperator op, String value, String activityCount)
  {
    return SearchHelper.getLastAccessSearch(key, op, value, activityCount);
  }

  /**
   * sets the sort direction for this search object.
   * 
   * @param value
   */
  public void setAscending(boolean value)
  {
    _query.setAscending(value);
  }

  /**
   * sets the page size for this search.  If you use this your query must have setUsePaging(true) 
   * 
   * @param value
   */
  public void setPageSize(int value)
  {
    _query.setPageSize(value);
  }
  
  /**
   * sets the current page for this search.  If you use this your query must have setUsePaging(true) 
   * 
   * @param value
   */
  public void setCurrentPage(int value)
  {
    _query.setCurrentPage(value);
  }
  
  /**
   * Returns the total count, or -1 when there is no query.
   */
  public int getRowCount()
  {
    // _query is assigned in both constructors, so -1 arises only if a subclass leaves it null.
    if(null != _query)
    {
      return getTotalCount();
    }
    return -1;
  }

  /**
   * Convenience method to determine if we are using paging on this query or not.
   * 
   * @return True if paging is configured on this query.
   */
  public boolean getUsePaging()
  {
    return _query.isUsePaging();
  }
  
  /**
   * Convenience method to determine if we should use paging as part of this query operation.
   * 
   * @param usePaging
   */
  public void setUsePaging(boolean usePaging)
  {
    _query.setUsePaging(usePaging);
  }

	/**
	 * if keyword is non empty then append a clause to match it against various name values
	 * and the username.
	 * 
	 * @param keyword
	 */
	public void setKeywordSearchValue(String keyword)
	{
		_genericKeyword = keyword;
	}
}
