// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.internal.query;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemStore;
import com.ibm.team.repository.common.query.ast.IInputArg;

/** One run of a query: the bound arguments, and the current items by id for following references. */
final class Context {

	private final Object[] arguments;
	private Map<UUID, Item> items;

	Context(Object[] arguments) {
		this.arguments = arguments;
	}

	Object argument(IInputArg placeholder) {
		return arguments[((AbstractQuery.Argument) placeholder).index];
	}

	/** A referenced item (null when it does not exist); other values as they are. */
	Object resolve(Object value) {
		if (value instanceof Item || !(value instanceof IItemHandle))
			return value;
		if (items == null) {
			items = new HashMap<>();
			for (Item item : ItemStore.INSTANCE.all(null))
				items.put(item.getItemId(), item);
		}
		return items.get(((IItemHandle) value).getItemId());
	}

	/** The value of the named feature of an EMF object (null for other objects or unknown features). */
	static Object get(Object owner, String feature) {
		if (!(owner instanceof EObject))
			return null;
		EStructuralFeature structuralFeature = ((EObject) owner).eClass().getEStructuralFeature(feature);
		return structuralFeature == null ? null : ((EObject) owner).eGet(structuralFeature);
	}

	/** The item id of a handle, UUID or UUID string. */
	static UUID id(Object value) {
		if (value instanceof IItemHandle)
			return ((IItemHandle) value).getItemId();
		if (value instanceof UUID)
			return (UUID) value;
		try {
			return value instanceof String ? UUID.valueOf((String) value) : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** Orders numbers by value, dates by time, other values naturally or by their text. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static int compare(Object a, Object b) {
		if (a instanceof Number && b instanceof Number)
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		if (a instanceof Date && b instanceof Date)
			return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
		if (a instanceof Comparable && a.getClass() == b.getClass())
			return ((Comparable) a).compareTo(b);
		return a.toString().compareTo(b.toString());
	}
}
