/*
 * Defines two shared column mappings: MAP for score providers in score_provider, and ACTION_MAP
 * for their actions in score_provider_action. Both are filled in one static block when the class
 * loads. Each action points to its provider through a score_provider_pk1 column typed with the
 * provider's data type.
 */
package blackboard.persist.gradebook.impl;

import blackboard.data.gradebook.impl.ScoreProvider;
import blackboard.data.gradebook.impl.ScoreProviderAction;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

public class ScoreProviderDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(ScoreProvider.class, "score_provider");

  /**
   * ACTION_MAP is final but assigned only inside the static block, which creates it after MAP's
   * mappings have been added.
   */
  public static final DbObjectMap ACTION_MAP;

  static
  {
    MAP.addMapping(
        new IdMapping(
            "id", ScoreProvider.DATA_TYPE, "pk1",
            Mapping.Use.OUTPUT, Mapping.Use.NONE, true
        )
    );

    MAP.addMapping(
        new StringMapping(
            "name", "name",
            Mapping.Use.INPUT, Mapping.Use.INPUT, false, true
        )
    );

    MAP.addMapping(
        new StringMapping(
            "handle", "handle",
            Mapping.Use.INPUT, Mapping.Use.INPUT, false
        )
    );

    MAP.addMapping(
        new StringMapping(
            "gradeAction", "grade_action",
            Mapping.Use.INPUT, Mapping.Use.INPUT, false
        )
    );

    MAP.addMapping(
        new StringMapping(
            "reviewAction", "review_action",
            Mapping.Use.INPUT, Mapping.Use.INPUT, false
        )
    );

    MAP.addMapping(
        new BooleanMapping(
            "allowMultiple","allow_multiple",
            Mapping.Use.INPUT, Mapping.Use.INPUT, false
        )
    );

    ACTION_MAP = new DbBbObjectMap(ScoreProviderAction.class, "score_provider_action");

    ACTION_MAP.addMapping(
        new IdMapping(
            "id", ScoreProviderAction.DATA_TYPE, "pk1",
            Mapping.Use.OUTPUT, Mapping.Use.NONE, true
        )
    );

    ACTION_MAP.addMapping(
        new StringMapping(
            "name", "name",
            Mapping.Use.INPUT, Mapping.Use.INPUT, false, true
        )
    );

    ACTION_MAP.addMapping(
        new StringMapping(
            "description", "description",
            Mapping.Use.INPUT, Mapping.Use.INPUT, false, true
        )
    );

    ACTION_MAP.addMapping(
        new StringMapping(
            "actionUrl", "action_url",
            Mapping.Use.INPUT, Mapping.Use.INPUT, false
        )
    );

    // Links an action to its owning provider; the stored value is the provider's pk1, held as an
    // id of ScoreProvider's data type.
    ACTION_MAP.addMapping(
        new IdMapping(
            "scoreProviderId",
            ScoreProvider.DATA_TYPE,
            "score_provider_pk1",
            Mapping.Use.INPUT, Mapping.Use.INPUT, false
        )
    );

  }
}
