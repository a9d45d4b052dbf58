-- Inserts a row of course_size (course_size).
CREATE OR REPLACE FUNCTION course_size_cr(
    "crsmain_pk1" bigint DEFAULT NULL,
    "size_coursefiles" bigint DEFAULT NULL,
    "size_protectedfiles" bigint DEFAULT NULL,
    "size_legacyfiles" bigint DEFAULT NULL,
    "size_total" bigint DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO course_size ("pk1", "crsmain_pk1", "size_coursefiles", "size_protectedfiles", "size_legacyfiles", "size_total")
  VALUES (nextval('course_size_seq'), course_size_cr."crsmain_pk1", course_size_cr."size_coursefiles", course_size_cr."size_protectedfiles", course_size_cr."size_legacyfiles", course_size_cr."size_total")
  RETURNING course_size.pk1 INTO course_size_cr.pk1;
END;
$$ LANGUAGE plpgsql
