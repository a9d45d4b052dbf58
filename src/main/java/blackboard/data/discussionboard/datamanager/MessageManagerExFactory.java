/*
 * Keeps a single MessageManagerEx, made once at class load by passing a new MessageManagerImpl to
 * TransactionInterfaceFactory, and returns that same object to every caller of getInstance.
 */
package blackboard.data.discussionboard.datamanager;

import blackboard.data.discussionboard.datamanager.impl.MessageManagerImpl;
import blackboard.db.TransactionInterfaceFactory;

public class MessageManagerExFactory {
	protected static final MessageManagerEx _manager = TransactionInterfaceFactory.getInstance(MessageManagerEx.class, new MessageManagerImpl());

	public static MessageManagerEx getInstance() {
		return _manager;
	}

}
