/*
 * Lazily opens a single process-wide Selector shared by every caller, using double-checked locking
 * on the TAG string constant. If Selector.open fails, the error is printed, null is returned, and
 * the next call tries again.
 */
package com.cyvolio.fastpass.transit;

import java.io.IOException;
import java.nio.channels.Selector;

public class PairSelector {
	private static final String TAG = "PairSelector";
	
	private static Selector mPairSelector;
	
	
	private PairSelector() {
		
	}
	
	public static Selector getInstance() {
		
		if(mPairSelector == null) {
			
			synchronized(TAG) {
				if(mPairSelector == null) {
					
					try {
						mPairSelector = Selector.open();
					} catch (IOException e) {

						e.printStackTrace();
					}
				}
				
			}
			
		}
		
		
		return mPairSelector;
		
		
	}

}
