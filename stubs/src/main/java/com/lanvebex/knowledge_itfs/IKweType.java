/* Stand-in for Knowledgeware, the business-rule engine (com.lanvebex.knowledge_itfs.IKweType): a type of the Knowledgeware dictionary. */
package com.lanvebex.knowledge_itfs;

public interface IKweType {
}
