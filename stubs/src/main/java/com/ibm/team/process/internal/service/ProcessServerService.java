// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.process.internal.service;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.NullProgressMonitor;

import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.runtime.IOperationParticipant;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemStore;

/**
 * The process service. There are no advisors: advice always passes. After an operation runs, the
 * participants registered for its operation id run, each with its configuration element.
 */
public class ProcessServerService implements IProcessServerService {

	private record Participant(String operationId, IOperationParticipant participant, IProcessConfigurationElement config) {
	}

	private static final List<Participant> PARTICIPANTS = new CopyOnWriteArrayList<>();
	private static final Map<UUID, Map<String, IProcessAttachment>> ATTACHMENTS = new HashMap<>();

	/** Registers a participant that runs after every operation with the given id. */
	public static void addParticipant(String operationId, IOperationParticipant participant, IProcessConfigurationElement config) {
		PARTICIPANTS.add(new Participant(operationId, participant, config));
	}

	/** Attaches the content to the process of the project area under the path (e.g. "/reports/a.rptdesign"). */
	public static void addProcessAttachment(IProjectAreaHandle projectArea, String path, IContent content) {
		IProcessAttachment attachment = () -> content;
		synchronized (ATTACHMENTS) {
			ATTACHMENTS.computeIfAbsent(projectArea.getItemId(), id -> new HashMap<>()).put(path, attachment);
		}
	}

	@Override
	public IServerProcess getServerProcess(IProcessArea processArea) {
		// The process area argument is ignored in this stub, and each call gives a new process
		// that shares the static participants and attachments, whereas the platform gives the
		// process of the given area.
		return new ServerProcess();
	}

	@Override
	public IIteration[] getCurrentIterations(IDevelopmentLineHandle developmentLine) throws TeamRepositoryException {
		Item line = ItemStore.INSTANCE.fetch(developmentLine.getItemId());
		if (line == null)
			throw new ItemNotFoundException("No development line " + developmentLine.getItemId()); //$NON-NLS-1$
		LinkedList<IIteration> iterations = new LinkedList<>();
		for (IItemHandle handle = (IItemHandle) line.get("currentIteration"); handle != null;) { //$NON-NLS-1$
			Item iteration = ItemStore.INSTANCE.fetch(handle.getItemId());
			if (iteration == null)
				break;
			iterations.addFirst((IIteration) iteration);
			handle = (IItemHandle) iteration.get("parent"); //$NON-NLS-1$
		}
		return iterations.toArray(new IIteration[0]);
	}

	private static class ServerProcess implements IServerProcess {

		@Override
		public IOperationReport advise(AdvisableOperation operation) {
			return new OperationReport();
		}

		@Override
		public IOperationReport adviseAndExecute(AdvisableOperation operation) throws TeamRepositoryException {
			OperationReport report = (OperationReport) advise(operation);
			// The operation runs with a null behaviour configuration here, where the platform
			// passes the configuration that the area's process defines for the operation.
			operation.run(null, new NullProgressMonitor());
			for (Participant participant : PARTICIPANTS) {
				if (participant.operationId().equals(operation.getOperationId()))
					participant.participant().run(operation, participant.config(), report, new NullProgressMonitor());
			}
			return report;
		}

		@Override
		public IProcessAttachment getProcessAttachment(IProjectArea projectArea, String path) {
			synchronized (ATTACHMENTS) {
				Map<String, IProcessAttachment> attachments = ATTACHMENTS.get(projectArea.getItemId());
				return attachments == null ? null : attachments.get(path);
			}
		}
	}
}
