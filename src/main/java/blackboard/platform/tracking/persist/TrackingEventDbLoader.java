/*
 * Declares the contract for loading TrackingEvent records by course, with a shared Default factory
 * through which callers obtain the implementation registered under TYPE.
 */
package blackboard.platform.tracking.persist;

import blackboard.persist.DataList;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.tracking.data.TrackingEvent;

import java.sql.Connection;

public interface TrackingEventDbLoader extends Loader {
    final static String TYPE = "TrackingEventDbLoader";

    public final static DbLoaderFactory<TrackingEventDbLoader> Default = DbLoaderFactory
            .newInstance(TrackingEventDbLoader.class, TYPE);

    public DataList<TrackingEvent> loadByCourseId(Id courseId)
            throws KeyNotFoundException, PersistenceException;

    /**
     * Same lookup, run on the given Connection; the one-argument form in the shown implementation
     * calls this overload with null.
     */
    public DataList<TrackingEvent> loadByCourseId(Id courseId, Connection con)
            throws KeyNotFoundException, PersistenceException;
}
