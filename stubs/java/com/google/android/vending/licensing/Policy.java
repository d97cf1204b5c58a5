// Stand-in for the Google Play licensing library (not served by any registry): the policy type
// and the reason codes that the licence answer carries.
package com.google.android.vending.licensing;

public interface Policy
{
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;
}
