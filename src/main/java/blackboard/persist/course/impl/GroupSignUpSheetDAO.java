package blackboard.persist.course.impl;

import blackboard.data.course.GroupSignUpSheet;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.query.CriterionBuilder;

import java.util.List;

public final class GroupSignUpSheetDAO extends SimpleDAO<GroupSignUpSheet>
{

    private static final String FIELD_GROUP_ID = "groupId";

    /**
     * GroupSignUpSheetDAO Constructor
     */
    private GroupSignUpSheetDAO()
    {
        super(GroupSignUpSheet.class);
    }

    /**
     * Retrieve GroupSignUpSheetDAO Instance
     *
     * @return GroupSignUpSheetDAO
     */
    public static GroupSignUpSheetDAO get()
    {
        // A new instance is created on every call; no instance is shared or reused.
        return new GroupSignUpSheetDAO();
    }

    /**
     * Retrieve the sign up sheet of a group
     *
     * @param groupId Id of the group
     * @return the sign up sheet, or null if there is none
     */
    public GroupSignUpSheet loadByGroupId(Id groupId)
    {
        SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
        q.addWhere(FIELD_GROUP_ID, groupId);
        try
        {
            // A group is expected to have at most one sign up sheet, so a single-row load is used.
            return getDAOSupport().load(q);
        }catch(KeyNotFoundException e)
        {
            // A missing sheet is an expected case and is returned as null, not thrown.
            return null;
        }
    }

    /**
     * Delete the group sign up sheet
     *
     * @param groupId Id of the group
     */
    public void deleteByGroupId(Id groupId)
    {
        // Deletes every sheet row for the group, so the same statement works whether zero or
        // several rows match.
        JdbcQueryHelper delete = new JdbcQueryHelper("delete from group_signup_sheet where groups_pk1 = ?");
        delete.setId(1, groupId);
        delete.executeUpdate();
    }

    /**
     * Load the sign up sheets of the given groups.
     *
     * @param groupIds The groups
     * @return list
     */
    public List<GroupSignUpSheet> loadByGroupIds(List<Id> groupIds)
    {
        SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
        CriterionBuilder builder = query.getCriteria().createBuilder();
        // An empty list builds an empty IN clause; the result for that case depends on
        // CriterionBuilder.
        query.getCriteria().add(builder.in(FIELD_GROUP_ID, groupIds.toArray()));
        return getDAOSupport().loadList(query);
    }
}
