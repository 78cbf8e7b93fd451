/*
 * Serves a tenant's data-model dictionary as JSON and applies changes to it. A dictionary is read
 * from a disk cache file, then from a gzipped Base64 property of the emxPLMDictionaryProgram
 * program, and otherwise generated by a jsonifier; each result is written back to the cache.
 * Aggregator and attribute edits, export and import all go through updateDictionary. It dispatches
 * the current CUSTO dictionary through a chain of visitors that build the new JSON and append MQL,
 * then commits translations, icons, the MQL and timestamp properties, and writes a new timestamped
 * cache file. Edits, exports, imports and cache rebuilds hold one fair lock per tenant, shared by
 * all instances, while the per-instance timer maps gather elapsed times that are logged when the
 * outermost session ends.
 */
package com.lanvebex.iPLMDictionaryUnification;

import com.lanvebex.iPLMDictionaryEnvItf.IPLMDictionaryEnvUtils;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryJsonPublicItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicEntityItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicInterfaceItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicRelationClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicResourceItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicUniqueKeyItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryStringUtilities;
import com.lanvebex.iPLMDictionaryUnification.util.IPLMDicoUtils;
import com.lanvebex.iPLMDictionaryUnification.util.JsonUtilities;
import com.lanvebex.plmdictionary.model.PLMDictionaryManager;
import com.lanvebex.plmdictionary.model.PLMDictionaryTenantUpdateEvent;
import com.lanvebex.plmdictionary.model.PLMDictionaryTenantUpdateListener;
import com.lanvebex.plmdictionary.model.PLMDictionaryTenantUpdater;
import com.lanvebex.vocabulary_itfs.IVocabulary;
import com.lanvebex.vocabulary_itfs.IVocabularyPredicate;
import com.lanvebex.vocabulary_itfs.VocabularyManager;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.framework.ui.UINavigatorUtil;
import com.matrixone.jsystem.util.Sys;
import com.matrixone.search.index.ConfigModeler;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;
import jakarta.json.JsonWriter;
import jakarta.json.spi.JsonProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.ParserConfigurationException;

import matrix.db.Context;
import matrix.db.JPO;
import matrix.util.MQLExecParams;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Main class of Dictionary processing
 */
public class IPLMDictionaryJson implements IPLMDictionaryJsonPublicItf, IPLMDictionaryMatrixUtilities {

	static Logger logger = LoggerFactory.getLogger(IPLMDictionaryJson.class);

	/**
	 * On unless the IPLMDictionaryJsonDisableDMSStatus variable is set, whatever its value;
	 * exportData checks it before wrapping the DMS packages with dmsStatusUpdater.
	 */
	private static boolean _dmsStatusEnabled = Sys.getEnvEx("IPLMDictionaryJsonDisableDMSStatus") == null;

	/**
	 * Read once at class load. When true, the static block near the end of the class registers a
	 * listener that rebuilds the MERGE dictionary of each updated tenant; a missing value or
	 * anything other than a case-insensitive true leaves it off.
	 */
	private static boolean _tenantUpdaterEnabled = Boolean.parseBoolean(Sys.getEnvEx("IPLMDictionaryJsonTenantUpdaterEnabled"));

	/**
	 * Only when true does getDictionaryPath give a disk path for MERGE. Otherwise MERGE has no
	 * cache file and, having no database copy either, getDictionary regenerates it on every call.
	 */
	private static boolean _dicoCacheMergeEnabled = Boolean.parseBoolean(Sys.getEnvEx("IPLMDictionaryJsonDiskCacheMergeEnabled"));

	/**
	 * Passed as the last argument of every writeToJsonFile call in this class, so one setting
	 * governs how all cache files are written.
	 */
	private static boolean _dicoCacheIndentation = Boolean.parseBoolean(Sys.getEnvEx("IPLMDictionaryJsonDiskCacheIndentationEnabled"));

	/**
	 * Package-private and read in DictionaryComparator.drop: server entities of
	 * ClassificationDefaultPack that the import does not mention are kept as they are unless this
	 * is true.
	 */
	static boolean _dicoClassificationFullImport = Boolean.parseBoolean(Sys.getEnvEx("IPLMDictionaryJsonClassificationFullImport"));

	// Per-tenant locks
	private static ConcurrentHashMap<String, ReentrantLock> tenantSpecificLocks = new ConcurrentHashMap<>();

	/**
	 * Ends each MQL statement appended by this class, so generated scripts use the platform line
	 * separator.
	 */
	private static String _newline = System.getProperty("line.separator");

	/**
	 * Both flags only test whether the variable is present; onCloud() ignores them when both are
	 * set.
	 */
	private static final boolean _ignoreCloud = Sys.getEnvEx("IPLMDictionaryJsonIgnoreCloud") != null;
	private static final boolean _forceCloud = Sys.getEnvEx("IPLMDictionaryJsonForceCloud") != null;
	private static final String _multiTenantVal = Sys.getEnvEx("MX_IS_MULTI_TENANT_SYSTEM");
	/**
	 * True only when MX_IS_MULTI_TENANT_SYSTEM equals TRUE, ignoring case; onCloud() can override
	 * it.
	 */
	private static boolean _onCloud = _multiTenantVal != null && _multiTenantVal.equalsIgnoreCase("TRUE");

	/**
	 * Set to true once an aggregator JSON carries _onODT, and never reset. From then on
	 * checkDMSUsage accepts any package, updateDictionary returns the prepared dictionary without
	 * writing anything, and unique-key commands are aborted instead of committed.
	 */
	private boolean _onODT = false;
	/**
	 * When non-empty, its non-word characters are removed and it is appended to database property
	 * names and cache file names, so each ODT session keeps its own copies. Example: "a-b.c" adds
	 * the suffix "_abc".
	 */
	private String _odt_uuid = System.getenv("ADL_ODT_UUID");
	/**
	 * Lazily filled by onPROD(); null means it has not been computed yet.
	 */
	private Boolean _onPROD = null;
	/**
	 * Non-empty only while importData runs; isImporting() tests it.
	 */
	private String _importOrigin = "";

	/**
	 * Tenant name that the tenant-update listener connects to with an empty user instead of "@@"
	 * plus the name.
	 */
	private static final String _mainTenantID = "PLMDictionaryMainTenant";
	private static final String _msgPrefix = "<<IPLMDictionaryJson>>: ";
	private static final String _fileNamePrefix = "Dictionary_";
	/**
	 * Sub-directory of java.io.tmpdir holding the cache files of every tenant.
	 */
	public static final String _dictionaryDir = "DictionaryFiles";


	/**
	 * Built once from the provider with no configuration; every object and array builder in this
	 * class comes from it.
	 */
	final JsonBuilderFactory _jsonFactory;
	final JsonProvider _jsonProvider;

	/**
	 * Packages whose objects are authorized to be modified (DICTest packages are
	 * allowed too, see checkDMSUsage)
	 */
	public final static Map<String, Integer> _mapDMSPackages;
	static {
		// Each listed package maps to 0, and only the keys are read: by containsKey checks and as
		// the package set given to splitPackages and filterPackages.
		_mapDMSPackages = Stream
				.of(new Object[][] { { "DMSPackDefault_01", 0 }, { "DMSPackDefault_02", 0 },
						{ "DMSPackDefault_03", 0 }, { "DMSPackDefault_04", 0 }, { "DMSPackDefault_05", 0 },
						{ "ClassificationDefaultPack", 0 } })
				.collect(Collectors.toMap(os -> (String) os[0], os -> (Integer) os[1]));
	}

	/**
	 * The instance of the dictionary
	 */
	private final IPLMDictionaryPublicItf _dictionary;

	/**
	 * Every database call, transaction start, commit and abort in this class acts on this context.
	 */
	public final Context _context;

	/**
	 * Constructor of class IPLMDictionaryJson
	 */
	public IPLMDictionaryJson(Context iContext) {
		this(iContext, JsonUtilities.jsonProvider());
	}

	/**
	 * Constructor
	 *
	 * @param iJsonProvider the object that will be used to build a JsonBuilder
	 *                      Factory and a JsonBuilder
	 */
	public IPLMDictionaryJson(Context iContext, JsonProvider iJsonProvider) {
		this._jsonFactory = iJsonProvider.createBuilderFactory(Collections.<String, Object>emptyMap());
		this._jsonProvider = iJsonProvider;
		this._context = iContext;
		// Queried by the jsonifier overrides for types, relations, interfaces and unique keys, and
		// used to open the resources updater behind translation transactions.
		this._dictionary = new IPLMDictionaryPublicFactory().getDictionary();
	}

	/**
	 * Each error helper passes this instance's provider to the IPLMDictionaryJsonException factory
	 * so the error body uses the same JSON implementation; the exception is returned, so callers
	 * write throw badRequest(...).
	 */
	public IPLMDictionaryJsonException badRequest(String iMessage, JsonObject... iChildrens) {
		return IPLMDictionaryJsonException.badRequest(this._jsonProvider, iMessage, iChildrens);
	}

	public IPLMDictionaryJsonException forbidden(String iMessage, JsonObject... iChildrens) {
		return IPLMDictionaryJsonException.forbidden(this._jsonProvider, iMessage, iChildrens);
	}

	public IPLMDictionaryJsonException internalServerError(String iMessage, JsonObject... iChildrens) {
		return IPLMDictionaryJsonException.internalServerError(this._jsonProvider, iMessage, iChildrens);
	}

	public IPLMDictionaryJsonException internalServerError(String iMessage, Exception iException,
			JsonObject... iChildrens) {
		return IPLMDictionaryJsonException.internalServerError(this._jsonProvider, iMessage, iException, iChildrens);
	}

	/**
	 * Package-private; keeps the kernel message apart from the display message and is used after
	 * MQL or JPO failures.
	 */
	IPLMDictionaryJsonException internalKernelError(String iMessage, String iKernelDetail) {
		return IPLMDictionaryJsonException.internalKernelError(this._jsonProvider, iMessage, iKernelDetail);
	}

	@Override
	public Context context() {
		return this._context;
	}

	/**
	 * Tests membership in _Basics, the lower-case names filled at the end of the class; the match
	 * is exact, so "Owner" is not basic.
	 */
	public static boolean isBasic(String name) {
		final Integer is = _Basics.get(name);
		return is != null;
	}

	
    /**
     * True only between setImportOrigin(origin) and the reset to null in importData's finally
     * block.
     */
    public boolean isImporting() {
        return _importOrigin != null && !_importOrigin.isEmpty();
    }
    
    private void setImportOrigin(String origin) {
        _importOrigin = origin;
    }
    
    public String getImportOrigin() {
        return _importOrigin;
    }
    
	
	/**
	 * Outcomes: neither flag keeps _onCloud; only IgnoreCloud gives false; only ForceCloud gives
	 * true; both set keeps _onCloud.
	 */
	private boolean onCloud() {
		boolean onCloud = _onCloud;
		if (_ignoreCloud && _forceCloud)
			;
		else if (_ignoreCloud)
			onCloud = false;
		else if (_forceCloud)
			onCloud = true;
		return onCloud;
	}

	/**
	 * Computed on the first call and kept for the instance: PROD means authoring is not available
	 * on the context. When the check throws, false is stored, so the check is not retried on this
	 * instance.
	 */
	public boolean onPROD() {
		if (_onPROD != null)
			return _onPROD.booleanValue();

		try {
			return ( _onPROD = !IPLMDictionaryEnvUtils.isAuthoringAvailable(this._context) );
		} catch (MatrixException e) {
			logger.error("Can't detect authoring mode", e);
			return (_onPROD = false);
		}
	}

	/**
	 * Utility used to trace the elapsed time
	 */
	private Map<String, Long> elapsedStart = new ConcurrentHashMap<>();
	/**
	 * Accumulated nanoseconds per operation name; timerStops adds to it, and timerSessionStops
	 * logs and clears it when the outermost session ends.
	 */
	private Map<String, Long> elapsedTime = new ConcurrentHashMap<>();
	/**
	 * Nesting depth of timer sessions; the summary is logged only when it returns to 0.
	 */
	private int innerSessions = 0;

	/**
	 * Lock a specific operation for this current tenant (only one operation can
	 * run at the same time but operations across different tenants can be perform
	 * in parallel)
	 * 
	 * @param 'opName' : the name of the operation that will be locked
	 */
	private TenantAwareLock lock(String opName) throws IOException {
		// The anonymous class acquires the lock in its initializer, so the returned object is
		// already locked and must be closed, which is why callers use try-with-resources. opName
		// only labels the timers: all operations of one tenant share one fair, reentrant lock, so
		// a nested call on the same thread, such as getDictionary inside an edit session, does not
		// block. Entries of tenantSpecificLocks are never removed, so there is one lock per tenant
		// ID for the life of the class.
		return new TenantAwareLock() {
			final String tenantId = IPLMDictionary.getContextTenantID(_context);
			final ReentrantLock lock = tenantSpecificLocks.computeIfAbsent(tenantId, key -> new ReentrantLock(true));
			{
				try {
					// The wait for the lock is timed under opName_LOCK, and the operation itself
					// under opName, started only once the lock is held.
					timerStarts(opName + "_LOCK");
					lock.lockInterruptibly();
					timerStarts(opName);
				} catch (InterruptedException e) {
					// An interrupted wait becomes an IOException; the lock is not held then, and
					// no object is returned to close.
					throw new IOException(e);
				} finally {
					// Runs on both outcomes, so a failed wait still records its waiting time.
					timerStops(opName + "_LOCK");
				}
			}

			@Override
			public void close() {
				try {
					// Unlocks first and stops the operation timer in finally, so the timer is
					// stopped even if unlock throws.
					lock.unlock();
				} finally {
					timerStops(opName);
				}
			}
		};
	}

	/**
	 * Lock a specific operation for this current tenant (only one operation can
	 * run at the same time but operations across different tenants can be perform
	 * in parallel)
	 * 
	 * @throws IOException
	 */
	private TenantAwareLock lockSession(String opName) throws IOException {
		// Same locking as lock(), but also opens a timer session: the operation times gathered
		// while it is held are logged together when the outermost session closes.
		return new TenantAwareLock() {
			final String tenantId = IPLMDictionary.getContextTenantID(_context);
			final ReentrantLock lock = tenantSpecificLocks.computeIfAbsent(tenantId, key -> new ReentrantLock(true));
			{
				try {
					timerSessionStarts(opName);
					try {
						timerStarts(opName + "_LOCK");
						lock.lockInterruptibly();
					} finally {
						timerStops(opName + "_LOCK");
					}
				} catch (InterruptedException e) {
					// The session was counted before the wait, so it is closed here to keep
					// innerSessions balanced when the wait is interrupted.
					timerSessionStops(opName);
					throw new IOException(e);
				}
			}

			@Override
			public void close() {
				try {
					lock.unlock();
				} finally {
					timerSessionStops(opName);
				}
			}
		};
	}

	/**
	 * putIfAbsent keeps the first start of a name, so when the same name is started again before
	 * it stops, the time is measured from the earlier start.
	 */
	private void timerStarts(String opName) {
		elapsedStart.putIfAbsent(opName, System.nanoTime());
	}

	/**
	 * Adds the time since the start to that name's total and returns the total formatted; without
	 * a start it returns the existing total, or 0. Example: two runs of 3 ms and 4 ms under one
	 * name return 7 ms at the second stop. Nanoseconds are scaled by 1e-6 and truncated to whole
	 * milliseconds.
	 */
	private String timerStops(String opName) {
		final Long start = elapsedStart.remove(opName);
		long nano;
		if (start != null)
			nano = elapsedTime.compute(opName, (k, v) -> (v != null ? v.longValue() : 0) + (System.nanoTime() - start))
					.longValue();
		else
			nano = elapsedTime.getOrDefault(opName, Long.valueOf(0)).longValue();
		final double milli = nano * 1e-6;
		return IPLMDicoUtils.elapsedTime((long) milli);
	}

	private void timerSessionStarts(String opName) {
		++innerSessions;
		timerStarts(opName);
	}

	/**
	 * When the depth returns to 0, logs every accumulated total tagged with the closing
	 * operation's name, then clears both maps so the next session starts from zero.
	 */
	private String timerSessionStops(String opName) {
		final String result = timerStops(opName);
		if (--innerSessions == 0) {
			elapsedTime.forEach((k, v) -> {
				if (v != null)
					logger.info("[{}][TIMER][{}][{}]", opName, k, IPLMDicoUtils.elapsedTime((long) (v.longValue() * 1e-6)));
			});
			elapsedTime.clear();
			elapsedStart.clear();
		}
		return result;
	}

	/**
	 * Deletes this tenant's cache files group by group: non-NLS files for the three server
	 * suffixes, then NLS files per language. Each group is sorted oldest first, so with
	 * iKeepLastFile the newest file of each non-empty group is spared. Returns false when the
	 * directory is missing or any listed file could not be deleted.
	 */
	private boolean deleteJsonFiles(String iTenantId, boolean iKeepLastFile) throws IOException {
		boolean result = true;
		// False means a missing directory is not created, since there is nothing to delete then.
		final Path dicDir = getDictionaryDirectory(false);
		if (dicDir == null) {
			logger.trace("deleteJsonFiles>> Dictionary temp directory not found for deletion");
			return false;
		}

		List<Path> deleteFiles = new ArrayList<>();
		List<List<Path>> listFiles = new ArrayList<>();

		// non NLS
		listFiles.add(getDictionaryDirectoryPaths(dicDir, iTenantId, "_CusSvr"));
		listFiles.add(getDictionaryDirectoryPaths(dicDir, iTenantId, "_DicSvr"));
		listFiles.add(getDictionaryDirectoryPaths(dicDir, iTenantId, "_RefSvr"));

		// NLS
		for (final String key : IPLMDictionaryJsonifier.NLS_KEYS) {
			listFiles.add(getDictionaryDirectoryPathsNLS(dicDir, iTenantId, "_CusSvr_"+key));
			listFiles.add(getDictionaryDirectoryPathsNLS(dicDir, iTenantId, "_DicSvr_"+key));
			listFiles.add(getDictionaryDirectoryPathsNLS(dicDir, iTenantId, "_OOTB_"+key));
		}

		for (List<Path> lst : listFiles) {
			deleteFiles.addAll(lst);
			if (iKeepLastFile && lst.size() > 0) {
				// Removes the last path of the shared list, which is this group's newest file
				// because the group was just appended at the end.
				Path last = deleteFiles.remove(deleteFiles.size() - 1);
				logger.debug("{} not obsolete", last);
			}
		}

		for (Path file : deleteFiles) {
			// deleteIfExists also returns false for a file that is already gone, which makes the
			// result false as well.
			if (Files.deleteIfExists(file)) {
				logger.info("{} deleted", file);
			} else {
				logger.debug("{} not deleted", file);
				result = false;
			}
		}

		return result;
	}

	public static boolean dmsStatusEnabled() {
		return _dmsStatusEnabled;
	}

	/**
	 * Builds the aggregator class for the nature given by the caller; an unknown nature returns
	 * null before any package check. Package is read with getString, so the JSON must carry it.
	 */
	private IPLMDictionaryJsonAggregator aggregatorFromDic(JsonObject iJsonObject, String iAggregatorNature)
			throws IPLMDictionaryJsonException {
		IPLMDictionaryJsonAggregator aggregato = null;
		String _package = iJsonObject.getString("Package");

		switch (iAggregatorNature) {
		case "Type":
			aggregato = new IPLMDictionaryJsonType(this, iJsonObject);
			break;
		case "Relationship":
			aggregato = new IPLMDictionaryJsonRelationship(this, iJsonObject);
			break;
		case "Interface":
			aggregato = new IPLMDictionaryJsonInterface(this, iJsonObject);
			break;
		case "UniqueKey":
			aggregato = new IPLMDictionaryJsonUniqueKey(this, iJsonObject);
			break;
		default:
			return null;
		}

		// the special property _onODT in the JSON marks the Online Dev Tool
		if (iJsonObject.getJsonString("_onODT") != null)
			aggregato._onODT = this._onODT = true;

		// only DMS packages may be modified
		checkDMSUsage(_package);

		return aggregato;
	}

	/**
	 * Builds a minimal aggregator JSON from a reference request, renaming AggregatorName,
	 * AggregatorNature and AggregatorPackage to Name, Nature and Package and copying Attributes.
	 * Unlike aggregatorFromDic, UniqueKey is not accepted and an unknown nature is a bad request.
	 */
	private IPLMDictionaryJsonAggregator aggregatorFromRef(JsonObject iJsonObjectRef)
			throws IPLMDictionaryJsonException {
		IPLMDictionaryJsonAggregator aggregato = null;
		String aggregatorName = iJsonObjectRef.getString("AggregatorName");
		String aggregatorNature = iJsonObjectRef.getString("AggregatorNature");
		String aggregatorPackage = iJsonObjectRef.getString("AggregatorPackage");
		JsonObject aggregatorAttributes = iJsonObjectRef.getJsonObject("Attributes");

		JsonObjectBuilder builder = this._jsonFactory.createObjectBuilder();
		builder.add("Name", aggregatorName);
		builder.add("Nature", aggregatorNature);
		builder.add("Package", aggregatorPackage);
		// JsonObjectBuilder.add throws NullPointerException for a null value, so the request must
		// carry Attributes.
		builder.add("Attributes", aggregatorAttributes);

		switch (aggregatorNature) {
		case "Type":
			aggregato = new IPLMDictionaryJsonType(this, builder.build());
			break;
		case "Relationship":
			aggregato = new IPLMDictionaryJsonRelationship(this, builder.build());
			break;
		case "Interface":
			aggregato = new IPLMDictionaryJsonInterface(this, builder.build());
			break;
		default:
			throw badRequest("aggregatorFromRef>>: >>ERROR<<" + " Invalid entity nature. \n"
					+ " Valid values are Type, Relationship or Interface.");
		}

		// the special property _onODT in the JSON marks the Online Dev Tool
		if (iJsonObjectRef.getJsonString("_onODT") != null)
			aggregato._onODT = this._onODT = true;

		// only DMS packages may be modified
		checkDMSUsage(aggregatorPackage);

		return aggregato;
	}

	/**
	 * Each attribute edit follows the same steps under the tenant session lock: build the
	 * aggregator from the request, create an attribute-altering visitor that appends MQL to
	 * builder, run updateDictionary for that one package, and return only the packages named in
	 * iDelta from the resulting dictionary.
	 */
	public JsonObject createDbAttribute(final JsonObject iJsonObjectRef, final Collection<String> iDelta)
			throws IPLMDictionaryJsonException, MatrixException, IOException {
		try (TenantAwareLock $ = lockSession("createDbAttribute")) {
			String aggregatorPackage = iJsonObjectRef.getString("AggregatorPackage");
			String aggregatorName = iJsonObjectRef.getString("AggregatorName");
			String aggregatorNature = iJsonObjectRef.getString("AggregatorNature");
			// The request key is AggregateMode, while the local variable is named AggregatorMode.
			String AggregatorMode = iJsonObjectRef.getString("AggregateMode");

			IPLMDictionaryJsonAggregator aggregateur = aggregatorFromRef(iJsonObjectRef);

			StringBuilder builder = new StringBuilder();
			IPLMDictionaryResourcesUpdater.Transaction<Map<String, Properties>> transaction;
			transaction = newNlsTransaction();

			IPLMDictionaryJsonVisitor<JsonObjectBuilder> visitor;
			visitor = aggregateur.attributeAlterer(
					IPLMDictionaryJsonVisitor.dictionaryGenerator(this._jsonFactory, true),
					builder, transaction, AggregatorMode, true, false);
			// The command name joins operation, nature and the aggregator name with non-word
			// characters removed and a trailing double underscore plus 32 word characters cut.
			// Example: "Part_1__" followed by 32 hex digits gives "createTypeAttrPart_1".
			JsonObject result = updateDictionary(
					"create" + aggregatorNature + "Attr" + aggregatorName.replaceAll("\\W+", "")
							.replaceFirst("__\\w{32}$", ""),
					builder, Arrays.asList(aggregatorPackage), Collections.emptySet(), transaction, visitor);

			return IPLMDictionaryJsonVisitor.extractPackages(this._jsonFactory, result,
					iDelta);
		}
	}

	/**
	 * Deletion first calls checkCanBeChanged, which throws forbidden when
	 * IPLMDicoUtils.canBeModified refuses the entity. No translation transaction is opened, so no
	 * translation is committed.
	 */
	public JsonObject deleteDbAttribute(JsonObject iJsonObjectRef, Collection<String> iDelta)
			throws IPLMDictionaryJsonException, MatrixException, IOException {
		try (TenantAwareLock $ = lockSession("deleteDbAttribute")) {
			String aggregatorPackage = iJsonObjectRef.getString("AggregatorPackage");
			String aggregatorName = iJsonObjectRef.getString("AggregatorName");
			String aggregatorNature = iJsonObjectRef.getString("AggregatorNature");
			// No mode is read for a deletion.
			String AggregatorMode = null;

			IPLMDictionaryJsonAggregator aggregateur = aggregatorFromRef(iJsonObjectRef);
			this.checkCanBeChanged(aggregateur);

			StringBuilder builder = new StringBuilder();
			IPLMDictionaryJsonVisitor<JsonObjectBuilder> visitor;
			visitor = aggregateur.attributeAlterer(
					IPLMDictionaryJsonVisitor.dictionaryGenerator(this._jsonFactory, true),
					builder, null, AggregatorMode, true, true);
			JsonObject result = updateDictionary(
					"delete" + aggregatorNature + "Attr" + aggregatorName.replaceAll("\\W+", "")
							.replaceFirst("__\\w{32}$", ""),
					builder, Arrays.asList(aggregatorPackage), Collections.emptySet(), null, visitor);
			return IPLMDictionaryJsonVisitor.extractPackages(this._jsonFactory, result,
					iDelta);
		}
	}

	/**
	 * Unlike deletion, modification does not throw when the entity cannot be changed: the flag is
	 * passed to the alterer, which then decides what may still be altered.
	 */
	public JsonObject modifyDbAttribute(JsonObject iJsonObjectRef, Collection<String> iDelta)
			throws IPLMDictionaryJsonException, MatrixException, IOException {
		try (TenantAwareLock $ = lockSession("modifyDbAttribute")) {
			String aggregatorPackage = iJsonObjectRef.getString("AggregatorPackage");
			String aggregatorName = iJsonObjectRef.getString("AggregatorName");
			String aggregatorNature = iJsonObjectRef.getString("AggregatorNature");
			String AggregatorMode = iJsonObjectRef.getString("AggregateMode");

			IPLMDictionaryJsonAggregator aggregateur = aggregatorFromRef(iJsonObjectRef);
			boolean canBeChanged = canBeChanged(aggregateur);

			StringBuilder builder = new StringBuilder();
			IPLMDictionaryResourcesUpdater.Transaction<Map<String, Properties>> transaction;
			transaction = newNlsTransaction();
			IPLMDictionaryJsonVisitor<JsonObjectBuilder> visitor;
			visitor = aggregateur.attributeAlterer(
					IPLMDictionaryJsonVisitor.dictionaryGenerator(this._jsonFactory, true),
					builder, transaction, AggregatorMode, canBeChanged, false);
			JsonObject result = updateDictionary(
					"modify" + aggregatorNature + "Attr" + aggregatorName.replaceAll("\\W+", "")
							.replaceFirst("__\\w{32}$", ""),
					builder, Arrays.asList(aggregatorPackage), Collections.emptySet(), transaction, visitor);
			return IPLMDictionaryJsonVisitor.extractPackages(this._jsonFactory, result,
					iDelta);
		}
	}

	/**
	 * Aggregator edits mirror the attribute ones, but the JSON is the full definition with Name
	 * and Package, the nature comes from the caller, and icon definitions produced by the alterer
	 * are gathered in typeIcons for updateDictionary to store.
	 */
	public JsonObject createDbAggregator(JsonObject iJsonObject, String iAggregatorNature,
			Collection<String> iDelta) throws IPLMDictionaryJsonException, MatrixException, IOException {
		try (TenantAwareLock $ = lockSession("createDbAggregator")) {
			String aggregatorPackage = iJsonObject.getString("Package");
			String aggregatorName = iJsonObject.getString("Name");

			// Also rejects packages outside the DMS list, unless the request comes from ODT.
			IPLMDictionaryJsonAggregator aggregateur = aggregatorFromDic(iJsonObject, iAggregatorNature);

			StringBuilder builder = new StringBuilder();
			List<JsonObject> typeIcons = new ArrayList<>();
			IPLMDictionaryResourcesUpdater.Transaction<Map<String, Properties>> transaction;
			transaction = this.newNlsTransaction();

			IPLMDictionaryJsonVisitor<JsonObjectBuilder> visitor;
			visitor = aggregateur.aggregatorAlterer(
					IPLMDictionaryJsonVisitor.dictionaryGenerator(this._jsonFactory, true),
					iAggregatorNature, builder, typeIcons::add, transaction, true, false);
			JsonObject result = updateDictionary(
					"create" + iAggregatorNature + aggregatorName.replaceAll("\\W+", "")
							.replaceFirst("__\\w{32}$", ""),
					builder, Arrays.asList(aggregatorPackage), typeIcons, transaction, visitor);
			return IPLMDictionaryJsonVisitor.extractPackages(this._jsonFactory, result,
					iDelta);
		}
	}

	/**
	 * Deletion passes null for both the icon consumer and the translation transaction, so only the
	 * MQL and the dictionary are updated.
	 */
	public JsonObject deleteDbAggregator(JsonObject iJsonObject, String iAggregatorNature,
			Collection<String> iDelta) throws IPLMDictionaryJsonException, MatrixException, IOException {
		try (TenantAwareLock $ = lockSession("deleteDbAggregator")) {
			String aggregatorPackage = iJsonObject.getString("Package");
			String aggregatorName = iJsonObject.getString("Name");
			IPLMDictionaryJsonAggregator aggregateur = aggregatorFromDic(iJsonObject, iAggregatorNature);
			this.checkCanBeChanged(aggregateur);

			StringBuilder builder = new StringBuilder();
			IPLMDictionaryJsonVisitor<JsonObjectBuilder> visitor;
			visitor = aggregateur.aggregatorAlterer(
					IPLMDictionaryJsonVisitor.dictionaryGenerator(this._jsonFactory, true),
					iAggregatorNature, builder, null, null, true, true);
			JsonObject result = this.updateDictionary(
					"delete" + iAggregatorNature + aggregatorName.replaceAll("\\W+", "")
							.replaceFirst("__\\w{32}$", ""),
					builder, Arrays.asList(aggregatorPackage), Collections.emptySet(), null, visitor);
			return IPLMDictionaryJsonVisitor.extractPackages(this._jsonFactory, result,
					iDelta);
		}
	}

	/**
	 * As for attributes, the result of canBeChanged is handed to the alterer instead of being
	 * enforced with checkCanBeChanged.
	 */
	public JsonObject modifyDbAggregator(JsonObject iJsonObject, String iAggregatorNature,
			Collection<String> iDelta) throws IPLMDictionaryJsonException, MatrixException, IOException {
		try (TenantAwareLock $ = lockSession("modifyDbAggregator")) {
			String aggregatorPackage = iJsonObject.getString("Package");
			String aggregatorName = iJsonObject.getString("Name");
			IPLMDictionaryJsonAggregator aggregateur = aggregatorFromDic(iJsonObject, iAggregatorNature);

			boolean canBeChanged = this.canBeChanged(aggregateur);

			StringBuilder builder = new StringBuilder();
			List<JsonObject> typeIcons = new ArrayList<>();
			IPLMDictionaryResourcesUpdater.Transaction<Map<String, Properties>> transaction;
			transaction = this.newNlsTransaction();

			IPLMDictionaryJsonVisitor<JsonObjectBuilder> visitor;
			visitor = aggregateur.aggregatorAlterer(
					IPLMDictionaryJsonVisitor.dictionaryGenerator(this._jsonFactory, true),
					iAggregatorNature, builder, typeIcons::add, transaction, canBeChanged, false);
			JsonObject result = this.updateDictionary(
					"modify" + iAggregatorNature + aggregatorName.replaceAll("\\W+", "")
							.replaceFirst("__\\w{32}$", ""),
					builder, Arrays.asList(aggregatorPackage), typeIcons, transaction, visitor);
			return IPLMDictionaryJsonVisitor.extractPackages(this._jsonFactory, result,
					iDelta);
		}
	}

	/**
	 * Store the gzipped, base64-encoded dictionary into
	 * emxPLMDictionaryProgram.property[xxxx]
	 *
	 * @param iDicToCreate
	 * @param iJsonObject
	 */
	public void createJsonObjectInDatabase(final String iDicToCreate, final JsonObject iJsonObject)
			throws IPLMDictionaryJsonException, MatrixException, IOException {

		// Only dictionaries flagged true in validDictionaries, OOTB and REFERENCE, are stored in
		// the database; CUSTO, ALL and MERGE are refused here.
		if (iDicToCreate == null || !validDictionaries.getOrDefault(iDicToCreate, Boolean.FALSE)) {
			throw badRequest("<<createJsonObjectInDatabase>>: >>ERROR<< " + " iDicToCreate"
					+ " = '" + iDicToCreate + "' not stored in database.");
		}
		if (iJsonObject == null || iJsonObject.isEmpty()) {
			throw internalServerError(
					"<<createJsonObjectInDatabase>>: >>ERROR<< The JsonObject to write in the database is empty.");
		}
		String propertyName = getDictionaryDBPropertyName(iDicToCreate);
		try {
			logger.trace("TRy to create JsonObject {} into emxPLMDictionaryProgram.property[{}]", iDicToCreate,
					propertyName);
			// Starts a transaction only when none is active; it is committed below once the MQL
			// has run without error.
			if (!this._context.isTransactionActive())
				this._context.start(true);

			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Closing the writer closes the GZIP stream, which writes the gzip trailer before
			// out.toByteArray() is read.
			try (final JsonWriter writer = Json.createWriter(new GZIPOutputStream(out))) {
				writer.writeObject(iJsonObject);
			}

			// The Base64 alphabet has no quote characters, so the encoded value fits inside the
			// single quotes of the command.
			String cmd = "escape modify program 'emxPLMDictionaryProgram' property '" + propertyName
					+ "' value '" + Base64.getEncoder().encodeToString(out.toByteArray()) + "'";

			IPLMDictionaryJsonException error = null;
			try {
				// The command runs in a pushed context whose pop sits in finally, so a kernel
				// error is only captured here and thrown after the context has been restored.
				ContextUtil.pushContext(this._context);
				((MQLExecParams) MQLExecParams.getParams().setCmd(cmd)).exec(this._context);
			} catch (MatrixException e) {
				error = this.internalKernelError("<<createJsonObjectInDatabase>>: >>ERROR<< '"
						+ e.getMessage() + "'", e.getMessage());
			} finally {
				ContextUtil.popContext(this._context);
			}
			if (error != null)
				throw error;

			this._context.commit();
		} finally {
			// In finally, so the message is logged even when storing failed.
			logger.info("JsonObject {} stored into emxPLMDictionaryProgram.property[{}]", iDicToCreate, propertyName);
		}
	}

	/**
	 * Read the Json File and convert it to a JsonObject
	 *
	 * @param iJsonFilePath Json File Name
	 * @return 'null' if an issue occurs or can not load the JsonFile
	 */
	public JsonObject getJsonObjectFromFile(Path iJsonFilePath) throws IOException {
		// Parses the file as UTF-8 under the JSONFILELOAD timer. Any failure, including content
		// that is not a JSON object, is logged and gives null, so getDictionary falls back to its
		// locked path.
		JsonObject result = null;
		String tenantID = IPLMDictionary.getContextTenantID(this._context);
		String userID = this._context != null ? this._context.getUser() : "Unknown";

		try (JsonReader reader = Json.createReader(Files.newBufferedReader(iJsonFilePath, StandardCharsets.UTF_8))) {
			timerStarts("JSONFILELOAD");
			logger.trace("Begin reading Json file {} [tenantID={},userID={}]", iJsonFilePath.getFileName(), tenantID,
					userID);
			result = reader.readObject();

		} catch (Exception e) {
			logger.error("Error reading Json File {} [tenantID={},userID={}]", iJsonFilePath.getFileName(), tenantID,
					userID, e);
			return null;
		} finally {
			// Runs on failure too, reporting the time spent before the error.
			final String elapsedtime = timerStops("JSONFILELOAD");
			logger.info("Json file {} read in {} ms [tenantID={},userID={}]", iJsonFilePath.getFileName(), elapsedtime,
					tenantID, userID);
		}
		return result;
	}

	/**
	 * Read the iDicToCreate into the emxPLMDictionaryProgram.property[xxxx]
	 *
	 * @param iDicToCreate
	 * @return JsonObject
	 * @throws Exception
	 */
	protected JsonObject getJsonObjectFromDatabase(String iDicToCreate)
			throws IPLMDictionaryJsonException, MatrixException, IOException {
		// Reverse of createJsonObjectInDatabase: reads the property value, Base64-decodes it and
		// gunzips it into a JSON object. A dictionary not flagged true in validDictionaries, or an
		// empty or missing property, gives null.
		String tenantID = IPLMDictionary.getContextTenantID(this._context);
		String userID = this._context != null ? this._context.getUser() : "Unknown";

		if (iDicToCreate == null || !validDictionaries.getOrDefault(iDicToCreate, Boolean.FALSE)) {
			logger.debug("Can't read dico {} from database [tenantID={},userID={}]", iDicToCreate, tenantID, userID);
			return null;
		}

		String propertyName = getDictionaryDBPropertyName(iDicToCreate);
		try {
			timerStarts("JSONDBLOAD");
			logger.trace("Begin reading database {} json from emxPLMDictionaryProgram.property[{}] [tenantID={},userID={}]",
					iDicToCreate, propertyName, tenantID, userID);

			// The dump form prints only the value, so the result is the Base64 text written by
			// createJsonObjectInDatabase.
			final String cmd = "print program emxPLMDictionaryProgram select property[" + propertyName + "].value dump";
			final String value = ((MQLExecParams) MQLExecParams.getParams().setCmd(cmd)).exec(this._context);
			if (value == null || value.isEmpty()) {
				logger.trace("Database json for {} is empty [tenantID={},userID={}]", iDicToCreate, tenantID, userID);
				return null;
			}

			final byte[] b64 = value.getBytes(StandardCharsets.UTF_8);
			final byte[] bytes = Base64.getDecoder().decode(b64);
			try (final JsonReader reader = Json.createReader(new GZIPInputStream(new ByteArrayInputStream(bytes)))) {
				logger.trace("Begin parsing {} Json string [tenantID={},userID={}]", iDicToCreate, tenantID, userID);
				return reader.readObject();
			} finally {
				logger.trace("End parsing {} Json file {} [tenantID={},userID={}]", iDicToCreate, tenantID, userID);
			}
		} finally {
			final String elapsedtime = timerStops("JSONDBLOAD");
			logger.info("Json {} emxPLMDictionaryProgram.property[{}] read in {} ms [tenantID={},userID={}]", iDicToCreate,
					propertyName, elapsedtime, tenantID, userID);
		}
	}

	/**
	 * Build the property name into database
	 *
	 * @param iDicToCreate
	 * @return property name
	 * @throws Exception
	 */
	private String getDictionaryDBPropertyName(String iDicToCreate) throws IPLMDictionaryJsonException {
		// OOTB gives "Dictionary_OOTB", REFERENCE gives "Dictionary_Reference_" plus the tenant
		// ID, and CUSTO gives "Dictionary_" plus the tenant ID; the last two get the cleaned ODT
		// UUID suffix. Example: CUSTO for tenant T1 with UUID "x-1" gives "Dictionary_T1_x1". Any
		// other key is a bad request.
		String propertyName = null;

		switch (iDicToCreate) {
		case "OOTB":
			propertyName = _fileNamePrefix + iDicToCreate;
			break;
		case "REFERENCE":
			propertyName = _fileNamePrefix + "Reference_" + IPLMDictionary.getContextTenantID(this._context);
			if (_odt_uuid != null && !_odt_uuid.isEmpty()) {
				propertyName += "_" + this._odt_uuid.replaceAll("\\W+", "");
			}
			break;
		case "CUSTO":
			propertyName = _fileNamePrefix + IPLMDictionary.getContextTenantID(this._context);
			if (_odt_uuid != null && !_odt_uuid.isEmpty()) {
				propertyName += "_" + this._odt_uuid.replaceAll("\\W+", "");
			}
			break;
		default:
			throw badRequest("<<getDictionaryDBPropertyName>>:>>ERROR<<" + " Invalid argument value: '"
					+ iDicToCreate + "'");
		}

		return propertyName;
	}

	/**
	 * One fixed directory under the JVM temp directory holds the caches of every tenant; with
	 * iCreate false a missing directory gives null instead of being created.
	 */
	public Path getDictionaryDirectory(boolean iCreate) throws IOException {
		Path dicDir = Paths.get(System.getProperty("java.io.tmpdir"), _dictionaryDir);
		if (Files.exists(dicDir)) {
			logger.trace("Dictionary directory exists at {}", dicDir);
			return dicDir;
		} else if (iCreate) {
			logger.trace("Dictionary directory created at {}", dicDir);
			return Files.createDirectories(dicDir);
		} else {
			logger.trace("Dictionary directory not found at {}", dicDir);
			return null;
		}
	}

	/**
	 * Lists the entries accepted by the filter and sorts them by last-modified time, oldest first,
	 * so the last element is the newest cache. Entries whose time cannot be read, or is not
	 * positive, are left out; a directory that cannot be opened is logged and gives an empty list.
	 */
	private List<Path> getDictionaryDictionaryPaths(Path iDicDir, DirectoryStream.Filter<Path> iFilter) {
		if (iDicDir == null) {
			logger.trace("Dictionary folder is undefined");
			return Collections.emptyList();
		} else if (!Files.exists(iDicDir)) {
			logger.trace("Dictionary folder {} do not exist", iDicDir);
			return Collections.emptyList();
		}
		List<Path> files = new ArrayList<>();

		try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(iDicDir, iFilter);) {
			Map<Path, Long> creationTime = new HashMap<>();
			for (Iterator<Path> it = dirStream.iterator(); it.hasNext();) {
				Path dictionaryFile = null;
				try {
					dictionaryFile = it.next();
					long creationDate = Files.readAttributes(dictionaryFile, BasicFileAttributes.class)
							.lastModifiedTime().toMillis();
					if (creationDate > 0) {
						creationTime.put(dictionaryFile, creationDate);
						files.add(dictionaryFile);
						logger.trace("{} recognized as a dictionary file created at {} filtered by {}", dictionaryFile,
								creationDate, iFilter);
					} else {
						logger.error("{} defined with an invalid creation date...", dictionaryFile);
					}
				} catch (Exception e) {
					logger.error("{} - can't read file timestamp or cacheId...", dictionaryFile, e);
				}
			}
			// Every listed file has a creationTime entry, so the comparator never meets a null.
			Collections.sort(files, Comparator.comparing(creationTime::get));
		} catch (IOException e) {
			logger.error("Impossible to open folder {}", iDicDir, e);
		}
		return files;
	}

	/**
	 * Accepts names starting with "Dictionary_", the tenant and an underscore, and ending with the
	 * suffix plus the extension. Example: tenant T1, suffix _CusSvr and no ODT UUID accept
	 * "Dictionary_T1_123_CusSvr.json" but not "Dictionary_T1_123_CusSvr_en.json".
	 */
	private List<Path> getDictionaryDirectoryPaths(Path iDicDir, String iTenantID, String iDicSuffix) {
		return getDictionaryDictionaryPaths(iDicDir, new DirectoryStream.Filter<Path>() {
			String extension = _odt_uuid != null && !_odt_uuid.isEmpty()
					? "_" + _odt_uuid.replaceAll("\\W+", "") + ".json" : ".json";
			String prefix = _fileNamePrefix + iTenantID + "_";

			@Override
			public boolean accept(Path entry) throws IOException {
				String fileName = entry.getFileName().toString();
				return fileName.startsWith(prefix) && fileName.endsWith(iDicSuffix + extension);
			}

			// The filter's text is the suffix, so the trace log in getDictionaryDictionaryPaths
			// names the group it scans.
			@Override
			public String toString() {
				return iDicSuffix;
			}
		});
	}

	/**
	 * NLS variant: the suffix only has to appear somewhere in the name, since the language part is
	 * inside it. Example: suffix _CusSvr_en accepts "Dictionary_T1_123_CusSvr_en.json".
	 */
	private List<Path> getDictionaryDirectoryPathsNLS(Path iDicDir, String iTenantID, String iDicSuffix) {
		return getDictionaryDictionaryPaths(iDicDir, new DirectoryStream.Filter<Path>() {
			String extension = _odt_uuid != null && !_odt_uuid.isEmpty()
					? "_" + _odt_uuid.replaceAll("\\W+", "") + ".json" : ".json";
			String prefix = _fileNamePrefix + iTenantID + "_";

			@Override
			public boolean accept(Path entry) throws IOException {
				String fileName = entry.getFileName().toString();
				return fileName.startsWith(prefix) && fileName.contains(iDicSuffix) && fileName.endsWith(extension);
			}

			@Override
			public String toString() {
				return iDicSuffix;
			}
		});
	}

	/**
	 * With a timestamp, composes Dictionary_<tenant>[_<timestamp>]<suffix>[_<uuid>].json in the
	 * cache directory, creating it if needed; an empty timestamp leaves its part out. With a null
	 * timestamp, returns the newest existing file for that suffix, or null. Example: tenant T1,
	 * timestamp 123 and suffix _CusSvr give Dictionary_T1_123_CusSvr.json.
	 */
	private Path getDictionaryPathImpl(String iTimeStamp, String iPrefix) throws IOException {
		String tenantID = IPLMDictionary.getContextTenantID(this._context);

		// The directory is only created when a path is composed; a lookup of existing files works
		// with a null directory.
		Path dicDir = getDictionaryDirectory(iTimeStamp != null);
		if (iTimeStamp != null) {
			final StringBuilder name = new StringBuilder(100);
			name.append(_fileNamePrefix).append(tenantID);
			if (!iTimeStamp.isEmpty())
				name.append("_").append(iTimeStamp);
			name.append(iPrefix);
			if (_odt_uuid != null && !_odt_uuid.isEmpty())
				name.append("_").append(_odt_uuid.replaceAll("\\W+", ""));
			name.append(".json");
			return dicDir.resolve(name.toString()).toAbsolutePath();
		} else {
			final List<Path> dicFiles = getDictionaryDirectoryPaths(dicDir, tenantID, iPrefix);
			final int n = dicFiles.size();
			return n == 0 ? null : dicFiles.get(n - 1); // get latest file
		}
	}

	/**
	 * A null result means the dictionary has no disk cache, so getDictionary relies on the
	 * database or on regeneration.
	 */
	public Path getDictionaryPath(final String iDicToCreate, final String iTimestamp) throws IOException {
		switch (iDicToCreate == null ? "" : iDicToCreate) {
		case "REFERENCE":
			return null; // never cached on disk
		case "CUSTO":
			return getDictionaryPathImpl(iTimestamp, "_CusSvr");
		case "MERGE":
			return (_dicoCacheMergeEnabled) ? getDictionaryPathImpl(iTimestamp, "_DicSvr") : null;
		case "OOTB":
			// The OOTB name has no tenant or timestamp, so every tenant reads the same file.
			return getDictionaryDirectory(true).resolve(_fileNamePrefix + "OOTB.json"); // static
		default:
			return null; // skip ALL and invalid arg
		}
	}

	/**
	 * Same mapping for translation caches, with the language added to the suffix; unlike
	 * getDictionaryPath, MERGE is always cached here, and REFERENCE falls to the default and gives
	 * null.
	 */
	private Path getDictionaryPathNLS(final String iDicToCreate, final String iLanguage, final String iTimestamp)
			throws IPLMDictionaryJsonException, IOException {
		if (iLanguage == null || iLanguage.isEmpty())
			throw badRequest("<<getDictionaryPathNLS>> >>ERROR<<" + " Invalid NLS language.");

		switch (iDicToCreate == null ? "" : iDicToCreate) {
		case "CUSTO":
			return getDictionaryPathImpl(iTimestamp, "_CusSvr_" + iLanguage);
		case "MERGE":
			return getDictionaryPathImpl(iTimestamp, "_DicSvr_" + iLanguage);
		case "OOTB":
			return getDictionaryDirectory(true).resolve(_fileNamePrefix + "OOTB_" + iLanguage + ".json"); // static
		default:
			return null; // skip ALL and invalid arg
		}
	}

	@Deprecated
	public JsonObject getJsonDictionaryCUSTO(Context context)
			throws Exception {
			// Reads, or builds, the CUSTO dictionary for the current dynamic timestamp.
			return this.getDictionary(true, "CUSTO", getDynamicDictionaryTimeStamp());

	}

	/**
	 * Appends one statement per package setting IPML.LastModified; when at least one package is
	 * given, it also sets the tenant timestamp and its KWD copy on emxPLMDictionaryProgram, and
	 * the icons timestamp when iIconsAndNLS is set. Example: packages P1 and P2 with icons give
	 * five statements; no package but icons gives only the icons one.
	 */
	protected void updateDynamicDictionaryTimeStamp(StringBuilder iMqlCmd, String iTimestamp,
			Collection<String> iPackages, boolean iIconsAndNLS) {
		for (String _package : iPackages) {
			iMqlCmd.append("modify package \"").append(_package).append("\" property \"")
					.append("IPML.LastModified").append("\" value ").append(iTimestamp).append(";")
					.append(_newline);
		}
		if (!iPackages.isEmpty()) {
			iMqlCmd.append("modify program ").append("emxPLMDictionaryProgram").append(" property ")
					.append("PLMDictionaryTenantTimeStamp").append(" value ").append(iTimestamp)
					.append(";").append(_newline);
			iMqlCmd.append("modify program ").append("emxPLMDictionaryProgram").append(" property ")
					.append("PLMDictionaryTenantTimeStampKWD").append(" value ").append(iTimestamp)
					.append(";").append(_newline);
		}
		if (iIconsAndNLS) {
			iMqlCmd.append("modify program ").append("emxPLMDictionaryProgram").append(" property ")
					.append("PLMDictionaryTenantTimeStampIcons").append(" value ").append(iTimestamp)
					.append(";").append(_newline);
		}
	}

	/**
	 * Steps, in order: read the CUSTO dictionary of the old timestamp, dispatch it through the
	 * caller's visitor to get the new one, commit translations, store icons, append timestamp
	 * statements and run the MQL in one committed transaction, handle unique keys marked for
	 * enabling or removal, refresh the NLS caches and write the new CUSTO cache under the new
	 * timestamp. When the MQL is not applied, the old dictionary is returned and the NLS caches
	 * stay under the old timestamp.
	 */
	private JsonObject updateDictionary(String iCommandName, StringBuilder iMqlCmd, Collection<String> iPackages,
			Collection<JsonObject> iTypeIcons,
			IPLMDictionaryResourcesUpdater.Transaction<Map<String, Properties>> iNlsTransaction,
			IPLMDictionaryJsonVisitor<JsonObjectBuilder> iVisitor)
			throws IPLMDictionaryJsonException, MatrixException, IOException {
		// The old timestamp names the current cache files; the new one is stamped on the changed
		// packages and program properties when the MQL succeeds.
		final String oldTimeStamp = getDynamicDictionaryTimeStamp();
		final String newTimeStamp = IPLMDictionaryJsonVisitor.getCurrentLastModified();
		final String tenantID = IPLMDictionary.getContextTenantID(this._context);

		// Read before any change: the visitor works from it, and it is the result again when the
		// MQL is not applied.
		final JsonObject dictionary = getDictionary(true, "CUSTO", oldTimeStamp);
		JsonObject newDictionary;
		try {
			timerStarts("PREPARE");
			// prepare new dico + history
			final JsonObjectBuilder newDicoBuilder = IPLMDictionaryJsonVisitor.dispatch(newTimeStamp, dictionary, iVisitor);

			// create new Json with history
			newDictionary = newDicoBuilder.build();
		} finally {
			final String elapsedtime = timerStops("PREPARE");
			logger.info("{}>>{}>> Preparation made in {} ms", iCommandName, newTimeStamp, elapsedtime);
		}

		// On ODT nothing is written: the prepared dictionary is returned
		if (this._onODT) {
			logger.info("{}>>{}>> MQL CMD = {}", iCommandName, newTimeStamp, iMqlCmd);
			return newDictionary;
		}

		Map<String, Properties> nlsProps = Collections.<String, Properties>emptyMap();
		// Translations are committed before the MQL runs and are not undone if the MQL then fails.
		if (iNlsTransaction != null) {
			try {
				timerStarts("NLS");
				logger.trace("{}>>{}>> Updating Translations started...", iCommandName, newTimeStamp);
				// updating property
				nlsProps = iNlsTransaction.commit(this._context);
			} finally {
				String elapsedtime = timerStops("NLS");
				logger.info("{}>>{}>> Updating Translations done in {} ms", iCommandName, newTimeStamp, elapsedtime);
			}
		}

		// setting icons
		int nbIconsUpdated = 0;
		// Icons are stored before the MQL as well; the count only covers icons whose update did
		// not throw.
		if (!iTypeIcons.isEmpty()) {
			try {
				timerStarts("ICONS");
				logger.trace("{}>>{}>> Updating Icons started  ...", iCommandName, newTimeStamp);
				nbIconsUpdated = setTypeIconsEncoded(iTypeIcons);
			} finally {
				String elapsedtime = timerStops("ICONS");
				logger.info("{}>>{}>> Updating {} icons done in {} ms", iCommandName, newTimeStamp, nbIconsUpdated, elapsedtime);
			}
		}

		/*
		 * Step 3 Ready to write in database. A transaction session is opened.
		 */
		boolean ok = false;
		try {
			timerStarts("MQL");

			// Timestamp statements are appended last. With no package and no icon or translation
			// change, iMqlCmd can stay empty; ok then stays false and the change is logged as not
			// applied.
			updateDynamicDictionaryTimeStamp(iMqlCmd, newTimeStamp, iPackages, nbIconsUpdated > 0 || !nlsProps.isEmpty());
			if (iMqlCmd.length() > 0) {
				// runCommand commits on success and throws on a kernel error, so past this line ok
				// is true or the method has left before any cache file is written.
				ok = runCommand(iCommandName, iMqlCmd.toString(), newTimeStamp, true);
			}
			if (ok) {
				// Unique keys marked ToEnable or ToRemove in the new dictionary are handled only
				// after the main MQL is committed, each in its own command.
				final IPLMDictionaryJsonVisitor<JsonObjectBuilder> uniquekeyRunner = processUniqueKeys(iCommandName,
						IPLMDictionaryJsonVisitor.dictionaryGenerator(this._jsonFactory, true));
				final JsonObjectBuilder newDicoBuilder2 = IPLMDictionaryJsonVisitor.dispatch(newTimeStamp, newDictionary,
						uniquekeyRunner);
				newDictionary = newDicoBuilder2.build();
			}
		} finally {
			final String elapsedtime = timerStops("MQL");
			if (iMqlCmd.length() > 0 && !ok)
				logger.error("{}>>{}>> MQL requests failed on packages {} after {} ms\n{}", iCommandName, newTimeStamp, iPackages,
						elapsedtime, iMqlCmd);
			else
				logger.info("{}>>{}>> MQL requests {} on packages {} in {} ms", iCommandName, newTimeStamp, ok ? "succeed" : "not applied",
						iPackages, elapsedtime);
		}

		// generate NLS Json
		final String realTimeStamp = ok ? newTimeStamp : oldTimeStamp;
		// NLS caches follow the dictionary actually in force: the new dictionary under the new
		// timestamp on success, the old one under the old timestamp otherwise.
		final IPLMDictionaryJsonVisitor<Map<String, JsonObject>> nlsGenerator;
		nlsGenerator = this.dictionaryNlsGenerator(nlsProps);
		final Map<String, JsonObject> nlsDicts;
		nlsDicts = IPLMDictionaryJsonVisitor.dispatch(realTimeStamp, ok ? newDictionary : dictionary, nlsGenerator);
		for (String language : IPLMDictionaryJsonifier.NLS_KEYS) {
			try {
				timerStarts("NLSRELOAD_CUSTO");
				Path fromPathNLS = this.getDictionaryPathNLS("CUSTO", language, oldTimeStamp);
				Path toPathNLS = this.getDictionaryPathNLS("CUSTO", language, realTimeStamp);
				// A language without a path is skipped.
				if (fromPathNLS == null || toPathNLS == null) {
					continue;
				}
				JsonObject jsonObject = nlsDicts.get(language);
				// Languages whose translations were committed get a new file wrapped under
				// DictionaryNLS; the others keep their content, moved to the new name when the
				// timestamp changed.
				if (jsonObject != null && !jsonObject.isEmpty()) {
					final JsonObject dico = jsonObject;
					final JsonObject root = this._jsonFactory.createObjectBuilder().add("DictionaryNLS", dico)
							.build();
					JsonUtilities.writeToJsonFile(this._jsonProvider, toPathNLS, root, _dicoCacheIndentation);
					logger.info("{}>>{}>> The {} NLS upgraded from {} into {}", iCommandName, newTimeStamp, language,
							fromPathNLS.getFileName(), toPathNLS.getFileName());
				} else if (oldTimeStamp != realTimeStamp && Files.exists(fromPathNLS)) {
					logger.info("{}>>{}>> The {} NLS moved from {} to {}", iCommandName, newTimeStamp, language,
							fromPathNLS.getFileName(), toPathNLS.getFileName());
					Files.move(fromPathNLS, toPathNLS);
				} else if (oldTimeStamp != realTimeStamp) {
					logger.info("{}>>{}>> The {} NLS not found from {}", iCommandName, newTimeStamp, language,
							fromPathNLS.getFileName());
				}
			} catch (IOException e) {
				// A failed language is logged and the loop goes on with the next one.
				logger.error("{}>>{}>> The {} NLS not upgraded from timestamp {} to timestamp {} in {} ms",
						iCommandName, newTimeStamp, language, oldTimeStamp, realTimeStamp, e);
			} finally {
				timerStops("NLSRELOAD_CUSTO");
			}
		}

		/*
		 * Step 4 The MQL request has failed and we return the old dictionary JSON file.
		 */
		if (!ok) {
			logger.info("{}>>{}>> Authoring Data Model not modified... back to {}", iCommandName, newTimeStamp,
					oldTimeStamp);
			return dictionary;
		}

		/*
		 * Step 5 Write the new Json file
		 */
		Path jsonDaFilePath = this.getDictionaryPath("CUSTO", newTimeStamp);
		// The new file is named with the new timestamp, so readers switch to it once the dynamic
		// timestamp is updated.
		logger.info("{}>>{}>> Authoring Data Model upgraded into {} from {}", iCommandName, newTimeStamp,
				jsonDaFilePath.getFileName(), oldTimeStamp);
		JsonUtilities.writeToJsonFile(this._jsonProvider, jsonDaFilePath, newDictionary, _dicoCacheIndentation);
		// Removes this tenant's older cache files, keeping the most recently modified file of each
		// kind.
		this.deleteJsonFiles(tenantID, true);
		return newDictionary;
	}

	/**
	 * Upload and compile dictionary
	 *
	 * @param iDicoToCompile
	 * @return true if dictionary is uploaded and compiled
	 * @throws Exception
	 */
	public boolean compileDictionary(String iDicoToCompile, boolean iForceUpdate) throws Exception {
		// Returns false without changes when the program is not installed or, without
		// iForceUpdate, when the property already exists, which shows as a non-empty name dump.
		// Otherwise it regenerates the dictionary from the model, stores it in the program
		// property and, when a cache path exists, on disk.
		if (!IPLMDicoUtils.isProgramInstalled(this._context, "emxPLMDictionaryProgram"))
			return false;

		if (!iForceUpdate) {
			final String propertyName = this.getDictionaryDBPropertyName(iDicoToCompile);
			final String value;
			value = ((MQLExecParams) ((MQLExecParams) MQLExecParams.getParams()
					.setCmd("print program emxPLMDictionaryProgram select property[" + propertyName
							+ "].name dump;"))
					.setHistoryOff(true)).exec(this._context);
			if (!value.isEmpty())
				return false;
		}

		final String timeStamp = getDynamicDictionaryTimeStamp();
		final Path targetPath = this.getDictionaryPath(iDicoToCompile, timeStamp);
		final JsonObject newDictionary = jsonify(iDicoToCompile, timeStamp,
				IPLMDictionaryJsonVisitor.dictionaryGenerator(this._jsonFactory, true))
						.build();
		if (newDictionary == null || newDictionary.isEmpty()) {
			return false;
		}
		createJsonObjectInDatabase(iDicoToCompile, newDictionary);
		if (targetPath != null)
			JsonUtilities.writeToJsonFile(this._jsonProvider, targetPath, newDictionary, _dicoCacheIndentation);
		return true;
	}

	public JsonObject getDictionary(boolean iBuild, final String iDicToCreate, final String iTimeStamp)
			throws IPLMDictionaryJsonException, MatrixException, IOException {
		// Accepts the five keys of validDictionaries. Lookup order: the cache file without
		// locking; then, under the tenant lock, the file again in case another thread wrote it
		// meanwhile, the database property, and regeneration when iBuild is set or no cache path
		// exists. A regenerated OOTB or REFERENCE dictionary is stored in the database, and any
		// result is written to disk when a path exists.
		if (iDicToCreate == null || !validDictionaries.containsKey(iDicToCreate)) {
			throw badRequest("Valid values for the dictionary key are: \"OOTB\",\"CUSTO\",\"ALL\" or \"MERGE\".");
		}

		JsonObject dicObject = null;
		{
			final Path jsonDicFilePath = this.getDictionaryPath(iDicToCreate, iTimeStamp);
			if (jsonDicFilePath != null) {
				if (Files.exists(jsonDicFilePath)) { // load bytes without file locking (but re-read if simultaneous write)
					dicObject = getJsonObjectFromFile(jsonDicFilePath);
				}
			}
			if (dicObject == null) {
				// Double-checked under the tenant lock so that concurrent callers missing the
				// cache build it only once.
				try (TenantAwareLock $ = lock("DICORELOAD_" + iDicToCreate)) {
					if (jsonDicFilePath != null && Files.exists(jsonDicFilePath))
						dicObject = getJsonObjectFromFile(jsonDicFilePath);
					else {
						// else we load DB
						dicObject = getJsonObjectFromDatabase(iDicToCreate);
						// Without iBuild, a dictionary that has a cache path but no database copy
						// is not generated, and the empty result raises an internal error below.
						if ((iBuild || jsonDicFilePath == null) && (dicObject == null || dicObject.isEmpty())) {
							dicObject = jsonify(iDicToCreate, iTimeStamp,
									IPLMDictionaryJsonVisitor.dictionaryGenerator(this._jsonFactory, true))
											.build();
							// The key was checked at the start, so get returns a non-null Boolean;
							// only OOTB and REFERENCE are stored.
							if (validDictionaries.get(iDicToCreate))
								// Update database with the generated dictionary
								createJsonObjectInDatabase(iDicToCreate, dicObject);
						}

						if (dicObject == null || dicObject.isEmpty()) {
							throw internalServerError(_msgPrefix + ">>ERROR<<" + " Cannot provide the Json object of Dictionary.");
						}

						if (jsonDicFilePath != null)
							JsonUtilities.writeToJsonFile(this._jsonProvider, jsonDicFilePath, dicObject, _dicoCacheIndentation);
					}
				}
			}
		}

		return dicObject;
	}

	/**
	 * Loads the dictionary through getDictionary, feeds its entries to the visitor and returns
	 * what the visitor's done gives.
	 */
	public <T> T dispatchDictionary(final boolean iBuild, final String iDicoToCreate, final String iTimeStamp,
			IPLMDictionaryJsonVisitor<T> iVisitor) throws IPLMDictionaryJsonException, MatrixException, IOException {
		final JsonObject dictionary = getDictionary(iBuild, iDicoToCreate, iTimeStamp);

		// dispatch = generate json dico + extract in memory
		if (dictionary == null)
			throw new NullPointerException("No dictionary available for " + iDicoToCreate);
		return IPLMDictionaryJsonVisitor.dispatch(iTimeStamp, dictionary, iVisitor);
	}

	/**
	 * Created on the first jsonify call and reused, so its caches, built once by initCaches, and
	 * its entity counters persist across calls on this instance.
	 */
	private IPLMDictionaryJsonifier jsonifier = null;

	/**
	 * Generates a dictionary into iVisitor: OOTB and CUSTO come from the jsonifier reading the
	 * live model, REFERENCE replays the CUSTO dictionary, and MERGE and ALL replay OOTB then CUSTO
	 * through a scope-computing wrapper. Each source goes through visitOnly, and done is called
	 * once on iVisitor at the end.
	 */
	private <T> T jsonify(String iDicToCreate, final String iTimeStamp, IPLMDictionaryJsonVisitor<T> iVisitor)
			throws IPLMDictionaryJsonException, MatrixException, IOException {
		final String tenantID = IPLMDictionary.getContextTenantID(this._context);
		final String userID = this._context.getUser();

		if (jsonifier == null) {
			jsonifier = new IPLMDictionaryJsonifier(this._jsonFactory) {
				@Override
				public boolean dmsStatusEnabled() {
					return IPLMDictionaryJson.dmsStatusEnabled();
				}

				@Override
				public boolean onCloud() {
					return IPLMDictionaryJson.this.onCloud();
				}

				@Override
				public Context context() {
					return IPLMDictionaryJson.this._context;
				}

				@Override
				protected JsonObject getTypeIconsEncoded(String typeName) throws MatrixException {
					return IPLMDictionaryJson.this.getTypeIconsEncoded(typeName);
				}

				// When the variable is unset, dictionary objects are wrapped in proxies so the
				// time spent in their methods is added to the DICOJAVA timer.
				boolean wrapcall = Sys.getEnvEx("IPLMDictionaryJsonifierDicoJavaNoPCSWrap") == null;

				// Returns a dynamic proxy of clazz that times every call on the target; a null
				// target, or wrapping turned off, returns the target itself.
				private <X> X wrap(Class<X> clazz, X target) {
					if (target == null || !wrapcall)
						return target;
					return clazz.cast(Proxy.newProxyInstance(IPLMDictionaryJson.class.getClassLoader(),
							new Class[] { clazz }, new InvocationHandler() {
								@Override
								public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
									try {
										timerStarts("DICOJAVA");
										return method.invoke(target, args);
									} catch (InvocationTargetException e) {
										// Unwraps the reflection wrapper so callers see the
										// target's own exception, as without the proxy.
										throw e.getCause();
									} finally {
										timerStops("DICOJAVA");
									}
								}
							}));

				}

				@Override
				protected List<IPLMDictionaryPublicAttributeItf> getDictionaryAttributes(
						IPLMDictionaryPublicEntityItf entity) throws MatrixException {
					try {
						timerStarts("DICOJAVA");
						List<IPLMDictionaryPublicAttributeItf> attributes;
						// The list from the superclass is copied with each attribute wrapped; the
						// whole call is timed too.
						attributes = super.getDictionaryAttributes(entity);
						List<IPLMDictionaryPublicAttributeItf> results;
						results = new ArrayList<>(attributes.size());
						for (IPLMDictionaryPublicAttributeItf attribute : attributes)
							results.add(wrap(IPLMDictionaryPublicAttributeItf.class, attribute));
						return results;
					} finally {
						timerStops("DICOJAVA");
					}
				}

				@Override
				protected IPLMDictionaryPublicInterfaceItf getDictionaryInterface(String name)
						throws MatrixException {
					try {
						timerStarts("DICOJAVA");
						return wrap(IPLMDictionaryPublicInterfaceItf.class,
								IPLMDictionaryJson.this._dictionary.getInterface(context(), name, true));
					} finally {
						timerStops("DICOJAVA");
					}
				}

				@Override
				protected IPLMDictionaryPublicRelationClassItf getDictionaryRelationship(String name)
						throws MatrixException {
					try {
						timerStarts("DICOJAVA");
						return wrap(IPLMDictionaryPublicRelationClassItf.class,
								IPLMDictionaryJson.this._dictionary.getRelationClass(context(), name));
					} finally {
						timerStops("DICOJAVA");
					}
				}

				@Override
				protected IPLMDictionaryPublicClassItf getDictionaryType(String name) throws MatrixException {
					try {
						timerStarts("DICOJAVA");
						return wrap(IPLMDictionaryPublicClassItf.class, IPLMDictionaryJson.this._dictionary.getClass(context(), name));
					} finally {
						timerStops("DICOJAVA");
					}
				}

				@Override
				protected IPLMDictionaryPublicUniqueKeyItf getDictionaryUniqueKey(String aUniquekeyName)
						throws MatrixException {
					try {
						timerStarts("DICOJAVA");
						return wrap(IPLMDictionaryPublicUniqueKeyItf.class,
								IPLMDictionaryJson.this._dictionary.getUniqueKey(context(), aUniquekeyName));
					} finally {
						timerStops("DICOJAVA");
					}
				}

				@Override
				protected int initMapEntitiesCUSTO(Map<String, String> mapPackagesByVault,
						Map<String, String> mapTypesByVault, Map<String, String> mapRelationsByVault,
						Map<String, String> mapInterfacesByVault) throws MatrixException {
					try {
						timerStarts("JSONIFYLISTPKG");
						return super.initMapEntitiesCUSTO(mapPackagesByVault, mapTypesByVault, mapRelationsByVault,
								mapInterfacesByVault);
					} finally {
						timerStops("JSONIFYLISTPKG");
					}
				}

				@Override
				protected int initMapEntitiesOOTB(Map<String, String> mapPackagesByVault,
						Map<String, String> mapTypesByVault, Map<String, String> mapRelationsByVault,
						Map<String, String> mapInterfacesByVault) throws MatrixException {
					try {
						timerStarts("JSONIFYLISTPKG");
						return super.initMapEntitiesOOTB(mapPackagesByVault, mapTypesByVault, mapRelationsByVault,
								mapInterfacesByVault);
					} finally {
						timerStops("JSONIFYLISTPKG");
					}
				}

				// Caches are built once per jsonifier; when building throws, the flag stays true
				// and the next call tries again.
				boolean initCacheToDo = true;

				void initCaches() throws MatrixException {
					if (initCacheToDo) {
						try {
							timerStarts("JSONIFYCACHES");
							IPLMDictionaryJson.logger.trace("Start generating json dictionary cache[{}][{}] [tenantID={},userID={}]...", iDicToCreate, iTimeStamp, tenantID, userID);
							super.initCaches();
							initCacheToDo = false;
						} finally {
							String elapsedtime = timerStops("JSONIFYCACHES");
							IPLMDictionaryJson.logger.info("End generating json dictionary cache[{}][{}] [tenantID={},userID={}][]...", iDicToCreate, iTimeStamp, tenantID, userID,
									elapsedtime);
						}
					}
				}
			};
		}

		try {
			timerSessionStarts("JSONIFY_" + iDicToCreate);
			logger.info("Start generating json dictionary[{}][{}] [tenantID={},userID={}]...", iDicToCreate, iTimeStamp, tenantID, userID);

			// Runs inside a timer session so the DICOJAVA and cache timings gathered during
			// generation are logged together.
			switch (iDicToCreate) {
			case "REFERENCE":
				// REFERENCE is a replay of the current CUSTO dictionary, built if needed.
				dispatchDictionary(true, "CUSTO", iTimeStamp, IPLMDictionaryJsonVisitor.visitOnly(iVisitor));
				break;

			case "OOTB":
			case "CUSTO":
				jsonifier.initCaches();
				jsonifier.jsonify(iDicToCreate, iTimeStamp, IPLMDictionaryJsonVisitor.visitOnly(iVisitor));
				break;

			case "MERGE":
				iVisitor = IPLMDictionaryJsonVisitor.computeScopes(this._jsonFactory, false, iVisitor);
				// MERGE reads OOTB without forcing a build and CUSTO with one; ALL forces both.
				dispatchDictionary(false, "OOTB", iTimeStamp, IPLMDictionaryJsonVisitor.visitOnly(iVisitor));
				dispatchDictionary(true, "CUSTO", iTimeStamp, IPLMDictionaryJsonVisitor.visitOnly(iVisitor));
				break;

			case "ALL":
				iVisitor = IPLMDictionaryJsonVisitor.computeScopes(this._jsonFactory, false, iVisitor);
				dispatchDictionary(true, "OOTB", iTimeStamp, IPLMDictionaryJsonVisitor.visitOnly(iVisitor));
				dispatchDictionary(true, "CUSTO", iTimeStamp, IPLMDictionaryJsonVisitor.visitOnly(iVisitor));
				break;

			default:
				throw badRequest(
						"<<createJsonDictionary>>: >>ERROR<< " + "Invalid dictionary name.\n"
								+ " Valid values: OOTB, CUSTO, MERGE or ALL");
			}

			return iVisitor.done(iTimeStamp);
		} finally {
			// The summary adds the jsonifier's OOTB and CUSTO counters, and at trace level for
			// CUSTO attaches a stack trace showing the caller.
			final String elapsedTime = timerSessionStops("JSONIFY_" + iDicToCreate);
			logger.info("End generating json dictionary[{}][{}] [tenantID={},userID={}], #Packages={} , #Types={} , #Relationships={}, #Interfaces={}, #UniqueKeys={}, duration={}",
					iDicToCreate, iTimeStamp, tenantID, userID, jsonifier._nPackagesOOTB + jsonifier._nPackagesCUSTO, jsonifier._nTypesOOTB + jsonifier._nTypesCUSTO,
					jsonifier._nRelationshipsOOTB + jsonifier._nRelationshipsCUSTO, jsonifier._nInterfacesOOTB + jsonifier._nInterfacesCUSTO,
					jsonifier._nUniqueKeysOOTB + jsonifier._nUniqueKeysCUSTO, elapsedTime,
					logger.isTraceEnabled() && iDicToCreate.equals("CUSTO") ? new Exception("StackTrace") : null);
		}
	}

	/**
	 * Builds one translation object per language of iNlsProps from the types, relationships and
	 * interfaces visited. For each entity it looks up the entity key, each attribute key and each
	 * authorized-value key in that language's properties, and adds the values found under keys
	 * like Type.X, Attribute.X.a and Range.X.a.v. Packages and unique keys add nothing, and an
	 * empty map gives an empty result.
	 */
	public IPLMDictionaryJsonVisitor<Map<String, JsonObject>> dictionaryNlsGenerator(Map<String, Properties> iNlsProps) {
		final Map<String, JsonObjectBuilder> iResults = new java.util.LinkedHashMap<>();
		for (String language : iNlsProps.keySet()) {
			iResults.put(language, _jsonFactory.createObjectBuilder());
		}
		return new IPLMDictionaryJsonVisitor<Map<String, JsonObject>>() {
			final void processNLS(String kind, String name, final JsonObject dico) {
				for (Map.Entry<String, Properties> entry : iNlsProps.entrySet()) {
					String language = entry.getKey();
					final String key = IPLMDictionaryResourcesUpdater.computeNlsKey(kind, name);
					final String value = entry.getValue().getProperty(key);
					if (value != null)
						iResults.get(language).add(kind + "." + name, value);

					final JsonObject attributes = JsonUtilities.getJsonObject("Attributes", null, dico);
					if (attributes != null) {
						for (Map.Entry<String, JsonValue> attribute : attributes.entrySet()) {
							JsonObject attrib = (JsonObject) attribute.getValue();
							// Local attributes are keyed under their owner: attribute a of X gives
							// Attribute.X.a when Local is Yes, and Attribute.a otherwise.
							String locname = Objects.equals(attrib.getString("Local"), "Yes")
									? name + "." + attribute.getKey()
									: attribute.getKey();
							final String akey = IPLMDictionaryResourcesUpdater.computeNlsKey("Attribute", locname);
							final String aval = entry.getValue().getProperty(akey);
							if (aval != null)
								iResults.get(entry.getKey()).add("Attribute." + locname, aval);

							final JsonArray ranges = JsonUtilities.getJsonArray("AuthorizedValues", null, attrib);
							if (ranges != null) {
								for (JsonValue value1 : ranges) {
									final String range = ((JsonString) value1).getString();
									final String rkey = IPLMDictionaryResourcesUpdater.computeNlsKey("Range",
											locname + "." + range);
									final String rval = entry.getValue().getProperty(rkey);
									if (rval != null)
										iResults.get(entry.getKey()).add("Range." + locname + "." + range, rval);
								}
							}
						}
					}
				}
			}

			public void visitPackage(String name, JsonObject json) {
			}

			public void visitType(String name, JsonObject json) {
				processNLS("Type", name, json);
			}

			public void visitRelationship(String name, JsonObject json) {
				processNLS("Relationship", name, json);
			}

			public void visitInterface(String name, JsonObject json) {
				processNLS("Interface", name, json);
			}

			public void visitUniqueKey(String name, JsonObject json) {
			}

			public Map<String, JsonObject> done(String isoLastModified) {
				Map<String, JsonObject> dicjo = new java.util.LinkedHashMap<>();
				iResults.forEach((k, v) -> dicjo.put(k, v.build()));
				return dicjo;
			}
		};
	}

	/**
	 * Loads, or builds, the NLS caches of each requested language, then gathers every translation
	 * key the visited entities could use, owner-qualified and bare for attributes and ranges. done
	 * keeps from each language only the entries whose keys were gathered, replacing the map values
	 * in place. Example: type T with attribute a gathers Type.T, Attribute.T.a and Attribute.a.
	 */
	public IPLMDictionaryJsonVisitor<Map<String, JsonObject>> dictionaryNlsExtractor(final boolean iBuild,
			final String iDicToCreate, final String iTimeStamp, final Collection<String> langs)
			throws IPLMDictionaryJsonException, MatrixException, IOException {
		Map<String, JsonObject> nlsDicts = new java.util.LinkedHashMap<>();
		for (String lang : langs) {
			nlsDicts.put(lang, getDictionaryNLS(iBuild, iDicToCreate, iTimeStamp, lang));
		}
		return new IPLMDictionaryJsonVisitor<Map<String, JsonObject>>() {
			final Set<String> nls = new HashSet<>();

			final void processNls(String kind, String name, final JsonObject json) {
				if (kind != null)
					nls.add(kind + "." + name);
				JsonObject attributes = json.getJsonObject("Attributes");
				if (attributes != null) {
					attributes.forEach((k, v) -> {
						nls.add("Attribute." + name + "." + k);
						nls.add("Attribute." + k);
						if (((JsonObject) v).containsKey("AuthorizedValues")) {
							for (JsonValue jv : ((JsonObject) v).getJsonArray("AuthorizedValues")) {
								// Ranges are gathered both ways as well, so values match whether
								// the cache keyed them with or without the owner.
								nls.add("Range." + name + "." + k + "." + ((JsonString) jv).getString());
								nls.add("Range." + k + "." + ((JsonString) jv).getString());
							}
						}
					});
				}
			}

			@Override
			public void visitType(String name, JsonObject json) {
				processNls("Type", name, json);
			}

			@Override
			public void visitInterface(String name, JsonObject json) {
				processNls("Interface", name, json);
			}

			@Override
			public void visitRelationship(String name, JsonObject json) {
				processNls("Relationship", name, json);
			}

			@Override
			public void visitUniqueKey(String name, JsonObject json) {
			}

			@Override
			public Map<String, JsonObject> done(String isoLastModified) {
				for (Map.Entry<String, JsonObject> map : nlsDicts.entrySet()) {
					final JsonObjectBuilder builder = _jsonFactory.createObjectBuilder();
					// Each loaded object must wrap its entries under DictionaryNLS, as
					// getDictionaryNLS writes it.
					map.getValue().getJsonObject("DictionaryNLS").forEach((k, v) -> {
						if (nls.contains(k))
							builder.add(k, v);
					});
					map.setValue(builder.build());
				}
				return nlsDicts;
			}
		};
	}

	/**
	 * Wraps iVisitor so that types, relationships, interfaces and unique keys of DMS packages
	 * reach it with DMSStatus set on the entity and, except for unique keys, on each attribute.
	 * Entities of other packages, and those carrying another status, pass through unchanged. Where
	 * no usable status was given, the matching modify statement is appended to iOutMqlCmd and the
	 * package is added to oStatusChangedPackages; packages and done are forwarded as they are.
	 */
	public <T> IPLMDictionaryJsonVisitor<T> dmsStatusUpdater(final StringBuilder iOutMqlCmd,
			final Collection<String> oStatusChangedPackages, IPLMDictionaryJsonVisitor<T> iVisitor) {
		return new IPLMDictionaryJsonVisitor<T>() {
			private JsonObject updateDMSStatusAttribute(String iVaultName, JsonObject inAttribute) {
				// Default handling: a missing status becomes DMSExported. On PROD the missing
				// status counts as PROD for the database check, so the copy is marked but no MQL
				// is emitted; elsewhere, and for an empty status, the MQL is emitted too.
				final String DMSExported = "DMSExported", PROD = onPROD() ? "PROD" : null;
				// default DMSStatus
				String dmsStatus = DMSExported;
				// get input DMSStatus from aggregator
				String aggDmsStatus = PROD;

				// get input DMSStatus if value in Dictionary/JSON
				JsonString value = inAttribute.getJsonString("DMSStatus");
				if (value != null) {
					// input DMSStatus found from Dictionary
					aggDmsStatus = value.getString();
					// empty value -> default DMSStatus
					if (aggDmsStatus != null && !aggDmsStatus.isEmpty())
						dmsStatus = aggDmsStatus;
				}
				if (!dmsStatus.equals(DMSExported))
					return inAttribute;
				
				logger.trace("updateDMSStatusAttribute>> dmsStatus={},aggStatus={}", dmsStatus, aggDmsStatus);

				if (aggDmsStatus == null || aggDmsStatus.isEmpty()) {
					// register to be updated
					String aggName = inAttribute.getString("Name");
					String aggOwner = inAttribute.getString("Owner");

					// An attribute is local unless Local is No, and a local one is addressed as
					// owner.name. Example: owner T and name a give "modify Attribute T.a property
					// DMSStatus value DMSExported;".
					boolean local = !"No".equalsIgnoreCase(inAttribute.getString("Local"));
					iOutMqlCmd.append("modify Attribute ");
					if (local && aggOwner != null && !aggOwner.isEmpty())
						iOutMqlCmd.append(aggOwner).append(".");
					iOutMqlCmd.append(aggName).append(" property ").append("DMSStatus")
							.append(" value ").append(dmsStatus).append(";").append(_newline);
					oStatusChangedPackages.add(iVaultName);
				}

				// copy of the attribute with DMSStatus defined
				final JsonObjectBuilder outAttribute = _jsonFactory.createObjectBuilder();
				inAttribute.forEach((k, v) -> outAttribute.add(k, v));
				outAttribute.add("DMSStatus", dmsStatus);
				return outAttribute.build();
			}

			private JsonObjectBuilder updateDMSStatusAttributes(JsonObjectBuilder outJson, final JsonObject jaggregato) {
				String iVaultName = jaggregato.getString("Package");
				JsonObject iAttributes = jaggregato.getJsonObject("Attributes");
				// update attributes
				JsonObjectBuilder outAttributes = _jsonFactory.createObjectBuilder();
				if (iAttributes != null && !iAttributes.isEmpty()) {
					iAttributes.forEach((k, v) -> {
						outAttributes.add(k, updateDMSStatusAttribute(iVaultName, (JsonObject) v));
					});
				}
				outJson.add("Attributes", outAttributes.build());
				return outJson;
			}

			private JsonObjectBuilder updateDMSStatusAggregator(String aggName, final JsonObject jaggregato) {
				final String DMSExported = "DMSExported", PROD = onPROD() ? "PROD" : null;
				String aggPackage = jaggregato.getString("Package");

				String nature = jaggregato.getString("Nature");

				// Returning null makes the visit methods forward the original JSON unchanged.
				if (!_mapDMSPackages.containsKey(aggPackage))
					return null;

				String dmsStatus = DMSExported;
				String aggDmsStatus = PROD;

				JsonString valueDmsStatus = jaggregato.getJsonString("DMSStatus");
				if (valueDmsStatus != null) {
					aggDmsStatus = valueDmsStatus.getString();
					if (aggDmsStatus != null && !aggDmsStatus.isEmpty()) {
						dmsStatus = aggDmsStatus;
					}
					// An explicit DEV status is handled like a missing one: it becomes DMSExported
					// and the property is written in the database.
					if (dmsStatus.equals("DEV")) {
						dmsStatus = DMSExported;
						aggDmsStatus = null;
					}
				}

				logger.trace("updateDMSStatusAggregator>> dmsStatus={},aggStatus={}", dmsStatus, aggDmsStatus);
				if (!dmsStatus.equals(DMSExported))
					return null; // aggregator must not be modified

				if (aggDmsStatus == null || aggDmsStatus.isEmpty()) {
					iOutMqlCmd.append("modify ").append(nature).append(" ").append(aggName).append(" property ")
							.append("DMSStatus").append(" value ").append(dmsStatus).append(";")
							.append(_newline);
					oStatusChangedPackages.add(aggPackage);
				}

				// copy of the aggregator with DMSStatus defined
				final JsonObjectBuilder outJson = _jsonFactory.createObjectBuilder();
				jaggregato.forEach((k, v) -> outJson.add(k, v));
				outJson.add("DMSStatus", dmsStatus);
				return outJson;
			}

			@Override
			public void visitPackage(String name, JsonObject json) {
				iVisitor.visitPackage(name, json);
			}

			@Override
			public void visitType(String name, JsonObject json) {
				final JsonObjectBuilder outJson = updateDMSStatusAggregator(name, json);
				if (outJson == null)
					iVisitor.visitType(name, json);
				else {
					updateDMSStatusAttributes(outJson, json);
					iVisitor.visitType(name, outJson.build());
				}
			}

			@Override
			public void visitInterface(String name, JsonObject json) {
				final JsonObjectBuilder outJson = updateDMSStatusAggregator(name, json);
				if (outJson == null)
					iVisitor.visitInterface(name, json);
				else {
					updateDMSStatusAttributes(outJson, json);
					iVisitor.visitInterface(name, outJson.build());
				}
			}

			@Override
			public void visitRelationship(String name, JsonObject json) {
				final JsonObjectBuilder outJson = updateDMSStatusAggregator(name, json);
				if (outJson == null)
					iVisitor.visitRelationship(name, json);
				else {
					updateDMSStatusAttributes(outJson, json);
					iVisitor.visitRelationship(name, outJson.build());
				}
			}

			@Override
			public void visitUniqueKey(String name, JsonObject json) {
				// Unique keys get the aggregator status but have no attribute pass.
				final JsonObjectBuilder outJson = updateDMSStatusAggregator(name, json);
				if (outJson == null)
					iVisitor.visitUniqueKey(name, json);
				else
					iVisitor.visitUniqueKey(name, outJson.build());
			}

			@Override
			public T done(String lastModified) {
				return iVisitor.done(lastModified);
			}
		};
	}

	/**
	 * Returns a three-stage visitor, each stage obtained from the done of the one before. The
	 * first stage takes a base dictionary, whose scopes count as both old and new; the second
	 * takes the server dictionary and stores its entities by kind; the third is a
	 * DictionaryComparator, set up for the DMS packages, that takes the incoming dictionary and
	 * compares it with the stored server entities. importData and exportData both feed OOTB to the
	 * first stage.
	 */
	@SuppressWarnings("unchecked")
	protected <U> IPLMDictionaryJsonVisitor<//
			IPLMDictionaryJsonVisitor<//
					IPLMDictionaryJsonVisitor<U>//
			>//
	> dictionaryComparator(final SortedMap<String, Set<IPLMDictionaryJsonImpact>> ioImpactedAdminObjects,
			final StringBuilder oMqlCmd, //
			final Consumer<JsonObject> oIcons, final BiPredicate<String, String> oNls,
			final IPLMDictionaryJsonVisitor<U> iDownstream) {
		final Map<String, JsonObject> serverPackages = new LinkedHashMap<>();
		final Map<String, JsonObject> serverTypes = new LinkedHashMap<>();
		final Map<String, JsonObject> serverRelationships = new LinkedHashMap<>();
		final Map<String, JsonObject> serverInterfaces = new LinkedHashMap<>();
		final Map<String, JsonObject> serverUniquekeys = new LinkedHashMap<>();
		final IPLMDictionaryJsonVisitor<Map<String, Set<String>>> oldScopeComputer;
		oldScopeComputer = IPLMDictionaryJsonVisitor.computeScopes(true);
		final IPLMDictionaryJsonVisitor<Map<String, Set<String>>> newScopeComputer;
		newScopeComputer = IPLMDictionaryJsonVisitor.computeScopes(true);
		return new IPLMDictionaryJsonVisitor<IPLMDictionaryJsonVisitor<IPLMDictionaryJsonVisitor<U>>>() {
			@Override
			public void visitType(String name, JsonObject json) {
				oldScopeComputer.visitType(name, json); // compute scopes
				newScopeComputer.visitType(name, json); // compute scopes of delta dico
			}

			@Override
			public void visitRelationship(String name, JsonObject json) {
				oldScopeComputer.visitRelationship(name, json);
				newScopeComputer.visitRelationship(name, json);
			}

			@Override
			public void visitInterface(String name, JsonObject json) {
				oldScopeComputer.visitInterface(name, json);
				newScopeComputer.visitInterface(name, json);
			}

			@Override
			public IPLMDictionaryJsonVisitor<IPLMDictionaryJsonVisitor<U>> done(String isoLastModified) {
				return new IPLMDictionaryJsonVisitor<IPLMDictionaryJsonVisitor<U>>() {

					@Override
					public void visitPackage(String name, JsonObject json) {
						oldScopeComputer.visitType(name, json); // compute scopes
						serverPackages.put(name, json);
					}

					@Override
					public void visitType(String name, JsonObject json) {
						serverTypes.put(name, json);
					}

					@Override
					public void visitRelationship(String name, JsonObject json) {
						// Relationships and interfaces of the server dictionary add to the old
						// scopes only, so an interface's earlier scopes still count in
						// DictionaryComparator.done.
						oldScopeComputer.visitRelationship(name, json);
						serverRelationships.put(name, json);
					}

					@Override
					public void visitInterface(String name, JsonObject json) {
						oldScopeComputer.visitInterface(name, json);
						serverInterfaces.put(name, json);
					}

					@Override
					public void visitUniqueKey(String name, JsonObject json) {
						serverUniquekeys.put(name, json);
					}

					@Override
					public IPLMDictionaryJsonVisitor<U> done(String lastModified) {
						final IPLMDictionaryJsonVisitor<U> gDicoComparator = new DictionaryComparator(//
								ioImpactedAdminObjects, oMqlCmd, oIcons, oNls, //
								newScopeComputer, serverTypes, iDownstream, serverRelationships, //
								serverInterfaces, serverUniquekeys, serverPackages, oldScopeComputer);
						return IPLMDictionaryJsonVisitor.splitPackages(_mapDMSPackages.keySet(), gDicoComparator,
								iDownstream, gDicoComparator);
					}
				};
			}
		};
	}

	/**
	 * Compares the incoming definitions of the DMS packages with the server ones collected before: generates the MQL
	 * adding the new entities, changing the modified ones and deleting the dropped ones, records their impacts, hands
	 * their icons and translations on, and forwards the resulting definitions downstream
	 */
	class DictionaryComparator<U> implements IPLMDictionaryJsonVisitor<U> {
		/**
		 * Impact sets keyed by "Kind.name", shared with the caller that built the comparator;
		 * entries only grow.
		 */
		final SortedMap<String, Set<IPLMDictionaryJsonImpact>> impacts;
		final StringBuilder mqlCmd;
		final Consumer<JsonObject> icons;
		final BiPredicate<String, String> nls;
		/**
		 * Scopes of the incoming entities, merged with oldScopes in done to find what each
		 * interface reaches.
		 */
		final IPLMDictionaryJsonVisitor<Map<String, Set<String>>> newScopes;
		/**
		 * Server entities not met yet: each visit removes its match, and done drops or keeps what
		 * is left.
		 */
		final Map<String, JsonObject> serverTypes;
		final IPLMDictionaryJsonVisitor<U> downstream;
		final Map<String, JsonObject> serverRelationships;
		final Map<String, JsonObject> serverInterfaces;
		final Map<String, JsonObject> serverUniqueKeys;
		final Map<String, JsonObject> serverPackages;
		final IPLMDictionaryJsonVisitor<Map<String, Set<String>>> oldScopes;
		// packages carried by the incoming dictionary: their server entities not met are dropped
		final Set<String> importedPackages = new HashSet<>();
		// impacts of the interfaces, keyed by the natures of their scopes once all are known
		final Map<String, Set<IPLMDictionaryJsonImpact>> interfaceImpacts = new LinkedHashMap<>();

		DictionaryComparator(SortedMap<String, Set<IPLMDictionaryJsonImpact>> ioImpacts, StringBuilder oMqlCmd,
				Consumer<JsonObject> oIcons, BiPredicate<String, String> oNls,
				IPLMDictionaryJsonVisitor<Map<String, Set<String>>> iNewScopes, Map<String, JsonObject> iServerTypes,
				IPLMDictionaryJsonVisitor<U> iDownstream, Map<String, JsonObject> iServerRelationships,
				Map<String, JsonObject> iServerInterfaces, Map<String, JsonObject> iServerUniqueKeys,
				Map<String, JsonObject> iServerPackages, IPLMDictionaryJsonVisitor<Map<String, Set<String>>> iOldScopes) {
			this.impacts = ioImpacts;
			this.mqlCmd = oMqlCmd;
			this.icons = oIcons;
			this.nls = oNls;
			this.newScopes = iNewScopes;
			this.serverTypes = iServerTypes;
			this.downstream = iDownstream;
			this.serverRelationships = iServerRelationships;
			this.serverInterfaces = iServerInterfaces;
			this.serverUniqueKeys = iServerUniqueKeys;
			this.serverPackages = iServerPackages;
			this.oldScopes = iOldScopes;
		}

		/**
		 * Empty sets are not recorded, so a key appears only when something changed; repeated
		 * records for one key are unioned.
		 */
		private void record(String key, Set<IPLMDictionaryJsonImpact> found) {
			if (!found.isEmpty())
				impacts.computeIfAbsent(key, k -> EnumSet.noneOf(IPLMDictionaryJsonImpact.class)).addAll(found);
		}

		/**
		 * A package only records the schema impacts of its entities. Example: found
		 * {DATABASE_SCHEMA, NLS_UPDATE} records Package.P with {DATABASE_SCHEMA}.
		 */
		private void recordPackage(String pkg, Set<IPLMDictionaryJsonImpact> found) {
			final Set<IPLMDictionaryJsonImpact> schema = EnumSet.noneOf(IPLMDictionaryJsonImpact.class);
			for (IPLMDictionaryJsonImpact impact : found)
				if (impact == IPLMDictionaryJsonImpact.DATABASE_SCHEMA || impact == IPLMDictionaryJsonImpact.INDEX_SCHEMA)
					schema.add(impact);
			record("Package." + pkg, schema);
		}

		/**
		 * A null predicate, as in exportData's evaluation, imports no translation and reports
		 * none.
		 */
		private boolean translate(String kind, String name) {
			return nls != null && nls.test(kind, name);
		}

		/**
		 * Any nature other than the three named ones goes to visitUniqueKey.
		 */
		private void forward(String nature, String name, JsonObject json) {
			switch (nature) {
			case "Type":
				downstream.visitType(name, json);
				break;
			case "Relationship":
				downstream.visitRelationship(name, json);
				break;
			case "Interface":
				downstream.visitInterface(name, json);
				break;
			default:
				downstream.visitUniqueKey(name, json);
			}
		}

		/**
		 * Interface impacts are held back: whether they count for types, relationships or both is
		 * only known in done, once all scopes are in.
		 */
		private void recordEntity(String nature, String name, Set<IPLMDictionaryJsonImpact> found) {
			if (nature.equals("Interface"))
				interfaceImpacts.computeIfAbsent(name, k -> EnumSet.noneOf(IPLMDictionaryJsonImpact.class)).addAll(found);
			else
				record(nature + "." + name, found);
		}

		/**
		 * Compares one incoming attribute with its server version: a new one gets add MQL and a
		 * database schema impact, an existing one gets whatever the attribute comparison reports,
		 * and the MQL is kept only when an impact was found. Translations of the attribute and of
		 * its string authorized values add NLS_UPDATE. The impacts go under Attribute.owner.name
		 * and into the owner's set.
		 */
		private JsonObject compareAttribute(IPLMDictionaryJsonAggregator aggregator, String nature, String owner,
				String pkg, String name, JsonObject json, JsonObject server, Set<IPLMDictionaryJsonImpact> ownerImpacts) {
			final IPLMDictionaryJsonAttribute attribute = new IPLMDictionaryJsonAttribute(aggregator, json, name);
			// Local unless Local says otherwise; locality decides both the MQL mode and the
			// translation key.
			final boolean local = IPLMDictionaryJsonObject.getJsonBoolean("Local", Boolean.TRUE, json);
			final String mode = local ? "Local" : "Global";
			final Set<IPLMDictionaryJsonImpact> found = EnumSet.noneOf(IPLMDictionaryJsonImpact.class);
			final JsonObjectBuilder output = _jsonFactory.createObjectBuilder();
			final StringBuilder cmd = new StringBuilder();
			if (server == null) {
				attribute.generateMqlForJsonAdd(output, cmd, mode);
				found.add(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);
			} else
				found.addAll(attribute.generateMqlForJsonCompare(output, cmd, mode, server));
			if (!found.isEmpty())
				mqlCmd.append(cmd);

			// translations of the attribute and of its authorized values
			final String nlsName = local ? owner + "." + name : name;
			boolean translated = translate("Attribute", nlsName);
			// The |= evaluates every range, so each range translation is imported even after an
			// earlier one succeeded.
			for (JsonValue range : IPLMDictionaryJsonObject.getJsonArray("AuthorizedValues", JsonValue.EMPTY_JSON_ARRAY, json))
				if (range.getValueType() == JsonValue.ValueType.STRING)
					translated |= translate("Range", nlsName + "." + ((JsonString) range).getString());
			if (translated)
				found.add(IPLMDictionaryJsonImpact.NLS_UPDATE);

			record("Attribute." + owner + "." + name, found);
			ownerImpacts.addAll(found);
			return output.add("Package", IPLMDictionaryJsonObject.getJsonString("Package", pkg, json)).add("Owner", owner)
					.add("ownerNature", nature).add("Local", local ? "Yes" : "No").add("Name", name).build();
		}

		/**
		 * Compares one incoming entity with the server one, null when new: icons are merged, add
		 * or compare MQL is generated, translations are imported, attributes are compared one by
		 * one and server attributes missing from the input are deleted. The package is marked
		 * imported, which lets drop remove that package's server entities not met in the input.
		 */
		private JsonObject compare(String nature, String name, JsonObject json, JsonObject server) {
			final String pkg = json.getString("Package");
			importedPackages.add(pkg);
			final IPLMDictionaryJsonAggregator aggregator = aggregatorFromDic(json, nature);
			final Set<IPLMDictionaryJsonImpact> found = EnumSet.noneOf(IPLMDictionaryJsonImpact.class);
			final boolean uniqueKey = nature.equals("UniqueKey");
			// a unique key keeps the server's definition (type, enabled, global), which its comparison does not give
			final JsonObjectBuilder output = uniqueKey && server != null ? _jsonFactory.createObjectBuilder(server)
					: _jsonFactory.createObjectBuilder();
			output.add("Name", name).add("Package", pkg);

			JsonObject typeIcons = null;
			if (!uniqueKey) {
				try {
					// A new entity passes an empty previous icon object, so updateIcons does not
					// fetch icons from the database; an existing one passes null so they are
					// fetched.
					typeIcons = updateIcons(server == null ? JsonValue.EMPTY_JSON_OBJECT : null, json, server);
				} catch (MatrixException e) {
					logger.error("DictionaryComparator>> Error while updating icons for {}", name, e);
				}
			}

			final StringBuilder cmd = new StringBuilder();
			// A new entity gets add MQL; an existing unique key is compared only when its
			// description or attributes differ, the other natures always.
			if (server == null)
				found.addAll(aggregator.generateMqlForJsonAdd(output, cmd, typeIcons));
			else if (!uniqueKey || !Objects.equals(json.get("Description"), server.get("Description"))
					|| !Objects.equals(json.get("Attributes"), server.get("Attributes")))
				found.addAll(aggregator.generateMqlForJsonCompare(output, cmd, server, typeIcons));
			// A comparison that reports no impact discards its MQL.
			if (!found.isEmpty())
				mqlCmd.append(cmd);

			// updateIcons returns non-null only when some icon changed.
			if (typeIcons != null) {
				icons.accept(typeIcons);
				found.add(IPLMDictionaryJsonImpact.ICON_UPDATE);
			}

			if (!uniqueKey) {
				if (translate(nature, name))
					found.add(IPLMDictionaryJsonImpact.NLS_UPDATE);
				// attributes added, changed or dropped
				final JsonObject attributes = IPLMDictionaryJsonObject.getJsonObject("Attributes", JsonValue.EMPTY_JSON_OBJECT, json);
				final JsonObject serverAttributes = IPLMDictionaryJsonObject.getJsonObject("Attributes", JsonValue.EMPTY_JSON_OBJECT, server);
				final JsonObjectBuilder outAttributes = _jsonFactory.createObjectBuilder();
				for (Map.Entry<String, JsonValue> attribute : attributes.entrySet())
					outAttributes.add(attribute.getKey(), compareAttribute(aggregator, nature, name, pkg, attribute.getKey(),
							(JsonObject) attribute.getValue(), serverAttributes.getJsonObject(attribute.getKey()), found));
				// Server attributes missing from the input are deleted in MQL and recorded as a
				// schema impact on the owner; a failure to build the delete stops the whole
				// comparison.
				for (Map.Entry<String, JsonValue> attribute : serverAttributes.entrySet()) {
					if (attributes.containsKey(attribute.getKey()))
						continue;
					final JsonObject serverAttribute = (JsonObject) attribute.getValue();
					final boolean local = IPLMDictionaryJsonObject.getJsonBoolean("Local", Boolean.TRUE, serverAttribute);
					try {
						new IPLMDictionaryJsonAttribute(aggregator, serverAttribute, attribute.getKey())
								.generateMqlForJsonDelete(mqlCmd, local ? "Local" : "Global", serverAttribute);
					} catch (Exception e) {
						throw internalServerError("DictionaryComparator>> Unable to drop attribute " + attribute.getKey(), e);
					}
					final Set<IPLMDictionaryJsonImpact> dropped = EnumSet.of(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);
					record("Attribute." + name + "." + attribute.getKey(), dropped);
					found.addAll(dropped);
				}
				output.add("Attributes", outAttributes);
			}

			recordEntity(nature, name, found);
			recordPackage(pkg, found);
			return output.build();
		}

		/**
		 * Handles server entities the incoming dictionary did not mention, in reverse of their
		 * server visiting order. Entities of packages not imported, and classification entities
		 * without full import, are forwarded unchanged. The others get delete MQL, are forwarded
		 * only when the delete generator returns true, and are recorded with both schema impacts.
		 */
		private void drop(String nature, Map<String, JsonObject> server) {
			final List<String> names = new ArrayList<>(server.keySet());
			Collections.reverse(names); // children first
			for (String name : names) {
				final JsonObject json = server.get(name);
				final String pkg = json.getString("Package", "");
				if (!importedPackages.contains(pkg)
						|| (pkg.equals("ClassificationDefaultPack") && !_dicoClassificationFullImport)) {
					forward(nature, name, json); // kept as is
					continue;
				}
				final JsonObjectBuilder output = _jsonFactory.createObjectBuilder(json);
				if (aggregatorFromDic(json, nature).generateMqlForJsonDelete(output, mqlCmd, json))
					forward(nature, name, output.build());
				final Set<IPLMDictionaryJsonImpact> found = EnumSet.of(IPLMDictionaryJsonImpact.DATABASE_SCHEMA,
						IPLMDictionaryJsonImpact.INDEX_SCHEMA);
				recordEntity(nature, name, found);
				recordPackage(pkg, found);
			}
		}

		@Override
		public void visitPackage(String name, JsonObject json) {
			// Removes the package from the leftovers so done does not forward it again.
			serverPackages.remove(name);
			downstream.visitPackage(name, json);
		}

		@Override
		public void visitType(String name, JsonObject json) {
			newScopes.visitType(name, json);
			downstream.visitType(name, compare("Type", name, json, serverTypes.remove(name)));
		}

		@Override
		public void visitRelationship(String name, JsonObject json) {
			newScopes.visitRelationship(name, json);
			downstream.visitRelationship(name, compare("Relationship", name, json, serverRelationships.remove(name)));
		}

		@Override
		public void visitInterface(String name, JsonObject json) {
			newScopes.visitInterface(name, json);
			downstream.visitInterface(name, compare("Interface", name, json, serverInterfaces.remove(name)));
		}

		@Override
		public void visitUniqueKey(String name, JsonObject json) {
			downstream.visitUniqueKey(name, compare("UniqueKey", name, json, serverUniqueKeys.remove(name)));
		}

		/**
		 * Leftovers are dropped unique keys first and types last, and the remaining server
		 * packages are then forwarded, before the scopes are merged and the interface impacts
		 * recorded.
		 */
		@Override
		public U done(String lastModified) {
			// server entities left: dropped when their package is imported, else kept
			drop("UniqueKey", serverUniqueKeys);
			drop("Interface", serverInterfaces);
			drop("Relationship", serverRelationships);
			drop("Type", serverTypes);
			serverPackages.forEach(downstream::visitPackage);

			// an interface impacts the objects of its scopes, old or new
			final Map<String, Set<String>> scopes = new HashMap<>(oldScopes.done(lastModified));
			// Merging builds a new set so neither computer's sets are modified.
			newScopes.done(lastModified).forEach((k, v) -> scopes.merge(k, v, (a, b) -> {
				final Set<String> all = new HashSet<>(a);
				all.addAll(b);
				return all;
			}));
			// An interface's impacts go to TypeInterface when it has type scopes or no
			// relationship scope, and to RelationshipInterface when it has relationship scopes, so
			// with both kinds both keys get them. Example: scopes only on relationships record
			// RelationshipInterface.I alone.
			interfaceImpacts.forEach((name, found) -> {
				final boolean onRelationships = !scopes.getOrDefault("ScopeRelationshipsInterface." + name, Collections.emptySet()).isEmpty();
				if (!onRelationships || !scopes.getOrDefault("ScopeTypesInterface." + name, Collections.emptySet()).isEmpty())
					record("TypeInterface." + name, found);
				if (onRelationships)
					record("RelationshipInterface." + name, found);
			});
			return downstream.done(lastModified);
		}
	}

	/**
	 * Builds a DMS export under the session lock. The tenant dictionary is dispatched through
	 * updateDictionary with an exporter that merges overrides from iDelta, gathers translations,
	 * sets DMS statuses and evaluates impacts against the reference dictionary, while
	 * dicoFullGenerator receives the unmerged JSON. oDataExported gets DMSExport, the hash-stamped
	 * archive; DMSSignOff, the upgrade summary; and DMSReference, the dictionary updateDictionary
	 * returns.
	 */
	public void exportData(final Collection<String> iDeltaPackages, final JsonObject iDelta,
			final Map<String, JsonObject> oDataExported, final boolean iSkipDMSUpdate)
			throws IPLMDictionaryJsonException, MatrixException, IOException {
		try (TenantAwareLock $ = lockSession("EXPORT_SCHEMA")) {
			final Collection<String> changedPackages = new HashSet<>();
			final StringBuilder mqlCmd = new StringBuilder();
			final Map<String, JsonObject> overrideDefs;
			// collect the definitions given in iDelta by kind and name
			overrideDefs = IPLMDictionaryJsonVisitor.dispatch(null, iDelta,
					new IPLMDictionaryJsonVisitor<Map<String, JsonObject>>() {
						// Keys are "Kind.name", e.g. Type.Part; a later definition of the same key
						// replaces an earlier one.
						Map<String, JsonObject> overrideDefs = new HashMap<>();

						@Override
						public void visitPackage(String name, JsonObject json) {
							overrideDefs.put("Package."+name, json);
						}

						@Override
						public void visitType(String name, JsonObject json) {
							overrideDefs.put("Type."+name, json);
						}

						@Override
						public void visitRelationship(String name, JsonObject json) {
							overrideDefs.put("Relationship."+name, json);
						}

						@Override
						public void visitInterface(String name, JsonObject json) {
							overrideDefs.put("Interface."+name, json);
						}

						@Override
						public void visitUniqueKey(String name, JsonObject json) {
							overrideDefs.put("UniqueKey."+name, json);
						}

						@Override
						public Map<String, JsonObject> done(String lastModified) {
							return overrideDefs;
						}
					});

			final IPLMDictionaryJsonVisitor<JsonObjectBuilder> dicoFullGenerator;
			dicoFullGenerator = IPLMDictionaryJsonVisitor.dictionaryGenerator(this._jsonFactory,
					true);

			final IPLMDictionaryJsonVisitor<JsonObjectBuilder> dicoExporter;
			dicoExporter = new IPLMDictionaryJsonVisitor<JsonObjectBuilder>() {
				final String tenantID = IPLMDictionary.getContextTenantID(_context);
				final String timestamp = getDynamicDictionaryTimeStamp();
				// The REFERENCE dictionary carries the previous export's TargetSignOff and
				// TargetImpacts; they are parsed into mutable maps that done may reset or extend.
				final JsonObject referenceDico = getDictionary(true, "REFERENCE", timestamp);
				final Map<String, Long> referenceSignOff = IPLMDictionaryJsonImpact.parsePopulation(new HashMap<String, Long>(), referenceDico.getJsonObject("TargetSignOff"));
				final SortedMap<String, Set<IPLMDictionaryJsonImpact>> referenceImpacts = IPLMDictionaryJsonImpact.parseImpacts(new TreeMap<>(),
						referenceDico.getJsonObject("TargetImpacts"));

				// prepare computation of impacts and signoffs
				final IPLMDictionaryJsonVisitor<Map<String, JsonObject>> nlsGenerator = dictionaryNlsExtractor(true,
						"CUSTO", timestamp, IPLMDictionaryJsonifier.NLS_KEYS);

				// prepare new dico filter
				final IPLMDictionaryJsonVisitor<JsonObjectBuilder> dicoGenerator = dmsStatusUpdater(new StringBuilder(),
						new ArrayList<>(), IPLMDictionaryJsonVisitor.dictionaryGenerator(_jsonFactory, false));

				final IPLMDictionaryJsonVisitor<SortedMap<String, Set<IPLMDictionaryJsonImpact>>> dicoEvaluator;

				{
					// The evaluator's MQL and icons go to throwaway collectors, since only its
					// impacts are used. It is primed with OOTB, then with the reference dictionary
					// as the server side, so the exported entities visited next are compared with
					// the last reference.
					final SortedMap<String, Set<IPLMDictionaryJsonImpact>> evaluatedImpacts = new TreeMap<>();
					final StringBuilder evaluatorCmd = new StringBuilder();
					final List<JsonObject> evaluatorIcons = new ArrayList<>();
					final IPLMDictionaryJsonVisitor<IPLMDictionaryJsonVisitor<IPLMDictionaryJsonVisitor<SortedMap<String, Set<IPLMDictionaryJsonImpact>>>>> gDicoComparator = dictionaryComparator(
							evaluatedImpacts, evaluatorCmd, evaluatorIcons::add, null,
							new IPLMDictionaryJsonVisitor<SortedMap<String, Set<IPLMDictionaryJsonImpact>>>() {
								@Override
								public SortedMap<String, Set<IPLMDictionaryJsonImpact>> done(String lastModified) {
									return evaluatedImpacts;
								}
							});
					final IPLMDictionaryJsonVisitor<IPLMDictionaryJsonVisitor<SortedMap<String, Set<IPLMDictionaryJsonImpact>>>> gDicoComparator2;
					gDicoComparator2 = dispatchDictionary(true, "OOTB", null, gDicoComparator);
					this.dicoEvaluator = IPLMDictionaryJsonVisitor.dispatch(timestamp, referenceDico, gDicoComparator2);
				}

				// Overlays the override's members on the entity JSON, the override winning on each
				// key; an entity without an override is returned as is.
				JsonObject mergeDefinitions(String kind, JsonObject json) {
					final JsonObject overrideDefn = overrideDefs.get(kind);
					if (overrideDefn == null)
						return json;
					final JsonObjectBuilder builder = _jsonFactory.createObjectBuilder(json);
					overrideDefn.forEach(builder::add);
					return builder.build();
				}

				@Override
				public void visitPackage(String name, JsonObject json) {
					JsonObject json2 = mergeDefinitions("Package."+name, json);
					nlsGenerator.visitPackage(name, json2);
					dicoGenerator.visitPackage(name, json2);
					dicoEvaluator.visitPackage(name, json2);
					dicoFullGenerator.visitPackage(name, json);
				}

				@Override
				public void visitType(String name, JsonObject json) {
					JsonObject json2 = mergeDefinitions("Type."+name, json);
					nlsGenerator.visitType(name, json2);
					dicoGenerator.visitType(name, json2);
					dicoEvaluator.visitType(name, json2);
					dicoFullGenerator.visitType(name, json);
				}

				@Override
				public void visitInterface(String name, JsonObject json) {
					JsonObject json2 = mergeDefinitions("Interface."+name, json);
					nlsGenerator.visitInterface(name, json2);
					dicoGenerator.visitInterface(name, json2);
					dicoEvaluator.visitInterface(name, json2);
					dicoFullGenerator.visitInterface(name, json);
				}

				@Override
				public void visitRelationship(String name, JsonObject json) {
					JsonObject json2 = mergeDefinitions("Relationship."+name, json);
					nlsGenerator.visitRelationship(name, json2);
					dicoGenerator.visitRelationship(name, json2);
					dicoEvaluator.visitRelationship(name, json2);
					dicoFullGenerator.visitRelationship(name, json);
				}

				@Override
				public void visitUniqueKey(String name, JsonObject json) {
					JsonObject json2 = mergeDefinitions("UniqueKey."+name, json);
					nlsGenerator.visitUniqueKey(name, json2);
					dicoGenerator.visitUniqueKey(name, json2);
					dicoEvaluator.visitUniqueKey(name, json2);
					dicoFullGenerator.visitUniqueKey(name, json);
				}

				@Override
				public JsonObjectBuilder done(String timeStamp) {
					// The upgrades required by this export, minus those the reference already
					// required, decide whether the previous sign-off still holds.
					final SortedMap<String, Set<IPLMDictionaryJsonImpact>> impacts = dicoEvaluator.done(timeStamp);
					/*
					 * Upgrades required by the new dictionary
					 */
					Set<String> upgradeSingle1 = IPLMDictionaryJsonImpact.evaluateImpacts(impacts, null,
							IPLMDictionaryJsonImpact.DATABASE_UPGRADE, IPLMDictionaryJsonImpact.ATTRGROUP_UPGRADE,
							IPLMDictionaryJsonImpact.INDEX_UPGRADE).collect(Collectors.toSet());
					/* remove serverside upgrade */
					upgradeSingle1.removeAll(IPLMDictionaryJsonImpact
							.evaluateImpacts(referenceImpacts, null, IPLMDictionaryJsonImpact.DATABASE_UPGRADE,
									IPLMDictionaryJsonImpact.ATTRGROUP_UPGRADE, IPLMDictionaryJsonImpact.INDEX_UPGRADE)
							.collect(Collectors.toSet()));

					// new upgrades: the reference sign-off is reset
					if (!upgradeSingle1.isEmpty()) {
						// A new upgrade invalidates the previous sign-off: both reference maps are
						// emptied before the new impacts are merged in.
						referenceImpacts.clear();
						referenceSignOff.clear();
					}

					IPLMDictionaryJsonImpact.mergeImpacts(referenceImpacts, impacts);

					// A PopulationSignOff number in an override sets that entity's sign-off
					// target, keyed like the overrides, e.g. Type.Part.
					for (Map.Entry<String, JsonObject> e : overrideDefs.entrySet()) {
						JsonNumber num = e.getValue().getJsonNumber("PopulationSignOff");
						if (num != null)
							referenceSignOff.put(e.getKey(), num.longValue());
					}

					final JsonObject jsonImpacts = IPLMDictionaryJsonImpact.jsonify(_jsonFactory, impacts);

					final JsonObject exportImpacts = IPLMDictionaryJsonImpact.jsonify(_jsonFactory, referenceImpacts);

					final JsonObject exportSignOff = IPLMDictionaryJsonImpact.jsonify(_jsonFactory, referenceSignOff);

					// prepare export
					try {
						// prepare dictionary data to be unique
						final JsonObjectBuilder dico = _jsonFactory.createObjectBuilder();
						dico.add("Dictionary", dicoGenerator.done(timeStamp));
						for (Map.Entry<String, JsonObject> e : nlsGenerator.done(timeStamp).entrySet()) {
							dico.add("DictionaryNLS_" + e.getKey(), e.getValue());
						}

						// prepare unique identifier for export archive
						final JsonObject exportDico = dico.build();
						final String daversion = getCurrentVersion();
						final String daorigin = onPROD() ? "PROD" : "DEV";
						// importData recomputes the hashes of the version, origin and dictionary
						// and compares them with ExportVersionID, OriginID and DictionaryID, so an
						// edited archive is refused.
						final String dicoId = IPLMDictionaryStringUtilities.hashToStampedKey(exportDico.toString());
						final String verId = IPLMDictionaryStringUtilities.hashToStampedKey(daversion);
						final String oriId = IPLMDictionaryStringUtilities.hashToStampedKey(daorigin);
						final String tgtId = IPLMDictionaryStringUtilities.hashToStampedKey(
								exportImpacts.toString() + exportSignOff.toString());

						// prepare export
						final JsonObjectBuilder myexport = _jsonFactory.createObjectBuilder();
						myexport.add("ExportVersion", daversion);
						myexport.add("ExportVersionID", verId);
						myexport.add("ExportImpacts", jsonImpacts);
						myexport.add("TargetImpacts", exportImpacts);
						myexport.add("TargetSignOff", exportSignOff);
						myexport.add("TargetID", tgtId);
						myexport.add("Origin", daorigin);
						myexport.add("OriginID", oriId);
						// The key has the form Dictionary_<tenant>_<timestamp>_CusSvr, which
						// importData finds with a pattern that needs a numeric timestamp.
						myexport.add(_fileNamePrefix + tenantID + "_" + timeStamp + "_" + "CusSvr", exportDico);
						myexport.add("DictionaryID", dicoId);

						// export
						oDataExported.put("DMSExport", myexport.build());
					} catch (Exception e1) {
						// done declares no checked exception, so hashing errors are rethrown
						// unchecked.
						throw new RuntimeException(e1);
					}
					// compute upgrade count to know it was agreed
					long upgradeCount = -1;
					// upgradeCount stays -1 when there are no sign-off targets or the evaluation
					// throws.
					if (!referenceSignOff.isEmpty()) {
						try {
							upgradeCount = IPLMDictionaryJsonImpact.evaluateImpactCount(referenceImpacts,
									referenceSignOff::get, IPLMDictionaryJsonImpact.DATABASE_UPGRADE,
									IPLMDictionaryJsonImpact.ATTRGROUP_UPGRADE, IPLMDictionaryJsonImpact.INDEX_UPGRADE);
						} catch (Throwable e) {
							logger.trace("Unable to predict upgrade cost", e);
						}
					}

					// create signoff for the user
					oDataExported.put("DMSSignOff",
							_jsonFactory.createObjectBuilder().add("upgrade", !upgradeSingle1.isEmpty())
									.add("upgradeCost", upgradeCount)
									.add("impacts", IPLMDictionaryJsonImpact.jsonify(_jsonFactory, referenceImpacts))
									.add("targets", IPLMDictionaryJsonImpact.jsonify(_jsonFactory, referenceSignOff))
									.build());

					// return delta dico with target impacts and signoff included
					return dicoFullGenerator.done(timeStamp)//
							.add("TargetImpacts", IPLMDictionaryJsonImpact.jsonify(_jsonFactory, referenceImpacts))
							.add("TargetSignOff", IPLMDictionaryJsonImpact.jsonify(_jsonFactory, referenceSignOff));
				}

			};

			// DMS statuses are updated only when not skipped and enabled, and only for DMS
			// packages; the statements and changed packages go to updateDictionary.
			final IPLMDictionaryJsonVisitor<JsonObjectBuilder> dicoJsonGenerator = !iSkipDMSUpdate
					&& dmsStatusEnabled()
							? IPLMDictionaryJsonVisitor.splitPackages(_mapDMSPackages.keySet(),
									dmsStatusUpdater(mqlCmd, changedPackages, dicoExporter), dicoExporter, dicoExporter)
							: dicoExporter;
			// create delta on FULL data
			final IPLMDictionaryJsonVisitor<JsonObjectBuilder> dicoDeltaGenerator;
			dicoDeltaGenerator = IPLMDictionaryJsonVisitor.splitPackages(iDeltaPackages, dicoJsonGenerator,
					dicoFullGenerator, dicoJsonGenerator);

			// exportDic with full or delta content
			oDataExported.put("DMSReference", updateDictionary("exportData", mqlCmd, changedPackages,
					Collections.<JsonObject>emptyList(), null, dicoDeltaGenerator));
		}
	}

	/**
	 * Validates and unpacks an archive made by exportData, then, under the session lock, compares
	 * the imported dictionary with the server one through dictionaryComparator inside
	 * updateDictionary. MQL, icons and translations are applied only when the predicted upgrade
	 * count stays within iMaxUpgradeOperationCount. On rejection nothing is committed and the
	 * evaluated impacts are still returned.
	 */
	public SortedMap<String, Set<IPLMDictionaryJsonImpact>> importData(final Map<String, JsonObject> iDataToImport,
			final Function<String, Long> iDatabasePopulationCount, final Map<String, Long> oPackagePopulationCount,
			final Long iMaxUpgradeOperationCount)
			throws IPLMDictionaryJsonException, MatrixException, IOException {
		// prepare input
		SortedMap<String, Set<IPLMDictionaryJsonImpact>> impacts = new TreeMap<>();
		JsonObject jsonDicImport = null;
		Map<String, JsonObject> iJsonNlsImport = new HashMap<>();
		String origin = null;
		{
			// get signoff readable by the user
			final JsonObject exportSignOff = iDataToImport.get("DMSSignOff");
			if (exportSignOff != null) {
				// The sign-off's targets fill oPackagePopulationCount for the caller.
				IPLMDictionaryJsonImpact.parseImpacts(impacts, exportSignOff.getJsonObject("impacts"));
				IPLMDictionaryJsonImpact.parsePopulation(oPackagePopulationCount,
						exportSignOff.getJsonObject("targets"));
			}

			final JsonObject exportDico = iDataToImport.get("DMSExport");
			if (exportDico != null) {
				String daversion = exportDico.getString("ExportVersion");
				// The archive must come from this release or an earlier one, and each ID must
				// match the hash of its value.
				checkImportedVersion(daversion, getCurrentVersion());
				checkHash(daversion, exportDico.getString("ExportVersionID"), "Invalid version ID");
				origin = (exportDico.getString("Origin"));
				checkHash(origin, exportDico.getString("OriginID"), "Invalid Origin ID");
				if (origin == null || origin.isEmpty())
					throw badRequest("Invalid IP Schema archive - Export Origin is missing.");
			}

			if (exportDico != null) {
				for (Map.Entry<String, JsonValue> entry : exportDico.entrySet()) {
					// Only the first key matching the stamped dictionary name is used. Its members
					// named DictionaryNLS_<lang> are split out by language, with zh_CN renamed zh;
					// e.g. DictionaryNLS_fr is stored under fr.
					if (!entry.getKey().matches("^Dictionary_.*_[0-9]+_CusSvr$")) {
						logger.trace("importData>>: Invalid JSON key: {}", entry.getKey());
						continue;
					}
					jsonDicImport = (JsonObject) entry.getValue();
					checkHash(jsonDicImport.toString(), exportDico.getString("DictionaryID"),
							"Invalid dictionary ID");
					for (Map.Entry<String, JsonValue> entry1 : jsonDicImport.entrySet()) {
						String lang = entry1.getKey().replaceFirst("^DictionaryNLS_", "")
								.replaceAll("^zh_CN$", "zh");
						if (!lang.equals(entry1.getKey())) {
							iJsonNlsImport.put(lang, (JsonObject) entry1.getValue());
						}
					}
					break;
				}
			}

			if (jsonDicImport == null || jsonDicImport.isEmpty() || origin == null)
				throw badRequest("Invalid IP Schema archive - Dictionary is missing.");
		}

		final SortedMap<String, Set<IPLMDictionaryJsonImpact>> impactedAdminObjects = new TreeMap<>();
		final JsonObject dictionaryToImport = jsonDicImport;
		try (IPLMDictionaryJson.TenantAwareLock $ = lockSession("IMPORT_SCHEMA")) {
			logger.info("importData>> Run import");
			setImportOrigin(origin);
			try {
				final StringBuilder mqlCmd = new StringBuilder();
				final List<JsonObject> icons = new ArrayList<>();
				final IPLMDictionaryResourcesUpdater.Transaction<Map<String, Properties>> transaction;
				transaction = newNlsTransaction();
				try {
					// The packages to stamp are taken from the Package entries of
					// impactedAdminObjects with schema impacts.
					updateDictionary("importData", mqlCmd,
							IPLMDictionaryJsonImpact.impactSet(impactedAdminObjects, "Package",
									IPLMDictionaryJsonImpact.DATABASE_SCHEMA, IPLMDictionaryJsonImpact.INDEX_SCHEMA),
							icons, transaction, new IPLMDictionaryJsonVisitor<JsonObjectBuilder>() {
								final IPLMDictionaryJsonVisitor<JsonObjectBuilder> dicoGenerator = IPLMDictionaryJsonVisitor
										.dictionaryGenerator(_jsonFactory, true);
								final IPLMDictionaryJsonVisitor<IPLMDictionaryJsonVisitor<IPLMDictionaryJsonVisitor<JsonObjectBuilder>>> comparator = dictionaryComparator(
										impactedAdminObjects, mqlCmd, icons::add, this::importNLS, dicoGenerator);
								final IPLMDictionaryJsonVisitor<IPLMDictionaryJsonVisitor<JsonObjectBuilder>> comparator2 = dispatchDictionary(
										true, "OOTB", null, comparator);

								// Registers one translation with the transaction, taking each
								// language's value from the imported NLS: a string is used, JSON
								// null is passed as null, and a missing language or key throws
								// NoSuchElementException in the callback. Returns true when add
								// reports at least one entry.
								final boolean importNLS(String nlsName, String nlsItem) {
									return transaction.add(nlsName, nlsItem, (lang, oldValue) -> {
										final JsonObject json = iJsonNlsImport.get(lang);
										if (json == null)
											throw new NoSuchElementException();
										JsonValue jsonVal = json.get(nlsName + "." + nlsItem);
										if (jsonVal != null && jsonVal.getValueType() == JsonValue.ValueType.STRING)
											return ((JsonString) jsonVal).getString();
										if (jsonVal != null && jsonVal.getValueType() == JsonValue.ValueType.NULL)
											return null;
										throw new NoSuchElementException();
									}) > 0;
								}

								@Override
								public void visitPackage(String name, JsonObject json) {
									comparator2.visitPackage(name, json);
								}

								@Override
								public void visitType(String name, JsonObject json) {
									comparator2.visitType(name, json);
								}

								@Override
								public void visitInterface(String name, JsonObject json) {
									comparator2.visitInterface(name, json);
								}

								@Override
								public void visitRelationship(String name, JsonObject json) {
									comparator2.visitRelationship(name, json);
								}

								@Override
								public void visitUniqueKey(String name, JsonObject json) {
									comparator2.visitUniqueKey(name, json);
								}

								@Override
								public JsonObjectBuilder done(String lastModified) {
									// update Server-side Json Object in memory
									final JsonObjectBuilder tenantDictionary;
									// The comparator's third stage receives the imported
									// dictionary; server entities it does not mention are dropped
									// or kept in its done.
									tenantDictionary = IPLMDictionaryJsonVisitor.dispatch(lastModified, dictionaryToImport,
											comparator2.done(lastModified));
									long upgradeCount = IPLMDictionaryJsonImpact.evaluateImpactCount(impactedAdminObjects,
											iDatabasePopulationCount, IPLMDictionaryJsonImpact.DATABASE_UPGRADE,
											IPLMDictionaryJsonImpact.ATTRGROUP_UPGRADE,
											IPLMDictionaryJsonImpact.INDEX_UPGRADE);
									// The count weighs the upgrade impacts with
									// iDatabasePopulationCount; above the limit, InvalidSignOff
									// stops updateDictionary while it prepares the dictionary,
									// before translations, icons or MQL are committed.
									if (upgradeCount > iMaxUpgradeOperationCount) {
										logger.info(
												"importData>> Import operation rejected: upgrade operation count {} > {}",
												upgradeCount, iMaxUpgradeOperationCount);
										throw new InvalidSignOff();
									}
									return tenantDictionary;
								}
							});
				} catch (InvalidSignOff e) {
					// import rejected: the evaluated impacts are returned
				} 
			} finally {
				// Cleared in finally so isImporting() is false after the call, whatever its
				// outcome.
				setImportOrigin(null);
			}
		}
		return impactedAdminObjects;
	}

	/**
	 * Unchecked so it can leave visitor methods that declare no checked exception; importData
	 * catches it to return the impacts.
	 */
	private static class InvalidSignOff extends RuntimeException {
	}


	/**
	 * Same cache-then-lock pattern as getDictionary for one language: the file is read if present;
	 * otherwise, under the tenant lock, it is checked again and else generated by dispatching the
	 * dictionary through dictionaryNlsGenerator fed with that language's current resource page,
	 * wrapped under DictionaryNLS and written when a path exists.
	 */
	private JsonObject getDictionaryNLS(final boolean rebuild, final String dictionary, final String iStamp,final String language) throws IOException, IPLMDictionaryJsonException, MatrixException {
		JsonObject object = null;
		Path dicoPath = getDictionaryPathNLS(dictionary, language, iStamp);
		if (dicoPath != null && Files.exists(dicoPath)) {
			object = getJsonObjectFromFile(dicoPath);
		} else {
			try (TenantAwareLock $ = lock("NLSRELOAD_"+language.toUpperCase(Locale.ROOT)+"_"+dictionary)) {
				if (dicoPath != null && Files.exists(dicoPath)) {
					object = getJsonObjectFromFile(dicoPath);
				} else {
					// Generate Dico NLS
					object = dispatchDictionary(rebuild, dictionary, iStamp,
							dictionaryNlsGenerator(Collections.singletonMap(language,
									IPLMDictionaryResourcesUpdater.UpgradeNlsPage(this._context, Collections.emptyMap(), language))))
													.get(language);
					if (object == null) {
						throw internalServerError(_msgPrefix + ">>ERROR<<" + " Cannot provide the Json object of NLS Dictionary.");
					}

					// wrap only after loading
					object = _jsonFactory.createObjectBuilder().add("DictionaryNLS", object).build();

					if (dicoPath != null) {
						JsonUtilities.writeToJsonFile(this._jsonProvider, dicoPath, object, _dicoCacheIndentation);
					}
				}
			}
		}

		return object;
	}

	public String getDynamicDictionaryTimeStamp() throws MatrixException {
		return PLMDictionaryManager.getDynamicDictionaryTimeStamp(this._context);
	}

	/**
	 * Each call opens a new translation transaction over all NLS languages; updateDictionary
	 * commits it.
	 */
	public IPLMDictionaryResourcesUpdater.Transaction<Map<String, Properties>> newNlsTransaction() throws MatrixException {
		final IPLMDictionaryPublicResourceItf updater;
		updater = this._dictionary.getResourcesUpdater(this._context);
		return IPLMDictionaryResourcesUpdater.newTransaction(IPLMDictionaryJsonifier.NLS_KEYS, this._context, updater);
	}

	/**
	 * Merges the icons of one type: per icon key, the old value comes from previousTypeIcons,
	 * fetched when null, or from the server definition, and the new value from the incoming JSON.
	 * Equal values are kept; a new value over 5465 characters is refused and the old one kept; a
	 * differing non-empty new value replaces the old one; an empty new value leaves the key out.
	 * Returns the merged object only when some key changed, else null.
	 */
	protected JsonObject updateIcons(JsonObject previousTypeIcons, JsonObject newIconDefinition, JsonObject existingIconDefinition) throws MatrixException {
		boolean modified = false;
		String aggregator = IPLMDictionaryJsonObject.getJsonString("Name", null, newIconDefinition, existingIconDefinition);
		String nature = IPLMDictionaryJsonObject.getJsonString("Nature", null, newIconDefinition, existingIconDefinition);
		if (previousTypeIcons == null)
			previousTypeIcons = getTypeIconsEncoded(aggregator);
		// Type defaults to the nature in lower case plus the name, e.g. type_Part, unless the
		// previous icons give one.
		String defaultType = nature.toLowerCase(Locale.ROOT) + "_" + aggregator;
		defaultType = IPLMDictionaryJsonObject.getJsonString("Type", defaultType, previousTypeIcons);
		String defaultIcon18 = IPLMDictionaryJsonObject.getJsonString("IconName", aggregator, newIconDefinition, previousTypeIcons, existingIconDefinition);
		// The suffix is stripped and added back, so a name given with or without .png ends with
		// one .png.
		defaultIcon18 = defaultIcon18.replaceAll(".png$", "");

		final JsonObjectBuilder updatedIcons = _jsonFactory.createObjectBuilder();
		updatedIcons.add("Type", defaultType);
		updatedIcons.add("IconName", defaultIcon18 +".png");
		for (int i = 0; i < IPLMDictionaryJsonifier.ICON_KEYS.length; ++i) {
			final String oldIcons = IPLMDictionaryJsonObject.getJsonString(IPLMDictionaryJsonifier.ICON_KEYS[i], "", previousTypeIcons, existingIconDefinition);
			final String newIcons = IPLMDictionaryJsonObject.getJsonString(IPLMDictionaryJsonifier.ICON_KEYS[i], "", newIconDefinition);
			if (oldIcons.equals(newIcons)) {
				if (!oldIcons.isEmpty()) {
					logger.trace("updateIcons>> Keep {} icon for {}: {}", IPLMDictionaryJsonifier.ICON_KEYS[i], aggregator, oldIcons);
					updatedIcons.add(IPLMDictionaryJsonifier.ICON_KEYS[i], oldIcons);
				}
			} else if (newIcons.length() > 5465) { // encoded size limit of a 4KB icon
				logger.info("updateIcons>> Invalid {} size for {} (greated than 4KB)...", IPLMDictionaryJsonifier.ICON_KEYS[i], aggregator);
				if (!oldIcons.isEmpty()) {
					logger.trace("updateIcons>> Ignore new {} icon for {}: {}", IPLMDictionaryJsonifier.ICON_KEYS[i], aggregator,
							oldIcons);
					updatedIcons.add(IPLMDictionaryJsonifier.ICON_KEYS[i], oldIcons);
				}
			} else if (!newIcons.isEmpty()) {
				logger.trace("updateIcons>> Define new {} icon for {}: {} - {}", IPLMDictionaryJsonifier.ICON_KEYS[i], aggregator, newIcons, oldIcons);
				updatedIcons.add(IPLMDictionaryJsonifier.ICON_KEYS[i], newIcons);
				modified = true;
			}
		}
		return modified ? updatedIcons.build() : null;
	}

	/**
	 * Stores each icon object separately; a failure is logged and skipped, so the returned count
	 * covers only successful updates.
	 */
	protected int setTypeIconsEncoded(final Collection<JsonObject> iTypeIcons) {
		int typeIconsUpdated = 0;
		final StringWriter serializedIcons = new StringWriter();
		for (final JsonObject oAdminObject : iTypeIcons) {
			try (final JsonWriter builder = Json.createWriter(serializedIcons)) {
				logger.trace("updateIcons>> Icon updating starting for {}...", oAdminObject);
				builder.write(oAdminObject);
				// update icons
				UINavigatorUtil.setTypeIconsEncoded(_context, serializedIcons.toString());
				// The StringWriter is reused: closing a StringWriter has no effect, and emptying
				// its buffer keeps each store to one object.
				serializedIcons.getBuffer().setLength(0);
				typeIconsUpdated++;
			} catch (Exception e) {
				logger.error("updateIcons>> Error while updating icons for {}", oAdminObject, e);
			} finally {
				logger.trace("updateIcons>> icon updating done for {}", oAdminObject);
			}
		}
		return typeIconsUpdated;
	}

	/**
	 * Reads the type's current encoded icons as JSON; any failure, including unparsable text, is
	 * logged and gives null.
	 */
	protected JsonObject getTypeIconsEncoded(String aggregator) throws MatrixException {
		JsonObject previousTypeIcons = null;
		try {
			timerStarts("ICONS");
			logger.trace("updateIcons>> Icon extracting starting for {}...", aggregator);
			String oldTypeIcons = UINavigatorUtil.getTypeIconsEncoded(_context, aggregator);
			try (JsonReader reader = this._jsonProvider.createReader(new StringReader(oldTypeIcons))) {
				previousTypeIcons = reader.readObject();
			}
		} catch (Exception e) {
			logger.error("updateIcons>> Error while extracting icons for {}", aggregator, e);
		} finally {
			timerStops("ICONS");
			logger.trace("updateIcons>> Icon extracting done for {}", aggregator);
		}
		return previousTypeIcons;
	}

	/**
	 * A null modeler is returned without a commit; a commit failure is logged and rethrown.
	 */
	protected ConfigModeler commitConfigModeler(ConfigModeler iConfigModeler) throws MatrixException {
		if (iConfigModeler != null)
			try {
				timerStarts("CONFIGXML");
				logger.info("Commiting custom config.xml started");
				iConfigModeler.commitCustomToDB(_context, false);
			} catch (MatrixException e) {
				logger.error("Commiting custom config.xml failed", e);
				throw e;
			} finally {
				String elapsedTime = timerStops("CONFIGXML");
				logger.info("Commiting custom config.xml ended - {}", elapsedTime);
			}

		return iConfigModeler;
	}

	/**
	 * Builds a fresh config modeler, fills it from the MERGE dictionary for the delta packages and
	 * commits it; a false commit result is only logged.
	 */
	public ConfigModeler updateIndex(final Collection<String> iDelta) throws Exception {
		try {
			timerStarts("CONFIGXML");
			logger.info("Generating custom config.xml...");
			final ConfigModeler newIDXConfig = IPLMDictionaryJsonConfigXmlifier.newConfigModeler(this._context);
			final ConfigModeler mergeIDXConfig = this.updateConfigModeler(iDelta, newIDXConfig);
			logger.info("Commiting custom config.xml...");
			if (!mergeIDXConfig.commitCustomToDB(this._context, false)) {
				logger.error("Commiting custom config.xml not run!!");
			}
			return mergeIDXConfig;
		} catch (MatrixException e) {
			logger.error("Config.xml Generation failure", e);
			throw e;
		} finally {
			String timer = timerStops("CONFIGXML");
			logger.info("Config.xml Generation done! - {}", timer);
		}
	}

	/**
	 * A null or empty package list means all DMS packages. The MERGE dictionary is built if
	 * needed, only the chosen packages reach the xmlifier, and the dispatch returns its result.
	 */
	public ConfigModeler updateConfigModeler(final Collection<String> iPackages, ConfigModeler iConfigModeler)
			throws Exception {
		IPLMDictionaryJsonConfigXmlifier iXmlifier = new IPLMDictionaryJsonConfigXmlifier(iConfigModeler, context().getTenant());
		final Collection<String> packages = iPackages == null || iPackages.isEmpty()
				? java.util.Collections.unmodifiableSet(_mapDMSPackages.keySet())
				: iPackages;
		return dispatchDictionary(true, "MERGE", getDynamicDictionaryTimeStamp(),
				IPLMDictionaryJsonVisitor.filterPackages(packages, iXmlifier));
	}

	/**
	 * Runs an MQL script through the runCommand method of the emxPLMDictionaryProgram JPO inside a
	 * transaction, starting one when none is active. A missing prefix or command returns false
	 * before any transaction. An error aborts and throws; otherwise the transaction is committed
	 * and true returned when iCommit is set, or aborted with false returned when not.
	 */
	private boolean runCommand(String iFilePrefix, String mqlCmd, String iTimeStamp, boolean iCommit)
			throws IPLMDictionaryJsonException, MatrixException {
		if (iFilePrefix == null || iFilePrefix.isEmpty() || mqlCmd == null || mqlCmd.isEmpty()) {
			logger.trace("<<runCommand>> missing file prefix ({}) or mql command ({})", iFilePrefix, mqlCmd);
			return false;
		}

		IPLMDictionaryJsonException iException = null;

		if (!this._context.isTransactionActive()) {
			logger.trace("<<runCommand>> start transaction for command {}/{}", iFilePrefix, iTimeStamp);
			this._context.start(true);
		}

		try {
			timerStarts("MQL");

			// MQL Execution with PUSHCONTEXT
			try {
				Map<String, Object> hmArgs_in = new HashMap<String, Object>();
				hmArgs_in.put("mqlCmd", mqlCmd);
				hmArgs_in.put("filePrefix", iFilePrefix);
				// JPO.invoke takes packed arguments, so the command and prefix travel in one map
				// under mqlCmd and filePrefix.
				final String packedArgs[] = JPO.packArgs(hmArgs_in);

				// Detect error if any
				String errorMessage = (String) JPO.invoke(this._context, "emxPLMDictionaryProgram_mxJPO", null,
						"runCommand", packedArgs, String.class);

				// The JPO's returned text is handed to internalKernelError, and the check below
				// decides from that result whether to abort.
				iException = this.internalKernelError("<<runCommand>>: >>ERROR<< '" + errorMessage + "'",
						errorMessage);

			} catch (MatrixException e) {
				logger.error("<<runCommand>>: Kernel Exception", e);
				iException = this.internalKernelError(
						"<<runCommand>>: >>ERROR<< '" + e.getMessage() + "'", e.getMessage());
			}

			if (iException != null) {
				logger.trace("<<runCommand>> abort transaction for command {}/{} - kernel error", iFilePrefix,
						iTimeStamp, iException);
				this._context.abort();
				throw iException;
			} else if (!iCommit) {
				logger.trace("<<runCommand>> abort transaction for command {}/{} - as requested", iFilePrefix,
						iTimeStamp);
				this._context.abort();
				return false;
			} else {
				logger.trace("<<runCommand>> commit transaction for command {}/{}", iFilePrefix, iTimeStamp);
				this._context.commit();
				return true;
			}
		} finally {
			timerStops("MQL");
		}
	}

	/**
	 * Holds back unique keys marked ToEnable or ToRemove and passes everything else straight on.
	 * In done, each key to enable runs its own command: success forwards it without its state
	 * marker, failure moves it to the removal list. All keys to remove are then deleted in one
	 * command and not forwarded. On ODT the commands run but are aborted, so every enable counts
	 * as failed.
	 */
	private <T> IPLMDictionaryJsonVisitor<T> processUniqueKeys(final String iCommandName,
			final IPLMDictionaryJsonVisitor<T> iDownstream) {
		return new IPLMDictionaryJsonVisitor<T>() {
			final Map<String, JsonObject> ukToAdd = new LinkedHashMap<>();
			final Map<String, JsonObject> ukToDel = new LinkedHashMap<>();

			@Override
			public final void visitPackage(String name, JsonObject json) {
				iDownstream.visitPackage(name, json);
			}

			@Override
			public final void visitType(String name, JsonObject json) {
				iDownstream.visitType(name, json);
			}

			@Override
			public final void visitRelationship(String name, JsonObject json) {
				iDownstream.visitRelationship(name, json);
			}

			@Override
			public final void visitInterface(String name, JsonObject json) {
				iDownstream.visitInterface(name, json);
			}

			@Override
			public final void visitUniqueKey(String name, JsonObject json) {
				String state = json.getString("UniqueKeyState", "");
				if (Objects.equals(state, "ToEnable"))ukToAdd.put(name, json);
				else if (Objects.equals(state, "ToRemove"))ukToDel.put(name, json);
				else iDownstream.visitUniqueKey(name, json);

			}

			public T done(String iTimeStamp) {
				if (!ukToAdd.isEmpty()) {
					try {
						logger.trace("{}>>{}>> Enabling Uniquekeys started  ...", iCommandName, iTimeStamp);
						Iterator<Map.Entry<String, JsonObject>> it = ukToAdd.entrySet().iterator();
						Map.Entry<String, JsonObject> entry;
						// it.remove() after a failure leaves only the enabled keys in ukToAdd,
						// which the final log lists.
						while (it.hasNext() && (entry = it.next()) != null) {
							try {
								final StringBuilder updateCmd = new StringBuilder();
								updateCmd.append("escape enable uniquekey \"").append(IPLMDictionaryJsonObject.escapeMQL(entry.getKey()))
										.append("\";").append(_newline);
								if (runCommand("enableUniqueKeys" + entry.getKey().replaceAll("\\W+", "").replaceFirst("__\\w{32}$", ""),
										updateCmd.toString(), iTimeStamp, !IPLMDictionaryJson.this._onODT)) {
									iDownstream.visitUniqueKey(entry.getKey(), _jsonFactory.createObjectBuilder(entry.getValue())
											.remove("UniqueKeyState").build());
								} else {
									logger.error("{}>>{}>> Unable to enable UK {}", iCommandName, iTimeStamp, entry.getKey());
									ukToDel.put(entry.getKey(), entry.getValue());
									it.remove();
								}
							} catch (MatrixException | RuntimeException e) {
								logger.error("{}>>{}>> Unable to enable UK {}", iCommandName, iTimeStamp, entry.getKey(), e);
								ukToDel.put(entry.getKey(), entry.getValue());
								it.remove();
							}
						}
					} finally {
						logger.info("{}>>{}>> Enabling Uniquekeys '{}' done", iCommandName, iTimeStamp, ukToAdd.keySet());
					}
				}

				if (!ukToDel.isEmpty()) {
					try {
						logger.trace("{}>>{}>> Removing Uniquekeys started  ...", iCommandName, iTimeStamp);
						final StringBuilder updateCmd = new StringBuilder();
						for (String uniquekeyName : ukToDel.keySet()) {
							updateCmd.append("escape delete uniquekey \"")
									.append(IPLMDictionaryJsonObject.escapeMQL(uniquekeyName)).append("\";")
									.append(_newline);
						}
						if (!runCommand("deleteUniqueKeys" + iCommandName, updateCmd.toString(), iTimeStamp,
								!IPLMDictionaryJson.this._onODT)) {
							logger.error("{}>>{}>>WARNING<< Unable to delete UniqueKeys '{}'.", iCommandName, iTimeStamp,
									ukToDel.keySet());
						} else {
							logger.info("{}>>{}>> Removing Uniquekeys '{}' done", iCommandName, iTimeStamp, ukToDel.keySet());
						}
					} catch (MatrixException | RuntimeException e) {
						logger.error("{}>>{}>>WARNING<< Unable to delete UniqueKeys '{}'.", iCommandName, iTimeStamp,
								ukToDel.keySet());
					}
				}
				return iDownstream.done(iTimeStamp);
			}
		};
	}

	/**
	 * Versions starting with R and sorting after R420 as strings get the Xport_ prefix; others are
	 * returned unchanged, and a failure gives an empty string. Example: R421x becomes Xport_R421x,
	 * while R419x stays R419x.
	 */
	public String getCurrentVersion() {
		try {
			String version = PLMDictionaryManager.getDictionaryReleaseVersion(_context, "");
			if (version.startsWith("R") && version.compareTo("R420") > 0) {
				version = "Xport_" + version;
			}
			return version;
		} catch (Exception e) {
			logger.error("Unable to retrieve dictionary release version", e);
			return "";
		}
	}

	/**
	 * The imported version must be non-blank and start with Xport_. Both versions have V6B read as
	 * V6R and are cut at their first dot, then compared as strings; an imported version greater
	 * than the current one is refused. Example: Xport_R421x.3 against Xport_R421x.5 compares
	 * Xport_R421x with itself and passes.
	 */
	private void checkImportedVersion(String value, String daversion) throws IPLMDictionaryJsonException, MatrixException {
		if (value == null || value.isBlank() || daversion == null || daversion.isBlank())
			throw badRequest("<<checkImportedVersion>>: >>ERROR<<" + " Import version must not be null or empty.");
		if (!value.startsWith("Xport_"))
			throw badRequest(
					"<<checkImportedVersion>>: >>ERROR<< " + "Version (" + value + ") of Json dictionary is not valid.");
		// beta versions are compared as releases
		String current = daversion.replaceFirst("V6B", "V6R");
		if (current.indexOf(".") > 0)
			current = current.substring(0, current.indexOf("."));
		String imported = value.replaceFirst("V6B", "V6R");
		if (imported.indexOf(".") > 0)
			imported = imported.substring(0, imported.indexOf("."));

		if (imported.compareTo(current) > 0)
			throw badRequest("<<checkImportedVersion>>: >>ERROR<< " + "Version (" + value
					+ ") of Json dictionary  must be less or equal to the server current one (" + daversion + ").");
	}

	/**
	 * Recomputes the stamped hash of value and refuses the archive when it differs from the stored
	 * ID; a hash algorithm missing from the JVM becomes an internal error.
	 */
	private void checkHash(String value, String valueid, String errmsg) {
		String did;
		try {
			did = IPLMDictionaryStringUtilities.hashToStampedKey(value);
		} catch (NoSuchAlgorithmException e) {
			throw internalServerError(">>ERROR<< Unable to compute internal hash");
		}
		if (!did.equals(valueid))
			throw badRequest(">>ERROR<< " + errmsg + ", the dictionary should not be changed manually.");
	}

	/**
	 * Asks IPLMDicoUtils.canBeModified about the aggregator's nature and name, timed under
	 * CLOUDVIEW; an access or parsing failure becomes an internal server error rather than a false
	 * answer.
	 */
	public boolean canBeChanged(IPLMDictionaryJsonAggregator iAggregator) throws IPLMDictionaryJsonException {
		try {
			timerStarts("CLOUDVIEW");
			String _name = iAggregator._jsonObject.getString("Name");
			String _nature = iAggregator._jsonObject.getString("Nature");
			boolean canBeChanged = IPLMDicoUtils.canBeModified(this._context, _nature, _name, null);
			return canBeChanged;
		} catch (IOException | SAXException | ParserConfigurationException | MatrixException e) {
			throw internalServerError("<<canBeChanged>> can't access to FTS", e);
		} finally {
			timerStops("CLOUDVIEW");
		}
	}

	/**
	 * Returns the aggregator for chaining and throws forbidden when it cannot be changed.
	 */
	public IPLMDictionaryJsonAggregator checkCanBeChanged(IPLMDictionaryJsonAggregator iAggregator)
			throws IPLMDictionaryJsonException {
		if (canBeChanged(iAggregator) == false) {
			// throw an exception
			String _name = iAggregator._jsonObject.getString("Name");
			throw forbidden(">>ERROR<< Entity '" + iAggregator._jsonObject.getString("Nature") + "[" + _name + "]"
					+ "' cannot be deleted or modified"
					+ " because the threshold of related business objects is reached." + "\n");
		}
		return iAggregator;
	}

	/**
	 * Outside ODT, a null or empty package, or one neither in _mapDMSPackages nor starting with
	 * DICTest, is forbidden; DICTest_A passes, MyPack fails. aggregatorFromDic and
	 * aggregatorFromRef set _onODT before calling this, so an ODT request passes for any package.
	 */
	private void checkDMSUsage(String iPackage) throws IPLMDictionaryJsonException {
		if (!this._onODT && ((iPackage == null || iPackage.isEmpty())
				|| (!_mapDMSPackages.containsKey(iPackage) && !iPackage.startsWith("DICTest")))) {
			throw forbidden(">>ERROR<< It is forbidden to modify data structure out of the official tool provided.");
		}
	}

	/**
	 * close() is declared again without a throws clause, so try-with-resources on these locks
	 * needs no catch for Exception.
	 */
	interface TenantAwareLock extends AutoCloseable {
		public void close();
	}

	static {
		// Registered at class load only when enabled. For each updated tenant key, the part before
		// its last underscore is the tenant name, e.g. T1 from T1_123. A context is connected as
		// that tenant, the MERGE dictionary for the current timestamp is read or rebuilt, and
		// older cache files are removed. A failure is logged for that tenant and the loop goes on.
		if (_tenantUpdaterEnabled)
			PLMDictionaryTenantUpdater.addTenantUpdateListener(new PLMDictionaryTenantUpdateListener() {
				@Override
				public void tenantUpdateDone(PLMDictionaryTenantUpdateEvent iEvent) {
					for (final String computedTenant : iEvent.getUpdatedTenantsWithNewTS().keySet()) {
						try (final Context iContext = new Context("")) {
							final String tenantName = computedTenant.substring(0, computedTenant.lastIndexOf("_"));
							iContext.setPassword("");
							iContext.setUser(tenantName.equals(_mainTenantID) ? "" : "@@"+tenantName);
							iContext.connect();
							ContextUtil.pushContext(iContext);
							try {
								final IPLMDictionaryJson dicoApiTenant = new IPLMDictionaryJson(iContext);
								try {
									// A timer session wraps the work so its timings are logged
									// together at the end.
									dicoApiTenant.timerSessionStarts("TenantUpdater");
									dicoApiTenant.getDictionary(true, "MERGE", dicoApiTenant.getDynamicDictionaryTimeStamp());
									dicoApiTenant.deleteJsonFiles(tenantName, true);
								} finally {
									dicoApiTenant.timerSessionStops("TenantUpdater");
								}
							} finally {
								ContextUtil.popContext(iContext);
							}
						} catch (Exception e) {
							logger.error("tenantUpdateDone>> tenant {} not updated", computedTenant, e);
						}
					}
				}
			});
	}

	// List of predicate used by the 6W Vocabularies configration center
	private List<String> mList6WPredicateNames = null;

	/**
	 * The predicate names of all vocabularies are gathered on the first call and kept for the
	 * instance; each value must then be one of them, or a bad request is thrown.
	 */
	protected void checkImported6WPredicateValue(final String value) {
		if (this.mList6WPredicateNames == null) {
			try {
				timerStarts("PREDICATES");
				logger.info("checkImported6WPredicateValue>> Start extracting predicates");
				this.mList6WPredicateNames = new ArrayList<String>();
				// Get ALL predicates used in vocabulaires
				final Set<IVocabulary> allVocabularies;
				allVocabularies = VocabularyManager.getVocabularyAccess().getAllVocabularies(this._context);
				for (final IVocabulary vio : allVocabularies) {
					@SuppressWarnings("unchecked")
					final ArrayList<IVocabularyPredicate> vips = (ArrayList<IVocabularyPredicate>) vio.getPredicates(this._context);
					for (final IVocabularyPredicate vip : vips) {
						String name = vip.getURI(this._context).getShortIdentifier();
						logger.trace("Found SIXW predicate {}", name);
						this.mList6WPredicateNames.add(name);
					}
				}
			} finally {
				final String elapsedtime = timerStops("PREDICATES");
				logger.info("checkImported6WPredicateValue>> Predicates extracted - {}", elapsedtime);
			}

		}

		if (!this.mList6WPredicateNames.contains(value)) {
			throw badRequest(
					"<<ERROR>>: '" + value + "'" + " is not a valid value for SIXW predicate, or was not imported yet with the Vocabularies Configuration Center.");
		}
	}

	/**
	 * isBasic reads only the keys; every value is 1.
	 */
	private static final Map<String, Integer> _Basics = new HashMap<String, Integer>();
	static {
		_Basics.put("owner", 1);
		_Basics.put("project", 1);
		_Basics.put("revision", 1);
		_Basics.put("organization", 1);
		_Basics.put("originated", 1);
		_Basics.put("modified", 1);
		_Basics.put("reserved", 1);
		_Basics.put("reservedby", 1);
		_Basics.put("current", 1);
		_Basics.put("physicalid", 1);
		_Basics.put("logicalid", 1);
		_Basics.put("type", 1);
		_Basics.put("name", 1);
		_Basics.put("cestamp", 1);
		_Basics.put("updatestamp", 1);
		_Basics.put("description", 1);
		_Basics.put("locked", 1);
		_Basics.put("locker", 1);
		_Basics.put("revindex", 1);
		_Basics.put("majorid", 1);
		_Basics.put("isbestsofar", 1);
		_Basics.put("minorrevision", 1);
		_Basics.put("majorrevision", 1);
		_Basics.put("ispublished", 1);
		_Basics.put("versionid", 1);
		_Basics.put("majororder", 1);
		_Basics.put("minororder", 1);
		_Basics.put("policy", 1);
		_Basics.put("interface", 1);
	}

	static private Map<String, String> _mapKeys = new HashMap<String, String>();
	static {
		_mapKeys.put("Types", "1");
		_mapKeys.put("Relationships", "1");
		_mapKeys.put("Interfaces", "1");
	}

	/**
	 * Define the valid values of key dictionaries
	 */
	private static Map<String, Boolean> validDictionaries = new HashMap<String, Boolean>() {
		{
			{
				// The key set lists what getDictionary accepts; the value says whether the
				// dictionary is stored in and read from the program property, true only for OOTB
				// and REFERENCE.
				put("OOTB", true);
				put("CUSTO", false);
				put("REFERENCE", true);
				put("ALL", false);
				put("MERGE", false);
			}
		}
	};

}
