package blackboard.platform.deployment.service.impl;

import blackboard.data.ValidationException;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.persist.PersistenceException;
import blackboard.persist.dao.impl.DAOSupport;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.deployment.DeploymentContact;

import java.sql.Connection;
import java.util.List;

/**
 * DAO for DeploymentContact
 * 
 */
public class DeploymentContactDAO extends SimpleDAO<DeploymentContact>
{
  /**
   * Creates a new DeploymentContactDAO
   * 
   * @return the DAO
   */
  public static DeploymentContactDAO get()
  {
    return new DeploymentContactDAO();
  }

  /**
   * Ctor
   */
  private DeploymentContactDAO()
  {
    super(DeploymentContact.class);
  }

  /**
   * Loads the contacts associated with a deployment
   * 
   * @param deployment
   *          the Deployment
   * @return a List of DeploymentContact objects
   */
  public List<DeploymentContact> loadByDeployment(Deployment deployment)
  {
    // Selects every contact whose deploymentId equals the given deployment's id; an unsaved
    // deployment will match nothing.
    DAOSupport<DeploymentContact> daoSupport = getDAOSupport();
    SimpleSelectQuery q = new SimpleSelectQuery(daoSupport.getMap(), "o");
    q.getCriteria().add(q.getCriteria().equal("deploymentId", deployment.getId()));
    return daoSupport.loadList(q);
  }

  /**
   * Updates a deployment's contacts
   * 
   * @param deployment
   *          the Deployment
   * @param contacts
   *          the contacts
   * @throws PersistenceException
   *           if there's an error updating the contacts
   * @throws ValidationException
   *           if a contact does not pass validation checks
   */
  public void updateByDeployment(Deployment deployment, List<DeploymentContact> contacts) throws PersistenceException, ValidationException
  {
    // Deletes and inserts run in one transaction, so a failing contact leaves the previous contact
    // list in place.
    ConnectionManager.getDefaultInstance().performTransaction(new UpdateContactsTransaction(deployment, contacts));
  }

  /**
   * Transaction to update contacts
   */
  private final class UpdateContactsTransaction extends DatabaseTransaction
  {
    /**
     * Ctor
     * 
     * @param deployment
     *          the deployment whose contacts are to be updated
     * @param contacts
     *          the contacts
     */
    private UpdateContactsTransaction(Deployment deployment, List<DeploymentContact> contacts)
    {
      super(UpdateContactsTransaction.class.getName());
      _deployment = deployment;
      _contacts = contacts;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run(Connection con) throws PersistenceException, ValidationException
    {
      // First delete any contacts that don't exist in the new list.
      List<DeploymentContact> currentContacts = loadByDeployment(_deployment);
      // Membership uses DeploymentContact.equals, so the diff is only as accurate as that method.
      for (DeploymentContact currentContact : currentContacts)
      {
        if (!_contacts.contains(currentContact))
        {
          // A current contact missing from the new list is removed; an empty new list removes
          // every contact.
          deleteById(currentContact.getId());
        }
      }

      // Then save any new contacts
      for (DeploymentContact newContact : _contacts)
      {
        // Only contacts not already stored are persisted, so an existing contact whose fields
        // changed but still compares equal is not updated.
        if (!currentContacts.contains(newContact))
        {
          // Duplicates in the new list are not filtered and each one is persisted.
          persist(newContact);
        }
      }
    }

    private final Deployment _deployment;
    private final List<DeploymentContact> _contacts;
  }
}
