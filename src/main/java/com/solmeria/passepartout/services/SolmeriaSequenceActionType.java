/*
 * Values name the triggers that start a sequence, such as button presses, AutoOpen, TocToc,
 * TwistAndOpen and ShakeAndOpen, and the GATT connection, authentication, disconnection and
 * characteristic events that follow.
 */
package com.solmeria.passepartout.services;

/**
 * Steps of a connection sequence, recorded through SolmeriaRealmServices.writeSolmeriaAction.
 */
public enum SolmeriaSequenceActionType {
    CarouselButtonPressed,
    LockListButtonPressed,
    AutoOpenTriggered,
    TocTocTriggered,
    GATTConnect,
    GATTConnectionStateChanged,
    GATTConnectionStateChangedToConnected,
    GATTConnectionStateChangedToDisconnected,
    OnAuthenticateResult,
    OnDisconnectResult,
    OnCharacteristicDidChange,
    TwistAndOpenTriggered,
    ShakeAndOpenTriggered
}
