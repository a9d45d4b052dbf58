-- Named queries of user column access (blackboard.data.usercolumnaccess.service.impl.UserColumnAccessDAO).

-- @name load.by.column.name
SELECT $map.getColumns("a") FROM $map.getTable("a")
 WHERE a.column_name = ${param.columnName}
