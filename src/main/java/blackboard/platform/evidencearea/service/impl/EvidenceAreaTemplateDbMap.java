/*
 * Builds three object maps from EvidenceAreaTemplate properties to columns of the evdnc_tmplt
 * table, all filled once in the static initializer. MAP binds every property listed here. LIST_MAP
 * keeps the identifiers, title, description, availability flags, dates and instantEvalInd.
 * TITLE_MAP keeps only the identifiers, instrument key, title and description. Each mapping pairs
 * a property name with a column by the strings given, so renaming a property means editing the
 * matching line in every map that lists it.
 */
package blackboard.platform.evidencearea.service.impl;

import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.ClobMapping;
import blackboard.persist.impl.mapping.DateCreatedMapping;
import blackboard.persist.impl.mapping.DateModifiedMapping;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FormattedTextClobMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.JavaEnumMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.ReflectionObjectMap;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.evidencearea.EvidenceAreaTemplate;
import blackboard.platform.workctx.WorkContext;

public class EvidenceAreaTemplateDbMap
{
  /**
   * MAP is created in its own field initializer, so it already exists when the static block below
   * adds mappings to it, because Java runs static initializers in textual order.
   */
  public static final DbObjectMap MAP = new ReflectionObjectMap(
      EvidenceAreaTemplate.class, "evdnc_tmplt");
  /**
   * LIST_MAP and TITLE_MAP are final but assigned only inside the static block, so that block must
   * assign each exactly once.
   */
  public static final DbObjectMap LIST_MAP;
  public static final DbObjectMap TITLE_MAP;

  static
  {
    // This is the only mapping whose Use arguments are OUTPUT and NONE rather than INPUT and
    // INPUT. It is also the only IdMapping that passes true as its last flag, while workContextId
    // and parentId pass false.
    MAP.addMapping(new IdMapping("id", EvidenceAreaTemplate.DATA_TYPE, "pk1",
        Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    MAP.addMapping(new IdMapping("workContextId", WorkContext.DATA_TYPE,
        "work_ctx_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // parentId is typed with EvidenceAreaTemplate.DATA_TYPE, so it refers to another row of this
    // same template table.
    MAP.addMapping(new IdMapping("parentId", EvidenceAreaTemplate.DATA_TYPE,
        "parent_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("instrumentKey", "instrument_key",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("title", "title", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("description", "description",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    // Instructions go into a CLOB column, with their text format held in the separate
    // instructions_format_type column.
    MAP.addMapping(new FormattedTextClobMapping("instructions", "instructions",
        "instructions_format_type", Mapping.Use.INPUT, Mapping.Use.INPUT,
        false, true));
    MAP.addMapping(new StringMapping("artifactInstructions",
        "artifact_instructions", Mapping.Use.INPUT, Mapping.Use.INPUT, false,
        true));
    MAP.addMapping(new BooleanMapping("reflectionRequired",
        "reflection_required_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("available", "available_ind",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("public", "public_ind",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("proxyDeploymentAllowed",
        "proxy_allowed_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("copyAllowed", "copy_allowed_ind",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("disclaimerRequired",
        "disclaimer_required_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new ClobMapping("disclaimer", "disclaimer",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new BooleanMapping("selfEvaluationAllowed",
        "self_eval_allowed_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("commentAllowed",
        "comment_allowed_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // Three boolean and four string tab properties follow; each column name comes from the string
    // given here, not from the property name.
    MAP.addMapping(new BooleanMapping("tabHiddenBuild",
          "tab_hidden_build", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
      MAP.addMapping(new BooleanMapping("tabHiddenBenchmarks",
          "tab_hidden_benchmark", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
      MAP.addMapping(new BooleanMapping("tabHiddenRubrics",
          "tab_hidden_rubric", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
      MAP.addMapping(new StringMapping("tagStatusBuild",
          "tab_status_build", Mapping.Use.INPUT, Mapping.Use.INPUT, false,true));
      MAP.addMapping(new StringMapping("tagStatusBenchmark",
          "tab_status_benchmark", Mapping.Use.INPUT, Mapping.Use.INPUT, false,true));
      MAP.addMapping(new StringMapping("tagStatusRubric",
          "tab_status_rubric", Mapping.Use.INPUT, Mapping.Use.INPUT, false,true));
      MAP.addMapping(new StringMapping("tagStatusSettings",
          "tab_status_settings", Mapping.Use.INPUT, Mapping.Use.INPUT, false,true));
    MAP.addMapping(new BooleanMapping("instantEvalInd",
        "instant_eval_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // The enum mapping receives every ResubmitRule constant defined when this class initializes.
    MAP.addMapping(new JavaEnumMapping("resubmitRule", "resubmit_rule",
        Mapping.Use.INPUT, Mapping.Use.INPUT,
        EvidenceAreaTemplate.ResubmitRule.values()));
    // The creation and modification timestamps use mappings that take no explicit property or
    // column names.
    MAP.addMapping(new DateCreatedMapping());
    MAP.addMapping(new DateModifiedMapping());

    // List map
    LIST_MAP = new ReflectionObjectMap(EvidenceAreaTemplate.class,
        "evdnc_tmplt");
    // The id, work context and parent mappings repeat MAP exactly. LIST_MAP then leaves out
    // instructions, artifact instructions, reflection, disclaimer, self-evaluation, comment, tab
    // and resubmit properties.
    LIST_MAP.addMapping(new IdMapping("id", EvidenceAreaTemplate.DATA_TYPE,
        "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    LIST_MAP.addMapping(new IdMapping("workContextId", WorkContext.DATA_TYPE,
        "work_ctx_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    LIST_MAP.addMapping(new IdMapping("parentId",
        EvidenceAreaTemplate.DATA_TYPE, "parent_pk1", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));
    // Unlike MAP, this instrumentKey mapping uses the StringMapping constructor without the
    // trailing true flag, and TITLE_MAP does the same.
    LIST_MAP.addMapping(new StringMapping("instrumentKey", "instrument_key",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    LIST_MAP.addMapping(new StringMapping("title", "title", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false, true));
    LIST_MAP.addMapping(new StringMapping("description", "description",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    LIST_MAP.addMapping(new BooleanMapping("available", "available_ind",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    LIST_MAP.addMapping(new BooleanMapping("public", "public_ind",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    LIST_MAP.addMapping(new BooleanMapping("proxyDeploymentAllowed",
        "proxy_allowed_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    LIST_MAP.addMapping(new BooleanMapping("copyAllowed", "copy_allowed_ind",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    LIST_MAP.addMapping(new DateCreatedMapping());
    LIST_MAP.addMapping(new DateModifiedMapping());
    // instantEvalInd is the only evaluation-related setting that appears in both MAP and LIST_MAP.
    LIST_MAP.addMapping(new BooleanMapping("instantEvalInd",
        "instant_eval_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    // Title map
    TITLE_MAP = new ReflectionObjectMap(EvidenceAreaTemplate.class,
        "evdnc_tmplt");
    // TITLE_MAP has no boolean flags, dates or CLOB text, only the six identifier and text
    // mappings below.
    TITLE_MAP.addMapping(new IdMapping("id", EvidenceAreaTemplate.DATA_TYPE,
        "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    TITLE_MAP.addMapping(new IdMapping("workContextId", WorkContext.DATA_TYPE,
        "work_ctx_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    TITLE_MAP.addMapping(new IdMapping("parentId",
        EvidenceAreaTemplate.DATA_TYPE, "parent_pk1", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));
    TITLE_MAP.addMapping(new StringMapping("instrumentKey", "instrument_key",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    TITLE_MAP.addMapping(new StringMapping("title", "title", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false, true));
    TITLE_MAP.addMapping(new StringMapping("description", "description",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
  }
}
