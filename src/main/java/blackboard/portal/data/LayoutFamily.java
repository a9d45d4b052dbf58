package blackboard.portal.data;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.navigation.Tab;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Cacheable;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

import java.util.Arrays;
import java.util.List;

/**
 * Each row of layout_family is one layout attached to a tab; fields map to columns through the
 * annotations, so renaming a column value breaks persistence.
 */
@Cacheable
@Table(value = "layout_family")
public class LayoutFamily extends AbstractIdentifiable {

    public final static DataType DATA_TYPE = new DataType(LayoutFamily.class);

    /**
     * Enum type for layout family type
     */
    @EnumValueMapping(values = { "C", "U", "A", "1" })
    public static enum Type {
        // The constructor argument is the column count for the type, so COURSE and LAYOUT_3COL
        // both report 3 while their stored codes differ.
        COURSE(3),
        LAYOUT_3COL(3),
        LAYOUT_2COL(2),
        LAYOUT_1COL(1);

        public final static Type DEFAULT = LAYOUT_3COL;

        private final int _intValue;

        private Type(int val) { this._intValue = val; }

        public int getIntValue() { return _intValue; };
    }

    /**
     * Codes pair by position: ALLCOLUMNS is "A", CONTENTCOLUMNS is "C".
     */
    @EnumValueMapping(values = { "A", "C" })
    public static enum Header
    {
        ALLCOLUMNS,
        CONTENTCOLUMNS;

        public static final Header DEFAULT = ALLCOLUMNS;
    }

    /**
     * Same positional code pairing as Header, so both enums must keep their constants in the same
     * order.
     */
    @EnumValueMapping(values = { "A", "C" })
    public static enum Footer
    {
        ALLCOLUMNS,
        CONTENTCOLUMNS;

        public static final Footer DEFAULT = ALLCOLUMNS;
    }


    /**
     * No number of layout columns should exceed this number
     */
    public final static int MAX_COLUMN_NUMBER = 3;

    /**
     * New instances start as the three column layout until a type is set.
     */
    @Column(value = "layout_family_type")
    private Type layoutFamilyType = Type.DEFAULT;

    @Column(value = "tab_pk1")
    @RefersTo(Tab.class)
    private Id tabId;

    @Column(value = "customizable_ind")
    private boolean customizable = true;

    @Column(value = "header_module_pk1")
    @RefersTo(Module.class)
    private Id headerModuleId;

    @Column(value = "header_width")
    private Header headerWidth = Header.DEFAULT;

    @Column(value = "footer_module_pk1")
    @RefersTo(Module.class)
    private Id footerModuleId;

    @Column(value = "footer_width")
    private Footer footerWidth = Footer.DEFAULT;

    /**
     * Only three top module columns exist, matching MAX_COLUMN_NUMBER; raising that constant
     * without adding a field and switch cases leaves the extra columns unsupported.
     */
    @Column(value = "column1_top_module_pk1")
    @RefersTo(Module.class)
    private Id column1TopModuleId;

    @Column(value = "column2_top_module_pk1")
    @RefersTo(Module.class)
    private Id column2TopModuleId;

    @Column(value = "column3_top_module_pk1")
    @RefersTo(Module.class)
    private Id column3TopModuleId;

    /**
     * Tab ID the layout family belongs to
     *
     * @return Tab ID
     */
    public Id getTabId() {
        return tabId;
    }

    /**
     * Set the tab ID the layout family belongs to
     *
     * @param id Tab ID
     */
    public void setTabId(Id id) {
        this.tabId = id;
    }

    /**
     * Header module ID. If Id.UNSET_ID, there is no header module. Otherwise, there is header module of the returned
     * module ID.
     *
     * @return module ID of header module
     */
    public Id getHeaderModuleId() {
        return headerModuleId;
    }

    /**
     * Set header module ID. If Id.UNSET_ID, there is no header module. Otherwise, there is header module of specified
     * module ID.
     *
     * @param id Id of header module
     */
    public void setHeaderModuleId(Id id) {
        headerModuleId = id;
    }

    /**
     * Layout family footer module ID. If Id.UNSET_ID, there is no footer module. Otherwise, there is footer module of
     * the returned module ID.
     *
     * @return footer module ID
     */
    public Id getFooterModuleId() {
        return footerModuleId;
    }

    /**
     * Set footer module ID. If Id.UNSET_ID, there is no footer module. Otherwise, there is footer module of specified
     * module ID.
     *
     * @param id footer module ID
     */
    public void setFooterModuleId(Id id) {
        footerModuleId = id;
    }

    /**
     * Lists of top module IDs of all columns. In list, the order elements are 1st column top module ID, 2nd column
     * top module ID, and 3rd column top module ID. If an element in list is Id.UNSET_ID, the column does not have
     * top module. Otherwise, the column has a top module of specified module ID.
     *
     * <P>Note: In the list, order of elements are always fixed as { column 1 top module ID, column 2 module ID,
     * column 3 module ID }. In addition, size of list is always LayoutFamily.MAX_COLUMN_NUMBER.</P>
     *
     * @return A list of top module IDs of all columns
     */
    public List<Id> getColumnTopModuleIds() {
        // Always three elements in column order, and entries may be null when a column was never
        // set; the list is fixed size, so add and remove throw.
        return Arrays.asList(column1TopModuleId, column2TopModuleId, column3TopModuleId);
    }

    /**
     * Top module ID of specified column. If the returned module ID is Id.UNSET_ID, then that column does not have
     * top module. Otherwise, the column has a top module of that module ID.
     *
     * @param column Column number starting from 1. Value ranges from 1 to
     *        LayoutFamily.MAX_COLUMN_NUMBER
     * @return top module ID of specified column
     */
    public Id getColumnTopModuleId(int column) {
        switch(column) {
        case 1 : return column1TopModuleId;
        case 2 : return column2TopModuleId;
        case 3 : return column3TopModuleId;
        // Out of range columns, including 0 and negatives, read as having no top module rather
        // than failing.
        default: return Id.UNSET_ID;
        }
    }

    /**
     * Set top module of specified column. If set to Id.UNSET_ID, then that column does not have top module.
     *
     * @param moduleId Top module ID of that specified column
     * @param column Column number starting from 1. Value ranges from 1 to
     *        LayoutFamily.MAX_COLUMN_NUMBER
     */
    public void setColumnTopModuleId(Id moduleId, int column) {
        switch(column) {
        case 1 : column1TopModuleId = moduleId; break;
        case 2 : column2TopModuleId = moduleId; break;
        case 3 : column3TopModuleId = moduleId; break;
        // Out of range columns are silently ignored, so a bad column number loses the value
        // without any error.
        default: break;
        }
    }

    /**
     * Type of this layout family
     *
     * @return Layout Family type
     */
    public Type getLayoutFamilyType() {
        return layoutFamilyType;
    }

    /**
     * Set layout family type
     *
     * @param type layout family type
     */
    public void setLayoutFamilyType(Type type) {
        layoutFamilyType = type;
    }

    /**
     * Get Layout Family header width
     *
     * @deprecated
     */
    @Deprecated
    public Header getHeaderWidth() {
       return headerWidth;
    }

    /**
     * Set Layout Family header width
     *
     * @deprecated
     */
    @Deprecated
    public void setHeaderWidth(Header header) {
       this.headerWidth = header;
    }

    /**
     * Get Layout Family footer width
     *
     * @deprecated
     */
    @Deprecated
    public Footer getFooterWidth() {
       return footerWidth;
    }

    /**
     * Set Layout Family footer width
     */
    @Deprecated
    public void setFooterWidth(Footer footer) {
       this.footerWidth = footer;
    }

    /**
     * Defaults to true for new instances.
     */
    public boolean getCustomizableInd() {
        return(customizable);
    }

    public void setCustomizableInd(boolean customizable) {
        this.customizable = customizable;
    }
}
