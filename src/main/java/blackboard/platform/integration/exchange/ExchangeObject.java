package blackboard.platform.integration.exchange;

import blackboard.persist.Id;
import blackboard.platform.integration.IntegrationException;

/**
 * An object handed to an integrated system: its id and the URL that opens it here.
 */
public interface ExchangeObject
{
  Id getId();

  /**
   * Building the URL may fail with the unchecked IntegrationException.
   */
  String getLaunchUrl() throws IntegrationException;
}
