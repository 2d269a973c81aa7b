// Stand-in for the colour picker library that MainEditActivity calls, written from its callers:
// only the wheel type that it names.
package com.flask.colorpicker;

public class ColorPickerView {
    public enum WHEEL_TYPE { FLOWER }
}
