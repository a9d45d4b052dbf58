-- The work contexts (a course is its own work context, see work_ctx_info_vw) as a closure over the course
-- hierarchy (course_course: a child course under its parent course): one row per ancestor of each context,
-- distance 1 for its parent; the loaders read a context's own rows without the closure.
CREATE OR REPLACE VIEW x_work_ctx_vw AS
WITH RECURSIVE x (ancestor_pk1, descendant_pk1, distance) AS (
  SELECT crsmain_parent_pk1, crsmain_pk1, 1 FROM course_course WHERE crsmain_parent_pk1 IS NOT NULL
  UNION ALL
  SELECT cc.crsmain_parent_pk1, x.descendant_pk1, x.distance + 1
    FROM x JOIN course_course cc ON cc.crsmain_pk1 = x.ancestor_pk1
   WHERE cc.crsmain_parent_pk1 IS NOT NULL)
SELECT ancestor_pk1, descendant_pk1, distance FROM x
