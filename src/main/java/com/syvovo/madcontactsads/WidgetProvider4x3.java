/*
 * Inherits every WidgetProvider4x1 behavior unchanged, registered as its own widget class.
 */
package com.syvovo.madcontactsads;

public class WidgetProvider4x3 extends WidgetProvider4x1 {
}
