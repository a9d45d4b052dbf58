/*
 * Declares lookup of the single portal viewer belonging to a user, with and without a
 * caller-supplied Connection; instances come from the Default factory under TYPE.
 */
package blackboard.portal.persist;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.portal.data.PortalViewer;

import java.sql.Connection;
import java.util.List;

/**
 * DAO for reading the portal viewer of a user.
 */
public interface PortalViewerDbLoader extends Loader
{
  String TYPE = "PortalViewerDbLoader";

  DbLoaderFactory<PortalViewerDbLoader> Default = DbLoaderFactory.newInstance(PortalViewerDbLoader.class, TYPE);

  /**
   * Returns one viewer rather than a list; KeyNotFoundException is declared for the not-found
   * case.
   */
  PortalViewer loadByUserId(Id userId) throws KeyNotFoundException, PersistenceException;

  PortalViewer loadByUserId(Id userId, Connection con) throws KeyNotFoundException, PersistenceException;
}
