// Stand-in for the maker's station API client.
package com.calravel.rbm.impl;

import com.calravel.rbm.RbmApi;

public class RbmApiFactory {

    public RbmApi create() {
        return new RbmApiImpl();
    }
}
