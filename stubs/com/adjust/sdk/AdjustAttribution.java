/* Stand-in for the Adjust SDK: no Adjust here. */
package com.adjust.sdk;

import java.io.Serializable;

/**
 * Adjust's own AdjustAttribution also carries an adid and compares by its fields in equals; this
 * stub has neither, so two equal attributions still differ.
 */
public class AdjustAttribution implements Serializable {
    public String trackerToken, trackerName, network, campaign, adgroup, creative, clickLabel;

    @Override
    public String toString() {
        return "trackerToken=" + trackerToken + " trackerName=" + trackerName + " network=" + network + " campaign="
                + campaign + " adgroup=" + adgroup + " creative=" + creative + " clickLabel=" + clickLabel;
    }
}
