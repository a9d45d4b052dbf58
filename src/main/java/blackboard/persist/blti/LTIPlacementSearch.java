/*
 * Holds a fixed set of placement search values: handle, name, type, author id and auto-created
 * flag. They are set once in the constructor and afterwards only read through the getters.
 */
package blackboard.persist.blti;

import blackboard.data.blti.BasicLTIPlacement;
import blackboard.persist.Id;

public class LTIPlacementSearch
{
    private final String _handle;
    private final String _name;
    private final BasicLTIPlacement.Type _type;
    private final Id _authorId;
    /**
     * A Boolean object rather than a primitive, so it can also hold null.
     */
    private final Boolean _autoCreated;

    public LTIPlacementSearch(String handle, String name, BasicLTIPlacement.Type type, Id authorId, Boolean autoCreated)
    {
        _handle = handle;
        _name = name;
        _type = type;
        _authorId = authorId;
        _autoCreated = autoCreated;
    }

    public String getHandle()
    {
        return _handle;
    }

    public String getName()
    {
        return _name;
    }

    public BasicLTIPlacement.Type getType()
    {
        return _type;
    }

    public Id getAuthorId()
    {
      return _authorId;
    }

    public Boolean getAutoCreated()
    {
        return _autoCreated;
    }
}
