package com.ibm.team.reports.service.internal;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.reports.common.ICoreDescriptorHandle;
import com.ibm.team.reports.common.IFolderDescriptor;
import com.ibm.team.reports.common.IFolderDescriptorHandle;
import com.ibm.team.reports.common.IReportDescriptor;
import com.ibm.team.reports.common.IReportDescriptorHandle;
import com.ibm.team.reports.common.IReportQueryDescriptor;
import com.ibm.team.reports.common.internal.IReportBundleRegistry;
import com.ibm.team.reports.common.internal.ReportsPackage;
import com.ibm.team.reports.common.query.IBaseReportDescriptorQueryModel;
import com.ibm.team.reports.common.service.ReportContentsInvalidException;
import com.ibm.team.reports.common.service.ReportDescriptorConflictException;
import com.ibm.team.reports.common.util.Util;
import com.ibm.team.reports.service.IInternalReportService;
import com.ibm.team.reports.service.internal.operations.FolderCreateOperation;
import com.ibm.team.reports.service.internal.operations.FolderModifyOperation;
import com.ibm.team.reports.service.internal.operations.FolderMoveOperation;
import com.ibm.team.reports.service.internal.operations.QueryCreateOperation;
import com.ibm.team.reports.service.internal.operations.QueryModifyOperation;
import com.ibm.team.reports.service.internal.operations.QueryMoveOperation;
import com.ibm.team.reports.service.internal.operations.ReportCreateOperation;
import com.ibm.team.reports.service.internal.operations.ReportDeleteOperation;
import com.ibm.team.reports.service.internal.operations.ReportModifyOperation;
import com.ibm.team.reports.service.internal.util.ResultIterator;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Server-side service that fetches and saves report, query and folder descriptors. Each save
 * checks process permissions only for a non-admin caller when a process area is involved, and
 * raises change events only for shared items.
 */
public class InternalReportService extends AbstractService implements IInternalReportService {

    private IReportBundleRegistry reportBundleRegistry = null;

	/**
	 * Every newItemHandleArg, newStringArg and newBooleanArg call must be paired with a
	 * queryArgs.add in the same order, because query arguments are matched by position. Flags 1
	 * and 4 together never match anything, and neither do 0x10 and 0x20 together.
	 */
	private IReportDescriptor[] internalFetchReportDescriptors(IServerQueryService queryService, IContributorHandle owner, 
    		IProjectAreaHandle projectArea, IProcessAreaHandle[] processAreas, String snapshotName, String[] parameters, int flags) 
			throws TeamRepositoryException {
		
        IBaseReportDescriptorQueryModel.IReportDescriptorQueryModel reportModel = IBaseReportDescriptorQueryModel.IReportDescriptorQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance((reportModel));
        List queryArgs = new ArrayList();
        
        // all reports in process areas that are not archived
        IPredicate predicate = reportModel.processArea()._isNull()._or(reportModel.processArea().archived()._isFalse());
        
        // only reports owned by the owner
        if(owner != null) {
            queryArgs.add(owner);
            IPredicate p = reportModel.owner()._eq(query.newItemHandleArg());
            predicate = predicate._and(p);
        }
        
        // only reports in the project area
        if(projectArea == null) {
        	IPredicate p = reportModel.projectArea()._isNull()._or(reportModel.projectArea().archived()._isFalse());
        	predicate = predicate._and(p);
        } else {
            queryArgs.add(projectArea);
            IPredicate p = reportModel.projectArea()._eq(query.newItemHandleArg());
            predicate = predicate._and(p);
        }
        
        // only reports in the process areas
        if(processAreas == null || processAreas.length == 0) {
            IPredicate p = reportModel.processArea()._isNull()._or(reportModel.processArea().archived()._isFalse());
            predicate = predicate._and(p);
        } else {
            // This helper appends its own handle arguments to queryArgs, so it must stay in this
            // position relative to the other argument-adding filters.
            IPredicate p = Util.inHandleArray(reportModel.processArea().itemId(), processAreas, reportModel.processArea(), query, queryArgs);
            predicate = predicate._and(p);
        }
        
        // only reports that use the specified snapshot
        if (snapshotName != null) {
            queryArgs.add(snapshotName);
            IPredicate p = reportModel.dataSets().snapshot()._eq(query.newStringArg());
            predicate = predicate._and(p);
        }

        // only private reports
        if((flags & 4) != 0) {
            queryArgs.add(Boolean.FALSE);
            IPredicate p = reportModel.shared()._eq(query.newBooleanArg());
            predicate = predicate._and(p);
        }

        // only shared reports
        if((flags & 1) != 0) {
            queryArgs.add(Boolean.TRUE);
            IPredicate p = reportModel.shared()._eq(query.newBooleanArg());
            predicate = predicate._and(p);
        }
        
        // only microReports
        if((flags & 0x10) != 0) {
            // The match ignores case, so an id such as "MicroBurndown" counts as a micro report
            // because "micro" is found at index 0.
            IPredicate p = reportModel.id()._lower()._indexOf("micro")._eq(0);
            predicate = predicate._and(p);
        }
        
        // do not return any microReports
        if((flags & 0x20) != 0) {
            IPredicate p = reportModel.id()._lower()._indexOf("micro")._notEq(0);
            predicate = predicate._and(p);
        }
        
        query.filter(predicate);
        ResultIterator reportIterator = new ResultIterator(queryService, query, queryArgs.toArray(new Object[queryArgs.size()]));
        List handles = new ArrayList();
        try {
            while(reportIterator.hasNext()) {
                handles.add(reportIterator.next());
            }
        } finally {
        	// The iterator is closed in finally so it is released even if paging through the
        	// results throws.
        	reportIterator.close();
        }
        IItem[] items = fetchItems((IItemHandle[])handles.toArray(new IItemHandle[handles.size()]), IRepositoryItemService.COMPLETE);
        Set<String> params = new HashSet<>();
        // Parameter filtering happens in memory after the fetch. A null or empty parameter list
        // leaves the set empty, and containsAll on an empty set is true, so every report is kept.
        if (parameters != null) {
        	for (String p : parameters) {
        		// Short keys get the package prefix, so "foo" becomes "com.ibm.team.reports.foo".
        		// The test has no trailing dot, so any key that already starts with
        		// "com.ibm.team.reports" is left as is.
        		if (!p.startsWith("com.ibm.team.reports")) {
        			p = "com.ibm.team.reports." + p;
        		}
        		params.add(p);
        	}
        }
        
		List<IReportDescriptor> descriptors = new ArrayList<IReportDescriptor>(items.length);
		for (IItem item : items) {
			IReportDescriptor descriptor = (IReportDescriptor) item;
			if (descriptor.getExtensionKeys().containsAll(params)) {
				descriptors.add(descriptor);
			}
		}
		return descriptors.toArray(new IReportDescriptor[descriptors.size()]);
	}
		    
    /**
     * Saves a query working copy and returns its folder handle. When the query has no folder, the
     * handle returned is the matching root folder, which is created here if it does not exist. The
     * source folder only matters when isMove is true.
     */
    private IFolderDescriptorHandle internalSaveQueryDescriptor(IReportQueryDescriptor descriptor, boolean sharedIfNullFolder, boolean checkPermissions, boolean fireEvents,
            boolean isMove, IFolderDescriptorHandle sourceFolder)
            throws TeamRepositoryException
    {
        if(descriptor == null) {
            throw new IllegalArgumentException("Descriptor must not be null");
        } else if(!descriptor.isWorkingCopy()) {
            throw new IllegalArgumentException("Descriptor must be a working copy");
        }
        
        boolean isNew = descriptor.isNewItem();

        if(descriptor.getFolder() == null) {
            IReportDescriptor report = (IReportDescriptor)getItemService().fetchItem(descriptor.getReport(), IRepositoryItemService.COMPLETE);
            // The root folder is looked up in the report's process area. Shared lookups pass no
            // owner and flag 1. Private lookups pass the current user and flag 4, so one user
            // never lands in another user's "my reports" folder.
            IFolderDescriptor[] folders = fetchRootFolderDescriptors(sharedIfNullFolder ? null : getAuthenticatedContributor(), null, 
                    report.getProcessArea() == null ? null : new IProcessAreaHandle[] { report.getProcessArea() }, sharedIfNullFolder ? 1 : 4);
            String folderName = sharedIfNullFolder ? getSharedReportsFolder().getName() : getMyReportsFolder().getName();
            IFolderDescriptor folder = null;
            for (IFolderDescriptor f : folders) {
            	if (f.getName().equals(folderName)) {
            		folder = f;
            		break;
            	}
            }
            if(folder == null) {
            	// the expected root folder does not exist yet, so create it
            	folder = (IFolderDescriptor) IFolderDescriptor.ITEM_TYPE.createItem();
            	folder.setName(folderName);
            	folder.setup(report.getProjectArea(), report.getProcessArea(), getAuthenticatedContributor(), sharedIfNullFolder);
                // A new root folder goes through the same permission rules as any folder save, so
                // a denied create aborts the whole query save.
                internalSaveFolderDescriptor(folder, checkPermissions, false, null, false);
            }
            descriptor.setFolder(folder);
        }
        IFolderDescriptor folder = (IFolderDescriptor)getItemService().fetchItem(descriptor.getFolder(), IRepositoryItemService.COMPLETE);

        // if this is a move operation fetch the source folder so we can check if its shared, 
        // which will impact the permissions required
        IFolderDescriptor sourceFolderDescriptor = null;
        if(isMove && sourceFolder != null) {
            sourceFolderDescriptor = (IFolderDescriptor)getItemService().fetchItem(sourceFolder, IRepositoryItemService.COMPLETE);
        }       
        // The query takes its visibility context from the folder it is saved in.
        descriptor.setContextId(folder.getContextId());
        
    	IProcessArea processArea = getProcessArea(folder);

		// Process advice runs only when the target folder is shared, or when a move takes the
		// query out of a shared folder. Saves from private to private skip advice and go straight
		// to the store.
		if (checkPermissions && processArea != null && !isAdmin() && (folder.isShared()
				|| (sourceFolderDescriptor != null && sourceFolderDescriptor.isShared()))) {
			IProcessServerService processService = getProcessService();
			IServerProcess serverProcess = processService.getServerProcess(processArea);
			if (isNew) {
				serverProcess.adviseAndExecute(new QueryCreateOperation(processArea, descriptor, this));
				if (fireEvents && folder.isShared()) {
					createChangeEvent(processArea, descriptor, "com.ibm.team.reports.eventCategory.createReport");
				}
			} else if (isMove) {
				IProcessArea sourceProcessArea = getProcessArea(sourceFolderDescriptor);
				// This reads sourceFolderDescriptor directly, so it depends on isMove having come
				// with a non-null sourceFolder.
				boolean sourceShared = sourceFolderDescriptor.isShared();
				boolean targetShared = folder.isShared();
				serverProcess.adviseAndExecute(
						new QueryMoveOperation(processArea, sourceProcessArea, targetShared, sourceShared, descriptor, this));
				if (fireEvents && folder.isShared()) {
					createChangeEvent(processArea, descriptor, "com.ibm.team.reports.eventCategory.modifyReport");
				}
			} else {
				serverProcess.adviseAndExecute(new QueryModifyOperation(processArea, descriptor, this));
				if (fireEvents && folder.isShared()) {
					createChangeEvent(processArea, descriptor, "com.ibm.team.reports.eventCategory.modifyReport");
				}
			} 
		} else {
    		doSaveQueryDescriptor(descriptor);
    		if (fireEvents && processArea != null && folder.isShared()) {
    			if (isNew) {
    				createChangeEvent(processArea, descriptor, "com.ibm.team.reports.eventCategory.createReport"); 
    			} else {
    				createChangeEvent(processArea, descriptor, "com.ibm.team.reports.eventCategory.modifyReport"); 
    			}
        	}
    	}
        
        return descriptor.getFolder();
    }

    /**
     * Saves a report working copy. When process is true, or when a new item gets its contents from
     * the bundle, the report engine processes the contents first. Old caches are flushed when the
     * contents change.
     */
    private void internalSaveReportDescriptor(IReportDescriptor descriptor, boolean process, boolean checkPermissions, boolean fireEvents) 
    		throws TeamRepositoryException {
        
        if(descriptor == null) {
            throw new IllegalArgumentException("Descriptor must not be null");
        } else if(!descriptor.isWorkingCopy()) {
            throw new IllegalArgumentException("Report Descriptor must be a working copy");
        }
        
        boolean isNew = descriptor.isNewItem();
        IReportDescriptor oldDescriptor = null;
        
        // A new report with an id may not reuse an id already present in the same project area. A
        // successful fetch means the id is taken; ItemNotFoundException means it is free. Without
        // a process area this check is skipped.
        if (isNew) {
        	// new report
        	if (descriptor.getId() != null) {
        		IProcessArea processArea = getProcessArea(descriptor);
        		if (processArea != null) {
        			try {
						fetchReportDescriptor(processArea.getProjectArea().getItemId().getUuidValue(), descriptor.getId());
						throw new ReportDescriptorConflictException(descriptor.getId(), true);
					} catch (ItemNotFoundException e) {
						// all good
					}
        		}
         	}
        } else { 	
        	// update to report
        	oldDescriptor = (IReportDescriptor)getItemService().fetchItem(descriptor, IRepositoryItemService.COMPLETE);
        	// On an update, the conflict check runs only when the id actually changes, because the
        	// report would otherwise collide with itself.
        	if ((descriptor.getId() != null) && !descriptor.getId().equals(oldDescriptor.getId())) {
        		IProcessArea processArea =  getProcessArea(descriptor);
        		if (processArea != null) {
        			try {
        				fetchReportDescriptor(processArea.getProjectArea().getItemId().getUuidValue(), descriptor.getId());
        				throw new ReportDescriptorConflictException(descriptor.getId(), true);
        			} catch (ItemNotFoundException e) {
        				// all good
        			}
        		}
        	}
        }
        
        if(descriptor.isPropertySet(ReportsPackage.eINSTANCE.getReportDescriptor_Contents().getName())) {
            // Contents from the bundle turn on bit 1 as well, so options become 3 and processing
            // is forced even when the caller passed process false.
            int options = 2;
            Map<String,IContent> contents = descriptor.getContents();

            // a new item without contents gets them from the report bundle
            if (isNew && contents.isEmpty()) {
                ReportsMigrationHandler.updateReportContents(reportBundleRegistry, this, getContentService(), descriptor, false);
                process = true;
                options |= 1;
            }
            
            if (process) {
                try {
                    getReportEngine(descriptor).processReportDescriptor(descriptor, options);
                } catch (ReportContentsInvalidException e) {
                	// the contents are bad, do not let them save them
                	throw e;
                } catch(Exception e) {
					// other processing failures are ignored
                }
            }

            if (!isNew) {
                boolean needToClearCaches = false;

            	if (oldDescriptor.supportsDataCaching() && !descriptor.supportsDataCaching()) {
            		// no longer want to cache queries, remove the old ones we cached
            		needToClearCaches = true;
            	} else {
                    Map<String,IContent> oldContents = oldDescriptor.getContents();
                    // Caches are flushed when caching is switched off, when the number of entries
                    // changes, when a key has content on only one side, or when a content id
                    // differs. Equal sizes with different keys are caught by the one-sided case,
                    // because get returns null for the missing key.
                    if (oldContents.size() == contents.size()) {
                    	// check if the content ids equal
                        for(String key : contents.keySet()) {
                            IContent content = contents.get(key);
                            IContent oldContent = oldContents.get(key);
                            if(content == null && oldContent == null) {
                                continue;
                            } else if(content == null || oldContent == null) {
                            	// content present on only one side
                                needToClearCaches = true;
                            } else if(!oldContent.getContentId().equals(content.getContentId())) {
                            	// content ids dont match
                                needToClearCaches = true;
                                break;
                            }
                        }
                    } else {
                        needToClearCaches = true;
                    }
            	}

                if(needToClearCaches) {
                    flushCachedHTML(descriptor);
                    flushCachedParameterValues(descriptor);
                }
            }
            
        }

        // This must happen before the save below so that shared reports are stored with the public
        // context.
        if (descriptor.isShared()) {
            descriptor.setContextId(IContext.PUBLIC);
        }
        
        IProcessArea processArea = getProcessArea(descriptor);
        
		if (checkPermissions && processArea != null && !isAdmin()) {
			IProcessServerService processService = getProcessService();
			IServerProcess serverProcess = processService.getServerProcess(processArea);
			if (isNew) {
				serverProcess.adviseAndExecute(new ReportCreateOperation(processArea, descriptor, this));
				if (fireEvents && descriptor.isShared()) {
					createChangeEvent(processArea, descriptor, "com.ibm.team.reports.eventCategory.createTemplate");
				}
			} else {
				serverProcess.adviseAndExecute(new ReportModifyOperation(processArea, descriptor, this));
				// A modify event fires if the report is shared before or after the change, so
				// making a shared report private still notifies watchers.
				if (fireEvents && (descriptor.isShared() || oldDescriptor.isShared())) {
					createChangeEvent(processArea, descriptor, "com.ibm.team.reports.eventCategory.modifyTemplate");
				}
			}
		} else {
			doSaveReportDescriptor(descriptor);
        	if (fireEvents && processArea != null) {
        		if(isNew) {
        			if (descriptor.isShared()) {
        				createChangeEvent(processArea, descriptor, "com.ibm.team.reports.eventCategory.createTemplate");
        			}
        		} else if(descriptor.isShared() || oldDescriptor.isShared()) {
        			createChangeEvent(processArea, descriptor, "com.ibm.team.reports.eventCategory.modifyTemplate");
        		}
        	}
        }
    }

    
    /**
     * Saves a folder working copy and returns the handles that were changed. A create returns only
     * the folder's own handle, while a modify or move returns whatever the operation or the direct
     * save reports as modified.
     */
    private ICoreDescriptorHandle[] internalSaveFolderDescriptor(IFolderDescriptor descriptor, boolean checkPermissions, boolean isMove, IProcessArea sourceProcessArea, boolean isSharedBeforeMove)
            throws TeamRepositoryException
    {
        if(descriptor == null) {
            throw new IllegalArgumentException("Descriptor must not be null");
        } else if(!descriptor.isWorkingCopy()) {
            throw new IllegalArgumentException("Descriptor must be a working copy");
        }

        IProcessArea processArea = getProcessArea(descriptor); 
        
        // As with queries, advice runs only for shared folders or for moves out of a shared
        // folder. isSharedBeforeMove carries the old state because the descriptor already holds
        // the target state.
        if (checkPermissions && processArea != null && !isAdmin() && (descriptor.isShared() 
        		|| (isMove && isSharedBeforeMove))) {
			IProcessServerService processService = getProcessService();
			IServerProcess serverProcess = processService.getServerProcess(processArea);
			if (descriptor.isNewItem()) {
				serverProcess.adviseAndExecute(new FolderCreateOperation(processArea, descriptor, this));
				return new ICoreDescriptorHandle[] { (ICoreDescriptorHandle) descriptor.getItemHandle() };
        	} else {
        		FolderModifyOperation op = null;
        		if (isMove) {
        			boolean sourceShared = isSharedBeforeMove;
        			boolean targetShared = descriptor.isShared();
        			op = new FolderMoveOperation(processArea, sourceProcessArea, targetShared, sourceShared, descriptor, this);
        		} else {
        			op = new FolderModifyOperation(processArea, descriptor, this);
        		}
        		serverProcess.adviseAndExecute(op);
        		List<ICoreDescriptorHandle> modified = op.getModified();
        		return modified.toArray(new ICoreDescriptorHandle[modified.size()]);
        	} 
		} else {
			List<ICoreDescriptorHandle> modified = doSaveFolderDescriptor(descriptor);
			return modified.toArray(new ICoreDescriptorHandle[modified.size()]);
		}
    }


    /**
     * Deletes a report and returns the deleted handles. If the report is missing at any point
     * inside the try, an empty array is returned instead of an error.
     */
    private ICoreDescriptorHandle[] internalDeleteReportDescriptor(IReportDescriptorHandle descriptorHandle, boolean checkPermissions)
            throws TeamRepositoryException, TeamOperationCanceledException
    {
        if(descriptorHandle == null) {
            throw new IllegalArgumentException("Descriptor must not be null");
        }
        
        try {
            IReportDescriptor descriptor = (IReportDescriptor)getItemService().fetchItem(descriptorHandle, IRepositoryItemService.COMPLETE);

            IProcessArea processArea = getProcessArea(descriptor); 
			if (checkPermissions && processArea != null && !isAdmin()) {
				IProcessServerService processService = getProcessService();
				IServerProcess serverProcess = processService.getServerProcess(processArea);
				ReportDeleteOperation op = new ReportDeleteOperation(processArea, descriptor, this);
				serverProcess.adviseAndExecute(op);
            	// The event fires only after adviseAndExecute returns, so a denied or cancelled
            	// delete raises no event.
            	if (descriptor.isShared()) {
            		createChangeEvent(processArea, descriptor, "com.ibm.team.reports.eventCategory.deleteTemplate");
        		}
				List<ICoreDescriptorHandle> deleted = op.getDeleted();
				return deleted.toArray(new ICoreDescriptorHandle[deleted.size()]);
			} else {
            	List<ICoreDescriptorHandle> deleted = doDeleteReportDescriptor(descriptor);
                if (processArea != null && descriptor.isShared()) {
                	createChangeEvent(processArea, descriptor, "com.ibm.team.reports.eventCategory.deleteTemplate");
        		}
            	return deleted.toArray(new ICoreDescriptorHandle[deleted.size()]);
			}
        } catch(ItemNotFoundException e) {
        }
        return new ICoreDescriptorHandle[0];
    }

}
