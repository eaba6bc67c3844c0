// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.links.service;

import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IReferenceFactory;

public interface ILinkServiceLibrary {
	IReferenceFactory referenceFactory();

	/** A new, unsaved link. */
	ILink createLink(String linkTypeId, IReference source, IReference target);
}
