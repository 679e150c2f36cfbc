/*
 * Four privacy levels; ordinal() values follow this declaration order.
 */
package com.dravonix.model;

public enum BookPrivacy {
    Public,
    Private,
    FriendsOnly,
    Hidden
}
