package com.ibm.team.reports.service;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;

/**
 * Interface to the report storage service.
 * 
 * Content is stored per cache type and is identified by a key and a subKey.
 */
public interface IInternalReportStorageService {
    /**
     * Insert an item into the cache given the key and subKey associated with that item. Note that any previous
     * content is overwritten.
     * 
     * @param cacheType
     * @param key
     * @param subKey
     * @param content
     * @throws TeamRepositoryException
     */
    void putContent(String cacheType, String key, String subKey, InputStream content)
    throws TeamRepositoryException;

    
    /**
     * Return the key values for a specific cache type.
     * @param cacheType
     * @return The array of keys.
     * @throws TeamRepositoryException
     */
    String[] fetchKeys(String cacheType) throws TeamRepositoryException;


    /**
     * Return the subKey values for a specific cacheType and key value
     * @param cacheType
     * @param key
     * @return The array of subKeys.
     * @throws TeamRepositoryException
     */
    String[] fetchSubKeys(String cacheType, String key)
            throws TeamRepositoryException;

    
    /**
     * Fetch the cache item identified by cacheType, key and subKey 
     * @param cacheType
     * @param key
     * @param subKey
     * @param outputStream
     * @return false if contents do not exist.
     * @throws TeamRepositoryException
     */
    boolean fetchContent(String cacheType, String key, String subKey, OutputStream outputStream)
    throws TeamRepositoryException;


    /**
     * Fetch the cache item identified by cacheType, key and subKey, and delay cleanup of the cache while the content is being read.
     * @param cacheType
     * @param key
     * @param subKey
     * @param outputStream
     * @return false if contents do not exist.
     * @throws TeamRepositoryException
     */
    boolean fetchContentAndDelayCleanup(String cacheType, String key, String subKey, OutputStream outputStream)
    throws TeamRepositoryException;


    /**
     * Delete the cache item identified by cacheType, key and subKey, if the time stamp is before the given time stamp.
     * @param cacheType
     * @param key
     * @param subKey
     * @param timeStamp
     * @throws TeamRepositoryException
     */
    void deleteContent(String cacheType, String key, String subKey, Timestamp timeStamp)
    throws TeamRepositoryException;
}
