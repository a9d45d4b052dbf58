package blackboard.persist.impl.config;

/**
 * The bindings file format that {@link ConfigFileParser} reads:
 * <pre>
 * &lt;bindings app-name="bb5"&gt;
 *   &lt;binding kind="SystemRegistryEntryDbLoader" types="PostgreSQL" versions="1"
 *            impl="blackboard.persist.registry.impl.SystemRegistryEntryDbLoaderImpl"/&gt;
 * &lt;/bindings&gt;
 * </pre>
 * {@code kind} is the loader or persister type name, {@code types} and {@code versions} are comma-separated lists that
 * the database's {@link blackboard.base.AppVersion} type and version number must be in (its app name must equal
 * {@code app-name}), and {@code impl} is the class instantiated for the kind.
 */
public interface ConfigXmlDefs
{
}
