/*
 * Passes LTI tool config operations through to LTIToolConfigDAO, keyed by tool proxy id, config id
 * or domain config id. setStatus does more work: for each config it loads its tool proxy's
 * placements and makes them available only when the new status is Approved, then saves the status
 * of all the configs in one bulk update. getDomainName follows a config to its domain config and
 * returns the primary host's domain.
 */
package blackboard.platform.blti.impl;

import blackboard.data.blti.BasicLTIDomainConfig;
import blackboard.data.blti.BasicLTIPlacement;
import blackboard.data.blti.LTIToolConfig;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.blti.BasicLTIDomainConfigDAO;
import blackboard.persist.blti.LTIToolConfigDAO;
import blackboard.platform.blti.BasicLTIPlacementManager;
import blackboard.platform.blti.LTIToolConfigManager;

import java.util.ArrayList;
import java.util.List;

public class LTIToolConfigManagerImpl implements LTIToolConfigManager
{

  @Override
  public void deleteByToolProxyId(Id toolProxyId)
  {
    LTIToolConfigDAO.getInstance().deleteByToolProxyId(toolProxyId);
  }

  @Override
  public LTIToolConfig loadByToolProxyId(Id toolProxyId) throws KeyNotFoundException 
  {
    return LTIToolConfigDAO.getInstance().loadByToolProxyId(toolProxyId);
  }

  @Override
  public List<LTIToolConfig> loadAllWithCounts()
  {
    return LTIToolConfigDAO.getInstance().loadAllWithCounts();
  }

  /**
   * Sets the status of the LTIToolConfigs; their placements are made available only when the status is Approved.
   * @param proxyConfigIds
   * @throws KeyNotFoundException 
   */
  @Override
  public void setStatus(List<Id> proxyConfigIds, LTIToolConfig.Status status) throws KeyNotFoundException
  {
    BasicLTIPlacementManager placementMgr = BasicLTIPlacementManager.Factory.getInstance();
    LTIToolConfigDAO configDAO = LTIToolConfigDAO.Factory.getInstance();
    // If loadById throws for any id, the loop stops and bulkUpdateStatus never runs, though
    // placements of earlier ids have already been changed.
    for(Id configId : proxyConfigIds) {
      LTIToolConfig config = configDAO.loadById(configId);
      List<BasicLTIPlacement> placements = placementMgr.loadByToolProxyId(config.getToolProxyId());
      List<Id> placementIds = new ArrayList<Id>();
      for(BasicLTIPlacement placement : placements)
      {
        placementIds.add(placement.getId());
      }
      // A proxy with no placements gets no setAvailability call, so that call never receives an
      // empty list.
      if(placementIds.size() > 0)
      {
        placementMgr.setAvailability(placementIds, status == LTIToolConfig.Status.Approved);
      }
    }
      // This runs once, after every placement change, and covers the whole list of ids.
      LTIToolConfigDAO.getInstance().bulkUpdateStatus(proxyConfigIds, status);
  }

  /**
   * 
   * @param basicLTIId
   * @throws KeyNotFoundException 
   */
  @Override
  public List<LTIToolConfig> loadByBasicLTIDomainConfig(Id basicLTIId) throws KeyNotFoundException
  {
    return LTIToolConfigDAO.getInstance().loadByBasicLTIDomainConfigId(basicLTIId);
  }

	@Override
	public String getDomainName(Id toolConfigId) throws KeyNotFoundException
	{	
		LTIToolConfig toolConfig = LTIToolConfigDAO.getInstance().loadById(toolConfigId);
		BasicLTIDomainConfig domainConfig =  BasicLTIDomainConfigDAO.getInstance().loadById(toolConfig.getBltiDomainConfigid());

		// A domain config without a primary host yields "" rather than null.
		return domainConfig.getPrimaryHost()!=null ? domainConfig.getPrimaryHost().getDomain() : "";
	}
}
