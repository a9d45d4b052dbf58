-- Inserts a row of gradebook_type (insert procedure of its DbMaps: one parameter per INPUT column, any left out by a map
-- taking NULL; the version is set by the row version trigger); returns the new pk1.
CREATE OR REPLACE FUNCTION gradebook_type_cr(
  "crsmain_pk1" bigint DEFAULT NULL,
  "name" varchar DEFAULT NULL,
  "description" text DEFAULT NULL,
  "user_defined_ind" varchar DEFAULT NULL,
  "scorable_ind" varchar DEFAULT NULL,
  "calculated_ind" varchar DEFAULT NULL,
  "weight" float8 DEFAULT NULL,
  "date_added" timestamp DEFAULT NULL,
  "date_modified" timestamp DEFAULT NULL,
  OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO gradebook_type (pk1, "crsmain_pk1", "name", "description", "user_defined_ind", "scorable_ind", "calculated_ind", "weight", "date_added", "date_modified")
  VALUES (nextval('gradebook_type_seq'), gradebook_type_cr."crsmain_pk1", gradebook_type_cr."name", gradebook_type_cr."description", gradebook_type_cr."user_defined_ind", gradebook_type_cr."scorable_ind", gradebook_type_cr."calculated_ind", gradebook_type_cr."weight", coalesce(gradebook_type_cr."date_added", clock_timestamp()), coalesce(gradebook_type_cr."date_modified", clock_timestamp()))
  RETURNING gradebook_type.pk1 INTO gradebook_type_cr.pk1;
END;
$$ LANGUAGE plpgsql
