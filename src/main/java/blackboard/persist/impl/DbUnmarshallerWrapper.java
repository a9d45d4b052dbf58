package blackboard.persist.impl;

import blackboard.persist.Container;
import blackboard.persist.PersistenceException;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * An unmarshaller that passes on to another; subclasses change the object it builds.
 */
public class DbUnmarshallerWrapper implements DbUnmarshaller
{
  private final DbUnmarshaller _delegate;

  public DbUnmarshallerWrapper( DbUnmarshaller delegate )
  {
    // The delegate is not checked, so a null delegate fails only later, at init or unmarshall.
    _delegate = delegate;
  }

  public void init( Container container, ResultSet rst )
  {
    _delegate.init( container, rst );
  }

  /**
   * Subclasses override this to change or replace the delegate's object. Init is passed on
   * unchanged.
   */
  public Object unmarshall() throws PersistenceException, SQLException
  {
    return _delegate.unmarshall();
  }
}
