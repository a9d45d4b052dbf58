package blackboard.portal.persist.impl;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.portal.data.PortalExtraInfo;
import blackboard.portal.persist.PortalExtraInfoDbPersister;

import java.sql.Connection;

/**
 * Low-level database persistence implementation of PortalExtraInfo (aka Module Preference).
 * Data are stored in the portal_extra_info table. Persisting an entry without a portal viewer
 * flushes it from the PortalExtraInfoCache.
 * 
 * @see PortalExtraInfoDbMap
 */

public class PortalExtraInfoDbPersisterImpl 
extends NewBaseDbPersister<PortalExtraInfo>
implements PortalExtraInfoDbPersister
{
  private final PortalExtraInfoCache _peiCache = PortalExtraInfoCache.getInstance();


  /* (non-Javadoc)
   * @see blackboard.portal.persist.PortalExtraInfoDbPersister#persist(blackboard.portal.data.PortalExtraInfo)
   */
  @Override
  public void persist(PortalExtraInfo target) throws ValidationException, PersistenceException
  {
    persist(target, null);
  }

  
  /* (non-Javadoc)
   * @see blackboard.portal.persist.PortalExtraInfoDbPersister#persist(blackboard.portal.data.PortalExtraInfo, java.sql.Connection)
   */
  @Override
  public void persist(PortalExtraInfo target, Connection con) throws ValidationException, PersistenceException
  {
    super.doPersist(PortalExtraInfoDbMap.MAP, target, con);
    // Only viewer-less entries are cached, so only they need a flush; flushing also drops a "not
    // found" placeholder once a real row exists.
    if((target.getPortalViewerId() == Id.UNSET_ID) || (target.getPortalViewerId() == null))
    {
      _peiCache.flush(target);
    }
  }
  
}
