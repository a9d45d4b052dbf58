package blackboard.ls.ews;

import blackboard.data.user.User;
import blackboard.persist.Id;

import java.util.List;
import java.util.Set;

/**
 * EwsServiceProviders generate the list of targets (students) and the recipients for the
 * notification email message.
 *
 */
public interface EwsMessageServiceProvider {

    /**
     * Generate the list of item targets (students) to be notified around who are in violation of the rule.
     *
     * @param ruleId
     *        The id of the rule that is generating the notification email message.
     * @param items
     *        The set of items that are being notifed.
     * @return a set of Users to be sent a notification email message.
     */
    Set<User> getTargets(String ruleId, Set<Id> items);

    /**
     * Generate the recipients for the notification email message.
     *
     * @param ruleId
     *        The id of the rule that is generating the notification email message.
     * @param items
     *        The set of items that are being notifed.
     * @return the list of sets of recipients.
     */
    List<Set<User>> getRecipients(String ruleId, Set<Id> items);

    /**
     * Generate the notification email recipients.
     *
     * @param ruleId
     *        The id of the rule that is generating the notification email message.
     * @return generated list of recipients for the notification email message.
     */
    List<Set<User>> getRecipients(Id ruleId);

    /**
     * Generates a new EwsMessenger instance.
     * 
     * @param sender
     *        The user sending the notification email message.
     * @return generated a new EwsMessenger instance.
     */
    EwsMessenger newEwsMessengerInstance(User sender);

    /**
     * Specifies the successful recipients.
     *
     * @return the successful recipients.
     */
    String getSuccessfulRecipients(EwsMessenger message);

    /**
     * Specifies the failed recipients.
     *
     * @return the failed recipients.
     */
    String getFailedRecipients(EwsMessenger message);

}
