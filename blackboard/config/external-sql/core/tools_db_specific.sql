-- Named statements of course tool settings (blackboard.persist.navigation.impl.ToolSettingsManagerImpl); the
-- application handles come as a quoted SQL list the code builds, the other values are bound.

-- @name mass.update.course.tools.availability
-- The availability of the given tools in the courses (service level F) or organizations (C), all of them or those
-- associated with the node or a node below it.
UPDATE course_application SET enable_ind = ${param.availability}
 WHERE application IN ($application_handles)
   AND crsmain_pk1 IN (SELECT c.pk1 FROM course_main c WHERE c.service_level = ${param.service_level})
#if($filterByNode)
   AND crsmain_pk1 IN (SELECT dc.course_main_pk1 FROM domain_course_coll dc JOIN mi_node n ON n.domain_pk1 = dc.domain_pk1
                        WHERE n.pk1 = ${param.node_id}
                       UNION
                       SELECT dorg.course_main_pk1 FROM domain_organization_coll dorg JOIN mi_node n ON n.domain_pk1 = dorg.domain_pk1
                        WHERE n.pk1 = ${param.node_id})
#end
