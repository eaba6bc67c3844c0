// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.service;

import java.util.Enumeration;
import java.util.Locale;

import org.apache.commons.logging.Log;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemStore;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;

/**
 * Base of the server's services: the other services (from {@link TeamServiceRegistry}), the
 * contributor the current thread works for, the log and the configuration (System properties).
 */
public abstract class AbstractService {

	private static final String ADMIN = "ADMIN"; //$NON-NLS-1$
	private static final ThreadLocal<UUID> CURRENT_CONTRIBUTOR = new ThreadLocal<>();

	private boolean active;

	/** Finds or creates the contributor with the user id and makes the current thread work for it. */
	public static IContributorHandle login(String userId) {
		UUID itemId = findOrCreate(userId);
		CURRENT_CONTRIBUTOR.set(itemId);
		return (IContributorHandle) Contributor.ITEM_TYPE.createItemHandle(itemId, null);
	}

	/** Back to nobody in particular, that is the administrator. */
	public static void logout() {
		CURRENT_CONTRIBUTOR.remove();
	}

	/** The item id of the contributor with the user id, created when there is none (the administrator with its fixed item id). */
	private static synchronized UUID findOrCreate(String userId) {
		for (Item item : ItemStore.INSTANCE.all(Contributor.ITEM_TYPE)) {
			if (userId.equals(((Contributor) item).getUserId()))
				return item.getItemId();
		}
		Contributor contributor = (Contributor) Contributor.ITEM_TYPE.createItem();
		if (ADMIN.equals(userId))
			contributor.setItemId(Contributor.ADMIN_UUID);
		contributor.setUserId(userId);
		contributor.setName(userId);
		try {
			return ItemStore.INSTANCE.save(contributor).getItemId();
		} catch (StaleDataException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Called by the host when the service starts; the service may ask for other services from then on. */
	protected void activate() {
	}

	protected void deactivate() {
	}

	/** Activates the service (once): what the host does when it starts the service. */
	public final synchronized void activateService() {
		if (!active) {
			active = true;
			activate();
		}
	}

	public final synchronized void deactivateService() {
		if (active) {
			active = false;
			deactivate();
		}
	}

	public Object getService(Class<?> api) {
		return TeamServiceRegistry.INSTANCE.getService(api);
	}

	/** The contributor the current thread works for; the administrator when nobody logged in. */
	protected IContributorHandle getAuthenticatedContributor() {
		UUID itemId = CURRENT_CONTRIBUTOR.get();
		if (itemId == null) {
			itemId = Contributor.ADMIN_UUID;
			if (ItemStore.INSTANCE.fetch(itemId) == null)
				findOrCreate(ADMIN);
		}
		return (IContributorHandle) Contributor.ITEM_TYPE.createItemHandle(itemId, null);
	}

	protected Log getLog() {
		return org.apache.commons.logging.LogFactory.getLog(getClass());
	}

	protected String getStringConfigProperty(String name) {
		return System.getProperty(name);
	}

	/** null when the property is not set. */
	protected Boolean getBooleanConfigProperty(String name) {
		String value = System.getProperty(name);
		return value == null ? null : Boolean.valueOf(value.trim());
	}

	/** 0 when the property is not set or not a number. */
	protected int getIntegerConfigProperty(String name) {
		try {
			return Integer.parseInt(System.getProperty(name, "0").trim()); //$NON-NLS-1$
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The URL under which clients reach this server: System property public.uri. */
	protected String getPublicRepositoryURL() {
		return System.getProperty("public.uri", "https://localhost:9443/ccm"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Runs the work (the in-memory repository has no transactions to roll back). */
	protected <T> T runInTransaction(boolean readOnly, ITransactionRunnable<T> runnable) throws TeamRepositoryException {
		return runnable.run();
	}

	@SuppressWarnings("unchecked")
	protected Enumeration<Locale> getClientLocales() {
		return ClientMessages.getLocales();
	}
}
