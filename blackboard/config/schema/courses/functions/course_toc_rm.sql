-- Deletes a row of course_toc by its key, or every row of a course (crsmain_pk1), with the rows that depend on them.
CREATE OR REPLACE FUNCTION course_toc_rm(p1 bigint DEFAULT NULL, crsmain_pk1 bigint DEFAULT NULL) RETURNS void AS $$
BEGIN
  DELETE FROM link WHERE course_toc_pk1 IN
    (SELECT t.pk1 FROM course_toc t WHERE t.pk1 = course_toc_rm.p1 OR t.crsmain_pk1 = course_toc_rm.crsmain_pk1);
  DELETE FROM course_toc t WHERE t.pk1 = course_toc_rm.p1 OR t.crsmain_pk1 = course_toc_rm.crsmain_pk1;
END;
$$ LANGUAGE plpgsql
