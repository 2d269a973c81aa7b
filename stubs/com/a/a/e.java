// Stand-in for the colour picker library that MainEditActivity calls, written from its callers.
package com.a.a;

public interface e {
    void a(int colour);
}
