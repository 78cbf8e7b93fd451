/*
 * Stand-in for the PLM dictionary runtime (com.lanvebex.plmdictionary.model.PLMDictionaryManager): the entry to the
 * dictionary and what it reads from the server. The tenant is the Context's; the dynamic dictionary time stamp and
 * the dictionary key are properties PLMDictionaryTenantTimeStamp and PLMDictionaryKey of program
 * emxPLMDictionaryProgram; the admin changes come from "version admin"; the release from the properties of program
 * eServiceSystemInformation.tcl; the switches from the server's environment.
 */
package com.lanvebex.plmdictionary.model;

import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.jsystem.util.Sys;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Adler32;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

public class PLMDictionaryManager {
	static final String MAIN_TENANT = "PLMDictionaryMainTenant";
	private static final String PROGRAM = "emxPLMDictionaryProgram";
	private static final Pattern VERSION = Pattern.compile("^\\s*property\\[((?:appVersion|featureVersion)[^\\]]*)\\]\\.value\\s*=\\s*(\\S+)\\s*$");

	/** Makes sure the dictionary is loaded. */
	public PLMDictionaryManager() {
		getDictionary();
	}

	public static PLMDictionary getDictionary() {
		return PLMDictionary.getDictionary();
	}

	public static boolean isMetadataCompileEnabled() {
		return Sys.getEnv("EnableMetadataCompile") != null;
	}

	public static boolean dynamicDictionaryDisabled() {
		return Sys.getEnv("DisableDynamicDictionary") != null;
	}

	public static boolean dynamicDictionaryOnCloud() {
		return Boolean.parseBoolean(Sys.getEnv("MX_IS_MULTI_TENANT_SYSTEM"));
	}

	/** The Context's tenant, PLMDictionaryMainTenant for none. */
	public static String getContextTenantID(Context context) {
		String tenant = context == null ? null : context.getTenant();
		return tenant == null || tenant.isEmpty() ? MAIN_TENANT : tenant;
	}

	/** The property of program emxPLMDictionaryProgram, null when the program is not there. */
	private static String programProperty(Context context, String property) throws MatrixException {
		MQLCommand mql = new MQLCommand();
		if (!mql.executeCommand(context, "print program " + PROGRAM + " select property[" + property + "].value dump;"))
			return null;
		return mql.getResult().trim();
	}

	/** The time stamp of the tenant's dynamic dictionary, "0" for none. */
	public static String getDynamicDictionaryTimeStamp(Context context) throws MatrixException {
		String timeStamp = programProperty(context, "PLMDictionaryTenantTimeStamp");
		return timeStamp == null || timeStamp.isEmpty() ? "0" : timeStamp;
	}

	/** The dictionary key stored by updatePLMDictionaryKey, or key when none is stored (or it was reset to "0"). */
	public static String getAdminPLMDictionaryKey(Context context, String key) throws MatrixException {
		String stored = programProperty(context, "PLMDictionaryKey");
		return stored == null || stored.isEmpty() || stored.equals("0") ? key : stored;
	}

	public static boolean updatePLMDictionaryKey(Context context, String key) throws MatrixException {
		return new MQLCommand().executeCommand(context, "modify program " + PROGRAM + " property PLMDictionaryKey value " + key + ";");
	}

	/** A digest of the "version admin" output, hash when there is none. */
	public static String getVersionAdminChanges(Context context, String hash) throws MatrixException {
		MQLCommand mql = new MQLCommand();
		if (!mql.executeCommand(context, "version admin;") || mql.getResult().trim().isEmpty())
			return hash;
		Adler32 digest = new Adler32();
		digest.update(mql.getResult().getBytes(StandardCharsets.UTF_8));
		return Long.toHexString(digest.getValue());
	}

	/** The admin changes the dictionary last saw for the tenant (see PLMDictionary.getDictionaryTenant). */
	public static String getDynamicDictionaryAdminChanges(Context context, String tenant) throws MatrixException {
		return getDictionary().getAdminChanges(context, tenant);
	}

	/**
	 * The release: the first appVersion* property (else featureVersion*) of program eServiceSystemInformation.tcl,
	 * releaseHash when there is none.
	 */
	public static String getDictionaryReleaseVersion(Context context, String releaseHash) throws MatrixException {
		MQLCommand mql = new MQLCommand();
		Map<String, String> versions = new TreeMap<>();
		if (mql.executeCommand(context, "print program \"eServiceSystemInformation.tcl\" select property.value ;"))
			for (String line : mql.getResult().split("\n")) {
				Matcher matcher = VERSION.matcher(line);
				if (matcher.matches())
					versions.put(matcher.group(1), matcher.group(2));
			}
		for (Map.Entry<String, String> version : versions.entrySet())
			if (version.getKey().startsWith("appVersion"))
				return version.getValue();
		return versions.isEmpty() ? (releaseHash == null ? "" : releaseHash) : versions.values().iterator().next();
	}

	/**
	 * Gives the Context's tenant a new dynamic dictionary time stamp (in the store and in the dictionary's memory)
	 * and tells the tenant listeners. info (what changed) is not kept.
	 */
	public static void invalidateDynDico(Context context, int event, String info) throws FrameworkException {
		String timeStamp = String.valueOf(System.currentTimeMillis());
		try {
			MQLCommand mql = new MQLCommand();
			if (!mql.executeCommand(context, "modify program " + PROGRAM + " property PLMDictionaryTenantTimeStamp value " + timeStamp + ";"))
				throw new FrameworkException(mql.getError());
			getDictionary().tenantUpdated(context, getContextTenantID(context), event, timeStamp);
		} catch (FrameworkException e) {
			throw e;
		} catch (MatrixException e) {
			throw new FrameworkException(e);
		}
	}
}
