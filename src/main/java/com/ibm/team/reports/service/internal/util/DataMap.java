/*
 * Disk-backed caching map that keeps its heap file in a given temporary folder. It deserializes
 * the report service's cached value classes by resolving them directly against the classes this
 * code sees. The constructor passes fixed sizing values to the superclass, enables initialization,
 * then runs init(). This ordering makes heap and table setup happen only after tempFolder is
 * assigned.
 */
package com.ibm.team.reports.service.internal.util;

import com.ibm.team.reports.service.internal.InternalReportService;
import com.ibm.team.reports.service.internal.ServiceQuery;
import com.ibm.team.repository.common.internal.content.util.BTreeHeap;
import com.ibm.team.repository.common.internal.content.util.CachedDiskBackedHashMap;
import com.ibm.team.repository.common.internal.content.util.DBHMException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public class DataMap<K, V> extends CachedDiskBackedHashMap<K, V> {

    /**
     * False while the superclass constructor runs, so initHeap and initTablePtr do nothing until
     * this constructor sets it. Until then tempFolder, which the heap file needs, is not yet
     * assigned.
     */
    private boolean doneInitializing;

    private final String tempFolder;

    public DataMap(String tempFolder) {
        super(17L, 0.75, 5);
        this.tempFolder = tempFolder;
        doneInitializing = true;
        try {
            init();
        } catch (IOException e) {
            // Setup failures are rethrown as the unchecked DBHMException, so callers of the
            // constructor see no IOException.
            throw new DBHMException(e);
        }
    }

    @Override
    protected Object readObject(InputStream in, int size) throws IOException, ClassNotFoundException {
        // The three cached value classes named below resolve straight to the loaded classes; every
        // other class name goes through the default resolution.
        ObjectInputStream ois = new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (desc.getName().equals(InternalReportService.ParameterGroupValues.class.getName())) {
                    return InternalReportService.ParameterGroupValues.class;
                } else if (desc.getName().equals(InternalReportService.ParameterValues.class.getName())) {
                    return InternalReportService.ParameterValues.class;
                } else if (desc.getName().equals(ServiceQuery.QueryValues.class.getName())) {
                    return ServiceQuery.QueryValues.class;
                } else {
                    return super.resolveClass(desc);
                }
            };
        };
        return ois.readObject();
    };

    @Override
    protected void initHeap() throws IOException {
        if (doneInitializing) {
            super.initHeap();
        }
    }

    @Override
    protected void initTablePtr() throws IOException {
        if (doneInitializing) {
            super.initTablePtr();
        }
    }

    protected BTreeHeap newBTreeHeap() throws IOException {
        return new DataBTreeHeap();
    };

    private class DataBTreeHeap extends BTreeHeap {

        public DataBTreeHeap() throws IOException {
            // Each heap gets its own new temp file with prefix "cache" in tempFolder, marked for
            // deletion when the JVM exits.
            File f = File.createTempFile("cache", null, new File(tempFolder)); //$NON-NLS-1$
            f.deleteOnExit();
            init(f);
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            // Also deletes the backing file when the heap is finalized, so files do not pile up
            // until JVM exit.
            if (raf != null) {
                raf.getFn().delete();
            }
        }
    };

}
