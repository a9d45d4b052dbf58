-- Named statements of the group attempt access log that differ by database (here PostgreSQL). An access entry
-- expires 30 minutes after it was written.

-- @name delete.expired.entries
DELETE FROM group_attempt_log WHERE last_access_date < now() - interval '30 minutes'

-- @name retrieve.latest.non.expired.access.activity
SELECT $map.getColumns("gal") FROM $map.getTable("gal")
 WHERE gal.users_pk1 = ${param.currentUser} AND gal.group_attempt_pk1 = ${param.currentGroupAttempt}
   AND gal.last_access_date >= now() - interval '30 minutes'
 ORDER BY gal.last_access_date DESC
