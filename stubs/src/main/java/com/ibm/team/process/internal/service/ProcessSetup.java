// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.process.internal.service;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.internal.common.ProcessArea;
import com.ibm.team.process.internal.common.ProcessItems;
import com.ibm.team.process.internal.common.model.AbstractElement;
import com.ibm.team.process.internal.common.model.ModelParser;
import com.ibm.team.process.internal.common.model.settings.OperationBehaviorConfiguration;
import com.ibm.team.process.internal.common.model.specification.ProcessSpecificationModel;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemStore;

/** Creates project areas, team areas, members and development lines in the item store (what an administrator does). */
public final class ProcessSetup {

	/** The operation that runs when a project area is initialised; participants registered for it follow. */
	public static final String INITIALIZE_PROJECT_AREA = "com.ibm.team.process.server.initializeProjectArea"; //$NON-NLS-1$

	private ProcessSetup() {
	}

	public static IProjectArea createProjectArea(String name) throws TeamRepositoryException {
		Item projectArea = (Item) IProjectArea.ITEM_TYPE.createItem();
		projectArea.set("name", name); //$NON-NLS-1$
		return (IProjectArea) ItemStore.INSTANCE.save(projectArea);
	}

	public static ITeamArea createTeamArea(IProjectAreaHandle projectArea, String name) throws TeamRepositoryException {
		return createTeamArea(projectArea, null, name);
	}

	/** Creates a team area below the parent team area (null: at the root) and adds it to the project area. */
	public static ITeamArea createTeamArea(IProjectAreaHandle projectArea, ITeamAreaHandle parent, String name)
			throws TeamRepositoryException {
		Item teamArea = (Item) ITeamArea.ITEM_TYPE.createItem();
		teamArea.set("name", name); //$NON-NLS-1$
		teamArea.set("projectArea", handle(IProjectArea.ITEM_TYPE, projectArea)); //$NON-NLS-1$
		teamArea.set("parentTeamArea", parent == null ? null : handle(ITeamArea.ITEM_TYPE, parent)); //$NON-NLS-1$
		teamArea = ItemStore.INSTANCE.save(teamArea);
		Item area = workingCopy(projectArea);
		list(area, "teamAreas").add(handle(ITeamArea.ITEM_TYPE, teamArea)); //$NON-NLS-1$
		ItemStore.INSTANCE.save(area);
		return (ITeamArea) teamArea;
	}

	/** Makes the contributor a member of the project or team area; returns the new state of the area. */
	public static IProcessArea addMember(IProcessAreaHandle area, IContributorHandle contributor) throws TeamRepositoryException {
		ProcessArea processArea = (ProcessArea) workingCopy(area);
		processArea.addMember(contributor);
		return (IProcessArea) ItemStore.INSTANCE.save(processArea);
	}

	/**
	 * Creates a development line of the project area with the given iterations, each inside the one
	 * before; the last is the current iteration. All have a deliverable; their ids are their names.
	 */
	public static IDevelopmentLine createDevelopmentLine(IProjectAreaHandle projectArea, String name, String... currentIterationPath)
			throws TeamRepositoryException {
		Item line = ProcessItems.DEVELOPMENT_LINE_TYPE.createItem();
		line.set("id", name); //$NON-NLS-1$
		line.set("name", name); //$NON-NLS-1$
		line.set("projectArea", handle(IProjectArea.ITEM_TYPE, projectArea)); //$NON-NLS-1$
		IItemHandle lineHandle = handle(ProcessItems.DEVELOPMENT_LINE_TYPE, line);
		IItemHandle parent = null;
		for (String iterationName : currentIterationPath) {
			Item iteration = ProcessItems.ITERATION_TYPE.createItem();
			iteration.set("id", iterationName); //$NON-NLS-1$
			iteration.set("name", iterationName); //$NON-NLS-1$
			iteration.set("hasDeliverable", true); //$NON-NLS-1$
			iteration.set("developmentLine", lineHandle); //$NON-NLS-1$
			iteration.set("parent", parent); //$NON-NLS-1$
			parent = handle(ProcessItems.ITERATION_TYPE, ItemStore.INSTANCE.save(iteration));
		}
		line.set("currentIteration", parent); //$NON-NLS-1$
		line = ItemStore.INSTANCE.save(line);
		Item area = workingCopy(projectArea);
		list(area, "developmentLines").add(lineHandle); //$NON-NLS-1$
		ItemStore.INSTANCE.save(area);
		return (IDevelopmentLine) line;
	}

	/** Initialises the project area: runs the initialisation operation and the participants registered for it. */
	public static IOperationReport initializeProjectArea(IProjectAreaHandle projectArea) throws TeamRepositoryException {
		IProjectArea area = (IProjectArea) ItemStore.INSTANCE.fetch(projectArea.getItemId());
		if (area == null)
			throw new ItemNotFoundException("No project area " + projectArea.getItemId()); //$NON-NLS-1$
		AdvisableOperation operation = new AdvisableOperation(INITIALIZE_PROJECT_AREA, null, area) {
			@Override
			public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) {
				return null;
			}
		};
		return new ProcessServerService().getServerProcess(area).adviseAndExecute(operation);
	}

	/**
	 * The follow-up action of the given id that the process template (processTemplate.xml) configures
	 * for the operation, or null: the configuration that its participant runs with.
	 */
	public static IProcessConfigurationElement followupAction(String operationId, String followupId) throws TeamRepositoryException {
		String template;
		try (InputStream in = ProcessSetup.class.getResourceAsStream("/processTemplate.xml")) { //$NON-NLS-1$
			template = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
		ProcessSpecificationModel specification = (ProcessSpecificationModel) ModelParser.parse(template);
		for (OperationBehaviorConfiguration operation : specification.getProjectConfiguration().getInitialization().getOperations()) {
			if (!operation.getId().equals(operationId))
				continue;
			for (AbstractElement actions : operation.getChildElements()) {
				if (!actions.getName().equals("followup-actions")) //$NON-NLS-1$
					continue;
				for (AbstractElement action : actions.getChildElements()) {
					if (followupId.equals(action.getAttribute("id"))) //$NON-NLS-1$
						return action;
				}
			}
		}
		return null;
	}

	private static IItemHandle handle(IItemType type, IItemHandle handle) {
		return type.createItemHandle(handle.getItemId(), null);
	}

	private static Item workingCopy(IItemHandle handle) throws TeamRepositoryException {
		Item state = ItemStore.INSTANCE.fetch(handle.getItemId());
		if (state == null)
			throw new ItemNotFoundException("No item " + handle.getItemId()); //$NON-NLS-1$
		return (Item) state.getWorkingCopy();
	}

	@SuppressWarnings("unchecked")
	private static List<Object> list(Item item, String feature) {
		return (List<Object>) item.get(feature);
	}
}
