-- Named queries of the proxy tool DAOs (blackboard.platform.proxytool.dao); values are bound parameters.

-- @name load.by.wsclient.id
SELECT $map.getColumns("t") FROM $map.getTable("t") WHERE t.ws_client_pk1 = ${param.ws_client_pk1}

-- @name load.by.application
SELECT $map.getColumns("t") FROM $map.getTable("t"), $map2.getTable("a")
 WHERE a.application = ${param.application} AND a.plugins_pk1 IN
       (SELECT h.plugins_pk1 FROM content_handlers h WHERE h.proxy_tools_pk1 = t.pk1)

-- @name load.by.type
SELECT $map.getColumns("l") FROM $map.getTable("l")
 WHERE l.proxy_tools_pk1 = ${param.proxy_tools_pk1} AND l.link_type = ${param.link_type}

-- @name load.by.type.handler
SELECT $map.getColumns("l") FROM $map.getTable("l")
 WHERE l.proxy_tools_pk1 = ${param.proxy_tools_pk1} AND l.link_type = ${param.link_type}
   AND l.content_handlers_pk1 = ${param.content_handlers_pk1}
