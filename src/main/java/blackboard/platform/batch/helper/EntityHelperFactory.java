/*
 * Picks the EntityHelper for a batch data type. Helpers from extensions registered under the batch
 * helper extension point are asked first on every call, in the registry's order, and the first
 * non-null one is returned; otherwise one of five built-in helpers, created once when the class
 * loads, is used. For any other type the result is null. Each built-in helper is a single shared
 * instance, so its per-feed state is shared by every caller.
 */
package blackboard.platform.batch.helper;

import blackboard.persist.DataType;
import blackboard.platform.batch.course.BatchCourse;
import blackboard.platform.batch.course.BatchCourseEntityHelper;
import blackboard.platform.batch.enroll.BatchEnrollment;
import blackboard.platform.batch.enroll.BatchEnrollmentEntityHelper;
import blackboard.platform.batch.user.BatchDeleteUser;
import blackboard.platform.batch.user.BatchDeleteUserEntityHelper;
import blackboard.platform.batch.user.BatchUser;
import blackboard.platform.batch.user.BatchUserEntityHelper;
import blackboard.platform.batch.userenroll.BatchUserEnrollment;
import blackboard.platform.batch.userenroll.BatchUserEnrollmentEntityHelper;
import blackboard.platform.extension.service.ExtensionRegistryFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class EntityHelperFactory
{
    /**
     * Built once in the static block below and never changed afterwards, so each built-in type
     * always gets the same helper object.
     */
    static Map<DataType, EntityHelper> _helperMap = new HashMap<DataType, EntityHelper>();
    
    static
    {
        _helperMap.put(BatchCourse.DATA_TYPE, new BatchCourseEntityHelper());
        _helperMap.put(BatchUser.DATA_TYPE, new BatchUserEntityHelper());
        _helperMap.put(BatchDeleteUser.DATA_TYPE, new BatchDeleteUserEntityHelper());
        _helperMap.put(BatchEnrollment.DATA_TYPE, new BatchEnrollmentEntityHelper());
        _helperMap.put(BatchUserEnrollment.DATA_TYPE, new BatchUserEnrollmentEntityHelper());
    }

    public static EntityHelper getInstance(DataType type)
    {
        // Helpers from registered extensions take precedence over the built-in ones
        Collection<EntityHelperFactoryIF> helpers = ExtensionRegistryFactory.getInstance().getExtensions(
                        "blackboard.platform.batchEntityHelperFactory");
        // A null collection from the registry is treated as no extensions, and the built-in map
        // decides.
        if(helpers != null)
        {
            for(EntityHelperFactoryIF eh: helpers)
            {
                EntityHelper h = eh.getInstance(type);
                if(h != null)
                {
                    return h;
                }
            }
        }
        
        return _helperMap.get(type);
    }
}
