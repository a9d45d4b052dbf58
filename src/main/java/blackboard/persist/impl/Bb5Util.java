package blackboard.persist.impl;

import blackboard.data.content.Content;
import blackboard.data.content.Folder;
import blackboard.data.discussionboard.Message;
import blackboard.data.user.User;
import blackboard.persist.Container;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PkId;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * General useful utilities for the new Platform.
 */
public class Bb5Util {
    private static final char CHR_SYSTEM_ADMIN = 'z';
    private static final char CHR_SYSTEM_SUPPORT = 'h';
    private static final char CHR_COURSE_CREATOR = 'c';
    private static final char CHR_COURSE_SUPPORT = 'r';
    private static final char CHR_ACCOUNT_ADMIN = 'a';
    private static final char CHR_USER = 'n';
    private static final char CHR_SYSTEM_GUEST = 'u';
    private static final char CHR_NONE = 'N';

    /**
     * Converts a system role to its single character database code.
     *
     * @param role
     *            system role
     *
     * @return character code of the role
     * @deprecated
     */
    @Deprecated
    public static final char systemRoleToChar(User.SystemRole role) {
        // Maps each role to its single-character database code; any role not listed, including
        // null, throws.
        if (role == User.SystemRole.SYSTEM_ADMIN) {
            return CHR_SYSTEM_ADMIN;
        }
        if (role == User.SystemRole.SYSTEM_SUPPORT) {
            return CHR_SYSTEM_SUPPORT;
        }
        if (role == User.SystemRole.COURSE_CREATOR) {
            return CHR_COURSE_CREATOR;
        }
        if (role == User.SystemRole.COURSE_SUPPORT) {
            return CHR_COURSE_SUPPORT;
        }
        if (role == User.SystemRole.ACCOUNT_ADMIN) {
            return CHR_ACCOUNT_ADMIN;
        }
        if (role == User.SystemRole.USER) {
            return CHR_USER;
        }
        if (role == User.SystemRole.GUEST) {
            return CHR_SYSTEM_GUEST;
        }
        if (role == User.SystemRole.NONE) {
            return CHR_NONE;
        }
        throw new RuntimeException("Unknown enumeration value provided.");
    }

    /**
     * Transform the list of Content instances to a tree relationship, where the returned value is
     * the top-most Folder in the hierarchy.
     *
     * @param list
     *            unstructured list of Content instances
     *
     * @return Top content folder instance
     */
    public static final Folder buildContentTree(List<Content> list) {
        // Only folders are keyed, so content whose parent is not a folder in the list is silently
        // dropped from the tree.
        Map<Id, Content> folders = new Hashtable<Id, Content>();
        Folder topFolder = null;

        // Register folders (only folders - content must be child of a folder)
        for (Content content : list) {
            if (content instanceof Folder) {
                folders.put(content.getId(), content);

                // Is this the top-most folder?
                if (!content.getParentId().isSet()) {
                    topFolder = (Folder) content;
                }
            }
        }

        // Now set the content that have parents
        for (Content content : list) {
            // Items with an unset parent are attached nowhere here; apart from the returned top
            // folder they are reachable only through the list.
            if (content.getParentId().isSet()) {
                Folder target = (Folder) folders.get(content.getParentId());
                if (target != null) {
                    target.addContent(content);
                }
            }
        }

        return topFolder;
    }

    /**
     * Transform the list of Message instances to a tree relationship, where the returned value is
     * the list of top-most Messages in the hierarchy.
     *
     * @param list
     *            unstructured list of Message instances
     *
     * @return List of top Message instances
     */
    public static final List<Message> buildMessageTree(List<Message> list) {
        List<Message> topMsgs = new ArrayList<Message>();
        // Every message is keyed, so a reply can hang under any message, not only a top-level one.
        Map<Id, Message> folders = new Hashtable<Id, Message>(list.size());

        // Create references tree
        for (Message msg : list) {
            folders.put(msg.getId(), msg);

            // Is this the top-most folder?
            if (!msg.getParentId().isSet()) {
                topMsgs.add(msg);
            }
        }

        // Now set the child messages
        for (Message msg : list) {
            if (msg.getParentId().isSet()) {
                Message target = folders.get(msg.getParentId());
                // A reply whose parent is not in the list is neither attached nor returned as a
                // top message.
                if (target != null) {
                    target.appendResponse(msg);
                }
            }
        }

        return topMsgs;
    }

    /**
     * Returns the Id value as a properly formatted string for the backend database. The value is
     * extracted from the 'pk1' value. A null value is returned if the Id is not a PkId instance.
     *
     * @param id
     *            Identifier
     *
     * @return Properly formatted value, otherwise null if the Id is not a PkId instance
     */
    public static final String getIdValue(Id id) {
        // Returns null for a null, unset or non-PkId Id, so callers must handle a null column
        // value.
        if ((id != null) && id.isSet() && (id instanceof PkId)) {
            return IdWrapper.getPk1AsSqlString(id);
        }

        return null;
    }

    /**
     * Sets the Id to the specified column numbers (pk1 is Column 1, pk2 is Column 2, et al).
     *
     * @param stmt
     *            PreparedStatement instance
     * @param pk1ColNum
     *            pk1 column number
     * @param pk2ColNum
     *            pk2 column number (if no pk2 is expected, then use the pk1ColNum value + 1)
     * @param targetId
     *            target id of value to set
     *
     * @throws java.sql.SQLException
     *             upon an error in setting parameters
     * @deprecated
     */
    @Deprecated
    public static final void setId(PreparedStatement stmt, int pk1ColNum, int pk2ColNum, Id targetId)
            throws SQLException {
        if ((targetId != null) && targetId.isSet() && (targetId instanceof PkId)) {
            PkId id = (PkId) targetId;

            stmt.setInt(pk1ColNum, id.getPk1());
            stmt.setInt(pk2ColNum, id.getPk2());
        } else {
            // pk2 is still set to 1 when pk1 is null.
            stmt.setNull(pk1ColNum, Types.NUMERIC);
            stmt.setInt(pk2ColNum, 1); // PID always has pk2 expectation
        }
    }

    /**
     * Reads an Id from the specified ResultSet.
     *
     * @param rst
     *            ResultSet instance
     * @param pk1Col
     *            Column name for the 'pk1' Identifier component
     * @param pk2Col
     *            Column name for the 'pk2' Identifier component
     * @param dataType
     *            Identifier DataType
     * @param container
     *            Container instance
     *
     * @return newly updated Id instance
     *
     * @throws java.sql.SQLException
     *             upon an error in retrieving values
     * @deprecated
     */
    @Deprecated
    public static final Id unmarshallId(ResultSet rst, String pk1Col, String pk2Col, DataType dataType,
            Container container) throws SQLException {
        int pk1 = rst.getInt(pk1Col);
        // wasNull must be checked right after each getInt, because getInt returns 0 for SQL NULL.
        if (!rst.wasNull()) {
            int pk2 = rst.getInt(pk2Col);
            if (!rst.wasNull()) {
                try {
                    // A pk pair the PkId constructor rejects yields Id.UNSET_ID instead of an
                    // exception, while a NULL column yields null.
                    return new PkId(container, dataType, pk1, pk2);
                } catch (IllegalArgumentException iae) {
                    // might be a magic id
                    return Id.UNSET_ID;
                }
            }
        }

        return null;
    }

    /**
     * Reads an Id from the specified ResultSet.
     *
     * @param rst
     *            ResultSet instance
     * @param pk1Col
     *            Column number for the 'pk1' Identifier component
     * @param pk2Col
     *            Column number for the 'pk2' Identifier component
     * @param dataType
     *            Identifier DataType
     * @param container
     *            Container instance
     *
     * @return newly updated Id instance
     *
     * @throws java.sql.SQLException
     *             upon an error in retrieving values
     * @deprecated
     */
    @Deprecated
    public static final Id unmarshallId(ResultSet rst, int pk1Col, int pk2Col, DataType dataType,
            Container container) throws SQLException {
        // Same rules as the column-name overload: null for a NULL column, UNSET_ID for a rejected
        // value.
        int pk1 = rst.getInt(pk1Col);
        if (!rst.wasNull()) {
            int pk2 = rst.getInt(pk2Col);
            if (!rst.wasNull()) {
                try {
                    return new PkId(container, dataType, pk1, pk2);
                } catch (IllegalArgumentException iae) {
                    // might be a magic id
                    return Id.UNSET_ID;
                }
            }
        }

        return null;
    }

    /**
     * Reads an Id from the specified CallableStatement.
     *
     * @param stmt
     *            CallableStatement instance
     * @param pk1Col
     *            Column number for the 'pk1' Identifier component
     * @param pk2Col
     *            Column number for the 'pk2' Identifier component
     * @param dataType
     *            Identifier DataType
     * @param container
     *            Container instance
     *
     * @return newly updated Id instance
     *
     * @throws java.sql.SQLException
     *             upon an error in retrieving values
     * @deprecated
     */
    @Deprecated
    public static final Id unmarshallId(CallableStatement stmt, int pk1Col, int pk2Col, DataType dataType,
            Container container) throws SQLException {
        // Same rules as the ResultSet overloads, reading from output parameters.
        int pk1 = stmt.getInt(pk1Col);
        if (!stmt.wasNull()) {
            int pk2 = stmt.getInt(pk2Col);
            if (!stmt.wasNull()) {
                try {
                    return new PkId(container, dataType, pk1, pk2);
                } catch (IllegalArgumentException iae) {
                    // might be a magic id
                    return Id.UNSET_ID;
                }
            }
        }

        return null;
    }

    /**
     * Sets the Id using the 64-bit PK1 identifier column.
     *
     * @param stmt
     *            PreparedStatement instance
     * @param pk1ColNum
     *            pk1 column number
     * @param targetId
     *            target id of value to set
     *
     * @throws java.sql.SQLException
     *             upon an error in setting parameters
     */
    public static final void setId(PreparedStatement stmt, int pk1ColNum, Id targetId) throws SQLException {
        // Writes the whole 64-bit key into one column; anything other than a set PkId becomes a
        // BIGINT NULL.
        if ((targetId != null) && targetId.isSet() && (targetId instanceof PkId)) {
            final PkId id = (PkId) targetId;
            stmt.setLong(pk1ColNum, id.getKey());
        } else {
            stmt.setNull(pk1ColNum, Types.BIGINT);
        }
    }

    /**
     * Reads an Id from the specified ResultSet using the 64-bit PK1 identifier column.
     *
     * @param rst
     *            ResultSet instance
     * @param pk1Col
     *            Column name for the 'pk1' Identifier component
     * @param dataType
     *            Identifier DataType
     * @param container
     *            Container instance
     *
     * @return newly updated Id instance
     *
     * @throws java.sql.SQLException
     *             upon an error in retrieving values
     */
    public static final Id unmarshallId(ResultSet rst, String pk1Col, DataType dataType, Container container)
            throws SQLException {
        // getLong returns 0 for SQL NULL, so wasNull decides between null and an Id.
        final long pk1 = rst.getLong(pk1Col);
        if (!rst.wasNull()) {
            try {
                return new PkId(container, dataType, pk1);
            } catch (IllegalArgumentException iae) {
                // might be a magic id
                return Id.UNSET_ID;
            }
        }
        return null;
    }

    /**
     * Reads an Id from the specified ResultSet.
     *
     * @param rst
     *            ResultSet instance
     * @param pk1Col
     *            Column number for the 'pk1' Identifier component
     * @param dataType
     *            Identifier DataType
     * @param container
     *            Container instance
     *
     * @return newly updated Id instance
     *
     * @throws java.sql.SQLException
     *             upon an error in retrieving values
     */
    public static final Id unmarshallId(ResultSet rst, int pk1Col, DataType dataType, Container container)
            throws SQLException {
        // Same rules as the column-name overload.
        final long pk1 = rst.getLong(pk1Col);
        if (!rst.wasNull()) {
            try {
                return new PkId(container, dataType, pk1);
            } catch (IllegalArgumentException iae) {
                // might be a magic id
                return Id.UNSET_ID;
            }
        }
        return null;
    }

    /**
     * Reads an Id from the specified CallableStatement.
     *
     * @param stmt
     *            CallableStatement instance
     * @param pk1Col
     *            Column number for the 'pk1' Identifier component
     * @param dataType
     *            Identifier DataType
     * @param container
     *            Container instance
     *
     * @return newly updated Id instance
     *
     * @throws java.sql.SQLException
     *             upon an error in retrieving values
     */
    public static final Id unmarshallId(CallableStatement stmt, int pk1Col, DataType dataType, Container container)
            throws SQLException {
        // Same rules as the ResultSet overloads.
        final long pk1 = stmt.getLong(pk1Col);
        if (!stmt.wasNull()) {
            try {
                return new PkId(container, dataType, pk1);
            } catch (IllegalArgumentException iae) {
                // might be a magic id
                return Id.UNSET_ID;
            }
        }
        return null;
    }
}
