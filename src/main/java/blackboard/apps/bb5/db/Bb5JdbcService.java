package blackboard.apps.bb5.db;

import blackboard.base.InitializationException;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.db.JdbcService;

@Deprecated
public class Bb5JdbcService implements JdbcService {
	protected static final String PARAM_CONFIG = "blackboard.service.db.param.config";

	// this parameter tells the JdbcService to trace any nested connection that is allocated from the pool.
	private static final String PARAM_TRACE_NESTED_CONNECTIONS = "blackboard.service.db.param.trace-nested-connections";

	// this parameter tells the JdbcService to output (via trace) the connection count in the JDBC pool.
	private static final String PARAM_TRACE_CONNECTION_COUNT = "blackboard.service.db.param.trace-connection-count";

	@Override
	public void serviceInit(ConfigurationService config) throws InitializationException {
		// The trace flags are read here and handed to the ConnectionManager before the database is set up.

		boolean traceNestedConnections = Boolean.valueOf(config.getBbProperty(PARAM_TRACE_NESTED_CONNECTIONS));
		// Boolean.valueOf yields false for a missing (null) or unrecognised property, so tracing
		// stays off unless the property is exactly "true" in any case.
		ConnectionManager.setTraceNestedConnections(traceNestedConnections);

		boolean traceConnectionCount = Boolean.valueOf(config.getBbProperty(PARAM_TRACE_CONNECTION_COUNT));
		ConnectionManager.setTraceConnectionCount(traceConnectionCount);

		// The trace flags must be set before initialization so that connections opened while the
		// database starts up are traced as configured.
		initializeDatabase(config);
	}

	/**
	 * Subclasses may override this to initialize the database differently; the trace flags are
	 * already set by the time it runs.
	 */
	protected void initializeDatabase(ConfigurationService config) throws InitializationException {
		BbDatabase.initialize(config.getConfiguredFile(PARAM_CONFIG, true).getPath());
	}

	@Override
	public void serviceShutdown() {
		BbDatabase.shutdown();
	}

	@Override
	public Class<?> getServiceInterface() {
		return JdbcService.class;
	}

	@Override
	public BbDatabase getDefaultDatabase() {
		return BbDatabase.getDefaultInstance();
	}

	@Override
	public BbDatabase getDatabaseByKey(String key) {
		return BbDatabase.getInstance(key);
	}
}
