-- Inserts a row of enroll_request (enroll_request).
CREATE OR REPLACE FUNCTION enroll_request_cr(
    "crsmain_pk1" bigint DEFAULT NULL,
    "users_pk1" bigint DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO enroll_request ("pk1", "crsmain_pk1", "users_pk1")
  VALUES (nextval('enroll_request_seq'), enroll_request_cr."crsmain_pk1", enroll_request_cr."users_pk1")
  RETURNING enroll_request.pk1 INTO enroll_request_cr.pk1;
END;
$$ LANGUAGE plpgsql
