-- Named queries of the report definition loader; values are bound parameters.

-- @name load.by.report.type
SELECT $map.getColumns("rd") FROM $map.getTable("rd")
 WHERE EXISTS (SELECT 1 FROM $map2.getTable("t") WHERE t.report_def_pk1 = rd.pk1 AND t.name = ${param.name})
 ORDER BY rd.name

-- @name load.by.report.type.and.id
SELECT $map.getColumns("rd") FROM $map.getTable("rd")
 WHERE rd.pk1 = ${param.reportDefinitionId}
   AND EXISTS (SELECT 1 FROM $map2.getTable("t") WHERE t.report_def_pk1 = rd.pk1 AND t.name = ${param.name})

-- @name load.by.plug.in
SELECT $map.getColumns("rd") FROM $map.getTable("rd")
 WHERE rd.plugins_pk1 = ${param.plugInId}

-- @name load.report.type.by.report.definition
SELECT $map.getColumns("t") FROM $map.getTable("t")
 WHERE t.report_def_pk1 = ${param.id}

-- @name load.all
SELECT $map.getColumns("rd") FROM $map.getTable("rd")
 ORDER BY rd.package_name, rd.name

-- @name load.all.packagenames
SELECT DISTINCT rd.package_name FROM report_def rd
 ORDER BY rd.package_name
