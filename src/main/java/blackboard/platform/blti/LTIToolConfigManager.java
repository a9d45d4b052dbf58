/*
 * Declares the operations on stored tool proxy configurations: loading one by proxy id, several by
 * domain config, or all with counts, deleting by proxy id, setting one status on many ids at once,
 * and reading a domain name by configuration id.
 */
package blackboard.platform.blti;

import blackboard.data.blti.LTIToolConfig;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;

import java.util.List;

/**
 * Contract of {@link blackboard.platform.blti.impl.LTIToolConfigManagerImpl}: the configurations of
 * registered LTI 2 tool proxies.
 */
public interface LTIToolConfigManager
{
  void deleteByToolProxyId(Id toolProxyId);

  LTIToolConfig loadByToolProxyId(Id toolProxyId) throws KeyNotFoundException;

  List<LTIToolConfig> loadAllWithCounts();

  /**
   * Applies one status to every id in the list in a single call.
   */
  void setStatus(List<Id> proxyConfigIds, LTIToolConfig.Status status) throws KeyNotFoundException;

  List<LTIToolConfig> loadByBasicLTIDomainConfig(Id basicLTIId) throws KeyNotFoundException;

  String getDomainName(Id toolConfigId) throws KeyNotFoundException;
}
