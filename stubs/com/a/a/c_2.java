// Stand-in for the colour picker library that MainEditActivity calls, written from its callers.
package com.a.a;

public class c_2 {
    public enum a { FLOWER }
}
