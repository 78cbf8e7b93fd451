/*
 * Builds a JSON description of the data-model dictionary, one object per type, relationship,
 * interface and unique key, and hands each object to a visitor. initCaches must run first. It
 * fills the instance maps (descriptions, deprecation, mandatory flags, icons, disciplines, DMS
 * statuses, SIXW predicates, public URIs) from MQL property listings, and loads the cloud CSV
 * table. jsonify then collects the entity names of either the OOTB or the CUSTO packages and
 * resolves each one through the abstract lookups. It builds each entity's fields, optional NLS and
 * icon blocks and an Attributes block from those maps, keeps per-dictionary counts and returns the
 * visitor's done result.
 */
package com.lanvebex.iPLMDictionaryUnification;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicElementItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicEntityItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicInterfaceItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicRelationClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicUniqueKeyItf;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.framework.ui.UICache;
import com.matrixone.jsystem.util.Sys;

import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cette classe permet de génerer le dictionnaire sous forme de JSON.
 */
public abstract class IPLMDictionaryJsonifier implements IPLMDictionaryMatrixUtilities {

    /** Logger de la classe IPLMDictionaryJsonifier */
    private static Logger logger = LoggerFactory.getLogger(IPLMDictionaryJsonifier.class);

    /**
     * Prise en charge des interfaces étendant les types et relations
     * false par defaut
     */
    protected static boolean supportExtendingInterfaces = Boolean.parseBoolean(Sys.getEnv("iPLMDictionaryUnification_supportExtendingInterfaces"));

    /**
     * Keys copied from the JSON returned by getTypeIconsEncoded into an entity object. A key is
     * copied only when it is present and holds a non-empty string.
     */
    public static final String[] ICON_KEYS = {"IconSmall", "IconNormal", "IconLarge"};

    /**
     * Language codes used for every NameNLS and AuthorizedValuesNLS block. Each entity or range
     * value gets one entry per code, seven in all, in this order.
     */
    public static final Collection<String> NLS_KEYS = Arrays.asList("en", "fr", "de", "ja", "ko", "ru", "zh");

    /** Variable comportant la liste des Dictionaries sur lesquels l'exportation doit être effectuée */
    private static List<String> jsonify_nls = Arrays.asList();
    /**
     * Dictionary names for which encoded icons are added. With only CUSTO listed, OOTB entities
     * never get IconSmall, IconNormal or IconLarge. jsonify_nls above plays the same role for the
     * NLS blocks: a dictionary name absent from it skips every translation lookup for that
     * dictionary.
     */
    private static List<String> jsonify_icons = Arrays.asList("CUSTO");

    /**
     * Map des valeurs {"TRUE", "FALSE"} vers les chaines de caractères parmi {"Yes", "No"}
     */
    private static Map<String, String> _mapAnnotation = new HashMap<String, String>();
    static {
        // _mapAnnotation translates raw property values into the Yes/No wording of the output. Any
        // value other than TRUE or FALSE maps to null and the caller then omits the field, so a
        // property stored as Yes is not echoed.
        _mapAnnotation.put("TRUE", "Yes");
        _mapAnnotation.put("FALSE", "No");
    }

    /** Map du nom des packages obsolètes */
    private Map<String, Integer> _mapDeprecatedPackages = new HashMap<String, Integer>();

    /** Map du nom des types obsolètes */
    private Map<String, Integer> _mapDeprecatedTypes = new HashMap<String, Integer>();

    /** Map du nom des relations obsolètes */
    private Map<String, Integer> _mapDeprecatedRelationships = new HashMap<String, Integer>();

    /** Map du nom des interfaces obsolètes */
    private Map<String, Integer> _mapDeprecatedInterfaces = new HashMap<String, Integer>();

    /** Map du nom des attributs obsolètes */
    private Map<String, Integer> _mapDeprecatedAttributes = new HashMap<String, Integer>();

    /** Map du nom des attributs obligatoires */
    private Map<String, Integer> _mapMandatoryAttributes = new HashMap<String, Integer>();

    /** Map du nom des types descriptions */
    private Map<String, String> _mapDescriptionTypes = new HashMap<String, String>();

    /** Map du nom des relations descriptions */
    private Map<String, String> _mapDescriptionRelationships = new HashMap<String, String>();

    /** Map du nom des interfaces descriptions */
    private Map<String, String> _mapDescriptionInterfaces = new HashMap<String, String>();

    /** Map du nom des unique keys descriptions */
    private Map<String, String> _mapDescriptionUniqueKeys = new HashMap<String, String>();

    /** Map du nom des attributs descriptions */
    private Map<String, String> _mapDescriptionAttributes = new HashMap<String, String>();

    /** Map du nom des statuts de types */
    private Map<String, String> _mapDMSStatusTypes = new HashMap<String, String>();

    /** Map du nom des statuts de relations */
    private Map<String, String> _mapDMSStatusRelationships = new HashMap<String, String>();

    /** Map du nom des statuts d'interfaces */
    private Map<String, String> _mapDMSStatusInterfaces = new HashMap<String, String>();

    /** Map du nom des statuts d'unique keys */
    private Map<String, String> _mapDMSStatusUniqueKeys = new HashMap<String, String>();

    /** Map du nom des statuts d'attributs */
    private Map<String, String> _mapDMSStatusAttributes = new HashMap<String, String>();

    /** Map du nom des icônes de catalogue des types */
    private Map<String, String> _mapIconNameTypes = new HashMap<String, String>();

    /** Map du nom des icônes de catalogue des relations */
    private Map<String, String> _mapIconNameRelationships = new HashMap<String, String>();

    /** Map du nom des icônes de catalogue des interfaces */
    private Map<String, String> _mapIconNameInterfaces = new HashMap<String, String>();

    /** Map du nom des icônes de catalogue des attributs */
    private Map<String, String> _mapIconNameAttributes = new HashMap<String, String>();

    /** Map du nom des icônes 3D des types */
    private Map<String, String> _map3DIconNameTypes = new HashMap<String, String>();

    /** Map du nom des icônes 3D des relations */
    private Map<String, String> _map3DIconNameRelationships = new HashMap<String, String>();

    /** Map du nom des icônes 3D des interfaces */
    private Map<String, String> _map3DIconNameInterfaces = new HashMap<String, String>();

    /** Map du nom des icônes 3D des attributs */
    private Map<String, String> _map3DIconNameAttributes = new HashMap<String, String>();

    /** Map du nom des URI publiques des types */
    private Map<String, String> _mapPublicResourceURITypes = new HashMap<String, String>();

    /** Map du nom des URI publiques des relations */
    private Map<String, String> _mapPublicResourceURIRelationships = new HashMap<String, String>();

    /**
     * Constructeur de IPLMDictionaryJsonifier
     * 
     * @param jsonFactory la factory de JsonObjectBuilder et de JsonArrayBuilder
     */
    IPLMDictionaryJsonifier(JsonBuilderFactory jsonFactory) {
        // The factory is where every object and array of the output comes from, including the NLS
        // and range blocks. Builders made from it are filled and built once per entity.
        this.jsonFactory = jsonFactory;
    }

    /**
     * Attribute lookup shared by the type, relationship and interface describers; it asks the
     * entity with a false flag. Being protected and non-final, subclasses can override it to
     * change which attributes end up in the Attributes block.
     */
    protected List<IPLMDictionaryPublicAttributeItf> getDictionaryAttributes(IPLMDictionaryPublicEntityItf entity) throws MatrixException {
        return entity.getAttributes(context(), false);
    }

    /**
     * Name resolvers used by the jsonify loops. A null result makes the loop skip that name
     * silently and without counting it, while a MatrixException is logged with the name and aborts
     * the whole run.
     */
    protected abstract IPLMDictionaryPublicInterfaceItf getDictionaryInterface(String interfaceName) throws MatrixException;

    protected abstract IPLMDictionaryPublicRelationClassItf getDictionaryRelationship(String relationName) throws MatrixException;

    protected abstract IPLMDictionaryPublicClassItf getDictionaryType(String typeName) throws MatrixException;

    protected abstract IPLMDictionaryPublicUniqueKeyItf getDictionaryUniqueKey(String uniqueKeyName) throws MatrixException;

    /**
     * dmsStatusEnabled gates both the loading of the DMSStatus property map and the DMSStatus
     * field written on every entity and attribute.
     */
    abstract boolean dmsStatusEnabled();

    /**
     * onCloud decides whether DMSSupportedEntities.csv is loaded. Off cloud the table stays null,
     * and the Specializable and extensibility flags then come from the entity itself or from its
     * exposition.
     */
    abstract boolean onCloud();

    /**
     * Returns the encoded icons for an entity name as a JSON object. It is called for types,
     * relationships and interfaces alike; callers read only the ICON_KEYS entries and tolerate a
     * null result.
     */
    protected abstract JsonObject getTypeIconsEncoded(String src) throws MatrixException;

    /**
     * Converts the numeric exposition level into the label written under CustomerExposition. 1, 2
     * and 3 give Programmer, None and ProgrammerOnly; any other value gives Undefined, so the
     * result is never null. Programmer and ProgrammerOnly are also the two labels that make
     * DeploymentExtensible default to Yes when no CSV row decides.
     */
    private String getCustomerExposition(IPLMDictionaryPublicEntityItf itf) throws MatrixException {
        String customerExposition = null;

        switch (itf.getCustomerExposition(context())) {
            case 1:
                customerExposition = "Programmer";
                break;
            case 2:
                customerExposition = "None";
                break;
            case 3:
                customerExposition = "ProgrammerOnly";
                break;
            default:
                customerExposition = "Undefined";
                break;
        }
        return customerExposition;
    }

    /**
     * Package filter used by both package scans. A name beginning with VPLMpac/ is not exported,
     * so its property and member lines are skipped until the next package header.
     */
    private boolean canBeJsonified(String package_name) {
        return !package_name.startsWith("VPLMpac/");
    }

    /**
     * Walks up through getParent until it finds an entity that reports itself OOTB, testing the
     * entity itself first. For a chain C → B → A where only B is OOTB, C yields B, while an OOTB
     * entity yields its own name. A chain with no OOTB member yields null. The result is the key
     * of every DMSSupportedEntities lookup.
     */
    protected String getFirstOOTB(IPLMDictionaryPublicEntityItf itf) throws MatrixException {
        String firstOOTB = null;
        IPLMDictionaryPublicEntityItf current = itf;

        while (current != null) {
            if (current.isOOTB(context())) {
                firstOOTB = current.getName();
                break;
            }
            current = current.getParent(context());
        }
        return firstOOTB;
    }

    /**
     * Scans the custom packages, fills the four caller maps with entity name → package name, and
     * returns how many qualifying package flags were seen. The parser is line based and stateful.
     * A package line resets the flags, property lines may switch Specialization or Deployment on,
     * and member lines are kept only once one of them is on. Members printed before the qualifying
     * property line are therefore not collected.
     */
    protected int initMapEntitiesCUSTO(Map<String, String> mapType, Map<String, String> mapRelationship, Map<String, String> mapInterface,
            Map<String, String> mapUniqueKey) throws MatrixException {
        int _nPackages = 0;

        // Collecte des packages "CUSTO" issus des PLM Admin
        String out = mqlCommand("list package where $1 select $2 $3", false, "custom==TRUE", "property", "member");

        // A null or empty listing is logged at debug level, and the method returns 0 without
        // touching the maps.
        if (out != null && !out.isEmpty()) {
            // Parsing de la sortie Matrix
            String _currentPackage = "";
            // Each line is trimmed before matching, so the indices below count
            // whitespace-separated tokens regardless of indentation.
            StringTokenizer st = new StringTokenizer(out, "\n");
            String line = null;
            String[] parts = null;
            String field = null;
            // canJsonize starts false, so lines appearing before the first package header are
            // ignored; all three flags are reset at each package header.
            boolean canJsonize = false;
            boolean hasExtension = false;
            boolean hasSpecialization = false;

            while (st.hasMoreTokens()) {
                line = st.nextToken().trim();

                if (line.startsWith("package")) {
                    canJsonize = true;
                    hasExtension = false;
                    hasSpecialization = false;
                    // The package name is the second token: a header such as 'package MyPkg' sets
                    // _currentPackage to MyPkg.
                    _currentPackage = line.split("\\s+")[1].trim();

                    // Peut-on exporter le package ?
                    if (!canBeJsonified(_currentPackage)) {
                        canJsonize = false;
                    }
                    logger.trace("initMapEntitiesCUSTO>> Package {} - jsonified={}", _currentPackage, canJsonize);
                } else if (canJsonize && line.startsWith("property")) {
                    // Est-ce que le package est extensible ?
                    parts = line.split("\\s+");
                    // The indices expect the property name as third token and its value as fifth,
                    // as in 'property = Specialization value TRUE', where parts[2] is
                    // Specialization and parts[4] is TRUE. Both Yes and TRUE count as set.
                    field = parts[2];
                    if (field.equals("Specialization")) {
                        field = parts[4].trim();
                        if (field.equals("Yes") || field.equals("TRUE")) {
                            hasSpecialization = true;
                            // The counter grows per qualifying property, not per package, so a
                            // package with both Specialization and Deployment set adds 2.
                            _nPackages++;
                            logger.trace("initMapEntitiesCUSTO>> Package {} - specialization={}", _currentPackage, hasSpecialization);
                        }
                    } else if (field.equals("Deployment")) {
                        field = parts[4].trim();
                        if (field.equals("Yes") || field.equals("TRUE")) {
                            hasExtension = true;
                            _nPackages++;
                            logger.trace("initMapEntitiesCUSTO>> Package {} - deployment={}", _currentPackage, hasExtension);
                        }
                    }
                } else if ((hasSpecialization || hasExtension) && line.startsWith("member")) {
                    // The limit of 4 keeps the rest of the line as the name, spaces included.
                    // 'member = type My Type' gives nature type and name 'My Type'.
                    parts = line.split("\\s+", 4);
                    String nature = parts[2]; // Nature de l'élément extensibilisé
                    String name = parts[3].trim(); // Nom de l'élément extensibilisé

                    logger.trace("initMapEntitiesCUSTO>> Package {} - {} {} found", _currentPackage, nature, name);
                    // Natures other than these four are ignored. put overwrites, so a name listed
                    // in two qualifying packages keeps the package read last.
                    switch (nature) {
                        case "type":
                            mapType.put(name, _currentPackage);
                            break;
                        case "relationship":
                            mapRelationship.put(name, _currentPackage);
                            break;
                        case "interface":
                            mapInterface.put(name, _currentPackage);
                            break;
                        case "UniqueKey":
                            mapUniqueKey.put(name, _currentPackage);
                            break;
                    }
                }
            }
            logger.info("CUSTO: #Packages to process = {}", _nPackages);
        } else {
            logger.debug("initMapEntitiesCUSTO>> no results for \"list package where {} select {} {}\"", "custom==TRUE", "property", "member");
        }
        return _nPackages;
    }

    /**
     * Same line-based scan as initMapEntitiesCUSTO, over the non-custom packages. Here only the
     * CustomerExposition property matters, and a package qualifies when it reads Programmer or
     * ProgrammerOnly. Its members are then mapped to the package name in the same four caller
     * maps, and the return value counts qualifying packages.
     */
    protected int initMapEntitiesOOTB(Map<String, String> mapType, Map<String, String> mapRelationship, Map<String, String> mapInterface,
            Map<String, String> mapUniqueKey) throws MatrixException {
        int _nPackages = 0;

        // Collecte des packages "OOTB" issus des PLM Admin
        String out = mqlCommand("list package where $1 select $2 $3", false, "custom==FALSE", "property[CustomerExposition]",
                "member");

        if (out != null && !out.isEmpty()) {
            // Parsing de la sortie Matrix
            String _currentPackage = "";
            StringTokenizer st = new StringTokenizer(out, "\n");
            String line = null;
            String[] parts = null;
            String field = null;
            boolean canJsonize = false;
            boolean hasExtension = false;
            String customerExposition = null;

            while (st.hasMoreTokens()) {
                line = st.nextToken().trim();

                if (line.startsWith("package")) {
                    canJsonize = true;
                    hasExtension = false;
                    _currentPackage = line.split("\\s+")[1].trim();

                    // Peut-on exporter le package ?
                    if (!canBeJsonified(_currentPackage)) {
                        canJsonize = false;
                    }
                    logger.trace("initMapEntitiesOOTB>> Package {} - jsonified={}", _currentPackage, canJsonize);
                } else if (canJsonize && line.startsWith("property")) {
                    // Est-ce que le package est accessible ?
                    parts = line.split("\\s+");
                    field = parts[2];
                    // Any other exposition value, such as None, leaves hasExtension false, and
                    // that package's members are skipped.
                    if (field.equals("CustomerExposition")) {
                        customerExposition = parts[4].trim();
                        if (customerExposition.equals("Programmer") || customerExposition.equals("ProgrammerOnly")) {
                            hasExtension = true;
                            _nPackages++;
                            logger.trace("initMapEntitiesCUSTO>> Package {} - customer exposition={}", _currentPackage, hasExtension);
                        }
                    }
                } else if (hasExtension && line.startsWith("member")) {
                    parts = line.split("\\s+", 4);
                    String nature = parts[2]; // Nature de l'élément extensibilisé
                    String name = parts[3].trim(); // Nom de l'élément extensibilisé

                    logger.trace("initMapEntitiesOOTB>> Package {} - {} {} found", _currentPackage, nature, name);
                    switch (nature) {
                        case "type":
                            mapType.put(name, _currentPackage);
                            break;
                        case "relationship":
                            mapRelationship.put(name, _currentPackage);
                            break;
                        case "interface":
                            mapInterface.put(name, _currentPackage);
                            break;
                        case "UniqueKey":
                            mapUniqueKey.put(name, _currentPackage);
                            break;
                    }
                }
            }
            logger.info("OOTB: #Packages to process = " + _nPackages);
        } else {
            logger.debug("initMapEntitiesOOTB>> no results for \"list package where {} select {} {}\"", "custom==FALSE",
                    "property[CustomerExposition]", "member");
        }
        return _nPackages;
    }

    /**
     * Initialisation de la map "mandatory"
     * 
     * @param propertyName le nom de la propriété.
     * @throws MatrixException
     */
    private void initMapMandatory(String propertyName) throws MatrixException {
        // Fills _mapMandatoryAttributes from a property listing. Only rows whose third token is
        // att are read; the object name before the word value is the key, and the entry is kept
        // when the text after it is Yes or TRUE. For a row such as 'Mandatory on att Part.Weight
        // value TRUE', parts[3] is 'Part.Weight value TRUE'. Splitting that on value gives
        // Part.Weight and TRUE, so Part.Weight is stored with 1.
        logger.info("... Initializing map for '{}'", propertyName);

        Map<String, Integer> _mapMandatory = null;
        String out = mqlCommand("list property name $1", false, propertyName);

        if (out != null && !out.isEmpty()) {
            // Parsing de la sortie Matrix
            String[] parts = null;
            final Pattern patternVALUE = Pattern.compile("value");
            StringTokenizer st = new StringTokenizer(out, "\n");
            String line = null;
            String type = null;
            String value = null;

            while (st.hasMoreTokens()) {
                line = st.nextToken().trim();
                parts = line.split("\\s+", 4);
                type = parts[2];
                switch (type) {
                    case "att":
                        _mapMandatory = _mapMandatoryAttributes;
                        // Recuperation de la valeur de la propriété
                        parts = patternVALUE.split(parts[3].trim());
                        value = parts[1].trim();
                        if ((value.equals("Yes") || value.equals("TRUE")) && _mapMandatory != null) {
                            value = parts[0].trim();
                            logger.trace("initMapMandatory>> {} {} is mandatory", type, value);
                            _mapMandatory.put(value, 1);
                        }
                        break;
                    case "package":
                    case "type":
                    case "relationship":
                    case "interface":
                    case "UniqueKey":
                    default:
                        // Every other admin kind clears the target map, so nothing is recorded for
                        // that row.
                        _mapMandatory = null;
                        break;
                }
            }
            logger.info("... Initializing map for '{}' done", propertyName);
        } else {
            logger.debug("initMapMandatory>> No results for \"list property name {}\"", propertyName);
        }
    }

    /**
     * Initialisation de la map "deprecated"
     * 
     * @param propertyName le nom de la propriété.
     * @throws MatrixException
     */
    private void initMapDeprecated(String propertyName) throws MatrixException {
        // Uses the same row format as initMapMandatory, but the third token selects one of five
        // deprecation maps: package, type, relationship, interface or att. UniqueKey and unknown
        // kinds are skipped with continue before the value is parsed. initCaches calls this twice,
        // for IPML.Deprecated and Deprecated, and both runs add to the same maps, so an object
        // flagged under either name counts as deprecated.
        logger.info("... Initializing map for '{}'", propertyName);

        Map<String, Integer> _mapDeprecated = null;
        String out = mqlCommand("list property name $1", false, propertyName);

        if (out != null && !out.isEmpty()) {
            // Parsing de la sortie Matrix
            String[] parts = null;
            final Pattern patternVALUE = Pattern.compile("value");
            StringTokenizer st = new StringTokenizer(out, "\n");
            String line = null;
            String type = null;
            String value = null;

            while (st.hasMoreTokens()) {
                line = st.nextToken().trim();
                parts = line.split("\\s+", 4);
                type = parts[2];
                switch (type) {
                    case "package":
                        _mapDeprecated = _mapDeprecatedPackages;
                        break;
                    case "type":
                        _mapDeprecated = _mapDeprecatedTypes;
                        break;
                    case "relationship":
                        _mapDeprecated = _mapDeprecatedRelationships;
                        break;
                    case "interface":
                        _mapDeprecated = _mapDeprecatedInterfaces;
                        break;
                    case "att":
                        _mapDeprecated = _mapDeprecatedAttributes;
                        break;
                    case "UniqueKey":
                    default:
                        continue;
                }

                // Recuperation de la valeur de la propriété
                parts = patternVALUE.split(parts[3].trim());
                value = parts[1].trim();
                // The stored 1 is only a marker: readers test get(key) != null. A Yes or TRUE row
                // marks the object; other values leave it unmarked.
                if ((value.equals("Yes") || value.equals("TRUE")) && _mapDeprecated != null) {
                    value = parts[0].trim();
                    logger.trace("initMapDeprecated>> {} {} is deprecated", type, value);
                    _mapDeprecated.put(value, 1);
                }
            }
            logger.info("... Initializing map for '{}' done", propertyName);
        } else {
            logger.debug("initMapDeprecated>> No results for \"list property name {}\"", propertyName);
        }
    }

    /* SIXW Attributes */
    private Map<String, String> _mapSIXWAttributes = new HashMap<String, String>();

    /**
     * Initialisation de la map SIXW.
     * 
     * @param propertyName le nom de la propriété SIXW.
     * @throws MatrixException
     */
    private void initMapSIXW(String propertyName) throws MatrixException {
        // For attribute rows only, keeps the text after the word value as the SIXW predicate of
        // the attribute named before it. jsonifyAttr later writes it as SixWPredicate, looked up
        // under the owner-qualified attribute key.
        logger.info("... Initializing map for '{}'", propertyName);

        String out = mqlCommand("list property name $1", false, propertyName);

        if (out != null && !out.isEmpty()) {
            // Parsing de la sortie Matrix
            String[] parts = null;
            final Pattern patternVALUE = Pattern.compile("value");
            StringTokenizer st = new StringTokenizer(out, "\n");
            String line = null;
            String type = null;
            String value = null;

            while (st.hasMoreTokens()) {
                line = st.nextToken().trim();
                parts = line.split("\\s+", 4);
                type = parts[2];
                if (!type.equals("att")) {
                    continue;
                }

                // Recuperation de la valeur de la propriété
                parts = patternVALUE.split(parts[3].trim());
                // Requiring exactly two pieces means the remainder held the word value exactly
                // once; any other row is skipped instead of being split wrongly.
                if (parts.length == 2) {
                    value = parts[0].trim();
                    String sixw_predicate = parts[1].trim();

                    logger.trace("initMapSIXW>> SIXW predicate for attribute {} is {}", value, sixw_predicate);
                    _mapSIXWAttributes.put(value, sixw_predicate);
                }
            }
            logger.info("... Initializing map for '{}' done", propertyName);
        } else {
            logger.debug("initMapPublicResourceURI>> No results for MQL query 'list property name {}'", propertyName);
        }
    }

    /**
     * Initialisation de la map des URI publiques
     * 
     * @throws MatrixException
     */
    private void initMapPublicResourceURI() throws MatrixException {
        // Reads PublicResourceURI rows for types and relationships only, each into its own map;
        // interface, attribute and other rows are skipped. The text after value is stored as is
        // and copied into the PublicResourceURI field by jsonifyType and jsonifyRelationship.
        logger.info("... Initializing map for 'PublicResourceURI' on Types");

        Map<String, String> _mapPublicResourceURI = null;
        String out = mqlCommand("list property name $1", false, "PublicResourceURI");

        if (out != null && !out.isEmpty()) {
            // Parsing de la sortie Matrix
            String[] parts = null;
            final Pattern patternVALUE = Pattern.compile("value");
            StringTokenizer st = new StringTokenizer(out, "\n");
            String line = null;
            String type = null;
            String value = null;

            while (st.hasMoreTokens()) {
                line = st.nextToken().trim();
                parts = line.split("\\s+", 4);
                type = parts[2];
                switch (type) {
                    case "type":
                        _mapPublicResourceURI = _mapPublicResourceURITypes;
                        break;
                    case "relationship":
                        _mapPublicResourceURI = _mapPublicResourceURIRelationships;
                        break;
                    case "interface":
                    case "att":
                    default:
                        continue;
                }

                // Recuperation de l'URI
                parts = patternVALUE.split(parts[3].trim());
                if (parts.length == 2 && _mapPublicResourceURI != null) {
                    value = parts[0].trim();
                    String publicResourceURI = parts[1].trim();

                    logger.trace("initMapPublicResourceURI>> public resource URI for {} {} is {}", type, value, publicResourceURI);
                    _mapPublicResourceURI.put(value, publicResourceURI);
                }
            }
            logger.info("... Initializing map for 'PublicResourceURI' on Types done");
        } else {
            logger.debug("initMapPublicResourceURI>> No results for MQL query 'list property name PublicResourceURI'");
        }
    }

    /**
     * Initialisation de la map "icones".
     * 
     * @param propertyName le nom de la propriété.
     * @throws MatrixException
     */
    private void initMapIconName(String propertyName) throws MatrixException {
        // Sorts IPML.IconName rows by kind into four icon-name maps. Besides feeding the IconName
        // field, the type, relationship and interface maps decide whether encoded icons are
        // fetched at all. The jsonify loops call getTypeIconsEncoded only for names present here.
        logger.info("... Initializing map for '{}'", propertyName);

        Map<String, String> _mapIconName = null;
        String out = mqlCommand("list property name $1", false, propertyName);

        if (out != null && !out.isEmpty()) {
            // Parsing de la sortie Matrix
            String[] parts = null;
            final Pattern patternVALUE = Pattern.compile("value");
            StringTokenizer st = new StringTokenizer(out, "\n");
            String line = null;
            String type = null;
            String value = null;

            while (st.hasMoreTokens()) {
                line = st.nextToken().trim();
                parts = line.split("\\s+", 4);
                type = parts[2];
                switch (type) {
                    case "type":
                        _mapIconName = _mapIconNameTypes;
                        break;
                    case "relationship":
                        _mapIconName = _mapIconNameRelationships;
                        break;
                    case "interface":
                        _mapIconName = _mapIconNameInterfaces;
                        break;
                    case "att":
                        _mapIconName = _mapIconNameAttributes;
                        break;
                    case "UniqueKey":
                    default:
                        continue;
                }

                // Recuperation de la valeur de la propriété
                parts = patternVALUE.split(parts[3].trim());
                if (parts.length == 2 && _mapIconName != null) {
                    value = parts[0].trim();
                    String iconName = parts[1].trim();

                    logger.trace("initMapPublicResourceURI>> Icon name for {} {} is {}", type, value, iconName);
                    _mapIconName.put(value, iconName);
                }
            }
            logger.info("... Initializing map for '{}' done", propertyName);
        } else {
            logger.debug("initMapIconName>> No results for \"list property name {}\"", propertyName);
        }
    }

    /**
     * Initialisation de la map "3D icones".
     * 
     * @param propertyName le nom de la propriété.
     * @throws MatrixException
     */
    private void initMap3DIconName(String propertyName) throws MatrixException {
        // Uses the same row parsing as initMapIconName, here for the 3D icon names, which end up
        // in the 3DIconName field.
        logger.info("... Initializing map for '{}'", propertyName);

        Map<String, String> _mapIconName = null;
        String out = mqlCommand("list property name $1", false, propertyName);

        if (out != null && !out.isEmpty()) {
            // Parsing de la sortie Matrix
            String[] parts = null;
            final Pattern patternVALUE = Pattern.compile("value");
            StringTokenizer st = new StringTokenizer(out, "\n");
            String line = null;
            String type = null;
            String value = null;

            while (st.hasMoreTokens()) {
                line = st.nextToken().trim();
                parts = line.split("\\s+", 4);

                type = parts[2];
                switch (type) {
                    case "type":
                        _mapIconName = _map3DIconNameTypes;
                        break;
                    case "relationship":
                        _mapIconName = _map3DIconNameRelationships;
                        break;
                    case "interface":
                        _mapIconName = _map3DIconNameInterfaces;
                        break;
                    case "att":
                        _mapIconName = _map3DIconNameAttributes;
                        break;
                    case "UniqueKey":
                    default:
                        continue;
                }

                // Recuperation de la valeur de la propriété
                parts = patternVALUE.split(parts[3].trim());
                if (parts.length == 2 && _mapIconName != null) {
                    value = parts[1].trim();
                    String key = parts[0].trim();

                    logger.trace("initMap3DIconName>> 3D icon name for {} {} is {}", type, key, value);
                    _mapIconName.put(key, value);
                }
            }
            logger.info("... Initializing map for '{}' done", propertyName);
        } else {
            logger.trace("initMap3DIconName>> No results for 'list property name {}'", propertyName);
        }
    }

    /**
     * Initialisation de la map des descriptions.
     * 
     * @param kind le type d'objets {type, relationship, interface, attribute}.
     * @param mqlPattern le pattern utilisé pour la recherche de descriptions.
     * @throws MatrixException
     */
    private void initMapDescription(String kind, String mqlPattern) throws MatrixException {
        // Chooses the target map and the word that opens each entity block in the listing: type
        // blocks start with business, the other kinds with their own name. An unknown kind returns
        // before any query is run.
        Map<String, String> _mapDescription = null;
        String sepToken = null;
        String token = null;

        switch (kind) {
            case "type":
                _mapDescription = _mapDescriptionTypes;
                sepToken = "business";
                break;
            case "relationship":
                _mapDescription = _mapDescriptionRelationships;
                sepToken = "relationship";
                break;
            case "interface":
                _mapDescription = _mapDescriptionInterfaces;
                sepToken = "interface";
                break;
            case "attribute":
                _mapDescription = _mapDescriptionAttributes;
                sepToken = "attribute";
                break;
            default:
                return;
        }

        logger.info("... Initializing map for '{}s' description", kind);
        // The listing alternates a header line naming the entity with a description line. For
        // example, 'business type MyType' followed by 'description = A part' stores MyType → 'A
        // part'.
        String out = mqlCommand("list $1 $2 select $3", false, kind, mqlPattern, "description");

        if (out != null && !out.isEmpty()) {
            // Parsing de la sortie Matrix
            String[] parts = null;
            StringTokenizer st = new StringTokenizer(out, "\n");
            String line = null;
            String description = null;
            String key = null;

            while (st.hasMoreTokens()) {
                line = st.nextToken().trim();
                // key holds the entity of the current block. A header with three or more tokens
                // sets it to everything after the second token, while a shorter header leaves it
                // unchanged.
                if (line.startsWith(sepToken)) {
                    parts = line.split("\\s+", 3);
                    if (parts.length == 3) {
                        key = parts[2].trim();
                    }
                } else if (line.startsWith("description =") && (key != null)) {
                    parts = line.split("=", 2);
                    if (parts.length == 2) {
                        description = parts[1].trim();
                        // Empty descriptions are not stored, so the Description field is omitted
                        // instead of being written empty.
                        if (!description.isEmpty()) {
                            logger.trace("initMapDescription>> Description for {} {} is {}", kind, key, description);
                            _mapDescription.put(key, description);
                        }
                    }
                    key = null; // Indique que le bloc de la description courante a été terminé
                } else {
                    // Any other line also clears key, so a description is attached only when its
                    // line directly follows the header of its entity.
                    key = null;
                }
            }
            logger.info("... Initializing map for '{}s' description done", kind);
        } else {
            logger.trace("initMapDescription>> No results for 'list {} {} select {}", kind, mqlPattern, "description");
        }

    }

    /** Initialisation de la map des statuts DMS. */
    private void initMapDMSStatus() throws MatrixException {
        // Does nothing when DMS statuses are disabled, which leaves the five status maps empty;
        // the describers check the same flag before reading them.
        if (!dmsStatusEnabled()) {
            return;
        }
        logger.info("... Initializing map for DMSStatus");

        String out = mqlCommand("list property name $1", false, "DMSStatus");
        if (out != null && !out.isEmpty()) {
            final Pattern patternVALUE = Pattern.compile("value");
            StringTokenizer st = new StringTokenizer(out, "\n");
            String[] parts = null;
            String fields[] = null;
            String line = null;
            String attType = null;
            String status = null;
            String dmsStatus = null;

            while (st.hasMoreTokens()) {
                // Here the whole untrimmed line is split on value. For 'DMSStatus on type MyType
                // value Released', parts[0] is 'DMSStatus on type MyType ' and parts[1] gives
                // Released. The whitespace split of parts[0] then yields the kind as third token
                // and the name as fourth.
                line = st.nextToken();
                parts = patternVALUE.split(line);
                status = parts[1].trim();

                // Recuperation du type d'administration et de son nom
                fields = parts[0].split("\\s+");
                attType = fields[2];
                dmsStatus = fields[3].trim();

                logger.trace("initMapDMSStatus>> DMS status for {} {} is {}", attType, dmsStatus, status);
                // Rows of other kinds fall through the switch and are ignored. The unique-key case
                // matches the lowercase word uniquekey.
                switch (attType) {
                    case "type":
                        _mapDMSStatusTypes.put(dmsStatus, status);
                        break;
                    case "relationship":
                        _mapDMSStatusRelationships.put(dmsStatus, status);
                        break;
                    case "interface":
                        _mapDMSStatusInterfaces.put(dmsStatus, status);
                        break;
                    case "att":
                        _mapDMSStatusAttributes.put(dmsStatus, status);
                        break;
                    case "uniquekey":
                        _mapDMSStatusUniqueKeys.put(dmsStatus, status);
                        break;
                }
            }
            logger.info("... Initializing map for DMSStatus done");
        } else {
            logger.trace("initMapDMSStatus>> no results for \"list property name {}\"", "DMSStatus");
        }
    }

    /*
     * DMSSupportedEntities.csv : <package>,<OOTB admin>,<OOTB name>,<Specializable>,<CustomerExtensible>,<DeploymentExtensible>
     */
    private Map<String, Map<String, String>> _mapDMSSupportedEntities = null;

    /**
     * Loads the classpath resource DMSSupportedEntities.csv once, and only on cloud; a later call
     * finds the map non-null and returns. MatrixException is thrown when the resource is missing,
     * when it has no header line, or when a data line does not split into exactly six
     * comma-separated fields.
     */
    private void initMapDMSSupportedEntities() throws MatrixException {
        if (_mapDMSSupportedEntities == null && onCloud()) {
            InputStream is = this.getClass().getResourceAsStream("/DMSSupportedEntities.csv");
            if (is == null) {
                throw new MatrixException("<<initMapDMSSupportedEntities>>: >>ERROR<< Unable to find this file: DMSSupportedEntities.csv \n");
            }
            // The map is assigned before parsing. If parsing throws, the partly filled map
            // remains, and later calls will not reload it.
            _mapDMSSupportedEntities = new HashMap<>();

            Scanner scan = null;
            String line = null;
            String[] parts = null;

            try {
                Map<String, String> attributes = null;
                int numLine = 0;

                scan = new Scanner(is);

                // Ignorer la premiere ligne (en-tête)
                if (scan.hasNextLine()) {
                    line = scan.nextLine();
                    numLine++;
                } else {
                    throw new MatrixException("initMapDMSSupportedEntities: Cannot read DMSSupportedEntities this file: DMSSupportedEntities.csv");
                }

                while (scan.hasNextLine()) {
                    line = scan.nextLine();
                    numLine++;
                    // String.split drops trailing empty strings, so a line whose last column is
                    // empty yields fewer than six parts and is rejected.
                    parts = line.split(",");
                    if (parts.length != 6) {
                        throw new MatrixException(
                                "<<initMapDMSSupportedEntities>>: >>ERROR<< Invalid format for DMSSupportedEntities.csv at line '" + numLine + ".");
                    }
                    attributes = new HashMap<>();
                    // Each row is keyed by its third column, the OOTB entity name, untrimmed; the
                    // other columns are trimmed and stored under the fixed keys read by
                    // readFromDMSSupportedEntities. A repeated name keeps the last row.
                    attributes.put("Package", parts[0].trim());
                    attributes.put("AdminType", parts[1].trim());
                    attributes.put("Specializable", parts[3].trim());
                    attributes.put("CustomerExtensible", parts[4].trim());
                    attributes.put("DeploymentExtensible", parts[5].trim());
                    _mapDMSSupportedEntities.put(parts[2], attributes);
                }
            } finally {
                if (scan != null) {
                    scan.close();
                }
            }
        }
    }

    /**
     * Lecture d'un statut depuis la map "DMSSupportedEntities"
     */
    private String readFromDMSSupportedEntities(String entity, String key, String attribute) throws MatrixException {
        // Returns null when the table was never loaded, as off cloud, which tells callers to fall
        // back to the entity's own flag. When the table is loaded, a key absent from it, or
        // registered under another admin type (Type, Relation, Interface), yields No. A matching
        // row must hold exactly Yes or No; anything else throws, naming the nature, name, property
        // and value. A null key, as for an entity without OOTB ancestor, finds no row and gives
        // No.
        String value = null;
        if (_mapDMSSupportedEntities != null) {
            Map<String, String> attributes = _mapDMSSupportedEntities.get(key);

            if (attributes != null && attributes.get("AdminType").equals(entity)) {
                value = attributes.get(attribute);

                if (value == null || (!value.equals("Yes") && !value.equals("No"))) {
                    String msgErr = "<<readFromDMSSupportedEntities>>: >>ERROR<< Invalid value for DMSSupportedEntities \n";
                    msgErr += "<<readFromDMSSupportedEntities>>: >>ERROR<< ... Entity nature  = '" + entity + "'\n";
                    msgErr += "<<readFromDMSSupportedEntities>>: >>ERROR<< ... Entity name    = '" + key + "'\n";
                    msgErr += "<<readFromDMSSupportedEntities>>: >>ERROR<< ... Property name  = '" + attribute + "'\n";
                    msgErr += "<<readFromDMSSupportedEntities>>: >>ERROR<< ... Property value = '" + value + "'\n";
                    throw new MatrixException(msgErr);
                }
            } else {
                value = "No";
            }
        }
        return value;
    }

    /** Map du nom des disciplines. */
    private Map<String, String> _mapDisciplineTypes = new HashMap<String, String>();

    /** Map du nom des disciplines. */
    private Map<String, String> _mapDisciplineRelationships = new HashMap<String, String>();

    /** Map du nom des disciplines. */
    private Map<String, String> _mapDisciplineInterfaces = new HashMap<String, String>();

    /**
     * Parses Discipline rows the same way as the DMSStatus rows, into three maps for types,
     * relationships and interfaces. The raw value is kept. The describers later pass it through
     * _mapAnnotation, and jsonifyInterface also compares it with TRUE for the Typing field.
     */
    private void initMapDiscipline() throws MatrixException {
        logger.info("... Initializing map for Discipline");

        String out = mqlCommand("list property name $1", false, "Discipline");
        if (out != null && !out.isEmpty()) {
            final Pattern patternVALUE = Pattern.compile("value");
            StringTokenizer st = new StringTokenizer(out, "\n");
            String[] parts = null;
            String fields[] = null;
            String line = null;
            String attType = null;
            String status = null;
            String dmsStatus = null;

            while (st.hasMoreTokens()) {
                line = st.nextToken();
                parts = patternVALUE.split(line);
                status = parts[1].trim();

                // Recuperation du type d'administration et de son nom
                fields = parts[0].split("\\s+");
                attType = fields[2];
                dmsStatus = fields[3].trim();

                logger.trace("initMapDiscipline>> Discipline for {} {} is {}", attType, dmsStatus, status);
                switch (attType) {
                    case "type":
                        _mapDisciplineTypes.put(dmsStatus, status);
                        break;
                    case "relationship":
                        _mapDisciplineRelationships.put(dmsStatus, status);
                        break;
                    case "interface":
                        _mapDisciplineInterfaces.put(dmsStatus, status);
                        break;
                }
            }
            logger.info("... Initializing map for Discipline done");
        } else {
            logger.debug("initMapDiscipline>> No results for \"list property name {}\"", "Discipline");
        }
    }

    private final JsonBuilderFactory jsonFactory;

    /**
     * Jsonification d'un attribut
     * 
     * @param attrsBuilder le JsObjectBuilder à remplir
     * @param a l'attribut à jsonifier
     * @param _package le nom du package contenant l'attribut.
     * @param elementType le type de l'entité porteuse de l'attribut(Type, Relationship, ...).
     * @param elementName le nom de l'entité porteuse de l'attribut.
     * @param dictionary le nom du dictionnaire (OOTB, CUSTO).
     */
    private void jsonifyAttr(final JsonObjectBuilder attrsBuilder, IPLMDictionaryPublicAttributeItf a, String _package, String elementType,
            String elementName, String dictionary) throws MatrixException {
        // Writes one attribute's fields into attrsBuilder. Cache lookups use an owner-qualified
        // key: with owner Part and name Weight the key is Part.Weight, and with no owner it is
        // just Weight. The Owner field falls back to the name of the carrying entity when the
        // attribute reports no owner.
        boolean isBasicAttribute = false;
        boolean b = false;
        int n = 0;
        String s = "";
        String result = null;

        String key = a.getName();
        attrsBuilder.add("Name", key == null ? s : key);
        attrsBuilder.add("Nature", "Attribute");
        String owner = a.getOwner(context());
        // Key calculée pour l'attributaires des map
        String ownerAttr = null;
        if (owner == null || owner.isEmpty()) {
            owner = s;
        } else {
            ownerAttr = owner;
            key = ownerAttr + "." + key;
        }
        if ((owner == null || owner.isEmpty())) {
            attrsBuilder.add("Owner", elementName);
        } else {
            attrsBuilder.add("Owner", owner);
        }
        attrsBuilder.add("ownerNature", elementType);

        result = _mapDescriptionAttributes.get(key);
        if (result != null && !result.isEmpty()) {
            attrsBuilder.add("Description", result);
        }

        // Statut DMS
        if (dmsStatusEnabled()) {
            result = _mapDMSStatusAttributes.get(key);
            if (result != null && !result.isEmpty()) {
                attrsBuilder.add("DMSStatus", result);
            }
        }

        String primitive = a.getPrimitive(context());
        // Date primitives have their authorized values and default converted by
        // convertM1DateToSeconds before output. MaxLength is written only for String primitives,
        // compared case-insensitively.
        boolean isDate = primitive.equals("Date");
        attrsBuilder.add("Type", primitive == null ? s : primitive);
        if (primitive.equalsIgnoreCase("String"))
            attrsBuilder.add("MaxLength", Integer.toString(a.getMaxLength(context())));
        attrsBuilder.add("HasDefault", a.hasDefault(context()) ? "Yes" : "No");

        // Basic?
        if ((isBasicAttribute = a.isBasicAttribute())) {
            attrsBuilder.add("Basic", "Yes");
        }

        // Deprecated?
        b = (_mapDeprecatedAttributes.get(key) != null) ? true : false;
        if (b) {
            attrsBuilder.add("Deprecated", "Yes");
        }

        // Mandatory?
        b = (_mapMandatoryAttributes.get(key) != null) ? true : false;
        // Mandatory is always written, as Yes or No, whereas Deprecated and Basic appear only when
        // set.
        attrsBuilder.add("Mandatory", b ? "Yes" : "No");

        // Local attribute?
        attrsBuilder.add("Local", a.isLocalAttribute(context()) ? "Yes" : "No");

        // icon name ?
        result = _mapIconNameAttributes.get(key);
        if (result != null && !result.isEmpty()) {
            attrsBuilder.add("IconName", result);
        }

        // 3D icon name ?
        result = _map3DIconNameAttributes.get(key);
        if (result != null && !result.isEmpty()) {
            attrsBuilder.add("3DIconName", result);
        }

        // Reset on cloning
        attrsBuilder.add("ResetOnClone", a.isResetOnCloning(context()) ? "Yes" : "No");

        // Reset on revision
        attrsBuilder.add("ResetOnRevision", a.isResetOnRevision(context()) ? "Yes" : "No");

        // Reset on fork
        b = false;
        // ResetOnFork comes from a raw property: only the exact value Yes gives Yes, and a missing
        // property gives No.
        result = a.getPropertyValue(context(), "ResetOnFork");
        if (result != null) {
            b = result.equals("Yes") ? true : false;
        }
        attrsBuilder.add("ResetOnFork", b ? "Yes" : "No");

        // Multi-valuated?
        attrsBuilder.add("MultiValuated", a.isMultiValuated(context()) ? "Yes" : "No");

        // Multi-line?
        attrsBuilder.add("MultiLine", a.isMultiline(context()) ? "Yes" : "No");

        // Protection non renseignee dans le dictionnaire CUSTO: "Free"
        s = IPLMDictionaryAccessUtil.IPLMDictionaryProtection.fromInt(a.getProtection(context())).toString();
        // An UNDEFINED protection is written as Free only in the CUSTO dictionary; OOTB keeps
        // UNDEFINED.
        if (s.equalsIgnoreCase("UNDEFINED") && dictionary.equals("CUSTO")) {
            s = "Free";
        }

        attrsBuilder.add("Protection", s == null ? "" : s);

        // Authorized values (aka ranges)
        List<String> authorizedValues = a.getAuthorizedValues(context());
        // HasRangeDefined is always written. AuthorizedValues follows only when the list is
        // non-empty, in the order returned.
        b = (authorizedValues != null && !authorizedValues.isEmpty()) ? true : false;
        attrsBuilder.add("HasRangeDefined", b ? "Yes" : "No");
        if (b) {
            JsonArrayBuilder jsonAuthorizedValues = jsonFactory.createArrayBuilder();

            for (String authorizedValue : authorizedValues) {
                // Each authorized value of a Date attribute is converted the same way as the
                // default, so ranges and default share one format.
                jsonAuthorizedValues.add(isDate ? convertM1DateToSeconds(authorizedValue) : authorizedValue);
            }
            attrsBuilder.add("AuthorizedValues", jsonAuthorizedValues);
        }

        // Default value
        s = a.getDefaultValue(context());
        if (isDate)
            s = convertM1DateToSeconds(s);

        // A default that is null or empty after the date conversion is omitted.
        if (s != null && !s.isEmpty()) {
            attrsBuilder.add("Default", s);
        }

        /*
         * La dimension la magnitude et l'unité de manipulation sont des informations ayant un sens lorsque le type de
         * l'attribut est numérique ("Double")
         */
        if (primitive.equals("Double")) {
            // Le nom de la dimension:
            s = a.getDimension(context());
            // HasMagnitude is Yes only for a Double attribute with a non-empty dimension;
            // Dimension and, if set, ManipulationUnit then follow. Non-Double attributes get none
            // of these three fields.
            b = (s != null && !s.isEmpty()) ? true : false;
            attrsBuilder.add("HasMagnitude", b ? "Yes" : "No");

            if (b) {
                attrsBuilder.add("Dimension", s == null ? "" : s);

                // L'unité de manipulation
                s = a.getPreferredUnit(context());
                if (s != null && !s.isEmpty()) {
                    attrsBuilder.add("ManipulationUnit", s);
                }
            }
        }

        // UIAccess?
        s = a.getUIAccess(context());
        if (s != null && !s.isEmpty()) {
            attrsBuilder.add("UIAccess", s);
        }

        // SIXW_PREDICATE
        s = _mapSIXWAttributes.get(key);
        // SixWPredicate comes from the IPML.SIXW cache, read with the same owner-qualified key as
        // the other caches.
        if (s != null && !s.isEmpty()) {
            attrsBuilder.add("SixWPredicate", s);
        }

        // Indexation?
        if (!isBasicAttribute) {
            // Indexation is read from the attribute's own property first, and from the admin
            // property IPML.Indexation only when that is empty. The value is then mapped through
            // _mapAnnotation, so only TRUE or FALSE produce a field (Yes or No).
            s = a.getPropertyValue(context(), "Indexation");
            if (s == null || s.isEmpty()) {
                // Recuperer la valeur INDEXATION depuis la PLM Admin
                s = getPropertyValueFromAdmin("Attribute", key, "IPML.Indexation");
            }

            if (s != null && !s.isEmpty()) {
                // Traduire cette valeur
                result = _mapAnnotation.get(s);
                if (result != null) {
                    attrsBuilder.add("Indexation", result);
                }
            }
        }

        // V6Exportable?
        if (!isBasicAttribute) {
            // V6Exportable follows the same order: own property, then IPML.V6Exportable from the
            // admin definition, then the TRUE/FALSE translation.
            s = a.getPropertyValue(context(), "V6Exportable");
            if (s == null || s.isEmpty()) {
                // Recuperer la valeur V6EXPORTABLE depuis la PLM Admin
                s = getPropertyValueFromAdmin("Attribute", key, "IPML.V6Exportable");
            }

            if (s != null && !s.isEmpty()) {
                // Traduire cette valeur
                result = _mapAnnotation.get(s);
                if (result != null) {
                    attrsBuilder.add("V6Exportable", result);
                }
            }
        }

        // 3dxml Exposed?
        s = a.getPropertyValue(context(), "3DXMLExposed");
        // 3DXMLExposed has no admin fallback and applies to basic attributes too.
        if (s != null && !s.isEmpty()) {
            // Traduire cette valeur
            result = _mapAnnotation.get(s);
            if (result != null) {
                attrsBuilder.add("3DXMLExposed", result);
            }
        }
    }

    /**
     * Génere le JsObjectBuilder des attributs en parametre.
     * 
     * @param entitiesBuilder le JsObjectBuilder à remplir.
     * @param attributes la liste d'attributs à jsonifier.
     * @return le nombre d'attributs jsonifié.
     * @throws MatrixException
     */
    private int jsonifyAttrs(final JsonObjectBuilder entitiesBuilder, List<IPLMDictionaryPublicAttributeItf> attributes, String _package,
            String elementType, String elementName, String dictionary) throws MatrixException {
        // Builds one object per attribute with jsonifyAttr, adds the optional NLS blocks, and
        // nests them all under Attributes in the entity builder, keyed by plain attribute name.
        // Returns how many attributes were processed.
        int numAttributes = 0;

        JsonObjectBuilder attributesBuilder = jsonFactory.createObjectBuilder();
        for (IPLMDictionaryPublicAttributeItf a : attributes) {
            JsonObjectBuilder attrBuilder = jsonFactory.createObjectBuilder();

            jsonifyAttr(attrBuilder, a, _package, elementType, elementName, dictionary);

            // ----------------------------------------
            // Traduction NLS de l'attribut
            // ----------------------------------------
            boolean isLocalAttribute = a.isLocalAttribute(context());
            String owner = a.getOwner(context());
            // The NLS key is owner-qualified only for local attributes with an owner. The cache
            // key in jsonifyAttr differs: it is qualified whenever an owner is set.
            String attributeKey = (isLocalAttribute && (owner != null && !owner.isEmpty())) ? (owner + "." + a.getName()) : a.getName();

            // NameNLS is built only when this dictionary is listed in jsonify_nls; it maps each
            // NLS_KEYS code to the attribute label.
            if (jsonify_nls.contains(dictionary)) {
                try {
                    logger.trace("jsonifyAttrs>> NLS extraction for {} started", a.getName());

                    JsonObjectBuilder nlsBuilder = this.jsonFactory.createObjectBuilder();
                    for (String nls : IPLMDictionaryJsonifier.NLS_KEYS) {
                        String i18nKey = EnoviaResourceBundle.getAttributeI18NString(context(), attributeKey, nls);
                        // A result still starting with emxFramework. is treated as an untranslated
                        // key and replaced by the attribute name, so every language entry holds a
                        // usable label.
                        if (i18nKey.startsWith("emxFramework.")) {
                            i18nKey = a.getName();
                        }
                        nlsBuilder.add(nls, i18nKey);
                    }
                    attrBuilder.add("NameNLS", nlsBuilder);
                } catch (Exception e) {
                    logger.error("jsonifyAttrs>> NLS extraction for {} failed", a.getName(), e);
                    // The failure is logged with the attribute name and rethrown, which aborts the
                    // entity and the whole run.
                    throw e;
                } finally {
                    logger.trace("jsonifyAttrs>> NLS extraction for {} done", a.getName());
                }
            }

            // ----------------------------------------
            // Traduction NLS des valeurs de l'attribut
            // ----------------------------------------
            List<String> ranges = a.getAuthorizedValues(context());

            // Ranges get a nested object of range value → language → label. It is built only when
            // NLS is enabled for this dictionary and the attribute has authorized values.
            if (jsonify_nls.contains(dictionary) && ranges != null && !ranges.isEmpty()) {
                try {
                    logger.trace("jsonifyAttrs>> NLS extraction for {} ranges failed", a.getName());
                    JsonObjectBuilder nlsBuilder = this.jsonFactory.createObjectBuilder();
                    String[] asSorted = null;
                    // The IPML.RangeAsEnumAuthorizedValues admin property lists enum values
                    // separated by semicolons. When present, the position of a value gives its
                    // fallback resource key.
                    String authorizedValues = getPropertyValueFromAdmin("attribute", attributeKey, "IPML.RangeAsEnumAuthorizedValues");

                    // Lister les valeurs de facon triée ? (uniquement pour les enums)
                    if (authorizedValues != null && !authorizedValues.isEmpty()) {
                        asSorted = authorizedValues.split(";");
                    }
                    // Ranges are visited in the order getAuthorizedValues returns them; asSorted
                    // is used only to find each value's position.
                    for (String range : ranges) {
                        JsonObjectBuilder nlsRangeBuilder = this.jsonFactory.createObjectBuilder();

                        for (String nls : IPLMDictionaryJsonifier.NLS_KEYS) {
                            String i18nKey = EnoviaResourceBundle.getRangeI18NString(context(), attributeKey, range, nls);
                            if (!i18nKey.startsWith("emxFramework.")) {
                                nlsRangeBuilder.add(nls, i18nKey);
                            } else {
                                // Valeur non trouvée
                                if (asSorted == null) {
                                    // Range de type real/non enum, prendre valeur par defaut
                                    nlsRangeBuilder.add(nls, range);
                                    // The raw range value becomes the label for this language.
                                    continue;
                                }
                                // Fallback for enums: with authorized values Low;Medium;High and
                                // an untranslated range Medium, Medium sits at index 1. The key
                                // x3DSpaceNlsResources.Range.<attributeKey>.2 is therefore looked
                                // up in that bundle for the language. A range missing from the
                                // list, or a lookup that returns text starting with
                                // x3DSpaceNlsResources., leaves the raw range as the label.
                                i18nKey = range;
                                boolean found = false;
                                for (int idx = 0; idx < asSorted.length; idx++) {
                                    if (asSorted[idx].equals(range)) {
                                        found = true;
                                        String key = "x3DSpaceNlsResources.Range." + attributeKey + "." + Integer.toString(idx + 1);
                                        // new Locale(nls) builds a language-only locale from the
                                        // code, for example fr.
                                        i18nKey = EnoviaResourceBundle.getProperty(context(), "x3DSpaceNlsResources", new Locale(nls), key);
                                        break;
                                    }
                                }
                                if (i18nKey.startsWith("x3DSpaceNlsResources.")) {
                                    // clé i18n non trouvée
                                    i18nKey = range;
                                }
                                nlsRangeBuilder.add(nls, i18nKey);
                            }
                        }
                        // Each range's language object is stored under the range value itself.
                        nlsBuilder.add(range, nlsRangeBuilder);
                    }
                    attrBuilder.add("AuthorizedValuesNLS", nlsBuilder);
                } catch (Exception e) {
                    logger.error("jsonifyAttrs>> NLS extraction for {} ranges failed", a.getName(), e);
                    throw e;
                } finally {
                    logger.trace("jsonifyAttrs>> NLS extraction for {} ranges done", a.getName());
                }
            }

            // Construire le sous bloc
            attributesBuilder.add(a.getName(), attrBuilder);
            numAttributes++;
        }
        // The Attributes object is added even when the list is empty, so every type, relationship
        // and interface carries that key.
        entitiesBuilder.add("Attributes", attributesBuilder);
        return numAttributes;
    }

    /**
     * @brief jsonifyType : Génere un JsObject contenant les types transmis en argument.
     * 
     * @param entityBuilder le JsObjectBuilder à remplir.
     * @param entity Le type à jsonifier.
     * @param _package le package OOTB contenant le type.
     * @param dictionary le nom du dictionnaire parmi "OOTB", "CUSTO".
     * 
     * @return La liste d'attributs du type.
     */
    private List<IPLMDictionaryPublicAttributeItf> jsonifyType(JsonObjectBuilder entityBuilder, IPLMDictionaryPublicClassItf entity, String _package, String dictionary)
            throws MatrixException {
        // Writes the type's own fields in a fixed order and returns its attributes, so the caller
        // can add NLS and icon fields before the Attributes block. Fields read from caches are
        // keyed by the type name. Optional fields such as Parent, FirstOOTB and Deprecated appear
        // only when they have a value.
        int numAttributes = 0;
        boolean b = false;
        String result = null;
        String key = null;
        final String s = "";

        key = entity.getName();
        entityBuilder.add("Name", key == null ? s : key);
        entityBuilder.add("Nature", "Type");
        entityBuilder.add("Package", _package == null ? s : _package);

        result = _mapDescriptionTypes.get(key);
        if (result != null && !result.isEmpty()) {
            entityBuilder.add("Description", result);
        }

        // Statut DMS
        if (dmsStatusEnabled()) {
            result = _mapDMSStatusTypes.get(key);
            if (result != null && !result.isEmpty()) {
                entityBuilder.add("DMSStatus", result);
            }
        }

        // Parent ?
        IPLMDictionaryPublicEntityItf parent = entity.getParent(context());
        String parentName = null;
        if (parent != null) {
            parentName = parent.getName();
            entityBuilder.add("Parent", parentName);
        }

        // Premier parent OOTB ?
        String firstOOTB = getFirstOOTB(entity);
        // firstOOTB is computed once and reused as the key of the three CSV lookups below; the
        // FirstOOTB field is written only when it is non-empty.
        if (firstOOTB != null && !firstOOTB.isEmpty()) {
            entityBuilder.add("FirstOOTB", firstOOTB == null ? s : firstOOTB);
        }

        // Deprecated?
        b = (_mapDeprecatedTypes.get(key) != null) ? true : false;
        if (b) {
            entityBuilder.add("Deprecated", "Yes");
        }

        // Abstract ?
        entityBuilder.add("Abstract", entity.isAbstract(context()) ? "Yes" : "No");

        // Customer exposition
        String customerExposition = getCustomerExposition(entity);
        // CustomerExposition is always written, as Undefined for unknown levels.
        entityBuilder.add("CustomerExposition", customerExposition == null ? s : customerExposition);

        // ICON_NAME ?
        result = _mapIconNameTypes.get(key);
        if (result != null && !result.isEmpty()) {
            entityBuilder.add("IconName", result);
        }

        // 3D ICON_NAME ?
        result = _map3DIconNameTypes.get(key);
        if (result != null && !result.isEmpty()) {
            entityBuilder.add("3DIconName", result);
        }

        // CreateInstName ?
        result = getPropertyValueFromAdmin("Type", key, "CreateInstName");
        // CreateInstName is read from the admin definition under the Type kind and written only
        // when set; relationships and interfaces do not get this field.
        if (result != null && !result.isEmpty()) {
            entityBuilder.add("CreateInstName", result);
        }

        // Specializable?
        result = readFromDMSSupportedEntities("Type", firstOOTB, "Specializable");
        // Specializable: on cloud, the CSV row of the first OOTB ancestor decides, giving No when
        // that ancestor has no Type row. Off cloud, readFromDMSSupportedEntities returns null and
        // isSpecializable decides.
        b = false;
        if (result != null) {
            b = result.equals("Yes") ? true : false;
        } else {
            b = entity.isSpecializable(context());
        }
        entityBuilder.add("Specializable", b ? "Yes" : "No");

        // Specialization ?
        entityBuilder.add("Specialization", entity.isSpecialization(context()) ? "Yes" : "No");

        // Discipline?
        result = _mapDisciplineTypes.get(key);
        // Discipline is written only when the raw Discipline property is TRUE, which
        // _mapAnnotation turns into Yes. FALSE or any other value omits the field.
        if (result != null) {
            result = _mapAnnotation.get(result);
            if (result != null && result.equals("Yes")) {
                entityBuilder.add("Discipline", result);
            }
        }

        // Customer extensible?
        result = readFromDMSSupportedEntities("Type", firstOOTB, "CustomerExtensible");
        // CustomerExtensible uses the same CSV-then-entity rule, with isExtensible as the
        // fallback.
        b = false;
        if (result != null) {
            b = result.equals("Yes") ? true : false;
        } else {
            b = entity.isExtensible(context());
        }
        entityBuilder.add("CustomerExtensible", b ? "Yes" : "No");

        // DeploymentExtensible ?
        result = readFromDMSSupportedEntities("Type", firstOOTB, "DeploymentExtensible");
        // DeploymentExtensible has no entity fallback: off cloud it is Yes exactly when the
        // exposition label is Programmer or ProgrammerOnly.
        b = false;
        if (result != null) {
            b = result.equals("Yes") ? true : false;
        } else {
            // La propriété n'a pas été trouvée, analyser customer exposition
            if (customerExposition != null && (customerExposition.equals("Programmer") || customerExposition.equals("ProgrammerOnly"))) {
                b = true;
            }
        }
        entityBuilder.add("DeploymentExtensible", b ? "Yes" : "No");

        // Searchable?
        result = entity.getPropertyValue(context(), "IPML.Searchable");
        // Searchable is written only as Yes; any other property value omits it.
        if (result != null && result.equals("Yes")) {
            entityBuilder.add("Searchable", result);
        }

        // Extending Interfaces?
        if (supportExtendingInterfaces) {
            // Extending interfaces are listed by name only when the environment switch is on and
            // at least one interface exists.
            List<IPLMDictionaryPublicInterfaceItf> interfaces = entity.getExtendingInterfaces(context(), false);
            if (interfaces != null && !interfaces.isEmpty()) {
                JsonArrayBuilder interfacesBuilder = jsonFactory.createArrayBuilder();
                for (IPLMDictionaryPublicInterfaceItf _interface : interfaces) {
                    interfacesBuilder.add(_interface.getName());
                }
                entityBuilder.add("ExtendingInterfaces", interfacesBuilder);
            }
        }

        // PublicResourceURI
        result = _mapPublicResourceURITypes.get(key);
        if (result != null && !result.isEmpty()) {
            entityBuilder.add("PublicResourceURI", result);
        }

        // Collecter les attributs du type
        List<IPLMDictionaryPublicAttributeItf> attributes = getDictionaryAttributes(entity);
        return attributes;
    }

    /**
     * Jsonifie une liste de types
     * 
     * @param mapTypes la map (type, package).
     * @param dictionary le dictionnaire à jsonifier (OOTB ou CUSTO).
     * @return le nombre d'éléments jsonifié.
     */
    private int jsonifyTypes(Map<String, String> mapTypes, String dictionary, IPLMDictionaryJsonVisitor<?> visitor) throws MatrixException {
        // For each name → package entry, resolves the type and builds its object: fields, optional
        // NameNLS, optional icons, then Attributes. The built object goes to visitor.visitType.
        // Iteration follows the HashMap order, so the visit order is not the order of the MQL
        // listing. The count covers types handed to the visitor; unresolved names are skipped
        // without being counted.
        int _nTypes = 0;
        IPLMDictionaryPublicClassItf type;

        try {
            logger.info("Jsonifying types {}...", dictionary);

            for (Map.Entry<String, String> t : mapTypes.entrySet()) {
                try {
                    if ((type = getDictionaryType(t.getKey())) == null) {
                        continue;
                    }
                    JsonObjectBuilder entityBuilder = jsonFactory.createObjectBuilder();

                    // Description du type
                    List<IPLMDictionaryPublicAttributeItf> attributes = jsonifyType(entityBuilder, type, t.getValue(), dictionary);

                    // Traduction NLS du type
                    if (jsonify_nls.contains(dictionary)) {
                        try {
                            logger.trace("jsonifyTypes>> NLS extraction for {} started", type.getName());

                            JsonObjectBuilder nlsBuilder = this.jsonFactory.createObjectBuilder();
                            for (String nls : IPLMDictionaryJsonifier.NLS_KEYS) {
                                String i18nKey = EnoviaResourceBundle.getTypeI18NString(context(), type.getName(), nls);

                                // Type names go through getTypeI18NString; an
                                // emxFramework.-prefixed result falls back to the type name.
                                if (i18nKey.startsWith("emxFramework.")) {
                                    i18nKey = type.getName();
                                }
                                nlsBuilder.add(nls, i18nKey);
                            }
                            entityBuilder.add("NameNLS", nlsBuilder);
                        } finally {
                            logger.trace("jsonifyTypes>> NLS extraction for {} done", type.getName());
                        }
                    }

                    // Icones du type
                    if (jsonify_icons.contains(dictionary) && _mapIconNameTypes.containsKey(type.getName())) {
                        // Icons are fetched only for dictionaries in jsonify_icons, and only for
                        // types with an IPML.IconName entry. Each ICON_KEYS entry present with a
                        // non-empty string is copied as a top-level field of the type; a null icon
                        // object copies nothing.
                        try {
                            logger.trace("jsonifyTypes>> Icon extraction for {} started", type.getName());

                            JsonObject iconBuilder = getTypeIconsEncoded(type.getName());
                            logger.trace("jsonifyTypes>> Icons extracted for {}", type.getName(), iconBuilder);

                            for (String key : IPLMDictionaryJsonifier.ICON_KEYS) {
                                if (iconBuilder != null && iconBuilder.containsKey(key)) {
                                    String val = iconBuilder.getString(key);
                                    if (val != null && !val.isEmpty()) {
                                        entityBuilder.add(key, val);
                                    }
                                }
                            }
                        } finally {
                            logger.trace("jsonifyTypes>> Icon extraction for {} done", type.getName());
                        }
                    }

                    // Générer les attributs
                    jsonifyAttrs(entityBuilder, attributes, t.getValue(), "Type", type.getName(), dictionary);
                    // build() is called once per entity, after every field has been added. The
                    // visitor receives the finished JsonObject under the type name.
                    visitor.visitType(type.getName(), entityBuilder.build());
                } catch (MatrixException ex) {
                    // The failing name is logged and the exception rethrown; the finally block
                    // still logs how many types were done before the failure.
                    logger.error("Exception raised while processing type '{}'", t.getKey(), ex);
                    throw ex;
                }
                _nTypes++;
            }
        } finally {
            logger.info("Jsonifying {} types {} done", _nTypes, dictionary);
        }
        return _nTypes;
    }

    /**
     * Mirrors jsonifyType for relationships, with the same fields and order except that
     * CreateInstName is not written and the CSV rows are looked up under the admin type Relation.
     * The base relationship goes into Parent, and the attributes are returned for the caller.
     */
    private List<IPLMDictionaryPublicAttributeItf> jsonifyRelationship(JsonObjectBuilder entityBuilder, IPLMDictionaryPublicRelationClassItf entity,
            String _package, String dictionary) throws MatrixException {
        int numAttributes = 0;
        boolean b = false;
        IPLMDictionaryPublicRelationClassItf parent = null;
        IPLMDictionaryPublicEntityItf base = null;
        String result = null;
        String key = null;
        final String s = "";

        // Déscription de la relation
        key = entity.getName();
        entityBuilder.add("Name", key == null ? s : key);
        entityBuilder.add("Nature", "Relationship");
        entityBuilder.add("Package", _package == null ? s : _package);

        result = _mapDescriptionRelationships.get(key);
        if (result != null && !result.isEmpty()) {
            entityBuilder.add("Description", result);
        }

        // Statut DMS
        if (dmsStatusEnabled()) {
            result = _mapDMSStatusRelationships.get(key);
            if (result != null && !result.isEmpty()) {
                entityBuilder.add("DMSStatus", result);
            }
        }

        // base type
        base = entity.getParent(context());
        String baseName = null;
        if (base != null) {
            baseName = base.getName();
            entityBuilder.add("Parent", baseName);
        }

        // Premier parent OOTB ?
        String firstOOTB = getFirstOOTB(entity);
        if (firstOOTB != null && !firstOOTB.isEmpty()) {
            entityBuilder.add("FirstOOTB", firstOOTB);
        }

        // Deprecated ?
        b = (_mapDeprecatedRelationships.get(key) != null) ? true : false;
        if (b) {
            entityBuilder.add("Deprecated", "Yes");
        }

        // Abstract?
        entityBuilder.add("Abstract", entity.isAbstract(context()) ? "Yes" : "No");

        // Customer exposure
        String customerExposition = getCustomerExposition(entity);
        entityBuilder.add("CustomerExposition", customerExposition == null ? s : customerExposition);

        // ICON_NAME ?
        result = _mapIconNameRelationships.get(key);
        if (result != null && !result.isEmpty()) {
            entityBuilder.add("IconName", result);
        }

        // 3D ICON_NAME ?
        result = _map3DIconNameRelationships.get(key);
        if (result != null && !result.isEmpty()) {
            entityBuilder.add("3DIconName", result);
        }

        // Specializable?
        result = readFromDMSSupportedEntities("Relation", firstOOTB, "Specializable");
        // Relation is the admin type a CSV row must carry to apply here; a Type row with the same
        // name is ignored and gives No.
        b = false;
        if (result != null) {
            b = result.equals("Yes") ? true : false;
        } else {
            b = entity.isSpecializable(context());
        }
        entityBuilder.add("Specializable", b ? "Yes" : "No");

        // Specialization ?
        entityBuilder.add("Specialization", entity.isSpecialization(context()) ? "Yes" : "No");

        // Discipline?
        result = _mapDisciplineRelationships.get(key);
        if (result != null) {
            result = _mapAnnotation.get(result);
            if (result != null && result.equals("Yes")) {
                entityBuilder.add("Discipline", result);
            }
        }

        // Customer extensible?
        result = readFromDMSSupportedEntities("Relation", firstOOTB, "CustomerExtensible");
        b = false;
        if (result != null) {
            b = result.equals("Yes") ? true : false;
        } else {
            b = entity.isExtensible(context());
        }
        entityBuilder.add("CustomerExtensible", b ? "Yes" : "No");

        // DeploymentExtensible ?
        result = readFromDMSSupportedEntities("Relation", firstOOTB, "DeploymentExtensible");
        b = false;
        if (result != null) {
            b = result.equals("Yes") ? true : false;
        } else {
            // La propriété n'a pas été trouvée, analyser customer exposition
            if (customerExposition != null && (customerExposition.equals("Programmer") || customerExposition.equals("ProgrammerOnly"))) {
                b = true;
            }
        }
        entityBuilder.add("DeploymentExtensible", b ? "Yes" : "No");

        // Searchable?
        result = entity.getPropertyValue(context(), "IPML.Searchable");
        if (result != null && result.equals("Yes")) {
            entityBuilder.add("Searchable", result);
        }

        // Extending Interfaces?
        if (supportExtendingInterfaces) {
            List<IPLMDictionaryPublicInterfaceItf> interfaces = entity.getExtendingInterfaces(context(), false);
            if (interfaces != null && !interfaces.isEmpty()) {
                JsonArrayBuilder interfacesBuilder = jsonFactory.createArrayBuilder();
                for (IPLMDictionaryPublicInterfaceItf _interface : interfaces) {
                    interfacesBuilder.add(_interface.getName());
                }
                entityBuilder.add("ExtendingInterfaces", interfacesBuilder);
            }
        }

        // PublicResourceURI
        result = _mapPublicResourceURIRelationships.get(key);
        if (result != null && !result.isEmpty()) {
            entityBuilder.add("PublicResourceURI", result);
        }

        // Collecter les attributs de la relation
        List<IPLMDictionaryPublicAttributeItf> attributes = getDictionaryAttributes(entity);
        return attributes;
    }

    /**
     * Jsonifie une liste de relations.
     * 
     * @param mapRelationships la map (relation, package).
     * @param dictionary le dictionnaire (OOTB, CUSTO).
     * @return le nombre d'éléments jsonifiés.
     */
    private int jsonifyRelationships(Map<String, String> mapRelationships, String dictionary, IPLMDictionaryJsonVisitor<?> visitor) throws MatrixException {
        // Same loop as jsonifyTypes, for relationships. NLS labels come from getAdminI18NString
        // with the Relationship kind, icons are fetched with getTypeIconsEncoded under the
        // relationship name, and the result goes to visitor.visitRelationship.
        int _nRelationships = 0;
        IPLMDictionaryPublicRelationClassItf relationship;
        try {
            logger.info("Jsonifying relationships {}...", dictionary);

            for (Map.Entry<String, String> r : mapRelationships.entrySet()) {
                try {
                    if ((relationship = getDictionaryRelationship(r.getKey())) == null) {
                        continue;
                    }
                    JsonObjectBuilder entityBuilder = jsonFactory.createObjectBuilder();

                    // Déscription de la relation
                    List<IPLMDictionaryPublicAttributeItf> attributes = jsonifyRelationship(entityBuilder, relationship, r.getValue(), dictionary);

                    // Traduction NLS de la relation
                    if (jsonify_nls.contains(dictionary)) {
                        try {
                            logger.trace("jsonifyRelationships>> NLS extraction for {} started", relationship.getName());

                            JsonObjectBuilder nlsBuilder = this.jsonFactory.createObjectBuilder();
                            for (String nls : IPLMDictionaryJsonifier.NLS_KEYS) {
                                String i18nKey = EnoviaResourceBundle.getAdminI18NString(context(), "Relationship", relationship.getName(), nls);
                                if (i18nKey.startsWith("emxFramework.")) {
                                    i18nKey = relationship.getName();
                                }
                                nlsBuilder.add(nls, i18nKey);
                            }
                            entityBuilder.add("NameNLS", nlsBuilder);
                        } finally {
                            logger.trace("jsonifyRelationships>> NLS extraction for {} done", relationship.getName());
                        }
                    }

                    // Icones de la relation
                    if (jsonify_icons.contains(dictionary) && _mapIconNameRelationships.containsKey(relationship.getName())) {
                        try {
                            logger.trace("jsonifyRelationships>> Icon extraction for {} started", relationship.getName());

                            JsonObject iconBuilder = getTypeIconsEncoded(relationship.getName());

                            logger.trace("jsonifyRelationships>> Icons extracted for {}", relationship.getName(), iconBuilder);
                            for (String key : IPLMDictionaryJsonifier.ICON_KEYS) {
                                if (iconBuilder != null && iconBuilder.containsKey(key)) {
                                    String val = iconBuilder.getString(key);
                                    if (val != null && !val.isEmpty()) {
                                        entityBuilder.add(key, val);
                                    }
                                }
                            }
                        } finally {
                            logger.trace("jsonifyRelationships>> Icon extraction for {} done", relationship.getName());
                        }
                    }

                    // Collecter les attributs de la relation
                    jsonifyAttrs(entityBuilder, attributes, r.getValue(), "Relationship", relationship.getName(), dictionary);

                    // Ajout de la relation
                    visitor.visitRelationship(relationship.getName(), entityBuilder.build());
                } catch (Exception ex) {
                    // Catching Exception and rethrowing still compiles under the MatrixException
                    // throws clause, because Java's precise rethrow lets only the checked
                    // exceptions of the try body escape.
                    logger.error("Exception raised while processing relationship '{}'", r.getKey(), ex);
                    throw ex;
                }
                _nRelationships++;
            }
        } finally {
            logger.info("Jsonifying {} relationships {} done", _nRelationships, dictionary);
        }
        return _nRelationships;
    }

    /**
     * @brief jsonifyInterface : Jsonification de l'interface.
     * @param theInterface : l'interface à jsonifier
     * @param _package : Le nom du package contenant l'interface.
     * @return Les attributs de l'interface figurant la définition actuelle de l'interface.
     */
    private List<IPLMDictionaryPublicAttributeItf> jsonifyInterface(JsonObjectBuilder entityBuilder, IPLMDictionaryPublicInterfaceItf theInterface,
            String _package, String dictionary) throws MatrixException {
        // Writes the interface fields. Beyond the fields shared with types, it adds Deployment,
        // Customer, Automatic, Typing and the ScopeTypes and ScopeRelationships name arrays, then
        // returns the attributes for the caller.
        final String s = "";
        int numAttributes = 0;
        String result = null;
        String key = null;
        boolean b = false;

        key = theInterface.getName();
        entityBuilder.add("Name", key == null ? s : key);
        entityBuilder.add("Nature", "Interface");
        entityBuilder.add("Package", _package == null ? s : _package);

        result = _mapDescriptionInterfaces.get(key);
        if (result != null && !result.isEmpty()) {
            entityBuilder.add("Description", result);
        }

        // Statut DMS
        if (dmsStatusEnabled()) {
            result = _mapDMSStatusInterfaces.get(key);
            if (result != null && !result.isEmpty()) {
                entityBuilder.add("DMSStatus", result);
            }
        }

        // Parent ?
        IPLMDictionaryPublicEntityItf parent = theInterface.getParent(context());
        String parentName = null;
        if (parent != null) {
            parentName = parent.getName();
            entityBuilder.add("Parent", parentName);
        }

        // Premier parent OOTB ?
        String firstOOTB = getFirstOOTB(theInterface);
        if (firstOOTB != null && !firstOOTB.isEmpty()) {
            entityBuilder.add("FirstOOTB", firstOOTB);
        }

        // Deprecated ?
        b = (_mapDeprecatedInterfaces.get(key) != null) ? true : false;
        if (b) {
            entityBuilder.add("Deprecated", "Yes");
        }

        // Abstract?
        entityBuilder.add("Abstract", theInterface.isAbstract(context()) ? "Yes" : "No");

        // Customer exposition
        result = getCustomerExposition(theInterface);
        entityBuilder.add("CustomerExposition", result == null ? s : result);

        // ICON_NAME ?
        result = _mapIconNameInterfaces.get(key);
        if (result != null && !result.isEmpty()) {
            entityBuilder.add("IconName", result);
        }

        // 3D ICON_NAME ?
        result = _map3DIconNameInterfaces.get(key);
        if (result != null && !result.isEmpty()) {
            entityBuilder.add("3DIconName", result);
        }

        // Deployment interface ?
        boolean isDeploymentInterf = theInterface.isDeploymentInterface(context());

        // Specializable?
        if (firstOOTB != null && !firstOOTB.isEmpty()) {
            // With an OOTB ancestor, Specializable follows the CSV-then-entity rule with the
            // Interface admin type. Without one, the table is not consulted: a deployment
            // interface gives No and any other interface gives Yes.
            result = readFromDMSSupportedEntities("Interface", firstOOTB, "Specializable");
            b = false;
            if (result != null) {
                b = result.equals("Yes") ? true : false;
            } else {
                b = theInterface.isSpecializable(context());
            }
        } else {
            if (isDeploymentInterf) {
                // Les interfaces de type deploiement ne sont par spécialisables
                b = false;
            } else {
                // Par défaut, une interface est spécialisable
                b = true;
            }
        }
        entityBuilder.add("Specializable", b ? "Yes" : "No");

        // Specialization?
        entityBuilder.add("Specialization", theInterface.isSpecialization(context()) ? "Yes" : "No");

        // Discipline?
        result = _mapDisciplineInterfaces.get(key);
        if (result != null) {
            result = _mapAnnotation.get(result);
            if (result != null && result.equals("Yes")) {
                entityBuilder.add("Discipline", result);
            }
        }

        // Deployment Interface
        entityBuilder.add("Deployment", isDeploymentInterf ? "Yes" : "No");

        // Customer interface
        entityBuilder.add("Customer", theInterface.isCustomerInterface(context()) ? "Yes" : "No");

        // Automatic Deployment interface
        entityBuilder.add("Automatic", theInterface.isAutomaticDeploymentInterface(context()) ? "Yes" : "No");

        // Searchable?
        result = theInterface.getPropertyValue(context(), "IPML.Searchable");
        if (result != null && result.equals("Yes")) {
            entityBuilder.add("Searchable", result);
        }

        // Typing
        b = false;
        // Typing is Yes only when the raw Discipline value is exactly TRUE and the interface
        // reports isOOTBInterface; it reuses the discipline cache.
        result = _mapDisciplineInterfaces.get(theInterface.getName());
        if (result != null && result.equals("TRUE")) {
            b = theInterface.isOOTBInterface(context());
        }
        entityBuilder.add("Typing", b ? "Yes" : "No");

        // Interface scope (types, relationships ?)
        List<IPLMDictionaryPublicClassItf> types = theInterface.getTypes(context(), false);
        // ScopeTypes and ScopeRelationships are each omitted when their list is null or empty.
        if (types != null && !types.isEmpty()) {
            JsonArrayBuilder typesBuilder = jsonFactory.createArrayBuilder();
            for (IPLMDictionaryPublicClassItf _type : types) {
                typesBuilder.add(_type.getName());
            }
            entityBuilder.add("ScopeTypes", typesBuilder);
        }

        List<IPLMDictionaryPublicRelationClassItf> relationships = theInterface.getInstances(context(), false);
        if (relationships != null && !relationships.isEmpty()) {
            JsonArrayBuilder relationshipsBuilder = jsonFactory.createArrayBuilder();
            for (IPLMDictionaryPublicRelationClassItf _relationship : relationships) {
                relationshipsBuilder.add(_relationship.getName());
            }
            entityBuilder.add("ScopeRelationships", relationshipsBuilder);
        }

        // Collecter les attributs de l'interface
        List<IPLMDictionaryPublicAttributeItf> attributes = getDictionaryAttributes(theInterface);
        return attributes;
    }

    /**
     * Jsonification d'une liste d'interfaces.
     * 
     * @param mapInterfaces la map des interfaces (interface, package).
     * @param dictionary le dictionnaire en cours.
     * 
     * @return le nombre d'éléments jsonifié.
     */
    private int jsonifyInterfaces(Map<String, String> mapInterfaces, String dictionary, IPLMDictionaryJsonVisitor<?> visitor) throws MatrixException {
        // Same loop as for relationships, for interfaces. The counter grows before the interface
        // is built, so an interface that fails is already counted in the final log line.
        int _nInterfaces = 0;
        IPLMDictionaryPublicInterfaceItf theInterface;
        try {
            logger.info("Jsonifying interfaces {}...", dictionary);

            for (Map.Entry<String, String> i : mapInterfaces.entrySet()) {
                try {
                    if ((theInterface = getDictionaryInterface(i.getKey())) == null) {
                        continue;
                    }
                    // Ignorer les interfaces volatiles
                    String isVolatile = theInterface.getPropertyValue(context(), "IsVolatile");
                    // Only the exact value Yes marks an interface volatile; such an interface is
                    // skipped before it is counted.
                    if (isVolatile != null && isVolatile.equals("Yes")) {
                        continue;
                    }
                    _nInterfaces++;
                    JsonObjectBuilder entityBuilder = jsonFactory.createObjectBuilder();

                    // Déscription de l'interface
                    List<IPLMDictionaryPublicAttributeItf> attributes = jsonifyInterface(entityBuilder, theInterface, i.getValue(), dictionary);

                    // Traduction NLS de l'interface
                    if (jsonify_nls.contains(dictionary)) {
                        try {
                            logger.trace("jsonifyInterfaces>> NLS extraction for {} started", theInterface.getName());

                            JsonObjectBuilder nlsBuilder = this.jsonFactory.createObjectBuilder();
                            for (String nls : IPLMDictionaryJsonifier.NLS_KEYS) {
                                String i18nKey = EnoviaResourceBundle.getAdminI18NString(context(), "Interface", theInterface.getName(), nls);
                                if (i18nKey.startsWith("emxFramework.")) {
                                    i18nKey = theInterface.getName();
                                }
                                nlsBuilder.add(nls, i18nKey);
                            }
                            entityBuilder.add("NameNLS", nlsBuilder);
                        } finally {
                            logger.trace("jsonifyInterfaces>> NLS extraction for {} done", theInterface.getName());
                        }
                    }

                    // Icones de l'interface
                    if (jsonify_icons.contains(dictionary) && _mapIconNameInterfaces.containsKey(theInterface.getName())) {
                        try {
                            logger.trace("jsonifyInterfaces>> Icon extraction for {} started", theInterface.getName());
                            JsonObject iconBuilder = getTypeIconsEncoded(theInterface.getName());

                            logger.trace("jsonifyInterfaces>> Icons extracted for {}", theInterface.getName(), iconBuilder);

                            for (String key : IPLMDictionaryJsonifier.ICON_KEYS) {
                                if (iconBuilder != null && iconBuilder.containsKey(key)) {
                                    String val = iconBuilder.getString(key);
                                    if (val != null && !val.isEmpty()) {
                                        entityBuilder.add(key, val);
                                    }
                                }
                            }
                        } finally {
                            logger.trace("jsonifyRelationships>> Icon extraction for {} done", theInterface.getName());
                        }
                    }
                    // Collecter les attributs de l'interface
                    jsonifyAttrs(entityBuilder, attributes, i.getValue(), "Interface", theInterface.getName(), dictionary);

                    // Ajout de l'interface
                    visitor.visitInterface(theInterface.getName(), entityBuilder.build());
                } catch (Exception ex) {
                    logger.error("Exception raised while processing interface '{}'", i.getKey(), ex);
                    throw ex;
                }
            }
        } finally {
            logger.info("Jsonifying {} interfaces {} done", _nInterfaces, dictionary);
        }
        return _nInterfaces;
    }

    /**
     * Jsonification d'une Unique Keys
     * 
     * @param entityBuilder le conteneur pour la description de l'UK
     * @param entity l'UK à jsonifier
     * @param _package le nom du package de l'UK
     * @param dictionary le nom du dictionnaires en cours
     * @return null
     * @throws MatrixException
     */
    private List<IPLMDictionaryPublicAttributeItf> jsonifyUniqueKey(JsonObjectBuilder entityBuilder, IPLMDictionaryPublicElementItf entity, String _package,
            String dictionary) throws MatrixException {

        // Writes a unique key's fields. The cast holds for calls from jsonifyUniqueKeys, whose
        // element is resolved as a unique key by getDictionaryUniqueKey. Nothing is returned for
        // the caller: the constrained attributes are written here as a name array, not as an
        // Attributes object.
        final String s = "";
        IPLMDictionaryPublicUniqueKeyItf theUK = (IPLMDictionaryPublicUniqueKeyItf) entity;
        int numAttributes = 0;
        String result = null;
        String key = null;
        IPLMDictionaryPublicEntityItf entityItf = null;

        key = theUK.getName();
        entityBuilder.add("Name", key == null ? s : key);
        entityBuilder.add("Nature", "UniqueKey");
        entityBuilder.add("Package", _package == null ? s : _package);

        result = _mapDescriptionUniqueKeys.get(key);
        if (result != null && !result.isEmpty()) {
            entityBuilder.add("Description", result);
        }

        // Statut DMS
        if (dmsStatusEnabled()) {
            result = _mapDMSStatusUniqueKeys.get(key);
            if (result != null && !result.isEmpty()) {
                entityBuilder.add("DMSStatus", result);
            }
        }

        // Associée à un type ?
        IPLMDictionaryPublicClassItf type = theUK.getClasse(context());
        // The key is tied to a type when getClasse returns one; only otherwise is a relationship
        // looked up, so at most one of Type and Relationship appears.
        if (type != null) {
            entityBuilder.add("Type", type.getName());
        } else {
            IPLMDictionaryPublicRelationClassItf relationship = theUK.getRelationshipType(context());
            if (relationship != null) {
                entityBuilder.add("Relationship", relationship.getName());
            }
        }

        // Associée à une interface ?
        IPLMDictionaryPublicInterfaceItf _interface = theUK.getInterface(context());
        if (_interface != null) {
            entityBuilder.add("Interface", _interface.getName());
        }

        // Etat d'activation
        entityBuilder.add("Enabled", theUK.isEnabled(context()) ? "Yes" : "No");

        // Globale
        entityBuilder.add("Global", theUK.isGlobal(context()) ? "Yes" : "No");

        // Liste des attributs de l'UK
        List<IPLMDictionaryPublicAttributeItf> attributes = theUK.getConstrainedAttributes(context());

        if (attributes != null && !attributes.isEmpty()) {
            JsonArrayBuilder attrsBuilder = jsonFactory.createArrayBuilder();
            String aName = null;
            String aOwner = null;

            for (IPLMDictionaryPublicAttributeItf a : attributes) {
                aName = a.getName();
                // Attribute names are owner-qualified when an owner is set, giving the same
                // Owner.Name form that jsonifyAttr uses as its cache key.
                if ((aOwner = a.getOwner(context())) != null && !aOwner.isEmpty()) {
                    aName = aOwner + "." + aName;
                }
                attrsBuilder.add(aName);
            }
            entityBuilder.add("Attributes", attrsBuilder);
        }
        return null;
    }

    /**
     * Jsonify des Unique Keys
     * 
     * @param mapUniqueKeys la map (unique key, package).
     * @param dictionary le dictionnaire (OOTB, CUSTO).
     * @return le nombre d'éléments jsonifiés.
     * @throws MatrixException
     */
    private int jsonifyUniqueKeys(Map<String, String> mapUniqueKeys, String dictionary, IPLMDictionaryJsonVisitor<?> visitor) throws MatrixException {
        // Resolves each unique key, counts it, writes it with jsonifyUniqueKey and passes it to
        // visitor.visitUniqueKey. Unique keys get no NLS, icon or Attributes block.
        int _nUniqueKeys = 0;
        IPLMDictionaryPublicUniqueKeyItf uk;

        try {
            logger.info("Jsonifying uniquekeys {}...", dictionary);

            for (Map.Entry<String, String> u : mapUniqueKeys.entrySet()) {
                try {
                    if ((uk = getDictionaryUniqueKey(u.getKey())) == null) {
                        continue;
                    }
                    // A unique key is counted as soon as it resolves, before its object is built.
                    _nUniqueKeys++;
                    JsonObjectBuilder entityBuilder = jsonFactory.createObjectBuilder();

                    // Déscription de l'UnikeKey
                    jsonifyUniqueKey(entityBuilder, uk, u.getValue(), dictionary);

                    // Ajout de l'UniqueKey
                    visitor.visitUniqueKey(uk.getName(), entityBuilder.build());
                } catch (Exception ex) {
                    logger.error("Exception raised while processing uniquekey '{}'", u.getKey(), ex);
                    throw ex;
                }
            }
        } finally {
            logger.info("Jsonifying {} uniquekeys {} done", _nUniqueKeys, dictionary);
        }
        return _nUniqueKeys;
    }

    /**
     * Initialise les caches et autres map utiles pour la jsonification.
     * 
     * @throws MatrixException
     */
    void initCaches() throws MatrixException {
        // Must run before jsonify, because the describers only read the maps filled here. No map
        // is cleared, so a second call adds to or overwrites the existing entries, and the CSV
        // table is not reloaded.
        UICache.clearTenantCache(context());
        initMapDMSSupportedEntities();

        // Map des obsolètes
        initMapDeprecated("IPML.Deprecated");
        // Both property names feed the same deprecation maps.
        initMapDeprecated("Deprecated");

        // Map des mandatory
        initMapMandatory("Mandatory");

        // Map des icones
        initMapIconName("IPML.IconName");
        initMap3DIconName("IPML.3DIconName");

        // Map des disciplines
        initMapDiscipline();

        // Map description
        initMapDescription("type", "*");
        initMapDescription("relationship", "*");
        initMapDescription("interface", "*");
        initMapDescription("attribute", "*");

        // Map des statuts DMS
        initMapDMSStatus();

        // Map des attributs SIXW
        initMapSIXW("IPML.SIXW");

        // Map des URI
        initMapPublicResourceURI();
    }

    /**
     * Per-dictionary counts from the last jsonify call. Each call overwrites only the counters of
     * the dictionary it processed, and the package counters count qualifying package flags, not
     * distinct packages.
     */
    int _nPackagesOOTB = 0;
    int _nPackagesCUSTO = 0;
    int _nTypesOOTB = 0;
    int _nTypesCUSTO = 0;
    int _nRelationshipsOOTB = 0;
    int _nRelationshipsCUSTO = 0;
    int _nInterfacesOOTB = 0;
    int _nInterfacesCUSTO = 0;
    int _nUniqueKeysOOTB = 0;
    int _nUniqueKeysCUSTO = 0;

    
    /**
     * Jsonification du dictionnaire.
     * 
     * @param dictionaryName
     *            {"OOTB", "CUSTO"}
     * @param debug
     *            argument transmis au visiteur en fin de traitement
     * @param visitor
     *            le visiteur recevant les éléments jsonifiés
     * @return le résultat du visiteur.
     * @throws MatrixException
     */
    public <T> T jsonify(String dictionaryName, String debug, IPLMDictionaryJsonVisitor<T> visitor) throws MatrixException {

        // Each branch builds fresh name → package maps, so entities from an earlier call are not
        // revisited. Entities are visited in the order types, relationships, interfaces, unique
        // keys. Any other dictionary name throws before the visitor is used.
        switch (dictionaryName) {
            case "OOTB": {
                // Map des types
                Map<String, String> mapTypes = new HashMap<String, String>();
                // Map des relations
                Map<String, String> mapRelationships = new HashMap<String, String>();
                // Map des interfaces
                Map<String, String> mapInterfaces = new HashMap<String, String>();
                // Map des UKs
                Map<String, String> mapUniqueKeys = new HashMap<String, String>();

                // For OOTB, entities come from the non-custom packages whose exposition is
                // Programmer or ProgrammerOnly.
                _nPackagesOOTB = initMapEntitiesOOTB(mapTypes, mapRelationships, mapInterfaces, mapUniqueKeys);
                _nTypesOOTB = jsonifyTypes(mapTypes, "OOTB", visitor);
                _nRelationshipsOOTB = jsonifyRelationships(mapRelationships, "OOTB", visitor);
                _nInterfacesOOTB = jsonifyInterfaces(mapInterfaces, "OOTB", visitor);
                _nUniqueKeysOOTB = jsonifyUniqueKeys(mapUniqueKeys, "OOTB", visitor);
                break;
            }
            case "CUSTO": {
                // Map des types
                Map<String, String> mapTypes = new HashMap<String, String>();
                // Map des relations
                Map<String, String> mapRelationships = new HashMap<String, String>();
                // Map des interfaces
                Map<String, String> mapInterfaces = new HashMap<String, String>();
                // Map des UKs
                Map<String, String> mapUniqueKeys = new HashMap<String, String>();

                // For CUSTO, entities come from the custom packages with Specialization or
                // Deployment set.
                _nPackagesCUSTO = initMapEntitiesCUSTO(mapTypes, mapRelationships, mapInterfaces, mapUniqueKeys);
                _nTypesCUSTO = jsonifyTypes(mapTypes, "CUSTO", visitor);
                _nRelationshipsCUSTO = jsonifyRelationships(mapRelationships, "CUSTO", visitor);
                _nInterfacesCUSTO = jsonifyInterfaces(mapInterfaces, "CUSTO", visitor);
                _nUniqueKeysCUSTO = jsonifyUniqueKeys(mapUniqueKeys, "CUSTO", visitor);
                break;
            }
            default:
                throw new MatrixException("<<createJsonDictionary>>: >>ERROR<< Invalid dictionary name.\n Valid values: OOTB, CUSTO, MERGE or ALL");
        }
        // done receives the debug argument, and its result, typed by the visitor, is returned to
        // the caller. It is not reached when any step throws.
        return visitor.done(debug);
    }
}
