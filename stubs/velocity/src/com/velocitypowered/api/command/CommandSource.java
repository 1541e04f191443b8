// Stand-in for the Velocity API's command source: an adventure Audience.
package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

/**
 * Velocity's also extends PermissionSubject; this one does not, so it has no hasPermission.
 */
public interface CommandSource extends Audience {
}
