// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.service.internal.http;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

import com.ibm.team.datawarehouse.common.IFieldDescriptor;
import com.ibm.team.datawarehouse.common.ISnapshotDescriptor;
import com.ibm.team.datawarehouse.common.ITableDescriptor;

/**
 * Writes a REST result as JSON: EMF objects by their features, the warehouse's snapshot, table and field
 * descriptors by their names, tables, fields and kinds, other Java objects by toString().
 */
public final class Json {

	private final StringBuilder out = new StringBuilder();

	private final Map<Object, Object> open = new IdentityHashMap<>();

	public static String write(Object value) {
		Json json = new Json();
		json.value(value);
		return json.out.toString();
	}

	private void value(Object v) {
		if (v == null) {
			out.append("null"); //$NON-NLS-1$
		} else if (v instanceof Boolean || v instanceof Integer || v instanceof Long || v instanceof Short
				|| v instanceof Byte) {
			out.append(v);
		} else if (v instanceof Number) {
			double d = ((Number) v).doubleValue();
			out.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : v.toString()); //$NON-NLS-1$
		} else if (v instanceof Date) {
			string(((Date) v).toInstant().toString());
		} else if (open.containsKey(v)) {
			string(v.toString()); // a cycle: the object is being written already
		} else if (v instanceof Map || v instanceof Collection || v instanceof EObject || v.getClass().isArray()) {
			open.put(v, v);
			if (v instanceof Map)
				map((Map<?, ?>) v);
			else if (v instanceof Collection)
				array(((Collection<?>) v).toArray());
			else if (v instanceof EObject)
				eObject((EObject) v);
			else
				primitiveOrObjectArray(v);
			open.remove(v);
		} else if (v instanceof ISnapshotDescriptor) {
			object("name", ((ISnapshotDescriptor) v).getName(), "tables", ((ISnapshotDescriptor) v).getTableDescriptors()); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (v instanceof ITableDescriptor) {
			object("name", ((ITableDescriptor) v).getName(), "fields", ((ITableDescriptor) v).getFieldDescriptors()); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (v instanceof IFieldDescriptor) {
			object("name", ((IFieldDescriptor) v).getName(), "kind", ((IFieldDescriptor) v).getFieldKind()); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			string(v.toString());
		}
	}

	/** An object of the given members: name, value, name, value... */
	private void object(Object... members) {
		out.append('{');
		for (int i = 0; i < members.length; i += 2)
			member(i == 0, (String) members[i], members[i + 1]);
		out.append('}');
	}

	private void primitiveOrObjectArray(Object v) {
		Object[] items = new Object[Array.getLength(v)];
		for (int i = 0; i < items.length; i++)
			items[i] = Array.get(v, i);
		array(items);
	}

	private void array(Object[] items) {
		out.append('[');
		for (int i = 0; i < items.length; i++) {
			if (i > 0)
				out.append(',');
			value(items[i]);
		}
		out.append(']');
	}

	private void map(Map<?, ?> map) {
		out.append('{');
		boolean first = true;
		for (Map.Entry<?, ?> e : map.entrySet()) {
			first = member(first, String.valueOf(e.getKey()), e.getValue());
		}
		out.append('}');
	}

	private void eObject(EObject eObject) {
		out.append('{');
		boolean first = true;
		for (EStructuralFeature f : eObject.eClass().getEAllStructuralFeatures()) {
			Object v = eObject.eGet(f);
			if (v == null || (f.isMany() && ((Collection<?>) v).isEmpty()))
				continue;
			first = member(first, f.getName(), v);
		}
		out.append('}');
	}

	private boolean member(boolean first, String name, Object v) {
		if (!first)
			out.append(',');
		string(name);
		out.append(':');
		value(v);
		return false;
	}

	private void string(String s) {
		out.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': out.append("\\\""); break; //$NON-NLS-1$
			case '\\': out.append("\\\\"); break; //$NON-NLS-1$
			case '\n': out.append("\\n"); break; //$NON-NLS-1$
			case '\r': out.append("\\r"); break; //$NON-NLS-1$
			case '\t': out.append("\\t"); break; //$NON-NLS-1$
			default:
				if (c < 0x20)
					out.append(String.format("\\u%04x", (int) c)); //$NON-NLS-1$
				else
					out.append(c);
			}
		}
		out.append('"');
	}
}
