// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.process.internal.service.migration;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;

import com.ibm.team.process.internal.common.model.AbstractElement;
import com.ibm.team.process.internal.common.model.ModelParser;
import com.ibm.team.process.internal.common.model.specification.ProcessSpecificationModel;
import com.ibm.team.repository.common.TeamRepositoryException;

/** Migrates the process specification of a project area exported by an older version. */
public abstract class AbstractProcessMigrationHelper {

	private final Map<String, String> exportedVersions = new HashMap<>();

	public abstract String migrateSpecification(String xml, String uuid) throws TeamRepositoryException;

	/** Records the version of the exported data of a namespace (set by whoever runs the migration). */
	public void setExportedVersion(String namespace, String version) {
		exportedVersions.put(namespace, version);
	}

	/** The version of the exported data of the namespace, or null when unknown. */
	protected String getExportedVersion(String namespace) {
		return exportedVersions.get(namespace);
	}

	protected ProcessSpecificationModel createSpecificationModel(String xml) throws TeamRepositoryException {
		AbstractElement root = ModelParser.parse(xml);
		if (!(root instanceof ProcessSpecificationModel))
			throw new TeamRepositoryException("Not a process specification: " + root.getName()); //$NON-NLS-1$
		return (ProcessSpecificationModel) root;
	}

	/** The text with each span replaced; all offsets refer to the original text and must not overlap. */
	protected String processReplacements(String xml, SortedSet<Replacement> replacements) {
		StringBuilder result = new StringBuilder();
		int at = 0;
		for (Replacement replacement : replacements) {
			if (replacement.start < at)
				throw new IllegalArgumentException("Overlapping replacement at " + replacement.start); //$NON-NLS-1$
			result.append(xml, at, replacement.start).append(replacement.text);
			at = replacement.end;
		}
		return result.append(xml, at, xml.length()).toString();
	}

	/** Replaces the text from start (inclusive) to end (exclusive). Ordered by position. */
	public static class Replacement implements Comparable<Replacement> {
		final int start;
		final int end;
		final String text;

		public Replacement(int start, int end, String text) {
			if (start < 0 || end < start)
				throw new IllegalArgumentException(start + ".." + end); //$NON-NLS-1$
			this.start = start;
			this.end = end;
			this.text = text;
		}

		@Override
		public int compareTo(Replacement other) {
			int result = Integer.compare(start, other.start);
			if (result == 0)
				result = Integer.compare(end, other.end);
			return result != 0 ? result : text.compareTo(other.text);
		}
	}
}
