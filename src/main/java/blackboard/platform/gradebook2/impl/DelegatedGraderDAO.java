package blackboard.platform.gradebook2.impl;

import blackboard.data.IdentifiableUtil;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.ModificationQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalQueryPatterns;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.platform.gradebook2.DelegatedGrader;
import blackboard.platform.gradebook2.DelegatedGraderGroup;
import blackboard.platform.gradebook2.DelegatedGraderUser;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DelegatedGraderDAO extends SimpleDAO<DelegatedGrader> {

    private DelegatedGraderDAO()
    {
        super(DelegatedGrader.class, "Grade");
    }

    /**
     * Each call builds a new DAO instance; no instance is shared.
     */
    public static DelegatedGraderDAO get()
    {
        return new DelegatedGraderDAO();
    }

    public Set<DelegatedGrader> loadAllByGradableItem(Id id)
    {
        SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
        Criteria c = q.getCriteria();
        CriterionBuilder cb = c.createBuilder();
        c.add(cb.equal("gradableItemId", id));
        List<DelegatedGrader> rawList = getDAOSupport().loadList(q);
        Set<DelegatedGrader> delegatedGraders = new HashSet<DelegatedGrader>();
        delegatedGraders.addAll(rawList);

        return delegatedGraders;
    }

    @Override
    public void persist(DelegatedGrader grader)
    {
        super.persist(grader);
        // Child group and user rows need the grader's id, so they are written after the grader
        // itself.
        persistDependentRows(grader);
    }
    
    
    private void persistDependentRows(DelegatedGrader grader)
    {
        
        // If this is GROUPS, persist DelegatedGraderGroups
        DelegatedGrader.GraderType graderType = grader.getType();
        // Groups are persisted only for GROUPS; users for RANDOM or GROUPS. Other types leave
        // child rows untouched.
        if(DelegatedGrader.GraderType.GROUPS.equals(graderType))
        {
            Set<DelegatedGraderGroup> delegatedGroups = grader.getDelegatedGroups();
            if(delegatedGroups != null)
            {
                Id graderId = grader.getId();
                for (DelegatedGraderGroup dgg : delegatedGroups)
                {
                    // Stamps each child with the parent id so the child DAO's mismatch check
                    // passes.
                    dgg.setDelegatedGraderId(graderId);
                }
                DelegatedGraderGroupDAO.get().persist(grader.getId(), delegatedGroups);
            }
        }

        // If this is GROUPS or RANDOM, persist DelegatedGraderUsers
        if(DelegatedGrader.GraderType.RANDOM.equals(graderType) || DelegatedGrader.GraderType.GROUPS.equals(graderType))
        {        
            Set<DelegatedGraderUser> delegatedUsers = grader.getDelegatedUsers();
            if(delegatedUsers != null)
            {
                Id graderId = grader.getId();
                for (DelegatedGraderUser dgu : delegatedUsers)
                {
                    dgu.setDelegatedGraderId(graderId);
                }
                DelegatedGraderUserDAO.get().persist(grader.getId(), delegatedUsers);
            }
        }
    }
    
    /**
     * Syncs the stored graders of an item with the given set: missing ones are deleted, new ones
     * persisted, and existing ones only get their child rows refreshed.
     */
    public void persist(Id gradableItemId, Set<DelegatedGrader> delegatedGraders)
    {
        // Remove ones gone by comparing loaded delegatedGraders to the ones passed into 
        // this method
        Set<DelegatedGrader> current = loadAllByGradableItem(gradableItemId);
        if (current != null)
        {
            for (DelegatedGrader cur : current)
            {
                // A null delegatedGraders is passed on here; whether that deletes every current
                // grader depends on containsById.
                if (!IdentifiableUtil.containsById(delegatedGraders, cur.getId()))
                {
                    deleteById(cur.getId());
                }
            }
        }
            
        if (delegatedGraders != null)
        {
            for (DelegatedGrader grader : delegatedGraders)
            {
                // Every grader must belong to gradableItemId; the check runs after deletions, so a
                // mismatch throws with those deletes already done.
                if (!grader.getGradableItemId().equals(gradableItemId))
                {
                    throw new IllegalArgumentException("Attempting to save a delegated grader for a mismatched column");
                }
                
                // Matching uses the grader's equals and hashCode, not containsById as in the
                // delete step above.
                if (current != null && !current.contains(grader))
                {
                    persist(grader);
                }
                else
                {
                    // Then persist children
                    persistDependentRows(grader);                    
                }
            }
        }
    }

    /**
     * Retrieves list of delegated grader user ids allowed to grade the given course user for the given gradable item
     * 
     * @pre :courseUsersId != null
     * @pre :gradableItemId != null
     * @param gradableItemId gradable item id
     * @param courseUsersId course users ID
     * @return List of delegated grader user ids.
     */
    public List<Id> loadAllForColumnAndCourseUser(Id gradableItemId, Id courseUsersId)
    {
        String queryName = "gradebook2/gradebook/gradebook.get_delegated_graders_for_column_user";

        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(queryName, getDAOSupport().getMap());

        query.setValue("item_id", gradableItemId);
        query.setValue("course_user_id", courseUsersId);
        
        return ExternalQueryPatterns.getIdList(query, User.DATA_TYPE);
    }
    
    /**
     * Retrieves list of delegated grader user ids allowed to grade the given group for the given gradable item
     * 
     * @param gradableItemId gradable item id
     * @param groupId group Id
     * 
     * @return List of delegated grader user ids.
     */
    public List<Id> loadAllForColumnAndGroup(Id gradableItemId, Id groupId)
    {
        String queryName = "gradebook2/gradebook/gradebook.get_delegated_graders_for_column_group";

        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(queryName, getDAOSupport().getMap());

        query.setValue("item_id", gradableItemId);
        query.setValue("group_id", groupId);
        
        return ExternalQueryPatterns.getIdList(query, User.DATA_TYPE);
    }
    
    /**
     * Gets all of the pending notifications in Nautilus for the given gradable item, grader user and eud item
     * @param gradableItemId
     * @param graderId
     * @param eudItemId
     * @return ids of the pending notification recipients
     */
    public List<Id> loadNautilusRecipsByItemGraderNotif(Id gradableItemId, Id graderId, Id eudItemId)
    {
        String queryName = "gradebook2/gradebook/gradebook.get_outstanding_notifications_for_item_and_grader";
        
        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(queryName, getDAOSupport().getMap());
        
        query.setValue("gradable_item_id", gradableItemId);
        query.setValue("grader_id", graderId);
        query.setValue("eud_item_id", eudItemId);
        
        return ExternalQueryPatterns.getIdList(query, NotificationItemRecipient.DATA_TYPE);
        
    }
    
    /**
     * Deletes every delegated grader row of this user across all gradable items of the course.
     */
    public void deleteByCourseAndGrader(Id courseId, Id graderUserId) throws PersistenceException
    {
        RemoveByCourseAndGraderQuery qry = new RemoveByCourseAndGraderQuery(courseId, graderUserId);
        qry.run();
    }
    
    private static class RemoveByCourseAndGraderQuery extends ModificationQuery
    {
        private Id _courseId;
        private Id _graderUserId;

        /**
         * Course is matched through gradebook_main, since delegated_grader holds only the item
         * key; parameter 1 is course, 2 is grader.
         */
        private static final String REMOVE_SQL = "delete from delegated_grader where pk1 in ( " +
                                                    "select dg.pk1 " +
                                                    "from delegated_grader dg " +
                                                    "inner join gradebook_main gm on gm.pk1 = dg.gradebook_main_pk1 " +
                                                    "where ( gm.crsmain_pk1=? and dg.users_pk1=? ) )";

        public RemoveByCourseAndGraderQuery(Id courseId, Id graderUserId)
        {
            super();
            _courseId = courseId;
            _graderUserId = graderUserId;
        }

        @Override
        protected Statement prepareStatement(Connection con)
                throws SQLException
        {
            PreparedStatement stmt = con.prepareStatement(REMOVE_SQL);
            Bb5Util.setId(stmt, 1, _courseId);
            Bb5Util.setId(stmt, 2, _graderUserId);
            return stmt;
        }
        
    }
    
    
    /**
     * @param graderUserId -> the user ID that may or may not be a grader for a user/group in a gradable item
     * @param studentCourseUserId -> the student for which we would like to view their grades
     * @param gradableItemId -> the gradable Item for which we would like to confirm a valid grader
     * @param groupId -> the group for which we would like to view the grade 
     * @return boolean if the grader user is configured to grade the student/group in the gradable item
     */
    public boolean isGraderConfiguredForUser(Id graderUserId, Id studentCourseUserId, Id gradableItemId, Id groupId)
    {
        boolean isConfigured = false;
        
        // The student id takes precedence; the group id is checked only when the student id is
        // null, and both null gives false.
        if (studentCourseUserId != null)
        {
            isConfigured = loadAllForColumnAndCourseUser(gradableItemId, studentCourseUserId).contains(graderUserId);
        }
        else if(groupId != null)
        {
            isConfigured = loadAllForColumnAndGroup(gradableItemId, groupId).contains(graderUserId);
        }
        
        return isConfigured;
    }
    
    
    /**
     * Return true if this user is a grader for the delegated item
     * 
     * @pre graderUserId != null
     * @pre delegatedItemId != null
     * @param graderUserId grader user Id
     * @param delegatedItemId delegated gradable item Id
     * @return true if the given grader user is a grader for the delegated item.
     */
    public boolean userCanGradeDelegatedItem(Id graderUserId, Id delegatedItemId)
    {
        // Rows of type 'N' do not count as granting grading rights.
        JdbcQueryHelper query = new JdbcQueryHelper("select 1 from delegated_grader where gradebook_main_pk1 = ? and users_pk1 = ? and type != 'N'");
        query.setId(1, delegatedItemId);
        query.setId(2, graderUserId);
        // When no row is found the default 0 is returned, giving false.
        int match = query.getFirstInt(Integer.valueOf(0));
        return (match != 0);
    }
    
    /**
     * Retrieves a list of students courseMembershipId whose grade can be viewed
     * by the given grader.
     * 
     * @param graderUserId
     * @param courseId 
     * @param gradableItemId
     * @param type
     * @return 
     */
    public List<Id> getStudentCourseMembershipIdByGrader(Id graderUserId, Id courseId, Id gradableItemId,
            DelegatedGrader.GraderType type)
    {
    	List<Id> studentCourseMembershipIds = new ArrayList<Id>();
    	
    	// NONE returns an empty list with no query; a null type throws NullPointerException.
    	if(type.equals(DelegatedGrader.GraderType.NONE))
    	{
    		return studentCourseMembershipIds;
    	}
    	
    	String queryName = "gradebook2/gradebook/gradebook.get_student_id_by_delegated_grader";
    
    	ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(queryName, getDAOSupport().getMap());
    	
    	query.setValue("userId", graderUserId);
    	query.setVariable("delegatedType", type);
    	query.setValue("columnId", gradableItemId);
    	query.setValue("courseId", courseId);
    	
    	return ExternalQueryPatterns.getIdList(query, CourseMembership.DATA_TYPE);
    }
}
