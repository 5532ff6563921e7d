/*
 * An empty class that ScanMenuController.setup names as its return type.
 */
package com.obdevan.app.ui.menu;

public class ScanMenuPlaceholder {

}
