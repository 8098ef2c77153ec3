/*
 * Empty abstract base class extended by the SMS client classes.
 */
package com.evmero.android.net;

public abstract class BaseSmsClient {

}
