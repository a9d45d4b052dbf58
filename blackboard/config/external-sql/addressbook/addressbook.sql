-- Named queries of the address book; values are bound parameters.

-- @name load.addressbook
SELECT $map.getColumns("a") FROM $map.getTable("a")
 WHERE a.users_pk1 = ${param.userId}
#if(!$emptySearchStr)
#set($field = "")
#if($lastName) #set($field = "a.lastname") #elseif($email) #set($field = "a.email") #end
#if($field != "")
#if($contains || $startsWith) AND lower($field) LIKE lower(${param.searchStr})
#elseif($notContains) AND lower($field) NOT LIKE lower(${param.searchStr})
#elseif($equals) AND lower($field) = lower(${param.searchStr})
#elseif($notEquals) AND lower($field) <> lower(${param.searchStr})
#end
#end
#end
 ORDER BY a.lastname, a.firstname
