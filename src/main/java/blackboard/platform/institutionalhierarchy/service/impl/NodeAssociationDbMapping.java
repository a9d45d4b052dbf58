/*
 * Builds, once when the class loads, a database map for each of six associated object classes,
 * each tying NodeAssociationBean to its own association table through domain, parent domain, data
 * source and object id columns. The two static getters look these up by class, and both return
 * null for any class not registered in the static block.
 */
package blackboard.platform.institutionalhierarchy.service.impl;

import blackboard.data.course.Course;
import blackboard.data.course.Organization;
import blackboard.data.datasource.BbDataSource;
import blackboard.data.navigation.Tab;
import blackboard.data.navigation.TabGroup;
import blackboard.data.user.User;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.platform.institutionalhierarchy.service.NodeAssociationBean;
import blackboard.platform.security.Domain;
import blackboard.portal.data.Module;

import java.util.HashMap;
import java.util.Map;

/**
 * The NodeAssociationDbMapping class stores information needed to map NodeAssociations to db rows
 * in the various domain association tables so that node association data can be persisted via the
 * Persistence Framework.
 * 
 */
public class NodeAssociationDbMapping
{
  /**
   * The same three mapping instances are added to every table map, so a change here affects all
   * six association tables.
   */
  public static final IdMapping DOMAIN_ID_MAPPING = new IdMapping("domain_pk1", Domain.DATA_TYPE,
      "domain_pk1", Mapping.Use.INPUT, Mapping.Use.NONE, false);

  public static final IdMapping PARENT_DOMAIN_ID_MAPPING = new IdMapping("parent_domain_pk1",
      Domain.DATA_TYPE, "parent_domain_pk1", Mapping.Use.INPUT, Mapping.Use.NONE, false);

  /**
   * Unlike the two domain mappings, the second use argument here is INPUT rather than NONE.
   */
  public static final IdMapping DATA_SOURCE_ID_MAPPING = new IdMapping("data_src_pk1",
      BbDataSource.DATA_TYPE, "data_src_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false);

  /**
   * Initial capacity 6 matches the six classes registered below.
   */
  private static final Map<Class<?>, DbObjectMap> _nodeAssociationMapping = new HashMap<Class<?>, DbObjectMap>(
      6);

  private static final Map<Class<?>, IdMapping> _objectIdMappings = new HashMap<Class<?>, IdMapping>(
      6);

  /**
   * Must stay after the field declarations: static initializers run in textual order, and
   * createMap needs both maps and the three shared mappings to exist already.
   */
  static
  {
    createMap(Course.class, new IdMapping("course_main_pk1",Course.DATA_TYPE,"course_main_pk1", Mapping.Use.INPUT, Mapping.Use.NONE, false), "domain_course_coll");
    // Organization shares the course_main_pk1 column and Course data type with Course; only the
    // association table differs.
    createMap(Organization.class, new IdMapping("course_main_pk1",Course.DATA_TYPE,"course_main_pk1", Mapping.Use.INPUT, Mapping.Use.NONE, false), "domain_organization_coll");
    createMap(User.class, new IdMapping("user_pk1", User.DATA_TYPE, "user_pk1", Mapping.Use.INPUT,
        Mapping.Use.NONE, false), "domain_user_coll");
    createMap(Tab.class, new IdMapping("tab_pk1", Tab.DATA_TYPE, "tab_pk1", Mapping.Use.INPUT,
        Mapping.Use.NONE, false), "domain_tab_coll");
    createMap(TabGroup.class, new IdMapping("tabgroup_pk1", TabGroup.DATA_TYPE, "tabgroup_pk1",
        Mapping.Use.INPUT, Mapping.Use.NONE, false), "domain_tabgroup_coll");
    createMap(Module.class, new IdMapping("module_pk1",Module.DATA_TYPE,
        "module_pk1", Mapping.Use.INPUT, Mapping.Use.NONE, false), "domain_module_coll");
  }

  /**
   * Keeps both maps in step under one class key; registering a class twice replaces both its
   * entries.
   */
  private static void createMap(Class<?> clzz, IdMapping idMapping, String tablename)
  {
    DbObjectMap map = new DbBbObjectMap(NodeAssociationBean.class, tablename);
    map.addMapping(DOMAIN_ID_MAPPING);
    map.addMapping(PARENT_DOMAIN_ID_MAPPING);
    map.addMapping(DATA_SOURCE_ID_MAPPING);
    map.addMapping(idMapping);
    _objectIdMappings.put(clzz, idMapping);
    _nodeAssociationMapping.put(clzz, map);
  }

  public static DbObjectMap getObjectMap(Class<?> clss)
  {
    return _nodeAssociationMapping.get(clss);
  }
  
  /**
   * Gives the class-specific object id column alone, for example course_main_pk1 for Organization.
   */
  public static IdMapping getObjectIdMapping(Class<?> clss)
  {
    return _objectIdMappings.get(clss);
  }
}
