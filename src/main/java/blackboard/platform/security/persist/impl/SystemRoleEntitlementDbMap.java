package blackboard.platform.security.persist.impl;

import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.ReflectionObjectMap;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.security.RoleEntitlement;

/**
 * Used for defining the system role entitlement's mapping to persistence.
 *
 *
 */
public class SystemRoleEntitlementDbMap
{
    /**
     * Maps RoleEntitlement onto the system_roles_entitlement table, the same table the entitlement
     * loader joins for system roles.
     */
    public static final DbObjectMap MAP = new ReflectionObjectMap(RoleEntitlement.class, "system_roles_entitlement");

    /**
     * Static block to define how we persist the object.
     */
    static
    {
        // The primary key is only read back from the database and never written from the object.
        MAP.addMapping(new IdMapping("id", RoleEntitlement.DATA_TYPE, "pk1",
            Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
        // The role column carries an extra trailing flag that the entitlement uid column does not.
        MAP.addMapping(new StringMapping("roleIdentifier", "system_role", Mapping.Use.INPUT, Mapping.Use.INPUT,
            false, true));
        // The loaders' equality and IN criteria refer to this mapping by the name
        // "entitlementUid".
        MAP.addMapping(new StringMapping("entitlementUid", "entitlement_uid",
            Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    }

}
