/*
 * Reuses all WidgetProvider4x1 behavior, unchanged, for a separate widget size.
 */
package com.syvovo.madcontactsads;

public class WidgetProvider4x2 extends WidgetProvider4x1 {
}
