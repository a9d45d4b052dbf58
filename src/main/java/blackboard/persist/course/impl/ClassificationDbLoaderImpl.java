/*
 * Loads classification rows described by ClassificationDbMap. The list and batch-uid queries hit
 * the database on every call. loadById instead reads a per-instance cache that is filled in one
 * pass on the first id lookup. That pass links each classification to a parent that is already
 * cached, so ordering by id decides which parents get attached. loadParents runs its own SQL for
 * top-level rows, sorted by title.
 */
package blackboard.persist.course.impl;

import blackboard.data.course.Classification;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.ClassificationDbLoader;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation for the ClassificationDbLoader interface.
 */
public class ClassificationDbLoaderImpl extends NewBaseDbLoader<Classification> implements ClassificationDbLoader {

	/**
	 * Keyed by classification id. The builder sets no size or expiry. Once the first loadById has
	 * run, it holds every row with row status 0.
	 */
	private final Cache<Id, Classification> _htClassifByIdCache;
	
	// flag to check cache availibility
	private boolean _loadFlag = false;

	/**
	 * Default constructor.
	 */
	public ClassificationDbLoaderImpl() {
		_htClassifByIdCache = CacheBuilder.newBuilder().build();
	}

	/**
	 * Implements method in blackboard.persist.course.ClassificationDbLoader.
	 */
	@Override
	public List<Classification> loadAll() throws PersistenceException {
		return loadAll(null);
	}

	/** Implements method in blackboard.persist.course.ClassificationDbLoader */
	@Override
	public List<Classification> loadAll(Connection con) throws PersistenceException {
		SimpleSelectQuery query = new SimpleSelectQuery(ClassificationDbMap.MAP);
		// Row status 0 is the only status this loader returns; the same filter appears in every
		// query here, including the SQL in LoadAllParent.
		query.addWhere("RowStatus", 0);
		query.addOrderBy("id");
		// A null connection arrives here unchanged from the one-argument overload, and the base
		// loader handles it.
		return super.loadList(query, con);
	}

	/** Implements method in blackboard.persist.course.ClassificationDbLoader */
	@Override
	public final Classification loadById(Id id) throws KeyNotFoundException, PersistenceException {
		return loadById(id, null);
	}

	/** Implements method in blackboard.persist.course.ClassificationDbLoader */
	@Override
	public final Classification loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException {
		// Every id lookup goes through the cache: the first call loads the whole table on con, and
		// later calls never use con.
		return retrieveFromCache(id, con);
	}

	/**
	 * Implements method in blackboard.persist.course.ClassificationDbLoader.
	 */
	@Override
	public Classification loadByBatchUid(String strBatchUid) throws KeyNotFoundException, PersistenceException {
		return loadByBatchUid(strBatchUid, null);
	}

	/** Implements method in blackboard.persist.course.ClassificationDbLoader */
	@Override
	public Classification loadByBatchUid(String strBatchUid, Connection con) throws KeyNotFoundException,
			PersistenceException {
		SimpleSelectQuery query = new SimpleSelectQuery(ClassificationDbMap.MAP);
		query.addWhere("BatchUid", strBatchUid);
		// Without this filter, a row with a matching batch uid but a different row status could be
		// returned.
		query.addWhere("RowStatus", 0);
		return super.loadObject(query, con);
	}

	/** Implements method in blackboard.persist.course.ClassificationDbLoader */
	@Override
	public List<Classification> loadParents() throws KeyNotFoundException, PersistenceException {
		// The list is built from the rows that processRow passes to addResult, in title order.
		LoadAllParent query = new LoadAllParent();
		List<Classification> classList = super.loadList(query, null);
		return classList;
	}

	/**
	 * Query that loads ALL top most parent classifications.
	 */
	private static class LoadAllParent extends SelectQuery {
		DbBbObjectMapUnmarshaller _classUnmarshaller;
		Classification classObj = null;
		List<Classification> classList = null;

		public LoadAllParent() {
			classList = new ArrayList<Classification>();

		}

		@Override
		protected Statement prepareStatement(Connection con) throws SQLException {
			StringBuilder sql = new StringBuilder();
			// The C alias on the column list matches the prefix that processRow gives the
			// unmarshaller, so the two stay paired.
			sql.append("select " + ClassificationDbMap.MAP.getSelectColumnListSql("C"));
			sql.append(" from " + ClassificationDbMap.MAP.getTableName() + " C");
			// A parent_pk1 of -1 marks a classification with no parent, which is what makes a row
			// top-level.
			sql.append(" where C.parent_pk1 = -1 and");
			sql.append("       C.row_status=0 ");
			sql.append(" order by C.title");

			// create PreparedStatement
			PreparedStatement stmt = con.prepareStatement(sql.toString());

			return stmt;
		}

		@Override
		protected void processRow(ResultSet rst) throws SQLException, PersistenceException {
			// Walks the rest of the result set within one call, building a new unmarshaller for
			// each row, bound to the query's container.
			while (rst.next()) {
				_classUnmarshaller = new DbBbObjectMapUnmarshaller(ClassificationDbMap.MAP, "C");
				_classUnmarshaller.init(getContainer(), rst);
				classObj = (Classification) _classUnmarshaller.unmarshall();
				addResult(classObj);
				classList.add(classObj);

			}
		}
	}

	/**
	 * Get a classification from the cache, filling the cache on first use.
	 * 
	 * @param id
	 *            The id of the classification to retrieve.
	 * @param con
	 *            The db connection to use.
	 * @return A Classification object represented by id.
	 * @throws KeyNotFoundException
	 * @throws PersistenceException
	 */
	private final Classification retrieveFromCache(Id id, Connection con) throws KeyNotFoundException,
			PersistenceException {
		Classification classif = null;
		
		if (!_loadFlag) {

			// Same query as loadAll(con), but its results fill the cache instead of being
			// returned.
			SimpleSelectQuery query = new SimpleSelectQuery(ClassificationDbMap.MAP);
			query.addWhere("RowStatus", 0);
			// With ids ascending, a parent is linked only if its id sorts before the child's;
			// otherwise getIfPresent returns null and setParent receives null.
			query.addOrderBy("id");
			List<Classification> list = super.loadList(query, con);
			Iterator<Classification> i = list.iterator();
			while (i.hasNext()) {
				classif = i.next();
				if (classif.getParentId().isSet()) {
					classif.setParent(_htClassifByIdCache.getIfPresent(classif.getParentId()));
				}
				// setComplete runs before the object enters the cache, so every cached instance
				// has had it called.
				classif.setComplete();
				_htClassifByIdCache.put(classif.getId(), classif);
			}
			// Set only after the loop finishes, so an exception during loading leaves the flag
			// false and the next lookup repeats the full load.
			_loadFlag = true;
		}
		
		// After the first load this class never refreshes the cache, so rows added or changed
		// later are not seen by this instance.
		classif = _htClassifByIdCache.getIfPresent(id);
		if (classif != null) {
			return classif;
		} else {
			// A miss covers both unknown ids and rows whose status is not 0, since only status-0
			// rows were cached; the message text comes from the common resource bundle.
			BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("common");
			throw new KeyNotFoundException(bundle.getString("common.error.load.object"));
		}
	}
}
