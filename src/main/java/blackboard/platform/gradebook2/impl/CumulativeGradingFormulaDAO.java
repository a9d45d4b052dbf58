/*
 * Stores and loads cumulative grading formulas together with their aliases, which are kept in a
 * separate table and map each alias name to a gradable item, gradebook type or grading period id.
 * Saving writes the formula row and then rewrites its alias rows. Every loader attaches aliases
 * after the formula query, either one query per formula or one batch query per course. Course-wide
 * loads pass through a process-wide cache that is checked against the highest formula version in
 * the database on each call. Alias deletes and the item-usage check work directly on the alias
 * table by item id.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.db.BbDatabase;
import blackboard.db.DbTypeDML;
import blackboard.persist.Id;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.persist.cache.SimpleCache;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DeleteByIdQuery;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.platform.gradebook2.CumulativeGradingFormula;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookType;
import blackboard.platform.gradebook2.GradingPeriod;
import blackboard.platform.log.LogServiceFactory;

import com.google.common.collect.Lists;

import java.sql.Types;
import java.util.List;
import java.util.Map;

/**
 * This class performs the crud operations from db,retrieves the gradebook calculations.
 * Also performs the crud operations based on the aliases.
 */
public class CumulativeGradingFormulaDAO extends SimpleDAO<CumulativeGradingFormula>
{
  /**
   * get this utility class reference
   */
  public static CumulativeGradingFormulaDAO get()
  {
    // Each call builds a new DAO rather than returning a shared one; only the nested FormulaCache
    // is static.
    return new CumulativeGradingFormulaDAO();
  }

  public CumulativeGradingFormulaDAO()
  {
    super(CumulativeGradingFormula.class);
  }

  @Override
  public void persist(CumulativeGradingFormula object)
  {
    // clear aliases for formula
    if(object.getId() != null && object.getId() instanceof PkId)
    {
      clearExistingAliases(object.getId());
    }

    // Aliases are written only after the formula row so that a new formula has its id assigned
    // before it is used as the alias foreign key.
    super.persist(object);
    if (object.getAliases() != null)
    {
      persistAliases(object);
    }
  }


  /**
   * Load a formula by itemId
   * @param itemId
   * @return CumulativeGradingFormula
   * @throws PersistenceRuntimeException
   */
  public CumulativeGradingFormula loadByItemId(Id itemId) throws PersistenceRuntimeException
  {
    SimpleSelectQuery q = new SimpleSelectQuery(this.getDAOSupport().getMap());
    q.addWhere("itemId", itemId);
    List<CumulativeGradingFormula> formulas = this.getDAOSupport().loadList(q);
    // If several formulas share the item, only the first returned is used and only it gets its
    // aliases loaded.
    if (formulas.isEmpty())
    {
      return null;
    }
    else
    {
      CumulativeGradingFormula formula = formulas.get(0);
      addAliases(formula);
      return formula;
    }
  }

  /**
   * Get all formulas for a course
   * 
   * @param courseId
   * @return List of CumulativeGradingFormula
   * @throws PersistenceRuntimeException
   */
 public List<CumulativeGradingFormula> loadByCourseId(Id courseId) throws PersistenceRuntimeException
 {
    // A cached entry is reused only while the course's highest formula version has not grown past
    // the version stored with it.
    try
    {
      FormulaCache cache = FormulaCache.getInstance();
      FormulaCacheHolder cachedEntry = cache.get(courseId);

      if (null != cachedEntry)
      {
        // A hit still costs one version query. For example, cached version 7 and current max 9
        // reload the list and store it under 9, while a max of 7 or lower returns the cached list.
        long currentMaxVersion = getFormulaMaxVersion(courseId);
        if (currentMaxVersion > cachedEntry.version)
        {
          List<CumulativeGradingFormula> formulas = loadNoCacheByCourseId(courseId);
          cache.put(courseId, formulas, currentMaxVersion);
          return formulas;
        }

        return cachedEntry.formulas;
      }
      // no cache
      else
      {
        List<CumulativeGradingFormula> formulas = loadNoCacheByCourseId(courseId);
        // Empty results are never cached, so a course with no formulas goes to the database on
        // every call.
        if (!formulas.isEmpty())
        {
          // The stored version is the highest formula version in the list, e.g. versions 3, 8 and
          // 5 give 8.
          long maxVersion = 0;
          for (CumulativeGradingFormula formula : formulas)
          {
            long formulaVersion = formula.getVersion().getValue();
            maxVersion = maxVersion < formulaVersion ? formulaVersion : maxVersion;
          }

          cache.put(courseId, formulas, maxVersion);
        }

        return formulas;
      }
    }
   catch(Exception e)
    {
     // Any failure in the cache path, including the version query, falls back to an uncached load;
     // an error from that load propagates to the caller.
     LogServiceFactory.getInstance().logError("could not access from formula cache, so loading straight from DB", e);
      return loadNoCacheByCourseId(courseId);
    }
  }

  public long getFormulaMaxVersion(Id courseId)
  {
    // Takes the highest version of any formula on the course's gradebook items; loadByCourseId
    // uses it to decide whether a cached list is stale.
    JdbcQueryHelper query = new JdbcQueryHelper("select max( gf.version ) from gradebook_formula gf"
        + " join gradebook_main gm on gm.pk1 = gf.gradebook_main_pk1"
        + " where gm.crsmain_pk1 = ?");

    query.setId(1, courseId);

    try
    {
      query.executeQuery();
      if (!query.next())
      {
        // No row at all yields version 0.
        return 0;
      }
      long version = query.getRowVersion(1).getValue();

      return version;
    }
    finally
    {
      query.close();
    }
  }

  public List<CumulativeGradingFormula> loadNoCacheByCourseId(Id courseId) throws PersistenceRuntimeException
  {
    // Formulas are joined to their gradable item (alias "i") so that the item's courseId can
    // filter them.
    SimpleJoinQuery q = new SimpleJoinQuery(this.getDAOSupport().getMap(), "f");
    q.addJoin(SimpleJoinQuery.JoinType.Inner, GradableItemDAO.get().getMap(), "i", "id", "itemId", false);
    q.getCriteria().add(q.getCriteria().equal("courseId", courseId));
    q.setSingleObject(true);
    List<CumulativeGradingFormula> courseFormulas = this.getDAOSupport().loadList(q);

    if (!courseFormulas.isEmpty())
    {
      // The batch alias query is skipped when the course has no formulas.
      addAliases(courseFormulas, courseId);
    }

    return courseFormulas;
  }

  public List<CumulativeGradingFormula> loadByGradebookType(Id gradebookTypeId) throws PersistenceRuntimeException
  {
    String queryName = "gradebook2/gradebook/gradebook.get_gradebook_formula_by_gradebook_type";
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(queryName, getDAOSupport().getMap());
    query.setValue("gb_type_id", gradebookTypeId);
    List<CumulativeGradingFormula> formulas = this.getDAOSupport().loadList(query);
    for (CumulativeGradingFormula formula : formulas)
    {
      // One alias query runs per formula here.
      addAliases(formula);
    }

    return formulas;
  }

  public List<CumulativeGradingFormula> loadByGradingPeriod(Id gradingPeriodId) throws PersistenceRuntimeException
  {
    String queryName = "gradebook2/gradebook/gradebook.get_gradebook_formula_by_grading_period";
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(queryName, getDAOSupport().getMap());
    query.setValue("grading_period_id", gradingPeriodId);
    List<CumulativeGradingFormula> formulas = this.getDAOSupport().loadList(query);
    for (CumulativeGradingFormula formula : formulas)
    {
      addAliases(formula);
    }

    return formulas;
  }

  private void addAliases(CumulativeGradingFormula formula)
  {
    // For each row, the first non-null of item, gradebook type and grading period, in that order,
    // becomes the alias value; a row with none is logged and skipped.
    JdbcQueryHelper getFormulaAliases = new JdbcQueryHelper("select alias, gradebook_main_pk1, gradebook_type_pk1, gradebook_grading_period_pk1 "
        + " from gradebook_formula_alias where gradebook_formula_pk1 = ?");
    getFormulaAliases.setId(1, formula.getId());
    try
    {
      getFormulaAliases.executeQuery();
      while (getFormulaAliases.next())
      {
        String alias = getFormulaAliases.getString(1);
        Id value = null;
        value = getFormulaAliases.getId(2, GradableItem.DATA_TYPE);
        if (value == null)
        {
          value = getFormulaAliases.getId(3, GradebookType.DATA_TYPE);
        }
        if (value == null)
        {
          value = getFormulaAliases.getId(4, GradingPeriod.DATA_TYPE);
        }
        if (value == null)
        {
        	LogServiceFactory.getInstance().logError("incorrect alias data found (no FK) and ignored, formula id is "+formula.getId());
        	continue;
        }

        formula.getAliases().put(alias, value);
      }
    }
    finally
    {
      getFormulaAliases.close();
    }
  }

  private void addAliases(List<CumulativeGradingFormula> courseFormulas, Id courseId)
  {
    // Fetches every alias of the course in one query, then matches each row to its formula by id
    // with a linear scan; rows whose formula is not in the list are ignored.
    JdbcQueryHelper getCourseAliases = new JdbcQueryHelper("select gradebook_formula_pk1, alias, a.gradebook_main_pk1, a.gradebook_type_pk1, a.gradebook_grading_period_pk1 "
        + " from gradebook_formula_alias a "
        + " join gradebook_formula f on f.pk1 = a.gradebook_formula_pk1 "
        + " join gradebook_main i on i.pk1 = f.gradebook_main_pk1 "
        + " where i.crsmain_pk1 = ?");
    getCourseAliases.setId(1, courseId);
    try
    {
      getCourseAliases.executeQuery();
      while (getCourseAliases.next())
      {
        Id formulaId = getCourseAliases.getId(1, CumulativeGradingFormula.DATA_TYPE);
        String alias = getCourseAliases.getString(2);
        for (CumulativeGradingFormula formula : courseFormulas)
        {
          if (formula.getId().equals(formulaId))
          {
            Id value = null;
            value = getCourseAliases.getId(3, GradableItem.DATA_TYPE);
            if (value == null)
            {
              value = getCourseAliases.getId(4, GradebookType.DATA_TYPE);
            }
            if (value == null)
            {
              value = getCourseAliases.getId(5, GradingPeriod.DATA_TYPE);
            }
            if (value == null)
            {
            	LogServiceFactory.getInstance().logError("incorrect alias data found (no FK) and ignored, formula id is "+formula.getId());
            	// The break only stops scanning the formula list for this row; the outer loop goes
            	// on with the next alias row.
            	break;
            }

            formula.getAliases().put(alias, value);
            break;
          }
        }
      }
    }
    finally
    {
      getCourseAliases.close();
    }
 }

  private void persistAliases(CumulativeGradingFormula formula)
  {
    // The insert is built through the configured database type's DML helper, and one statement
    // helper is reused for every alias and closed once.
    DbTypeDML dml = BbDatabase.getDefaultInstance().getType().getDML();
    String query = dml.insert("gradebook_formula_alias",
        Lists.newArrayList(
            "gradebook_formula_pk1",
            "alias",
            "gradebook_main_pk1",
            "gradebook_type_pk1",
            "gradebook_grading_period_pk1"));

    JdbcQueryHelper insertItem = new JdbcQueryHelper(query);
    try
    {
      for (Map.Entry<String,Id> entry : formula.getAliases().entrySet())
      {
        insertItem.setId(1, formula.getId());
        String key = entry.getKey();
        insertItem.setString(2, key);
        // The key prefix chooses which foreign-key column receives the Id and the other two are
        // bound as NULL, e.g. key "c_12" fills only gradebook_type_pk1. A key with none of these
        // prefixes stores all three as NULL, and addAliases later skips such a row.
        if (key.startsWith("i_"))
        {
          insertItem.setId(3, entry.getValue());
        }
        else
        {
          insertItem.setNull(3, Types.NUMERIC);
        }
        if (key.startsWith("c_"))
        {
          insertItem.setId(4, entry.getValue());
        }
        else
        {
          insertItem.setNull(4, Types.NUMERIC);
        }
        if (key.startsWith("gp_"))
        {
          insertItem.setId(5, entry.getValue());
        }
        else
        {
          insertItem.setNull(5, Types.NUMERIC);
        }

        // The statement stays open for the next alias; the finally block closes it.
        insertItem.executeUpdateNoClose();
      }
    }
    finally
    {
      insertItem.close();
    }
}

  /**
   * Is an item used in any calculations?
   * 
   * @param itemId
   * @return true if any formula alias refers to the item
   */
  public boolean isItemUsedInCalculation(Id itemId)
  {
    // Only gradebook_main_pk1 is matched, so aliases pointing at gradebook types or grading
    // periods are not counted.
    JdbcQueryHelper query = new JdbcQueryHelper("select count(1) from gradebook_formula_alias where gradebook_main_pk1 = ?");
    query.setId(1, itemId);
    try
    {
      query.executeQuery();
      query.next();

      return query.getInt(1) > 0;
    }
    finally
    {
      query.close();
    }
  }

  /**
   * clear existing aliases for the formula
   * @param formulaId
   */
  private void clearExistingAliases(Id formulaId)
  {
    // Removes every alias row of the formula; persist calls it before rewriting the aliases.
    JdbcQueryHelper delete = new JdbcQueryHelper("delete from gradebook_formula_alias where gradebook_formula_pk1 = ?");
    delete.setId(1, formulaId);
    delete.executeUpdate();
  }

  /**
   * Delete formula aliases for the item.
   * 
   * @param itemId
   */
  public void deleteAliasesForItem(Id itemId)
  {
    // Removes alias rows referencing the item from every formula, leaving the formula rows in
    // place.
    JdbcQueryHelper delete = new JdbcQueryHelper("delete from gradebook_formula_alias where gradebook_main_pk1 = ?");
    delete.setId(1, itemId);
    delete.executeUpdate();
  }

  /**
   * Delete any cumulative grading formulas associated to itemId  
   * @param itemId
   */
  public void deleteByItemId(Id itemId)
  {
    DeleteByIdQuery deleteByItem = new DeleteByIdQuery(getDAOSupport().getMap(), "itemId", itemId);
    getDAOSupport().execute(deleteByItem);
  }

  /**
   * A single cache region under one key, holding per course a formula list with the version it was
   * loaded at.
   */
  private static class FormulaCache extends SimpleCache
  {
    private static final String FORMULA_CACHE_KEY = "gradeCenterFormula";
    private static FormulaCache INSTANCE;

    private FormulaCache()
    {
      super(FORMULA_CACHE_KEY);
    }

    public static FormulaCache getInstance()
    {
      // Created lazily on first use and then reused for the life of the class.
      if(null == INSTANCE)
      {
        INSTANCE = new FormulaCache();
      }

      return INSTANCE;
    }

    public FormulaCacheHolder get(Id courseId) throws Exception
    {
      // Entries are keyed by the course id's external string; loadByCourseId treats a null result
      // as a miss.
      return (FormulaCacheHolder)getCache().get(FORMULA_CACHE_KEY, courseId.toExternalString());
    }

    public void put(Id courseId, List<CumulativeGradingFormula> formulas, long currentMaxVersion)
    {
      // Each put stores a new holder, replacing the whole entry for the course.
      FormulaCacheHolder newCacheEntry = new FormulaCacheHolder();
      newCacheEntry.formulas = formulas;
      newCacheEntry.version = currentMaxVersion;

      getCache().put(FORMULA_CACHE_KEY, courseId.toExternalString(), newCacheEntry);
    }
  }

  /**
   * Pairs a course's formula list with the highest formula version it was loaded at.
   */
  private static final class FormulaCacheHolder
  {
    long version;
    List<CumulativeGradingFormula> formulas;
  }
}
