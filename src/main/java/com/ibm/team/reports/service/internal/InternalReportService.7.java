package com.ibm.team.reports.service.internal;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.reports.common.ICoreDescriptor;
import com.ibm.team.reports.common.IReportDescriptor;
import com.ibm.team.reports.common.IReportDescriptorHandle;
import com.ibm.team.reports.common.IReportQueryDescriptor;
import com.ibm.team.reports.common.ISharableDescriptor;
import com.ibm.team.reports.common.dto.IReportParameterGroupValues;
import com.ibm.team.reports.common.dto.IReportParameterValues;
import com.ibm.team.reports.common.internal.dto.DtoFactory;
import com.ibm.team.reports.common.util.Util;
import com.ibm.team.reports.service.IInternalReportService;
import com.ibm.team.reports.service.internal.nls.Messages;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.validation.IItemValidator;
import com.ibm.team.repository.common.validation.IStringSizeConstraintErrorStatus;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

public class InternalReportService extends AbstractService implements IInternalReportService {
    
	public static class ParameterGroupValues implements Serializable {
		private static final long serialVersionUID = -6046101620143596447L;

		public IReportParameterGroupValues dto = null;
		
		public boolean showArchived = false;
		
		public ParameterGroupValues() {
		}
		
		public ParameterGroupValues(IReportParameterGroupValues dto, boolean showArchived) {
			this.dto = dto;
			this.showArchived = showArchived;
		}

		/**
		 * Reads the fields in exactly the order writeObject writes them: group name, parameters,
		 * then showArchived. Changing either side alone makes cached entries unreadable. Those
		 * entries then come back as cache misses, because getCachedParameterGroupValues returns
		 * null on any exception.
		 */
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			dto = DtoFactory.eINSTANCE.createReportParameterGroupValuesDTO();
			dto.setGroupName(in.readUTF());
			read(in, dto.getParameters());
			showArchived = in.readBoolean();
		}
		
		private void writeObject(ObjectOutputStream out) throws IOException {
			if(dto == null) {
				return;
			}
			out.writeUTF(dto.getGroupName());
			write(out, dto.getParameters());
			out.writeBoolean(showArchived);
		}
	}
	
	public static class ParameterValues implements Serializable {
		private static final long serialVersionUID = -7373285928573091401L;

		public IReportParameterValues dto = null;
		
		public boolean showArchived = false;
		
		public ParameterValues() {
		}
		
		public ParameterValues(IReportParameterValues dto, boolean showArchived) {
			this.dto = dto;
			this.showArchived = showArchived;
		}

		/**
		 * Must mirror writeObject: the parameter tree first, then showArchived. A fresh DTO is
		 * always created rather than reusing dto.
		 */
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			dto = DtoFactory.eINSTANCE.createReportParameterValuesDTO();
			read(in, dto);
			showArchived = in.readBoolean();
		}
		
		private void writeObject(ObjectOutputStream out) throws IOException {
			if(dto == null) {
				return;
			}
			write(out, dto);
			out.writeBoolean(showArchived);
		}
	}
	
    /**
     * Sorting makes the same set of project areas give the same string in any fetch order. For
     * UUIDs B and A this appends ",A,B", with a comma before each entry.
     */
    private void appendContexts(StringBuffer buffer) throws TeamRepositoryException {
        List<IProjectAreaHandle> projectAreas = com.ibm.team.reports.service.internal.util.Util.getMyProjectAreas(getPublicQueryService());
        List<String> sortedProjectAreas = new ArrayList<String>(projectAreas.size());
        for(IProjectAreaHandle projectArea: projectAreas) {
            sortedProjectAreas.add(projectArea.getItemId().getUuidValue());
        }
        Collections.sort(sortedProjectAreas);
        for(String str: sortedProjectAreas) {
            buffer.append(',');
            buffer.append(str);
        }
    }

	/**
	 * Children are matched to values by list position, so every step here keeps a child at the
	 * index of the value it belongs to. If a resolved value is null, the parameter is left
	 * unchanged. A null result is treated as no values.
	 */
	private void addVariablesToParameterDTO(IProjectArea projectArea, IReportParameterValues dto) throws TeamRepositoryException {
		boolean recurse = true;

		boolean projectAreaParameter = false;
		String value = null;
		// map the parameter's flag bits to the variable that stands for the current context
		if((dto.getFlags() & 0x80) != 0) {
			projectAreaParameter = true;
			value = "{Current Project Area}"; //$NON-NLS-1$
		} else if((dto.getFlags() & 0x4000) != 0) {
			projectAreaParameter = true;
			value = "{Current Project Area}"; //$NON-NLS-1$
		} else if((dto.getFlags() & 0x100) != 0) {
			value = "{My Team Areas}"; //$NON-NLS-1$
		} else if((dto.getFlags() & 0x8000) != 0) {
			value = "{My Team Areas}"; //$NON-NLS-1$
		} else if((dto.getFlags() & 0x200) != 0) {
			value = "{Current Contributor}"; //$NON-NLS-1$
		} else if((dto.getFlags() & 0x400) != 0) {
			value = "{Current Contributor}"; //$NON-NLS-1$
		} else if((dto.getFlags() & 0x10000) != 0) {
			value = "{Current Contributor}"; //$NON-NLS-1$
		} else if((dto.getFlags() & 0x800) != 0) {
			value = "{Current Iteration}"; //$NON-NLS-1$
		} else if((dto.getFlags() & 0x1000) != 0) {
			value = "{Current Iteration}"; //$NON-NLS-1$
		} else if((dto.getFlags() & 0x20000) != 0) {
			value = "{Current Iteration}"; //$NON-NLS-1$
		}

		List<IReportParameterValues> children = dto.getChildren();
		
		if(value != null) {
			String[] values = resolveVariable(projectArea, dto.getFlags(), value);
			if(values == null) {
				values = new String[]{};
			}
			boolean add = true;
			for(String v: values) {
				if(v == null) {
					add = false;
					break;
				}
			}
			if(add) {
				List<String> parameterValues = dto.getValues();
				List<String> parameterLabels = dto.getLabels();
				// With nothing selected, the variable becomes the only value. Its label is the
				// first resolved value, or "{Null}" when none resolved. An empty child holds the
				// matching position, and recursion stops.
				if(projectAreaParameter) {
					if(parameterValues.isEmpty()) {
						recurse = false;
						parameterValues.add(value);
						if(values.length == 0) {
							parameterLabels.add("{Null}"); //$NON-NLS-1$
						} else {
							parameterLabels.add(values[0]);
						}
						children.add(createEmptyChild());
					} else {
						// Otherwise any selected value equal to a resolved value is replaced by
						// the variable in place. The children are only visited when exactly one
						// value is selected.
						if(parameterValues.size() > 1) {
							recurse = false;
						}
						for(int i = 0; i < parameterValues.size(); ++i) {
							for(String v: values) {
								if(v.equals(parameterValues.get(i))) {
									parameterValues.set(i, value);
								}
							}
						}
					}
				} else {
					// Children may be fewer than values, so missing ones map to null. With
					// duplicate values, the child of the last one wins.
					Map<String, IReportParameterValues> childDTOs = new HashMap<String, IReportParameterValues>(parameterValues.size());
					int index = 0;
					for(Object v: parameterValues) {
						IReportParameterValues childDTO;
						if(index < children.size()) {
							childDTO = children.get(index);
						} else {
							childDTO = null;
						}
						childDTOs.put((String)v, childDTO);
						++index;
					}
					// The subtrees of all selected values that match the resolved ones are merged
					// into one child for the variable. That child is added only if at least one
					// subtree was merged.
					IReportParameterValues newChildDTO = createEmptyChild();
					boolean merged = false;
					for(String v: values) {
						IReportParameterValues childDTO = null;
						if(childDTOs.containsKey(v)) {
							childDTO = childDTOs.get(v);
						}
						if(childDTO != null) {
							mergeParameterDTOs(childDTO, newChildDTO);
							if(!merged) {
								merged = true;
							}
						}
					}
					parameterValues.add(value);
					parameterLabels.add(value);
					if(merged) {
						children.add(newChildDTO);
					}
				}
			}
		}
		
		// This also visits a child appended above.
		if(recurse) {
			for(IReportParameterValues childDTO: children) {
				addVariablesToParameterDTO(projectArea, childDTO);
			}
		}
	}
	
	/**
	 * Placeholder child that keeps the children list aligned with the values list.
	 */
	private IReportParameterValues createEmptyChild() {
		IReportParameterValues newChildDTO = DtoFactory.eINSTANCE.createReportParameterValuesDTO();
		newChildDTO.setParameterName("");
		newChildDTO.setFlags(0);
		newChildDTO.getValues().clear();
		newChildDTO.getLabels().clear();
		newChildDTO.getChildren().clear();
		return newChildDTO;
	}

	private void cacheParameterGroupValues(IReportDescriptor reportDescriptor, String groupName, ParameterGroupValues values) {
		ByteArrayOutputStream bos = null;
		ObjectOutputStream oos = null;
		ByteArrayInputStream bis = null;
		try {
			// showArchived is part of the key, so the two variants are cached separately.
			String key = getKey(reportDescriptor, groupName, values.showArchived);
			bos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(bos);
			oos.writeObject(values);
			// The ObjectOutputStream is closed before toByteArray so its buffered bytes reach bos;
			// reading bos earlier would store a truncated object.
			close(oos);
			close(bos);
			
			bis = new ByteArrayInputStream(bos.toByteArray());
			getStorageService().putContent("com.ibm.team.reports.parameter.group.cache", key, null, bis); //$NON-NLS-1$
		} catch(Exception e) {
		} finally {
			close(bis);
			close(oos);
			close(bos);
		}
	}

	private void cacheParameterValues(IReportDescriptor reportDescriptor, String parameterName, ParameterValues values) {
		ByteArrayOutputStream bos = null;
		ObjectOutputStream oos = null;
		ByteArrayInputStream bis = null;
		try {
			String key = getKey(reportDescriptor, parameterName, values.showArchived);
			bos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(bos);
			oos.writeObject(values);
			close(oos);
			close(bos);
			
			bis = new ByteArrayInputStream(bos.toByteArray());
			getStorageService().putContent("com.ibm.team.reports.parameter.cache", key, null, bis); //$NON-NLS-1$
		} catch(Exception e) {
		} finally {
			close(bis);
			close(oos);
			close(bos);
		}
	}

	private ParameterGroupValues getCachedParameterGroupValues(IReportDescriptor reportDescriptor, String groupName, boolean showArchived, IContentService contentService) {
		ByteArrayOutputStream bos = null;
		ObjectInputStream ois = null;
		ByteArrayInputStream bis = null;
		try {
			String key = getKey(reportDescriptor, groupName, showArchived);
			bos = new ByteArrayOutputStream();
			// A false result means the key is not cached, and null is returned as a miss.
			if(!getStorageService().fetchContent("com.ibm.team.reports.parameter.group.cache", key, null, bos)) { //$NON-NLS-1$
				return null;
			}
			close(bos);
			
			bis = new ByteArrayInputStream(bos.toByteArray());
			ois = new ObjectInputStream(bis);
			
			ParameterGroupValues values = (ParameterGroupValues)ois.readObject();
			close(ois);
			close(bis);
			return values;
		} catch(Exception e) {
		} finally {
			close(ois);
			close(bis);
			close(bos);
		}
		return null;
	}

	private ParameterValues getCachedParameterValues(IReportDescriptor reportDescriptor, String parameterName, boolean showArchived, IContentService contentService) {
		ByteArrayOutputStream bos = null;
		ObjectInputStream ois = null;
		ByteArrayInputStream bis = null;
		try {
			String key = getKey(reportDescriptor, parameterName, showArchived);
			bos = new ByteArrayOutputStream();
			if(!getStorageService().fetchContent("com.ibm.team.reports.parameter.cache", key, null, bos)) { //$NON-NLS-1$
				return null;
			}
			close(bos);
			
			bis = new ByteArrayInputStream(bos.toByteArray());
			ois = new ObjectInputStream(bis);
			
			ParameterValues values = (ParameterValues)ois.readObject();
			close(ois);
			close(bis);
			
			return values;
		} catch(Exception e) {
		} finally {
			close(ois);
			close(bis);
			close(bos);
		}
		return null;
	}
	
    private void createChangeEvent(IProcessArea processArea, ICoreDescriptor descriptor, String category) throws TeamRepositoryException {
		// Without this license no event is recorded, and no error is raised.
		try {
			getLicenseService().assertLicense("com.ibm.team.reports.service.report.display"); //$NON-NLS-1$
		} catch(LicenseNotGrantedException e) {
			return;
		}
    	// Query descriptors produce no event when their report is missing or is a micro report.
    	if(descriptor instanceof IReportQueryDescriptor) {
    		IReportDescriptorHandle reportHandle = ((IReportQueryDescriptor)descriptor).getReport();
    		if(reportHandle == null) {
    			return;
    		}
    		try {
    			IReportDescriptor report = (IReportDescriptor)getItemService().fetchItem(reportHandle, IRepositoryItemService.COMPLETE);
    			if(report.isMicro()) {
    				return;
    			}
    		} catch(ItemNotFoundException e) {
    			return;
    		}
    	}
        IChangeEvent event = IChangeEvent.FACTORY.newInstance(descriptor);
        IContributor contributor = (IContributor)getItemService().fetchItem(getAuthenticatedContributor(), new String[]{IContributor.NAME_PROPERTY});
        event.setAuthor(contributor);
        event.setCategory(category);
        event.setTime(new Timestamp(System.currentTimeMillis()));
        event.setOwnerNamespace("com.ibm.team.reports"); //$NON-NLS-1$
        String action = null;
        if(category.equals("com.ibm.team.reports.eventCategory.createTemplate")) { //$NON-NLS-1$
        	action = Messages.getString("ReportService.26"); //$NON-NLS-1$
        } else if(category.equals("com.ibm.team.reports.eventCategory.modifyTemplate")) { //$NON-NLS-1$
        	action = Messages.getString("ReportService.27"); //$NON-NLS-1$
        } else if(category.equals("com.ibm.team.reports.eventCategory.deleteTemplate")) { //$NON-NLS-1$
        	action = Messages.getString("ReportService.28"); //$NON-NLS-1$
        } else if(category.equals("com.ibm.team.reports.eventCategory.createReport")) { //$NON-NLS-1$
        	action = Messages.getString("ReportService.29"); //$NON-NLS-1$
        } else if(category.equals("com.ibm.team.reports.eventCategory.modifyReport")) { //$NON-NLS-1$
        	action = Messages.getString("ReportService.30"); //$NON-NLS-1$
        } else if(category.equals("com.ibm.team.reports.eventCategory.deleteReport")) { //$NON-NLS-1$
        	action = Messages.getString("ReportService.31"); //$NON-NLS-1$
        } else {
        	throw new IllegalArgumentException();
        }
        // The title is "<escaped contributor name> <action> '<escaped descriptor name>'". It also
        // serves as the description, truncated separately against that property's limit.
        String title = new StringBuilder(String.valueOf(htmlEscape(contributor.getName()))).append(' ').append(action)
        	.append(" '").append(htmlEscape(descriptor.getName())).append("'").toString(); //$NON-NLS-1$ //$NON-NLS-2$
        event.setTitle(truncate(IChangeEvent.ITEM_TYPE, IChangeEvent.TITLE_PROPERTY, title));
        event.setDescription(truncate(IChangeEvent.ITEM_TYPE, IChangeEvent.DESCRIPTION_PROPERTY, title));
        // processArea must not be null, since its project area supplies the context id.
        event.setProcessArea(processArea);
        event.setContextId(processArea.getProjectArea().getItemId());
        getChangeEventService().save(event);
    }

    /**
     * Returns null when the descriptor has no process area.
     */
    private IProcessArea getProcessArea(ISharableDescriptor descriptor) throws TeamRepositoryException {
        IProcessAreaHandle processAreaHandle = descriptor.getProcessArea();
        if(processAreaHandle != null) {
            return (IProcessArea)getItemService().fetchItem(processAreaHandle, IRepositoryItemService.COMPLETE);
        }
        return null;
    }
    
	/**
	 * Only the built-in admin contributor counts. No authenticated contributor gives false.
	 */
	private boolean isAdmin() {
		IContributorHandle authenticatedContributor = getAuthenticatedContributor();
		if(authenticatedContributor != null) {
			if(authenticatedContributor.getItemId().equals(Contributor.ADMIN_UUID)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The target takes the source's name and flags. Each source value is looked up in the target
	 * by a linear scan. A match recurses into the children at the two matching positions; this
	 * requires children to be aligned with values whenever children exist.
	 */
	private void mergeParameterDTOs(IReportParameterValues source, IReportParameterValues target) {
		target.setParameterName(source.getParameterName());
		target.setFlags(source.getFlags());
		List<String> sourceValues = source.getValues();
		List<String> targetValues = target.getValues();
		int sourceIndex = 0;
		Iterator<String> i = sourceValues.iterator();
		while(i.hasNext()) {
			String sourceValue = i.next();
			int targetIndex = 0;
			Iterator<String> j = targetValues.iterator();
			while(j.hasNext()) {
				String targetValue = j.next();
				if(sourceValue.equals(targetValue)) {
					break;
				}
				++targetIndex;
			}
			if(targetIndex < targetValues.size()) {
				if(!source.getChildren().isEmpty()) {
					IReportParameterValues sourceChild = (IReportParameterValues)source.getChildren().get(sourceIndex);
					IReportParameterValues targetChild = (IReportParameterValues)target.getChildren().get(targetIndex);
					mergeParameterDTOs(sourceChild, targetChild);
				}
			} else {
				targetValues.add(sourceValue);
				target.getLabels().add((String)source.getLabels().get(sourceIndex));
				if(!source.getChildren().isEmpty()) {
					target.getChildren().add((IReportParameterValues)EcoreUtil.copy((EObject)source.getChildren().get(sourceIndex)));
				}
			}
			++sourceIndex;
		}
	}

    private static String truncate(IItemType type, String propertyName, String value) {
    	if(value == null) {
    		return value;
    	}
        IStatus status = IItemValidator.INSTANCE.validateAttribute(type, propertyName, value);
        if(status instanceof IStringSizeConstraintErrorStatus) {
            long maxSize = ((IStringSizeConstraintErrorStatus)status).getMaxSize();
            // The cut string is validated again, because the first cut to the reported maximum may
            // still fail. Each pass drops the last word, so "a bc def" with a maximum of 5 becomes
            // "a bc " and then "a bc". The loop ends because endAtWordBoundary always returns a
            // shorter string, with "" at the end.
            String truncated = value.substring(0, (int)maxSize);
            do {
                truncated = endAtWordBoundary(truncated);
                status = IItemValidator.INSTANCE.validateAttribute(type, propertyName, truncated);
            } while(truncated.length() > 0 && status instanceof IStringSizeConstraintErrorStatus);
            return truncated;
        }
        return value;
    }

    /**
     * A space at index 0 is not used as a boundary, so " abc" loses one character instead. "abc"
     * gives "ab" and "x" gives "".
     */
    private static String endAtWordBoundary(String string) {
        int space = string.lastIndexOf(' ');
        if(space > 0) {
            return string.substring(0, space);
        } else if(string.length() > 1) {
            return string.substring(0, string.length() - 1);
        } else {
            return ""; //$NON-NLS-1$
        }
    }

    /**
     * Items are returned in the order the iterator yields them.
     */
    private IItem[] fetchItems(IItemHandle[] itemHandles, String[] properties) throws TeamRepositoryException {
        IItemServiceIterator i = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(getItemService(), itemHandles, properties);
        List<IItem> items = new LinkedList<IItem>();
        while(i.hasNext()) {
            items.add(i.next());
        }
        return items.toArray(new IItem[items.size()]);
    }
}
