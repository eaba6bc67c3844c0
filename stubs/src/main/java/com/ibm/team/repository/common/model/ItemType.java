// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.model;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;

/** An item type: the EMF classes of its items and handles and the Java classes that stand for them. */
public class ItemType implements IItemType {

	private static final Map<EClass, ItemType> BY_CLASS = new HashMap<>();
	private static final Map<String, ItemType> BY_NAME = new HashMap<>();

	private final String name;
	private final String namespaceURI;
	private final EClass itemClass;
	private final EClass handleClass;
	private final Supplier<? extends Item> itemCreator;
	private final Supplier<? extends ItemHandle> handleCreator;
	private Object queryModel;

	public ItemType(String name, String namespaceURI, EClass itemClass, Supplier<? extends Item> itemCreator,
			EClass handleClass, Supplier<? extends ItemHandle> handleCreator) {
		this.name = name;
		this.namespaceURI = namespaceURI;
		this.itemClass = itemClass;
		this.handleClass = handleClass;
		this.itemCreator = itemCreator;
		this.handleCreator = handleCreator;
		ItemModel.register(itemClass, itemCreator);
		ItemModel.register(handleClass, handleCreator);
		synchronized (BY_CLASS) {
			BY_CLASS.put(itemClass, this);
			BY_CLASS.put(handleClass, this);
			BY_NAME.put(name, this);
		}
	}

	public static ItemType of(EClass eClass) {
		synchronized (BY_CLASS) {
			return BY_CLASS.get(eClass);
		}
	}

	public static ItemType forName(String name) {
		synchronized (BY_CLASS) {
			return BY_NAME.get(name);
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getNamespaceURI() {
		return namespaceURI;
	}

	public EClass getItemClass() {
		return itemClass;
	}

	public EClass getHandleClass() {
		return handleClass;
	}

	/** A new working copy with a fresh item id and no state id. */
	@Override
	public Item createItem() {
		Item item = itemCreator.get();
		item.setItemId(UUID.generate());
		item.setWorkingCopy(true);
		return item;
	}

	@Override
	public IItemHandle createItemHandle(UUID itemId, UUID stateId) {
		ItemHandle handle = handleCreator.get();
		handle.setItemId(itemId);
		handle.setStateId(stateId);
		return handle;
	}

	@Override
	public Object getQueryModel() {
		return queryModel;
	}

	public void setQueryModel(Object queryModel) {
		this.queryModel = queryModel;
	}

	@Override
	public String toString() {
		return name;
	}
}
