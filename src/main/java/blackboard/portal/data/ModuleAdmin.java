/*
 * Pairs a module id with a user id, held in the inherited attribute map under "ModuleId" and
 * "UserId"; the getters and setters share those exact key strings.
 */
package blackboard.portal.data;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

public class ModuleAdmin extends BbObject
{

    private static final long serialVersionUID = 8527151965699935097L;
    public static final DataType DATA_TYPE = new DataType(ModuleAdmin.class);

    public ModuleAdmin()
    {
        // Seeding both keys with Id.UNSET_ID means a new object reports unset ids until the
        // setters run.
        _bbAttributes.setId("ModuleId", Id.UNSET_ID);
        _bbAttributes.setId("UserId", Id.UNSET_ID);
    }

    public Id getModuleId()
    {
        return _bbAttributes.getSafeId("ModuleId");
    }

    public void setModuleId(Id moduleId)
    {
        _bbAttributes.setId("ModuleId", moduleId);
    }

    public Id getUserId()
    {
        return _bbAttributes.getSafeId("UserId");
    }

    public void setUserId(Id userId)
    {
        _bbAttributes.setId("UserId", userId);
    }

    @Override
    public DataType getDataType()
    {
        return DATA_TYPE;
    }
}
