// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.query.ast;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.internal.query.QueryModel;

/** The root model of an item type, with its fields looked up by feature name. */
public interface IDynamicItemQueryModel extends IItemQueryModel {
	/** The root model of the type, also set as the type's query model. */
	static IDynamicItemQueryModel forType(IItemType type) {
		return QueryModel.forType(type);
	}

	/**
	 * The field of the named feature of this model's item class, typed after the feature: item ids, references and
	 * the base id features give an {@link IUUIDField}, booleans an {@link IBooleanField}, dates an
	 * {@link IDateTimeField}, numbers an {@link INumericField}, anything else an {@link IStringField}.
	 */
	IField getField(String name);

	/** The model of the items (of the named item type) that the named reference feature refers to. */
	IDynamicItemQueryModel getReference(String name, String itemTypeName);
}
