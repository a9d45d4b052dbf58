package blackboard.platform.listmanager;

import blackboard.persist.Id;

import java.util.List;

/**
 * A materialized list seen as the recipients a deployment is sent to.
 */
public interface RecipientList
{
  Id getId();

  /**
   * The definition this list is a version of.
   */
  Id getParentListDefinitionId();

  List<Recipient> getRecipients();
}
