/*
 * Reads and updates the predefined grading schema, mapped through DefaultGradingSchema's
 * annotations. It loads the schema whose scale type is tabular and rewrites the title of tabular
 * rows with a direct SQL update.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.gradebook2.BaseGradingSchema;
import blackboard.platform.gradebook2.DefaultGradingSchema;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;

public class DefaultGradingSchemaDAO extends SimpleDAO<DefaultGradingSchema>
{

  /**
   * Updates every row with scale_type 'T' rather than one row by id; the new title is bound as
   * parameter 1.
   */
  public static final String UPDATE_TITLE =" UPDATE predefined_gb_translator "
                                          +" SET title = ? "
                                          +" WHERE scale_type = 'T' ";
  
  private static final String GRADEBOOK_SCHEMA = "gs";
  
  public DefaultGradingSchemaDAO()
  {
    super(DefaultGradingSchema.class, "DefaultGradingSchema");
  }

  /**
   * The DbObjectMap used by this DAO.
   *
   * @return the DbObjectMap used by this DAO.
   */
  public DbObjectMap getMap()
  {
    return AnnotationMappingFactory.getMap(DefaultGradingSchema.class);
  }
  
  /**
   * @return DefaultGradingSchema
   * @throws KeyNotFoundException
   * @throws PersistenceRuntimeException
   */
  public DefaultGradingSchema getDefaultSchema()
  throws KeyNotFoundException, PersistenceRuntimeException
{
  // The "gs" alias names the table in the query, and the single criterion keeps only tabular
  // schemas for a single-object load.
  SimpleSelectQuery q = new SimpleSelectQuery(this.getMap(), GRADEBOOK_SCHEMA);
  Criteria crit = q.getCriteria();
  
  CriterionBuilder activityBuilder = crit.createBuilder();
  crit.add(activityBuilder.equal("scaleType", BaseGradingSchema.Type.TABULAR));
  
  return (this.getDAOSupport().load(q));
}
  
    /**
     * @param title
     */
    public void updateTitle(String title)
    {
      JdbcQueryHelper jdbcHelper = new JdbcQueryHelper(UPDATE_TITLE);
      // The title is bound as a national-character string.
      jdbcHelper.setNString(1, title);
      jdbcHelper.executeUpdate();
    }

}
