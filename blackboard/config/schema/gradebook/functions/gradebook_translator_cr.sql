-- Inserts a row of gradebook_translator (insert procedure of its DbMaps: one parameter per INPUT column, any left out by a map
-- taking NULL; the version is set by the row version trigger); returns the new pk1.
CREATE OR REPLACE FUNCTION gradebook_translator_cr(
  "title" varchar DEFAULT NULL,
  "scale_type" varchar DEFAULT NULL,
  "table_ind" varchar DEFAULT NULL,
  "percentage_ind" varchar DEFAULT NULL,
  "numeric_ind" varchar DEFAULT NULL,
  "crsmain_pk1" bigint DEFAULT NULL,
  "batch_uid" varchar DEFAULT NULL,
  "description" varchar DEFAULT NULL,
  "version" numeric DEFAULT NULL,
  "user_defined" varchar DEFAULT NULL,
  "date_added" timestamp DEFAULT NULL,
  "date_modified" timestamp DEFAULT NULL,
  OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO gradebook_translator (pk1, "title", "scale_type", "table_ind", "percentage_ind", "numeric_ind", "crsmain_pk1", "batch_uid", "description", "user_defined", "date_added", "date_modified")
  VALUES (nextval('gradebook_translator_seq'), gradebook_translator_cr."title", gradebook_translator_cr."scale_type", gradebook_translator_cr."table_ind", gradebook_translator_cr."percentage_ind", gradebook_translator_cr."numeric_ind", gradebook_translator_cr."crsmain_pk1", gradebook_translator_cr."batch_uid", gradebook_translator_cr."description", gradebook_translator_cr."user_defined", coalesce(gradebook_translator_cr."date_added", clock_timestamp()), coalesce(gradebook_translator_cr."date_modified", clock_timestamp()))
  RETURNING gradebook_translator.pk1 INTO gradebook_translator_cr.pk1;
END;
$$ LANGUAGE plpgsql
