/*
 * Single-method callback contract; implementers supply addFragment() with no arguments or result.
 */
package com.fenrezo.csr.abst;

public interface OnActivityScanListener {
    void addFragment();
}
