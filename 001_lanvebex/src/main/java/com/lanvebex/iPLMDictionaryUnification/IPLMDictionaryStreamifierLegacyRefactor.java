/*
 * Builds and serves a tenant's dictionary definition stream, plus a keys stream and an
 * environments stream, from database packages and packaged resources. When metadata compile is
 * off, buildDefinitionStream writes a fresh stream through buildDefinitionStreamWithCache. When it
 * is on, buildDefinitionStream serves a per-tenant file under java.io.tmpdir/StreamFiles, held in
 * memory as a weakly referenced StreamBuffer, and builds the file under one global lock if it is
 * missing. Inside buildDefinitionStreamWithCache, the database-dumped ER part is cached per tenant
 * in a dicoTenant under its own lock and keyed by a version string, and a closing CacheId tag
 * carries the dictionary key. buildKeysStream reads that CacheId back, and tenantUpdate rebuilds a
 * tenant's file for a new timestamp and admin version, then purges older files.
 */
package com.lanvebex.iPLMDictionaryUnification;

import com.lanvebex.iPLMDictionaryUnification.implementation.m1.IPLMDictionaryMqlCommand;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryPackageItf;
import com.lanvebex.plmdictionary.model.PLMDictionary;
import com.lanvebex.plmdictionary.model.PLMDictionaryManager;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.jsystem.util.Sys;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.Adler32;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import matrix.db.Context;
import matrix.util.MQLExecParams;
import matrix.util.MatrixException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Creates and streams the iPLM dictionary metamodel. Data comes from a database.
 *
 */

public class IPLMDictionaryStreamifierLegacyRefactor extends IPLMDictionaryStreamifier {

    /////////////////////////////
    /// Stream buffer
    ////
    /// The StreamBuffer captures the stream "on the fly" in order to :
    ///  1. Extract the CacheId written in the stream in order to identify the new compiled stream.
    ///  2. Use a memory buffer in order to speed up future stream transfert.
    ////
    static class StreamBuffer extends ByteArrayOutputStream {

        /** Initial capacity of the buffer; it grows automatically when exceeded. */
        private static final int EXPECTED_STREAM_SIZE = 9*1024*1024;

        /**
         * Preallocates 9*1024*1024 = 9,437,184 bytes, so a stream up to that size is written
         * without the backing array being regrown.
         */
        StreamBuffer() {
            super(EXPECTED_STREAM_SIZE);
        }

        /** Wrap this byte buffer with an OutputStreamWriter that assumes a UTF-8 charset. */
        Writer asStreamWriter() {
            // OutputStreamWriter keeps encoded bytes in its own buffer until flushed, so callers
            // close it (both callers use try-with-resources) before reading size, buf or count.
            return new OutputStreamWriter(this, StandardCharsets.UTF_8);
        }

        /** Transfer this byte buffer to a Writer that assumes a UTF-8 charset. */
        void transfertToStreamWriter(Writer oStreamWriter) throws IOException {
            // Decodes only the first count bytes of buf, the valid part of the buffer, as UTF-8;
            // the decoder handles multi-byte characters that straddle two read chunks.
            InputStreamReader wStreamReader = new InputStreamReader(new ByteArrayInputStream(this.buf, 0, this.count), StandardCharsets.UTF_8);
            // Copies in 4096-character chunks; the target writer is neither flushed nor closed
            // here, so the caller keeps ownership of it.
            char[] chars = new char[4*1024]; int read;
            while( (read = wStreamReader.read(chars)) != -1 ) {
                oStreamWriter.write(chars,0,read);
            }
        }

        /** Transfer this byte buffer to a file. */
        void transfertToStreamPath(Path oStreamPath) throws IOException {
            // REPLACE_EXISTING lets a rebuild for the same tenant, timestamp and admin version
            // overwrite the earlier file instead of failing.
            Files.copy(new ByteArrayInputStream(this.buf, 0, this.count), oStreamPath, StandardCopyOption.REPLACE_EXISTING);
        }

        /** Extract the cacheId from the buffer if present. */
        String extractCacheId() {
            // Scans the whole valid content backwards, so the CacheId found is the last one in the
            // stream.
            return extractCacheId(this.buf, this.count);
        }

        /** Create a byte buffer from the file content. */
        static StreamBuffer fromStreamPath(Path oStreamPath) throws IOException {
            // Files.copy(Path, OutputStream) appends every byte of the file; the buffer then grows
            // past its initial 9 MiB if the file is larger.
            StreamBuffer outputBuffer = new StreamBuffer();
            Files.copy(oStreamPath, outputBuffer);
            // For a byte array stream, flush does nothing beyond what OutputStream defines; the
            // bytes are already in buf.
            outputBuffer.flush();
            return outputBuffer;
        }

        /** Extract the cacheId from the file if present. */
        static String extractCacheId(Path iPath) throws IOException {
            // The channel is closed by try-with-resources even when reading fails.
            try( SeekableByteChannel wPathReader = Files.newByteChannel(iPath) ) {
                // read the last bytes of the file in order to find the string <CacheId></CacheId>
                // containing the CacheId string
                long size = wPathReader.size();
                // Example: a 10,000-byte file gives count 4096 and pos 5904, a 1,000-byte file
                // gives count 1000 and pos 0. buildDefinitionStreamWithCache writes the CacheId
                // just before the closing root tag, so it lies in this tail.
                long count = Math.min(4*1024, size);
                long pos = Math.max( size - count, 0 );
                ByteBuffer target = ByteBuffer.allocate((int) count);
                wPathReader.position(pos);
                // A channel read may return fewer bytes than requested, so readCount, not the
                // buffer capacity, bounds the scan.
                int readCount = wPathReader.read(target);
                return extractCacheId(target.array(), readCount);
            }
        }

        /**
         * Tags are kept as UTF-8 bytes so they can be matched byte by byte against the raw stream
         * without decoding it.
         */
        static byte[] cacheIdBegTag = "<CacheId>".getBytes(StandardCharsets.UTF_8);
        static byte[] cacheIdEndTag = "</CacheId>".getBytes(StandardCharsets.UTF_8);
        /**
         * A negative iCount makes the scan use the whole array length. The first loop walks back
         * from the end, matching "</CacheId>" from its last byte and restarting the match on any
         * mismatch. The second loop continues from there to find "<CacheId>", and the text between
         * the two tags is returned.
         */
        private static String extractCacheId(byte[] iBuf, int iCount) {
            // search backwards the indexes of the substrings </CacheId> and <CacheId> in the buffer
            int idxBegFound = iCount<0?iBuf.length:iCount;
            boolean idxBegNotFound = true;
            int idxBegCmp = cacheIdEndTag.length;
            // When the loop ends with a match, idxBegFound is the index of the '<' of
            // "</CacheId>": the last matched byte is compared at idxBegFound-1 and then
            // idxBegFound is decremented.
            while( idxBegNotFound && idxBegFound>0 ) {
                byte cmpChar = iBuf[idxBegFound-1];
                if( cmpChar==cacheIdEndTag[idxBegCmp-1] ) {
                    idxBegCmp--;
                    idxBegNotFound = idxBegCmp>0;
                } else {
                    idxBegCmp = cacheIdEndTag.length;
                }
                idxBegFound--;
            }
            // No end tag anywhere in the scanned range gives null rather than an empty string.
            if( idxBegNotFound ) {
                return null;
            }
            // The begin tag is only searched before the end tag, so a "<CacheId>" after it is
            // ignored.
            int idxEndFound = idxBegFound;
            boolean idxEndNotFound = true;
            int idxEndCmp = cacheIdBegTag.length;
            while( idxEndNotFound && idxEndFound>0 ) {
                byte cmpChar = iBuf[idxEndFound-1];
                if( cmpChar==cacheIdBegTag[idxEndCmp-1] ) {
                    idxEndCmp--;
                    idxEndNotFound = idxEndCmp>0;
                } else {
                    idxEndCmp = cacheIdBegTag.length;
                }
                idxEndFound--;
            }
            // An end tag with no begin tag before it also gives null.
            if( idxEndNotFound ) {
                return null;
            }
            // Example: "<CacheId>12_34</CacheId>" at offset 0 gives idxEndFound 0 and idxBegFound
            // 14, so 5 bytes from offset 9 give "12_34". An empty tag pair gives "", and trim
            // drops surrounding whitespace.
            return new String( iBuf, idxEndFound+cacheIdBegTag.length, idxBegFound-idxEndFound-cacheIdBegTag.length, StandardCharsets.UTF_8 ).trim();
        }
    }

    /**
     * Each of these flags is read once, when the class is initialized. The ER cache is on unless
     * DisableERDicoOpt is set.
     */
    private static final boolean _bEnableDicoERCache = (Sys.getEnv("DisableERDicoOpt")==null);
    private static final boolean _bSkipUnicornModelers = (Sys.getEnv("SkipUnicornModelers")!=null);
    /**
     * True when InvalidateUnicornCache is absent. When it is set, the non-dynamic path rereads the
     * admin version from the database on each build outside an E4All environment.
     */
    private static final boolean _bDoNotInvalidateERCache = (Sys.getEnv("InvalidateUnicornCache")==null);
    /**
     * The Classification ER package is dumped unless Dico_LoadLBCClassificationInterfaces is set.
     */
    private static final boolean _bClassificationEnabled = (Sys.getEnv("Dico_LoadLBCClassificationInterfaces")==null);
    /**
     * OntologyModeler must be set and non-empty for the OntologyModeler package to be appended to
     * the metadata stream.
     */
    private static final boolean _bOntologyModelerEnabled = (Sys.getEnv("OntologyModeler") != null && ! Sys.getEnv("OntologyModeler").isEmpty());
    private static final boolean _isDynamicDictionaryEnabled = ! PLMDictionaryManager.dynamicDictionaryDisabled();
    /**
     * Old stream files are purged after each successful tenantUpdate unless
     * PLMDictionary_DoNotPurgeStreamFilesDir is set.
     */
    private static final boolean _bPurgeStreamFilesDir = (Sys.getEnv("PLMDictionary_DoNotPurgeStreamFilesDir")==null);
    /**
     * An empty version string marks a tenant whose ER cache has never been validated or has been
     * invalidated.
     */
    private static final String _emptyString = "";
    /**
     * Used as the fallback version when computing the cache key fails, and as the default for the
     * database admin version lookup.
     */
    private static final String _dummyString = "dum";

    // Per-tenant cache of the ER part of the stream and of the dictionary key, guarded by a lock.
    private static final class dicoTenant implements AutoCloseable {
        /**
         * Kept only for the trace messages of lock and close.
         */
        private final String _tenantID;

        dicoTenant(String iTenantID) {
            _tenantID = iTenantID;
        }

        /**
         * One ReentrantLock per tenant serializes ER cache checks and rebuilds for that tenant,
         * while different tenants build in parallel.
         */
        private final Lock _lock = new ReentrantLock();
        /**
         * These fields are volatile because invalidate and buildKeysStream read or write them
         * without taking the tenant lock.
         */
        private volatile String _plmDictionaryKey = _emptyString; // The dico key written into the keys stream
        private volatile String _versionAdmIdxResult =  _emptyString; // Most recent dynamic dictionary timestamp known from this tenant stream
        /**
         * Null until the first rebuild; it is replaced only under the tenant lock, together with
         * the key and, when non-empty, the version.
         */
        private volatile String _ERCacheStr = null; // Lines of the additionnal part of the stream are kept in memory. versionAdmIdxResult is kept in sync.

        /**
         * Returns this so lockTenant can be used directly as a try-with-resources resource; the
         * call blocks until the lock is free and logs the wait in milliseconds.
         */
        private dicoTenant lock() {
            logger.trace("try to acquire lock for tenant {}", _tenantID);
            Date wBeforeLock = new Date();
            _lock.lock();
            Date wAfterLock = new Date();
            logger.trace("waited {} to acquire lock for tenant {}", wAfterLock.getTime()-wBeforeLock.getTime() , _tenantID);
            return this;
        }
        /**
         * close must run on the thread that locked, because ReentrantLock.unlock throws
         * IllegalMonitorStateException otherwise; try-with-resources guarantees this.
         */
        public void close() {
            logger.trace("release lock for tenant {}", _tenantID);
            _lock.unlock();
        }
    }
    /**
     * Entries are created on demand by lockTenant and are never removed by this class; invalidate
     * only clears an entry's version.
     */
    private Map<String, dicoTenant> _dicoTenants = new ConcurrentHashMap<String, dicoTenant>();

    private dicoTenant lockTenant(String iTenantId) {
        // computeIfAbsent creates at most one dicoTenant per tenant id even under concurrent
        // calls, so every thread locks the same object for a given tenant.
        return _dicoTenants.computeIfAbsent(iTenantId, dicoTenant::new).lock();
    }

    // Cache of the stream file path per tenant, and of the in-memory stream buffer per stream file.
    protected volatile Map<String, Path> _mapTenantIDtoStreamPath = ( isMetadataCompileEnabled() ? initMapTenantIDtoStreamPath(new ConcurrentHashMap<>(), true) : new ConcurrentHashMap<>() );
    /**
     * A WeakHashMap with weakly referenced values lets the garbage collector reclaim buffers.
     * Paths held in _mapTenantIDtoStreamPath stay strongly reachable, so only their buffer values
     * can be cleared, after which buildDefinitionStream reloads them from the file.
     */
    protected volatile Map<Path, WeakReference<StreamBuffer>> _mapStreamPathToBuffer = Collections.synchronizedMap( new WeakHashMap<>() );
    /**
     * These accessors expose the live maps, not copies.
     */
    @Deprecated public Map<String, Path> getMapTenantIDtoStreamPath() { return _mapTenantIDtoStreamPath; }
    @Deprecated public Set<Path> getMapStreamPathInCache() { return _mapStreamPathToBuffer.keySet(); }

    /**
     * With the dynamic dictionary, resets the database timestamp and stores "0" as the key, each
     * step catching and logging its own failure so the second still runs. Otherwise only the
     * in-memory version of the context's tenant is cleared.
     */
    @Override
    public void invalidate(Context iContext, int ivault, String iTenant) {
        String wContextTenantID = IPLMDictionary.getContextTenantID(iContext);
        if (_isDynamicDictionaryEnabled) {
            try {
                // reseting the timestamp
                logger.info(" Invalidate dynamic dictionary begin for tenant {} by user...",wContextTenantID,iContext.getUser());
                // iTenant is passed on only here; the in-memory branch uses the tenant of the
                // context.
                invalidateDynDico(iContext, ivault, iTenant);
            }
            catch (FrameworkException wE) {
                logger.error("invalidate: ERROR, Failed to invalidate Data Base TimeStamp for tenant {}",wContextTenantID,wE);
            }
            finally {
                logger.trace(" Invalidate dynamic dictionary ended.");
            }
            try {
                // reseting the PLMDictionaryKey
                logger.info(" Invalidate PLMDictionaryKey begin ...");
                updatePLMDictionaryKey(iContext,"0");
            }
            catch (Exception wE) {
                logger.error("invalidate: ERROR, Failed to invalidate Data Base PLMDictionaryKey for tenant {}",wContextTenantID,wE);
            }
            finally {
                logger.trace(" Invalidate PLMDictionaryKey ended.");
            }
        } else {
            // computeIfPresent does not create an entry for an unknown tenant. An empty version
            // makes the next build reread the admin version from the database and rebuild the ER
            // part when it differs; the cached ER string and key remain until then.
            dicoTenant wRemovedTenant = _dicoTenants.computeIfPresent(wContextTenantID, (iT,iTn) -> {iTn._versionAdmIdxResult=_emptyString; return iTn;});
            if (wRemovedTenant==null) {
                logger.info("Tenant '{}' not in the cache and not invalidated", wContextTenantID);
            } else {
                logger.info("Tenant '{}' is now invalidated", wContextTenantID);
            }
        }
    }

    /**
     * Builds the stream map for stream files in the java.io.tmpdir's StreamFiles directory.
     * @param iMapTenantIDtoStreamPath Pre-allocated map
     * @param deleteOldStreamFiles Whether the CacheId of each stream file is read; files without one are deleted.
     * @return The stream files map.
     */
    private static Map<String, Path> initMapTenantIDtoStreamPath(Map<String, Path> iMapTenantIDtoStreamPath, boolean deleteOldStreamFiles) {
        // Without metadata compile, the given map is returned untouched and no file is read or
        // deleted.
        if( ! isMetadataCompileEnabled() ) { return iMapTenantIDtoStreamPath; }
        Map<String, Path> oResultObj = iMapTenantIDtoStreamPath;
        List<Path> removeStreamPathList = new ArrayList<>();
        Path wTmpDirStreamPath = Paths.get(System.getProperty("java.io.tmpdir"), "StreamFiles");
        // A missing directory means no stream file has been written yet, so there is nothing to
        // map or purge.
        if( ! Files.exists(wTmpDirStreamPath) ) { return oResultObj; }
        // The glob matches names built by buildStreamPath, such as T1_20_7_Stream.xml.
        try (DirectoryStream<Path> wStreamFiles = Files.newDirectoryStream(wTmpDirStreamPath,"*_*_Stream.xml")) {
            for ( Path wStreamFile : wStreamFiles ) {
                try {
                    // The tenant id is the text before the first underscore: "T1_20_7_Stream.xml"
                    // gives "T1".
                    String wTenantId = wStreamFile.getFileName().toString().split("_",2)[0];
                    Path wFirstStreamPath = oResultObj.get(wTenantId);
                    // "unset" counts as a valid CacheId, so when deleteOldStreamFiles is false no
                    // file tail is read and only creation times decide.
                    String wAlreadyValidated = "unset";
                    if( deleteOldStreamFiles ) { wAlreadyValidated = StreamBuffer.extractCacheId(wStreamFile); }
                    // The first file seen for a tenant is kept only if its tail holds a non-empty
                    // CacheId; otherwise it is queued for deletion.
                    if (wFirstStreamPath == null) {
                        if (wAlreadyValidated==null || wAlreadyValidated.isEmpty()) {
                            removeStreamPathList.add(wStreamFile);
                        } else {
                            oResultObj.put(wTenantId, wStreamFile);
                        }
                    } else {
                        // Keep the most recently created stream file of the tenant.
                        FileTime wSecondStreamPathCreationTime = Files.readAttributes(wStreamFile, BasicFileAttributes.class).creationTime();
                        FileTime wFirstStreamPathCreationTime = Files.readAttributes(wFirstStreamPath, BasicFileAttributes.class).creationTime();
                        // Example: if A (created at 100 ms, valid) is mapped and B (created at 200
                        // ms) has a valid CacheId, A is deleted and B mapped; if B has no CacheId,
                        // B is deleted instead. A file no newer than the mapped one is always
                        // deleted.
                        if (wSecondStreamPathCreationTime.to(TimeUnit.MILLISECONDS) > wFirstStreamPathCreationTime.to(TimeUnit.MILLISECONDS)) {
                            if (wAlreadyValidated==null || wAlreadyValidated.isEmpty()) {
                                removeStreamPathList.add(wStreamFile);
                            } else {
                                removeStreamPathList.add(wFirstStreamPath);
                                oResultObj.put(wTenantId, wStreamFile);
                            }
                        } else {
                            removeStreamPathList.add(wStreamFile);
                            oResultObj.put(wTenantId, wFirstStreamPath);
                        }
                    }
                } catch (Exception wE) {
                    // A file whose attributes or tail cannot be read is neither mapped nor
                    // deleted.
                    logger.error("initMapTenantIDtoStreamPath:>>ERROR<< Impossible to read some file timestamp..." , wE);
                }
            }
        } catch (IOException wE) {
            logger.error("initMapTenantIDtoStreamPath:>>ERROR<< Impossible to initialize MapTenantIDtoStreamPath.", wE );
        }
        // Deletion waits until the directory stream is closed, so files are not removed while the
        // directory is being iterated; each failure is only logged.
        for (Path wPathToDelete : removeStreamPathList) {
            try {
                logger.info("initMapTenantIDtoStreamPath: Will delete {}",wPathToDelete);
                Files.delete(wPathToDelete);
            } catch (Exception wE) {
                logger.warn("initMapTenantIDtoStreamPath: Failed to delete {}",wPathToDelete,wE);
            }
        }

        return oResultObj;
    }

    /**
     * Retrieve the stream file path for the given tenant id and metamodel timestamp located in the java.io.tmpdir under the StreamFiles sub-directory.
     * @param iTenantID The tenant id of the current context.
     * @param iDictionaryTimestamp The dictionary timestamp.
     * @param iAdminChanges The metamodel version of the dynamic dictionary's administrative model.
     * @param iCreateDirectories Create the stream files directory under the java.io.tmpdir if not existing.
     * @return The path, or null if the timestamp is missing or the directory doesn't exist and isn't created.
     */
    private static Path buildStreamPath(String iTenantID, String iDictionaryTimestamp, String iAdminChanges, boolean iCreateDirectories) throws IOException {
        // A missing tenant id or admin version is a caller error and throws, while a missing
        // timestamp only means no path can be named yet.
        if (iTenantID==null || iTenantID.isEmpty() || iAdminChanges==null || iAdminChanges.isEmpty())
            throw new IllegalArgumentException("getStreamFilesPath:>>ERROR<< Invalid argument value. iTenantID or iAdminChanges arguments must not be null or empty.");
        if (iDictionaryTimestamp==null || iDictionaryTimestamp.isEmpty())
            return null;

        // Example: tenant "T1", timestamp "20" and admin version "7" give
        // java.io.tmpdir/StreamFiles/T1_20_7_Stream.xml.
        Path oTenantStreamPath = Paths.get(
                System.getProperty("java.io.tmpdir"),
                "StreamFiles",
                iTenantID+"_"+iDictionaryTimestamp+"_"+iAdminChanges+"_Stream.xml" );
        // Only the directory is checked; the returned file may not exist yet.
        if(Files.exists(oTenantStreamPath.getParent())) { // test if the /StreamFiles sub-directory exists in java.io.tmpdir.
            return oTenantStreamPath;
        }
        if (!iCreateDirectories) {
            return null;
        }
        // createDirectories also creates any missing parents and does not fail if another thread
        // created the directory first.
        Files.createDirectories(oTenantStreamPath.getParent());
        return oTenantStreamPath;
    }

    /**
     * Retrieve the stream file path for a tenant already mapped in the _mapTenantIDtoStreamPath.
     * @param iTenantID The tenant id of the current context.
     * @param iCheckFile Whether the file should exist on disk and not be empty.
     * @return The mapped path, or null if the file check fails.
     */
    private Path getStreamPathFromCache(String iTenantID, boolean iCheckFile){
        Path iPathToStreamFileObj = _mapTenantIDtoStreamPath.get(iTenantID);

        // A stream file known by the map but missing on disk, or empty, is considered invalid.
        if( iCheckFile && iPathToStreamFileObj!=null) {
            if (!Files.exists(iPathToStreamFileObj)) {
                logger.warn("Stream file {} no longer exists (probably deleted !!!). It will be recreated...", iPathToStreamFileObj);
                return null;
            }
            try {
                if (Files.size(iPathToStreamFileObj) != 0L)
                    return iPathToStreamFileObj;
                logger.warn("Stream file {} was empty. It will be recreated...", iPathToStreamFileObj);
                return null;
            } catch (IOException iE) {
                // A size that cannot be read is treated like a missing file and returns null.
                iE.printStackTrace();
            }
            return null;
        }
        return iPathToStreamFileObj;
    }

    /**
     * Dumps each ER package to one of two writers. Packages whose URL is present are copied from
     * the packaged file into iUnicornPackageStream; packages with a null URL are dumped from the
     * database into iMetadataStream. Custom deployment packages and OntologyModeler follow only
     * when iMetadataStream is non-null. Passing a null writer skips that whole category, which
     * lets the cached path split the dump into two calls.
     */
    private void buildDefinitionERStreams(Context iContext, List<String> iPackages, List<String> iLanguages, Map<String,URL> iERPackagesURLs, Writer iUnicornPackageStream, Writer iMetadataStream) throws IOException, MatrixException {
        String wContextTenantID = IPLMDictionary.getContextTenantID(iContext);
        String wContextUser = iContext.getUser();
        // SkipUnicornModelers returns before any ER, custom or OntologyModeler package is written.
        if (_bSkipUnicornModelers) { return; }
        // First we dump the ER packages
        Iterator<Map.Entry<String, URL>> wIterator = iERPackagesURLs.entrySet().iterator();
        while (wIterator.hasNext()) {
            Map.Entry<String, URL> wPackageUrl = wIterator.next();
            // Skip the classification package when it is disabled
            if (wPackageUrl.getKey().equals("Classification") && ! _bClassificationEnabled) continue;
            // The writer is picked from whether the package comes from a packaged file; a null
            // writer for that kind skips the package.
            Writer wActiveOutputStream = (wPackageUrl.getValue()!=null) ? iUnicornPackageStream : iMetadataStream;
            if (wActiveOutputStream==null) continue;
            Date wStartOfDump = new Date();
            // An unknown package is logged and skipped rather than failing the stream.
            IPLMDictionaryPackageItf wUnicornPackage = getPackage(iContext, wPackageUrl.getKey());
            if (wUnicornPackage == null) {
                logger.debug("buildDefinitionStream for user {} in tenant {} unknown package {}", wContextUser, wContextTenantID, wPackageUrl.getKey());
                continue;
            }
            // Timing is logged in finally so the duration appears even when the dump throws.
            try {
                logger.debug("buildDefinitionStream for user {} in tenant {} start dump of package {}", wContextUser, wContextTenantID, wPackageUrl.getKey());
                dumpPackage(wUnicornPackage, iContext, wActiveOutputStream, wPackageUrl.getValue());
            }
            finally {
                Date wEndOfDump = new Date();
                logger.debug("buildDefinitionStream for user {} in tenant {} end dump of metadata package {} Duration : {}", wContextUser, wContextTenantID, wPackageUrl.getKey(), wEndOfDump.getTime()-wStartOfDump.getTime());
            }
        }
        if (iMetadataStream!=null) {
            // Calling library to generate definition of custom packages
            IPLMDictionaryMqlCommand wPackageMqlCommand = new IPLMDictionaryMqlCommand();
            // Lists custom packages whose Deployment property is "Yes" or "TRUE"; the result is
            // split on newlines into package names.
            wPackageMqlCommand.append("list package * where 'custom && (property[Deployment].value==\"Yes\" || property[Deployment].value==\"TRUE\")';");
            String[] wPackages = wPackageMqlCommand.tokenizedMql(iContext, "\n").toArray(new String[0]);
            for (int i = 0; i < wPackages.length; i++)
            {
                // ensure the package is not part of the custo layer.
                IPLMDictionaryPackageItf wPackage = getPackage(iContext, wPackages[i]);
                // Boolean.parseBoolean accepts "true" in any case; any other value, or null, keeps
                // the package.
                String wInCustoLayerStr = wPackage.getPropertyValue(iContext,"IRPCCusto");
                boolean wIsInCustoLayer = (wInCustoLayerStr!=null && Boolean.parseBoolean(wInCustoLayerStr));
                // skip the package
                if( wIsInCustoLayer )
                    continue;

                Date wStartOfDump = new Date();
                try {
                    logger.debug("buildDefinitionStream for user {} in tenant {} start dump of {}", wContextUser, wContextTenantID, wPackages[i]);
                    dumpPackage(wPackage, iContext, iMetadataStream, null);
                }
                finally {
                    Date wEndOfDump = new Date();
                    logger.debug("buildDefinitionStream for user {} in tenant {} end dump of {} Duration : {}", wContextUser, wContextTenantID, wPackages[i], wEndOfDump.getTime()-wStartOfDump.getTime());
                }
            }
            // OntologyModeler is dumped last, after all custom packages.
            if( _bOntologyModelerEnabled ) { dumpPackage(getPackage(iContext, "OntologyModeler"), iContext, iMetadataStream, null); }
        }
    }

    /**
     * Writes the XML header and root, then the metadata of iPackages. Unless reduced mode applies,
     * the ER part follows, from the tenant cache or freshly dumped. The CacheId tag and closing
     * root tag come last. The key ends up null, and the CacheId empty, in reduced mode or when no
     * key can be obtained.
     */
    private void buildDefinitionStreamWithCache(Context iContext, List<String> iPackages, List<String> iLanguages, Writer iMetadataStream) throws IOException, MatrixException {
        long wCurrentThreadId = Thread.currentThread().getId();
        String wContextTenantID = IPLMDictionary.getContextTenantID(iContext);
        String wContextUser = iContext.getUser();

        logger.info("Entering buildDefinitionStreamWithCache for user {} in tenant {}", wContextUser, wContextTenantID);

        // Null lists become empty, so a call with no packages runs in full mode.
        if (iPackages==null) { iPackages = new ArrayList<>(); }
        if (iLanguages==null) { iLanguages = new ArrayList<>(); }

        // Example: ["A","B"] gives reduced mode with no ER part and an empty CacheId; tenantUpdate
        // passes only "PLMCORE", so it gets full mode.
        boolean _bReducedMode = (iPackages.size()>1); // Dictionary will only contain Metadata but no ER.
        iMetadataStream.write("<?xml version=\"1.0\"?>\n");
        iMetadataStream.write("<CATPLMDictionaryStream>\n");

        buildPLMDictionaryStream(iContext, iPackages, iLanguages, iMetadataStream);
        iMetadataStream.write("\n");

        String wPLMDictionaryKey = null; // unknown key by default

        if (! _bReducedMode) {
            logger.info("Entering buildDefinitionStreamWithCache for user {} in tenant {} : Metadata streamed. Continuing with Unicorn Modelers. ", wContextUser, wContextTenantID);
            Map<String,URL> wUnicornPackages = IPLMDictionary.loadERPackagesURLs(iContext);
            if (_bEnableDicoERCache) {
                String wERCacheStr = null;
                // The tenant lock covers only the cache check and rebuild; packaged ER files are
                // written after it is released.
                try (dicoTenant wTenant = lockTenant(wContextTenantID))
                {
                    String wLatestDicoVersionAdminResult;
                    try {
                        // The version key comes from the PLM cache timestamp under the dynamic
                        // dictionary. Otherwise it is read from the database when invalidation is
                        // requested outside E4All or no version is stored yet, and in the
                        // remaining case the stored version is reused, so the cache matches.
                        if (_isDynamicDictionaryEnabled) {
                            // Get the dynamic dictionary timestamp from the PLM cache.
                            wLatestDicoVersionAdminResult = getDynamicDictionaryTimeStampFromPLMCache(iContext);
                        } else {
                            if ((! _bDoNotInvalidateERCache && ! isE4All(iContext)) || wTenant._versionAdmIdxResult.isEmpty()) {
                                // Get the admin version from the database.
                                wLatestDicoVersionAdminResult = getVersionAdminFromDatabase(iContext,_dummyString);
                            } else {
                                wLatestDicoVersionAdminResult = wTenant._versionAdmIdxResult;
                            }
                        }
                    } catch( Exception wE) {
                        // Any failure falls back to the dummy version, which is then compared with
                        // the stored one like any other value.
                        logger.info("Can't compute ER stream cache key", wE);
                        wLatestDicoVersionAdminResult=_dummyString;
                    }
                    // A matching version reuses both the cached ER text and the key stored with
                    // it.
                    if( wTenant._versionAdmIdxResult.equals(wLatestDicoVersionAdminResult) ) {
                        // the key is the same : just reuse
                        wERCacheStr = wTenant._ERCacheStr;
                        wPLMDictionaryKey = wTenant._plmDictionaryKey;
                        logger.info("buildDefinitionStreamWithCache for user {} in tenant {}. Thread {} Cache is full and valid", wContextUser, wContextTenantID, wCurrentThreadId);
                    } else {
                        if(isE4All(iContext)) System.out.println("INFO: PLMDictionaryCache cache for tenant " +  wContextTenantID + " is empty or invalid. Thread # :" + wCurrentThreadId);
                        logger.info("buildDefinitionStreamWithCache for user {} in tenant {}: cache is empty or invalid ({}!={})", wContextUser, wContextTenantID, wTenant._versionAdmIdxResult, wLatestDicoVersionAdminResult );

                        // new key -> compute new ER stream
                        CharArrayWriter wERCacheStringMaker = new CharArrayWriter();
                        // Only database-dumped ER packages, custom packages and OntologyModeler
                        // reach the cache, because the packaged-file writer is null here.
                        buildDefinitionERStreams(iContext, iPackages, iLanguages, wUnicornPackages, null, wERCacheStringMaker);
                        wERCacheStr = wTenant._ERCacheStr = wERCacheStringMaker.toString();
                        if (PLMDictionaryManager.dynamicDictionaryOnCloud()) {
                            // Get the PLM dictionary key from the database.
                            try {
                                // On cloud, the key is read from the database; on failure neither
                                // the local nor the tenant key is assigned, so it stays null and
                                // is computed below.
                                wPLMDictionaryKey = wTenant._plmDictionaryKey = getAdminPLMDictionaryKey(iContext, wPLMDictionaryKey);
                            } catch (Exception wE) {
                                logger.error("PLM Dictionary timestamp not found from database for tenant {}", wContextTenantID, wE);
                            }
                        }
                        // Without a stored key, the key becomes "<Adler32 of ER text and custo
                        // stream>_<metadata key>", for example "305419896_42". Adler32 gives a
                        // 32-bit value from 0 to 4294967295, and getBytes uses the platform
                        // default charset.
                        if (wPLMDictionaryKey == null) {
                            // generate the cache id
                            Adler32 wHash = new Adler32();
                            wHash.update(wERCacheStr.getBytes());
                            wHash.update(getIRPCCustoStream(iContext));
                            long wERKey = wHash.getValue();
                            long wMetadataKey = getMetadataKey(iContext);
                            wTenant._plmDictionaryKey = wPLMDictionaryKey = Long.toString(wERKey) + "_" + Long.toString(wMetadataKey);
                            // On cloud, the computed key is saved through a frame context: a
                            // transaction is started if none is active, committed when the update
                            // reports success and aborted otherwise. Exceptions are only logged,
                            // so the stream still gets the key.
                            if (PLMDictionaryManager.dynamicDictionaryOnCloud()) {
                                try (Context wContextFrame = iContext.getFrameContext("PLMDictionaryKey_context")) {
                                    if (!wContextFrame.isTransactionActive())
                                        wContextFrame.start(true);
                                    if (updatePLMDictionaryKey(wContextFrame, wPLMDictionaryKey)) {
                                        wContextFrame.commit();
                                        logger.debug("PLMDictionaryKey: tenant = '{}' user = '{}' updated key = '{}'", wContextTenantID, wContextUser, wPLMDictionaryKey);
                                    }
                                    else {
                                        logger.warn("PLMDictionaryKey: tenant = '{}' user = '{}' NOT updated key = '{}'", wContextTenantID, wContextUser, wPLMDictionaryKey);
                                        wContextFrame.abort();
                                    }
                                } catch (Exception wE) {
                                    logger.warn("PLMDictionaryKey: tenant = '{}' user = '{}' NOT updated key = '{}'", wContextTenantID, wContextUser, wPLMDictionaryKey, wE);
                                }
                            }
                        }
                        // With no ER content the version is not stored, so the next build finds a
                        // mismatch and dumps again.
                        if (wTenant._ERCacheStr.isEmpty()) { // no ER content was produced
                            logger.info("buildDefinitionStreamWithCache for user {} in tenant {}. Cache is now empty, plmDictionaryKey={}", wContextUser, wContextTenantID, wTenant._plmDictionaryKey);
                        } else {
                            // Update the time stamp only when ER content was produced
                            wTenant._versionAdmIdxResult = wLatestDicoVersionAdminResult;
                            // The logged byte figure is 8*((2*length+45)/8) with integer division;
                            // 1000 characters give 2040.
                            logger.info("buildDefinitionStreamWithCache for user {} in tenant {}. Cache is now filled, size={} characters, {} bytes, plmDictionaryKey={}", wContextUser, wContextTenantID, wTenant._ERCacheStr.length(), ( 8 * (((2*wTenant._ERCacheStr.length()+45)/8)) ), wTenant._plmDictionaryKey);
                        }
                    }
                    logger.trace("buildDefinitionStreamWithCache for user {} in tenant {}: Exiting the synchronized tenant block", wContextUser, wContextTenantID);
                }
                // Packaged ER files go straight to the output, outside the lock, so the stream
                // order is metadata, packaged ER files, cached ER text, then CacheId.
                buildDefinitionERStreams(iContext, iPackages, iLanguages, wUnicornPackages, iMetadataStream, null);
                iMetadataStream.append(wERCacheStr);
            } else {
                // With the ER cache disabled, both package kinds go to the same writer in map
                // order, and a key exists only if the cloud database provides one.
                buildDefinitionERStreams(iContext, iPackages, iLanguages, wUnicornPackages, iMetadataStream, iMetadataStream);
	            if (PLMDictionaryManager.dynamicDictionaryOnCloud()) {
			        // Get the PLM dictionary key from the database.
			        try {
				        wPLMDictionaryKey = getAdminPLMDictionaryKey(iContext, wPLMDictionaryKey);
			        } catch (Exception wE) {
				        logger.error("PLM Dictionary timestamp not found from database for tenant {}", wContextTenantID, wE);
			        }
                }
            }
        }
        // extractCacheId finds this tag later in the buffer or in the file tail; only the closing
        // root tag follows it, so it stays well inside the last 4 KiB.
        if (wPLMDictionaryKey != null && ! wPLMDictionaryKey.isEmpty()) {
            iMetadataStream.write("<CacheId>"+wPLMDictionaryKey+"</CacheId>\n");
        } else {
            logger.warn("buildDefinitionStreamWithCache for user {} in tenant {} is generating a stream with an empty CacheId", wContextUser, wContextTenantID);
            iMetadataStream.write("<CacheId></CacheId>\n");
        }
        iMetadataStream.write("</CATPLMDictionaryStream>\n");

        logger.debug("Exiting buildDefinitionStreamWithCache for user {} in tenant {}. Reduced mode was : {}", wContextUser, wContextTenantID, _bReducedMode);
    }

    /**
     * A single static monitor serializes every stream file build and tenantUpdate across all
     * instances and tenants; its UUID text identifies it in the logs.
     */
    private final static Object _mapTenantIDtoStreamPathLock = UUID.randomUUID();

    @Override
    public void buildDefinitionStream(Context iContext, List<String> iPackages, List<String> iLanguages, Writer iMetadataStream) throws IOException, MatrixException {
        // Without metadata compile, every call rebuilds the stream directly into the caller's
        // writer.
        if (! isMetadataCompileEnabled()) {
            buildDefinitionStreamWithCache(iContext,iPackages,iLanguages,iMetadataStream);
            return;
        }
        String wUserName = iContext.getUser();
        String wContextTenantID = IPLMDictionary.getContextTenantID(iContext);
        // A missing or empty file gives null here, which forces the loop below to build.
        Path  wStreamPathFromCache = getStreamPathFromCache(wContextTenantID, true);

        // Loop until the stream buffer is available, either restored from its file or built.
        WeakReference<StreamBuffer> wStreamBufferRef = null;
        StreamBuffer wStreamBuffer = null;
        // Loops until a live buffer is found for the mapped path. A known path is restored from
        // its file without a lock; an unknown path is built under the global lock. A just-built
        // buffer is still held by the local variable when the condition reads its weak reference,
        // so the loop then exits.
        while ( wStreamPathFromCache == null || (wStreamBufferRef=_mapStreamPathToBuffer.get(wStreamPathFromCache))==null || (wStreamBuffer=wStreamBufferRef.get())==null) {

            // BEGIN try to recover the stream ( without lock ... which may take time );
            long wRecoveryStartInMs = System.currentTimeMillis();
            // Restoration puts the buffer in the map and continues, so the loop condition confirms
            // it like any other cached buffer.
            if( wStreamPathFromCache!=null ) {
                try {
                    logger.trace("Restoring stream from file '{}'", wStreamPathFromCache);
                    wStreamBuffer = StreamBuffer.fromStreamPath(wStreamPathFromCache);
                    _mapStreamPathToBuffer.put(wStreamPathFromCache, new WeakReference<StreamBuffer>(wStreamBuffer));
                    logger.info("Restore stream from file '{}' in {} ms for user {}", wStreamPathFromCache, System.currentTimeMillis()-wRecoveryStartInMs, wUserName);
                } catch (IOException wE) { logger.error("Stream restoration failed from file {}", wStreamPathFromCache, wE); throw wE;}
                // An IOException is rethrown above, so a file that cannot be read stops the call
                // instead of looping.
                continue;
            }
            // END try to recover the stream ( without lock );

            // BEGIN create the stream data and its file directly from here ( executed in a global lock in order to
            // prevent concurrent builds of the stream );
            synchronized (_mapTenantIDtoStreamPathLock) {
                long wLockAcquiredInMs = System.currentTimeMillis();

                // Another thread may have built the stream while this one was waiting for the lock.
                wStreamPathFromCache = getStreamPathFromCache(wContextTenantID, true);
                // Rechecked under the lock because another thread may have built the tenant's file
                // while this one waited; the loop then restores that file.
                if( wStreamPathFromCache!=null ) {
                    logger.info("buildDefinitionStream waited for lock during {} without building the {} stream into '{}'",wLockAcquiredInMs-wRecoveryStartInMs,wContextTenantID,wStreamPathFromCache);
                    continue;
                }

                // The file name combines the database timestamp (default "0") with the admin
                // version from the PLM cache; buildStreamPath throws if that version is empty.
                String wCurrentMetadaVersion = getDynamicDictionaryTimeStampFromDatabase(iContext, "0");
                String wCurrentAdminVersion = getVersionAdminFromPLMCache(iContext,wContextTenantID);

                Path wAttemptedStreamPath = buildStreamPath(wContextTenantID, wCurrentMetadaVersion, wCurrentAdminVersion, true);

                logger.info("buildDefinitionStream waited for lock {} during {} and is building the {} stream into '{}'...", _mapTenantIDtoStreamPathLock,wLockAcquiredInMs-wRecoveryStartInMs,wContextTenantID,wAttemptedStreamPath);

                wStreamBuffer = new StreamBuffer();
                // Closing the writer flushes its encoded bytes into the buffer, which the size
                // check below depends on.
                try ( Writer wMetadataStream = wStreamBuffer.asStreamWriter() ) { // memory stream with a growable size
                    buildDefinitionStreamWithCache(iContext,iPackages,iLanguages,wMetadataStream);
                }
                // An empty result throws before anything is written or mapped; leaving the
                // synchronized block releases the global lock.
                if( wStreamBuffer.size()==0 ) {
                    throw new IOException("writeToStreamFile: Stream is null or empty.");
                }
                // The file is written before the maps are updated, so any thread that sees the new
                // path also finds the file on disk.
                wStreamBuffer.transfertToStreamPath(wAttemptedStreamPath);

                _mapStreamPathToBuffer.put(wAttemptedStreamPath, new WeakReference<StreamBuffer>(wStreamBuffer));
                _mapTenantIDtoStreamPath.put(wContextTenantID, wAttemptedStreamPath);
                wStreamPathFromCache = wAttemptedStreamPath;

                logger.info("buildDefinitionStream built the {} stream of {} characters in {} into '{}'",wContextTenantID, wStreamBuffer.size(), System.currentTimeMillis()-wLockAcquiredInMs, wAttemptedStreamPath );
            }
            // END create the stream data and its file directly from here;
        }

        logger.trace("Reading stream from Stream-String-Map for '{}'", wStreamPathFromCache);
        long wStreamReadingStartInMs = System.currentTimeMillis();
        // The caller's writer receives the decoded stream but is not flushed here.
        wStreamBuffer.transfertToStreamWriter(iMetadataStream);
        logger.info("Read stream from Stream-String-Map for '{}' in {} ms for user {}", wStreamPathFromCache, System.currentTimeMillis()-wStreamReadingStartInMs, wUserName );
    }

    /**
     * Writes the admin key and a metadata key. The metadata key comes from the first source that
     * gives a non-empty value: the CacheId in the cached buffer, the CacheId in the file tail, the
     * cloud database, the tenant's in-memory key, or finally two random UUIDs.
     */
    @Override
    public void buildKeysStream(Context iContext, Writer iKeyStream) throws IOException {
        String wContextUser = iContext.getUser();
        String wContextTenantID = IPLMDictionary.getContextTenantID(iContext);
        String wAdminKey = getAdminKey(iContext);
        String wMetadataKey = null;

        String wMetadataKeySrc = "NONE";

        // Try to look at the cacheId that may have been generated during the various stream generation
        if( wMetadataKey==null || wMetadataKey.isEmpty() ) {
            if( isMetadataCompileEnabled() ) {
                Path wStreamPathFromCache = getStreamPathFromCache(wContextTenantID, true);
                if( wStreamPathFromCache!=null ) {
                    logger.info("buildKeysStream is retrieving PLMDictionaryKey from stream {}...", wStreamPathFromCache);
                    WeakReference<StreamBuffer> wStreamBufferRef = null;
                    StreamBuffer wStreamBuffer = null;
                    // The in-memory buffer is used only when it is still alive and holds a
                    // non-empty CacheId; otherwise the file tail is read, and the source label is
                    // set even if that read finds nothing.
                    if ((wStreamBufferRef = _mapStreamPathToBuffer.get(wStreamPathFromCache)) != null && (wStreamBuffer = wStreamBufferRef.get()) != null && (wMetadataKey=wStreamBuffer.extractCacheId())!=null && !wMetadataKey.isEmpty() ) {
                        wMetadataKeySrc = "cache of "+wStreamPathFromCache;
                    } else {
                        try {
                            wMetadataKey = StreamBuffer.extractCacheId(wStreamPathFromCache);
                            wMetadataKeySrc = "last bytes of "+wStreamPathFromCache;
                        } catch (Exception wE) {
                            logger.error("PLM Dictionary timestamp not found from file {} for tenant {}", wStreamPathFromCache, wContextTenantID, wE);
                            wMetadataKey = null;
                        }
                    }
                }
            }
        }

        // The cloud database key is tried only when the stream gave no key.
        if( (wMetadataKey == null || wMetadataKey.isEmpty()) && PLMDictionaryManager.dynamicDictionaryOnCloud() ) {
            // Get the PLM dictionary key from the database.
            try {
                wMetadataKey = getAdminPLMDictionaryKey(iContext, null);
                wMetadataKeySrc = "PLMDictionaryTenantTimeStamp";
            } catch (Exception wE) {
                logger.error("PLM Dictionary key not found from database for tenant {}", wContextTenantID, wE);
            }
        }

        if( wMetadataKey == null || wMetadataKey.isEmpty() ) {
            // The label is set before the lookup, so it also names this step when it ends with an
            // empty key.
            wMetadataKeySrc = "Memory cache";
            dicoTenant wDicoTenant = _dicoTenants.get(wContextTenantID);
            if ( wDicoTenant != null && _isDynamicDictionaryEnabled ) {
                try {
                    // Reset the cached version when the dynamic dictionary timestamp has changed.
                    String wLatestDicoVersionAdminResult = getDynamicDictionaryTimeStampFromPLMCache(iContext);
                    // A changed dynamic timestamp clears the stored version so the next definition
                    // build rebuilds the ER cache; the key returned below is still the one stored
                    // now.
                    if (_isDynamicDictionaryEnabled && !wLatestDicoVersionAdminResult.equals(wDicoTenant._versionAdmIdxResult)) {
                        wDicoTenant._versionAdmIdxResult = "";
                    }
                }
                catch (Exception wE) {
                    logger.error("buildKeysStream for user {} in tenant {} can't retrieve the dynamic dictionary timestamp", wContextUser, wContextTenantID, wE);
                    wE.printStackTrace();
                }
            }
            if ( wDicoTenant != null ) {
                wMetadataKey = wDicoTenant._plmDictionaryKey;
            } else {
                // An unknown tenant gives an empty key, which leads to the random key below.
                wMetadataKey = "";
            }
        }
        if( wMetadataKey == null || wMetadataKey.isEmpty() ) {
            // Two random UUIDs joined by "_" give a new value on each call that reaches this
            // point.
            wMetadataKey = UUID.randomUUID().toString()+"_"+UUID.randomUUID().toString();
        }
        logger.info("buildKeysStream for user {} in tenant {} found admin key '{}' and dictionary metadata key '{}' (from {})", wContextUser, wContextTenantID, wAdminKey, wMetadataKey, wMetadataKeySrc);
        // Each key is written as one "name=value" line.
        iKeyStream.write("PLMDictionaryAdminKey=" + wAdminKey + "\n");
        iKeyStream.write("PLMDictionaryMetadataKey=" + wMetadataKey + "\n");
    }

    @Override
    public void buildEnvStream(List<String> iLanguages, Writer iEnvStream) throws IOException, MatrixException {
        logger.trace("buildEnvStream");
        IPLMDictionaryHelper.checkNotNull(iEnvStream);
        iEnvStream.write("<?xml version=\"1.0\"?>\n");
        iEnvStream.write("<environments>\n");

        // The resource location is turned into a File path; exists() is false when the resource
        // does not resolve to a directory on the file system, and then only the empty environments
        // element is written.
        URL wEnvironmentsUrl = this.getClass().getResource("/vplm/environment");
        File wEnvironmentsLocation = new File(wEnvironmentsUrl.getFile());
        if (wEnvironmentsLocation.exists()){
            // List Files of this directory
            for (String wEnvName : wEnvironmentsLocation.list()) {
                // Only names ending in ".environment" are embedded, in the order File.list returns
                // them.
                if (!wEnvName.endsWith(".environment"))
                    continue;

                // Each file is reopened as a class resource, and parseISToString drops its first
                // line before the rest is embedded.
                String wEnvPath = "/vplm/environment/" + wEnvName;
                URL wEnvURL = this.getClass().getResource(wEnvPath);
                if (wEnvURL != null)
                    iEnvStream.write(parseISToString(wEnvURL.openStream()));
            }
        }
        // No newline follows the closing tag.
        iEnvStream.write("</environments>");
    }

    /**
     * Builds the tenant's stream file for a new timestamp and admin version with its own tenant
     * context. It returns false when compile is off, no path can be named, or the tenant already
     * maps to that path, and true once the build under the lock has run, even if it failed.
     */
    @Override
    protected boolean tenantUpdate(String iTenantID, String iDictionaryTimestamp, String iAdminChanges){
        if (! isMetadataCompileEnabled())
            return false;

        Path wAttemptedStreamPath=null;
        // Catching Throwable also covers the IllegalArgumentException buildStreamPath throws for
        // an empty tenant id or admin version.
        try { wAttemptedStreamPath = buildStreamPath(iTenantID,iDictionaryTimestamp,iAdminChanges,true); }
        catch( Throwable wE) { logger.error("Tenant {} can't retrieve its stream file name", iTenantID, wE ); }
        if( wAttemptedStreamPath==null ) { return false; }
        Path wCachedStreamPath = _mapTenantIDtoStreamPath.get(iTenantID);
        // A check without the lock skips the common case cheaply; it is repeated under the lock
        // because another thread may have mapped the same path in between.
        if( wCachedStreamPath!=null && wCachedStreamPath.equals(wAttemptedStreamPath)){ return false; }

        synchronized ( _mapTenantIDtoStreamPathLock ) {
            wCachedStreamPath = _mapTenantIDtoStreamPath.get(iTenantID);
            if( wCachedStreamPath!=null && wCachedStreamPath.equals(wAttemptedStreamPath) ) { return false; }

            StreamBuffer wStreamBuffer = new StreamBuffer();
            // Compile the stream into $TMPDIR/StreamFiles/tenantID_dictionaryTimestamp_adminChanges_Stream.xml
            try ( Context wContext = new Context("") ) {
                wContext.setPassword("");
                // The main tenant connects with an empty user name; any other tenant's user name
                // is its id prefixed with "@@".
                if (!iTenantID.equals("PLMDictionaryMainTenant"))
                    wContext.setUser("@@" + iTenantID );
                else
                    wContext.setUser("");
                wContext.connect();
                logger.info("Tenant {} is updating stream file '{}' with lock '{}'",iTenantID,wAttemptedStreamPath, _mapTenantIDtoStreamPathLock);
                try ( Writer wMetadataStream = wStreamBuffer.asStreamWriter() ) {
                    // The tenant context is pushed before the build and popped in finally, so the
                    // pushed context is restored even when the build throws.
                    ContextUtil.pushContext(wContext);
                    List<String> wPackages = new ArrayList<>();
                    // A single package keeps the build in full mode, so the file gets the ER part
                    // and a CacheId.
                    wPackages.add("PLMCORE");
                    buildDefinitionStreamWithCache(wContext,wPackages,new ArrayList<>(), wMetadataStream);
                } finally {
                    ContextUtil.popContext(wContext);
                }
                // The writer is closed by the inner try before this transfer, so every encoded
                // byte is in the buffer.
                wStreamBuffer.transfertToStreamPath(wAttemptedStreamPath);
            } catch (Exception wE) {
                logger.error("Tenant {} failed to update stream file '{}'", iTenantID, wAttemptedStreamPath, wE );
            } finally {
                logger.info("Tenant {} updated stream file '{}'", iTenantID, wAttemptedStreamPath );
            }

            // Holds the file size in bytes; it stays 0 when the size cannot be read or the file
            // was not written.
            long wIOFailureCount = 0;
            try {
                wIOFailureCount = Files.size(wAttemptedStreamPath);
            } catch (IOException wE) {
                logger.error("Tenant {} can't retrieve the stream file size {}" , iTenantID, wAttemptedStreamPath, wE );
            }

            if( wIOFailureCount>0 ) {
                logger.trace("Before mapTenantIDtoStreamPath.put");
                // The new buffer is registered before the path, and the previous path's buffer
                // entry is removed, so the old buffer is reachable only through callers still
                // holding it.
                _mapStreamPathToBuffer.put(wAttemptedStreamPath, new WeakReference<StreamBuffer>(wStreamBuffer));
                wCachedStreamPath = _mapTenantIDtoStreamPath.put(iTenantID, wAttemptedStreamPath);
				if( wCachedStreamPath!=null ) { _mapStreamPathToBuffer.remove(wCachedStreamPath); }
                logger.trace("After mapTenantIDtoStreamPath.put");

                Date wStartDate = new Date();
                if( _bPurgeStreamFilesDir ) {
                    try {
                        // Rescans with a throwaway map and no CacheId check, so for every tenant
                        // only the most recently created file survives; the returned map is
                        // discarded.
                        initMapTenantIDtoStreamPath(new HashMap<>(),false);
                    } finally {
                        Date wEndDate = new Date();
                        long wElapsedTmpDirReadingTime = wEndDate.getTime() - wStartDate.getTime();
                        logger.info("Tenant {} purge old stream files in {}", iTenantID, wElapsedTmpDirReadingTime);
                    }
                }
            } else {
                logger.error("Tenant {} purged the generated and empty stream file {}", iTenantID, wAttemptedStreamPath );
                // The map keeps pointing at the previous path, which buildDefinitionStream still
                // serves.
                wStreamBuffer = null; // drop the latest stream buffer version.
            }
        }

        return true;
    }

    /**
     * A null iFileInJar dumps the package from the database; otherwise the packaged file is copied
     * from its first "<Package" onward and its procedures are appended. Custom packages of a
     * non-deployment package are dumped after it.
     */
    protected void dumpPackage(IPLMDictionaryPackageItf iPackage, Context iContext, Writer iOutputStream, URL iFileInJar) throws MatrixException, IOException {
        iPackage.setOnBuildDefinitionStream(true);
        if( iFileInJar==null) {
            // Dumping the definition
            iPackage.dumpAsXML(iContext, iOutputStream);
        } else {
            String wFileContentAsString = parseISToString(iFileInJar.openStream());
            // parseISToString has already dropped the file's first line. If no "<Package" remains,
            // indexOf returns -1 and substring throws StringIndexOutOfBoundsException.
            wFileContentAsString = wFileContentAsString.substring(wFileContentAsString.indexOf("<Package"));
            iOutputStream.write(wFileContentAsString);
            loadProcedurePackage(wFileContentAsString, iOutputStream);
        }

        // Every custom package is flagged for stream building, like the parent, before it is
        // dumped.
        if (!iPackage.isDeploymentPackage(iContext)) {
            List<IPLMDictionaryPackageItf> wCustoPackages = iPackage.getCustoPackages(iContext);
            for (IPLMDictionaryPackageItf customPackage : wCustoPackages) {
                customPackage.setOnBuildDefinitionStream(true);
                customPackage.dumpAsXML(iContext, iOutputStream);
            }
        }
    }

    /**
     * Parses only the Package start tag to read its UseProcedures attribute, then writes each
     * referenced procedure file found under /vplm/metadata/procedures.
     */
    private void loadProcedurePackage(String iFileContentAsString, Writer iOutputStream) throws IOException {
        try {
            // Read the UseProcedures attribute of the Package element and dump the referenced procedures.
            String wContentEndTag = "></Package>";
            // Example: "<Package Name=\"X\" UseProcedures=\"A;B\">..." becomes "<Package
            // Name=\"X\" UseProcedures=\"A;B\"></Package>", a complete document holding only the
            // root attributes.
            String wPackageStart = iFileContentAsString.split(">",2)[0];
            String wPackage = wPackageStart+wContentEndTag;

            ByteArrayInputStream wInputStream = new ByteArrayInputStream(wPackage.getBytes());
            DocumentBuilderFactory wDomFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder wDocBuilder = wDomFactory.newDocumentBuilder();
            Document wDocument = wDocBuilder.parse(wInputStream);
            Element wRootElement = wDocument.getDocumentElement();
            if (wRootElement != null) {
                String wRootElementName = wRootElement.getTagName();
                if (wRootElementName != null && wRootElementName.equals("Package")) {
                    wRootElement.getAttribute("Name");
                    String wUseProcedures = wRootElement.getAttribute("UseProcedures");

                    // DOM getAttribute returns "" for an absent attribute, so the empty check
                    // covers a missing UseProcedures.
                    if (wUseProcedures != null && !wUseProcedures.isEmpty()) {
                        String[] wUseProceduresTab = null;
                        // Names are split on ';' when one is present, otherwise on spaces: "A;B"
                        // gives A.proc and B.proc.
                        if (wUseProcedures.contains(";"))
                            wUseProceduresTab = wUseProcedures.split(";");
                        else
                            wUseProceduresTab = wUseProcedures.split(" ");

                        URL wPackageUrl;
                        String wResolvedPackagePath;
                        Class wCurrentClass = this.getClass();
                        for (int i = 0; i < wUseProceduresTab.length; i++) {
                            wResolvedPackagePath = "/vplm/metadata/procedures/" + wUseProceduresTab[i] + ".proc";
                            wPackageUrl = wCurrentClass.getResource(wResolvedPackagePath);
                            // A procedure file not found as a resource is skipped without any
                            // error.
                            if (wPackageUrl != null) {
                                String proceduresAsString = PLMDictionary.fastFileToString(wPackageUrl);
                                // Text before the first "<ProcedurePackage" is dropped, so only
                                // the procedure package element and what follows it are written.
                                proceduresAsString = proceduresAsString.substring(proceduresAsString.indexOf("<ProcedurePackage"));
                                iOutputStream.write(proceduresAsString);
                            }
                        }
                    }
                }
            }
        } catch (Exception wException) {
            // Every failure, parsing included, is wrapped so callers only handle IOException.
            throw new IOException(wException);
        }
    }

    /**
     * Decodes with the platform default charset, drops the first line and ends every remaining
     * line with "\n". Example: "<?xml?>\n<Package>\n</Package>" gives "<Package>\n</Package>\n",
     * and input with one line or none gives "".
     */
    private String parseISToString(InputStream iStream) throws IOException {
        BufferedReader wIS = new BufferedReader(new InputStreamReader(iStream));
        StringBuffer wBuffer = new StringBuffer();
        String wLine;
        boolean wFirstLine = true;
        while ((wLine = wIS.readLine()) != null) {
            if (wFirstLine) {
                wFirstLine = false;
            } else
                wBuffer.append(wLine + "\n");
        }
        // The stream is closed here, so callers must not reuse it.
        iStream.close();
        return wBuffer.toString();
    }

    /**
     * 0 means not yet checked, 1 means the package exists, 2 means it is absent or the query
     * failed; volatile makes a stored result visible to other threads.
     */
    private static volatile int _E4allStatus = 0;

    /** Detects an E4All environment by checking whether the
     * IPLMDicoSampleModeler package exists. The result is computed once.
     */
    private static boolean isE4All(Context iContext) {
        // Concurrent first calls may each run the query; the value stored last remains.
        if( _E4allStatus==0 ) {
            try {
            String wPackageQueryResult = ((MQLExecParams)MQLExecParams.getParams().setCmd("list package IPLMDicoSampleModeler;")).exec(iContext);
            // An empty result from listing the package means it does not exist.
            if( wPackageQueryResult!=null && ! wPackageQueryResult.isEmpty() ) {
                _E4allStatus = 1;
            } else {
                _E4allStatus = 2;
            }
            }
            catch( MatrixException wE ) {
                wE.printStackTrace();
                // A failed query is recorded as absent and is not retried for the life of the
                // class.
                _E4allStatus = 2;
            }
        }
        return _E4allStatus==1;
    }
}
