-- The ancestry of course content (course_contents.parent_pk1) as a closure: one row per ancestor of each item,
-- distance 1 for its parent; the loaders add the item itself at distance 0.
CREATE OR REPLACE VIEW x_course_contents AS
WITH RECURSIVE x (ancestor_pk1, descendant_pk1, distance) AS (
  SELECT parent_pk1, pk1, 1 FROM course_contents WHERE parent_pk1 IS NOT NULL
  UNION ALL
  SELECT cc.parent_pk1, x.descendant_pk1, x.distance + 1
    FROM x JOIN course_contents cc ON cc.pk1 = x.ancestor_pk1
   WHERE cc.parent_pk1 IS NOT NULL)
SELECT ancestor_pk1, descendant_pk1, distance FROM x
