/*
 * Declares how PlugIn properties map to columns of the plugins table, in one shared DbObjectMap.
 * PlugInDbLoaderImpl builds its select queries on this map. Every mapping is added in the static
 * initializer, so the map is complete once the class is initialized. Enumerated properties are
 * stored as single-letter codes through bound enum mappings.
 */
package blackboard.platform.plugin.impl;

import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.ClobMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.JavaEnumMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugIn.DeployType;
import blackboard.platform.plugin.PlugIn.ListenerAvailability;

public class PlugInDbMap {
  /**
   * MAP is one mutable object shared by every user of the class. Adding or removing a mapping here
   * changes all queries built on it.
   */
  public static final DbObjectMap MAP =
            new DbBbObjectMap(PlugIn.class, "plugins" ); 
    
    static
    {
            // Only the id mapping, on column pk1, uses Use.OUTPUT and Use.NONE. Every other
            // mapping uses Use.INPUT for both.
            MAP.addMapping(new IdMapping("id", PlugIn.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
            MAP.addMapping(new StringMapping("Name", "name", Use.INPUT, Use.INPUT, false, true));
            MAP.addMapping(new StringMapping("Handle", "handle", Use.INPUT, Use.INPUT, false));
            MAP.addMapping(new StringMapping("VendorId","vendor_id", Use.INPUT, Use.INPUT, false));
            MAP.addMapping(new StringMapping("VendorName", "vendor_name", Use.INPUT, Use.INPUT, false, true));
            MAP.addMapping(new StringMapping("VendorURL", "vendor_url", Use.INPUT, Use.INPUT, false));
            MAP.addMapping(new ClobMapping("VendorDescription", "vendor_description", Use.INPUT, Use.INPUT, false, true));
            MAP.addMapping(new StringMapping("Description", "description", Use.INPUT, Use.INPUT, false, true));
            MAP.addMapping(new StringMapping("DefaultLocale", "default_locale", Use.INPUT, Use.INPUT, false));

            MAP.addMapping(new StringMapping("HttpActionConfig", "action_http_config", Use.INPUT, Use.INPUT, false));
            MAP.addMapping(new StringMapping("HttpActionRemove", "action_http_remove", Use.INPUT, Use.INPUT, false));
            // One Version property is spread over five columns: major, minor, patch, prerelease
            // and build metadata.
            MAP.addMapping(new VersionMapping("Version", "version_major","version_minor", "version_patch", "version_prerelease", "version_build_metadata", Use.INPUT, Use.INPUT, false));
            MAP.addMapping(new ClobMapping("PermissionsString", "permissions", Use.INPUT, Use.INPUT, false, true));
            MAP.addMapping(new BooleanMapping("LegacyUi","legacy_ui_ind", Use.INPUT, Use.INPUT, false));
            MAP.addMapping(new BooleanMapping("Hidden","hidden_ind", Use.INPUT, Use.INPUT, false));
            MAP.addMapping(new BooleanMapping("Signed","signed_ind", Use.INPUT, Use.INPUT, false));
            // The listener flag is mapped over the full set of ListenerAvailability values.
            MAP.addMapping(new JavaEnumMapping("Listener","listener_flag", Use.INPUT, Use.INPUT, ListenerAvailability.values()));

         /*
           * Mapping for statuses 
           */                        
          BbEnumMapping STATUS_MAPPING = new BbEnumMapping("Status", "available_flag", Use.INPUT, Use.INPUT, false);
          STATUS_MAPPING.bind(PlugIn.Status.AVAILABLE,"Y");
          STATUS_MAPPING.bind(PlugIn.Status.UNAVAILABLE,"N");
          STATUS_MAPPING.bind(PlugIn.Status.INACTIVE,"I");
          STATUS_MAPPING.bind(PlugIn.Status.CORRUPT,"C");
          STATUS_MAPPING.setDefault(PlugIn.Status.DEFAULT);
          MAP.addMapping(STATUS_MAPPING);
          
        /*
         * Mapping for deploy types 
         */                        
          BbEnumMapping DEPLOY_TYPE_MAPPING = new BbEnumMapping("DeployType", "deploy_type", Use.INPUT, Use.INPUT, false);
          // These codes live in the deploy_type column, separate from available_flag. The N used
          // here for NET_WEBAPP therefore does not clash with the N used for UNAVAILABLE.
          DEPLOY_TYPE_MAPPING.bind(DeployType.JAVA_WEBAPP,"J");
          DEPLOY_TYPE_MAPPING.bind(DeployType.JAVA_EXT_WEBAPP,"X");
          DEPLOY_TYPE_MAPPING.bind(DeployType.NET_WEBAPP,"N");
          DEPLOY_TYPE_MAPPING.setDefault(DeployType.DEFAULT);
          MAP.addMapping(DEPLOY_TYPE_MAPPING);
    }
}
