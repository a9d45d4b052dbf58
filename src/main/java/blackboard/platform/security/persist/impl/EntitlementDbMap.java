/*
 * Binds Entitlement to the entitlement table through a static map that is filled once when the
 * class loads. The loader uses it to build queries on entitlementUid, plugInId and type. The
 * loader's role join query selects exactly these five columns and unmarshals its rows with this
 * map.
 */
package blackboard.platform.security.persist.impl;

import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.JavaEnumMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.ReflectionObjectMap;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.security.Entitlement;

public class EntitlementDbMap
{

  public static final DbObjectMap MAP = new ReflectionObjectMap(Entitlement.class, "entitlement");

  static
  {
    MAP.addMapping(new IdMapping("id", Entitlement.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    MAP.addMapping(new StringMapping("entitlementUid", "entitlement_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("plugInId", PlugIn.DATA_TYPE, "plugins_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // The entitlement_type column is converted between Entitlement.Type constants and their
    // stringValues forms.
    MAP.addMapping(new JavaEnumMapping("type", "entitlement_type", Mapping.Use.INPUT, Mapping.Use.INPUT, Entitlement.Type.values(), Entitlement.Type.stringValues()));
    MAP.addMapping(new StringMapping("label", "label", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }

}
