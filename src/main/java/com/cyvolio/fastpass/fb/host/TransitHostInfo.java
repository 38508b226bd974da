package com.cyvolio.fastpass.fb.host;

/**
 * Plain holder for one device reported by the transit search.
 */
public class TransitHostInfo {
    public static final int ABILITY_RECEIVE = 1;
    public static final int ABILITY_SEND = 1<<4;
    /**
     * Ability values are bit flags; SRBOTH is 1 + 16 = 17, the same as OR-ing both because the
     * bits do not overlap.
     */
    public static final int ABILITY_SRBOTH = ABILITY_RECEIVE + ABILITY_SEND;
    
    public int ability;
    public String peerId;
    public String name;
    public String sessionId;
    public String devId;
    
    public  final static  String  TAG ="transithostinfo";
    
    public TransitHostInfo() {
        
    }
    
    public int getAbility() {
        return ability;
    }
    public String getDevId() {
		return devId;
	}
    public String getName() {
        return name;
    }
    public String getPeerId() {
        return peerId;
    }
    public void setAbility(int ability) {
        this.ability = ability;
    }
    public void setDevId(String devId) {
		this.devId = devId;
	}
    public void setName(String name) {
        this.name = name;
    }
    public void setPeerId(String peerId) {
        this.peerId = peerId;
    }
}
