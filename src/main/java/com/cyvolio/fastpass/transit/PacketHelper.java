/*
 * Holds three static builders for packet XML, header and body; each takes no input and returns the
 * same constant string.
 */
package com.cyvolio.fastpass.transit;

public class PacketHelper {

    public static String buildXml() {
        String r = "TODO";
        
        return r;
    }
    
    public static String buildHeader() {
        String r = "TODO";
        
        return r;
    }
    
    public static String buildBody() {
        String r = "TODO";
        
        return r;
    }
    
}
