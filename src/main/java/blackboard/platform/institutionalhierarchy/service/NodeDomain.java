/*
 * Acts as a security Domain for hierarchy nodes that carries no collections. It marks itself
 * manual at construction, returns an empty list or null from every collection getter, and makes
 * calculateCollections a no-op.
 */
package blackboard.platform.institutionalhierarchy.service;

import blackboard.persist.PersistenceException;
import blackboard.platform.security.CourseCollection;
import blackboard.platform.security.Domain;
import blackboard.platform.security.DomainCollection;
import blackboard.platform.security.ModuleCollection;
import blackboard.platform.security.TabCollection;
import blackboard.platform.security.UserCollection;

import java.util.Collections;
import java.util.List;

public class NodeDomain extends Domain
{

    private static final long serialVersionUID = -1262877923413583797L;
    
    public NodeDomain()
    {
        super();
        // Sets the inherited "isManual" attribute before any caller sees the object.
        _bbAttributes.setBoolean("isManual", true);
    }
    
    public List<DomainCollection> getCollections()
    {
        // Returns an immutable empty list, so a caller that tries to add to it gets an exception
        // from the JDK.
        return Collections.emptyList();
    }

    public DomainCollection getCollection(DomainCollection.Type type)
    {
        return null;
    }

    public CourseCollection getCourseCollection()
    {
        return null;
    }

    public CourseCollection getOrgCollection()
    {
        return null;
    }

    public ModuleCollection getModuleCollection()
    {
        return null;
    }

    public UserCollection getUserCollection()
    {
        return null;
    }
    
    public TabCollection getTabCollection()
    {
        return null;
    }

    @Override
    public void calculateCollections() throws PersistenceException
    {
    }
}
