// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.datawarehouse.common.internal;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.datawarehouse.common.IFieldDescriptor;
import com.ibm.team.datawarehouse.common.IItemDescriptor;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import com.ibm.team.repository.common.query.ast.IField;

/** A table over the items of one type: each field's name is a feature of the type's query model. */
public class ItemDescriptor extends TableDescriptor implements IItemDescriptor {
	private final IItemType itemType;

	public ItemDescriptor(String name, SnapshotDescriptor snapshot, IItemType itemType, IFieldDescriptor[] fields) {
		super(name, snapshot, fields);
		this.itemType = itemType;
	}

	public IItemType getItemType() {
		IDynamicItemQueryModel.forType(itemType); // makes it the type's query model
		return itemType;
	}

	public List<IField> getSelection() {
		IDynamicItemQueryModel model = IDynamicItemQueryModel.forType(getItemType());
		List<IField> selection = new ArrayList<IField>();
		for (IFieldDescriptor field : getFieldDescriptors())
			selection.add(model.getField(field.getName()));
		return selection;
	}
}
