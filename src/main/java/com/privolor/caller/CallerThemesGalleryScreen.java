/*
 * Subclass of CallerThemesGallery that adds nothing, giving the same gallery its own class.
 */
package com.privolor.caller;

public class CallerThemesGalleryScreen extends CallerThemesGallery {
}
