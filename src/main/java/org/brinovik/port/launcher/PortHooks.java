/*
 * A hook of the port that the launcher runs before it reads any option, and that Launch.attach
 * runs when the game is started without the launcher.
 */
package org.brinovik.port.launcher;

import android.content.Context;

public interface PortHooks {
    void migrate(Context context);
}
