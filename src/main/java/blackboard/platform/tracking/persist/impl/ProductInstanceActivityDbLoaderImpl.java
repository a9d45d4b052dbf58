package blackboard.platform.tracking.persist.impl;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.tracking.data.ProductInstanceActivity;
import blackboard.platform.tracking.persist.ProductInstanceActivityDbLoader;

import java.util.List;

/**
 * Database loader for the activity summaries of the current product instance, one per row of
 * system_tracking.
 */
public class ProductInstanceActivityDbLoaderImpl extends NewBaseDbLoader<ProductInstanceActivity>
        implements ProductInstanceActivityDbLoader {
    @Override
    public List<ProductInstanceActivity> loadAll() throws PersistenceException {
        // The select has no condition, so every mapped row comes back, one summary for each.
        return loadList(new SimpleSelectQuery(ProductInstanceActivityDbMap.MAP), null);
    }
}
