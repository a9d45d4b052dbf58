/*
 * Builds, once at class load, the mapping between BrandAssociation properties and the brands table
 * that every query in BrandAssociationDbLoaderImpl runs against. The first string of each mapping
 * is the name the loader filters on and the second is the column, so renaming a name breaks the
 * matching addWhere or criteria call.
 */
package blackboard.portal.persist.impl;

import blackboard.data.role.PortalRole;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.portal.data.BrandAssociation;
import blackboard.portal.data.PortalBranding;

public class BrandAssociationDbMap
{

    public static final DbObjectMap MAP;

    static
    {
        MAP = new DbBbObjectMap(BrandAssociation.class, "brands");
        // pk1 is flagged as the key, with use OUTPUT on insert and NONE on update.
        MAP.addMapping(new IdMapping("id", BrandAssociation.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
        MAP.addMapping(new IdMapping("PortalBranding", PortalBranding.DATA_TYPE, "virtual_hosts_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
        MAP.addMapping(new IdMapping("PortalRole", PortalRole.DATA_TYPE, "institution_roles_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
        MAP.addMapping(new StringMapping("Hostname", "hostname", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
        MAP.addMapping(new BooleanMapping("AvailableInd", "available_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    }
}
