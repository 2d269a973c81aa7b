// Stand-in for the colour picker library that MainEditActivity calls, written from its callers.
package com.a.a.a;

import android.content.DialogInterface;

public interface a {
    void onClick(DialogInterface dialog, int selectedColour, Integer[] allColours);
}
