/*
 * Reconciles the group rows stored for one delegated grader with a given collection. persist first
 * loads the stored rows by grader id and deletes each one the collection does not contain. It then
 * checks that every given group carries the same grader id and saves only those not already
 * stored. Whether a row counts as stored is decided by set membership, so DelegatedGraderGroup
 * equality controls what is deleted or inserted.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.gradebook2.DelegatedGraderGroup;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DelegatedGraderGroupDAO extends SimpleDAO<DelegatedGraderGroup> 
{

    private DelegatedGraderGroupDAO()
    {
        super(DelegatedGraderGroup.class, "Grade");
    }

    public static DelegatedGraderGroupDAO get()
    {
        return new DelegatedGraderGroupDAO();
    }

    public Set<DelegatedGraderGroup> loadAllByGrader(Id id)
    {
        SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
        Criteria c = q.getCriteria();
        CriterionBuilder cb = c.createBuilder();
        c.add(cb.equal("delegatedGraderId", id));
        List<DelegatedGraderGroup> rawList = getDAOSupport().loadList(q);
        // Copying into a HashSet lets persist test membership with contains; rows that compare
        // equal collapse into one entry.
        Set<DelegatedGraderGroup> delegatedGraderGroups = new HashSet<DelegatedGraderGroup>();
        delegatedGraderGroups.addAll(rawList);

        return delegatedGraderGroups;
    }

    public void persist(Id delegatedGraderId, Collection<DelegatedGraderGroup> delegatedGroups)
    {
        Set<DelegatedGraderGroup> current = loadAllByGrader(delegatedGraderId);
        if(current != null)
        {
            for (DelegatedGraderGroup cur : current)
            {
                // A null collection deletes every stored group for this grader.
                if (delegatedGroups == null || !delegatedGroups.contains(cur))
                {
                    deleteById(cur.getId());
                }
            }
        }
    
        if(delegatedGroups != null)
        {
            for (DelegatedGraderGroup group : delegatedGroups)
            {
                // Callers must set the grader id on each group beforehand, as DelegatedGraderDAO
                // does before calling here.
                if (!group.getDelegatedGraderId().equals(delegatedGraderId))
                {
                    throw new IllegalArgumentException("Attempting to save a delegated grader group for a mismatched grader");
                }
                
                // Groups already stored are skipped, so only new ones are written.
                if ((current == null) || !current.contains(group))
                {
                    persist(group);
                }

            }
        }
        
    }
}
