-- Deletes the assessment data of a course (crsmain_pk1); the grade columns that pointed at it keep none.
CREATE OR REPLACE FUNCTION qti_asi_data_rm(crsmain_pk1 bigint) RETURNS void AS $$
BEGIN
  UPDATE gradebook_main m SET qti_asi_data_pk1 = NULL
   WHERE m.qti_asi_data_pk1 IN (SELECT q.pk1 FROM qti_asi_data q WHERE q.crsmain_pk1 = qti_asi_data_rm.crsmain_pk1);
  DELETE FROM qti_asi_data t WHERE t.crsmain_pk1 = qti_asi_data_rm.crsmain_pk1;
END;
$$ LANGUAGE plpgsql
