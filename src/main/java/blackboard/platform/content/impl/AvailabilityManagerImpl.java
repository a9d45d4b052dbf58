/*
 * Creates and looks up date-based availability rules for a content item. createACLDateRule writes
 * one SYSTEM rule, then a date range criterion and an access-list criterion under it, then one
 * predicate for each user id and each group id under the access-list criterion. All writes go
 * through the caller's connection. The order matters because each child is given its parent's id,
 * which is read after that parent is persisted. loadDateRules, hasDateRule and deleteDateRules
 * each fetch the rules of one type for the content and act only on those that have at least one
 * DateRangeCriteria, a test made by hasDateRangeCriteria.
 */
package blackboard.platform.content.impl;

import blackboard.data.ValidationException;
import blackboard.data.content.avlrule.ACLCriteria;
import blackboard.data.content.avlrule.ACLGroupPredicate;
import blackboard.data.content.avlrule.ACLUserPredicate;
import blackboard.data.content.avlrule.AvailabilityCriteria;
import blackboard.data.content.avlrule.AvailabilityRule;
import blackboard.data.content.avlrule.DateRangeCriteria;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.avlrule.ACLGroupPredicateDbPersister;
import blackboard.persist.content.avlrule.ACLUserPredicateDbPersister;
import blackboard.persist.content.avlrule.AvailabilityCriteriaDbPersister;
import blackboard.persist.content.avlrule.AvailabilityRuleDbLoader;
import blackboard.persist.content.avlrule.AvailabilityRuleDbPersister;
import blackboard.platform.content.AvailabilityManager;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AvailabilityManagerImpl implements AvailabilityManager
{

    @Override
    public AvailabilityRule createACLDateRule(Id contentId, String ruleTitle, List<Id> userIds, List<Id> groupIds, boolean negateACL, Calendar startDate, Calendar endDate,
            Connection con) throws PersistenceException, ValidationException
    {
        // availability rule persister
        AvailabilityRuleDbPersister availabilityRuleDbPersister = AvailabilityRuleDbPersister.Default.getInstance();
        // availability criteria persister
        AvailabilityCriteriaDbPersister availabilityCriteriaDbPersister = AvailabilityCriteriaDbPersister.Default.getInstance();
        // acl user predicate persister
        ACLUserPredicateDbPersister aclUserPredicateDbPersister = ACLUserPredicateDbPersister.Default.getInstance();
        // acl group predicate persister
        ACLGroupPredicateDbPersister aclGroupPredicateDbPersister = ACLGroupPredicateDbPersister.Default.getInstance();
        
        // create the rule
        AvailabilityRule avlRule = new AvailabilityRule();
        avlRule.setTitle(ruleTitle);
        avlRule.setContentId(contentId);
        // The type is fixed to SYSTEM, so loadDateRules, hasDateRule and deleteDateRules see this
        // rule only when they are called with AvailabilityRule.Type.SYSTEM.
        avlRule.setType(AvailabilityRule.Type.SYSTEM);
        // persist the rule
        availabilityRuleDbPersister.persist(avlRule, con);
        
        // date range criteria
        DateRangeCriteria dateCriteria = new DateRangeCriteria();
        // The rule id is read only after the rule has been persisted above, so both criteria are
        // linked to the stored rule.
        dateCriteria.setRuleId(avlRule.getId());
        dateCriteria.setStartDate(startDate);
        dateCriteria.setEndDate(endDate);
        // persist the date range criteria
        availabilityCriteriaDbPersister.persist(dateCriteria, con);
        
        // acl criteria
        ACLCriteria aclCriteria = new ACLCriteria();
        aclCriteria.setRuleId(avlRule.getId());
        aclCriteria.setNegated(negateACL);
        // persist the acl criteria
        availabilityCriteriaDbPersister.persist(aclCriteria, con);
        
        // acl user predicates
        for(Id userId : userIds)
        {
            // If userIds is empty, no user predicate is written. If it is null, the enclosing for
            // loop throws a NullPointerException after the rule and both criteria have already
            // been persisted. The group loop below follows the same rules.
            ACLUserPredicate aclUser = new ACLUserPredicate();
            aclUser.setUserId(userId);
            // Predicates are attached to the access-list criterion, not to the rule, so they need
            // its id, which exists only after that criterion has been persisted.
            aclUser.setCriteriaId(aclCriteria.getId());
            aclUserPredicateDbPersister.persist(aclUser, con);
        }
        // acl group predicates
        for(Id groupId : groupIds)
        {
            ACLGroupPredicate aclGroupPredicate = new ACLGroupPredicate();
            aclGroupPredicate.setGroupId(groupId);
            aclGroupPredicate.setCriteriaId(aclCriteria.getId());
            aclGroupPredicateDbPersister.persist(aclGroupPredicate, con);
        }
        
        // The returned rule carries its persisted id. This method does not add the criteria or
        // predicates to the rule object.
        return avlRule;
    }

    @Override
    public List<AvailabilityRule> loadDateRules(Id contentId, AvailabilityRule.Type type) throws KeyNotFoundException, PersistenceException
    {
        List<AvailabilityRule> rules = new ArrayList<AvailabilityRule>();
        for(AvailabilityRule rule : AvailabilityRuleDbLoader.Default.getInstance().loadByContentIdAndType(contentId, type, true))
        {
            // A rule that holds only an ACLCriteria is skipped here and is not returned.
            if(hasDateRangeCriteria(rule))
            {
                rules.add(rule);
            }
        }
        
        return rules;
    }

    @Override
    public void deleteDateRules(Id contentId, AvailabilityRule.Type type, Connection con) throws PersistenceException
    {
        AvailabilityRuleDbPersister availabilityRuleDbPersister = AvailabilityRuleDbPersister.Default.getInstance();
        
        // Only date rules are deleted. A rule of the same type that has no date range criterion is
        // kept.
        for(AvailabilityRule rule : loadDateRules(contentId, type))
        {
            availabilityRuleDbPersister.deleteById(rule.getId(), con);
        }

    }

    @Override
    public boolean hasDateRule(Id contentId, AvailabilityRule.Type type) throws KeyNotFoundException, PersistenceException
    {
        // This stops at the first matching rule instead of building a list the way loadDateRules
        // does.
        for(AvailabilityRule rule : AvailabilityRuleDbLoader.Default.getInstance().loadByContentIdAndType(contentId, type, true))
        {
            if(hasDateRangeCriteria(rule))
            {
                return true;
            }
        }
        
        return false;
    }
    
    private boolean hasDateRangeCriteria(AvailabilityRule rule)
    {
        // One DateRangeCriteria is enough to return true. A rule with no criteria returns false.
        for(AvailabilityCriteria criteria : rule.getAvailabilityCriteria())
        {
            if(criteria instanceof DateRangeCriteria)
            {
                return true;
            }
        }
        
        return false;
    }

}
