/*
 * Stores where one module sits in one layout: column, position, and flags for minimized, required
 * and manually added. All values live in the inherited attribute map and are given defaults in the
 * constructor. The is-methods turn these into view answers. isRemovable inverts the required flag,
 * isMinimized mirrors the minimized flag, and isAvailable and isMinimizable always return true.
 */
package blackboard.portal.data;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

public class ModuleLayout
    extends BbObject
{

    private static final long serialVersionUID = -6185398247384812765L;

    public static final DataType DATA_TYPE = new DataType(blackboard.portal.data.ModuleLayout.class);

    public ModuleLayout()
    {
        // Column 0, position 0, all flags false, and both ids unset.
        _bbAttributes.setInteger("ColumnNumber", 0);
        _bbAttributes.setBoolean("IsRequired", false);
        _bbAttributes.setId("LayoutId", Id.UNSET_ID);
        _bbAttributes.setBoolean("ManuallyAddedInd", false);
        _bbAttributes.setBoolean("MinimizedInd", false);
        _bbAttributes.setId("ModuleId", Id.UNSET_ID);
        _bbAttributes.setInteger("Position", 0);
    }

    public Id getModuleId()
    {
        return _bbAttributes.getSafeId("ModuleId");
    }

    public void setModuleId(final Id id)
    {
        _bbAttributes.setId("ModuleId", id);
    }

    public Id getLayoutId()
    {
        return _bbAttributes.getSafeId("LayoutId");
    }

    public void setLayoutId(final Id id)
    {
        _bbAttributes.setId("LayoutId", id);
    }

    public int getColumnNumber()
    {
        // The setters do no range check, so any int is stored as given.
        return _bbAttributes.getSafeInteger("ColumnNumber");
    }

    public void setColumnNumber(final int nColumnNumber)
    {
        _bbAttributes.setInteger("ColumnNumber", nColumnNumber);
    }

    public int getPosition()
    {
        return _bbAttributes.getSafeInteger("Position");
    }

    public void setPosition(final int nPosition)
    {
        _bbAttributes.setInteger("Position", nPosition);
    }

    public boolean getManuallyAddedInd()
    {
        return _bbAttributes.getSafeBoolean("ManuallyAddedInd");
    }

    public void setManuallyAddedInd(final boolean bManuallyAddedInd)
    {
        _bbAttributes.setBoolean("ManuallyAddedInd", bManuallyAddedInd);
    }

    public boolean getMinimizedInd()
    {
        return _bbAttributes.getSafeBoolean("MinimizedInd");
    }

    public void setMinimizedInd(final boolean bMinimizedInd)
    {
        _bbAttributes.setBoolean("MinimizedInd", bMinimizedInd);
    }

    public boolean getIsRequired()
    {
        return _bbAttributes.getSafeBoolean("IsRequired");
    }

    public void setIsRequired(final boolean bln)
    {
        _bbAttributes.setBoolean("IsRequired", bln);
    }

    public boolean isRemovable()
    {
        // A required module (IsRequired true) gives false here. The default, not required, gives
        // true.
        return !getIsRequired();
    }

    public boolean isAvailable()
    {
        // A constant answer that ignores every stored field.
        return true;
    }

    public boolean isMinimized()
    {
        return getMinimizedInd();
    }

    public boolean isMinimizable()
    {
        // A constant answer: every layout entry counts as minimizable, whatever its flag says.
        return true;
    }
    
    public DataType getDataType()
    {
        return DATA_TYPE;
    }
}
