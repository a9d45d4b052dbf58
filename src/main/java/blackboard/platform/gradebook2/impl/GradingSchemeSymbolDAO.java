/*
 * Reads and writes grading-scheme symbol rows (a symbol with lower and upper bounds and an
 * absolute translation) through the mapped GradingSchemaSymbol type. It also runs two raw SQL
 * statements against gradebook_symbol, keyed by gradebook_translator_pk1. Both list queries order
 * by scheme id and then by descending upper bound, so each scheme's highest band comes first.
 * Persisting through this DAO flushes the cached gradebook data for the symbol's scheme. The copy
 * and delete statements run straight through a JDBC helper.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.db.BbDatabase;
import blackboard.db.DbType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.gradebook2.GradebookCachingLoader;
import blackboard.platform.gradebook2.GradingSchema;
import blackboard.platform.gradebook2.GradingSchemaSymbol;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.query.OrderBy;
import blackboard.platform.query.Reference;

import java.util.List;

public class GradingSchemeSymbolDAO extends SimpleDAO<GradingSchemaSymbol> {
    /**
     * The single bound parameter is the translator key whose symbols are removed; deleteBySchemaId
     * uses it.
     */
    public static final String DELETE_SYMBOLS = "delete from gradebook_symbol where gradebook_translator_pk1 = ?";
    /**
     * These are the table aliases used in the generated queries; the second one names the joined
     * GradingSchema map.
     */
    private static final String GRADEBOOK_SYMBOL = "gsym";
    private static final String GRADEBOOK_SCHEMA = "gs";

    public static GradingSchemeSymbolDAO get() {
        return new GradingSchemeSymbolDAO();
    }

    public GradingSchemeSymbolDAO() {
        super(GradingSchemaSymbol.class, "GradebookSymbol");
    }

    public DbObjectMap getMap() {
        return AnnotationMappingFactory.getMap(GradingSchemaSymbol.class);
    }

    @Override
    public void persist(GradingSchemaSymbol t) throws PersistenceRuntimeException {
        super.persist(t);
        // The flush runs after the write and is keyed by the symbol's scheme id, so cached
        // gradebook data for that scheme is dropped once the new row exists.
        GradebookCachingLoader.getInstance().flushByGradingSchemaId(t.getGradingSchemaId());
    }

    public List<GradingSchemaSymbol> getSymbolForCourse(Id courseId) {
        SimpleJoinQuery q = new SimpleJoinQuery(getMap(), GRADEBOOK_SYMBOL);
        OrderBy ob = q.getOrderBy();
        ob.add(ob.ascending("gradingSchemaId"));
        ob.add(ob.descending("upperBound"));

        // This inner join links each symbol's scheme id to the schema key and keeps only schemas
        // whose courseId matches, so symbols of other courses' schemes drop out.
        SimpleJoinQuery.Join gradingSymbolJoin = q.addJoin(SimpleJoinQuery.JoinType.Inner, AnnotationMappingFactory.getMap(GradingSchema.class), GRADEBOOK_SCHEMA, false);

        Criteria crit2 = gradingSymbolJoin.getCriteria();
        CriterionBuilder activityBuilder2 = crit2.createBuilder();

        crit2.add(activityBuilder2.equal("gradingSchemaId", new Reference("gradingSchemaPk1Id")));
        crit2.add(activityBuilder2.equal("courseId", courseId));
        q.setSingleObject(true);

        return getDAOSupport().loadList(q);
    }

    public List<GradingSchemaSymbol> getSymbolsForSchema(Id schemaId) {
        SimpleSelectQuery q = new SimpleSelectQuery(getMap(), GRADEBOOK_SYMBOL);

        Criteria crit = q.getCriteria();
        CriterionBuilder activityBuilder = crit.createBuilder();

        crit.add(activityBuilder.equal("gradingSchemaId", schemaId));

        OrderBy ob = q.getOrderBy();
        ob.add(ob.ascending("gradingSchemaId"));
        ob.add(ob.descending("upperBound"));

        return getDAOSupport().loadList(q);
    }

    /**
     * Copy symbols from the provided grading scheme symbols into the new one.
     */
    public void copySymbols(Id oldTranslatorPk1, Id newTranslatorPk1) {
        // One INSERT ... SELECT copies every symbol row of the old translator under the new
        // translator key in a single statement, with no per-row round trips.
        StringBuilder sql = new StringBuilder("INSERT INTO gradebook_symbol ( ");
        DbType dbType = BbDatabase.getDefaultInstance().getType();
        // Databases without auto-increment keys need pk1 supplied, so the sequence's next value is
        // selected for each copied row; otherwise pk1 is omitted and the database assigns it.
        boolean includePk1 = !dbType.getProperties().usesAutoIncrementPrimaryKeys();
        if (includePk1) {
            sql.append("pk1, ");
        }
        sql.append("symbol, lower_bound, upper_bound, absolute_translation, gradebook_translator_pk1 ) ");
        sql.append("( SELECT ");

        if (includePk1) {
            sql.append(dbType.getDML().sequenceNextVal("gradebook_symbol"));
            sql.append(", ");
        }
        // The first ? is the new translator key written into each copy and the second is the old
        // key that selects the source rows; the setLong order below must match.
        sql.append("symbol, lower_bound, upper_bound, absolute_translation, ? ");
        sql.append("FROM gradebook_symbol WHERE gradebook_translator_pk1 = ? )");

        JdbcQueryHelper jdbcHelper = new JdbcQueryHelper(sql.toString());
        // Both ids are cast to PkId to read their numeric key, so each argument must be a PkId or
        // a ClassCastException is thrown.
        jdbcHelper.setLong(1, ((PkId) newTranslatorPk1).getKey());
        jdbcHelper.setLong(2, ((PkId) oldTranslatorPk1).getKey());
        jdbcHelper.executeUpdate();
    }

    public void deleteBySchemaId(Id translatorPk) {
        JdbcQueryHelper jdbcHelper = new JdbcQueryHelper(DELETE_SYMBOLS);
        jdbcHelper.setLong(1, ((PkId)translatorPk).getKey());
        jdbcHelper.executeUpdate();
    }

}
