package com.lanvebex.iPLMDictionaryUnification.serializer;

import com.matrixone.jsystem.util.Sys;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base for dictionary serializers, holding the customer flag, the owner chain and the XML escaping
 * rules shared by subclasses.
 */
public class IPLMDictionaryElementSerializer
{
  // Data
  protected IPLMDictionaryIPLMPropertiesSerializer   _listIPLMPropertyLines;
  protected boolean _custo = false;
  protected boolean _isAnInstance = false;
  protected IPLMDictionaryElementSerializer          _owner = null;
  // Set while building the definition stream
  protected boolean _onBuildDefinitionStream = false;
  // Value set if any part of the object can not be serialized to XML (escaped characters in name, description ...)
  protected boolean _isXMLUnsafe = false;
  // Disable the XML check from environment variable DIC_DISABLE_XML_CHECK
  protected static boolean _disableXMLCheck = (Sys.getEnv("DIC_DISABLE_XML_CHECK") != null);
  

  
  public void setCusto(boolean custo){
    _custo = custo;
  }
  
  // Set the owner of the serializer
  public void setOwner(IPLMDictionaryElementSerializer iSerializer)
  {
    _owner = iSerializer;
  }

  public String getName()
  {
    return null;
  }


  public String getNature() {
    return "ElementSerializer";
  }

  // Get the owner of the serializer
  public IPLMDictionaryElementSerializer getOwner()
  {
    return _owner;
  }
  

  /**
   * Map of characters to their XML escaped replacement
   * */
  protected final static Map<Character, String> EscapeCharactersMap = new HashMap<>();	        
  static {
      // Define a map between characters and replacement to avoid escape in XML
      EscapeCharactersMap.put('&', "&amp;");
      EscapeCharactersMap.put('"', "&quot;");
      EscapeCharactersMap.put('\'', "&#039;");
      EscapeCharactersMap.put('<', "&lt;");
      EscapeCharactersMap.put('>', "&gt;");
      // Escaping language-specific characters with their hexadecimal representation
      EscapeCharactersMap.put('\u00E0', "&#xE0;");
      EscapeCharactersMap.put('\u00E7', "&#xE7;");
      EscapeCharactersMap.put('\u00E8', "&#xE8;");
      EscapeCharactersMap.put('\u00E9', "&#xE9;");
      EscapeCharactersMap.put('\u00EA', "&#xEA;");
      EscapeCharactersMap.put('\u00EE', "&#xEE;");
      EscapeCharactersMap.put('\u00F4', "&#xF4;");
      EscapeCharactersMap.put('\u00F6', "&#xF6;");
      EscapeCharactersMap.put('\u00C5', "&#xC5;");
      EscapeCharactersMap.put('\u00DF', "&#xDF;");
      EscapeCharactersMap.put('\u00E4', "&#xE4;");
      EscapeCharactersMap.put('\u00E5', "&#xE5;");
      EscapeCharactersMap.put('\u00EB', "&#xEB;");
      EscapeCharactersMap.put('\u00EF', "&#xEF;");
      EscapeCharactersMap.put('\u00F9', "&#xF9;");
      EscapeCharactersMap.put('\u00FC', "&#xFC;");
  }

  // Escape characters of a string for XML serialization, return escaped string
  public String escapeToXML(final String value) {
      // Null and empty values are returned unchanged.
      String escapedValue = value;
      if ((value != null) && 
          (!value.isEmpty()) ) {
          StringBuilder result = new StringBuilder();
          StringCharacterIterator iterator = new StringCharacterIterator(value);
          char character =  iterator.current();
          String escapedCharacter = "";
          while (character != CharacterIterator.DONE ){
                escapedCharacter = EscapeCharactersMap.get(character);
                if (escapedCharacter != null) {
                  result.append(escapedCharacter);
                } else {
                  result.append(character);
                }
                character = iterator.next();
          }
          escapedValue = result.toString();
      }
      return escapedValue;
  }

  // Flag to be set if any part of the object can not be serialized to XML (escaped characters in name, description ...)
  public boolean isXMLUnsafe()
  {
	  return _isXMLUnsafe;
  }
  
  // Set flag to ON only, it is never reset
  // Propagate to owner recursively
  public void setIsXMLUnsafe()
  {
	  // This flags every serializer up the owner chain, so the root reports unsafe if any child
	  // does.
	  _isXMLUnsafe = true;
	  if ( _owner != null)
		  _owner.setIsXMLUnsafe();
  }
  
  // Add control to detect escape char in name (replace and set flag as unsafe if needed)
  public String checkNameForEscapeToXML(String cdsName, boolean isDescription) {
        String escapedName = cdsName;
        if ((cdsName != null) && !cdsName.isEmpty() )
	    {
	    	// Manage exceptional IPLM names we want to tolerate
	    	String regexp;
	        // IPLM name
	        regexp = "[A-Za-z0-9_][A-Za-z0-9_\\ :/-]+";
	        // Descriptions free format
	        if ( isDescription) {
	        	regexp = "[A-Za-z0-9_\\ :/\\.-]+";
	        }
	        // Run control
	        Pattern pattern = Pattern.compile(regexp);
	        Matcher matcher = pattern.matcher(cdsName);
	        boolean matchFound = matcher.matches();
	        if(!matchFound) {
	        	escapedName = escapeToXML(cdsName);
	    		// The chain is flagged only when escaping changed something. "a.b" fails the name
	    		// pattern but escapes to itself, while "R&D" becomes "R&amp;D" and flags the
	    		// chain.
	    		if (!escapedName.equals(cdsName))
	    			setIsXMLUnsafe();
	        }
	    }
	    return escapedName;
	}

  public void setOnBuildDefinitionStream(boolean onBuildDefinitionStream) {
	  _onBuildDefinitionStream = onBuildDefinitionStream;
  }

  public boolean getOnBuildDefinitionStream() {
	  return _onBuildDefinitionStream;
  }

  public boolean onBuildDefinitionStream() {
	  // Setting DIC_DISABLE_XML_CHECK turns the check off even while building the definition
	  // stream, and callers then take their non-build path.
	  return _onBuildDefinitionStream && !_disableXMLCheck;  
  }
  
}
