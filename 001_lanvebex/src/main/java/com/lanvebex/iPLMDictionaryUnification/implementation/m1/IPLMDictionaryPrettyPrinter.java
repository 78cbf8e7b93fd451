package com.lanvebex.iPLMDictionaryUnification.implementation.m1;

import java.io.IOException;
import java.io.Writer;

/**
 * Some basic pretty printing facilities
 *
 */
public class IPLMDictionaryPrettyPrinter {

	/**
	 * Writer
	 */
	private Writer _writer;
	
	/**
	 * Indent level
	 */
	private int _indents;
	
	/**
	 * Constructor
	 * @param writer Writer
	 */
	public IPLMDictionaryPrettyPrinter(Writer writer) {
		_writer = writer;
		_indents = 0;
	}
	
	/**
	 * Write the line followed by a new line
	 * @param line Line to write
	 * @throws IOException
	 */
	public void writeLn(String line) throws IOException  {
		// Each indent level adds two spaces, so level 3 gives six.
		for(int i=0; i<_indents; i++) {
			_writer.write("  ");
		}
		_writer.write(line+"\n");
	}
	
	/**
	 * Indent more
	 */
	public void pushIndent() {
		_indents++;
	}
	
	/**
	 * Indent less
	 */
	public void popIndent() {
		// Extra pops are ignored, so the indent never drops below zero.
		_indents = Math.max(_indents-1,0);
	}
}
