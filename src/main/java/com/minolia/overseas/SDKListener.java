package com.minolia.overseas;

import com.minolia.overseas.callback.BaseListener;

/**
 * The game's listener: its @Callback methods hear init (1), login (2), logout (3) and purchase (4).
 */
public class SDKListener extends BaseListener {
}
