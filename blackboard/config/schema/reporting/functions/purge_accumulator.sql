-- The two forms of the purge: by days to keep, and by date.
CREATE OR REPLACE FUNCTION purge_accumulator(days_to_keep bigint) RETURNS void AS $$
BEGIN
  DELETE FROM activity_accumulator WHERE "timestamp" < now() - make_interval(days => purge_accumulator.days_to_keep::int);
END;
$$ LANGUAGE plpgsql;
CREATE OR REPLACE FUNCTION purge_accumulator(before_date varchar) RETURNS void AS $$
BEGIN
  DELETE FROM activity_accumulator WHERE "timestamp" < purge_accumulator.before_date::timestamp;
END;
$$ LANGUAGE plpgsql
