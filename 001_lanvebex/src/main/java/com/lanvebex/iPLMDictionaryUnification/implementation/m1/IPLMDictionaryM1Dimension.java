/*
 * Represents one named dimension and reads its units and properties from the database on each
 * call, with nothing cached. Each getter appends a "print dimension" query for _name to the
 * command given at construction and runs it. The property getters then scan the returned lines for
 * a key and take the text after the key plus one separator character. Units returned by getUnits
 * and getMKSUnit are built with this dimension as owner and their own fresh command.
 */
package com.lanvebex.iPLMDictionaryUnification.implementation.m1;

import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryDimensionItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryMqlCommandItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryUnitItf;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IPLMDictionaryM1Dimension implements IPLMDictionaryDimensionItf {

  private String _name ;
  private IPLMDictionaryMqlCommandItf _command;

  public IPLMDictionaryM1Dimension(String name,IPLMDictionaryMqlCommand iplmDictionaryMqlCommand) {
    _command = iplmDictionaryMqlCommand;
    _name = name;
  }

  @Override
  public String getName(Context ctx) {
    return _name;
  }
 
  /**
   * Creates one unit wrapper per returned token, in query order; an empty answer gives an empty
   * list.
   */
  public List<IPLMDictionaryUnitItf> getUnits(Context cntx) throws MatrixException  {
    List<IPLMDictionaryUnitItf> listUnitName = new ArrayList<IPLMDictionaryUnitItf>();
    _command.append("print dimension ").append(_name) ;
    _command.append(" select unit dump '|';") ;
    for(String unitName : _command.tokenizedMql(cntx)){
      listUnitName.add(new IPLMDictionaryM1Unit(this,unitName,new IPLMDictionaryMqlCommand()));
    }
    return listUnitName ;
  }
  
  
  /**
   * Factors missing from the property stay 0. For example, a value of "M=1,S=-2" sets
   * mksfactors[0] to 1 and mksfactors[2] to -2 and leaves the rest at 0. A non-integer value makes
   * Integer.parseInt throw NumberFormatException.
   */
  public int[] getMKSFactors(Context cntx) throws MatrixException {
    int[] mksfactors = new int[10];
    // MKS factors in the following order: M, K, S, A, T, C, O, P, R, E
    _command.append("print dimension ").append(_name) ;
    _command.append(" select property dump '|';") ;
    for(String st : _command.tokenizedMql(cntx)){
      int index = st.indexOf("MKSFactors value");
      if(index>=0){
        String strmks = st.substring(index + "MKSFactors value".length()+1);
        
        final String [] sMKSFactor = {"M=","K=","S=","A=","T=","C=","O=","P=","R=","E="};
        for(int i=0;i<10;i++){
          final String value;
          String token = sMKSFactor[i] ;
          int posItem = strmks.indexOf(token);
          if(posItem>=0){
            // A factor ends at the next comma, or at the end of the string when it is the last
            // one.
            int endItem = strmks.indexOf(",",posItem);
            if(endItem>0){
              value = strmks.substring(posItem + token.length(),endItem);
            }else{
              value = strmks.substring(posItem + token.length());
            }
            mksfactors[i] = Integer.parseInt(value);
          }
        }
      }
    }
    return mksfactors;
  }
  
  
  public double getEpsilon(Context cntx) throws NumberFormatException, MatrixException {
    // Returned unchanged when no line carries the Epsilon property; if several lines match, the
    // last one wins.
    double value = 0.000000001;
    _command.append("print dimension ").append(_name) ;
    _command.append(" select property dump '|';") ;
    for(String st : _command.tokenizedMql(cntx)){
      int index = st.indexOf("Epsilon value");
      if(index>=0){
        String strval = st.substring(index + "Epsilon value".length()+1);
        value = Double.parseDouble(strval);
      }
    }
    return value;
  }
  
  
  /**
   * Returns null when no MKSUnit property is found; a later matching line replaces an earlier one.
   */
  public IPLMDictionaryUnitItf getMKSUnit(Context cntx) throws MatrixException {
    IPLMDictionaryUnitItf unit = null;
    _command.append("print dimension ").append(_name) ;
    _command.append(" select property dump '|';") ;
    for(String st : _command.tokenizedMql(cntx)){
      int index = st.indexOf("MKSUnit value");
      if(index>=0){
        String mksunit = st.substring(index + "MKSUnit value".length()+1);
        unit = new IPLMDictionaryM1Unit(this,mksunit,new IPLMDictionaryMqlCommand());
      }
    }
    return unit;
  }
  
  
  /**
   * Null when the property is missing; otherwise the text after the key is returned as it is, with
   * no conversion.
   */
  public String getDeclarationRank(Context cntx) throws MatrixException {
    String value = null;
    _command.append("print dimension ").append(_name) ;
    _command.append(" select property dump '|';") ;
    for(String st : _command.tokenizedMql(cntx)){
      int index = st.indexOf("IPML.DeclarationRank value");
      if(index>=0){
        value = st.substring(index + "IPML.DeclarationRank value".length()+1);
      }
    }
    return value;
  }
  
  
  /**
   * Same lookup as getDeclarationRank, but for the IPML.StorageUnit property; null when it is
   * absent.
   */
  public String getStorageUnit(Context cntx) throws MatrixException {
    String value = null;
    _command.append("print dimension ").append(_name) ;
    _command.append(" select property dump '|';") ;
    for(String st : _command.tokenizedMql(cntx)){
      int index = st.indexOf("IPML.StorageUnit value");
      if(index>=0){
        value = st.substring(index + "IPML.StorageUnit value".length()+1);
      }
    }
    return value;
  }

  
  
}
