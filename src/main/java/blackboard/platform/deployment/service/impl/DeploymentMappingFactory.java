/*
 * Defines how Deployment properties map to database columns and keeps two shared maps built when
 * the class loads. The persister map targets the "deployment" table. The loader map targets
 * "deployment_stats_vw" and adds response and recipient counts. buildMapping registers the same
 * common mappings into whichever map it is given, so both maps share one column list.
 * DeploymentDefSearch queries through the loader map.
 */
package blackboard.platform.deployment.service.impl;

import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.ClobMapping;
import blackboard.persist.impl.mapping.DateModifiedMapping;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FormattedTextClobMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.JavaEnumMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.MappingStrategy;
import blackboard.persist.impl.mapping.ReflectionObjectMap;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.workctx.WorkContext;

public class DeploymentMappingFactory implements MappingStrategy<DbObjectMap>
{
  /**
   * Both maps are built once when the class initializes and are returned as shared instances to
   * every caller. Any change made to a returned map is seen by all users.
   */
  private static final DbObjectMap PERSISTER_MAP = createPersisterMap();
  private static final DbObjectMap LOADER_MAP = createLoaderMap();

  /**
   * Adds each mapping to the given map and returns that same map, so callers may reassign or
   * ignore the return value. Each mapping pairs a DeploymentDef key with its column names, and
   * most use the Use.INPUT, Use.INPUT pair.
   */
  @Override
  public DbObjectMap buildMapping(DbObjectMap map)
  {
    // A FormattedTextClobMapping spans two columns per attribute: the message column and a
    // companion column ending in _tft. Renaming either column breaks both loading and saving.
    map.addMapping(new FormattedTextClobMapping(DeploymentDef.ALREADY_SUBMITTED_FEEDBACK, "already_submitted_msg", "already_submitted_tft", Use.INPUT, Use.INPUT, false, true));
    map.addMapping(new IdMapping(DeploymentDef.CONTEXT_ID, WorkContext.DATA_TYPE, "work_ctx_pk1", Use.INPUT, Use.INPUT, false));
    map.addMapping(new IdMapping(DeploymentDef.PARENT_DEPLOYMENT_ID, Deployment.DATA_TYPE, "parent_deployment_pk1", Use.INPUT, Use.INPUT, false));
    map.addMapping(new StringMapping(DeploymentDef.COURSE_ANNOUNCEMENT_SUBJECT, "course_announce_subj", Use.INPUT, Use.INPUT, false, true));
    map.addMapping(new FormattedTextClobMapping(DeploymentDef.COURSE_ANNOUNCEMENT, "course_announce_msg", "course_announce_tft", Use.INPUT, Use.INPUT, false, true));
    map.addMapping(new StringMapping(DeploymentDef.COURSE_ANNOUNCEMENT_INST_LINK_MSG, "course_announce_link_msg", Use.INPUT, Use.INPUT, false, true));
    map.addMapping(new StringMapping(DeploymentDef.SYSTEM_ANNOUNCEMENT_SUBJECT, "system_announce_subj", Use.INPUT, Use.INPUT, false, true));
    map.addMapping(new FormattedTextClobMapping(DeploymentDef.SYSTEM_ANNOUNCEMENT, "system_announce_msg", "system_announce_tft", Use.INPUT, Use.INPUT, false, true));
    map.addMapping(new StringMapping(DeploymentDef.SYSTEM_ANNOUNCEMENT_INST_LINK_MSG, "system_announce_link_msg", Use.INPUT, Use.INPUT, false, true));
    map.addMapping(new StringMapping(DeploymentDef.DEPLOYMENT_COLLECTION_KEY, "collection_key", Use.INPUT, Use.INPUT, false));
    // EMAIL_MESSAGE is a plain ClobMapping with one column, unlike the other message texts, which
    // use FormattedTextClobMapping.
    map.addMapping(new ClobMapping(DeploymentDef.EMAIL_MESSAGE, "email_announce_msg", Use.INPUT, Use.INPUT, false, true));    
    map.addMapping(new StringMapping(DeploymentDef.EMAIL_SUBJECT, "email_announce_subj", Use.INPUT, Use.INPUT, false, true));
    map.addMapping(new StringMapping(DeploymentDef.EMAIL_FROM, "email_announce_from", Use.INPUT, Use.INPUT, false, true));
    map.addMapping(new StringMapping(DeploymentDef.EMAIL_INST_LINK_MSG, "email_announce_link_msg", Use.INPUT, Use.INPUT, false, true));
    map.addMapping(new CalendarMapping(DeploymentDef.END_DATE, "end_date", Use.INPUT, Use.INPUT, false));
    // ID differs from every other mapping here. It maps to pk1 with Use.OUTPUT and Use.NONE and a
    // final true flag, where the others use INPUT, INPUT and false.
    map.addMapping(new IdMapping(DeploymentDef.ID, Deployment.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    map.addMapping(new StringMapping(DeploymentDef.INSTRUMENT_TYPE, "instrument_type", Use.INPUT, Use.INPUT, false));
    map.addMapping(new BooleanMapping(DeploymentDef.IS_ANONYMOUS, "is_anonymous", Use.INPUT, Use.INPUT, false));
    map.addMapping(new BooleanMapping(DeploymentDef.IS_COURSE_ANNOUNCEMENT, "is_course_announce", Use.INPUT, Use.INPUT, false));
    map.addMapping(new BooleanMapping(DeploymentDef.IS_EMAIL_DEPLOY, "is_email_deploy", Use.INPUT, Use.INPUT, false));
    map.addMapping(new BooleanMapping(DeploymentDef.GENERATE_CONTEXT_LIST, "create_ctxt_list", Use.INPUT, Use.INPUT, false));
    map.addMapping(new BooleanMapping(DeploymentDef.IS_PERMANENT_SYSTEM_ANNOUNCEMENT, "is_perm_system_announce", Use.INPUT, Use.INPUT, false));
    map.addMapping(new BooleanMapping(DeploymentDef.IS_PERMANENT_COURSE_ANNOUNCEMENT, "is_perm_course_announce", Use.INPUT, Use.INPUT, false));
    map.addMapping(new BooleanMapping(DeploymentDef.IS_SYSTEM_ANNOUNCEMENT, "is_sys_announce", Use.INPUT, Use.INPUT, false));
    map.addMapping(new StringMapping(DeploymentDef.NAME, "name", Use.INPUT, Use.INPUT, false, true));
    map.addMapping(new StringMapping(DeploymentDef.DESCRIPTION, "description", Use.INPUT, Use.INPUT, false, true));
    map.addMapping(new FormattedTextClobMapping(DeploymentDef.NOT_AVAILABLE_FEEDBACK, "not_available_msg", "not_available_tft", Use.INPUT, Use.INPUT, false, true));
    map.addMapping(new FormattedTextClobMapping(DeploymentDef.SUBMITTED_FEEDBACK, "submitted_msg", "submitted_tft", Use.INPUT, Use.INPUT, false, true));
    map.addMapping(new CalendarMapping(DeploymentDef.START_DATE, "start_date", Use.INPUT, Use.INPUT, false));
    map.addMapping(new CalendarMapping(DeploymentDef.SCHEDULED_START_DATE, "scheduled_start_date", Use.INPUT, Use.INPUT, false));
    map.addMapping(new CalendarMapping(DeploymentDef.SCHEDULED_END_DATE, "scheduled_end_date", Use.INPUT, Use.INPUT, false));
    // The status column is bound to the full Deployment.Status value set. DeploymentDefSearch
    // compares this attribute against Status constants such as Deployed.
    map.addMapping(new JavaEnumMapping(DeploymentDef.STATUS, "status", Use.INPUT, Use.INPUT, Deployment.Status.values()));
    map.addMapping(new BooleanMapping(DeploymentDef.COURSE_DEPLOYMENT, "course_deployment_ind", Use.INPUT, Use.INPUT, false));
    map.addMapping(new BooleanMapping(DeploymentDef.ORG_DEPLOYMENT, "org_deployment_ind", Use.INPUT, Use.INPUT, false));
    map.addMapping(new BooleanMapping(DeploymentDef.USER_DEPLOYMENT, "user_deployment_ind", Use.INPUT, Use.INPUT, false));

    map.addMapping(new BooleanMapping(DeploymentDef.FOR_UNAVAILABLE_COURSES, "unavail_course_org_ind", Use.INPUT, Use.INPUT, false));
    map.addMapping(new BooleanMapping(DeploymentDef.REPORT_DISTRIBUTION_ENABLED, "report_distrib_ind", Use.INPUT, Use.INPUT, false));

    map.addMapping(new CalendarMapping(DeploymentDef.REPORT_DISTRIBUTION_START_DATE, "report_distrib_start_date", Use.INPUT, Use.INPUT, false));
    map.addMapping(new CalendarMapping(DeploymentDef.REPORT_DISTRIBUTION_END_DATE, "report_distrib_end_date", Use.INPUT, Use.INPUT, false));


    // DateModifiedMapping takes no DeploymentDef key and is added to both maps.
    map.addMapping(new DateModifiedMapping());

    return map;
  }

  public static final DbObjectMap getPersisterMap()
  {
    return PERSISTER_MAP;
  }

  public static final DbObjectMap getLoaderMap()
  {
    return LOADER_MAP;
  }

  private final static DbObjectMap createPersisterMap()
  {
    // The persister map is bound to the "deployment" table, so saves write to that table.
    DbObjectMap persisterMap = new ReflectionObjectMap(Deployment.class, "deployment");
    return new DeploymentMappingFactory().buildMapping(persisterMap);
  }

  private final static DbObjectMap createLoaderMap()
  {
    // The loader map reads from a separate view name. It gets every common mapping plus the two
    // count columns below.
    DbObjectMap loaderMap = new ReflectionObjectMap(Deployment.class, "deployment_stats_vw");

    // buildMapping returns its argument, so this reassignment leaves loaderMap pointing at the
    // same object.
    loaderMap = new DeploymentMappingFactory().buildMapping(loaderMap);
    // The count mappings are added only to the loader map, so persisting a Deployment never writes
    // response_count or recipient_count.
    loaderMap.addMapping(new IntegerMapping(DeploymentDef.RESPONSE_COUNT, "response_count", Use.INPUT, Use.INPUT, false));
    loaderMap.addMapping(new IntegerMapping(DeploymentDef.RECIPIENT_COUNT, "recipient_count", Use.INPUT, Use.INPUT, false));

    return loaderMap;
  }
}
