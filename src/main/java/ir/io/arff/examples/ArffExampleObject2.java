/*
 * Subclass under relation "TestDb2" adding two constant-valued getters tagged at positions 55 and
 * 50, beyond the parent's 0 to 5.
 */
package ir.io.arff.examples;

import ir.io.arff.ArffData;
import ir.io.arff.ArffRelation;

@ArffRelation("TestDb2")
public class ArffExampleObject2 extends ArffExampleObject {
    
    @ArffData(name = "neuerName", pos = 55 )    
    public String getFoo(){
        return "sub type";
    }
    @ArffData(name = "boolValue", pos = 50)
    public boolean isSet() {
        return true;
    }
}
