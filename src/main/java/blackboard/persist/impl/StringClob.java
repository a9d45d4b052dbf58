package blackboard.persist.impl;

import com.google.common.base.Preconditions;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * A very basic wrapper around a {@link String}. Represents exactly what a {@link java.sql.Clob}
 * is simply lets us translate from a String to this intermediary and nothing else.
 * 
 */
public final class StringClob extends AbstractPartialJDBCImplementation implements Clob {

    /**
     * One shared instance is safe to hand out because the value never changes and every mutator
     * throws.
     */
    private static final StringClob EMPTY_CLOB = new StringClob("");

    /**
     * 
     * @return an common empty StringClob
     */
    public static StringClob emptyClob() {
        return EMPTY_CLOB;
    }

    private final String _value;

    /**
     * Creates an Clob out of a String object
     * 
     * @param value
     */
    public StringClob(String value) {
        // Rejects null, so every method can read the value without a null check.
        _value = Preconditions.checkNotNull(value);
    }

    /**
     * {@inheritDoc}
     */
    public long length() throws SQLException {
        return _value.length();
    }

    /**
     * {@inheritDoc}
     */
    public String getSubString(long pos, int length) throws SQLException {
        // Positions are 1-based as in JDBC; pos 1 is the first character.
        if (pos < 1) {
            throw new SQLException("Position must be greater than one");
        }
        if (length < 0) {
            throw new SQLException("Length must be greater than zero");
        }
        // Positions beyond the int range cannot index a String, so they are rejected before the
        // cast.
        Preconditions.checkArgument(pos <= Integer.MAX_VALUE, "This implementation requires pos <= Integer.MAX_VALUE");
        // For value "hello", pos 2 and length 10 give start 1 and end min(5, 11) = 5, which
        // returns "ello".
        int start = (int) pos - 1;
        // length counts characters from pos, capped at the end of the value
        return _value.substring(start, (int) Math.min(_value.length(), (long) start + length));
    }

    /**
     * {@inheritDoc}
     */
    public Reader getCharacterStream() throws SQLException {
        throw unsupportedOperation();
    }

    /**
     * {@inheritDoc}
     */
    public InputStream getAsciiStream() throws SQLException {
        throw unsupportedOperation();
    }

    /**
     * {@inheritDoc}
     */
    public long position(String searchstr, long start) throws SQLException {
        throw unsupportedOperation();
    }

    /**
     * {@inheritDoc}
     */
    public long position(Clob searchstr, long start) throws SQLException {
        throw unsupportedOperation();
    }

    /**
     * {@inheritDoc}
     */
    public int setString(long pos, String str) throws SQLException {
        throw unsupportedOperation();
    }

    /**
     * {@inheritDoc}
     */
    public int setString(long pos, String str, int offset, int len) throws SQLException {
        throw unsupportedOperation();
    }

    /**
     * {@inheritDoc}
     */
    public OutputStream setAsciiStream(long pos) throws SQLException {
        throw unsupportedOperation();
    }

    /**
     * {@inheritDoc}
     */
    public Writer setCharacterStream(long pos) throws SQLException {
        throw unsupportedOperation();
    }

    /**
     * {@inheritDoc}
     */
    public void truncate(long len) throws SQLException {
        throw unsupportedOperation();
    }

    /**
     * {@inheritDoc}
     */
    public void free() throws SQLException {
        throw unsupportedOperation();
    }

    /**
     * {@inheritDoc}
     */
    public Reader getCharacterStream(long pos, long length) throws SQLException {
        throw unsupportedOperation();
    }

}
