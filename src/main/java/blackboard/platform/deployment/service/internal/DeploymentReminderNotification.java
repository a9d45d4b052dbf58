/*
 * Builds the reminder sent to contacts after a deployment's emails go out. It holds a localized
 * header, the deployment's message with its variables and instrument link resolved, and then
 * sections that list or count the addresses that succeeded, failed or were missing. The section
 * data comes from the report returned by the deployment's getErrors, which DeploymentMailUtil
 * fills before it sends this notification. Whether addresses are listed or only counted is decided
 * separately for each contact.
 */
package blackboard.platform.deployment.service.internal;

import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.deployment.DeploymentContact;
import blackboard.platform.deployment.util.MessageDisplayUtil;
import blackboard.platform.deployment.util.VariableContext;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.StringUtil;

import java.util.List;

@SuppressWarnings("squid:S1444")
public class DeploymentReminderNotification extends DeploymentNotification
{
  /**
   * Each section pairs a count message, used when addresses are hidden, with a header shown above
   * the full list.
   */
  protected enum ConfirmationSection
  {
    Success("deployment.reminder.notification.success.count", "deployment.reminder.notification.success.list"),
    Failure("deployment.reminder.notification.failure.count", "deployment.reminder.notification.failure.list"),
    NoEmailAddress("deployment.reminder.notification.no.email.address.count",
        "deployment.reminder.notification.no.email.address.list");

    private final String _anonymousKey;
    private final String _showAllKey;

    ConfirmationSection(final String anonymousKey, final String showAllKey)
    {
      _anonymousKey = anonymousKey;
      _showAllKey = showAllKey;
    }

    public String getAnonymousKey()
    {
      return _anonymousKey;
    }

    public String getDisplayAddressesKey()
    {
      return _showAllKey;
    }
  }

  /**
   * Stored as given, so each contact's body is resolved from the same template and link text.
   */
  private final String _messageTemplate;
  private final String _subject;
  private final String _instrumentLinkText;

  public DeploymentReminderNotification(final Deployment deployment, final String subject, final String messageTemplate,
      final String instrumentLinkText)
  {
    super(deployment);
    _subject = subject;
    _messageTemplate = messageTemplate;
    _instrumentLinkText = instrumentLinkText;
  }

  @Override
  protected String getBody(final DeploymentContact contact) throws PersistenceException
  {
    final DeploymentReport errors = _deployment.getErrors();
    final VariableContext variableContext = new VariableContext(_deployment);

    final String message = MessageDisplayUtil.addInstrumentLinkToMessage(_messageTemplate);
    final String resolvedMessage = variableContext.resolveAllVariables(message, _instrumentLinkText);

    final List<String> successEmailAddresses = errors.getSuccessEmailAddresses();
    final List<String> failedEmailAddresses = errors.getFailedEmailAddresses();
    final List<String> failedRecipients = errors.getFailedRecipients();

    final BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("clp_instrument_core");
    final boolean hideEmailAddresses = hideEmailAddresses(contact.getUser());

    final String successfulEmails = buildConfirmationEmailSection(bundle, ConfirmationSection.Success, hideEmailAddresses, successEmailAddresses);
    final String failedEmails = buildConfirmationEmailSection(bundle, ConfirmationSection.Failure, hideEmailAddresses, failedEmailAddresses);
    // Users who had no address at all fill the NoEmailAddress section; addresses recorded as
    // invalid appear in none of the three sections.
    final String usersWithoutEmail = buildConfirmationEmailSection(bundle, ConfirmationSection.NoEmailAddress, hideEmailAddresses, failedRecipients);

    final StringBuilder confirmationMessage = new StringBuilder();
    confirmationMessage.append(bundle.getString("deployment.reminder.notification.header"));
    confirmationMessage.append("\n\n");

    confirmationMessage.append(resolvedMessage);
    confirmationMessage.append("\n\n");

    // Empty sections are skipped, so a run where every mail succeeded shows only the success
    // section after the message.
    if (StringUtil.notEmpty(successfulEmails))
    {
      confirmationMessage.append(successfulEmails);
      confirmationMessage.append("\n");
    }

    if (StringUtil.notEmpty(failedEmails))
    {
      confirmationMessage.append(failedEmails);
      confirmationMessage.append("\n");
    }

    if (StringUtil.notEmpty(usersWithoutEmail))
    {
      confirmationMessage.append(usersWithoutEmail);
      confirmationMessage.append("\n");
    }

    return confirmationMessage.toString();
  }

  @Override
  protected String getSubject()
  {
    final VariableContext variableContext = new VariableContext(_deployment);
    // The subject is resolved from the deployment's variables on each call, with null as the
    // instrument link text.
    return variableContext.resolveAllVariables(_subject, null);
  }

  protected static String buildConfirmationEmailSection(final BbResourceBundle bundle, final ConfirmationSection rowType,
      final boolean hideEmailAddresses, final List<String> emailAddresses)
  {
    // For example, three addresses with hiding on give the count message with argument "3". With
    // hiding off they give the list header followed by three lines, each address indented by two
    // spaces.
    final int rowCount = emailAddresses.size();
    // An empty list gives an empty string, which getBody treats as no section.
    if (rowCount == 0)
    {
      return "";
    }

    if (hideEmailAddresses)
    {
      return bundle.getString(rowType.getAnonymousKey(), Integer.toString(rowCount));
    }

    final StringBuilder result = new StringBuilder();
    result.append(bundle.getString(rowType.getDisplayAddressesKey()));
    result.append("\n");
    for (final String address : emailAddresses)
    {
      result.append("  ").append(address).append("\n");
    }

    return result.toString();
  }

  protected boolean hideEmailAddresses(final User user)
  {
    // An anonymous deployment hides addresses from every contact, whatever their entitlements.
    if (_deployment.getIsAnonymous())
    {
      return true;
    }

    final Entitlement entitlement = new Entitlement("caliper.list_def_mgmt.VIEW");
    // Otherwise only users who hold this entitlement see the addresses; it is checked with a null
    // second argument.
    if (!SecurityUtil.userHasEntitlement(user, null, entitlement))
    {
      return true;
    }

    return false;
  }
}
