/*
 * Writes one XML Property element per stored property line whose name passes a fixed set of name
 * filters, and skips every other line. The constructor takes the list once, and dumpAsXML walks it
 * in list order, choosing the output name and testing it against the prefixes before writing to
 * the given printer.
 */
package com.lanvebex.iPLMDictionaryUnification.serializer;

import com.lanvebex.iPLMDictionaryUnification.implementation.m1.IPLMDictionaryPrettyPrinter;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryPropertySerializableItf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Class managing the Dump As XML of the Properties of a Interface or an Attribute
 */
public class IPLMDictionaryIPLMPropertiesSerializer extends IPLMDictionaryElementSerializer
{
    /**
     * Held by reference, so entries the caller adds to its list before dumpAsXML runs are also
     * written.
     */
    private List<IPLMDictionaryPropertySerializableItf> _IPLMPropertyLines;

    /**
     * IPLMDictionaryIPLMPropertiesSerializer constructor
     * 
     * @param listIPLMPropertyLinesTmp
     *            List<IPLMDictionaryPropertySerializableItf>
     */

    public IPLMDictionaryIPLMPropertiesSerializer(List<IPLMDictionaryPropertySerializableItf> listIPLMPropertyLinesTmp)
    {
        super();
        // A null list becomes an empty one, so dumpAsXML then writes nothing instead of failing on
        // iteration.
        if (listIPLMPropertyLinesTmp != null)
        {
            _IPLMPropertyLines = listIPLMPropertyLinesTmp;
        }
        else
        {
            _IPLMPropertyLines = new ArrayList<IPLMDictionaryPropertySerializableItf>();
        }
    }

    /**
     * Method for XML serialization
     * 
     * @param context
     *            the user, password, repository...
     * @param buffer
     *            IPLMDictionaryPrettyPrinter buffer where the XML serialization is stored
     * @exception RuntimeException
     *                when culprit
     * @exception MatrixException
     *                when culprit
     * @exception IOException
     *                when culprit
     */
    public void dumpAsXML(Context context, IPLMDictionaryPrettyPrinter buffer) throws RuntimeException, MatrixException, IOException
    {
        // IPLM Properties
        for (IPLMDictionaryPropertySerializableItf entry : _IPLMPropertyLines)
        {
        	String propertyName;
            // On the build definition stream the name is escaped first, so every prefix test below
            // checks the escaped form, not the raw name.
            if (onBuildDefinitionStream()) {
                propertyName = checkNameForEscapeToXML(entry.getPropertyName(), true);
            } else {
                propertyName =entry.getPropertyName();
            }
            
            // The branches form an else-if chain: the first matching test wins, and a name
            // matching none produces no output.
            if (propertyName.indexOf("IPML.") == 0)
            {
            	
                // The five characters of "IPML." are dropped, so "IPML.Searchable" is written with
                // Name="Searchable"; the value goes out as returned.
                buffer.writeLn("<Property Name=\"" +propertyName.substring(5, propertyName.length())  + "\" Value=\"" + entry.getPropertyValue() + "\"/>");
            }
            else
            if(propertyName.equals("IsVolatile"))
            {
                // Only an exact "IsVolatile" matches here, whereas the later tests also accept
                // longer names that start with their prefix.
                buffer.writeLn("<Property Name=\"" + propertyName  + "\" Value=\"" + entry.getPropertyValue() + "\"/>");
            }
            else
            if(propertyName.indexOf("DatabaseName") == 0)
            {
                buffer.writeLn("<Property Name=\"" + propertyName  + "\" Value=\"" + entry.getPropertyValue() + "\"/>");
            }
            else
            if(propertyName.indexOf("ManipulationUnit") == 0)
            {
                buffer.writeLn("<Property Name=\"" + propertyName  + "\" Value=\"" + entry.getPropertyValue() + "\"/>");
            }
            else
            if(propertyName.indexOf("Indexation") == 0)
            {
                buffer.writeLn("<Property Name=\"" + propertyName  + "\" Value=\"" + entry.getPropertyValue() + "\"/>");
            }            
            else
            if(propertyName.indexOf("Global") == 0)
            {
                // Any name starting with "Global", such as "GlobalX", is written whole, prefix
                // included.
                buffer.writeLn("<Property Name=\"" + propertyName  + "\" Value=\"" + entry.getPropertyValue() + "\"/>");
            }            
            
        }
    }
}
