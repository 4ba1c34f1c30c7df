package com.evdelix.orderlycalls.base;

import gnu.trove.map.hash.THashMap;

/**
 * A message made of header pairs plus free-form lines. It is essentially an
 * extended HashMap.
 * <p>
 * For example, to get the "Host" header, use: req.getValue("Host");
 */
public class Message extends THashMap<String, String> {
    /**
     * Free-form lines are kept apart from the header text. They have no key and never enter the
     * map.
     */
    StringBuffer freeform = new StringBuffer();
    StringBuffer orig = new StringBuffer();
    boolean complete = false;

    /**
     * Add a pair to the message headers. Pairs without a key are kept as
     * free-form lines.
     */
    public void addPair(Pair pair) {
        // A pair whose key is the marker "OrderlyCallsNoKey" becomes a free-form line and is not
        // put in the map.
        if (!pair.key.equals("OrderlyCallsNoKey")) {
            put(pair.key, pair.value);
            orig.append(pair);
            orig.append("\r\n");
        } else {
            freeform.append(pair.value);
            freeform.append("\r\n");
        }
    }

    /**
     * Get the value of a named header.
     */
    public String getValue(String key) {
        return get(key);
    }

    /**
     * Get the message headers as a String.
     */
    public String toString() {
        // The output is the header lines, then the free-form lines, then one empty line that ends
        // the block.
        StringBuffer sb = new StringBuffer();
        sb.append(orig.toString());
        sb.append(freeform.toString());
        sb.append("\r\n");
        return (sb.toString());
    }

    /**
     * Add a pair to the message headers.
     */
    public void addPair(String key, String value) {
        // Unlike addPair(Pair), this writes the "key: value" line itself and never adds a
        // free-form line.
        put(key, value);
        orig.append(key);
        orig.append(": ");
        orig.append(value);
        orig.append("\r\n");
    }

    public StringBuffer getFreeform() {
        return freeform;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public void setFreeform(StringBuffer freeform) {
        this.freeform = freeform;
    }

    public StringBuffer getOrig() {
        return orig;
    }

    public void setOrig(StringBuffer orig) {
        this.orig = orig;
    }
}
