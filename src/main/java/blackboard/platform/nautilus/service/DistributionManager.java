package blackboard.platform.nautilus.service;

import blackboard.persist.Id;
import blackboard.platform.nautilus.internal.NotificationItem;

/**
 * Hands ready notifications, digests and blitz emails to the distributors and tracks each
 * distributor's availability per node.
 */
public interface DistributionManager
{
  /***
   * Posts the given ready NotificationItem to the distributors
   * @param itemToSend
   */
  public void postReadyNotifications(NotificationItem itemToSend);


  /***
   * Posts the digest email
   */
  public void postDigestEmail();

  /***
   * Posts the blitz email
   * @param clientId The client id
   * @param useBCC Whether to use BCC
   */
  public void postBlitzEmail(String clientId, boolean useBCC);

  /**
   * Checks whether the given client is a valid client of the distributor.
   * @param distributorId The distributor id
   * @param clientId The client id
   * @param code The code to check
   * @return Whether it's a valid distributor client or not.
   */
  public boolean isValidDistributorClient(String distributorId, String clientId, String code);

  /**
   * Clears the clients of a distributor.
   * @param distributorId The distributor id
   * @param clientId The client id
   */
  public void clearDistributorClients(String distributorId, String clientId);

  /***
   * Sets the availability flag of the distributor on the given node
   */
  public void setDistributorAvailability(String name, Id nodeId, boolean isUnavailable);

  /**
   * Checks if this distributor is available on the given node
   */
  public boolean isDistributorAvailable(String name, Id nodeId);

}
