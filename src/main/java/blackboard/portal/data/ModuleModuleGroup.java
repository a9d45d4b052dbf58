/*
 * Link record joining one module to one module group. Both ids are kept in the inherited attribute
 * map and start unset. Each pair of module and group is one record.
 */
package blackboard.portal.data;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

public class ModuleModuleGroup
    extends BbObject
{

    private static final long serialVersionUID = 505457124122439192L;

    public static final DataType DATA_TYPE = new DataType(ModuleModuleGroup.class);

    public ModuleModuleGroup()
    {
        _bbAttributes.setId("ModuleId", Id.UNSET_ID);
        _bbAttributes.setId("ModuleGroupId", Id.UNSET_ID);
    }

    public Id getModuleId()
    {
        // Reads the ids back through getSafeId from the same keys the constructor and setters
        // write.
        return _bbAttributes.getSafeId("ModuleId");
    }

    public void setModuleId(final Id id)
    {
        _bbAttributes.setId("ModuleId", id);
    }

    public Id getModuleGroupId()
    {
        return _bbAttributes.getSafeId("ModuleGroupId");
    }

    public void setModuleGroupId(final Id id)
    {
        _bbAttributes.setId("ModuleGroupId", id);
    }

    public DataType getDataType()
    {
        return DATA_TYPE;
    }
}
