/*
 * Persistent model of a group of tabs, mapped to the tab_group table and cached. Getters for the
 * flags and text pass each field through IdentifiableUtil.getSafeValue. getDisplayLabel turns the
 * stored label into display text through the tab bundle and then a resolver. TabGroupControl reads
 * isEnabled and isRestrictToRoles to decide which groups a user or role sees.
 */
package blackboard.data.navigation;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.IdentifiableUtil;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Cacheable;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.InsertUse;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;
import blackboard.platform.common.instrument.BundleStringResolver;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.StringUtil;
import blackboard.util.resolver.Resolver;

import java.io.Serializable;
import java.util.Calendar;

@Cacheable
@Table("tab_group")
public class TabGroup extends AbstractIdentifiable implements Serializable
{
    public static final DataType DATA_TYPE = new DataType(TabGroup.class);

    public static final String RESOURCE_BUNDLE = "tab";

    /** Enabled or disabled */
    private static final String ENABLED_FIELD = "enabled_ind";
    /**
     * None of the mapped fields has an initializer, so a newly built group starts with every value
     * null until it is set or loaded.
     */
    @Column(ENABLED_FIELD)
    private Boolean _enabled;
    
    private static final String POSITION_FIELD = "position";
    /**
     * Ordering position, unboxed to a primitive by getPosition.
     */
    @Column(POSITION_FIELD)
    private Integer _position;

    private static final String LABEL_FIELD = "label";
    @Column(value = LABEL_FIELD, multiByte = true)
    private String _label;

    private static final String EXT_REF_FIELD = "ext_ref";
    @Column(value = EXT_REF_FIELD, multiByte = true)
    private String _extRef;

    private static final String ALLOW_ADD_PERSONAL_TAB_IND_DB_FIELD = "allow_add_personal_tab_ind";
    /**
     * This flag and the next say whether personal tabs and system tabs may be added to this group.
     * Both are unboxed to primitives by their getters.
     */
    @Column(ALLOW_ADD_PERSONAL_TAB_IND_DB_FIELD)
    private Boolean _allowAddPersonalTab;

    private static final String ALLOW_ADD_SYSTEM_TAB_IND_DB_FIELD = "allow_add_system_tab_ind";
    @Column(ALLOW_ADD_SYSTEM_TAB_IND_DB_FIELD)
    private Boolean _allowAddSystemTab;
    
    private static final String RESTRICT_TO_ROLES_DB_FIELD = "restrict_to_roles";
    /**
     * When true, TabGroupControl shows the group only to the institution roles linked to it
     * through TabGroupInstRoles.
     */
    @Column(RESTRICT_TO_ROLES_DB_FIELD)
    private Boolean _restrictToRoles;

    private static final String CREATED_DATE_FIELD = "dtcreated";
    /**
     * Excluded from both insert and update, so values passed to setCreationDate are not written by
     * this mapping. The modified date below is handled the same way.
     */
    @InsertUse(Use.None)
    @UpdateUse(Use.None)
    @Column(CREATED_DATE_FIELD)
    private Calendar _creationDate;

    private static final String MODIFIED_DATE_FIELD = "dtmodified";
    @InsertUse(Use.None)
    @UpdateUse(Use.None)
    @Column(MODIFIED_DATE_FIELD)
    private Calendar _modifiedDate;
    

    
  public boolean isAllowAddPersonalTab() {
    return IdentifiableUtil.getSafeValue(_allowAddPersonalTab, Boolean.class).booleanValue();
  }

  public void setAllowAddPersonalTab(Boolean allowAddPersonalTab) {
    _allowAddPersonalTab = allowAddPersonalTab;
  }
    
  public boolean isAllowAddSystemTab() {
    return IdentifiableUtil.getSafeValue(_allowAddSystemTab, Boolean.class).booleanValue();
  }

  public void setAllowAddSystemTab(Boolean allowAddSystemTab) {
    _allowAddSystemTab = allowAddSystemTab;
  }
  
  /**
     * Gets the _enabled
     * @return the _enabled
     */
    public boolean isEnabled()
    {
        return IdentifiableUtil.getSafeValue(_enabled, Boolean.class).booleanValue();
    }

    /**
     * Sets the _enabled
     * @param enabled The _enabled to set
     */
    public void setEnabled(Boolean enabled)
    {
        _enabled = enabled;
    }

    /**
     * Gets the _label
     * @return the _label
     */
    public String getLabel()
    {
        return IdentifiableUtil.getSafeValue(_label, String.class);
    }

    /**
     * Returns localized display text, whereas getLabel returns the raw stored value.
     */
    public String getDisplayLabel()
    {
        String persistentLabel = getLabel();

        BbResourceBundle bundle =
           BundleManagerFactory.getInstance().getBundle(TabGroup.RESOURCE_BUNDLE);
        // The stored label is first used as a key in the tab bundle.
        String label = bundle.getStringWithFallbackLocale(persistentLabel,
                                                          true, true);

        if ( StringUtil.isEmpty(label) ) {
           // If the bundle gives nothing, a base resolver is fetched, a BundleStringResolver is
           // registered on it, and it is asked to resolve the stored label.
           Resolver resolver = Resolver.getBaseResolver();
           resolver.registerResolverComponent(new BundleStringResolver(null));
           label = resolver.resolve(persistentLabel, false, false);
        }
        // If neither lookup produces text, the raw stored label is shown.
        return StringUtil.notEmpty(label) ? label : persistentLabel;
    }

    /**
     * Sets the _label
     * @param label The _label to set
     */
    public void setLabel(String label)
    {
        _label = label;
    }

    /**
     * Gets the _position
     * @return the _position
     */
    public int getPosition()
    {
        return IdentifiableUtil.getSafeValue(_position, Integer.class).intValue();
    }
    /**
     * Sets the _position
     * @param position The _position to set
     */
    public void setPosition(Integer position)
    {
        this._position = position;
    }

    /**
     * Gets the _extRef
     * @return the _extRef
     */
    public String getExtRef()
    {
        return IdentifiableUtil.getSafeValue(_extRef, String.class);
    }

    /**
     * Sets the _extRef
     * @param extRef The _extRef to set
     */
    public void setExtRef(String extRef)
    {
        _extRef = extRef;
    }

    public Calendar getCreationDate() {
        return _creationDate;
    }

    public void setCreationDate(Calendar date) {
        _creationDate = date;
    }

    public Calendar getModifiedDate() {
        return _modifiedDate;
    }

    public void setModifiedDate(Calendar date) {
        _modifiedDate = date;
    }

    /**
     * Returns a Boolean rather than a boolean. TabGroupControl unboxes it directly in its if
     * conditions.
     */
    public Boolean isRestrictToRoles() {
        return IdentifiableUtil.getSafeValue(_restrictToRoles, Boolean.class);
    }

    public void setRestrictToRoles(Boolean restrictToRoles) {
        _restrictToRoles = restrictToRoles;
    }
    
    
}
