/*
 * Stores, lists, reads and deletes blobs in the repository as storage nodes addressed by a type,
 * key and subKey, each node pointing at content held by the content service. Writes go through
 * putContent, which first removes every node matching the same address and then saves one new
 * node, so a full address normally holds a single entry. Lookups and deletions both build an item
 * query from whichever address parts are non-null, so a null part matches any value. Reads pick
 * the most recently modified match and stream its content out, while listing calls return one key
 * or subKey per matching node.
 */
package com.ibm.team.reports.service.internal;

import com.ibm.team.reports.common.IStorageNode;
import com.ibm.team.reports.common.query.IBaseStorageNodeQueryModel;
import com.ibm.team.reports.service.IInternalReportStorageService;
import com.ibm.team.reports.service.internal.util.ResultIterator;
import com.ibm.team.reports.service.internal.util.StreamLengthUtility;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Business logic for the reporting storage service
 */
public class InternalReportStorageService extends AbstractService implements IInternalReportStorageService 
{

    /**
     * Passing null for subKey (or key) widens the initial delete to every node under the remaining
     * parts, because deleteContent leaves null parts out of its filter. The new node is saved only
     * after its content has been stored.
     */
    public void putContent(String type, String key, String subKey, InputStream stream) throws TeamRepositoryException 
    {
        // Delete existing entries
        deleteContent(type,key,subKey,null);
        // Store the new content
        IStorageNode node = (IStorageNode)IStorageNode.ITEM_TYPE.createItem();
        node.setContextId(IContext.PUBLIC);
        node.setType(type);
        node.setKey(key);
        node.setSubKey(subKey);
        
        // The stream is consumed once by run(), which measures the length and hash; the stream
        // handed to the content service is then taken from the utility rather than the original
        // argument.
        StreamLengthUtility lengthUtil = new StreamLengthUtility(stream);
        try
        {
            lengthUtil.run();
            
            InputStream in = lengthUtil.getInputStream();
            long length = lengthUtil.getStreamLength();
            // Content is stored with a fixed generic MIME type, ASCII encoding and no
            // line-delimiter conversion, together with the length and hash measured above.
            IContent content = getContentService().storeContent3("application/unknown", "us-ascii", LineDelimiter.LINE_DELIMITER_NONE, in, length, null, lengthUtil.getContentHashCode());
            node.setContent(content);
            getItemService().saveItem(node);
        }
        finally
        {
            // Runs whether storing succeeds or throws, so the utility's resources are released on
            // both paths.
            lengthUtil.cleanup();
        }
        
    }
    
    /**
     * Keys are returned one per matching node, so the array repeats a key that has several subKeys
     * and is empty when the type has no nodes.
     */
    public String[] fetchKeys(String type) throws TeamRepositoryException
    {
        IStorageNode[] nodes = fetchStorageNodes(type, null, null, null, false);
        String[] keys = new String[nodes.length];
        for (int i = 0; i < nodes.length; i++)
        {
            keys[i] = nodes[i].getKey();
        }
        return keys;        
    }
    
    /**
     * Like fetchKeys but narrowed to one key; a subKey held by several nodes appears once per
     * node.
     */
    public String[] fetchSubKeys(String type, String key) throws TeamRepositoryException
    {
        IStorageNode[] nodes = fetchStorageNodes(type, key, null, null, false);
        String[] subKeys = new String[nodes.length];
        for (int i = 0; i < nodes.length; i++)
        {
            subKeys[i] = nodes[i].getSubKey();
        }
        return subKeys;        
    }
        
    /**
     * Returns false after closing the caller's stream when nothing matches; otherwise writes the
     * newest match's content to the stream and returns true. Nodes are looked up without being
     * re-saved.
     */
    public boolean fetchContent(String type, String key, String subKey, OutputStream outputStream)  throws TeamRepositoryException
    {
        // Fetch the required content
        IStorageNode node = fetchStorageNode(type, key, subKey, false);
        if (node==null)
        {
            try
            {
                outputStream.close();
                return false;
            }
            catch (IOException e)
            {
                throw new TeamRepositoryException(
                        e);
            }
        }
        
        // Retrieve the content from the content store and write it to the output stream
        getContentService().retrieveContent(node.getContent(), outputStream);
        return true;
    }
    
    /**
     * Same as fetchContent except that the lookup re-saves each matching node as a working copy
     * before choosing the newest one (see fetchStorageNodes).
     */
    public boolean fetchContentAndDelayCleanup(String type, String key, String subKey, OutputStream outputStream)  throws TeamRepositoryException
    {
        // Fetch the required content
        IStorageNode node = fetchStorageNode(type, key, subKey, true);
        if (node==null)
        {
            try
            {
                outputStream.close();
                return false;
            }
            catch (IOException e)
            {
                throw new TeamRepositoryException(
                        e);
            }
        }
        
        // Retrieve the content from the content store and write it to the output stream
        getContentService().retrieveContent(node.getContent(), outputStream);
        return true;
    }    
  
    /**
     * Null parameters are left out of the filter: with type "t", key null, subKey "s" and no
     * timestamp, the filter is type = t AND subKey = s with arguments [t, s]. modifiedBefore keeps
     * only nodes modified strictly earlier.
     */
    public void deleteContent(String type, String key, String subKey, Timestamp modifiedBefore) throws TeamRepositoryException
    {
        IBaseStorageNodeQueryModel.IStorageNodeQueryModel model = IBaseStorageNodeQueryModel.IStorageNodeQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(model);
        List<Object> queryArgs = new ArrayList<Object>();
        
        IPredicate predicate = null;
        if (type!=null)
        {
            // Each value is appended to queryArgs at the moment its placeholder is created, so the
            // argument array lines up with the placeholders in creation order.
            queryArgs.add(type);
            predicate = model.type()._eq(query.newStringArg());
        }
        if (key!=null)
        {
            queryArgs.add(key);  
            IPredicate p = model.key()._eq(query.newStringArg());
            if (predicate != null)
            {
                predicate = predicate._and(p);
            }
            else
            {
                predicate = p;
            }
            
        }
        if (subKey!=null)
        {
            queryArgs.add(subKey);
            IPredicate p = model.subKey()._eq(query.newStringArg());  
            if (predicate != null)
            {
                predicate = predicate._and(p);
            }
            else
            {
                predicate = p;
            }            
        }     
        if (modifiedBefore != null)
        {
            queryArgs.add(modifiedBefore);
            IPredicate p = model.modified()._lt(query.newDateTimeArg());
            if (predicate != null)
            {
                predicate = predicate._and(p);
            }
            else
            {
                predicate = p;
            }            
        }           
        query.filter(predicate);

        // Delete every matching storage node
        ResultIterator i = new ResultIterator(getQueryService(), query,
                queryArgs.toArray(new Object[queryArgs.size()]));
        try
        {
            IRepositoryItemService itemService = getItemService();
            while (i.hasNext()) 
            {
                IItemHandle item = i.next();
                itemService.deleteItem(item);
            }            
        }
        finally
        {
            // Closed even if a delete throws; nodes not yet reached by the iterator are then left
            // in place.
            i.close();                
        }
    }
    
    /**
     * Runs the whole query up to ten times: if fetching any item throws, the nodes gathered so far
     * are discarded and a fresh query is started, so the caller gets either a complete pass with
     * no failed fetch or the exception from the last failed pass.
     */
    private IStorageNode[] fetchStorageNodes(String type, String key, String subKey, Timestamp modifiedBefore, boolean delayCleanup) throws TeamRepositoryException
    {
        IBaseStorageNodeQueryModel.IStorageNodeQueryModel model = IBaseStorageNodeQueryModel.IStorageNodeQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(model);
        List<Object> queryArgs = new ArrayList<Object>();
        
        IPredicate predicate = null;
        if (type!=null)
        {
            queryArgs.add(type);
            predicate = model.type()._eq(query.newStringArg());
        }
        if (key!=null)
        {
            queryArgs.add(key);  
            IPredicate p = model.key()._eq(query.newStringArg());
            if (predicate != null)
            {
                predicate = predicate._and(p);
            }
            else
            {
                predicate = p;
            }
            
        }
        if (subKey!=null)
        {
            queryArgs.add(subKey);
            IPredicate p = model.subKey()._eq(query.newStringArg());  
            if (predicate != null)
            {
                predicate = predicate._and(p);
            }
            else
            {
                predicate = p;
            }            
        }        
        if (modifiedBefore != null)
        {
            queryArgs.add(modifiedBefore);
            IPredicate p = model.modified()._lt(query.newDateTimeArg());
            if (predicate != null)
            {
                predicate = predicate._and(p);
            }
            else
            {
                predicate = p;
            }            
        }              
        query.filter(predicate);
        
        List<IStorageNode> nodes = new LinkedList<IStorageNode>();
        // success is reset to true at the start of each pass; failure holds the exception from the
        // most recent failed pass.
        boolean success = true;
        TeamRepositoryException failure = null;
        IRepositoryItemService itemService = getItemService();
        
        // Try to fetch a consistent list of storage nodes
        for (int count=0;count<10;count++)
        {
            ResultIterator i = new ResultIterator(getQueryService(), query,
                    queryArgs.toArray(new Object[queryArgs.size()]));
            try
            {
                success = true;
                while(success && i.hasNext()) 
                {
                    try
                    {
                        IItemHandle item = i.next();
                        IStorageNode node = (IStorageNode)itemService.fetchItem(item, IRepositoryItemService.COMPLETE);
                        // With delayCleanup, each node is saved again from a working copy and the
                        // saved result is what gets returned.
                        if (delayCleanup)
                        {
                            node = (IStorageNode)node.getWorkingCopy();
                            node = (IStorageNode)itemService.saveItem(node);
                        }
                        nodes.add(node);
                    }
                    catch (TeamRepositoryException e)
                    {
                        // Fetch failed, so start over
                        nodes.clear();
                        // Setting success to false ends the while loop at once, so the rest of
                        // this pass's results are not fetched.
                        success = false;
                        failure = e;
                    }
                }            
            }
            finally
            {
                i.close();                
            }
            // A pass with no failed fetch ends the retry loop; otherwise the next pass starts from
            // a new iterator.
            if (success)
            {
                break;
            }
        }
        // Ten failed passes in a row fail the fetch with the last error.
        if (!success)
        {
            throw failure;
        }
        return nodes.toArray(new IStorageNode[nodes.size()]);
    }
    
    /**
     * Returns null when nothing matches. Only a strictly later modified date replaces the current
     * pick, so on a tie the earlier node in result order is kept; for dates 10, 30, 30 the second
     * node is chosen.
     */
    private IStorageNode fetchStorageNode(String type, String key, String subKey, boolean delayCleanup) throws TeamRepositoryException
    {
        IStorageNode node = null;
        Date modified = null;
        IStorageNode[] nodes = fetchStorageNodes(type, key, subKey, null, delayCleanup);
        
        // retain only the most recently modified entry
        for (IStorageNode n : nodes)
        {
            Date m = n.modified();
            if (modified == null || m.getTime() > modified.getTime())
            {
                node = n;
                modified = m;
            }
        }           
        return node;
    }
    
    /**
     * Each service getter looks the service up through getService on every call instead of keeping
     * it in a field.
     */
    private IContentService getContentService() 
    {
        return (IContentService) getService(IContentService.class);
    }

    private IServerQueryService getQueryService()
    {
        return (IServerQueryService) getService(IServerQueryService.class);
    }

    private IRepositoryItemService getItemService()
    {
        return (IRepositoryItemService) getService(IRepositoryItemService.class);
    }
    
}
