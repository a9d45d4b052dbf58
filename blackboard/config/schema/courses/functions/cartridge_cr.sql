-- Inserts a row of cartridge (InsertProcedureQuery calls <table>_cr with named parameters, one per INPUT column); returns the new pk1.
CREATE OR REPLACE FUNCTION cartridge_cr(
    "cartridge_id" varchar DEFAULT NULL,
    "publisher_name" varchar DEFAULT NULL,
    "title" varchar DEFAULT NULL,
    "description" text DEFAULT NULL,
    "secret" varchar DEFAULT NULL,
    "requesturl" varchar DEFAULT NULL,
    "serialno" varchar DEFAULT NULL,
    "type" varchar DEFAULT NULL,
    "instid" bigint DEFAULT NULL,
    "orgid" bigint DEFAULT NULL,
    "license_text" text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO cartridge ("pk1", "cartridge_id", "publisher_name", "title", "description", "secret", "requesturl", "serialno", "type", "instid", "orgid", "license_text")
  VALUES (nextval('cartridge_seq'), cartridge_cr."cartridge_id", cartridge_cr."publisher_name", cartridge_cr."title", cartridge_cr."description", cartridge_cr."secret", cartridge_cr."requesturl", cartridge_cr."serialno", cartridge_cr."type", cartridge_cr."instid", cartridge_cr."orgid", cartridge_cr."license_text")
  RETURNING cartridge.pk1 INTO cartridge_cr.pk1;
END;
$$ LANGUAGE plpgsql
