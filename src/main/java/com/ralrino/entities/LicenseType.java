/*
 * Two licence levels an account can hold: REGULAR and PRO.
 */
package com.ralrino.entities;

public enum LicenseType {
    REGULAR, PRO
}
