-- The ETL refresh of the reporting data: the activity part moves the queued tracking events on;
-- the reports of this installation read the other tables directly, so the non-activity part has
-- nothing to copy.
CREATE OR REPLACE FUNCTION etl_refreshdata(include_aa_ind text, include_non_aa_ind text) RETURNS void AS $$
BEGIN
  IF etl_refreshdata.include_aa_ind = 'Y' THEN
    PERFORM activity_accumulator_update();
  END IF;
END;
$$ LANGUAGE plpgsql
