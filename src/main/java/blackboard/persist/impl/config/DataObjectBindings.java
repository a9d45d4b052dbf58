package blackboard.persist.impl.config;

import blackboard.base.AppVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds every binding registered for one kind, in the order they were added.
 */
class DataObjectBindings
{
    private List<Binding> _bindings = new ArrayList<Binding>();

    public DataObjectBindings()
    {
        super();
    }

    protected void addBinding(String appName, List<String> typeList, List<String> versionList, String implClassName)
    {
        _bindings.add(new Binding(appName, typeList, versionList, implClassName));
    }

    /**
     * Get the first binding to match the version/type tuple.
     * 
     * @param version
     * @return the first matching binding, or null.
     */
    Binding getMatchingBinding(AppVersion version)
    {
        // Linear scan where the first added binding that matches wins, so load order decides
        // between overlapping bindings.
        for (Binding next : _bindings)
        {
            if (next.isMatch(version))
            {
                return next;
            }
        }
        return null;
    }

}
