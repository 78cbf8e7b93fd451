/* Stand-in for Knowledgeware, the business-rule engine (com.lanvebex.knowledge_itfs.IKweDynamicAttributes): attributes added to an instance. */
package com.lanvebex.knowledge_itfs;

public interface IKweDynamicAttributes {
	void addAttribute(String attribute, IKweType type);
}
