// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.links.service.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemStore;

/** Keeps links as "Link" items in the item store. */
public class LinkService implements ILinkService, ILinkServiceLibrary {

	@Override
	public Object getServiceLibrary(Class<?> libraryClass) {
		return libraryClass.isInstance(this) ? this : null;
	}

	@Override
	public IReferenceFactory referenceFactory() {
		return Link.ItemReference::new;
	}

	@Override
	public ILink createLink(String linkTypeId, IReference source, IReference target) {
		Link link = (Link) Link.ITEM_TYPE.createItem();
		link.set("name", linkTypeId); //$NON-NLS-1$
		link.set("source", Item.toHandle(((IItemReference) source).getReferencedItem())); //$NON-NLS-1$
		link.set("target", Item.toHandle(((IItemReference) target).getReferencedItem())); //$NON-NLS-1$
		return link;
	}

	@Override
	public ILink[] findAuditableLinksByNamesBySource(String[] linkTypeIds, IReference source) {
		return find(linkTypeIds, source, true);
	}

	@Override
	public ILink[] findAuditableLinksByNamesByTarget(String[] linkTypeIds, IReference target) {
		return find(linkTypeIds, target, false);
	}

	private static ILink[] find(String[] linkTypeIds, IReference end, boolean bySource) {
		List<ILink> links = new ArrayList<>();
		List<String> names = Arrays.asList(linkTypeIds);
		for (Item item : ItemStore.INSTANCE.all(Link.ITEM_TYPE)) {
			Link link = (Link) item;
			IItemReference linkEnd = bySource ? link.getSourceRef() : link.getTargetRef();
			if (names.contains(link.getName()) && linkEnd.getReferencedItem().sameItemId(((IItemReference) end).getReferencedItem()))
				links.add((ILink) link.copy());
		}
		return links.toArray(new ILink[0]);
	}

	@Override
	public void deleteAuditableLink(ILink link) {
		ItemStore.INSTANCE.delete(link.getItemId());
	}

	@Override
	public ILink saveAuditableLinkInTxn(ILink link) throws TeamRepositoryException {
		return (ILink) ItemStore.INSTANCE.save((Item) link);
	}
}
