// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.internal.query;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemModel;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IDateTimeField;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.common.query.ast.IManyQueryModel;
import com.ibm.team.repository.common.query.ast.INumericField;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.query.ast.IUUIDField;

/**
 * A node of a query path: the root item of a query, or what a reference feature (single or many) of the parent node
 * reaches. Query model interfaces are served by proxies over a node: a path method makes the child node or field of
 * the feature with the method's name, typed by the method's return type.
 */
public final class QueryModel implements IDynamicItemQueryModel, IManyQueryModel {

	private final QueryModel parent;
	private final String feature;
	private final boolean many;
	private final String itemTypeName;
	private final EClass eClass;

	private QueryModel(QueryModel parent, String feature, boolean many, String itemTypeName, EClass eClass) {
		this.parent = parent;
		this.feature = feature;
		this.many = many;
		this.itemTypeName = itemTypeName;
		this.eClass = eClass;
	}

	/** The root model, of the given interface, of the items of the named item type. */
	public static <T> T root(Class<T> modelInterface, String itemTypeName) {
		return proxy(modelInterface, new QueryModel(null, null, false, itemTypeName, null));
	}

	public static IDynamicItemQueryModel forType(IItemType type) {
		ItemType itemType = (ItemType) type;
		synchronized (itemType) {
			if (!(itemType.getQueryModel() instanceof QueryModel))
				itemType.setQueryModel(new QueryModel(null, null, false, itemType.getName(), itemType.getItemClass()));
			return (QueryModel) itemType.getQueryModel();
		}
	}

	/** The root node behind a model given to a query factory. */
	static QueryModel rootOf(Object model) {
		QueryModel node = model instanceof QueryModel ? (QueryModel) model : ((Handler) Proxy.getInvocationHandler(model)).node;
		if (node.parent != null)
			throw new IllegalArgumentException("Not a root query model: " + node); //$NON-NLS-1$
		return node;
	}

	ItemType itemType() {
		return ItemType.forName(itemTypeName);
	}

	/**
	 * The objects this node reaches from the root item; a single-valued step keeps nulls. Resolved: referenced
	 * items (null when missing); else the stored references themselves (for ids and null checks).
	 */
	List<Object> values(Context context, Item root, boolean resolved) {
		if (parent == null)
			return Collections.singletonList(root);
		List<Object> values = new ArrayList<>();
		for (Object owner : parent.values(context, root, true)) {
			Object value = Context.get(owner, feature);
			if (!many)
				values.add(resolved ? context.resolve(value) : value);
			else if (value instanceof Collection)
				for (Object element : (Collection<?>) value)
					values.add(resolved ? context.resolve(element) : element);
		}
		return values;
	}

	/** The child node or field of the feature, as the given model or field type. */
	Object step(String name, Class<?> type) {
		if (IField.class.isAssignableFrom(type))
			return QueryField.create(type, this, name);
		QueryModel child = new QueryModel(this, name, IManyQueryModel.class.isAssignableFrom(type), null, null);
		return type.isInstance(child) ? child : proxy(type, child);
	}

	@Override
	public IUUIDField itemId() {
		return (IUUIDField) QueryField.create(IUUIDField.class, this, null);
	}

	@Override
	public IPredicate _isNull() {
		return new Predicate((context, root) -> {
			List<Object> values = values(context, root, false);
			return values.isEmpty() || values.contains(null);
		});
	}

	@Override
	public IPredicate _eq(IItemHandleInputArg item) {
		return _in(new IItemHandleInputArg[] { item });
	}

	@Override
	public IPredicate _in(IItemHandleInputArg[] items) {
		return new Predicate((context, root) -> {
			Set<UUID> ids = new HashSet<>();
			for (IItemHandleInputArg item : items)
				ids.add(Context.id(context.argument(item)));
			for (Object value : values(context, root, false))
				if (value != null && ids.contains(Context.id(value)))
					return true;
			return false;
		});
	}

	@Override
	public IPredicate _isEmpty() {
		return new Predicate((context, root) -> values(context, root, false).isEmpty());
	}

	private EClass eClass() {
		if (eClass != null)
			return eClass;
		if (parent == null && itemType() != null)
			return itemType().getItemClass();
		throw new IllegalStateException("Unknown item class of " + this); //$NON-NLS-1$
	}

	@Override
	public IField getField(String name) {
		EStructuralFeature field = eClass().getEStructuralFeature(name);
		if (field == null)
			throw new IllegalArgumentException(eClass().getName() + " has no feature " + name); //$NON-NLS-1$
		Class<?> type = field.getEType().getInstanceClass();
		boolean baseId = field.getEType() == EcorePackage.Literals.ESTRING
				&& (field.getEContainingClass() == ItemModel.ITEM_HANDLE || field.getEContainingClass() == ItemModel.ITEM);
		Class<?> kind = field instanceof EReference || baseId ? IUUIDField.class
				: type == boolean.class || type == Boolean.class ? IBooleanField.class
				: type != null && Date.class.isAssignableFrom(type) ? IDateTimeField.class
				: type != null && (type.isPrimitive() || Number.class.isAssignableFrom(type)) ? INumericField.class
				: IStringField.class;
		return (IField) step(name, kind);
	}

	@Override
	public IDynamicItemQueryModel getReference(String name, String itemTypeName) {
		EStructuralFeature reference = eClass().getEStructuralFeature(name);
		ItemType type = ItemType.forName(itemTypeName);
		if (!(reference instanceof EReference) || type == null)
			throw new IllegalArgumentException(name + ", " + itemTypeName); //$NON-NLS-1$
		return new QueryModel(this, name, reference.isMany(), null, type.getItemClass());
	}

	@Override
	public String toString() {
		return parent == null ? String.valueOf(itemTypeName) : parent + "." + feature; //$NON-NLS-1$
	}

	private static <T> T proxy(Class<T> modelInterface, QueryModel node) {
		return modelInterface.cast(Proxy.newProxyInstance(modelInterface.getClassLoader(), new Class<?>[] { modelInterface },
				new Handler(node)));
	}

	/** Serves a model interface: the node's own methods, default methods, and path methods. */
	private static final class Handler implements InvocationHandler {
		final QueryModel node;

		Handler(QueryModel node) {
			this.node = node;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			if (method.isDefault())
				return InvocationHandler.invokeDefault(proxy, method, args);
			if (method.getDeclaringClass().isInstance(node)) {
				try {
					return method.invoke(node, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
			return node.step(method.getName(), method.getReturnType());
		}
	}
}
