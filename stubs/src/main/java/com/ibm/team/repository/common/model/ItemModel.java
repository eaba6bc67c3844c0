// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

/**
 * Builds the EMF classes of items, handles and DTOs at run time. Every package made here gets a
 * factory that creates the registered Java class of each EClass (so EcoreUtil.copy and XMI loading
 * give back the right objects) and that writes {@link #MAP} values as base64 of their serialized form.
 */
public final class ItemModel {

	private static final Map<EClass, Supplier<? extends EObject>> CREATORS = new HashMap<>();

	public static final EPackage REPOSITORY = createPackage("repository", "com.ibm.team.repository"); //$NON-NLS-1$ //$NON-NLS-2$

	/** A java.util.Map valued attribute (kept as a real, mutable HashMap). */
	public static final EDataType MAP = EcoreFactory.eINSTANCE.createEDataType();
	static {
		MAP.setName("Map"); //$NON-NLS-1$
		MAP.setInstanceClass(Map.class);
		REPOSITORY.getEClassifiers().add(MAP);
	}

	public static final EClass ITEM_HANDLE = createClass(REPOSITORY, "ItemHandle", true); //$NON-NLS-1$
	public static final EClass ITEM = createClass(REPOSITORY, "Item", true, ITEM_HANDLE); //$NON-NLS-1$
	static {
		attribute(ITEM_HANDLE, "itemId", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		attribute(ITEM_HANDLE, "stateId", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		attribute(ITEM, "contextId", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		attribute(ITEM, "modified", EcorePackage.Literals.EDATE); //$NON-NLS-1$
		attribute(ITEM, "workingCopy", EcorePackage.Literals.EBOOLEAN).setTransient(true); //$NON-NLS-1$
	}

	private ItemModel() {
	}

	public static EPackage createPackage(String name, String nsURI) {
		return createPackage(EcoreFactory.eINSTANCE.createEPackage(), name, nsURI);
	}

	/** Sets up and registers a given package object (e.g. one that implements a package interface). */
	public static <P extends EPackage> P createPackage(P ePackage, String name, String nsURI) {
		ePackage.setName(name);
		ePackage.setNsPrefix(name);
		ePackage.setNsURI(nsURI);
		ePackage.setEFactoryInstance(new Factory());
		EPackage.Registry.INSTANCE.put(nsURI, ePackage);
		return ePackage;
	}

	public static EClass createClass(EPackage ePackage, String name, boolean isAbstract, EClass... superTypes) {
		EClass eClass = EcoreFactory.eINSTANCE.createEClass();
		eClass.setName(name);
		eClass.setAbstract(isAbstract);
		for (EClass superType : superTypes)
			eClass.getESuperTypes().add(superType);
		ePackage.getEClassifiers().add(eClass);
		return eClass;
	}

	/** Registers the Java class that stands for an EClass. */
	public static void register(EClass eClass, Supplier<? extends EObject> creator) {
		CREATORS.put(eClass, creator);
	}

	public static EAttribute attribute(EClass eClass, String name, EClassifier type) {
		return attribute(eClass, name, type, false);
	}

	public static EAttribute attribute(EClass eClass, String name, EClassifier type, boolean many) {
		EAttribute attribute = EcoreFactory.eINSTANCE.createEAttribute();
		attribute.setName(name);
		attribute.setEType(type);
		attribute.setUpperBound(many ? -1 : 1);
		attribute.setUnique(false);
		eClass.getEStructuralFeatures().add(attribute);
		return attribute;
	}

	public static EReference reference(EClass eClass, String name, EClass type, boolean many, boolean containment) {
		EReference reference = EcoreFactory.eINSTANCE.createEReference();
		reference.setName(name);
		reference.setEType(type);
		reference.setUpperBound(many ? -1 : 1);
		reference.setContainment(containment);
		eClass.getEStructuralFeatures().add(reference);
		return reference;
	}

	private static final class Factory extends EFactoryImpl {
		@Override
		public EObject create(EClass eClass) {
			Supplier<? extends EObject> creator = CREATORS.get(eClass);
			return creator != null ? creator.get() : super.create(eClass);
		}

		@Override
		public Object createFromString(EDataType eDataType, String value) {
			if (eDataType != MAP)
				return super.createFromString(eDataType, value);
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(value)))) {
				return in.readObject();
			} catch (IOException | ClassNotFoundException e) {
				throw new IllegalArgumentException(e);
			}
		}

		@Override
		public String convertToString(EDataType eDataType, Object value) {
			if (eDataType != MAP)
				return super.convertToString(eDataType, value);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(new HashMap<Object, Object>((Map<?, ?>) value));
			} catch (IOException e) {
				throw new IllegalArgumentException(e);
			}
			return Base64.getEncoder().encodeToString(bytes.toByteArray());
		}
	}
}
