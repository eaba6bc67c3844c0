// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common;

import java.net.URI;

import com.ibm.team.repository.common.model.Content;

/** Where a repository resource can be reached, relative to the repository URL. */
public final class Location {

	private final URI relativeUri;

	private Location(URI relativeUri) {
		this.relativeUri = relativeUri;
	}

	/** The location of stored content: content/&lt;content id&gt;[/&lt;file name&gt;]. */
	public static Location contentLocation(Content content, String fileName) {
		String path = "content/" + content.getContentId().getUuidValue(); //$NON-NLS-1$
		return new Location(URI.create(fileName == null ? path : path + '/' + fileName));
	}

	public URI toRelativeUri() {
		return relativeUri;
	}
}
