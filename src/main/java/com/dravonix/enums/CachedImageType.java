package com.dravonix.enums;

/**
 * Images loaded on snap activity.
 */
public enum CachedImageType {
    /**
     * Three kinds of image are told apart when loaded on snap activity.
     */
    RegularImage, HeaderImage, SuggestionImage
}
