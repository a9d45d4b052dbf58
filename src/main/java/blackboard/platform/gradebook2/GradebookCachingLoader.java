package blackboard.platform.gradebook2;

import blackboard.data.Identifiable;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.DAO;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.gradebook2.impl.GradingSchemaDAO;
import blackboard.util.ContextCachingLoader;

import java.util.HashMap;
import java.util.Map;

/**
 * This utility class centralizes access to objects from the gradebook
 * that are cached in the current context.
 */
public final class GradebookCachingLoader
{
  /**
   * The prefix, method and key together form the slot under which the single per-context instance
   * is stored; getInstance and reset must use the same three values.
   */
  private static final String PREFIX = GradebookCachingLoader.class.getCanonicalName();
  private static final String METHOD = "get";
  private static final String CONTEXT_KEY = "instance";

  /**
   * Caches live only as long as this instance, so they last for one context and are emptied by
   * reset.
   */
  private final Map<Id, GradableItem> _gradableItemCache;
  private final Map<Id, GradingSchema> _gradingSchemaCache;

  private final GradableItemDAO _gradableItemDao;
  private final GradingSchemaDAO _gradingSchemaDao;

  /**
   * Private so instances come only from getInstance, which keeps one per context.
   */
  private GradebookCachingLoader()
  {
    _gradableItemCache = new HashMap<Id, GradableItem>();
    _gradingSchemaCache = new HashMap<Id, GradingSchema>();

    _gradableItemDao = GradableItemDAO.get();
    _gradingSchemaDao = GradingSchemaDAO.get();
  }

  /**
   * Loads a gradable item by Id from the database or cache
   * (and saves it into the cache when loaded from the database)
   *
   * @param gradableItemId the Id of the gradable item to load
   * @return a reference to the gradable item
   * @throws KeyNotFoundException if no matching row is found
   */
  public GradableItem getGradableItemById(Id gradableItemId) throws KeyNotFoundException
  {
    return getById(gradableItemId, _gradableItemDao, _gradableItemCache);
  }

  /**
   * Removes a gradable item with the passed id from cache.
   * 
   * @param gradableItemId the id of the gradable item to remove
   * @return the gradable item removed from the cache
   */
  public GradableItem flushByGradableItemId(Id gradableItemId)
  {
    return _gradableItemCache.remove(gradableItemId);
  }

  /**
   * Loads a grading schema by Id from the database or cache
   * (and saves it into the cache when loaded from the database)
   *
   * @param gradingSchemaId the Id of the grading schema to load
   * @return a reference to the grading schema
   * @throws KeyNotFoundException if no matching row is found
   */
  public GradingSchema getGradingSchemaById(Id gradingSchemaId) throws KeyNotFoundException
  {
    // initSymbols runs on every call, including cache hits, so a cached schema always has its
    // symbols initialised before it is returned.
    GradingSchema gradingSchema = getById(gradingSchemaId, _gradingSchemaDao, _gradingSchemaCache);
    gradingSchema.initSymbols();
    return gradingSchema;
  }

  /**
   * Removes a grading schema with the passed id from cache.
   * 
   * @param gradingSchemaId the id of the grading schema to remove
   * @return the grading schema removed from the cache
   */
  public GradingSchema flushByGradingSchemaId(Id gradingSchemaId)
  {
    return _gradingSchemaCache.remove(gradingSchemaId);
  }

  /**
   * Loads a class instance by Id from the database or cache
   * (and saves it into the cache when loaded from the database)
   *
   * @param id the Id of the class instance to load
   * @param dao the data access object to use if the instance need to be loaded from the database
   * @param cache the map in which instances are cached
   * @return a reference to the class instance
   * @throws KeyNotFoundException if no matching row is found
   */
  public <T extends Identifiable> T getById(Id id,
                                            DAO<T> dao,
                                            Map<Id,T> cache) throws KeyNotFoundException
  {
    // Null or non-persisted ids are rejected before the cache or the database is touched, so a
    // null id never becomes a map key.
    if (!Id.isValidPkId(id))
    {
      throw new IllegalArgumentException("invalid id supplied: " + (id == null ? "<null>" : id.toString()));
    }

    // A miss and a cached null look the same here; a null is never stored, so a miss always goes
    // to the DAO.
    T t = cache.get(id);

    if (t == null)
    {
      try
      {
        t = dao.loadById(id);
      }
      catch (KeyNotFoundException e)
      {
        throw e;
      }

      // The entry is keyed by the loaded object's own id, which is expected to equal the requested
      // id so the next lookup hits.
      cache.put(t.getId(), t);
    }

    return t;
  }

  /**
   * Retrieves or creates an instance of the gradebook caching loader
   * 
   * @return a reference to the cache instance
   */
  public static GradebookCachingLoader getInstance()
  {
    // Returns null when nothing is attached yet or after reset, which makes a new instance get
    // created.
    GradebookCachingLoader cachingLoader = (GradebookCachingLoader) ContextCachingLoader.retrieveObjectFromContext(PREFIX, METHOD, CONTEXT_KEY);

    if (cachingLoader == null)
    {
      cachingLoader = new GradebookCachingLoader();
      attachToContext(cachingLoader);
    }

    return cachingLoader;
  }

  /*
   * Destroys the gradebook caching loader for this context. A new instance will not be created until the
   * next call to {@link #getInstance()}.
   */
  public static void reset()
  {
    // Attaching null clears the slot; the old instance and its caches are left behind, and the
    // next getInstance builds fresh empty ones.
    attachToContext(null);
  }

  private static void attachToContext(GradebookCachingLoader loader)
  {
    ContextCachingLoader.attachObjectToContext(PREFIX, METHOD, CONTEXT_KEY, loader);
  }
}
