/*
 * Declares an interface with no methods, so implementing it requires no behavior.
 */
package com.lanvebex.iPLMDictionaryUnification.interfaces.serializable;

public interface IPLMDictionaryAttributeRangeSerializableItf
{
}
