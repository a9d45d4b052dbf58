/*
 * Describes the six kinds of objects that can be associated with institutional hierarchy nodes.
 * Each constant holds the object class, its persistence map, the association table and its
 * primary-key and uid table names, a flag for primary associations, a base property list, a
 * display-name bundle key, and five entitlements. Service code uses the package-private helpers to
 * build filtered maps, turn property names into sort columns, and check requested property names
 * before querying. The two switch methods convert to and from ObjectType by matching constant
 * names.
 */
package blackboard.platform.institutionalhierarchy.service.impl;

import blackboard.base.NameValue;
import blackboard.data.Identifiable;
import blackboard.data.course.Course;
import blackboard.data.course.Organization;
import blackboard.data.navigation.Tab;
import blackboard.data.navigation.TabGroup;
import blackboard.data.user.User;
import blackboard.persist.course.impl.CourseDbMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.persist.user.impl.UserDbMap;
import blackboard.platform.course.CourseEntitlement;
import blackboard.platform.institutionalhierarchy.InstitutionalHierarchyEntitlement;
import blackboard.platform.institutionalhierarchy.service.InstitutionalHierarchyException;
import blackboard.platform.institutionalhierarchy.service.ObjectType;
import blackboard.platform.security.IEntitlement;
import blackboard.platform.user.UserEntitlement;
import blackboard.portal.data.Module;
import blackboard.portal.data.PortalEntitlement;
import blackboard.portal.persist.impl.ModuleDbMap;
import blackboard.util.BundleUtil;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Object types that can be associated with hierarchy nodes, together with their DbObjectMap, association tables,
 * display names and entitlements.
 */
@EnumValueMapping(values={"C","O","U","T","G","M"})
public enum AssociatedObjectType {
  // @formatter:off
  Course(Course.class, CourseDbMap.MAP, "domain_course_coll", "domain_course_coll_pk",
         "domain_course_coll_uid", true,
         new String[] { "id", "CourseId", "Title", "ServiceLevelType" },
         new NameValue("course", "service.level.F"),
         InstitutionalHierarchyEntitlement.NodeCourseAssociationView,
         InstitutionalHierarchyEntitlement.NodeCourseAssociationCreate,
         InstitutionalHierarchyEntitlement.NodeCourseAssociationDelete,
         CourseEntitlement.CREATE_SYSTEM_COURSE,
         CourseEntitlement.MODIFY_SYSTEM_COURSE_PROPERTIES),
  Organization(Organization.class, CourseDbMap.MAP, "domain_organization_coll", "domain_organization_coll_pk",
               "domain_org_coll_uid", true,
               new String[] { "id", "CourseId", "Title", "ServiceLevelType" },
               new NameValue("course", "service.level.C"),
               InstitutionalHierarchyEntitlement.NodeOrgAssociationView,
               InstitutionalHierarchyEntitlement.NodeOrgAssociationCreate,
               InstitutionalHierarchyEntitlement.NodeOrgAssociationDelete,
               CourseEntitlement.CREATE_SYSTEM_ORG,
               CourseEntitlement.MODIFY_SYSTEM_ORG_PROPERTIES),
  User(User.class, UserDbMap.MAP, "domain_user_coll", "domain_user_coll_pk", "domain_user_coll_uid", false,
       new String[] { "id", "FamilyName", "UserName" },
       new NameValue("userManager", "usermanager.user.label"),
       InstitutionalHierarchyEntitlement.NodeUserAssociationView,
       InstitutionalHierarchyEntitlement.NodeUserAssociationCreate,
       InstitutionalHierarchyEntitlement.NodeUserAssociationDelete,
       UserEntitlement.SystemCreateUser,
       UserEntitlement.SystemUserPropertiesModify),
  Tab(Tab.class, AnnotationMappingFactory.getMap(Tab.class), "domain_tab_coll",
      "domain_tab_coll_pk", null, false,
      new String[] { "id", "persistentLabel" },
      new NameValue("institutional_hierarchy", "manage.page.tab.type"),
      InstitutionalHierarchyEntitlement.NodeTabAssociationView,
      InstitutionalHierarchyEntitlement.NodeTabAssociationCreate,
      InstitutionalHierarchyEntitlement.NodeTabAssociationDelete,
      PortalEntitlement.MANAGE_TABS_CREATE,
      PortalEntitlement.MANAGE_TABS_MODIFY),
  TabGroup(TabGroup.class, AnnotationMappingFactory.getMap(TabGroup.class), "domain_tabgroup_coll",
           "domain_tabgroup_coll_pk", null, false,
           new String[] { "id", "label" },
           new NameValue("institutional_hierarchy", "manage.page.tabgroup.type"),
           InstitutionalHierarchyEntitlement.NodeTabAssociationView,
           InstitutionalHierarchyEntitlement.NodeTabAssociationCreate,
           InstitutionalHierarchyEntitlement.NodeTabAssociationDelete,
           PortalEntitlement.MANAGE_TAB_GROUPS_CREATE,
           PortalEntitlement.MANAGE_TAB_GROUPS_MODIFY),
  Module(Module.class, ModuleDbMap.MAP, "domain_module_coll", "domain_module_coll_pk",
         null, false,
         new String[] { "id", "Title", "PlugInId" },
         new NameValue("institutional_hierarchy", "manage.page.module.type"),
         InstitutionalHierarchyEntitlement.NodeModuleAssociationView,
         InstitutionalHierarchyEntitlement.NodeModuleAssociationCreate,
         InstitutionalHierarchyEntitlement.NodeModuleAssociationDelete,
         PortalEntitlement.MANAGE_MODULES_CREATE,
         PortalEntitlement.MANAGE_MODULES_MODIFY);
  // @formatter:on

  private final Class<? extends Identifiable> _clss;
  // Full persistence map for the object class. Filtered maps, sort-column lookups and property
  // validation are all built on this map.
  private final DbObjectMap _map;
  // Base property names that every filtered map keeps. Element 1 becomes the default sort
  // property, so each constant's array needs at least two entries.
  private final List<String> _propertyFilter; // property names
  // Holds a mapping (property) name, not a column, for example "CourseId" for Course and
  // "FamilyName" for User.
  private final String _defaultSortProperty; // default property name
  // Association table name, which BatchAssociationQueryHelper puts into its insert statements.
  private final String _tableName; // backing table
  private final String _tablePkName;
  // Null for Tab, TabGroup and Module, which makes isSISSupported return false for those types.
  private final String _uidTableName;
  // True only for Course and Organization.
  private final boolean _isPrimaryAssociationSupported;

  // The name is the bundle and the value is the message key, both passed to BundleUtil.getMessage
  // by getDisplayType.
  private final NameValue _displayTypeNameKey; // used to lookup bundle

  // Entitlements
  private final InstitutionalHierarchyEntitlement _nodeViewAssocEntitlement;
  private final InstitutionalHierarchyEntitlement _nodeCreateAssocEntitlement;
  private final InstitutionalHierarchyEntitlement _nodeDeleteAssocEntitlement;
  // These entitlements cover creating and modifying the associated object itself, as opposed to
  // the three node-association entitlements above.
  private final IEntitlement _objectCreateEntitlement;
  private final IEntitlement _objectModifyEntitlement;

// Runs once per constant while the enum class initializes, so any exception thrown here prevents
// the enum from loading.
private AssociatedObjectType(final Class<? extends Identifiable> clss, final DbObjectMap map, final String tableName,
                             final String tablePkName, final String uidTableName,
                             final boolean isPrimaryAssociationSupported, final String[] propertyFilter,
                             final NameValue displayTypeNameKey,
                             final InstitutionalHierarchyEntitlement nodeViewAssocEntitlement,
                             final InstitutionalHierarchyEntitlement nodeCreateAssocEntitlement,
                             final InstitutionalHierarchyEntitlement nodeDeleteAssocEntitlement,
                             final IEntitlement createEntitlement, final IEntitlement modifyEntitlement) {
  _clss = clss;
  _map = map;
  _tableName = tableName;
  _tablePkName = tablePkName;
  _uidTableName = uidTableName;
  _isPrimaryAssociationSupported = isPrimaryAssociationSupported;

  // The list is read-only through this reference. The get(1) on the next line throws
  // IndexOutOfBoundsException during class initialization if a constant's array has fewer than two
  // names.
  _propertyFilter = Collections.unmodifiableList(Arrays.asList(propertyFilter));
  // we make the second property name of each array the default sort property...
  _defaultSortProperty = _propertyFilter.get(1); // this is used to get the mapping name: not the column name

  _displayTypeNameKey = displayTypeNameKey;

  // Entitlements
  _nodeViewAssocEntitlement = nodeViewAssocEntitlement;
  _nodeCreateAssocEntitlement = nodeCreateAssocEntitlement;
  _nodeDeleteAssocEntitlement = nodeDeleteAssocEntitlement;
  _objectCreateEntitlement = createEntitlement;
  _objectModifyEntitlement = modifyEntitlement;
}

/**
 * Derives the {@link AssociatedObjectType} from an {@link ObjectType}.
 * Returns null if there is no direct mapping.
 * 
 * @param objectType
 *          the object type to map
 * @return the matching AssociatedObjectType, or null
 */
public static AssociatedObjectType fromObjectType(final ObjectType objectType) {
  // Returns the constant with the same name. Any other ObjectType gives null, and a null argument
  // throws NullPointerException because Java cannot switch on a null enum.
  switch (objectType) {
    case Course:
      return Course;
    case Module:
      return Module;
    case Organization:
      return Organization;
    case Tab:
      return Tab;
    case TabGroup:
      return TabGroup;
    case User:
      return User;
    default:
      return null;
  }
}

/**
 * Returns the corresponding {@link ObjectType} for this instance of {@link AssociatedObjectType}
 * 
 * @return corresponding {@link ObjectType} or null if there is no direct mapping
 */
public ObjectType toObjectType() {
  // All six constants have a case, so the default branch is not reached with the current
  // constants.
  switch (this) {
    case Course:
      return ObjectType.Course;
    case Module:
      return ObjectType.Module;
    case Organization:
      return ObjectType.Organization;
    case Tab:
      return ObjectType.Tab;
    case TabGroup:
      return ObjectType.TabGroup;
    case User:
      return ObjectType.User;
    default:
      return null;
  }
}

// Returns the shared unfiltered map when propertyFilter is null or empty. Otherwise it builds a
// new FilteredDbObjectMap on each call from the base list plus the requested names, skipping
// duplicates. For example, User with {"UserName", "Email"} gives [id, FamilyName, UserName,
// Email].
DbObjectMap getDbObjectMap(final String[] propertyFilter) {
  // if there are any requested filters, then we must construct a new FilteredDbObjectMap each time.
  // The default properties, including the default sort property, always stay in the filter.
  if ((null != propertyFilter) && (propertyFilter.length > 0)) {
    // Copy the backingList and add all filter properties to the list
    final List<String> filter = new ArrayList<String>(_propertyFilter);
    // Appends in request order after the base names, so the base names and the default sort
    // property always come first.
    for (final String property : propertyFilter) {
      if (!filter.contains(property)) {
        filter.add(property);
      }
    }
    return new FilteredDbObjectMap(_map, filter.toArray(new String[filter.size()]));
  }
  // This is the full map, not limited to the base property list.
  return _map;
}

// BatchAssociationQueryHelper uses this mapping's name as the object-id column in its association
// inserts.
IdMapping getObjectIdMapping() {
  return NodeAssociationDbMapping.getObjectIdMapping(_clss);
}

/**
 * @return column name not property name
 */
String getDefaultSortByColumn() {
  // Uses the first column of the default sort property's mapping, for example the column mapped to
  // "Title" for Tab… for Tab this is the column mapped to "persistentLabel".
  return _map.getMapping(_defaultSortProperty).getColumns()[0];
}

/**
 * @param column
 *          property name
 * @return column name, or null if there is no such mapping
 */
String getSortByColumn(final String column) {
  // Returns null for unknown property names instead of throwing. The mapping is looked up twice.
  if (_map.getMapping(column) != null) {
    return _map.getMapping(column).getColumns()[0];
  }
  return null;
}

String getAssociationTableName() {
  return _tableName;
}

String getTablePkName() {
  return _tablePkName;
}

String getUIDTableName() {
  return _uidTableName;
}

// True when a uid table name is set. With the current constants that means Course, Organization
// and User.
boolean isSISSupported() {
  return StringUtil.notEmpty(_uidTableName);
}

// Checks every requested property name, and the sort property, against the full map rather than
// the base list. A null array or a null sort property skips that check. The first unknown name
// throws with ErrorKey.InvalidObjectProperty.
void validateProperties(final String[] propertyFilter, final String sortProperty)
    throws InstitutionalHierarchyException {
  if (null != propertyFilter) {
    for (final String property : propertyFilter) {
      if (null == _map.getMapping(property)) {
        throw new InstitutionalHierarchyException(property + " is not a valid property of " + _clss.getName(),
                                                  InstitutionalHierarchyException.ErrorKey.InvalidObjectProperty);
      }
    }
  }
  if (null != sortProperty) {
    if (null == _map.getMapping(sortProperty)) {
      throw new InstitutionalHierarchyException(sortProperty + " is not a valid property of " + _clss.getName(),
                                                InstitutionalHierarchyException.ErrorKey.InvalidObjectProperty);
    }
  }
}

// Compares with ==, so only an exact class matches. A subclass or a null argument returns null.
static AssociatedObjectType fromObjectClass(final Class<?> objectClass) {
  for (final AssociatedObjectType oType : AssociatedObjectType.values()) {
    if (oType._clss == objectClass) {
      return oType;
    }
  }
  return null;
}

public Class<? extends Identifiable> getObjectClass() {
  return _clss;
}

public String getDefaultSortByProperty() {
  return _defaultSortProperty;
}

/**
 * @return whether associations of this type carry a primary indicator
 */
public boolean isPrimaryAssociationSupported() {
  return _isPrimaryAssociationSupported;
}

// Looks up the localized text again on every call, using the bundle name and key held in the
// NameValue.
public String getDisplayType() {
  return BundleUtil.getMessage(_displayTypeNameKey.getName(), _displayTypeNameKey.getValue());
}

public InstitutionalHierarchyEntitlement getNodeViewAssocEntitlement() {
  return _nodeViewAssocEntitlement;
}

public InstitutionalHierarchyEntitlement getNodeCreateAssocEntitlement() {
  return _nodeCreateAssocEntitlement;
}

public InstitutionalHierarchyEntitlement getNodeDeleteAssocEntitlement() {
  return _nodeDeleteAssocEntitlement;
}

public IEntitlement getObjectCreateEntitlement() {
  return _objectCreateEntitlement;
}

public IEntitlement getObjectModifyEntitlement() {
  return _objectModifyEntitlement;
}

}
