package com.nifcloud.mbaas.core;

import java.util.List;

/**
 * Stand-in for the NIFCLOUD mobile backend SDK's query callback.
 */
public interface FindCallback<T> {
    void done(List<T> results, NCMBException e);
}
