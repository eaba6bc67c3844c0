// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.model;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EcorePackage;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;

/** A user of the repository. */
public class Contributor extends Item implements IContributor {

	/** The item id of the administrator, the contributor of requests made by nobody in particular. */
	public static final UUID ADMIN_UUID = UUID.valueOf("_ADMINxxxxxxxxxxxxxxxxx"); //$NON-NLS-1$

	static final EClass HANDLE_CLASS = ItemModel.createClass(ItemModel.REPOSITORY, "ContributorHandle", false, ItemModel.ITEM_HANDLE); //$NON-NLS-1$
	static final EClass ITEM_CLASS = ItemModel.createClass(ItemModel.REPOSITORY, "Contributor", false, ItemModel.ITEM); //$NON-NLS-1$
	static {
		ItemModel.attribute(ITEM_CLASS, NAME_PROPERTY, EcorePackage.Literals.ESTRING);
		ItemModel.attribute(ITEM_CLASS, USERID_PROPERTY, EcorePackage.Literals.ESTRING);
		ItemModel.attribute(ITEM_CLASS, "emailAddress", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
	}

	public static final IItemType ITEM_TYPE = new ItemType("Contributor", "com.ibm.team.repository", ITEM_CLASS, Contributor::new, //$NON-NLS-1$ //$NON-NLS-2$
			HANDLE_CLASS, ContributorHandle::new);

	public Contributor() {
		super(ITEM_CLASS);
	}

	@Override
	public String getName() {
		return (String) get(NAME_PROPERTY);
	}

	public void setName(String name) {
		set(NAME_PROPERTY, name);
	}

	@Override
	public String getUserId() {
		return (String) get(USERID_PROPERTY);
	}

	public void setUserId(String userId) {
		set(USERID_PROPERTY, userId);
	}
}
