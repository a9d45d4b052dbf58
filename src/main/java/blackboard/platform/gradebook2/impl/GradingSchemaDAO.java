/*
 * Loads and saves course grading schemas, mapped from the annotations on GradingSchema onto
 * SimpleDAO's table support. Reads take several routes. A hand-written JDBC query filters by
 * title. Named external queries add an in-use flag or return only titles. A left outer join with
 * symbol rows is folded back into one schema per id. A criteria query looks schemas up by batch
 * uid. Writes go through persist, which fills a missing scale type and flushes the gradebook cache
 * for the schema; createGradingSchema then replaces the stored symbols with copies tied to the
 * schema's id.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.data.course.Course;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.QueryUtil;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.persist.impl.mapping.query.DbObjectMapSubquery;
import blackboard.platform.gradebook2.BaseGradingSchema;
import blackboard.platform.gradebook2.GradebookCachingLoader;
import blackboard.platform.gradebook2.GradingSchema;
import blackboard.platform.gradebook2.GradingSchemaSymbol;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.OrderBy;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GradingSchemaDAO extends SimpleDAO<GradingSchema> {
  private static final String GET_SCHEMAS_WITH_INUSE_QUERY = "gradebook2/gradebook/gradebook.get_schemas_with_inuse";
  private static final String GET_SCHEMAS_NAMES_IN_COURSE = "gradebook2/gradebook/gradebook.get_schemas_names_in_course";

  /**
   * Each call builds a new instance; nothing is shared between callers through this factory.
   */
  public static GradingSchemaDAO get() {
    return new GradingSchemaDAO();
  }

  public GradingSchemaDAO() {
    super(GradingSchema.class, "GradingSchema");
  }

  public DbObjectMap getMap() {
    // the map comes from the annotations on the mapped class
    return AnnotationMappingFactory.getMap(GradingSchema.class);
  }

  @Override
  public void persist(GradingSchema object) throws PersistenceRuntimeException {
    // A schema saved without a scale type gets one from setAppropriateScaleType before the row is
    // written, so the stored row always carries a type.
    if(object.getScaleType() == null) {
      object.setAppropriateScaleType();
    }
    super.persist(object);
    // The flush runs after the write, so cached gradebook data built from this schema is dropped
    // once the new values are stored.
    GradebookCachingLoader.getInstance().flushByGradingSchemaId(object.getId());
  }

  public List<GradingSchema> loadByCourseIdAndTitle(Id courseId, String title, boolean onlySystemDefined) {
    return loadByCourseIdAndTitle(courseId, title, onlySystemDefined, false);
  }

  public List<GradingSchema> loadByCourseIdAndTitle(Id courseId, String title, boolean onlySystemDefined, boolean considerCrosslisted) {
    // The reads below go by position 1 to 10, so this column order must not change; the trailing
    // second pk1 is never read. Placeholder 1 is always the title.
    StringBuilder query = new StringBuilder("SELECT t.crsmain_pk1 t__crsmain_pk1, t.description t__description, t.version t__version, t.user_defined t__user_defined, t.pk1 t__pk1, t.title t__title, t.scale_type t__scale_type, t.table_ind t__table_ind, t.percentage_ind t__percentage_ind, t.numeric_ind t__numeric_ind, t.pk1 t__pk1 FROM gradebook_translator t WHERE  ( t.title =  ?  ) ");
    if(onlySystemDefined) {
      // This condition takes no placeholder, so parameter numbering below is the same with or
      // without it.
      query.append("AND t.user_defined= 'N'");
    }

    JdbcQueryHelper graderQuery;
    if(considerCrosslisted) {
      // Matches each parent course that has courseId as a cross-listed child, or courseId itself
      // when no course_course row names it as a child. A cross-listed child therefore reads its
      // parent's schemas. All three placeholders, parameters 2 to 4, take courseId.
      query.append(" AND t.crsmain_pk1 IN (SELECT cm1.pk1 cm1__pk1 FROM course_main cm1 LEFT OUTER JOIN course_course cc1 ON (cc1.crsmain_parent_pk1=cm1.pk1) WHERE ((cc1.crsmain_pk1= ?  OR ((SELECT cc2.pk1 cc2__pk1 FROM course_course cc2 WHERE (cc2.crsmain_pk1= ? )) IS NULL AND cm1.pk1= ? ))))");
      graderQuery = new JdbcQueryHelper(query.toString());
      graderQuery.setString(1, title);
      graderQuery.setId(2, courseId);
      graderQuery.setId(3, courseId);
      graderQuery.setId(4, courseId);
    } else {
      query.append(" AND t.crsmain_pk1 = ? ");
      graderQuery = new JdbcQueryHelper(query.toString());
      graderQuery.setString(1, title);
      graderQuery.setId(2, courseId);
    }

    // The inner block logs and rethrows persistence failures from running or reading the query;
    // the outer finally closes the helper on every exit path, including a normal return.
    try {
      try {
        List<GradingSchema> results = new ArrayList<GradingSchema>();
        graderQuery.executeQuery();
        while(graderQuery.next()) {                                       
          GradingSchema result = new GradingSchema();
          // Columns are read by position, using the getter that matches each column's data type
          result.setCourseId(graderQuery.getId(1, Course.DATA_TYPE));
          result.setDescription(graderQuery.getString(2));
          result.setVersion(graderQuery.getRowVersion(3));
          result.setUserDefined(graderQuery.getYesNo(4));
          result.setId(graderQuery.getId(5, GradingSchema.DATA_TYPE));
          result.setTitle(graderQuery.getString(6));
          String tmpType = graderQuery.getString(7);
          // The stored scale type is a short-name string, turned into the enum by fromShortName.
          result.setScaleType(BaseGradingSchema.Type.fromShortName(tmpType));

          result.setTabular(graderQuery.getYesNo(8));
          result.setPercentage(graderQuery.getYesNo(9));
          result.setNumeric(graderQuery.getYesNo(10));

          results.add(result);                                      
        }                                                                 
        return results;
      } catch(PersistenceRuntimeException prte) {
        LogServiceFactory.getInstance().logError("Failed to load grading schemas", prte);
        throw prte;
      }
    } finally {
      graderQuery.close();
    }
  }  

  /**
   * Retrieves a list of GradingSchema objects for the course, each flagged with whether or not
   * the grading schema is in use
   */
  public List<GradingSchema> getGradingSchemeForCourse(Id courseId, final long bookVersionNumber) 
  throws PersistenceRuntimeException {
    // The named query is bound to this DAO's mapping so the row handler can unmarshall full schema
    // objects from each row.
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(GET_SCHEMAS_WITH_INUSE_QUERY, getMap());
    query.setValue("crsmain_pk1", courseId);
    query.setValue("version", bookVersionNumber);
    query.setRowHandler(new RowHandler() {
      @Override
      public Object processRow(SelectQuery selectQuery, ResultSet rst) throws SQLException, PersistenceException {
        ExternalSelectQuery query = (ExternalSelectQuery)selectQuery;
        GradingSchema s = (GradingSchema)query.getUnmarshaller().unmarshall();
        // The query returns an extra inuse count beside the mapped columns; for example 3 gives
        // true and 0 gives false.
        s.setInuse(DbUtil.getInteger(rst, "inuse") > 0);
        return s;        
      }
    });
    try {
      query.run();
    } catch (PersistenceException e) {
      throw new PersistenceRuntimeException(e);
    }
    List<GradingSchema> results = (List<GradingSchema>)query.getResults();
    return results;
  }

  /**
   * Retrieves a list of GradingSchema objects for the course with the symbols for the grading
   * schema if they exist
   */
  public List<GradingSchema> getGradingSchemaByCourse(Id courseId) {
    return getGradingSchemaByCourse(courseId, false);
  }

  /**
   * Retrieves a list of GradingSchema objects for the course with the symbols for the grading
   * schema if they exist, optionally looking through the cross-listed parent course
   */
  public List<GradingSchema> getGradingSchemaByCourse(Id courseId, boolean considerCrosslisted) {
    if(courseId == null || !courseId.isSet())
      throw new IllegalArgumentException("courseId=" + courseId);
    SimpleJoinQuery query = new SimpleJoinQuery(getMap(), "t");
    // The left outer join keeps schemas that have no symbols; their rows carry a null symbol or
    // one with an unset id, and the loop below skips those.
    query.addJoin(SimpleJoinQuery.JoinType.LeftOuter,
        GradingSchemeSymbolDAO.get().getMap(), "s", "gradingSchemaId", "id", true);

    Criteria c = query.getCriteria();
    if(considerCrosslisted) {
      DbObjectMapSubquery subq = QueryUtil.getParentCourseIdSubQuery(query, courseId);
      c.add(c.in("courseId", new Object[]{subq}));
    } else {
      c.add(c.createBuilder("t").equal("courseId", courseId));
    }

    OrderBy ob = query.getOrderBy();
    // Sorting by schema and then by descending upper bound appends each schema's symbols highest
    // band first, for example 90, 80, 70.
    ob.add(ob.ascending("gradingSchemaId"));
    ob.add(ob.descending("upperBound"));

    List output = getDAOSupport().loadList(query);
    Map<Id, GradingSchema> schemaMap = new HashMap<Id, GradingSchema>();
    Map<Id, List<GradingSchemaSymbol>> symbolMap = new HashMap<Id, List<GradingSchemaSymbol>>();

    // Each row is a two-element list, schema then symbol. A schema with three symbols arrives in
    // three rows: the first schema object is kept and the three symbols gather into one list under
    // its id.
    for (Object aList : output) {
      List list = (List) aList;
      GradingSchema gs = (GradingSchema) list.get(0);
      GradingSchemaSymbol gss = (GradingSchemaSymbol) list.get(1);
      Id gsId = gs.getId();
      if (!schemaMap.containsKey(gsId)) {
        schemaMap.put(gsId, gs);
      }

      Id gssId = gss == null ? null : gss.getId();
      if (gssId != null && gssId.isSet()) {
        if (symbolMap.containsKey(gsId)) {
          symbolMap.get(gsId).add(gss);
        } else {
          List<GradingSchemaSymbol> l = new ArrayList<GradingSchemaSymbol>();
          l.add(gss);
          symbolMap.put(gsId, l);
        }
      }
    }

    // Results follow HashMap iteration order, so schemas are not in query order; only the symbol
    // order within each schema is kept. A schema without symbols is returned with setSymbols not
    // called.
    List<GradingSchema> results = new ArrayList<GradingSchema>();
    for (Map.Entry<Id, GradingSchema> entry : schemaMap.entrySet()) {
      GradingSchema gs = entry.getValue();
      List<GradingSchemaSymbol> l = symbolMap.get(gs.getId());
      if (l != null && l.size() > 0) {
        gs.setSymbols(l);
      }
      results.add(gs);
    }
    return results;
  }

  /**
   * Create or update the grading scheme
   *
   * @param schema a GradingSchema object
   */
  public void createGradingSchema(GradingSchema schema) {
    createGradingSchema(schema, true);
  }

  public void createGradingSchema(GradingSchema schema, boolean processSymbols) {
    // Persisting first gives a new schema its id, which the symbols below are linked to.
    persist(schema);
    if (processSymbols) {
      GradingSchemeSymbolDAO gradebookSymDAO = new GradingSchemeSymbolDAO();
      // Stored symbols are deleted whenever processSymbols is set, even for a non-tabular schema
      // or a null list, so such a save leaves the schema with no symbols.
      gradebookSymDAO.deleteBySchemaId(schema.getId());
      List<GradingSchemaSymbol> symbols = schema.getSymbols();
      if (schema.isTabular() && symbols != null) {
        for (GradingSchemaSymbol s : symbols) {
          // Resetting the id makes each symbol save as a new row tied to this schema, instead of
          // updating the row it was loaded from.
          s.setId(Id.UNSET_ID);
          s.setGradingSchemaId(schema.getId());
          gradebookSymDAO.persist(s);
        }
      }
    }
  }

  public List<String> getGradingSchemeForCourseByName(Id courseId, String name) throws PersistenceRuntimeException {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(GET_SCHEMAS_NAMES_IN_COURSE, getMap());
    query.setValue("crsmain_pk1", courseId);
    query.setValue("title", new StringWrapper(name, true));
    query.setRowHandler(new RowHandler() {
      @Override
      public Object processRow(SelectQuery selectQuery, ResultSet rst) throws SQLException {
        // Only the title column is read, so the results are a list of strings rather than schema
        // objects.
        return rst.getString("title");
      }
    });
    try {
      query.run();
    } catch (PersistenceException e) {
      throw new PersistenceRuntimeException(e);
    }
    List<String> results = query.getResults();
    return results;
  }

  /**
   * Loads an item by its batch uid 
   * @param batchUid
   * @return the item that matches
   * @throws KeyNotFoundException if no object matches the batch uid
   * @throws PersistenceRuntimeException
   */
  public GradingSchema loadByBatchUid(String batchUid) throws KeyNotFoundException, PersistenceRuntimeException {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    Criteria c = query.getCriteria();
    c.add(c.isNotNull("batchUid"));
    c.add(c.equal("batchUid", batchUid));
    return getDAOSupport().load(query);
  }
 }
