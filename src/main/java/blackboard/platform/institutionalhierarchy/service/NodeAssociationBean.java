/*
 * Holds one node association as four Ids: the associated object, its data source, the node and the
 * parent node. NodeAssociationManagerEx.loadAssociationByBatchUID returns it, and toString renders
 * it as a multi-line dump for logs.
 */
package blackboard.platform.institutionalhierarchy.service;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.util.PlatformUtil;

public class NodeAssociationBean {
	/**
	 * Built once per class and shared by all instances. toString reaches it through getDataType,
	 * so a subclass that overrides that method changes the "Object Type" line.
	 */
	private final static DataType DATA_TYPE = new DataType( NodeAssociationBean.class);
	private Id _objectId;
    private Id _dataSourceId;
    private Id _nodeId;
    private Id _parentNodeId;

    public NodeAssociationBean()
    {
        super();
    }

    public Id getObjectId() {
		return _objectId;
	}

	public void setObjectId(Id objectId) {
		this._objectId = objectId;
	}

    public void setDataSourceId( Id dataSourceId )
    {
        this._dataSourceId = dataSourceId;
    }

    public Id getDataSourceId()
    {
        return _dataSourceId;
    }	public void setNodeId( Id miNodeId )
    {
        this._nodeId = miNodeId;
    }

    public Id getNodeId()
    {
        return _nodeId;
    }	public void setParentNodeId( Id miParentNodeId )
    {
        this._parentNodeId = miParentNodeId;
    }

    public Id getParentNodeId()
    {
        return _parentNodeId;
    }
    protected DataType getDataType()
    {
        return DATA_TYPE;
    }

    /**
     * Writes a dashed rule, the type name, another rule, then one "name=value" line per field,
     * each ending in PlatformUtil.EOL(). A field that was never set prints as "null" through
     * string concatenation, for example "nodeId=null".
     */
    public String toString()
    {
        StringBuilder strMessage = new StringBuilder();
        String strLineSep = PlatformUtil.EOL();
        strMessage.append("------------------------------------------------"
                + strLineSep);
        strMessage.append(" Object Type: " + getDataType().getName() + strLineSep);
        strMessage.append("------------------------------------------------"
                + strLineSep);
        strMessage.append("objectId=" + _objectId +  strLineSep);
        strMessage.append("dataSourceId=" + _dataSourceId + strLineSep);
        strMessage.append("nodeId=" + _nodeId + strLineSep);
        strMessage.append("parentNodeId=" + _parentNodeId + strLineSep);
        return strMessage.toString();
    }

}
