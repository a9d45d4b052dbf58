/*
 * Holds one virtual host record as named attributes in the inherited _bbAttributes store: a host
 * name, a description, online and default flags, and the id of the virtual installation it belongs
 * to. Each getter or setter reads or writes a single key. Those keys must match the attribute
 * names in VirtualHostDbMap, because the loader and persister move values between this object and
 * bb_instance_host through those names.
 */
package blackboard.platform.vxi.data;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

public class VirtualHost extends BbObject {
    private static final long serialVersionUID = -3160098385728835875L;

    /**
     * Shared type tag for hosts; VirtualHostDbMap uses it to type the pk1 id mapping.
     */
    public static final DataType DATA_TYPE = new DataType(VirtualHost.class);

    /**
     * Seeds every key before any setter runs: the strings start null, the installation id starts
     * as Id.UNSET_ID, and both flags start false.
     */
    public VirtualHost() {
        _bbAttributes.setString("Description", null);
        _bbAttributes.setString("HostName", null);
        _bbAttributes.setId("VirtualInstallationId", Id.UNSET_ID);
        _bbAttributes.setBoolean("OnlineInd", false);
        _bbAttributes.setBoolean("DefaultInd", false);
    }

    // Virtual Host Online Indicator
    public boolean getOnlineIndicator() {
        return _bbAttributes.getSafeBoolean("OnlineInd");
    }

    public void setOnlineIndicator(boolean val) {
        _bbAttributes.setBoolean("OnlineInd", val);
    }

    // Virtual Host Default Indicator
    public boolean getIsDefault() {
        return _bbAttributes.getSafeBoolean("DefaultInd");
    }

    public void setIsDefault(boolean val) {
        _bbAttributes.setBoolean("DefaultInd", val);
    }

    // Virtual Host Hostname
    public String getHostname() {
        return _bbAttributes.getSafeString("HostName");
    }

    public void setHostname(String vhost) {
        _bbAttributes.setString("HostName", vhost);
    }

    // Virtual Host VirtualInstallationId
    public Id getVirtualInstallationId() {
        // Returns Id.UNSET_ID until a setter or a load assigns a real id, since the constructor
        // seeds that value.
        return _bbAttributes.getId("VirtualInstallationId");
    }

    public void setVirtualInstallationId(Id virtualInstallationId) {
        _bbAttributes.setId("VirtualInstallationId", virtualInstallationId);
    }

    // Virtual Host Description
    public String getDescription() {
        return _bbAttributes.getSafeString("Description");
    }

    public void setDescription(String desc) {
        _bbAttributes.setString("Description", desc);
    }

    @Override
    public DataType getDataType() {
        return DATA_TYPE;
    }
}
