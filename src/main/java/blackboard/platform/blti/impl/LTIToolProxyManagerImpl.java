package blackboard.platform.blti.impl;

import blackboard.data.blti.BasicLTIDomainConfig;
import blackboard.data.blti.BasicLTIPlacement;
import blackboard.data.blti.LTIToolConfig;
import blackboard.data.blti.LTIToolProxy;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.blti.BasicLTIDomainConfigDAO;
import blackboard.persist.blti.LTIToolConfigDAO;
import blackboard.persist.blti.LTIToolProxyDAO;
import blackboard.platform.blti.BasicLTIDomainConfigManager;
import blackboard.platform.blti.BasicLTIDomainConfigManagerFactory;
import blackboard.platform.blti.BasicLTIPlacementManager;
import blackboard.platform.blti.LTIToolConfigManager;
import blackboard.platform.blti.LTIToolConfigManagerFactory;

import java.util.ArrayList;
import java.util.List;

public class LTIToolProxyManagerImpl implements LTIToolProxyManager
{

  @Override
  public void persist(LTIToolProxy data) throws PersistenceRuntimeException
  {
    LTIToolProxyDAO.Factory.getInstance().persist(data);
  }

  @Override
  public void deleteByToolProxyGuid(String guid) throws PersistenceRuntimeException, KeyNotFoundException
  {
    LTIToolProxyDAO.Factory.getInstance().deleteByToolProxyGuid(guid);
  }

  @Override
  public LTIToolProxy loadByToolProxyGuid(String guid) throws KeyNotFoundException, PersistenceRuntimeException
  {
    return LTIToolProxyDAO.Factory.getInstance().loadByToolProxyGuid(guid);
  }
  

  /**
   * 
   * Deletes a {@link LTIToolProxy}. When it is the only proxy of its domain config, an LTI2 domain config
   * is deleted along with its placements and a combined domain config is reset to LTI1.
   * 
   * @param id
   */
  @Override
  public void deleteById(Id id)
  {
    try
    {
      LTIToolConfigManager configMgr = LTIToolConfigManagerFactory.getInstance();
      BasicLTIDomainConfigManager domainMgr = BasicLTIDomainConfigManagerFactory.getInstance();
      LTIToolConfig config = configMgr.loadByToolProxyId(id);
      BasicLTIDomainConfig domain = domainMgr.loadById(config.getBltiDomainConfigid());
      BasicLTIDomainConfig.LTIType type = domain.getLtiType();
      // All configs sharing this domain config; a size of one means this proxy is the last LTI2
      // user of the domain.
      List<LTIToolConfig> configs = configMgr.loadByBasicLTIDomainConfig(config.getBltiDomainConfigid());
      // only act on the domain if this is its only tool proxy
      if(type == BasicLTIDomainConfig.LTIType.All && configs.size() == 1)
      {
        //domain is still used by LTI1, so keep it as LTI1 only
        domain.setLtiType(BasicLTIDomainConfig.LTIType.LTI1);
        // A combined domain keeps serving LTI1 launches, so only its type is narrowed rather than
        // deleting it.
        BasicLTIDomainConfigDAO.getInstance().persist(domain);
      }
      else if(type == BasicLTIDomainConfig.LTIType.LTI2 && configs.size() == 1)
      {
        // Placements are deleted before the domain config they belong to.
        List<BasicLTIPlacement> placements =  BasicLTIPlacementManager.Factory.getInstance().loadByDomainConfigId(configs.get(0).getBltiDomainConfigid());
        for(BasicLTIPlacement placement : placements)
        {
          BasicLTIPlacementManager.Factory.getInstance().deleteById(placement.getId());
        }
        //tool context is no more valid, delete context too
        domainMgr.deleteById(domain.getId());
      }
    }
    catch (KeyNotFoundException e)
    {
      //no config or domain found, only delete the proxy
    }
    // Runs after the domain cleanup and also after a KeyNotFoundException, so the proxy is removed
    // in every case.
    LTIToolProxyDAO.Factory.getInstance().deleteById(id);
  }

  @Override
  public void deleteByIds(List<Id> ids)
  {
    for(Id id : ids)
    {
      deleteById(id);
    }
  }

  @Override
  public List<Id> getConfigIds(List<Id> ids) throws KeyNotFoundException
  {
    List<Id> configs = new ArrayList<Id>();
    for (Id id : ids)
      configs.add(LTIToolConfigDAO.getInstance().loadByToolProxyId(id).getId());
    return configs;
  }
  


}
