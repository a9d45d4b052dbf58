package blackboard.portal.view.service;

import blackboard.data.navigation.Tab;
import blackboard.data.role.PortalRole;
import blackboard.persist.Id;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.portal.servlet.PortalException;
import blackboard.portal.view.TabViewClass;

import java.util.List;

/**
 * Provides access to the personalized look and feel for a user in Blackboard,
 * represented by {@link TabViewClass}.
 */
public interface TabViewClassManager
{

  /**
   * Constructs the object graph of the personalized look and feel for a user
   * in Blackboard.
   * 
   * @param absoluteSelectedTabHandle
   *          The absolute portal tab handle path or legacy tab handle of the
   *          selected tab
   * @param userId
   *          The Blackboard user id
   * @param tab
   *          The selected tab
   * @param mixin
   *          Whether to perform a subset load of personal information modules
   * @param userRoles
   *          The portal roles of the user
   * @return The {@link TabViewClass} object graph constructed from the given
   *         parameters
   * @throws PortalException
   *           If the object graph cannot be constructed
   * @throws BbSecurityException
   *           If a user does not have access to the given selected tab
   */
  TabViewClass load(String absoluteSelectedTabHandle, Id userId, Tab tab, boolean mixin, 
      List<PortalRole> userRoles) throws PortalException, BbSecurityException;


  /**
   * Constructs the object graph of the personalized look and feel for a user
   * in Blackboard.
   * 
   * @param absoluteSelectedTabHandle
   *          The absolute portal tab handle path or legacy tab handle of the
   *          selected tab
   * @param userId
   *          The Blackboard user id
   * @param tab
   *          The selected tab
   * @param mixin
   *          Whether to perform a subset load of personal information modules
   * @return The {@link TabViewClass} object graph constructed from the given
   *         parameters
   * @throws PortalException
   *           If the object graph cannot be constructed
   * @throws BbSecurityException
   *           If a user does not have access to the given selected tab
   */
  TabViewClass load(String absoluteSelectedTabHandle, Id userId, Tab tab, boolean mixin)
      throws PortalException, BbSecurityException;

  /**
   * Constructs the object graph specific to the selected tab and its modules
   * for a user in Blackboard.
   * 
   * @param absoluteSelectedTabHandle
   *          The absolute portal tab handle path or legacy tab handle of the
   *          selected tab
   * @param userId
   *          The Blackboard user id
   * @param tabGroupUrl
   *          The url of the tab group
   * @param roleId
   *          The id of the role
   * @param mixin
   *          Whether to perform a subset load of personal information modules
   * @return The {@link TabViewClass} object graph constructed from the given
   *         parameters
   * @throws PortalException
   *           If the object graph cannot be constructed
   * @throws BbSecurityException
   *           If a user does not have access to the given selected tab
   */
  TabViewClass loadTab(String absoluteSelectedTabHandle, Id userId, String tabGroupUrl,
      Id roleId, boolean mixin) throws PortalException, BbSecurityException;

  /**
   * Constructs the object graph specific to the selected tab and its modules
   * for a user in Blackboard.
   * 
   * @param absoluteSelectedTabHandle
   *          The absolute portal tab handle path or legacy tab handle of the
   *          selected tab
   * @param userId
   *          The Blackboard user id
   * @param tabGroupUrl
   *          The url of the tab group
   * @param roleId
   *          The id of the role
   * @return The {@link TabViewClass} object graph constructed from the given
   *         parameters
   * @throws PortalException
   *           If the object graph cannot be constructed
   * @throws BbSecurityException
   *           If a user does not have access to the given selected tab
   */
  TabViewClass loadTab(String absoluteSelectedTabHandle, Id userId, String tabGroupUrl,
      Id roleId) throws PortalException, BbSecurityException;

  /**
   * Constructs the object graph for the user in Blackboard with all available
   * tabs and modules included.
   * 
   * @param absoluteSelectedTabHandle
   *          The absolute portal tab handle path or legacy tab handle of the
   *          selected tab
   * @param userId
   *          The Blackboard user id
   * @param tab
   *          The selected tab
   * @return The {@link TabViewClass} object graph constructed from the given
   *         parameters
   * @throws PortalException
   *           If the object graph cannot be constructed
   * @throws BbSecurityException
   *           If a user does not have access to the given selected tab
   */
  TabViewClass loadAllAvailable(String absoluteSelectedTabHandle, Id userId, Tab tab)
      throws PortalException, BbSecurityException;

  /**
   * Constructs the object graph for the user in Blackboard with all tabs and
   * modules included.
   * 
   * @param absoluteSelectedTabHandle
   *          The absolute portal tab handle path or legacy tab handle of the
   *          selected tab
   * @param userId
   *          The Blackboard user id
   * @param tabGroupUrl
   *          The url of the tab group
   * @param roleId
   *          The id of the role
   * @return The {@link TabViewClass} object graph constructed from the given
   *         parameters
   * @throws PortalException
   *           If the object graph cannot be constructed
   * @throws BbSecurityException
   *           If a user does not have access to the given selected tab
   */
  TabViewClass loadAll(String absoluteSelectedTabHandle, Id userId, String tabGroupUrl,
      Id roleId) throws PortalException, BbSecurityException;

  /**
   * Tells whether the given module is to be filtered out of what the given user sees. Unlike the
   * load methods it declares no checked exceptions, so an implementation has to handle its own
   * lookup failures and return a plain yes or no.
   */
  public boolean isFilterModuleForUser(Id moduleId, Id userId);
}
