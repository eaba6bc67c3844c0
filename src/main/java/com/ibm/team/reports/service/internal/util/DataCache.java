/*
 * Keeps report data in a hash map backed by a temporary file on disk. The constructor first lets
 * the superclass set itself up with heap and table creation suppressed. It then stores the file,
 * enables initialization and runs init(), which builds a DataBTreeHeap on that file.
 * Deserialization maps three report value classes directly and leaves every other class to
 * standard resolution. The file is marked for deletion at JVM exit and is also deleted when its
 * heap is finalized.
 */
package com.ibm.team.reports.service.internal.util;

import com.ibm.team.reports.service.internal.InternalReportService;
import com.ibm.team.reports.service.internal.ReportRestService;
import com.ibm.team.repository.common.internal.content.util.BTreeHeap;
import com.ibm.team.repository.common.internal.content.util.CachedDiskBackedHashMap;
import com.ibm.team.repository.common.internal.content.util.DBHMException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * A disk-backed cache of report data
 */
public class DataCache<K, V> extends CachedDiskBackedHashMap<K, V> {

    private final File tempFile;
    private boolean doneInitializing;

    public DataCache(File tempFile) {
        super(17L, 0.75, 5);
        this.tempFile = tempFile;
        // Must be true before init() runs below. During the super constructor it is still false
        // and tempFile is still null, so newBTreeHeap could not open the file yet.
        doneInitializing = true;
        try {
            super.init();
        } catch (IOException e) {
            // The IOException is rethrown wrapped in the unchecked DBHMException, so the
            // constructor declares no checked exception.
            throw new DBHMException(e);
        }
    }

    @Override
    protected Object readObject(InputStream in, int objectSize) throws IOException, ClassNotFoundException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // These three report classes are returned from this class's own references. Any
                // other class name goes to the default ObjectInputStream lookup.
                if (desc.getName().equals(InternalReportService.ParameterGroupValues.class.getName())) {
                    return InternalReportService.ParameterGroupValues.class;
                }
                else if (desc.getName().equals(InternalReportService.ParameterValues.class.getName())) {
                    return InternalReportService.ParameterValues.class;
                }
                else if (desc.getName().equals(ReportRestService.ReportQuery.class.getName())) {
                    return ReportRestService.ReportQuery.class;
                }
                return super.resolveClass(desc);
            };
        }.readObject();
    }

    @Override
    protected void initHeap() throws IOException {
        // The super constructor already calls this before the fields are set up;
        // do nothing until the constructor of this class runs init() itself.
        if (doneInitializing) {
            super.initHeap();
        }
    }

    @Override
    protected void initTablePtr() throws IOException {
        // Same guard as initHeap: the table pointer is only set up once the constructor of this
        // class has called init().
        if (doneInitializing) {
            super.initTablePtr();
        }
    }

    @Override
    protected BTreeHeap newBTreeHeap() throws IOException {
        return new DataBTreeHeap();
    }

    private class DataBTreeHeap extends BTreeHeap {

        public DataBTreeHeap() throws IOException {
            // Marks the backing file for removal at JVM exit before the heap opens it.
            tempFile.deleteOnExit();
            init(tempFile);
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            // If the heap has an open backing file, that file is deleted when the heap is
            // finalized.
            if (raf != null)
                raf.getFn().delete();
        }

    }

}
