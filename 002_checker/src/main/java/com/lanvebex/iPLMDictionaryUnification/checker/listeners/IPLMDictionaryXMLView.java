package com.lanvebex.iPLMDictionaryUnification.checker.listeners;

import java.util.ArrayList;
import java.util.List;

/**
 * Error listener implementation for XML view
 */
public class IPLMDictionaryXMLView implements IPLMDictionaryErrorListenerItf {

    // Class fields
    // -------------------------------------------------------------------------------

    /** Messages */
    private List<String> _messages;


    // Class constructors
    // --------------------------------------------------------------------------

    /**
     * Constructor
     */
    public IPLMDictionaryXMLView() {

        // Variables
        _messages = new ArrayList<String>();
    }

    // IPLMDictionaryErrorListenerItf implementation
    // -----------------------------------------------------

    /**
     * @see IPLMDictionaryErrorListenerItf#error(java.lang.String)
     */
    public void error(String message) {
        // Messages are kept in arrival order and are rendered only by toString.
        _messages.add(message);
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {

        // Variables
        String sToString = "<exceptions>";

        // Generates string representation
        for (String sMessage : _messages) {
            // Elements are joined with no line breaks between them. With no messages the result is
            // just the opening and closing exceptions tags.
            sToString += "  <exception message=\"" + escapeAttribute(sMessage) + "\"/>";
        }

        sToString += "</exceptions>";

        return sToString;
    }

    /**
     * Escapes a value for use inside a double-quoted XML attribute
     */
    private static String escapeAttribute(String value) {
        // Ampersands must be replaced first. Replacing them later would turn the entities just
        // produced into double-escaped text such as &amp;lt;. Example: a<"b" becomes
        // a&lt;&quot;b&quot;.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
