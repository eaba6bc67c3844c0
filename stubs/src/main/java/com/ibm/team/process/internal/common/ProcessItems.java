// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.process.internal.common;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcorePackage;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.ItemModel;
import com.ibm.team.repository.common.model.ItemType;

/** The item types of the process component: project and team areas, development lines, iterations. */
public final class ProcessItems {

	/**
	 * Some stubbed type differs from the platform: 196, where an iteration handle class here
	 * implements no iteration handle interface, unlike the platform's.
	 */
	public static final String NS_URI = "com.ibm.team.process"; //$NON-NLS-1$
	public static final EPackage PACKAGE = ItemModel.createPackage("process", NS_URI); //$NON-NLS-1$

	public static final EClass PROJECT_AREA_HANDLE = ItemModel.createClass(PACKAGE, "ProjectAreaHandle", false, ItemModel.ITEM_HANDLE); //$NON-NLS-1$
	public static final EClass PROJECT_AREA = ItemModel.createClass(PACKAGE, "ProjectArea", false, ItemModel.ITEM); //$NON-NLS-1$
	public static final EClass TEAM_AREA_HANDLE = ItemModel.createClass(PACKAGE, "TeamAreaHandle", false, ItemModel.ITEM_HANDLE); //$NON-NLS-1$
	public static final EClass TEAM_AREA = ItemModel.createClass(PACKAGE, "TeamArea", false, ItemModel.ITEM); //$NON-NLS-1$
	public static final EClass DEVELOPMENT_LINE_HANDLE = ItemModel.createClass(PACKAGE, "DevelopmentLineHandle", false, ItemModel.ITEM_HANDLE); //$NON-NLS-1$
	public static final EClass DEVELOPMENT_LINE = ItemModel.createClass(PACKAGE, "DevelopmentLine", false, ItemModel.ITEM); //$NON-NLS-1$
	public static final EClass ITERATION_HANDLE = ItemModel.createClass(PACKAGE, "IterationHandle", false, ItemModel.ITEM_HANDLE); //$NON-NLS-1$
	public static final EClass ITERATION = ItemModel.createClass(PACKAGE, "Iteration", false, ItemModel.ITEM); //$NON-NLS-1$

	static {
		for (EClass area : new EClass[] { PROJECT_AREA, TEAM_AREA }) {
			ItemModel.attribute(area, "name", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
			ItemModel.attribute(area, "archived", EcorePackage.Literals.EBOOLEAN); //$NON-NLS-1$
			// Every reference in this stub, this one included, is typed only as a plain item
			// handle, so a handle of the wrong item type is stored without complaint, where the
			// platform's model gives each reference its own handle type.
			ItemModel.reference(area, "projectArea", ItemModel.ITEM_HANDLE, false, false); //$NON-NLS-1$
			ItemModel.reference(area, "members", ItemModel.ITEM_HANDLE, true, false); //$NON-NLS-1$
		}
		ItemModel.reference(PROJECT_AREA, "teamAreas", ItemModel.ITEM_HANDLE, true, false); //$NON-NLS-1$
		ItemModel.reference(PROJECT_AREA, "developmentLines", ItemModel.ITEM_HANDLE, true, false); //$NON-NLS-1$
		ItemModel.reference(TEAM_AREA, "parentTeamArea", ItemModel.ITEM_HANDLE, false, false); //$NON-NLS-1$
		for (EClass element : new EClass[] { DEVELOPMENT_LINE, ITERATION }) {
			ItemModel.attribute(element, "id", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
			ItemModel.attribute(element, "name", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
			ItemModel.attribute(element, "archived", EcorePackage.Literals.EBOOLEAN); //$NON-NLS-1$
		}
		ItemModel.reference(DEVELOPMENT_LINE, "projectArea", ItemModel.ITEM_HANDLE, false, false); //$NON-NLS-1$
		ItemModel.reference(DEVELOPMENT_LINE, "currentIteration", ItemModel.ITEM_HANDLE, false, false); //$NON-NLS-1$
		ItemModel.attribute(ITERATION, "hasDeliverable", EcorePackage.Literals.EBOOLEAN); //$NON-NLS-1$
		ItemModel.reference(ITERATION, "developmentLine", ItemModel.ITEM_HANDLE, false, false); //$NON-NLS-1$
		ItemModel.reference(ITERATION, "parent", ItemModel.ITEM_HANDLE, false, false); //$NON-NLS-1$
	}

	public static final ItemType PROJECT_AREA_TYPE = new ItemType("ProjectArea", NS_URI, PROJECT_AREA, ProjectArea::new, //$NON-NLS-1$
			PROJECT_AREA_HANDLE, ProjectAreaHandle::new);
	public static final ItemType TEAM_AREA_TYPE = new ItemType("TeamArea", NS_URI, TEAM_AREA, TeamArea::new, //$NON-NLS-1$
			TEAM_AREA_HANDLE, TeamAreaHandle::new);
	public static final ItemType DEVELOPMENT_LINE_TYPE = new ItemType("DevelopmentLine", NS_URI, DEVELOPMENT_LINE, //$NON-NLS-1$
			DevelopmentLine::new, DEVELOPMENT_LINE_HANDLE, DevelopmentLineHandle::new);
	public static final ItemType ITERATION_TYPE = new ItemType("Iteration", NS_URI, ITERATION, Iteration::new, //$NON-NLS-1$
			ITERATION_HANDLE, IterationHandle::new);

	private ProcessItems() {
	}

	public static class ProjectAreaHandle extends ItemHandle implements IProjectAreaHandle {
		public ProjectAreaHandle() {
			super(PROJECT_AREA_HANDLE);
		}
	}

	public static class TeamAreaHandle extends ItemHandle implements ITeamAreaHandle {
		public TeamAreaHandle() {
			super(TEAM_AREA_HANDLE);
		}
	}

	public static class DevelopmentLineHandle extends ItemHandle implements IDevelopmentLineHandle {
		public DevelopmentLineHandle() {
			super(DEVELOPMENT_LINE_HANDLE);
		}
	}

	/**
	 * This handle implements no iteration handle interface, so it cannot be cast to
	 * IIterationHandle as the platform's iteration handles can.
	 */
	public static class IterationHandle extends ItemHandle {
		public IterationHandle() {
			super(ITERATION_HANDLE);
		}
	}

	public static class DevelopmentLine extends Item implements IDevelopmentLine {
		public DevelopmentLine() {
			super(DEVELOPMENT_LINE);
		}

		@Override
		public boolean isArchived() {
			return Boolean.TRUE.equals(get("archived")); //$NON-NLS-1$
		}
	}

	public static class Iteration extends Item implements IIteration {
		public Iteration() {
			super(ITERATION);
		}

		@Override
		public String getId() {
			return (String) get("id"); //$NON-NLS-1$
		}

		@Override
		public String getName() {
			return (String) get("name"); //$NON-NLS-1$
		}

		@Override
		public boolean isArchived() {
			return Boolean.TRUE.equals(get("archived")); //$NON-NLS-1$
		}

		@Override
		public boolean hasDeliverable() {
			return Boolean.TRUE.equals(get("hasDeliverable")); //$NON-NLS-1$
		}
	}
}
