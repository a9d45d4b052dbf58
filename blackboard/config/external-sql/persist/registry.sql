-- Named queries of the system registry (used by the tests of the persist part).

-- @name load.by.key.prefix
SELECT $map.getColumns("r") FROM $map.getTable("r")
WHERE ${func.lower("r.registry_key")} LIKE ${param.keyPrefix}
ORDER BY r.registry_key
