/*
 * Describes how Outcome objects map onto the gradebook_grade table, one row per course membership
 * and gradebook item. The static block fills the shared MAP once, at class load. It registers the
 * key, the links to the membership and the item, a status code, four links to particular attempts,
 * and averaged and manual scores.
 */
package blackboard.persist.gradebook.impl;

import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.impl.Attempt;
import blackboard.data.gradebook.impl.Outcome;
import blackboard.data.gradebook.impl.Outcome.GradebookStatus;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FloatMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * ORM map for the Outcome class.
 */
@Deprecated
public class OutcomeDbMap
{
  /**
   * The mapping definitions for Outcome.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(Outcome.class, "gradebook_grade");

  static
  {
    // pk1 is the only mapping flagged as key (last argument true).
    MAP.addMapping(new IdMapping("id",
                         Outcome.DATA_TYPE,
                         "pk1",
                         Use.OUTPUT,
                         Use.NONE,
                         true));
    MAP.addMapping(new IdMapping("courseMembershipId",
                         CourseMembership.DATA_TYPE,
                         "course_users_pk1",
                         Use.INPUT,
                         Use.INPUT,
                         false));
    // gradebook_main_pk1 points at the same gradebook_main rows that CategoryItemWeightsLoader
    // counts per category.
    MAP.addMapping(new IdMapping("outcomeDefinitionId",
                         OutcomeDefinition.DATA_TYPE,
                         "gradebook_main_pk1",
                         Use.INPUT,
                         Use.INPUT,
                         false));

    // status is stored as a code string: GRADED as "1" and NEEDSGRADING as "2". A stored value
    // matching neither is read as GradebookStatus.DEFAULT.
    BbEnumMapping GRADEBOOK_STATUS =  new BbEnumMapping("gradebookStatus",
                                                        "status",
                                                        Use.INPUT,
                                                        Use.INPUT,
                                                        false, true);
    GRADEBOOK_STATUS.bind(GradebookStatus.GRADED, "1");
    GRADEBOOK_STATUS.bind(GradebookStatus.NEEDSGRADING, "2");
    GRADEBOOK_STATUS.setDefault(GradebookStatus.DEFAULT);
    MAP.addMapping(GRADEBOOK_STATUS);

    // The four attempt links name the highest, lowest, last and first attempt behind this grade.
    // Each one is an Attempt-typed Id in its own column.
    MAP.addMapping(new IdMapping("highestAttemptId",
                         Attempt.DATA_TYPE,
                         "highest_attempt_pk1",
                         Use.INPUT,
                         Use.INPUT,
                         false));
    MAP.addMapping(new IdMapping("lowestAttemptId",
                         Attempt.DATA_TYPE,
                         "lowest_attempt_pk1",
                         Use.INPUT,
                         Use.INPUT,
                         false));

    MAP.addMapping(new IdMapping("lastAttemptId",
                         Attempt.DATA_TYPE,
                         "last_attempt_pk1",
                         Use.INPUT,
                         Use.INPUT,
                         false));
    MAP.addMapping(new IdMapping("firstAttemptId",
                         Attempt.DATA_TYPE,
                         "first_attempt_pk1",
                         Use.INPUT,
                         Use.INPUT,
                         false));
    // average_score and manual_score are floats, while manual_grade is kept as text beside the
    // numeric manual score.
    MAP.addMapping(new FloatMapping("averageScore",
		         "average_score",
                         Use.INPUT,
                         Use.INPUT,
                         false));
    MAP.addMapping(new StringMapping("manualGrade",
		         "manual_grade",
                         Use.INPUT,
                         Use.INPUT,
                         false, true));
    MAP.addMapping(new FloatMapping("manualScore",
		         "manual_score",
                         Use.INPUT,
                         Use.INPUT,
                         false));
    
  }

}
