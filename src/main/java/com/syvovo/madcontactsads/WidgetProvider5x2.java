/*
 * Reuses WidgetProvider4x1 unchanged; only the class identity differs for this widget.
 */
package com.syvovo.madcontactsads;

public class WidgetProvider5x2 extends WidgetProvider4x1 {
}
