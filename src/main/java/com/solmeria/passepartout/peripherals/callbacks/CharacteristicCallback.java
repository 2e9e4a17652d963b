/*
 * Abstract callback that receives a success flag and a PCM response object.
 */
package com.solmeria.passepartout.peripherals.callbacks;

import com.solmeria.passepartout.callbackQ.PCM;

public abstract class CharacteristicCallback
{
    public abstract void callback(boolean finishedWithSuccess, PCM response);
}
