/*
 * Menu variants for a logged-in user and an unregistered one.
 */
package com.solmeria.solmeria.enums;

public enum MenuType {
    MenuLogged,
    MenuNotRegistered
}
