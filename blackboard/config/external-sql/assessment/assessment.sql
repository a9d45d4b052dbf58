-- Named statements of assessment attempts (blackboard.persist.gradebook.impl.AttemptDbPersisterImpl); values are
-- bound parameters.

-- @name complete.surveyattempts.inneedsgradingstatus
-- The course's survey attempts that need grading (6) become completed (7).
UPDATE attempt SET status = 7
 WHERE status = 6
   AND gradebook_grade_pk1 IN (SELECT g.pk1 FROM gradebook_grade g JOIN gradebook_main m ON m.pk1 = g.gradebook_main_pk1
                                WHERE m.crsmain_pk1 = ${param.courseId}
                                  AND m.score_provider_handle = 'resource/x-bb-assessment-survey')
