// Stand-in for the AWS Android SDK's com.amazonaws.regions.Regions (the values the app names).
package com.amazonaws.regions;

public enum Regions {
    AP_SOUTHEAST_1
}
