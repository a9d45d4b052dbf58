package blackboard.platform.blti.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.blti.LTIToolProxy;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;

import java.util.List;

public interface LTIToolProxyManager
{

  /**
   * Singleton factory holding one shared LTIToolProxyManagerImpl instance.
   */
  public static final IFactory<? extends LTIToolProxyManager> Factory = SingletonFactory.getFactory((LTIToolProxyManager) new LTIToolProxyManagerImpl());
  
  /**
   * Runs in a transaction.
   */
  @Transaction
  void persist(LTIToolProxy data)  throws PersistenceRuntimeException;

  /**
   * Throws KeyNotFoundException when no proxy has the given guid.
   */
  @Transaction
  void deleteByToolProxyGuid(String guid)  throws PersistenceRuntimeException, KeyNotFoundException;

  /**
   * Load {@link LTIToolProxy} from LTIToolProxy.guid unique key
   * 
   * @param guid
   * @return LTIToolProxy
   * @throws KeyNotFoundException, PersistenceRuntimeException
   */
  @Transaction
  LTIToolProxy loadByToolProxyGuid(String guid) throws PersistenceRuntimeException, KeyNotFoundException;
 
  /**
   * 
   * Deletes a {@link LTIToolProxy}. When it is the only proxy of its domain config, an LTI2 domain config
   * is deleted along with its placements and a combined domain config is reset to LTI1.
   * 
   * @param id
   */
  void deleteById(Id id);

  /**
   * 
   * Runs {@link LTIToolProxyManager#deleteById(Id)} on list of ids
   * 
   * @param ids
   */
  @Transaction
  void deleteByIds(List<Id> ids);

  /**
   * Obtain a list of LTIToolConfig ids from a list of LTIToolProxy ids
   * 
   * @param ids - proxy ids
   * @return list of LTIToolConfig ids
   */
  List<Id> getConfigIds(List<Id> ids) throws KeyNotFoundException;
}
