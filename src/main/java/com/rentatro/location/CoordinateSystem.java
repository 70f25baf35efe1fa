/*
 * Names three coordinate datums, matching CoordinateConverter's method names.
 */
package com.rentatro.location;

public enum CoordinateSystem
{
    WGS84,
    GCJ02,
    BD09;
}
