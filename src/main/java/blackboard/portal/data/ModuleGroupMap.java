/*
 * Indexes a list of module groups so a reference string can find its group by role id or by label,
 * ignoring case. The constructor does all the work. Each INST_ROLE group loads its portal role and
 * is keyed by the role object, the lower-cased role id and the lower-cased role name. A role that
 * is not removable also gets its default display name as a label. The EVERYONE group is stored
 * separately and keyed as "everyone" in both string maps.
 */
package blackboard.portal.data;

import blackboard.data.role.PortalRole;
import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.persist.role.PortalRoleDbLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleGroupMap
{

    public ModuleGroupMap(final List<ModuleGroup> bbLst)
    {
        // Field initializers run before this body, so the other two maps already exist when the
        // loop uses them.
        _hashMapByLabel = new HashMap<String, ModuleGroup>();
        final int iCount = bbLst.size();
        for(int i = 0; i < iCount; i++)
        {
        	ModuleGroup obj = bbLst.get(i);
            if (obj.getModuleGroupType() == ModuleGroup.Type.INST_ROLE)
            {
                PortalRole pr;
                try
                {
                    pr = PortalRoleDbLoader.Default.getInstance().loadById(obj.getPortalRoleId());
                    _hashMapByRole.put(pr, obj);
                    _hashMapByRoleId.put(pr.getRoleID().toLowerCase(), obj);
                    _hashMapByLabel.put(pr.getRoleName().toLowerCase(), obj);
                    // Groups for roles that are not removable can also be found by the display
                    // name of the matching User.InstRole. When two groups share a key, the later
                    // one in the list replaces the earlier one.
                    if (!pr.isRemovable())
                    {
                        User.InstRole instRole = (User.InstRole)User.InstRole.fromFieldName(pr.getRoleID(), User.InstRole.class);
                        _hashMapByLabel.put(instRole.getDefaultDisplayName().toLowerCase(), obj);
                    }
                }
                catch(PersistenceException e)
                {
                    // If a role fails to load, the stack trace is printed and that group is left
                    // out of every map. The loop then goes on with the next group.
                    e.printStackTrace();
                }
            }
            else
                if (obj.getModuleGroupType() == ModuleGroup.Type.EVERYONE)
                {
                    // If the list holds more than one EVERYONE group, the last one wins.
                    _everyoneMG = obj;
                    _hashMapByRoleId.put("everyone", obj);
                    _hashMapByLabel.put("everyone", obj);
                }
        }
    }

    public ModuleGroup getModuleGroupEveryone()
    {
        return _everyoneMG;
    }

    public ModuleGroup fromReference(final String reference)
    {
    	// The role-id map is checked first. For example, "Student" becomes "student" and finds a
    	// role with that id before any role whose name is Student. A null reference throws
    	// NullPointerException, and an unknown reference returns null.
    	final ModuleGroup moduleGroup = _hashMapByRoleId.get(reference.toLowerCase());
        if(moduleGroup == null)
            return _hashMapByLabel.get(reference.toLowerCase());
        else
            return moduleGroup;
    }

    final private Map<blackboard.data.role.PortalRole, ModuleGroup> _hashMapByRole = new HashMap<blackboard.data.role.PortalRole, ModuleGroup>();
    final private Map<String, ModuleGroup> _hashMapByLabel;
    final private Map<String, ModuleGroup> _hashMapByRoleId = new HashMap<String, ModuleGroup>();
    private ModuleGroup _everyoneMG;
}
