package blackboard.ls.ews.service;

import blackboard.ls.ews.EwsMessageServiceProvider;
import blackboard.ls.ews.EwsMessenger;
import blackboard.ls.ews.EwsRuleDisplay;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * The main service interface
 *
 */
public interface EwsService {
    /**
     * Entitlement checked by hasViewEntitlementForEwsNotification; callers compare against this
     * exact string, so renaming it changes which users may view warning rules.
     */
    static final String VIEW_ENTITLEMENT = "course.ews.VIEW";

    /**
     * Retrieves a list of rule display objects for the requested course
     *
     * @param courseId The course PK1 for the course that is needing rules.
     * @param updateRules Refreshes any rules returned.
     * @return A list of rule display objects.
     */
    List<EwsRuleDisplay> loadRulesByCourseId(Id courseId, boolean updateRules);

    /**
     * Retrieves a single rule display object requested by rule id
     *
     * @param pkString The rule id.
     * @param isAvailable true if rule is available.
     * @return a rule display object.
     * @throws PersistenceException if a persistence error occurs.
     */
    EwsRuleDisplay getNotificationRuleDisplayByRuleId(final String pkString, final boolean isAvailable) throws PersistenceException;

    /**
     * Gets warned counts for the given course.
     *
     * @param courseIds a course id.
     * @return a map of ids to warned counts
     */
    public Map<Id, Integer> getWarnedCountMapByCourseId(Id courseIds);

    /**
     * Retrieves rule counts for the requested course.
     *
     * @param courseId The course PK1 for the course that is needing rules.
     * @return the number of rules.
     * @throws PersistenceException if a persistence error occurs.
     */
    int loadRuleCountByCourseId(Id courseId) throws PersistenceException;

    /**
     * Retrieves rule display objects from a set of course ids.
     *
     * @param courseIds a set of course ids.
     * @param updateCounts true if rules will be re-evaluated.
     * @return a list of rule display objects.
     */
    List<EwsRuleDisplay> getNotificationRuleDisplayByCourseIds(Set<Id> courseIds, boolean updateCounts);

    /**
     * Returns true if the user has the VIEW Ews entitlement for a given course
     *
     * @param courseId the course id to be checked.
     * @param userId the user id.
     */
    boolean hasViewEntitlementForEwsNotification(Id courseId, Id userId);

    /**
     * Refreshes a single rule.
     *
     * @param pkString the id of the rule.
     * @throws PersistenceException if a persistence error occurs.
     */
    void refreshSingleRule(final String pkString) throws PersistenceException;

    /**
     * Returns the {@link EwsMessageServiceProvider} instance.
     * @return the message service provider
     */
    public EwsMessageServiceProvider getMessageService();

    /**
     * Sends a notification by email
     *
     * @param message the message messenger bean to be sent out.
     */
    public void sendNotificationByEmail(EwsMessenger message);

    /**
     * Generates the action URL.
     *
     * @param courseId the course id string for the request.
     * @return the generated action URL.
     */
    public String generateActionUrl(String courseId);

    /**
     * Generates a bundle message
     *
     * @param key the message key
     * @param args the arguments
     * @return the keyed message
     */
    public String generateBundleMessage(String key, String... args);

}
