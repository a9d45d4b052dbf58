package blackboard.persist.metadata;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

import java.util.List;

/**
 * Relates a parent object to child objects stored outside the parent's table.
 *
 * @param <P> the parent type
 * @param <R> the type of the related objects loaded
 * @param <C> the type of the children persisted
 */
public interface Relationship<P, R, C>
{
  public String getName();

  public void setName(String name);

  public DataType getRelationDataType();

  /**
   * Loaded objects are of type R, which may differ from the persisted type C.
   */
  public List<R> getRelatedObjects(P parent) throws PersistenceException;

  public void persist(P parent, List<C> children) throws PersistenceException;

  /**
   * Children are removed by id, while persist takes the child objects themselves.
   */
  public void remove(P parent, List<Id> children) throws PersistenceException;
}
