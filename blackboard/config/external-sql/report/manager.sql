-- Named queries of the report definition manager; values are bound parameters.

-- @name load.report.def.tags
SELECT $map.getColumns("t") FROM $map.getTable("t")
 WHERE EXISTS (SELECT 1 FROM $map2.getTable("rdt") WHERE rdt.tag_pk1 = t.pk1 AND rdt.report_def_pk1 = ${param.reportDefinitionId})
