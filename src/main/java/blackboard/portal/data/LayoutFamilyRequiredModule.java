/*
 * Pairs a layout family id with a module id, keeping both in the inherited attribute map under the
 * keys "LayoutFamilyId" and "ModuleId", which each getter and setter must spell the same way.
 */
package blackboard.portal.data;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

public class LayoutFamilyRequiredModule extends BbObject
{

    private static final long serialVersionUID = 7693454113237700576L;
    public static final DataType DATA_TYPE = new DataType(LayoutFamilyRequiredModule.class);

    public LayoutFamilyRequiredModule()
    {
        // Both keys start as Id.UNSET_ID, so an object read before any setter runs reports unset
        // ids.
        _bbAttributes.setId("LayoutFamilyId", Id.UNSET_ID);
        _bbAttributes.setId("ModuleId", Id.UNSET_ID);
    }

    public Id getLayoutFamilyId()
    {
        return _bbAttributes.getSafeId("LayoutFamilyId");
    }

    public void setLayoutFamilyId(Id layoutFamilyId)
    {
        _bbAttributes.setId("LayoutFamilyId", layoutFamilyId);
    }

    public Id getModuleId()
    {
        return _bbAttributes.getSafeId("ModuleId");
    }

    public void setModuleId(Id moduleId)
    {
        _bbAttributes.setId("ModuleId", moduleId);
    }

    @Override
    public DataType getDataType()
    {
        return DATA_TYPE;
    }
}
