/*
 * Describes one portal module group: a portal role id, a group type and a title, all kept in the
 * inherited attribute map and given defaults in the constructor. The stored title is raw, and
 * getTitle passes it as the key to the "module_group" resource bundle. Equality and hash code rest
 * only on the object's id. The nested Type enum separates institution-role groups from the single
 * everyone group, with INST_ROLE as the default.
 */
package blackboard.portal.data;

import blackboard.base.BbEnum;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.intl.LocalizationUtil;

import java.util.Hashtable;
import java.util.Map;

public class ModuleGroup
    extends BbObject
{

    private static final long serialVersionUID = -6546935621323996658L;

    public static final DataType DATA_TYPE = new DataType(blackboard.portal.data.ModuleGroup.class);
    
    /**
     * Shared mutable static table from the strings "1" to "20" to role names: the first eight have
     * names and the rest read "Role N". Hashtable rejects null keys and values and synchronizes
     * each call.
     */
    static final public Map<String, String> DEFAULT_ROLES = new Hashtable<String, String>();
    static
    {
        DEFAULT_ROLES.put("1", "Student");
        DEFAULT_ROLES.put("2", "Faculty");
        DEFAULT_ROLES.put("3", "Staff");
        DEFAULT_ROLES.put("4", "Alumni");
        DEFAULT_ROLES.put("5", "Prospective Student");
        DEFAULT_ROLES.put("6", "Guest");
        DEFAULT_ROLES.put("7", "Other");
        DEFAULT_ROLES.put("8", "Observer");
        DEFAULT_ROLES.put("9", "Role 9");
        DEFAULT_ROLES.put("10", "Role 10");
        DEFAULT_ROLES.put("11", "Role 11");
        DEFAULT_ROLES.put("12", "Role 12");
        DEFAULT_ROLES.put("13", "Role 13");
        DEFAULT_ROLES.put("14", "Role 14");
        DEFAULT_ROLES.put("15", "Role 15");
        DEFAULT_ROLES.put("16", "Role 16");
        DEFAULT_ROLES.put("17", "Role 17");
        DEFAULT_ROLES.put("18", "Role 18");
        DEFAULT_ROLES.put("19", "Role 19");
        DEFAULT_ROLES.put("20", "Role 20");
    }
    
    public ModuleGroup()
    {
        // The role id starts unset, the type starts at Type.DEFAULT (INST_ROLE) and the title
        // starts empty.
        _bbAttributes.setId("PortalRoleId", Id.UNSET_ID);
        _bbAttributes.setBbEnum("ModuleGroupType", Type.DEFAULT);
        _bbAttributes.setString("Title", "");
    }

    public String getPersistentTitle()
    {
        // Returns the title exactly as stored, before any bundle lookup.
        return _bbAttributes.getSafeString("Title");
    }
    public String getTitle()
    {
    	// The stored title is used as a key in RESOURCE_BUNDLE, so setTitle changes the lookup
    	// key, not the displayed text.
    	return LocalizationUtil.getBundleString(RESOURCE_BUNDLE, getPersistentTitle());
    }
    
    public void setTitle(final String strTitle)
    {
        _bbAttributes.setString("Title", strTitle);
    }
    
    public Type getModuleGroupType()
    {
        return (Type)_bbAttributes.getBbEnum("ModuleGroupType");
    }

    public void setModuleGroupType(final Type eVal)
    {
        _bbAttributes.setBbEnum("ModuleGroupType", eVal);
    }

    public Id getPortalRoleId()
    {
        return _bbAttributes.getSafeId("PortalRoleId");
    }
    
    public void setPortalRoleId(final Id iPortalRoleId)
    {
        _bbAttributes.setId("PortalRoleId", iPortalRoleId);
    }
    
    public DataType getDataType()
    {
        return DATA_TYPE;
    }
    
    public int hashCode()
    {
        // Uses the same single value as equals, so the two stay consistent. If the id changes
        // while the object sits in a hash-based collection, it can no longer be found there.
        return getId().hashCode();
    }
    
    public boolean equals(Object obj)
    {
        // Any subclass instance also passes this check, and only the ids are compared.
        if (obj instanceof ModuleGroup)
        {
            blackboard.portal.data.ModuleGroup mg = (blackboard.portal.data.ModuleGroup)obj;
            return getId().equals(mg.getId());
        }
        return false;
    }

    /**
     * Type-safe enum over BbEnum with two members: a group tied to an institution role, or the
     * group for everyone.
     */
    public static final class Type extends BbEnum
    {
        public static final Type INST_ROLE = new Type("INST_ROLE");
        public static final Type EVERYONE  = new Type("EVERYONE");
        
        /**
         * Must stay after INST_ROLE. Static fields are initialized top to bottom, so an earlier
         * position would pass null to defineDefault.
         */
        public static final Type DEFAULT = (Type)defineDefault(Type.INST_ROLE);

        private Type(final String enumFieldName) { super(enumFieldName); }

        public static Type[] getValues()
        {
            return (Type[])BbEnum.getValues(blackboard.portal.data.ModuleGroup.Type.class);
        }
                          
        public static Type fromExternalString(final String externalString) throws IllegalArgumentException
        {
            // Per its signature, it throws IllegalArgumentException when the string matches no
            // Type.
            return (Type) BbEnum.fromExternalString(externalString, blackboard.portal.data.ModuleGroup.Type.class);
        }
    }
    
    /** Идентификатор sys-ресурса с локалями для полей класса. */
    public static final String RESOURCE_BUNDLE = "module_group";
}
