/*
 * Declares the KeybindRow type in the page widget package; it has no members.
 */
package com.galvoto.core.client.gui.page.widget;

public class KeybindRow {
}
