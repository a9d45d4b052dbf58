/*
 * Loads grade categories (OutcomeDefinitionCategory) for a course in three ways: by id, by course
 * and title, or as a full course list sorted case-insensitively by name. The single-object loads
 * put property filters on a SimpleSelectQuery over OutcomeDefinitionCategoryDbMap. The list load
 * uses LoadByCourseIdQuery, which builds its own SQL and unmarshalls each row. isInUse asks the
 * item loader from the persistence manager for the items in the category. Overloads without a
 * connection pass null.
 */
package blackboard.persist.gradebook.impl;

import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.data.gradebook.impl.OutcomeDefinitionCategory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.gradebook.ext.OutcomeDefinitionCategoryDbLoader;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

@Deprecated
public class OutcomeDefinitionCategoryDbLoaderImpl extends
    NewBaseDbLoader<OutcomeDefinitionCategory> implements OutcomeDefinitionCategoryDbLoader
{

  public OutcomeDefinitionCategoryDbLoaderImpl()
  {

  }

  @Override
  public OutcomeDefinitionCategory loadById(Id id) throws KeyNotFoundException,
      PersistenceException
  {
    return loadById(id, null);
  }

  @Override
  public OutcomeDefinitionCategory loadById(Id id, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(OutcomeDefinitionCategoryDbMap.MAP);

    // Filters on the map's "id" property, which the map ties to the pk1 column.
    query.addWhere("id", id); //$NON-NLS-1$

    return super.loadObject(query, con);
  }

  @Override
  public OutcomeDefinitionCategory loadByCourseIdAndTitle(Id courseId, String title)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseIdAndTitle(courseId, title, null);
  }

  @Override
  public OutcomeDefinitionCategory loadByCourseIdAndTitle(Id courseId, String title, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(OutcomeDefinitionCategoryDbMap.MAP);

    query.addWhere("courseId", courseId); //$NON-NLS-1$
    // Both conditions must match. The title property maps to the name column.
    query.addWhere("title", title); //$NON-NLS-1$

    return super.loadObject(query, con);
  }

  public List<OutcomeDefinitionCategory> loadByCourseId(Id courseId) throws KeyNotFoundException,
      PersistenceException
  {
    return loadByCourseId(courseId, null);
  }

  public List<OutcomeDefinitionCategory> loadByCourseId(Id courseId, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    LoadByCourseIdQuery query = new LoadByCourseIdQuery(courseId);

    return super.loadList(query, con);
  }

  public boolean isInUse(Id categoryId) throws KeyNotFoundException, PersistenceException
  {
    return isInUse(categoryId, null);
  }

  public boolean isInUse(Id categoryId, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    // check if any gradebook items are using this category
    OutcomeDefinitionDbLoader odLoader = (OutcomeDefinitionDbLoader) _pm
        .getLoader("OutcomeDefinitionDbLoader");
    // Loads every item in the category only to count them: any item means the category is in use,
    // and an empty list means it is free.
    List<OutcomeDefinition> odList = odLoader.loadByCategoryId(categoryId, con);

    return (0 < odList.size());
  }

  private static class LoadByCourseIdQuery extends SelectQuery
  {
    private final Id _courseId;
    /**
     * The same alias prefixes the select list, the where clause and the order clause. It is also
     * passed to the unmarshaller so that it reads the aliased columns.
     */
    private final String _tableAlias = "o";
    /**
     * Built lazily on the first row because init needs the open result set; every later row reuses
     * it.
     */
    DbBbObjectMapUnmarshaller _categoryUnmarshaller;

    public LoadByCourseIdQuery(Id courseId)
    {
      _courseId = courseId;
    }

    protected Statement prepareStatement(Connection con) throws SQLException
    {
      StringBuilder sqlColumns = new StringBuilder();
      StringBuilder sql = new StringBuilder();

      sqlColumns.append(OutcomeDefinitionCategoryDbMap.MAP.getSelectColumnListSql(_tableAlias));
      sql.append("select " + sqlColumns.toString());
      sql.append(" from " + OutcomeDefinitionCategoryDbMap.MAP.getTableName() + " "
          + _tableAlias);
      // Resulting shape: select o.<columns> from gradebook_type o where o.crsmain_pk1 = ? order by
      // upper(o.name). Using upper makes the sort ignore case.
      sql.append(" where " + _tableAlias + ".crsmain_pk1 = ? ");
      sql.append(" order by upper(" + _tableAlias + ".name)");

      PreparedStatement stmt = con.prepareStatement(sql.toString());

      // The course id fills the only placeholder, at position 1.
      Bb5Util.setId(stmt, 1, _courseId);

      return stmt;
    }

    protected void processRow(ResultSet rst) throws SQLException, PersistenceException
    {
      if (null == _categoryUnmarshaller)
      {
        _categoryUnmarshaller = new DbBbObjectMapUnmarshaller(OutcomeDefinitionCategoryDbMap.MAP,
            _tableAlias);
        _categoryUnmarshaller.init(getContainer(), rst);
      }

      OutcomeDefinitionCategory category = (OutcomeDefinitionCategory) _categoryUnmarshaller
          .unmarshall();

      // Rows are added in the order the query returns them, so the list keeps the name sort.
      addResult(category);
    }
  }
}
