/*
 * Loads gradebook outcome scales together with their symbols, by scale id, by course and title, or
 * for a whole course. Each lookup builds a private query object whose prepareStatement left-joins
 * the scale table to the symbol table, so one scale arrives as one row per symbol. processRow then
 * folds those rows back into scale objects, creating each scale once and attaching one symbol per
 * row. The query goes to the inherited loadObject or loadList with the caller's connection.
 * isInUse instead asks the outcome definition loader whether any definition refers to the scale.
 */
package blackboard.persist.gradebook.impl;

import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.data.gradebook.impl.OutcomeDefinitionScale;
import blackboard.data.gradebook.impl.OutcomeDefinitionScaleSymbol;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.gradebook.ext.OutcomeDefinitionScaleDbLoader;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SelectQuery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation class for the OutcomeDefinitionScaleDbLoader interface.
 *
 * @see blackboard.persist.gradebook.ext.OutcomeDefinitionScaleDbLoader
 */
@Deprecated
public class OutcomeDefinitionScaleDbLoaderImpl extends NewBaseDbLoader<OutcomeDefinitionScale>
		implements OutcomeDefinitionScaleDbLoader {

	@Override
	public OutcomeDefinitionScale loadById(Id id)
			throws KeyNotFoundException, PersistenceException {
		return loadById(id, null);
	}

	@Override
	public OutcomeDefinitionScale loadById(Id id, Connection con)
			throws KeyNotFoundException, PersistenceException {
		LoadByIdQuery query = new LoadByIdQuery(id);
		// The scale returned here already carries its symbols, attached by
		// LoadByIdQuery.processRow as the joined rows were read.
		OutcomeDefinitionScale outcomeDefinitionScale = super.loadObject(query, con);
		return outcomeDefinitionScale;
	}

	@Override
	public OutcomeDefinitionScale loadByCourseIdAndTitle(Id courseId, String title)
			throws KeyNotFoundException, PersistenceException {
		return loadByCourseIdAndTitle(courseId, title, null);
	}

	@Override
	public OutcomeDefinitionScale loadByCourseIdAndTitle(Id courseId, String title, Connection con)
			throws KeyNotFoundException, PersistenceException {
		LoadByCourseIdAndTitleQuery query = new LoadByCourseIdAndTitleQuery(courseId, title);
		OutcomeDefinitionScale outcomeDefinitionScale = super.loadObject(query, con);
		return outcomeDefinitionScale;
	}

	@Override
	public List<OutcomeDefinitionScale> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException {
		return loadByCourseId(courseId, null);
	}

	@Override
	public List<OutcomeDefinitionScale> loadByCourseId(Id courseId, Connection con)
			throws KeyNotFoundException, PersistenceException {
		LoadByCourseIdQuery query = new LoadByCourseIdQuery(courseId);
		// There is one list entry per distinct scale in the course, because LoadByCourseIdQuery
		// drops the repeated scale rows the join produces.
		List<OutcomeDefinitionScale> outcomeDefinitionScales = super.loadList(query, con);
		return outcomeDefinitionScales;
	}

	@Override
	public boolean isInUse(Id scaleId) throws KeyNotFoundException, PersistenceException {
		return isInUse(scaleId, null);
	}

	@Override
	public boolean isInUse(Id scaleId, Connection con) throws KeyNotFoundException, PersistenceException {
		// The outcome definition loader is looked up from the persistence manager by name. The
		// scale counts as in use when at least one definition refers to it, so an empty list gives
		// false.
		OutcomeDefinitionDbLoader odLoader = (OutcomeDefinitionDbLoader) _pm.getLoader("OutcomeDefinitionDbLoader");
		List<OutcomeDefinition> odList = odLoader.loadByScaleId(scaleId, con);
		return 0 < odList.size();
	}

	/**
	 * Reads one scale by primary key. The fields keep state across the rows of one execution: both
	 * unmarshallers are set up on the first row and reused, and _outcomeDefinitionScale holds the
	 * scale so that later rows only add symbols.
	 */
	private static class LoadByIdQuery extends SelectQuery {
		Id _id = null;
		OutcomeDefinitionScale _outcomeDefinitionScale = null;
		DbBbObjectMapUnmarshaller _scaleUnmarshaller;
		DbBbObjectMapUnmarshaller _symbolUnmarshaller;

		public LoadByIdQuery(Id id) {
			_id = id;
		}

		protected Statement prepareStatement(Connection con)
				throws SQLException {
			StringBuilder sqlColumns = new StringBuilder();
			sqlColumns.append(OutcomeDefinitionScaleDbMap.MAP.getSelectColumnListSql("GT") + ", ");
			sqlColumns.append(OutcomeDefinitionScaleSymbolDbMap.MAP.getSelectColumnListSql("GS"));

			StringBuilder sqlTables = new StringBuilder();
			StringBuilder sql = new StringBuilder();
			sqlTables.append(OutcomeDefinitionScaleDbMap.MAP.getTableName() + " GT");
			sqlTables.append(" left join ");
			sqlTables.append(OutcomeDefinitionScaleSymbolDbMap.MAP.getTableName() + " GS");
			// The left join keeps a scale that has no symbols, which still yields one row with the
			// GS columns empty.
			sqlTables.append(" on (GT.pk1 = GS.gradebook_translator_pk1) ");

			sql.append("select " + sqlColumns.toString());
			sql.append(" from " + sqlTables.toString());
			sql.append(" where GT.pk1 = ?");
			// Rows arrive highest lower bound first, so symbols with bounds 0, 80 and 90 are added
			// in the order 90, 80, 0.
			sql.append(" order by GS.lower_bound desc");

			PreparedStatement stmt = con.prepareStatement(sql.toString());
			Bb5Util.setId(stmt, 1, _id);
			return stmt;
		}

		protected void processRow(ResultSet rst)
				throws SQLException, PersistenceException {

			// The unmarshallers are created and bound to the result set on the first row only.
			// Their GT and GS aliases must match the aliases used in prepareStatement.
			if (null == _scaleUnmarshaller) {
				_scaleUnmarshaller = new DbBbObjectMapUnmarshaller(OutcomeDefinitionScaleDbMap.MAP, "GT");
				_scaleUnmarshaller.init(getContainer(), rst);
			}

			if (null == _symbolUnmarshaller) {
				_symbolUnmarshaller = new DbBbObjectMapUnmarshaller(OutcomeDefinitionScaleSymbolDbMap.MAP, "GS");
				_symbolUnmarshaller.init(getContainer(), rst);
			}

			// Only the first row creates the scale and adds it to the results. For a scale with
			// three symbols, the three rows give one result holding three symbols.
			if (null == _outcomeDefinitionScale) {
				_outcomeDefinitionScale = (OutcomeDefinitionScale) _scaleUnmarshaller.unmarshall();
				addResult(_outcomeDefinitionScale);
			}

			OutcomeDefinitionScaleSymbol outcomeDefinitionScaleSymbol =
					(OutcomeDefinitionScaleSymbol) _symbolUnmarshaller.unmarshall();
			// A null symbol is skipped, so the single row of a scale without symbols leaves that
			// scale with none.
			if (null != outcomeDefinitionScaleSymbol) {
				_outcomeDefinitionScale.addSymbol(outcomeDefinitionScaleSymbol);
			}
		}
	}

	private static class LoadByCourseIdAndTitleQuery extends SelectQuery {
		Id _courseId = null;
		String _title = null;
		OutcomeDefinitionScale _outcomeDefinitionScale = null;
		DbBbObjectMapUnmarshaller _scaleUnmarshaller;
		DbBbObjectMapUnmarshaller _symbolUnmarshaller;

		public LoadByCourseIdAndTitleQuery(Id id, String title) {
			_courseId = id;
			_title = title;
		}

		protected Statement prepareStatement(Connection con)
				throws SQLException {
			StringBuilder sqlColumns = new StringBuilder();
			sqlColumns.append(OutcomeDefinitionScaleDbMap.MAP.getSelectColumnListSql("GT") + ", ");
			sqlColumns.append(OutcomeDefinitionScaleSymbolDbMap.MAP.getSelectColumnListSql("GS"));

			StringBuilder sqlTables = new StringBuilder();
			StringBuilder sql = new StringBuilder();
			sqlTables.append(OutcomeDefinitionScaleDbMap.MAP.getTableName() + " GT");
			sqlTables.append(" left join ");
			sqlTables.append(OutcomeDefinitionScaleSymbolDbMap.MAP.getTableName() + " GS");
			sqlTables.append(" on (GT.pk1 = GS.gradebook_translator_pk1) ");

			sql.append("select " + sqlColumns.toString());
			sql.append(" from " + sqlTables.toString());
			sql.append(" where GT.crsmain_pk1 = ? and gt.title=? ");
			// Ordering is by title only, so unlike the other two queries the SQL sets no order
			// among the symbols.
			sql.append(" order by GT.title");

			PreparedStatement stmt = con.prepareStatement(sql.toString());
			Bb5Util.setId(stmt, 1, _courseId);
			// The title is bound as a national-character string through DbUtil, using the database
			// held in _bbDatabase.
			DbUtil.setNString(_bbDatabase, stmt, 2, _title);
			return stmt;
		}

		protected void processRow(ResultSet rst)
				throws SQLException, PersistenceException {
			if (null == _scaleUnmarshaller) {
				_scaleUnmarshaller = new DbBbObjectMapUnmarshaller(OutcomeDefinitionScaleDbMap.MAP, "GT");
				_scaleUnmarshaller.init(getContainer(), rst);
			}

			if (null == _symbolUnmarshaller) {
				_symbolUnmarshaller = new DbBbObjectMapUnmarshaller(OutcomeDefinitionScaleSymbolDbMap.MAP, "GS");
				_symbolUnmarshaller.init(getContainer(), rst);
			}

			// Every row is treated as part of the one scale built from the first row, and each
			// row's symbol is attached to that scale.
			if (null == _outcomeDefinitionScale) {
				_outcomeDefinitionScale = (OutcomeDefinitionScale) _scaleUnmarshaller.unmarshall();
				addResult(_outcomeDefinitionScale);
			}

			OutcomeDefinitionScaleSymbol outcomeDefinitionScaleSymbol =
					(OutcomeDefinitionScaleSymbol) _symbolUnmarshaller.unmarshall();
			if (null != outcomeDefinitionScaleSymbol) {
				_outcomeDefinitionScale.addSymbol(outcomeDefinitionScaleSymbol);
			}
		}
	}

	/**
	 * Loads every scale of a course. _scaleMap, keyed by scale id, records the scales already
	 * seen, so the many rows of each scale produce one result.
	 */
	private static class LoadByCourseIdQuery extends SelectQuery {
		Id _courseId = null;
		Map<Id, OutcomeDefinitionScale> _scaleMap = null;
		DbBbObjectMapUnmarshaller _scaleUnmarshaller;
		DbBbObjectMapUnmarshaller _symbolUnmarshaller;

		public LoadByCourseIdQuery(Id courseId) {
			_courseId = courseId;
			_scaleMap = new HashMap<Id, OutcomeDefinitionScale>();
		}

		protected Statement prepareStatement(Connection con)
				throws SQLException {

			StringBuilder sqlColumns = new StringBuilder();
			sqlColumns.append(OutcomeDefinitionScaleDbMap.MAP.getSelectColumnListSql("GT") + ", ");
			sqlColumns.append(OutcomeDefinitionScaleSymbolDbMap.MAP.getSelectColumnListSql("GS"));

			StringBuilder sqlTables = new StringBuilder();
			StringBuilder sql = new StringBuilder();
			sqlTables.append(OutcomeDefinitionScaleDbMap.MAP.getTableName() + " GT");
			sqlTables.append(" left join ");
			sqlTables.append(OutcomeDefinitionScaleSymbolDbMap.MAP.getTableName() + " GS");
			sqlTables.append(" on (GT.pk1 = GS.gradebook_translator_pk1) ");

			sql.append("select " + sqlColumns.toString());
			sql.append(" from " + sqlTables.toString());
			sql.append(" where GT.crsmain_pk1 = ?");
			// Scales come out in title order, and the symbols of each scale come highest lower
			// bound first.
			sql.append(" order by GT.title, GS.lower_bound desc");

			PreparedStatement stmt = con.prepareStatement(sql.toString());
			Bb5Util.setId(stmt, 1, _courseId);
			return stmt;
		}

		protected void processRow(ResultSet rst)
				throws SQLException, PersistenceException {
			if (null == _scaleUnmarshaller) {
				_scaleUnmarshaller = new DbBbObjectMapUnmarshaller(OutcomeDefinitionScaleDbMap.MAP, "GT");
				_scaleUnmarshaller.init(getContainer(), rst);
			}

			if (null == _symbolUnmarshaller) {
				_symbolUnmarshaller = new DbBbObjectMapUnmarshaller(OutcomeDefinitionScaleSymbolDbMap.MAP, "GS");
				_symbolUnmarshaller.init(getContainer(), rst);
			}

			// A scale is unmarshalled on every row but kept only the first time its id appears.
			// For scale A with two symbols and scale B with none, the rows A/s1, A/s2 and B/empty
			// give the results [A, B], with A holding s1 and s2.
			OutcomeDefinitionScale outcomeDefinitionScale =
					(OutcomeDefinitionScale) _scaleUnmarshaller.unmarshall();
			if (!_scaleMap.containsKey(outcomeDefinitionScale.getId())) {
				_scaleMap.put(outcomeDefinitionScale.getId(), outcomeDefinitionScale);
				addResult(outcomeDefinitionScale);
			}

			OutcomeDefinitionScaleSymbol outcomeDefinitionScaleSymbol =
					(OutcomeDefinitionScaleSymbol) _symbolUnmarshaller.unmarshall();
			if (null != outcomeDefinitionScaleSymbol) {
				// The symbol is found a home through its own scale id, in the map that this same
				// row has already filled.
				_scaleMap.get(outcomeDefinitionScaleSymbol.getScaleId()).addSymbol(outcomeDefinitionScaleSymbol);
			}
		}
	}

}
