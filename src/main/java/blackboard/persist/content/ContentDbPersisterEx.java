/*
 * Widens the content persister contract; Default_2 is its factory, keyed by "ContentDbPersister",
 * the same string as the inherited TYPE.
 */
package blackboard.persist.content;

import blackboard.persist.DbPersisterFactory;

/**
 * Internal extension of {@link ContentDbPersister}.
 */
public interface ContentDbPersisterEx extends ContentDbPersister
{
  public static final DbPersisterFactory<ContentDbPersisterEx> Default_2 = DbPersisterFactory.newInstance(ContentDbPersisterEx.class, "ContentDbPersister");
}
