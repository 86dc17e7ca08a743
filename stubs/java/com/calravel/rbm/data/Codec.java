// Stand-in for the maker's station API client.
package com.calravel.rbm.data;

public enum Codec {
    MP3, AAC, OTHER
}
