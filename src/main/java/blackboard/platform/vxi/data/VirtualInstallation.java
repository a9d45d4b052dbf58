/*
 * Describes one virtual installation and the database connection settings used to reach it, kept
 * as named attributes in the inherited _bbAttributes store. Each accessor reads or writes one key,
 * using the names that VirtualInstallationDef lists and that VirtualInstallationDbMap ties to
 * columns of bb_instance. The constructor gives every key a starting value so later reads find it.
 * DbInstanceType and the three count keys have no entry in that map.
 */
package blackboard.platform.vxi.data;

import blackboard.data.BbObject;
import blackboard.persist.DataType;

public class VirtualInstallation extends BbObject {
    private static final long serialVersionUID = 5803820996792759456L;

    /**
     * Shared type tag for installations; VirtualInstallationDbMap uses it for the pk1 mapping, and
     * VirtualHostDbMap uses it for the bb_instance_pk1 column that links a host to its
     * installation.
     */
    public static final DataType DATA_TYPE = new DataType(VirtualInstallation.class);

    /**
     * Strings start null, flags false and both ports 0. The connection pool bounds start at 1 and
     * 10, and the course, host name and user counts start null rather than 0.
     */
    public VirtualInstallation() {
        _bbAttributes.setString("Bbuid", null);
        _bbAttributes.setString("DbHost", null);
        _bbAttributes.setString("DbPass", null);
        _bbAttributes.setInteger("DbPort", 0);
        _bbAttributes.setString("DbType", null);
        _bbAttributes.setString("DbUser", null);
        _bbAttributes.setString("Description", null);
        _bbAttributes.setString("Name", null);
        _bbAttributes.setString("DbInstanceType", null);
        _bbAttributes.setString("DbInstance", null);
        _bbAttributes.setBoolean("Remote", false);
        _bbAttributes.setBoolean("OnlineInd", false);
        _bbAttributes.setInteger("StatDbPort", 0);
        _bbAttributes.setString("StatDbPass", null);
        _bbAttributes.setString("StatDbHost", null);
        _bbAttributes.setBoolean("StatEnabledInd", false);
        _bbAttributes.setInteger("MinConnPoolSize", 1);
        _bbAttributes.setInteger("MaxConnPoolSize", 10);
        _bbAttributes.setInteger("courseCount", null);
        _bbAttributes.setInteger("hostnameCount", null);
        _bbAttributes.setInteger("userCount", null);
    }

    // Virtual Installation Online Indicator
    public boolean getOnlineIndicator() {
        return _bbAttributes.getSafeBoolean("OnlineInd");
    }

    public void setOnlineIndicator(boolean val) {
        _bbAttributes.setBoolean("OnlineInd", val);
    }

    // Virtual Installation Bbuid
    public String getBbUid() {
        return _bbAttributes.getSafeString("Bbuid");
    }

    public void setBbUid(String bbuid) {
        _bbAttributes.setString("Bbuid", bbuid);
    }

    // Virtual Installation Remote Indicator
    public Boolean getIsRemote() {
        // Declared with the wrapper type Boolean, unlike the primitive boolean used by the other
        // flag getters, while its setter still takes a primitive.
        return _bbAttributes.getSafeBoolean("Remote");
    }

    public void setIsRemote(boolean bIsRemote) {
        _bbAttributes.setBoolean("Remote", bIsRemote);
    }

    // Virtual Installation Name
    public String getName() {
        return _bbAttributes.getSafeString("Name");
    }

    public void setName(String name) {
        _bbAttributes.setString("Name", name);
    }

    // Virtual Installation DbType
    public String getDbType() {
        // Reads with getString rather than getSafeString, unlike most getters here; the
        // constructor stores null under this key.
        return _bbAttributes.getString("DbType");
    }

    public void setDbType(String dbType) {
        _bbAttributes.setString("DbType", dbType);
    }

    // Virtual Installation DbHost
    public String getDbHost() {
        return _bbAttributes.getSafeString("DbHost");
    }

    public void setDbHost(String dbHost) {
        _bbAttributes.setString("DbHost", dbHost);
    }

    // Virtual Installation Db Port Number
    public int getDbPort() {
        return _bbAttributes.getSafeInteger("DbPort");
    }

    /**
     * Overloaded with an int version below; this one accepts a boxed Integer and hands it to
     * setInteger unchanged.
     */
    public void setDbPort(Integer port) {
        _bbAttributes.setInteger("DbPort", port);
    }

    public void setDbPort(int port) {
        _bbAttributes.setInteger("DbPort", port);
    }

    /**
     * The pool bounds have only Integer setters. Until one is called, the constructor's values
     * apply: 1 for the minimum and 10 for the maximum.
     */
    public void setMinConnPoolSize(Integer minconnpoolsize) {
        _bbAttributes.setInteger("MinConnPoolSize", minconnpoolsize);
    }

    public int getMinConnPoolSize() {
        return _bbAttributes.getSafeInteger("MinConnPoolSize");
    }

    public void setMaxConnPoolSize(Integer maxconnpoolsize) {
        _bbAttributes.setInteger("MaxConnPoolSize", maxconnpoolsize);
    }

    public int getMaxConnPoolSize() {
        return _bbAttributes.getSafeInteger("MaxConnPoolSize");
    }

    // Virtual Installation DbUser
    public String getDbUser() {
        return _bbAttributes.getSafeString("DbUser");
    }

    public void setDbUser(String dbUser) {
        _bbAttributes.setString("DbUser", dbUser);
    }

    // Virtual Installation DbPass
    public String getDbPass() {
        return _bbAttributes.getSafeString("DbPass");
    }

    public void setDbPass(String dbPass) {
        _bbAttributes.setString("DbPass", dbPass);
    }

    // Virtual Installation DbInstanceType and DbInstance
    public String getDbInstanceType() {
        // Like getDbType, this reads with the plain getString; the constructor seeds null for this
        // key.
        return _bbAttributes.getString("DbInstanceType");
    }

    public String getDbInstance() {
        return _bbAttributes.getSafeString("DbInstance");
    }

    // Virtual Installation statistic Db instance, read from DbInstance
    public String getStatisticDbInstance() {
        return _bbAttributes.getSafeString("DbInstance");
    }

    public void setDbInstance(String dbInstance) {
        _bbAttributes.setString("DbInstance", dbInstance);
    }

    public void setDbInstanceType(String dbInstanceType) {
        _bbAttributes.setString("DbInstanceType", dbInstanceType);
    }

    // Virtual Installation Description
    public String getDescription() {
        return _bbAttributes.getSafeString("Description");
    }

    public void setDescription(String description) {
        _bbAttributes.setString("Description", description);

    }

    // get Statistic Database Pass
    public String getStatDbPass(){
        return _bbAttributes.getSafeString("StatDbPass");
    }

    public void setStatDbPass(String dbPass){
        _bbAttributes.setString("StatDbPass", dbPass);
    }

    // get Statistic Database Host
    public String getStatDbHost(){
        // Uses plain getString, while the password getter above uses getSafeString.
        return _bbAttributes.getString("StatDbHost");
    }

    public void setStatDbHost(String dbHost){
        _bbAttributes.setString("StatDbHost",dbHost);
    }

    // Virtual Installation Statistic Db Port Number
    public void setStatDbPort(Integer port) {
        _bbAttributes.setInteger("StatDbPort", port);
    }

    public void setStatDbPort(int port) {
        _bbAttributes.setInteger("StatDbPort", port);
    }

    public int getStatDbPort() {
        return _bbAttributes.getSafeInteger("StatDbPort");
    }

    // Virtual Installation Statistic Db Indicator
    public boolean getStatIsEnabled() {
        return _bbAttributes.getSafeBoolean("StatEnabledInd");
    }

    public void setStatIsEnabled(boolean val) {
        _bbAttributes.setBoolean("StatEnabledInd", val);
    }

    // Host Count, The number of hostname entries
    public int getHostCount() {
        return _bbAttributes.getInteger("hostnameCount");
    }

    public void setHostCount(int hostCount) {
        _bbAttributes.setInteger("hostnameCount", hostCount);
    }

    // Course Count, The number of course entries
    public int getCourseCount() {
        return _bbAttributes.getInteger("courseCount");
    }

    public void setCourseCount(int courseCount) {
        _bbAttributes.setInteger("courseCount", courseCount);
    }

    public int getUserCount() {
        return _bbAttributes.getInteger("userCount");
    }

    public void setUserCount(int userCount) {
        _bbAttributes.setInteger("userCount", userCount);
    }


    // Id in its external string form
    public String getPkId() {
        return getId().toExternalString();
    }

    /**
     * Returns the same shared DATA_TYPE constant that the id mappings in both map classes
     * reference.
     */
    @Override
    public DataType getDataType() {
        return DATA_TYPE;
    }

}
