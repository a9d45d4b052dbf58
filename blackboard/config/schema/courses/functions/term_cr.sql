-- Inserts a row of term (InsertProcedureQuery calls <table>_cr with named parameters, one per INPUT column); returns the new pk1.
CREATE OR REPLACE FUNCTION term_cr(
    "name" varchar DEFAULT NULL,
    "description" text DEFAULT NULL,
    "description_format_type" varchar DEFAULT NULL,
    "sourcedid_source" varchar DEFAULT NULL,
    "sourcedid_id" varchar DEFAULT NULL,
    "data_src_pk1" bigint DEFAULT NULL,
    "duration" varchar DEFAULT NULL,
    "start_date" timestamp DEFAULT NULL,
    "end_date" timestamp DEFAULT NULL,
    "days_of_use" integer DEFAULT NULL,
    "row_status" integer DEFAULT NULL,
    "available_ind" varchar DEFAULT NULL,
    "dtmodified" timestamp DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO term ("pk1", "name", "description", "description_format_type", "sourcedid_source", "sourcedid_id", "data_src_pk1", "duration", "start_date", "end_date", "days_of_use", "row_status", "available_ind", "dtmodified")
  VALUES (nextval('term_seq'), term_cr."name", term_cr."description", term_cr."description_format_type", term_cr."sourcedid_source", term_cr."sourcedid_id", term_cr."data_src_pk1", term_cr."duration", term_cr."start_date", term_cr."end_date", term_cr."days_of_use", COALESCE(term_cr."row_status", 0), term_cr."available_ind", COALESCE(term_cr."dtmodified", clock_timestamp()))
  RETURNING term.pk1 INTO term_cr.pk1;
END;
$$ LANGUAGE plpgsql
