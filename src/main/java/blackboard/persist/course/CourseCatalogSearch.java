package blackboard.persist.course;

import blackboard.platform.context.ContextManagerFactory;
import blackboard.util.StringUtil;

/**
 * Course search for the course catalog. A non-empty role id restricts the results to courses that have an enabled
 * member in that course role; an empty role id adds no restriction.
 */
public class CourseCatalogSearch extends CourseSearch
{
  private final String _roleId;

  /**
   * Creates a catalog search, not paginated and sorted by course identifier.
   */
  public CourseCatalogSearch( String roleId )
  {
    _roleId = roleId;
    _query = new CourseCatalogSearchQuery();
    _query.setUsePaging( false );
    _query.setSort( IDENTIFIER_SORT );
  }

  /**
   * Creates a paginated catalog search.
   */
  public CourseCatalogSearch( int currentPage, int pageSize, String sortCol, String sortDir, String roleId )
  {
    _roleId = roleId;
    _query = new CourseCatalogSearchQuery();
    _query.setCurrentPage( currentPage );
    _query.setPageSize( pageSize );
    _query.setUsePaging( true );
    // An empty direction keeps the query's default; any value other than exactly "ASCENDING" sorts
    // descending.
    if ( StringUtil.notEmpty( sortDir ) )
    {
      _query.setAscending( sortDir.equals( "ASCENDING" ) );
    }
    // An empty column falls back to sorting by course identifier.
    _query.setSort( StringUtil.notEmpty( sortCol ) ? sortCol : IDENTIFIER_SORT );
  }

  public String getRoleId()
  {
    return _roleId;
  }

  protected class CourseCatalogSearchQuery extends CourseSearchQuery
  {
    public CourseCatalogSearchQuery()
    {
      // The user is read from the current context when the query is built, so a context must exist
      // by then.
      super( ContextManagerFactory.getInstance().getContext().getUserId() );
    }

    @Override
    public String generateWhereClause()
    {
      StringBuilder sql = new StringBuilder( super.generateWhereClause() );
      if ( StringUtil.notEmpty( _roleId ) )
      {
        // The role filter is appended after the base clause, so its parameter is bound after the
        // base clause's parameters, in placeholder order.
        sql.append( " and cm.pk1 in (select crsmain_pk1 from course_users where role = ? and row_status = 0) " );
        addParameter( _roleId );
      }
      return sql.toString();
    }
  }
}
