-- Named queries of the web service DAOs (blackboard.platform.ws.impl); values are bound parameters.

-- @name load.by.vendor.program
SELECT $map.getColumns("c") FROM $map.getTable("c") WHERE c.vendor_id = ${param.vendor_id} AND c.program_id = ${param.program_id}

-- @name load.by.webservice.name
SELECT $map.getColumns("s") FROM $map.getTable("s") WHERE s.name = ${param.name}

-- @name load.by.webservice.filename
SELECT $map.getColumns("s") FROM $map.getTable("s") WHERE s.uploaded_ws_filename = ${param.uploaded_ws_filename}

-- @name load.operations.by.webservice.pk
SELECT $map.getColumns("o") FROM $map.getTable("o") WHERE o.ws_service_pk1 = ${param.ws_service_pk1} ORDER BY o.operation_name

-- @name load.operation.by.name
SELECT $map.getColumns("o") FROM $map.getTable("o") WHERE o.ws_service_pk1 = ${param.ws_service_pk1} AND o.operation_name = ${param.operation_name}

-- @name load.entitlements.by.client.id
SELECT $map.getColumns("e") FROM $map.getTable("e") WHERE e.ws_client_pk1 = ${param.ws_client_pk1}

-- @name load.session.by.sessionid
SELECT $map.getColumns("w") FROM $map.getTable("w") WHERE w.session_id = ${param.session_id}

-- @name load.onetime.by.password
SELECT $map.getColumns("p") FROM $map.getTable("p") WHERE p.password = ${param.password}

-- @name load.filter.by.webservice.pk
SELECT $map.getColumns("f") FROM $map.getTable("f")
 WHERE f.ws_service_pk1 = ${param.ws_service_pk1} AND f.ws_client_pk1 IS NULL
 ORDER BY f.priority_order, f.pk1

-- @name load.filter.by.client.pk
SELECT $map.getColumns("f") FROM $map.getTable("f")
 WHERE f.ws_client_pk1 = ${param.ws_client_pk1} AND f.ws_service_pk1 IS NULL
 ORDER BY f.priority_order, f.pk1
