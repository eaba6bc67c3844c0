/*
 * Lists the reports items that belong to a set of moved project areas, so the project-move
 * framework can copy or delete them. Three item queries, for report descriptors, folder
 * descriptors and report query descriptors, each select rows whose project area is in the moved
 * list. CombinedIterator drains the three queries in that fixed order and closes each one once it
 * is exhausted. For copying, every handle is also wrapped in an ItemHandleDTO. Each call to
 * getItemsToCopy or getItemsToDelete builds and runs its own three queries, so the two iterators
 * share no state.
 */
package com.ibm.team.reports.service.internal.process;

import com.ibm.team.projectmove.handler.AbstractProjectMoveSourceHandler;
import com.ibm.team.projectmove.internal.handler.ItemHandleDTO;
import com.ibm.team.projectmove.internal.handler.RepositoryIterator;
import com.ibm.team.reports.common.query.IBaseFolderDescriptorQueryModel;
import com.ibm.team.reports.common.query.IBaseReportDescriptorQueryModel;
import com.ibm.team.reports.common.query.IBaseReportQueryDescriptorQueryModel;
import com.ibm.team.reports.service.internal.util.ResultIterator;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.service.IServerQueryService;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ReportsProjectMoveSourceHandler extends AbstractProjectMoveSourceHandler {

    /**
     * Chains three query result iterators. All items of the first are returned before any of the
     * second, and so on.
     */
    private static class CombinedIterator implements RepositoryIterator<IItemHandle> {

        private final ResultIterator reportDescriptors;
        private final ResultIterator folderDescriptors;
        private final ResultIterator queryDescriptors;

        public CombinedIterator(ResultIterator reportDescriptors, ResultIterator folderDescriptors, ResultIterator queryDescriptors) {
            this.reportDescriptors = reportDescriptors;
            this.folderDescriptors = folderDescriptors;
            this.queryDescriptors = queryDescriptors;
        }

        @Override
        public boolean hasNext() throws TeamRepositoryException {
            // Only checks for remaining items and advances nothing. It is true while at least one
            // of the three queries still has results.
            if (reportDescriptors.hasNext() || folderDescriptors.hasNext() || queryDescriptors.hasNext()) {
                return true;
            }
            return false;
        }

        @Override
        public IItemHandle next() throws TeamRepositoryException {
            // Falls through the iterators in order, closing each exhausted one it passes. For
            // example, with reports empty and folders holding items, reportDescriptors is closed
            // and the next folder handle is returned.
            ResultIterator iterator = null;
            if (reportDescriptors.hasNext()) {
                iterator = reportDescriptors;
            }
            else {
                reportDescriptors.close();
                if (folderDescriptors.hasNext()) {
                    iterator = folderDescriptors;
                }
                else {
                    folderDescriptors.close();
                    if (queryDescriptors.hasNext()) {
                        iterator = queryDescriptors;
                    }
                    else {
                        queryDescriptors.close();
                    }
                }
            }
            // When all three are exhausted, next returns null instead of throwing, and
            // WrappedCombinedIterator passes that null on.
            if (iterator == null) {
                return null;
            }
            return iterator.next();
        }

    }

    /**
     * Adapts CombinedIterator to the ItemHandleDTO element type that getItemsToCopy must return.
     */
    private static class WrappedCombinedIterator implements RepositoryIterator<ItemHandleDTO> {
        
        private final CombinedIterator iterator;
        
        public WrappedCombinedIterator(CombinedIterator iterator) {
            this.iterator = iterator;
        }

        @Override
        public boolean hasNext() throws TeamRepositoryException {
            return iterator.hasNext();
        }

        @Override
        public ItemHandleDTO next() throws TeamRepositoryException {
            IItemHandle item = iterator.next();
            
            // Keeps the end-of-data null as null rather than wrapping it in a DTO.
            if (item == null) {
                return null;
            }
            
            // Every copied handle is wrapped with the flag set to true.
            return new ItemHandleDTO(item, true);
        }
        
    }
    
    @Override
    public RepositoryIterator<ItemHandleDTO>getItemsToCopy(List<IItemHandle> projectAreasMoved) throws TeamRepositoryException {
        // Each of the three helpers is called once here. Their queries are built before iteration
        // starts, and their order fixes the order in which items come out.
        return new WrappedCombinedIterator(new CombinedIterator(getReportDescriptors(projectAreasMoved),
                                                                getFolderDescriptors(projectAreasMoved),
                                                                getQueryDescriptors(projectAreasMoved)));
    }

    @Override
    public RepositoryIterator<IItemHandle> getItemsToDelete(List<IItemHandle> projectAreasMoved) throws TeamRepositoryException {
        return new CombinedIterator(getReportDescriptors(projectAreasMoved),
                getFolderDescriptors(projectAreasMoved),
                getQueryDescriptors(projectAreasMoved));
    }
    
    private ResultIterator getReportDescriptors(List<IItemHandle> projectAreasMoved) throws TeamRepositoryException {
        IBaseReportDescriptorQueryModel.IReportDescriptorQueryModel model = IBaseReportDescriptorQueryModel.IReportDescriptorQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(model);
        // Creates one input-argument placeholder per project area and collects the matching handle
        // values in the same order, because the values are bound to placeholders by position. With
        // areas A and B, args is [p0, p1], the values are [A, B], and the filter becomes
        // projectArea in (p0, p1).
        IItemHandleInputArg[] args = new IItemHandleInputArg[projectAreasMoved.size()];
        List<IItemHandle> queryArgs = new LinkedList<IItemHandle>();

        Iterator<IItemHandle> projectAreaIterator = projectAreasMoved.iterator();
        // The loop runs exactly projectAreasMoved.size() times, so projectAreaIterator.next()
        // never runs past the end of the list.
        for (int index = 0; index < args.length; index++) {
            args[index] = query.newItemHandleArg();
            queryArgs.add(projectAreaIterator.next());
        }
        query.filter(model.projectArea()._in(args));

        return new ResultIterator(getQueryService(), query, queryArgs.toArray(new Object[queryArgs.size()]));
    }

    private ResultIterator getFolderDescriptors(List<IItemHandle> projectAreasMoved) throws TeamRepositoryException {
        IBaseFolderDescriptorQueryModel.IFolderDescriptorQueryModel model = IBaseFolderDescriptorQueryModel.IFolderDescriptorQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(model);
        // Same placeholder and value pairing as for report descriptors, applied to the folder
        // descriptor model.
        IItemHandleInputArg[] args = new IItemHandleInputArg[projectAreasMoved.size()];
        List<IItemHandle> queryArgs = new LinkedList<IItemHandle>();

        Iterator<IItemHandle> projectAreaIterator = projectAreasMoved.iterator();
        for (int index = 0; index < args.length; index++) {
            args[index] = query.newItemHandleArg();
            queryArgs.add(projectAreaIterator.next());
        }
        query.filter(model.projectArea()._in(args));

        return new ResultIterator(getQueryService(), query, queryArgs.toArray(new Object[queryArgs.size()]));
    }

    private ResultIterator getQueryDescriptors(List<IItemHandle> projectAreasMoved) throws TeamRepositoryException {
        IBaseReportQueryDescriptorQueryModel.IReportQueryDescriptorQueryModel model = IBaseReportQueryDescriptorQueryModel.IReportQueryDescriptorQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(model);
        // Same placeholder and value pairing as above, applied to the report query descriptor
        // model.
        IItemHandleInputArg[] args = new IItemHandleInputArg[projectAreasMoved.size()];
        List<IItemHandle> queryArgs = new LinkedList<IItemHandle>();

        Iterator<IItemHandle> projectAreaIterator = projectAreasMoved.iterator();
        for (int index = 0; index < args.length; index++) {
            args[index] = query.newItemHandleArg();
            queryArgs.add(projectAreaIterator.next());
        }
        // Report query descriptors are matched through their folder's project area, not through a
        // project area of their own.
        query.filter(model.folder().projectArea()._in(args));

        return new ResultIterator(getQueryService(), query, queryArgs.toArray(new Object[queryArgs.size()]));
    }
    
    /**
     * Looks up the server query service from the owning service each time a query iterator is
     * created.
     */
    private IServerQueryService getQueryService() {
        return ((IServerQueryService)getService(IServerQueryService.class));
    }
}
