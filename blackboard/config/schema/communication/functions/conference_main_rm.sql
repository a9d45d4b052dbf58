-- Deletes one conference (p1), or those of a course (crsmain_pk1) or group (groups_pk1), with their forums.
CREATE OR REPLACE FUNCTION conference_main_rm(p1 bigint DEFAULT NULL, crsmain_pk1 bigint DEFAULT NULL, groups_pk1 bigint DEFAULT NULL) RETURNS void AS $$
DECLARE
  c bigint;
BEGIN
  FOR c IN SELECT t.pk1 FROM conference_main t
            WHERE t.pk1 = conference_main_rm.p1 OR t.crsmain_pk1 = conference_main_rm.crsmain_pk1
               OR t.groups_pk1 = conference_main_rm.groups_pk1 LOOP
    PERFORM forum_main_rm(confmain_pk1 => c);
    DELETE FROM conference_main t WHERE t.pk1 = c;
  END LOOP;
END;
$$ LANGUAGE plpgsql
