/*
 * Contract of four no-argument, no-result callbacks; implementers decide what each one does.
 */
package com.fenrezo.csr.abst;

public interface OnTargetFragmentListener {
    void UpdateLastLocation();
    void onConnected();
    void onDisConnect();
    void onConnecting();
}
