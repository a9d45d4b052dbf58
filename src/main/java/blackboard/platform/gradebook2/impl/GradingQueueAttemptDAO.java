package blackboard.platform.gradebook2.impl;

import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.ResultHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptStagedGrading;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookType;
import blackboard.platform.gradebook2.GradingQueueAttemptVO;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.GroupAttemptStagedGrading;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;
import blackboard.platform.query.CriterionBuilder;
import blackboard.util.StringUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A SimpleDAO for loading / finding attempts the current user has access to grade in
 * the Grading Module.
 */
public class GradingQueueAttemptDAO
	extends SimpleDAO<GradingQueueAttemptVO> 
{
  /**
   * {@inheritDoc}
   */
  public GradingQueueAttemptDAO()
  {    
		super(GradingQueueAttemptVO.class, "GradingQueueAttemptVO");
  }
  
	/**
	 * Static method to retrieve a new instance of this DAO
	 * @return this DAO.
	 */
	public static GradingQueueAttemptDAO get()
	{
		return new GradingQueueAttemptDAO();
	}
  
  /**
   * {@inheritDoc}
   */
  public DbObjectMap getMap()
  {
  	return AnnotationMappingFactory.getMap(GradingQueueAttemptVO.class);
  }
  
  /**
   * Loads a GradingQueueAttemptVO from the attempt table by its own Id.
   * 
   * @param attemptId
   * @throws Exception
   * @throws KeyNotFoundException in the event this attempt cannot be found for the context user.
   */
  public GradingQueueAttemptVO getByAttemptId(Id attemptId)
  throws Exception
  {
  	return getByAttemptId(attemptId, false);
  }
  
  /**
   * Loads a GradingQueueAttemptVO from the attempt table by its own Id.
   * 
   * @param attemptId
   * @param getFirstStagedAttempt Boolean parameter indicating whether we  need to fetch all available attempts irrespective of grader user ID
   * @throws Exception
   * @throws KeyNotFoundException in the event this attempt cannot be found for the context user.
   */
  public GradingQueueAttemptVO getByAttemptId(Id attemptId,boolean getFirstStagedAttempt)
  throws Exception
  {
  	if(!Id.isValid(attemptId))
  		throw new IllegalArgumentException("attemptId=" + attemptId);
  	
  	SimpleSelectQuery q = new SimpleSelectQuery(getMap());
  	Criteria c = q.getCriteria();
  	CriterionBuilder cb = c.createBuilder();
  	c.add(cb.equal("attemptId",attemptId));
  	
  	// When true, no grader filter is applied, so rows staged for any grader are candidates and the
  	// first grader-assigned row wins below.
  	if(!getFirstStagedAttempt){
	  	// In SQL, null != null, so we need to add an explicit null check as well as
	  	// equality.
	  	Id graderUserId = ContextManagerFactory.getInstance().getContext().getUserId();
	  	Criterion graderIdEquals = cb.equal("graderUserId", graderUserId);
	  	Criterion graderIdNull = cb.isNull("graderUserId");
	  	c.add(cb.or(graderIdEquals, graderIdNull));
  	}
  	
    try {
    	List<GradingQueueAttemptVO> list = getDAOSupport().loadList(q);
    	
    	if(list.size()==1){
    		return list.get(0);
    	}
    	
    	/*
    	 * If a particular user's attempt is present and also a grader user Id=null attempt is present, then return the particular user's attempt.
    	 * Irrespective of the attempt status
    	 */
    	for(GradingQueueAttemptVO option: list){
    		// With the grader filter on, a non-null grader here can only be the context user, so
    		// that row is preferred over an unassigned (null grader) row for the same attempt.
    		if(option.getGraderUserId() != null)
    			return option;
    	}
    	
    	// Reached only when every row has a null grader; the first such row is returned as is.
    	if(list.size() > 0)
    		return list.get(0);
    	
    	// An empty result yields null rather than KeyNotFoundException, so callers must check for
    	// null.
    	return null;
    	    	
    } catch(PersistenceRuntimeException e) {
      // Unwraps the checked KeyNotFoundException so callers see the declared exception instead of
      // the runtime wrapper.
      if(e.getCause() instanceof KeyNotFoundException) {
        throw (KeyNotFoundException)e.getCause();
      }
      else
        throw e;
    }
  }
  
  /**
   * Loads a GradingQueueAttemptVO from the attempt table by its{@link GroupAttempt} Id;
   * 
   * @param groupAttemptId Group Attempt's Id
   * @return GradingQueueAttemptVO instance
   * @throws Exception 
   */
  public GradingQueueAttemptVO getByGroupAttemptId(Id groupAttemptId) throws Exception
  {
  	return getByGroupAttemptId(groupAttemptId, false);
  }
  
  /**
   * Loads a GradingQueueAttemptVO from the attempt table by its{@link GroupAttempt} Id;
   * 
   * @param groupAttemptId Group Attempt's Id
   * @param getFirstStagedAttempt Boolean parameter indicating whether we  need to fetch all available attempts irrespective of grader user ID
   * @return GradingQueueAttemptVO instance
   * @throws Exception 
   */
  public GradingQueueAttemptVO getByGroupAttemptId(Id groupAttemptId, boolean getFirstStagedAttempt) throws Exception
  {
  	if(!Id.isValid(groupAttemptId))
  		throw new IllegalArgumentException("groupAttemptId=" + groupAttemptId);
  	
  	SimpleSelectQuery q = new SimpleSelectQuery(getMap());
  	Criteria c = q.getCriteria();
  	CriterionBuilder cb = c.createBuilder();
  	c.add(cb.equal("groupAttemptId",groupAttemptId));
  	// Restricts to rows that carry the group itself, which excludes individual member rows sharing
  	// the same group attempt Id.
  	c.add(cb.isNotNull("groupId"));
  	
  	if(!getFirstStagedAttempt){
	  	// In SQL, null != null, so we need to add an explicit null check as well as
	  	// equality.
	  	Id graderUserId = ContextManagerFactory.getInstance().getContext().getUserId();
	  	Criterion graderIdEquals = cb.equal("graderUserId", graderUserId);
	  	Criterion graderIdNull = cb.isNull("graderUserId");
	  	c.add(cb.or(graderIdEquals, graderIdNull));
  	}
  	
    try {
    	List<GradingQueueAttemptVO> list = getDAOSupport().loadList(q);
    	
    	if(list.size()==1){
    		return list.get(0);
    	}
    	
    	/*
    	 * If a particular user's attempt is present and also a grader user Id=null attempt is present, then return the particular user's attempt.
    	 * Irrespective of the attempt status
    	 */
    	for(GradingQueueAttemptVO option: list){
    		// Same preference as getByAttemptId: a row assigned to a grader beats an unassigned
    		// row.
    		if(option.getGraderUserId() != null)
    			return option;
    	}
    	
    	if(list.size() > 0)
    		return list.get(0);
    	
    	return null;
    } catch(PersistenceRuntimeException e) {
      if(e.getCause() instanceof KeyNotFoundException) {
        throw (KeyNotFoundException)e.getCause();
      }
      else
        throw e;
    }
  }
  
  /**
   * Gets the attempts for the specified coursemembershipId and gradeable item - regardless of status.
   * @param coursemembershipId
   * @param itemId
   * @return List<GradingQueueAttemptVO>
   * @Deprecated
   */
  @Deprecated
  public List<GradingQueueAttemptVO> getByCourseMemAndItemId(Id coursemembershipId, Id itemId)
  {
    if((coursemembershipId == null) || !coursemembershipId.isSet())
      throw new IllegalArgumentException("coursemembershipId=" + coursemembershipId);

    // Id.isValid rejects null, so the null check on itemId further down never skips the item
    // filter.
    if(!Id.isValid(itemId))
    	throw new IllegalArgumentException("itemId=" + itemId);
    
    
    SimpleSelectQuery q = new SimpleSelectQuery(getMap());
    Criteria c = q.getCriteria();
    CriterionBuilder cb = c.createBuilder();
    c.add(cb.equal("courseUserId", coursemembershipId));
    
    if (itemId != null)
    {
      c.add(cb.equal("itemId", itemId));
    }
    
    q.setResultHandler( new GradingQueueAttemptResultHandler());
    
    try {
      q.run();
    } catch (PersistenceException e) {
      throw new PersistenceRuntimeException(e);
    }
        
    List<GradingQueueAttemptVO> attempts = q.getResults();
    
    // A null status skips the delegated and non-counting filtering, so every row for the
    // membership and item is returned apart from duplicated group member rows.
    return getSortedAndCorrectAttemptList(attempts, null, false);    
  }

  /**
   * @param groupAttemptId
   * @return the attempts of the group of the given group attempt for its gradable item
   * @Deprecated Get the group users
   */
  @Deprecated
  public List<GradingQueueAttemptVO> getAllGroupsByGroupAttemptId(Id groupAttemptId)
  {
    if(!Id.isValid(groupAttemptId)) {
     throw new IllegalArgumentException("groupAttemptId=" + groupAttemptId);
    }

    GroupAttempt groupAttempt = null;
    SimpleSelectQuery q = new SimpleSelectQuery(getMap());
    try
    {
      // A missing group attempt surfaces here wrapped in PersistenceRuntimeException, like any
      // query failure.
      groupAttempt = GroupAttemptDAO.get().loadById(groupAttemptId);
      Criteria c = q.getCriteria();
      CriterionBuilder cb = c.createBuilder();
      c.add(cb.equal("groupId", groupAttempt.getGroupId()));
      c.add(cb.equal("itemId", groupAttempt.getGradableItemId()));
      q.setResultHandler( new GradingQueueAttemptResultHandler());
      q.run();
    } catch (Exception e) {
      throw new PersistenceRuntimeException(e);
    }

    List<GradingQueueAttemptVO> attempts = q.getResults();
    return getSortedAndCorrectAttemptList(attempts, null, false);    
  }
  
  /**
   * @see  GradingQueueAttemptDAO#getByCourseItemStatus(Id, Id, AttemptStatus, boolean, boolean)
   */
  public List<GradingQueueAttemptVO> getByCourseItemStatus(Id courseId,
      Id itemId, AttemptStatus status)
  {
    return getByCourseItemStatus(courseId, itemId, status, false);    
  }
  
  /**
   * @see  GradingQueueAttemptDAO#getByCourseItemStatus(Id, Id, AttemptStatus, boolean, boolean)
   */
  public List<GradingQueueAttemptVO> getByCourseItemStatus(Id courseId,
      Id itemId, AttemptStatus status, boolean inclNonCountingAttempts)
  {
    // Passes false for orderByAttemptDate; the boolean is the non-counting flag, not the ordering
    // flag.
    return getByCourseItemStatus(courseId, itemId, status, false, inclNonCountingAttempts);    
  }
  
 
  /**
   * @param courseId
   * @param itemId
   * @param status
   * @param orderByAttemptDate
   * @param inclNonCountingAttempts
   * @return the attempts the current user can grade
   */
  public List<GradingQueueAttemptVO> getByCourseItemStatus(Id courseId,
      Id itemId, AttemptStatus status, boolean orderByAttemptDate,
      boolean inclNonCountingAttempts)
  {
    if((courseId == null) || !courseId.isSet())
      throw new IllegalArgumentException("courseId=" + courseId);
    
    SimpleSelectQuery q = new SimpleSelectQuery(getMap());
    Criteria c = q.getCriteria();
    CriterionBuilder cb = c.createBuilder();
    c.add(cb.equal("courseId", courseId));
    if (itemId != null)
    {
      c.add(cb.equal("itemId", itemId));
    }
    if(status != null)
    {
      // NEEDS_GRADING also matches NEEDS_MORE_GRADING rows, and only rows with a score provider
      // handle or an external handler URL, since those are the ones that can be opened for
      // grading.
      if (status.equals(AttemptStatus.NEEDS_GRADING)){
        c.add(cb.in("status",
            new Object[]{AttemptStatus.NEEDS_GRADING.getDbIntValue(),
            AttemptStatus.NEEDS_MORE_GRADING.getDbIntValue()}));
        
        // Only attempts with a score provider handle or an external attempt handler URL.
        Criterion scoreProviderHandleNotNull = cb.isNotNull("scoreProviderHandle");
        Criterion extAttemptHandlerUrlNotNull = cb.isNotNull("extAtmptHandlerUrl");
      
        // The OR keeps either kind of handler; both being null drops the row.
        c.add(c.or(scoreProviderHandleNotNull, extAttemptHandlerUrlNotNull));
      }
      else {
        c.add(cb.equal("status", status.getDbIntValue()));
      }
    }
    
    q.setResultHandler( new GradingQueueAttemptResultHandler());
    
    // In SQL, null != null, so we need to add an explicit null check as well as
    // equality.
    Id graderUserId = ContextManagerFactory.getInstance().getContext().getUserId();
    Criterion graderIdEquals = cb.equal("graderUserId", graderUserId);
    Criterion graderIdNull = cb.isNull("graderUserId");
    // Delegated rows are always assigned, so an unassigned row is only visible when it is not
    // delegated.
    Criterion notDelegated = cb.equal("delegatedGrading", false);
    
    /*
     * Grader can see Unassigned attempts but Delegated will always be assigned
     */
    c.add(cb.or(graderIdEquals, cb.and(graderIdNull, notDelegated)));
    
    if (orderByAttemptDate)
    {
      // Without this flag the row order is whatever the query returns; the later processing keeps
      // that order.
      q.addOrderBy("attemptDate");
    }
    
    try {
      q.run();
    } catch (PersistenceException e) {
      throw new PersistenceRuntimeException(e);
    }
    
    List<GradingQueueAttemptVO> attempts = q.getResults();
    
    // Passing the status enables the delegated and anonymous filtering, which applies only to
    // NEEDS_GRADING and NEEDS_MORE_GRADING.
    return getSortedAndCorrectAttemptList(attempts, status, inclNonCountingAttempts);
  }
  
  
  /**
   * Returns sorted and correct list of none removed attempts from DB.
   * 
   * @param attempts list of attempts returned from DB.
   * @param status the status of the attempts that being given to this method.
   * @param inclNonCountingAttempts if detail grading will include non counting attempts
   * @return corrected and sorted list of attempts.
   */
  private List<GradingQueueAttemptVO> getSortedAndCorrectAttemptList(List<GradingQueueAttemptVO> attempts, AttemptStatus status, boolean inclNonCountingAttempts)
  {
    /*  First, fix the group stuff: either get rid of the individual group member's attempts, or the actual
     * group attempt. Which to remove?  Whichever is in NEEDS_GRADING / NEEDS_MORE_GRADING *has* to be the
     * actual group attempt, as an individual member attempt is never returned in these states. So to have
     * one we have to have the other. (If we have NEEDS_MORE_GRADING & the first grader was a group, we
     * could have one or two NEEDS_MORE_GRADING single member rows and one NEEDS_GRADING group; we need the
     * group row.
     */
    
    //Should be better to make one iteration for following list's in getSortedAndCorrectAttemptList Method.
    
    // get a list of all the actual group attempts; if we have one or more > 0 then there were groupattempts found for this gradeable item
    List<Id> actualGroupAttemptsFound = new ArrayList<Id>();
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("gradebook_type");
    
    for (GradingQueueAttemptVO attempt : attempts)
    {
      // A row with both a group attempt Id and a group Id is the group's own row; member rows have
      // the group attempt Id but no group Id.
      if (attempt.getGroupAttemptId() != null && attempt.getGroupId() != null)
      {
        actualGroupAttemptsFound.add(attempt.getGroupAttemptId());
      }
    }

    // Group attempt Ids whose member rows were already reconciled; later rows for these groups are
    // dropped from the grading queue.
    Set<Id> alreadyReconciledGroups = new HashSet<>();
    
    // if individual members' group attempts were found then we need to delete 'em
    if (actualGroupAttemptsFound.size() > 0)
    {
      List<GradingQueueAttemptVO> toRemove = new ArrayList<GradingQueueAttemptVO>();
      for (GradingQueueAttemptVO attempt : attempts) {
        // Member rows are removed only when their group row is also present, so a member row
        // without its group row stays in the list.
        if ((attempt.getGroupAttemptId() != null) && (attempt.getGroupId() == null)
            && (actualGroupAttemptsFound.contains(attempt.getGroupAttemptId()))) {
          toRemove.add(attempt);

          // In anonymous grading, we could have deleted one of the group members' attempt
          // rows during the manual reconcile operation, and replaced it with a new NEEDS_GRADING
          // attempt for another member of the group. So we need to keep track of this so we
          // know to delete any future NEEDS_MORE_GRADING attempts.
          if (attempt.isDelegatedReconciled()) {
            // Recorded before removal, because the member row carrying the reconciled flag is gone
            // by the time the queue filter runs.
            alreadyReconciledGroups.add(attempt.getGroupAttemptId());
          }
        }
      }

      for(GradingQueueAttemptVO attempt : toRemove) {
        // Removal uses equals on the value object and takes out the first matching element, once
        // for each collected row.
        attempts.remove(attempt);
      }
    }
    
    /*
     * Removing Grade Delegated attempts from Grading Queue
     */
    if(status != null &&
       (status.equals(AttemptStatus.NEEDS_GRADING) || status.equals(AttemptStatus.NEEDS_MORE_GRADING)) ){
      // The explicit iterator allows removal during the loop without
      // ConcurrentModificationException.
      for(Iterator<GradingQueueAttemptVO> iter = attempts.iterator() ; iter.hasNext();){
        GradingQueueAttemptVO attempt = iter.next();
        // Stops the non-counting check below from calling iter.remove twice, which would throw
        // IllegalStateException.
        boolean attemptAlreadyRemoved = false;
        
        /*
         * Anonymous grading specific
         */
        if(attempt.isAnonymousInd()) {
          AttemptStagedGrading row = AttemptStagedGradingDAO.get().loadAnonymousRowByAttemptId(attempt.getAttemptId());
          // An anonymous attempt whose staged row is COMPLETED has been reconciled and leaves the
          // queue.
          if(row != null && row.getStatus() == AttemptStatus.COMPLETED) {
            iter.remove();

            // If this student has already been reconciled for this gradable item, don't include
            // them in the stats.
            attemptAlreadyRemoved = true;
          } else if (attempt.getGroupAttemptId() != null) {
            // Looked up only when the attempt's own staged row is missing or not complete; a
            // completed group staged row removes it too.
            GroupAttemptStagedGrading grpRow = GroupAttemptStagedGradingDAO.get().loadAnonymousRowByAttemptId(attempt.getGroupAttemptId());
            if(grpRow != null && grpRow.getStatus() == AttemptStatus.COMPLETED)
            {
              iter.remove();
              
              /* If this student's group has already been reconciled for this gradable item, don't include
               * them in the stats. 
               */
              attemptAlreadyRemoved = true;
            }
          }
        } else if (attempt.isDelegatedReconciled()) {
          // If this student has already been reconciled and they're not anonymously graded, don't include
          // them in the stats.
          iter.remove();
          // The non-anonymous reconciled case needs no staged-row lookup, since the flag comes
          // from the row itself.
          attemptAlreadyRemoved = true;
        } else if (attempt.getGroupAttemptId() != null && alreadyReconciledGroups.contains(attempt.getGroupAttemptId())) {

          iter.remove();
          // Catches later rows of a group where a member was reconciled, which may have been
          // replaced by a new attempt for another member.
          attemptAlreadyRemoved = true;
        }
        
        /*
         * Inclusion/Exclusion of Non-countable attempts for detailed grading
         */
        if (!attempt.getCountsTowardsGrade() && !inclNonCountingAttempts && !attemptAlreadyRemoved) {
        	// Applies only in the two grading states; with any other status, non-counting attempts
        	// are kept.
        	iter.remove();
        }
      }      
    }
    
    // stash the attemptsPerItemCount in each attempt
    Map<Id, Integer> attemptsPerItemMap = new HashMap<Id, Integer>();
    
    for(GradingQueueAttemptVO attempt : attempts) 
    {
      // Counts survivors per item after all removals. For example, three remaining rows for item A
      // and one for item B give 3 and 1.
      Integer oldQty = attemptsPerItemMap.get(attempt.getItemId());
      int newQty = (( null == oldQty) ? 1 : oldQty + 1);
      attemptsPerItemMap.put(attempt.getItemId(), newQty);
      
      String categoryName = attempt.getCategoryName();
      if(StringUtil.notEmpty(categoryName))
      {
        // The stored category name is used as a key into the gradebook_type bundle and replaced by
        // the localized text.
        attempt.setCategoryName(bundle.getString(categoryName));
      }
    }

    // A second pass is needed because each count is final only after every row has been counted.
    for(GradingQueueAttemptVO attempt : attempts) 
    {
      // Every row's item is a key in the map, so the unboxing here never sees null.
      attempt.setAttemptsPerItem(attemptsPerItemMap.get(attempt.getItemId()));
    }
    
    return attempts;
  }
  
  /**
   * Maps the joined query columns by name into value objects; findColumn throws SQLException if
   * the query lacks any of these columns.
   */
  private static class GradingQueueAttemptResultHandler implements ResultHandler
  {
    /**
     * {@inheritDoc}
     */
    @Override
    public List<Object> processResults(SelectQuery query, ResultSet rst)
    throws SQLException, PersistenceException
    {
    //Item vo
      int attemptIdIndex = rst.findColumn("attempt_pk1");
      int itemIdIndex = rst.findColumn("item_pk1");
      int groupAttemptIdIndex = rst.findColumn("group_attempt_pk1");
      int categoryIdIndex = rst.findColumn("category_pk1");
      int courseUserIdIndex = rst.findColumn("course_user_pk1");
      int groupIdIndex = rst.findColumn("group_pk1");
      int attemptStatusIndex = rst.findColumn("attempt_status");
      int attemptDateIndex = rst.findColumn("attempt_date");
      int itemDueDateIndex = rst.findColumn("item_due_date");
      int categoryNameIndex = rst.findColumn("category_name");
      int groupNameIndex = rst.findColumn("group_name");
      int itemNameIndex = rst.findColumn("item_name");
      int scoreProviderHandlerIndex = rst.findColumn("score_provider_handle");
      int extAtmptHandlerUrlIndex = rst.findColumn("ext_atmpt_handler_url");
      
      //userName vo
      int firstNameIndex = rst.findColumn("firstname");
      int lastNameIndex = rst.findColumn("lastname");
      int middleNameIndex = rst.findColumn("middlename");
      int titleIndex = rst.findColumn("title");
      int otherNameIndex = rst.findColumn("othername");
      int suffixIndex = rst.findColumn("suffix");
      int attemptIndexIndex = rst.findColumn("attempt_index");
      int attemptQtyIndex = rst.findColumn("attempt_qty");
      int graderUserIdIndex = rst.findColumn("grader_user_pk1");
      int anonymousInx = rst.findColumn("anonymous_ind");
      int delegAnonymousIndex = rst.findColumn("reconciled_deleg_ind");
      int delegGradingIndex = rst.findColumn("delegated_grading_ind");
      int aggregation_modelIndex = rst.findColumn("aggregation_model");
      
      
      List<Object> lst = new ArrayList<Object>();
      JdbcQueryHelper rsHelper = new JdbcQueryHelper(rst);
      
      // Column indexes are resolved once before the loop rather than for each row.
      while(rst.next())
      {
        GradingQueueAttemptVO vo = new GradingQueueAttemptVO();
       vo.setItemId(rsHelper.getId(itemIdIndex, GradableItem.DATA_TYPE));
       vo.setItemName(rsHelper.getString(itemNameIndex));
       vo.setItemDueDate(rsHelper.getCalendar(itemDueDateIndex));
       vo.setScoreProviderHandle(rsHelper.getString(scoreProviderHandlerIndex));
       vo.setExtAtmptHandlerUrl(rsHelper.getString(extAtmptHandlerUrlIndex));
       vo.setCategoryId(rsHelper.getId(categoryIdIndex, GradebookType.DATA_TYPE));
       vo.setCategoryName(rsHelper.getString(categoryNameIndex));
       vo.setCourseUserId(rsHelper.getId(courseUserIdIndex, CourseMembership.DATA_TYPE));
       vo.setLastName(rsHelper.getString(lastNameIndex));
       vo.setFirstName(rsHelper.getString(firstNameIndex));
       vo.setMiddleName(rsHelper.getString(middleNameIndex));
       vo.setTitle(rsHelper.getString(titleIndex));
       vo.setOtherName(rsHelper.getString(otherNameIndex));
       vo.setSuffix(rsHelper.getString(suffixIndex));
       vo.setAttemptId(rsHelper.getId(attemptIdIndex, AttemptDetail.DATA_TYPE));
       // The status goes through the null fallback, which can run an extra query for each row with
       // a null status.
       getNotNullAttemptStatus(vo, rsHelper.getInt(attemptStatusIndex));
       vo.setAttemptDate(rsHelper.getCalendar(attemptDateIndex));
       vo.setGroupAttemptId(rsHelper.getId(groupAttemptIdIndex, GroupAttempt.DATA_TYPE));
       vo.setGroupId(rsHelper.getId(groupIdIndex, Group.DATA_TYPE));
       vo.setGroupName(rsHelper.getString(groupNameIndex));
       vo.setAttemptIndex(rsHelper.getInt(attemptIndexIndex));
       vo.setAttemptQty(rsHelper.getInt(attemptQtyIndex));
       // A null grader column leaves the grader Id null, which marks an unassigned row for the
       // DAO's grader filters.
       vo.setGraderUserId(rsHelper.getId(graderUserIdIndex, User.DATA_TYPE));
       vo.setAnonymousInd(rsHelper.getYesNo(anonymousInx, false));
       vo.setDelegatedReconciled(rsHelper.getYesNo(delegAnonymousIndex,false));
       vo.setDelegatedGrading(rsHelper.getYesNo(delegGradingIndex, false));
       // The aggregation model is read as an int, so a null column reaches fromDbValue as whatever
       // getInt returns for null.
       vo.setAggregationModel(GradableItem.AttemptAggregationModel.fromDbValue(rsHelper.getInt(aggregation_modelIndex)));
       
       lst.add(vo);
      }  
      return lst;
    }
    
    
    /**
     * Sets the status of the attempt. When the status read from the DB is null, a warning is logged and
     * the status is calculated from the attempt grade and its interactive count:<br>
     * 
     * Status 1: Attempt.Grade empty && Interactive Count == 0<br>
     * Status 3: Attempt.Grade empty && Interactive Count > 0 && Interactive Count < Trigger Count<br>
     * Status 6: Attempt.Grade empty && Interactive Count > 0 && Interactive Count >= Trigger Count<br>
     * Status 8: Attempt.Grade not empty && Interactive Count != 0 && Interactive Count < Trigger Count<br>
     * Status 9: Attempt.Grade not empty && Interactive Count != 0 && Interactive Count >= Trigger Count<br>
     * Status 7: otherwise<br>
     * 
     * @param vo The GradingQueueAttemptVO instance
     * @param attemptStatusDbValue The attempt status read from the DB, may be null
     */
    private void getNotNullAttemptStatus(GradingQueueAttemptVO vo, Integer attemptStatusDbValue) {
      // The doc comment allows null here, but this call site passes rsHelper.getInt, whose return
      // type is not shown; the fallback only runs if that value can be null.
      if(null != attemptStatusDbValue){
        vo.setStatus(attemptStatusDbValue);
      }
      else{
        LogServiceFactory.getInstance().logWarning("The attempt " + vo.getAttemptId() + " has null status needs to be fixed." );
        
        /*
         * Get interactive columns and their count
         */
        int calculatedAttemptStatus = 7;
        // "a.status is null" makes the lookup match only while the stored status is still null, so
        // a row fixed since the read gives no match and keeps the default.
        String qry = "select a.grade, ic.count, icd.trigger_count from attempt a, interactive_count ic, interactive_count_col_def icd where a.pk1 = ? and a.status is null and ic.attempt_pk1 = a.pk1 and ic.col_def_pk1 = icd.pk1";
        
        JdbcQueryHelper query = new JdbcQueryHelper(qry);
        query.setId(1,vo.getAttemptId());
        try{
          query.executeQuery();
          // Only the first joined row is read; an attempt with several interactive count rows is
          // judged by whichever comes first.
          if(query.next()){
            String grade = query.getString(1);
            int count = query.getInt(2);
            int triggerCount = query.getInt(3);
            
            if(StringUtil.isEmpty(grade)){
              if( count == 0){
                calculatedAttemptStatus = 1;
              }
              else{
                // For example, with a trigger count of 5: count 3 gives 3 and count 5 gives 6 when
                // there is no grade; with a grade, the same counts give 8 and 9.
                if( count < triggerCount){
                  calculatedAttemptStatus = 3;
                }
                else{
                  calculatedAttemptStatus = 6;
                }
              }
            }
            else{
              if(count != 0 ){
                if( count < triggerCount){
                  calculatedAttemptStatus = 8;
                }
                else{
                  calculatedAttemptStatus = 9;
                }
              }
            }
          }
          
        }finally{
          // Closed in finally so a failed query still releases the statement, though the
          // SQLException still reaches the caller.
          query.close();
        }
        
        vo.setStatus(calculatedAttemptStatus);
      }
    }
  }
}
