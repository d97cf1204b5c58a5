// Stand-in for the Google Play licensing library (not served by any registry): the type that
// ServerManagedPolicy takes to keep its stored answers unreadable.
package com.google.android.vending.licensing;

public interface Obfuscator
{
}
