package blackboard.data;

import java.util.List;

/**
 * This is an implementation of <code>BbAttributes</code> that uses copy on write semantics on the
 * underlying attributes. This allows efficient cloning operations, since the underlying attributes
 * are only actually cloned when they are changed. In this way, cloning an object (like a course)
 * doesn't create a ton of new BbAttribute objects, only the ones that actually change.
 */
class CopyOnWriteAttributes extends BbAttributes
{
	private static final long serialVersionUID = 628189308583078227L;

	private BbAttributes _delegate;

	private boolean _cloned = false;

	public CopyOnWriteAttributes(BbAttributes delegate)
	{
		// Wrapping a wrapper takes its inner delegate, so wrappers never nest more than one level.
		if (delegate instanceof CopyOnWriteAttributes) {
			_delegate = ((CopyOnWriteAttributes)delegate).getDelegate();
		}
		else {
			_delegate = delegate;
		}
	}

	BbAttributes getDelegate()
	{
		return _delegate;
	}

	@Override
	protected Object getValue(String strName, BbAttribute.Type eType) throws BbAttributeException
	{
		return _delegate.getValue(strName, eType);
	}

	@Override
	protected void setValue(String strName, Object val, BbAttribute.Type eType) throws BbAttributeException
	{
		// Every write path copies first, so the shared delegate is never changed through this
		// wrapper.
		ensureDelegateIsCloned();
		_delegate.setValue(strName, val, eType);
	}

	@Override
	public BbAttribute getBbAttribute(String strName)
	{
		return _delegate.getBbAttribute(strName);
	}

	@Override
	@Deprecated
	public void addBbAttribute(BbAttribute theAttrib)
	{
		ensureDelegateIsCloned();
		_delegate.addBbAttribute(theAttrib);
	}

	@Override
	public void removeBbAttribute(String strName)
	{
		ensureDelegateIsCloned();
		_delegate.removeBbAttribute(strName);
	}

	@Override
	public boolean getIsDirty()
	{
		return _delegate.getIsDirty();
	}

	@Override
	public void setIsDirty(boolean bIsDirty)
	{
		ensureDelegateIsCloned();
		_delegate.setIsDirty(bIsDirty);
	}

	@Override
	public void setIsDirtyCascading(boolean bIsDirty)
	{
		ensureDelegateIsCloned();
		_delegate.setIsDirtyCascading(bIsDirty);
	}

	@Override
	public List<BbAttribute> getBbAttributeList()
	{
		return _delegate.getBbAttributeList();
	}

	/**
	 * Clone this object. Since a copy on write happens on writes, this is fairly efficient. The
	 * attributes will not actually be cloned until they are set in either this object, or the clone
	 * of this object.
	 */
	public Object Clone()
	{
		// The new wrapper starts uncopied and shares the delegate, even when this wrapper has
		// already made its own copy.
		return new CopyOnWriteAttributes(_delegate);
	}

	private void ensureDelegateIsCloned()
	{
		// Copies at most once per wrapper; after that writes go straight to the private copy.
		if (!_cloned) {
			try
			{
				_delegate = (BbAttributes)_delegate.clone();
			}
			catch(CloneNotSupportedException e)
			{
				// Turned into an unchecked exception so the write methods keep their signatures.
				throw new RuntimeException(e);
			}
			_cloned = true;
		}
	}
}
