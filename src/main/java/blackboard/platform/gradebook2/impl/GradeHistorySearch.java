/*
 * Builds and runs the SQL that lists gradebook history rows for one course. Each log row is joined
 * to its gradebook item and, when one exists, to the student's grade record. GradeHistorySearch
 * only wraps a GradeHistorySearchQuery and can switch on ordering and paging. The query generates
 * the select, from, where and order-by text, binds parameters while building the where clause, and
 * turns each row into a GradeHistoryEntry carrying the item's titles and the grade id. Entries for
 * anonymously graded items are anonymized. Users who cannot reconcile grades see only the rows
 * that delegated grading allows.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.data.BbObjectDef;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.AbstractSearchQuery;
import blackboard.persist.impl.BaseSearch;
import blackboard.persist.impl.ChainedDbUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GradeHistoryEntry;
import blackboard.platform.gradebook2.GradebookSecurityUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

public class GradeHistorySearch extends BaseSearch
{

  public GradeHistorySearch(Id courseId, Id gradableItemId, Calendar since)
  {
    _query = new GradeHistorySearchQuery(courseId, gradableItemId, since);
  }
  
  public GradeHistorySearch(Id courseId, Id gradableItemId, Calendar since, boolean ascending, int currentPage, int resultsPerPage)
  {
    // Reuses the three-argument constructor, so _query exists before the paging settings are
    // applied.
    this(courseId, gradableItemId, since);
    _query.setAscending(ascending);
    _query.setCurrentPage(currentPage);
    _query.setPageSize(resultsPerPage);
    _query.setUsePaging(true);
  }

  public SelectQuery getQuery()
  {
    return _query;
  }
  
  
  private static class GradeHistorySearchQuery extends AbstractSearchQuery
  {
    private static final String GRADEDETAIL_TABLE_ALIAS = "gg";
    private static final String GRADEHISTORY_TABLE_ALIAS = "lo";
    private static final String GRADEBOOK_MAIN_ALIAS = "it";
    private static final String DELEGATED_GRADER_TABLE_ALIAS = "dg";
    private Id _courseId;
    private Id _gradableItemId;
    private Calendar _sinceDate;      
    
    /**
     * Only these GradableItem properties are selected and unmarshalled, which covers everything
     * processRow reads from the item.
     */
    private static String[] FIELDS = new String[] { GradeBookMainDef.TITLE, GradeBookMainDef.DISPLAY_TITLE, GradeBookMainDef.ANONYMOUS_GRADING_IND };
    /**
     * Only the grade record id is needed, to set the entry's grade id.
     */
    private static String[] GG_FIELDS = new String[] { "id", };
    
    private static final DbObjectMap GRADE_HISTORY_MAP = AnnotationMappingFactory.getMap(GradeHistoryEntry.class);
    private static final DbObjectMap GRADE_ITEM_MAP = new FilteredDbObjectMap(AnnotationMappingFactory.getMap(GradableItem.class), FIELDS);
    private static final DbObjectMap GRADEDETAIL_MAP = new FilteredDbObjectMap(AnnotationMappingFactory.getMap(GradeDetail.class), GG_FIELDS);
    
    public GradeHistorySearchQuery(Id courseId, Id gradableItemId, Calendar sinceDate)
    {
      _courseId = courseId;
      _gradableItemId = gradableItemId;
      _sinceDate = sinceDate;
    }
    
    /*
     * @see blackboard.persist.impl.BaseSearchQuery#processRow(java.sql.ResultSet)
     */
    protected void processRow( ResultSet rst ) throws SQLException, PersistenceException
    {
      // The unmarshaller is built once, on the first row, and initialized against this result set;
      // later rows reuse it.
      if( _um == null )
      {
        _um = createUnmarshaller();        
        _um.init( this.getContainer(), rst );
      }
      
      // The list follows the ChainedDbUnmarshaller order in createUnmarshaller: index 0 is the
      // history entry, 1 the item and 2 the grade record.
      List<Object> result = (List<Object>)_um.unmarshall();
      GradeHistoryEntry lo = (GradeHistoryEntry)result.get(0);
      GradableItem it = (GradableItem)result.get(1);
      GradeDetail gd = (GradeDetail)result.get(2);
      lo.setItemTitle(it.getTitle());
      lo.setItemDisplayTitle(it.getDisplayTitle());
      // The grade record comes from left outer joins and may be null, for example when the logged
      // user has no grade row for the item; the grade id then stays unset.
      if (gd != null) lo.setGradeId(gd.getId());
      if (it.isAnonymousGrading()) {
        //Anonymize the user GradeHistoryEntry if the grading type is anonymous
        lo.anonymizeEntry();
      }
      addResult( lo );
    }

    /*
     * @see blackboard.persist.impl.BaseSearchQuery#generateFromClause()
     */
    protected String generateFromClause()
    {
      // Each log row (lo) must have an item (it, inner join). The course membership cu is matched
      // on the logged user and the item's course, and the grade gg on that membership and the
      // item; both joins are optional.
      StringBuilder fromClause = new StringBuilder(" from gradebook_log ");        
      fromClause.append(GRADEHISTORY_TABLE_ALIAS).append(" ");
      fromClause.append("inner join gradebook_main ");
      fromClause.append(GRADEBOOK_MAIN_ALIAS).append(" ");
      fromClause.append("on (");
      fromClause.append(GRADEBOOK_MAIN_ALIAS).append(".pk1");
      fromClause.append("=");
      fromClause.append(GRADEHISTORY_TABLE_ALIAS).append(".gradebook_main_pk1");
      fromClause.append(") ");
      fromClause.append(" left outer join course_users cu on cu.users_pk1=");
      fromClause.append(GRADEHISTORY_TABLE_ALIAS);
      fromClause.append(".user_pk1 and cu.crsmain_pk1 = ");
      fromClause.append(GRADEBOOK_MAIN_ALIAS);
      fromClause.append(".crsmain_pk1 left outer join gradebook_grade ");
      fromClause.append(GRADEDETAIL_TABLE_ALIAS);
      fromClause.append(" on ");
      fromClause.append(GRADEDETAIL_TABLE_ALIAS);
      fromClause.append(".course_users_pk1=cu.pk1 and ");
      fromClause.append(GRADEDETAIL_TABLE_ALIAS);
      fromClause.append(".gradebook_main_pk1=");
      fromClause.append(GRADEBOOK_MAIN_ALIAS);
      fromClause.append(".pk1");
      return fromClause.toString();
    }

    protected String generateOrderByClause()
    {
      return "order by lo.date_logged desc";
    }

    protected String generateSelectColumns()
    {
      return String.format("select %s, %s, %s ", GRADE_HISTORY_MAP.getSelectColumnListSql(GRADEHISTORY_TABLE_ALIAS), GRADE_ITEM_MAP.getSelectColumnListSql(GRADEBOOK_MAIN_ALIAS), GRADEDETAIL_MAP.getSelectColumnListSql(GRADEDETAIL_TABLE_ALIAS));
    }

    protected String generateWhereClause()
    {
      // Parameters are positional, so the addParameter calls must follow placeholder order: course
      // id, since time, the optional item id, then the grader id twice. _sinceDate must be
      // non-null, because getTime() is called on it.
      String whereClause = " where "+ GRADEBOOK_MAIN_ALIAS +".crsmain_pk1 = ? and "+ GRADEHISTORY_TABLE_ALIAS +".date_logged > ? ";
      addParameter( _courseId );
      addParameter( _sinceDate.getTime() );
      // The item filter applies only to a valid id; otherwise every item in the course is
      // included.
      if(Id.isValid(_gradableItemId))
      {
        addParameter(_gradableItemId);
        whereClause += " and it.pk1 = ?";        
      }
      
      Id currGraderUserId = ContextManagerFactory.getInstance().getContext().getUserId();
      if(currGraderUserId.isSet()) //Otherwise system.
      {
          // not a grading manager, must limit by delegated grading
          boolean isEntitled = GradebookSecurityUtil.userCanReconcileGrades(currGraderUserId, _courseId);
          // A user who cannot reconcile grades sees a row only if they made the change, the item
          // does not use delegated grading, or they are a delegated grader for the item allowed to
          // view others' grading. The two grader-id parameters feed the first and third of these
          // conditions.
          if ( !isEntitled )
          {
            addParameter( currGraderUserId);
            addParameter( currGraderUserId);                
            whereClause += " and (lo.modifier_pk1 = ? " + 
                " or it.delegated_grading_ind is null or it.delegated_grading_ind='N'" +                
                " or exists (select * from delegated_grader " + DELEGATED_GRADER_TABLE_ALIAS + 
                " where "+DELEGATED_GRADER_TABLE_ALIAS+".users_pk1= ? " +
                		"AND "+DELEGATED_GRADER_TABLE_ALIAS+".gradebook_main_pk1 = "+GRADEBOOK_MAIN_ALIAS+".pk1 and "+DELEGATED_GRADER_TABLE_ALIAS+".can_view_others_ind = 'Y'))";
          }
      }
      
      return whereClause;          
    }

    /*
     * @see blackboard.persist.impl.BaseSearchQuery#createUnmarshaller()
     */
    protected DbUnmarshaller createUnmarshaller()
    {
      // The three unmarshallers read the same aliases the select list uses, and their order sets
      // the list indices processRow reads.
      return new ChainedDbUnmarshaller(GRADE_HISTORY_MAP.getUnmarshaller(GRADEHISTORY_TABLE_ALIAS), GRADE_ITEM_MAP.getUnmarshaller(GRADEBOOK_MAIN_ALIAS), GRADEDETAIL_MAP.getUnmarshaller(GRADEDETAIL_TABLE_ALIAS));
    }  
  }
  
  /**
   * Property names passed to FilteredDbObjectMap to choose which item columns are selected.
   */
  private static interface GradeBookMainDef extends BbObjectDef
  {
    
    public static final String TITLE = "title";
    public static final String DISPLAY_TITLE = "displayTitle";
    public static final String ANONYMOUS_GRADING_IND = "anonymousGrading";
  }
}
