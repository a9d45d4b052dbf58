package blackboard.platform.workctx.service.impl;

import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.MappingBuilder;
import blackboard.persist.impl.mapping.MappingStrategy;
import blackboard.persist.impl.mapping.ReflectionObjectMap;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.persist.impl.mapping.TypedIdMapping;
import blackboard.platform.forms.Form;
import blackboard.platform.workctx.WorkContextInfo;

/**
 * Creates and builds the Db map for the Work Context Information mapping
 */
public class WorkContextInfoDbMapFactory implements MappingStrategy<DbObjectMap>
{

  /** DB Object Map */
  private static final DbObjectMap MAP = MappingBuilder.buildMapping(
      new ReflectionObjectMap(WorkContextInfo.class, "work_ctx_info_vw"), new WorkContextInfoDbMapFactory());

  /**
   * Method for retrieving the {@link WorkContextInfo} mapping
   * 
   * @return {@link DbObjectMap} for work context info
   */
  public static final DbObjectMap getMap()
  {
    // Built once by buildMapping below, then shared by every loader.
    return MAP;
  }

  /**
   * @see blackboard.persist.impl.mapping.MappingStrategy#buildMapping
   */
  @Override
  public DbObjectMap buildMapping(DbObjectMap map)
  {
    // The id is the only mapping flagged true in the last argument. Every mapping except isPublic
    // uses NONE for both uses.
    map.addMapping(new IdMapping("id", WorkContextInfo.DATA_TYPE, "work_ctx_pk1", Mapping.Use.NONE, Mapping.Use.NONE, true));
    // ctx_pk1_type is the data type of the owner id; ctx_type is the work context type (ownerType).
    map.addMapping(new TypedIdMapping("ownerId", "ctx_pk1", "ctx_pk1_type", Mapping.Use.NONE, Mapping.Use.NONE, false));
    map.addMapping(new StringMapping("ownerType", "ctx_type", Mapping.Use.NONE, Mapping.Use.NONE, false));
    map.addMapping(new StringMapping("title", "ctx_title", Mapping.Use.NONE, Mapping.Use.NONE, false));
    map.addMapping(new StringMapping("description", "ctx_description", Mapping.Use.NONE, Mapping.Use.NONE, false));
    map.addMapping(new StringMapping("batchUid", "ctx_batch_uid", Mapping.Use.NONE, Mapping.Use.NONE, false));
    map.addMapping(new IdMapping("formId", Form.DATA_TYPE, "ctx_form_pk1", Mapping.Use.NONE, Mapping.Use.NONE, false));
    map.addMapping(new StringMapping("formTitle", "ctx_form_title", Mapping.Use.NONE, Mapping.Use.NONE, false));
    // The only mapping with INPUT uses.
    map.addMapping(new BooleanMapping("isPublic", "ctx_public_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    // Returns the same map it was given, now filled.
    return map;
  }

}
