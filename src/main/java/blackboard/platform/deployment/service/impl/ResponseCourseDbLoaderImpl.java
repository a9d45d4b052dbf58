/*
 * Loads ResponseCourse records by running the query already built by a ResponseCourseSearch
 * through the inherited list loader.
 */
package blackboard.platform.deployment.service.impl;

import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SelectQuery;
import blackboard.platform.deployment.service.ResponseCourse;
import blackboard.platform.deployment.service.internal.ResponseCourseDbLoader;

import java.util.List;

public class ResponseCourseDbLoaderImpl extends NewBaseDbLoader<ResponseCourse>
        implements ResponseCourseDbLoader {

    @SuppressWarnings("unchecked")
    public List<ResponseCourse> loadBySearch(ResponseCourseSearch search)
            throws KeyNotFoundException, PersistenceException {
        SelectQuery query = search.getQuery();
        // The search object's query already carries every filter, the distinct flag and the column
        // selection set up in ResponseCourseSearch, and nothing is added to it here.
        return loadList(query, null);
    }

}
