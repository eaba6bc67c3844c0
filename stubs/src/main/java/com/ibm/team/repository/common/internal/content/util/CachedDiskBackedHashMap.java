// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.internal.content.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map whose values live in a file (the heap): each put serializes the value and appends it to the
 * file, each get reads it back through {@link #readObject(InputStream, int)}. The index (key to
 * place in the file) is kept in memory. Errors of the file are thrown as {@link DBHMException}.
 */
public class CachedDiskBackedHashMap<K, V> extends AbstractMap<K, V> {

	private final int initialCapacity;
	private final float loadFactor;
	private BTreeHeap heap;
	/** key -> { offset, length } of its value in the heap. */
	private Map<K, long[]> index;

	/** cacheSize is not used: every get reads the value from the file. */
	public CachedDiskBackedHashMap(long initialCapacity, double loadFactor, int cacheSize) {
		this.initialCapacity = (int) initialCapacity;
		this.loadFactor = (float) loadFactor;
		try {
			init();
		} catch (IOException e) {
			throw new DBHMException(e);
		}
	}

	protected void init() throws IOException {
		initHeap();
		initTablePtr();
	}

	protected void initHeap() throws IOException {
		heap = newBTreeHeap();
	}

	protected void initTablePtr() throws IOException {
		index = new HashMap<K, long[]>(initialCapacity, loadFactor);
	}

	/** A heap in a new temporary file. */
	protected BTreeHeap newBTreeHeap() throws IOException {
		File file = File.createTempFile("dbhm", null); //$NON-NLS-1$
		file.deleteOnExit();
		BTreeHeap newHeap = new BTreeHeap();
		newHeap.init(file);
		return newHeap;
	}

	/** Reads one value of objectSize bytes. */
	protected Object readObject(InputStream in, int objectSize) throws IOException, ClassNotFoundException {
		return new ObjectInputStream(in).readObject();
	}

	@SuppressWarnings("unchecked")
	private V read(long[] place) {
		try {
			return place == null ? null : (V) readObject(new ByteArrayInputStream(heap.read(place[0], (int) place[1])), (int) place[1]);
		} catch (ClassNotFoundException e) {
			throw new DBHMException(new IOException(e));
		} catch (IOException e) {
			throw new DBHMException(e);
		}
	}

	@Override
	public synchronized V get(Object key) {
		return read(index.get(key));
	}

	@Override
	public synchronized V put(K key, V value) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(value);
		} catch (IOException e) {
			throw new DBHMException(e);
		}
		try {
			long offset = heap.append(bytes.toByteArray());
			return read(index.put(key, new long[] { offset, bytes.size() }));
		} catch (IOException e) {
			throw new DBHMException(e);
		}
	}

	@Override
	public synchronized V remove(Object key) {
		return read(index.remove(key));
	}

	@Override
	public synchronized int size() {
		return index.size();
	}

	@Override
	public synchronized void clear() {
		index.clear();
	}

	/** A read-only snapshot of the entries. */
	@Override
	public synchronized Set<Map.Entry<K, V>> entrySet() {
		Map<K, V> entries = new LinkedHashMap<K, V>();
		for (K key : index.keySet())
			entries.put(key, get(key));
		return Collections.unmodifiableMap(entries).entrySet();
	}
}
