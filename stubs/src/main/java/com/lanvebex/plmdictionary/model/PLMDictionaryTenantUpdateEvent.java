/*
 * Stand-in for the PLM dictionary runtime (com.lanvebex.plmdictionary.model.PLMDictionaryTenantUpdateEvent): the
 * tenants updated, by key "<tenant>_<event>", with their new time stamp and their admin changes.
 */
package com.lanvebex.plmdictionary.model;

import java.util.Map;

public class PLMDictionaryTenantUpdateEvent {
	private final Map<String, String> _timeStamps;
	private final Map<String, String> _adminChanges;

	PLMDictionaryTenantUpdateEvent(Map<String, String> timeStamps, Map<String, String> adminChanges) {
		_timeStamps = timeStamps;
		_adminChanges = adminChanges;
	}

	public Map<String, String> getUpdatedTenantsWithNewTS() {
		return _timeStamps;
	}

	public Map<String, String> getUpdatedTenantsWithAdminChanges() {
		return _adminChanges;
	}
}
