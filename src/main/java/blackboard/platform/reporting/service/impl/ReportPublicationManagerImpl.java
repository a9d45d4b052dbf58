/*
 * Loads, saves and deletes report publications by delegating to the default loader and persister
 * instances. Loads let persistence exceptions pass through unchanged. Save and delete wrap any
 * failure in ReportingException.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.reporting.ReportPublication;
import blackboard.platform.reporting.ReportingException;
import blackboard.platform.reporting.service.ReportPublicationDbLoader;
import blackboard.platform.reporting.service.ReportPublicationDbPersister;
import blackboard.platform.reporting.service.ReportPublicationManager;

import java.sql.Connection;
import java.util.List;

public class ReportPublicationManagerImpl implements ReportPublicationManager
{
  @Override
  public ReportPublication loadById(Id id)
    throws KeyNotFoundException, PersistenceException
  {
    return ReportPublicationDbLoader.Default.getInstance().loadById(id);
  }
    
  @Override
  public List<ReportPublication> loadByReportId(Id reportId)
    throws KeyNotFoundException, PersistenceException
  {
    return ReportPublicationDbLoader.Default.getInstance().loadByReportId(reportId);
  }
  
  @Override
  public void removeReportPublications(final List<Id> publicationIds)
    throws ReportingException
  {
    try
    {
        // The deletions run inside a single named DatabaseTransaction, and any exception it throws
        // is wrapped in ReportingException.
        ConnectionManager.getDefaultInstance().performTransaction(
            new DatabaseTransaction("ReportPublicationManagerImpl.removeReportPublications")
            {
              public void run(Connection con) throws PersistenceException
              {
                // An empty list deletes nothing. Ids are deleted one at a time, in list order.
                for (Id id : publicationIds)
                  ReportPublicationDbPersister.Default.getInstance().deleteById(id);
              }
            });
    }
    catch (Exception e)
    {
      throw new ReportingException(e);
    }
  }
  
  @Override
  public void save(ReportPublication reportPublication) throws ReportingException
  {
      try {
          // Any failure from persist, checked or unchecked, reaches the caller as
          // ReportingException.
          ReportPublicationDbPersister.Default.getInstance().persist(reportPublication);
      } catch(Exception e) {
          throw new ReportingException(e);
      }
  }
   
}
