-- mi_flag_primary_assoc for each object id of a comma-separated list.
CREATE OR REPLACE FUNCTION mi_bulk_flag_primary_assoc(objectidlist varchar, objecttype varchar) RETURNS void AS $$
DECLARE
  v_id text;
BEGIN
  FOREACH v_id IN ARRAY string_to_array(mi_bulk_flag_primary_assoc.objectidlist, ',') LOOP
    IF trim(v_id) <> '' THEN
      PERFORM mi_flag_primary_assoc(trim(v_id)::bigint, mi_bulk_flag_primary_assoc.objecttype);
    END IF;
  END LOOP;
END;
$$ LANGUAGE plpgsql
