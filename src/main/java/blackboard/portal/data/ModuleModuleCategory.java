/*
 * Link record joining one module to one module category, mapped by annotations to the
 * module_module_category table. Each id field names its database column, the def constant from
 * ModuleModuleCategoryDef and the entity class it refers to. The values are plain fields, not
 * attribute-map entries, and both start unset.
 */
package blackboard.portal.data;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

@Table("module_module_category")
public class ModuleModuleCategory
    extends AbstractIdentifiable
{

    public static final DataType DATA_TYPE = new DataType(blackboard.portal.data.ModuleModuleCategory.class);

	/**
	 * Stored in category_pk1 and refers to a ModuleCategory.
	 */
	@Column(value = "category_pk1", def = ModuleModuleCategoryDef.CATEGORY_ID)
	@RefersTo(ModuleCategory.class)
	private Id _categoryId;
	
	/**
	 * Stored in module_pk1 and refers to a Module.
	 */
	@Column(value = "module_pk1", def = ModuleModuleCategoryDef.MODULE_ID)
	@RefersTo(Module.class)
	private Id _moduleId;

    public ModuleModuleCategory()
    {
        _categoryId = Id.UNSET_ID;
        _moduleId = Id.UNSET_ID;
    }

    public Id getCategoryId()
    {
        return _categoryId;
    }

    public void setCategoryId(Id cId)
    {
        _categoryId = cId;
    }

    public Id getModuleId()
    {
        return _moduleId;
    }

    public void setModuleId(Id mId)
    {
        _moduleId = mId;
    }

    public DataType getDataType()
    {
        return DATA_TYPE;
    }
}
