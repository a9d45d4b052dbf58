package blackboard.persist.metadata;

import blackboard.data.BbFile;
import blackboard.data.Identifiable;
import blackboard.data.content.EntityContentFile;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

import java.util.List;

/**
 * The FileRelationship is used to allow relationships between
 * certain entities and their file objects.
 */
public interface FileRelationship extends Relationship<Identifiable, EntityContentFile, BbFile> 
{


  /* (non-Javadoc)
   * @see blackboard.persist.metadata.Relationship#getRelatedObjects(java.lang.Object)
   */
  public List<EntityContentFile> getRelatedObjects (final Identifiable parent)
    throws PersistenceException ;

  /* (non-Javadoc)
   * @see blackboard.persist.metadata.Relationship#persist(java.lang.Object, java.util.List)
   */
  public void persist (final Identifiable parent, final List<BbFile> children)
    throws PersistenceException;

  /* (non-Javadoc)
   * @see blackboard.persist.metadata.Relationship#remove(java.lang.Object, java.util.List)
   */
  public void remove (final Identifiable parent, final List<Id> children)
    throws PersistenceException;


} // EOF public interface FileRelationship
