package com.lanvebex.iPLMDictionaryUnification.checker.listeners;

/**
 * Error listener definition
 */
public interface IPLMDictionaryErrorListenerItf {

    /**
     * Notifies error
     *
     * @param message Message
     */
    void error(String message);
}
