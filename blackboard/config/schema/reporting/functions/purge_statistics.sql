-- The two forms of the statistics purge (after purge_accumulator): the daily system_tracking rows older
-- than the days to keep, or than a date, go.
CREATE OR REPLACE FUNCTION purge_statistics(days_to_keep bigint) RETURNS void AS $$
BEGIN
  DELETE FROM system_tracking WHERE "timestamp" < now() - make_interval(days => purge_statistics.days_to_keep::int);
END;
$$ LANGUAGE plpgsql;
CREATE OR REPLACE FUNCTION purge_statistics(before_date varchar) RETURNS void AS $$
BEGIN
  DELETE FROM system_tracking WHERE "timestamp" < purge_statistics.before_date::timestamp;
END;
$$ LANGUAGE plpgsql
