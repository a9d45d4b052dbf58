package blackboard.data.discussionboard;

import blackboard.base.BbEnum;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;

import java.io.Serializable;

/**
 * The course, group or system that a conference belongs to.
 */
@PublicAPI
@Deprecated
public class ConferenceOwner implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Constants built on BbEnum; the private constructor keeps the set to these three.
   */
  public static final class OwnerType extends BbEnum
  {
    private static final long serialVersionUID = 1L;
    public static final OwnerType COURSE = new OwnerType( "COURSE" );
    public static final OwnerType GROUP = new OwnerType( "GROUP" );
    public static final OwnerType SYSTEM = new OwnerType( "SYSTEM" );

    private OwnerType( String name )
    {
      super( name );
    }
  }

  private final Id _id;
  private final OwnerType _ownerType;

  /**
   * Neither argument is checked; Conference.initConferenceOwner builds the system owner with
   * Id.UNSET_ID.
   */
  public ConferenceOwner( Id id, OwnerType ownerType )
  {
    _id = id;
    _ownerType = ownerType;
  }

  public Id getId()
  {
    return _id;
  }

  public OwnerType getOwnerType()
  {
    return _ownerType;
  }
}
