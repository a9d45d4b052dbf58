/*
 * Declares the loader for activity summaries. Default is a DbLoaderFactory built from this
 * interface and TYPE. As ProductInstanceActivityDbLoaderImpl shows, loadAll selects every row of
 * the mapped table with no filter.
 */
package blackboard.platform.tracking.persist;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.tracking.data.ProductInstanceActivity;

import java.util.List;

/**
 * Loads the activity summaries of the current product instance.
 */
public interface ProductInstanceActivityDbLoader extends Loader
{
  public static final String TYPE = "ProductInstanceActivityDbLoader";

  public static final DbLoaderFactory<ProductInstanceActivityDbLoader> Default =
      DbLoaderFactory.newInstance(ProductInstanceActivityDbLoader.class, TYPE);

  public List<ProductInstanceActivity> loadAll() throws PersistenceException;
}
