package blackboard.persist.impl;

import blackboard.persist.Container;
import blackboard.persist.PersistenceException;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Base class for most {@code SelectQuery} instances. Handles the common situation 
 * where you use a {@code DbUnmarshaller} to turn {@code ResultSet} rows into beans.
 * 
 * If not all input rows can directly be transformed to object rows, a {@link CustomResultHandler} can be provided.
 * 
 */
public abstract class UnmarshallSelectQuery extends SelectQuery
{
  /**
   * Custom handler for modification of {@link ResultSet} rows.
   */
  public interface CustomResultHandler
  {
    /**
     * Process the current row of the {@code ResultSet} supplied.
     * @param container The container.
     * @param rst The Jdbc ResultSet
     * @throws SQLException If there is an error interacting with the Jdbc {@code ResultSet}.
     */
    public void process(Container container, ResultSet rst) throws SQLException;
  }

  /**
   * The implemented DbUnmarshaller.
   */
  protected DbUnmarshaller _um;
  
  /**
   * The custom result handler.
   */
  private CustomResultHandler _crh;

  /**
   * @see blackboard.persist.impl.SelectQuery#processRow(java.sql.ResultSet)
   * {@inheritDoc}
   */
  protected void processRow(ResultSet rst)
      throws SQLException, PersistenceException
  {
    // With a custom handler set, the unmarshaller is never created and the handler must call
    // addResult itself.
    if (_crh != null)
    {
      _crh.process(getContainer(), rst);
    }
    else
    {
      // The unmarshaller is created and initialised on the first row only and then reused for
      // later rows of the same result set.
      if (_um == null)
      {
        // Create the mapping implementation
        _um = createUnmarshaller();
        _um.init(getContainer(), rst);
      }

      // Unmarshall the current recordset row.
      addResult(_um.unmarshall());
    }
  }

  /**
   * Create the {@code DbUnmarshaller}.
   * 
   * @return {@code DbUnmarshaller} instance
   */
  protected abstract DbUnmarshaller createUnmarshaller();

  /**
   * Provide your own handler to process {@link ResultSet} rows which cannot directly be transformed to object rows.
   * 
   * Requires additional {@link #addResult(Object)} method calls!
   * 
   * @param crh Optional {@link CustomResultHandler}.
   */
  protected void setCustomResultHandler(CustomResultHandler crh)
  {
    _crh = crh;
  }
}
