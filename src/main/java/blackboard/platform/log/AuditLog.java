package blackboard.platform.log;

import blackboard.base.BbEnum;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;

import com.google.common.base.Preconditions;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Audit Log
 *
 * Provides a simple mechanism for creating consistent audit log messages
 *
 * Values can be attached as properties using {@link AuditLogger#value(String, Object)}
 * and the data can be written using {@link AuditLogger#flush()} allowing multiple
 * properties to be attached to a message
 *
 * A timestamp in ISO 8601 format will be prepended to the message automatically
 *
 * To maintain a consistent logging format across applications, the convention of
 * naming the event in the first property would be followed, i.e.
 *
 * <pre>
 * Log auditLog = LogServiceFactory.getInstance().getDefaultLog();
 * AuditLog.audit(auditLog)
 *         .value("event", "foo")
 *         .value("dataKey1", value1)
 *         .flush();
 *
 * // auditLog.logAudit() will be called with the message
 * // below prepended with the timestamp
 * // event=foo|dataKey1=value1
 * </pre>
 */
@PublicAPI
public class AuditLog {


    /**
     * Audit a log message
     *
     * This method should be used instead of {@link Log#logAudit(String)}
     *
     * @param log a log as returned by {@link LogService#getDefaultLog()}
     * @return a chainable logger
     */
    public static AuditLogger audit(Log log) {
        // Auto-formatting is on by default, so Id and BbEnum values are written in their external
        // forms.
        return audit(log, true);
    }

    /**
     * Audit a log message
     *
     * This method should be used instead of {@link Log#logAudit(String)}
     *
     * @param log a log as returned by {@link LogService#getDefaultLog()}
     * @param autoFormat whether {@link BbEnum} and {@link Id} objects should
     *                   be automatically formatted before being logged
     * @return a chainable logger
     */
    public static AuditLogger audit(Log log, boolean autoFormat) {
        return new AuditLogger(log, autoFormat);
    }

    /**
     * Format a {@link BbEnum} for writing as part of the log message
     *
     * This value is the field name of the given {@link BbEnum}
     *
     * @param en the enumeration value
     * @return the field name of the enumeration value if not null or an empty string
     */
    public static String format(BbEnum en) {
        return en == null ? "" : en.toFieldName();
    }

    /**
     * Format an {@link Id} for writing as part of the log message
     *
     * @param id the id
     * @return the external string of the id if the id is valid or an empty string
     */
    public static String format(Id id) {
        return Id.isValid(id) ? id.toExternalString() : "";
    }

    /**
     * Use of the audit logger will happen in the following manner:
     * <ol>
     * <li>Call {@link AuditLog#audit(Log)} to obtain logger</li>
     * <li>Call {@link AuditLogger#value(String, Object)} as necessary to attach properties to the log message</li>
     * <li>Call {@link AuditLogger#flush()} to write the information to the Log and construct the message</li>
     * <li>Message format will be 'timestamp=[timestamp]|[key]=[value]'</li>
     * </ol>
     *
     * <pre>
     * Log auditLog = LogServiceFactory.getInstance().getDefaultLog();
     * AuditLog.audit(auditLog)
     *         .value("event", "foo")
     *         .value("dataKey1", value1)
     *         .flush();
     *
     * // auditLog.logAudit() will be called with the message
     * // below prepended with the timestamp
     * // event=foo|dataKey1=value1
     * </pre>
     */
    public static class AuditLogger {
        private final Log _log;
        private final boolean _autoFormat;
        private final StringBuilder _stringBuilder;
        private boolean _timestamped = false;

        private AuditLogger(Log log, boolean autoFormat) {
            _log = log;
            _autoFormat = autoFormat;
            _stringBuilder = new StringBuilder();

            // This check runs after the fields are set, but a null log still throws before any
            // caller can use the logger.
            Preconditions.checkArgument(log != null, "Log object can not be null.");
        }

        /**
         * Adds a name/value pair separated by an '=' for the next part of the
         * audit log message
         *
         * Values which are null will result in the key name and equal sign
         * separator remaining but will have an empty value
         *
         * If the value is of type {@link BbEnum} or {@link Id} the value will
         * be automatically formatted using {@link AuditLog#format(BbEnum)} or
         * {@link AuditLog#format(Id)} respectively
         *
         * This method is chainable.
         *
         * @param key the property key
         * @param value the property value
         * @return a chainable logger
         */
        public AuditLogger value(String key, Object value) {
            return value(key, value, false);
        }

        /**
         * Automatically format the value based on the content of the object
         *
         * If the value is of type {@link BbEnum} or {@link Id} the resulting string
         * is returned instead of the enum or id
         *
         * @param value the value
         * @return string value for instances of BbEnum or Id otherwise the value itself
         */
        Object autoFormat(Object value) {
            if (value instanceof Id) {
                return format(((Id) value));
            }

            if (value instanceof BbEnum) {
                return format(((BbEnum) value));
            }

            return value;
        }

        /**
         * Adds a name/value pair separated by an '=' for the next part of the
         * audit log message
         *
         * If ignoreNull is set to true and the value is null, this method
         * will effectively be a NO-OP and methods can continue to be chained
         *
         * Otherwise values which are null will result in the key name and equal sign
         * separator remaining but will have an empty value
         *
         * If the value is of type {@link BbEnum} or {@link Id} the value will
         * be automatically formatted using {@link AuditLog#format(BbEnum)} or
         * {@link AuditLog#format(Id)} respectively
         *
         * This method is chainable.
         *
         * @param key the property key
         * @param value the property value
         * @param ignoreNull whether the value should be skipped if null
         * @return a chainable logger
         */
        public AuditLogger value(String key, Object value, boolean ignoreNull) {
            Preconditions.checkArgument(key != null, "The key must not be null.");

            // If the value is null and the caller is requesting a null
            // value be skipped, exit out early
            if (ignoreNull && value == null) {
                return this;
            }

            value = _autoFormat ? autoFormat(value) : value;
            // Each pair begins with a separator, so the message body starts with '|' until a
            // timestamp is put in front of it; keys and values are not escaped, so a '|' or '='
            // inside them is written as is.
            _stringBuilder.append('|').append(key).append('=').append(value == null ? "" : String.valueOf(value));

            return this;
        }

        /**
         * Adds a timestamp in ISO 8601 Format to the beginning of the
         * log message
         *
         * Once the message has been logged using {@link #flush()}, calling
         * this method on same logger object will set the timestamp
         * on the next audit log message
         *
         * @param timestamp the timestamp to use in the logged message
         * @return a chainable logger
         */
        public AuditLogger timestamp(Calendar timestamp) {
            // Gives for example timestamp=2000-01-31T13:05:09.042Z: date, time and milliseconds.
            // The Z is a literal character, valid only because the calendar is first switched to
            // UTC.
            return timestamp(timestamp, "%tFT%<tT.%<tLZ");
        }

        /**
         * Adds a timestamp in the specified format to the beginning of the
         * log message
         *
         * Once the message has been logged using {@link #flush()}, calling
         * this method on same logger object will set the timestamp
         * on the next audit log message
         *
         * @param timestamp the timestamp to use in the logged message
         * @param format the string format of the timestamp to write
         * @return a chainable logger
         */
        public AuditLogger timestamp(Calendar timestamp, String format) {
            Preconditions.checkArgument(format != null, "Timestamp format can not be null.");

            if (timestamp == null) {
                return this;
            }

            // Timestamps are always written in UTC
            timestamp.setTimeZone(TimeZone.getTimeZone("UTC"));

            // The timestamp is put in front of whatever has been appended so far, so it may be set
            // before or after the values. Calling this twice puts two timestamps in front.
            _stringBuilder.insert(0, String.format("timestamp=" + format, timestamp));
            _timestamped = true;

            return this;
        }

        /**
         * Write the audit log message to the log
         *
         * This method is chainable.
         *
         * @return a chainable logger
         */
        public AuditLogger flush() {
            if (!_timestamped) {
                // With no explicit timestamp, the time of the flush is used.
                timestamp(Calendar.getInstance());
            }

            _log.logAudit(_stringBuilder.toString());

            // Resetting both the state and the buffer lets the same logger build a new message;
            // the next flush is stamped again.
            _timestamped = false;
            _stringBuilder.delete(0, _stringBuilder.length());

            return this;
        }
    }

}
