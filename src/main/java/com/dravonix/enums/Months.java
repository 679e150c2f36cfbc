/*
 * Enumerates three month constants: January, February and December, in that order.
 */
package com.dravonix.enums;

public enum Months {

    January,

    February,

    December

}
