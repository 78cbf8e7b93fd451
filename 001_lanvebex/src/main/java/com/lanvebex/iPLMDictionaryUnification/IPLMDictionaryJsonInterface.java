/*
 * Turns a JSON definition of an interface into MQL command text and a rebuilt JSON record, for
 * four operations: add, delete, compare against a stored definition, and modify. Each public
 * method appends statements to a caller-supplied StringBuilder and fields to a caller-supplied
 * JsonObjectBuilder, reading the requested definition from the inherited _jsonObject, _name and
 * _nature. Add and compare also return a set of impacts that tells the caller which follow-up work
 * the change needs. Scope lists of types and relationships go through three private helpers: one
 * copies them as given for add, one diffs two string sets for compare, and one applies
 * "action:name" entries for modify. The main interface statement is opened first, gets its clauses
 * appended, and is closed with ";" before any later statement is written.
 */
package com.lanvebex.iPLMDictionaryUnification;

import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Interface-specific aggregator; it keeps no state of its own, and everything it reads comes
 * through the superclass constructor.
 */
public class IPLMDictionaryJsonInterface extends IPLMDictionaryJsonAggregator {
	public IPLMDictionaryJsonInterface( IPLMDictionaryJson dictionaryJson, JsonObject jsonObject ) {
		super( dictionaryJson, jsonObject );
	}

	@Override
	public Set<IPLMDictionaryJsonImpact> generateMqlForJsonAdd( JsonObjectBuilder json, StringBuilder mql, final JsonObject parameterScopes ) {
		// The pattern's negative lookahead rejects only names that begin with "XP_": "XP_Color"
		// fails, while "MyXP_Color" and "Color" match. The value that assertMatches returns is
		// used as the name from here on.
		final String name = assertMatches( "^(?!XP_.*$).*$", _name,
			"<<generateMqlForJsonAdd>>: >>ERROR<< Name of interface starting with \"XP_\" is forbidden. This prefix is reserved for the PARAM interfaces." );

		// name
		mql.append( "escape add interface \"" ).append( escapeMQL( name ) ).append( "\"" );
		// Every add starts with DATABASE_SCHEMA in its impact set; other impacts are added only
		// when the Automatic flags ask for them.
		final EnumSet<IPLMDictionaryJsonImpact> impacts = EnumSet.of( IPLMDictionaryJsonImpact.DATABASE_SCHEMA );
		// nature
		json.add( "Nature", assertMatches( "^Interface$", _nature, "<<generateMqlForJsonAdd>> >>ERROR<< \"Nature\" field must be filled with \"Interface\"." ) );
		// derived
		final String parent = getJsonString( "Parent", null, _jsonObject );
		// Parent is optional, and an empty string counts as missing, so then neither the derived
		// clause nor the JSON field is written.
		if ( parent != null && !parent.isEmpty() ) {
			mql.append( " derived \"" ).append( escapeMQL( parent ) ).append( "\"" );
			json.add( "Parent", parent );
		}
		// abstract
		if ( getJsonBoolean( "Abstract", Boolean.FALSE, _jsonObject ).booleanValue() ) {
			mql.append( " abstract true" );
			json.add( "Abstract", "Yes" );
		}
		else {
			mql.append( " abstract false" );
			json.add( "Abstract", "No" );
		}
		// description
		final String description = getJsonString( "Description", null, _jsonObject );
		if ( description != null && !description.isEmpty() ) {
			mql.append( " description \"" ).append( escapeMQL( description ) ).append( "\"" );
			json.add( "Description", description );
		}
		// DMS status
		if ( dmsStatusEnabled() ) {
			String dmsStatus = getJsonString( "DMSStatus", null, _jsonObject );
			// When importing onto a non-PROD target, any status other than "PROD", a missing one
			// included, is replaced by the import origin, and only in this case is the property
			// written to MQL. In every other case the JSON just echoes the incoming status when it
			// is non-empty.
			if ( ( _dictionaryJson.isImporting() && !_dictionaryJson.onPROD() ) ) {
				if ( ( dmsStatus == null ) || !dmsStatus.equals( "PROD" ) ) {
					dmsStatus = _dictionaryJson.getImportOrigin();
				}
				mql.append( " property DMSStatus value \"" ).append( escapeMQL( dmsStatus ) ).append( "\"" );
			}
			if ( ( dmsStatus != null ) && !dmsStatus.isEmpty() ) {
				json.add( "DMSStatus", dmsStatus );
			}
		}
		// Add the scopes
		final JsonArray scopeTypes = generateMqlForScopesAdd( "Type", mql, _jsonObject.getJsonArray( "ScopeTypes" ) );
		final JsonArray scopeRelationships = generateMqlForScopesAdd( "Relationship", mql, _jsonObject.getJsonArray( "ScopeRelationships" ) );
		json.add( "ScopeTypes", scopeTypes );
		json.add( "ScopeRelationships", scopeRelationships );

		// Programmer flags
		mql.append( " property CustomerExposition value Programmer property Specializable value Yes" );
		json.add( "CustomerExposition", "Programmer" );
		json.add( "Specializable", "Yes" );

		// Specialized
		final Boolean isSpecialized = getJsonBoolean( "Specialization", null, _jsonObject );
		// Deployed
		final Boolean isDeployed = getJsonBoolean( "Deployment", null, _jsonObject );
		// Customized
		final Boolean isCustomized = getJsonBoolean( "Customer", null, _jsonObject );
		// Write the three flags
		json.add( "Specialization", isSpecialized != null && isSpecialized.booleanValue() ? "Yes" : "No" );
		json.add( "Deployment", isDeployed != null && isDeployed.booleanValue() ? "Yes" : "No" );
		json.add( "Customer", isCustomized != null && isCustomized.booleanValue() ? "Yes" : "No" );

		// Add the automatic flag and the upgrade flags
		final boolean automatic = getJsonBoolean( "Automatic", Boolean.FALSE, _jsonObject );
		// Only an automatic interface gets the IPML.Automatic property and the
		// ATTRGROUP_UPGRADABLE impact; a non-automatic one just records "No".
		if ( automatic ) {
			impacts.add( IPLMDictionaryJsonImpact.ATTRGROUP_UPGRADABLE );
			json.add( "Automatic", "Yes" );
			mql.append( " property \"IPML.Automatic\" value Yes" );
		}
		else {
			json.add( "Automatic", "No" );
		}
		// Add the automatic upgrade flag
		if ( getJsonBoolean( "AutomaticUpgrade", Boolean.FALSE, _jsonObject ).booleanValue() && automatic ) {
			if ( !_dictionaryJson.isImporting() ) {
				json.add( "AutomaticUpgrade", "Yes" );
			}
			impacts.add( IPLMDictionaryJsonImpact.ATTRGROUP_UPGRADE );
		}

		// IconName
		final String iconName = getJsonString( "IconName", "", parameterScopes, _jsonObject ).replaceAll( ".png$", "" );
		final String iconSmall = getJsonString( "IconSmall", null, parameterScopes );
		final String iconNormal = getJsonString( "IconNormal", null, parameterScopes );
		final String iconLarge = getJsonString( "IconLarge", null, parameterScopes );
		if ( iconName != null && !iconName.isEmpty() ) {
			mql.append( " property \"IPML.IconName\" value \"" ).append( escapeMQL( iconName ) ).append( "\"" );
			json.add( "IconName", iconName );
			if ( iconSmall != null && !iconSmall.isEmpty() ) {
				json.add( "IconSmall", iconSmall );
			}
			if ( iconNormal != null && !iconNormal.isEmpty() ) {
				json.add( "IconNormal", iconNormal );
			}
			if ( iconLarge != null && !iconLarge.isEmpty() ) {
				json.add( "IconLarge", iconLarge );
			}
		}
		// 3DIconName
		final String icon3DName = getJsonString( "3DIconName", null, _jsonObject );
		if ( icon3DName != null && !icon3DName.isEmpty() ) {
			mql.append( " property \"IPML.3DIconName\" value \"" ).append( escapeMQL( icon3DName ) ).append( "\"" );
			json.add( "3DIconName", icon3DName );
		}
		// IPML.Searchable
		if ( this.getJsonBoolean( "Searchable", Boolean.FALSE, _jsonObject ) ) {
			mql.append( " property \"IPML.Searchable\" value Yes" );
			json.add( "Searchable", "Yes" );
		}

		// Closes the add interface statement; the mapping and package statements below have to
		// come after it, because they refer to the interface by name.
		mql.append( ";" ).append( _newline );

		// The mapping property key is "interface_" followed by the name as returned by
		// removeBlankFromString.
		final String removeBlankFromString = removeBlankFromString( name, true );
		// add the variable mapping
		mql.append( "escape modify program \"eServiceSchemaVariableMapping.tcl\" add property" ).append( " interface_" ).append( removeBlankFromString )
			.append( " to interface " ).append( "\"" ).append( escapeMQL( name ) ).append( "\";" ).append( _newline );

		// Affect it to the package
		final String packageName = _jsonObject.getJsonString( "Package" ).getString();
		mql.append( "escape modify package \"" ).append( escapeMQL( packageName ) ).append( "\" add member interface \"" ).append( escapeMQL( name ) )
			.append( "\";" ).append( _newline );

		// The caller gets DATABASE_SCHEMA plus any Automatic-driven impacts.
		return impacts;
	}

	/**
	 * Deletion emits its statements in dependency order: non-local attributes first, then the
	 * mapping property, then package membership, and the interface itself last.
	 */
	@Override
	public boolean generateMqlForJsonDelete( JsonObjectBuilder json, StringBuilder mql, JsonObject dictionary ) {
		final String name = _name;
		// Unlike add, this check compares _nature directly and throws the badRequest result
		// instead of using the regex helper.
		if ( !_nature.equals( "Interface" ) ) {
			throw _dictionaryJson.badRequest( "<<generateMqlForJsonDelete>> >>ERROR<< \"Nature\" field must be filled with \"Interface\"." );
		}
		// Attributes come from the dictionary argument, not from _jsonObject. Every attribute
		// whose "Local" value is not exactly "Yes" is detached from the interface and then
		// deleted, and attributes marked "Yes" are left untouched. Each entry must be an object
		// with a string "Local" field.
		final JsonObject attributes = dictionary.getJsonObject( "Attributes" );
		if ( attributes != null ) {
			final Set<String> attributeKeys = attributes.keySet();
			String key;
			final Iterator<String> iterator = attributeKeys.iterator();
			boolean remove;
			while ( iterator.hasNext() ) {
				key = iterator.next();
				remove = !attributes.getJsonObject( key ).getString( "Local" ).equals( "Yes" );
				if ( remove ) {
					mql.append( "escape modify interface \"" ).append( escapeMQL( name ) ).append( "\" remove attribute \"" ).append( escapeMQL( key ) )
						.append( "\";" ).append( _newline );
					mql.append( "escape delete attribute \"" ).append( escapeMQL( key ) ).append( "\";" ).append( _newline );
				}
			}
		}

		final String removeBlankFromString = removeBlankFromString( name, true );

		// Remove the variable mapping
		mql.append( "escape modify program \"eServiceSchemaVariableMapping.tcl\" remove property" ).append( " interface_" ).append( removeBlankFromString )
			.append( " to interface " ).append( "\"" ).append( escapeMQL( name ) ).append( "\";" ).append( _newline );

		// Remove it from the package
		final String packageName = _jsonObject.getString( "Package" );
		mql.append( "escape modify package \"" ).append( escapeMQL( packageName ) ).append( "\" remove member interface \"" ).append( escapeMQL( name ) )
			.append( "\";" ).append( _newline );

		mql.append( "escape delete interface \"" ).append( escapeMQL( name ) ).append( "\";" ).append( _newline );

		// Deletion reports no impacts and always returns false.
		return false;
	}

	/**
	 * Compares the stored definition (existingAggregator) with the requested one (_jsonObject) and
	 * appends to one modify statement only the clauses for fields that differ, so an unchanged
	 * interface yields just the bare statement ending in ";". The JSON record is rebuilt from the
	 * target value where something changed and from the existing value otherwise.
	 */
	@Override
	public Set<IPLMDictionaryJsonImpact> generateMqlForJsonCompare( final JsonObjectBuilder json, final StringBuilder mql, final JsonObject existingAggregator,
		final JsonObject targetScopes ) {
		// Starts empty; each detected difference adds its own impacts.
		final EnumSet<IPLMDictionaryJsonImpact> impacts = EnumSet.noneOf( IPLMDictionaryJsonImpact.class );
		final String name = _name;
		mql.append( "escape modify interface \"" ).append( escapeMQL( name ) ).append( "\"" );
		json.add( "Nature", assertMatches( "^Interface$", _nature, "<<generateMqlForJsonCompare>> >>ERROR<< \"Nature\" field must be filled with \"Interface\"." ) );
		// Keep the existing parent
		final String parent = getJsonString( "Parent", null, existingAggregator );
		if ( parent != null && !parent.isEmpty() ) {
			json.add( "Parent", parent );
		}
		// A missing Abstract counts as false on both sides; for example, existing absent and
		// target true gives " abstract true" plus DATABASE_SCHEMA.
		boolean abstractExisting = getJsonBoolean( "Abstract", Boolean.FALSE, existingAggregator ).booleanValue();
		boolean abstractTarget = getJsonBoolean( "Abstract", Boolean.FALSE, _jsonObject ).booleanValue();
		if ( abstractExisting != abstractTarget ) {
			logger.trace( "Interface {} - Modify Abstract  {} --> {}", new Object[] { _name, abstractExisting, abstractTarget } );
			mql.append( " abstract " ).append( abstractTarget ? "true" : "false" );
			json.add( "Abstract", abstractTarget ? "Yes" : "No" );
			impacts.add( IPLMDictionaryJsonImpact.DATABASE_SCHEMA );
		}
		else {
			json.add( "Abstract", abstractExisting ? "Yes" : "No" );
		}
		// Both sides default to "", so clearing a description (existing "x", target absent) emits
		// description "" and drops the JSON field.
		final String descriptionExisting = getJsonString( "Description", "", existingAggregator );
		final String descriptionTarget = getJsonString( "Description", "", _jsonObject );
		if ( !Objects.equals( descriptionExisting, descriptionTarget ) ) {
			logger.trace( "Interface {} - Define description {} --> {}", new Object[] { _name, descriptionExisting, descriptionTarget } );
			mql.append( " description \"" ).append( escapeMQL( descriptionTarget ) ).append( "\"" );
			impacts.add( IPLMDictionaryJsonImpact.DATABASE_SCHEMA );
			json.add( "Description", descriptionTarget );
		}
		else {
			if ( !descriptionExisting.isEmpty() ) {
				json.add( "Description", descriptionExisting );
			}
		}
		if ( dmsStatusEnabled() ) {
			final String dmsStatusExisting = getJsonString( "DMSStatus", null, existingAggregator );
			// The target defaults to "PROD" when missing, which makes this branch a one-way
			// promotion: only when importing onto a non-PROD target, with a stored status other
			// than PROD, is the status set to PROD. Otherwise the stored status, if any, is kept
			// in the JSON.
			final String dmsStatusTarget = getJsonString( "DMSStatus", "PROD", _jsonObject );
			if ( ( _dictionaryJson.isImporting() && !_dictionaryJson.onPROD() ) && ( !Objects.equals( dmsStatusExisting, "PROD" ) )
				&& Objects.equals( dmsStatusTarget, "PROD" ) ) {
				mql.append( " property DMSStatus value \"PROD\"" );
				impacts.add( IPLMDictionaryJsonImpact.DATABASE_SCHEMA );
				json.add( "DMSStatus", "PROD" );
			}
			else {
				if ( dmsStatusExisting != null ) {
					json.add( "DMSStatus", dmsStatusExisting );
				}
			}
		}
		// Scopes
		final JsonArray existingScopeTypes = existingAggregator.getJsonArray( "ScopeTypes" );
		final JsonArray targetScopeTypes = _jsonObject.getJsonArray( "ScopeTypes" );
		final JsonArray existingScopeRelationships = existingAggregator.getJsonArray( "ScopeRelationships" );
		final JsonArray targetScopeRelationships = _jsonObject.getJsonArray( "ScopeRelationships" );
		// The lowercase keywords "type" and "relationship" go into add/remove clauses, unlike the
		// capitalised ones used when creating. Any scope change raises the database, index and
		// attribute-group-upgradable impacts together.
		boolean toCompare = generateMqlForScopesCompare( "type", mql, existingScopeTypes, targetScopeTypes );
		if ( toCompare ) {
			// Scopes have been modified
			impacts.add( IPLMDictionaryJsonImpact.DATABASE_SCHEMA );
			impacts.add( IPLMDictionaryJsonImpact.INDEX_SCHEMA );
			impacts.add( IPLMDictionaryJsonImpact.ATTRGROUP_UPGRADABLE );
			json.add( "ScopeTypes", targetScopeTypes );
		}
		else {
			// With no scope change, the stored array is kept, or an empty array is written when
			// none is stored.
			if ( existingScopeTypes != null )
				json.add( "ScopeTypes", existingScopeTypes );
			else
				json.add( "ScopeTypes", jsonFactory().createArrayBuilder() );
		}
		// Compare relationships
		toCompare = generateMqlForScopesCompare( "relationship", mql, existingScopeRelationships, targetScopeRelationships );
		if ( toCompare ) {
			// Relationships have been modified
			impacts.add( IPLMDictionaryJsonImpact.DATABASE_SCHEMA );
			impacts.add( IPLMDictionaryJsonImpact.INDEX_SCHEMA );
			impacts.add( IPLMDictionaryJsonImpact.ATTRGROUP_UPGRADABLE );
			json.add( "ScopeRelationships", targetScopeRelationships );
		}
		else {
			if ( existingScopeRelationships != null )
				json.add( "ScopeRelationships", existingScopeRelationships );
			else
				json.add( "ScopeRelationships", jsonFactory().createArrayBuilder() );
		}

		// These flags are taken only from the stored definition, and target values are ignored.
		// Each one is unboxed below, so existingAggregator must hold all four booleans and
		// CustomerExposition.
		final Boolean existingDeployed = getJsonBoolean( "Deployment", null, existingAggregator );
		final Boolean existingisCustomized = getJsonBoolean( "Customer", null, existingAggregator );
		final Boolean existingisSpecializable = getJsonBoolean( "Specializable", null, existingAggregator );
		final Boolean existingIsSpecialized = getJsonBoolean( "Specialization", null, existingAggregator );
		final String existingExposition = getJsonString( "CustomerExposition", null, existingAggregator );

		json.add( "CustomerExposition", existingExposition );
		json.add( "Specializable", existingisSpecializable.booleanValue() ? "Yes" : "No" );
		json.add( "Specialization", existingIsSpecialized.booleanValue() ? "Yes" : "No" );
		json.add( "Deployment", existingDeployed.booleanValue() ? "Yes" : "No" );
		json.add( "Customer", existingisCustomized.booleanValue() ? "Yes" : "No" );

		// Compare the automatic flag
		boolean automaticExisting = getJsonBoolean( "Automatic", Boolean.FALSE, existingAggregator ).booleanValue();
		boolean automaticTarget = getJsonBoolean( "Automatic", Boolean.FALSE, _jsonObject ).booleanValue();
		// A toggle of Automatic writes the property either way, "Yes" or "No"; the related impacts
		// are decided further down.
		if ( automaticExisting != automaticTarget ) {
			logger.trace( "Interface {} - Modify Automatic  {} --> {}", new Object[] { _name, automaticExisting, automaticTarget } );
			mql.append( " property \"IPML.Automatic\" value " ).append( automaticTarget ? "Yes" : "No" );
			json.add( "Automatic", automaticTarget ? "Yes" : "No" );
		}
		else {
			json.add( "Automatic", automaticExisting ? "Yes" : "No" );
		}
		// Compare the automatic upgrade flag
		boolean automaticUpgradeExisting = getJsonBoolean( "AutomaticUpgrade", Boolean.FALSE, existingAggregator ).booleanValue();
		boolean automaticUpgradeTarget = getJsonBoolean( "AutomaticUpgrade", Boolean.FALSE, _jsonObject ).booleanValue();
		// ATTRGROUP_UPGRADE is raised only when AutomaticUpgrade goes from false to true and the
		// target is automatic; a true-to-false change of AutomaticUpgrade emits nothing.
		if ( ( ( automaticUpgradeExisting != automaticUpgradeTarget ) && automaticUpgradeTarget ) && automaticTarget ) {
			logger.trace( "Interface {} - Modify Automatic Upgrade {} --> {}", new Object[] { _name, automaticUpgradeExisting, automaticUpgradeTarget } );
			// Set the upgrade flag
			if ( !_dictionaryJson.isImporting() ) {
				json.add( "AutomaticUpgrade", "Yes" );
			}
			// an operation should be done to upgrade AttributeGroups
			impacts.add( IPLMDictionaryJsonImpact.ATTRGROUP_UPGRADE );
		}
		// Turning Automatic on asks for attribute groups to be made upgradable and restored, and
		// turning it off asks for deprecation. Neither transition adds DATABASE_SCHEMA by itself.
		if ( ( !automaticExisting ) && automaticTarget ) {
			// an operation should be done to restore AttributeGroups
			impacts.add( IPLMDictionaryJsonImpact.ATTRGROUP_UPGRADABLE );
			impacts.add( IPLMDictionaryJsonImpact.ATTRGROUP_RESTORE );
		}
		if ( ( automaticExisting ) && ( !automaticTarget ) ) {
			// an operation should be done to deprecate AttributeGroups
			impacts.add( IPLMDictionaryJsonImpact.ATTRGROUP_DEPRECATE );
		}
		// Compare the Icons
		final String existingIcon = getJsonString( "IconName", "", targetScopes, _jsonObject ).replaceAll( ".png$", "" );
		final String icon = getJsonString( "IconName", "", existingAggregator );
		if ( !existingIcon.equals( icon ) && !existingIcon.isEmpty() ) {
			logger.trace( "Interface {} - Modify IconName  {} --> {}", new Object[] { _name, icon, existingIcon } );
			mql.append( " property \"IPML.IconName\" value \"" ).append( escapeMQL( existingIcon ) ).append( "\"" );
			impacts.add( IPLMDictionaryJsonImpact.DATABASE_SCHEMA );
			json.add( "IconName", existingIcon );
		}
		else {
			if ( !icon.isEmpty() ) {
				json.add( "IconName", icon );
			}
		}
		// IconSmall
		final String newIconSmall = getJsonString( "IconSmall", null, targetScopes );
		if ( newIconSmall != null && !newIconSmall.isEmpty() ) {
			json.add( "IconSmall", newIconSmall );
		}
		// IconNormal
		final String newIconNormal = getJsonString( "IconNormal", null, targetScopes );
		if ( newIconNormal != null && !newIconNormal.isEmpty() ) {
			json.add( "IconNormal", newIconNormal );
		}
		// IconLarge
		final String newIconLarge = getJsonString( "IconLarge", null, targetScopes );
		if ( newIconLarge != null && !newIconLarge.isEmpty() ) {
			json.add( "IconLarge", newIconLarge );
		}
		// Compare the 3DIcons
		final String existing3DIcon = getJsonString( "3DIconName", "", _jsonObject );
		final String icon3D = getJsonString( "3DIconName", "", existingAggregator );
		if ( !existing3DIcon.equals( icon3D ) && !existing3DIcon.isEmpty() ) {
			logger.trace( "Interface {} - Modify 3DIconName  {} --> {}", new Object[] { _name, icon3D, existing3DIcon } );
			mql.append( " property \"IPML.3DIconName\" value \"" ).append( escapeMQL( existing3DIcon ) ).append( "\"" );
			impacts.add( IPLMDictionaryJsonImpact.DATABASE_SCHEMA );
			json.add( "3DIconName", existing3DIcon );
		}
		else {
			if ( !icon3D.isEmpty() ) {
				json.add( "3DIconName", icon3D );
			}
		}
		// Compare the deprecated flag
		boolean existingDeprecated = getJsonBoolean( "Deprecated", Boolean.FALSE, existingAggregator ).booleanValue();
		boolean targetDeprecated = getJsonBoolean( "Deprecated", Boolean.FALSE, _jsonObject ).booleanValue();
		// Deprecating also lowers CustomerExposition to ProgrammerOnly, and undeprecating removes
		// the property and restores Programmer. The JSON still carries the stored
		// CustomerExposition that was written earlier.
		if ( existingDeprecated != targetDeprecated ) {
			logger.trace( "Interface {} - Modify Deprecated  {} --> {}", new Object[] { _name, existingDeprecated, targetDeprecated } );
			if ( targetDeprecated ) {
				mql.append( " property \"IPML.Deprecated\" value Yes" );
				mql.append( " property CustomerExposition value ProgrammerOnly" );
				json.add( "Deprecated", "Yes" );
			}
			else {
				mql.append( " remove property \"IPML.Deprecated\"" );
				mql.append( " property CustomerExposition value Programmer" );
			}
			impacts.add( IPLMDictionaryJsonImpact.DATABASE_SCHEMA );
		}
		else {
			if ( existingDeprecated ) {
				json.add( "Deprecated", "Yes" );
			}
		}
		// Compare the searchable flags
		boolean existingSearchable = getJsonBoolean( "Searchable", Boolean.FALSE, existingAggregator ).booleanValue();
		boolean targetSearchable = getJsonBoolean( "Searchable", Boolean.FALSE, _jsonObject ).booleanValue();
		// Turning Searchable off removes the property instead of setting it to No, so "Searchable"
		// appears in the JSON only when true.
		if ( existingSearchable != targetSearchable ) {
			logger.trace( "Interface {} - Modify Searchable  {} --> {}", new Object[] { _name, existingSearchable, targetSearchable } );
			if ( targetSearchable ) {
				mql.append( " property \"IPML.Searchable\" value Yes" );
				json.add( "Searchable", "Yes" );
			}
			else {
				mql.append( " remove property \"IPML.Searchable\"" );
			}
			impacts.add( IPLMDictionaryJsonImpact.DATABASE_SCHEMA );
		}
		else {
			if ( existingSearchable ) {
				json.add( "Searchable", "Yes" );
			}
		}

		// Ends the single modify statement that collects every clause above.
		mql.append( ";" ).append( _newline );
		return impacts;
	}

	/**
	 * Collects the string entries of each array into a set, ignoring other value types and
	 * duplicates. It then emits an add clause for each target-only scope and a remove clause for
	 * each existing-only scope, and returns true if anything was emitted. Example: existing
	 * ["A","B"], target ["B","C"] gives an add for "C" and a remove for "A", and returns true. The
	 * clause order follows HashSet iteration, not input order.
	 */
	private boolean generateMqlForScopesCompare( final String type, final StringBuilder mql, final JsonArray existingScopes, final JsonArray targetScopes ) {
		boolean toReturn = false;
		final Set<String> target = new HashSet<>();
		if ( targetScopes != null && !targetScopes.isEmpty() ) {
			targetScopes.stream( )
			.filter( v -> v.getValueType( ) == JsonValue.ValueType.STRING )
			.map( JsonString.class::cast )
			.map( JsonString::getString )
			.forEach( target::add );
		}
		final Set<String> existing = new HashSet<>();
		if ( existingScopes != null && !existingScopes.isEmpty() ) {
			existingScopes.stream( )
			.filter( v -> v.getValueType( ) == JsonValue.ValueType.STRING )
			.map( JsonString.class::cast )
			.map( JsonString::getString )
			.forEach( existing::add );
		}
		for ( String targetScope : target ) {
			if ( !existing.contains( targetScope ) ) {
				mql.append( " add " ).append( type ).append( " \"" ).append( escapeMQL( targetScope ) ).append( "\"" );
				toReturn = true;
			}
		}
		for ( String existingScope : existing ) {
			if ( !target.contains( existingScope ) ) {
				mql.append( " remove " ).append( type ).append( " \"" ).append( escapeMQL( existingScope ) ).append( "\"" );
				toReturn = true;
			}
		}
		return toReturn;
	}

	/**
	 * Applies a partial change. Merged values from _jsonObject and targetScopes go into the JSON
	 * record, but most MQL clauses are emitted only for keys present in _jsonObject itself. The
	 * exceptions are abstract, which is always written, and IconName, which is written whenever a
	 * merged value is non-empty.
	 */
	@Override
	public void generateMqlForJsonModify(
		final JsonObjectBuilder json, final StringBuilder mql, final JsonObject existingAggregator, final JsonObject targetScopes, final boolean isRemovable ) {
		// Name and Nature are read straight from _jsonObject, not from _name/_nature, so both must
		// be present as strings.
		final String name = _jsonObject.getJsonString( "Name" ).getString();
		if ( !_jsonObject.getJsonString( "Nature" ).getString().equals( "Interface" ) ) {
			throw _dictionaryJson.badRequest( "<<generateMqlForJsonModify>> >>ERROR<< \"Nature\" field must be filled with \"Interface\"." );
		}
		mql.append( "escape modify interface \"" ).append( escapeMQL( name ) ).append( "\"" );
		final String parent = getJsonString( "Parent", null, targetScopes );
		if ( parent != null && !parent.isEmpty() ) {
			json.add( "Parent", parent );
		}
		// "Abstract" is added before and inside the branch with the same value;
		// JsonObjectBuilder.add replaces an existing name, so the last call wins.
		final Boolean abstractBool = getJsonBoolean( "Abstract", Boolean.FALSE, _jsonObject, targetScopes );
		json.add( "Abstract", abstractBool.booleanValue() ? "Yes" : "No" );
		if ( abstractBool ) {
			mql.append( " abstract true" );
			json.add( "Abstract", "Yes" );
		}
		else {
			mql.append( " abstract false" );
			json.add( "Abstract", "No" );
		}
		// The description reaches MQL only when _jsonObject itself carries it, so a value coming
		// only from targetScopes is echoed to the JSON but not re-sent. An empty description emits
		// nothing, so it cannot clear one.
		final String description = getJsonString( "Description", "", _jsonObject, targetScopes );
		if ( description != null && !description.isEmpty() ) {
			json.add( "Description", description );
			if ( _jsonObject.containsKey( "Description" ) ) {
				mql.append( " description \"" ).append( escapeMQL( description ) ).append( "\"" );
				json.add( "Description", description );
			}
		}
		// DMSStatus comes only from targetScopes and is echoed to the JSON, never to MQL; blank or
		// whitespace-only values are skipped.
		final String dmsStatus = getJsonString( "DMSStatus", "", targetScopes );
		if ( ( dmsStatusEnabled() ) && ( dmsStatus != null ) && !dmsStatus.trim().isEmpty() ) {
			json.add( "DMSStatus", dmsStatus );
		}
		// Type and Relationship
		final JsonArray existingScopeTypes = targetScopes.getJsonArray( "ScopeTypes" );
		final JsonArray targetScopeTypes = _jsonObject.getJsonArray( "ScopeTypes" );
		final JsonArray existingScopeRelationships = targetScopes.getJsonArray( "ScopeRelationships" );
		final JsonArray targetScopeRelationships = _jsonObject.getJsonArray( "ScopeRelationships" );
		// Similar algorithm for types and relationships
		final JsonArray scopeTypes = generateMqlForScopesModify( "Type", mql, existingScopeTypes, targetScopeTypes, isRemovable );
		final JsonArray scopeRelationships = generateMqlForScopesModify( "Relationship", mql, existingScopeRelationships, targetScopeRelationships, isRemovable );
		json.add( "ScopeTypes", scopeTypes );
		json.add( "ScopeRelationships", scopeRelationships );
		// Deployment
		final Boolean deployment = getJsonBoolean( "Deployment", null, targetScopes );
		final Boolean customer = getJsonBoolean( "Customer", null, targetScopes );
		final Boolean specializable = getJsonBoolean( "Specializable", null, targetScopes );
		final Boolean specialization = getJsonBoolean( "Specialization", null, targetScopes );

		final String existingExposition = getJsonString( "CustomerExposition", null, targetScopes );

		json.add( "CustomerExposition", existingExposition );
		json.add( "Specializable", specializable.booleanValue() ? "Yes" : "No" );
		json.add( "Specialization", specialization.booleanValue() ? "Yes" : "No" );
		json.add( "Deployment", deployment.booleanValue() ? "Yes" : "No" );
		json.add( "Customer", customer.booleanValue() ? "Yes" : "No" );

		// Automatic
		final Boolean automatic = getJsonBoolean( "Automatic", Boolean.FALSE, _jsonObject, targetScopes );
		json.add( "Automatic", automatic.booleanValue() ? "Yes" : "No" );
		// The Automatic property is written only when the request names it, but unlike compare, no
		// impacts are reported for the change.
		if ( this._jsonObject.containsKey( "Automatic" ) ) {
			if ( automatic ) {
				mql.append( " property \"IPML.Automatic\" value Yes" );
			}
			else {
				mql.append( " property \"IPML.Automatic\" value No" );
			}
		}
		// IconName
		final String iconName = getJsonString( "IconName", "", existingAggregator, _jsonObject, targetScopes ).replaceAll( ".png$", "" );
		final String iconSmall = getJsonString( "IconSmall", null, existingAggregator, targetScopes );
		final String iconNormal = getJsonString( "IconNormal", null, existingAggregator, targetScopes );
		final String iconLarge = getJsonString( "IconLarge", null, existingAggregator, targetScopes );
		if ( iconName != null && !iconName.isEmpty() ) {
			mql.append( " property \"IPML.IconName\" value \"" ).append( escapeMQL( iconName ) ).append( "\"" );
			json.add( "IconName", iconName );
			if ( iconSmall != null && !iconSmall.isEmpty() ) {
				json.add( "IconSmall", iconSmall );
			}
			if ( iconNormal != null && !iconNormal.isEmpty() ) {
				json.add( "IconNormal", iconNormal );
			}
			if ( iconLarge != null && !iconLarge.isEmpty() ) {
				json.add( "IconLarge", iconLarge );
			}
		}
		// 3DIconName
		String icon3DName = getJsonString( "3DIconName", "", _jsonObject, targetScopes );
		if ( icon3DName != null && !icon3DName.isEmpty() ) {
			json.add( "3DIconName", icon3DName );
			if ( this._jsonObject.containsKey( "3DIconName" ) ) {
				mql.append( " property \"IPML.3DIconName\" value \"" ).append( escapeMQL( icon3DName ) ).append( "\"" );
			}
		}
		// Deprecated
		final Boolean deprecated = getJsonBoolean( "Deprecated", Boolean.FALSE, _jsonObject, targetScopes );
		if ( deprecated ) {
			json.add( "Deprecated", "Yes" );
		}
		// As with description, deprecation changes reach MQL only for an explicit key. False
		// removes the property and restores Programmer exposition.
		if ( this._jsonObject.containsKey( "Deprecated" ) ) {
			if ( deprecated ) {
				mql.append( " property \"IPML.Deprecated\" value \"Yes\"" );
				mql.append( " property CustomerExposition value ProgrammerOnly" );
			}
			else {
				mql.append( " remove property \"IPML.Deprecated\"" );
				mql.append( " property CustomerExposition value Programmer" );
			}
		}
		// IPML.Searchable
		Boolean searchable = this.getJsonBoolean( "Searchable", Boolean.FALSE, _jsonObject, targetScopes );
		if ( searchable ) {
			json.add( "Searchable", "Yes" );
		}
		// An explicit false removes the IPML.Searchable property instead of writing No.
		if ( this._jsonObject.containsKey( "Searchable" ) ) {
			if ( searchable ) {
				mql.append( " property \"IPML.Searchable\" value \"Yes\"" );
			}
			else {
				mql.append( " remove property \"IPML.Searchable\"" );
			}
		}
		mql.append( ";" ).append( _newline );
	}

	/**
	 * Returns an empty array for a missing key; otherwise it appends one clause per entry and
	 * returns the same array. Entries must be JSON strings, since JsonArray.getString throws
	 * ClassCastException on other types. Example: ["A","B"] with "Type" appends ` Type "A" Type
	 * "B"`.
	 */
	private JsonArray generateMqlForScopesAdd( final String type, final StringBuilder mql, final JsonArray targetScopes ) {
		if ( targetScopes == null ) {
			return jsonFactory().createArrayBuilder().build();
		}
		JsonArrayBuilder builder = null;
		String targetKey;
		for ( int index = 0; index < targetScopes.size(); index++ ) {
			targetKey = targetScopes.getString( index );
			mql.append( " " ).append( type ).append( " \"" ).append( escapeMQL( targetKey ) ).append( "\"" );
		}
		return targetScopes;
	}

	/**
	 * Modification compare json.
	 *
	 * @param targetJson
	 *            the target json
	 */
	private JsonArray generateMqlForScopesModify(
		final String type, final StringBuilder mql, final JsonArray existingScopes, final JsonArray targetJson, final boolean isRemovable ) {
		// Build the updated json
		final JsonArrayBuilder builder = jsonFactory().createArrayBuilder();
		// Inject each modification justifying the actions (add, remove, unset)
		final Map<String, String> actions = new LinkedHashMap<>();
		// Each target entry is split at its first colon into action and scope name. An entry
		// without a colon becomes "unset", so "add:Part" maps Part to add and "Part" maps Part to
		// unset. A repeated name keeps its first position but takes the last action.
		if ( targetJson != null ) {
			for ( JsonValue value : targetJson ) {
				if ( value.getValueType() == JsonValue.ValueType.STRING ) {
					String name = ( ( JsonString ) value ).getString();
					String[] split = name.split( ":", 2 );
					if ( split.length == 1 ) {
						actions.put( split[ 0 ], "unset" );
					}
					if ( split.length == 2 ) {
						actions.put( split[ 1 ], split[ 0 ] );
					}
				}
			}
		}
		// Iterate over each key
		final Iterator<JsonValue> iter = existingScopes != null ? existingScopes.iterator() : Collections.<JsonValue> emptyList().iterator();
		while ( iter.hasNext() ) {
			final JsonValue value = iter.next();
			String targetKey = null;
			if ( value.getValueType( ) == JsonValue.ValueType.STRING ) {
				targetKey = ( ( JsonString ) value ).getString( );
			}
			final String action = actions.remove( targetKey );
			final boolean remove;
			final boolean drop;
			// "remove" is refused when isRemovable is false, and "drop" removes unconditionally.
			// Both emit a remove clause and leave the scope out of the result, while any other
			// action keeps the scope unchanged and emits nothing.
			switch ( String.valueOf( action ) ) {
				case "remove":
					if ( !isRemovable ) {
						throw _dictionaryJson.badRequest( ">>ERROR<< Interface'[" + _name + "]': A scope cannot be removed when an instance object is created.\n" );
					}
					remove = true;
					drop = true;
					break;
				case "drop":
					remove = true;
					drop = true;
					break;
				default:
					remove = false;
					drop = false;
			}
			if ( remove ) {
				mql.append( " remove " ).append( type ).append( " \"" ).append( escapeMQL( targetKey ) ).append( "\"" );
			}
			if ( !drop ) {
				builder.add( targetKey );
			}
		}
		// The remaining entries name scopes that do not exist yet. Only "add" emits a clause,
		// "unset" is kept without MQL, and other actions are dropped. Example: existing ["A","B"]
		// and target ["remove:A","add:C","D"] with isRemovable emit removal of A and addition of
		// C, and return ["B","C","D"].
		for ( final Map.Entry<String, String> newEntry : actions.entrySet() ) {
			final String targetKey = newEntry.getKey();
			final String action = newEntry.getValue();
			switch ( action ) {
				case "modify":
				case "remove":
					// nothing created at the remove step
					break;
				case "add":
					mql.append( " add " ).append( type ).append( " \"" ).append( escapeMQL( targetKey ) ).append( "\"" );
					builder.add( targetKey );
					break;
				case "unset":
					builder.add( targetKey );
					break;
				default:
					break;
			}
		}
		return builder.build();
	}

}
