/*
 * Public dictionary facade that wraps an internal dictionary and turns the internal class,
 * relation class, interface, package, dimension and unique-key objects it finds into public
 * wrapper objects. Classes, relation classes and interfaces are handed out only when they are
 * exposed to programmers or belong to a Specialization or Deployment package. Package name lists
 * come straight from MQL "list package" queries. Policy, deployment-extension, vault and store
 * choices are computed by PLMBusinessLogicsOnTypes business-logic calls, which take an args array,
 * a results array and a callback that builds the rule context. A lazily created singleton keeps a
 * per-tenant cache of automatic extensions, rebuilt when a dictionary timestamp changes and
 * reachable through a JMX MBean for dump and clean.
 */
package com.lanvebex.iPLMDictionaryUnification.publicImplement;

import com.lanvebex.iPLMBusinessLogicsOnTypes.PLMBusinessLogicsOnTypes;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicDimensionItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicEntityItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicInterfaceItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicPackageItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicRelationClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicUniqueKeyItf;
import com.lanvebex.iPLMDictionaryPublicItf.serializeItf.IPLMDictionaryPublicPackageSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionary;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryResourcesUpdater;
import com.lanvebex.iPLMDictionaryUnification.implementation.m1.IPLMDictionaryMqlCommand;
import com.lanvebex.iPLMDictionaryUnification.implementation.m1.IPLMDictionaryPrettyPrinter;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryDimensionItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryEntityItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryInterfaceItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryPackageItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryRelationClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryUniqueKeyItf;
import com.lanvebex.iPLMDictionaryUnification.publicImplement.wrapper.IPLMDictionaryPublicPackageWrapper;
import com.lanvebex.iPLMDictionaryUnification.serializer.IPLMDictionaryPackageSerializer;
import com.lanvebex.knowledge_itfs.IKweBRServices;
import com.lanvebex.knowledge_itfs.IKweDictionary;
import com.lanvebex.knowledge_itfs.IKweDynamicAttributes;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweList;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.knowledge_itfs.KweValueException;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.jsystem.util.Sys;

import java.io.IOException;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-call state: every lookup goes through the internal dictionary created in the
 * constructor, so two instances share nothing except the static automatic-extension cache manager.
 */
public class IPLMPublicDictionaryImpl implements IPLMDictionaryPublicItf {

  /**
   * Internal dictionary that does the actual lookups. Most public methods either filter its
   * results or wrap them in a public implementation class.
   */
  private IPLMDictionaryItf _dico;
  /**
   * Read once at construction. It selects between bare relation class names and
   * "VPLMrel/"-prefixed ones in the hard-coded instance mapping and in the V2 instance fallback,
   * so a change of mode needs a new instance to take effect.
   */
  private boolean _noNameMapping = false;

  /**
   * The name-mapping mode is copied from the freshly built internal dictionary, so it reflects
   * that dictionary's setting at construction time only.
   */
  public IPLMPublicDictionaryImpl() {
    _dico = new IPLMDictionary();
    _noNameMapping = _dico.isNoNameMappingMode();
  }

  /**
   * MQL output is split on newlines, so the result holds one package name per line. A package
   * qualifies when its CustomerExposition property is either "Programmer" or "ProgrammerOnly".
   */
  public List<String> getPackageNames(Context context) throws MatrixException {
    IPLMDictionaryMqlCommand mqlCmd = new IPLMDictionaryMqlCommand();
    mqlCmd.append(
        "list package * where 'property[CustomerExposition].value==\"Programmer\" || property[CustomerExposition].value==\"ProgrammerOnly\" ';");
    return mqlCmd.tokenizedMql(context, "\n");
  }

  /**
   * Same exposure filter as getPackageNames, but the where clause also requires custom==FALSE, so
   * customer-made packages are left out.
   */
  public List<String> getDSPackageNames(Context context) throws MatrixException {
    IPLMDictionaryMqlCommand mqlCmd = new IPLMDictionaryMqlCommand();
    mqlCmd.append(
        "list package * where 'custom==FALSE && (property[CustomerExposition].value==\"Programmer\" || property[CustomerExposition].value==\"ProgrammerOnly\")';");
    return mqlCmd.tokenizedMql(context, "\n");
  }

  /**
   * Starts from the programmer-exposed packages and keeps those whose public package reports
   * isSpecializable. A name that find cannot resolve is skipped instead of failing. Each name
   * costs one separate find call.
   */
  public List<String> getSpecializablePackageNames(Context context) throws MatrixException {
    List<String> list = new ArrayList<>();
    for (String packageName : getPackageNames(context)) {
      IPLMDictionaryPublicPackageItf pkgItf = IPLMDictionaryPublicPackageImpl.find(context, packageName);
      if (pkgItf != null) {
        if (pkgItf.isSpecializable(context)) {
          list.add(packageName);
        }
      }
    }
    return list;
  }

  /**
   * Starts from the non-custom exposed packages of getDSPackageNames and keeps only those that are
   * specializable or extensible.
   */
  public List<String> getSpecializableOrExtensiblePackageNames(Context context) throws MatrixException {
    List<String> list = new ArrayList<>();
    for (String packageName : getDSPackageNames(context)) {
      IPLMDictionaryPublicPackageItf pkgItf = IPLMDictionaryPublicPackageImpl.find(context, packageName);
      if (pkgItf != null) {
        if (pkgItf.isSpecializableOrExtensible(context)) {
          list.add(packageName);
        }
      }
    }
    return list;
  }

  /**
   * Applies the same specializable-or-extensible filter to a caller-supplied list. packs is
   * iterated directly, so it must not be null, and the output keeps the order of packs.
   */
  public List<String> getSpecializableOrExtensiblePackageNames(Context context, List<String> packs) throws MatrixException {
    List<String> list = new ArrayList<>();
    for (String packageName : packs) {
      IPLMDictionaryPublicPackageItf pkgItf = IPLMDictionaryPublicPackageImpl.find(context, packageName);
      if (pkgItf != null) {
        if (pkgItf.isSpecializableOrExtensible(context)) {
          list.add(packageName);
        }
      }
    }
    return list;
  }

  /**
   * Goes through the static find of the public package implementation rather than the internal
   * dictionary, so no in-memory dictionary is consulted.
   */
  public IPLMDictionaryPublicPackageItf getPackage(Context context, String packageName) throws MatrixException {
    return IPLMDictionaryPublicPackageImpl.find(context, packageName);
  }

  @Override
  public IPLMDictionaryPublicPackageItf getPackage(Context context, String packageName, boolean useMemory) throws MatrixException {
    IPLMDictionaryPublicPackageItf to = null;
    // With useMemory the internal dictionary is asked to serve from memory and its result is
    // wrapped; null means not found there. Without it the call falls back to the find-based
    // overload above.
    if (useMemory) {
      // We do a method call to internal _dico API to use the memory dictionary
      IPLMDictionaryPackageItf from = _dico.getPackage(context, packageName, useMemory);
      if (from != null)
        to = new IPLMDictionaryPublicPackageImpl(from);
    } else
      to = getPackage(context, packageName);
    return to;
  }

  /**
   * Lists custom packages whose Specialization property is "Yes" or "TRUE". Both spellings are
   * accepted by the where clause, and the output is split into one name per line.
   */
  public List<String> getSpecializedPackageNames(Context context) throws MatrixException {
    IPLMDictionaryMqlCommand mqlCmd = new IPLMDictionaryMqlCommand();
    List<String> packageNames = new ArrayList<>();
    mqlCmd.append(
        "list package * where 'custom && (property[Specialization].value==\"Yes\" || property[Specialization].value==\"TRUE\")';");
    return mqlCmd.tokenizedMql(context, "\n");
  }

  /**
   * Defaults to the non-memory lookup.
   */
  @Override
  public IPLMDictionaryPublicClassItf getClass(Context context, String className) throws MatrixException {
    return getClass(context, className, false);
  }

  /**
   * A found class is returned when its customer exposition is PROGRAMMER or PROGRAMMERONLY.
   * Failing that, its owning package is fetched with the same useMemory flag and must be of type
   * Specialization or Deployment. Any other class gives null, which is indistinguishable from a
   * class that does not exist.
   */
  public IPLMDictionaryPublicClassItf getClass(Context context, String className, boolean useMemory) throws MatrixException {
    IPLMDictionaryClassItf found = _dico.getClass(context, className, useMemory);
    // We do a method call to internal _dico API to use or not memory dictionary
    if (found != null) {
      IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition customerExposition = found.getCustomerExposition(context);
      if (customerExposition == IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition.PROGRAMMER
          || customerExposition == IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition.PROGRAMMERONLY) {
        return new IPLMDictionaryPublicClassImpl(found);
      }
      // Only reached for classes that are not programmer-exposed. The package type decides whether
      // a class from a specialization or deployment package is still published.
      IPLMDictionaryPackageItf aPackage = _dico.getPackage(context, found.getPackageName(context), useMemory);
      if (aPackage != null && (aPackage.getPackageType(context) == IPLMDictionaryAccessUtil.IPLMDictionaryPackageType.Specialization
          || aPackage.getPackageType(context) == IPLMDictionaryAccessUtil.IPLMDictionaryPackageType.Deployment)) {
        return new IPLMDictionaryPublicClassImpl(found);
      }
    }
    return null;
  }

  @Override
  public IPLMDictionaryPublicRelationClassItf getRelationClass(Context context, String relationClassName) throws MatrixException {
    return getRelationClass(context, relationClassName, false);
  }

  /**
   * Same exposure rule as getClass: programmer exposition first, then a Specialization or
   * Deployment owning package; otherwise null.
   */
  public IPLMDictionaryPublicRelationClassItf getRelationClass(Context context, String relationClassName, boolean useMemory)
      throws MatrixException {
    IPLMDictionaryRelationClassItf found = _dico.getRelationClass(context, relationClassName, useMemory);
    // We do a method call to internal _dico API to use or not memory dictionary
    if (found != null) {
      IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition customerExposition = found.getCustomerExposition(context);
      if (customerExposition == IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition.PROGRAMMER
          || customerExposition == IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition.PROGRAMMERONLY) {
        return new IPLMDictionaryPublicRelationClassImpl(found);
      }
      IPLMDictionaryPackageItf aPackage = _dico.getPackage(context, found.getPackageName(context), useMemory);
      if (aPackage != null && (aPackage.getPackageType(context) == IPLMDictionaryAccessUtil.IPLMDictionaryPackageType.Specialization
          || aPackage.getPackageType(context) == IPLMDictionaryAccessUtil.IPLMDictionaryPackageType.Deployment)) {
        return new IPLMDictionaryPublicRelationClassImpl(found);
      }
    }
    return null;
  }

  public IPLMDictionaryPublicInterfaceItf getInterface(Context context, String interfaceName) throws MatrixException {
    return getInterface(context, interfaceName, false);
  }

  /**
   * Same two-step exposure rule as for classes and relation classes. It is also the lookup used to
   * resolve deployment and customer extension names into interfaces, so unexposed interfaces drop
   * out of those computations.
   */
  @Override
  public IPLMDictionaryPublicInterfaceItf getInterface(Context context, String interfaceName, boolean useMemory) throws MatrixException {
    IPLMDictionaryInterfaceItf found = _dico.getInterface(context, interfaceName, useMemory);
    if (found != null) {
      IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition customerExposition = found.getCustomerExposition(context);
      if (customerExposition == IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition.PROGRAMMER
          || customerExposition == IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition.PROGRAMMERONLY) {
        return new IPLMDictionaryPublicInterfaceImpl(found);
      }
      IPLMDictionaryPackageItf aPackage = _dico.getPackage(context, found.getPackageName(context), useMemory);
      if (aPackage != null && (aPackage.getPackageType(context) == IPLMDictionaryAccessUtil.IPLMDictionaryPackageType.Specialization
          || aPackage.getPackageType(context) == IPLMDictionaryAccessUtil.IPLMDictionaryPackageType.Deployment))
        return new IPLMDictionaryPublicInterfaceImpl(found);
    }
    return null;
  }

  /**
   * Always reads the in-memory dictionary and skips the exposure check. Instead the interface must
   * carry the property IsVolatile with the exact value "Yes"; any other value, including "TRUE",
   * gives null.
   */
  public IPLMDictionaryPublicInterfaceItf getVolatileInterface(Context context, String interfaceName) throws MatrixException {
    IPLMDictionaryInterfaceItf found = _dico.getInterface(context, interfaceName, true);
    if (found != null) {
      if ("Yes".equals(found.getPropertyValue(context, "IsVolatile")))
        return new IPLMDictionaryPublicInterfaceImpl(found);
    }
    return null;
  }

  /**
   * The public package is adapted through a wrapper so that the internal package serializer can
   * write it. The I18N data is set on the serializer before the XML dump goes through a pretty
   * printer onto out. A null package is rejected up front, and the writer is not closed here.
   */
  public void serialize(Context context, Writer out, IPLMDictionaryPublicPackageSerializableItf pkg) throws MatrixException, IOException {
    if (pkg == null)
      throw new IllegalArgumentException();
    IPLMDictionaryPublicPackageWrapper wrapper = new IPLMDictionaryPublicPackageWrapper(pkg);
    IPLMDictionaryPackageSerializer serializer = new IPLMDictionaryPackageSerializer(wrapper);
    serializer.setI18N(pkg.getI18N(context));
    serializer.dumpAsXML(context, new IPLMDictionaryPrettyPrinter(out));
  }

  /**
   * Lists custom packages whose Deployment property is "Yes" or "TRUE", one name per line of MQL
   * output.
   */
  public List<String> getDeploymentPackageNames(Context context) throws MatrixException {
    IPLMDictionaryMqlCommand mqlCmd = new IPLMDictionaryMqlCommand();
    List<String> packageNames = new ArrayList<>();
    mqlCmd.append(
        "list package * where 'custom && (property[Deployment].value==\"Yes\" || property[Deployment].value==\"TRUE\")';");
    return mqlCmd.tokenizedMql(context, "\n");
  }

  /**
   * Process-wide cache of automatic extensions: interfaces flagged IPML.Automatic = Yes, indexed
   * by the type or relationship names they apply to. It is kept per tenant and checked against a
   * dictionary timestamp on every access.
   */
  private static class AutomaticExtCacheMngr {
    private Logger _logger;

    /**
     * Holder idiom: the JVM initialises LazyHolder, and so builds the single manager, only on the
     * first getSingleton call. That is also when the MBean registration in the constructor runs.
     */
    private static class LazyHolder {
      private final static AutomaticExtCacheMngr INSTANCE = new AutomaticExtCacheMngr();
    }

    public static AutomaticExtCacheMngr getSingleton() {
      return LazyHolder.INSTANCE;
    }

    /**
     * One cached tenant entry. Key 0 maps type names and key 1 maps relationship names to
     * interface name lists. The timestamp is the raw dump that was current when the maps were
     * built.
     */
    private static class AutomaticExtByTenant {
      private Map<Integer, Map<String, List<String>>> _automaticExtensionsByTypeOrRelationship;
      private String _timestamp;
    }

    /**
     * Keys are "Tenant_" plus the context tenant. Computation and clean both synchronize on this
     * map, so a recomputation for one tenant makes callers for every tenant wait.
     */
    private Map<String, AutomaticExtByTenant> _automaticExtensionsByTenant = new HashMap<>();

    /**
     * Set when ODT_LOG_NAME is present in the environment. The timestamp query then also reads two
     * extra properties suffixed with "_" and the ADL_ODT_UUID value held in _odt_uuid.
     */
    private boolean _is_odt = false;
    private String _odt_uuid = null;

    /**
     * Node of the tree parsed from brace-delimited MQL "dump tcl" output. A node is either a leaf
     * string (chaine) or a list of child nodes (liste); once it has children, setString is
     * ignored.
     */
    public static class SplitElement {
      public String chaine = null;
      public List<SplitElement> liste = null;

      public boolean isSet() {
        return ((chaine != null) || (liste != null));
      }

      /**
       * Ignored once children exist, so a node that opened sub-braces keeps its list even if text
       * follows them.
       */
      public void setString(String aString) {
        if (liste == null)
          chaine = aString;
      }

      public void setSubElement(SplitElement subElement) {
        if (liste == null)
          liste = new ArrayList<>();
        liste.add(subElement);
      }

      /**
       * A node with neither a string nor children prints as an empty list, "[]".
       */
      @Override
      public String toString() {
        if (chaine != null)
          return chaine;
        if (liste != null)
          return liste.toString();
        return (new ArrayList<SplitElement>()).toString();
      }

      /**
       * Null or empty input gives null. Trace for "{{a} {{b} {c}}}": the first brace adds node E1
       * under the root. Inside it, "{a}" becomes leaf "a" and "{{b} {c}}" becomes a list node with
       * leaves "b" and "c". The result is [E1], with E1.liste = ["a", ["b","c"]]. An empty "{}"
       * becomes the leaf "". Text between sibling braces is dropped because the buffer is null
       * after a closing brace. Braces must balance: an extra "}" pops an empty Stack, which throws
       * EmptyStackException.
       */
      static List<SplitElement> split(String input) {
        if (input == null || input.length() == 0)
          return null;

        // The root element is never closed by a brace; it only collects the top-level groups
        // returned at the end.
        Stack<Integer> braces = new Stack<>();
        Stack<SplitElement> elements = new Stack<>();
        SplitElement root = new SplitElement();
        elements.push(root);

        int length = input.length();
        StringBuffer buff = null;

        for (int pos = 0; pos < length; pos++) {
          char c = input.charAt(pos);

          switch (c) {
            // A backslash copies the next character literally into the open buffer, which lets
            // escaped braces inside a value avoid opening or closing a group. A trailing backslash
            // at the end of input is dropped.
            case '\\':

              // Nb :
              // - input format is : {...{abc}de \{\}f ...},
              // thus unbalanced braces within a {} set may only be escaped.
              // So no escaping should occur outside a buffer. No special check for
              // this.
              // - because all braces are escaped, the buff cannot be null

              if (++pos < length)
                if (buff != null)
                  buff.append(input.charAt(pos));
              break;
            // Opening a group starts a fresh buffer, so any text already collected for the parent
            // before this child is lost.
            case '{':
              braces.push(pos + 1);

              SplitElement current = new SplitElement();
              SplitElement parent = elements.peek();
              parent.setSubElement(current);
              elements.push(current);

              buff = new StringBuffer();
              break;
            case '}':
              braces.pop();

              SplitElement currentSplit = elements.pop();
              // Only a node without children takes the buffered text as its string. This is how
              // leaves get their value while list nodes keep theirs.
              if (!currentSplit.isSet())
                currentSplit.setString(buff.toString());
              buff = null;
              break;
            default:
              if (buff != null)
                // an unescaped char outside a buffer is pointless
                buff.append(c);
          }
        }

        // What remains on the stack is the root, whose children are the top-level brace groups.
        return (elements.pop()).liste;
      }
    }

    /**
     * Incremented once per recomputation of any tenant's maps; read through
     * getNbComputationsForODT.
     */
    private int _n_computations = 0;

    /**
     * Registers the MBean when the KweCache environment variable is set, or when
     * /resources/knowledge/MBean.txt is on the class path. Any failure during registration, such
     * as the name already being registered, is printed and swallowed, so building the singleton
     * does not fail because of JMX.
     */
    private AutomaticExtCacheMngr() {
      String acmLogger = "AutomaticExtensionsCacheManager";
      _logger = LoggerFactory.getLogger(acmLogger);
      String odtLogName = System.getenv("ODT_LOG_NAME");
      _is_odt = (odtLogName != null);
      _odt_uuid = System.getenv("ADL_ODT_UUID");
      if (_logger.isDebugEnabled()) {
        ClassLoader cl = this.getClass().getClassLoader();
        _logger.debug("Auto. ext. cache manager created, CL = {}", cl);
      }
      try {
        boolean registerMBean = (System.getenv("KweCache") != null);
        if (!registerMBean) {
          registerMBean = (this.getClass().getResource("/resources/knowledge/MBean.txt") != null);
        }
        if (registerMBean) {
          MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
          ObjectName autoExtObjectName = new ObjectName(
              IPLMPublicDictionaryImpl.class.getName() + ":type=IPLMDictionaryAutomaticExtensions,name=AutoExtCacheManager");
          mBeanServer.registerMBean(new IPLMDictionaryAutomaticExtensions(), autoExtObjectName);
        }
        _logger.debug("Bean registered");
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    public int getNbComputationsForODT() {
      _logger.debug("getNbComputationsForODT");
      return _n_computations;
    }

    /**
     * Picks map 0, types by name. The result is null when the context is null or when no automatic
     * extension applies to any type.
     */
    private Map<String, List<String>> _getAutomaticExtensionsForTypes(Context ctx) {
      Map<String, List<String>> rtnTypes = null;
      Map<Integer, Map<String, List<String>>> auto_ext = _getAutomaticExtensions(ctx);
      if (auto_ext != null)
        rtnTypes = auto_ext.get(0);
      return rtnTypes;
    }

    /**
     * Picks map 1, relationships by name, with the same null cases as the type variant.
     */
    private Map<String, List<String>> _getAutomaticExtensionsForRelationships(Context ctx) {
      Map<String, List<String>> rtnRels = null;
      Map<Integer, Map<String, List<String>>> auto_ext = _getAutomaticExtensions(ctx);
      if (auto_ext != null)
        rtnRels = auto_ext.get(1);
      return rtnRels;
    }

    /**
     * Returns null for a null context without touching the cache. Otherwise the timestamp is read
     * first and compared with the cached one: if they differ, or no entry exists, both MQL queries
     * run and the result is wrapped as unmodifiable maps. When nothing is found, an empty map is
     * stored instead. A timestamp that cannot be read becomes null, and then the maps are rebuilt
     * on each call and never stored.
     */
    private Map<Integer, Map<String, List<String>>> _getAutomaticExtensions(Context ctx) {
      long start = System.currentTimeMillis();
      String tenant = "<unknown>";
      Map<Integer, Map<String, List<String>>> automaticExtensions = null;
      if (ctx != null) {
        tenant = "Tenant_" + ctx.getTenant();
        synchronized (_automaticExtensionsByTenant) {
          String timeStamp = null;
          try {
            String tenantPLMDictionaryKWDTSName = "PLMDictionaryTenantTimeStampKWD";
            String tenantPLMDictionaryDMATSName = "PLMDictionaryTenantTimeStampDMA";
            // The timestamp is the dump of two (or, in ODT mode, four) properties of the program
            // emxPLMDictionaryProgram. Any change to any of them invalidates the cached entry.
            if (_is_odt) {
              String tenantPLMDictionaryKWDTSNameODT = tenantPLMDictionaryKWDTSName + "_" + _odt_uuid;
              String tenantPLMDictionaryDMATSNameODT = tenantPLMDictionaryDMATSName + "_" + _odt_uuid;
              timeStamp = MqlUtil.mqlCommand(ctx, "print prog $1 select $2 $3 $4 $5 dump",
                  false,
                  "emxPLMDictionaryProgram",
                  "property[" + tenantPLMDictionaryKWDTSName + "].value",
                  "property[" + tenantPLMDictionaryDMATSName + "].value",
                  "property[" + tenantPLMDictionaryKWDTSNameODT + "].value",
                  "property[" + tenantPLMDictionaryDMATSNameODT + "].value");
            } else {
              timeStamp = MqlUtil.mqlCommand(ctx, "print prog $1 select $2 $3 dump",
                  false,
                  "emxPLMDictionaryProgram",
                  "property[" + tenantPLMDictionaryKWDTSName + "].value",
                  "property[" + tenantPLMDictionaryDMATSName + "].value");
            }
            _logger.debug("Timestamp computation for automatic extensions = {}", timeStamp);
          } catch (FrameworkException fe) {
            timeStamp = "not computed";
            fe.printStackTrace();
          }
          // The sentinel set in the catch is turned back into null, so a failed read falls through
          // to recomputation without caching.
          if ("not computed".equals(timeStamp))
            timeStamp = null;
          AutomaticExtByTenant automaticExtByTenant = null;
          if (timeStamp != null) {
            automaticExtByTenant = _automaticExtensionsByTenant.get(tenant);
            // Entries are replaced lazily: a mismatch here is the only invalidation besides
            // clean().
            if (automaticExtByTenant != null && !timeStamp.equals(automaticExtByTenant._timestamp)) {
              _logger.debug("Automatic extensions cache invalidated");
              automaticExtByTenant = null;
            }
          }
          if (automaticExtByTenant == null) {
            _logger.debug("Automatic extensions cache being computed");

            // Computation
            _n_computations += 1;
            try {
              MQLCommand mql = new MQLCommand();
              // Retrieve interfaces in automatic extensions
              String query = "list property name IPML.Automatic value Yes;";
              mql.executeCommand(ctx, query);
              String result = mql.getResult();

              Set<String> interfacesInAutomaticExtensions = new HashSet<>();
              StringBuffer interfacesStr = new StringBuffer();

              // Lines look like "IPML.Automatic on interface Foo value Yes". Removing the prefix
              // leaves "Foo value Yes", indexOf(" value Yes") is 3, and the interface name is
              // "Foo". Lines without the prefix or without the suffix are ignored.
              if (result != null && !"".equals(result)) {
                String[] props = result.split("\n");
                String forInterface = new String("IPML.Automatic on interface ");
                String valueYes = new String(" value Yes");
                for (String prop : props) {
                  if (prop.startsWith(forInterface)) {
                    String interfaceName = prop.trim().substring(forInterface.length());
                    int pos = interfaceName.indexOf(valueYes);
                    if (pos >= 0) {
                      interfaceName = interfaceName.substring(0, pos);
                      if (interfacesStr.length() > 0)
                        interfacesStr.append(',');
                      interfacesStr.append(interfaceName);
                      interfacesInAutomaticExtensions.add(interfaceName);
                    } else
                      interfaceName = null;
                  }
                }
              }
              String interfaces = interfacesStr.toString();
              _logger.trace("Result of {} --> {}", query, interfaces);
              // The second query runs only when at least one interface was found. Its output is
              // later filtered against the set from the first query, so both queries must agree on
              // an interface before it is used.
              if (interfaces.length() > 0) {

                // Retrieve types and relationships in automatic extensions for each
                // interface
                query = "list interface * where ' property[IPML.Automatic].value == \"Yes\" '"
                    + " select name type relationship dump tcl;";
                mql.executeCommand(ctx, query);
                result = mql.getResult();

                if (result != null && !"".equals(result)) {
                  List<SplitElement> splits = SplitElement.split(result);
                  for (SplitElement split : splits) {
                    // Each top-level group holds name, types and relationships in that order. The
                    // name field is itself a braced list, hence the double liste lookup.
                    String interfaceName = split.liste.get(0).liste.get(0).chaine;
                    if (interfacesInAutomaticExtensions.contains(interfaceName)) {
                      if (automaticExtensions == null)
                        automaticExtensions = new HashMap<>();

                      // types
                      Map<String, List<String>> automaticExtensionsForTypes = automaticExtensions.get(0);
                      if (automaticExtensionsForTypes == null) {
                        automaticExtensionsForTypes = new HashMap<>();
                        automaticExtensions.put(0, automaticExtensionsForTypes);
                      }
                      // Empty leaves, produced by "{}" groups, are skipped. Adding an interface to
                      // a type's list only when it is absent keeps each list free of duplicates.
                      for (SplitElement type : split.liste.get(1).liste) {
                        String typeName = type.chaine;
                        if (typeName != null && !"".equals(typeName)) {
                          List<String> automaticExtensionsForType = automaticExtensionsForTypes.get(typeName);
                          if (automaticExtensionsForType == null) {
                            automaticExtensionsForType = new ArrayList<>();
                            automaticExtensionsForTypes.put(typeName, automaticExtensionsForType);
                          }
                          if (!automaticExtensionsForType.contains(interfaceName))
                            automaticExtensionsForType.add(interfaceName);
                        }
                      }

                      // relationships
                      Map<String, List<String>> automaticExtensionsForRelationships = automaticExtensions.get(1);
                      if (automaticExtensionsForRelationships == null) {
                        automaticExtensionsForRelationships = new HashMap<>();
                        automaticExtensions.put(1, automaticExtensionsForRelationships);
                      }
                      for (SplitElement rel : split.liste.get(2).liste) {
                        String relName = rel.chaine;
                        if (relName != null && !"".equals(relName)) {
                          List<String> automaticExtensionsForRel = automaticExtensionsForRelationships.get(relName);
                          if (automaticExtensionsForRel == null) {
                            automaticExtensionsForRel = new ArrayList<>();
                            automaticExtensionsForRelationships.put(relName, automaticExtensionsForRel);
                          }
                          if (!automaticExtensionsForRel.contains(interfaceName))
                            automaticExtensionsForRel.add(interfaceName);
                        }
                      }
                    }
                  }
                }
                _logger.trace("Result of {} --> {}", query, automaticExtensions);
              }
              // Every list and map is wrapped unmodifiable, so the cached structure handed to
              // callers cannot be changed through them.
              if (automaticExtensions != null) {
                Map<Integer, Map<String, List<String>>> unmodifiableAut = new HashMap<>();
                for (Map.Entry<Integer, Map<String, List<String>>> entry : automaticExtensions.entrySet()) {
                  Map<String, List<String>> aMap = new HashMap<>();
                  for (Map.Entry<String, List<String>> _e : entry.getValue().entrySet())
                    aMap.put(_e.getKey(), Collections.unmodifiableList(_e.getValue()));
                  unmodifiableAut.put(entry.getKey(), Collections.unmodifiableMap(aMap));
                }
                automaticExtensions = Collections.unmodifiableMap(unmodifiableAut);
              } else {
                automaticExtensions = Collections.emptyMap();
              }
            } catch (MatrixException e) {
            }
            AutomaticExtByTenant aET = new AutomaticExtByTenant();
            aET._automaticExtensionsByTypeOrRelationship = automaticExtensions;
            aET._timestamp = timeStamp;
            // An entry is stored only when a timestamp was read; otherwise it is built only for
            // this call.
            if (timeStamp != null) {
              _automaticExtensionsByTenant.put(tenant, aET);
              _logger.debug("all automatic extensions computation cached");
            }
            long time = System.currentTimeMillis() - start;
            _logger.debug("Computation time = {} ms, tenant = {}, all automatic extensions = {}",
                time, tenant, (automaticExtensions == null) ? 0 : automaticExtensions.size());
          } else {
            automaticExtensions = automaticExtByTenant._automaticExtensionsByTypeOrRelationship;
          }
        }
      }
      return automaticExtensions;
    }

    /**
     * The hierarchy is walked from the object upward through getParent. At each level a leading
     * "VPLMtyp/" (8 characters) is stripped and the matching list is appended. The result is a new
     * mutable list, empty when nothing matches or when classification fails. The same interface
     * can appear more than once if several ancestors list it.
     */
    public List<String> getAutomaticExtensions(Context ctx, IPLMDictionaryPublicEntityItf theObject) {
      long start = System.currentTimeMillis();
      List<String> automaticExtensions = new ArrayList<>();
      String initType = null;
      Map<String, List<String>> map = null;
      IPLMDictionaryPublicEntityItf type_or_rel = theObject;
      if (theObject != null) {
        try {
          // A class that is kind of PLMInstance is looked up among relationships, any other class
          // among types.
          if (theObject.isIPLMDictionaryClass()) {
            if (theObject.isKindOf(ctx, "PLMInstance")) {
              map = _getAutomaticExtensionsForRelationships(ctx);
            } else {
              map = _getAutomaticExtensionsForTypes(ctx);
            }
          } else if (theObject.isIPLMDictionaryRelationClass()) {
            map = _getAutomaticExtensionsForRelationships(ctx);
            // For a relation class whose name also resolves to a class that is kind of
            // PLMInstance, that class's parent chain is walked instead of the relation class's,
            // while the relationship map is still used.
            IPLMDictionaryPublicEntityItf aClass = new IPLMDictionaryPublicFactory().getDictionary().getClass(ctx, theObject.getName());
            if (aClass != null && aClass.isKindOf(ctx, "PLMInstance")) {
              type_or_rel = aClass;
              _logger.debug("IRPC instance to be seen as class for performance = {}", theObject.getName());
            }
          }
        } catch(Exception e) {
          e.printStackTrace();
        }
      }
      if (map != null) {
        IPLMDictionaryPublicEntityItf type_or_relParent = type_or_rel;
        // A failing getParent ends the walk with what was collected so far.
        while (type_or_relParent != null) {
          String type_or_relName = type_or_relParent.getName();
          if (initType == null)
            initType = type_or_relName;
          if (type_or_relName.startsWith("VPLMtyp/"))
            type_or_relName = type_or_relName.substring(8);
          List<String> automaticExtensionsForTypeOrRel = map.get(type_or_relName);
          _logger.debug("Automatic extensions for {} = {}", type_or_relName, automaticExtensionsForTypeOrRel);
          if (automaticExtensionsForTypeOrRel != null) {
            automaticExtensions.addAll(automaticExtensionsForTypeOrRel);
          }
          // ODT : attention aux exceptions !!
          try {
            type_or_relParent = type_or_relParent.getParent(ctx);
          } catch (MatrixException me) {
            _logger.trace(">> getAutomaticExtensions : Exception not rethrown");
            me.printStackTrace();
            _logger.trace("<< getAutomaticExtensions : Exception not rethrown");
            type_or_relParent = null;
          }
        }
      }
      long time = System.currentTimeMillis() - start;
      _logger.debug("Computation time = {} ms, automatic extensions for {} = {}", time, initType, automaticExtensions);
      return automaticExtensions;
    }

    /**
     * Writes the whole cache to the debug log, with tenants, types and relationships each sorted
     * by name. Entries are read without taking the map lock.
     */
    public void dump() {
      _logger.debug(">> Automatic extensions cache dump");
      List<Map.Entry<String, AutomaticExtByTenant>> sortedtenants = new ArrayList<>(_automaticExtensionsByTenant.entrySet());
      Collections.sort(sortedtenants, new Comparator<Map.Entry<String, AutomaticExtByTenant>>() {
        public int compare(Map.Entry<String, AutomaticExtByTenant> e1, Map.Entry<String, AutomaticExtByTenant> e2) {
          return e1.getKey().compareTo(e2.getKey());
        }
      });
      for (Map.Entry<String, AutomaticExtByTenant> e1 : sortedtenants) {
        _logger.debug("  Tenant = {}", e1.getKey());
        AutomaticExtByTenant aET = e1.getValue();
        if (aET != null) {
          _logger.debug("    TS = {}", aET._timestamp);
          Comparator<Map.Entry<String, List<String>>> c = new Comparator<Map.Entry<String, List<String>>>() {
            public int compare(Map.Entry<String, List<String>> e1, Map.Entry<String, List<String>> e2) {
              return e1.getKey().compareTo(e2.getKey());
            }
          };
          List<Map.Entry<String, List<String>>> sortedtypes = new ArrayList<>(
              aET._automaticExtensionsByTypeOrRelationship.get(0).entrySet());
          Collections.sort(sortedtypes, c);
          for (Map.Entry<String, List<String>> et_type : sortedtypes) {
            _logger.debug("    Type = {}, Ext. = {}", et_type.getKey(), et_type.getValue());
          }
          List<Map.Entry<String, List<String>>> sortedrelations = new ArrayList<>(
              aET._automaticExtensionsByTypeOrRelationship.get(1).entrySet());
          Collections.sort(sortedrelations, c);
          for (Map.Entry<String, List<String>> et_rel : sortedrelations) {
            _logger.debug("    Relation = {}, Ext. = {}", et_rel.getKey(), et_rel.getValue());
          }
        }
      }
      _logger.debug("<< Automatic extensions cache dump");
    }

    /**
     * Clearing all tenants forces the next lookup of any tenant to recompute.
     */
    public void clean() {
      synchronized (_automaticExtensionsByTenant) {
        _automaticExtensionsByTenant.clear();
      }
      _logger.debug("Automatic extensions cache cleared");
    }
  }

  /**
   * Standard JMX MBean interface: the implementing class name plus "MBean" gives this interface's
   * name, which the standard MBean convention requires for registration to succeed.
   */
  public static interface IPLMDictionaryAutomaticExtensionsMBean {
    void dumpCache();

    void cleanCache();
  }

  /**
   * The first call creates the singleton and may register the MBean as a side effect.
   */
  static AutomaticExtCacheMngr getExtensionCacheManager() {
    return AutomaticExtCacheMngr.getSingleton();
  }

  /**
   * Registered in the cache manager constructor. Both operations forward to the singleton, so JMX
   * clients act on the same cache the dictionary uses.
   */
  public static class IPLMDictionaryAutomaticExtensions implements IPLMDictionaryAutomaticExtensionsMBean {
    @Override
    public void dumpCache() {
      IPLMPublicDictionaryImpl.getExtensionCacheManager().dump();
    }

    @Override
    public void cleanCache() {
      IPLMPublicDictionaryImpl.getExtensionCacheManager().clean();
    }
  }

  /**
   * Counts recomputations across all tenants since the singleton was created.
   */
  public static int getNbComputationsAutoExtCacheForODT() {
    return getExtensionCacheManager().getNbComputationsForODT();
  }

  /**
   * Runs the INFRADeploymentExtensionComputation business logic for the type, with its "VPLMtyp/"
   * prefix removed, and the policy as argument. results[0][1] is the default deployment extension
   * name, resolved through getInterface. results[1][1] is the list of customer extensions to add.
   * Customer and automatic extensions are gathered only when custoExtensions is non-null; they are
   * merged through a HashSet, so duplicates vanish and order is not kept.
   */
  private IPLMDictionaryPublicInterfaceItf _computeAllExtensionsToApply(Context context,
      PLMBusinessLogicsOnTypes.IBuildBRArguments buildBRArguments,
      IPLMDictionaryPublicEntityItf theObject, String polName, List<String> custoExtensions) throws MatrixException {
    IPLMDictionaryPublicInterfaceItf dexItf = null;
    String typeName = theObject.getName();
    if (typeName.startsWith("VPLMtyp/"))
      typeName = typeName.substring(8);

    Set<String> allExtensions = null;
    // A null set marks the caller's lack of interest in customer extensions. It also skips the
    // automatic-extension cache lookup below.
    if (custoExtensions != null)
      allExtensions = new HashSet<>();

    Object[][] args = new Object[][] { { "Policy", polName } };
    Object[][] results = new Object[][] { { "DeploymentExtensionName", null }, { "CustomerExtensionsToAdd", null } };

    // A zero return means success. On any other value only the automatic extensions are added.
    int ret = PLMBusinessLogicsOnTypes.executeComputationServiceOnTypeBL(context, buildBRArguments,
        "INFRADeploymentExtensionComputation", typeName, args, results);
    if (ret == 0) {
      try {
        String defaultDex = (String) results[0][1];
        if (defaultDex != null && !defaultDex.equals(""))
          dexItf = getInterface(context, defaultDex);
        // Any exception while reading the results is ignored. Because the default interface is
        // resolved first, it is still returned if the customer list fails.
        if (allExtensions != null)
          allExtensions.addAll((List<String>) results[1][1]);
      } catch (Exception e) {
      }
    }
    if (custoExtensions != null) {
      List<String> list = getExtensionCacheManager().getAutomaticExtensions(context, theObject);
      if (list != null)
        allExtensions.addAll(list);
      custoExtensions.addAll(allExtensions);
    }

    return dexItf;
  }

  /**
   * The rule context is the caller's kwe instance, or, when it is null, one derived from the role
   * in the Context. updateFact adds a String attribute "policy" to the fact and fills it only when
   * polName is non-null.
   */
  public IPLMDictionaryPublicInterfaceItf computeDeploymentExtensionToApply(Context context, IKweInstance contextkwe,
      IPLMDictionaryPublicEntityItf theObject, String polName, List<String> custoExtensions) throws MatrixException {
    return _computeAllExtensionsToApply(context, new PLMBusinessLogicsOnTypes.IBuildBRArguments() {
      @Override
      public IKweInstance buildContext() throws MatrixException {
        IKweInstance ctx = contextkwe;
        if (ctx == null)
          ctx = computeKweInstanceFromContext(context, "CtxDeplExt", "INFRADeploymentExtensionComputation");
        return ctx;
      }

      // The attribute is declared even for a null policy, so rules can reference "policy" whether
      // or not it has a value.
      public void updateFact(IKweInstance theFact) {
        String attrId = "policy";
        IKweDynamicAttributes dynAttrs = (IKweDynamicAttributes) theFact;
        dynAttrs.addAttribute(attrId, KweInterfacesServices.getKweDictionary().findType(context, "String"));
        if (polName != null)
          theFact.setValue(context, attrId, KweInterfacesServices.getKweValueFactory().createString(context, polName));
      }
    }, theObject, polName, custoExtensions);
  }

  /**
   * Builds the rule context from the explicit role, project and organization. The default
   * deployment extension, if any, comes first in the result. The customer and automatic extensions
   * follow in set iteration order, each resolved through getInterface.
   */
  public List<IPLMDictionaryPublicInterfaceItf> computeExtensionsToApply(Context context, String iRole, String iProject, String iOrganization,
      String iPolicyName, IPLMDictionaryPublicEntityItf theObject) throws MatrixException {
    List<IPLMDictionaryPublicInterfaceItf> dexList = new ArrayList<>();
    List<String> custoExtensions = new ArrayList<>();

    IPLMDictionaryPublicInterfaceItf dexDefault = _computeAllExtensionsToApply(context, new PLMBusinessLogicsOnTypes.IBuildBRArguments() {
      @Override
      public IKweInstance buildContext() throws MatrixException {
        IKweBRServices brService = KweInterfacesServices.getBRServices();
        String user = context.getUser();
        return brService.generateContext(context, "CtxDeplCustExt", "INFRADeploymentExtensionComputation", user, iRole, iProject, iOrganization);
      }

      public void updateFact(IKweInstance theFact) {
        String attrId = "policy";
        IKweDynamicAttributes dynAttrs = (IKweDynamicAttributes) theFact;
        dynAttrs.addAttribute(attrId, KweInterfacesServices.getKweDictionary().findType(context, "String"));
        if (iPolicyName != null)
          theFact.setValue(context, attrId, KweInterfacesServices.getKweValueFactory().createString(context, iPolicyName));
      }
    }, theObject, iPolicyName, custoExtensions);

    IPLMDictionaryPublicInterfaceItf dexItf = null;
    try {
      if (dexDefault != null) {
        dexList.add(dexDefault);
      }
      // Empty names are skipped. Names that resolve to no exposed interface are reported on
      // standard output and left out. Exceptions during resolution are ignored and the list built
      // so far is returned.
      Iterator<String> iterCustoExtension = custoExtensions.iterator();
      String xItf = null;
      while (iterCustoExtension.hasNext()) {
        xItf = iterCustoExtension.next();
        if (xItf != null && !xItf.isEmpty()) {
          dexItf = getInterface(context, xItf);
          if (dexItf != null) {
            dexList.add(dexItf);
          } else
            System.out.println("ERROR in computeExtensionsToApply. No definition found for " + xItf);
        }
      }
    } catch (Exception e) {
    }
    return dexList;
  }

  /**
   * The empty policy string means updateFact sets "policy" to "" rather than leaving it unset. The
   * first element is the default extension when one exists; otherwise it is the first resolved
   * customer extension, for example X when there is no default and the customers are [X].
   */
  public IPLMDictionaryPublicInterfaceItf computeNewDeploymentExtensionToApply(Context context, String iRole, String iProject,
      String iOrganization, IPLMDictionaryPublicEntityItf theObject) throws MatrixException {
    List<IPLMDictionaryPublicInterfaceItf> dex = computeExtensionsToApply(context, iRole, iProject, iOrganization, "", theObject);
    if (dex != null && dex.size() > 0) {
      return dex.get(0);
    } else
      return null;
  }

  // use the business logic cache or not
  private static final boolean IS_BLCACHE_ON = System.getenv("CKE_TYPESBL_CACHE_OFF") == null;

  /**
   * Null object gives null. When IS_BLCACHE_ON, read once from CKE_TYPESBL_CACHE_OFF being absent,
   * the business-logic helper runs INFRAAuthorizedPolicies with OperationId "Default" and
   * IsAggregated, and the other policies are appended to otherPols. Otherwise the BR service is
   * called directly on a new instance of the type: otherPols is cleared first, then filled from
   * the OtherPolicies list, and cleared again if reading it fails.
   */
  private String _computePolicyToUse(Context context, PLMBusinessLogicsOnTypes.IBuildBRArguments buildBRArguments,
      IPLMDictionaryPublicEntityItf theObject, List<String> otherPols, Boolean aggregated) throws MatrixException {
    if (theObject == null)
      return null;

    String polName = null;
    String typeName = theObject.getName();
    if (typeName.startsWith("VPLMtyp/"))
      typeName = typeName.substring(8);

    int ret = -1;
    if (IPLMPublicDictionaryImpl.IS_BLCACHE_ON) {
      // Only Boolean.TRUE passes true here, so a null aggregated flag is sent as false; the direct
      // path below leaves IsAggregated unset for null.
      Object[][] args = new Object[][] { { "OperationId", "Default" }, { "IsAggregated", Boolean.TRUE.equals(aggregated) } };
      Object[][] results = new Object[][] { { "PolicyName", null }, { "OtherPolicies", null } };
      ret = PLMBusinessLogicsOnTypes.executeComputationServiceOnTypeBL(context, buildBRArguments, "INFRAAuthorizedPolicies", typeName, args,
          results);
      if (ret == 0) {
        polName = (String) results[0][1];
        if (otherPols != null)
          otherPols.addAll((List<String>) results[1][1]);
      }
    } else {

      // On this path the updateFact callback is not used; the context built by buildContext
      // receives the outputs directly.
      IKweBRServices brService = KweInterfacesServices.getBRServices();

      IKweInstance ctx = buildBRArguments.buildContext();

      if (aggregated != null && ctx != null)
        ctx.setValue(context, "IsAggregated", KweInterfacesServices.getKweValueFactory().createBoolean(context, aggregated));

      IKweDictionary kweDico = KweInterfacesServices.getKweDictionary();

      ret = brService.executeComputationService(context, "INFRAAuthorizedPolicies",
          KweInterfacesServices.getKweValueFactory().createInstanceFromType(context, kweDico.findType(context, typeName), null), ctx);

      if (ret == 0) {
        IKweValue result = ctx.getValue(context, "PolicyName");
        try {
          polName = result.stringValue();
        } catch (Exception e) {
          polName = null;
        }
        // A PolicyName value that cannot be read as a string leaves polName null, while the other
        // policies are still read.
        if (otherPols != null) {
          otherPols.clear();
          result = null;
          result = ctx.getValue(context, "OtherPolicies");
          if (result != null) {
            try {
              IKweList movs = (IKweList) result.instanceValue();
              int size = movs.GetSize();
              for (int i = 0; i < size; i++)
                otherPols.add(movs.GetItem(i).stringValue());
            } catch (KweValueException e) {
              otherPols.clear();
            }
          }
        }
      }
    }
    return polName;
  }

  /**
   * The rule context comes from the role encoded in the Context, and no extra fact attributes are
   * added.
   */
  private String _computeNewPolicyToUse2AutoBRContext(Context context, IPLMDictionaryPublicEntityItf theObject, List<String> otherPols,
      Boolean aggregated) throws MatrixException {
    return _computePolicyToUse(context, new PLMBusinessLogicsOnTypes.IBuildBRArguments() {
      @Override
      public IKweInstance buildContext() throws MatrixException {
        return computeKweInstanceFromContext(context, "CtxPolicy", "INFRAAuthorizedPolicies");
      }

      public void updateFact(IKweInstance theFact) {
      }
    }, theObject, otherPols, aggregated);
  }

  /**
   * The caller's kwe instance is used as the rule context as is, and aggregation is left
   * unspecified.
   */
  public String computePolicyToUse(Context context, IKweInstance contextkwe, IPLMDictionaryPublicEntityItf theObject, List<String> otherPols)
      throws MatrixException {
    return _computePolicyToUse(context, new PLMBusinessLogicsOnTypes.IBuildBRArguments() {
      @Override
      public IKweInstance buildContext() throws MatrixException {
        return contextkwe;
      }

      public void updateFact(IKweInstance theFact) {
      }
    }, theObject, otherPols, null);
  }

  /**
   * The rule context is generated from the explicit role, project and organization for the current
   * user.
   */
  public String computeNewPolicyToUse(Context context, String iRole, String iProject, String iOrganization, IPLMDictionaryPublicEntityItf theObject,
      List<String> otherPols) throws MatrixException {
    return _computePolicyToUse(context, new PLMBusinessLogicsOnTypes.IBuildBRArguments() {

      @Override
      public IKweInstance buildContext() throws MatrixException {
        IKweBRServices brService = KweInterfacesServices.getBRServices();
        String user = context.getUser();
        return brService.generateContext(context, "CtxPolicy", "INFRAAuthorizedPolicies", user, iRole, iProject, iOrganization);
      }

      public void updateFact(IKweInstance theFact) {
        // Nothing to do
      }
    }, theObject, otherPols, null);
  }

  /**
   * Aggregation is left unspecified, which the business-logic path sends as false.
   */
  public String computeNewPolicyToUse2(Context context, IPLMDictionaryPublicEntityItf theObject, List<String> otherPols) throws MatrixException {
    return _computeNewPolicyToUse2AutoBRContext(context, theObject, otherPols, null);
  }

  /**
   * The primitive flag is boxed so the direct BR path also sets IsAggregated explicitly.
   */
  public String computeNewPolicyToUse2(Context context, IPLMDictionaryPublicEntityItf theObject, List<String> otherPols, boolean aggregated)
      throws MatrixException {
    return _computeNewPolicyToUse2AutoBRContext(context, theObject, otherPols, aggregated ? Boolean.TRUE : Boolean.FALSE);
  }

  /**
   * Read once at class load through Sys.getEnv; any value at all disables the clearing of search
   * vaults for the types listed below.
   */
  private static boolean bKeepVaultProblem = (Sys.getEnv("CKE_VAULT_NO_HACK") != null);
  // Types for which no vault for search is returned, unless CKE_VAULT_NO_HACK is set
  private static final List<String> typesAllVaults = Arrays.asList("PLMPosProjectResourceMngtRef", "PLMPosDeliverableCnx",
      "PLMResourceSetRepReference", "PLMResourceSetSubItem", "PLMResourceSetSubItemCriterionValue", "PLMBusinessRule");

  /**
   * Runs INFRAVaultsSelection with the operation id and returns the default creation vault, or
   * null when the service does not return zero. The other creation vaults are appended to
   * vaultsForCreation. For search, the returned vaults are merged with the default and with all of
   * vaultsForCreation (including its earlier contents), then deduplicated through a HashSet. For
   * example, search [V1], default V2 and creation [V1,V3] give V1, V2 and V3 in hash order.
   */
  public String retrieveVaults(Context context, IPLMDictionaryPublicEntityItf theObject, String opId, List<String> vaultsForSearch,
      List<String> vaultsForCreation) throws MatrixException {
    String vaultForCreation = null;

    String typeName = theObject.getName();
    if (typeName.startsWith("VPLMtyp/"))
      typeName = typeName.substring(8);

    Object[][] args = new Object[][] { { "OperationId", opId } };
    Object[][] results = new Object[][] { { "DefaultVaultNameForCreation", null }, { "OtherVaultsForCreation", null },
        { "VaultsForSearch", null } };
    int ret = PLMBusinessLogicsOnTypes.executeComputationServiceOnTypeBL(context, new PLMBusinessLogicsOnTypes.IBuildBRArguments() {
      @Override
      public IKweInstance buildContext() throws MatrixException {
        return computeKweInstanceFromContext(context, "CtxVaults", "INFRAVaultsSelection");
      }

      public void updateFact(IKweInstance theFact) {
        // Nothing to do
      }
    }, "INFRAVaultsSelection", typeName, args, results);
    if (ret == 0) {
      vaultForCreation = (String) results[0][1];
      if (vaultsForCreation != null)
        vaultsForCreation.addAll((List<String>) results[1][1]);
      if (vaultsForSearch != null) {
        // For the listed types the caller's search list is emptied, not just left without
        // additions.
        if (!bKeepVaultProblem && typesAllVaults.contains(typeName))
          vaultsForSearch.clear();
        else {
          vaultsForSearch.addAll((List<String>) results[2][1]);
          // Ne pas oublier de s'assurer de la collection de tous les vault de creation dans ceux de search !
          if (null != vaultForCreation && !"".equals(vaultForCreation))
            vaultsForSearch.add(vaultForCreation);
          if (vaultsForCreation != null)
            vaultsForSearch.addAll(vaultsForCreation);
          // Rebuilding the list from a HashSet removes duplicates but discards the previous order.
          HashSet<String> h = new HashSet<>(vaultsForSearch);
          vaultsForSearch.clear();
          vaultsForSearch.addAll(h);
        }
      }
    }

    return vaultForCreation;
  }

  /**
   * Only objects that are kind of Document get a store. Anything else, including null, returns
   * null. For documents the result starts as "" and is replaced by the StoreName result on
   * success.
   */
  public String retrieveStorename(Context context, IPLMDictionaryPublicEntityItf theObject) throws Exception {
    String storename = null;
    if (theObject != null && theObject.isKindOf(context, "Document")) {
      storename = "";
      int ret;
      String typeName = theObject.getName();
      if (typeName.startsWith("VPLMtyp/"))
        typeName = typeName.substring(8);

      Object[][] args = new Object[][] {};
      Object[][] results = new Object[][] { { "StoreName", null } };
      ret = PLMBusinessLogicsOnTypes.executeComputationServiceOnTypeBL(context, new PLMBusinessLogicsOnTypes.IBuildBRArguments() {
        @Override
        public IKweInstance buildContext() throws MatrixException {
          return computeKweInstanceFromContext(context, "CtxStore", "INFRAStoreSelection");
        }

        public void updateFact(IKweInstance theFact) {
          // Nothing to do
        }
      }, "INFRAStoreSelection", typeName, args, results);
      // Return codes -2 and -3 are tolerated and leave the empty string. Any other non-zero code
      // raises an Exception carrying the code, so a return of -3 gives "" while -1 throws.
      if (ret == 0) {
        // results[i][0] is the name, results[i][1] the value
        storename = (String) results[0][1];
      } else if (ret != -3 && ret != -2) {
        throw new Exception("Failure while computing store name: " + ret);
      }
    }
    return storename;
  }

  /**
   * Parses a role of the form [ctx::]role.organization.project, splitting at the first and last
   * dot. "ctx::R.O1.O2.P" gives role R, organization O1.O2 and project P. Null is returned for an
   * empty role, no dot, a leading dot, a single dot as in "R.P" (firstDot 1, lastDot 1), or an
   * empty organization as in "R..P". Exceptions are printed and also give null.
   */
  public IKweInstance computeKweInstanceFromContext(Context ctx, String InferenceName, String operationId) throws MatrixException {
    IKweInstance ret = null;
    if (ctx != null) {
      IKweBRServices brService = KweInterfacesServices.getBRServices();
      try {
        String user = ctx.getUser();
        String role = ctx.getRole();
        if (role == null || role.isEmpty())
          return null;
        // The "ctx::" prefix is five characters long.
        if (role.startsWith("ctx::"))
          role = role.substring(5);
        int firstDot = role.indexOf(".");
        if (firstDot <= 0)
          return null;
        String keyRole = role.substring(0, firstDot);
        String keyOrga = null;

        int lastDot = role.lastIndexOf(".");
        // Requiring at least one character between the two dots rules out both single-dot roles
        // and an empty organization.
        if (lastDot > firstDot + 1) {
          keyOrga = role.substring(firstDot + 1, lastDot);
          String keyProj = role.substring(lastDot + 1, role.length());
          return brService.generateContext(ctx, InferenceName, operationId, user, keyRole, keyProj, keyOrga);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return ret;
  }

  /**
   * Every internal dimension is wrapped; no exposure filtering applies to dimensions.
   */
  public List<IPLMDictionaryPublicDimensionItf> getAllDimensions(Context ctx) throws Exception {
    List<IPLMDictionaryPublicDimensionItf> ret = new ArrayList<>();
    List<IPLMDictionaryDimensionItf> lst = _dico.getAllDimensions(ctx);
    for (IPLMDictionaryDimensionItf d : lst)
      ret.add(new IPLMDictionaryPublicDimensionImpl(d));
    return ret;
  }

  public IPLMDictionaryPublicDimensionItf getDimension(Context ctx, String dimensionName) throws MatrixException {
    IPLMDictionaryPublicDimensionItf ret = null;
    IPLMDictionaryDimensionItf d = _dico.getDimension(ctx, dimensionName);
    if (d != null)
      ret = new IPLMDictionaryPublicDimensionImpl(d);
    return ret;
  }

  public boolean isNewTypingActivated(Context ctx) throws MatrixException {
    return _dico.isNewTypingActivated(ctx);
  }

  public boolean isPathTypesActivated(Context ctx) throws MatrixException {
    return _dico.isPathTypesActivated(ctx);
  }

  /**
   * Works in two walks up the parent chain. The first looks for a TypeForDisciplineValuation
   * property; if one is found, the second walk restarts from the class it names, otherwise from
   * the object itself. The second walk returns the first non-empty KweDisciplineAttributeValue. If
   * the named class is not exposed, getClass gives null and the result is null.
   */
  public String getDisciplineNameAttribute(Context ctx, IPLMDictionaryPublicClassItf theObject) throws Exception {
    String ret = null;
    if (theObject != null) {
      boolean found = false;
      String base = "";
      IPLMDictionaryPublicEntityItf iter = theObject;
      while (iter != null && !found) {
        base = iter.getPropertyValue(ctx, "TypeForDisciplineValuation");
        if (base != null && !base.isEmpty()) {
          found = true;
          break;
        }
        iter = iter.getParent(ctx);
      }

      // The redirect goes through the public getClass, so the named base class must pass the
      // exposure rules.
      if (found)
        iter = getClass(ctx, base);
      else
        iter = theObject;
      while (iter != null) {
        String value = iter.getPropertyValue(ctx, "KweDisciplineAttributeValue");
        if (value != null && !value.isEmpty()) {
          return value;
        }
        iter = iter.getParent(ctx);
      }
    }
    return ret;
  }

  /**
   * Same result as retrieveTypeInstance.
   */
  public IPLMDictionaryPublicRelationClassItf createInstanceFromType(Context ctx, String theObject, IPLMDictionaryPublicRelationClassItf otherInst)
      throws Exception {
    return retrieveTypeInstance(ctx, theObject, otherInst);
  }

  // Retrieve the first IRPC instance type of a class.
  public IPLMDictionaryPublicRelationClassItf retrieveTypeInstance(Context ctx, String theObject, IPLMDictionaryPublicRelationClassItf otherInst)
      throws Exception {
    // The hard-coded mapping wins. Otherwise a class that is found and is not a V2 type takes the
    // package-based V1 path. Everything else, including a class that is not found, takes the V2
    // path, which gives null when there is no class.
    IPLMDictionaryPublicRelationClassItf ret = null;
    if (theObject == null)
      throw new Exception("Reference class must not be null.");
    ret = retrieveHardCodedTypeInstance(ctx, theObject);
    if (ret == null) {
      boolean isV1 = false;
      IPLMDictionaryClassItf cl = null;
      cl = _dico.getClass(ctx, theObject);
      if (cl != null) {
        isV1 = !cl.isV2Type(ctx);
      }
      // isV1 is only true when cl was found, so the package lookup below always has a class.
      if (isV1) {
        IPLMDictionaryPackageItf pPackage = null;
        String packageName = cl.getPackageName(ctx);
        pPackage = _dico.getPackage(ctx, packageName);
        ret = retriveV1TypeInstance(ctx, cl, pPackage);
      } else {
        ret = retriveV2TypeInstance(ctx, cl, otherInst);
      }
    }
    return ret;
  }

  // Retrieve the IRPC instances type of a class.
  public List<IPLMDictionaryPublicRelationClassItf> retrieveTypeInstances(Context ctx, String theObject) throws Exception {
    // Unlike retrieveTypeInstance, V1 here means the owning package is of type Custo, not that
    // isV2Type is false. The V2 path returns every declared instance type that resolves, and an
    // unknown class gives an empty list.
    List<IPLMDictionaryPublicRelationClassItf> ret = new ArrayList<>();
    IPLMDictionaryPublicRelationClassItf tmpCast = null;

    if (theObject == null)
      throw new Exception("Reference class must not be null.");
    tmpCast = retrieveHardCodedTypeInstance(ctx, theObject);
    if (tmpCast != null) {
      ret.add(tmpCast);
    } else {
      boolean isV1 = false;
      IPLMDictionaryPackageItf pPackage = null;
      IPLMDictionaryEntityItf cl = null;
      cl = _dico.getClass(ctx, theObject);
      if (cl != null) {
        String packageName = cl.getPackageName(ctx);
        pPackage = _dico.getPackage(ctx, packageName);
        // A class without a package, or with a non-Custo package, goes to the V2 lookup.
        if (pPackage != null && pPackage.getPackageType(ctx) == IPLMDictionaryAccessUtil.IPLMDictionaryPackageType.Custo) {
          isV1 = true;
        }
      }
      if (isV1) {
        IPLMDictionaryPublicRelationClassItf aI = retriveV1TypeInstance(ctx, (IPLMDictionaryClassItf) cl, pPackage);
        if (aI != null)
          ret.add(aI);
      } else {
        ArrayList<IPLMDictionaryPublicRelationClassItf> iList = retriveV2TypeInstances(ctx, (IPLMDictionaryClassItf) cl);
        ret.addAll(iList);
      }
    }
    return ret;
  }

  /**
   * Follows the same selection as retrieveTypeInstances but returns names. On the V2 path these
   * are the raw declared names, not resolved or prefixed, so they can differ from the names of the
   * objects retrieveTypeInstances returns.
   */
  public List<String> retrieveTypeInstanceNames(Context ctx, String theObject) throws Exception {
    List<String> ret = new ArrayList<>();
    IPLMDictionaryPublicRelationClassItf tmpCast = null;

    if (theObject == null)
      throw new Exception("Reference class must not be null.");
    tmpCast = retrieveHardCodedTypeInstance(ctx, theObject);
    if (tmpCast != null) {
      ret.add(tmpCast.getName());
    } else {
      boolean isV1 = false;
      IPLMDictionaryPackageItf pPackage = null;
      IPLMDictionaryEntityItf cl = null;
      cl = _dico.getClass(ctx, theObject);
      if (cl != null) {
        String packageName = cl.getPackageName(ctx);
        pPackage = _dico.getPackage(ctx, packageName);
        if (pPackage != null && pPackage.getPackageType(ctx) == IPLMDictionaryAccessUtil.IPLMDictionaryPackageType.Custo) {
          isV1 = true;
        }
      }
      if (isV1) {
        IPLMDictionaryPublicRelationClassItf aI = retriveV1TypeInstance(ctx, (IPLMDictionaryClassItf) cl, pPackage);
        if (aI != null)
          ret.add(aI.getName());
      } else {
        ArrayList<String> iList = retriveV2TypeInstanceNames(ctx, (IPLMDictionaryClassItf) cl);
        ret.addAll(iList);
      }
    }
    return ret;
  }

  // Hard-coded instance types of some resource references
  private IPLMDictionaryPublicRelationClassItf retrieveHardCodedTypeInstance(Context ctx, String theObject) throws Exception {
    // Six reference names are mapped to fixed instance relation classes. Depending on
    // _noNameMapping the relation name is bare or carries "VPLMrel/". The lookup goes through
    // getRelationClass, so an unexposed or missing relation still yields null, and any other name
    // yields null.
    IPLMDictionaryPublicRelationClassItf ret = null;
    if (theObject != null) {
      // In no-name-mapping mode relation classes are looked up without the "VPLMrel/" prefix.
      if (_noNameMapping) {
        if (theObject.equals("PLMPosSettingsRef"))
          ret = this.getRelationClass(ctx, "PLMPosSettingsInst");
        else if (theObject.equals("PLMPosAbstractTableRef"))
          ret = this.getRelationClass(ctx, "PLMPosAbstractTableInst");
        else if (theObject.equals("PLMPosSettingsEnvironmentRef"))
          ret = this.getRelationClass(ctx, "PLMPosSettingsEnvironmentInst");
        else if (theObject.equals("PLMPosProjectResourceMngtRef"))
          ret = this.getRelationClass(ctx, "PLMPosProjectResourceMngtInst");
        else if (theObject.equals("PLMPosServiceRef"))
          ret = this.getRelationClass(ctx, "PLMPosServiceInst");
        else if (theObject.equals("PLMPosApplicationRef"))
          ret = this.getRelationClass(ctx, "PLMPosApplicationInst");
      } else {
        if (theObject.equals("PLMPosSettingsRef"))
          ret = this.getRelationClass(ctx, "VPLMrel/PLMPosSettingsInst");
        else if (theObject.equals("PLMPosAbstractTableRef"))
          ret = this.getRelationClass(ctx, "VPLMrel/PLMPosAbstractTableInst");
        else if (theObject.equals("PLMPosSettingsEnvironmentRef"))
          ret = this.getRelationClass(ctx, "VPLMrel/PLMPosSettingsEnvironmentInst");
        else if (theObject.equals("PLMPosProjectResourceMngtRef"))
          ret = this.getRelationClass(ctx, "VPLMrel/PLMPosProjectResourceMngtInst");
        else if (theObject.equals("PLMPosServiceRef"))
          ret = this.getRelationClass(ctx, "VPLMrel/PLMPosServiceInst");
        else if (theObject.equals("PLMPosApplicationRef"))
          ret = this.getRelationClass(ctx, "VPLMrel/PLMPosApplicationInst");
      }
    }
    return ret;
  }

  // V1 type instance retrieval.
  private IPLMDictionaryPublicRelationClassItf retriveV1TypeInstance(Context context, IPLMDictionaryClassItf cl, IPLMDictionaryPackageItf pPackage)
      throws Exception {
    // Requires both class and package; otherwise null. Reference classes pair with PLMCoreInstance
    // and rep-reference classes with PLMCoreRepInstance. The first relation class of the package
    // with that core type is chosen, in the order the package lists them. The internal relation
    // class is wrapped directly, so no exposure filter applies.
    IPLMDictionaryPublicRelationClassImpl ret = null;
    if (cl != null && pPackage != null) {
      ArrayList<IPLMDictionaryRelationClassItf> relList = new ArrayList<>();
      relList.addAll(pPackage.getRelationClasses(context));
      IPLMDictionaryAccessUtil.IPLMDictionaryCoreType rRoot = cl.getCoreType(context);
      String pRRoot = "";
      boolean found = false;
      IPLMDictionaryAccessUtil.IPLMDictionaryCoreType rRelRoot = null;
      // For any other core type rRelRoot stays null, and only a relation class whose core type
      // compares equal to null can match.
      if (rRoot == IPLMDictionaryAccessUtil.IPLMDictionaryCoreType.PLMCoreReference) {
        rRelRoot = IPLMDictionaryAccessUtil.IPLMDictionaryCoreType.PLMCoreInstance;
      } else if (rRoot == IPLMDictionaryAccessUtil.IPLMDictionaryCoreType.PLMCoreRepReference) {
        rRelRoot = IPLMDictionaryAccessUtil.IPLMDictionaryCoreType.PLMCoreRepInstance;
      }
      // The name found in the package is resolved again through the internal dictionary before
      // being wrapped.
      for (IPLMDictionaryRelationClassItf relItf : relList) {
        if (relItf.getCoreType(context) == rRelRoot) {
          pRRoot = relItf.getName();
          found = true;
          break;
        }
      }
      if (!found)
        return ret;
      IPLMDictionaryRelationClassItf relRoot = _dico.getRelationClass(context, pRRoot);
      if (relRoot != null) {
        ret = new IPLMDictionaryPublicRelationClassImpl(relRoot);
      }
    }
    return ret;
  }

  // V2 type instance retrieval.
  private IPLMDictionaryPublicRelationClassItf retriveV2TypeInstance(Context context, IPLMDictionaryClassItf anArg, IPLMDictionaryPublicRelationClassItf otherIRPC)
      throws Exception {
    // Walks the class and its parents until one declares a non-empty instance name. That value is
    // a ";"-separated list and only the first entry is used: "A;B" selects A.
    IPLMDictionaryPublicRelationClassItf ret = null;
    boolean found = false;
    String argIter = null;
    String res = null;
    IPLMDictionaryEntityItf iter = anArg;
    // A null argument skips the walk and the method returns null.
    while (iter != null && !found) {
      res = iter.getInstName(context);
      argIter = res;
      // We have found one concrete class
      if (res != null && !res.isEmpty()) {
        found = true;
        break;
      }
      iter = iter.getParent(context);
    }
    if (found) {
      String[] tmp = argIter.split(";");
      String bestInstance = tmp[0];
      // When the caller already holds the relation class with the chosen name it is returned as
      // is, saving a lookup.
      if(otherIRPC!=null && otherIRPC.getName().compareTo(bestInstance)==0)
        ret = otherIRPC;
      else
        ret = this.getRelationClass(context, bestInstance);

    }
    return ret;
  }

  // V2 instance types retrieval.
  private ArrayList<IPLMDictionaryPublicRelationClassItf> retriveV2TypeInstances(Context context, IPLMDictionaryClassItf anArg)
      throws Exception {
    // Each declared name is resolved through getRelationClass. A name that fails and lacks the
    // "VPLMrel/" prefix is retried with it, so "X" is tried again as "VPLMrel/X", except in
    // no-name-mapping mode. Names that still fail are dropped.
    ArrayList<String> result = retriveV2TypeInstanceNames(context, anArg);
    ArrayList<IPLMDictionaryPublicRelationClassItf> ret = new ArrayList<>();
    boolean found = false;
    String argIter = null;
    String res = null;
    IPLMDictionaryPublicRelationClassItf newInst = null;

    for (int i = 0; i < result.size(); i++) {
      res = result.get(i);
      newInst = this.getRelationClass(context, res);
      if(newInst==null){
        // Names that already carry the prefix are not retried.
        if(!res.startsWith("VPLMrel/")){
          if (_noNameMapping) // There is never a name mapping in no name mapping mode
            continue;
          newInst = this.getRelationClass(context, "VPLMrel/" + res);
        } else
          continue;
      }
      if (newInst != null)
        ret.add(newInst);
    }
    return ret;
  }

  // V2 instance type names retrieval.
  private ArrayList<String> retriveV2TypeInstanceNames(Context context, IPLMDictionaryClassItf anArg)
      throws Exception {
    // Returns every entry of the nearest non-empty instance-name declaration in the class's
    // ancestry: "A;B" gives [A, B]. String.split drops trailing empty entries, so "A;" gives [A].
    // An unknown class or no declaration gives an empty list.
    ArrayList<String> ret = new ArrayList<>();
    boolean found = false;
    String argIter = null;
    String res = null;
    IPLMDictionaryEntityItf iter = anArg;
    while (iter != null && !found) {
      res = iter.getInstName(context);
      argIter = res;
      // We have found one concrete class
      if (res != null && !res.isEmpty()) {
        found = true;
        break;
      }
      iter = iter.getParent(context);
    }
    if (found) {
      // Only the nearest declaring ancestor counts; declarations higher up are not merged in.
      String[] tmp = argIter.split(";");
      for (int i = 0; i < tmp.length; i++) {
        ret.add(tmp[i]);
      }
    }
    return ret;
  }

  // Util method for kindof queries.
  private boolean isKindOf(Context context, String kindOf, String type, String theCompared) throws Exception {
    // Identical names answer true without querying. Otherwise MQL is asked for kindof on the named
    // admin object, and only the exact answer "TRUE" counts; a null or empty answer gives false.
    boolean isKindOfObj = false;
    if (type.equals(theCompared)) {
      isKindOfObj = true;
    } else {
      // The MQL keyword in kindOf is "type", "relationship" or "interface", depending on which
      // public wrapper calls this.
      String cmd = "list $1 $2 select $3 dump;";
      String ret = MqlUtil.mqlCommand(context, cmd, false, kindOf, type, "kindof[" + theCompared + "]");
      if (ret != null && !ret.isEmpty()) {
        isKindOfObj = ret.equals("TRUE");
      }
    }
    return isKindOfObj;
  }

  public void invalidate(Context ctx) throws Exception {
    _dico.invalidate(ctx);
  }

  public void invalidate(Context context, int whatDatas, String className) {
    _dico.invalidate(context, whatDatas, className);
  }

  public boolean isNoBasicMappingMode(Context ctx) throws MatrixException {
    return _dico.isNoBasicMappingMode(ctx);
  }

  public boolean isNoInstanceTypeMappingMode(Context ctx) throws MatrixException {
    return _dico.isNoInstanceTypeMappingMode(ctx);
  }

  public String getDynamicDictionaryTimeStamp(Context ctx) throws Exception {
    return _dico.getDynamicDictionaryTimeStamp(ctx);
  }

  public boolean isIRPCCustoPackage(Context ctx, String pkg, List<String> modifiablePrivateReference) throws MatrixException {
    return _dico.isIRPCCustoPackage(ctx, pkg, modifiablePrivateReference);
  }

  @Override
  public boolean isERPackageWeb(Context ctx, String pkg) throws MatrixException {
    return _dico.isERPackageWeb(ctx, pkg);
  }

  public boolean isERPackage(Context ctx, String pkg) throws MatrixException {
    return _dico.isERPackage(ctx, pkg);
  }

  @Override
  public IPLMDictionaryPublicUniqueKeyItf getUniqueKey(Context ctx, String theObject) throws MatrixException {
    IPLMDictionaryPublicUniqueKeyItf ret = null;
    IPLMDictionaryUniqueKeyItf aRet = _dico.getUniqueKey(ctx, theObject);
    if (aRet != null)
      ret = new IPLMDictionaryPublicUniqueKeyImpl(aRet);
    return ret;
  }

  public boolean isKindOfType(Context context, String type, String theCompared) throws Exception {
    return isKindOf(context, "type", type, theCompared);
  }

  public boolean isKindOfRelationClass(Context context, String rel, String theCompared) throws Exception {
    return isKindOf(context, "relationship", rel, theCompared);
  }

  public boolean isKindOfInterface(Context context, String inter, String theCompared) throws Exception {
    return isKindOf(context, "interface", inter, theCompared);
  }

  /**
   * The enforceMemory flag is passed straight to the internal JSON package lookup, and a missing
   * package gives null.
   */
  public IPLMDictionaryPublicPackageItf getPackageForJson(Context context, String packageName, boolean enforceMemory) throws MatrixException {
    IPLMDictionaryPublicPackageImpl result = null;
    IPLMDictionaryPackageItf aPackage = _dico.getPackageForJson(context, packageName, enforceMemory);
    if (aPackage != null) {
      result = new IPLMDictionaryPublicPackageImpl(aPackage);
    }
    return result;
  }

  @Override
  public IPLMDictionaryResourcesUpdater getResourcesUpdater(Context context) {
    // A new updater bound to the given context is created on each call.
    return new IPLMDictionaryResourcesUpdater(context);
  }

  // Only the "type" kind is handled; any other kind gives false
  public boolean isMayBeAggregated(Context context, String reference, String typeKindOf) {
      // A null typeKindOf makes the String switch throw a NullPointerException, which is caught
      // like lookup failures and gives false. An unknown class also gives false.
      boolean result = false;
      try {
          switch (typeKindOf) {
              case "type":
                  IPLMDictionaryClassItf aClass = _dico.getClass(context, reference);
                  if (aClass != null) {
                      result = aClass.isMayBeAggregated(context, false);
                  }
                  break;
              default:
                  result = false;
                  break;
          }
      } catch (Exception e) {
          e.printStackTrace();
          result = false;
      }
      return result;
  }

  // Only the "type" kind is handled; any other kind gives false
  public boolean isAggregated(Context context, String reference, String typeKindOf) {
      // Same dispatch and failure handling as isMayBeAggregated, asking the class whether it is
      // aggregated instead of whether it may be.
      boolean result = false;
      try {
          switch (typeKindOf) {
              case "type":
                  IPLMDictionaryClassItf aClass = _dico.getClass(context, reference);
                  if (aClass != null) {
                      result = aClass.isAggregated(context, false);
                  }
                  break;
              default:
                  result = false;
                  break;
          }
      } catch (Exception e) {
          e.printStackTrace();
          result = false;
      }
      return result;
  }
}
