-- Named queries of the relational course messages; values are bound parameters.
-- A participant row (course_msg_participant) puts a message into one folder of one user. The
-- system folders Inbox and Sent are the shared default folders labelled message.inbox and
-- message.sent; a personal folder is given by its pk1.

-- @name message.load.by.id
SELECT $map.getColumns("m"), $map2.getColumns("p")
  FROM $map.getTable("m") JOIN $map2.getTable("p") ON p.course_msg_pk1 = m.pk1
 WHERE m.pk1 = ${param.id} AND p.users_pk1 = ${param.userId}
#if($includeFolderSpecificWhereClause)
#if($isSystemFolder)
   AND p.course_msg_folder_pk1 = (SELECT f.pk1 FROM course_msg_folder f WHERE f.default_ind = 'Y' AND f.label = ${param.systemLabel})
#else
   AND p.course_msg_folder_pk1 = ${param.folderId}
#end
#end

-- @name load.messages.by.folder
SELECT $map.getColumns("m"), $map2.getColumns("p")
  FROM $map.getTable("m") JOIN $map2.getTable("p") ON p.course_msg_pk1 = m.pk1
 WHERE m.crsmain_pk1 = ${param.courseId} AND p.users_pk1 = ${param.userId}
#if($isSystemFolder)
   AND p.course_msg_folder_pk1 = (SELECT f.pk1 FROM course_msg_folder f WHERE f.default_ind = 'Y' AND f.label = ${param.systemLabel})
#else
   AND p.course_msg_folder_pk1 = ${param.folderId}
#end
 ORDER BY m.sent_date #if($isOrderingByDesc) DESC #end, m.pk1

-- @name load.conversation_messages.by.user.and.course
SELECT $map.getColumns("m"), $map2.getColumns("p")
  FROM $map.getTable("m") JOIN $map2.getTable("p") ON p.course_msg_pk1 = m.pk1
 WHERE m.crsmain_pk1 = ${param.courseId} AND p.users_pk1 = ${param.userId} AND m.conversation_pk1 IS NOT NULL
#if($isByConversationId)
   AND m.conversation_pk1 = ${param.conversationMetadataId}
#end
 ORDER BY m.sent_date, m.pk1

-- @name load.conversation.by.user.and.course
SELECT $map.getColumns("c") FROM $map.getTable("c")
 WHERE c.crsmain_pk1 = ${param.courseId}
   AND EXISTS (SELECT 1 FROM course_msg m JOIN course_msg_participant p ON p.course_msg_pk1 = m.pk1
                WHERE m.conversation_pk1 = c.pk1 AND p.users_pk1 = ${param.userId})

-- @name load.all.folders.by.courseId.and.userId
SELECT $map.getColumns("f") FROM $map.getTable("f")
 WHERE f.crsmain_pk1 = ${param.courseId} AND f.users_pk1 = ${param.userId}
 ORDER BY f.label

-- @name load.all.participants.by.courseId
SELECT $map.getColumns("p") FROM $map.getTable("p")
 WHERE p.course_msg_pk1 IN (SELECT m.pk1 FROM course_msg m WHERE m.crsmain_pk1 = ${param.courseId})

-- @name move.message.to.another.folder
UPDATE course_msg_participant p SET course_msg_folder_pk1 = ${param.folderId}
 WHERE p.course_msg_pk1 = ${param.courseMessageId} AND p.users_pk1 = ${param.userId}
#if($isSystemFolder)
   AND p.course_msg_folder_pk1 = (SELECT f.pk1 FROM course_msg_folder f WHERE f.default_ind = 'Y' AND f.label = ${param.systemLabel})
#else
   AND p.course_msg_folder_pk1 = ${param.courseMessageFolderId}
#end

-- @name update.message.read.flag
UPDATE course_msg_participant p SET read_ind = ${param.read_ind}
 WHERE p.course_msg_pk1 = ${param.msgId} AND p.users_pk1 = ${param.userId}
#if($isSystemFolder)
   AND p.course_msg_folder_pk1 = (SELECT f.pk1 FROM course_msg_folder f WHERE f.default_ind = 'Y' AND f.label = ${param.systemLabel})
#else
   AND p.course_msg_folder_pk1 = ${param.courseMessageFolderId}
#end

-- @name delete.participant.from.message
DELETE FROM course_msg_participant p
 WHERE p.course_msg_pk1 = ${param.courseMessageId} AND p.users_pk1 = ${param.userId}
#if($isSystemFolder)
   AND p.course_msg_folder_pk1 = (SELECT f.pk1 FROM course_msg_folder f WHERE f.default_ind = 'Y' AND f.label = ${param.systemLabel})
#else
   AND p.course_msg_folder_pk1 = ${param.courseMessageFolderId}
#end

-- @name delete.message.no.participants
DELETE FROM course_msg m
 WHERE m.pk1 = ${param.courseMessageId}
   AND NOT EXISTS (SELECT 1 FROM course_msg_participant p WHERE p.course_msg_pk1 = m.pk1)

-- @name delete.conversation.no.messages
DELETE FROM conversation c
 WHERE c.pk1 = ${param.conversationId}
   AND NOT EXISTS (SELECT 1 FROM course_msg m WHERE m.conversation_pk1 = c.pk1)

-- @name update.conversation.to.broadcast
UPDATE conversation c SET broadcast_ind = 'Y' WHERE c.pk1 = ${param.conversationId}

-- @name delete.unused.attachment
DELETE FROM course_msg_files f
 WHERE f.course_msg_pk1 = ${param.courseMessageId}
   AND NOT EXISTS (SELECT 1 FROM course_msg_files o WHERE o.files_pk1 = f.files_pk1 AND o.pk1 <> f.pk1)
