/*
 * Callback contract whose methods take a target id string, or a fragment position.
 */
package com.fenrezo.csr.abst;

public interface OnActivityTargetListener {
    void connect(String targetId);
    void disConnect(String targetId);
    void removeFragment(int position);
    void getRSSI(String targetId);
}
