-- Named statements of user mappings (blackboard.platform.user.mapping.service.impl.UserMappingDAO); values are bound
-- parameters.

-- @name update.mapping.state
-- The new state of a map's mappings, of one user and of one synch status when given; a deleted mapping loses its
-- user.
UPDATE user_mapping SET mapping_state = ${param.newState}
#if($set_userid_as_null)
     , users_pk1 = NULL
#end
 WHERE user_map_pk1 = ${param.forMapId}
#if($given_user)
   AND users_pk1 = ${param.forUserId}
#end
#if($given_synch_status)
   AND synch_status = ${param.forSynchStatus}
#end
