/*
 * The incoming CloudMessage stream that CloudMessengerHolder.connect subscribes to.
 */
package com.galtenor.yungame.connection;

import com.galtenor.yungame.connection.observable.PromiseObservable;

public class CloudMessageReceiver extends PromiseObservable<CloudMessage> {

}
