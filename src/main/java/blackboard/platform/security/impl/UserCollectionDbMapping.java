/*
 * Extends the admin collection mapping for user collections with five boolean flags, each stored
 * in a column named from the base class's prefix plus a fixed suffix.
 */
package blackboard.platform.security.impl;

import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.platform.security.DomainCollection;

public class UserCollectionDbMapping extends AdminObjectCollectionDbMapping
{
  public UserCollectionDbMapping(String name, DomainCollection.Type type)
  {
    super(name, type);

    // These are added after the base constructor runs, so they follow whatever mappings the base
    // class placed in the list.
    _mappingList.add(new BooleanMapping("checkPrivacyFlag", _prefix + "_check_privacy_ind", Use.INPUT, Use.INPUT, false));
    _mappingList.add(new BooleanMapping("privacyFlagValue", _prefix + "_check_privacy_val", Use.INPUT, Use.INPUT, false));
    _mappingList.add(new BooleanMapping("checkDepartments", _prefix + "_check_department_ind", Use.INPUT, Use.INPUT, false));
    _mappingList.add(new BooleanMapping("checkSystemRoles", _prefix + "_check_sys_role_ind", Use.INPUT, Use.INPUT, false));
    _mappingList.add(new BooleanMapping("checkInstitutionRoles", _prefix + "_check_inst_role_ind", Use.INPUT, Use.INPUT, false));
  }
}
