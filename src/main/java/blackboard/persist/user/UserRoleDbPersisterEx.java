/*
 * Adds a batch-uid key constant to the user role persister contract.
 */
package blackboard.persist.user;

public abstract interface UserRoleDbPersisterEx extends UserRoleDbPersister
{
  public static final String SECONDARY_ROLE_BATCH_UID_KEY = "DataIntegrationSIROpBatchUID";
}
