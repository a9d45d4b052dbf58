/*
 * Builds the single mapping between VirtualHost attributes and the columns of bb_instance_host,
 * once when the class loads, and the host loader and persister build all their queries from it.
 * Each entry pairs an attribute name with a column and a mapping type, and the names must match
 * the keys that VirtualHost stores.
 */
package blackboard.platform.vxi.persist.impl;

import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.vxi.data.VirtualHost;
import blackboard.platform.vxi.data.VirtualInstallation;

/**
 * The Mapping object for virtual hosts.
 *
 */
public class VirtualHostDbMap {

    /**
     * Database mapping for Virtual Host objects.
     */
    public static final DbObjectMap MAP;

    static {
        MAP = new DbBbObjectMap(VirtualHost.class, "bb_instance_host");

        // pk1 is marked OUTPUT for the first use and NONE for the second, while every other column
        // here is INPUT for both. The persister checks that the id is valid after an insert.
        MAP.addMapping(new IdMapping("id", VirtualHost.DATA_TYPE, "pk1",
                Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
        MAP.addMapping(new StringMapping("Description", "description",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
        MAP.addMapping(new StringMapping("HostName", "hostname",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));
        MAP.addMapping(new BooleanMapping("DefaultInd", "default_ind",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));
        MAP.addMapping(new BooleanMapping("OnlineInd", "online_ind",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));
        // Holds the owning installation's id in bb_instance_pk1, typed with
        // VirtualInstallation.DATA_TYPE rather than VirtualHost's own type.
        MAP.addMapping(new IdMapping("VirtualInstallationId", VirtualInstallation.DATA_TYPE, "bb_instance_pk1",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    }

}
