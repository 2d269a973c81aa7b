// Stand-in for the colour picker library that MainEditActivity calls, written from its callers.
package com.flask.colorpicker.builder;

import android.content.DialogInterface;

public interface ColorPickerClickListener {
    void onClick(DialogInterface dialog, int selectedColour, Integer[] allColours);
}
