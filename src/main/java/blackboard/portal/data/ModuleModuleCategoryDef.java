/*
 * Property names that ModuleModuleCategory's column annotations use as their def values.
 */
package blackboard.portal.data;

import blackboard.data.IdentifiableDef;

public interface ModuleModuleCategoryDef extends IdentifiableDef
{
     /**
      * Constant identifies column.
      */
     public static final String CATEGORY_ID = "CategoryId";
     public static final String MODULE_ID = "ModuleId";
     public static final String CATEGORY_LABEL = "CategoryLabel";
}
