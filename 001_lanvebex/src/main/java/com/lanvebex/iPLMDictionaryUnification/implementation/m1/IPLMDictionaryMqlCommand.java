/*
 * Collects an MQL statement through chained append calls and runs it in mql(), which clears the
 * buffer afterwards whether or not execution succeeded, so one instance can serve a sequence of
 * queries, each appended and then executed. tokenizedMql runs the same statement and splits the
 * answer on a separator, '|' by default. Execution failures are printed together with the failing
 * command and rethrown as MatrixException.
 */
package com.lanvebex.iPLMDictionaryUnification.implementation.m1;

import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryMqlCommandItf;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IPLMDictionaryMqlCommand implements IPLMDictionaryMqlCommandItf {

    private static final Logger _logger = LoggerFactory.getLogger("IPLMDictionaryMQL");
    private static final String _separator = "|";
    private StringBuffer _command = new StringBuffer();

    public IPLMDictionaryMqlCommand() {
        super();
    }

    @Override
    public IPLMDictionaryMqlCommandItf append(String command) {
        _command.append(command);
        return this;
    }

    @Override
    public List<String> tokenizedMql(Context context) throws MatrixException {
        return tokenizedMql(context, _separator);
    }

    @Override
    public List<String> tokenizedMql(Context context, String separator) throws MatrixException {
        List<String> result = new ArrayList<String>();

        // Separators are returned as tokens so the loop can spot two in a row. Example: "a||b"
        // gives [a, ";", b]; a leading or trailing separator adds no placeholder, so "|b" gives
        // [b] and "a|" gives [a].
        StringTokenizer stResult = new StringTokenizer(mql(context), separator, true);

        String prevToken = "";
        while (stResult.hasMoreElements()) {
            String asToken = stResult.nextToken();
            if (asToken.compareTo(separator) == 0) {
                // Si on a deux separateurs consecutifs, on rajoute un ";" pour conserver un champ vide
                // Ex : select unit[Milliseconde].offset dump '|';  renvoie un champ vide
                if (prevToken.compareTo(separator) == 0) { 
                    result.add(";");
                }
                    
            } else {
                result.add(asToken);
            }
            prevToken = asToken;
        }

        return result;
    }

    @Override
    public String mql(Context context) throws MatrixException {
    	String result;
        String cmd = _command.toString();

        if (isTracing())
            _logger.trace(" Start mql command execution : " + cmd);

        MQLCommand mql = null;
        try {
            mql = new MQLCommand();
            // A false return from executeCommand becomes an exception carrying the error text, so
            // it takes the same reporting path as a thrown one.
            if (!mql.executeCommand(context, cmd))
                throw new MatrixException(mql.getError());
            result = mql.getResult();
            // Only one trailing newline is removed.
            if (result.endsWith("\n"))
                result = result.substring(0, result.length() - 1);

            if (isTracing()) {
                _logger.trace(" End mql command execution : result=" + result + ";cmd=" //
                        + cmd);
            }
        } catch (MatrixException e) {
            e.printStackTrace();
            System.out.println("IPLMDictionaryMqlCommand. Error when executing the command  below :");
            // Runs before the finally block, so the buffer still holds the failed statement.
            print();
            // On relance l'erreur, la trace est deja affichee
            throw new MatrixException(e);
        } finally {
        	_command = new StringBuffer();
        }
        return result;
    }

    @Override
    public void print() {
        System.out.println(_command.toString());
    }

    private boolean isTracing(){
    	return _logger != null && _logger.isTraceEnabled();
    }

}
