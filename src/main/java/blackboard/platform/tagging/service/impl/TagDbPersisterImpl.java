/*
 * Stores a tag by handing it, together with the TagDbMap mapping, to NewBaseDbPersister.doPersist.
 * The one-argument persist passes a null connection to the two-argument form.
 */
package blackboard.platform.tagging.service.impl;

import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.platform.tagging.Tag;
import blackboard.platform.tagging.service.TagDbMap;
import blackboard.platform.tagging.service.TagDbPersister;

import java.sql.Connection;

/**
 * Inserts or updates tags.
 */
public class TagDbPersisterImpl extends NewBaseDbPersister<Tag> implements TagDbPersister
{
  public void persist( Tag tag ) throws ValidationException, PersistenceException
  {
    persist( tag, null );
  }

  public void persist( Tag tag, Connection con ) throws ValidationException, PersistenceException
  {
    doPersist( TagDbMap.MAP, tag, con );
  }
}
