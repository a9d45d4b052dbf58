/*
 * Holds a module's stored settings in named attributes: a module id, a portal viewer id, a folder
 * name and an ExtraInfo object. The no-argument constructor seeds each key, and the copy
 * constructor builds on it to duplicate another record.
 */
package blackboard.portal.data;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * Settings of a module, kept per module (no viewer) or per module and viewer (personalised).
 */
public class PortalExtraInfo
    extends BbObject
{
    private static final long serialVersionUID = 2164723052810823458L;

    public static final DataType DATA_TYPE = new DataType(PortalExtraInfo.class);

    public PortalExtraInfo()
    {
        _bbAttributes.setId("ModuleId", Id.UNSET_ID);
        _bbAttributes.setId("PortalViewerId", Id.UNSET_ID);
        _bbAttributes.setString("FolderName", null);
        // Each new record gets its own empty ExtraInfo, so getExtraInfo returns an object until
        // setExtraInfo is handed something else.
        _bbAttributes.setObject("ExtraInfo", new ExtraInfo());
    }

    /**
     * A copy of the given settings, with its own ExtraInfo and no id, for another viewer.
     */
    public PortalExtraInfo(final PortalExtraInfo source)
    {
        // Runs the seeding constructor first so every key exists before the copied values
        // overwrite them; the source's id is not copied.
        this();
        setModuleId(source.getModuleId());
        setPortalViewerId(source.getPortalViewerId());
        setFolderName(source.getFolderName());
        // Copies ExtraInfo by writing it to its external string and parsing that back, so the two
        // records do not share one object. The viewer id above is copied as is, and the caller
        // changes it with setPortalViewerId.
        setExtraInfo(ExtraInfo.fromExternalString(source.getExtraInfo().toExternalString()));
    }

    public Id getModuleId()
    {
        return _bbAttributes.getSafeId("ModuleId");
    }

    public void setModuleId(final Id id)
    {
        _bbAttributes.setId("ModuleId", id);
    }

    public Id getPortalViewerId()
    {
        return _bbAttributes.getSafeId("PortalViewerId");
    }

    public void setPortalViewerId(final Id id)
    {
        _bbAttributes.setId("PortalViewerId", id);
    }

    /**
     * Uses plain getString rather than a safe variant and returns the stored value, which is null
     * for a new record.
     */
    public String getFolderName()
    {
        return _bbAttributes.getString("FolderName");
    }

    public void setFolderName(final String folderName)
    {
        _bbAttributes.setString("FolderName", folderName);
    }

    public ExtraInfo getExtraInfo()
    {
        return (ExtraInfo) _bbAttributes.getObject("ExtraInfo");
    }

    public void setExtraInfo(final ExtraInfo extraInfo)
    {
        _bbAttributes.setObject("ExtraInfo", extraInfo);
    }

    @Override
    public DataType getDataType()
    {
        return DATA_TYPE;
    }
}
