// Stand-in for the Velocity API's event of the proxy's start.
package com.velocitypowered.api.event.proxy;

public final class ProxyInitializeEvent {
}
