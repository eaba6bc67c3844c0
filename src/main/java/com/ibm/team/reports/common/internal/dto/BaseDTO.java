package com.ibm.team.reports.common.internal.dto;

import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * A data transfer object: an EMF object whose features are its properties.
 */
public abstract class BaseDTO extends DynamicEObjectImpl {

	protected BaseDTO(EClass eClass) {
		super(eClass);
	}

	protected Object get(String feature) {
		return eGet(eClass().getEStructuralFeature(feature));
	}

	protected void set(String feature, Object value) {
		eSet(eClass().getEStructuralFeature(feature), value);
	}

	@SuppressWarnings("unchecked")
	protected <T> List<T> list(String feature) {
		return (List<T>) get(feature);
	}

	/** Sets a contained DTO; a copy is kept, so a DTO that others hold is not taken from them. */
	protected void setContained(String feature, Object value) {
		set(feature, value == null ? null : EcoreUtil.copy((EObject) value));
	}
}
