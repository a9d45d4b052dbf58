/*
 * Declares lookups of portal layouts: by layout id, by family layout id, by user and tab, and as
 * the default of a tab. The tab default can also be narrowed by one portal role, by a list of
 * roles, or by a user's roles. Each lookup has a form without a Connection and a form that takes
 * the caller's JDBC Connection. Several come as both a load and a heavyLoad variant. Default
 * yields the implementation, keyed by TYPE.
 */
package blackboard.portal.persist;

import blackboard.data.role.PortalRole;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.portal.data.Layout;

import java.sql.Connection;
import java.util.List;

/**
 * DAO for reading portal layouts.
 */
public interface LayoutDbLoader
extends Loader
{
  String TYPE = "LayoutDbLoader";

  DbLoaderFactory<LayoutDbLoader> Default = DbLoaderFactory.newInstance(LayoutDbLoader.class, TYPE);

  Layout loadById(Id id) throws KeyNotFoundException, PersistenceException;

  Layout loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * The only lookup here that returns a list, and it has no heavyLoad counterpart.
   */
  List<Layout> loadByFamilyLayoutId(Id id) throws KeyNotFoundException, PersistenceException;

  List<Layout> loadByFamilyLayoutId(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  Layout heavyLoadById(Id id) throws KeyNotFoundException, PersistenceException;

  Layout heavyLoadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Takes the user id first and the tab id second.
   */
  Layout loadByUserIdAndTabId(Id userId, Id tabId) throws KeyNotFoundException, PersistenceException;

  Layout loadByUserIdAndTabId(Id userId, Id tabId, Connection con) throws KeyNotFoundException, PersistenceException;

  Layout heavyLoadByUserIdAndTabId(Id userId, Id tabId) throws KeyNotFoundException, PersistenceException;

  Layout heavyLoadByUserIdAndTabId(Id userId, Id tabId, Connection con) throws KeyNotFoundException, PersistenceException;

  Layout loadDefaultByTabId(Id tabId) throws KeyNotFoundException, PersistenceException;

  Layout loadDefaultByTabId(Id tabId, Connection con) throws KeyNotFoundException, PersistenceException;

  Layout heavyLoadDefaultByTabId(Id tabId) throws KeyNotFoundException, PersistenceException;

  Layout heavyLoadDefaultByTabId(Id tabId, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * The role-based defaults exist only as heavy loads: by a list of PortalRole objects, by a
   * single PortalRole, or by the roles of a user given by id.
   */
  Layout heavyLoadDefaultByTabIdAndPortalRoles(Id tabId, List<PortalRole> roles) throws KeyNotFoundException, PersistenceException;

  Layout heavyLoadDefaultByTabIdAndPortalRoles(Id tabId, List<PortalRole> roles, Connection con) throws KeyNotFoundException, PersistenceException;

  Layout heavyLoadDefaultByTabIdAndPortalRole(Id tabId, PortalRole role) throws KeyNotFoundException, PersistenceException;

  Layout heavyLoadDefaultByTabIdAndPortalRole(Id tabId, PortalRole role, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Takes the tab id first and the user id second, the reverse of loadByUserIdAndTabId. Both are
   * Id, so swapped arguments still compile.
   */
  Layout heavyLoadDefaultByTabIdAndUserRoles(Id tabId, Id userId) throws KeyNotFoundException, PersistenceException;

  Layout heavyLoadDefaultByTabIdAndUserRoles(Id tabId, Id userId, Connection con) throws KeyNotFoundException, PersistenceException;
}
