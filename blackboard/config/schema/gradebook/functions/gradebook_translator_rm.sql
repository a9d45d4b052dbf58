-- Deletes a grading schema (p1) or every grading schema of a course (crsmain_pk1), with their symbols.
CREATE OR REPLACE FUNCTION gradebook_translator_rm(p1 bigint DEFAULT NULL, crsmain_pk1 bigint DEFAULT NULL) RETURNS void AS $$
BEGIN
  DELETE FROM gradebook_symbol s WHERE s.gradebook_translator_pk1 IN
    (SELECT t.pk1 FROM gradebook_translator t WHERE t.pk1 = gradebook_translator_rm.p1 OR t.crsmain_pk1 = gradebook_translator_rm.crsmain_pk1);
  DELETE FROM gradebook_translator t WHERE t.pk1 = gradebook_translator_rm.p1 OR t.crsmain_pk1 = gradebook_translator_rm.crsmain_pk1;
END;
$$ LANGUAGE plpgsql
