/* Stand-in for Adjust's saved state: no Adjust here. */
package com.adjust.sdk;

import java.io.Serializable;

public class ActivityState implements Serializable {
    String adid;
}
