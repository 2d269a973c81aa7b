// Stand-in for the colour picker library that MainEditActivity calls, written from its callers.
package com.flask.colorpicker;

public interface OnColorSelectedListener {
    void onColorSelected(int colour);
}
