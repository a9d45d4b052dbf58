package blackboard.persist.metadata.service;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.util.List;

/**
 * Each lookup has a variant taking a caller's connection and one without; result types are chosen
 * by the caller's generic T.
 */
public abstract interface StandardLoader extends Loader
{
  public abstract <T extends Standard> List<T> loadByIdsList(List<Id> idList, Connection con) throws KeyNotFoundException, PersistenceException;

  public abstract <T extends Standard> List<T> loadByIdsList(List<Id> idList) throws KeyNotFoundException, PersistenceException;
  
  public abstract <T extends Standard> List<T> loadByTitle(String title, Connection con) throws KeyNotFoundException, PersistenceException;
  
  public abstract <T extends Standard> List<T> loadByTitle(String title) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Matches titles partially, whereas loadByTitle takes the whole title.
   */
  public abstract <T extends Standard> List<T> loadByPartialTitle(String partialTitle, Connection con) throws KeyNotFoundException, PersistenceException;
  
  public abstract <T extends Standard> List<T> loadByPartialTitle(String partialTitle) throws KeyNotFoundException, PersistenceException;
}
