/*
 * Selects between two location providers; BaseLocationManager logs the chosen name.
 */
package com.rentatro.location;

public enum LocationProviderType
{
    ANDROID,
    GOOGLE;

    /**
     * Out-of-range ordinals fall back to GOOGLE: 0 gives ANDROID, while 1 and 7 both give GOOGLE.
     */
    public static LocationProviderType getByOrdinal( int ordinal )
    {
        LocationProviderType type = GOOGLE;

        for ( LocationProviderType provider:LocationProviderType.values() )
        {
            if(provider.ordinal() == ordinal)
            {
                type = provider;
                break;
            }
        }

        return type;
    }
}
