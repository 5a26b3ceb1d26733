/*
 * A distinct widget class reusing all WidgetProvider4x1 behavior without changes.
 */
package com.syvovo.madcontactsads;

public class WidgetProviderResizable extends WidgetProvider4x1 {
}
