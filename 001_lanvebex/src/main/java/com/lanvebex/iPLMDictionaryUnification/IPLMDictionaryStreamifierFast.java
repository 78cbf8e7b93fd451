/*
 * Produces a tenant's dictionary XML stream by joining a PLMCORE section with one cached stream
 * per selected ER package, and also writes the key and environment streams. A TenantCache per
 * tenant tracks a current and an expected TenantState. When the database customization timestamp
 * changes, a new expected state is created, filled by listPackagesToStreamify from MQL package
 * listings, and then streamified. Each package's XML lives in a PackageStream shared through
 * packageRegistry, cached by a weak reference and on disk under the temp folder with an Adler32
 * check. Missing package streams are queued in processingQueue and generated by threads calling
 * buildDefinitionStream, whose writers notify waiting listeners on close.
 */
package com.lanvebex.iPLMDictionaryUnification;

import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryPackageItf;
import com.lanvebex.iPLMDictionaryUnification.util.IPLMDicoUtils;
import com.lanvebex.iPLMDictionaryUnification.util.JsonUtilities;
import com.lanvebex.plmdictionary.model.PLMDictionary;
import com.lanvebex.plmdictionary.model.PLMDictionaryManager;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.jsystem.util.Sys;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.Adler32;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import matrix.db.Context;
import matrix.util.MQLExecParams;
import matrix.util.MatrixException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class IPLMDictionaryStreamifierFast extends IPLMDictionaryStreamifier {

	/**
	 * Semicolon-separated package names that listPackagesToStreamify forces to be tenant-specific;
	 * null when the variable is unset.
	 */
	private final static String _sTenantSpecificPackages = com.matrixone.jsystem.util.Sys.getEnv("IPLMDictionaryStreamifierFastTenantSpecificPackages");
	/**
	 * True when the variable is absent; setting it, whatever its value, drops the Classification
	 * package from the selection.
	 */
	private final static boolean _bClassificationEnabled = com.matrixone.jsystem.util.Sys.getEnv("Dico_LoadLBCClassificationInterfaces") == null;
	/**
	 * Requires the variable to be set and non-empty; then OntologyModeler is added if the tenant
	 * has that package.
	 */
	private final static boolean _bOntologyModelerEnabled = Sys.getEnv("OntologyModeler") != null && !Sys.getEnv("OntologyModeler").isEmpty();
	private final static boolean _isDynamicDictionaryEnabled = !PLMDictionaryManager.dynamicDictionaryDisabled();
	/**
	 * String.valueOf turns a missing value into "null", which parses to false, so only a value of
	 * "true" in any letter case enables cloud mode.
	 */
	private final static boolean _bOnCloud = Boolean.parseBoolean(String.valueOf(Sys.getEnvEx("MX_IS_MULTI_TENANT_SYSTEM")));
	
	/**
	 * One TenantCache per tenant ID; computeIfAbsent in getTenantCache makes concurrent first
	 * calls for a tenant share a single cache.
	 */
	final ConcurrentMap<String, TenantCache> tenantRegistry = new ConcurrentHashMap<>();
	/**
	 * Keyed by package ID, so packages whose ID has no tenant prefix (same name and release) share
	 * one PackageStream, with its cached text and listeners, across all tenants.
	 */
	final ConcurrentMap<String, PackageStream> packageRegistry = new ConcurrentHashMap<String, PackageStream>();
	/**
	 * Packages whose stream must be generated; loadStream adds them, and streamify hands each one
	 * to a caller of buildDefinitionStream.
	 */
	final ConcurrentLinkedQueue<PackageStream> processingQueue = new ConcurrentLinkedQueue<PackageStream>();

	/**
	 * Milliseconds between two reads of the database timestamp in getStreamKey.
	 */
	private long cacheIdRefreshDelay;

	public IPLMDictionaryStreamifierFast(long cacheIdRefreshDelay) {
		this.cacheIdRefreshDelay = cacheIdRefreshDelay;
	}

	protected String getContextUserID(Context context) {
		return context.getUser();
	}

	protected String getContextTenantID(Context context) {
		return IPLMDictionary.getContextTenantID(context);
	}
	
	private TenantCache getTenantCache(Context context) {
		return tenantRegistry.computeIfAbsent(getContextTenantID(context), _key->new TenantCache(_key));
	}

	/**
	 * Only tenantSpecific decides and packageName is not read; null or blank means a shared,
	 * release-versioned package.
	 */
	static boolean isTenantSpecificPackage(String packageName, String tenantSpecific) {
		return tenantSpecific != null && !tenantSpecific.isBlank();
	}
	
	/**
	 * Builds "tenant_name_version" or "name_version": ("Foo", "R1", "T1") gives "T1_Foo_R1" and
	 * ("Foo", "R1", null) gives "Foo_R1". A fresh buffer is returned each call because packagePath
	 * appends to it.
	 */
	static StringBuffer packageId(String packageName, String packageVersion, String tenantSpecific) {
		Objects.requireNonNull(packageName);
		Objects.requireNonNull(packageVersion);
		return (isTenantSpecificPackage(packageName, tenantSpecific)) 
			? new StringBuffer(packageName.length() + packageVersion.length() + tenantSpecific.length() + 20).append(tenantSpecific).append("_").append(packageName).append("_").append(packageVersion) 
			: new StringBuffer(packageName.length() + packageVersion.length() + 20).append(packageName).append("_").append(packageVersion);
	}
	
	/**
	 * Resolves <tmpdir>/StreamFiles/<id>_Stream.<extension> and creates the folder when absent. A
	 * creation failure is only logged, so the later read or write is what fails. The given buffer
	 * is modified by the append.
	 */
	public static Path packagePath(StringBuffer packageId, String extension) {
		Path msgdir = Paths.get(System.getProperty("java.io.tmpdir"), "StreamFiles");
		if (!Files.exists(msgdir)) {
			try {
				Files.createDirectories(msgdir);
			} catch (IOException e) {
				logger.warn("Can't create folder {}", msgdir, e);
			}
		}
		return Paths.get(System.getProperty("java.io.tmpdir"), "StreamFiles", 
				packageId.append("_Stream.").append(extension).toString());
	}
	
	/**
	 * The version is the customization timestamp for tenant-specific packages and the release
	 * otherwise. An existing PackageStream with the same ID is reused, keeping the URL given when
	 * it was first created.
	 */
	protected PackageStream newPackageStream(TenantState tenantState, String  packageName, String  tenantSpecific, final URL metadataUrl) {
		final var _packageId = tenantState.getPackageId(packageName, tenantSpecific);
		final var _packageVersion = tenantState.getPackageVersion(packageName, tenantSpecific);
		return packageRegistry.computeIfAbsent(_packageId, _id->new PackageStream(packageName, _packageVersion, tenantSpecific, metadataUrl));
	}
	
	/**
	 * Holds one package's generated XML text behind a WeakReference, so the collector may drop it;
	 * it is then reloaded from the crc/xml files or regenerated. Listeners are callbacks waiting
	 * for the text and are guarded by this object's monitor.
	 */
	protected static class PackageStream {
		final URL packageURL;
		final String packageName;
		final String packageVersion;
		final String tenantSpecific;
		WeakReference<String> packageStream = new WeakReference<>(null);
		List<BiConsumer<String,String>> listeners = new ArrayList<>();
		public PackageStream(String packageName, String packageVersion, String tenantSpecific, URL packageURL) {
			this.tenantSpecific = tenantSpecific;
			this.packageName = packageName;
			this.packageVersion = packageVersion;
			this.packageURL = packageURL;
		}

		public StringBuffer getPackageId() { 
			return IPLMDictionaryStreamifierFast.packageId(packageName, packageVersion, tenantSpecific); 
		}
		
		Path getPackagePath(String extension) {
			return IPLMDictionaryStreamifierFast.packagePath(getPackageId(), extension);
		}

		/**
		 * Builds an unconnected context for database generation: an empty user for shared or
		 * main-tenant packages, otherwise the tenant name prefixed by "@@".
		 */
		protected Context newContext() throws MatrixException {
			var pContext = new Context("");   
			pContext.setUser((tenantSpecific == null || tenantSpecific.isBlank() || tenantSpecific.equals("PLMDictionaryMainTenant"))   ? "" :  "@@"+tenantSpecific);
			pContext.setPassword("");
			return pContext;
		}

		/**
		 * Delivers the text to the listener at once and returns true, or registers the listener
		 * and returns false. The disk copy is accepted only when the Adler32 of the xml bytes, as
		 * a decimal string, equals the crc file content; a mismatch, a missing file or an IO error
		 * all count as unavailable. Synchronized so the check and the registration cannot
		 * interleave with close() of the generating writer.
		 */
		synchronized boolean loadStream(BiConsumer<String,String> listener, Consumer<PackageStream> queueProcessing) throws MatrixException {
			String packageStream = this.packageStream.get();
			if ( packageStream == null ) {
				try {
					final String crc = Files.readString(getPackagePath("crc"));
					final byte[] b = Files.readAllBytes(getPackagePath("xml"));
					final Adler32 checksum = new Adler32();
					checksum.update(b);
					if ( Long.toString(checksum.getValue()).equals(crc) ) {
						packageStream = new String(b, StandardCharsets.UTF_8);
						this.packageStream = new WeakReference<>(packageStream);
						logger.trace("Stream loaded from {}_Stream.xml", getPackageId());
					} else {
						logger.trace("Stream {}_Stream.xml corrupted", getPackageId());
					}
				} catch (FileNotFoundException | NoSuchFileException e) {
					logger.trace("Stream {}_Stream.xml not found", getPackageId());
				} catch (IOException e) {
					logger.error("Stream {}_Stream.xml reload failure", getPackageId(), e);
				}
			}
			if (packageStream == null) { // Case of a non available stream
				// A package is queued only when no listener is waiting yet, so callers arriving
				// during its generation just wait for it.
				if ( listeners.isEmpty() ) {
					logger.trace("Stream {}_Stream.xml generation planned", getPackageId());
					queueProcessing.accept(this);
				}
				listeners.add(listener);
				return false;
			} else { // Case of an already available stream
				listener.accept(packageName, packageStream);
				return true;
			}
		}

		/**
		 * Returns a writer that buffers the package XML in memory and publishes it in close().
		 * Each collected exception is first appended as an XML comment with its stack trace. The
		 * text is then cached, passed to every waiting listener, and the listener list is emptied.
		 * Only error-free text goes to disk, crc file first and xml second, so the caller must
		 * fill exceptions before closing.
		 */
		Writer generateStream(Collection<Throwable> exceptions) throws MatrixException {
			return new StringWriter(1024) {
				@Override
				public void close() throws IOException {
					try { 
						// Add exceptions if any 
						for( Throwable e : exceptions ) {
							final PrintWriter p = new PrintWriter(this);
							p.write("<!-- Serialization error on ");
							p.append(getPackageId());
							e.printStackTrace(p);
							p.write("-->");
							p.flush();
						}
						// Process listener and cache
						super.close();
						// Same monitor as loadStream, so no listener can be added between serving
						// the listeners and clearing the list.
						synchronized(PackageStream.this) {
							final String packageStream = toString();
							PackageStream.this.packageStream = new WeakReference<>(packageStream);
							for (var listener : listeners ) {
								listener.accept(packageName, packageStream);
							}
							listeners.clear();
							if ( exceptions.isEmpty() ) {
								final byte[] b =  packageStream.getBytes(StandardCharsets.UTF_8);
								final Adler32 checksum = new Adler32();
								checksum.update(b);
								Files.writeString(getPackagePath("crc"), Long.toString(checksum.getValue()), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
								Files.write(getPackagePath("xml"), b, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
							}
						}
					} catch (IOException e) {
						// Logged and rethrown; listeners were already served, so only the disk
						// copy is lost.
						logger.trace("Stream {} not written", getPackagePath("xml"), e);
						throw e;
					}
				}
			};
		}
	}
	
	/**
	 * Ordered map from package name to PackageStream, describing one dictionary version of a
	 * tenant identified by release and customization timestamp. An empty map means the package
	 * list has not been computed yet.
	 */
	protected static class TenantState extends LinkedHashMap<String, PackageStream> {
		private static final long serialVersionUID = 1L;
		final String tenantID;
		final String releaseVersion;
		final String custoTimestamp;
		
		public TenantState(String tenantID, String releaseVersion, String custoTimestamp) {
			super();
			this.tenantID = tenantID;
			this.releaseVersion = releaseVersion;
			this.custoTimestamp = custoTimestamp;
		}

		/**
		 * With release "R1" and timestamp "T9", a tenant-specific package gets "T9" and the others
		 * get "R1", so only customizable streams change when the timestamp changes.
		 */
		String getPackageVersion(String packageName, String tenantSpecific) {
			return isTenantSpecificPackage(packageName, tenantSpecific) ? custoTimestamp : releaseVersion;
		}
		
		/**
		 * Same ID rule as packageId with the version chosen above; this is the packageRegistry
		 * key.
		 */
		String getPackageId(String packageName, String tenantSpecific) {
			return IPLMDictionaryStreamifierFast.packageId(packageName, getPackageVersion(packageName, tenantSpecific), tenantSpecific).toString();
		}
	}
	
	/**
	 * The purpose of the dictionary is to convert a set of packages into a union of streams, based on the specified user's context.
	 * There are two parts
	 * 	1) the gathering of the packages. This is based on the tenant's info which causes a release upgrade or a change in the set of customizations
	 *  2) the generation of streams, which is cached via a weak reference of the stream itself.
	 *     Since packages are sequentially generated, they do not require a restart of the entire process. 
	 */
	class TenantCache {
		final String tenantID;
		/**
		 * Version being prepared; set when a timestamp change is detected and cleared when
		 * streamify completes it.
		 */
		volatile TenantState expectedState = null;
		/**
		 * Version last fully streamified.
		 */
		volatile TenantState currentState = null;  

		TenantCache(String tenantID) { 
			this.tenantID = tenantID;
		}		
		
		/**
		 * Time after which the database timestamp is read again; 0 forces a read on first use.
		 */
		volatile long nextRefresh = 0;
		/**
		 * Last timestamp read from the database, null until the first read.
		 */
		volatile String lastTimestamp = null;

		/**
		 * Returns "release_timestamp" as the cache key. While a state is pending, its key is
		 * returned until its package list is filled; after that the current key is returned, or an
		 * empty string before any completion. Otherwise the database timestamp is re-read at most
		 * every cacheIdRefreshDelay ms. An unchanged timestamp returns the current key, and a
		 * changed one creates an empty expected state and returns its key.
		 */
		String getStreamKey(Context userCtx) throws MatrixException {
			TenantState plannedStage = this.expectedState;
			if (plannedStage != null ) {
				logger.trace("{}>> next dictionary version is {}_{}", tenantID, plannedStage.releaseVersion, plannedStage.custoTimestamp );
				return plannedStage.isEmpty() 	 ? plannedStage.releaseVersion+"_"+plannedStage.custoTimestamp
												 : this.currentState!=null ? this.currentState.releaseVersion+"_"+this.currentState.custoTimestamp
			    						 		 : "";															
			}
			String currentVersion = this.lastTimestamp;				 
			if (currentVersion == null || this.nextRefresh < System.currentTimeMillis() ) {
				this.nextRefresh = System.currentTimeMillis() + cacheIdRefreshDelay;
				this.lastTimestamp = currentVersion = getDynamicDictionaryTimeStampFromDatabase(userCtx, "0");
			}
			// Objects.equals also matches two null timestamps.
			if (this.currentState!=null && Objects.equals(this.currentState.custoTimestamp, currentVersion) ) {
				return this.currentState.releaseVersion+"_"+this.currentState.custoTimestamp;
			} else {
				String releaseVersion = getDictionaryReleaseVersion(userCtx);
				// For example, current state R1/T1 with database timestamp T2 re-reads the
				// release, creates an expected state R1/T2 and returns "R1_T2".
				this.expectedState = new TenantState(tenantID, releaseVersion, this.lastTimestamp);
				logger.info("{}>> new dictionary version is {}_{}", tenantID, releaseVersion, currentVersion );
				return releaseVersion+"_"+currentVersion;
			}
		}
		
		/**
		 * Returns the pending state if there is one, filling it on first use, and otherwise the
		 * current state. On a tenant's first call getStreamKey is run to create the pending state.
		 * Filling happens under the state's monitor with a second isEmpty check, so concurrent
		 * callers list packages once and the others wait for the result.
		 */
		TenantState getState(Context userCtx) throws MatrixException {
			/**
			 * First time a tenant is used and packages loaded, we probably want to be in synchronous mode
			 */
			TenantState _plannedStage = this.expectedState;
			if (_plannedStage == null && this.currentState == null ) {
				getStreamKey(userCtx);
				_plannedStage = this.expectedState;
			} 
			if (_plannedStage == null) {
					return this.currentState;
			} else if ( _plannedStage.isEmpty() ) {
				synchronized(_plannedStage) {
					final var start = System.currentTimeMillis();
					if ( _plannedStage.isEmpty() )
						try {
							listPackagesToStreamify(_plannedStage, userCtx);
						} finally {
							logger.info("{}>> {} packages dicovered in {}ms", tenantID, _plannedStage.size(), IPLMDicoUtils.elapsedTime(System.currentTimeMillis()-start));
						}
				}
			}
			return _plannedStage;	
		}

		/**
		 * Returns the next package the caller must generate, or null once the full stream has been
		 * written to pWriter. The first call, with an empty resultMap, asks every package of the
		 * state for its text; ready texts land in resultMap at once and the rest are queued or
		 * awaited. Later calls, made after the caller generated a package, go straight to the wait
		 * loop, so the same resultMap must be passed each time.
		 */
		PackageStream streamify(Context userCtx, TenantState newState, ConcurrentMap<String,String> resultMap, Writer pWriter) throws MatrixException, IOException {
			/* 
			 * We build the stream provided it is valid and not outdated
			 *  --> load the precompiled package streams
			 *      --> if one stream is not available, process the first missing one and then comeback
			 *      --> the listener is called when a stream becomes available.
			 */
			if ( resultMap.isEmpty() ) {
				synchronized(newState) {
					int loadCount = 0;	int packageCount = 0;
					for( var packageStream : newState.values() ) {
						// The listener stores the text under the package name, so resultMap
						// reaches the state's size when every package is ready.
						if (packageStream.loadStream(resultMap::put, processingQueue::offer))
							loadCount += 1;
						packageCount += 1;
					}
					IPLMDictionaryStreamifier.logger.trace("{}>> {}/{} package streams are available", getContextTenantID(userCtx), loadCount, packageCount);
				}
			}
			// Waits while other threads generate packages this request awaits, polling every 500
			// ms. A queued package is taken over by this caller instead, and an interruption
			// becomes an IOException.
			while ( resultMap.size() != newState.size() ) {
				PackageStream queuedPackage = processingQueue.poll();
				if ( queuedPackage != null )
					return queuedPackage;
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
			/*
			 * All the ER package streams are now loaded  
			 *     --> Release the state and store it. This is a point of no return.
			 *     --> generate the stream accordingly and return null to specify that the stream was generated
			 */
			this.currentState = newState;
			// Once this is cleared, getStreamKey compares the database timestamp against this
			// state again.
			this.expectedState = null;
			pWriter.write( "<?xml version=\"1.0\"?>\n");
			pWriter.write( "<CATPLMDictionaryStream>\n");
			// PLMCORE is built by the inherited generator, and the collection it returns prevents
			// writing a package twice.
			final var plmPackages = buildPLMDictionaryStream(userCtx, Collections.singletonList("PLMCORE"), Collections.emptyList(), pWriter);
			pWriter.write( "\n" );
			// Iterates in the order in which listPackagesToStreamify selected the packages.
			for ( var tenantPackage : newState.keySet() ) {
				if (!plmPackages.contains(tenantPackage) ) {
					pWriter.write( resultMap.get(tenantPackage) );
				} else {
					logger.trace("{}>> {} is both a PLM and ER package", tenantID, tenantPackage);
				}
			} 
			// The CacheId matches the key getStreamKey returns for this state, for example
			// "R1_T2".
			pWriter.write( "<CacheId>"+newState.releaseVersion+"_"+newState.custoTimestamp+"</CacheId>\n");
			pWriter.write( "</CATPLMDictionaryStream>\n");
			return null;
		}		
	}

	/**
	 * Fills newContext with one PackageStream per package the tenant should load and returns it.
	 * Packages come from a JSON dump of all packages indexed by name; duplicate names would make
	 * Collectors.toMap throw. Selection adds the default ER packages present, then
	 * architecture-compliant ones, deployment ones, the optional OntologyModeler, and custom
	 * specializations of those already selected. Each selected package is then marked
	 * tenant-specific or shared, which fixes its version and stream ID.
	 */
	protected TenantState listPackagesToStreamify(TenantState newContext, Context userContext) throws MatrixException {
		// Wraps one JSON entry and reads its properties from the selectdata object, using defaults
		// when a key is absent.
		class PackageDef {
			final JsonObject attrs;
			String tenantSpecific = null;

			PackageDef(JsonObject jsonObject) {
				attrs = jsonObject.getJsonObject("selectdata");
			}

			final String packageName() { return JsonUtilities.getJsonString("name", null, attrs); }
			final String architecture() { return JsonUtilities.getJsonString("property[Architecture].value", "None", attrs); }
			final boolean custom() { return JsonUtilities.getJsonBoolean("custom", Boolean.FALSE, attrs); }
			final boolean irpcCusto() { return JsonUtilities.getJsonBoolean("property[IRPCCusto].value", Boolean.FALSE, attrs); }
			final boolean specialization() { return JsonUtilities.getJsonBoolean("property[Specialization].value", Boolean.FALSE, attrs); }
			final boolean deployment() { return JsonUtilities.getJsonBoolean("property[Deployment].value", Boolean.FALSE, attrs); }

			final boolean isArchitectureCompliant() {
				// Architecture defaults to "None", which is not compliant, and IRPCCusto packages
				// are never compliant.
				return !irpcCusto() && (architecture().equalsIgnoreCase("Native") || architecture().equalsIgnoreCase("All"));
			}

			final boolean isDeploymentCompliant() {
				return !irpcCusto() && deployment();
			}

			/**
			 * Null for non-compliant packages, which are then generated from the database.
			 * Otherwise it is the first resource found under /vplm/metadata or
			 * /Resources/dictionary/metadata, or null if neither exists.
			 */
			final URL metadataUrl() {
				URL url = null;
				if (!isArchitectureCompliant())
					return null;
				if (url == null)
					url = IPLMDictionary.class.getResource("/vplm/metadata/" + packageName() + ".metadata");
				if (url == null)
					url = IPLMDictionary.class.getResource("/Resources/dictionary/metadata/" + packageName() + ".metadata");
				return url;
			}

			/**
			 * The usespackage field may be a single string or an array of strings; absence or any
			 * other type gives no dependencies.
			 */
			final Stream<String> usedPackages() {
				final JsonValue usesPackage = attrs.get("usespackage");
				if (usesPackage != null && usesPackage.getValueType() == JsonValue.ValueType.STRING)
					return Stream.of(((JsonString) usesPackage).getString());
				if (usesPackage != null && usesPackage.getValueType() == JsonValue.ValueType.ARRAY)
					return usesPackage.asJsonArray().stream().map(JsonString.class::cast).map(JsonString::getString);
				return Stream.empty();
			}
		}
		// LinkedHashMap keeps the first insertion position of each name, so later puts of an
		// already selected package do not change the output order.
		final var candidates = new LinkedHashMap<String, PackageDef>();
		final var builder = (MQLExecParams )MQLExecParams.getParams().setCmd("list package * select name usespackage custom property[Architecture].value property[Specialization].value property[Deployment].value property[IRPCCusto].value dump json");
		final var result = builder.exec(userContext);

		Stream<PackageDef> candidateStream = Json.createReader(new StringReader(result)).readArray().stream().map(JsonValue::asJsonObject).map(PackageDef::new);
		final Map<String, PackageDef> tenantVisiblePackages = candidateStream.collect(Collectors.toMap(PackageDef::packageName, Function.identity()));
		/**
		 *  In general, only basic conditions are applied : 
		 * 		- Architecture native or all should be loaded (IRPCCusto packages must not be loaded)
		 *      - deployments packages should also be loaded
		 *      - custo specializations of the selected packages will also be loaded
		 */
		candidateStream = Stream.of(IPLMDictionary.DEFAULT_ER_PACKAGES).map(tenantVisiblePackages::get).filter(Objects::nonNull); 
		// Default packages can appear again in the concatenated stream; the map keeps one entry
		// per name.
		candidateStream = Stream.concat(candidateStream, tenantVisiblePackages.values().stream().filter(PackageDef::isArchitectureCompliant));
		candidateStream = Stream.concat(candidateStream, tenantVisiblePackages.values().stream().filter(PackageDef::isDeploymentCompliant));
		// The filter covers the whole stream built so far, so Classification is removed even as a
		// default package, while the OntologyModeler entry added afterwards is not filtered.
		if (!_bClassificationEnabled && tenantVisiblePackages.containsKey("Classification"))
			candidateStream = candidateStream.filter(packageDef->!Objects.equals(packageDef.packageName(), "Classification"));
		if ( _bOntologyModelerEnabled && tenantVisiblePackages.containsKey("OntologyModeler") )
			candidateStream = Stream.concat(candidateStream,  Stream.of( tenantVisiblePackages.get("OntologyModeler")));
		// The stream is consumed only here, so every filter above runs at this point.
		candidateStream.forEach(package0->candidates.put(package0.packageName(), package0));
		/*
		 * Let's add the custo specializations of the packages selected so far
		 */
		final HashSet<String> candidatesPackagesNames = new HashSet<>(candidates.keySet());
		// Uses a snapshot of the names selected before this step, so a specialization whose used
		// packages are only other specializations is not picked.
		final Predicate<PackageDef> attachedCustomization =  r->
				!r.irpcCusto() && // IRPCCusto packages are not available here
				r.custom() && // only custo package are available here 
				r.specialization() && // only custo specialization are available here
				r.usedPackages().anyMatch(candidatesPackagesNames::contains); // only custo of selected packages are loaded here  
		tenantVisiblePackages.values().stream().filter(attachedCustomization).forEach(p->candidates.put(p.packageName(), p));
		/*
		 * Ensure that all the packages used by the selected package are loaded
		 */
		for (var candidate : candidates.values() ) {
			// Only logs: dependencies outside the selection, other than PRODUCTCFG and PLMCORE,
			// are reported joined by ";" and the package is still kept.
			final String missingDeclaredPackage = candidate.usedPackages()
						.filter(Predicate.not(candidates.keySet()::contains)).filter(Predicate.isEqual("PRODUCTCFG").negate()).filter(Predicate.isEqual("PLMCORE").negate())
						.collect(Collectors.joining(";"));
			if ( !missingDeclaredPackage.isBlank() )
				logger.error("{}>>DicoError>> {} is missing the dependencies {}", newContext.tenantID, candidate.packageName(), missingDeclaredPackage);
		}
		/*
		 * Detect the tenant-specific packages
		 */
		if ( _bOnCloud ) {
			// Each command prints "package|tenant" lines for tenant-only definitions. The first
			// tenant found for a selected package is kept, and later lines for that package are
			// ignored.
			for( String cmd : Arrays.asList("list attribute tenantonly * select owner.package tenant dump |",
					 						"list type tenantonly * select package tenant dump |",
					 						"list interface tenantonly * select package tenant dump |",
					 						"list relationship tenantonly * select package tenant dump |")) {
				final String mql = ((MQLExecParams )MQLExecParams.getParams().setCmd(cmd)).exec(userContext);
				// Splitting with limit 2 keeps any further "|" inside the tenant part; lines with
				// an empty side are skipped.
				final Stream<String[]> attributesStream = mql.lines().map(l->l.split("\\|", 2)).filter(a->a.length==2 && !a[0].isBlank() && !a[1].isBlank());
				for (Iterator<String[]> i=attributesStream.iterator(); i.hasNext(); ) {
					String[] exprs = i.next();
					PackageDef info = candidates.get(exprs[0]);
					if ( info != null && info.tenantSpecific==null ) {
						info.tenantSpecific = exprs[1];
						logger.trace("{}>> {} is a tenant-specific package", newContext.tenantID, exprs[0]);
					}
				}
			}
		} else {
			// Off cloud every custom package is treated as tenant-specific under the main tenant
			// name, so its version follows the customization timestamp.
			for ( var candidate : candidates.values() ) {
				if ( candidate.custom() ) {
					candidate.tenantSpecific = "PLMDictionaryMainTenant" ;
					logger.trace("{}>> {} is a customizable package", newContext.tenantID, candidate.packageName());
				}
			}
		}
		/*
		 *  Add tenant specific packages
		 */
		String envTenantID = _bOnCloud ? userContext.getTenant() : "PLMDictionaryMainTenant"; 
		// Classification and the packages named in the environment variable override any earlier
		// value with the current tenant, or with the main tenant off cloud.
		if ( candidates.containsKey("Classification") ) {
			candidates.get("Classification").tenantSpecific = envTenantID;
			logger.trace("{}>> Classification is a tenant-specific package", envTenantID);
		}
		if (_sTenantSpecificPackages != null)
			for ( var name : _sTenantSpecificPackages.split(";") ) {
				if (candidates.containsKey(name) ) {
					candidates.get(name).tenantSpecific = envTenantID;
					logger.trace("{}>> Workaround for {} as a tenant-specific package", name, envTenantID);
				}
			}
		/*
		 * Let's create the container 
		 */
		for ( var candidate : candidates.values() ) {
			// newPackageStream reads the version from newContext, so the state's release and
			// timestamp decide which shared stream each package maps to.
			newContext.put(candidate.packageName(), newPackageStream(newContext, candidate.packageName(), candidate.tenantSpecific, candidate.metadataUrl()));
			logger.trace("{}>> {} assigned to dictionary {}_{}", newContext.tenantID, candidate.packageName(), newContext.releaseVersion, newContext.custoTimestamp );
		}
		return newContext;
	}

	@Override
	protected boolean tenantUpdate(String tenant, String oldValue, String newValue) {
		return true;
	}

	@Override
	public void invalidate(Context userCtx, int event, String jsonInfos) {
		String tenantId = getContextTenantID(userCtx);
		if (_isDynamicDictionaryEnabled) {
			try {
				logger.info(" Invalidate dynamic dictionary begin for tenant {} by user {}...", tenantId, getContextUserID(userCtx));
				invalidateDynDico(userCtx, event, jsonInfos);
			} catch (FrameworkException e) {
				logger.error("invalidate: ERROR, Failed to invalidate Data Base TimeStamp for tenant {}", tenantId, e);
			} finally {
				logger.trace(" Invalidate dynamic dictionary ended.");
			}
		}
	}

	@Override
	public void buildEnvStream(List<String> fileNameList, Writer pWriter) throws IOException, MatrixException {
		logger.trace("buildEnvStream");
		Objects.requireNonNull(pWriter);
		pWriter.write("<?xml version=\"1.0\"?>\n");
		pWriter.write("<environments>\n");
		URL urlFolder = IPLMDictionaryStreamifier.class .getResource("/vplm/environment");
		if (urlFolder != null) {
			File f = new File(urlFolder.getFile());
			if (f.exists()) {
				final String[] files = f.list();
				for (String fileName : files) {
					if (fileName.endsWith(".environment")) {
						URL urlFile = IPLMDictionaryStreamifier.class.getResource("/vplm/environment/" + fileName);
						if (urlFile != null) {
							pWriter.write(PLMDictionary.fastFileToString(urlFile));
						}
					}
				}
			}
		}
		pWriter.write("</environments>");
	}

	@Override
	public void buildKeysStream(Context userContext, Writer pWriter) throws IOException {
		final String userID = getContextUserID(userContext);
		final String tenantID = getContextTenantID(userContext);
		try {
			final var dicoAdminKey = getAdminKey(userContext);
			final var dicoStreamKey = getTenantCache(userContext).getStreamKey(userContext); 
			logger.info("{}>>{}>> buildKeysStream found admin key '{}', stream key '{}'", tenantID, userID, dicoAdminKey, dicoStreamKey);
			pWriter.write("PLMDictionaryAdminKey=" + dicoAdminKey + "\n");
			pWriter.write("PLMDictionaryMetadataKey=" + dicoStreamKey + "\n");
		} catch (MatrixException e) {
			logger.info("{}>>{}>> buildKeysStream failed", tenantID, userID, e);
			throw new IOException(e);
		}
	}
	
	@Override
	public void buildDefinitionStream(Context userContext, List<String> includePackages, List<String> excludePackages, Writer pWriter) throws IOException, MatrixException {
		final var userID = getContextUserID(userContext); 
		var start = 0l;
		final var cacheStart = System.currentTimeMillis();
		long packageNumber = 0;
		final TenantState newState = getTenantCache(userContext).getState(userContext);
		PackageStream parsedPackage = null;
		final ConcurrentHashMap<String,String> loadedStreams = new ConcurrentHashMap<>();
		for (final var exceptions=new ArrayList<Throwable>(); (parsedPackage = getTenantCache(userContext).streamify(userContext, newState, loadedStreams, pWriter)) != null ; ) {
			try ( Writer pErWriter = parsedPackage.generateStream(exceptions) ) {
				try {
					start = System.currentTimeMillis();
					packageNumber++;
					logger.trace("{}>>{}>> Start processing {} from {}", newState.tenantID, userID, parsedPackage.getPackageId(), parsedPackage.packageURL != null ? parsedPackage.packageURL : "database");
					buildERDictionaryStream(parsedPackage, pErWriter);
					logger.info("{}>>{}>> {}_Stream.xml generation success from {} after {}ms", newState.tenantID, userID, parsedPackage.getPackageId(), 
									parsedPackage.packageURL == null ? "DATABASE" : parsedPackage.packageURL, IPLMDicoUtils.elapsedTime(System.currentTimeMillis() - start));
				} catch(ParserConfigurationException | SAXException e) {
					logger.error("{}>>{}>> {}_Stream.xml procedures generation failure from {} after {}ms", newState.tenantID, userID, parsedPackage.getPackageId(), 
							parsedPackage.packageURL, IPLMDicoUtils.elapsedTime(System.currentTimeMillis() - start));
					// Parser errors are recorded and rethrown wrapped in an IOException.
					exceptions.add(e);
					throw new IOException(e);
				} catch (IOException | MatrixException | RuntimeException e) {
					logger.error("{}>>{}>> {}_Stream.xml generation failure from {} after {}ms", newState.tenantID, userID, parsedPackage.getPackageId(), 
							parsedPackage.packageURL == null ? "DATABASE" : parsedPackage.packageURL, IPLMDicoUtils.elapsedTime(System.currentTimeMillis() - start), e);
					exceptions.add(e);
					throw e;
				}
			} finally {
				// Cleared after the writer has closed, so the next package starts without the
				// previous package's errors.
				exceptions.clear();
			}
		}
		logger.trace("{}>>{}>> buildDefinitionStream generated {} packages and replied after {}ms", newState.tenantID, userID, packageNumber, IPLMDicoUtils.elapsedTime(System.currentTimeMillis()-cacheStart));
	}
	
	protected void buildERDictionaryStream(PackageStream packageStream, Writer pWriter) 
			throws ParserConfigurationException, SAXException, MatrixException, IOException {
		if (packageStream.packageURL != null) {
			//=Initialisation
			final String xmlString = PLMDictionary.fastFileToString(packageStream.packageURL);
			// Drops anything before the first <Package, such as the XML declaration, so the text
			// can be embedded in the joined stream.
			final String startOfContentTag = xmlString.substring(xmlString.indexOf("<Package"));
			pWriter.write(startOfContentTag);	
			
			//=Parse the package header only
			String truncatedString = (startOfContentTag.split(">", 2))[0] + "></Package>";		
			// Only the opening tag is parsed, closed artificially: <Package Name="A"
			// UseProcedures="P1;P2"> becomes <Package Name="A" UseProcedures="P1;P2"></Package>.
			final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			final DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			final ByteArrayInputStream byteArrayInputStream =  new ByteArrayInputStream(truncatedString.getBytes());

			//=Get usesprocedure list
			final Document document = documentBuilder.parse(byteArrayInputStream);
			final Element rootElement = document.getDocumentElement();
			if (rootElement != null && rootElement.getTagName() != null && rootElement.getTagName().equals("Package")) {
				rootElement.getAttribute("Name");
				// get usesprocedures
				final String usesProcedureList = rootElement.getAttribute("UseProcedures");
				if(usesProcedureList != null && !usesProcedureList.isEmpty()) {
					// Names are split on ";" when one is present and on spaces otherwise, so
					// "P1;P2" gives P1 and P2.
					String[] usesProcedures = 	usesProcedureList.split(usesProcedureList.contains(";")? ";":" ");
					for(int j=0;j<usesProcedures.length;j++) {
						URL procedurePackageUrl = com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryStreamifier.class
								.getResource("/vplm/metadata/procedures/" + usesProcedures[j] + ".proc");
						
						// Procedures without a .proc resource are skipped silently.
						if (procedurePackageUrl != null ) {
							// Fast file read
							String procedureStringContent = PLMDictionary.fastFileToString(procedurePackageUrl);

							// Like the package, each procedure is written from its
							// <ProcedurePackage tag onwards.
							String procedureStartOfContentTag = procedureStringContent.substring(procedureStringContent.indexOf("<ProcedurePackage"));
							pWriter.write(procedureStartOfContentTag);				
						}
					}
				}
			}
		} else {
			// Try-with-resources closes the context, and popContext in finally removes the pushed
			// context even when dumping fails.
			try ( final Context pContext = packageStream.newContext() ) {
				pContext.connect();
				try {
					ContextUtil.pushContext(pContext);
					IPLMDictionaryPackageItf dicoPackage = getPackage(pContext, packageStream.packageName);
					dicoPackage.setOnBuildDefinitionStream(true);
					dicoPackage.dumpAsXML(pContext, pWriter);
				} finally {
					ContextUtil.popContext(pContext);
				} 
			}
		}
	}
}
