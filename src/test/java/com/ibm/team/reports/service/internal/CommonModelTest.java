/*
 * Checks that two serializable wrappers come back from Java object serialization with their
 * contents intact: a report query descriptor with report and folder handles, and a
 * parameter-values tree with its archived flag. roundTrip writes each object to an in-memory
 * stream and reads it back as a new object. Each test then compares the copy's fields with the
 * values it set.
 */
package com.ibm.team.reports.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import org.junit.Test;

import com.ibm.team.reports.common.IFolderDescriptor;
import com.ibm.team.reports.common.IFolderDescriptorHandle;
import com.ibm.team.reports.common.IReportDescriptor;
import com.ibm.team.reports.common.IReportDescriptorHandle;
import com.ibm.team.reports.common.IReportQueryDescriptor;
import com.ibm.team.reports.common.dto.IReportParameterValues;
import com.ibm.team.reports.common.internal.dto.DtoFactory;
import com.ibm.team.repository.common.UUID;

public class CommonModelTest {

	/**
	 * Serializes the object into a byte array and deserializes a new instance from those bytes. T
	 * is inferred from the caller's target type, so a wrong target only fails with a
	 * ClassCastException at the caller's assignment.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T roundTrip(Object object) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The try block closes the ObjectOutputStream, which flushes its buffered data before
		// toByteArray reads the bytes below. Reading before the close could see an incomplete
		// stream.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			return (T) in.readObject();
		}
	}

	@Test
	public void reportQueryKeepsItsDescriptorWithReportAndFolderHandles() throws Exception {
		// The report and folder below are handles built from bare UUIDs with no state, so the test
		// shows that the item IDs alone survive the round trip.
		IReportQueryDescriptor query = (IReportQueryDescriptor) IReportQueryDescriptor.ITEM_TYPE.createItem();
		query.setName("Open defects"); //$NON-NLS-1$
		query.getParameters().put("state", "open,new"); //$NON-NLS-1$ //$NON-NLS-2$
		UUID report = UUID.generate();
		UUID folder = UUID.generate();
		query.setReport((IReportDescriptorHandle) IReportDescriptor.ITEM_TYPE.createItemHandle(report, null));
		query.setFolder((IFolderDescriptorHandle) IFolderDescriptor.ITEM_TYPE.createItemHandle(folder, null));

		// The descriptor is wrapped in ReportRestService.ReportQuery because that wrapper is the
		// object that gets serialized, and getDescriptor unwraps the copy.
		IReportQueryDescriptor copy = ((ReportRestService.ReportQuery) roundTrip(new ReportRestService.ReportQuery(query))).getDescriptor();

		assertEquals(query.getItemId(), copy.getItemId());
		assertEquals("Open defects", copy.getName()); //$NON-NLS-1$
		assertEquals("open,new", copy.getParameters().get("state")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(report, copy.getReport().getItemId());
		assertEquals(folder, copy.getFolder().getItemId());
	}

	@Test
	public void parameterValuesKeepTheirTreeAndArchivedFlag() throws Exception {
		IReportParameterValues values = DtoFactory.eINSTANCE.createReportParameterValuesDTO();
		values.setParameterName("owner"); //$NON-NLS-1$
		values.setFlags(0x200);
		values.getValues().addAll(Arrays.asList("a", "b")); //$NON-NLS-1$ //$NON-NLS-2$
		values.getLabels().addAll(Arrays.asList("Ann", "Bob")); //$NON-NLS-1$ //$NON-NLS-2$
		IReportParameterValues child = DtoFactory.eINSTANCE.createReportParameterValuesDTO();
		child.setParameterName("team"); //$NON-NLS-1$
		child.getValues().add("t"); //$NON-NLS-1$
		child.getLabels().add("Team"); //$NON-NLS-1$
		values.getChildren().add(child);

		// The second argument is the archived flag, which comes back as showArchived.
		InternalReportService.ParameterValues copy = roundTrip(new InternalReportService.ParameterValues(values, true));

		assertTrue(copy.showArchived);
		assertEquals("owner", copy.dto.getParameterName()); //$NON-NLS-1$
		assertEquals(0x200, copy.dto.getFlags());
		assertEquals(Arrays.asList("a", "b"), copy.dto.getValues()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(Arrays.asList("Ann", "Bob"), copy.dto.getLabels()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("team", copy.dto.getChildren().get(0).getParameterName()); //$NON-NLS-1$
		assertEquals(Arrays.asList("Team"), copy.dto.getChildren().get(0).getLabels()); //$NON-NLS-1$
		// The child was given no children, so its copy must have an empty child list.
		assertFalse(copy.dto.getChildren().get(0).getChildren().iterator().hasNext());
	}
}
