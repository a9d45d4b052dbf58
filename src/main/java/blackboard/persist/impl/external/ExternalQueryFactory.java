package blackboard.persist.impl.external;

import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInManager;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.util.PropertiesUtil;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.Properties;

import org.apache.velocity.app.VelocityEngine;

/**
 * Produces SELECT or MODIFY queries for us based on a query file.
 */
public final class ExternalQueryFactory
{
    private final VelocityEngine _engine;

    /**
     * Holder idiom: INSTANCE is created on the first getInstance call, and JVM class
     * initialization runs create exactly once, even under concurrent calls.
     */
    private static class ExternalQueryFactoryHolder
    {
        public static final ExternalQueryFactory INSTANCE = create();

        private static final ExternalQueryFactory create()
        {
            try
            {
                ConfigurationService service = ConfigurationServiceFactory.getInstance();
                // The Velocity settings are read from config/external-sql.properties under the
                // Blackboard directory.
                File propFile = new File(service.getBlackboardDir(), "config/external-sql.properties");
                Properties props = PropertiesUtil.loadFromFile(propFile);
                // This is set after the file is loaded, so it overrides any log system class named
                // there and sends Velocity's logging to BbLogChute.
                props.setProperty("runtime.log.logsystem.class", BbLogChute.class.getName());
                VelocityEngine engine = new VelocityEngine();
                engine.init(props);
                return new ExternalQueryFactory(engine);
            }
            catch (Exception e)
            {
                // Any failure is logged and yields null. Because the holder initializes only once,
                // getInstance then returns null for good and never retries.
                LogServiceFactory.getInstance().logError("Velocity failed to initialize", e);
                return null;
            }
        }
    }

    private ExternalQueryFactory(VelocityEngine engine)
    {
        _engine = engine;
    }

    /**
     * @return the factory instance
     */
    public static ExternalQueryFactory getInstance()
    {
        // May return null if engine setup failed.
        return ExternalQueryFactoryHolder.INSTANCE;
    }

    public ExternalSelectQuery loadSelect(String queryName)
    {
        // Each call builds a new query object; only the Velocity engine is shared between queries.
        return new ExternalSelectQuery(queryName, _engine);
    }

    public ExternalSelectQuery loadSelect(String queryName, DbObjectMap map)
    {
        ExternalSelectQuery query = loadSelect(queryName);
        query.addMap(map);
        return query;
    }

    public ExternalSelectQuery loadSelect(String queryName, DbObjectMap map, Object obj)
    {
        ExternalSelectQuery query = loadSelect(queryName);
        query.addMap(map, obj);
        return query;
    }

    /**
     * This method gives you a typed select query.
     * 
     * Assuming I had a external sql file named my_query.sql
     * then to access that query and populate a result with a container
     * of Organizations I would call:
     * <pre>
     * TypedExternalSelectQuery&lt;Organization&gt; query = ExternalQueryFactory.getInstance().loadTypedSelect("my_query.sql",
     *         Optional.of(OrganizationDbMap.MAP), Optional.&lt;Object&gt;absent());
     * </pre>
     *
     * @param <T> The type of object to pull back
     * @param queryName filename of the xml sql file
     * @param map The optional ORM to map datbase rows to Java objects
     * @param obj An optional object to use to map back into
     * @return TypedExternalSelecQuery containing your input objects
     */
    public <T> TypedExternalSelectQuery<T> loadTypedSelect(String queryName, Optional<DbObjectMap> map, Optional<Object> obj)
    {

        // Null Optionals are rejected with NullPointerException; callers must pass
        // Optional.absent() instead.
        Preconditions.checkNotNull(queryName);
        Preconditions.checkNotNull(map);
        Preconditions.checkNotNull(obj);

        Preconditions.checkState(!obj.isPresent() || map.isPresent(), "You cannot specify an object without a map");

        // Each typed query gets its own new QueryLoader.
        TypedExternalSelectQuery<T> query = new TypedExternalSelectQuery<T>(queryName, _engine, new QueryLoader());

        if (map.isPresent() && obj.isPresent())
        {
            query.addMap(map.get(), obj.get());
        }
        else if (map.isPresent())
        {
            query.addMap(map.get());
        }

        // When no map is present, no map is added and the query is returned as built.
        return query;
    }

    public ExternalModificationQuery loadModify(String queryName)
    {
        return new ExternalModificationQuery(queryName, _engine);
    }

    public ExternalModificationQuery loadModify(String queryName, DbObjectMap map)
    {
        ExternalModificationQuery query = loadModify(queryName);
        query.addMap(map);
        return query;
    }

    public ExternalModificationQuery loadModify(String queryName, DbObjectMap map, Object obj)
    {
        ExternalModificationQuery query = loadModify(queryName);
        query.addMap(map, obj);
        return query;
    }

    public ExternalSql loadSqlExtractor(String queryName)
    {
        return new ExternalSql(queryName, _engine);
    }

    /**
     * Builds the query name prefix for an installed plug-in, in the form
     * "b2:vid.handle;version/".
     * 
     * @param vid Plug-in's vendor id
     * @param handle Plug-in's handle
     * @return An appropriately formatted prefix, or null if the plug-in is not found.
     */
    public static String formatPlugInQueryPrefix(String vid, String handle)
    {
        PlugInManager piMgr = PlugInManagerFactory.getInstance();
        PlugIn plugIn = piMgr.getPlugIn(vid, handle);
        // Callers must check for null, which means no installed plug-in matches this vendor id and
        // handle.
        if (null == plugIn)
            return null;
        
        // For example, vid "v", handle "h" and version 2.1 give "b2:v.h;2.1/".
        return String.format("b2:%s.%s;%s/", vid, handle, plugIn.getVersion());
    }
}
