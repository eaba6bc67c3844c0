// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.model;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;

/** A handle: the item id (and state id) of an item, as an EMF object. */
public class ItemHandle extends DynamicEObjectImpl implements IItemHandle {

	public ItemHandle(EClass eClass) {
		super(eClass);
	}

	/** The value of the named feature. */
	public Object get(String feature) {
		return eGet(feature(feature));
	}

	/** Sets the named feature. */
	public void set(String feature, Object value) {
		eSet(feature(feature), value);
	}

	protected EStructuralFeature feature(String name) {
		EStructuralFeature feature = eClass().getEStructuralFeature(name);
		if (feature == null)
			throw new IllegalArgumentException(eClass().getName() + " has no feature " + name); //$NON-NLS-1$
		return feature;
	}

	protected UUID getUUID(String feature) {
		String value = (String) get(feature);
		return value == null ? null : UUID.valueOf(value);
	}

	protected void setUUID(String feature, UUID value) {
		set(feature, value == null ? null : value.getUuidValue());
	}

	@Override
	public UUID getItemId() {
		return getUUID("itemId"); //$NON-NLS-1$
	}

	public void setItemId(UUID itemId) {
		setUUID("itemId", itemId); //$NON-NLS-1$
	}

	@Override
	public UUID getStateId() {
		return getUUID("stateId"); //$NON-NLS-1$
	}

	public void setStateId(UUID stateId) {
		setUUID("stateId", stateId); //$NON-NLS-1$
	}

	@Override
	public IItemType getItemType() {
		return ItemType.of(eClass());
	}

	@Override
	public boolean sameItemId(IItemHandle other) {
		return other != null && getItemId() != null && getItemId().equals(other.getItemId());
	}

	@Override
	public boolean hasFullState() {
		return false;
	}

	@Override
	public IItem getFullState() {
		return null;
	}

	@Override
	public String toString() {
		return eClass().getName() + "(" + get("itemId") + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
