package blackboard.platform.workctx.service.impl;

import blackboard.data.util.TransativeClosure;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.MappingBuilder;
import blackboard.persist.impl.mapping.ReflectionObjectMap;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.persist.util.TransativeClosureMappingFactory;
import blackboard.platform.workctx.WorkContext;

/**
 * Contains the persistence information for the Work Context object
 * 
 */
public class WorkContextDbMap
{
  /** DB Object Map */
  public static final DbObjectMap MAP = new ReflectionObjectMap(WorkContext.class, "work_ctx");

  /** DB Object Map for the entire transitive closure */
  private static final DbObjectMap X_MAP = MappingBuilder.buildMapping(
      new ReflectionObjectMap(TransativeClosure.class, "x_work_ctx_vw"), new TransativeClosureMappingFactory(WorkContext.DATA_TYPE));
  
  /** DB Object Map for the transitive closure including program courses */
  private static final DbObjectMap X_PRG_CRS_MAP = MappingBuilder.buildMapping(
      new ReflectionObjectMap(TransativeClosure.class, "clp_x_work_ctx_prg_crs_vw"), new TransativeClosureMappingFactory(WorkContext.DATA_TYPE));

  /**
   * MAP exists before this block runs, so the id and dummy mappings are in place before any caller
   * can reach MAP. The id is read from pk1 and never written.
   */
  static
  {
    // The id is output only
    MAP.addMapping(new IdMapping("id", WorkContext.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    // Dummy input attribute
    MAP.addMapping(new StringMapping("dummyAttribute", "dummy_col", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }

  /**
   * Returns the one shared closure map over x_work_ctx_vw. Every caller gets the same instance.
   */
  public static final DbObjectMap getClosureMap()
  {
    return X_MAP;
  }
  
  /**
   * Same as getClosureMap, but over the view that also includes program courses.
   */
  public static final DbObjectMap getClosureWithProgramCourseMap()
  {
    return X_PRG_CRS_MAP;
  }
  
  

}
