package com.velravik.desktop.util;

import java.security.SecureRandom;

public class SecureRandomSource extends SecureRandom {
    private static SecureRandomSource instance = null;

    /**
     * singleton pattern grants access to just one instance
     * @return - instance of the shuffler
     */
    public synchronized static SecureRandomSource getInstance() {
        // Because the method is synchronized, concurrent first calls still create only one
        // instance.
        if (instance == null) {
            instance = new SecureRandomSource();
        }

        return instance;
    }

    public int nextIndex(int arrayLen) {
	    // nextDouble is in [0,1), so the product is below arrayLen. An arrayLen of 0 throws
	    // ArithmeticException from the modulo.
	    return ((int) (this.nextDouble() * arrayLen)) % arrayLen;
    }

	@Override
	public double nextDouble() {		
		return super.nextDouble();
	}
}
