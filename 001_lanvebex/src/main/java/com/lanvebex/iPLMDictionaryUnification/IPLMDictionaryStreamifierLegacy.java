package com.lanvebex.iPLMDictionaryUnification;

import com.lanvebex.iPLMDictionaryUnification.implementation.m1.IPLMDictionaryMqlCommand;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryPackageItf;
import com.lanvebex.plmdictionary.model.PLMDictionary;
import com.lanvebex.plmdictionary.model.PLMDictionaryManager;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.jsystem.util.Sys;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.Adler32;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Technical class to generate the IPLMDictionary model in "streamed" format
 *
 */
public class IPLMDictionaryStreamifierLegacy extends IPLMDictionaryStreamifier
{
    // Controlled dump of metadata.
    private static final Logger _loggerDumpMetaData     = LoggerFactory.getLogger("DUMP_METADATA_STREAM");
    /**
     * Each flag is read once at class load, so changing the variable later has no effect.
     */
    private static boolean      bDumpMetaData           = Sys.getEnv("DUMP_METADATA_STREAM") != null;
    private static boolean      bPurgeStreamFilesDir    = Sys.getEnv("PLMDictionary_DoNotPurgeStreamFilesDir") == null;

	
	/**
	 * Dump status. Used for optimization of computing dump of metadatas everytime
	 * it appears.
	 */
	
	public enum IPLMDictionaryDumpSource
	{
		UNDEFINED(0), FROMDATABASE(1), FROMMETADATA(2);

		private int _value;

		private IPLMDictionaryDumpSource(int value)
		{
			_value=value;
		}

		@Override
		public String toString()
		{
			// Returns the constant name, e.g. "FROMDATABASE", which is the exact value stored in
			// and compared against _erPackages.
			return super.toString();
		}

		public int toInt()
		{
			return _value;
		}

		public static IPLMDictionaryDumpSource fromString(String value)
		{
			// null maps to UNDEFINED. Any other value is upper-cased first, and a name matching no
			// constant throws IllegalArgumentException.
			return (value != null) ? IPLMDictionaryDumpSource.valueOf(value.toUpperCase()) : IPLMDictionaryDumpSource.UNDEFINED;
		}
	}

	/**
	 * an object that is used to synchronize the consistency of tenant stream-file path set
	 * relative to the first use of _mapTenantIDtoStreamPath.
	 */
	private static final Object     _mapTenantIDtoStreamPathLock    = new Object();

    @Override
    public void buildDefinitionStream(Context iContext,
            List<String> metaDataFilter, List<String> filtersPackages,
            Writer writer) throws IOException, MatrixException
    {
		buildDefinitionStream(iContext, metaDataFilter, filtersPackages, writer, false);

    }
    
	/**
	 * Write the model serialized to XML content in <b>writer</b> The writer can be
	 * an xml file writer
	 * 
	 * @param iContext
	 *            connected to 3dspace
	 * @param metaDataFilter
	 *            a list of metadata to dump
	 * @param filtersPackages
	 *            a list of packages to filter
	 * @throws MatrixException
	 *             error
	 * @param f_bUpdate
	 *            TRUE if it's an update of Stream Files; FALSE otherwise.
	 */
	private void buildDefinitionStream(Context iContext, List<String> metaDataFilter, List<String> filtersPackages, Writer writer, boolean f_bUpdate) throws IOException, MatrixException
	{
		try {

			if (isMetadataCompileEnabled()) {
				long threadID = Thread.currentThread().getId();
				String tenantID = IPLMDictionary.getContextTenantID(iContext);
				String userID = iContext.getUser();

                // Double-checked lookup. The path is checked on disk first without the lock, then
                // again under it, so only one thread builds a missing stream file. The lock is
                // shared by all tenants.
                String streamFilePath = getStreamPathFromTenantID(tenantID, true);

				if (streamFilePath == null) {
					Date beforeSyncTime = new Date();
					System.out.println("Thread " + threadID + " buildDefinitionStream before synchronized:");
					synchronized (_mapTenantIDtoStreamPathLock) {
						Date afterSyncTime = new Date();
						System.out.println("Thread " + threadID + " buildDefinitionStream after synchronized:" + (afterSyncTime.getTime() - beforeSyncTime.getTime()));
						streamFilePath = getStreamPathFromTenantID(tenantID, true);
						if (streamFilePath == null) {
							System.out.println(new Date().toString() + " [threadID=" + threadID + ",tenantID=" + tenantID + ",userID=" + userID + "]:>> Build stream ...");
							Date startTime = new Date();
							// Builds in memory, writes to the caller and creates the stream file
							// while still holding the lock. Other threads waiting here then find
							// the file on the recheck.
							buildDefinitionStream(iContext,metaDataFilter,filtersPackages,writer,true, f_bUpdate);
							Date endTime = new Date();
							System.out.println(new Date().toString() + " [threadID=" + threadID + ",tenantID = " + tenantID + ", userID=" + userID + "]:>> Build stream ended in " + (endTime.getTime() - startTime.getTime()) + " ms");
						} else {
							// Another thread built the file while this one waited. Its content is
							// served from the in-memory map, or read from the file when the weak
							// map has dropped it.
							Map StreamPathToString = getMapStreamPathToString();
							String streamString = (String) StreamPathToString.get(streamFilePath);
							if ((streamString == null) || streamString.isEmpty()) {
								System.out.println(new Date().toString() + " [threadID=" + threadID + ",tenantID=" + tenantID + ",userID=" + userID + "]:>> Reading stream from file '" + streamFilePath + "' ...");
								Date startTime = new Date();
								// Decoded with the platform default charset, the same one the
								// OutputStreamWriter used to write the file.
								streamString = new String(Files.readAllBytes(Paths.get(streamFilePath)));
								StreamPathToString.put(streamFilePath, streamString);
								writer.write(streamString);
								Date endTime = new Date();
								System.out.println(new Date().toString() + " [threadID=" + threadID + ",tenantID=" + tenantID + ",userID=" + userID + "]:>> Reading stream from file '" + streamFilePath + "' ended in " + (endTime.getTime() - startTime.getTime()) + " ms");
							} else {
								Date startTime = new Date();
								writer.write(streamString);
								Date endTime = new Date();
								System.out.println(new Date().toString() + " [threadID=" + threadID + ",tenantID=" + tenantID + ",userID=" + userID + "]:>> Reading stream from Stream-String-Map for '" + streamFilePath + "' ended in " + (endTime.getTime() - startTime.getTime()) + " ms");
							}
						}
					}
				} else {
					Map StreamPathToString = getMapStreamPathToString();
					String streamString = (String) StreamPathToString.get(streamFilePath);
					if ((streamString == null) || streamString.isEmpty()) {
						System.out.println(new Date().toString() + " [threadID=" + threadID + ",tenantID=" + tenantID + ",userID=" + userID + "]:>> Reading stream from file '" + streamFilePath + "'");
						Date startTime = new Date();
						streamString = new String(Files.readAllBytes(Paths.get(streamFilePath)));
						StreamPathToString.put(streamFilePath, streamString);
						writer.write(streamString);
						Date endTime = new Date();
						System.out.println(new Date().toString() + " [threadID=" + threadID + ",tenantID=" + tenantID + ",userID=" + userID + "]:>> Reading stream from file '" + streamFilePath + "'" + " ended in " + (endTime.getTime() - startTime.getTime()) + " ms");
					} else {
						System.out.println(new Date().toString() + " [threadID=" + threadID + ",tenantID=" + tenantID + ",userID=" + userID + "]:>> Reading stream from Stream-String-Map for '" + streamFilePath + "'");
						Date startTime = new Date();
						writer.write(streamString);
						Date endTime = new Date();
						System.out.println(new Date().toString() + " [threadID=" + threadID + ",tenantID=" + tenantID + ",userID=" + userID + "]:>> Reading stream from Stream-String-Map for '" + streamFilePath + "'" + " ended in " + (endTime.getTime() - startTime.getTime()) + " ms");
					}
				}
			} else {
				buildDefinitionStream(iContext,metaDataFilter,filtersPackages,writer,false, false);
			}
        } catch (Exception ex) {
            ex.printStackTrace();
			throw new IOException(ex);
        }
    }

	/**
	 * Write the model serialized to XML content in <b>writer</b> The writer can be
	 * an xml file writer
	 * 
	 * @param iContext
	 *            connected to 3dspace
	 * @param metaDataFilter
	 *            a list of metadata to dump
	 * @param filtersPackages
	 *            a list of packages to filter
	 * @throws MatrixException
	 *             error
	 * @param f_bForceFileCreation
	 *            TRUE forces the creation of the Stream File; FALSE otherwise.
	 * @param f_bUpdate
	 *            TRUE if it's an update of Stream Files; FALSE otherwise.
	 */
	private void buildDefinitionStream(Context iContext,
			List<String> metaDataFilter, List<String> filtersPackages,
			Writer writer, boolean f_bForceFileCreation, boolean f_bUpdate)
			throws IOException, MatrixException {
		// The whole stream is built in memory first so the same string goes to the writer and, if
		// requested, to the stream file.
		StringWriter memoryWriter = new StringWriter();
		buildDefinitionStreamImpl(iContext, metaDataFilter, filtersPackages, memoryWriter, f_bUpdate);
		String stream = memoryWriter.getBuffer().toString();
		writer.write(stream);
		if (f_bForceFileCreation) {
			try {
				writeToStreamFile(iContext, stream);
			} catch (Exception e) {
				e.printStackTrace();
				throw new IOException(e);
			}
		}
	}

	/**
	 * Get the path to the stream files directory. If it doesn't exist and
	 * iCreateIfMissing is true, the directory will be created.
	 * 
	 * @param iCreateIfMissing
	 *            : TRUE creates the stream files directory if it does not exist;
	 *            FALSE otherwise.
	 * @return the path to the stream files directory; null if it doesn't exist.
	 * @throws Exception
	 *             error (in case of creation of directory)
	 */
	private String getStreamFilesDirectory(boolean iCreateIfMissing) throws Exception {
		String rootDir = System.getProperty("java.io.tmpdir");
		String fileSeparator = System.getProperty("file.separator");
		if (!rootDir.endsWith(fileSeparator)) {
			rootDir = rootDir + fileSeparator;
		}
		String streamFileDir;
		String dirPrefix = rootDir + "StreamFiles";
		File dir = new File(dirPrefix);
		if (dir.exists()) {
			streamFileDir = dirPrefix + fileSeparator;
		} else if (iCreateIfMissing) {
			// mkdir creates only the last level; java.io.tmpdir must already exist.
			if (dir.mkdir()) {
				streamFileDir = dirPrefix + fileSeparator;
			} else {
				throw new Exception("Unable to create stream files directory '" + dirPrefix);
			}
		} else {
			streamFileDir = null;
		}
		return streamFileDir;
	}

	/**
	 * Get the path to the 3DS stream file for the tenant iTenantID. Note that this
	 * method does not test the existence of the file path. If iCreateStreamDir is
	 * true, however, it will create the directory if it does not exist.
	 * 
	 * @param iTenantID
	 *            : the tenant ID (must be non null or empty)
	 * @param iDatabaseTimeStamp
	 *            : the DB key (timestamp) (can be null or empty when the service is
	 *            not enabled)
	 * @param iAdminVersion
	 *            : the admin version (must be non null and non empty)
	 * @param iCreateStreamDir
	 *            : TRUE will create the stream files directory; don't otherwise.
	 * @return A file path in the form
	 *         TEMPDIR/StreamFiles/TENANTID_DBKEY_ADMINVERSION_Stream.xml
	 * @throws Exception
	 */
	private String getStreamFilesPath(String iTenantID,
			String iDatabaseTimeStamp, String iAdminVersion, boolean iCreateStreamDir)
			throws Exception {
		String streamFilePath;
		if ((iTenantID == null) || iTenantID.isEmpty() || (iAdminVersion == null)
				|| iAdminVersion.isEmpty()) {
			throw new Exception("getStreamFilesPath:>>ERROR<< Invalid argument value. iTenantID or iAdminChanges arguments must not be null or empty.");
		}
		String streamFileDir = getStreamFilesDirectory(iCreateStreamDir);
		// No timestamp means no path. Callers get null instead of a file name with an empty key
		// part.
		if ((streamFileDir == null) || (iDatabaseTimeStamp == null) || iDatabaseTimeStamp.isEmpty()) {
			streamFilePath = null;
		} else {
			// E.g. tenant "T1", timestamp "42", admin version "7" gives
			// TEMPDIR/StreamFiles/T1_42_7_Stream.xml. initStreamFiles groups files by the text
			// before the first '_'.
			streamFilePath = streamFileDir + iTenantID + "_" + iDatabaseTimeStamp + "_" + iAdminVersion + "_Stream.xml";
		}
		return streamFilePath;
	}


	/**
	 * Function to write the definitionStream to a stream file.
	 * 
	 * @param iContext
	 *            connected to 3dspace
	 * @param f_sStream
	 *            the definition stream
	 * @throws Exception
	 *             In case of error.
	 */
	private void writeToStreamFile(Context iContext, String f_sStream) throws Exception {
		// An empty stream is rejected so no zero-length file is ever registered for a tenant.
		if ((f_sStream == null) || f_sStream.isEmpty()) {
			throw new Exception("writeToStreamFile: Stream is null or empty.");
		}
		File streamFile = null;
		OutputStreamWriter writer = null;
		String tenantID = IPLMDictionary.getContextTenantID(iContext);
		String timeStamp = getDynamicDictionaryTimeStampFromDatabase(iContext, "0");
		String iAdminVersion = getVersionAdminFromPLMCache(iContext, tenantID);
		String streamFilePath = getStreamFilesPath(tenantID, timeStamp, iAdminVersion, true);
		streamFile = new File(streamFilePath);
		writer = new OutputStreamWriter(new FileOutputStream(streamFile));
		writer.write(f_sStream);
		writer.flush();
		writer.close();
		writer = null;
		Map mapStreamPathToString = getMapStreamPathToString();
		mapStreamPathToString.put(streamFilePath, f_sStream);
		Map mapTenantIDtoStreamPath = getMapTenantIDtoStreamPath();
		// The file is fully written and closed before the tenant is pointed at it.
		mapTenantIDtoStreamPath.put(tenantID, streamFilePath);
        System.out.println(new Date().toString() + ": " + "Created stream file '" + streamFilePath + "' with length = " + f_sStream.length());
	}

	/**
	 * Background job of updating stream files.
	 * 
	 * @param f_sTenantID
	 *            the tenant ID
	 * @param f_sTimeStamp
	 *            : the timestamp
	 * @param f_sAdminVersion
	 *            : the admin version
	 * @return FALSE if metadata compile is disabled; TRUE otherwise.
	 */
	@Override
	protected boolean tenantUpdate(String f_sTenantID, String f_sTimeStamp, String f_sAdminVersion) {
		boolean bExit = !isMetadataCompileEnabled();
		if (bExit) {
			return false;
		}
		Map mapTenantIDtoStreamPath = getMapTenantIDtoStreamPath();
		File streamFile = null;
		long threadID = Thread.currentThread().getId();
		String streamFilePath = null;
		boolean saveNewStreamFile = true;
		String oldStreamFilePath;
		OutputStreamWriter writer = null;
		try {
			streamFilePath = getStreamFilesPath(f_sTenantID, f_sTimeStamp, f_sAdminVersion, true);
			if ((streamFilePath == null) || streamFilePath.isEmpty()) {
				return true;
			}
			oldStreamFilePath = (String) mapTenantIDtoStreamPath.get(f_sTenantID);
			// Lock-free fast path when the tenant already points at this exact path; it is
			// rechecked under the lock below.
			if ((oldStreamFilePath != null) && oldStreamFilePath.equals(streamFilePath)) {
				return true;
			}
			synchronized (_mapTenantIDtoStreamPathLock) {
				oldStreamFilePath = (String) mapTenantIDtoStreamPath.get(f_sTenantID);
				if ((oldStreamFilePath != null) && oldStreamFilePath.equals(streamFilePath)) {
					return true;
				}
				streamFile = new File(streamFilePath);
                System.out.println(new Date().toString() + " [threadID = " + threadID + "]: " + "Update stream file ...");
				// Opening the stream truncates any existing file of the same name before the new
				// content is written.
				FileOutputStream os = new FileOutputStream(streamFile);
 				writer = new OutputStreamWriter(os);
				buildDefinitionStreamToFile(f_sTenantID, writer);
 				writer.flush();
				writer.close();
				writer = null;
				long count = streamFile.length();
				// A zero-length result is deleted and never registered, so the map keeps pointing
				// at the previous file.
				saveNewStreamFile = (count > 0);
                if (saveNewStreamFile) {
                	// The old path is read before it is replaced, so its cached content can be
                	// dropped from the string map.
                	oldStreamFilePath = (String) getMapTenantIDtoStreamPath().get(f_sTenantID);
					System.out.println(new Date().toString() + " [threadID=" + threadID + ",tenantID =" + f_sTenantID + ",userID=" + f_sTenantID + "]:>> Before mapTenantIDtoStreamPath.put");
					mapTenantIDtoStreamPath.put(f_sTenantID, streamFilePath);
					System.out.println(new Date().toString() + " [threadID=" + threadID + ",tenantID =" + f_sTenantID + ",userID=" + f_sTenantID + "]:>> After mapTenantIDtoStreamPath.put");
					System.out.println(new Date().toString() + " [threadID=" + threadID + ",tenantID =" + f_sTenantID + ",userID=" + f_sTenantID + "]:>> Update stream file '" + streamFilePath + "' size = " + count + " ended.");
					if (bPurgeStreamFilesDir) {
						getMapStreamPathToString().remove(oldStreamFilePath);
						// With false, old files are only deleted; the map entries set above are
						// not overwritten.
						initMapTenantIDtoStreamPath(false);
					}
                } else {
                    System.out.println(new Date().toString() + " [threadID=" + threadID + ",tenantID=" + f_sTenantID + ",userID=" + f_sTenantID + "]:>> Update stream file '"
                            + streamFilePath + "' size = 0 will not be kept.");
                    streamFile.delete();
                }
			}
		} catch (Exception e) {
			System.out.println("buildDefinitionStreamToFile:>>ERROR<< Impossible to update definition stream file '" + streamFilePath + "'");
            e.printStackTrace();
		} finally {
    		try
    		{
    			if (writer != null)
    			{
    				writer.close();
    			}
    		}
    		catch (Exception e)
    		{
    		    System.out.println(new Date().toString() + " [threadID=" + threadID + ",tenantID=" + f_sTenantID + ",userID=" + f_sTenantID + "]:>> Update stream file '" + streamFilePath + "' ended with exception.");
    			e.printStackTrace();
    		}
    	}
		return true;
	}

	/**
	 * Builds the definition stream of a tenant into the given writer.
	 * 
	 * @param f_sTenantID
	 *            the tenant ID
	 * @param f_Writer
	 *            the Writer used to write out the stream.
	 */
	private void buildDefinitionStreamToFile(String f_sTenantID, Writer f_Writer) {
		try {
			String matxUrl = "";
			String user = "";
			String passwd = "";
			Context iContext = new Context(matxUrl);
			iContext.setPassword(passwd);
			String userContext = null;
			// "PLMDictionaryMainTenant" connects as the plain user; every other tenant connects as
			// "@@" followed by the tenant ID.
			if (!f_sTenantID.equals("PLMDictionaryMainTenant")) {
				userContext = "@@" + f_sTenantID;
			} else {
				userContext = user;
			}
			iContext.setUser(userContext);
			iContext.connect();
			ContextUtil.pushContext(iContext);
			List packages = new ArrayList();
			packages.add("PLMCORE");
			List packagesToFilter = new ArrayList();
			// A single filter entry keeps the full, non-reduced dump. File creation is off because
			// tenantUpdate writes the file itself, and update mode is on.
			buildDefinitionStream(iContext, packages, packagesToFilter, f_Writer, false, true);
			ContextUtil.popContext(iContext);
			iContext.shutdown();
		} catch (Exception e) {
			System.out.println("buildDefinitionStreamToFile:>>ERROR<< Impossible to update definition stream file for tenant '" + f_sTenantID + "'");
            e.printStackTrace();
		}
	}
    


    

	private static final IPLMDictionaryTracer _tracer = new IPLMDictionaryTracer();
	private static final IPLMDictionaryTracer _tracerCache = new IPLMDictionaryTracer("PLMDictionaryCache");
	private static final IPLMDictionaryTracer _tracePLMDicKeys = new IPLMDictionaryTracer("PLMDictionaryKeys");

	private static final Logger _loggerStream = LoggerFactory.getLogger("PLMDictionaryStream");

	private static boolean _bClassification = false;
	private static boolean _DisableDynamicDictionary = (Sys.getEnvEx(
	    "DisableDynamicDictionary") != null);
	private static boolean _dynamicDictionaryOnCloud = PLMDictionaryManager
	    .dynamicDictionaryOnCloud();
    /*
     * Metadata Compile is disabled unless the environment variable
     * EnableMetadataCompile is set.
     */
    private static boolean bDisableMetadataCompile = Sys.getEnv("EnableMetadataCompile") == null;


	/**
     * Dictionary for fast-retrieval of the File Path of Stream Files.<br/>
     * <ui>
     * The key of the map is a Tenant ID (String).<br/>
     * The value of the map is a path (String).
     * </ui>
     * <p>
     * Benefit is to have access in memory to 3dspace Stream file paths among all
     * tenants that recent accesses are made.<br/>
     * </p>
     */
	protected static volatile Map<String, String> _mapTenantIDtoStreamPath    = new ConcurrentHashMap<>();
	/**
	 * Static blocks run in textual order. This one must stay after the map declaration above,
	 * because initStreamFiles fills that map.
	 */
	static
	{
	    initMapTenantIDtoStreamPath(true);
	}

    /**
     * Dictionary for fast-retrieval of the String Content of Stream Files.<br/>
     * <ui>
     * The key of the map is a File Path (String).<br/>
     * The value of the map is the content (String) of the stream file associated
     * to the Path.
     * </ui>
     * <p>
     * As the above map, the benefit is to keep the String Content of Stream files
     * in memory for all Tenants that recent accesses are made.<br/>
     * The Dictionary is implemented by a Weak Hash Map. Then under heavy load, some
     * entries are dynamically removed from the Stream File Path to String Content
     * Map, but with no side effects.
     * </p>
     */
    protected static volatile Map<String, String> _mapStreamPathToString      = Collections.synchronizedMap(new WeakHashMap<>());

    /*
	 * default Packages to dump (and the way) 
	 */
	protected static volatile boolean _erPackagesCompleted = false;
	/**
	 * Index 0 holds the base property name; _idxKWD, _idxDMA and _idxLC address the other three.
	 */
	protected static String[]     _tsPropertyNames     = new String[4];
	protected static int _idxKWD = 1;
	protected static int _idxDMA = 2;
	protected static int _idxLC = 3;
	static
	{
		_tsPropertyNames[0] = "PLMDictionaryTenantTimeStamp";
		_tsPropertyNames[_idxKWD] = "PLMDictionaryTenantTimeStampKWD";
		_tsPropertyNames[_idxDMA] = "PLMDictionaryTenantTimeStampDMA";
		_tsPropertyNames[_idxLC] = "PLMDictionaryTenantTimeStampLC";
	}

	protected static final Map<String, String> _erPackages               = new HashMap<String, String>();
	static
	{
		for (String er : IPLMDictionary.DEFAULT_ER_PACKAGES)
		{
			_erPackages.put(er, IPLMDictionaryDumpSource.FROMDATABASE.toString());
		}
	}

	/*
	* An inner class to store Unicorn modelers into a cache.
	* There is one set of of Unicorn modelers per tenant.
	*/
	private static final class dicoTenant
	{
		// Value of the administration version when the cached modelers were last loaded.
		private volatile String _versionAdmIdxResult = "";
		// Cached modelers
		private volatile String _ERCacheStr = null;
	}


	private static final boolean _bEnableDicoERCache = (Sys.getEnv("DisableERDicoOpt") == null);
	// Environment variable SkipUnicornModelers allows to skip the computation of modelers.
	private static final boolean _bSkipUnicornModelers = (Sys.getEnv("SkipUnicornModelers") != null);
	/**
	 * True unless InvalidateUnicornCache is set, in which case getCacheIndexAdmin may query the
	 * version admin on each call outside E4All.
	 */
	private static final boolean _bDoNotInvalidateERCache = (Sys.getEnv("InvalidateUnicornCache") == null); // Enabled by default

	// -- For E4All optimization
	private static volatile int _E4allStatus = 0; 				// 0 = result not yet known ; 1 = E4All ; 2 = not E4All
	// Tenant name used when the context has no tenant.
	private static final String SingleTenantId = "TheSingleTenant_Dico";
	// Empty and dummy strings, for the call of "version admin"
	private static final String _emptyString = "";
	/**
	 * Returned as the version when the query fails, so callers never receive null.
	 */
	private static final String _dummyString = "dum";
	private static final String _version_admin="version admin;";
	// Test of the E4All distribution.
	private static final String _isE4AllCmd="list package IPLMDicoSampleModeler;";
		private static volatile Map<String,dicoTenant> _dicoTenants =
	        Collections.synchronizedMap(new HashMap<String,dicoTenant>());
	// --

	private static boolean bODT = (Sys.getEnv("ADL_ODT_IN") != null);


	private void buildDefinitionStreamImpl(Context iContext,
			List<String> metaDataFilter, List<String> filtersPackages,
			Writer writer, boolean f_bUpdate) throws IOException, MatrixException {
	
	    // Start time.
		Date startDate=new Date();
		_tracer.trace("buildDefinitionStream");
		
		long id=Thread.currentThread().getId();
		// We read the tenant from the iContext parameter.
		String currentTenant = iContext.getTenant();
		// A null or empty tenant maps to SingleTenantId. invalidate, getPLMDictionaryKey and
		// buildKeysStream apply the same rule, so they all use the same cache key.
		if ((currentTenant==null) || (currentTenant!= null && currentTenant.isEmpty()))
		{
			currentTenant=SingleTenantId;
		}
		String UserName = iContext.getUser();

		_tracerCache.trace(startDate.getTime()+" Entering  buildDefinitionStream for user "+UserName+" in tenant "+currentTenant+ " Thread " + id);

		// Checks whether the platform is E4All or not.
		if (_E4allStatus == 0)
		{
			synchronized (_dicoTenants) {
				if (_E4allStatus == 0)
				{
					// isE4All returns only 1 or 2, so the platform check runs once per JVM.
					_E4allStatus = isE4All(iContext);
				}
			}
			if (_E4allStatus == 1)
			{
				// Both branches set the same value; the classification modelers load unless the
				// variable is set.
				_bClassification = (System.getenv("Dico_LoadLBCClassificationInterfaces") == null);
			}
			else
			{
				// Classification modelers are loaded unless they are explicitely disabled
				_bClassification = (System.getenv("Dico_LoadLBCClassificationInterfaces") == null);
			}
		}


		// Double-checked on the volatile flag. The package query runs once, and the flag is set
		// only after the map is filled.
		if (!_erPackagesCompleted)
		{
		synchronized (_erPackages) {
		if (!_erPackagesCompleted)
		{
			IPLMDictionaryMqlCommand cmd = new IPLMDictionaryMqlCommand();
			// Packages whose architecture is All or Native
			cmd.append("list package * where 'property[Architecture].value==\"All\" OR property[Architecture].value==\"Native\"';");
			for (String name : cmd.tokenizedMql(iContext, "\n"))
			{
				// Packages with a .metadata resource are streamed from that file; the others are
				// dumped from the database.
				if ( getMetadataURL(iContext, name) == null )
				{
					_erPackages.put(name, IPLMDictionaryDumpSource.FROMDATABASE.toString());
				}
				else
				{
					_erPackages.put(name, IPLMDictionaryDumpSource.FROMMETADATA.toString());
				}
			}

			_erPackagesCompleted = true;
		}
		}
		}
	
		IPLMDictionaryHelper.checkNotNull(iContext, writer);

		if (metaDataFilter == null)
			metaDataFilter = new ArrayList<String>();
		if (filtersPackages == null)
			filtersPackages = new ArrayList<String>();
	
		if (LoggerFactory.getLogger("PLMDictionaryReducedStream").isTraceEnabled())
		{
			String list = Sys.getEnv("METADATA_SHORT_LIST");
			if (list != null && !list.isEmpty())
			{
				String[] datas = list.split(" ");
				int number = datas.length;
				_loggerStream.trace("buildDefinitionStream. Thread " + id + " Number of added metadata : "+ number);
	            for(int i=0;i<number;i++)
	            {
	            	metaDataFilter.add(datas[i]);
	            }
			}
		}

		// A single filter entry still counts as a full dump. Two or more entries leave out the
		// modelers and the tenant cache entirely.
		boolean bReducedList = (metaDataFilter.size() > 1);
	
		writer.write("<?xml version=\"1.0\"?>\n");
		writer.write("<CATPLMDictionaryStream>\n");
	
		this.buildPLMDictionaryStream(iContext, metaDataFilter, filtersPackages, writer);
		
		_tracerCache.trace(" buildDefinitionStream  for user "+UserName+" in tenant "+currentTenant+" : Metadata streamed. Continuing with Unicorn Modelers. Thread "+id);
		writer.write("\n");

		// The Unicorn modelers are loaded and cached per tenant, and only dumped when the list is not reduced.
		if (!bReducedList)
		{
			// Dump the Unicorn modelers.
			if (_bEnableDicoERCache)
			{
				String ERCache = null;
				_tracerCache.trace("buildDefinitionStream for user "+UserName+" in tenant "+currentTenant+" Thread " + id +" : Ready to search for the current tenant in the cache");

				// Search the cache for the tenant, possibly adding an entry if it's not already there.
				dicoTenant LATenant;
				synchronized (_dicoTenants) {
					if (!_dicoTenants.containsKey(currentTenant)) {
						_tracerCache.trace("buildDefinitionStream for user "+UserName+" in tenant "+currentTenant+" Thread " + id +" : adding tenant '" + currentTenant + "' in the cache");
						LATenant = new dicoTenant();
						_dicoTenants.put(currentTenant,LATenant);
					} else {
						_tracerCache.trace("buildDefinitionStream for user "+UserName+" in tenant "+currentTenant+" Thread " + id +" : tenant '" + currentTenant + "' retreived in the cache");
						LATenant = _dicoTenants.get(currentTenant);
					}
				}
				_tracerCache.trace("buildDefinitionStream for user "+UserName+" in tenant "+currentTenant+" Thread " + id +" : Tenant found, ready to enter the synchronized tenant block");
			
				synchronized (LATenant) {
					// The tenant's current cached index is passed as the second argument.
					// getCacheIndexAdmin may hand it straight back, and then the comparison below
					// sees no change.
					String currentCacheIndexAdmin = getCacheIndexAdmin(iContext, LATenant._versionAdmIdxResult);
					_tracerCache.trace("buildDefinitionStream for user "+UserName+" in tenant "+currentTenant+" Thread " + id + " : getCacheIndexAdmin :"+currentCacheIndexAdmin);
					// If the version admin has changed since the cached model was calculated, it must be invalidated and refreshed.
					if (LATenant._versionAdmIdxResult.compareTo(currentCacheIndexAdmin) != 0) {
						// Invalidate the old cache, if it exists.
						if (_E4allStatus == 1)
						{
                            System.out.println("INFO: PLMDictionaryCache cache for tenant " + currentTenant + " is empty or invalid. Thread # :" + id);
						}
						else
						{
							_tracerCache.trace("buildDefinitionStream for user "+UserName+" in tenant "+currentTenant+" Thread " + id + " : cache is empty or invalid");
						}
						// a Writer is used as we need a String to store in the cache, and the method dumpPackage accepts a Writer.
						CharArrayWriter tmpWriter = new CharArrayWriter();
						
						// Dump the Unicorn modelers.
						if (!_bSkipUnicornModelers)
						{
							for (String packageKey : _erPackages.keySet()) {
								Date startDone = new Date();
								_tracerCache.trace("buildDefinitionStream for user "+UserName+" in tenant "+currentTenant+ " start dump of " + packageKey + " Thread " + id);
								// Only FROMDATABASE packages go into the cache text; FROMMETADATA
								// entries are handled outside the tenant lock.
								if (_erPackages.get(packageKey).equals(IPLMDictionaryDumpSource.FROMDATABASE.toString())) {
									dumpPackage(packageKey, iContext, tmpWriter, /* onBuildStream= */true, /* bUseCacheParam= */false);
								}
								Date endDone = new Date();
								_tracerCache.trace("buildDefinitionStream for user "+UserName+" in tenant "+currentTenant+ " end dump of " + packageKey + " Duration :" + (endDone.getTime()-startDone.getTime())  + " Thread " + id);
							}

							_tracerCache.trace("buildDefinitionStream for user "+UserName+" in tenant "+currentTenant+ " search for deployment packages.  Thread " + id);

							// Search for Deployment packages, and dump them.
							IPLMDictionaryMqlCommand cmd = new IPLMDictionaryMqlCommand();
							cmd.append("list package * where 'custom && (property[Deployment].value==\"Yes\" || property[Deployment].value==\"TRUE\")';");

							for (String name : cmd.tokenizedMql(iContext, "\n")) {
								IPLMDictionaryPackageItf ikpackage = getPackage(iContext, name);
								String isCusto = ikpackage.getPropertyValue(iContext, "IRPCCusto"); // Deployment package should never be customs
								// Here any case of "true" skips the package.
								if (isCusto != null && Boolean.parseBoolean(isCusto) )
								{
									continue;
								}
								Date startDone = new Date();
								_tracerCache.trace("buildDefinitionStream for user "+UserName+" in tenant "+currentTenant+ " start dump of " + name + " Thread " + id);
								dumpPackage(name, iContext, tmpWriter, /* onBuildStream= */true, /* bUseCacheParam= */false);
								Date endDone = new Date();
								_tracerCache.trace("buildDefinitionStream for user "+UserName+" in tenant "+currentTenant+ " end dump of " + name + " Duration :" + (endDone.getTime()-startDone.getTime())  + " Thread " + id);
							}

							String ontomodeler= Sys.getEnv("OntologyModeler"); 
							if (ontomodeler != null && !ontomodeler.isEmpty())
							{
								dumpPackage("OntologyModeler", iContext, tmpWriter, /* onBuildStream= */true, /* bUseCacheParam= */false);
							}
						}
						// Update the cached modelers and set the administration version associated with this caching.
						// Note that the administration must be identical to the one sought for in the cache, or the data would be inconsistent.
						LATenant._ERCacheStr = tmpWriter.toString();
						if ((LATenant._ERCacheStr != null) && !LATenant._ERCacheStr.isEmpty())
						{
							// The index is recorded only for a non-empty result. An empty modeler
							// dump leaves the old index in place, so the next call compares
							// unequal and dumps again. A failed query yields "dum", which is
							// stored like any other index.
							LATenant._versionAdmIdxResult = currentCacheIndexAdmin;
						}
						// Estimated bytes are two per character plus 45, rounded down to a
						// multiple of 8. For 1000 characters: (2000+45)/8 = 255, times 8 gives
						// 2040.
						_tracerCache.trace("buildDefinitionStream for user "+UserName+" in tenant "+currentTenant+ ". Thread " + id + " Cache is now filled, size="+ LATenant._ERCacheStr.length() + " characters, "+ (8 * ((LATenant._ERCacheStr.length() * 2 + 45)/8)) + " bytes.");
					} else {
						_tracerCache.trace("buildDefinitionStream for user "+UserName+" in tenant "+currentTenant+ ". Thread " + id + " Cache is full and valid");
					}
	
					ERCache = LATenant._ERCacheStr;
					_tracerCache.trace("buildDefinitionStream for user "+UserName+" in tenant "+currentTenant+" Thread " + id +" : Exiting the synchronized tenant block");
				}
				
				// And let's dump the packages defined by metadata files
				for (String packageKey : _erPackages.keySet()) {
					if (_erPackages.get(packageKey).equals(IPLMDictionaryDumpSource.FROMMETADATA.toString()) ) {
						dumpPackageFromMetadata(iContext, packageKey, writer);
						dumpPackage(packageKey, iContext, writer, /* onBuildStream= */true, /* bUseCacheParam= */true);
					}
				}
				// Then insert the modelers in the XML stream.
				writer.append(ERCache);
			} else {
				// Method to compute the collection of runtime modelers of the current tenant.
				if (!_bSkipUnicornModelers)
				{
					for (String packageKey : _erPackages.keySet()) {
						if (_erPackages.get(packageKey).equals(IPLMDictionaryDumpSource.FROMMETADATA.toString() ) ) {
							dumpPackageFromMetadata(iContext, packageKey, writer);
							dumpPackage(packageKey, iContext, writer, /* onBuildStream= */true, /* bUseCacheParam= */true);
						}
						else
						{
							dumpPackage(packageKey, iContext, writer, /* onBuildStream= */true, /* bUseCacheParam= */false);
						}
					}
	
					// Search for Deployment packages, and dump them.
					IPLMDictionaryMqlCommand cmd = new IPLMDictionaryMqlCommand();
					cmd.append("list package * where 'custom && (property[Deployment].value==\"Yes\" || property[Deployment].value==\"TRUE\")';");
	
					for (String name : cmd.tokenizedMql(iContext, "\n")) {
						IPLMDictionaryPackageItf ikpackage = getPackage(iContext, name);
						String isCusto = ikpackage.getPropertyValue(iContext, "IRPCCusto"); // Deployment package should never be customs
						// Here only the exact value "TRUE" skips the package.
						if (isCusto != null && isCusto.compareTo("TRUE") == 0 )
						{
							continue;
						}
						dumpPackage(name, iContext, writer, /* onBuildStream= */true, /* bUseCacheParam= */false);
					}
					String ontomodeler= Sys.getEnv("OntologyModeler"); 
					if (ontomodeler != null && !ontomodeler.isEmpty())
					{
						dumpPackage("OntologyModeler", iContext, writer, /* onBuildStream= */true, /* bUseCacheParam= */false);
					}
				}
			}
		}
		// Output Plmdictionary recursive definition key
		writer.write("<CacheId>" + getPLMDictionaryKey(iContext, false, f_bUpdate) + "</CacheId>\n");
		writer.write("</CATPLMDictionaryStream>\n");
		_tracerCache.trace(" Exiting buildDefinitionStream for user "+UserName+" in tenant "+currentTenant+ " Thread " + id + ". Reduced mode was : "+bReducedList);
	}

	private boolean dumpPackageFromMetadata(Context iContext,
										   String metadataKey, 
										   Writer writer) throws IOException {

		boolean couldDump = false;

		// Search the .metadata and .procedure in the package
		URL packageXmlStream=null;

			packageXmlStream = getMetadataURL(iContext, metadataKey);

		if (packageXmlStream != null)
		{
			InputStream is= packageXmlStream.openStream();
			String packageString = parseISToString(is);
			// Everything before the first "<Package" is dropped so only the package element goes
			// into the stream.
			int idx = packageString.indexOf("<Package");
			packageString=packageString.substring(idx);
			writer.write(packageString);
			
			couldDump = true;
			
			// load procedures of the package just dumped.
			loadProcedurePackage(packageString, writer);
		}
		
		return couldDump;
	}

	private void loadProcedurePackage(String packageString, Writer writer) throws IOException {
		try
        {
            // Only the opening tag is kept and closed so the DOM parse sees just the header. E.g.
            // `<Package Name="X" UseProcedures="A;B">...` becomes `<Package Name="X"
            // UseProcedures="A;B"></Package>`.
            String shortPackageString = packageString.split(">", 2)[0] + "></Package>";
            
            InputStream st = new ByteArrayInputStream(shortPackageString.getBytes());
            // instantiate a factory to handel the xml document
            DocumentBuilderFactory fabrique = DocumentBuilderFactory.newInstance();
            // gets a document builder that will extract the information
            DocumentBuilder constructeurDOM = fabrique.newDocumentBuilder();
            // create a document from the package header
            Document doc = constructeurDOM.parse(st);
            // Get the concerned element
            Element aDocElement = doc.getDocumentElement();
            if (aDocElement != null)
            {
            		String dicoTag = aDocElement.getTagName();
            		if (dicoTag != null &&
                       (dicoTag.equals("Package"))
                       )
            		{
            				aDocElement.getAttribute("Name");
            				String procedures= aDocElement.getAttribute("UseProcedures");
            				if (procedures != null && !procedures.isEmpty())
            				{
		            				String procArray[] = null;
		            				// procedure names are separated by ';' or by spaces
		            				if (procedures.contains(";")) 
		            				{
		            					// ';' takes priority: "A;B" gives [A, B]. Without any ';',
		            					// "A B" is split on spaces.
		            					procArray = procedures.split(";");
		            				}
		            				else 
		            				{
		            					procArray = procedures.split(" ");
		            				}
		            				
		            				// Load procedures
		            				Class c = this.getClass();
		            				for (int i = 0; i <procArray.length; i++)
		            				{
		            					// A procedure with no .proc resource is skipped silently.
		            					URL pFile = c.getResource("/vplm/metadata/procedures/" + procArray[i] + ".proc");
		            					if (pFile != null) {
		            						String procedureStream = PLMDictionary.fastFileToString(pFile);
		            						int idx2 = procedureStream.indexOf("<ProcedurePackage");
		            						procedureStream = procedureStream.substring(idx2);
		            						writer.write(procedureStream);
		            					}
		            				}
            				}
            		}	
            }
        }
        catch (Exception ex)
        {
            throw new IOException(ex);
        }		
	}

	private URL getMetadataURL(Context iContext, String metadataKey) throws IOException
	{
		URL metadataURL = null;
		String metadataKeyFileName = metadataKey + ".metadata";
		Class c = this.getClass();

		String[] metadataDirs = {"/vplm/metadata/", "/Resources/dictionary/metadata/"};
		for (int i = 0; i < metadataDirs.length && (metadataURL == null); i++)
		{
			metadataURL = c.getResource(metadataDirs[i] + metadataKeyFileName);
		}
		return metadataURL;
	}

	private int isE4All(Context iContext)
	{
		int iRet=0;
		MQLCommand mqlcmd = new MQLCommand();

		try {
			boolean mql_ok = mqlcmd.executeCommand(iContext, _isE4AllCmd);

			if (mql_ok)
			{
				String LAResult= mqlcmd.getResult();
				// If the package is found, we are currently executing via E4All, or anyway the Classification modelers are not wanted.
				if (LAResult == null || LAResult.isEmpty() )
				{
					iRet=2;
				}
				else
				{
					iRet=1;
				}
			}
			else
			{
				iRet=2;
			}
		}
		catch (MatrixException ex)
		{
			ex.printStackTrace();
			iRet=2;
		}
		
		return iRet;
	}

	/*
	* Returns the update index of the tenant administration.
	* When the dynamic dictionary is disabled, the existing index is reused if allowed, otherwise a version admin query is performed.
	* When the dynamic dictionary is enabled, the dynamic dictionary timestamp is used.
	*/
	private String getCacheIndexAdmin(Context iContext, String UserName)  {

		String Version="";
		if (dynamicDictionaryIsDisabled()) {
			// && binds tighter than ||, so this reads (invalidation allowed and not E4All) or no
			// cached index yet. An empty cached index always triggers a version admin query.
			// Otherwise the cached value passed in as UserName is returned unchanged, so the cache
			// then changes only when invalidate() clears the index.
			if (!_bDoNotInvalidateERCache && _E4allStatus != 1 || UserName.isEmpty()) {
				try
				{
					Version = getVersionAdminFromDatabase(iContext, _dummyString);
				}
				catch (MatrixException ex)
				{
					ex.printStackTrace();
					Version=_dummyString; // the result is not null, but dummy
				}
			}
			else
			{// The result of version admin is not needed.
				_tracerCache.trace("getCacheIndexAdmin for Thread " + Thread.currentThread().getId() +  " reuse the existing cache");
				Version=UserName;
			}

		}
		else
		{
			Version = getCacheIndexAdminDynDico(iContext);
		}

		return Version;
	}

	/*
	 * getDynamicDictionaryTimeStampFromPLMCache wrapper avoiding an exception
	 */
	private String getCacheIndexAdminDynDico(Context iContext)  {

		String Version;
		// run the query on the administration.
		
		try {
			Version = this.getDynamicDictionaryTimeStampFromPLMCache(iContext);
		} catch (Exception e) {
			Version=_dummyString; // the result is not null, but dummy
			e.printStackTrace();
		}

		return Version;
	}

	private void dumpPackage(String packageKey, Context iContext, Writer stream, boolean bOnBuildStream, boolean bUseCacheParam) throws MatrixException, IOException
	{
		IPLMDictionaryPackageItf dicopack = getPackage(iContext, packageKey);
		// A package that cannot be found is skipped without output.
		if ( dicopack!=null)
		{
			// Don't add Classification package when Classification modelers are not loaded.
			if (packageKey.equals("Classification") && !_bClassification)
				return;

			_tracer.trace("Add " + packageKey + " in Stream");

			Date startAdd = new Date();
			if (packageKey.compareTo("IPLMDicoSampleDeployment")==0)
            {
                System.out.println(startAdd.getTime() + " Add " + packageKey + " in Stream . Start (Thread " + Thread.currentThread().getId()+")");
            }

			dicopack.setOnBuildDefinitionStream(bOnBuildStream);
			// With bUseCacheParam true the package itself is not dumped, only its customization
			// packages below. Callers use this after writing the package from its .metadata file,
			// so it is not emitted twice.
			if ( bUseCacheParam == false)
			{
				dicopack.dumpAsXML(iContext, stream);
			}
            
            if (packageKey.compareTo("IPLMDicoSampleDeployment")==0)
            {
                System.out.println(startAdd.getTime() + " Add " + packageKey + " in Stream . End (Thread "+Thread.currentThread().getId()+")");
            }
			
			// add custos of the package
			if (!dicopack.isDeploymentPackage(iContext)) {
				for (IPLMDictionaryPackageItf custoPck : dicopack.getCustoPackages(iContext)) {
						custoPck.setOnBuildDefinitionStream(bOnBuildStream);
						custoPck.dumpAsXML(iContext, stream);
				}
			}
		}
	}

	@Override
	public void buildEnvStream(List<String> metaDataFilter, Writer stream) throws IOException, MatrixException {
		_tracer.trace("buildEnvStream");
		IPLMDictionaryHelper.checkNotNull(stream);

		stream.write("<?xml version=\"1.0\"?>\n");
		stream.write("<environments>\n");

		String envPath = "/vplm/environment";
		URL rsrcFolderURL = this.getClass().getResource(envPath);
		File folder = new File(rsrcFolderURL.getFile());
		// Only a resource folder on the file system can be listed. Otherwise the output is just
		// the empty environments element.
		if(folder.exists()) {
			String[] fileList = folder.list();
			for(String name : fileList) {
				if(name.endsWith(".environment")) {
					String path = envPath + "/" + name;
					URL file = this.getClass().getResource(path);
					if (file != null){
						InputStream is= file.openStream();
						String tmpS = parseISToString(is);					
						stream.write(tmpS);
					}
				}
			}
		}
		
		stream.write("</environments>");
	}
	
	    
	private String parseISToString(InputStream is) throws IOException
	{
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuffer buff = new  StringBuffer();

	    String line =null;
	    boolean isFirst= true;
	    // The first line is skipped.
	    while ((line = reader.readLine()) != null)
	    {
	      // The first line of the resource is always dropped; every kept line gets a trailing
	      // newline.
	      if (isFirst) {
	    	  isFirst=false;
	      } else 
	    	  buff.append(line+"\n");
	    }

	    is.close();
	    return buff.toString();
	}

	@Override
	public void invalidate(Context iContext, int version, String name_admin) {
		if (dynamicDictionaryIsDisabled()) {
			synchronized (_dicoTenants) {
				String currentTenant = iContext.getTenant();
				if ((currentTenant==null) || (currentTenant!=null && currentTenant.isEmpty()))
				{
					currentTenant=SingleTenantId;
				}
				if (!_dicoTenants.containsKey(currentTenant))
				{
                    _tracerCache.trace(" invalidate for Thread " + Thread.currentThread().getId() + " : tenant '" + currentTenant + "' not in the cache" );
				}
				else
				{
                    _tracerCache.trace(" invalidate for Thread " + Thread.currentThread().getId() + " : tenant '" + currentTenant + "' is now invalidated" );
					// Clearing the index makes the next stream build compare unequal and redump
					// the modelers.
					_dicoTenants.get(currentTenant)._versionAdmIdxResult="";
				}
			}
		} else {
			 try {
				invalidateDynDico(iContext, version, name_admin);
				// After invalidation the stored key is reset to "0" through the caller's context.
				updatePLMDictionaryKey(iContext, "0", false);
			} catch (Exception e) {
				System.out.println("invalidate: ERROR, Failed to invalidate Data Base PLMDictionaryKey.");
				e.printStackTrace();
			}
		}
	}

	/**
	 * @return true if Dynamic dictionary is disabled
	 */
	private boolean dynamicDictionaryIsDisabled() {
		return _DisableDynamicDictionary;
	}
	
	private String getPLMDictionaryKey(Context iContext,
			boolean f_bCanUseStreamFile, boolean f_bUpdate) {

		long tid = Thread.currentThread().getId();
		String userID = iContext.getUser();
		String tenantID = IPLMDictionary.getContextTenantID(iContext);

		String sKey = null;
		long currentThreadId = Thread.currentThread().getId();
        // The stream-file key is used only outside update mode, with metadata compile enabled and
        // a caller that allows it. buildKeysStream allows it, while the stream builder always
        // computes a fresh key.
        if (!f_bUpdate && isMetadataCompileEnabled() && f_bCanUseStreamFile) {
            _tracePLMDicKeys.trace(new Date().toString() + " [threadID=" + currentThreadId + ",tenantID=" + tenantID + ",userID=" + userID
                    + "]:>> Retrieving PLMDictionaryKey (fromUpdater=" + f_bUpdate + ") ...");
            Date startTime = new Date();
            sKey= retrieveKeyFromStreamFile(iContext);
            Date endTime = new Date();
            System.out.println(new Date().toString() + " [threadID=" + currentThreadId + ",tenantID=" + tenantID + ",userID=" + userID
                    + "]:>> Retrieving PLMDictionaryKey (fromUpdater=" + f_bUpdate + ") ended in "
                    + (endTime.getTime() - startTime.getTime()) + " ms, value='" + sKey + "'");
        }
        if ((sKey == null) || sKey.isEmpty()) {
            System.out.println(new Date().toString() + " [threadID=" + currentThreadId + ",tenantID=" + tenantID + ",userID=" + userID
                    + "]:>> Building PLMDictionaryKey (fromUpdater=" + f_bUpdate + ") ...");
            Date startTime = new Date();
            // On the cloud a non-null key stored in the database is returned at once, skipping the
            // tenant cache. A failure falls through to computing the key.
            if (_dynamicDictionaryOnCloud) {
                    try {
                        sKey  = getAdminPLMDictionaryKey(iContext, null);
                        if (sKey != null)
                        {
                            Date endTime = new Date();
                            System.out.println(new Date().toString() + " [threadID=" + currentThreadId + ",tenantID=" + tenantID
                                    + ",userID=" + userID + "]:>> Retrieving PLMDictionaryKey"
                                    + " from data base (fromUpdater=" + f_bUpdate + ") ended in " + (endTime.getTime() - startTime.getTime())
                                    + " ms, value='"+sKey+ "'");
                            return sKey;
                        }
                    }
                    catch (Exception ex)
                    {
                        sKey = null;
                        ex.printStackTrace();
                    }
            }

				String currentTenant = iContext.getTenant();
				if ((currentTenant==null) || (currentTenant != null && currentTenant.isEmpty()))
				{
					currentTenant=SingleTenantId;
				}
				_tracePLMDicKeys.trace(" entering getPLMDictionaryKey for user "+userID+" in tenant "+currentTenant+ " Thread " + tid);
				
				// Search the cache for the tenant.
				dicoTenant LATenant;
				synchronized (_dicoTenants) {
					_tracePLMDicKeys.trace(" getPLMDictionaryKey for user "+userID+" in tenant "+currentTenant+ " Thread " + tid + " : entering  global synchronized block");
					if (!_dicoTenants.containsKey(currentTenant)) {
						_tracePLMDicKeys.trace(" getPLMDictionaryKey for user "+userID+" in tenant "+currentTenant+ " Thread " + tid + " : tenant '" + currentTenant + "' not in the cache. Return an empty key" );
						System.out.println(" getPLMDictionaryKey for user "+userID+" in tenant "+currentTenant+ " Thread " + tid + " : tenant '" + currentTenant + "' not in the cache. Return an empty key");
						// A tenant with no cache entry yet has no modeler text to checksum, so the
						// key is empty.
						return "";
					}
					LATenant = _dicoTenants.get(currentTenant);
					_tracePLMDicKeys.trace(" getPLMDictionaryKey for user "+userID+" in tenant "+currentTenant+ " Thread " + tid + " : exiting  global synchronized block");
				}
				_tracePLMDicKeys.trace(" getPLMDictionaryKey for user "+userID+" in tenant "+currentTenant+ " Thread " + tid + " : tenant found in cache");
				
				synchronized (LATenant) {
					_tracePLMDicKeys.trace(" getPLMDictionaryKey for user "+userID+" in tenant "+currentTenant+ " Thread " + tid + " : entering synchronized block");
					// Update of LATenant if update-stream does not generate update from IdxAdm that is
					// associated with the definition stream of the tenant. 
					if (!dynamicDictionaryIsDisabled())
					{
						// A changed timestamp clears the cached index, which leads to the
						// empty-key branch below unless in update mode.
						updateTenantUsingTimeStamp(iContext, LATenant);
					}
	
					// Reads as (index empty and not an update) or no cached modelers. Either case
					// gives an empty key rather than a checksum over incomplete data.
					if ((LATenant._versionAdmIdxResult.isEmpty()) && !f_bUpdate || LATenant._ERCacheStr.isEmpty())
					{
						System.out.println(" getPLMDictionaryKey for user "+userID+" in tenant "+currentTenant+ " Thread " + tid + " : tenant '" + currentTenant + "' _versionAdmIdxResult or _ERCacheStr is empty. Return an empty key" );
						sKey = "";
					}
					else
					{
						// To compute the definition Key, we need access to the CustoTable code.
						// It is obtained as a stream from the Runtime.
						byte[] CustoTable = getIRPCCustoStream(iContext);
	
						// Convert both stream in byte[]
						byte[] ERCacheBytes = LATenant._ERCacheStr.getBytes();
	
						// The checksum covers the cached modeler text followed by the CustoTable
						// bytes, in that order. Swapping them changes the value. The key has the
						// form "checksum_metadataNumber", e.g. "305419896_12", which is the
						// single-underscore shape the stream-file reader expects.
						byte[] combined = new byte[ERCacheBytes.length + CustoTable.length];
						System.arraycopy(ERCacheBytes,0,combined,0         ,ERCacheBytes.length);
						System.arraycopy(CustoTable,0,combined,ERCacheBytes.length,CustoTable.length);

						Adler32 s_a32 = new Adler32();
					
						s_a32.update(combined, 0, combined.length);
						long val = s_a32.getValue();
					
						long metaDataNumber = getMetadataKey(iContext);
					
						sKey = String.valueOf(Long.toString(val) + "_" + Long.toString(metaDataNumber));
						// Store the new computed key into the data-base.
						if (_dynamicDictionaryOnCloud) {
							try {
								updatePLMDictionaryKey(iContext, sKey, true);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					_tracePLMDicKeys.trace(" getPLMDictionaryKey for user "+userID+" in tenant "+currentTenant+ " Thread " + tid + " : Exiting synchronized block");
				}
				_tracePLMDicKeys.trace(" exiting getPLMDictionaryKey for user "+userID+" in tenant "+currentTenant+ " Thread " + tid +" PLMDictionary Metadata key:" + sKey);
    			Date endTime = new Date();
    			System.out.println(new Date().toString() + " [threadID=" + currentThreadId + ",tenantID=" + tenantID
    							+ ",userID=" + userID	+ "]:>> Building PLMDictionaryKey (fromUpdater=" + f_bUpdate
    							+ ") ended in " + (endTime.getTime() - startTime.getTime()) + " ms");
        }

		return sKey;
	}

	@Override
	public void buildKeysStream(Context iContext, Writer stream) throws IOException {

		long tid = Thread.currentThread().getId();
		String userID = iContext.getUser();
		String currentTenant = iContext.getTenant();
		if ((currentTenant==null) || (currentTenant!=null && currentTenant.isEmpty()))
		{
			currentTenant=SingleTenantId;
		}
		_tracePLMDicKeys.trace("buildKeysStream Start for user "+userID+" in tenant "+currentTenant+ "Thread " + tid);
		stream.write("PLMDictionaryAdminKey=" + this.getAdminKey(iContext) + "\n");
		stream.write("PLMDictionaryMetadataKey=" + this.getPLMDictionaryKey(iContext, true, false) + "\n");
		_tracePLMDicKeys.trace("buildKeysStream End for user "+userID+" in tenant "+currentTenant+ "Thread " + tid);
	}

	/*
	* Updating of LATenant if update-stream does not generate update from IdxAdm that is
	* associated with the definition stream of the tenant.
	*/
	private void updateTenantUsingTimeStamp(Context iContext, dicoTenant LATenant) {

		try {
			String newVersion = getDynamicDictionaryTimeStampFromPLMCache(iContext);
			if (!(newVersion.equals(LATenant._versionAdmIdxResult))) {
				LATenant._versionAdmIdxResult="";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}

	/*
	* Generate PLMDictionary definition key into data base
	*/
	private void updatePLMDictionaryKey(Context iContext, String key, boolean f_bUseFrameContext) throws Exception {
		Context ctx = iContext;
		// The frame context gets its own transaction. It is committed only when the update reports
		// success and is always shut down in finally. Without it, the caller's context and
		// transaction are used as they are.
		if (f_bUseFrameContext) {
			ctx =  iContext.getFrameContext("PLMDictionaryKey_context");
		}
		try
		{
			if (f_bUseFrameContext && !ctx.isTransactionActive()) {
				ctx.start(true);
			}
			boolean bOK = updatePLMDictionaryKey(ctx, key);
			long currentThreadId = Thread.currentThread().getId();
			if (f_bUseFrameContext && bOK) {
				ctx.commit();
				_tracePLMDicKeys.trace("PLMDictionaryKey: thread = " + currentThreadId +  " tenant = '" + iContext.getTenant() + "' user = '" + iContext.getUser() + "' updated key = '" + key + "'");
			}
			else {
				_tracePLMDicKeys.trace("PLMDictionaryKey: thread = " + currentThreadId +  " tenant = '" + iContext.getTenant() + "' user = '" + iContext.getUser() + "' <<WARNING>> PLMDictionryKey "+"was not updated in the Data Base");
			}
		} catch (Exception e) {
			throw new Exception(e);
		}
		finally
		{
			if (f_bUseFrameContext) {
				ctx.shutdown();
			}
		}
	}

	  

    /**
     * @param f_sTenantID
     *            the tenant ID.
     * @param f_bCheckPathEffectivity
     *            TRUE triggers the test of path effectivity; FALSE otherwise (checks
     *            the non null/empty of the value).
     * @return the path to the stream file associated to tenant f_sTenantID in case
     *         of success; NULL otherwise.
     */
    private static String getStreamPathFromTenantID(String f_sTenantID, boolean f_bCheckPathEffectivity) {
        String streamFilePath = _mapTenantIDtoStreamPath.get(f_sTenantID);
        if (f_bCheckPathEffectivity && (streamFilePath != null)) {
            // A registered path counts only if the file exists and is non-empty. Returning null
            // makes callers rebuild it.
            File streamFile = new File(streamFilePath);
            if (!streamFile.exists()) {
                streamFilePath = null;
                System.out.println(new Date().toString() + ": " + "<<WARNING>> Stream file " + streamFile
                        + "' no longer exists (probably deleted !!!). It will be recreated..");
            } else if (streamFile.length() == 0) {
                streamFilePath = null;
                System.out.println(new Date().toString() + ": " + "<<WARNING>> Stream file " + streamFile
                        + "' was empty !!!). It will be filled again..");
            }
        }
        return streamFilePath;
    }

    /**
     * Getter method for the Map TenantIDToStreamPath.
     * 
     * @return a Map whose key is the tenant ID and whose value is the path of the
     *         stream file of the tenant.
     */
    @Deprecated
    public static Map<String, String> getMapTenantIDtoStreamPath() {
        return _mapTenantIDtoStreamPath;
    }

    /**
     * @return a Map containing the String al IPLMDictionary Definition Stream
     *         Files into memory, the key being the path file and the value the
     *         String contained into the stream file being a weak reference.
     */
    @Deprecated
    public static Map<String, String> getMapStreamPathToString() {
        return _mapStreamPathToString;
    }
	
	/**
	 * @param iContext
	 * @return the associated Recursive Definition Key. Can be empty if the Stream
	 *         file is empty
	 */
	private String retrieveKeyFromStreamFile(Context iContext) {
		String sKey = null;
		// The in-memory content is preferred; the file is read only when the weak map has lost it.
		// Any failure returns null, and the key is then built instead.
		String streamFilePath = getStreamPathFromTenantID(IPLMDictionary.getContextTenantID(iContext), true);
		if ((streamFilePath != null) && !streamFilePath.isEmpty()) {
			try {
				Map mapStreamPathToString = getMapStreamPathToString();
				String streamString = (String) mapStreamPathToString.get(streamFilePath);
				if ((streamString == null) || streamString.isEmpty()) {
					sKey = readStreamKeyFromFile(streamFilePath);
				} else {
					sKey = readStreamKeyFromString(streamString);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sKey;
	}

	/**
     * retrieveKeyFromStreamFile base implementation.
     * 
     * @param path the path to the stream file
     * @return the recursive definition key.
     * @throws Exception in case of error
	 */
	private static String readStreamKeyFromFile(String path) throws Exception {
		String sKey = "";
		FileInputStream fis;
		FileChannel     fc;
		fis = new FileInputStream(path);
		fc  = fis.getChannel(); 
		long size = fc.size();
		boolean bNeedClose = true;
		if (size > 0) {
			final int MAX_BUFFER = 4096;
			// Only the last 4096 bytes are read. For a 10000-byte file this reads bytes 5904 to
			// 9999. A file of 4096 bytes or fewer leaves s <= 0 and yields an empty key, which
			// makes the caller build the key instead.
			long s = (size - MAX_BUFFER);
			long B = 4096L;
			if (s > 0) {
				// Read the last bytes of the file and scan them backwards for the CacheId value.
				ByteBuffer bb = ByteBuffer.allocate(MAX_BUFFER);
				fc.read(bb, s);
				fis.close();
				fc.close();
				bNeedClose = false;
				bb.position((int) B);
				int n = 0;
				StringBuilder sb = new StringBuilder();
				char c;
				boolean isInCacheId = false;
				int nUnderscores = 0;
				// Scans the tail backwards from its last byte. The first '<' met belongs to the
				// closing root tag and the second to "</CacheId>". Characters are collected from
				// then until the '>' ending "<CacheId>". The collected text is reversed and kept
				// only if it holds exactly one '_', matching the "checksum_number" form written by
				// getPLMDictionaryKey.
				for (long i = B - 1 ; i >= 0; i--) {
					c = (char) bb.get((int) i);
					if (isInCacheId) {
						if (c != '>') {
							sb.append(c);
							if (c == '_') {
								nUnderscores++;
							}
						} 
					}
					if (c == '<') {
						n++;
						if (n == 2) {
							isInCacheId = true;
						}
					} else if (c == '>') {
						if (n == 2) {
							if (nUnderscores == 1) {
								sb.reverse();
								sKey = sb.toString();
							}
							break;
						}
					}
				}
			}
		}
		if (bNeedClose) {
			fis.close();
			fc.close();
		}
		return sKey;
	}
	
	/**
     * retrieveKeyFromStreamFile base implementation.
	 * 
	 * @param iReadFromStream
	 * @return the recursive definition key.
     * @throws Exception in case of error
	 */
	private String readStreamKeyFromString(String iReadFromStream) throws Exception {
		String sKey = "";
 		if (iReadFromStream.length() > 0) {
			final String CacheId = "<CacheId>"; // 9
			final String CacheId_ = "</CacheId>"; // 10
			int cacheIdPosition = iReadFromStream.lastIndexOf(CacheId);
			// 9 is the length of "<CacheId>", so the position moves past the opening tag. For
			// "...<CacheId>12_3</CacheId>" the substring is "12_3". The last occurrences are used
			// because the key is written just before the closing root tag.
			cacheIdPosition = cacheIdPosition + 9;
			int cacheId_Position = iReadFromStream.lastIndexOf(CacheId_);
			if (cacheIdPosition > 0 && cacheIdPosition < cacheId_Position) {
				sKey = iReadFromStream.substring(cacheIdPosition, cacheId_Position);
			}
		}
		return sKey;
	}

    /**
     * Inits the Tenant ID to Stream File Path Dictionary from the Stream Files
     * found in the Stream Directory. Older Stream Files of each tenant are deleted.
     * 
     * @param f_bSetTenantIDtoStreamPath
     *            TRUE registers the most recent Stream File of each tenant in the
     *            map; FALSE otherwise.
     */
	private static void initMapTenantIDtoStreamPath(boolean f_bSetTenantIDtoStreamPath) {
	    if (isMetadataCompileEnabled()) {
		Date startTime = new Date();
		int nCount = 0;
		long currentThreadId = Thread.currentThread().getId();
		System.out.println(new Date().toString() + " [threadID=" + currentThreadId + ",tenantID='',userID ='']:>> initMapTenantIDtoStreamPath started ...");
		// The same directory rule as getStreamFilesDirectory; the two must agree or startup and
		// runtime would look in different places.
		String sRootDir = java.lang.System.getProperty("java.io.tmpdir");
		String fileSeparator = java.lang.System.getProperty("file.separator");
		if (!sRootDir.endsWith(fileSeparator)) {
			sRootDir = sRootDir + fileSeparator;
		}
		String dirPrefix = sRootDir + "StreamFiles";
		File dir = new File(dirPrefix);
		if (dir.exists()) {
			String[] files = dir.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					// Only names ending in "_Stream.xml" are considered; other files in the
					// directory are left alone.
					return name.endsWith("_Stream.xml"); //$NON-NLS-1$
				}
			});
			if (files.length > 0) {
				try {
					nCount = initStreamFiles(dirPrefix + fileSeparator, files, f_bSetTenantIDtoStreamPath);
				} catch (Exception e) {
					System.out.println("initMapTenantIDtoStreamPath:>>ERROR<< Impossible to initialize MapTenantIDtoStreamPath.'");
                    e.printStackTrace();
				}
			}
			Date endTime = new Date();
			System.out.println(new Date().toString() + " [threadID=" + currentThreadId + ",tenantID='',userID='']:>> initMapTenantIDtoStreamPath ended with " + nCount
					+ " stream file(s) initiallized in the map in " + (endTime.getTime() - startTime.getTime()) + " ms.");
		}
	    }
	}

	private static long getFileCreationDate(String path) {
		long creationTime = 0;
		try {
            BasicFileAttributes matrixattr = Files.readAttributes(Paths.get(path), BasicFileAttributes.class);
            creationTime = matrixattr.creationTime().to(TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			e.printStackTrace();
			creationTime = 0;
		}
		return creationTime;
	}
	
	private static int comparePath(String path1, String path2) {
		int ret = 0;
		long creationTime1 = getFileCreationDate(path1);
		long creationTime2 = getFileCreationDate(path2);
		if (creationTime1 < creationTime2) {
			ret = -1;
		} else if (creationTime1 > creationTime2) {
			ret = 1;
		}
		return ret;
	}
	
	private static boolean mustDeleteAllStreamFiles(String f_sFile) {
		return false;
	}
	
	private static int initStreamFiles(String f_sDirPrefix, String[] f_sFilesArray, boolean f_bSetTenantIDtoStreamPath) throws Exception {
		if ((f_sFilesArray != null) && (f_sFilesArray.length > 0) && (f_sDirPrefix != null) && !f_sDirPrefix.isEmpty()) {
			List files = Arrays.asList(f_sFilesArray);
			// Sorting by name only fixes the grouping order; the final order per tenant comes from
			// the creation-time sort.
			Collections.sort(files);
			
			// Group the stream files by tenant ID (file name prefix before the first '_').
			Map map = new HashMap();
			for (Iterator iter = files.iterator(); iter.hasNext();) {
				String file = (String) iter.next();
				String[] tokens = file.split("_", 2);
				if (tokens.length == 2) {
					String key = tokens[0];
					List values = (List) map.get(key);
					if (values == null) {
						values = new ArrayList();
						map.put(key, values);
					}
					values.add(f_sDirPrefix + file);
				}
			}
			
			int skip = f_sDirPrefix.length();
			List filesToDelete = new ArrayList();
			Comparator comparator = new Comparator() {
				public int compare(Object arg0, Object arg1) {
					int ret = 0;
					String path1 = (String) arg0;
					String path2 = (String) arg1;
					ret = comparePath(path1, path2);
					return ret;
				}
			};
			for (Iterator iterator = map.keySet().iterator(); iterator.hasNext();) {
				String tenant = (String) iterator.next();
				List values = (List) map.get(tenant);
				// Oldest first by creation time. A file whose attributes cannot be read gets time
				// 0 and sorts as oldest.
				values.sort(comparator);
				String[] pathArray = (String[]) values.toArray(new String[values.size()]);
				int maxIdx = pathArray.length - 1;
				String mostAcurateStreamPath = pathArray[maxIdx];

				// mustDeleteAllStreamFiles always returns false, so the newest file of each tenant
				// is always kept and only older ones are deleted.
				if (mustDeleteAllStreamFiles(mostAcurateStreamPath.substring(skip))) {
					maxIdx++;
				}
				else {
					if (f_bSetTenantIDtoStreamPath) {
						_mapTenantIDtoStreamPath.put(tenant, mostAcurateStreamPath	);
					}
				}
				for (int i = 0; i < maxIdx; i++) {
					String pathToDelete = pathArray[i];
					filesToDelete.add(pathToDelete);
				}
			}
			
			for (Iterator iter = filesToDelete.iterator(); iter.hasNext();) {
				String file = (String) iter.next();
				try {
					Files.delete(Paths.get(file));
				} catch (Exception e) {
					System.out.println("initStreamFiles: <<WARNING>> Failed to delete '" + file + "' \n" + e);
				}
			}
		}
		// Returns the size of the whole map, not only the entries added by this call.
		return _mapTenantIDtoStreamPath.size();
	}


}
