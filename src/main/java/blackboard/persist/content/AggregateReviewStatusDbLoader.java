/*
 * Declares a loader that lists the aggregate review statuses of one course, either on its own or
 * on a given Connection; TYPE holds the key string it is known by.
 */
package blackboard.persist.content;

import blackboard.data.content.AggregateReviewStatus;
import blackboard.persist.Id;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.util.List;

/**
 * Contract of {@link blackboard.persist.content.impl.AggregateReviewStatusDbLoaderImpl}.
 */
public interface AggregateReviewStatusDbLoader extends Loader
{
  public static final String TYPE = "AggregateReviewStatusDbLoader";

  public List<AggregateReviewStatus> loadByCourseId(Id courseId) throws PersistenceException;

  public List<AggregateReviewStatus> loadByCourseId(Id courseId, Connection con) throws PersistenceException;
}
