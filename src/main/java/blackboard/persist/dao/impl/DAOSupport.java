package blackboard.persist.dao.impl;

import blackboard.data.Identifiable;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.schema.DatabaseDefinition;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistPermission;
import blackboard.persist.PersistUtil;
import blackboard.persist.PersistenceConflictException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.cache.CacheEhService;
import blackboard.persist.dao.ResultCache;
import blackboard.persist.dao.SelectQueryCache;
import blackboard.persist.impl.DeleteByIdQuery;
import blackboard.persist.impl.InsertQuery;
import blackboard.persist.impl.ModificationQuery;
import blackboard.persist.impl.Query;
import blackboard.persist.impl.QueryUtil;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UpdateQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.persist.impl.mapping.annotation.Cacheable;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.monitor.cache.CacheMonitorServiceFactory;
import blackboard.platform.persistence.PersistenceService;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.persistence.impl.Bb6PersistenceService;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.CollectionUtils;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends {@link DAOValidation} to supply remaining persist functionality.
 */
public final class DAOSupport<T extends Identifiable> extends DAOValidation<T> {
	// ================= Static Fields =================
	private static final DatabaseDefinition DEFAULT_DATABASE_DEFINITION = DatabaseDefinition.Standard;
	/**
	 * Shared absent values; every persist overload without an explicit query passes these rather
	 * than null.
	 */
	private static final Optional<Query> ABSENT_QUERY = Optional.<Query> absent();
	private static final Optional<ModificationQuery> ABSENT_MODIFICATION_QUERY = Optional.<ModificationQuery> absent();
	private static final Object[] NO_ARGS = new Object[] {};
	private static final String CREATE_PERMISSION = "create";
	private static final String MODIFY_PERMISSION = "modify";
	private static final String DELETE_PERMISSION = "delete";

	private static final String CACHE_NOT_ENABLED_MSG = "Caching is not enabled by the class loaded by this DAO";
	public static final String MORE_THAN_ONE_RESULT_MSG = "More than one result was found for a single result query";

	/**
	 * The mapping, database, target class and label are fixed at construction; only the permission
	 * target can change later.
	 */
	private final DbObjectMap _map;
	private final DatabaseDefinition _dbname;
	private final Optional<Class<T>> _targetClass;
	private final Optional<String> _mapLabel;
	private final Optional<PersistenceService> _persistenceService;
	private final Optional<BundleManager> _bundleManager;
	/**
	 * Stays null until setPermissionTarget is called, and while it is null checkPermission
	 * performs no security check.
	 */
	private String _permissionTarget;
	private final Optional<ResultCache<T>> _resultCacheOverride;
	private final Optional<SelectQueryCache<T>> _queryCacheOverride;

	/**
	 * Initializes the <code>DAOSupport</code>
	 * for use against the <code>Standard</code> database.
	 * 
	 * @param cls - the class representing the mapped entity.
	 */
	public DAOSupport(Class<T> cls) {
		this(cls, DatabaseDefinition.Standard);
	}

	/**
	 * Initializes the <code>DAOSupport</code> for use against the given database.
	 * <p><table class="codestyle"><tr><td><pre>
	 * 
	 * <i>// Typical instantiation
	 * DAOSupport<Course> dao = new DAOSupport<Course>(Course.class);</i>
	 * </pre></td></tr></table>
	 * 
	 * @param cls - the class representing the mapped entity.
	 * @param dbname - the database that this DAOSupport will use for persistence
	 *        operations.
	 */
	public DAOSupport(Class<T> cls, DatabaseDefinition dbname) {
		this(Optional.of(cls), AnnotationMappingFactory.getMap(cls), Optional.<String> absent(), dbname);
	}

	/**
	 * Initializes the <code>DAOSupport</code>. Supports label usage.
	 * 
	 * @param cls - the <code>Class</code> corresponding to the DbObjectMap, this is
	 *        used to determine the cache for use with the DAOSupport.
	 * @param map - the mapping that this class will execute upon.
	 * @param mapLabel - the label for the mapping. This is only necessary when the
	 *        map provided is using <code>@BindMap</code>. This allows the
	 *        <code>DAOSupport</code> to determine which cache is being used.
	 */
	public DAOSupport(Class<T> cls, DbObjectMap map, Optional<String> mapLabel) {
		this(Optional.of(cls), map, mapLabel, DEFAULT_DATABASE_DEFINITION);
	}

	/**
	 * Initializes the <code>DAOSupport</code>.
	 * 
	 * <p/>Since no target class is given, no result cache is used.
	 * 
	 * @param map - the mapping that this class will execute upon.
	 */
	public DAOSupport(DbObjectMap map) {
		this(Optional.<Class<T>> absent(),
				map,
				Optional.<String> absent(),
				DEFAULT_DATABASE_DEFINITION);
	}

	/**
	 * Initializes the <code>DAOSupport</code>. Note that caching depends on the
	 * @Cacheable annotation on the target class.
	 * 
	 * @param cls - the <code>Class</code> corresponding to the DbObjectMap, this is
	 *        used to determine the cache for use with the DAOSupport, however this
	 *        is not required.
	 * @param map - the mapping that this class will execute upon.
	 * @param mapLabel - the label for the mapping. This is only necessary when the
	 *        map provided is using <code>@BindMap</code>. This allows the
	 *        <code>DAOSupport</code> to determine which cache is being used.
	 * @param dbname - the database that this DAOSupport will use for persistence
	 *        operations.
	 */
	private DAOSupport(Optional<Class<T>> cls,
			DbObjectMap map,
			Optional<String> mapLabel,
			DatabaseDefinition dbname) {
		this(cls,
				map,
				mapLabel,
				dbname,
				Optional.<ResultCache<T>> absent(),
				Optional.<SelectQueryCache<T>> absent(),
				Optional.<PersistenceService> absent(),
				Optional.<BundleManager> absent());
	}

	/**
	 * Used to create the DAO with all optional properties.
	 */
	DAOSupport(Optional<Class<T>> cls,
			DbObjectMap map,
			Optional<String> mapLabel,
			DatabaseDefinition dbname,
			Optional<ResultCache<T>> resultCacheOverride,
			Optional<SelectQueryCache<T>> queryCacheOverride,
			Optional<PersistenceService> persistenceService,
			Optional<BundleManager> bundleManager) {
		// Every Optional argument must be a non-null Optional; an absent value means "use the
		// default", never null.
		_map = Preconditions.checkNotNull(map);
		_mapLabel = Preconditions.checkNotNull(mapLabel);
		_targetClass = Preconditions.checkNotNull(cls);
		_dbname = Preconditions.checkNotNull(dbname);
		_persistenceService = Preconditions.checkNotNull(persistenceService);
		_bundleManager = Preconditions.checkNotNull(bundleManager);

		_resultCacheOverride = Preconditions.checkNotNull(resultCacheOverride);
		// An injected result cache needs a target class annotated with @Cacheable, so a cache
		// cannot be supplied for an entity that does not opt into caching.
		if (_resultCacheOverride.isPresent())
		{
			Preconditions.checkState(cls.isPresent(), "You cannot specify a result cache without a target class defined");
			Preconditions.checkState(isCacheAnnotated(cls.get()), "The mapping class must be annotated with the @Cacheable annotation");
		}
		
		_queryCacheOverride = Preconditions.checkNotNull(queryCacheOverride);
		if (_queryCacheOverride.isPresent())
		{
			// A query cache holds references into a result cache, so injecting one without a
			// result cache is rejected.
			Preconditions.checkState(_resultCacheOverride.isPresent(), "A result cache must be configured when using a query cache");
		}
	}

	/**
	 * Returns the {@link DbObjectMap} used in the persistence operations for this <code>DAOSupport</code>.
	 * 
	 * @return the DAOSupport {@link DbObjectMap}.
	 */
	public DbObjectMap getMap() {
		return _map;
	}

	/**
	 * Loads the object from the database based on the object's <code>id</code> property. If the object is
	 * cacheable it will be retrieved from the cache (if possible).
	 * 
	 * @param id - the <code>Id</code> object corresponding to the object that you wish to load.
	 * @return the object.
	 * @throws PersistenceRuntimeException if there was an error loading the object.
	 */
	public T loadById(Id id) throws PersistenceRuntimeException, KeyNotFoundException
	{
		// A cache hit skips the database entirely, and the lookup happens only outside a
		// transaction.
		Optional<T> result = cachedResult(id);
		if (result.isPresent())
			return result.get();

		SimpleSelectQuery q = new SimpleSelectQuery(_map, "o");
		q.getCriteria().add(q.getCriteria().equal("id", id));
		return loadById(q);
	}

	/*
	 * Loads the result of the given SelectQuery if the result is retrieved by id. As such,
	 * it is cached.
	 */
	T loadById(SelectQuery query) throws PersistenceRuntimeException, KeyNotFoundException
	{
		// Passes true so that loading an object by id stores it without notifying cache
		// replicators.
		return cache(load(query), true);
	}

	/**
	 * Prepares an in select query with the supplied <code>Id</code>s and loads all objects
	 * with ids matching the collection.
	 * 
	 * @param ids - the <code>Id</code> to use to retrieve the object.
	 * @return a <code>List</code> of objects in the order the corresponding <code>Ids</code>
	 *         are provided.
	 * @throws PersistenceRuntimeException if anything goes wrong with the database.
	 */
	public List<T> loadByIds(List<Id> ids) throws PersistenceRuntimeException
	{
		// A null or empty list returns an empty list without touching the database.
		if (!CollectionUtils.notEmpty(ids)) 
		{ 
			return Collections.emptyList();
		}

		List<T> objectList = new ArrayList<T>();
		// Splits the ids into chunks no larger than the dialect's parameter limit. For example,
		// 2500 ids with a limit of 1000 give queries of 1000, 1000 and 500 ids. Results are
		// appended chunk by chunk, so the input order is kept.
		List<List<Id>> idSubLists = CollectionUtils.splitListIntoGroups(new ArrayList<Id>(ids),
                getContainer().getBbDatabase().getType().getDML().getMaximumParametersAllowed());
        
		for (List<Id> idSubList : idSubLists){
            objectList.addAll(loadByIdsOfRestrictedListSize(idSubList));
        }
        return objectList;
	}

	/**
	 * Prepares an in select query with the supplied <code>Id</code>s and loads all objects
	 * with ids matching the collection.
	 * 
	 * @param ids - the <code>Id</code> to use to retrieve the object.
	 * @return a <code>List</code> of objects in the order the corresponding <code>Ids</code>
	 *         are provided.
	 * @throws PersistenceRuntimeException if anything goes wrong with the database.
	 */
	private List<T> loadByIdsOfRestrictedListSize(List<Id> ids) throws PersistenceRuntimeException
	{
		if (CollectionUtils.notEmpty(ids))
		{
			SimpleSelectQuery q = QueryUtil.buildInSelectQuery(ids, _map, "id");
	
			List<T> results = loadList(q);
			// The found objects by id. An id returned by the query that was not requested is left out
			// of the output.
			Map<Id, T> idsMap = new HashMap<Id, T>();
			for (T t : results)
			{
				idsMap.put(t.getId(), t);
			}
			// The output follows the input: an invalid id or a missing row gets null at its position,
			// and a duplicated id gets the same object at each of its positions. For ids [a, bad, b]
			// where only b is found, the result is [null, null, b].
			List<T> objectList = new ArrayList<T>();
			for (Id id : ids)
			{
				objectList.add(Id.isValid(id) ? idsMap.get(id) : null);
			}
			return objectList;
		}
		else
			return Collections.emptyList();
	}

	/**
	 * Loads all the data for this domain object
	 * 
	 * @return the <code>List</code> containing objects of the parameterized type.
	 */
	public List<T> loadAll() throws PersistenceRuntimeException
	{
		SimpleSelectQuery q = new SimpleSelectQuery(_map, "a");
		return loadList(q);
	}

	/**
	 * Executes the provided query.
	 * 
	 * @param query - the query to execute.
	 * @return the result of the query.
	 * @throws KeyNotFoundException if no data matching the query can be found.
	 * @throws PersistenceRuntimeException if anything goes wrong with the database.
	 */
	public T load(SelectQuery query) throws KeyNotFoundException, PersistenceRuntimeException
	{
		try
		{
			List<T> results = loadList(query);
			checkForMissingKey(results);
			// An empty result is reported as not found before the single-result check runs. More
			// than one row throws IllegalArgumentException.
			checkSingleResult(results);

			return results.get(0);
		}
		catch (PersistenceRuntimeException e)
		{
			// Unwraps a KeyNotFoundException raised inside query execution, so callers see the
			// checked exception rather than the runtime wrapper.
			if (e.getCause() instanceof KeyNotFoundException)
			{
				throw (KeyNotFoundException) e.getCause();
			}
			throw e;
		}
	}

	/**
	 * Executes the provided query returning a <code>List</code> containing the results.
	 * 
	 * @param query - the query to execute.
	 * @return the result of the query.
	 * @throws PersistenceRuntimeException if anything goes wrong with the database.
	 */
	public List<T> loadList(SelectQuery query) throws PersistenceRuntimeException
	{
		// Query caching applies only when the query is marked cacheable. Such a query requires a
		// query cache and is never cached inside a transaction.
		Optional<List<T>> result = cachedQueryResult(query);
		if (result.isPresent())
			return result.get();

		executeInternal(query);
		return cacheQuery(query);
	}

	/**
	 * Executes the provided query for a single result and returns the result. Note that calling this
	 * mthod with a <code>SelectQuery</code> will result in a call to <code>Query#close</code> if the
	 * query has been executed.
	 */
	public <R> R loadResult(SelectQuery query, Class<R> resultType) throws KeyNotFoundException, PersistenceRuntimeException
	{
		Optional<R> result = cachedQueryResult(query, resultType);
		if (result.isPresent())
			return result.get();

		// executeInternal always closes the query, but the results are read afterwards, so they
		// must still be available once it is closed.
		executeInternal(query);
		List<Object> results = query.getResults();
		checkForMissingKey(results);
		checkSingleResult(results);
		return cacheQueryResult(query, resultType);
	}

	private void checkForMissingKey(final List<?> result) throws KeyNotFoundException
	{
		if (result.isEmpty())
		{
			String msg = buildMessage("db.persist.err.not.found");
			throw new KeyNotFoundException(msg);
		}
	}

	private void checkSingleResult(final List<?> result)
	{
		Preconditions.checkArgument(result.size() == 1, MORE_THAN_ONE_RESULT_MSG);
	}

	/**
	 * Inserts an object to the database if no object with the same id exists. If there is an existing
	 * object with the same <code>Id</code>, an update will be performed.
	 * 
	 * @param t - the object to store in the database.
	 */
	public void persist(T t) throws PersistenceRuntimeException
	{
		persist(t, ABSENT_QUERY, ABSENT_MODIFICATION_QUERY);
	}

	/**
	 * Inserts or updates an object to the database. An insertion will be used if the given object
	 * represents a new database entry, otherwise an update will be used.
	 * 
	 * The given <code>Query</code> need be configured enough to allow for the
	 * creation of a <code>PreparedStatement</code>. A query passing appropriate
	 * <code>DbObjectMaps</code> to the constructor along with no additional configurations will
	 * perform the same as the persist(T) method.
	 * 
	 * @param t - the object to store in the database.
	 * @param insertQuery - the insert query to execute.
	 */
	public void persist(T t, Query insertQuery)
	{
		persist(t, Optional.of(insertQuery), ABSENT_MODIFICATION_QUERY);
	}

	/**
	 * Inserts or updates an object to the database. An insertion will be used if the given object
	 * represents a new database entry, otherwise an update will be used.
	 * 
	 * The given <code>Query</code>s need be configured enough to allow for the
	 * creation of a <code>PreparedStatement</code>. A query passing appropriate
	 * <code>DbObjectMaps</code> to the constructor along with no additional configurations will
	 * perform the same as the persist(T) method.
	 * 
	 * @param t - the object to store in the database.
	 * @param insertQuery - the insert query to execute.
	 * @param updateQuery - the update query to execute.
	 */
	public void persist(T t, Optional<? extends Query> insertQuery, Optional<? extends Query> updateQuery)
	{
		Optional<? extends ModificationQuery> modQuery;
		if (updateQuery.isPresent())
		{
			Query query = updateQuery.get();
			if (!(query instanceof ModificationQuery))
			{
				// A plain Query as the update cannot report the number of rows modified, so it
				// takes the older path, which has no expectUpdate check.
				historical_persist(t, insertQuery, query);
				return;
			}
			modQuery = Optional.of((ModificationQuery)query);
		}
		else
		{
			modQuery = absentModificationQuery();
		}
		
		persist(t, insertQuery, modQuery, false);
	}

	private void historical_persist(T t, Optional<? extends Query> insertQuery, Query updateQuery)
	{
		validate(t);
		// The rule we are trying to implement here is to perform an update if we have
		// an update and the objects an already existing object. If we have no update
		// no special logic is required.
		if (PersistUtil.willRequireInsert(t, _map) || updateQuery == null)
		{
			persist(t, insertQuery, absentModificationQuery(), false);
		}
		else
		{
			update(t, updateQuery);
		}
	}

	/**
	 * Inserts or updates an object to the database. An insertion will be used if the given object
	 * represents a new database entry, otherwise an update will be used.
	 * 
	 * The given <code>Query</code>s need be configured enough to allow for the
	 * creation of a <code>PreparedStatement</code>. A query passing appropriate
	 * <code>DbObjectMaps</code> to the constructor along with no additional configurations will
	 * perform the same as the persist(T) method.
	 * 
	 * @param t - the object to store in the database.
	 * @param insertQuery - the insert query to execute.
	 * @param updateQuery - the update query to execute.
	 * @param ifUpdateExpectUpdate - set to true to assert the update actually took place
	 * @throws PersistenceConflictException - if an update was performed and no records were updated
	 */
	public void persist(T t, Optional<? extends Query> insertQuery, Optional<? extends ModificationQuery> updateQuery, boolean ifUpdateExpectUpdate)
	{
		validate(t);
		// Validation runs before the choice between insert and update, so an invalid object
		// reaches neither query.
		if (PersistUtil.willRequireInsert(t, _map))
		{
			if (insertQuery.isPresent())
			{
				insert(t, insertQuery.get());
			}
			else
			{
				insert(t);
			}
		}
		else
		{
			if (updateQuery.isPresent())
			{
				update(t, updateQuery.get(), ifUpdateExpectUpdate);
			}
			else
			{
				update(t, ifUpdateExpectUpdate);
			}
		}
	}

	/**
	 * Use this method, instead of null, to provide an "absent" Query to the
	 * persist methods.
	 */
	public Optional<Query> absentQuery()
	{
		return ABSENT_QUERY;
	}

	/**
	 * Use this method, instead of null, to provide an "absent" ModificationQuery to the
	 * persist methods.
	 */
	public Optional<ModificationQuery> absentModificationQuery()
	{
		return ABSENT_MODIFICATION_QUERY;
	}

	/**
	 * Inserts the given object into the database.
	 * 
	 * @param t - the object to store in the database.
	 */
	public void insert(T t) throws PersistenceRuntimeException
	{
		Query query = new InsertQuery(_map, t);
		insert(t, query);
	}

	/**
	 * Executes the insert query on the provided object.
	 * 
	 * @param t - the object to be Persisted.
	 * @param query - the query to be executed as the insertion.
	 * @throws PersistenceRuntimeException
	 */
	public void insert(T t, Query query)
	{
		checkPermission(CREATE_PERMISSION);
		executeInternal(query);

		// The insert must have assigned a valid id to t. Otherwise it fails after the row has
		// already been written, and the object is not cached.
		if (!getContainer().isValidId(t.getId()))
		{
			String errorMsg = buildMessage("db.persist.err.id.unset");
			throw new PersistenceRuntimeException(errorMsg);
		}

		// Passes false so that cache replicators are notified. Inside a transaction the object is
		// evicted instead of cached.
		cache(t, false);
	}

	/**
	 * Updates the database for the object t.
	 * 
	 * Note that this is form a convenience over <code>
	 * <pre>
	 * update(t, false);
	 * </pre>
	 * </code>
	 * 
	 * @param t - the object with the new values to place in the database.
	 */
	public void update(T t) throws PersistenceRuntimeException
	{
		update(t, false);
	}

	/**
	 * Updates the database for the object t.
	 * 
	 * @param t - the object with the new values to place in the database.
	 * @param expectUpdate - set to true if the data must be in the the database already in order
	 *        to perform the update.
	 * @throws PersistenceConflictException - if expectUpdate is true and no records were updated
	 */
	public void update(T t, boolean expectUpdate) throws PersistenceRuntimeException
	{
		ModificationQuery query = new UpdateQuery(_map, t);
		update(t, query, expectUpdate);
	}

	/**
	 * Executes the update query to update the database for the object <code>t</code>.
	 * 
	 * @param t - the object to be updated in the database.
	 * @param query - the query to use for the updating the object <code>t</code>.
	 * @throws PersistenceRuntimeException
	 */
	public void update(T t, ModificationQuery query) throws PersistenceRuntimeException
	{
		update(t, query, false);
	}

	/**
	 * Executes the update query to update the database for the object <code>t</code>.
	 * 
	 * @param t - the object to be updated in the database.
	 * @param query - the query to use for the updating the object <code>t</code>.
	 * @throws PersistenceRuntimeException if an error occurs during the update.
	 * @deprecated the number of modified rows cannot be checked for a plain
	 * 		<code>Query</code>; use a <code>ModificationQuery</code> instead.
	 */
	@Deprecated
	public void update(T t, Query query) throws PersistenceRuntimeException
	{
		checkPermission(MODIFY_PERMISSION);
		executeInternal(query);
		cache(t, false);
	}

	/**
	 * Executes the update query to update the database for the object <code>t</code>.
	 * 
	 * @param t - the object to be updated in the database.
	 * @param query - the query to use for the updating the object <code>t</code>.
	 * @param expectUpdate - set to true if the data must be in the the database already in order
	 *        to perform the update.
	 * @throws PersistenceConflictException - if expectUpdate is true and no records were updated
	 * @throws PersistenceRuntimeException
	 */
	public void update(T t, ModificationQuery query, boolean expectUpdate) throws PersistenceRuntimeException
	{
		checkPermission(MODIFY_PERMISSION);
		executeInternal(query);
		
		// Zero rows modified usually means the row is gone. This is raised only when the caller
		// asked for it, and then the cache is left untouched.
		if (expectUpdate && query.getRowsModified() == 0)
		{
			throw new PersistenceConflictException("Updated zero rows");
		}
		
		cache(t, false);
	}

	/**
	 * Deletes the object's data from the database, using the object's <code>Id</code> value as the
	 * search term.
	 * 
	 * @param t - the <code>Object</code> to be deleted.
	 * @throws PersistenceRuntimeException if an error occurs during the deletion.
	 */
	public void delete(T t) throws PersistenceRuntimeException
	{
		deleteById(t.getId());
	}

	/**
	 * Deletes the object's data from the database, using the given <code>id</code> value as the search
	 * term.
	 * 
	 * @param id - the <code>Id</code> to be deleted.
	 * @throws PersistenceRuntimeException if an error occurs during the deletion.
	 */
	public void deleteById(Id id) throws PersistenceRuntimeException
	{
		delete(id, new DeleteByIdQuery(_map, "id", id));
	}

	/**
	 * Deletes the object's data from the database, using the object's <code>Id</code> value as the
	 * search term.
	 * 
	 * @param t - the <code>Object</code> to be deleted.
	 * @param query - the query to use for the deletion
	 * @throws PersistenceRuntimeException if an error occurs during the deletion.
	 */
	public void delete(T t, Query query) throws PersistenceRuntimeException
	{
		delete(t.getId(), query);
	}

	/**
	 * Deletes the object's data from the database, using the object's <code>Id</code> value as the
	 * search term.
	 * 
	 * @param id - the <code>id</code> to be deleted.
	 * @param query - the query to use for the deletion
	 * @throws PersistenceRuntimeException if an error occurs during the deletion.
	 */
	public void delete(Id id, Query query) throws PersistenceRuntimeException
	{
		checkPermission(DELETE_PERMISSION);
		executeInternal(query);
		// Only the deleted id is evicted, whatever rows the query actually removed.
		evictInternal(id);
	}

	/**
	 * Deletes data from the database using the given query and evicts all
	 * cached objects.
	 * 
	 * @param q - the query to use for the deletion
	 * @throws PersistenceRuntimeException if an error occurs during the deletion.
	 */
	public void delete(Query q) throws PersistenceRuntimeException
	{
		checkPermission(DELETE_PERMISSION);
		executeInternal(q);
		// KILL it all!!!
		evictAllInternal();
	}

	private void checkPermission(String permission)
	{
		String target = getPermissionTarget();
		if (target != null)
		{
			SecurityUtil.checkPermission(new PersistPermission(target, permission));
		}
	}

	/**
	 * Returns the <code>PersistPermission</code> target for this DAO.
	 * 
	 * If this method returns <code>null</code> no security checks
	 * will be performed. Otherwise, each persist operation will
	 * check the corresponding permission for the target name returned
	 * by this object.
	 * 
	 * @return the permission target name.
	 */
	public String getPermissionTarget()
	{
		return _permissionTarget;
	}

	/**
	 * Sets the target name for the corresponding <code>PersistPermission</code>
	 * associated with this object.
	 * 
	 * @param permissionTarget - the permission target name.
	 */
	public void setPermissionTarget(String permissionTarget)
	{
		_permissionTarget = permissionTarget;
	}

	/**
	 * Executes the given query. <i>Note that calling this method when the entities are cacheable will
	 * result in a runtime exception</i>.
	 * 
	 * @param query - the query that is to be executed.
	 */
	public void execute(Query query) throws PersistenceRuntimeException
	{
		// Running arbitrary queries would bypass cache maintenance, so this is refused whenever a
		// result cache exists.
		checkNotCacheable();
		executeInternal(query);
	}

	/**
	 * Executes the given query without evicting anything from the cache.
	 * 
	 * @param query - the query that is to be executed.
	 */
	public void executeWithoutEvict(Query query) throws PersistenceRuntimeException
	{
		executeInternal(query);
	}

	public void executeAndEvictAll(Query query) throws PersistenceRuntimeException
	{
		executeInternal(query);
		
		// Throws IllegalStateException when no result cache exists, but only after the query has
		// already run.
		evictAll();
	}
	
	private void executeInternal(Query query)
	{
		try
		{
			//use the bb privileged action class to raise the thread to system level privileges
			AccessController.doPrivileged(new DAOPrivilegedAction(query));
		}
		catch (PrivilegedActionException pae)
		{
			Exception e = pae.getException();

			// SQL and not-found failures share one message, and a lost connection gets its own.
			// Anything else wraps the whole PrivilegedActionException.
			if (e instanceof KeyNotFoundException || e instanceof SQLException)
			{
				String errorMsg = buildMessage("db.persist.err.database");
				throw new PersistenceRuntimeException(errorMsg, e);
			}
			else if (e instanceof ConnectionNotAvailableException)
			{
				String errorMsg = buildMessage("db.persist.err.no.connection");
				throw new PersistenceRuntimeException(errorMsg, e);
			}
			else
			{
				String msg = buildMessage("db.persist.err.unknown");
				throw new PersistenceRuntimeException(msg, pae);
			}
		}
		finally
		{
			// The query is closed on both success and failure.
			query.close();
		}
	}

	/* PrivilegedAction class to run a Query downstream using the DAOSupport PersistenceManager.
	 */
	private class DAOPrivilegedAction implements PrivilegedExceptionAction<Void>
	{
		private final Query _query;

		public DAOPrivilegedAction(Query query)
		{
			_query = Preconditions.checkNotNull(query);
		}

		@Override
		public Void run() throws Exception
		{
			getPersistenceManagerInternal().runDbQuery(_query);
			return null;
		}
	}

	// ================= Caching Methods =================
	private boolean isResultCacheable()
	{
		// Reads and writes skip the cache during a transaction, because uncommitted data must not
		// become visible to other users.
		return hasResultCache() && !isInTransaction();
	}

	private boolean isQueryCacheable(SelectQuery query)
	{
		if (query.isCacheable())
		{
			// A query marked cacheable for a DAO with no query cache is treated as a configuration
			// error, not silently run uncached.
			Preconditions.checkState(hasQueryCache(), "Query was marked as cacheable, but the result/query cache is not enabled");
			return !isInTransaction();
		}
		return false;
	}

	private boolean isInTransaction()
	{
		DatabaseContainer container = getContainer();
		ConnectionManager cm = container.getBbDatabase().getConnectionManager();
		// Checks the transaction state for the null connection key.
		return cm.isInTransaction(null);
	}

	private T cache(T t, boolean doNotNotifyCacheReplicators)
	{
		if (isResultCacheable())
		{
			ResultCache<T> resultCache = getResultCache();
			resultCache.putResult(t, doNotNotifyCacheReplicators);
		}
		else if (hasResultCache() && isInTransaction() && !doNotNotifyCacheReplicators)
		{
			evict(t);
		}
		return t;
	}

	private Optional<T> cachedResult(Id id)
	{
		Optional<T> t = Optional.absent();
		if (isResultCacheable())
		{
			ResultCache<T> resultCache = getResultCache();
			t = resultCache.getResultById(id);
		}
		return t;
	}

	private List<T> cacheQuery(SelectQuery query)
	{
		if (isQueryCacheable(query))
		{
			SelectQueryCache<T> queryCache = getQueryCache();
			queryCache.putResults(query);
		}
		return query.getResults();
	}

	private Optional<List<T>> cachedQueryResult(SelectQuery query)
	{
		if (isQueryCacheable(query))
		{
			SelectQueryCache<T> queryCache = getQueryCache();
			return queryCache.getResults(query);
		}
		return Optional.<List<T>> absent();
	}

	private <R> R cacheQueryResult(SelectQuery query, Class<R> resultType)
	{
		// The result is read before the cache write, so it is returned even when caching is
		// skipped.
		R result = query.<R> getResult();
		if (isQueryCacheable(query))
		{
			SelectQueryCache<T> queryCache = getQueryCache();
			queryCache.putResult(query, resultType);
		}
		return result;
	}

	private <R> Optional<R> cachedQueryResult(SelectQuery query, Class<R> resultType)
	{
		if (isQueryCacheable(query))
		{
			SelectQueryCache<T> queryCache = getQueryCache();
			return queryCache.getResult(query, resultType);
		}
		return Optional.<R> absent();
	}


	/**
	 * Purges all objects from the result cache.
	 */
	public void evictAll()
	{
		Preconditions.checkState(hasResultCache(), CACHE_NOT_ENABLED_MSG);
		evictAllInternal();
	}

	/**
	 * Removes the given T from the cache so that the data will be queried
	 * directly from the database on the next attempt to retrieve it.
	 * 
	 * @param t - the <code>T</code> to clear from the cache.
	 */
	public void evict(T t)
	{
		Preconditions.checkNotNull(t);
		evict(t.getId());
	}

	/**
	 * Removes the <code>T</code> with the corresponding <code>Id</code> from the cache
	 * so that the data will be queried directly from the database on the
	 * next attempt to retrieve it.
	 * 
	 * @param id - the <code>Id</code> corresponding to the <code>T</code> that should
	 * 		be cleared from the cache.
	 */
	public void evict(Id id)
	{
		Preconditions.checkNotNull(id);
		Preconditions.checkState(hasResultCache(), CACHE_NOT_ENABLED_MSG);
		evictInternal(id);
	}

	private void evictAllInternal()
	{
		if (hasResultCache())
			getResultCache().removeAllResults();
	}

	private void evictInternal(Id id)
	{
		if (hasResultCache())
			getResultCache().removeResult(id);
	}

	public void associateQueryCache(DAOSupport<?> daoSupport)
	{
		// The given DAO's result cache is linked to this DAO's query cache, so both checks must
		// pass before linking.
		Preconditions.checkState(daoSupport.hasResultCache(), "simpleDAO does not have a result cache");
		Preconditions.checkState(hasQueryCache(), "This DAO does not have a query cache");

		SelectQueryCache<T> queryCache = getQueryCache();
		queryCache.associateResultCache(daoSupport.getResultCache());
	}

	public void associateQueryCache(SimpleDAO<?> simpleDAO)
	{
		associateQueryCache(simpleDAO.getDAOSupport());
	}

	/**
	 * Returns <code>true</code> if the mapping class is annotated as cacheable, otherwise
	 * <code>false</code> is returned.
	 * 
	 * @return boolean indicating whether or not the exposed mapping uses the cacheable annotation.
	 */
	private boolean isCacheAnnotated(Class<T> mappingClass)
	{
		return mappingClass.isAnnotationPresent(Cacheable.class);
	}

	/**
	 * Throws an {@link IllegalStateException} if it is determined that this DAOSupport uses
	 * a cache.
	 */
	private void checkNotCacheable()
	{
		Preconditions.checkState(!hasResultCache(), "This method cannot be safely used when entities are cacheable");
	}

	// ================= Internal Methods =================
	private String buildMessage(String key)
	{
		return buildMessage(key, NO_ARGS);
	}

	private String buildMessage(String key, Object[] args)
	{
		return getBundleManager().getBundle("platform").getString(key, args);
	}

	// ================= Configuration Methods =================
	private static final Supplier<PersistenceService> PERSISTENCE_SERVICE_SUPPLIER = new Supplier<PersistenceService>()
	{
		public PersistenceService get()
		{
			return PersistenceServiceFactory.getInstance();
		}
	};
	
	private static final Supplier<BundleManager> BUNDLE_MANAGER_SUPPLIER = new Supplier<BundleManager>()
	{
		public BundleManager get()
		{
			return BundleManagerFactory.getInstance();
		}
	};
	
	private final Supplier<Optional<ResultCache<T>>> _resultCacheSupplier =
			Suppliers.memoize(new Supplier<Optional<ResultCache<T>>>()
			{
				@Override
				public Optional<ResultCache<T>> get()
				{
					if (_targetClass.isPresent())
					{
						Class<T> targetClass = _targetClass.get();
						String cacheName = getCacheName(targetClass, _mapLabel);
						if (isCacheAnnotated(targetClass))
							return Optional.<ResultCache<T>>of(
									new DefaultResultCache<T>(
											cacheName,
											targetClass,
											_map,
											CacheEhService.Factory.getInstance(),
											getContainer(),
											LogServiceFactory.getInstance()));
					}
					return Optional.absent();
				}
			});

	/**
	 * The name carries a ".query" suffix so it does not collide with the result cache. For
	 * example, "x.Course" becomes "x.Course.query". The target class is present here because a
	 * result cache exists only with one.
	 */
	private final Supplier<Optional<SelectQueryCache<T>>> _queryCacheSupplier =
			Suppliers.memoize(new Supplier<Optional<SelectQueryCache<T>>>()
			{
				@Override
				public Optional<SelectQueryCache<T>> get()
				{
					if (hasResultCache())
					{
						String cacheName = getCacheName(_targetClass.get(), _mapLabel) + ".query";
						DefaultSelectQueryCache<T> queryCache = 
								new DefaultSelectQueryCache<T>(
										cacheName,
										getResultCache(),
										getContainer(),
										CacheEhService.Factory.getInstance(),
										CacheMonitorServiceFactory.getInstance(),
										LogServiceFactory.getInstance());
						return Optional.<SelectQueryCache<T>> of(queryCache);
					}
					return Optional.absent();
				}
			});

	/**
	 * Returns the persistence manager being used by this DAO.
	 * 
	 * If the mapping class uses the cacheable annotation this method will throw
	 * a runtime exception to prevent the retrieval of the persistence manager.
	 * 
	 * <p/><strong>Warning:</strong>
	 * Using the query results or performing modifications using the manager directly will
	 * circumvent cache updates (evictions/puts/changes).
	 * 
	 * @return BbPersistenceManager the persistence manager being used by this DAO.
	 */
	public BbPersistenceManager getPersistenceManager() 
	{
		checkNotCacheable();
		return getPersistenceManagerInternal();
	}

	private BbPersistenceManager getPersistenceManagerInternal()
	{
		PersistenceService persistenceService = getPersistenceService();
		// The Stats database requires the service to be a Bb6PersistenceService; any other service
		// makes this cast throw ClassCastException.
		return (DatabaseDefinition.Stats == _dbname)
				? ((Bb6PersistenceService) persistenceService)
						.getStatsDbPersistenceManager()
				: persistenceService.getDbPersistenceManager();
	}

	private PersistenceService getPersistenceService()
	{
		// Factory services are resolved on every call unless an instance was injected.
		return _persistenceService.or(PERSISTENCE_SERVICE_SUPPLIER);
	}

	private DatabaseContainer getContainer()
	{
		return (DatabaseContainer) getPersistenceManagerInternal().getContainer();
	}

	private BundleManager getBundleManager()
	{
		return _bundleManager.or(BUNDLE_MANAGER_SUPPLIER);
	}

	private String getCacheName(Class<T> cls, Optional<String> mapLabel)
	{
		// The label keeps several maps of one class in separate caches. For example, "a.B" with
		// label "x" gives "a.B.x".
		String cacheName = cls.getCanonicalName();
		return (mapLabel.isPresent())
				? cacheName + "." + mapLabel.get()
				: cacheName;
	}

	private ResultCache<T> getResultCache()
	{
		// An injected cache takes precedence over the annotation-driven one.
		return (_resultCacheOverride.isPresent())
				? _resultCacheOverride.get()
				: _resultCacheSupplier.get().get();
	}

	private boolean hasResultCache()
	{
		return _resultCacheOverride.isPresent()
				|| _resultCacheSupplier.get().isPresent();
	}

	private SelectQueryCache<T> getQueryCache()
	{
		return (_queryCacheOverride.isPresent())
				? _queryCacheOverride.get()
				: _queryCacheSupplier.get().get();
	}

	private boolean hasQueryCache()
	{
		return _queryCacheOverride.isPresent()
				|| _queryCacheSupplier.get().isPresent();
	}
}
