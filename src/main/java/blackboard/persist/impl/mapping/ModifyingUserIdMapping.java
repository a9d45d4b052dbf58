package blackboard.persist.impl.mapping;

import blackboard.data.user.User;
import blackboard.persist.Container;
import blackboard.persist.PersistenceException;
import blackboard.platform.context.ContextManagerFactory;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The id of the user who last changed an object: when the object carries none, the current context's user is
 * written.
 */
public class ModifyingUserIdMapping extends IdMapping
{
  public ModifyingUserIdMapping()
  {
    this( "modifier_user_pk1" );
  }

  public ModifyingUserIdMapping( String strColumnName )
  {
    // Written on both insert and update, and never part of the primary key.
    super( "modifyingUserId", User.DATA_TYPE, strColumnName, Use.INPUT, Use.INPUT, false );
  }

  @Override
  public int marshall( Container container, PreparedStatement stmt, int nStartPos, Object obj ) throws SQLException
  {
    if ( obj == null )
    {
      try
      {
        // An id already on the object wins; only a null falls back to the current context's user.
        obj = ContextManagerFactory.getInstance().getContext().getUserId();
      }
      catch ( RuntimeException e )
      {
        // no context on this thread: nobody to record
      }
    }
    // If the context lookup threw, obj is still null here and is passed on as null.
    return super.marshall( container, stmt, nStartPos, obj );
  }
}
