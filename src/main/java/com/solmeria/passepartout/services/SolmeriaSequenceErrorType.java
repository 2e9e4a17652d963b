/*
 * Error outcomes that can go with a recorded sequence step; NoError and UndefinedError are
 * generic, and the rest are named after the step where they arise, such as GATT connect requests,
 * connection state changes, authentication results, disconnect retries and characteristic
 * responses.
 */
package com.solmeria.passepartout.services;

public enum SolmeriaSequenceErrorType {
    NoError,
    UndefinedError,
    NullCentralManager,
    NullBluetoothAdapter,
    RequestedGATTConnectWhileConnecting,
    RequestedGATTConnectWhileAuthenticating,
    RequestedGATTConnectWhileAuthenticated,
    RequestedGATTConnectButAddressIsNotAvailable,
    GATTNullAfterGATTConnectIsExecuted,
    GATTConnectionStateChangeFailure,
    OnAuthenticateResultFailureBadSecret,
    OnDisconnectResultAuthResponseNotReceivedChangeAuthCommand,
    OnDisconnectResultConnectionRetryReachedLimit,
    OnDisconnectResultConnectionRetryBecauseWasWaitingForServicesDiscovery,
    OnDisconnectResultConnectionRetryBecauseWasWaitingForNotifyStateChange,
    OnCharacteristicDidChangeUnexpectedResponseCommand,
    OnCharacteristicDidChangePeripheralDoesNotHaveAuthProtocolSet

}
