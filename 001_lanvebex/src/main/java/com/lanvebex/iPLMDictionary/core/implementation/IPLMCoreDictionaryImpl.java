/*
 * Wraps the unified dictionary with per-tenant caches for class, relation, package, interface,
 * program and TNR-control lookups, and adds rule-driven computation of policies, deployment
 * extensions and vaults. Each cached getter first picks the tenant entry under the global map
 * lock. Then, under that tenant's lock, it compares the stored admin index with
 * getCacheIndexAdmin, replaces its own map when they differ, and on a miss falls back to the
 * dictionary. Tenant entries and their maps are static, so all instances share them, while each
 * instance owns its own dictionary. Policy and vault computations build a rule context, either
 * from a caller instance or from the user's role via computeKweInstanceFromContext, run named
 * computation or consolidation services, and copy the outputs into caller lists.
 */
package com.lanvebex.iPLMDictionary.core.implementation;

import com.lanvebex.iPLMBusinessLogicsOnTypes.PLMBusinessLogicsOnTypes;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreAttributeItf;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreClassItf;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreEntityItf;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreInterfaceItf;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreItf;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCorePackageItf;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreProgramItf;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreRelationClassItf;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionary;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryTracer;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryAttributeItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryInterfaceItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryPackageItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryRelationClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryTracerItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.behavior.IPLMDictionaryProgramItf;
import com.lanvebex.knowledge_itfs.IKweBRServices;
import com.lanvebex.knowledge_itfs.IKweDictionary;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweList;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.IKweValueFactory;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.knowledge_itfs.KweValueException;
import com.matrixone.jsystem.util.Sys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the core dictionary interface by wrapping each result of the internal dictionary in a
 * core wrapper object; when the SkipCoreDicoCache environment variable is set, the getters only
 * wrap and never store.
 */
public class IPLMCoreDictionaryImpl
implements IPLMDictionaryCoreItf
{
  /**
   * Holds one lookup map per element kind for a tenant; each map is created in getTenant and, when
   * its getter sees a changed admin index, is replaced by a new map rather than cleared.
   */
  private final class caches {
    /**
     * Keyed by the type name as the caller passed it; only non-null class wrappers are put here,
     * which is why getClass can detect a hit with get instead of containsKey.
     */
    private volatile Map<String, IPLMDictionaryCoreClassItf> _dejaVuClass         = null;
    /**
     * Keyed by relation name; getRelationClass skips relation classes that came only from the file
     * dictionary when MX1 loading was not requested.
     */
    private volatile Map<String, IPLMDictionaryCoreRelationClassItf> _dejaVuRel   = null;
    /**
     * Only getPackage with bDicoFromMX1 true stores here, but lookups in either mode can hit those
     * entries.
     */
    private volatile Map<String, IPLMDictionaryCorePackageItf> _dejaVuPack        = null;
    private volatile Map<String, IPLMDictionaryCoreInterfaceItf> _dejaVuItf       = null;
    /**
     * Receives every non-null program wrapper found, with no check on where it came from.
     */
    private volatile Map<String, IPLMDictionaryCoreProgramItf> _dejaVuProg        = null;
    /**
     * Holds the parsed MQL answer per type name; isTypeControlledByTNR fills it whatever bUseCache
     * says.
     */
    private volatile Map<String, Boolean> _dejaVuTNRtype                     = null;
  }

  /**
   *  Regroup cached informations depending of the dico tenant
   */
  private static final class coreDicoTenant {
    // Result of the "version admin" command at the time of the cache loading
    public volatile String _versionAdmIdxResult           = _emptyString;

    // Cache for dico element search
    public volatile caches _caches                        = null;
  } // end Class coreDicoTenant

  // Internal reference to IPLMDictionaryItf
  private IPLMDictionaryItf _dico = new IPLMDictionary();

  /** flag test on env var CKE_VAULT_NO_HACK */
  private static boolean bKeepVaultProblem = (Sys.getEnv("CKE_VAULT_NO_HACK") != null);

  // if true, we enable caching for ALL dico element search
  private static final boolean bUseCache = Sys.getEnv("SkipCoreDicoCache") == null;

  // Tracer specific to type info caching
  private static final IPLMDictionaryTracer _tracerCacheClass   = new IPLMDictionaryTracer("PLMCoreDictionaryCacheClass");
  private static final IPLMDictionaryTracer _tracerCacheRel     = new IPLMDictionaryTracer("PLMCoreDictionaryCacheRelation");
  private static final IPLMDictionaryTracer _tracerCachePack    = new IPLMDictionaryTracer("PLMCoreDictionaryCachePackage");
  private static final IPLMDictionaryTracer _tracerCacheItf     = new IPLMDictionaryTracer("PLMCoreDictionaryCacheInterface");
  private static final IPLMDictionaryTracer _tracerCacheProg    = new IPLMDictionaryTracer("PLMCoreDictionaryCacheProgram");
  private static final IPLMDictionaryTracer _tracerCacheTNRtype    = new IPLMDictionaryTracer("PLMCoreDictionaryCacheTNR");

  /**
   * Traces each run of the version admin MQL command inside getCacheIndexAdmin.
   */
  private static final IPLMDictionaryTracer _tracerCacheVersionAdminCore    = new IPLMDictionaryTracer("PLMCoreDictionaryVersionAdmin");

  // Initialization string of the "version admin" last result 
  private static final String _emptyString="";
  /**
   * Non-empty placeholder stored as a new tenant's admin index and returned when the MQL query
   * fails; because it is non-empty, getCacheIndexAdmin hands it back unchanged instead of
   * querying.
   */
  private static final String _dummyString="dum";
  /**
   * MQL command whose output lines starting with mxType form the admin index that getters compare
   * to detect a dictionary change.
   */
  public static final String _version_admin = "version admin;";

  // the map of dico caches for each tenant.
  private static Map<String, coreDicoTenant> _coreDicoTenants = Collections.synchronizedMap(new HashMap<String, coreDicoTenant>());

  // default tenant label
  private static final String SingleTenantId                            = "TheSingleTenant_Dico"; 


  /**
   * Read once at class load: while CKE_TYPESBL_CACHE_OFF is unset, policy computation goes through
   * the type business-logic service instead of building KWE instances directly.
   */
  private static final boolean IS_BLCACHE_ON = (System.getenv("CKE_TYPESBL_CACHE_OFF") == null);
  
  /**
   * Debug logger for the vault selection results of retrieveVaults.
   */
  private static final Logger _log = LoggerFactory.getLogger("CKE_TYPESBL_TRACES");

  // types always searched in all vaults
  private static final List<String> typesAllVaults = Arrays.asList(new String[] {
          // Type
          "PLMPosProjectResourceMngtRef"
          , "PLMPosDeliverableCnx" 
          , "PLMPosAdminTableRef" 
          , "PLMPosTableRef"
          // ResourceSet
          , "PLMResourceSetRepReference" 
          , "PLMResourceSetSubItem"
          , "PLMResourceSetSubItemCriterionValue"
          , "PLMBusinessRule"
  });

  /**
   * Returns the class wrapper for typeName, or null when the dictionary has none. With caching on,
   * the tenant lock is held across the dictionary call, so lookups for one tenant run one at a
   * time. A result that came from the file dictionary while bDicoFromMX1 is false is returned but
   * not stored, so two such calls for the same type query the dictionary twice and a later MX1
   * lookup can store a completed class.
   */
  public IPLMDictionaryCoreClassItf getClass(Context context, String typeName, boolean bDicoFromMX1) throws MatrixException {
    if ( bUseCache ) {
      final long id = Thread.currentThread().getId();
      IPLMDictionaryCoreClassItf res = null;

      coreDicoTenant coreDicoTenantDico = null; 

      // The global map lock makes the containsKey-then-put in getTenant one atomic step, so two
      // threads of a new tenant end up sharing one entry.
      synchronized(_coreDicoTenants) {
        coreDicoTenantDico = getTenant(context, _tracerCacheClass);
      }

      // Every read, reset and fill of this tenant's caches happens under the tenant object's lock.
      synchronized(coreDicoTenantDico) {
        // We check in the cache that the dico querried for its version is the same than what
        // we have already.
        String pReturn = getCacheIndexAdmin(context, coreDicoTenantDico._versionAdmIdxResult);

        // On a differing index the stored index is updated together with replacing only the class
        // map; the other maps keep their entries.
        if (coreDicoTenantDico._versionAdmIdxResult.compareTo(pReturn) != 0) {
          _tracerCacheClass.trace(" getClass"+typeName+" for Thread "+id+" : cache is invalid");

          // not the same, we reset the cache content.
          coreDicoTenantDico._versionAdmIdxResult = pReturn;
          coreDicoTenantDico._caches._dejaVuClass = Collections.synchronizedMap(new HashMap<String, IPLMDictionaryCoreClassItf>());
        } // end if

        // Only non-null wrappers are ever put, so null here means a miss.
        res = coreDicoTenantDico._caches._dejaVuClass.get(typeName);
        if (res != null) {
          return res;
        } else {
          _tracerCacheClass.trace(" getClass for Thread "+id+" Class "+typeName+" NOT found in cache");
        } // end else

        // Miss: the dictionary is queried with the tenant lock still held.
        IPLMDictionaryClassItf cl = _dico.getClass(context, typeName, bDicoFromMX1);

        if (cl != null) {
          res = new IPLMDictionaryCoreClassImpl(cl);
          if ((!bDicoFromMX1) && res.fromFileDico()) {
            // the returned Class is not added in the cache because it is not completed
            _tracerCacheClass.trace(" getClass for Thread "+id+" class "+typeName+" not added in cache. bDicoFromMX1="+bDicoFromMX1+" fromFileDico="+res.fromFileDico());
          } else {
            // Class added in cache because completed
            coreDicoTenantDico._caches._dejaVuClass.put(typeName, res);
            _tracerCacheClass.trace(" getClass for Thread "+id+" class "+typeName+" is added in cache");
          }
        }
      }

      return res;
    } else  {
      // Cache off: a new wrapper is built on each call, so two results for the same name are
      // distinct objects.
      IPLMDictionaryClassItf cl = _dico.getClass(context, typeName, bDicoFromMX1);
      return cl != null ? new IPLMDictionaryCoreClassImpl(cl) : null;
    }
  } // end getClass

  /**
   * Shorthand that does not request MX1 loading, so file-dictionary results come back uncached.
   */
  public IPLMDictionaryCoreClassItf getClass(Context context, String typeName) throws MatrixException {
    return getClass(context, typeName, false);
  } // end getClass

  /** return current cached _coreDicoTenants
   * 
   * @param context current context
   * @param tracer tracer to use
   */

  private coreDicoTenant getTenant(Context context, IPLMDictionaryTracerItf tracer)
  {
    // Must run under the _coreDicoTenants lock, since the containsKey check and the put below are
    // separate map calls.
    String TenantId          = context.getTenant();
    coreDicoTenant _tenant   = null; 

    // A null or empty tenant maps to one shared default entry, so all single-tenant callers share
    // one cache.
    if (TenantId == null || (TenantId != null && TenantId.isEmpty())) {
        TenantId = SingleTenantId;
    } // end if (TenantId == null || (TenantId != null && TenantId.isEmpty())) {

    // A new entry starts with the placeholder index and six empty maps, so callers never find a
    // null map.
    if (! _coreDicoTenants.containsKey(TenantId) ) {

      // if the section doesn't already exist then we create it in an empty state
      _tenant = new coreDicoTenant();
      // Seeding a non-empty placeholder means getCacheIndexAdmin returns it as is, so the first
      // comparison in a getter finds no change.
      _tenant._versionAdmIdxResult = _dummyString;
      _tenant._caches = new caches();

      _tenant._caches._dejaVuClass       = Collections.synchronizedMap(new HashMap<String, IPLMDictionaryCoreClassItf>());
      _tenant._caches._dejaVuPack        = Collections.synchronizedMap(new HashMap<String, IPLMDictionaryCorePackageItf>());
      _tenant._caches._dejaVuItf         = Collections.synchronizedMap(new HashMap<String, IPLMDictionaryCoreInterfaceItf>());
      _tenant._caches._dejaVuRel         = Collections.synchronizedMap(new HashMap<String, IPLMDictionaryCoreRelationClassItf>());
      _tenant._caches._dejaVuProg        = Collections.synchronizedMap(new HashMap<String, IPLMDictionaryCoreProgramItf>());
      _tenant._caches._dejaVuTNRtype     = Collections.synchronizedMap(new HashMap<String, Boolean>());

      _coreDicoTenants.put(TenantId, _tenant);

    } else {

      // get section 
      _tenant   = _coreDicoTenants.get(TenantId);

    }

    return _tenant;
  }

  /**
   * Unlike getClass, stores a package only when bDicoFromMX1 is true and detects hits with
   * containsKey; a call with bDicoFromMX1 false queries the dictionary each time unless an MX1
   * lookup already stored that name.
   */
  public IPLMDictionaryCorePackageItf getPackage(Context context, String packageName, boolean bDicoFromMX1) throws MatrixException {
    if ( bUseCache ){
      IPLMDictionaryCorePackageItf res = null;    
      final long id = Thread.currentThread().getId();

      coreDicoTenant coreDicoTenantDico = null; 

      _tracerCachePack.trace(" getPackage"+packageName+" for Thread "+id+" : Ready to search for the current tenant");
      synchronized(_coreDicoTenants) {
        coreDicoTenantDico = getTenant(context, _tracerCachePack);
      }

      synchronized(coreDicoTenantDico) {
          // We check in the cache that the dico querried for its version is the same than what
          // we have already.
          String pReturn = getCacheIndexAdmin(context, coreDicoTenantDico._versionAdmIdxResult);

          if (coreDicoTenantDico._versionAdmIdxResult.compareTo(pReturn) != 0) {
            _tracerCachePack.trace(" getPackage"+" for Thread "+id+" : cache is invalid");

            // not the same, we reset the cache content.
            coreDicoTenantDico._versionAdmIdxResult = pReturn;
            coreDicoTenantDico._caches._dejaVuPack = Collections.synchronizedMap(new HashMap<String, IPLMDictionaryCorePackageItf>());
          } // end if

          // Any stored entry is returned, including one put by an MX1 lookup when this call did
          // not ask for MX1.
          if (coreDicoTenantDico._caches._dejaVuPack.containsKey(packageName) ) {
            res = coreDicoTenantDico._caches._dejaVuPack.get(packageName);
            return res;
          } // end if ( _dejaVuPack.containsKey(packageName)

          final IPLMDictionaryPackageItf pak = _dico.getPackage(context, packageName, bDicoFromMX1);

          if (pak != null) {
            res = new IPLMDictionaryCorePackageImpl(pak);

            if ( bDicoFromMX1 ) {
              coreDicoTenantDico._caches._dejaVuPack.put(packageName, res);
            }
          }
      }

      return res;
    } else {

      // Cache off: a fresh wrapper on each call, or null when the dictionary has no such package.
      final IPLMDictionaryPackageItf pak = _dico.getPackage(context, packageName, bDicoFromMX1);
      return pak != null ? new IPLMDictionaryCorePackageImpl(pak) : null;
    }
  } // end getPackage

  /**
   * Default mode never stores results, per the bDicoFromMX1 test above.
   */
  public IPLMDictionaryCorePackageItf getPackage(Context context, String packageName) throws MatrixException {
    return getPackage(context, packageName, false);
  } // end getPackage

  /**
   * Same cache flow as getClass, but hits are detected with containsKey; results from the file
   * dictionary are returned unstored unless bDicoFromMX1 is set.
   */
  public IPLMDictionaryCoreInterfaceItf getInterface(Context context, String interfaceName, boolean bDicoFromMX1) throws MatrixException {
    if ( bUseCache ) {
      final long id = Thread.currentThread().getId();

      IPLMDictionaryCoreInterfaceItf res = null; 

      coreDicoTenant coreDicoTenantDico = null; 

      _tracerCacheItf.trace(" getInterface"+interfaceName+" for Thread "+id+" : Ready to search for the current tenant");
      synchronized(_coreDicoTenants) {
        coreDicoTenantDico = getTenant(context, _tracerCacheItf);
      }

      synchronized(coreDicoTenantDico) {
        String pReturn = getCacheIndexAdmin(context, coreDicoTenantDico._versionAdmIdxResult);

        _tracerCacheItf.trace("getInterface for Thread "+id+" : getCacheIndexAdmin :"+pReturn);

        if (coreDicoTenantDico._versionAdmIdxResult.compareTo(pReturn) != 0) {
          _tracerCacheItf.trace(" getInterface for Thread "+id+" : cache is invalid");

          // not the same, we reset the cache content.
          coreDicoTenantDico._versionAdmIdxResult = pReturn;
          coreDicoTenantDico._caches._dejaVuItf = Collections.synchronizedMap(new HashMap<String, IPLMDictionaryCoreInterfaceItf>());
        } // end if


        // The stored index may have been refreshed by another getter, in which case this map keeps
        // its current entries.
        if ( coreDicoTenantDico._caches._dejaVuItf.containsKey(interfaceName) ) {
          res = coreDicoTenantDico._caches._dejaVuItf.get(interfaceName);
          return res;
        } // end if

        _tracerCacheItf.trace(" getInterface for Thread "+id+" interface "+interfaceName+" NOT found in cache");
        // Miss: the dictionary call runs under the tenant lock, blocking other lookups of this
        // tenant meanwhile.
        final IPLMDictionaryInterfaceItf itf = _dico.getInterface(context, interfaceName, bDicoFromMX1);

        if (itf != null) {
          res = new IPLMDictionaryCoreInterfaceImpl(itf);

          if ((!bDicoFromMX1) && res.fromFileDico()) {
            // the returned Interface is not added in the cache because it is not completed
            _tracerCacheRel.trace(" getInterface for Thread "+id+" interface "+interfaceName+" not added in cache. bDicoFromMX1="+bDicoFromMX1+" fromFileDico="+res.fromFileDico());
          } else {
            // Interface added in the cache because completed
            coreDicoTenantDico._caches._dejaVuItf.put(interfaceName, res);
            _tracerCacheRel.trace(" getInterface for Thread "+id+" interface "+interfaceName+" is added in cache");
          }
        }
      }

      return res;

    } else {

      final IPLMDictionaryInterfaceItf itf = _dico.getInterface(context, interfaceName, bDicoFromMX1);
      return itf != null ? new IPLMDictionaryCoreInterfaceImpl(itf) : null;
    }
  } // end getInterface

  public IPLMDictionaryCoreInterfaceItf getInterface(Context context, String interfaceName) throws MatrixException {
    return getInterface(context, interfaceName, false);
  } // endgetInterface

  /**
   * Same cache flow as getInterface, keyed by relation name.
   */
  public IPLMDictionaryCoreRelationClassItf getRelationClass(Context context, String relationName, boolean bDicoFromMX1) throws MatrixException {
    if ( bUseCache ) {
      final long id = Thread.currentThread().getId();

      IPLMDictionaryCoreRelationClassItf res = null; 

     coreDicoTenant coreDicoTenantDico = null; 

      synchronized(_coreDicoTenants) {
        coreDicoTenantDico = getTenant(context, _tracerCacheRel);
      }

      synchronized(coreDicoTenantDico) {
        String pReturn = getCacheIndexAdmin(context, coreDicoTenantDico._versionAdmIdxResult);

        if (coreDicoTenantDico._versionAdmIdxResult.compareTo(pReturn) != 0) {
          _tracerCacheRel.trace(" getRelationClass "+relationName+" for Thread "+id+" : cache is invalid");

          // not the same, we reset the cache content.
          coreDicoTenantDico._versionAdmIdxResult = pReturn;
          coreDicoTenantDico._caches._dejaVuRel = Collections.synchronizedMap(new HashMap<String, IPLMDictionaryCoreRelationClassItf>());
        } 

        // Only non-null wrappers are put, so containsKey and a non-null result go together.
        if ( coreDicoTenantDico._caches._dejaVuRel.containsKey(relationName) ) {
          res = coreDicoTenantDico._caches._dejaVuRel.get(relationName);
          return res;
        } // end if

        _tracerCacheRel.trace(" getRelationClass for Thread "+id+" Relationclass "+relationName+" NOT found in cache");

        IPLMDictionaryRelationClassItf rel = _dico.getRelationClass(context, relationName, bDicoFromMX1);

        if (rel != null) {
          res = new IPLMDictionaryCoreRelationClassImpl(rel);

          if ((!bDicoFromMX1) && res.fromFileDico()) {
            // the returned RelationClass is not added in the cache because it is not completed
            _tracerCacheRel.trace(" getRelationClass for Thread "+id+" RelationClass "+relationName+" not added in cache. bDicoFromMX1="+bDicoFromMX1+" fromFileDico="+res.fromFileDico());
          } else {
            // Relation added in the cache because completed
            coreDicoTenantDico._caches._dejaVuRel.put(relationName, res);
            _tracerCacheRel.trace(" getRelationClass for Thread "+id+" RelationClass "+relationName+" is added in cache");
          }
        }
      }

      return res;

    } else {
      // Cache off: a fresh wrapper is returned on each call.
      final IPLMDictionaryRelationClassItf rel = _dico.getRelationClass(context, relationName);
      return rel != null ? new IPLMDictionaryCoreRelationClassImpl(rel) : null;
    }
  } // endgetRelationClass

  @Override
  public IPLMDictionaryCoreRelationClassItf getRelationClass(Context context, String relationName) throws MatrixException {
    // Default lookup without MX1 loading.
    return getRelationClass(context, relationName, false);
  } // end getRelationClass

  /**
   * Has no MX1 mode, so every non-null program found is stored; a name the dictionary does not
   * know is not stored and is queried again on the next call.
   */
  public IPLMDictionaryCoreProgramItf getProgram(Context context, String programName) throws MatrixException {
    if ( bUseCache) {
      final long id = Thread.currentThread().getId();

      IPLMDictionaryCoreProgramItf res = null; 
      _tracerCacheProg.trace(" getProgram "+programName+" for Thread "+id+" : Ready to search for the current tenant");

      coreDicoTenant coreDicoTenantDico = null; 

      synchronized(_coreDicoTenants) {
        coreDicoTenantDico = getTenant(context, _tracerCacheClass);
      }

      synchronized(coreDicoTenantDico) {
        String pReturn = getCacheIndexAdmin(context, coreDicoTenantDico._versionAdmIdxResult);

        if (coreDicoTenantDico._versionAdmIdxResult.compareTo(pReturn) != 0) {
          _tracerCacheProg.trace(" getProgram for Thread "+id+" : cache is invalid");

          // not the same, we reset the cache content.
          coreDicoTenantDico._versionAdmIdxResult = pReturn;
          coreDicoTenantDico._caches._dejaVuProg = Collections.synchronizedMap(new HashMap<String, IPLMDictionaryCoreProgramItf>());
        } // end if


        // A stored entry is never null, since only non-null wrappers are put below.
        if ( coreDicoTenantDico._caches._dejaVuProg.containsKey(programName) ) {
          _tracerCacheProg.trace(" getProgram for Thread "+id+" program "+programName+" already seen");

          res = coreDicoTenantDico._caches._dejaVuProg.get(programName);
          return res;
        } else {
          _tracerCacheProg.trace(" getProgram for Thread "+id+" program "+programName+" not already seen");
        } // end else

        // Miss: queried under the tenant lock, like the other getters.
        IPLMDictionaryProgramItf prog = _dico.getProgram(context, programName);
        if ( prog != null ) {
          res = new IPLMDictionaryCoreProgramImpl(prog);
          coreDicoTenantDico._caches._dejaVuProg.put(programName, res);
        }
      }

      return res;

    } else {
      IPLMDictionaryProgramItf prog = _dico.getProgram(context, programName);
      return ( prog != null ) ? new IPLMDictionaryCoreProgramImpl(prog) : null;
    }
  } // end getProgram

  /**
   * Runs the INFRADeploymentExtensionComputation rule on a new instance of the entity's type, with
   * contextObject as the rule context. It then reads the DeploymentExtensionName the rule sets in
   * that context and resolves it through getInterface, so the result is cached like any interface
   * lookup. A non-zero rule code, or any exception while reading the name, gives null.
   */
  public IPLMDictionaryCoreInterfaceItf computeDeploymentExtensionToApply(Context context, IKweInstance contextObject, IPLMDictionaryCoreEntityItf co) throws MatrixException {
    IKweBRServices kweRulesServices = KweInterfacesServices.getBRServices();
    IKweDictionary dico             = KweInterfacesServices.getKweDictionary();
    IKweValueFactory vf             = KweInterfacesServices.getKweValueFactory();

    String typeName = co.getName();
    // Drops the 8-character VPLMtyp/ prefix so the KWE dictionary gets the bare type name, e.g.
    // VPLMtyp/Part becomes Part; names without the prefix pass unchanged.
    if (typeName.startsWith("VPLMtyp/")) {
      typeName = typeName.substring(8);
    } 
    IKweInstance instance = vf.createInstanceFromType(context, dico.findType(context, typeName), null);

    int iCode = 
        kweRulesServices.executeComputationService(context, "INFRADeploymentExtensionComputation", instance, contextObject);

    // Zero means the rule succeeded; the name is then read from contextObject, which the rule
    // fills.
    if ( iCode == 0 ) {
      IKweValue nameValue = contextObject.getValue(context, "DeploymentExtensionName");
      // A null value or a failed conversion throws here and is caught, so null is returned instead
      // of an exception.
      try {
        String name = nameValue.stringValue();
        return getInterface(context, name);
      } catch (Exception ex) {
        return null;
      }
    } else {
      return null;
    }
  }

  /**
   * Computes the policy name for the entity's type with the INFRAAuthorizedPolicies rule and, when
   * otherPolicies is non-null, puts the other allowed policies into it. args supplies the rule
   * context; a null isAggregated means the caller gave no flag. Returns null for a null entity or
   * a non-zero rule code.
   */
  private String _computePolicyToUse(Context context, PLMBusinessLogicsOnTypes.IBuildBRArguments args, IPLMDictionaryCoreEntityItf co, List<String> otherPolicies, Boolean isAggregated) throws MatrixException {
    if ( co == null ) {
      return null;
    }

    String policyName = null;
    String typeName = co.getName();
    if (typeName.startsWith("VPLMtyp/")) {
      typeName = typeName.substring(8);
    } 

    if ( IS_BLCACHE_ON ) {
      // Business-logic path: inputs are name/value pairs, and a null isAggregated is sent as
      // false, so null and FALSE behave the same here.
      Object[][] inputArgs = new Object[][]{
          {"OperationId", "Default"},
          {"IsAggregated", Boolean.TRUE.equals(isAggregated)} // on met bien un boolean quelque soit la valeur de isAggregated
      };
      // Slot order matters: the service fills values by position, and index 0 is read as the
      // policy name, index 1 as the list of other policies.
      Object[][] outputArgs = new Object[][] {
          {"PolicyName", null},
          {"OtherPolicies", null}
      };

      int rc = PLMBusinessLogicsOnTypes.executeComputationServiceOnTypeBL(
          context, args
          , "INFRAAuthorizedPolicies"
          , typeName
          , inputArgs , outputArgs);
      
      if (rc == 0) {
        policyName = (String) outputArgs[0][1];
        if (otherPolicies != null) {
          // On this path the list is appended to, not cleared first, so entries the caller already
          // put in stay.
          otherPolicies.addAll((List<String>) outputArgs[1][1]);
        }
      }
    } else {
      // Direct KWE path: the rule runs on a new instance of the type, with the context built by
      // args.
      IKweBRServices kweRulesServices = KweInterfacesServices.getBRServices();
      IKweDictionary dico             = KweInterfacesServices.getKweDictionary();
      IKweValueFactory vf             = KweInterfacesServices.getKweValueFactory();

      IKweInstance instance = vf.createInstanceFromType(context, dico.findType(context, typeName), null);
      IKweInstance ctx      = args.buildContext();

      // The flag is set only when the caller gave one; computePolicyToUse passes null, so its
      // context instance is used unchanged.
      if ((isAggregated != null) && (ctx != null)) {
        ctx.setValue(context, "IsAggregated", KweInterfacesServices.getKweValueFactory().createBoolean(context, isAggregated));
      }

      int iCode = kweRulesServices.executeComputationService(context, "INFRAAuthorizedPolicies", instance, ctx);
      if ( iCode == 0 ) {
        // On success the rule is expected to have written PolicyName into the context; a null
        // value throws inside the try and yields a null policy.
        IKweValue nameValue = ctx.getValue(context, "PolicyName");
        try {
          policyName = nameValue.stringValue();
        } catch (Exception ex) {
          policyName = null;
        }
        if (otherPolicies != null) {
          // On this path the list is cleared first and refilled from the OtherPolicies KWE list,
          // so it holds only the rule's answer.
          otherPolicies.clear();
          String namesAsCsv = "";
          nameValue = ctx.getValue(context, "OtherPolicies");
          if (nameValue != null) {
            try {
              IKweList names = (IKweList) nameValue.instanceValue();
              int nb = names.GetSize();
              for (int i = 0; i < nb; ++i) {
                otherPolicies.add(names.GetItem(i).stringValue());
              }
            } catch (KweValueException ex) {
              // If reading the list fails with a KWE value error, the list is emptied so no
              // partial result remains.
              otherPolicies.clear();
            }
          }
        }
      }
    }

    return policyName;
  }

  /**
   * Uses the caller's contextObject as the rule context and gives no aggregation flag, so the
   * business-logic path sends false and the KWE path leaves the context unchanged.
   */
  public String computePolicyToUse(Context context, final IKweInstance contextObject, IPLMDictionaryCoreEntityItf co, List<String> otherPolicies) throws MatrixException {
    return _computePolicyToUse(context, new PLMBusinessLogicsOnTypes.IBuildBRArguments() {
      public void updateFact(IKweInstance attributsUpdatePart) {
        // rien
      }
      @Override
      public IKweInstance buildContext() throws MatrixException {
        return  contextObject;
      }
    }, co, otherPolicies, null);
  }

  /**
   * The rule context is built from the user's role through computeKweInstanceFromContext with the
   * CtxPolicyCore context name, each time buildContext is called.
   */
  public String computeNewPolicyToUse2(Context context, IPLMDictionaryCoreEntityItf co, List<String> otherPolicies) throws MatrixException {
    return _computePolicyToUse(context, new PLMBusinessLogicsOnTypes.IBuildBRArguments() {
      public void updateFact(IKweInstance attributsUpdatePart) {
        // nothing
      }
      @Override
      public IKweInstance buildContext() throws MatrixException {
        return computeKweInstanceFromContext(context, "CtxPolicyCore" , "INFRAAuthorizedPolicies");
      }
    }, co, otherPolicies, null);
  }

  /**
   * Sets IsAggregated on the built context and also passes the flag, so both computation paths see
   * it; e.g. true gives IsAggregated true in the KWE context and in the business-logic inputs.
   */
  public String computeNewPolicyToUse2(Context context, IPLMDictionaryCoreEntityItf co, List<String> otherPolicies, boolean isAggregated) throws MatrixException {
    return _computePolicyToUse(context, new PLMBusinessLogicsOnTypes.IBuildBRArguments() {
      public void updateFact(IKweInstance attributsUpdatePart) {
        // nothing
      }
      @Override
      public IKweInstance buildContext() throws MatrixException {
        IKweInstance ctx = computeKweInstanceFromContext(context, "CtxPolicyCore" , "INFRAAuthorizedPolicies");
        // computeKweInstanceFromContext returns null for a role it cannot split, so the flag is
        // set only on a real context.
        if (ctx != null) {
          ctx.setValue(context, "IsAggregated", KweInterfacesServices.getKweValueFactory().createBoolean(context, isAggregated));
        }
        return ctx;
      }
    }, co, otherPolicies, isAggregated ? Boolean.TRUE : Boolean.FALSE);    
  }


  /**
   * Computes the default creation vault for the entity's type, returned as the result, and fills
   * the caller's creation and search lists; either list may be null to skip it. The lists are
   * appended to and then deduplicated through a HashSet, so their order is not kept. An empty
   * search list on return means all vaults are searched.
   */
  public String retrieveVaults(Context context, IPLMDictionaryCoreEntityItf co, String operationId, List<String> vaultsForSearch, List<String> vaultsForCreation) throws MatrixException {
    if ( co == null ) {
      return null;
    }
    String typeName = co.getName();
    if (typeName.startsWith("VPLMtyp/")) {
      typeName = typeName.substring(8);
    } 
    String dfVault = null;
    
    // Data Setup types: empty search list means search in all vaults
    if( ! bKeepVaultProblem && typesAllVaults.contains(typeName) && vaultsForSearch != null) {
      // Types in typesAllVaults, unless CKE_VAULT_NO_HACK is set, return null at once with an
      // emptied search list and an untouched creation list.
      vaultsForSearch.clear();
      _log.debug("retrieveVaults({}, Data Setup model) : v={}, c={}, s={}{}" 
          , typeName
          , dfVault
          , vaultsForCreation
          , "*"
          , operationId == null ? "" : ", op=" + operationId
          );
      return dfVault;
    }
    
    // Fixed to true, so consolidation runs whenever a search list is given.
    boolean consolidationForSearchVaults = true;
    
    if( consolidationForSearchVaults && vaultsForSearch != null ) {
      if (! bKeepVaultProblem && typesAllVaults.contains(typeName)) {
        // Out of service anyway
        // consolidation will take care of the exclusion
        _log.debug("Data Setup model ({})-> all vaults search", typeName);
      } else {
        // The INFRAVaultsSelection consolidation service, with a context built from the user's
        // role, supplies the first search vaults; a non-zero code adds nothing.
        Object[][] inputArgs = new Object[][]{
          {"OperationId", operationId}
        };
        Object[][] outputArgs = new Object[][] {
          {"VaultsForSearch", null}
        };

        int rc = PLMBusinessLogicsOnTypes.executeConsolidationServiceOnTypeBL(
          context, new PLMBusinessLogicsOnTypes.IBuildBRArguments() {
            @Override
            public IKweInstance buildContext() throws MatrixException {
              return computeKweInstanceFromContext(context, "CtxConsolidatedVaultsCore" , "INFRAVaultsSelection");
            }
            public void updateFact(IKweInstance attributsUpdatePart) {
              // rien
            }
          }, "INFRAVaultsSelection"
          , typeName
          , inputArgs , outputArgs);
        if (rc == 0) {
          vaultsForSearch.addAll((List<String>) outputArgs[0][1]);
        }              
      }
    } 
    
    
    {
      // The INFRAVaultsSelection computation service then gives, by position, the default vault in
      // slot 0, other creation vaults in slot 1 and more search vaults in slot 2.
      Object[][] inputArgs = new Object[][]{
        {"OperationId", operationId}
      };
      Object[][] outputArgs = new Object[][] {
        {"DefaultVaultNameForCreation", null},
        {"OtherVaultsForCreation", null},
        {"VaultsForSearch", null}
      };

      int rc = PLMBusinessLogicsOnTypes.executeComputationServiceOnTypeBL(
        context, new PLMBusinessLogicsOnTypes.IBuildBRArguments() {
          @Override
          public IKweInstance buildContext() throws MatrixException {
            return computeKweInstanceFromContext(context, "CtxVaultsCore" , "INFRAVaultsSelection");
          }
          public void updateFact(IKweInstance attributsUpdatePart) {
            // rien
          }
        }, "INFRAVaultsSelection"
        , typeName
        , inputArgs , outputArgs);
      // A non-zero code leaves dfVault null and the lists as they were after consolidation.
      if (rc == 0) {
        dfVault = (String) outputArgs[0][1];
        if (vaultsForCreation != null && outputArgs[1][1] != null) {
          vaultsForCreation.addAll((List<String>) outputArgs[1][1]);
        }
        // The search list also receives the default vault when it is non-empty, plus every
        // creation vault; e.g. with an empty creation list beforehand, default V1, slot 1 [V2] and
        // slot 2 [V3], search gets V3, V1 and V2 appended.
        if (vaultsForSearch != null) {
          if (outputArgs[2][1] != null) {
            vaultsForSearch.addAll((List<String>) outputArgs[2][1]);
          }
          if (null != dfVault 
              && ! "".equals(dfVault)) {
            vaultsForSearch.add(dfVault);
          }
          if (vaultsForCreation != null) {
            vaultsForSearch.addAll(vaultsForCreation);
          }
        }
      }
    }
    // remove duplicates
    if (vaultsForCreation != null) {
      // Duplicates are removed by copying into a HashSet; e.g. [V1, V2, V1] becomes two entries in
      // an unspecified order.
      HashSet<String> set = new HashSet<>(vaultsForCreation);
      vaultsForCreation.clear();
      vaultsForCreation.addAll(set);
    }
    if (vaultsForSearch != null) {
      HashSet<String> set = new HashSet<>(vaultsForSearch);
      vaultsForSearch.clear();
      if ( bKeepVaultProblem || ! typesAllVaults.contains(typeName) ) {
        vaultsForSearch.addAll(set);
      }
    }

    if (vaultsForSearch == null) {
      _log.debug("retrieveVaults({}) : v={}, c={}{}" 
          , typeName
          , dfVault
          , vaultsForCreation
          , operationId == null ? "" : ", op=" + operationId
          );
    } else {
      
      // The log prints * for an empty search list, meaning all vaults.
      _log.debug("retrieveVaults({}) {} : v={}, c={}, s={}{}" 
          , typeName
          , consolidationForSearchVaults ? "with consolidation" : "no consolidation"
          , dfVault
          , vaultsForCreation
          , vaultsForSearch.isEmpty() ? "*" : vaultsForSearch.toString()
          , operationId == null ? "" : ", op=" + operationId
          );
    }
    // Null when the type's rules gave no default vault or returned a non-zero code.
    return dfVault;
  }

  /** compute a KweInstance context from the current enovia context
   * 
   * @param context context to use
   */

  public static IKweInstance computeKweInstanceFromContext(Context context, String pNameContext, String pNameBR) throws MatrixException {
    // Returns null for a null context, an empty role, a role the split below rejects, or any
    // exception from the rule services, which is printed and swallowed.
    IKweInstance retSol = null;

    if (context != null) {

      IKweBRServices serviceFlowsRules  = KweInterfacesServices.getBRServices();

      try {

        // from a context using role in format 4_N+"."+4_I+"."+3_organization we build a KweInstance
        String User   = context.getUser();
        String Role   = context.getRole();

        if((Role != null) && (!Role.isEmpty())){
          // strip a leading ctx:: prefix
          if ( Role.startsWith("ctx::") ) {
            // ctx:: is five characters long, so ctx::A.B.C becomes A.B.C.
            Role = Role.substring(5);
          }

          // if no "." in the role then bail out
          final int firstRolePartLen = Role.indexOf(".");
          // A role with no dot, or one starting with a dot, cannot be split and yields null.
          if ( firstRolePartLen <= 0) {
            // pb
            return null;
          }

          final String first  = Role.substring(0, firstRolePartLen);
          final int midlastpartlen = Role.lastIndexOf(".");
          // Requires a last dot at least two characters after the first, i.e. a non-empty middle
          // part; A.B (one dot) and A..B both yield null.
          if ( midlastpartlen <= firstRolePartLen + 1) {
            // pb
            return null;
          }

          // Worked example: A.B.C.D splits at the first and last dots into first A, middle B.C and
          // last D, so inner dots stay in the middle part.
          final String middle = Role.substring(firstRolePartLen + 1, midlastpartlen);
          final String last   = Role.substring(midlastpartlen + 1, Role.length());

          // The parts are passed in the order user, first, last, middle, together with the given
          // context and rule names.
          retSol = serviceFlowsRules.generateContext(context, pNameContext, pNameBR, User, first, last, middle);
        }else{
          return null;
        }

      }catch(Exception exc){
        exc.printStackTrace();
      }
    }

    return retSol;
  }

  /**
   * Delegates to the wrapped dictionary with no caching.
   */
  public boolean isNewTypingActivated(Context context) throws MatrixException {
    return _dico.isNewTypingActivated(context);
  }
  
  /** to know whether a given Relation (RelationClass) is minor sensitive *semantically*
   */
  public boolean isSemanticRelationMinorSensitive(final String relName){
     return _dico.isSemanticRelationMinorSensitive(relName);
  }
  
  /** to know whether any PathType are present
   */
  public boolean isPathTypesActivated(Context context) throws MatrixException {
    return _dico.isPathTypesActivated(context);
  }

  /**
   * Returns the given index unchanged when it is non-empty; only an empty one triggers the version
   * admin MQL command. The new index keeps the output lines starting with mxType, each followed by
   * a newline, e.g. lines mxType a, x, mxType b give mxType a and mxType b. It falls back to the
   * placeholder when the command fails or throws, and becomes an empty string when no line
   * matches.
   */
  private String getCacheIndexAdmin(Context context, String cacheIndexAdmin) {

    // already something, nothing to do here.
    if (!cacheIndexAdmin.isEmpty()) {
      return cacheIndexAdmin;
    }

    // empty value, we reset the cacheIndexAdmin somehow
    cacheIndexAdmin = _dummyString;

    MQLCommand mqlCommand       = null;

    try {
      mqlCommand = new MQLCommand();

      _tracerCacheVersionAdminCore.trace(_version_admin+" in IPLMCoreDictionaryImp");
      // A false return keeps the placeholder as the result.
      final boolean bResult = mqlCommand.executeCommand(context, _version_admin);

      final StringBuilder sb = new StringBuilder();

      if ( bResult ) {
        final String mqlResult=mqlCommand.getResult();
        final StringTokenizer mqlTokens=new StringTokenizer(mqlResult,"\n");

        String sConcat=null;
        String sResult=null;

        while (mqlTokens.hasMoreTokens()) {
          sConcat=mqlTokens.nextToken();

          // Only lines beginning with mxType form the index, so changes in other output lines do
          // not reset any cache.
          if ( sConcat.startsWith("mxType")) {
            sb.append(sConcat);
            sb.append("\n");
          } // end if ( sConcat.startsWith("mxType")) 
        } // end while (mqlTokens.hasMoreTokens()) {

        sResult = sb.toString();
        if (sResult != null) {
          cacheIndexAdmin = sResult;
        } // end if (sResult != null) 
      } // end if ( bResult ) 
    } catch (MatrixException e) {
      // The exception is printed and the placeholder is returned.
      e.printStackTrace();
    }

    return cacheIndexAdmin;

  } // end getCacheIndexAdmin

  /**
   * Builds a new list of fresh wrappers from the dictionary's basic class attributes on each call;
   * nothing is cached.
   */
  public ArrayList<IPLMDictionaryCoreAttributeItf> getClassBasicAttributes() {
    ArrayList<IPLMDictionaryCoreAttributeItf> rList = new  ArrayList<IPLMDictionaryCoreAttributeItf>(); 
    for(IPLMDictionaryAttributeItf attr : _dico.getClassBasicAttributes()){
      rList.add(new IPLMDictionaryCoreAttributeImpl(attr));
    }

    return rList;
  } // end getClassBasicAttributes

  /**
   * Null when the dictionary has no basic class attribute of that name.
   */
  public IPLMDictionaryCoreAttributeItf getClassBasicAttribute(String pName) {
    IPLMDictionaryAttributeItf dictattr = _dico.getClassBasicAttribute(pName);
    return ( dictattr != null ) ? new IPLMDictionaryCoreAttributeImpl(dictattr) : null;
  }

  /**
   * Builds a new list of fresh wrappers on each call, like getClassBasicAttributes, for relation
   * classes.
   */
  public ArrayList<IPLMDictionaryCoreAttributeItf> getRelationClassBasicAttributes(){
    ArrayList<IPLMDictionaryCoreAttributeItf> rList = new  ArrayList<IPLMDictionaryCoreAttributeItf>();
    for(IPLMDictionaryAttributeItf attr : _dico.getRelationClassBasicAttributes()){
      rList.add(new IPLMDictionaryCoreAttributeImpl(attr));
    }

    return rList;
  } // end getRelationClassBasicAttributes

  public IPLMDictionaryCoreAttributeItf getRelationClassBasicAttribute(String pName){
    IPLMDictionaryAttributeItf dictattr = _dico.getRelationClassBasicAttribute(pName);
    return ( dictattr != null ) ? new IPLMDictionaryCoreAttributeImpl(dictattr) : null;
  } // end getRelationClassBasicAttribute

  /** to evaluate if a type is controlled by a T&R
   * 
   * @param context current context
   * @param typeName type name
   * 
   * @return true if controlled by a T&R
   */
  public boolean isTypeControlledByTNR(Context context, String typeName)
  {
    // A null or empty name returns false without touching the caches; unlike the getters, this
    // cache is used even when bUseCache is false.
    boolean bResult = false;

    final long id = Thread.currentThread().getId();

    coreDicoTenant coreDicoTenantDico = null; 

    if ( typeName != null && ( ! typeName.isEmpty() ) )
    {
      _tracerCacheTNRtype.trace(" isTypeControlledByTNR"+typeName+" for Thread "+id+" : Ready to search for the current tenant");
      synchronized(_coreDicoTenants) {
        coreDicoTenantDico = getTenant(context, _tracerCacheTNRtype);
      }

      synchronized(coreDicoTenantDico) {
        String pReturn = getCacheIndexAdmin(context, coreDicoTenantDico._versionAdmIdxResult);

        if (coreDicoTenantDico._versionAdmIdxResult.compareTo(pReturn) != 0) {
          _tracerCacheTNRtype.trace(" isTypeControlledByTNR for Thread "+id+" : cache is invalid");
  
          // not the same, we reset the cache content.
          coreDicoTenantDico._versionAdmIdxResult = pReturn;
          coreDicoTenantDico._caches._dejaVuTNRtype = Collections.synchronizedMap(new HashMap<String, Boolean>());
        } 

        if ( coreDicoTenantDico._caches._dejaVuTNRtype.containsKey(typeName) ) {
          // Cached answers, true or false, are reused until the TNR map is replaced.
          bResult = coreDicoTenantDico._caches._dejaVuTNRtype.get(typeName);
        } else {
          MQLCommand mqlCommand       = null;

          try {
            mqlCommand = new MQLCommand();
            // Asks the mxTNR unique key about the type; only the first line of the dump is read as
            // the answer.
            boolean bMQLResult = mqlCommand.executeCommand(context, "print uniquekey mxTNR select type["+typeName+"] dump;");

            // If the command reports failure nothing is stored, so the next call queries again.
            if ( bMQLResult ) {
              String sResult = mqlCommand.getResult();
              final StringTokenizer mqlTokens=new StringTokenizer(sResult,"\n");
              if (mqlTokens.hasMoreTokens()) {
                sResult = mqlTokens.nextToken();
              } else {
                // empty result, we are messed up
                sResult = "";
              }

              // Boolean.parseBoolean gives true only for true in any letter case; an empty or
              // other first line gives false, and that false is stored too.
              bResult=Boolean.parseBoolean(sResult);
              coreDicoTenantDico._caches._dejaVuTNRtype.put(typeName, bResult);
            }
          } catch (Exception ex) {
            // An exception gives false without storing it.
            bResult = false;
            ex.printStackTrace();
          }
        }
      }
    }
    _tracerCacheTNRtype.trace(" isTypeControlledByTNR for Thread "+id+" Type: "+typeName+", returned value = "+bResult);

    return bResult;

  } // end isTypeControlledByTNR

  /** be aware that convenient is in so called "no name mapping mode"
   */
  public boolean isNoNameMappingMode() {
    // Delegates to the wrapped dictionary.
    return _dico.isNoNameMappingMode();
  } // end isNoNameMappingMode
}
