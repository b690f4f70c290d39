/*
 * Sorts a device by its OS type code. Four codes count as desktop and one other code counts as
 * mobile. A null device counts as neither.
 */
package com.belrazo.binder.ui.agent;

import com.belrazo.binder.model.entity.Device;

public class AgentUtils {

    public static boolean isDesktopAgent(Device device) {
        boolean ret = false;
        if (device != null) {
            int osType = device.getOsType();
            // Any code not listed falls through with ret still false. The desktop and mobile codes
            // do not overlap, so no device counts as both.
            switch (osType) {
                case 20:
                case 30:
                case 10:
                case 0:
                    ret = true;
                    break;
            }
        }
        return ret;
    }

    public static boolean isMobileAgent(Device device) {
        boolean ret = false;
        if (device != null) {
            if (device.getOsType() == 100) {
                ret = true;
            }
        }
        return ret;
    }
}
