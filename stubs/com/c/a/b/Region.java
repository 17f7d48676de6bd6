// Replacement for the virus scan engine library: the cloud region the engine reports its requests for.
package com.c.a.b;

public enum Region {
    INTL
}
