/*
 * Names where a newly loaded image starts; CENTER_INSIDE is the only value.
 */
package com.steelkiwi.cropiwa.config;

/**
 * Where a newly loaded image starts. CENTER_INSIDE: centred and scaled to fit inside the view.
 */
public enum InitialPosition {
    CENTER_INSIDE
}
