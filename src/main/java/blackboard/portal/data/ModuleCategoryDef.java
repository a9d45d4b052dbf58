package blackboard.portal.data;

import blackboard.data.IdentifiableDef;

/**
 * Definitions of persistable ModuleCategory attributes.
 */
public interface ModuleCategoryDef extends IdentifiableDef
{

    /**
     * Category label for the Module category
     */
    String CATEGORY_LABEL = "CategoryLabel";

    /**
     * Display order, to sort the categories
     */
    String DISPLAY_ORDER = "DisplayOrder";

}
