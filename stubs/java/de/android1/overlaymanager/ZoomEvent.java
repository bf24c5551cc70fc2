/*
 * Stand-in for de.android1.overlaymanager's ZoomEvent (not served): what onZoom is handed.
 */
package de.android1.overlaymanager;

public class ZoomEvent {
}
