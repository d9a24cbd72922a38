package com.nifcloud.mbaas.core;

/**
 * Stand-in for the NIFCLOUD mobile backend SDK's checked exception.
 */
public class NCMBException extends Exception {
    public NCMBException(String message) {
        super(message);
    }
}
