/*
 * Declares how the top frame's content is assembled: the full view class for a given tab group and
 * role, and the available groups as beans or as plain groups. It also covers tracking data on the
 * beans and the conversion of an internal handle or tab type to a tab group id string.
 */
package blackboard.portal.view.service;

import blackboard.base.InitializationException;
import blackboard.data.navigation.Tab;
import blackboard.data.navigation.TabGroup;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.BbServiceException;
import blackboard.portal.data.PortalBranding;
import blackboard.portal.view.TabGroupBean;
import blackboard.portal.view.TabGroupViewClass;

import java.util.List;

/**
 * Builds what the top frame of the portal shows.
 */
public interface TabGroupViewClassManager
{
  /**
   * Declares Exception, so callers must handle any checked failure from building the view.
   */
  TabGroupViewClass loadTabGroupViewClass(String strTabTabGroupId, PortalBranding pb, Id roleId) throws Exception;

  List<TabGroupBean> loadAvailableTabGroupBeans(PortalBranding pb, String strActiveTabGroupId, Id roleId) throws PersistenceRuntimeException, PersistenceException;

  List<TabGroup> loadAvailableTabGroups(PortalBranding pb, Id roleId);

  void setTrackingInfo(List<TabGroupBean> tabGroupBeans, String strActiveTabGroupId) throws InitializationException, BbServiceException;

  String getTabTabGroupIdStr(String internalHandle) throws PersistenceRuntimeException;

  String getTabTabGroupIdStr(Tab.TabType tabType) throws PersistenceException;
}
