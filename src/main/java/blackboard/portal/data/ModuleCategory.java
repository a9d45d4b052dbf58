package blackboard.portal.data;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.StringUtil;

/**
 * This object contains information about the list view groupings of modules. 
 * When viewing the module list in either a page or a course, you may categorize the
 * modules together. This is used purely for display purposes, and allows you to maintain the
 * module list in a more organized manner.
 * 
 */
@Table(value = "module_category")
public class ModuleCategory extends AbstractIdentifiable
{
    public static final DataType DATA_TYPE = new DataType(ModuleCategory.class);

    /**
     * The def names must stay equal to the ModuleCategoryDef constants, which name these
     * attributes; multiByte marks the label column as holding multibyte text.
     */
    @Column(value = "category_label", def = "CategoryLabel", multiByte = true)
    private String _categoryLabel;

    @Column(value = "display_order", def = "DisplayOrder")
    private Integer _displayOrder;

    /**
     * Returns the categoryLabel specified for this object.
     * @return The categoryLabel.
     */
    public String getCategoryLabel() 
    {
        return _categoryLabel;
    }

    /**
     * Specifies a category label for this object.
     * @param categoryLabel The categoryLabel to set for this object.
     */
    public void setCategoryLabel(String categoryLabel) 
    {
        _categoryLabel = categoryLabel;
    }

    /**
     * Retrieves the localized category label string from the portal_view bundle.
     * Note that if no category label is found in the bundle, then this method will
     * simply return the value parsed from the database.
     * @return The localized category label.
     */
    public String getDisplayLabel()
    {
        // A null or empty label skips the bundle and is returned as it is; otherwise the label is
        // a key in the portal_view bundle.
        return StringUtil.notEmpty(_categoryLabel) ? BundleManagerFactory.getInstance().getBundle("portal_view").getString(_categoryLabel) : _categoryLabel;
    }

    /**
     * Returns the displayOrder specified for this object.
     * @return The displayOrder.
     */
    public Integer getDisplayOrder() 
    {
        return _displayOrder;
    }

    /**
     * Specifies a display order for this object.
     * @param displayOrder The displayOrder to set for this object.
     */
    public void setDisplayOrder(Integer displayOrder) 
    {
        _displayOrder = displayOrder;
    }

    /**
     * Returns the ID of this object, as an external string.
     * @return The external ID.
     */
    public String getExternalCategoryId()
    {
        // Throws if the Id has not been assigned, since getId() would return null here.
        return getId().toExternalString();
    }

    /**
     * Returns the data type for this module category.
     * @return DataType
     */
    @Override
    public DataType getDataType()
    {
        return DATA_TYPE;
    }
}
