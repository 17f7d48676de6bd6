// Replacement for the virus scan engine library: the legitimacy the cloud gives an app's publisher,
// UNKNOWN when the cloud names none.
package com.c.a.b;

public enum LegitState {
    UNKNOWN,
    LEGIT,
    NOT_LEGIT;

    static LegitState parse(String name) {
        for (LegitState state : values()) {
            if (state.name().equals(name)) {
                return state;
            }
        }
        return UNKNOWN;
    }
}
