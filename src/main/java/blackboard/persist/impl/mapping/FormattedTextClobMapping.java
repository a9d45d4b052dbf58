/*
 * Stores formatted text with its body in a CLOB column, or an NCLOB when multibyte is forced.
 * Beside it sits either one type-code column or, in classic layout, a line-break and a preformat
 * indicator column. Reading rebuilds a FormattedText from those columns, and writing binds the
 * body and its type data to consecutive parameters from the given position, returning how many it
 * used. The container passed in must be a DatabaseContainer, since its database is needed for LOB
 * access.
 */
package blackboard.persist.impl.mapping;

import blackboard.base.FormattedText;
import blackboard.db.ConstraintViolationException;
import blackboard.db.DbUtil;
import blackboard.persist.Container;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.PersistenceException;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class FormattedTextClobMapping extends FormattedTextMapping implements
		IDbLobMapping {
	public FormattedTextClobMapping(String strName,
			String strTextColumnName, String strTypeColumnName, Use eInsertUse,
			Use eUpdateUse, boolean bPrimaryKey) {
		super(strName, strTextColumnName, strTypeColumnName, eInsertUse, eUpdateUse,
				bPrimaryKey);
	}
	
	public FormattedTextClobMapping(String strName,
			String strTextColumnName, String strTypeColumnName, Use eInsertUse,
			Use eUpdateUse, boolean bPrimaryKey, boolean bIsMultiByte) {
		super(strName, strTextColumnName, strTypeColumnName, eInsertUse, eUpdateUse,
				bPrimaryKey, bIsMultiByte);
	}

	public FormattedTextClobMapping(String strName,
			String strTextColumnName, String strBreakIndColumnName,
			String strPreformatIndColumnName, Use eInsertUse, Use eUpdateUse,
			boolean bPrimaryKey) {
		super(strName, strTextColumnName, strBreakIndColumnName,
				strPreformatIndColumnName, eInsertUse, eUpdateUse, bPrimaryKey);
	}
	
	public FormattedTextClobMapping(String strName,
			String strTextColumnName, String strBreakIndColumnName,
			String strPreformatIndColumnName, Use eInsertUse, Use eUpdateUse,
			boolean bPrimaryKey, boolean bIsMultiByte) {
		super(strName, strTextColumnName, strBreakIndColumnName,
				strPreformatIndColumnName, eInsertUse, eUpdateUse, bPrimaryKey,
				bIsMultiByte);
	}

	@Override
	public Object unmarshall(Container container, ResultSet rst,
			String strTableAlias) throws SQLException {
		try {
			String strText = DbUtil.getClob(
					((DatabaseContainer) container).getBbDatabase(),
					rst, buildColumnName(strTableAlias,
							_strTextColumnName), null);

			// A NULL body yields null for the whole value, whatever the type columns hold.
			if (strText == null) {
				return null;
			}

			if (_bNewStyle) {
				// A NULL type column falls back to the default type's external code before being
				// mapped back to a type.
				String strType = DbUtil
						.getString(
								rst,
								buildColumnName(strTableAlias,
										_strTypeColumnName),
								FormattedText.Type.DEFAULT
										.toExternalString());

				return new FormattedText(strText, stringToType(strType));
			} else {
				boolean bIsBreak = DbUtil
						.getBoolean(
								rst,
								buildColumnName(strTableAlias,
										_strBreakIndColumnName));
				boolean bIsPreformat = DbUtil
						.getBoolean(
								rst,
								buildColumnName(strTableAlias,
										_strPreformatIndColumnName));

				// Indicators map as follows: break Y with preformat N gives SMART_TEXT, both N
				// gives HTML, both Y gives PLAIN_TEXT, and break N with preformat Y gives DEFAULT.
				return new FormattedText(strText, msgflagsToType(bIsBreak,
						bIsPreformat));
			}
		} catch (ConstraintViolationException cve) {
			// A constraint violation raised while reading is treated as no value.
			return null;
		}
	}

	@Override
	public Object unmarshall(Container container, CallableStatement stmt,
			int nStartPos) throws SQLException, PersistenceException {
		throw new RuntimeException(
				"Unmarshalling from a CallableStatement is not implemented yet");
	}

	@Override
	public int marshall(Container container, PreparedStatement stmt,
			int nStartPos, Object obj) throws SQLException {
		if (_bNewStyle) {
			if (obj != null) {
				if(_bForceMultiByte)
					DbUtil.setNClob(
							((DatabaseContainer) container)
									.getBbDatabase(), stmt,
							nStartPos,
							((FormattedText) obj).getText());
				else
					DbUtil.setClob(
							((DatabaseContainer) container)
									.getBbDatabase(), stmt,
							nStartPos,
							((FormattedText) obj).getText());
				// The type code is bound right after the body, matching the text-then-type order
				// that getColumns reports.
				DbUtil.setString(stmt, nStartPos + 1,
						typeToString(((FormattedText) obj)
								.getType()));
			} else {
				if(_bForceMultiByte)
					DbUtil.setNClob(
							((DatabaseContainer) container)
									.getBbDatabase(), stmt,
							nStartPos, null);
				else
					DbUtil.setClob(
							((DatabaseContainer) container)
									.getBbDatabase(), stmt,
							nStartPos, null);
				DbUtil.setString(stmt, nStartPos + 1, null);
			}

			// Success!  We marshalled two columns.
			return 2;
		} else {
			if (obj != null) {
				if(_bForceMultiByte)
					DbUtil.setNClob(
							((DatabaseContainer) container)
									.getBbDatabase(), stmt,
							nStartPos,
							((FormattedText) obj).getText());
				else
					DbUtil.setClob(
							((DatabaseContainer) container)
									.getBbDatabase(), stmt,
							nStartPos,
							((FormattedText) obj).getText());
				// Example: PLAIN_TEXT writes break "Y" and preformat "Y", SMART_TEXT writes "Y"
				// and "N", and HTML writes "N" and "N", which msgflagsToType reads back as the
				// same type.
				DbUtil.setString(stmt, nStartPos + 1, DbUtil
						.booleanToYN(typeToBreakInd(((FormattedText) obj)
								.getType())));
				DbUtil.setString(stmt, nStartPos + 2, DbUtil
						.booleanToYN(typeToPreformatInd(((FormattedText) obj)
								.getType())));
			} else {
				if(_bForceMultiByte)
					DbUtil.setNClob(
							((DatabaseContainer) container)
									.getBbDatabase(), stmt,
							nStartPos, null);
				else
					DbUtil.setClob(
							((DatabaseContainer) container)
									.getBbDatabase(), stmt,
							nStartPos, null);
				// A null value still gets both indicators set to "Y" rather than NULL; on reading,
				// the NULL body makes unmarshall return null regardless.
				DbUtil.setString(stmt, nStartPos + 1, "Y");
				DbUtil.setString(stmt, nStartPos + 2, "Y");
			}

			// Success!  We marshalled three columns.
			return 3;
		}
	}

	@Override
	public void registerOutParameter(CallableStatement stmt, int nStartPos)
			throws SQLException, PersistenceException {
		throw new RuntimeException(
				"Output parameter handling for a CallableStatement is not implemented yet");
	}

	@Override
	public String[] getLobColumns() {
		// Only the body is a LOB, and the type and indicator columns are plain strings.
		String[] aColumns = { _strTextColumnName };
		return aColumns;
	}

	@Override
	public int marshall(Container container, ResultSet rst, int nStartPos,
			Object obj) throws SQLException {
		if (obj != null) {
			// This ResultSet path writes only the body column, always as a CLOB, and leaves the
			// type or indicator columns untouched, hence the count of 1.
			DbUtil.setClob(rst, nStartPos, ((FormattedText) obj).getText());
		} else {
			DbUtil.setClob(rst, nStartPos, (String) null);
		}

		// Success!  We marshalled one column.
		return 1;
	}
}
