/* Stand-in for the PLM dictionary runtime (com.lanvebex.plmdictionary.model.PLMDictionaryTenantUpdateListener): told when a tenant's dictionary changes. */
package com.lanvebex.plmdictionary.model;

public interface PLMDictionaryTenantUpdateListener {
	void tenantUpdateDone(PLMDictionaryTenantUpdateEvent event);
}
