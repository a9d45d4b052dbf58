package blackboard.platform.content;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.ValidationException;
import blackboard.data.content.avlrule.AvailabilityRule;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.content.impl.AvailabilityManagerImpl;

import java.sql.Connection;
import java.util.Calendar;
import java.util.List;

/**
 * Manager for checking user and group-based access.
 * 
 * Availability rules use Access Control List (ACL) rules to grant or deny access to users either
 * directly, or through membership in a group.
 * 
 */

public interface AvailabilityManager
{
    public static final IFactory<? extends AvailabilityManager> Factory = SingletonFactory
            .getTransactionWrappedFactory(AvailabilityManager.class,
                    new AvailabilityManagerImpl());

    /**
     * Create a ACL date rule.
     * 
     * @param contentID
     *            The content associated with the rule.
     * @param name
     *            Name of the rule.
     * @param userIDs
     *            The User IDs for this rule.
     * @param groupIDs
     *            The Group IDs for this rule.
     * @param allow
     *            Whether to allow or deny access to these user and group IDs.
     * @param startDate
     *            Start date of this rule.
     * @param endDate
     *            End date of this rule.
     * @param connection
     * @return The ACL rule.
     * @throws PersistenceException
     * @throws ValidationException
     */
    @Transaction
    public AvailabilityRule createACLDateRule(Id contentID, String name, List<Id> userIDs,
            List<Id> groupIDs, boolean allow, Calendar startDate, Calendar endDate,
            Connection connection) throws PersistenceException, ValidationException;

    // GET operations
    /**
     * Find the availability rules for a given content ID and rule type.
     * 
     * @param contentId
     *            The content ID associated with the rule.
     * @param ruleType
     *            The rule type.
     * @return The rules for this content.
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    public List<AvailabilityRule> loadDateRules(Id contentId, AvailabilityRule.Type ruleType)
            throws KeyNotFoundException, PersistenceException;

    /**
     * Delete all rules of a given type on a content item.
     * 
     * @param contentId
     *            The content ID associated with the rule.
     * @param ruleType
     *            The rule type.
     * @param connection
     * @throws PersistenceException
     */
    @Transaction
    public void deleteDateRules(Id contentId, AvailabilityRule.Type ruleType, Connection connection)
            throws PersistenceException;

    /**
     * Returns if this content has a rule of the given type.
     * 
     * @param contentId
     * @param ruleType
     *            Type of rules.
     * @return True if this content has a rule of the given type.
     * @throws PersistenceException
     * @throws KeyNotFoundException
     */
    public boolean hasDateRule(Id contentId, AvailabilityRule.Type ruleType)
            throws KeyNotFoundException, PersistenceException;

}
