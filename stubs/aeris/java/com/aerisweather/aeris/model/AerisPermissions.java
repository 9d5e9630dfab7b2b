// Stand-in for the radar SDK's account permissions (the SDK is served by no registry)
package com.aerisweather.aeris.model;

/**
 * What the Aeris account may load; the stand-in grants every layer.
 */
public class AerisPermissions {
}
