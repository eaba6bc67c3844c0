// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.model;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;

/** The full state of an item. Fetched states are read-only copies; getWorkingCopy() gives a mutable one. */
public class Item extends ItemHandle implements IItem {

	public Item(EClass eClass) {
		super(eClass);
	}

	/** A deep copy (maps included) of this state. */
	public Item copy() {
		Item copy = EcoreUtil.copy(this);
		for (EAttribute attribute : eClass().getEAllAttributes()) {
			if (attribute.getEType() == ItemModel.MAP && eIsSet(attribute))
				copy.eSet(attribute, new HashMap<Object, Object>((Map<?, ?>) eGet(attribute)));
		}
		return copy;
	}

	/** The handle of the referenced item, whether a handle or a full item is given. */
	public static IItemHandle toHandle(IItemHandle handle) {
		return handle instanceof IItem ? ((IItem) handle).getItemHandle() : handle;
	}

	/** The map stored in the named feature, created empty when unset. */
	@SuppressWarnings("unchecked")
	protected <K, V> Map<K, V> getMap(String feature) {
		Map<K, V> map = (Map<K, V>) get(feature);
		if (map == null) {
			map = new HashMap<K, V>();
			set(feature, map);
		}
		return map;
	}

	@Override
	public IItem getWorkingCopy() {
		Item copy = copy();
		copy.setWorkingCopy(true);
		return copy;
	}

	@Override
	public boolean isWorkingCopy() {
		return Boolean.TRUE.equals(get("workingCopy")); //$NON-NLS-1$
	}

	public void setWorkingCopy(boolean workingCopy) {
		set("workingCopy", workingCopy); //$NON-NLS-1$
	}

	@Override
	public boolean isNewItem() {
		return getStateId() == null;
	}

	@Override
	public IItemHandle getItemHandle() {
		return getItemType().createItemHandle(getItemId(), getStateId());
	}

	@Override
	public UUID getContextId() {
		return getUUID("contextId"); //$NON-NLS-1$
	}

	@Override
	public void setContextId(UUID contextId) {
		setUUID("contextId", contextId); //$NON-NLS-1$
	}

	@Override
	public boolean isPropertySet(String propertyName) {
		return eIsSet(feature(propertyName));
	}

	@Override
	public Date modified() {
		return (Date) get("modified"); //$NON-NLS-1$
	}

	public void setModified(Date modified) {
		set("modified", modified); //$NON-NLS-1$
	}

	@Override
	public boolean hasFullState() {
		return true;
	}

	@Override
	public IItem getFullState() {
		return this;
	}

}
