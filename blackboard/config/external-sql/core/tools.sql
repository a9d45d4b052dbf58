-- Named statements of course content handler settings (blackboard.persist.navigation.impl.ToolSettingsManagerImpl);
-- the handles come as a quoted SQL list the code builds, the other values are bound.

-- @name mass.update.course.content_handlers.availability
-- The availability of the given content handlers in all courses and organizations, or in those associated with the
-- node or a node below it.
UPDATE course_content_handlers SET available_ind = ${param.availability}
 WHERE content_handlers_pk1 IN (SELECT h.pk1 FROM content_handlers h WHERE h.handle IN ($content_handler_handles))
#if($filterByNode)
   AND crsmain_pk1 IN (SELECT dc.course_main_pk1 FROM domain_course_coll dc JOIN mi_node n ON n.domain_pk1 = dc.domain_pk1
                        WHERE n.pk1 = ${param.node_id}
                       UNION
                       SELECT dorg.course_main_pk1 FROM domain_organization_coll dorg JOIN mi_node n ON n.domain_pk1 = dorg.domain_pk1
                        WHERE n.pk1 = ${param.node_id})
#end
