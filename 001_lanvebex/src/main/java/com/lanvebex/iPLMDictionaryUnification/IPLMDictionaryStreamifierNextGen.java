package com.lanvebex.iPLMDictionaryUnification;

import com.lanvebex.iPLMDictionaryUnification.implementation.m1.IPLMDictionaryMqlCommand;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryPackageItf;
import com.lanvebex.plmdictionary.model.PLMDictionary;
import com.lanvebex.plmdictionary.model.PLMDictionaryManager;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.jsystem.util.Sys;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <B>Class to lazy load and export as streams enovia metadata dictionaries</B>
 *
 */
public class IPLMDictionaryStreamifierNextGen extends IPLMDictionaryStreamifier {

// ========== implementation of the IPLMDictionaryStream abstract interface ==========

	/** The delay in milliseconds to compute the content stamp again */
	private long              cacheIdRefreshDelay;

    /**
	 * <B>Constructor.</B>
	 */
    public IPLMDictionaryStreamifierNextGen(long cacheIdRefreshDelay) {
		this.cacheIdRefreshDelay = cacheIdRefreshDelay;
	}

	/**
	 * <B>Stream writer that allows to cancel the build of a stream.</B>
	 */
    abstract static class StreamWriter extends FilterWriter {
    	/** The reason the stream can't be completed */
    	protected Throwable t = null;

    	protected StreamWriter(Writer out) {
    		super(out);
		}

    	/** Cancels this stream build at the given reason */
    	void cancel(Throwable t) {
    		this.t = t;
    		// Cancelling passes down through nested StreamWriters, so the innermost buffer writer
    		// also sees the reason and skips storing the stream.
    		if (out instanceof StreamWriter)
    			((StreamWriter)out).cancel(t);
    	}
    }

	/**
	 * <B>Memory buffer that allows to persist/reincarnate dictionary streams.</B>
	 */
    protected class StreamBuffer extends ByteArrayOutputStream {
    	/**
    	 * 10 MiB * 9 / 10 = 9437184 bytes are reserved up front, so a typical stream fills the
    	 * buffer without repeated array growth.
    	 */
    	private static final int EXPECTED_STREAM_SIZE = 10 * 1024 * 1024 * 9 / 10;

		protected StreamBuffer() {
			// Pre-allocate expected size
			super(EXPECTED_STREAM_SIZE);
		}

		/** Accesses the buffer content without copy */
		protected InputStream asInputStream() {
			// Wraps the internal array without copying; only the first count bytes are valid.
			return new ByteArrayInputStream(buf, 0, count);
		}

		/** Allows to write the dictionary stream into this buffer */
		protected StreamWriter asStreamWriter(String tenantId, String newCacheId, String oldCacheId) throws IOException {
			final long start = System.currentTimeMillis();
			// The XML declaration and root element are written as soon as the writer is created,
			// so callers only write the body.
			return new StreamWriter(new OutputStreamWriter(this, StandardCharsets.UTF_8)) {

				{
					write("<?xml version=\"1.0\"?>\n");
					write("<CATPLMDictionaryStream>\n");
				}

				@Override
				public void close() throws IOException {
					// The trailer and the file copy happen only when nothing cancelled the build,
					// so a failed build never reaches the stream file.
					if (t == null) {
						write("<CacheId>" + newCacheId + "</CacheId>\n");
						write("</CATPLMDictionaryStream>\n");
						// Closing flushes the UTF-8 encoder into this buffer; it must happen
						// before the copy to disk, or the file would lose its last bytes.
						super.close();
						storeStreamBuffer(tenantId, newCacheId, oldCacheId, StreamBuffer.this);
						logger.info("Stream generation wrote {} characters into {}_{}_Stream.xml in {} ms", size(), tenantId, newCacheId, System.currentTimeMillis() - start);
					}
					else {
						super.close();
						logger.error("Stream generation failed to generate {}_{}_Stream.xml in {} ms", tenantId, newCacheId, System.currentTimeMillis() - start, t);
					}
				}

			};
		}

		/** Transfers the content of this buffer to a destination */
		protected void transfertToStreamWriter(Writer writer) throws IOException {
			final long start = System.currentTimeMillis();
			// The bytes are decoded back from UTF-8; the writer is flushed but left open because
			// the caller owns it.
			try {
				Reader reader = new InputStreamReader(asInputStream(), StandardCharsets.UTF_8);
				char[] buf = new char[4096];
				for (int l; (l = reader.read(buf)) != -1;) {
					writer.write(buf, 0, l);
				}
				writer.flush();
			}
			finally {
				logger.trace("Stream transfert {} bytes in {} ms", size(), System.currentTimeMillis() - start);
			}
		}

		static byte[] cacheIdBegTag = "<CacheId>".getBytes(StandardCharsets.UTF_8);
		static byte[] cacheIdEndTag = "</CacheId>".getBytes(StandardCharsets.UTF_8);

		/** Extracts the content stamp body form the buffer content */
		private String extractCacheId() {
			int end = count;
			// Only the last 4096 bytes are searched, so the CacheId element must stay near the
			// end; close writes it just before the closing root tag.
			final int searchDoneMin = Math.max(count - 4*1024, 0);

			int endToMatch = 0;
			// Walk the buffer until the end of the cache id tag is found
			for (endToMatch = cacheIdEndTag.length; endToMatch > 0 && end > searchDoneMin; end--) {
				if (buf[end - 1] == cacheIdEndTag[endToMatch - 1])
					endToMatch--;
				else
					endToMatch = cacheIdEndTag.length;
			}
			// No closing tag in the searched range returns null, which callers treat as a
			// corrupted stream.
			if (endToMatch > 0)
				return null;

			// The search for the opening tag starts where the closing tag begins, so the opening
			// tag found is the one just before it.
			int beg = end;
			int begToMatch = 0;
			// Walk the buffer until the beginning of the cache id tag is found
			for (begToMatch = cacheIdBegTag.length; begToMatch > 0 && beg > searchDoneMin; beg--) {
				if (buf[beg - 1] == cacheIdBegTag[begToMatch - 1])
					begToMatch--;
				else
					begToMatch = cacheIdBegTag.length;
			}
			if (begToMatch > 0)
				return null;

			// Extract the cache id between the tag as a UTF-8 string
			return new String(buf, beg + cacheIdBegTag.length, end - beg - cacheIdBegTag.length, StandardCharsets.UTF_8).trim();
		}
    }

	/** Determines the stream file path to store / load. */
	protected Path streamFilePath(String tenantId, String cacheId) {
		Path rep = Paths.get(System.getProperty("java.io.tmpdir"), "StreamFiles");
		if (!Files.exists(rep)) {
			try {
				Files.createDirectories(rep);
			} catch (IOException exc) {
				// Failure is only logged; writing the file afterwards then fails with an
				// IOException.
				logger.warn("Can't create folder {}", rep, exc);					
			}
		}
		// The file name is tenantId_cacheId_Stream.xml. A cache id has the form VERSION_STAMP, so
		// the name has four underscore-separated parts, which findRecentStreamBuffer depends on.
		return Paths.get(System.getProperty("java.io.tmpdir"), "StreamFiles", tenantId + "_" + cacheId + "_Stream.xml");
	}

	/** Stores a stream as a file to reuse it later */
	protected void storeStreamBuffer(String tenantId, String newCacheId, String oldCacheId, StreamBuffer buffer) throws IOException {
    	// Store the stream buffer content in the stream file
		Files.copy(buffer.asInputStream(), streamFilePath(tenantId, newCacheId), StandardCopyOption.REPLACE_EXISTING);

		// Also delete the obsolete stream file
		if (oldCacheId != null && !oldCacheId.equals(newCacheId))
			Files.deleteIfExists(streamFilePath(tenantId, oldCacheId));
	}

	/** Loads a stream from a file */
	protected StreamBuffer loadStreamBuffer(String tenantId, String cacheId) {
		return loadStreamBuffer(streamFilePath(tenantId, cacheId), tenantId, cacheId);
	}

	private StreamBuffer loadStreamBuffer(Path path, String tenantId, String cacheId) {
		// A null or blank id or tenant never touches the disk.
		if (cacheId == null || cacheId.isBlank() ||tenantId == null || tenantId.isBlank()) {
			logger.info("Stream restoration can't find the file {}_{}_Stream.xml", tenantId, cacheId);
			return null;
		}
		final long start = System.currentTimeMillis();
		try {
			logger.trace("Restoring stream from file {}_{}_Stream.xml", tenantId, cacheId);
			StreamBuffer buffer = new StreamBuffer();
			Files.copy(path, buffer);
			buffer.flush();

			String readCacheId = buffer.extractCacheId();
			// A file whose trailing CacheId differs from the requested id, for example a truncated
			// one, is deleted so it is not tried again.
			if (readCacheId == null || cacheId == null || !cacheId.equals(readCacheId)) {
				Files.deleteIfExists(path);
				logger.info("Stream restoration failed from the corrupted stream file {}_{}_Stream.xml in {} ms", tenantId, cacheId, System.currentTimeMillis() - start);
				return null;
			}
			else {
				logger.info("Stream restoration succeeded from the file {}_{}_Stream.xml in {} ms", tenantId, cacheId, System.currentTimeMillis() - start);
				return buffer;
			}
		}
		catch(FileNotFoundException | NoSuchFileException exc) {
			logger.info("Stream restoration failed from the missing file {}_{}_Stream.xml in {}", tenantId, cacheId, System.currentTimeMillis() - start);
			return null;
		}
    	catch (IOException exc) {
			logger.error("Stream restoration failed from the file {}_{}_Stream.xml in {}", tenantId, cacheId, System.currentTimeMillis() - start, exc);
			return null;
    	}
	}

	/** Find all stream files of the tenant and sort by creation timestamp (descending) */
	protected StreamBuffer findRecentStreamBuffer(String tenantId) {
		// The placeholder names serve only to get the stream folder.
		Path rep = streamFilePath("tenant", "cacheId").getParent();
		Map<Path, Long> fileMtimes = new HashMap<>();
		// Newest creation time comes first. The comparator reads fileMtimes, so a file's time must
		// be stored before the file is put into this map.
		SortedMap<Path, String> files = new TreeMap<>(Comparator.comparing(fileMtimes::get).reversed());
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(rep, tenantId + "_*_*_Stream.xml")) {
			for (Path file: stream) {
				try {
					// Example: "T1_REL1_42_Stream.xml" splits into T1, REL1, 42 and Stream.xml,
					// and parts 1 and 2 rebuild the cache id "REL1_42".
					String[] parts = file.getFileName().toString().split("_", 4);
					fileMtimes.put(file, Files.readAttributes(file, BasicFileAttributes.class).creationTime().to(TimeUnit.MILLISECONDS));
					files.put(file, parts[1] + "_" + parts[2]);
				} catch (Exception exc) {
					logger.error("Impossible to read some file timestamp or cacheId...", exc);
				}
			}
		} catch (IOException exc) {
			logger.error("Impossible to open folder {}", rep, exc);
		}

		// Find the most recent stream file that is OK
		StreamBuffer buffer = null;
		// Stops at the first file that loads and verifies. Every file examined is removed from the
		// map, and loadStreamBuffer already deleted the corrupted ones.
		for (Iterator<Entry<Path, String>> iter = files.entrySet().iterator(); buffer == null && iter.hasNext();) {
			Entry<Path, String> f = iter.next();
			buffer = loadStreamBuffer(f.getKey(), tenantId, f.getValue());
			iter.remove(); // File examined, excluded from the deletion below
		}

		// Delete other no more needed buffered streams
		for (Path toRemove: files.keySet()) {
			try {
				logger.info("Will delete {}", toRemove);
				Files.delete(toRemove);
			} catch (Exception exc) {
				logger.warn("Failed to delete {}", toRemove, exc);
			}
		}
		return buffer;
	}

	/** Switch for the support of unicorn modelers. */
	private static final boolean _bUnicornModelersEnabled              = Sys.getEnv("SkipUnicornModelers") == null;
	/** Switch for the support of classification modelers. */
	private static final boolean _bClassificationEnabled               = Sys.getEnv("Dico_LoadLBCClassificationInterfaces") == null;
	/** Switch for the support of ontology modeler. */
	private static final boolean _bOntologyModelerEnabled              = Sys.getEnv("OntologyModeler") != null && !Sys.getEnv("OntologyModeler").isEmpty();
	/** Switch for the support of dynamic dictionaries. */
	private static final boolean _isDynamicDictionaryEnabled           = !PLMDictionaryManager.dynamicDictionaryDisabled();

	/**
	 * The release version is stripped of non-alphanumerics and upper-cased, then the dynamic
	 * dictionary stamp is appended: version "r1.2-x" with stamp "42" gives "R12X_42".
	 */
	protected String computeCacheId(Context context) throws MatrixException {
		String dynamicDictionaryTimeStamp = getDynamicDictionaryTimeStampFromDatabase(context, "0");
		return getDictionaryReleaseVersion(context).replaceAll("[^a-zA-Z0-9]+", "").toUpperCase(Locale.ROOT)
			+ "_" + dynamicDictionaryTimeStamp;
	}

	/** <B>This class allows to reintegrate a tenant stream into the memory cache.</B> */
	protected class StreamCache {

		/* The tenant of this cache */
		final String tenantId;

		/** The value of this tenant content stamp */
		String cacheId;

		/** The last generated stream */
		WeakReference<StreamBuffer> buffer;

		/** The expected content stamp */
		volatile String expectedId;

		/** Constructor */
		StreamCache(String tenantId, String cacheId, StreamBuffer buffer) {
			this.tenantId = tenantId;
			this.cacheId = cacheId;
			this.buffer = new WeakReference<>(buffer);
			this.expectedId = null;
		}

		/** The time in milliseconds after which the stamp is computed again */
		volatile long nextCacheIdComputation = 0;

		/** The last computed stamp as a fast cache */
		volatile String lastComputedCacheId = null;

		/** Accesses the current cache id (recomputed or from the cache) */
		private String computeCacheId(Context context) throws MatrixException {
			// Recomputed at most once per cacheIdRefreshDelay ms; in between, the last value is
			// returned even if the database changed.
			if (nextCacheIdComputation < System.currentTimeMillis()) {
				lastComputedCacheId = IPLMDictionaryStreamifierNextGen.this.computeCacheId(context);
				nextCacheIdComputation = System.currentTimeMillis() + cacheIdRefreshDelay;
			}
			return lastComputedCacheId;
		}

		/** Checks if the cache is outdated
		 * @param computedId
		 * the value of the content stamp computed from the dictionary state */
		boolean isOutdated(String computedId) {
			// While a generation is pending (expectedId set), this never reports outdated.
			// Otherwise a null or different cacheId is outdated.
			return (expectedId == null && (cacheId == null || !cacheId.equals(computedId)));
		}

		/** Accesses the cache key for this tenant */
		String buildKey(Context context) throws MatrixException {
			String cacheKey = computeCacheId(context);
			// While nothing is outdated, or a rebuild is pending, the id of the stream held is
			// reported rather than the computed one.
			if (!isOutdated(cacheKey))
				cacheKey = this.cacheId;

			// A missing id is reported as an empty string, never null.
			return cacheKey == null || cacheKey.isBlank() ? "" : cacheKey;
		}

		/** Retrieves the most recent buffered stream - or <code>null</code> if it is not cached already.
		 * @return
		 * the most recent stream or null */
		StreamBuffer reloadStream(Context context) throws MatrixException {

			String computedId = computeCacheId(context);

			// Setting expectedId marks that a rebuild is needed; the null return makes the caller
			// generate the stream.
			if (isOutdated(computedId)) { // The expected cache id was not already computed -> rebuild
				expectedId = computedId;
				return null;
 			}
			StreamBuffer buffer = this.buffer.get();
			if (buffer != null)
				return buffer;

			// The buffer is not in memory -> attempt reload it from the file cache
			String cacheId = this.cacheId;
			StreamBuffer newBuffer = loadStreamBuffer(tenantId, cacheId);

			// Update the cache info
			synchronized (this) {
				if (newBuffer != null) {
					this.buffer = new WeakReference<>(newBuffer);
					this.cacheId = cacheId;
				}
				else {
					// Known expected cache id, but no longer corresponding buffer
					// -> This will trigger a rebuild
					expectedId = computedId;
					// A null cacheId makes isOutdated true again once expectedId is cleared.
					this.cacheId = null;
				}
			}
			return newBuffer;
		}

		/** Generates a new stream and store it in the cache.
		 * Does nothing if the current cache is up to date.
		 * @return
		 * a writer to push to the new stream or null.
		 * @throws IOException
		 * if file system IO fails */
		synchronized StreamWriter generateStream(Context context) throws MatrixException, IOException {
			// Null means no rebuild is expected, because another thread already produced the
			// stream; the caller then reloads.
			if (expectedId == null)
				return null;

			StreamBuffer buffer = new StreamBuffer();
			final String generatedId;
			// The id is computed again here and may differ from the one set by reloadStream if the
			// refresh delay has passed.
			generatedId = expectedId = computeCacheId(context);
			// The current cacheId is passed as the old id, so its file is deleted once the new one
			// is stored.
			return new StreamWriter(buffer.asStreamWriter(tenantId, generatedId, cacheId)) {
				@Override
				public void close() throws IOException {
					try {
						// This runs the buffer writer's close first, which writes the trailer and
						// stores the file, before the buffer is published.
						super.close();

						if (t == null) {
							// Nominal case -> update the buffer
							synchronized (StreamCache.this) {
								// Held weakly: after a GC, reloadStream falls back to the stream
								// file.
								StreamCache.this.buffer = new WeakReference<>(buffer);
								StreamCache.this.cacheId = generatedId;
							}
						}
					}
					finally {
						// In all cases -> reset the expected id
						StreamCache.this.expectedId = null;
					}
				}
			};
		}
	}

	/** The cache of all tenant caches */
	private final Map<String, StreamCache> streamCaches = new ConcurrentHashMap<>();

	/** Accesses the cache associated to the tenant of the given context */
	protected StreamCache getStreamCache(Context context) {

		// The disk scan runs inside computeIfAbsent, so it happens at most once per tenant for
		// this instance.
		return streamCaches.computeIfAbsent(IPLMDictionary.getContextTenantID(context), tenant -> {
			// If the current tenant doesn't exists, try to find and restore its cache from a previous streaming session
			StreamBuffer buffer = findRecentStreamBuffer(tenant);

			// The id is read from the buffer's trailer, which loadStreamBuffer has already checked
			// against the file name.
			String foundId = buffer == null ? null : buffer.extractCacheId();
			return foundId == null
				// No known tenant instance -> store the tenant and pass a null buffer that is not in cache
				// The cache id of a new tenant is null -> forces stream to be generated at first access
				? new StreamCache(tenant, null, null)

				// Tenant instance found -> store info
				// The buffer is held by a weak reference that may be cleared at next GC
				: new StreamCache(tenant, foundId, buffer);
		});
	}

	/** Access to the path of a stream file for a given tenant */
	@Deprecated
	public Map<String, Path> getMapTenantIDtoStreamPath() {
		final Set<Entry<String, Path>> entrySet = new AbstractSet<Map.Entry<String, Path>>() {

			@Override
			public int size() {
				return streamCaches.size();
			}

			@Override
			public Iterator<Entry<String, Path>> iterator() {
				// A live view: paths use each tenant's current cacheId, and a null id gives a
				// "tenant_null_Stream.xml" path.
				return streamCaches.values().stream().<Entry<String, Path>>map(cache -> new AbstractMap.SimpleImmutableEntry<>(cache.tenantId, streamFilePath(cache.tenantId, cache.cacheId))).iterator();
			}

			@Override
			public boolean add(Entry<String, Path> e) {
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean addAll(Collection<? extends Entry<String, Path>> c) {
				throw new UnsupportedOperationException();
			}
		};

		return new AbstractMap<String, Path>() {
			@Override
			public Set<Entry<String, Path>> entrySet() {
				return entrySet;
			}
		};
	}

	/** Collection of paths for the buffered stream files */
	@Deprecated
	public Collection<Path>             getMapStreamPathInCache() {
		return getMapTenantIDtoStreamPath().values();
	}

	@Override
	protected boolean tenantUpdate(String tenant, String cacheIdNew, String cacheIdOld) {
		// Always reports success.
		return true;
	}

	@Override
	public void invalidate(Context context, int mode, String message) {
		final String tenantPK = IPLMDictionary.getContextTenantID(context);

		if (_isDynamicDictionaryEnabled) {
			try {
				logger.info(" Invalidate dynamic dictionary begin for tenant {} by user...", tenantPK, context.getUser());
				invalidateDynDico(context, mode, message);
			}
			catch (FrameworkException e) {
				logger.error("invalidate: ERROR, Failed to invalidate Data Base TimeStamp for tenant {}", tenantPK, e);
			}
			finally {
				logger.trace(" Invalidate dynamic dictionary ended.");
			}
		}

	}

	// ===================================================================
	// ========== implementation of the IPLMDictionaryStreamItf interface ==========
	// ===================================================================

	// ============== build environment stream ==========
	@Override
	public void buildEnvStream(List<String> rulePackageNames, final Writer ow) throws IOException, MatrixException {
		logger.trace("buildEnvStream");
		
	    Objects.requireNonNull(ow);
	    ow.write("<?xml version=\"1.0\"?>\n");
		ow.write("<environments>\n");

		URL urlMetadataFolder = getClass().getResource("/vplm/environment");
	    // Only environments reachable as files in a resource directory are listed; otherwise only
	    // the empty root element is written.
	    File folderFile = new File(urlMetadataFolder.getFile());
	    if(folderFile.exists()){
	    	String[] fileList = folderFile.list();
			for(String envFile: fileList) {
				if(envFile.endsWith(".environment")) {
					URL urlPackageFile = getClass().getResource("/vplm/environment/" + envFile);
					// parseISToString drops the first line of each file.
					if (urlPackageFile != null)
						ow.write(parseISToString(urlPackageFile.openStream()));
				}
			}
	    }
		ow.write("</environments>");
	}

	// ============== build keys stream ==========
	@Override
	public void buildKeysStream(Context context, Writer ow) throws IOException {
		final String userId = context.getUser();
		final String tenantId = IPLMDictionary.getContextTenantID(context);

		try {
			String tenantAdminKey = getAdminKey(context);
	    	StreamCache cache = getStreamCache(context);
	    	String cacheId = cache.buildKey(context);
			logger.info("buildKeysStream for user {} in tenant {} found admin key '{}', cache id '{}'", userId, tenantId, tenantAdminKey, cacheId);
	    	ow.write("PLMDictionaryAdminKey=" + tenantAdminKey + "\n");
			ow.write("PLMDictionaryMetadataKey=" + cacheId + "\n");
			ow.flush();
		} catch (MatrixException exc) {
			logger.info("buildKeysStream for user {} in tenant {} failed", userId, tenantId, exc);
			throw new IOException(exc);
		}
	}

	// ============== build datamodel stream ==========

	private static final Object _mapTenantIDtoStreamPathLock = UUID.randomUUID();

	@Override
	public void buildDefinitionStream(Context context, List<String> rulePackageNames, List<String> ruleEnvPackageNames,
			final Writer ow) throws IOException, MatrixException {
		final String userId = context.getUser();

		// try to recover buffered streams and invalidate obsolete streams.
		StreamBuffer buffer = null;

		// Check if a stream is buffered for the current content state
		StreamCache cache = getStreamCache(context);
		// Loops until a stream is available: after building it, or after finding that another
		// thread built it, the cache is read again.
		while ((buffer = cache.reloadStream(context)) == null) {
			long waitLock = System.currentTimeMillis();

			// The dictionary currently buffered doesn't correspond to the dictionary state -> rebuild
			synchronized (_mapTenantIDtoStreamPathLock) {

				StreamWriter streamWriter = cache.generateStream(context);
				if (streamWriter == null) {
					logger.info("buildDefinitionStream for user {} waited for lock {} during {} ms and will reuse the existing stream",
							userId, _mapTenantIDtoStreamPathLock, System.currentTimeMillis() - waitLock);
					continue;
				}

				try {
					logger.info("buildDefinitionStream for user {} waited for lock {} during {} ms and is building the stream",
							userId, _mapTenantIDtoStreamPathLock, System.currentTimeMillis() - waitLock);

					buildPLMDictionaryStream(context, Collections.singletonList("PLMCORE"), Collections.<String>emptyList(), streamWriter);
					// Separates the PLMCORE part from the modeler streams.
					streamWriter.write("\n");

					if (_bUnicornModelersEnabled)
						buildERDictionaryStreams(context, streamWriter, streamWriter);

					logger.info("buildDefinitionStream for user {} waited for lock {} and achieved to build the stream after {} ms",
							userId, _mapTenantIDtoStreamPathLock, System.currentTimeMillis() - waitLock);
				}
				catch(RuntimeException | MatrixException | IOException exc) {
					logger.error("buildDefinitionStream for user {} waited for lock {} and failed to build the stream after {} ms",
							userId, _mapTenantIDtoStreamPathLock, System.currentTimeMillis() - waitLock, exc);
					// Cancelling makes close skip the trailer and the file. close still runs and
					// clears expectedId, so a later call can try again.
					streamWriter.cancel(exc);
					throw exc;
				}
				finally {
					streamWriter.close();
				}
			}
		}

		// Any other thread waiting can reload stream from memory/disk and terminate its service call.
		buffer.transfertToStreamWriter(ow);
	}

	protected void buildERDictionaryStreams(Context context, Writer packageContentsWriter, Writer mqlWriter) throws IOException, MatrixException {
		final String tenantId = IPLMDictionary.getContextTenantID(context);
		final String userId = context.getUser();

		// load also modelers from metadata resources
		Map<String, URL> mapDefaultPackagesURLs = IPLMDictionary.loadERPackagesURLs(context);
		for (Entry<String, URL> e : mapDefaultPackagesURLs.entrySet()) {

			// Avoid loading classification packages if option is disabled
			if (e.getKey().equals("Classification") && !_bClassificationEnabled)
				continue;

			// Entries with a URL go to the package contents writer and entries without one go to
			// the MQL writer; when the chosen writer is null, the entry is skipped.
			Writer pw = e.getValue() != null ? packageContentsWriter : mqlWriter;
			if (pw == null)
				continue;

			Date tStart = new Date();
			IPLMDictionaryPackageItf dicoPackage = getPackage(context, e.getKey());
			if (dicoPackage == null) {
				logger.debug("buildDefinitionStream for user {} in tenant {} unknown package {}", userId, tenantId, e.getKey());
				continue;
			}

			try {
				logger.debug("buildDefinitionStream for user {} in tenant {} start dump of package {}", userId, tenantId, e.getKey());
				dumpPackage(dicoPackage, context, pw, e.getValue());
			} finally {
				Date tEnd = new Date();
				logger.debug("buildDefinitionStream for user {} in tenant {} end dump of metadata package {} Duration : {}", userId, tenantId, e.getKey(), tEnd.getTime() - tStart.getTime());
			}
		}

		if (mqlWriter != null) {
			// Load custom deployment packages from the database
			IPLMDictionaryMqlCommand mqlCmd = new IPLMDictionaryMqlCommand();
			// Lists custom packages whose Deployment property is "Yes" or "TRUE".
			mqlCmd.append("list package * where 'custom && (property[Deployment].value==\"Yes\" || property[Deployment].value==\"TRUE\")';");
			List<String> rulePackageNamesFinal = mqlCmd.tokenizedMql(context, "\n");

			// skip packages flagged as customization packages
			for (String packageName : rulePackageNamesFinal) {
				IPLMDictionaryPackageItf dicoPackage = getPackage(context, packageName);
				String isEDSDefinitionValue = dicoPackage.getPropertyValue(context, "IRPCCusto");
				// Only a value of "true", in any case, skips the package.
				boolean isEDSDefinition = isEDSDefinitionValue != null && Boolean.parseBoolean(isEDSDefinitionValue);
				if (isEDSDefinition)
					continue;
				
				Date tStart = new Date();
				try {
					logger.debug("buildDefinitionStream for user {} in tenant {} start dump of {}", userId, tenantId, packageName);
					dumpPackage(dicoPackage, context, mqlWriter, null);
				} finally {
					Date tEnd = new Date();
					logger.debug("buildDefinitionStream for user {} in tenant {} end dump of {} Duration : {}", userId, tenantId, packageName, tEnd.getTime() - tStart.getTime());
				}
			}

			// add ontology modeler if option is set
			if (_bOntologyModelerEnabled)
				dumpPackage(getPackage(context, "OntologyModeler"), context, mqlWriter, null);
		}
	}
	
	protected void dumpPackage(IPLMDictionaryPackageItf dicoPackage, Context context, Writer pw, URL packageDeploymentURL) throws MatrixException, IOException {
		dicoPackage.setOnBuildDefinitionStream(true);
		if (packageDeploymentURL == null)
			dicoPackage.dumpAsXML(context, pw);
		else {
			String packageContents = parseISToString(packageDeploymentURL.openStream());
			// Keeps the text from the first "<Package" onwards; if it is absent, substring(-1)
			// throws.
			String packageXml = packageContents.substring(packageContents.indexOf("<Package"));
			pw.write(packageXml);
			loadProcedurePackage(packageXml, pw);
		}

		// Also dump customization packages
		if (!dicoPackage.isDeploymentPackage(context)) {
			for (IPLMDictionaryPackageItf custo : dicoPackage.getCustoPackages(context)) {
				custo.setOnBuildDefinitionStream(true);
				custo.dumpAsXML(context, pw);
			}
		}
	}

    private void loadProcedurePackage(String packageContents, Writer pw) throws IOException {

    	try {        	
        	// Only the opening tag is parsed, closed artificially to read its attributes:
        	// '<Package Name="A" UseProcedures="p1;p2">…' becomes '<Package Name="A"
        	// UseProcedures="p1;p2"></Package>'.
        	String newContents = packageContents.split(">", 2)[0] + "></Package>";
        	InputStream is = new ByteArrayInputStream(newContents.getBytes());
            Document doc;
        	DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            doc = builder.parse(is);
            Element pNode = doc.getDocumentElement();
            if (pNode == null)
            	return; // incorrect contents
        	
            String pName = pNode.getTagName();        	
        	if (pName == null || !pName.equals("Package"))
        		return; // incorrect contents
        	
        	String name = pNode.getAttribute("Name"); 
            String procedures = pNode.getAttribute("UseProcedures");
            if (procedures == null || procedures.isEmpty())
        		return; // no procedures for the package
            
            String[] useProcedures;
            // Example: "p1;p2" and "p1 p2" both give p1 and p2; semicolons take precedence over
            // spaces.
            if (procedures.contains(";"))
            	useProcedures = procedures.split(";");
            else
            	useProcedures = procedures.split(" ");
            
            Class<? extends IPLMDictionaryStreamifierNextGen> dummyClass = this.getClass(); // not static
            for (int i=0; i<useProcedures.length; i++) {
                URL urlProcedure = dummyClass.getResource("/vplm/metadata/procedures/" + useProcedures[i] + ".proc");
                // A procedure with no matching resource is skipped silently.
                if (urlProcedure != null) {
                	String proceduresContents = PLMDictionary.fastFileToString(urlProcedure);
                	String newProsContents = proceduresContents.substring(proceduresContents.indexOf("<ProcedurePackage"));
                	pw.write(newProsContents);
                }
            }
        } catch (Exception exc) {
        	// Every failure, including XML parse errors, reaches the caller as an IOException.
        	throw new IOException(exc);
        }
    }

	/**
	 * Parse an input stream to get the associated string.
	 */
	private String parseISToString(InputStream is) throws IOException {
		// Reads with the platform default charset, drops the first line and ends every kept line
		// with "\n".
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		StringBuffer sb = new StringBuffer();
		String line;
		boolean first = true;

		while ((line = br.readLine()) != null) {
			if (first) { // the first line is skipped, we don't put it in result
				first = false;
				continue;
			}
			sb.append(line + "\n");
		}
		is.close();

		return sb.toString();
	}

}
